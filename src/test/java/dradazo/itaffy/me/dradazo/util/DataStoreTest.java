/*
 * Checks DataStore against an AppStorage built on the test app. A saved map must load back equal
 * to the original, getTypeName must turn a two-character code into a display name or null, and
 * findExistingAccessoryName must search every saved accessory list for a matching
 * accessory_din_id. Each test saves before it loads or looks anything up, because the only thing
 * the calls share is what was written to storage.
 */
package dradazo.itaffy.me.dradazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import dradazo.itaffy.me.dradazo.AppTestSupport;

public class DataStoreTest extends AppTestSupport {

    @Test
    public void saveThenLoadKeepsTheMap() {
        AppStorage storage = new AppStorage(app);
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("knock_over_sos", true);
        settings.put("", "123456");
        DataStore.save(storage, settings);
        assertEquals(settings, DataStore.load(storage));
    }

    @Test
    public void typeNamesForListedFoldedAndUnknownCodes() {
        // Three kinds of answer are covered: a listed code gives its own name, some codes come
        // back as an Accessory name, and a code with no entry gives null.
        assertEquals("Door Sensor", DataStore.getTypeName("19"));
        assertEquals("Water Sensor", DataStore.getTypeName("0E"));
        assertEquals("Accessory 09", DataStore.getTypeName("5C"));
        assertEquals("Accessory 13", DataStore.getTypeName("13"));
        assertNull(DataStore.getTypeName("7A"));
    }

    @Test
    public void findsAStoredDinIdInAnyListAndNothingForANewOne() {
        AppStorage storage = new AppStorage(app);
        HashMap<String, Object> settings = new HashMap<String, Object>();
        // The two accessories sit under different keys, so the lookup has to search more than one
        // list to find both.
        settings.put("security_accessory", list("00B1234567890", "Front door"));
        settings.put("siren_accessory", list("4131234567890", "Hall siren"));
        DataStore.save(storage, settings);
        assertEquals("Front door", DataStore.findExistingAccessoryName(storage, "00B1234567890"));
        assertEquals("Hall siren", DataStore.findExistingAccessoryName(storage, "4131234567890"));
        // This id ends like the stored ones but starts differently, and it must give null, so a
        // matching tail is not enough for the lookup.
        assertNull(DataStore.findExistingAccessoryName(storage, "0131234567890"));
    }

    /**
     * Builds a one-element list holding only the two keys the lookup reads, the DIN id and the
     * name.
     */
    private static ArrayList<Map<String, Object>> list(String dinId, String name) {
        Map<String, Object> accessory = new HashMap<String, Object>();
        accessory.put("accessory_din_id", dinId);
        accessory.put("accessory_name", name);
        ArrayList<Map<String, Object>> accessories = new ArrayList<Map<String, Object>>();
        accessories.add(accessory);
        return accessories;
    }
}
