/*
 * Switches a rooted Android device into and out of a locked-down kiosk state by running shell
 * commands as root. Entering kiosk mode disables other home-screen apps, writes setup-state
 * settings and stops the system UI. Leaving re-enables disabled packages, restores those settings
 * and restarts the system UI. setup() must run first, because every helper reads the static
 * context, package manager and window manager it fills. Screen orientation is held by an invisible
 * overlay window, and ADB-over-TCP toggling and reboot are also exposed.
 */
package ru.talriria.kioskmodelauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talriria.util.Root;
import ru.talriria.util.StaticApplication;
import ru.talriria.util.Util;

public class KioskMode {

	/**
	 * Runs the whole enter/leave sequence off the main thread; the first Boolean argument selects
	 * entering (true) or leaving, and progress runs up to PROGRESS_MAX.
	 */
	public static class SetKioskModeTask extends AsyncTask<Boolean, Integer, Void>
	{
		public static final int PROGRESS_MAX = 10000;

		@Override
		protected Void doInBackground(Boolean... params) {
			// With no argument the task does nothing.
			if (params.length > 0) {
				setKioskModeImpl(params[0]);
			}
			return null;
		}

		private void setKioskModeImpl(boolean enabled) {
			Log.d(TAG, "Set kiosk mode: " + enabled);
			// Leaving re-enables every package whose state is disabled, not only the ones this
			// code disabled.
			List<String> packages = enabled ? getPackagesToDisable() : getDisabledPackages();
			int progress = 0;
			// The divisor reserves one step per package plus slots for the two bar updates, so
			// with 7 packages the step is 10000 / 10 = 1000. Progress is capped at PROGRESS_MAX -
			// 1 until the final publish, and Math.max keeps the step at least 1 for very long
			// lists.
			final int progressStep = Math.max(1, PROGRESS_MAX / (3 + packages.size()));
			for (String p : packages) {
				progress += progressStep;
				publishProgress(Math.min(PROGRESS_MAX - 1, progress));
				setPackageDisable(p, enabled);
			}

			progress += progressStep;
			publishProgress(Math.min(PROGRESS_MAX - 1, progress));
			// The status bar setting is only written when leaving; entering leaves
			// device_provisioned as it is.
			if (!enabled) {
				updateStatusBar(false);
			}

			progress += progressStep;
			publishProgress(Math.min(PROGRESS_MAX - 1, progress));
			updateNavigationBar(enabled);

			// Full progress is published before the system UI commands below, so listeners see
			// completion while those commands still run.
			publishProgress(PROGRESS_MAX);


			boolean toKeepClockUi =
				StaticApplication.getContext().getSharedPreferences(
					Prefs.NAME,
					Context.MODE_PRIVATE).getBoolean(Prefs.KEY_TO_KEEP_CLOCK_UI, false);

			// The keep-clock preference keeps the system UI running in kiosk mode; leaving always
			// takes the else branch.
			boolean toDisable = enabled && !toKeepClockUi;

			if (toDisable) {
				// On KitKat and older the system UI is stopped through a service call; newer
				// releases disable the package, stop its service and kill its process, with
				// half-second pauses between steps.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					// Transaction code of the hidden "stop system UI" call differs between old API levels
					String type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
						"42" : "79";
					Root.syncExec("service call activity " + type + " s16 com.android.systemui");
				} else {
					setPackageDisable(SYSTEM_UI_PACKAGE, true);
					Util.sleep(500);
					Root.syncExec("am stopservice -n " + SYSTEM_UI_SERVICE);
					Util.sleep(500);
					Root.syncExec("pkill " + SYSTEM_UI_PACKAGE);
					Root.syncExec("busybox pkill " + SYSTEM_UI_PACKAGE);
				}
			} else {
				// The package is re-enabled before startservice, since a service in a disabled
				// package cannot be started.
				setPackageDisable(SYSTEM_UI_PACKAGE, false);
				Util.sleep(500);
				Root.syncExec("am startservice -n " + SYSTEM_UI_SERVICE);
			}

