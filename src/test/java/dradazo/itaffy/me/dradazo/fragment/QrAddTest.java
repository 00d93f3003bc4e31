/*
 * Tests adding an accessory by QR code from the "+" menu of the device-setting page: menu item 0
 * opens the scanner, and item 1 asks another app for a picture. A code's payload is the Base64 of
 * the accessory's DIN id; tests feed it straight to the scanner's handleDecode, or draw it as a
 * real QR image with ZXing and return that file as the picked result. Valid codes open
 * EditAccessoryActivity with the id and type. Unknown ids, ids already stored, and adds the user
 * has no permission for get an alert message instead.
 */
package dradazo.itaffy.me.dradazo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.capture.MipcaActivityCapture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import dradazo.itaffy.me.dradazo.AppTestSupport;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.EditAccessoryActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;

public class QrAddTest extends AppTestSupport {
    /**
     * A door sensor's DIN id; the editor's extras for it are type 0 and "Door Sensor".
     */
    private static final String DOOR_SENSOR = "00B1234567890";

    private static String payload(String dinId) {
        // The payload is made the way the app reads a code, so no camera image is needed.
        return Base64.getEncoder().encodeToString(dinId.getBytes(StandardCharsets.UTF_8));
    }

    /** The main screen on its device-setting page. */
    private MainActivity deviceSettingPage(String pwd) {
        setUpHost("5550100", pwd);
        MainActivity main = startMain();
        // The last page index is the device-setting page; false turns off the smooth scroll, so
        // the page changes at once.
        main.viewPager.setCurrentItem(main.viewPager.getAdapter().getCount() - 1, false);
        idle(0);
        return main;
    }

    /** The "+" of the device-setting page, then an item of its menu. */
    private void add(MainActivity main, int item) {
        // The page bar's nextBut is the "+", which shows the add menu as an AlertDialog.
        manage(main).dbf.nextBut.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The picker is launched for a result, so its intent is kept for receiveResult. Clearing
        // the started activities means later peeks see only what the app starts after the pick.
        if (item == 1) {
            pick = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(app).clearNextStartedActivities();
        }
    }

    /**
     * Set by add only for menu item 1, then passed back with the picture's result.
     */
    private Intent pick;

    private static String scan(String dinId) {
        // A fresh scanner is enough here, because only the alert its decode shows is read.
        Robolectric.buildActivity(MipcaActivityCapture.class).setup().get().handleDecode(payload(dinId));
        idle(0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aScannedCodeOpensTheEditorAndSavingAddsTheAccessory() {
        MainActivity main = deviceSettingPage("123456");
        add(main, 0);
        MipcaActivityCapture scanner = startNext(MipcaActivityCapture.class);
        scanner.handleDecode(payload(DOOR_SENSOR));
        idle(0);
        // A valid code makes the scanner finish after launching the editor.
        assertTrue(scanner.isFinishing());

        EditAccessoryActivity editor = startNext(EditAccessoryActivity.class);
        Bundle extras = editor.getIntent().getExtras();
        assertTrue(extras.getBoolean("new_accessory"));
        assertEquals(DOOR_SENSOR, extras.getString("accessory_din_id"));
        assertEquals(0, extras.getInt("accessory_type"));
        assertEquals("Door Sensor", extras.getString("accessory_s_type"));
        editor.dbf.nextBut.performClick();
        idle(0);
        Map<String, Object> added = ((List<Map<String, Object>>) DataStore.load(new AppStorage(app))
                .get("security_accessory")).get(0);
        assertEquals(DOOR_SENSOR, added.get("accessory_din_id"));
        // kept for a later edit: the camera list hands the stored fields on to the editor
        assertEquals(0.0, added.get("accessory_type"));
        // row() throws when no row starts with this text, so the category count on the page must
        // now be 1.
        row(manage(main).getView(), "Accessory Security (1)");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureOfTheCodeOpensTheEditorAndOneWithoutGivesIllegalQRCode() throws Exception {
        MainActivity main = deviceSettingPage("123456");
        // 200 by 200 modules; dark modules become black pixels and the rest white, so a decoder
        // reading the file finds the payload.
        BitMatrix code = new QRCodeWriter().encode(payload(DOOR_SENSOR), BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File png = new File(app.getCacheDir(), "code.png");
        ImageIO.write(picture, "png", png);

        add(main, 1);
        // The picture's file Uri goes back as the picker's result, as the app would receive it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Decoding the picture finishes off the main thread, so the test waits and idles instead
        // of a single idle.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditAccessoryActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(DOOR_SENSOR, editor.getStringExtra("accessory_din_id"));

        // A new TYPE_INT_RGB image is all black and holds no code, so the decode must fail.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        add(main, 1);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // String.valueOf keeps the check from failing on a null message before the alert appears.
        await(() -> "Illegal QRCode".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("Illegal QRCode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void unknownTypesStoredAccessoriesAndAUsersPermissionAreChecked() {
        Map<String, Object> settings = DataStore.load(new AppStorage(app));
        // A stored "Front door" with the same DIN id makes a later scan of it report that it
        // already exists, with its name.
        settings.put("security_accessory", List.of(Map.of("accessory_din_id", DOOR_SENSOR, "accessory_name", "Front door")));
        DataStore.save(new AppStorage(app), settings);
        deviceSettingPage("123456");
        // Two ids the app does not accept both give the same "Illegal QRCode" alert.
        assertEquals("Illegal QRCode", scan("70B1234567890"));
        assertEquals("Illegal QRCode", scan("0ZZ1234567890"));
        String exists = scan(DOOR_SENSOR);
        assertTrue(exists, exists.contains("already exists") && exists.contains("Front door"));

        // With the user password, the siren's id is refused for lack of permission.
        deviceSettingPage("1234");
        assertEquals("You do not have permission to add this accessory", scan("4131234567898"));
    }
}
