package com.mivitra.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivitra.whatspromotion.PreferencesConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public class MyFunctions {

    /** Preferences file and key that keep this install's identifier. */
    private static final String DEVICE_PREFS = "device_identifier";
    private static final String DEVICE_ID = "device_id";

    /** Preferences file and key under which MainActivity stores the API key. */
    private static final String SECURE_PREFS = "my-whatspromo";
    private static final String API_KEY_NAME = "com.mivitra.whatspromotion";

    /**
     * A random UUID made on the first call and kept, so the same install always gets the same
     * identifier.
     */
    public static synchronized String generateDeviceIdentifier(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).commit();
        }
        return id;
    }

    /** The API key MainActivity stored, or "" when none has been stored yet. */
    public static String GetAPIKEY(Context context) {
        String key = new promotion_security_25659(context.getApplicationContext(), SECURE_PREFS,
                generateDeviceIdentifier(context), true).getString(API_KEY_NAME);
        return key == null ? "" : key;
    }

    /**
     * Turns a yyyy-MM-dd date into the display form given by the date_format preference
     * (yyyy-MM-dd when unset). A date that does not parse is returned as it was.
     */
    public static String formatDateApp(String date, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PreferencesConstants.APP_MAIN_PREF, Context.MODE_PRIVATE);
        String pattern = prefs.getString(PreferencesConstants.SessionManager.DATE_FORMAT,
                PreferencesConstants.SessionManager.DATE_FORMAT_DEFAULT);
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            input.setLenient(false);
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(input.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
