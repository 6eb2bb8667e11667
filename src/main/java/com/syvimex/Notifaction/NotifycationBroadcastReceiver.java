/*
 * Reacts to taps on notification action buttons by switching on the broadcast's action string. Of
 * the four actions it knows, ok and cancel only show a debug toast when AppConfig.logEnabled is
 * set. Checkbox and ex also send a new broadcast with action android.intent.NotifycationReceiver
 * whose "data" extra names the tapped action, so any receiver listening for that action can react.
 * Any other action is logged and otherwise ignored.
 */
package com.syvimex.Notifaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.util.AppLog;

import com.syvimex.home.AppConfig;

public class NotifycationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        AppLog.logInfo("NotifycationBroadcastReceiver你点击了:" + s);

        if (s.equals("com.Notifycation_ok")) {
            if(AppConfig.logEnabled) Toast.makeText(context, "你点击了" + "Notifycation_ok", Toast.LENGTH_SHORT).show();

        } else if (s.equals("com.Notifycation_cancel")) {
            if(AppConfig.logEnabled)Toast.makeText(context, "你点击了" + "Notifycation_cancel", Toast.LENGTH_SHORT).show();

        }else if (s.equals("com.Notifycation_checkbox")) {
            if(AppConfig.logEnabled)Toast.makeText(context, "你点击了" + "Notifycation_ACTION_checkbox", Toast.LENGTH_SHORT).show();
            // The forwarded intent names no target component, so it reaches every receiver
            // registered for this action.
            Intent send_intent = new Intent("android.intent.NotifycationReceiver");
            send_intent.putExtra("data","com.Notifycation_checkbox");
            context.sendBroadcast(send_intent);
        }else if (s.equals("com.Notifycation_ex")) {
            if(AppConfig.logEnabled)Toast.makeText(context, "你点击了" + "Notifycation_ACTION_ACTION_ex", Toast.LENGTH_SHORT).show();
            Intent send_intent = new Intent("android.intent.NotifycationReceiver");
            send_intent.putExtra("data","com.Notifycation_ex");
            context.sendBroadcast(send_intent);
        }
    }
}
