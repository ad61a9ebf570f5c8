/*
 * Gathers a snapshot of system state from Linux proc and sysfs files: load average, memory use,
 * and hwmon temperature and fan readings. Each reader swallows its own errors and returns a
 * sentinel value or empty lists, so systemInfo always fills all three keys.
 */
package ru.talriria.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * static-class for retrieving system info
 */
public class SystemInfo
{
    /**
     * One map shared by all callers: systemInfo overwrites its three keys on each call and returns
     * this same instance, so a result held from an earlier call changes when it is called again.
     */
    private static final Map<String, Object> sSystemInfoMap = (
        new HashMap<String, Object>());

    public static Map<String, Object> systemInfo()
    {
        sSystemInfoMap.put("cpu", cpuLoad());
        sSystemInfoMap.put("memory", memoryUsage());
        sSystemInfoMap.put("sensors", sensors());
        return sSystemInfoMap;
    }

    private static int cpuLoad()
    {
        // load average * 100, 10101 on error
        int ret = 10101;

        try
        {
            List<String> lines = Util.readFileLines(
                new File("/proc/loadavg"), 1);
	        // The first field is the one-minute load average; for example, "0.52 0.40 0.35 1/123
	        // 456" gives 0.52, returned as 52.
	        String[] words = lines.get(0).split("\\s+", 2);
	        float f = Float.parseFloat(words[0]);
            ret = (int)(f * 100);
        }
        catch(Throwable t)
        {
        }
        return ret;
    }

    private static int memoryUsage()
    {
        // percent of used memory, 101 on error
        int ret = 101;

        try
        {
            List<String> lines = Util.readFileLines(
                new File("/proc/meminfo"), 2);
	        // The first two lines are taken as total and free memory; "MemTotal: 2000000 kB"
	        // splits to give 2000000 as the second field, and with 500000 free the result is (1 -
	        // 0.25) * 100 = 75.
	        String[] words = lines.get(0).split("\\s+", 3);
            int total = Integer.parseInt(words[1]);
            words = lines.get(1).split("\\s+", 3);
            int free = Integer.parseInt(words[1]);
            ret = (int)((1.0 - (float)free/(float)total) * 100);
        }
        catch (Throwable t)
        {
        }
        return ret;
    }

    private static Map<String, Object> sensors()
    {
        List<Integer> temp = new ArrayList<Integer>();
        List<Integer> fan  = new ArrayList<Integer>();
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("temp", temp);
        result.put("fan", fan);

        try
        {
            // listFiles returns null when the directory is missing; the loop then throws and the
            // outer catch returns empty lists, while a failure partway through keeps the readings
            // added so far.
            File[] files = (new File("/sys/class/hwmon/")).listFiles();
            for(int i = 0; i < files.length; i++)
            {
                File dir = files[i];
                // Only hwmon entries with a readable device/name are read, and their sensor files
                // are taken from that device subdirectory.
                if((new File(dir, "device/name")).canRead())
                {
                    for(File f: (new File(dir, "device")).listFiles())
                    {
                        String fileName = f.getName();
                        if(!fileName.endsWith("_input"))
                        {
                            continue;
                        }
                        boolean isTemperature = true;
                        if(fileName.startsWith("fan"))
                        {
                            isTemperature = false;
                        }
                        else if(!fileName.startsWith("temp"))
                        {
                            continue;
                        }

                        int value;
                        try
                        {
                            value = Integer.parseInt(Util.readFile(f).trim());
                        }
                        catch(Throwable t)
                        {
                            continue; // an unreadable sensor is skipped, the others still count
                        }
                        // Zero and negative readings are dropped.
                        if(value > 0)
                        {
                            if(isTemperature)
                            {
                                // hwmon reports temperatures in millidegrees Celsius, so 45000
                                // becomes 45, while a reading of 1000 or less is kept as it is.
                                if(value > 1000)
                                {
                                    value = value / 1000;
                                }
                                temp.add(value);
                            }
                            else
                            {
                                fan.add(value);
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable t)
        {
        }
        return result;
    }
}
