/*
 * Posted to the main handler by ReconnectTimeoutRunnable after the old gatt is torn down; it
 * starts a fresh connect to the stored address with directConnect true.
 */
package com.syvimex.oha_api.bluetooth;

class ReconnectAttempt extends OhaBluetoothService.GattTask{
    final ReconnectTimeoutRunnable timeoutRunnable;
    ReconnectAttempt(ReconnectTimeoutRunnable timeoutRunnable, String address){
        timeoutRunnable.task.service.super(address);
        this.timeoutRunnable = timeoutRunnable;
    }
    public void run() {
        this.timeoutRunnable.task.service.connect(address, true);
    }   
}
