/*
 * Translates screen texts through the two string maps LanguageLoader holds.
 */
package dradazo.itaffy.me.dradazo.util;

import app.lang.LanguageLoader;

/**
 * The texts of the screens in the user's language.
 */
public class LocaleStrings {
    /** The selected language's text, else the default language's, else the key itself. */
    public static String translate(String key) {
        // With selected {Yes: Ja} and default {No: Nope}, "Yes" gives "Ja", "No" gives "Nope", and
        // "Siren" comes back unchanged.
        String text = LanguageLoader.selectedStrings.get(key);
        if (text == null) {
            text = LanguageLoader.defaultStrings.get(key);
        }
        return text != null ? text : key;
    }
}
