/*
 * Body of the thread that disconnectAndReconnect starts when its flag is true. It blocks on the
 * service's disconnectSemaphore until the disconnect callback, timeoutTask or close2 releases a
 * permit. It then cancels the timeout, refreshes the cache of each listed gatt whose address
 * matches, and posts a DisconnectCleanupTask for each one to the main handler.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import app.bratalia.core.AppConstants;

class DisconnectWaiter extends OhaBluetoothService.GattTask {
    final OhaBluetoothService service;
    DisconnectWaiter(OhaBluetoothService service, String strAdd) 
    {
        service.super(strAdd);
        this.service = service;
    }
    public void run() 
    {
        try{
            // The semaphore is read from the service when run starts, so a swap by
            // disconnectAndReconnect before then changes which one is awaited; an interrupt ends
            // the wait through the catch below.
            this.service.disconnectSemaphore.acquire();
        }catch (Exception em)
        {
          em.printStackTrace();
        }
        // Cancelling the timeout keeps it from releasing a stray permit later, after the
        // disconnect callback has already woken this waiter.
        this.service.handler.removeCallbacks(this.service.timeoutTask);
        if (AppConstants.isDebugLogging) {
          Log.w(OhaBluetoothService.TAG, "Bluetooth :service disconnect () mohaDisConnectSemaphore done");
        }

        // A snapshot of gattList is walked because main-thread work can shrink it, and every
        // matching entry gets its own cleanup task.
        Object[] gatts = this.service.gattList.toArray();
        for (int i = 0; i < gatts.length; i++)
        {
          BluetoothGatt mDeviceLe = (BluetoothGatt)gatts[i];
          if ((mDeviceLe != null) && (address.equals(mDeviceLe.getDevice().getAddress())))
          {
                
              final String strAddressBluetooth = mDeviceLe.getDevice().getAddress();
              this.service.refreshGattCache(mDeviceLe);
              if (AppConstants.isDebugLogging) {
                  Log.i(OhaBluetoothService.TAG, "Bluetooth :service disconnect _timeOutReconnect Disconnected from Bluetooth Device." + strAddressBluetooth);
              }
              // Teardown is posted so that BluetoothGatt calls happen on the main thread rather
              // than on this waiter thread.
              this.service.handler.post(new DisconnectCleanupTask(this,mDeviceLe));
            }
        }
    }
    
}
