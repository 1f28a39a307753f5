package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the application's private preferences. Reads made before init() return the
 * given default, and writes made before init() are dropped.
 */
public class SharedPref {

    /**
     * Single static instance, null until init() succeeds.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Opens the app's preferences from the context's application; a null context keeps the current ones.
     */
    public static void init(Context context) {
        if (context != null) {
            // The application context keeps no activity alive in this static field. The file is
            // named after the package.
            sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
    }

    public static String read(String key, String defValue) {
        if (sharedPreferences == null) {
            return defValue;
        }
        return sharedPreferences.getString(key, defValue);
    }

    public static boolean read(String key, boolean defValue) {
        if (sharedPreferences == null) {
            return defValue;
        }
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void write(String key, String value) {
        if (sharedPreferences == null) {
            return;
        }
        // apply() writes to disk in the background, but reads see the new value at once.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static void write(String key, boolean value) {
        if (sharedPreferences == null) {
            return;
        }
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        if (sharedPreferences == null) {
            return;
        }
        sharedPreferences.edit().remove(key).apply();
    }
}
