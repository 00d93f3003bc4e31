/*
 * Keeps all settings as one JSON object under KEY_SETTINGS in AppStorage. Screens call load,
 * change the returned map in place, then pass the same map to save, which rewrites the whole
 * value. Gson reads into a raw HashMap, so nested objects come back as maps and arrays as
 * ArrayLists; the casts here and in the callers rely on that.
 */
package dradazo.itaffy.me.dradazo.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings map: accessories, contacts, alarm clocks and switches, kept as one JSON value.
 */
public class DataStore {
    private static final String KEY_SETTINGS = "KEY_SETTINGS";
    /** The accessory lists, in the order of AppConstants.AccessoryType. */
    public static final String[] ACCESSORY_LISTS = {"security_accessory", "remote_accessory",
            "camera_accessory", "switch_accessory", "siren_accessory"};
    /** The type codes (characters 1 and 2 of a din id) the app knows. */
    private static final List<String> TYPE_CODES = Arrays.asList("13", "14", "15", "17", "19", "1B",
            "1F", "0B", "09", "0A", "05", "02", "08", "01", "04", "07", "30", "0D", "0E", "5F", "50",
            "5C", "06", "CC", "31", "32", "33");

    /**
     * The storage argument is not read; building it is what sets the preferences that
     * AppStorage.get uses. When nothing is stored yet, a new empty map is returned.
     */
    public static HashMap<String, Object> load(AppStorage storage) {
        HashMap<String, Object> settings = new Gson().fromJson(AppStorage.get(KEY_SETTINGS), HashMap.class);
        return settings != null ? settings : new HashMap<String, Object>();
    }

    public static void save(AppStorage storage, Map<String, Object> settings) {
        AppStorage.put(KEY_SETTINGS, settings);
    }

    /** The name of a type code; null for a code the app does not know. */
    public static String getTypeName(String code) {
        if (!TYPE_CODES.contains(code)) {
            return null;
        }
        // Some known codes get a fixed sensor name. The rest are shown as "Accessory" plus the
        // code, with 5C shown as 09 and CC as 06: "5C" gives "Accessory 09", and "13" gives
        // "Accessory 13".
        if (code.equals("0B") || code.equals("50") || code.equals("19")) {
            return LocaleStrings.translate("Door Sensor");
        }
        if (code.equals("0E") || code.equals("5F")) {
            return LocaleStrings.translate("Water Sensor");
        }
        if (code.equals("5C")) {
            code = "09";
        } else if (code.equals("CC")) {
            code = "06";
        }
        return LocaleStrings.translate("Accessory") + " " + code;
    }

    /** The name of the stored accessory with this din id, in any list; null when there is none. */
    public static String findExistingAccessoryName(AppStorage storage, String dinId) {
        Map<String, Object> settings = load(storage);
        // The lists are searched in ACCESSORY_LISTS order, and a missing list is skipped. The
        // first entry whose din id equals dinId wins, and dinId must not be null.
        for (String listKey : ACCESSORY_LISTS) {
            ArrayList<Map<String, Object>> accessories = (ArrayList<Map<String, Object>>) settings.get(listKey);
            if (accessories == null) {
                continue;
            }
            for (Map<String, Object> accessory : accessories) {
                if (dinId.equals(accessory.get("accessory_din_id"))) {
                    return (String) accessory.get("accessory_name");
                }
            }
        }
        return null;
    }
}
