/*
 * Runs on the main handler once a DisconnectWaiter wakes. It disconnects the given gatt, drops and
 * closes its gattList entry through clearGatt, closes the gatt itself, then broadcasts
 * ACTION_DISCONNECTED for the device address.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothGatt;

class DisconnectCleanupTask extends OhaBluetoothService.GattTask{
    final DisconnectWaiter waiter;
    DisconnectCleanupTask(DisconnectWaiter waiter, BluetoothGatt gatt){
        waiter.service.super(gatt);
        this.waiter = waiter;
    }
    public void run() {
        String strAddressBluetooth = this.gatt.getDevice().getAddress();
        
        this.gatt.disconnect();
        
        this.waiter.service.clearGatt(strAddressBluetooth);
        if(this.gatt != null){
            this.gatt.close();
        }
        this.waiter.service.broadcastAddress("com.rfduino.ACTION_DISCONNECTED", strAddressBluetooth);
    }
    
}
