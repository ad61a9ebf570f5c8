/*
 * Sends dumpsys commands through Root.exec either to make the system report a charging, full
 * battery or to reset the battery state.
 */
package ru.talriria.kioskmodelauncher;

import android.util.Log;

import ru.talriria.util.Root;

public class FakeBattery 
{
	private final static String TAG = "kioskmodelauncher";
	
	public static final String COMMAND_RESET = "dumpsys battery reset";
	public static final String DEVICEIDLE_UNFORCE = "dumpsys deviceidle unforce";
	public static final String DEVICEIDLE_DISABLE = "dumpsys deviceidle disable";
	
	public static final String DUMPSYS_PREFIX = "dumpsys battery ";
	public static final String[] COMMANDS_SET_FAKE = {
			DUMPSYS_PREFIX + "set ac 1",
			DUMPSYS_PREFIX + "set usb 1",
			DUMPSYS_PREFIX + "set status 5", 
			DUMPSYS_PREFIX + "set level 100" };

	public static boolean set(boolean fakeBattery)
	{
		if (fakeBattery)
		{ 
			Log.d(TAG, "Set fake battery status");
			// Device idle is unforced and disabled before the battery values are faked.
			Root.exec(DEVICEIDLE_UNFORCE, null);
			Root.exec(DEVICEIDLE_DISABLE, null);
			for (String command : COMMANDS_SET_FAKE)
				Root.exec(command, null);
		}
		else
		{
			Log.d(TAG, "Reset battery status");
			Root.exec(COMMAND_RESET, null);
		}
		
		// Always returns true, because no command result is checked.
		return true;
	}
}
