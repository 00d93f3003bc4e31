/*
 * Fills two static string tables from JSON files under assets/lang: one for the device's language
 * and one for English, which can serve as the fallback. load must run before the tables are read;
 * until then both are empty maps, and a missing or unreadable file also leaves its table empty
 * rather than failing.
 */
package app.lang;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * Loads the texts of the device language and of the default language (English) from assets/lang.
 */
public class LanguageLoader {
    public static final String eventFinished = "EVENT_LANGUAGE_LOADED";
    public static Map<String, String> selectedStrings = new HashMap<String, String>();
    public static Map<String, String> defaultStrings = new HashMap<String, String>();

    public static void load(Context context) {
        // Locale.getLanguage() gives a code such as "fr", so this reads lang/fr.json; both fields
        // are replaced whole, never merged.
        selectedStrings = read(context, Locale.getDefault().getLanguage());
        defaultStrings = read(context, "en");
    }

    private static Map<String, String> read(Context context, String language) {
        try (InputStream in = context.getAssets().open("lang/" + language + ".json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            Map<String, String> strings = new Gson().fromJson(scanner.hasNext() ? scanner.next() : "{}", HashMap.class);
            // Gson can yield null, for example for input that is only whitespace, so this keeps
            // callers from ever getting null.
            return strings != null ? strings : new HashMap<String, String>();
        } catch (Exception e) {
            return new HashMap<String, String>();
        }
    }
}
