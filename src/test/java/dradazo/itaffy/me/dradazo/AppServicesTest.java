/*
 * Exercises the app's background services under Robolectric against a local UpdateServer on port
 * 443. The tests cover the update offer, the image upload, opening camera plug-ins, the camera
 * alarm prompt and text lookup. Each test reads the latest AlertDialog through latestMessage and
 * answers it through the base class. The server is stopped after every test, so the next one can
 * bind the same port.
 */
package dradazo.itaffy.me.dradazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.WindowManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.greenrobot.event.EventBus;
import app.config.AppConfig;
import app.lang.LanguageLoader;
import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.gui.accessory.ListIPCActivity;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;
import updateserver.UpdateServer;

public class AppServicesTest extends AppTestSupport {
    private static final File VERSIONS = new File("stubs/updateserver/versions.json");
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Null when no dialog has been shown yet; otherwise the dialog's message as text.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void theSameVersionIsNotOfferedANewerOneIsAndYesOpensItsAddress() throws Exception {
        File versions = new File(app.getCacheDir(), "versions.json");
        // The copy lists version "1.0.0" where the file has "1.0.1", so the served version is the
        // app's own and nothing should be offered.
        Files.writeString(versions.toPath(), Files.readString(VERSIONS.toPath()).replace("\"1.0.1\"", "\"1.0.0\""));
        server = new UpdateServer(443, versions);
        // The wait is a fixed five seconds of wall time, since passing means that no dialog
        // appears.
        long end = System.currentTimeMillis() + 5000;
        await(() -> System.currentTimeMillis() > end);
        assertNull(latestMessage());

        // Restoring the original list and posting the language-ready event again runs the check
        // once more, now with a newer version to offer.
        Files.copy(VERSIONS.toPath(), versions.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        EventBus.getDefault().post(new BusEvent(LanguageLoader.eventFinished, null));
        await(() -> latestMessage() != null);
        assertEquals("Found a new version,update?", latestMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://m.alarmvendor.example/apps/dradazo-1.0.1.apk"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedImageIsUploadedAsPngWithItsSize() throws Exception {
        server = new UpdateServer(443, VERSIONS);
        setUpHost("5550100", "123456");
        File picture = new File(app.getCacheDir(), "picture.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Delivers a picked 30 by 20 picture to the main activity as a result with request code
        // 1002.
        shadowOf(startMain()).callOnActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> server.uploadedImage != null);

        assertEquals("width=30&height=20", server.uploadedQuery);
        ByteBuffer png = ByteBuffer.wrap(server.uploadedImage);
        // In the PNG format, the bytes open with the signature 0x89504E47, and the IHDR chunk
        // holds the width at offset 16 and the height at 20. These asserts therefore check the
        // size of the uploaded image.
        assertEquals(0x89504E47, png.getInt(0));
        assertEquals(30, png.getInt(16));
        assertEquals(20, png.getInt(20));
    }

    @Test
    public void anInstalledCameraPluginOpensTheCameraAndAMissingOneIsOfferedForDownload() throws Exception {
        ComponentName plugin = new ComponentName("matisight.tst", "matisight.tst.IPCMain");
        // Registers a plug-in activity in the test supplier's package that answers
        // AppConfig.testPluginMain, so that findIpcApp can resolve it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(plugin);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(plugin, new IntentFilter(AppConfig.testPluginMain));
        Map<String, Object> camera = new HashMap<String, Object>();
        camera.put("accessory_key", "REVWMTIzOnB3OQ==");
        camera.put("accessory_name", "Porch cam");
        camera.put("accessory_id", "c1");
        camera.put("accessory_wifi", true);
        camera.put("accessory_ipc_supplier", "tst");
        app.openIPC(camera);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AppConfig.testPluginMain, open.getAction());
        assertEquals("matisight.tst", open.getPackage());
        // devID and pwd are expected to come from accessory_key, which is also passed on unchanged
        // in mDataMap.
        assertEquals("DEV123", open.getStringExtra("devID"));
        assertEquals("pw9", open.getStringExtra("pwd"));
        assertEquals("Porch cam", open.getStringExtra("name"));
        assertTrue(open.getBooleanExtra("wifi", false));
        assertEquals("REVWMTIzOnB3OQ==", ((Map<?, ?>) open.getSerializableExtra("mDataMap")).get("key"));
        assertEquals("{}", open.getStringExtra("langStr"));

        // No hsl plug-in is installed, so opening with that supplier offers a download instead.
        camera.put("accessory_ipc_supplier", "hsl");
        app.openIPC(camera);
        assertEquals("Install IPC App?", latestMessage());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse(AppConfig.hslUrl), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aCameraAlarmMessageOffersTheCameraList() {
        // A camera alarm received by SMS, posted as this event with its data, should ask whether
        // to open the camera list.
        EventBus.getDefault().post(new BusEvent("EVENT_SMS_REVICEIPC", "id=7&a=openipc"));
        assertEquals("Receive Alarm Message,Open IPC?", latestMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ListIPCActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textsComeFromTheSelectedLanguageElseTheDefaultElseTheKey() {
        // Both string maps are replaced directly, which covers all three lookup outcomes.
        LanguageLoader.selectedStrings = Map.of("Yes", "Ja");
        LanguageLoader.defaultStrings = Map.of("Yes", "Yes", "No", "Nope");
        assertEquals("Ja", LocaleStrings.translate("Yes"));
        assertEquals("Nope", LocaleStrings.translate("No"));
        assertEquals("Siren", LocaleStrings.translate("Siren"));
    }
}
