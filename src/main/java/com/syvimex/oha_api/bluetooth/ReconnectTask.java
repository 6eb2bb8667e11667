/*
 * Serves as the service's reconnectTask, whose gatt the connected callback fills in. When run with
 * a gatt set, it hands teardown and reconnect to a new thread.
 */
package com.syvimex.oha_api.bluetooth;

class ReconnectTask extends OhaBluetoothService.GattTask{
    final OhaBluetoothService service;
    public ReconnectTask(OhaBluetoothService service) 
   {
       service.super();
       this.service  = service;
   }
    
   @Override
   public void run() {
        if(this.gatt == null){
            return;
        }
        new Thread(new ReconnectTimeoutRunnable(this)).start();       
   }
}
