/*
 * Compile-time settings read elsewhere in the app: the intent actions and packages that reach the
 * two camera plug-in apps, where to fetch those apps, the update server's version key, the upload
 * address, and two feature switches.
 */
package app.config;

/**
 * Build settings: the camera plug-in apps, the update server's keys, and the switches for
 * optional parts.
 */
public class AppConfig {
    /** Intent actions that open the two camera plug-in apps. */
    public static final String testPluginMain = "matisight.tst.action.IPC_MAIN";
    public static final String hslPluginMain = "matisight.hsl.action.IPC_MAIN";
    /** The packages of the two camera plug-in apps; only they receive their actions. */
    public static final String testPluginPackage = "matisight.tst";
    public static final String hslPluginPackage = "matisight.hsl";
    /** Where to download the camera plug-in apps. */
    public static final String testUrl = "https://m.alarmvendor.example/apps/tst.apk";
    public static final String hslUrl = "https://m.alarmvendor.example/apps/hsl.apk";
    /** The update server's key for this app's newest version. */
    public static final String versionKey = "dradazo_version";
    /** Where ManageFragment's picked image is uploaded. */
    public static final String uploadUrl = "https://m.alarmvendor.example/upload";
    /**
     * Being static final constants, these booleans are copied into the code that reads them at
     * compile time, so changing one needs that code rebuilt too.
     */
    public static final boolean trackingEnabled = true;
    public static final boolean updatesEnabled = true;
}
