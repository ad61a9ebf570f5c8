package ru.talriria.kioskmodelauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** What the app's tests share: the su stand-in's log, installed apps, prefs, dialogs. */
final class DeviceSupport {
	/** The saved form of the password "123456". */
	static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
	/**
	 * SU_LOG must be set in the test environment; otherwise getenv returns null, new File throws,
	 * and the class fails to load.
	 */
	static final File SU_LOG = new File(System.getenv("SU_LOG"));

	static void clearSuLog() {
		SU_LOG.delete();
	}

	static List<String> suLog() {
		try {
			// No file yet means su has not been given any command.
			return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : Collections.<String>emptyList();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until su has been given each command (Root.exec runs them on threads of their own). */
	static void awaitSu(String... commands) {
		// Waits up to 10 s, since the commands are written from other threads.
		long end = System.currentTimeMillis() + 10000;
		while (!suLog().containsAll(Arrays.asList(commands)) && System.currentTimeMillis() < end)
			idle();
		// The check runs again after the wait, so a timeout fails with the log shown in the
		// message.
		for (String command : commands)
			assertTrue("su not given: " + command + " in " + suLog(), suLog().contains(command));
	}

	/** Runs the main looper for a frame's time, so that a paused Choreographer draws too. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		// Advancing the looper clock alone does not let other threads run; the short real sleep
		// gives them time.
		try { Thread.sleep(20); } catch (InterruptedException e) { }
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
	}

	/** Installs a package with one activity that answers MAIN with the given categories. */
	static void installApp(String pkg, int flags, String... categories) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		info.applicationInfo.enabled = true;
		info.applicationInfo.nonLocalizedLabel = pkg;
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.installPackage(info);
		// With no categories, the package is installed without a launchable activity.
		if (categories.length > 0) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			packages.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
			for (String category : categories)
				filter.addCategory(category);
			packages.addIntentFilterForActivity(main, filter);
		}
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types the texts into the dialog's fields (by id) and presses its positive button. */
	static void answer(AlertDialog dialog, int[] ids, String... texts) {
		// ids and texts pair up by index, so texts needs at least as many items as ids.
		for (int i = 0; i < ids.length; i++)
			((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
