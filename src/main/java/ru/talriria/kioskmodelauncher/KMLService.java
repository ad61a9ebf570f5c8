/*
 * A SurvivalService subclass that keeps a link to the WebCashier SystemManager service. When it is
 * created, it checks whether that package is installed, starts a periodic alarm every
 * CHECK_INTERVAL ms, pings SystemManager, and opens LauncherActivity if the kiosk-mode preference
 * is set. On each alarm it sets the OOM adjustment through Root and pings again. A ping binds to
 * the service while no stub is held; once the stub exists, it polls isActive into a static flag
 * that isWebcashierActive exposes.
 */
package ru.talriria.kioskmodelauncher;

import adrt.ADRTLogCatReader;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import ru.talriria.util.ISystemManager;
import ru.talriria.util.Periodic;
import ru.talriria.util.Root;
import ru.talriria.util.SurvivalService;

public class KMLService extends SurvivalService {

	private static String TAG = "kioskmodelauncher";
	private static String WEBCASHIER_PACKAGE = "ru.talriria.webcashier";
	private static String WEBCASHIER_SERVICE = ".SystemManager";
	private static final String WEBCASHIER_SERVICE_FULL = "ru.talriria.webcashier.SystemManager";
	private SharedPreferences mPreferences = null;
	
	public static final int CHECK_INTERVAL = 9000;
	
	class SystemManagerConnection implements ServiceConnection {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected " + className);
			mSystemManagerStub = ISystemManager.Stub.asInterface(service);
		}
		
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisonnected " + className);
			mSystemManagerStub = null;
		}
	};
	
	/**
	 * Set and cleared only by the mServiceConnection callbacks, so null means not currently
	 * connected.
	 */
	private ISystemManager mSystemManagerStub = null;
	private boolean mWebcashierInstalled = false; 
	private boolean mSystemManagerBound = false;
	/**
	 * Disconnecting also clears the static active flag, so isWebcashierActive reports false until
	 * a later ping succeeds.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected " + className);
			mSystemManagerStub = ISystemManager.Stub.asInterface(service);
		}
		
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected " + className);
			mSystemManagerStub = null;
			mWebcashierActive = false;
		}	
	};
	
	/**
	 * 10 * 60 * 1000 = 600000 ms.
	 */
	public final static int PING_ROOT_INTERVAL = 10*60*1000; //10 mins 
	
	private Runnable mPingRootRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Acts only when WebCashier is installed but no binding has produced a stub yet.
			if (mWebcashierInstalled && (mSystemManagerStub == null))
			{
				Log.d(TAG, "Ping WebCashier root");
				Root.exec( "am startservice " + WEBCASHIER_PACKAGE + "/" + WEBCASHIER_SERVICE, null ); 
			}
		}
	};
	
	private Periodic mPingRootPeriodic = new Periodic(new Handler(), PING_ROOT_INTERVAL, mPingRootRunnable);
	
	@Override
  public void onCreate(){
  		//adrt:
  		ADRTLogCatReader.onContext(this, "com.aide.ui");
  		
  		super.onCreate();
  		Log.d(TAG, "onCreate.s");
  		
  		// check whether WebCashier is installed
  		
  		try {
  			// The flag is static and can outlive an earlier instance, so it is reset here.
  			mWebcashierActive = false;
  			// Throws NameNotFoundException when the package is absent, which leaves
  			// mWebcashierInstalled false.
  			getPackageManager().getPackageInfo(WEBCASHIER_PACKAGE, PackageManager.GET_ACTIVITIES);
  			mWebcashierInstalled = true;
  		} catch (PackageManager.NameNotFoundException e)
  		{
  			Log.d(TAG, "Webcashier is not installed");
  		}
  		
  		startPeriodicAlarm(CHECK_INTERVAL);
  		
  		pingSystemManager();

  		// Show launcher when in kiosk mode
  		
  		mPreferences = getSharedPreferences(Prefs.NAME, MODE_PRIVATE);  		
    	// Defaults to false when the key has never been stored.
    	boolean kioskMode = mPreferences.getBoolean(Prefs.KEY_IN_KIOSK_MODE, false);
		if (kioskMode)
		{
			// NEW_TASK is required to start an activity from a non-Activity context such as a
			// service.
			startActivity( new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) );
		}
  } 
  
  @Override
  public void onDestroy(){
  	// Unbinds only if connectSystemManager reached bindService.
  	if (mSystemManagerBound)
  		unbindService(mServiceConnection);
  	super.onDestroy();
  	Log.d(TAG, "onDestroy.s");
  }

  public class SMBinder extends Binder {
      public KMLService getService() {
          return KMLService.this;
      }
  }

  @Override
  public IBinder onBind(Intent intent){
  	// Returns a new binder on each call; in-process clients use getService to reach this instance.
  	return new SMBinder();
  }
  
  @Override
  protected Notification.Builder makeNotification() {
  		Notification.Builder builder = super.makeNotification();
  		builder.setSmallIcon(R.drawable.ic_launcher);
  		builder.setContentText(this.getString(R.string.service_running));
    	return builder;
  }

  @Override
  protected void onPeriodicAlarm() {
  	// Runs on every periodic alarm.
  	Root.setOomAdj(-17);
  	pingSystemManager();
  }
  
  /**
   * Static, so its value is shared by every instance in the process.
   */
  private static boolean mWebcashierActive = false;
  public static final boolean isWebcashierActive() {
  	return mWebcashierActive;
  }
  
  private void connectSystemManager() {
  	if (getBaseContext() != null) {
  		Intent intent = new Intent();
  		intent.setComponent(new ComponentName(WEBCASHIER_PACKAGE, WEBCASHIER_SERVICE_FULL));
  		
  		try {
  			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
  				startForegroundService(intent);
  			else
  				startService(intent);
  			bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
  			// Whatever bindService answers, onDestroy releases the connection with unbindService.
  			mSystemManagerBound = true;
  			Log.d(TAG, "Bind WebCashier service");
  		} catch (Exception e)
  		{
  			Log.e(TAG, "Bind WebCashier exc: " + e);
  		}
  	}
  }
  
  /**
   * The else pairs with the inner if: it polls only when installed and a stub is held.
   */
  private void pingSystemManager() {
  	if (mWebcashierInstalled)
  		if (mSystemManagerStub == null)
  			connectSystemManager();
  		else
  			try {
  				// A failing remote call is logged and leaves the previous flag value in place.
  				mWebcashierActive = mSystemManagerStub.isActive();  
  			} catch (Exception e)
  			{
  				Log.e(TAG, "Ping WebCashier exc: " + e);
  			}
  }
  
}
