/*
 * Tunes CPU frequency scaling for cpu0 through the sysfs cpufreq files. It reads the available
 * governors, lets Util.findValue choose one from DESIRED_GOVERNORS, and writes it to
 * scaling_governor. It then parses the available frequencies, picks the lowest one or the midpoint
 * of the range, and writes the result to scaling_min_freq. Each write is a shell "echo" redirect
 * handed to Root.exec.
 */
package ru.talriria.kioskmodelauncher;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.talriria.util.Root;
import ru.talriria.util.Util;

public class BoostCPU 
{
	private final static String TAG = "kioskmodelauncher";
	
	public static final File SYSFS_CPUFREQ_PATH = new File("/sys/devices/system/cpu/cpu0/cpufreq/");
	
	public static final String GOVERNOR = "scaling_governor";
	public static final String AVAILABLE_GOVERNORS = "scaling_available_governors";
	public static final String AVAILABLE_FREQUENCIES = "scaling_available_frequencies";
	public static final String MAX_FREQ = "scaling_max_freq";
	public static final String MIN_FREQ = "scaling_min_freq";
	
	public static final String[] DESIRED_GOVERNORS = new String[]{ 
				"interactive", "ondemand", "performance" };  
		
	/**
	 * Returns false only when the cpufreq directory is missing or an exception is thrown;
	 * otherwise it returns true, even if no governor or frequency was written.
	 */
	public static boolean set(boolean middleRange)
	{
		if (!SYSFS_CPUFREQ_PATH.exists())
		{
			Log.e(TAG, "CPUFreq not supported");
			return false;
		}
		
		try
		{
			List<String> availableGovernors = 
				Arrays.asList(Util.readFile(new File(SYSFS_CPUFREQ_PATH, AVAILABLE_GOVERNORS)).split("\\s+"));
			String setGovernor = Util.findValue(availableGovernors, DESIRED_GOVERNORS); 
		    if (setGovernor != null)
		    {
				Root.exec("echo " + setGovernor + " > " + 
					new File(SYSFS_CPUFREQ_PATH, GOVERNOR), null);
				Log.d(TAG, "Governor " + setGovernor);
		    }
		    
		    // Set minimum CPU frequency
			String freqs = Util.readFile(new File(SYSFS_CPUFREQ_PATH, AVAILABLE_FREQUENCIES));
			List<Integer> availableFrequencies = new ArrayList<Integer>();
		    // An empty or non-numeric entry makes parseInt throw, which the catch below turns into
		    // false.
		    for (String freq : freqs.split("\\s+")) 
		    	availableFrequencies.add(Integer.parseInt(freq));
		   
		    int minFreq = Collections.min(availableFrequencies);
		    int maxFreq = Collections.max(availableFrequencies);
		    int freqSet = minFreq;
		    // Example: with 300000, 600000 and 1200000 available, the midpoint is 300000 +
		    // 900000/2 = 750000, which is not itself in the list.
		    if (middleRange && (maxFreq > minFreq))
		    	freqSet = minFreq + (maxFreq - minFreq)/2;
		    freqSet = Util.findValue(availableFrequencies, freqSet, true);
			// Only a value that appears in the available list is written, whatever findValue
			// returned.
			if (availableFrequencies.contains(freqSet))
			{
				Root.exec("echo " + freqSet + " > " + 
					new File(SYSFS_CPUFREQ_PATH, MIN_FREQ), null);
				Log.d(TAG, "Minimum CPU Frequency " + freqSet);
			}
			
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Set CPUFreq error: " + e);
			return false;
		}
	}
	
}
