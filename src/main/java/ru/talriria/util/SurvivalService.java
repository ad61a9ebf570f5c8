/*
 * Base for a long-running Android service: on creation it calls Root.setOomAdj, builds a
 * notification and enters the foreground, and registers a receiver for its own periodic-alarm
 * broadcast. Subclasses call startPeriodicAlarm to begin a chain of one-shot exact alarms, and
 * each broadcast runs onPeriodicAlarm and then schedules the next one. onStartCommand asks for a
 * sticky restart, and onTaskRemoved schedules a fresh start of the concrete class three seconds
 * later. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package ru.talriria.util;

import adrt.ADRTLogCatReader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/*
 * base class to create very alive service
 */
public abstract class SurvivalService extends Service
{
    /**
     * Action string used both by the IntentFilter registered in onCreate and by the Intent built
     * in restartAlarm; the two must match for an alarm to reach mAlarmReceiver.
     */
    private static final String ACTION_PERIODIC_ALARM =
        "r.s.util.ACTION_PERIODIC_ALARM";

    private CharSequence mAppName;
    /**
     * Milliseconds between alarms; 0 means no periodic alarm, and setPeriodicAlarmInterval only
     * ever stores values of 1000 or more.
     */
    private int mPeriodicAlarmInterval = 0;
    private NotificationManager mNotificationManager;
    private String mChannelName;
    private final BroadcastReceiver mAlarmReceiver = new AlarmReceiver();

    @Override
    public void onCreate()
    {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();

        Root.setOomAdj(-17);

        PackageManager pm = getPackageManager();
        ApplicationInfo ai  = getApplicationInfo();
        mAppName = ai.loadLabel(pm);
        Context context = StaticApplication.getContext();
        mChannelName = context.getApplicationInfo().packageName + "_id";
        mNotificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);
        // Runs only after mAppName, mChannelName and mNotificationManager are assigned, because
        // makeNotification reads all three.
        setForeground();

        // register broadcast receiver
        registerReceiver(mAlarmReceiver,
            new IntentFilter(SurvivalService.ACTION_PERIODIC_ALARM));
    }

    @Override
    public void onDestroy()
    {
        // unregister broadcast receiver
        unregisterReceiver(mAlarmReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not examined, so a repeated start does nothing else.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        // schedule a restart of this service after 3000ms
        Intent serviceIntent = new Intent(this, this.getClass());
        // The intent targets getClass(), so the concrete subclass is restarted and not this
        // abstract base; FLAG_ONE_SHOT lets the PendingIntent be used once.
        PendingIntent pintent = PendingIntent.getService(this,
            1, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(
            Context.ALARM_SERVICE);
        // RTC, not RTC_WAKEUP: if the device is asleep at that moment, the start waits until it
        // wakes.
        alarmManager.setExact(AlarmManager.RTC,
            System.currentTimeMillis() + 3000, pintent);

        super.onTaskRemoved(intent);
    }

    @SuppressWarnings("deprecation")
    protected void setForeground()
    {
        Notification.Builder notification = makeNotification();
        int notifyId = 1;
        // Before Jelly Bean, Builder.build() does not exist, so the deprecated getNotification()
        // is used there; 1 is the foreground notification's id.
        startForeground(notifyId, (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            ? notification.getNotification()
            : notification.build());
    }

    @SuppressWarnings("deprecation")
    protected Notification.Builder makeNotification()
    {
        Notification.Builder notification;
        // From Android O a notification needs a channel, created here from mChannelName and the
        // app label; older versions use the builder without a channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {// создание канала
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel;
            channel = new NotificationChannel(
                mChannelName,
                mAppName,
                importance);

            mNotificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channel.getId());
        }
        else
        {
            notification = new Notification.Builder(this);
        }

        notification.setContentTitle(mAppName);
        return notification;
    }

    class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ct, Intent i)
        {
            try
            {
                // Exceptions from the subclass hook are caught and printed so that restartAlarm
                // below still runs and the alarm chain is not broken.
                onPeriodicAlarm();
            }
            catch(Exception e)
            {
                System.err.println("onPeriodicAlarm exc: " + e);
            }

            restartAlarm();
        }
    }

    protected final void setPeriodicAlarmInterval(int v)
    {
        // Values under 1000 ms are ignored and the previous interval stays; for example, 500 on a
        // fresh service leaves 0, so no alarm is ever scheduled.
        if(v >= 1000)
        {
            mPeriodicAlarmInterval = v;
        }
    }

    protected final void startPeriodicAlarm(int interval)
    {
        setPeriodicAlarmInterval(interval);
        // Schedules the first alarm; each later one comes from AlarmReceiver calling restartAlarm
        // after a broadcast.
        restartAlarm();
    }

    private final void restartAlarm()
    {
        if(mPeriodicAlarmInterval <= 0)
        {
            return;
        }

        Intent intent = new Intent(ACTION_PERIODIC_ALARM);
        AlarmManager alarmManager = (AlarmManager)getSystemService(
            Context.ALARM_SERVICE);
        // The same action and request code give a matching PendingIntent each time, so cancel
        // removes any pending alarm before the new one is set and only one stays outstanding.
        PendingIntent operation = PendingIntent.getBroadcast(this,
            181214, intent, 0);
        alarmManager.cancel(operation); 
        // Wall-clock time; for example, an interval of 60000 fires about a minute from now.
        long when = System.currentTimeMillis() + mPeriodicAlarmInterval; 

        // Picks the strongest exact call each version offers: setExactAndAllowWhileIdle from M so
        // idle mode does not hold it back, setExact from KitKat where plain set may be batched,
        // and plain set before that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                when,
                operation);

        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                when,
                operation);
        }
        else
        {
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                when,
                operation);
        }
    }

    /**
     * Hook for subclasses, run on each alarm; the base does nothing.
     */
    protected void onPeriodicAlarm()
    {
    }
}
