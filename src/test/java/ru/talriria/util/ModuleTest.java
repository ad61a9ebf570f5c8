package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
	/** A device module as a caller writes one. */
	public static class Printer extends Module {
		/**
		 * Synchronized because the test polls this list while commands are done on another thread.
		 */
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public List<String> getCategories() {
			return Arrays.asList(CATEGORY_PRINTER);
		}

		@Override
		public void command(String command, List parameters) {
			done.add(command + parameters);
		}
	}

	private Application app;
	private Printer printer;
	private IModule binder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Written before the service is created. Keys carry the module's simple class name as a
		// prefix, so "other" is not read as this module's key.
		Util.writeFile(new File(app.getFilesDir(), "config.properties"), "Printer.ping.timeout=5000\nother=1\n");
		printer = Robolectric.buildService(Printer.class).create().get();
		// For a binder in the same process, asInterface returns the local stub, so calls run
		// without IPC.
		binder = IModule.Stub.asInterface(printer.onBind(new Intent()));
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				result.add(intent);
		return result;
	}

	@Test
	public void binderServesStatusAndCommands() throws Exception {
		assertEquals(Arrays.asList("printer"), binder.getCategories());
		assertEquals(false, binder.status().get(Module.EXTRA_ACTIVE));
		// While the module is inactive, COMMAND_IS_ACTIVE answers false.
		assertFalse(binder.command(Module.COMMAND_IS_ACTIVE, null));
		printer.setActive(true);
		assertEquals(true, binder.status().get(Module.EXTRA_ACTIVE));
		// command() returns before the work is done, so the result is polled for.
		assertTrue(binder.command("print", Arrays.asList("page")));
		long end = System.currentTimeMillis() + 5000;
		while (printer.done.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(Arrays.asList("print[page]"), printer.done);
	}

	@Test
	public void goingInactiveIsBroadcastOnce() {
		// The module starts inactive, so this call broadcasts nothing. Only a change from active
		// to inactive is broadcast.
		printer.setActive(false);
		assertTrue(broadcasts(Module.ACTION_INACTIVE).isEmpty());
		printer.setActive(true);
		printer.setActive(false);
		printer.setActive(false);
		assertEquals(1, broadcasts(Module.ACTION_INACTIVE).size());
	}

	@Test
	public void statusFileRoundTripAndConfig() {
		assertNull(printer.loadStatusData());
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("paper", true);
		status.put("count", 3);
		Map<String, Object> tray = new LinkedHashMap<String, Object>();
		// Nested lists, maps and numbers must read back equal to what was stored.
		tray.put("sizes", Arrays.<Object>asList("A4", 80, Collections.singletonMap("roll", 57)));
		status.put("tray", tray);
		assertTrue(printer.storeStatusData(status));
		assertEquals(status, printer.loadStatusData());

		assertEquals("5000", printer.getConfig("ping.timeout", "1"));
		// The configured timeout also becomes the ping period, 5000 ms.
		assertEquals(5000, printer.mPingPeriodic.getInterval());
		assertEquals("dflt", printer.getConfig("other", "dflt"));
	}

	@Test
	public void spooledDocumentIsAPrintRequest() throws Exception {
		// The document goes to a file, and the event gives that file's path instead of the text.
		printer.spoolDocument("<p>receipt</p>");
		Intent event = broadcasts(Module.ACTION_MODULE_EVENT).get(0);
		assertEquals(Module.CATEGORY_PRINTER, event.getStringExtra(Module.EXTRA_MODULE_CATEGORY));
		assertEquals("Printer", event.getStringExtra(Module.EXTRA_MODULE_NAME));
		assertEquals(Module.EVENT_PRINT_REQUEST, event.getStringExtra(Module.EXTRA_EVENT_NAME));
		Map parameters = (Map) event.getSerializableExtra(Module.EXTRA_EVENT_PARAMETERS);
		File document = new File((String) parameters.get(Module.PARAMETER_DOCUMENT));
		assertEquals("<p>receipt</p>", Util.readFile(document));
	}
}
