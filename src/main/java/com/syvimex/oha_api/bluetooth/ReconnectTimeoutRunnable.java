/*
 * Runs on its own thread for a ReconnectTask. It disconnects the task's gatt through
 * disconnectDevice, removes and closes its gattList entry, closes the gatt itself, then posts a
 * ReconnectAttempt for the same address to the main handler.
 */
package com.syvimex.oha_api.bluetooth;

import android.util.Log;

import app.bratalia.core.AppConstants;

class ReconnectTimeoutRunnable implements Runnable{
    final ReconnectTask task;
    
    ReconnectTimeoutRunnable(ReconnectTask paramTask){
        this.task = paramTask;
    }
    
    public void run() {
        String address = task.gatt.getDevice().getAddress();                       
        if (AppConstants.isDebugLogging) {
            Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange _timeOutReconnect Disconnected from Bluetooth Device." + address);
        }
        task.service.disconnectDevice(address);
        task.service.clearGatt(address);
        if(task.gatt != null){
            task.gatt.close();
        }
        task.service.handler.post(new ReconnectAttempt(this,address));
    }
    
}
