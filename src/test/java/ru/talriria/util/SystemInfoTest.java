package ru.talriria.util;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SystemInfoTest {

	@Test
	@SuppressWarnings("unchecked")
	public void readsLoadMemoryAndSensors() {
		Map<String, Object> info = SystemInfo.systemInfo();
		int cpu = (Integer) info.get("cpu");
		int memory = (Integer) info.get("memory");
		assertTrue("load average read: " + cpu, cpu >= 0 && cpu < 10101);
		assertTrue("memory use read: " + memory, memory >= 0 && memory <= 100);
		Map<String, Object> sensors = (Map<String, Object>) info.get("sensors");
		// Sensor entries may be empty but must be lists.
		assertTrue(sensors.get("temp") instanceof List);
		assertTrue(sensors.get("fan") instanceof List);
	}
}
