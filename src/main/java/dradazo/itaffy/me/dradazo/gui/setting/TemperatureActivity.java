/*
 * Edits two top-level settings, the low and the high temperature limits, each shown as a label row
 * followed by an edit row. Saving reloads the settings, overwrites both keys with the edit texts
 * and stores the whole map.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import android.text.InputType;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Lists;

import java.util.Map;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * The low and the high temperature limits that the switches' follow rules name. Kept on the phone.
 */
public class TemperatureActivity extends BaseListActivity {
    /**
     * KEYS and NAMES are parallel arrays; entry i of each names the same limit.
     */
    private static final String[] KEYS = {"temperature_low", "temperature_high"};
    private static final String[] NAMES = {"Low Temperature", "High Temperature"};

    @Override
    public void resetUI() {
        showSaveBar(LocaleStrings.translate("Temperature Setting"));
    }

    @Override
    public void resetData() {
        Map<String, Object> settings = DataStore.load(new AppStorage(this));
        datas = Lists.newArrayList();
        for (int i = 0; i < KEYS.length; i++) {
            datas.add(row(R.layout.textview_cell, LocaleStrings.translate(NAMES[i])));
            datas.add(row(R.layout.edit_cell, (String) settings.get(KEYS[i])));
            // Edit row i sits at 2 * i + 1, after its label: the low limit at row 1, the high
            // limit at row 3. The signed flag lets the user type a minus sign for limits below
            // zero.
            datas.get(2 * i + 1).put("input_type", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        resetListViewLayout();
    }

    @Override
    public void onNextPageEvent() {
        AppStorage storage = new AppStorage(this);
        Map<String, Object> settings = DataStore.load(storage);
        for (int i = 0; i < KEYS.length; i++) {
            settings.put(KEYS[i], getEditText(2 * i + 1));
        }
        DataStore.save(storage, settings);
        onPrePageEvent();
    }
}
