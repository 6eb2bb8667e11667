/*
 * Starts the Bluetooth scan through homeManager, passing Home's allowBack flag. On API 23 and
 * later, a disabled location service with allowBack set shows the location dialog instead of
 * scanning, since Android from that level needs location for Bluetooth scan results.
 */
package com.syvimex.home;

import android.os.Build;

import app.util.LocationUtil;

import static app.util.AppLog.logInfo;

class StartBluetoothScan extends Home.PageLoadTask {
    final Home home;

    StartBluetoothScan(Home home, boolean allowBack) {
        home.super(allowBack);
        this.home = home;
    }

    @Override
    public void run() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!LocationUtil.isLocationEnabled(home.context) && home.allowBack) {
                    home.showLocationDialog();
                    return;
                }

                logInfo("Home startBtScan cp0");
                home.homeManager.startBtScan(home.allowBack);
            } else {
                logInfo("Home startBtScan cp1");
                home.homeManager.startBtScan(home.allowBack);
            }
        } catch (Exception err) {
            err.printStackTrace();
            logInfo("Home startBtScan Exception:" + err.toString());
            home.homeManager.startBtScan(home.allowBack);
        }
    }

}
