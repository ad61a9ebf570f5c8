package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogcatTest {

	@Test
	public void loggerLinesReachLogcatUnderTheMetaTag() {
		// Called before getLogger so that logger lines reach logcat.
		Logcat.setup();
		assertEquals("kioskmodelauncher", Logcat.getMetaTag());
		Logger logger = Logcat.getLogger("Cashier");
		logger.info("ready");
		logger.severe("jam");
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("kioskmodelauncher");
		assertEquals(Log.INFO, items.get(0).type);
		// A line is written as logger name, colon, level and message with a trailing newline.
		// SEVERE is logged at ERROR.
		assertEquals("Cashier:INFO ready\n", items.get(0).msg);
		assertEquals(Log.ERROR, items.get(1).type);
		assertEquals("Cashier:ERROR jam\n", items.get(1).msg);
	}

	@Test
	public void subprocessKeepsItsCommandRunning() throws Exception {
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		// "echo tick" prints one line and exits, so three lines mean the command was run at least
		// three times.
		new Subprocess("test", "echo tick", false, 50, new Root.ExecCallback() {
			public void onGotReply(String line) {
				lines.add(line);
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (lines.size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(lines.size() >= 3);
		assertEquals("tick", lines.get(2));
	}
}
