/*
 * Holds the preferences file name and the key strings used to read and write the launcher's
 * settings, so every reader and writer uses one spelling.
 */
package ru.talriria.kioskmodelauncher;

public class Prefs {
    static public final String NAME = "KioskModeLauncher.Prefs";

    static public final String KEY_PACKAGE_NAME = "packageName";
    /**
     * Holds an MD5 digest, not the typed text; empty means no password is set.
     */
    static public final String KEY_PASSWORD = "password";
    static public final String KEY_CHANGE_PASSWORD = "changePassword";
    static public final String KEY_SELECT_LAUNCHER = "selectLauncher";
    static public final String KEY_SETUP_HOTSPOT = "setupHotspot";
    static public final String KEY_SETUP_WIFI = "setupWifi";
    static public final String KEY_CALIBRATE = "calibrate";
    /**
     * Read as a string holding an integer; an int under this key is rewritten as a string in
     * onCreate.
     */
    static public final String KEY_ROTATION = "rotation";
    static public final String KEY_IN_KIOSK_MODE = "inKioskMode";
    static public final String KEY_TO_BOOST = "toBoost";
    static public final String KEY_TO_FAKE_BATTERY = "toFakeBattery";
    static public final String KEY_ADB_ENABLED = "adbEnabled";
    static public final String KEY_REBOOT = "reboot";
    static public final String KEY_CAN_SCREEN_OFF = "canScreenOff";
    static public final String KEY_TO_KEEP_CLOCK_UI = "toKeepClockUi";
    static public final String KEY_LOG_SYSINFO = "logSysInfo";
}
