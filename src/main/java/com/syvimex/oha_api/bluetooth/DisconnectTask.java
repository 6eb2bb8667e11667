/*
 * Posted to the main handler by disconnectAndReconnect when that is called off the main thread; it
 * only asks the gatt to disconnect.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothGatt;

class DisconnectTask extends OhaBluetoothService.GattTask{
    final OhaBluetoothService service;
    DisconnectTask(OhaBluetoothService service, BluetoothGatt gatt){
        service.super(gatt);
        this.service = service;        
    }
    public void run() {
        this.gatt.disconnect();
    }    
}
