/*
 * Holds constants the screens share: map and storage keys, tutorial flags, bus event names,
 * handler message codes, a request code and the SMS pause. AccessoryType lists the kinds in the
 * same order as DataStore.ACCESSORY_LISTS, so an ordinal also indexes that array. Reordering one
 * without the other mismatches them.
 */
package dradazo.itaffy.me.dradazo.util;

/**
 * Keys, flags, message codes and the accessory types the screens share.
 */
public class AppConstants {
    /** The accessory kinds; an ordinal is the type in a delete command and a din id's first digit. */
    public enum AccessoryType { SECURITY, REMOTE, IPC, SWITCH, SIREN }

    /** The camera feature bits of a QR code, highest bit first. */
    public static final String[] BIT_KEYS = {"wifi", "move", "monitor", "talk", "wave"};

    public static final String ACCESSORY_IMAGE_PATH_KEY = "accessory_image_path";
    public static final String ACCESSORY_LAST_OPEN_KEY = "accessory_last_open";
    public static final String IMAGE_PATH = "image_path";
    public static final String LAST_OPEN_TEXT = "last_open_text";

    public static final String EVENT_REFRESH_IPC_LIST = "EVENT_REFRESH_IPC_LIST";
    public static final String FLAG_FIRST_PAGE_TUTORIAL = "FLAG_FIRST_PAGE_TUTORIAL";
    public static final String FLAG_ADD_ACCESSORY_TUTORIAL = "FLAG_ADD_ACCESSORY_TUTORIAL";

    public static final int MSG_SCAN_RESULT = 1;
    public static final int MSG_ILLEGAL_QR = 2;
    public static final int REQUEST_PICK_IMAGE = 1001;

    /** Pause after a sent SMS before the queue goes on, in milliseconds. */
    public static final long smsDelay = 1000L;
}
