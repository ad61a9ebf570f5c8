/*
 * Acts as the home screen of a kiosk device: it shows a wait screen with a progress bar, and a
 * periodic task on the main thread launches the package stored in preferences once a countdown
 * ends. The countdown restarts whenever the window lacks focus. It also restarts during the first
 * minutes after boot while nobody has touched the screen and KMLService reports no active
 * webcashier. onCreate applies stored preferences and opens setup when no password or package is
 * stored, while onResume and onPause start and stop the periodic task. Four taps in the
 * lower-right third of the screen open a password prompt before SettingsActivity. A screen-off
 * receiver briefly takes a wake lock to switch the screen back on unless preferences allow it to
 * stay off.
 */
package ru.talriria.kioskmodelauncher;

import adrt.ADRTLogCatReader;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import ru.talriria.util.MD5Digest;
import ru.talriria.util.Paths;
import ru.talriria.util.Periodic;
import ru.talriria.util.Root;
import ru.talriria.util.StaticApplication;
import ru.talriria.util.Util;

public class LauncherActivity extends Activity {
    private static String TAG = "kioskmodelauncher";
    /**
     * Compared with SystemClock.uptimeMillis(), which excludes deep sleep, so it marks the first
     * 180 s of uptime; several steps only run inside this window.
     */
    private static long AFTER_BOOT_TIMEOUT = 180000L; //ms
    /**
     * Length of the countdown before launching, and also the progress bar maximum, so progress is
     * elapsed milliseconds.
     */
    private static int LAUNCH_TIMEOUT = 10000;        //ms
    /**
     * These flags are static, so they outlive a recreated activity within the same process;
     * onCreate resets mWasTouched and mNoPassword4Setup but not the other two.
     */
    private static boolean mWasTouched = false;
    private static boolean mWasLoggedIn = false;  //to not disable adb after boot
    /**
     * Set once the sysinfo dump has run, so it happens at most once per process.
     */
    private static boolean mWasStoredSysinfo = false;
    /**
     * True after a successful login, letting runSetup open settings without asking again; cleared
     * when the target app is launched.
     */
    private static boolean mNoPassword4Setup = false;

