/*
 * Groups device helpers: pixel conversion, the app's version name, the host phone and password,
 * lookup of a camera plug-in app, and copying a bundled library to disk. The host values live in
 * the "host_user" preferences, apart from AppStorage's file. GeneralSettingActivity writes them,
 * and CommandSender reads the phone.
 */
package dradazo.itaffy.me.dradazo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.config.AppConfig;

/**
 * Screen sizes, the app's version, the alarm host's phone and password, and the camera plug-in apps.
 */
public class DeviceUtils {
    private static final String USER_PREFERENCES = "host_user";

    public static int dpToPx(Context context, float dp) {
        // Scales by the screen density and rounds: 16 dp at density 2.0 gives 32 px, and 15 dp at
        // 1.5 gives 22.5, rounded to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure of the package lookup gives null instead of an exception.
            return null;
        }
    }

    /** The alarm host's phone number; "" until it is set. */
    public static String getUserPhone(Context context) {
        return userPreferences(context).getString("userPhone", "");
    }

    /** The host password: 6 characters for the administrator, 4 for a user; "" until it is set. */
    public static String getUserPwd(Context context) {
        return userPreferences(context).getString("userPwd", "");
    }

    public static void saveUser(Context context, String phone, String pwd) {
        // Both values go into one edit, so they are written together.
        userPreferences(context).edit().putString("userPhone", phone).putString("userPwd", pwd).apply();
    }

    private static SharedPreferences userPreferences(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** What opens the supplier's camera plug-in app; null when it is not installed. */
    public static ResolveInfo findIpcApp(Context context, String supplier) {
        // Only "hsl" picks the hsl action and package; any other supplier, null included, picks
        // the test ones.
        String action = "hsl".equals(supplier) ? AppConfig.hslPluginMain : AppConfig.testPluginMain;
        String pluginPackage = "hsl".equals(supplier) ? AppConfig.hslPluginPackage : AppConfig.testPluginPackage;
        // setPackage limits the match to that one package, so another app that handles the same
        // action does not count.
        return context.getPackageManager().resolveActivity(new Intent(action).setPackage(pluginPackage), 0);
    }

    /**
     * Copies the library shipped as the asset name to path. The copy replaces the file as a new
     * one, so that a library already loaded from path stays intact.
     */
    public static void prepareLib(Context context, String name, String path) {
        File copy = new File(path + ".tmp");
        // The streams close at the end of this block, before the rename, so the file is complete
        // when it appears at path.
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot prepare " + name, e);
        }
        if (!copy.renameTo(new File(path))) {
            throw new IllegalStateException("cannot prepare " + name);
        }
    }
}
