/*
 * Tests MainApplication's start and its command queue, which CommandSender fills. Each command
 * leaves as an SMS on Robolectric's SmsManager shadow; the test then fires that SMS's sent
 * PendingIntent with a result code, and the app logs the command with a status and posts bus
 * events, which Probe records. The queue tests run with the app package instrumented and call
 * setUpQueue first, so 12 s of looper time have passed and the first command goes out at once.
 * reportNextSms and runUntil then step the looper one task at a time to time each send.
 */
package dradazo.itaffy.me.dradazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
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
import updateserver.UpdateServer;

public class MainApplicationTest extends AppTestSupport {

    /**
     * Registered on the default EventBus, which delivers posted BusEvents to onEvent. It records
     * every event name, plus the data of progress events, in order.
     */
    public static class Probe {
        public final List<String> heard = new ArrayList<String>();
        public final List<Object> progress = new ArrayList<Object>();

        public void onEvent(BusEvent event) {
            heard.add(event.name);
            if (event.name.equals("KEY_SMSSTATUS_PROGRESS")) {
                progress.add(event.data);
            }
        }
    }

    /**
     * Only setUpQueue starts it, hence the null check before stopping.
     */
    private UpdateServer server;

    // sets up the host and answers the update check that the start makes at the first idle (when
    // none answers, loopj's retries sleep on the looper's clock and move the queue's times); that
    // idle then stands for the 12 s since the app's last SMS
    private void setUpQueue() throws Exception {
        DeviceUtils.saveUser(app, "5550100", "123456");
        File versions = new File(app.getCacheDir(), "versions.json");
        // Written into the cache dir before the server starts, because UpdateServer is handed this
        // file to serve.
        Files.writeString(versions.toPath(), Files.readString(Paths.get("stubs/updateserver/versions.json")).replace("\"1.0.1\"", "\"1.0.0\""));
        server = new UpdateServer(443, versions);
        idle(12000);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startRestoresLogsLoadsTheVoiceLibraryAndHearsTheLanguagesLoaded() {
        AppStorage.put("KEY_LOGS", Collections.singletonList(Collections.singletonMap("LOGS_DESCRIPTION", "earlier")));
        // EventBus refuses a second registration of the same subscriber, so the app is
        // unregistered before onCreate registers it again. Nulling logs shows that onCreate is
        // what restores them from storage.
        EventBus.getDefault().unregister(app);
        app.logs = null;
        app.onCreate();
        Probe probe = new Probe();
        // The probe joins after onCreate but before the idle, so events from work that runs during
        // the idle still reach it.
        EventBus.getDefault().register(probe);
        idle(0);

        assertEquals("earlier", app.logs.get(0).get("LOGS_DESCRIPTION"));
        // A non-zero length shows the library was actually written into the app's private
        // "jniLibs" directory, not merely created empty.
        assertTrue(new File(app.getDir("jniLibs", 0), "libvoiceRecog.so").length() > 0);
        assertTrue(probe.heard.contains(LanguageLoader.eventFinished));
        assertTrue(EventBus.getDefault().isRegistered(app));
    }

    // instrumented, so that the queue's clock (System.currentTimeMillis) is the looper's, which
    // starts at 0
    @Test
    @Config(instrumentedPackages = "dradazo.itaffy.me.dradazo")
    public void queuedCommandsReachTheHostTwelveSecondsApartAndAreLogged() throws Exception {
        setUpQueue();
        Probe probe = new Probe();
        EventBus.getDefault().register(probe);
        // Both commands are queued at once; because setUpQueue already let 12 s pass, AISW=1
        // leaves at the next idle while AISW=2 waits.
        queue("AISW=1", "First");
        queue("AISW=2", "Second");
        idle(0);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("5550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("AISW=1", sms.getLastSentTextMessageParams().getText());

        // Only the RESULT_OK report through the sent PendingIntent lets the app log "First" as
        // statusOk and advance the queue.
        sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        // After 11900 ms the second SMS has still not gone out; the following 100 ms make exactly
        // 12000 after the first, and then it leaves.
        idle(11900);
        assertEquals("AISW=1", sms.getLastSentTextMessageParams().getText());
        assertLastLog("First", CommandSender.statusOk);
        // One progress event, 0.5, after 1 of the 2 queued commands was reported.
        assertEquals(List.of(0.5f), probe.progress);
        idle(100);
        assertEquals("AISW=2", sms.getLastSentTextMessageParams().getText());

        // A generic failure result makes the app log "Second" with statusError instead.
        sms.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        idle(0);
        assertLastLog("Second", CommandSender.statusError);
    }

    // a command queued within smsDelay of the report that emptied the queue
    @Test
    @Config(instrumentedPackages = "dradazo.itaffy.me.dradazo")
    public void aCommandQueuedJustAfterTheQueueEmptiedGoesOutOnceAndTheNextIsKept() throws Exception {
        setUpQueue();
        Probe probe = new Probe();
        EventBus.getDefault().register(probe);
        queue("AISW=1", "On");
        // "On" is sent and reported at once, which empties the queue; "Off" is then queued 500 ms
        // later, inside smsDelay of that report. Three logs in order and three sending events show
        // that no command was sent twice and "Next" was not dropped.
        reportNextSms(0);
        idle(500);
        queue("AISW=0", "Off");
        queue("AISW=2", "Next");
        reportNextSms(0);
        reportNextSms(0);
        // Descriptions are collected in log order, so the assert also checks the order of sending.
        List<Object> logged = new ArrayList<Object>();
        for (Map<String, Object> log : app.logs) {
            logged.add(log.get("LOGS_DESCRIPTION"));
        }
        assertEquals(List.of("On", "Off", "Next"), logged);
        assertEquals(3, Collections.frequency(probe.heard, "KEY_SMSSTATUS_SENDING"));
    }

    @Test
    @Config(instrumentedPackages = "dradazo.itaffy.me.dradazo")
    public void theTwelveSecondsCountFromWhenThePreviousSmsWentOut() throws Exception {
        setUpQueue();
        queue("AISW=1", "First");
        queue("AISW=2", "Second");
        queue("AISW=3", "Third");
        // Each SMS is reported 2000 ms after it goes out. Counted from the reports, the gaps would
        // be 14000 ms; equal 12000 ms gaps show the delay runs from each send.
        long first = reportNextSms(2000);
        long second = reportNextSms(2000);
        long third = reportNextSms(2000);
        assertEquals(12000, second - first);
        assertEquals(12000, third - second);
    }

    private void queue(String command, String title) {
        // Each send() adds one command to the app's queue; only the command and the title are set
        // here.
        new CommandSender().setContext(app).setCommand(command).setTitle(title).send();
    }

    /** Runs the clock until the next SMS goes out, reports it sent after reportAfter ms and gives when it went out. */
    private long reportNextSms(long reportAfter) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Compared by identity, because the shadow swaps in a new params object for each SMS, even
        // when two SMSs have the same text.
        Object before = sms.getLastSentTextMessageParams();
        // runToNextTask moves the clock to each task's due time, so uptimeMillis afterwards is the
        // moment the SMS went out.
        runUntil(() -> sms.getLastSentTextMessageParams() != before);
        long sent = SystemClock.uptimeMillis();
        idle(reportAfter);
        sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        idle(0);
        return sent;
    }

    /** Runs the main looper a task at a time, its clock going to each, until done. */
    private static void runUntil(BooleanSupplier done) {
        // At most 100 tasks, so a condition that never comes true ends the loop instead of
        // hanging; the caller's asserts then fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runToNextTask();
        }
    }

