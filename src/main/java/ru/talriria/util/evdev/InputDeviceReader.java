package ru.talriria.util.evdev;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import ru.talriria.util.Root;
import ru.talriria.util.Util;

public abstract class InputDeviceReader {

	public static final int EV_SYN = 0x0000; // For synchronization events.
	public static final int EV_KEY = 0x0001; // For keys and buttons.
	public static final int EV_REL = 0x0002; // For relative axes values.
	public static final int EV_ABS = 0x0003; // For absolute axes values.
	public static final int EV_MSC = 0x0004; // Miscellaneous events that don't fall into other categories.
	public static final int EV_SW = 0x0005; // Binary state input events.
	public static final int EV_LED = 0x0011; // LEDs and similar indicators.
	public static final int EV_SND = 0x0012; // Sounds and buzzers.
	public static final int EV_REP = 0x0014; // Used for autorepeating devices.
	public static final int EV_FF = 0x0015; // Used to send force feedback commands to an input device.
	public static final int EV_PWR = 0x0016; // A special type for power button and switch input.
	public static final int EV_FF_STATUS = 0x0017; // Used to receive force feedback device status.

    public static final int REOPEN_TIMEOUT = 10000;	// ms
    
	private String mDeviceNameMask = ""; 
	private String mDeviceFixedFName = ""; 
	private volatile boolean mActiveFlag = false;

	protected final Logger LOGGER;

	public InputDeviceReader(String aDevName, Logger aLogger) {
		// "path:" prefix - read the given device file directly,
		// else read events from first input whose name contains aDevName
		LOGGER = aLogger;
		setDeviceName(aDevName);
		mActiveFlag = false;
		Runnable runnable = new EventDeviceLoop();
	    // The reader thread starts inside the constructor, so onInputEvent may run before a
	    // subclass constructor has finished.
	    new Thread(runnable).start();
	}
	
	public final boolean isActive() {
		return mActiveFlag;
	}

	/**
	 * Exactly one of the fixed path and name mask is non-empty afterwards; null or empty clears
	 * both.
	 */
	public final void setDeviceName(String aDevName) {
		mDeviceFixedFName = "";
		mDeviceNameMask = "";
		if (aDevName == null || aDevName.isEmpty()) return;
		if (aDevName.startsWith("path:")) {
			mDeviceFixedFName = aDevName.substring(5);
			mDeviceNameMask = "";
		} else {
			mDeviceNameMask = (aDevName == null ? "" : aDevName);
			mDeviceFixedFName = "";
		}
	}

	public String findEventDevice() {
		String res = "";
		if (mDeviceNameMask == null || mDeviceNameMask.isEmpty()) return res;
		try {
			File sysInput = new File("/sys/class/input/");
			boolean found = false;
			String fList[] = sysInput.list();
			// Stops at the first event node whose device name contains the mask, in the order
			// list() returns them.
			for (int fIdx = 0; fIdx < fList.length && !found; fIdx++) {
				String fName = fList[fIdx];
				if (!fName.startsWith("event")) continue;
				File devName = new File(new File(sysInput, fName), "device/name");
				String devNameStr = Util.readFile(devName);
				found = devNameStr.contains(mDeviceNameMask);
				if (found) res = fName;
			}
		} catch (Exception e) {
	        LOGGER.fine("Find evdev exc: " + e);
		}
		return res;
	}

	public void readEventDevice() {
		
		final String devProp;
		
		if (mDeviceFixedFName != null && !mDeviceFixedFName.isEmpty())
			devProp = mDeviceFixedFName;
		else if (mDeviceNameMask != null && !mDeviceNameMask.isEmpty()) {
			String devName = findEventDevice();
			// No matching input yet; the caller loop retries after REOPEN_TIMEOUT.
			if (devName.isEmpty()) return; // Not found
			devProp = "/dev/input/" + devName;
		} else {
			devProp = "";
		}
		
		if (devProp == null || devProp.isEmpty()) return;
		
		// Permissions are widened as root first, otherwise the canRead check below may fail for an
		// unprivileged process.
		Root.syncExec("chmod 775 " + devProp);
		File devFile = new File(devProp);
		if (!devFile.canRead()) {
	        LOGGER.fine("Can't read evdev: " + devProp);
			return;
		}
		
        LOGGER.info("Use evdev: " + devProp);

	    Process p = null;
	    InputStream is = null;
        try {
            // The device is read through a cat child process rather than opened directly.
            p = (new ProcessBuilder("cat", devProp)).start();
            is = p.getInputStream();
            byte buf[] = new byte[16];
            // Set only once the stream is open; cleared below on every exit path after that point.
            mActiveFlag = true;
            while (true) {
            	// Reads only when a whole 16-byte event is buffered, so a short read never leaves
            	// buf half-filled.
            	if (is.available() >= 16) {
		    	    is.read(buf, 0, 16);
		    	    try {
		    		    InputDeviceEvent ie = new InputDeviceEvent(buf);
		        		LOGGER.fine("Got: " + ie);
		    		    // Any exception from parsing or from the subclass handler is swallowed, so
		    		    // one bad event does not stop the loop.
		    		    onInputEvent(ie);
		    	    } catch (Exception e) {};
            	} else {
            		// Idle polling every 500 ms also detects a removed device or an exited cat
            		// process.
            		Util.sleep(500);
            		if (!devFile.canRead()) {
                        LOGGER.warning("Lost evdev file");
            			break;
            		}
            		try {
                        // exitValue throws while cat still runs; reaching the next line means the
                        // process ended, so the loop stops.
                        LOGGER.warning("Exit cat evdev: " + p.exitValue());
                        break;
            		} catch(IllegalThreadStateException e) {
            			// cat is still running
            		}
            	}
            }
        } catch (IOException e) {
        	LOGGER.severe("Read evdev exc: " + e);
        }
        if (is != null) Util.close(is);
        // Waits for cat to end so no finished child process is left behind before the next reopen.
        if (p != null) try { p.waitFor(); } catch (InterruptedException e) { };
        mActiveFlag = false;
	}

	public abstract void onInputEvent(InputDeviceEvent aIE);
	
	class EventDeviceLoop implements Runnable{
		@Override
		public void run(){
			// Never ends: reopens the device REOPEN_TIMEOUT ms after each read session returns.
			while (true){
				readEventDevice();
				Util.sleep(REOPEN_TIMEOUT);
			}
		}
	}

}
