/*
 * A bound service that runs two repeating jobs on the main looper once a client binds: a
 * one-second timer and a slower poll every 10 s, or every 60 s in plugin mode. Both jobs call the
 * binder's listener, which a client replaces through setListener; the default listener does
 * nothing and reports a device as enabled. In plugin mode with auto-foreground on, either job
 * relaunches the Home activity when a device is reported enabled and the app is not in the
 * foreground. The timer does this only while the screen is off. onStartCommand posts an ongoing
 * notification with id 101, and onDestroy stops both jobs and cancels that notification.
 */
package com.syvimex.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import app.util.AppLog;
import app.util.LanguageSwitcher;

import java.util.Calendar;
import java.util.Locale;

public class ProViewPluginService extends Service {

    /**
     * Main-looper handler that schedules both runnables; it is assigned in the service constructor
     * and again in the binder constructor.
     */
    private Handler mHandler;

    private NotificationCompat.Builder mNotifBuilder = null;
    private int mTicks = 0;
    /**
     * Passed to listener.onEvent by both jobs; this class never changes it from -1.
     */
    private int _deviceId = -1;
    Context mContext = null;
    
    /**
     * Set when the timer sees an enabled device while the screen is off, and cleared once the
     * screen is on again. This limits it to one relaunch attempt per screen-off stretch, even
     * though it ticks every second.
     */
    boolean bForegroundTaskPending = false;

    /**
     * Runs every second from onBind until onDestroy removes it.
     */
    private Runnable mTimerRunnable = new Runnable() {
        public void run() {
            binder.listener.onAction();
            // Rescheduled before the rest of the tick runs, so the one-second cadence continues
            // regardless of the relaunch logic below.
            mHandler.postDelayed(this, 1000);

            if(AppConfig.timerLog == true) {
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                // Minute and second without padding, for example ":5:7".
                String times =  ":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND);

                AppLog.logInfo("TimerRunnable:"+times);
            }
            
            // The listener is read from the binder on every tick, so a listener set through
            // setListener takes effect on the next tick.
            boolean bIsHaveDevEnable = binder.listener.onEvent(_deviceId);

            if(AppConfig.pluginMode == true) {
                if( OhaSettings.autoGo2Foreground == true ) {
                    if( bForegroundTaskPending == false && isScreenOn()== false){

                        if( bIsHaveDevEnable == true){
                            // Set before the foreground check, so a tick that finds the app
                            // already in front still uses up the attempt for this screen-off
                            // stretch.
                            bForegroundTaskPending = true;
                            
                            if(AppConfig.logEnabled) Log.d("TENS", "ProViewPluginService.TimerRunnable.bIsHaveDevEnable ="+bIsHaveDevEnable);

                            boolean isApplicationInForeground = Home
                                    .isAppInForeground(getApplicationContext());

                            if( isApplicationInForeground == true ){
                                if(AppConfig.logEnabled) Log.d("TENS", "ProViewPluginService.TimerRunnable.isApplicationInForeground=true.bIsHaveDevEnable ="+bIsHaveDevEnable);
                            }
                            else {
                                if(AppConfig.logEnabled) Log.d("TENS", "ProViewPluginService.TimerRunnable.isApplicationInForeground=false.bIsHaveDevEnable ="+bIsHaveDevEnable);

                                Intent i = new Intent(Intent.ACTION_MAIN);
                                i.setComponent(new ComponentName(mContext.getPackageName(), Home.class.getName()));
                                // NEW_TASK is required to start an activity from a service
                                // context; REORDER_TO_FRONT brings an existing Home instance
                                // forward instead of stacking a new one.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                Bundle bl = new Bundle();

                                // Marks this launch as coming from the screen-off timer path, as
                                // opposed to the polling path's IsCallByService extra.
                                bl.putBoolean("bIsPowerOnNeedMoveTaskToBack", true);

                                i.putExtras(bl);
                                mContext.getApplicationContext().startActivity(i);
                            }
                        }
                    }
                }
            }

            // Re-arms the relaunch attempt for the next time the screen goes off.
            if(isScreenOn() == true) {
                bForegroundTaskPending = false;
            }
        }
    };
    // Polling interval in ms
    public static int pollInterval = 10000;
    /**
     * Unlike the timer, this path does not check the screen state or a pending flag; it relaunches
     * on every cycle while an enabled device is reported and the app is in the background.
     */
    private Runnable mPollingRunnable = new Runnable() {
        public void run() {
            AppLog.logInfo("ProViewPluginService PollingRunnable("+pollInterval+")");

            boolean bIsHaveDevEnable = binder.listener.onEvent(_deviceId);
            // Uses the current pollInterval, so a change applies from the next cycle.
            mHandler.postDelayed(this, pollInterval);

            if(AppConfig.logEnabled) Log.d("TENS", "ProViewPluginService runPolling : app_oha_Settings.mAutoGo2Foreground="+OhaSettings.autoGo2Foreground);
            if(AppConfig.pluginMode == true) {
                if( OhaSettings.autoGo2Foreground == true ) {
                    boolean isApplicationInForeground = Home
                            .isAppInForeground(getApplicationContext());

                    if( isApplicationInForeground == true ){
                        if(AppConfig.logEnabled) Log.d("TENS", "ProViewPluginService.PollingRunnable.isApplicationInForeground=true.bIsHaveDevEnable ="+bIsHaveDevEnable);
                    }
                    else {
                        if(AppConfig.logEnabled) Log.d("TENS", "ProViewPluginService.PollingRunnable.isApplicationInForeground=false.bIsHaveDevEnable ="+bIsHaveDevEnable);
                        if( bIsHaveDevEnable == true){
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.setComponent(new ComponentName(mContext.getPackageName(), Home.class.getName()));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                            Bundle bl = new Bundle();

                            bl.putBoolean("IsCallByService", true);

                            i.putExtras(bl);
                            mContext.getApplicationContext().startActivity(i);
                        }

                    }
                }
            }

        }
    };

