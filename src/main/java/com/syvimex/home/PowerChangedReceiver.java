/*
 * Forwards screen-off and screen-on broadcasts to a registered onPowerStatus listener as false and
 * true, and can bring the Home activity to the front after a delay. The context saved on
 * screen-off is the one the delayed launch starts the activity from.
 */
package com.syvimex.home;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class PowerChangedReceiver extends BroadcastReceiver {
    private static String TAG = "PowerChangedReceiver";
    /**
     * Must be set through setonPowerStatus before any screen broadcast arrives, since onReceive
     * calls it without a null check.
     */
    onPowerStatus mPowerStatus;

    WindowManager mWindowManager;
    Button mFloatView;
    LinearLayout mFloatLayout;
    WindowManager.LayoutParams wmParams;
    /**
     * Bound to the main looper, so the delayed launch runs on the main thread whatever thread
     * calls CallAppToForeground.
     */
    public  Handler _handler = new Handler(Looper.getMainLooper());
    Context mContext = null;


    public interface onPowerStatus {
        public void onPowerStatus(boolean status);
    }

    public void CallAppToForeground(int nDelayTime){
        if(AppConfig.logEnabled) Log.d(TAG, "ACTION_SCREEN_ON.CallAppToForeground _nDelayTime="+nDelayTime);

        _handler.postDelayed(new Runnable() {
            public void run() {
                if(AppConfig.logEnabled) Log.d(TAG, "ACTION_SCREEN_ON.CallAppToForeground  call app:" + mContext.getPackageName() + ";" + com.syvimex.home.Home.class.getName());
                Intent intent2Splash = new Intent(Intent.ACTION_MAIN);
                intent2Splash.setComponent(new ComponentName(mContext.getPackageName(), com.syvimex.home.Home.class.getName()));
                // NEW_TASK is needed to start an activity from the application context;
                // REORDER_TO_FRONT brings a running Home instance forward instead of stacking
                // another.
                intent2Splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                Bundle bundle = new Bundle();
                bundle.putBoolean("IsCallByService",true);

                intent2Splash.putExtras(bundle);
                mContext.getApplicationContext().startActivity(intent2Splash);
            }
        }, nDelayTime);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppConfig.logEnabled) Log.d(TAG, "ACTION_SCREEN_ON.onReceive =");
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            if(AppConfig.logEnabled) Log.d(TAG, "ACTION_SCREEN_ON.onReceive =" + "android.intent.action.SCREEN_OFF");
            // Only screen-off stores the context, so CallAppToForeground depends on a screen-off
            // broadcast having arrived first.
            mContext = context;
            mPowerStatus.onPowerStatus(false);
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            if(AppConfig.logEnabled)Log.d(TAG, "ACTION_SCREEN_ON.onReceive =" + "android.intent.action.SCREEN_ON");

            mPowerStatus.onPowerStatus(true);
        }

    }


    public void setonPowerStatus(onPowerStatus mPowerStatus) {
        this.mPowerStatus = mPowerStatus;
    }




}
