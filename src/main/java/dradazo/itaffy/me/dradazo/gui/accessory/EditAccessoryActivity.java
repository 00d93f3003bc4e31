/*
 * Builds an accessory's edit rows from the intent extras in resetData and writes them back on
 * Save. Rows sit at fixed positions: the type name at 0, the name field at NAME_ROW, the remind or
 * on switch at OPTION_ROW, and the follow or link row after or in its place. openFollow and
 * chooseLink are reached by name through the rows' "action". Save loads the whole settings map,
 * inserts or updates the accessory in its type's list, saves the map, posts refresh events, and
 * closes the screen.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.setting.SwitchSeptActivity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppConstants.AccessoryType;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * Edits an accessory, a new one from its QR code or a stored one at "index" of its type's list:
 * its name, a security sensor's remind switch, a switch's state and follow rules, a camera's
 * linked security sensor. Save stores it in its type's list.
 */
public class EditAccessoryActivity extends BaseListActivity {
    /**
     * Row positions in datas; they match the order in which resetData adds the rows, and
     * getEditText and switchOn read by them.
     */
    private static final int NAME_ROW = 1;
    private static final int OPTION_ROW = 2;

    private Bundle bundle;
    private AccessoryType type;
    private String linkDinId;

    @Override
    public void resetUI() {
        showSaveBar(LocaleStrings.translate("Accessory"));
    }

    @Override
    public void resetData() {
        bundle = getIntent().getExtras();
        // the camera list hands its stored numbers on as doubles
        type = AccessoryType.values()[((Number) bundle.get("accessory_type")).intValue()];
        String dinId = bundle.getString("accessory_din_id");
        String typeName = bundle.getString("accessory_s_type");
        if (typeName == null) {
            // The type name comes from the two characters after the first of the din id; for
            // "A12345" that is "12", so the id needs at least three characters.
            typeName = DataStore.getTypeName(dinId.substring(1, 3));
        }
        // A new accessory starts out named after its type.
        String name = bundle.getBoolean("new_accessory") ? typeName : bundle.getString("accessory_name");
        datas = Lists.newArrayList();
        datas.add(row(R.layout.textview_cell, typeName));
        datas.add(row(R.layout.edit_cell, name));
        datas.get(NAME_ROW).put("hint", LocaleStrings.translate("Name"));
        // Only security sensors and switches get a switch row at OPTION_ROW, so the follow row of
        // a switch lands at OPTION_ROW + 1.
        if (type == AccessoryType.SECURITY || type == AccessoryType.SWITCH) {
            datas.add(row(R.layout.switch_cell, LocaleStrings.translate(type == AccessoryType.SECURITY ? "Remind" : "Switch On")));
            datas.get(OPTION_ROW).put("switch_on", bundle.getBoolean("accessory_on"));
        }
        if (type == AccessoryType.SWITCH) {
            datas.add(row(R.layout.arrow_cell, LocaleStrings.translate("Follow Setting")));
            datas.get(OPTION_ROW + 1).put("action", "openFollow");
        } else if (type == AccessoryType.IPC) {
            // A camera has no switch row, so its link row takes OPTION_ROW; an empty id means no
            // linked sensor.
            linkDinId = bundle.getString("accessory_link_din_id", "");
            datas.add(row(R.layout.arrow_cell, linkText()));
            datas.get(OPTION_ROW).put("action", "chooseLink");
        }
        resetListViewLayout();
    }

    private ArrayList<Map<String, Object>> securityAccessories() {
        ArrayList<Map<String, Object>> accessories = (ArrayList<Map<String, Object>>)
                DataStore.load(new AppStorage(this)).get("security_accessory");
        return accessories != null ? accessories : new ArrayList<Map<String, Object>>();
    }

