package dradazo.itaffy.me.dradazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import app.lang.LanguageLoader;
import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.CommandSender;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;

public class MainApplicationTest extends AppTestSupport {

    public static class Probe {
        public final List<String> heard = new ArrayList<String>();

        public void onEvent(BusEvent event) {
            heard.add(event.name);
        }
    }

    @Test
    public void startRestoresLogsLoadsTheVoiceLibraryAndHearsTheLanguagesLoaded() {
        AppStorage.put("KEY_LOGS", Collections.singletonList(Collections.singletonMap("LOGS_DESCRIPTION", "earlier")));
        EventBus.getDefault().unregister(app);
        app.logs = null;
        app.onCreate();
        Probe probe = new Probe();
        EventBus.getDefault().register(probe);
        idle(0);

        assertEquals("earlier", app.logs.get(0).get("LOGS_DESCRIPTION"));
        assertTrue(new File(app.getDir("jniLibs", 0), "libvoiceRecog.so").length() > 0);
        assertTrue(probe.heard.contains(LanguageLoader.eventFinished));
        assertTrue(EventBus.getDefault().isRegistered(app));
    }

    // instrumented, so that the queue's clock (System.currentTimeMillis) is the looper's, which
    // starts at 0: the first idle stands for the 12 s since the app's last SMS
    @Test
    @Config(instrumentedPackages = "dradazo.itaffy.me.dradazo")
    public void queuedCommandsReachTheHostTwelveSecondsApartAndAreLogged() throws Exception {
        DeviceUtils.saveUser(app, "5550100", "123456");
        idle(12000);
        new CommandSender().setContext(app).setCommand("AISW=1").setTitle("First").send();
        new CommandSender().setContext(app).setCommand("AISW=2").setTitle("Second").send();
        idle(0);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("5550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("AISW=1", sms.getLastSentTextMessageParams().getText());

        sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        idle(11900);
        assertEquals("AISW=1", sms.getLastSentTextMessageParams().getText());
        assertLastLog("First", CommandSender.statusOk);
        idle(100);
        assertEquals("AISW=2", sms.getLastSentTextMessageParams().getText());

        sms.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        idle(0);
        assertLastLog("Second", CommandSender.statusError);
    }

    private void assertLastLog(String description, int status) {
        Map<String, Object> log = app.logs.get(app.logs.size() - 1);
        assertEquals(description, log.get("LOGS_DESCRIPTION"));
        assertEquals(status, log.get("LOGS_STATUS"));
    }

    @Test
    public void theDemoHostFakesTheSentEventAndTheReceipt() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        DeviceUtils.saveUser(app, "88888888", "123456");
        CommandSender sender = new CommandSender().setContext(app).setCommand("AISW=3").setTitle("Demo")
                .setSilent(true).setConfirm(true);
        sender.send();
        idle(5000);

        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(CommandSender.statusOk, sender.status);
        assertEquals("Demo Success", ShadowToast.getTextOfLatestToast());
    }
}
