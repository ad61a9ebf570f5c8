package ru.talriria.kioskmodelauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talriria.kioskmodelauncher.DeviceSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import ru.talriria.util.Util;

/**
 * Runs under Robolectric; the su log, preference, install and dialog helpers are statically
 * imported from DeviceSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private SettingsActivity activity;
	private SettingsFragment fragment;

	@Before
	public void setUp() {
		// Every test starts with an empty su log, so the containment checks see only the commands
		// of that test.
		clearSuLog();
	}

	private void open() {
		// setup() runs the activity to resumed; the idle lets work it posted finish before the
		// fragment is looked up.
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private Preference pref(String key) {
		return fragment.findPreference(key);
	}

	/** As the user's choice: the change listener first, the value kept when it agrees. */
	private static void choose(Preference preference, Object value) {
		// A false from the listener leaves the stored value as it was. Only list and switch
		// preferences are handled; any other type fails the cast.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			if (preference instanceof ListPreference)
				((ListPreference) preference).setValue((String) value);
			else
				((SwitchPreference) preference).setChecked((Boolean) value);
		}
		// Work the listener posted to the main looper runs before the caller asserts.
		idle();
	}

	private void click(String key) {
		pref(key).getOnPreferenceClickListener().onPreferenceClick(pref(key));
		idle();
	}

	private Intent nextStarted() {
		// Starts are recorded on the application's shadow, and each call takes the next one off,
		// so calls must follow the order of the starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void appListHoldsLaunchableEnabledUserAppsButThisOne() {
		// Only this package passes: the other four fail one rule each (system flag, updated-system
		// flag, no launcher category, disabled).
		installApp("com.example.kiosk", 0, Intent.CATEGORY_LAUNCHER);
		installApp("com.example.system", ApplicationInfo.FLAG_SYSTEM, Intent.CATEGORY_LAUNCHER);
		installApp("com.example.update", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, Intent.CATEGORY_LAUNCHER);
		installApp("com.example.nolauncher", 0);
		installApp("com.example.off", 0, Intent.CATEGORY_LAUNCHER);
		// Switched off on the shadow's mutable info, so the package stays installed but disabled.
		applicationInfo("com.example.off").enabled = false;
		open();
		ListPreference apps = (ListPreference) pref(Prefs.KEY_PACKAGE_NAME);
		assertEquals(Arrays.asList("com.example.kiosk"), Arrays.asList(apps.getEntryValues()));
		// With nothing chosen yet, the summary shows not_selected instead of a package name.
		assertEquals(activity.getString(R.string.not_selected), apps.getSummary());

		choose(apps, "com.example.kiosk");
		assertEquals("com.example.kiosk", prefs().getString(Prefs.KEY_PACKAGE_NAME, ""));
		assertEquals("com.example.kiosk", apps.getSummary());
	}

	/**
	 * A missing package becomes an AssertionError, so callers need no checked exception handling.
	 */
	private static ApplicationInfo applicationInfo(String pkg) {
		try {
			return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(pkg).applicationInfo;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void rotationChoiceHoldsTheScreen() throws Exception {
		// Overlay permission is granted so the rotation guard window may be added.
		ShadowSettings.setCanDrawOverlays(true);
		open();
		ListPreference rotation = (ListPreference) pref(Prefs.KEY_ROTATION);
		assertArrayEquals(activity.getResources().getStringArray(R.array.rotate_options), rotation.getEntries());
		choose(rotation, "3");
		assertEquals("Reverse landscape", rotation.getSummary());
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		// The newest view added is taken as the guard for the latest choice.
		View guard = windows.getViews().get(windows.getViews().size() - 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
			((WindowManager.LayoutParams) guard.getLayoutParams()).screenOrientation);

		// The window manager refuses one guard; the next choice still puts one up.
		Field field = KioskMode.class.getDeclaredField("sWindowManager");
		// sWindowManager is a private static in KioskMode, so it is swapped by reflection.
		field.setAccessible(true);
		final WindowManager real = (WindowManager) field.get(null);
		// Only addView is refused; every other call reaches the real window manager.
		field.set(null, Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class<?>[] { WindowManager.class },
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getName().equals("addView"))
						throw new WindowManager.BadTokenException("refused");
					return method.invoke(real, args);
				}
			}));
		try {
			choose(rotation, "2");
		} finally {
			// Restored even if the refused choice throws, so the next choice and later tests use
			// the real manager.
			field.set(null, real);
		}
		// After a refused guard, choosing "4" must still put up a guard facing reverse portrait.
		choose(rotation, "4");
		guard = windows.getViews().get(windows.getViews().size() - 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
			((WindowManager.LayoutParams) guard.getLayoutParams()).screenOrientation);
	}

	@Test
	public void changePasswordRules() {
		// The old password "123456" in the dialog must match this stored hash constant.
		prefs().edit().putString(Prefs.KEY_PASSWORD, MD5_123456).commit();
		open();
		// Each row is old, new, confirm and expected toast. The new password "abcde" has 5
		// characters and "abcdefghij0123456789x" has 21 (10 + 10 + 1).
		String[][] tries = {
			{ "000000", "abcdef", "abcdef", activity.getString(R.string.wrong_old_password) },
			{ "123456", "abcde", "abcde", activity.getString(R.string.password_too_short) },
			{ "123456", "abcdefghij0123456789x", "abcdefghij0123456789x", activity.getString(R.string.password_too_long) },
			{ "123456", "abcdef", "abcdeg", activity.getString(R.string.new_password_mismatch) },
		};
		for (String[] attempt : tries) {
			click(Prefs.KEY_CHANGE_PASSWORD);
			answer(latestDialog(), new int[] { R.id.oldPassword, R.id.newPassword, R.id.confirmPassword },
				attempt[0], attempt[1], attempt[2]);
			assertEquals(attempt[3], ShadowToast.getTextOfLatestToast());
			// A rejected attempt never touches the stored hash.
			assertEquals(MD5_123456, prefs().getString(Prefs.KEY_PASSWORD, ""));
		}
		click(Prefs.KEY_CHANGE_PASSWORD);
		answer(latestDialog(), new int[] { R.id.oldPassword, R.id.newPassword, R.id.confirmPassword },
			"123456", "abcdef", "abcdef");
		assertEquals(activity.getString(R.string.changed), ShadowToast.getTextOfLatestToast());
		assertEquals("e8d034891255c3290cfb2a369f7cf5a2", prefs().getString(Prefs.KEY_PASSWORD, ""));
		// A successful change starts the settings activity again.
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	private WaitKioskActivity switchKioskMode(boolean on) {
		choose(pref(Prefs.KEY_IN_KIOSK_MODE), on);
		// The switch asks for a result with SWITCH_KIOSK_REQUEST. The wait activity is built by
		// hand from that intent because Robolectric does not launch it.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsFragment.SWITCH_KIOSK_REQUEST, request.requestCode);
		ActivityController<WaitKioskActivity> wait = Robolectric.buildActivity(WaitKioskActivity.class, request.intent).setup();
		assertEquals(activity.getString(on ? R.string.to_kiosk_mode : R.string.to_normal_mode),
			((TextView) wait.get().findViewById(R.id.waitText)).getText().toString());
		// Polls for up to 20 s of wall time, idling the main looper so the switch task can reach
		// finish().
		long end = System.currentTimeMillis() + 20000;
		while (!wait.get().isFinishing() && System.currentTimeMillis() < end)
			idle();
		assertTrue(wait.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wait.get()).getResultCode());
		ProgressBar progress = wait.get().findViewById(R.id.progressBar);
		// A progress bar at PROGRESS_MAX shows that the task ran through every step.
		assertEquals(KioskMode.SetKioskModeTask.PROGRESS_MAX, progress.getProgress());
		return wait.get();
	}

	@Test
	public void kioskModeDisablesOtherHomesAndSystemUiThenBringsThemBack() {
		installApp("com.example.home", 0, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		// A system app that also answers HOME, to check that it is left enabled.
		installApp("com.android.settings", ApplicationInfo.FLAG_SYSTEM, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		installApp("com.android.systemui", ApplicationInfo.FLAG_SYSTEM);
		open();
		assertTrue(pref(Prefs.KEY_IN_KIOSK_MODE).isEnabled());
		switchKioskMode(true);
		assertTrue(suLog().containsAll(Arrays.asList("pm disable com.example.home", "pm disable com.android.systemui",
			"am stopservice -n com.android.systemui/.SystemUIService", "pkill com.android.systemui",
			"settings put secure user_setup_complete 0")));
		// Neither the settings home nor this app may be disabled.
		assertFalse(suLog().contains("pm disable com.android.settings"));
		assertFalse(suLog().contains("pm disable ru.talriria.kioskmodelauncher"));

		clearSuLog();
		PackageManager pm = activity.getPackageManager();
		// The package is disabled here so that switching off finds it disabled and issues "pm
		// enable" for it.
		pm.setApplicationEnabledSetting("com.example.home", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		switchKioskMode(false);
		assertTrue(suLog().containsAll(Arrays.asList("pm enable com.example.home",
			"am startservice -n com.android.systemui/.SystemUIService", "settings put secure user_setup_complete 1")));
	}

	@Test
	public void keepClockUiKeepsSystemUiInKioskMode() {
		installApp("com.android.systemui", ApplicationInfo.FLAG_SYSTEM);
		// With this preference set, the system UI service is started instead of its package being
		// disabled.
		prefs().edit().putBoolean(Prefs.KEY_TO_KEEP_CLOCK_UI, true).commit();
		open();
		switchKioskMode(true);
		assertTrue(suLog().contains("am startservice -n com.android.systemui/.SystemUIService"));
		assertFalse(suLog().contains("pm disable com.android.systemui"));
	}

	@Test
	public void rootSwitchesSendTheirCommands() {
		open();
		choose(pref(Prefs.KEY_TO_FAKE_BATTERY), true);
		awaitSu("dumpsys deviceidle unforce", "dumpsys deviceidle disable", "dumpsys battery set ac 1",
			"dumpsys battery set usb 1", "dumpsys battery set status 5", "dumpsys battery set level 100");
		choose(pref(Prefs.KEY_TO_FAKE_BATTERY), false);
		awaitSu("dumpsys battery reset");
		choose(pref(Prefs.KEY_ADB_ENABLED), true);
		awaitSu("setprop service.adb.tcp.port 5555", "stop adbd", "start adbd");
		// The switch is still checked, so its listener agreed to the change.
		assertTrue(((SwitchPreference) pref(Prefs.KEY_ADB_ENABLED)).isChecked());

		click(Prefs.KEY_REBOOT);
		AlertDialog confirm = latestDialog();
		assertEquals(activity.getString(R.string.confirm_reboot), shadowOf(confirm).getMessage());
		// Nothing is sent before the dialog is confirmed.
		assertFalse(suLog().contains("reboot"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitSu("reboot");
	}

	@Test
	public void boostPicksGovernorAndFrequency() {
		// Returns a desired governor that the list offers, or null when the list offers none.
		assertEquals("ondemand", Util.findValue(Arrays.asList("powersave", "ondemand", "performance"),
			BoostCPU.DESIRED_GOVERNORS));
		assertEquals(null, Util.findValue(Arrays.asList("powersave"), BoostCPU.DESIRED_GOVERNORS));
		// For a target of 1050 in 600, 1500, 1200 and 900, true gives 1200, the smallest at or
		// above it, and false gives 900, the largest below it. With 1600 above every entry, true
		// gives back 1600.
		assertEquals(1200, Util.findValue(Arrays.asList(600, 1500, 1200, 900), 1050, true));
		assertEquals(900, Util.findValue(Arrays.asList(600, 1500, 1200, 900), 1050, false));
		assertEquals(1600, Util.findValue(Arrays.asList(600, 1500), 1600, true));
	}

	@Test
	public void launcherWifiHotspotAndCalibration() {
		open();
		click(Prefs.KEY_SELECT_LAUNCHER);
		Intent chooser = nextStarted();
		assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
		// Opening the chooser leaves FakeLauncherActivity in its default enabled state.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, activity.getPackageManager()
			.getComponentEnabledSetting(new ComponentName(activity, FakeLauncherActivity.class)));

		click(Prefs.KEY_SETUP_WIFI);
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, nextStarted().getAction());

		assertTrue(pref(Prefs.KEY_SETUP_HOTSPOT).isEnabled());
		click(Prefs.KEY_SETUP_HOTSPOT);
		assertEquals("com.android.settings.TetherSettings", nextStarted().getComponent().getClassName());
		// The calibration app is not installed in this test, so the entry is disabled.
		assertFalse(pref(Prefs.KEY_CALIBRATE).isEnabled());
	}

	@Test
	public void kioskModeLocksHotspotAndCalibrationNeedsItsApp() {
		// Stored before open() so that the fragment sees kiosk mode when it builds its entries.
		prefs().edit().putBoolean(Prefs.KEY_IN_KIOSK_MODE, true).commit();
		installApp("org.zeroxlab.util.tscal", 0, Intent.CATEGORY_LAUNCHER);
		open();
		assertFalse(pref(Prefs.KEY_SETUP_HOTSPOT).isEnabled());
		assertEquals(activity.getString(R.string.no_setup_hotspot), pref(Prefs.KEY_SETUP_HOTSPOT).getSummary());
		assertTrue(pref(Prefs.KEY_CALIBRATE).isEnabled());
		click(Prefs.KEY_CALIBRATE);
		assertEquals("org.zeroxlab.util.tscal", nextStarted().getComponent().getPackageName());
	}
}
