package ru.talriria.util.evdev;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;

public class InputDeviceReaderTest {

	/**
	 * Sixteen bytes in native order: seconds, microseconds (always 500), type, code and value, as
	 * 4-, 4-, 2-, 2- and 4-byte fields.
	 */
	private static byte[] event(int seconds, int type, int code, int value) {
		return ByteBuffer.allocate(16).order(ByteOrder.nativeOrder())
			.putInt(seconds).putInt(500).putShort((short) type).putShort((short) code).putInt(value).array();
	}

	@Test
	public void readsEventsFromAGivenPath() throws Exception {
		// A FIFO stands for the device: it stays open, as an input device does
		File device = new File(Files.createTempDirectory("input").toFile(), "event0");
		// Needs mkfifo on the host; a non-zero exit fails the test here.
		assertEquals(0, new ProcessBuilder("mkfifo", device.getPath()).start().waitFor());

		final List<InputDeviceEvent> got = Collections.synchronizedList(new ArrayList<InputDeviceEvent>());
		Logger logger = Logger.getLogger("evdev");
		logger.setUseParentHandlers(false); // no logcat off Android
		// The "path:" prefix makes the reader open this file.
		new InputDeviceReader("path:" + device, logger) {
			@Override
			public void onInputEvent(InputDeviceEvent event) {
				got.add(event);
			}
		};
		// Opening a FIFO for writing blocks until a reader opens it, so this line waits for the
		// reader thread.
		try (FileOutputStream events = new FileOutputStream(device)) {
			events.write(event(1, InputDeviceReader.EV_KEY, 30, 1));
			events.write(event(1, InputDeviceReader.EV_KEY, 30, 0));
			events.write(event(2, InputDeviceReader.EV_SYN, 0, 0));
			events.flush();
			long end = System.currentTimeMillis() + 10000;
			while (got.size() < 3 && System.currentTimeMillis() < end)
				Thread.sleep(50);
		}
		device.delete(); // the reader's next try finds no device
		assertEquals(3, got.size());
		InputDeviceEvent press = got.get(0);
		assertEquals(1, press.time_s);
		assertEquals(500, press.time_us);
		assertEquals(InputDeviceReader.EV_KEY, press.type);
		assertEquals(30, press.code);
		assertEquals(1, press.value);
		assertEquals(0, got.get(1).value);
		assertEquals(InputDeviceReader.EV_SYN, got.get(2).type);
	}
}