    private String linkText() {
        String linked = LocaleStrings.translate("None");
        for (Map<String, Object> accessory : securityAccessories()) {
            // The last matching sensor wins; with no match the text stays "None".
            if (linkDinId.equals(accessory.get("accessory_din_id"))) {
                linked = (String) accessory.get("accessory_name");
            }
        }
        return LocaleStrings.translate("Linked Sensor") + ": " + linked;
    }

    /** Opens the switch's follow rules. */
    public void openFollow() {
        Bundle follow = new Bundle();
        follow.putString("accessory_id", bundle.getString("accessory_id"));
        follow.putString("accessory_din_id", bundle.getString("accessory_din_id"));
        // Passes the name as currently typed, even if not yet saved.
        follow.putString("switchname", getEditText(NAME_ROW));
        pushViewController(SwitchSeptActivity.class, follow, true);
    }

    /** Chooses the security sensor that the camera is linked to. */
    public void chooseLink() {
        final ArrayList<Map<String, Object>> accessories = securityAccessories();
        String[] names = new String[accessories.size() + 1];
        names[0] = LocaleStrings.translate("None");
        for (int i = 0; i < accessories.size(); i++) {
            names[i + 1] = (String) accessories.get(i).get("accessory_name");
        }
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is None; any other choice maps back to the sensor at which - 1.
                linkDinId = which == 0 ? "" : (String) accessories.get(which - 1).get("accessory_din_id");
                datas.get(OPTION_ROW).put("text", linkText());
                // The typed name is copied into datas first, because the rebuild below inflates
                // fresh rows from datas and would otherwise show the old name.
                datas.get(NAME_ROW).put("text", getEditText(NAME_ROW));
                resetListViewLayout();
            }
        }).show();
    }

    @Override
    public void onNextPageEvent() {
        AppStorage storage = new AppStorage(this);
        Map<String, Object> settings = DataStore.load(storage);
        // The accessory type's ordinal selects its list key, so the order of ACCESSORY_LISTS has
        // to follow AccessoryType.
        String listKey = DataStore.ACCESSORY_LISTS[type.ordinal()];
        ArrayList<Map<String, Object>> accessories = (ArrayList<Map<String, Object>>) settings.get(listKey);
        if (accessories == null) {
            accessories = Lists.newArrayList();
        }
        boolean isNew = bundle.getBoolean("new_accessory");
        Map<String, Object> accessory;
        if (isNew) {
            // a new accessory keeps what its QR code gave, its type too
            accessory = Maps.newHashMap();
            // Every extra is copied, accessory_type included, before the edited fields overwrite
            // their keys.
            for (String key : bundle.keySet()) {
                accessory.put(key, bundle.get(key));
            }
            accessory.remove("new_accessory");
        } else {
            // An existing accessory is the stored map itself, so the puts below change it inside
            // the list that is saved.
            accessory = accessories.get(bundle.getInt("index"));
        }
        accessory.put("accessory_id", bundle.getString("accessory_id"));
        accessory.put("accessory_din_id", bundle.getString("accessory_din_id"));
        accessory.put("accessory_name", getEditText(NAME_ROW));
        if (type == AccessoryType.SECURITY) {
            accessory.put("accessory_remind", switchOn(OPTION_ROW));
        } else if (type == AccessoryType.SWITCH) {
            accessory.put("accessory_on", switchOn(OPTION_ROW));
        } else if (type == AccessoryType.IPC) {
            accessory.put("accessory_link_din_id", linkDinId);
        }
        // Only new accessories are appended; an existing one was already edited in place.
        if (isNew) {
            accessories.add(accessory);
        }
        settings.put(listKey, accessories);
        DataStore.save(storage, settings);
        // Posted after saving, so a page reloading on these events sees the new data.
        EventBus.getDefault().post(new BusEvent("EVENT_REFRESH_MANAGE_FRAGMENT", null));
        if (type == AccessoryType.IPC) {
            EventBus.getDefault().post(new BusEvent(AppConstants.EVENT_REFRESH_IPC_LIST, null));
        }
        onPrePageEvent();
    }
}
