/*
 * Resolves the app's storage directories through the context held by StaticApplication, so that
 * context has to be set before any call. The plain getters return the platform directories. The
 * print, scan, log, misc and resources getters add a fixed subfolder and call mkdirs on each use,
 * ignoring its result, so the folder normally exists before anything is written into it.
 */
package ru.talriria.util;

import android.os.Environment;

import java.io.File;

public class Paths {
    public static final String FILES_LOG = "log";
    public static final String FILES_MISC = "misc";
    public static final String FILES_RESOURCES = "resources";
    public static final String TMP_PRINT = "print";
    public static final String TMP_SCAN = "scan";
    public static final String URL_SCHEME_FILE = "file://";
    public static File getSdcardDir() {
        return(Environment.getExternalStorageDirectory());
    } // getSdcardDir
    // Internal phone memory, acessible for app only.
    public static File getDataDir() {
        return(new File(StaticApplication.getContext()
                    .getApplicationInfo().dataDir));
    } // getDataDir
    public static File getFilesDir() {
        return(StaticApplication.getContext().getFilesDir());
    } // getFilesDir
    public static File getExternalFilesDir() {
        return(StaticApplication.getContext()
                .getExternalFilesDir(null));
    } // getExternalFilesDir
    public static File getExternalCacheDir() {
        return(StaticApplication.getContext().getExternalCacheDir());
    } // getExternalCacheDir
    // Aliases
    public static File getTmpDir() {
        // Temporary files go under the external cache directory, which the system may clear; for
        // example, getTmpPrintDir gives <external cache>/print.
        return(getExternalCacheDir());
    } // getTmpDir
    public static File getTmpPrintDir() {
        final File result = new File(getExternalCacheDir(), TMP_PRINT);
        result.mkdirs();
        return(result);
    } // getTmpPrintDir
    public static File getTmpScanDir() {
        final File result = new File(getExternalCacheDir(), TMP_SCAN);
        result.mkdirs();
        return(result);
    } // getTmpScanDir
    public static File getLogDir() {
        // Files meant to last go under the external files directory instead, for example <external
        // files>/log, where Logcat.logToFile writes.
        final File result = new File(getExternalFilesDir(), FILES_LOG);
        result.mkdirs();
        return(result);
    } // getLogDir
    public static File getMiscDir() {
        final File result = new File(getExternalFilesDir(), FILES_MISC);
        result.mkdirs();
        return(result);
    } // getMiscDir
    public static File getResourcesDir() {
        final File result = new File(getExternalFilesDir(), FILES_RESOURCES);
        result.mkdirs();
        return(result);
    } // getResourcesDir
};
