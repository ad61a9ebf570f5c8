package ru.talriria.kioskmodelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talriria.kioskmodelauncher.DeviceSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import ru.talriria.util.Paths;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	private static final String APP = "com.example.kiosk";

	@Before
	public void setUp() {
		clearSuLog();
		installApp(APP, 0, Intent.CATEGORY_LAUNCHER);
	}

	private LauncherActivity start() {
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().windowFocusChanged(true).get();
		ShadowChoreographer.setPaused(true); // frames take their time, as on a screen
		idle();
		return activity;
	}

	private void setUpDone() {
		// The password is saved as its MD5 hex, and a chosen package makes start() skip the setup
		// dialogs.
		prefs().edit().putString(Prefs.KEY_PASSWORD, MD5_123456).putString(Prefs.KEY_PACKAGE_NAME, APP).commit();
	}

	private static void knock(LauncherActivity activity, boolean inCorner, int times) {
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// Corner knocks hit the bottom-right pixel; the others hit near the top-left corner.
		float x = inCorner ? screen.widthPixels - 1 : 1, y = inCorner ? screen.heightPixels - 1 : 1;
		for (int i = 0; i < times; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
	}

	private static void runFor(int seconds) {
		// Advances the main looper's clock without real waiting, so timers due within the time run
		// at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void firstStartSetsPasswordThenOpensSettings() {
		LauncherActivity activity = start();
		AlertDialog dialog = latestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.oldPassword).getVisibility());
		answer(dialog, new int[] { R.id.newPassword, R.id.confirmPassword }, "123456", "123456");
		assertEquals(MD5_123456, prefs().getString(Prefs.KEY_PASSWORD, ""));
		assertEquals(SettingsActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createAppliesSavedSettingsAndBackStays() throws Exception {
		setUpDone();
		prefs().edit().putBoolean(Prefs.KEY_TO_FAKE_BATTERY, true).putBoolean(Prefs.KEY_ADB_ENABLED, true).commit();
		// mWasLoggedIn is static, so it is reset here to act as a boot that nobody has logged in
		// since.
		Field loggedIn = LauncherActivity.class.getDeclaredField("mWasLoggedIn");
		loggedIn.setAccessible(true);
		loggedIn.set(null, false);
		LauncherActivity activity = start();
		awaitSu("pkill bootanimation", "dumpsys deviceidle whitelist +ru.talriria.kioskmodelauncher",
			"pm grant ru.talriria.kioskmodelauncher android.permission.WRITE_SETTINGS",
			"dumpsys battery set level 100", "setprop service.adb.tcp.port -1", "stop adbd");
		// ADB over TCP is switched off after a boot that nobody logged in since
		assertFalse(prefs().getBoolean(Prefs.KEY_ADB_ENABLED, true));
		// A saved-settings run sets the screen-off timeout to its maximum.
		assertEquals(Integer.MAX_VALUE, Settings.System.getInt(activity.getContentResolver(),
			Settings.System.SCREEN_OFF_TIMEOUT));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void launchesChosenAppAfterTimeoutOnceTouched() {
		setUpDone();
		LauncherActivity activity = start();
		assertNull(latestDialog());
		// For 30 s after boot the app must not start while the screen is untouched.
		runFor(30);
		assertNull("held back after boot while untouched", shadowOf(activity).getNextStartedActivity());
		knock(activity, false, 1);
		// Nothing has started 5 s after the touch, but the app is up by 12 s, so the timeout lies
		// between the two.
		runFor(5);
		assertNull(shadowOf(activity).getNextStartedActivity());
		runFor(7);
		Intent launched = shadowOf(activity).getNextStartedActivity();
		assertEquals(APP, launched.getComponent().getPackageName());
	}

	@Test
	public void noChosenAppAsksPasswordForSetup() {
		prefs().edit().putString(Prefs.KEY_PASSWORD, MD5_123456).commit();
		start();
		AlertDialog dialog = latestDialog();
		assertNotNull(dialog.findViewById(R.id.password));
	}

	@Test
	public void fourKnocksInCornerAskPassword() {
		setUpDone();
		LauncherActivity activity = start();
		knock(activity, true, 3);
		// A knock away from the corner resets the count, so three corner knocks, one elsewhere and
		// one corner knock do not make four.
		knock(activity, false, 1);
		knock(activity, true, 1);
		assertNull("a knock elsewhere starts the count again", latestDialog());

		// Together with the single corner knock before, these three make four.
		knock(activity, true, 3);
		AlertDialog dialog = latestDialog();
		answer(dialog, new int[] { R.id.password }, "654321");
		assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		knock(activity, true, 4);
		answer(latestDialog(), new int[] { R.id.password }, "123456");
		assertEquals(SettingsActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screenOffIsWokenBackUnlessAllowed() {
		setUpDone();
		LauncherActivity activity = start();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The screen-off broadcast takes the wake lock once to turn the screen back on.
		assertEquals(1, shadowOf(wakeLock).getTimesHeld());

		prefs().edit().putBoolean(Prefs.KEY_CAN_SCREEN_OFF, true).commit();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// Still 1: with KEY_CAN_SCREEN_OFF set, the lock is not taken again.
		assertEquals(1, shadowOf(wakeLock).getTimesHeld());
	}

	@Test
	public void systemInfoIsStoredAtBoot() {
		setUpDone();
		prefs().edit().putBoolean(Prefs.KEY_LOG_SYSINFO, true).commit();
		start();
		File dir = Paths.getTmpDir();
		// The files are written on another thread, so the test waits for the dmesg command before
		// checking them.
		awaitSu("dmesg");
		for (String name : new String[] { "dmesg.txt", "devfs.txt", "cpuinfo.txt", "free.txt" })
			assertTrue(name, new File(dir, name).exists());
		assertTrue(new File(dir, "cpuinfo.txt").length() > 0);
	}
}
