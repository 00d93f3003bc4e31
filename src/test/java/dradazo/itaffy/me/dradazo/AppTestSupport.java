package dradazo.itaffy.me.dradazo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

/**
 * Runs a test in the app as Robolectric starts it; afterwards it drops the bus and the queue's
 * clock, which outlive each test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected MainApplication app;

    @Before
    public void setUpApp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void resetStatics() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        MainApplication.timecamp = 0;
    }

    /** Runs the main looper for ms milliseconds. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
