/*
 * Keeps a foreground Android service alive that drives two repeating loops on one Handler: a fixed
 * one-second loop calling the bound listener's onStart, and a slower loop calling onStop every
 * pollDelay milliseconds. Binding starts both loops and hands the client a PollingBinder. Through
 * the binder the client swaps in its StateListener, sets a progress ratio that picks the slow
 * loop's delay, and restarts or cancels the slow loop. The loops read binder.listener and
 * pollDelay on every run, so changes take effect from the next tick.
 */
package com.syvimex.oha_api.API;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syvimex.home.NotificationChannels;

import app.bluetooth.control.DrawableRes;

import app.bratalia.core.AppConstants;
import app.bratalia.core.StateListener;

public class PollingService extends Service {
    static final int foregroundId = AppConstants.statusReady;
    private NotificationCompat.Builder builder = null;
    private int pollCount = 0;
    private int lastState = -1;
    private PollingBinder binder;
    private Handler handler;
    /**
     * Only read when the slow loop reposts itself, so a change lands after the pending run fires.
     */
    private int pollDelay = 5000;
    /**
     * Reposts itself every 1000 ms with no stop condition; only removeCallbacks in onDestroy ends
     * it.
     */
    private Runnable fastPollTask = new Runnable() {
        @Override
        public void run() {
            binder.listener.onStart();
            handler.postDelayed(this, 1000);
        }
    };
    private Runnable slowPollTask = new Runnable() {
        @Override
        public void run() {
            binder.listener.onStop();
            handler.postDelayed(this, pollDelay);
        }
    };


    public PollingService() {
        if (AppConstants.isDebugLogging) Log.i(AppConstants.tensCommand, "PollingService.constructor");
        binder = new PollingBinder();
        handler = new Handler();
    }

    /**
     * Removing first drops every pending slowPollTask post, so a restart leaves exactly one queued
     * run instead of stacking loops.
     */
    private void schedulePolling() {
        handler.removeCallbacks(slowPollTask);
        handler.postDelayed(slowPollTask, pollDelay);
    }

    private void startForegroundWithChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.syvimex.oha_api";
            String channelName = "OHA Background Service";
            NotificationChannel notificationChannel = NotificationChannels.createChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true).setSmallIcon(DrawableRes.notificationIcon)
                    .setPriority(1)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // Uses id 2 here, while devices below O use foregroundId.
            startForeground(2, notification);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        if (AppConstants.isDebugLogging) Log.i(AppConstants.tensCommand, "oha_api PollingService.onBind");
        pollCount = 0;
        // The fast loop's first tick comes after one second, while the slow loop runs at once and
        // then every 5000 ms unless the ratio changes it.
        handler.postDelayed(fastPollTask, 1000);
        pollDelay = 5000;
        handler.post(slowPollTask);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (AppConstants.isDebugLogging) Log.i(AppConstants.tensCommand, "oha_api PollingService.onCreate");
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        Notification notification = new Notification();
        // Minimum priority, so the pre-O foreground notification stays as unobtrusive as the
        // platform allows.
        notification.priority = -2;
        if (sdkInt >= android.os.Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForeground(foregroundId, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppConstants.isDebugLogging) Log.i(AppConstants.tensCommand, "oha_api PollingService.onDestroy");
        // Both loops must be removed here; otherwise queued runnables would keep calling the
        // listener after the service is gone.
        stopForeground(true);
        handler.removeCallbacks(fastPollTask);
        handler.removeCallbacks(slowPollTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppConstants.isDebugLogging) Log.i(AppConstants.tensCommand, "PollingService.onStartCommand..PollingService flags = " + flags);
        pollCount = 0;
        // A null intent means the system restarted the service on its own, so it stops itself and
        // asks not to be restarted again.
        if (intent != null) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            Log.e(AppConstants.tensCommand, "PollingService.onStartCommand:intent= null");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }

    public class PollingBinder extends Binder {
        public Notification notification = null;
        public int count = 0;
        public float ratio = 0f;
        /**
         * No-op default lets both loops run safely before the client calls setListener.
         */
        public StateListener listener = new StateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        };

        public PollingBinder() {
            handler = new Handler();
        }

        public void restartPolling() {
            schedulePolling();
        }

        /**
         * Below 0.95 the slow loop ticks every second, for example 0.5 gives 1000 ms. From 0.95
         * on, such as 0.95 or 1.0, it falls back to 5000 ms.
         */
        public void setProgressRatio(float ratio) {
            this.ratio = ratio;
            if (ratio < 0.95f)
                pollDelay = 1000;
            else
                pollDelay = 5000;
        }

        public void setListener(StateListener listener) {
            this.listener = listener;
        }

        /**
         * Cancels only the slow loop; the one-second onStart loop keeps running until the service
         * is destroyed.
         */
        public void stopPolling() {
            pollCount = 0;
            if (slowPollTask != null) {
                handler.removeCallbacks(slowPollTask);
            }
        }

    }


}
