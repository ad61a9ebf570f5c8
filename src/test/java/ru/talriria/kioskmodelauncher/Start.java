package ru.talriria.kioskmodelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, not a test: `mvn test -Dtest=Start` powers on a device with the app installed
 * (BOOT_COMPLETED to the manifest's receiver, the service it asks for, the HOME activity), runs
 * the main looper past the launch timeout and prints the app's log and what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The steps follow a power-on: the boot broadcast, then the service it asks for, then the HOME
	 * activity.
	 */
	@Test
	public void powerOn() {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Lets the receiver run so that its startService call is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		// Robolectric records started services without creating them, so the service is built here
		// with flags 0 and start id 1.
		if (service != null)
			Robolectric.buildService(KMLService.class, service).create().startCommand(0, 1);

		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// Only printed. LauncherActivity is built whatever the package manager resolves.
		ResolveInfo homeActivity = app.getPackageManager().resolveActivity(home, 0);
		System.out.println("HOME: " + homeActivity.activityInfo.name);
		Activity activity = Robolectric.buildActivity(LauncherActivity.class, home).setup()
			.windowFocusChanged(true).get();
		ShadowChoreographer.setPaused(true); // frames take their time, as on a screen
		// Fifteen seconds of main looper time, not wall time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

		System.out.println("---- on screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
		// Only the latest alert dialog is printed, and only while it is showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("---- dialog: " + shadowOf(dialog).getMessage());
			print(dialog.getWindow().getDecorView(), "  ");
		}
	}

	/**
	 * Invisible views are skipped with all their children. Groups add no indent, and an empty text
	 * view shows its hint in brackets.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
				+ (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		} else {
			System.out.println(indent + view.getClass().getSimpleName());
		}
	}
}
