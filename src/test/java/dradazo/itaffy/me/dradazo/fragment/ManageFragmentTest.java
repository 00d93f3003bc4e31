/*
 * Tests the device-setting page (ManageFragment) of MainActivity: first-run setup through
 * GeneralSettingActivity, the rows and page count an administrator or a user gets, the list each
 * category row opens, the one-time add-accessory tip, and the confirm dialogs behind two switch
 * rows. Hosts come from setUpHost, and the stored password picks the role: "123456" for the
 * administrator screens, "1234" for the user's. Each startMain builds a new MainActivity from what
 * is stored at that moment.
 */
package dradazo.itaffy.me.dradazo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafe.magictrlair.matigard.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import dradazo.itaffy.me.dradazo.AppTestSupport;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListRemoteActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSecurityActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSirenActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSwitchActivity;
import dradazo.itaffy.me.dradazo.gui.setting.GeneralSettingActivity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;

public class ManageFragmentTest extends AppTestSupport {

    @Test
    public void firstStartSetsUpTheHostThenListsTheCategoriesWithTheirCounts() {
        AppStorage storage = new AppStorage(app);
        HashMap<String, Object> settings = new HashMap<String, Object>();
        // nCopies repeats the same empty map; only the list sizes matter, and they show up as the
        // counts "(2)" and "(1)".
        settings.put("security_accessory", new ArrayList<Object>(Collections.nCopies(2, new HashMap<String, Object>())));
        settings.put("switch_accessory", new ArrayList<Object>(Collections.nCopies(1, new HashMap<String, Object>())));
        DataStore.save(storage, settings);

        // With no user saved, MainActivity finishes at once and launches the setup screen, which
        // startNext then picks up.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        GeneralSettingActivity setup = startNext(GeneralSettingActivity.class);
        ((EditText) setup.contentView.getChildAt(1).findViewById(R.id.cellEditText)).setText("5550100");
        ((EditText) setup.contentView.getChildAt(3).findViewById(R.id.cellEditText)).setText("1234");
        // Saving the typed phone and password launches MainActivity again, now with a host.
        setup.dbf.nextBut.performClick();
        MainActivity main = startNext(MainActivity.class);

        List<String> rows = rowTexts(manage(main).getView());
        assertEquals("Plugin Manager", rows.get(0));
        // Each count is the size of the stored list for that category; categories with no stored
        // list show 0.
        assertEquals(List.of("Accessory Security (2)", "RC/Keypad (0)", "IP Camera (0)", "Smart Switch (1)", "Siren (0)"),
                rows.subList(1, 6));
    }

    @Test
    public void theAdministratorHasTheSystemSettingsAndThreePagesAUserNeither() {
        // The same phone is saved first with the administrator password, then with the user
        // password.
        setUpHost("5550100", "123456");
        View page = manage(startMain()).getView();
        assertTrue(rowTexts(page).contains("System Setting"));
        // pageControl has one child per page: 3 for an administrator, 2 for a user.
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.pageControl)).getChildCount());

        setUpHost("5550100", "1234");
        page = manage(startMain()).getView();
        assertFalse(rowTexts(page).contains("System Setting"));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.pageControl)).getChildCount());
    }

    @Test
    public void theCategoriesOpenTheirLists() {
        setUpHost("5550100", "1234");
        View page = manage(startMain()).getView();
        String[] rows = {"Accessory Security", "RC/Keypad", "Smart Switch", "Siren"};
        Class<?>[] lists = {ListSecurityActivity.class, ListRemoteActivity.class, ListSwitchActivity.class, ListSirenActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Each click's intent is consumed by the assert, so the next round sees only its own
            // launch.
            row(page, rows[i]).performClick();
            assertEquals(lists[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theAddAccessoryTipShowsOnceAfterTheFirstPage() {
        setUpHost("5550100", "123456");
        MainActivity main = startMain();
        // The start already set the first-page tutorial flag; the tip depends on it.
        assertTrue(AppStorage.getFlag(AppConstants.FLAG_FIRST_PAGE_TUTORIAL));
        // Index 2 is the last of the administrator's three pages, the device-setting page.
        main.viewPager.setCurrentItem(2);
        idle(0);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("Tutorial:add accessory", tipText(tip));

        tip.dismiss();
        main.viewPager.setCurrentItem(0);
        main.viewPager.setCurrentItem(2);
        idle(0);
        // The same dialog object means returning to the page showed no new tip.
        assertSame(tip, ShadowDialog.getLatestDialog());
    }

    private static String tipText(Dialog tip) {
        // The tip's text is the first child of the dialog's content view.
        return ((TextView) ((ViewGroup) tip.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void knockOverIsSavedAndSentAfterYesAndCheckDoorSwitchesBackAfterNo() {
        setUpHost("5550100", "123456");
        View page = manage(startMain()).getView();

        ToggleButton knockOver = (ToggleButton) row(page, "Knock over to SOS").findViewById(R.id.cellSwitch);
        // The toggle only asks first; the positive answer both saves knock_over_sos and queues the
        // host command, which the log entry records.
        knockOver.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Map<String, Object> settings = DataStore.load(new AppStorage(app));
        assertEquals(true, settings.get("knock_over_sos"));
        // queued: the host's command text is hidden in this build, so the radio refuses it
        assertEquals("CMD Knock Off To Alarm ON", app.logs.get(app.logs.size() - 1).get("LOGS_DESCRIPTION"));

        ToggleButton checkDoor = (ToggleButton) row(page, "Check door before ARM").findViewById(R.id.cellSwitch);
        checkDoor.performClick();
        // A negative answer switches the toggle back and stores false, so the saved value matches
        // the screen.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checkDoor.isChecked());
        assertEquals(false, DataStore.load(new AppStorage(app)).get("check_door_arm"));
    }
}
