/*
 * Handles ACTION_BATTERY_CHANGED broadcasts by turning the intent's extras into a charge
 * percentage and a Celsius temperature and passing them to the listener. It also maps status and
 * plug codes to display labels for a message string. The listener is called without a null check,
 * so setListener must run before the receiver can get a broadcast.
 */
package com.syvimex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

public class BatteryChangedReceiver extends BroadcastReceiver {
    /**
     * Maps the plug type to a label; any other value, including the 0 default for unplugged, gives
     * an empty string.
     */
    private String chargeSourceName(int nSource) {
        switch (nSource) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "AC";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "USB";
            default:
                return "";
        }
    }

    /**
     * Maps a BatteryManager status code to a Chinese display label; other codes, including the 0
     * default, give an empty string.
     */
    private String batteryStatusName(int nStatus) {
        switch (nStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "充電中";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "耗電中";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "充飽了";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "沒電了";
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return "不知道";
            default:
                return "";
        }
    }

    public interface BatteryListener {
        public void onBatteryChanged(int charge, float temperature);
    }
    BatteryListener listener;
    public void setListener(BatteryListener listener) {
        this.listener = listener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // The 0 defaults make the label methods return empty strings when an extra is missing.
            int nStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int nLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int nPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            String strTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            int nCurrent = intent.getIntExtra("current", 2);

            String strStatus = batteryStatusName(nStatus);
            String strSource = chargeSourceName(nPlugged);

            String message = " 電量 - " + strStatus + "\n";
            message += "電力 - " + nLevel + "\n";
            message += "來源 - " + strSource + "\n";
            message += "電池 - " + strTechnology + "\n";

            boolean bIsPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            Bundle bun = intent.getExtras();
            String cls = bun.toString();

            // EXTRA_LEVEL counts out of EXTRA_SCALE; e.g. level 45 of scale 50 gives 90 percent,
            // and the scale defaults to 100 when it is absent.
            int nScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int charge = (nLevel*100)/nScale;

            int nTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 becomes 31.5.
            float temperature = nTemperature / 10f;

            listener.onBatteryChanged(charge, temperature);

            int nVoltage = bun.getInt(BatteryManager.EXTRA_VOLTAGE);
            int nCurrentAvg = bun.getInt("current_avg");
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            String strUrl = AppConfig.defaultUrl;

        }
    }
}