    private SharedPreferences mPreferences = null;
    /**
     * Uptime in ms after which the periodic task may launch the app; pushed forward by
     * shiftStartTime.
     */
    private long mExpectedStartTime = 0;
    private Rect mTouchArea = new Rect();
    private int mTouchCount = 0;
    private PowerManager.WakeLock mWakeLock = null;
    private ProgressBar mProgressBar = null;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.please_wait);
        Log.d(TAG, "onCreate");

        //keep the screen on and show over the lock screen
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        KioskMode.setup();
        setTouchArea();
        mTouchCount = 0;
        mWasTouched = false;
        mNoPassword4Setup = false;
        // Called before mProgressBar is assigned, so only the start time and tap count change
        // here; the null check inside skips the bar.
        shiftStartTime();

        mProgressBar = findViewById(R.id.progressBar);
        // Stays indeterminate until a tick sees the countdown running.
        mProgressBar.setIndeterminate(true);
        mProgressBar.setMax(LAUNCH_TIMEOUT);
        mProgressBar.setProgress(0);

        mPreferences = getSharedPreferences(Prefs.NAME, MODE_PRIVATE);

        StaticApplication.grantAllPermissions();
        StaticApplication.disableDoze();
        setScreenNeverOff();
        setupRemoteControl();
        storeSysInfo();

        boolean toBoost = mPreferences.getBoolean(Prefs.KEY_TO_BOOST, false);
        BoostCPU.set(toBoost);
        boolean toFakeBattery = mPreferences.getBoolean(Prefs.KEY_TO_FAKE_BATTERY, false);
        FakeBattery.set(toFakeBattery);

        //show the status bar during the first minutes after boot
        if (SystemClock.uptimeMillis() < AFTER_BOOT_TIMEOUT) {
            KioskMode.updateStatusBar(false);
        }

        boolean inKioskMode = mPreferences.getBoolean(Prefs.KEY_IN_KIOSK_MODE, false);
        KioskMode.SetKioskModeTask task = new KioskMode.SetKioskModeTask();
        // The kiosk-mode switch runs as an async task with the stored flag, so onCreate does not
        // wait for it.
        task.execute(inKioskMode);

        String rotate = "0";
        int rotateIndex = 0;
        // If an int rather than a string is stored under this key, getString throws
        // ClassCastException. The catch then reads it as an int and rewrites it as a string, e.g.
        // int 2 becomes "2".
        try {
            rotate = mPreferences.getString(Prefs.KEY_ROTATION, rotate);
            rotateIndex = Integer.parseInt(rotate);
        } catch (Exception ex) {
            rotateIndex = mPreferences.getInt(Prefs.KEY_ROTATION, rotateIndex);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(Prefs.KEY_ROTATION, Integer.toString(rotateIndex));
            editor.apply();
        }
        KioskMode.setScreenRotation(rotateIndex);

        // Both forms run through root, so the kill works whether pkill exists on its own or only
        // inside busybox; output is ignored (null callback).
        Root.exec("pkill bootanimation", null);
        Root.exec("busybox pkill bootanimation", null);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mOnScreenOffReceiver,
            new IntentFilter(Intent.ACTION_SCREEN_OFF));

        String password = mPreferences.getString(Prefs.KEY_PASSWORD, "");
        String packageName = mPreferences.getString(Prefs.KEY_PACKAGE_NAME, "");
        // With no stored password or no target package, setup opens at once instead of waiting for
        // four taps.
        if (password.isEmpty() || packageName.isEmpty())
            runSetup();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mOnScreenOffReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Ticks only run while the activity is in the foreground; onPause stops them.
        mPeriodic.start();

        // From API 26 (O) a service started from here must be started as a foreground service.
        Intent serviceIntent = new Intent(this, KMLService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(serviceIntent);
        else
            startService(serviceIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        mPeriodic.stop();
    }

    @Override
    public void onBackPressed() {
        return; //do not Back!
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int posX = (int)ev.getX(), posY = (int)ev.getY();
        int action = ev.getAction();
        // Only finger-down events count, and any of them lifts the post-boot inhibition. A tap
        // inside mTouchArea raises the count, and the fourth in a row opens setup. A tap outside
        // resets the count and shows a toast when exactly two had been counted. Example: in, in,
        // out shows the toast and resets; in four times runs setup.
        if (action  == MotionEvent.ACTION_DOWN) {
            mWasTouched = true;
            Log.d(TAG, "Knock " + posX + " " + posY);
            if (mTouchArea.contains(posX, posY)) {
                if (++mTouchCount == 4)
                    runSetup();
            } else {
                if (mTouchCount == 2)
                    StaticApplication.showToast(R.string.highlander, true);
                mTouchCount = 0;
            }
        }
        return false;
    }

    private void setTouchArea() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect); //Full screen area(without StatusBar)
        // Keeps the right and bottom thirds: for a frame 0..1200 by 0..800, left = 1200 - 400 =
        // 800 and top = 800 - 266 = 534 (integer division), giving 800,534 to 1200,800.
        int left = rect.right - (rect.right - rect.left)/3;
        int top = rect.bottom - (rect.bottom - rect.top)/3;
        mTouchArea = new Rect(left, top, rect.right, rect.bottom);
    }

    private void shiftStartTime() {
        //Stay at LauncherActivity at least for some time
        mExpectedStartTime = SystemClock.uptimeMillis() + LAUNCH_TIMEOUT;
        // Resetting here means every restarted countdown also discards a partial tap sequence.
        mTouchCount = 0;
        if (mProgressBar != null) {
            // Back to indeterminate so no stale progress shows until the next tick computes it.
            mProgressBar.setIndeterminate(true);
            mProgressBar.setProgress(0);
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher activity or is not
     * installed. That case is only logged, and the periodic task tries again after the next
     * countdown.
     */
    private void launchApp(String packageName) {
        try {
            if (!packageName.isEmpty()) {
                final Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    // Brings an already running activity of the app to the front of its task
                    // rather than stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    Log.d(TAG, "Launched " + packageName);
                } else {
                    Log.d(TAG, "Null launch intent for " + packageName);
                }
            } else {
                Log.d(TAG, "No application selected to launch");
            }
        } catch (ActivityNotFoundException e) {
            // just log, the launch is retried later
            Log.d(TAG, "Failed, retry: " + e);
        }
    }

    private void runSetup() {
        Log.d(TAG, "Run setup");
        // Restarts the countdown so the target app is not launched for at least LAUNCH_TIMEOUT
        // after setup is requested.
        shiftStartTime();
        if (mNoPassword4Setup) {
            //user is logged in already, open settings
            startActivity(new Intent(LauncherActivity.this, SettingsActivity.class));
        } else {
            String password = mPreferences.getString(Prefs.KEY_PASSWORD, "");
            // An empty stored password means none has been set, so the change-password dialog
            // appears instead of a login prompt.
            if (password.isEmpty()) {
                //setup password at the first time
                Log.d(TAG, "Setup password");
                SettingsFragment.changePassword(LauncherActivity.this);
            } else {
                //ask password
                AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
                EditText passwordEditText =  dialogView.findViewById(R.id.password);
                builder.setMessage(R.string.settings);
                builder.setView(dialogView);

                // The stored password goes to the listener, which compares it with the digest of
                // the typed text.
                builder.setPositiveButton(R.string.login,
                    new LoginClickListener(passwordEditText, password));
                builder.setNegativeButton(R.string.cancel, new CancelClickListener());
                builder.show();
            }
        }
    }

    /**
     * Compares the MD5 digest of the typed text with the stored value, so Prefs.KEY_PASSWORD must
     * hold a digest in the form MD5Digest.digest produces.
     */
    class LoginClickListener implements DialogInterface.OnClickListener {
        private final EditText passwordEditText;
        private final String password;
        LoginClickListener(EditText editText, String pass) {
            passwordEditText = editText;
            password = pass;
        }
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            String typedEncoded = MD5Digest.digest(passwordEditText.getText().toString());
            if (password.equals(typedEncoded)) {
                //password ok
                Log.d(TAG, "Password ok, open setup");
                // mWasLoggedIn stops setupRemoteControl from turning adb off on later recreations
                // in this process; mNoPassword4Setup skips the prompt until the app is next
                // launched.
                mWasLoggedIn = true;
                mNoPassword4Setup = true;
                startActivity(new Intent(LauncherActivity.this, SettingsActivity.class));
            } else {
                Log.d(TAG, "Wrong setup password");
                StaticApplication.showToast(R.string.wrong_password, false);
            }
        }
    }

    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog,int id) {
            dialog.cancel(); //close dialog
        }
    }

    /**
     * Ticks run on the main looper because they touch views.
     */
    private Periodic mPeriodic = new Periodic(new Handler(Looper.getMainLooper()), 1000,
        new Runnable() {
            @Override
            public void run() {
                long curTime = SystemClock.uptimeMillis();
                // The countdown is held back while the window has no focus, as when a dialog or
                // another activity is on top. It is also held back during the first
                // AFTER_BOOT_TIMEOUT of uptime while nobody has touched the screen and KMLService
                // reports no active webcashier.
                if (!hasWindowFocus()
                    || (!mWasTouched
                    && !KMLService.isWebcashierActive()
                    && curTime <= AFTER_BOOT_TIMEOUT)) {
                    //inhibition
                    shiftStartTime();
                } else {
                    // After launching, or opening setup when no package is stored, the countdown
                    // restarts, so if the launcher returns to the front the app is launched again
                    // LAUNCH_TIMEOUT later.
                    if (curTime > mExpectedStartTime) {
                        //launch the selected app
                        KioskMode.updateStatusBar(mPreferences.getBoolean(Prefs.KEY_IN_KIOSK_MODE, false));
                        String packageName = mPreferences.getString(Prefs.KEY_PACKAGE_NAME, "");
                        if (!packageName.isEmpty()) {
                            mNoPassword4Setup = false; //need to ask a password yet
                            launchApp(packageName);
                        } else {
                            runSetup();
                        }
                        shiftStartTime();
                    } else {
                        if (mProgressBar != null) {
                            mProgressBar.setIndeterminate(false);
                            // Elapsed time in this countdown: the last shift set
                            // mExpectedStartTime to now plus LAUNCH_TIMEOUT, so 3000 ms later time
                            // is 3000 of 10000.
                            int time = (int)(curTime + LAUNCH_TIMEOUT
                                - mExpectedStartTime);
                            // A smaller value means the countdown was restarted, so the bar jumps
                            // back at once; otherwise it moves linearly to the new value over 2000
                            // ms.
                            if (time < mProgressBar.getProgress()) {
                                mProgressBar.setProgress(time);
                            } else {
                                ObjectAnimator anim = ObjectAnimator.ofInt(mProgressBar, "progress", time);
                                Interpolator interpolator = new LinearInterpolator();
                                anim.setInterpolator(interpolator);
                                anim.setDuration(2000);
                                anim.start();
                            }
                        }
                    }
                }
            }
        }
    );

    /**
     * Within the post-boot window, unless a login happened in this process, a stored adb-enabled
     * flag is cleared so adb is switched off after each reboot. Outside that window adb is
     * switched off only when the flag is false; when it is true nothing changes.
     */
    private void setupRemoteControl() {
        boolean justAfterBoot = SystemClock.uptimeMillis()
            < AFTER_BOOT_TIMEOUT;

        boolean disableAdb = false;
        if (justAfterBoot && !mWasLoggedIn) {
            //adb gets switched off after a reboot
            boolean adbEnabled = mPreferences.getBoolean(Prefs.KEY_ADB_ENABLED, false);
            if (adbEnabled) {
                Log.d(TAG, "Disable adb after boot");
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean(Prefs.KEY_ADB_ENABLED, false);
                editor.apply();
                disableAdb = true;
            }
        }
        if (disableAdb || !mPreferences.getBoolean(Prefs.KEY_ADB_ENABLED, false)) {
            KioskMode.switchAdb(false);
        }
    }

    /**
     * Each shell command maps to the file name its output is written to in the temp directory.
     */
    private static final Map<String, String> SYSINFO_MAP = Util.asMap(
        "dmesg",                "dmesg.txt",
        "ls -laR /dev/",        "devfs.txt",
        "ls -laR /sys/",        "sysfs.txt",
        "cat /proc/cpuinfo",    "cpuinfo.txt",
        "lsusb",                "lsusb.txt",
        "busybox lsusb",        "bblsusb.txt",
        "free",                 "free.txt",
        "busybox free",         "bbfree.txt");

    /**
     * Runs at most once per process, only within the post-boot window and only when the
     * log-sysinfo preference is on. dmesg on a rooted device goes through Root.exec with the
     * callback. Every other command, and dmesg without root, runs through Util.execShell with its
     * result written at once.
     */
    private void storeSysInfo() {
        if (!mWasStoredSysinfo && SystemClock.uptimeMillis() <= AFTER_BOOT_TIMEOUT
            && mPreferences.getBoolean(Prefs.KEY_LOG_SYSINFO, false)) {
            final File dir = Paths.getTmpDir();
            // Set before any command runs, so later calls in this process skip the dump even if a
            // command fails.
            mWasStoredSysinfo = true;

            for (String command : SYSINFO_MAP.keySet()) {
                final String outFile = SYSINFO_MAP.get(command);
                Root.ExecCallback callback = new Root.ExecCallback() {
                    public void onGotReply(String out) {
                        try {
                            // A write failure is logged and the loop goes on with the remaining
                            // commands.
                            final File file = new File(dir, outFile);
                            Util.writeFile(file, out);
                        } catch (IOException ex) {
                            Log.e(TAG, "Store sysinfo exc: " + ex);
                        }
                    }
                };

                Log.d(TAG, "Store system info: " + command);
                if (Root.isRooted() && "dmesg".equals(command)) {
                    Root.exec(command, callback);
                } else {
                    String result = Util.execShell(command);
                    callback.onGotReply(result);
                }
            }
        }
    }

    /**
     * A missing setting reads as 0, which triggers the write. Settings.System is written directly
     * when write-settings permission is granted, otherwise the settings shell command runs through
     * root.
     */
    private void setScreenNeverOff() {
        if (Settings.System.getInt(getContentResolver(),
            Settings.System.SCREEN_OFF_TIMEOUT, 0) != Integer.MAX_VALUE) {
            if (StaticApplication.checkWriteSettings())
                Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
            else
                Root.exec("settings put system " +
                    Settings.System.SCREEN_OFF_TIMEOUT + " " + Integer.MAX_VALUE,
                    null);
        }
    }

    // wake lock that turns the screen back on
    @SuppressWarnings("deprecation")
    private PowerManager.WakeLock getWakeLock() {
        // Created lazily and reused, so every screen-off event shares one lock.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
        }
        return mWakeLock;
    }

    private BroadcastReceiver mOnScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // When the screen may stay off, the event is only logged.
            if (mPreferences.getBoolean(Prefs.KEY_CAN_SCREEN_OFF, false)) {
                Log.d(TAG, "Keep screen off");
            } else {
                Log.d(TAG, "Wake back at screen off");
                // Acquiring with ACQUIRE_CAUSES_WAKEUP switches the screen on, and releasing
                // straight after means the lock is never left held; a lock still held is released
                // first.
                PowerManager.WakeLock wl = getWakeLock();
                if (wl.isHeld()) {
                    wl.release();
                }
                wl.acquire();
                wl.release();
            }
        }
    };
}
