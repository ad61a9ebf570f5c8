package ru.talriria.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

/**
 * The application: keeps its context for the static helpers
 */
public class StaticApplication extends Application {
    /**
     * This stays null until onCreate runs, and every static helper below needs it.
     */
    private static Context sContext = null;
    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    } // onCreate
    public static Context getContext() {
        return(sContext);
    } // getContext
    /**
     * Grants through root each permission the manifest asks for that is not held yet.
     */
    public static void grantAllPermissions() {
        try {
            final String packageName = sContext.getPackageName();
            final PackageInfo info = sContext.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // A manifest that asks for no permissions gives null here, not an empty array.
            if (info.requestedPermissions == null)
                return;
            for (String permission : info.requestedPermissions) {
                // Each grant runs on a thread of its own, so this method returns before the grants
                // are done.
                if (sContext.checkCallingOrSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED)
                    Root.exec("pm grant " + packageName + " " + permission, null);
            }
        } catch (PackageManager.NameNotFoundException exc) {
            // own package is always there
        }
    } // grantAllPermissions
    public static void disableDoze() {
        Root.exec("dumpsys deviceidle whitelist +" + sContext.getPackageName(), null);
    } // disableDoze
    public static void showToast(final int resId, final boolean longDuration) {
        // Toasts need a looper thread; posting to the main looper lets any thread call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(sContext, resId,
                    longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            } // run
        });
    } // showToast
    public static boolean checkSystemAlert() {
        // Before Android M these permissions are granted at install time, so the check passes
        // there.
        return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(sContext));
    } // checkSystemAlert
    public static boolean checkWriteSettings() {
        return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(sContext));
    } // checkWriteSettings
};
