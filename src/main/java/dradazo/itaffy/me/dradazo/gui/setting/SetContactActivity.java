/*
 * Edits one stored emergency contact, picked by the "index" extra, as a phone row followed by
 * three message switches. resetData copies the entry into the rows. onNextPageEvent reloads the
 * settings, writes the phone and the switches back into that same entry and saves the whole map
 * before going back.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import android.text.InputType;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Map;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * One of the six emergency contacts ("index"): the phone and which messages it gets. Kept on
 * the phone.
 */
public class SetContactActivity extends BaseListActivity {
    /**
     * SWITCH_KEYS and SWITCH_NAMES are parallel: entry i of each describes the same switch, so
     * both arrays must keep the same length and order.
     */
    private static final String[] SWITCH_KEYS = {"emergency_contacts_sms", "emergency_contacts_arm_sms",
            "emergency_contacts_remote_sms"};
    private static final String[] SWITCH_NAMES = {"Alarm SMS", "Arm/Disarm SMS", "Remote Control SMS"};
    private static final int PHONE_ROW = 1;

    @Override
    public void resetUI() {
        showSaveBar(LocaleStrings.translate("Emergency Contacts"));
    }

    /**
     * Returns the entry held in the given map, so changes to it are saved with that map. The
     * "emergency_contacts" list must have an entry at the index, which is 0 when the extra is
     * absent.
     */
    private Map<String, Object> contact(Map<String, Object> settings) {
        int index = getIntent().getIntExtra("index", 0);
        return ((ArrayList<Map<String, Object>>) settings.get("emergency_contacts")).get(index);
    }

    @Override
    public void resetData() {
        Map<String, Object> contact = contact(DataStore.load(new AppStorage(this)));
        datas = Lists.newArrayList();
        datas.add(row(R.layout.textview_cell, LocaleStrings.translate("Phone")));
        datas.add(row(R.layout.edit_cell, (String) contact.get("emergency_contacts_phone")));
        datas.get(PHONE_ROW).put("input_type", InputType.TYPE_CLASS_PHONE);
        for (int i = 0; i < SWITCH_KEYS.length; i++) {
            datas.add(row(R.layout.switch_cell, LocaleStrings.translate(SWITCH_NAMES[i])));
            // The switches start after the phone row: with PHONE_ROW 1, switch i sits at row 2 +
            // i, so at rows 2, 3 and 4.
            datas.get(PHONE_ROW + 1 + i).put("switch_on", contact.get(SWITCH_KEYS[i]));
        }
        resetListViewLayout();
    }

    @Override
    public void onNextPageEvent() {
        AppStorage storage = new AppStorage(this);
        Map<String, Object> settings = DataStore.load(storage);
        Map<String, Object> contact = contact(settings);
        contact.put("emergency_contacts_phone", getEditText(PHONE_ROW));
        for (int i = 0; i < SWITCH_KEYS.length; i++) {
            contact.put(SWITCH_KEYS[i], switchOn(PHONE_ROW + 1 + i));
        }
        DataStore.save(storage, settings);
        onPrePageEvent();
    }
}
