/*
 * Edits one stored alarm clock, picked by the intent's "index" extra, as two rows: an on/off
 * switch and a time row. resetData copies the entry into the rows and the time field. pickTime
 * changes only the field and the row text. onNextPageEvent reloads the settings, writes both
 * values into that same entry and saves the whole map, so nothing is stored until then.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * One of the four alarm clocks ("index"): on or off, and its time "HH:MM". Kept on the phone.
 */
public class AlarmClockActivity extends BaseListActivity {
    /**
     * Row positions follow the order in which resetData adds the rows: the switch first, the time
     * row second.
     */
    private static final int ON_ROW = 0;
    private static final int TIME_ROW = 1;
    private String time;

    @Override
    public void resetUI() {
        showSaveBar(LocaleStrings.translate("Alarm Clock Setting"));
    }

    /**
     * Returns the entry held inside the given map, so writing into it changes that map. The
     * "alarm_clock_setting" list must already have an entry at the index (0 when the extra is
     * absent), or the cast or the get throws.
     */
    private Map<String, Object> alarm(Map<String, Object> settings) {
        int index = getIntent().getIntExtra("index", 0);
        return ((ArrayList<Map<String, Object>>) settings.get("alarm_clock_setting")).get(index);
    }

    @Override
    public void resetData() {
        Map<String, Object> alarm = alarm(DataStore.load(new AppStorage(this)));
        time = (String) alarm.get("alarm_clock_time");
        datas = Lists.newArrayList();
        datas.add(row(R.layout.switch_cell, LocaleStrings.translate("Alarm Clock")));
        datas.get(ON_ROW).put("switch_on", alarm.get("alarm_clock_on"));
        datas.add(row(R.layout.arrow_cell, timeText()));
        datas.get(TIME_ROW).put("action", "pickTime");
        resetListViewLayout();
    }

    private String timeText() {
        return LocaleStrings.translate("Time") + ": " + time;
    }

    /** Chooses the time with a time picker. */
    public void pickTime() {
        // The stored time must be two numbers split by a colon, such as "07:30", or parsing
        // throws.
        String[] hourMinute = time.split(":");
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Locale.US keeps ASCII digits; hour 7 and minute 5 give "07:05".
                time = String.format(Locale.US, "%02d:%02d", hour, minute);
                datas.get(TIME_ROW).put("text", timeText());
                resetListViewLayout();
            }
        }, Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1]), true).show();
    }

    @Override
    public void onNextPageEvent() {
        AppStorage storage = new AppStorage(this);
        Map<String, Object> settings = DataStore.load(storage);
        Map<String, Object> alarm = alarm(settings);
        alarm.put("alarm_clock_on", switchOn(ON_ROW));
        alarm.put("alarm_clock_time", time);
        DataStore.save(storage, settings);
        onPrePageEvent();
    }
}