    private LocalBinder binder = new LocalBinder();

    /**
     * mContext is the service itself; the handler targets the main looper, so both runnables run
     * on the UI thread.
     */
    public ProViewPluginService(){
        mContext = this;
        mHandler = new Handler(Looper.getMainLooper());
        // Plugin mode stretches polling from 10 s to 60 s.
        if(AppConfig.pluginMode) pollInterval = 60000;
    }

    /**
     * Static so callers can cancel a notification by id without a service instance; onDestroy uses
     * it for id 101.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        if(AppConfig.logEnabled) Log.i("TENS", "ProViewPluginService.cancelNotification start");
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
        if(AppConfig.logEnabled) Log.i("TENS", "ProViewPluginService.cancelNotification end");
    }

    /**
     * Uses PowerManager.isInteractive, which is true while the device is awake and ready for
     * input.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager)  mContext.getSystemService(Context.POWER_SERVICE);

        return pm.isInteractive();

    }
    /**
     * Builds a silent notification from a custom RemoteViews layout, creates its channel on
     * Android O and later, and then promotes the service to the foreground. The builder and the
     * channel share the id "OHA Notification"; the channel must exist before startForeground on
     * those versions.
     */
    public void  showForegroundNotification() {

        if(AppConfig.logEnabled) Log.d("TENS", "ProViewPluginService.Start notifBackgroundNotification ");

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        contentView.setTextViewText(R.id.notificationContent, getString(R.string.foreground_notification));

        int resId = R.drawable.notifybar;
        // Alternate icon when the configuration asks for it.
        if(AppConfig.useAltIcon) resId = R.drawable.notifybar_g;

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, "OHA Notification")
                .setSmallIcon(resId)
                .setOnlyAlertOnce(true)
                .setVibrate(new long[]{ 0L })
                .setSound(null)
                .setContent(contentView)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setCustomContentView(contentView)
                .setCustomBigContentView(contentView)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent i2 = new Intent(this, Home.class);
        i2.setAction(Intent.ACTION_MAIN);
        i2.addCategory(Intent.CATEGORY_LAUNCHER);
        
        // This intent opens Home as a launcher entry and is the one attached to the notification;
        // FLAG_IMMUTABLE keeps its contents fixed once handed to the system.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, i2, PendingIntent.FLAG_IMMUTABLE);

        final PendingIntent pendingLaunch = PendingIntent.getActivity(getApplicationContext(),
                0,
                i2,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        notifBuilder.setContentIntent(pendingIntent1);
        
        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channelId =  "OHA Notification";
            String channelName =  "OHA Notification";
            
            NotificationChannel notifChannel;

            // Lights, vibration and sound are all turned off below, matching the silent settings
            // on the builder.
            notifChannel = NotificationChannels.createChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            notifChannel.setDescription("OHA Notification");
            notifChannel.enableLights(false);
            notifChannel.enableVibration(false);
            notifChannel.enableLights(false);
            notifChannel.enableVibration(false);
            notifChannel.setVibrationPattern( new long[] { 0L });
            notifChannel.setSound(null, null);
                
            notifManager.createNotificationChannel(notifChannel);
        }

        // Id 101 must match the id cancelled in onDestroy.
        startForeground(101, notifBuilder.build());
    }
    @Override
    public IBinder onBind(Intent intent) {
        if(AppConfig.logEnabled) Log.i("TENS", "OhaPollingService.onBind");
        mTicks = 0;
        mHandler.postDelayed(mTimerRunnable, 1000);
        mHandler.post(mPollingRunnable);

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The switcher is constructed with the service context, and its reference is not kept.
        LanguageSwitcher sw = new LanguageSwitcher(mContext,true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(AppConfig.logEnabled) Log.i("TENS", "ProViewPluginService.onDestroy");
        // Passing false leaves the notification in place, so it is cancelled explicitly below
        // after both jobs are removed.
        stopForeground(false);
        mHandler.removeCallbacks(mTimerRunnable);
        mHandler.removeCallbacks(mPollingRunnable);

        cancelNotification(mContext, 101);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A failure while building or posting the notification is logged, and the service keeps
        // running instead of crashing.
        try {
            showForegroundNotification();
        } catch (Exception e) {
            e.printStackTrace();

            AppLog.logError("ProViewPluginService Exception="+e.toString());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returned from onBind; a client uses it to install its listener. The notification, count and
     * progress fields are not read in this class.
     */
    public class LocalBinder extends Binder {
        public Notification notification = null;
        public int count = 0;
        public float progress = 0;
        /**
         * Default listener: onAction does nothing and onEvent reports true, so the relaunch logic
         * sees an enabled device until a client replaces it.
         */
        public ActionCallback listener = new ActionCallback(){
            @Override
            public void onAction(){
            }

            @Override
            public boolean onEvent(int deviceId){return true;}
        };

        public LocalBinder() {
            // Reassigns the outer handler, again on the main looper; field initialisation runs
            // this before the service constructor body, which assigns it once more.
            mHandler = new Handler(Looper.getMainLooper());
        }

        public void setListener(ActionCallback listener) {
            this.listener = listener;
        }
    }

}
