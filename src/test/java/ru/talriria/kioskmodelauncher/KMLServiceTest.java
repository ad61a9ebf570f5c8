package ru.talriria.kioskmodelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talriria.kioskmodelauncher.DeviceSupport.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.talriria.util.ISystemManager;

@RunWith(RobolectricTestRunner.class)
public class KMLServiceTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		clearSuLog();
	}

	private KMLService bootAndStartService() {
		// The broadcast only records the service start, so the service is built and started by
		// hand from the recorded intent.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KMLService.class.getName(), started.getComponent().getClassName());
		KMLService service = Robolectric.buildService(KMLService.class, started).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	@Test
	public void bootStartsForegroundServiceThatShowsLauncherInKioskMode() {
		prefs().edit().putBoolean(Prefs.KEY_IN_KIOSK_MODE, true).commit();
		KMLService service = bootAndStartService();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.service_running),
			notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent launcher = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
		assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// myPid() gives 0 here, so the path is /proc/0.
		awaitSu("echo -17 > /proc/0/oom_adj");
	}

	@Test
	public void launcherStaysDownInNormalMode() {
		bootAndStartService();
		// Without KEY_IN_KIOSK_MODE set, no activity is started at all.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void asksInstalledWebCashierIfActiveOnEachAlarm() {
		installApp("ru.talriria.webcashier", 0);
		// An array lets the Stub below see later changes to the answer.
		final boolean[] active = { true };
		ComponentName systemManager = new ComponentName("ru.talriria.webcashier",
			"ru.talriria.webcashier.SystemManager");
		shadowOf(app).setComponentNameAndServiceForBindService(systemManager, new ISystemManager.Stub() {
			@Override
			public boolean isActive() {
				return active[0];
			}
		});
		bootAndStartService();
		assertEquals(systemManager, shadowOf(app).getNextStartedService().getComponent());
		assertFalse("not asked before the first alarm", KMLService.isWebcashierActive());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Each alarm makes the service ask again, so the change to active[0] shows only after the
		// next alarm.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertTrue(KMLService.isWebcashierActive());

		active[0] = false;
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertFalse(KMLService.isWebcashierActive());
	}

	@Test
	public void webCashierNotInstalledIsNeverBound() {
		bootAndStartService();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
