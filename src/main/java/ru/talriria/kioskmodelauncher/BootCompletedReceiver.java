/*
 * On a broadcast, records that boot was received and starts KMLService, as a foreground service
 * from Android O onward.
 */
package ru.talriria.kioskmodelauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

	private final static String TAG = "kioskmodelauncher";
	/**
	 * Static, so the flag lives per process and reads false again after the process restarts.
	 */
	private static boolean sBootReceivedFlag = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "boot complete received");
		
		sBootReceivedFlag = true;
		
    	Intent kmlService = new Intent(context, KMLService.class);
    	// From Android O, a service started from the background must be started with
    	// startForegroundService.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
    		context.startForegroundService(kmlService);
    	else
    		context.startService(kmlService);
	}

	public static boolean isBootComplete() {
		return sBootReceivedFlag;
	}
}