    private void assertLastLog(String description, int status) {
        // Only the newest log entry is checked; earlier entries are ignored.
        Map<String, Object> log = app.logs.get(app.logs.size() - 1);
        assertEquals(description, log.get("LOGS_DESCRIPTION"));
        assertEquals(status, log.get("LOGS_STATUS"));
    }

    @Test
    public void theDemoHostFakesTheSentEventAndEachCommandsReceipt() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Cleared first, so the final null check can only reflect this test's sends.
        sms.clearLastSentTextMessageParams();
        // With this stored phone number, the asserts show that nothing reaches SmsManager while
        // each command still reports success with its title.
        DeviceUtils.saveUser(app, "88888888", "123456");
        CommandSender lamp = new CommandSender().setContext(app).setCommand("AISW=3").setTitle("Lamp on")
                .setSilent(true).setConfirm(true);
        CommandSender fan = new CommandSender().setContext(app).setCommand("AISW=4").setTitle("Fan on")
                .setSilent(true).setConfirm(true);
        lamp.send();
        fan.send();
        // The wait ends once the second command's toast shows; the asserts then check the first's
        // status and toast as well.
        runUntil(() -> ShadowToast.showedToast("Fan on Success"));

        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(CommandSender.statusOk, lamp.status);
        assertTrue(ShadowToast.showedToast("Lamp on Success"));
        assertTrue(ShadowToast.showedToast("Fan on Success"));
    }
}
