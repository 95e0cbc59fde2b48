package unnamed;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.mivitra.util.MyFunctions;

import java.util.HashMap;
import java.util.Map;

/**
 * Small static helpers shared by the screens. The callers use several names for the same helper;
 * each synonym calls the one method that does the work.
 */
public class AppUtils {

    /** A mutable map holding one entry; both arguments are taken as text. */
    public static Map<String, String> mapOf(Object key, Object value) {
        Map<String, String> map = new HashMap<>();
        map.put(String.valueOf(key), String.valueOf(value));
        return map;
    }

    public static Map<String, String> createMap(String key, String value) {
        return mapOf(key, value);
    }

    public static Map<String, String> createParams(String key, String value) {
        return mapOf(key, value);
    }

    public static Map<String, String> newParamMap(String key, String value) {
        return mapOf(key, value);
    }

    /** Puts the stored API key into the request parameters under the given name. */
    public static void putApiKey(Context context, Map<String, String> params, String name) {
        params.put(name, MyFunctions.GetAPIKEY(context));
    }

    public static void addApiKey(Context context, Map<String, String> params, String name) {
        putApiKey(context, params, name);
    }

    public static void putPreference(Context context, Map<String, String> params, String name) {
        putApiKey(context, params, name);
    }

    public static void putSharedPreference(Context context, Map<String, String> params, String name) {
        putApiKey(context, params, name);
    }

    public static void addStringMap(Context context, Map<String, String> params, String name) {
        putApiKey(context, params, name);
    }

    /** True when the field's text equals the given text (callers pass "" to test for blank). */
    public static boolean textEquals(EditText field, String text) {
        return field.getText().toString().equals(text);
    }

    public static boolean isEmpty(EditText field, String text) {
        return textEquals(field, text);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showMessage(Context context, String message, int duration) {
        showToast(context, message, duration);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newStringBuilder(String text) {
        return newBuilder(text);
    }

    public static StringBuilder newText(String text) {
        return newBuilder(text);
    }

    /** A builder holding first followed by second. */
    public static StringBuilder appendText(String first, String second) {
        return newBuilder(first).append(second);
    }

    public static StringBuilder joinText(String first, String second) {
        return appendText(first, second);
    }

    public static String concat(String first, String second) {
        return appendText(first, second).toString();
    }

    /** Appends first and second to the builder and returns its whole text. */
    public static String joinWith(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
