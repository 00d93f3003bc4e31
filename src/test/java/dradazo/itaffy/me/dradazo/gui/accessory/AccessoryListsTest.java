/*
 * Tests the five accessory list screens against two stored accessories of each kind. Covered are
 * the rows shown, the Modify/Delete item menu, the round trip through the editor back to storage,
 * deletes with and without a host command, switch on and off commands, opening the camera viewer,
 * and the switch follow rules. Before each test an administrator host is set up and all lists are
 * saved in one DataStore write. Helpers read storage back afresh, and commands are checked either
 * as the last SMS the SmsManager shadow saw or as the command of the newest entry in app.builders.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.dinsafe.magictrlair.matigard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dradazo.itaffy.me.dradazo.AppTestSupport;
import dradazo.itaffy.me.dradazo.gui.setting.SwitchSendActivity;
import dradazo.itaffy.me.dradazo.gui.setting.SwitchSeptActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;
import matisight_hsl.gui.IPCMainActivity;

public class AccessoryListsTest extends AppTestSupport {

    @Before
    public void storeTwoOfEach() {
        // The administrator password makes deletes send commands; the user test saves the user
        // password over it.
        setUpHost("5550100", "123456");
        Map<String, Object> settings = DataStore.load(new AppStorage(app));
        settings.put("security_accessory", List.of(
                accessory("00B1234567890", "Front door", "accessory_remind", true),
                accessory("00E1234567891", "Basement water", "accessory_remind", false)));
        settings.put("remote_accessory", List.of(accessory("1131234567892", "Keyfob"), accessory("1141234567893", "Keypad")));
        // Porch cam is linked to Front door, which lets the delete test check the unlink.
        settings.put("camera_accessory", List.of(
                accessory("2301234567894", "Porch cam", "accessory_key", "REVWMTIzOnB3OQ==", "accessory_wifi", true,
                        "accessory_link_din_id", "00B1234567890"),
                accessory("2301234567895", "Yard cam", "accessory_key", "REVWNDU2", "accessory_link_din_id", "",
                        "accessory_type", 2, "accessory_wifi", 1)));
        settings.put("switch_accessory", List.of(
                accessory("3151234567896", "Lamp", "accessory_on", false), accessory("3171234567897", "Heater", "accessory_on", true)));
        settings.put("siren_accessory", List.of(accessory("4131234567898", "Hall siren"), accessory("4141234567899", "Yard siren")));
        DataStore.save(new AppStorage(app), settings);
    }

    /**
     * more is read as key, value pairs; an odd count runs past the array's end.
     */
    private static Map<String, Object> accessory(String dinId, String name, Object... more) {
        Map<String, Object> accessory = new HashMap<String, Object>();
        // Deriving accessory_id from the DIN id keeps every stored entry's id distinct.
        accessory.put("accessory_id", "id" + dinId);
        accessory.put("accessory_din_id", dinId);
        accessory.put("accessory_name", name);
        for (int i = 0; i < more.length; i += 2) {
            accessory.put((String) more[i], more[i + 1]);
        }
        return accessory;
    }

    private static List<Map<String, Object>> stored(String list) {
        // Loads from storage on every call, so it sees what the screens have just saved;
        // RuntimeEnvironment is used because the method is static.
        return (List<Map<String, Object>>) DataStore.load(new AppStorage(org.robolectric.RuntimeEnvironment.getApplication())).get(list);
    }

    private static List<Object> names(List<Map<String, Object>> accessories) {
        List<Object> names = new ArrayList<Object>();
        for (Map<String, Object> accessory : accessories) {
            names.add(accessory.get("accessory_name"));
        }
        return names;
    }

    private static View screen(Activity activity) {
        // The decor view covers the whole window, so rows are found wherever the layout puts them.
        return activity.getWindow().getDecorView();
    }

    private static <T extends Activity> T open(Class<T> list) {
        T activity = Robolectric.buildActivity(list).setup().get();
        idle(0);
        return activity;
    }

    /** Picks an item of the dialog shown last (Modify is 0, Delete 1). */
    private static void pick(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle(0);
    }

    private String lastQueued() {
        // Throws when nothing was ever queued; the user delete test checks that case itself.
        return app.builders.get(app.builders.size() - 1).command;
    }

    @Test
    public void eachListShowsItsAccessoriesAndNoDataWhenEmpty() {
        assertTrue(rowTexts(screen(open(ListSecurityActivity.class))).containsAll(List.of("Front door", "Basement water")));
        assertTrue(rowTexts(screen(open(ListRemoteActivity.class))).containsAll(List.of("Keyfob", "Keypad")));
        assertTrue(rowTexts(screen(open(ListIPCActivity.class))).containsAll(List.of("Porch cam", "Yard cam")));
        assertTrue(rowTexts(screen(open(ListSwitchActivity.class))).containsAll(List.of("Lamp", "Heater")));
        assertTrue(rowTexts(screen(open(ListSirenActivity.class))).containsAll(List.of("Hall siren", "Yard siren")));
        // Saving an empty map removes every list, and a newly opened siren list then shows only
        // "No Data".
        DataStore.save(new AppStorage(app), new HashMap<String, Object>());
        assertEquals(List.of("No Data"), rowTexts(screen(open(ListSirenActivity.class))));
    }

    @Test
    public void modifyOpensTheEditorWithTheStoredValuesAndARenameShowsInStorageAndList() {
        // The controller is kept so the list can later go through stop and restart and reload its
        // rows.
        ActivityController<ListSecurityActivity> list = Robolectric.buildActivity(ListSecurityActivity.class).setup();
        row(screen(list.get()), "Front door").performClick();
        pick(0);
        EditAccessoryActivity editor = startNext(EditAccessoryActivity.class);
        EditText name = (EditText) editor.contentView.getChildAt(1).findViewById(R.id.cellEditText);
        assertEquals("Front door", name.getText().toString());
        // The switch in the third cell shows Front door's stored accessory_remind of true.
        assertTrue(((ToggleButton) editor.contentView.getChildAt(2).findViewById(R.id.cellSwitch)).isChecked());

        name.setText("Back door");
        editor.dbf.nextBut.performClick();
        assertEquals("Back door", stored("security_accessory").get(0).get("accessory_name"));
        // The editor keeps the fields it did not change, here the remind flag.
        assertEquals(true, stored("security_accessory").get(0).get("accessory_remind"));
        // Going through stop, restart and resume rebuilds the rows from storage, so the new name
        // shows without a new activity.
        list.pause().stop().restart().start().resume();
        assertTrue(rowTexts(screen(list.get())).contains("Back door"));
    }

    @Test
    public void aCameraNamedAndThenLinkedToASecuritySensorKeepsBothAndItsOtherFields() {
        // The ipc_detail button opens the item menu; a plain click on a camera row opens the
        // viewer, as aCameraOpensTheViewerWithItsDecodedKey shows.
        row(screen(open(ListIPCActivity.class)), "Yard cam").findViewById(R.id.ipc_detail).performClick();
        pick(0);
        // its wifi flag, stored as a number, reaches the editor as a boolean
        assertEquals(true, shadowOf(app).peekNextStartedActivity().getExtras().get("accessory_wifi"));
        EditAccessoryActivity editor = startNext(EditAccessoryActivity.class);
        ((EditText) editor.contentView.getChildAt(1).findViewById(R.id.cellEditText)).setText("Garden cam east");
        row(screen(editor), "Linked Sensor").performClick();
        // Item 1 of the sensor dialog links Front door's DIN id, as the stored link shows.
        pick(1);
        editor.dbf.nextBut.performClick();
        // Index 1 is still Yard cam, so the save keeps the camera's place in the list.
        assertEquals("Garden cam east", stored("camera_accessory").get(1).get("accessory_name"));
        assertEquals("00B1234567890", stored("camera_accessory").get(1).get("accessory_link_din_id"));
        // The untouched key survives the save.
        assertEquals("REVWNDU2", stored("camera_accessory").get(1).get("accessory_key"));
    }

    @Test
    public void deletingASecurityAccessorySendsItsCommandAndUnlinksItsCameras() {
        // A long click opens the menu for a security row; Delete then asks for confirmation.
        row(screen(open(ListSecurityActivity.class)), "Front door").performLongClick();
        pick(1);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, stored("security_accessory").size());
        // Porch cam was linked to Front door, so deleting the sensor clears its link to "".
        assertEquals("", stored("camera_accessory").get(0).get("accessory_link_din_id"));
        // The command goes out at once as an SMS and carries characters 2 to 11 of the
        // 13-character DIN id: "00B1234567890" gives "0B12345678".
        assertEquals("AINFO=2,0,0B12345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void aUserDeletesACameraAndASwitchLocallyWithoutACommand() {
        setUpHost("5550100", "1234");
        // With the user password saved, Delete removes the entry from storage only.
        row(screen(open(ListIPCActivity.class)), "Porch cam").findViewById(R.id.ipc_detail).performClick();
        pick(1);
        row(screen(open(ListSwitchActivity.class)), "Heater").performClick();
        pick(1);
        assertEquals(List.of("Yard cam"), names(stored("camera_accessory")));
        assertEquals(List.of("Lamp"), names(stored("switch_accessory")));
        // builders stays null when the app never queued anything, so both cases count as no
        // command.
        assertTrue(app.builders == null || app.builders.isEmpty());
    }

    @Test
    public void switchOnAndOffSendTheirCommandsAndChangeTheButtons() {
        View lamp = row(screen(open(ListSwitchActivity.class)), "Lamp");
        Button on = (Button) lamp.findViewById(R.id.cellBtnOn);
        Button off = (Button) lamp.findViewById(R.id.cellBtnOff);
        // The first command finds the queue empty and goes out at once, so it is checked as an
        // SMS. The second is queued behind the 12 s spacing, so it is checked in app.builders.
        on.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("AISW=1512345678,0,*11", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The pressed button's text turns rgb(73, 140, 217) and the other one's goes back to
        // black.
        assertEquals(Color.rgb(73, 140, 217), on.getCurrentTextColor());
        off.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("AISW=1512345678,0,*10", lastQueued());
        assertEquals(Color.rgb(73, 140, 217), off.getCurrentTextColor());
        assertEquals(Color.BLACK, on.getCurrentTextColor());
    }

    @Test
    public void aCameraOpensTheViewerWithItsDecodedKey() {
        row(screen(open(ListIPCActivity.class)), "Porch cam").performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(IPCMainActivity.class.getName(), viewer.getComponent().getClassName());
        // devID and pwd come from decoding the stored accessory_key, and name comes from
        // accessory_name.
        assertEquals("DEV123", viewer.getStringExtra("devID"));
        assertEquals("pw9", viewer.getStringExtra("pwd"));
        assertEquals("Porch cam", viewer.getStringExtra("name"));
    }

    @Test
    public void aSwitchFollowsAlarmsSensorsOrNothing() {
        row(screen(open(ListSwitchActivity.class)), "Lamp").performClick();
        pick(0);
        // The editor's Follow Setting row opens the rule screen, which lists the alarm and power
        // rules plus each stored sensor under its type.
        row(screen(startNext(EditAccessoryActivity.class)), "Follow Setting").performClick();
        SwitchSeptActivity rules = startNext(SwitchSeptActivity.class);
        assertTrue(rowTexts(screen(rules)).containsAll(List.of("Cancel Follow", "Follow Alarm", "Lose Power",
                "Door Sensor", "Front door", "Water Sensor", "Basement water")));

        row(screen(rules), "Follow Alarm").performClick();
        SwitchSendActivity send = startNext(SwitchSendActivity.class);
        // Lamp is toggled on the send screen; confirming the save then queues the follow-alarm
        // command.
        row(screen(send), "Lamp").findViewById(R.id.cellSwitch).performClick();
        send.dbf.nextBut.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("AISW=1512345678,1,0,2,0001,2", lastQueued());

        row(screen(rules), "Basement water").performClick();
        send = startNext(SwitchSendActivity.class);
        row(screen(send), "Low Water Level").performClick();
        send.dbf.nextBut.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // For a water sensor rule, the command ends with the sensor's DIN id minus its first
        // character.
        assertEquals("AISW=1512345678,1,0,2,0000,4,6,0E1234567891", lastQueued());

        row(screen(rules), "Cancel Follow").performClick();
        // Cancel Follow queues its command at once, with no send screen and no confirmation.
        assertEquals("AISW=1512345678,1,0,2,0000,1", lastQueued());
    }
}
