/*
 * Gives each Robolectric test the running MainApplication, then clears the EventBus default
 * instance and MainApplication.timecamp when the test ends. Its helpers store a host's user and
 * password, start MainActivity or whatever activity the app launched, find list rows by the text
 * in their cellText view, answer the newest AlertDialog and move the main looper's clock. Every
 * helper that starts a screen or clicks something then idles the looper, so work posted by that
 * step has run before the test asserts.
 */
package dradazo.itaffy.me.dradazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dinsafe.magictrlair.matigard.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.fragment.ManageFragment;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;

/**
 * Runs a test in the app as Robolectric starts it; afterwards it drops the bus and the queue's
 * clock, which outlive each test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Set again before every test; the cast holds only while the manifest's application class is
     * MainApplication.
     */
    protected MainApplication app;

    @Before
    public void setUpApp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void resetStatics() throws Exception {
        // EventBus keeps its default bus in a private static field, so it is nulled by reflection;
        // the next getDefault() then builds a new bus. Without this, subscribers that an earlier
        // test's application registered would still receive this test's events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Static like the bus, so without the reset a later test's queue would measure from the
        // previous test's time.
        MainApplication.timecamp = 0;
    }

    /** The alarm host set up as GeneralSettingActivity saves it. */
    protected void setUpHost(String phone, String pwd) {
        // The user is saved first; the settings map is then loaded, changed and saved back in one
        // round, so other stored keys survive.
        DeviceUtils.saveUser(app, phone, pwd);
        AppStorage storage = new AppStorage(app);
        Map<String, Object> settings = DataStore.load(storage);
        settings.put("", pwd);
        DataStore.save(storage, settings);
    }

    /** The main screen, started; with a host set up, on its first page. */
    protected static MainActivity startMain() {
        // setup() takes the activity through create, start and resume; idle(0) then runs the tasks
        // those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    /** The device-setting page of the main screen. */
    protected static ManageFragment manage(MainActivity main) {
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        // Relies on the device-setting page being the last fragment the manager holds; any other
        // fragment there makes the cast fail.
        return (ManageFragment) pages.get(pages.size() - 1);
    }

    /** Starts the activity that was started last, as Android would. */
    protected <T extends Activity> T startNext(Class<T> activityClass) {
        // The returned intent is taken off the shadow's list, so each launch is consumed once; a
        // null here means nothing was started, and the assert fails the test when another activity
        // was launched.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // Building with the captured intent hands the new activity the same extras the app put in.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle(0);
        return activity;
    }

    /** The texts of the rows below root's contentView. */
    protected static List<String> rowTexts(View root) {
        List<String> texts = new ArrayList<String>();
        ViewGroup content = (ViewGroup) root.findViewById(R.id.contentView);
        // Children without a cellText view, or with empty text, are skipped, so the list holds
        // only rows that show text.
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView text = (TextView) content.getChildAt(i).findViewById(R.id.cellText);
            if (text != null && text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The row below root's contentView whose text starts with prefix. */
    protected static View row(View root, String prefix) {
        ViewGroup content = (ViewGroup) root.findViewById(R.id.contentView);
        // The first matching row wins, and prefix matching lets callers leave out counts:
        // "Accessory Security" finds "Accessory Security (2)".
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView text = (TextView) content.getChildAt(i).findViewById(R.id.cellText);
            if (text != null && text.getText().toString().startsWith(prefix)) {
                return content.getChildAt(i);
            }
        }
        // The message lists every row text, so a failure shows what the screen held.
        throw new AssertionError("no row " + prefix + " in " + rowTexts(root));
    }

    /** Clicks a button of the dialog shown last. */
    protected static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling afterwards runs whatever the click posted, such as a follow-up dialog or a queued
        // send.
        idle(0);
    }

    /** Waits, up to 10 s, for what another thread does, running the main looper meanwhile. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; on timeout the loop just ends, so callers must
        // assert the condition themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    /** Runs the main looper for ms milliseconds. */
    protected static void idle(long ms) {
        // idleFor moves the looper's clock forward by ms and runs every task that falls due; with
        // 0 it runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
