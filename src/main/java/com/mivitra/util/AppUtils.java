package com.mivitra.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/** Small static helpers shared by the screens. */
public class AppUtils {

    /** A mutable map holding one entry. */
    public static Map<String, String> mapOf(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** Puts the stored API key into the request parameters under the given name. */
    public static void putApiKey(Context context, Map<String, String> params, String name) {
        params.put(name, MyFunctions.GetAPIKEY(context));
    }

    /** True when the field's text equals the given text (callers pass "" to test for blank). */
    public static boolean textEquals(EditText field, String text) {
        return field.getText().toString().equals(text);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
