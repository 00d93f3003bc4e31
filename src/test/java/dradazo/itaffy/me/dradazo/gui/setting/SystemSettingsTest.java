/*
 * Drives the device setting screens through Robolectric. Each test starts from the main page
 * opened in setUp, clicks a settings row, picks an entry from the alert dialog where one appears,
 * fills in the next activity and presses its next button. It then checks what DataStore loads back
 * from AppStorage. The helpers find views by their row position in contentView, so reordering the
 * cells of a screen changes which field a test edits.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;

import com.dinsafe.magictrlair.matigard.R;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dradazo.itaffy.me.dradazo.AppTestSupport;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;

public class SystemSettingsTest extends AppTestSupport {
    private View page;

    @Before
    public void openTheDeviceSettingPage() {
        setUpHost("5550100", "123456");
        page = manage(startMain()).getView();
    }

    /**
     * Looks up the edit field inside the row-th child of the screen's contentView. A row past the
     * end makes getChildAt return null, which causes a NullPointerException, and a cellEditText
     * that is not an EditText makes the cast fail.
     */
    private static EditText edit(BaseListActivity screen, int row) {
        return (EditText) screen.contentView.getChildAt(row).findViewById(R.id.cellEditText);
    }

    /**
     * Clicks an item in whichever alert dialog ShadowAlertDialog saw last, so it must come right
     * after the click that opens that dialog.
     */
    private static void pickItem(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Loads the whole store again on every call, so each assertion sees what was saved rather than
     * a cached map. The unchecked cast assumes the named key holds a list of maps, and index must
     * lie inside that list.
     */
    private Map<String, Object> stored(String list, int index) {
        return ((List<Map<String, Object>>) DataStore.load(new AppStorage(app)).get(list)).get(index);
    }

    @Test
    public void aContactsPhoneAndSwitchesAreSavedAndThePickerShowsThePhone() {
        row(page, "Emergency Contacts").performClick();
        // Item 1 picks the second contact, which is why the assertions below read index 1 of
        // emergency_contacts.
        pickItem(1);
        SetContactActivity contact = startNext(SetContactActivity.class);
        edit(contact, 1).setText("5550123");
        // One switch click at row 3; the assertions expect emergency_contacts_arm_sms to be true
        // and emergency_contacts_sms to be false afterwards.
        contact.contentView.getChildAt(3).findViewById(R.id.cellSwitch).performClick();
        contact.dbf.nextBut.performClick();

        assertEquals("5550123", stored("emergency_contacts", 1).get("emergency_contacts_phone"));
        assertEquals(false, stored("emergency_contacts", 1).get("emergency_contacts_sms"));
        assertEquals(true, stored("emergency_contacts", 1).get("emergency_contacts_arm_sms"));
        // Reopening the picker checks that list item 1 now shows the phone just saved.
        row(page, "Emergency Contacts").performClick();
        assertEquals("5550123", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
    }

    @Test
    public void anAlarmClockIsSwitchedOnAndSetToItsTime() {
        row(page, "Alarm Clock Setting").performClick();
        // Item 2 picks the third alarm, matching index 2 of alarm_clock_setting below.
        pickItem(2);
        AlarmClockActivity alarm = startNext(AlarmClockActivity.class);
        alarm.contentView.getChildAt(0).findViewById(R.id.cellSwitch).performClick();
        // Clicking row 1 is expected to open a TimePickerDialog, which the next line takes as the
        // latest dialog; the cast fails if some other dialog came last.
        alarm.contentView.getChildAt(1).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 7 and 30, then pressing the positive button, must be stored as the zero-padded
        // text 07:30.
        picker.updateTime(7, 30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alarm.dbf.nextBut.performClick();

        assertEquals(true, stored("alarm_clock_setting", 2).get("alarm_clock_on"));
        assertEquals("07:30", stored("alarm_clock_setting", 2).get("alarm_clock_time"));
    }

    @Test
    public void temperatureLimitsAreSavedAndShownAgain() {
        row(page, "Temperature Setting").performClick();
        TemperatureActivity temperature = startNext(TemperatureActivity.class);
        edit(temperature, 1).setText("-5");
        edit(temperature, 3).setText("35");
        temperature.dbf.nextBut.performClick();

        // A newly built TemperatureActivity must show the saved limits, so the values come from
        // storage and not from the first instance's views.
        temperature = Robolectric.buildActivity(TemperatureActivity.class).setup().get();
        assertEquals("-5", edit(temperature, 1).getText().toString());
        assertEquals("35", edit(temperature, 3).getText().toString());
    }
}