			Log.d(TAG, "Set kiosk mode done: " + enabled);
		}
	}

	private static String SYSTEM_UI_PACKAGE = "com.android.systemui";
	private static String SYSTEM_UI_SERVICE = SYSTEM_UI_PACKAGE + "/.SystemUIService";
	private static final String GOOGLE_SERVICES_PACKAGE = "com.google.android.gms";
	private static String TAG = "kioskmodelauncher";

	/**
	 * Packages never disabled, even when they answer the home intent.
	 */
	private static final List<String> PACKAGES_WHITE_LIST = Arrays.asList(
		"com.android.tv.settings",
		"com.android.settings"
	);

	/**
	 * Lowercased so it matches X86_ARCH; when the property is missing it is empty and IS_X86 is
	 * false.
	 */
	public static final String ARCH = System.getProperty("os.arch", "").toLowerCase();

	public static final List<String> X86_ARCH = Arrays.asList("x86", "x86_64", "i686");

	public static final boolean IS_X86 = X86_ARCH.contains(ARCH);

	private static Context sContext = null;

	private static PackageManager sPackageManager = null;
	private static String sMyPackageName = "";

	private static WindowManager sWindowManager = null;
	private static View sRotationGuardView = null;
	/**
	 * -1 matches no mode, so the first setScreenRotation call always applies.
	 */
	private static int sOldMode = -1;


	/**
	 * Only the first call has an effect; later calls keep the state already set.
	 */
	public static void setup() {
		if (sContext == null) {
			sContext = StaticApplication.getContext();
			sPackageManager = sContext.getPackageManager();
			sMyPackageName = sContext.getPackageName();
			sWindowManager = (WindowManager)(sContext.getSystemService(Context.WINDOW_SERVICE));
		}
	}

	public static void reboot() {
		Log.d(TAG, "Reboot!");
		Root.exec("reboot", null);
	}

	/**
	 * A call with the same mode as the last one does nothing.
	 */
	public static void setScreenRotation(int mode) {
		if (sOldMode != mode) {
			sOldMode = mode;
			// Modes 1..4: landscape, portrait, reverse landscape, reverse portrait; anything else follows the sensor
			int o = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			switch (mode) {
				case 1:
					o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case 2:
					o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case 3:
					o = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case 4:
					o = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					break;
			}

			Log.d(TAG, "Rotation " + mode + " " + o);
			startRotationGuard(o);
		}
	}

	/**
	 * Enabling sets port 5555 and restarts adbd; disabling sets the port to -1 and stops adbd
	 * without restarting it. The result is always true, whatever the commands do.
	 */
	public static boolean switchAdb(boolean enabled) {
		Log.d(TAG, "Switch ADB: " + enabled);
		final int ADB_PORT = 5555;
		Root.exec("setprop service.adb.tcp.port " + (enabled ? ADB_PORT : -1), null);
		Root.exec("stop adbd", null);
		if (enabled) {
			Root.exec("start adbd", null);
		}
		return true;
	}

	public static void updateStatusBar(boolean enabled) {
		// p is the wanted value: 0 when enabling, 1 when disabling. e starts at 2, which matches
		// neither, so a failed read still leads to a write.
		int p = enabled ? 0 : 1;
		int e = 2;
		try {
			e = Settings.Global.getInt(
				sContext.getContentResolver(),
				Settings.Global.DEVICE_PROVISIONED,
				e);
		} catch (Exception exc) {
			Log.d(TAG, "device_provisioned exc: " + exc);
		}
		// Writes only when the current value differs, saving a root command.
		if (p != e) {
			Root.exec("settings put global device_provisioned " + p, null);
			Log.d(TAG, "device_provisioned " + p);
		}
	}

	/**
	 * Same compare-then-write scheme as updateStatusBar, applied to the secure user_setup_complete
	 * setting.
	 */
	public static void updateNavigationBar(boolean enabled) {
		int p = enabled ? 0 : 1;
		int e = 2;
		try {
			e = Settings.Secure.getInt(
				sContext.getContentResolver(),
				"user_setup_complete",
				e);
		} catch (Exception exc) {
			Log.d(TAG, "user_setup_complete exc: " + exc);
		}
		if (p != e) {
			Root.syncExec("settings put secure user_setup_complete " + p);
			Log.d(TAG, "user_setup_complete " + p);
		}
	}

	/**
	 * Only the explicit DISABLED state counts; the default and user-disabled states return false.
	 */
	private static boolean checkPackageDisabled(String packageName) {
		return sPackageManager.getApplicationEnabledSetting(packageName) ==
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	/**
	 * Here enabled means "disable": true runs pm disable. Returns true only when the command was
	 * issued, and false when the package is already in the target state or the lookup or command
	 * throws, such as for an unknown package. Enabling is skipped only for the explicit ENABLED
	 * state, so a package in the default state still gets pm enable.
	 */
	private static boolean setPackageDisable(String packageName, boolean enabled) {
		final String cmd = "pm " + (enabled ? "disable" : "enable") + " " + packageName;

		try {
			int state = sPackageManager.getApplicationEnabledSetting(packageName);
			if (enabled && state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				return false;
			}
			if (!enabled && state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				return false;
			}

			Log.d(TAG, "Exec: " + cmd);
			Root.syncExec(cmd);
			Log.d(TAG, "Done: " + cmd);

		} catch (Exception e) {
			Log.e(TAG, "Exec " + cmd + " : " + e);
			return false;
		}

		return true;
	}

	private static List<String> getPackagesToDisable() {
		List<String> res = new ArrayList<String>();

		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		// A package with several home activities appears more than once; later calls for it return
		// false because it is already disabled.
		for (ResolveInfo resolveInfo : sPackageManager.queryIntentActivities(intent, 0)) {
			String pn = resolveInfo.activityInfo.packageName;
			if (!sMyPackageName.equals(pn)) {
				if (!PACKAGES_WHITE_LIST.contains(pn)) {
					res.add(pn);
				}
			}
		}

		// On x86 with Marshmallow or later, Google services is disabled as well.
		if (IS_X86) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				res.add(GOOGLE_SERVICES_PACKAGE);
			}
		}

		return res;
	}

	private static List<String> getDisabledPackages() {
		List<String> res = new ArrayList<String>();

		for (ApplicationInfo info : sPackageManager.getInstalledApplications(PackageManager.GET_GIDS)) {
			String pn = info.packageName;
			if (checkPackageDisabled(pn)) {
				res.add(pn);
			}
		}

		return res;
	}

	/**
	 * Adds a zero-size, fully transparent overlay whose screenOrientation fixes the display
	 * orientation. Without overlay permission it only logs. Any previous guard is removed first,
	 * so at most one is attached.
	 */
	@SuppressWarnings("deprecation")
	private static void startRotationGuard(int orientation) {
		//--------- Rotation guard.
		if (!StaticApplication.checkSystemAlert()) {
			Log.e(TAG, "SYSTEM_ALERT not granted");
		} else {
			if (sRotationGuardView != null) {
				sWindowManager.removeView(sRotationGuardView);
			}

			sRotationGuardView = new View(sContext);
			sRotationGuardView.setVisibility(View.VISIBLE);

			final WindowManager.LayoutParams windowParams =
				new WindowManager.LayoutParams();

			// Android O and later require the application overlay type for app-owned overlays.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			}

			windowParams.width = 0;
			windowParams.height = 0;
			windowParams.gravity = Gravity.TOP;
			windowParams.format = PixelFormat.TRANSLUCENT;
			windowParams.alpha = 0.0f;

			// Neither focusable nor touchable, so input goes to the windows beneath.
			windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

			windowParams.screenOrientation = orientation;

			try {
				sWindowManager.addView(sRotationGuardView, windowParams);
			} catch (Exception e) {
				Log.e(TAG, "Rotation guard exc: " + e);
				sRotationGuardView = null; // never attached, so there is nothing to remove next time
			}
		}
	}
}
