/*
 * Wraps the "app_storage" preferences file. put writes any value as Gson JSON text, get returns
 * that text for the caller to parse, and flags use native booleans.
 */
package dradazo.itaffy.me.dradazo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The app's SharedPreferences. A value is kept as its JSON text; flags are plain booleans.
 */
public class AppStorage {
    /**
     * The field is static and each constructor sets it, so an AppStorage must be built before any
     * static method is called, or they hit a null field.
     */
    private static SharedPreferences preferences;

    public AppStorage(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_storage", Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        return preferences.getString(key, null);
    }

    public static void put(String key, Object value) {
        // A String is stored with its JSON quotes, so put("k", "abc") makes get("k") return
        // "\"abc\"". Values must be parsed back through Gson.
        preferences.edit().putString(key, new Gson().toJson(value)).apply();
    }

    public static boolean getFlag(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void setFlag(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
