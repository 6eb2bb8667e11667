/*
 * Bound Android service that keeps BLE GATT links to several devices, matched by address string.
 * connect opens a gatt and sets connecting; the gatt callback then requests discovery, subscribes
 * to the notify characteristic, adds the gatt to gattList and broadcasts ACTION_CONNECTED, while
 * failures tear the gatt down and, if autoReconnect is set, post a new connect. Incoming frames
 * whose second and third bytes are 0x55 0xAA go to the DataListener, and other data goes out as an
 * ACTION_DATA_AVAILABLE broadcast. A DisconnectWaiter thread can block on disconnectSemaphore
 * until the disconnect callback or a 3000 ms timeout releases it. gattList, connecting,
 * connectingAddress and gatt are read and written from the callback thread, the main handler and
 * worker threads.
 */
package com.syvimex.oha_api.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import app.config.HexUtil;
import app.config.ScanLogUtil;
import app.datalog.Logger;
import app.bratalia.core.AppConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

@TargetApi(18)
public class OhaBluetoothService
  extends Service
{
  static final String TAG = "OhaBluetoothService";
  /**
   * UUIDs are built by ScanLogUtil from numeric ids: serviceUuid picks the GATT service,
   * notifyUuid the characteristic subscribed to and matched in broadcastUpdate, writeUuid the one
   * sendData writes, and descriptorUuid the descriptor written to turn on notify or indicate.
   */
  public static final UUID serviceUuid = ScanLogUtil.toUuid(8736L);

  public static final UUID notifyUuid = ScanLogUtil.toUuid(8737L);
  public static final UUID writeUuid = ScanLogUtil.toUuid(8738L);
  public static final UUID extraUuid = ScanLogUtil.toUuid(8739L);

  public static final UUID descriptorUuid = ScanLogUtil.toUuid(10498L);
  /**
   * ParcelUuid built from the same numeric id as serviceUuid.
   */
  public static final ParcelUuid serviceParcelUuid = ScanLogUtil.toParcelUuid(8736L);

  /**
   * Static monitor shared by every instance; the connected branch of onConnectionStateChange holds
   * it, so overlapping callbacks run their check, wait and discover steps one at a time.
   */
  public static Object lock = new Object();
  /**
   * Receives 0x55 0xAA framed data; it must be set through setDataListener before such data
   * arrives, because it is called without a null check.
   */
  DataListener listener;
  /**
   * Number of write attempts that sendWithRetry makes.
   */
  int retryCount = 3;
  /**
   * Holds gatts whose discovery succeeded: onServicesDiscovered is the only place in this class
   * that adds to it. Entries are matched by address and removed by clearGatt, connect and close2.
   */
  List gattList = new ArrayList();
    
    
  /**
   * The current DisconnectWaiter thread, or null; disconnectAndReconnect and close2 interrupt it
   * and replace or clear it.
   */
  Thread thread = null;
  /**
   * Main-looper handler. Gatt teardown, reconnects, DisconnectTask and the toasts are all posted
   * here.
   */
  Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Address for which discovery has been requested, with empty meaning none; a second connected
   * callback for the same address is ignored while it is set.
   */
  public String connectingAddress = "";
    
  /**
   * Starts with zero permits, so acquire blocks until something releases one;
   * disconnectAndReconnect puts a fresh one in place for each disconnect.
   */
  Semaphore disconnectSemaphore = new Semaphore(0);
  
  /**
   * Posted with a 3000 ms delay by disconnectAndReconnect, so a waiting DisconnectWaiter still
   * wakes when no disconnect callback arrives.
   */
  Runnable timeoutTask = new Runnable()
  {
    public void run()
    {
      if (OhaBluetoothService.this.disconnectSemaphore != null)
      {
        OhaBluetoothService.this.disconnectSemaphore.release();
        if (AppConstants.isDebugLogging) {
          Log.i(AppConstants.tensCommand, "Bluetooth :RW mohaDisConnectSemaphore.release(); timeout");
        }
      }
    }
  };

  /**
   * Gets the gatt of the attempt that is waiting for discovery; its pending callbacks are removed
   * once discovery starts or answers.
   */
  GattTask reconnectTask = new ReconnectTask(this);
  /**
   * When true, failed connects and discoveries post a new connect(address, true) to the main
   * handler.
   */
  boolean autoReconnect = false;
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Gatt from the latest connect call; disconnectConnecting closes it when that attempt fails
   * before it reaches gattList.
   */
  BluetoothGatt gatt = null;
  /**
   * Set by connect and checked there so that only one attempt runs at a time; the callbacks and
   * the disconnect paths clear it when an attempt ends.
   */
  boolean connecting = false;
  /**
   * Service found on the last discovered gatt; it is only read inside onServicesDiscovered.
   */
  private BluetoothGattService gattService;
  /**
   * These callbacks run off the main thread, which is why gatt teardown and reconnects are posted
   * to handler.
   */
  private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
  {
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Raises this callback thread to priority -19 so that notifications are handled with
        // little delay.
        Process.setThreadPriority(-19);
        try {
          if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :onCharacteristicChanged start:");
            Log.i(TAG, "Bluetooth :Bluef:" + HexUtil.bytesToHex(characteristic.getValue()));
              try {
                  // Debug only: shows the raw bytes decoded as UTF-8.
                  String strAscii = new String(characteristic.getValue(), "UTF-8");
                  Log.i(TAG, "Bluetooth :onCharacteristicChanged strAscii cp0:" + strAscii);
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
          if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :onCharacteristicChanged broadcastUpdate start:" + gatt.getDevice().getAddress());
          }
          // Notifications go through broadcastData on this thread, without the packet reassembly
          // that read results get.
          broadcastData("com.rfduino.ACTION_DATA_AVAILABLE", characteristic.getValue(), gatt.getDevice().getAddress());
            if (AppConstants.isDebugLogging) {
                Log.i(TAG, "Bluetooth :onCharacteristicChanged 2 end");
            }
        }
        catch (Exception ex) {
          ex.printStackTrace();
          Log.e(TAG, "Bluetooth :onCharacteristicChanged execption :" + ex.toString());
        }
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
      // Status 0 is GATT_SUCCESS; failed reads are dropped without a log.
      if (status == 0) {
        if (AppConstants.isDebugLogging) {
          Log.i(TAG, "Bluetooth : onConnectionStateChange onCharacteristicRead! sent OhaBluetoothReceiver");
        }
        // The characteristic and address are captured in a CharacteristicTask and handled on the
        // AsyncReadHandler thread, where broadcastUpdate may join multi-packet payloads.
        OhaBluetoothService.AsyncReadHandler.post(new CharacteristicTask(characteristic, gatt.getDevice().getAddress())
        {
          public void run() {
            OhaBluetoothService.this.broadcastUpdate("com.rfduino.ACTION_DATA_AVAILABLE", characteristic, address); }
        });
      }
    }

    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
    {
      if (AppConstants.isDebugLogging) {
        Log.i(TAG, "Bluetooth :onConnectionStateChange.status:" + status);
        Log.i(TAG, "Bluetooth :onConnectionStateChange.newState:" + newState);
      }
      // With status 0 (GATT_SUCCESS), newState 2 (STATE_CONNECTED) starts discovery and newState 0
      // (STATE_DISCONNECTED) drops the device and wakes any waiter.
      if (status == 0) {
        if (newState == 2) {
            synchronized (OhaBluetoothService.lock) {
              if (AppConstants.isDebugLogging) {
                Log.i(TAG, "Bluetooth :onConnectionStateChange Connect to Bluetooth Device.");
                Log.i(TAG, "Bluetooth :onConnectionStateChange Attempting to start service discovery: ");
              }
              final String address = gatt.getDevice().getAddress();
              
              // A gatt already in gattList means discovery has already finished for this address,
              // so a repeated connected callback is ignored.
              Object objectTemp = OhaBluetoothService.this.getGattByAddress(address);
              if (objectTemp != null)
              {
                if (AppConstants.isDebugLogging) {
                  Log.i(TAG, "Bluetooth :onConnectionStateChange Connect to Bluetooth Device. return--already have gatt");
                }
                return;
              }
              if (OhaBluetoothService.this.connectingAddress.equals(address))
              {
                if (AppConstants.isDebugLogging) {
                  Log.i(TAG, "Bluetooth :onConnectionStateChange Connect to Bluetooth Device. return--already go to discover");
                }
                return;
              }
              
              // Waits one second while holding lock; if connecting has been cleared by the time
              // the wait ends, discovery is skipped.
              try{ Thread.sleep(1000);}catch(Exception e) {e.printStackTrace();}
              
              if (!OhaBluetoothService.this.connecting)
              {
                if (AppConstants.isDebugLogging) {
                  Log.i(TAG, "Bluetooth :onConnectionStateChange Connect to Bluetooth Device. return--bIsConnecting already set to false");
                }
                return;
              }
              
              OhaBluetoothService.this.handler.removeCallbacks(OhaBluetoothService.this.reconnectTask);
              
              // Records the gatt and the address so that a ReconnectTask run, or a repeated
              // callback, can find this attempt.
              OhaBluetoothService.this.reconnectTask.gatt = gatt;
              OhaBluetoothService.this.connectingAddress = gatt.getDevice().getAddress();
              // False means the discovery request was not started, so the attempt is torn down in
              // the else branch.
              boolean requsDiscover = gatt.discoverServices();
              if (requsDiscover) {
                if (AppConstants.isDebugLogging) {
                  Log.i(TAG, "Bluetooth :onConnectionStateChange discoverServices true.");
                }
              } else {
                // With no discovery pending, a later connected callback for this address is no
                // longer treated as a duplicate.
                OhaBluetoothService.this.connectingAddress = "";
                OhaBluetoothService.this.handler.removeCallbacks(OhaBluetoothService.this.reconnectTask);
                
                if (AppConstants.isDebugLogging) {
                  Log.e(TAG, "Bluetooth :onConnectionStateChange discoverServices false.");
                }
                final String strCp1 = gatt.getDevice().getAddress();
                if (AppConstants.isDebugLogging) {
                  Log.i(TAG, "Bluetooth :Disconnected from Bluetooth Device.cp1 cp1: " + strCp1);
                }
                

                // disconnectDevice returns false when the address is not in gattList, as checked
                // above, so a direct disconnect is posted instead.
                if (OhaBluetoothService.this.disconnectDevice(strCp1) == false) {
                  if (AppConstants.isDebugLogging) {
                      Log.i(TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device.cp1 cp2:" + strCp1);
                  }
                  OhaBluetoothService.this.handler.post(new GattTask(gatt){
                      public void run() {
                          gatt.disconnect();
                      }
                  });
                }
                OhaBluetoothService.this.clearGatt(strCp1);
                gatt.close();
                
                if (OhaBluetoothService.this.autoReconnect) {
                    // Sleeps 700 ms on the callback thread, still holding lock, before posting the
                    // reconnect.
                    try{ Thread.sleep(700);}catch(Exception e) {e.printStackTrace();}
                  OhaBluetoothService.this.handler.post(new GattTask(strCp1)
                  {
                    public void run() {
                      // address here is the task's own field, set from strCp1 through the
                      // constructor.
                      OhaBluetoothService.this.connect(address, true);
                    }
                  });
                }
                OhaBluetoothService.this.connecting = false;
                if (AppConstants.isDebugLogging) {
                  Log.i(TAG, "Bluetooth :bIsConnecting:cp1 " + OhaBluetoothService.this.connecting);
                }
              }
            }
          }
        else if (newState == 0) {
          // Clean disconnect: the flags are reset, the listed gatt is closed and removed,
          // receivers are told, and one permit is released so that a blocked DisconnectWaiter goes
          // on.
          OhaBluetoothService.this.connecting = false;
          if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :bIsConnecting:cp2 " + OhaBluetoothService.this.connecting);
          }
          final String strCp2 = gatt.getDevice().getAddress();
          OhaBluetoothService.this.connectingAddress = "";
          if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device." + strCp2);
          }
          OhaBluetoothService.this.clearGatt(strCp2);
          OhaBluetoothService.this.broadcastAddress("com.rfduino.ACTION_DISCONNECTED", strCp2);
          OhaBluetoothService.this.disconnectSemaphore.release();
        }
      } else {
        // A non-zero status means the link failed or dropped with an error.
        Log.d(TAG, "Bluetooth :onConnectionStateChange received: " + status + "..fail:" + OhaBluetoothService.this.connecting);
        // A failed connected state, or a failure during an attempt, is torn down on the main
        // thread.
        if ((newState == BluetoothProfile.STATE_CONNECTED) || (OhaBluetoothService.this.connecting)) {
          Log.d(TAG, "Bluetooth :onConnectionStateChange received: " + status + "..bIsConnecting");
          final String strCP3 = gatt.getDevice().getAddress();
          // Inside this task, gatt and address are the task's own fields, so setting gatt to null
          // leaves the callback parameter untouched.
          OhaBluetoothService.this.handler.post(new GattTask(gatt,strCP3){
              public void run() {
                  if (AppConstants.isDebugLogging) {
                      Log.i(TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device.cp3;" + strCP3);
                  }
                  // Tries the listed disconnect first, and falls back to disconnecting this gatt
                  // directly when the address is not in gattList.
                  if (OhaBluetoothService.this.disconnectDevice(strCP3) == false) {                      
                      if(gatt != null){
                      if (AppConstants.isDebugLogging) {
                          Log.i(TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device.cp4;" + strCP3);
                      }
                      gatt.disconnect();
                      }
                  }
                  OhaBluetoothService.this.clearGatt(strCP3);
                  if(gatt!=null){
                    gatt.close();    
                    gatt = null;
                  }
                  // Also closes the service's gatt field if it belongs to this address, covering
                  // an attempt that never reached gattList.
                  OhaBluetoothService.this.disconnectConnecting(strCP3);
                   OhaBluetoothService.this.connectingAddress = "";
                  OhaBluetoothService.this.connecting = false;
                  if (AppConstants.isDebugLogging) {
                      Log.i(TAG, "Bluetooth :bIsConnecting:cp3 " + OhaBluetoothService.this.connecting);
                  }
                  if (OhaBluetoothService.this.autoReconnect) {
                      // Sleeps one second on the main thread before posting the reconnect; on this
                      // path no ACTION_DISCONNECTED is sent.
                      try{ Thread.sleep(1000);}catch(Exception e) {e.printStackTrace();}
                      OhaBluetoothService.this.handler.post(new GattTask(strCP3)
                      {
                          public void run() {
                              OhaBluetoothService.this.connect(address, true);
                          }
                      });
                  }
                  else{
                      if (AppConstants.isDebugLogging) {
                          Log.i(TAG, "Bluetooth :broadcastUpdate:ACTION_DISCONNECTED com.rfduino.ACTION_DISCONNECTED");
                      }
                      OhaBluetoothService.this.broadcastAddress("com.rfduino.ACTION_DISCONNECTED", strCP3);
                      OhaBluetoothService.this.disconnectSemaphore.release();
                  }
              }
          });
        } else{
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                if (AppConstants.isDebugLogging) {
                    Log.i(TAG, "Bluetooth :onConnectionStateChange   Device STATE_CONNECTING");
                }
            }
            else if ((newState == BluetoothProfile.STATE_DISCONNECTED) || (newState == 8)) {
                connectingAddress = "";
                final String strCP4 = gatt.getDevice().getAddress();
                if (AppConstants.isDebugLogging) {
                    Log.i(TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device CP4:" + strCP4);
                }
                OhaBluetoothService.this.clearGatt(strCP4);
                OhaBluetoothService.this.broadcastAddress("com.rfduino.ACTION_DISCONNECTED", strCP4);
              
                OhaBluetoothService.this.disconnectConnecting(strCP4);
                // Wakes a DisconnectWaiter blocked on the current semaphore, if there is one.
                OhaBluetoothService.this.disconnectSemaphore.release();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                if (AppConstants.isDebugLogging) {
                    Log.i(TAG, "Bluetooth :onConnectionStateChange   Device STATE_DISCONNECTING");
                }
            }
        }
        
        // Cleared for every error status, whichever branch ran above.
        OhaBluetoothService.this.connecting = false;
        if (AppConstants.isDebugLogging) {
          Log.i(TAG, "Bluetooth :bIsConnecting:cp4 " + OhaBluetoothService.this.connecting);
        }
      }
    }
      
    // Only logs; nothing in this class depends on the new MTU.
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) 
    {
        super.onMtuChanged(gatt, mtu, status);
        if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :onMtuChanged cp1  true.");
        }
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
      if (AppConstants.isDebugLogging) {
        Log.d(TAG, "Bluetooth :onReadRemoteRssi!" + rssi + "status:" + status);
      }
    }

    public void onServicesDiscovered(final BluetoothGatt gatt, int status)
    {
      if (status == 0) {
        // Discovery has answered, so the pending reconnectTask callbacks are cancelled.
        OhaBluetoothService.this.handler.removeCallbacks(OhaBluetoothService.this.reconnectTask);

        OhaBluetoothService.this.gattService = gatt.getService(OhaBluetoothService.serviceUuid);
        // A device without the expected service has its flags reset; its gatt is then disconnected
        // and closed on the main thread after ACTION_DISCONNECTED is sent.
        if (OhaBluetoothService.this.gattService == null) {
            Log.e(OhaBluetoothService.TAG, "Bluetooth :OHA GATT onServicesDiscovered getService not found!");
            OhaBluetoothService.this.connecting = false;
            OhaBluetoothService.this.connectingAddress = "";
            if (AppConstants.isDebugLogging) {
                Log.i(TAG, "Bluetooth :bIsConnecting:cp5 " + OhaBluetoothService.this.connecting);
            }
            
            OhaBluetoothService.this.handler.post(new GattTask(gatt){
                public void run() {
                    OhaBluetoothService.this.broadcastAddress("com.rfduino.ACTION_DISCONNECTED", gatt.getDevice().getAddress());
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                    }
                });
          return;
        }
        BluetoothGatt bluetoothGattTemp = OhaBluetoothService.this.getGattByAddress(gatt.getDevice().getAddress());
        // Already listed means a duplicate discovery result, and this return leaves
        // connectingAddress as it is.
        if (bluetoothGattTemp != null) {
          if (AppConstants.isDebugLogging) {
            Log.e(TAG, "Bluetooth :onConnectionStateChange add mBluetoothGatt_Temp return--already have gatt");
          }
          return;
        }
        Logger.info("Bluetooth :onConnectionStateChange receiveCharacteristic");

        BluetoothGattCharacteristic characteristic = OhaBluetoothService.this.gattService.getCharacteristic(OhaBluetoothService.notifyUuid);
        if (characteristic != null) {
          BluetoothGattDescriptor descriptor = characteristic.getDescriptor(OhaBluetoothService.descriptorUuid);
          if (descriptor != null)
          {
            // Turns on local delivery of changes; the device only starts sending once the
            // descriptor write below takes effect.
            gatt.setCharacteristicNotification(characteristic, true);
            // 0x10 is PROPERTY_NOTIFY and 0x20 is PROPERTY_INDICATE; notify wins when both are
            // set.
            if ((characteristic.getProperties() & 0x10) != 0)
            {
              Logger.info("Bluetooth :onConnectionStateChange Characteristic " + characteristic.getUuid() + " set PROPERTY_NOTIFY");
              descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
              if (AppConstants.isDebugLogging) {
                OhaBluetoothService.this.handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(OhaBluetoothService.this.getApplicationContext(), "PROPERTY_NOTIFY", Toast.LENGTH_LONG).show();
                    } });
              }
            } else if ((characteristic.getProperties() & 0x20) != 0)
            {
              Logger.info("Bluetooth :onConnectionStateChange Characteristic " + characteristic.getUuid() + " set PROPERTY_INDICATE");
              descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
              
              if (AppConstants.isDebugLogging) {
                OhaBluetoothService.this.handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(OhaBluetoothService.this.getApplicationContext(), "PROPERTY_INDICATE", Toast.LENGTH_LONG).show();
                    } });
              }
              
            } else {
              Logger.info("Bluetooth :onConnectionStateChange Characteristic " + characteristic.getUuid() + " does not have NOTIFY or INDICATE property set");
            }
            
              // Written whichever branch ran, so when neither property is set the descriptor goes
              // out with its current value.
              gatt.writeDescriptor(descriptor);
            // This test is always true here, since a listed gatt returned earlier; adding the gatt
            // is what lets sendData use it.
            if (bluetoothGattTemp == null)
            {
              if (AppConstants.isDebugLogging) {
                Log.i(TAG, "Bluetooth :onConnectionStateChange add mBluetoothGatt_Temp add ok");

              }
              OhaBluetoothService.this.gattList.add(gatt);
            }
            else if (AppConstants.isDebugLogging) {
              Log.i(TAG, "Bluetooth :onConnectionStateChange add mBluetoothGatt_Temp return--already have gatt");
            }
            

            // Only this path broadcasts ACTION_CONNECTED and clears connecting on success.
            OhaBluetoothService.this.broadcastAddress("com.rfduino.ACTION_CONNECTED", gatt.getDevice().getAddress());
            OhaBluetoothService.this.connecting = false;
          }
          else
          {
            Log.e(OhaBluetoothService.TAG, "Bluetooth :Bluetooth Device receive config descriptor not found!");
          }
        }
        else
        {
          Log.e(OhaBluetoothService.TAG, "Bluetooth :Bluetooth Device receive characteristic not found!");
        }
        // The gatt is unlisted here only when the characteristic or its descriptor was missing,
        // and the link is then dropped.
        if (OhaBluetoothService.this.getGattByAddress(gatt.getDevice().getAddress()) == null) {
          OhaBluetoothService.this.connecting = false;
          OhaBluetoothService.this.handler.post(new GattTask(gatt){
              public void run() {
                  gatt.disconnect();
                  gatt.close();
                  gatt = null;
              }
          });
        }
        if (AppConstants.isDebugLogging) {
          Log.d(TAG, "Bluetooth :RFduino onServicesDiscovered_1!");
        }
      } else {
        Log.e(OhaBluetoothService.TAG, "Bluetooth :onServicesDiscovered received: " + status);
        OhaBluetoothService.this.connecting = false;
        if(gatt != null){
            // On a failed discovery the gatt is closed on the main thread, and with autoReconnect
            // a fresh connect is posted right after it.
            OhaBluetoothService.this.handler.post(new GattTask(gatt)
                                                  {
                                                      public void run() {
                                                          gatt.disconnect();
                                                          gatt.close();
                                                          gatt = null;
                                                      }
                                                  });
            if (OhaBluetoothService.this.autoReconnect) {
              OhaBluetoothService.this.handler.post(new GattTask(gatt.getDevice().getAddress())
              {
                public void run() {
                  OhaBluetoothService.this.connect(address, true);
                }
              });
            }
        }
      }
      // Every path ends with connectingAddress empty except the early return for an already listed
      // gatt.
      OhaBluetoothService.this.connectingAddress = "";
      if (AppConstants.isDebugLogging) {
        Log.i(TAG, "Bluetooth :bIsConnecting:cp6 " + OhaBluetoothService.this.connecting);
      }
    }
  };
  /**
   * Reassembly state for broadcastUpdate; a packetCount of 1 means each payload arrives in one
   * packet.
   */
  byte[] dataBuffer = null;
  int packetCount = 1;
  int packetIndex = 0;

  /**
   * Acts only on notifyUuid read results. Frames with the head constant at hex offset 2, which is
   * the start of the second byte, go to the listener, whole or reassembled; anything else is
   * broadcast.
   */
  private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic, String address)
  {
    if (notifyUuid.equals(characteristic.getUuid())) {
      String data = HexUtil.bytesToHex(characteristic.getValue());
      
      
        if (data.indexOf(BluetoothMultiCtrlBase.CMD_HEAD_55AA) == 2) 
        {
            // Frames of four bytes or fewer are only logged here, and they still go on to the
            // listener.
            if (characteristic.getValue().length <= 4) {
                if (AppConstants.isDebugLogging) {
                    Log.e(TAG, "Bluetooth :broadcastUpdate onInterruptIn :data= null");
                }
            }
            if (AppConstants.isPolling) {}
          if (this.packetCount == 1) {
            // With one packet per payload the raw value goes to the listener as is.
            this.listener.onDataReceived(address, characteristic.getValue());
          }
          else {
            // Reassemble a payload split across packetCount notifications
            int packetLength = (int)Long.parseLong(data.substring(0, 2), 16) - 3;
            // The first byte gives the packet length: for 0x14 (20) each packet carries 17 payload
            // bytes after a 3-byte header, so with packetCount 2 the buffer holds 17*2+3 = 37
            // bytes.
            int nTotalDataLenght = packetLength * this.packetCount + 3;
            try
            {
              // The buffer is made once, on the first packet, and later payloads reuse it and its
              // header, so its size comes from that first payload.
              if ((this.dataBuffer == null) && (this.packetIndex == 0))
              {
                this.dataBuffer = new byte[nTotalDataLenght];
                // Byte 0 stores the total length cast to a byte, so totals above 255 wrap.
                this.dataBuffer[0] = ((byte)nTotalDataLenght);
                this.dataBuffer[1] = ((byte)0x55);
                this.dataBuffer[2] = ((byte)0xAA);
                if (AppConstants.isDebugLogging) {
                  Log.i(TAG, "Bluetooth :broadcastUpdate :nTotalDataLenght=" + nTotalDataLenght);
                }
              }
              // The payload of packet n, from byte 3 onward, lands at n*packetLength+3: with
              // 17-byte payloads, packet 1 fills bytes 20 to 36. A short packet throws, is caught
              // below, and leaves packetIndex unchanged.
              System.arraycopy(characteristic.getValue(), 3, this.dataBuffer, this.packetIndex * packetLength + 3, packetLength);
              this.packetIndex += 1;
              if (AppConstants.isDebugLogging) {
                Log.i(TAG, "Bluetooth :broadcastUpdate :_dataInter_" + this.packetIndex + ":" + HexUtil.bytesToHex(this.dataBuffer));
              }
              // After the last packet a copy goes to the listener and the payload area is zeroed
              // for the next round; the three header bytes stay.
              if (this.packetIndex == this.packetCount) {
                this.packetIndex = 0;
                byte[] tempData = this.dataBuffer.clone();
                Arrays.fill(this.dataBuffer, 3, nTotalDataLenght, (byte)0);
                this.listener.onDataReceived(address, tempData);
                
                if (AppConstants.isDebugLogging) {
                  Log.i(TAG, "Bluetooth :broadcastUpdate :_dataInter_done:" + HexUtil.bytesToHex(tempData));
                }
              }
            } catch (Exception em2) {
              em2.printStackTrace();
              if (AppConstants.isDebugLogging) {
                Log.i(TAG, "Bluetooth :broadcastUpdate :_dataInter:" + em2.toString());
              }
            }
          }
        } else {
          // Data without the frame head is broadcast only to receivers holding the BLUETOOTH
          // permission.
          Intent intent = new Intent(action);
          intent.putExtra("com.rfduino.Address_DATA", address);
          intent.putExtra("com.rfduino.EXTRA_DATA", characteristic.getValue());
          sendBroadcast(intent, "android.permission.BLUETOOTH");
        }
    }
  }

  /**
   * Sends the action with the address as EXTRA_DATA; used for the connected and disconnected
   * notices.
   */
  final void broadcastAddress(String action, String entryAdd)
  {
    Intent intent = new Intent(action);
    intent.putExtra("com.rfduino.EXTRA_DATA", entryAdd);
    sendBroadcast(intent, "android.permission.BLUETOOTH");
    if (AppConstants.isDebugLogging) {
      Log.d(TAG, "Bluetooth :broadcastUpdate!" + action + entryAdd);
    }
  }

  private void broadcastData(String action, byte[] data, String address)
  {
    // The length check keeps the read of index 2 in range; matching frames reach the listener on
    // the calling thread.
    if ((data.length > 2) && (data[1] == (byte)0x55) && (data[2] == (byte)0xAA)) {
      if (AppConstants.isPolling) {}
      this.listener.onDataReceived(address, data);
    }
    else {
      Intent intent = new Intent(action);
      intent.putExtra("com.rfduino.Address_DATA", address);
      intent.putExtra("com.rfduino.EXTRA_DATA", data);
      sendBroadcast(intent, "android.permission.BLUETOOTH");
    }
  }

  private final IBinder binder = new LocalBinder();

  /**
   * Filter for the three actions this service broadcasts.
   */
  public static IntentFilter buildIntentFilter()
  {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.rfduino.ACTION_CONNECTED");
    intentFilter.addAction("com.rfduino.ACTION_DISCONNECTED");
    intentFilter.addAction("com.rfduino.ACTION_DATA_AVAILABLE");
    return intentFilter;
  }
    
  /**
   * Invokes a method named refresh on the gatt by reflection and returns its result; a null gatt
   * or any reflection failure gives false.
   */
  final boolean refreshGattCache(BluetoothGatt gatt) 
    {
        if (gatt == null) {
          return false;
        }
        boolean refreshState = false;
        try {
          Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
          if (localMethod != null) {
            refreshState = ((Boolean)localMethod.invoke(gatt, new Object[0])).booleanValue();
          }
        }
        catch (Exception localException) {
          Log.e(TAG, "An exception occured while refreshing device");
        }
        return refreshState;
    }
    
  /**
   * Closes and removes only the first gattList entry with this address, and clears
   * connectingAddress; it does nothing when the adapter is not set up or the list is empty.
   */
  void clearGatt(String strAdd)
  {
    if ((this.bluetoothAdapter != null) && (this.gattList.size() != 0)) {
        int gattListSize = this.gattList.size();
        for (int i = 0; i < gattListSize; i++)
        {
          BluetoothGatt mDeviceLe = (BluetoothGatt)this.gattList.get(i);
          if ((mDeviceLe != null) && (strAdd.equals(mDeviceLe.getDevice().getAddress())))
          {
            if (AppConstants.isDebugLogging) {
              Log.w(TAG, "Bluetooth : clear disconnect () " + strAdd);
            }
            mDeviceLe.close();
            try
            {
              // Returning right after remove(i) keeps the loop from reading past the shortened
              // list.
              this.gattList.remove(i);
            } catch (Exception em) {
              em.printStackTrace();
            }
            this.connectingAddress = "";
            return;
          }

        }

    }
    else if (AppConstants.isDebugLogging) {
      Log.w(TAG, "Bluetooth :clear disconnect () BluetoothAdapter not initialized" + strAdd);
    }
  }

  /**
   * Strips colons from both addresses before comparing, so an address with or without colons
   * matches; null when no listed gatt has it.
   */
  public BluetoothDevice findDevice(String strAdd)
  {
    BluetoothDevice mDevice = null;
    int countList = this.gattList.size();
    for (int i = 0; i < countList; i++) {
      BluetoothGatt mTempGatt = (BluetoothGatt)this.gattList.get(i);
      String strAddTemp = mTempGatt.getDevice().getAddress().replace(":", "");
      strAdd = strAdd.replace(":", "");
      if (strAddTemp.equals(strAdd)) {
        mDevice = mTempGatt.getDevice();
        return mDevice;
      }
    }
    return mDevice;
  }
    
  /**
   * Exact string match against the listed gatts, null when none; the callbacks use it as the
   * "discovery done" test and connect uses it to find a gatt to replace.
   */
  BluetoothGatt getGattByAddress(String strAdd)
  {
    BluetoothGatt bluetoothGatt_temp = null;
    int countList = this.gattList.size();
    if (AppConstants.isDebugLogging) {
      Log.i(TAG, "Bluetooth :GetGattByList nSize  :" + countList);
    }
    for (int i = 0; i < countList; i++) {
      BluetoothGatt mTempGatt = (BluetoothGatt)this.gattList.get(i);
      String strAddTemp = mTempGatt.getDevice().getAddress();
      if (AppConstants.isDebugLogging) {
        Log.i(TAG, "Bluetooth :onConnectionStateChange BluetoothGattTemp add :" + strAddTemp);
        Log.i(TAG, "Bluetooth :onConnectionStateChange address  :" + strAdd);
      }
      if(strAddTemp.equals(strAdd)){
          if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :onConnectionStateChange GetGattByList is same  :" + strAdd);
          }
          return mTempGatt;

      }
    }
    return bluetoothGatt_temp;
  }

  /**
   * Releases and interrupts any DisconnectWaiter so that its wait ends, cancels the timeout, then
   * closes every listed gatt and empties the list; onUnbind calls it.
   */
  public void close2()
  {
    if (AppConstants.isDebugLogging) {
      Log.d(TAG, "Bluetooth :close()!");
    }
    if ((this.thread != null) && (this.thread.isAlive()))
    {
        this.disconnectSemaphore.release();
        this.handler.removeCallbacks(this.timeoutTask);
        this.thread.interrupt();
        this.thread = null;
    }
    int countList = this.gattList.size();
    for (int i = 0; i < countList; i++) {
      BluetoothGatt mTempGatt = (BluetoothGatt)this.gattList.get(i);
      if (mTempGatt != null) {
          mTempGatt.close();
      }
    }
    this.gattList.clear();
  }

  /**
   * synchronized serialises callers. No adapter or a null address gives false; a running attempt
   * gives true at once without starting another.
   */
  public synchronized boolean connect(String address, boolean directConnect)
  {
    if (AppConstants.isDebugLogging) {
      Log.i(TAG, "Bluetooth :connect CP1");
    }

    if ((this.bluetoothAdapter == null) || (address == null))
    {
      Log.w(TAG, "Bluetooth : BluetoothAdapter not initialized or unspecified address.");
      return false;
    }
    
    // Returns true here, the same value as a newly started attempt.
    if (this.connecting)
    {
      Log.w(TAG, "Bluetooth : bIsConnecting return");
      return this.connecting;
    }

    if (AppConstants.isDebugLogging) {
      Log.i(TAG, "Bluetooth :connect CP2");
    }
    
    this.connecting = true;
    this.gatt = null;

    // A listed gatt for this address is closed and removed from gattList before a new one is
    // opened.
    this.gatt = this.getGattByAddress(address);
      
    BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);

    if ((this.gatt != null) && (device != null))
    {
        if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :Trying to use an existing mBluetoothGatt for connection.");
        }
        this.gatt.close();
        this.gatt.disconnect();
        this.gattList.remove(this.gatt);
        this.gatt = null;
    }

    // The second argument of connectGatt is autoConnect, so directConnect true lets the stack
    // connect whenever the device becomes available.
    this.gatt = device.connectGatt(this, directConnect, this.gattCallback);
    // Clears cached services on the new gatt before its first discovery.
    this.refreshGattCache(this.gatt);
    BluetoothGatt bluetoothGatt_temp = this.gatt;
    
    Log.i(TAG, "Bluetooth :Trying to create a new connection." + address);
    if (bluetoothGatt_temp == null) {
      Log.i(TAG, "Bluetooth :Trying to create a new connection.fail");
      this.connecting = false;
      return false;
    }

    try
    {
      // Its boolean is the result; on success connecting stays true until a callback clears it.
      return bluetoothGatt_temp.connect(); } catch (Exception e) {
        e.printStackTrace();
        Logger.error( "Bluetooth :connect Exception " + e.toString());
        this.connecting = false;
    }
    return false;
  }

  public IBinder onBind(Intent paramIntent)
  {
    // Hands out the LocalBinder, through which bound callers reach this instance.
    return this.binder;
  }

  public boolean onUnbind(Intent paramIntent)
  {
    if (AppConstants.isDebugLogging) {
      Log.i(TAG, "Bluetooth :onUnbind");
    }
    // Unbinding closes every gatt and stops any waiter thread.
    close2();
    return super.onUnbind(paramIntent);
  }
    
  /**
   * Disconnect without a waiter thread; false when nothing is listed for the address.
   */
  public boolean disconnectDevice(String address)
  {
    return disconnectAndReconnect(address, false);
  }
    
  /**
   * Disconnects the first listed gatt with this address and returns true; the entry stays in
   * gattList until the disconnect callback or a cleanup task removes it. No adapter or an empty
   * list broadcasts ACTION_DISCONNECTED and returns false, and no match returns false with no
   * broadcast.
   */
  public boolean disconnectAndReconnect(String address, boolean reconnectOnTimeout)
  {
    if ((bluetoothAdapter == null) || (this.gattList.size() == 0)) {
      if (AppConstants.isDebugLogging) {
        Log.w(TAG, "Bluetooth :service disconnect () BluetoothAdapter not initialized" + address + ";mlistBluetoothGatt.size()=" + this.gattList.size());
      }
      broadcastAddress("com.rfduino.ACTION_DISCONNECTED", address);
      return false;
    }
    
    for (int i = 0; i < this.gattList.size(); i++) {
      if ((gattList.get(i) != null) && (address.equals(((BluetoothGatt)gattList.get(i)).getDevice().getAddress()))) {
        if (AppConstants.isDebugLogging) {
          Log.w(TAG, "Bluetooth :service disconnect () " + address);
        }
          
        this.connecting = false;
        if (AppConstants.isDebugLogging) {
          Log.i(TAG, "Bluetooth :bIsConnecting:cp7 " + this.connecting);
        }
          
        // Each disconnect gets a fresh zero-permit semaphore, and the old one is kept so that a
        // running waiter can still be released.
        Semaphore previousSemaphore = this.disconnectSemaphore;
        this.disconnectSemaphore = new Semaphore(0);
        // Gatt calls are made on the main thread; from any other thread the disconnect is posted
        // as a DisconnectTask.
        if(Looper.myLooper() == Looper.getMainLooper()){
            ((BluetoothGatt)gattList.get(i)).disconnect();        
        }
        else{
            this.handler.post(new DisconnectTask(this,(BluetoothGatt)gattList.get(i)));
        }
        if (AppConstants.isDebugLogging) {
          Log.w(TAG, "Bluetooth :service disconnect () done");
        }
        // True replaces any running waiter, schedules timeoutTask for 3000 ms and starts a
        // DisconnectWaiter that finishes the cleanup once the semaphore is released.
        if(reconnectOnTimeout == true){
            if ((this.thread != null) && (this.thread.isAlive())) {
              // Releasing the old semaphore and interrupting the thread lets the previous waiter
              // leave acquire; it then carries on with its own cleanup.
              previousSemaphore.release();
              this.handler.removeCallbacks(this.timeoutTask);
              this.thread.interrupt();
              this.thread = null;
            }
            
            this.handler.postDelayed(this.timeoutTask, 3000);
            
            this.thread = new Thread(new DisconnectWaiter(this, address));
            this.thread.start();
        }
        return true;
      }
    }
    if (AppConstants.isDebugLogging) {
      Log.w(TAG, "Bluetooth :service disconnect () fail" + address);
    }
    return false;
  }   
  /**
   * Tears down the gatt from the latest connect when its address equals strAdd, covering attempts
   * that failed before reaching gattList. Past the null checks, connecting is cleared whether or
   * not the address matches.
   */
  public void disconnectConnecting(String strAdd) 
  {
    if ((this.bluetoothAdapter == null) || (this.gatt == null))
    {
        Log.w(TAG, "Bluetooth : disconnectWitchConnecting  return.");
        return;
    }
    this.connecting = false;
    
    if (AppConstants.isDebugLogging) {
      Log.i(TAG, "Bluetooth :bIsConnecting:cp8 " + this.connecting + ";strAdd=" + strAdd);
    }
    if (strAdd.equals(this.gatt.getDevice().getAddress()))
    {
        this.gatt.close();
        this.gatt.disconnect();
        this.connectingAddress = "";
        this.refreshGattCache(this.gatt);        
        this.gatt = null;
    }
  }

  /**
   * Must succeed before connect or any disconnect does work, since those return early while
   * bluetoothAdapter is null; the manager is fetched once, and the adapter is read again on each
   * call.
   */
  public boolean initialize()
  {
    if (this.bluetoothManager == null)
    {
      this.bluetoothManager = ((BluetoothManager)  getSystemService(Context.BLUETOOTH_SERVICE));
      if (this.bluetoothManager == null) {
        Log.e(TAG, "Bluetooth :Unable to initialize BluetoothManager.");
        return false;
      }
    }

    this.bluetoothAdapter = this.bluetoothManager.getAdapter();
    if (this.bluetoothAdapter == null) {
      Log.e(TAG, "Bluetooth :Unable to obtain a BluetoothAdapter.");
      return false;
    }

    return true;
  }

  /**
   * Calls sendData up to retryCount times and returns true on the first success; it returns false
   * when all attempts fail or when retryCount is zero or less.
   */
  public boolean sendWithRetry(BluetoothDevice device, byte[] data)
  {
    boolean writeBo = false;

    for (int i = 0; i < this.retryCount; i++)
    {
      writeBo = sendData(device, data);
      if (writeBo) {
        return writeBo;
      }
    }
    return writeBo;
  }

  /**
   * The device must be in gattList, meaning discovery finished, or this returns false. Uses this
   * device's own service for the write.
   */
  public boolean sendData(BluetoothDevice device, byte[] data)
  {
    boolean writeCharacteristic = false;
    BluetoothGatt bluetoothGattT = null;

    int i = 0;
    int nRtn = -1;
    int countList = this.gattList.size();

    for (i = 0; i < countList; i++)
    {
      BluetoothGatt mTempGatt = (BluetoothGatt)this.gattList.get(i);
      // Matched by exact address; a device that has not finished discovery is not in gattList.
      if ((mTempGatt != null) && (device.getAddress().equals(mTempGatt.getDevice().getAddress())))
      {
        bluetoothGattT = mTempGatt;
        nRtn = i;
        break;
      }

    }

    if (nRtn == -1)
    {
      Log.w(TAG, "Bluetooth : BluetoothGatt not initialized");
      return writeCharacteristic;
    }

    BluetoothGattService sendService = bluetoothGattT.getService(serviceUuid);
    BluetoothGattCharacteristic localBluetoothGattCharacteristic = sendService.getCharacteristic(writeUuid);
    if (localBluetoothGattCharacteristic == null)
    {
      Log.w(TAG, "Bluetooth :Send characteristic not found");
      return writeCharacteristic;
    }
    // Quick commands are sent from several threads at once: each writes the value it set.
    synchronized (localBluetoothGattCharacteristic)
    {
      localBluetoothGattCharacteristic.setValue(data);

      // Write type 1 is WRITE_TYPE_NO_RESPONSE, so true only means the write was started, not that
      // the device acknowledged it.
      localBluetoothGattCharacteristic.setWriteType(1);

      if (AppConstants.isDebugLogging) {
        Log.w(TAG, "Bluetooth :Send characteristic mlistBluetoothGatt address:" + device.getAddress());
      }

      writeCharacteristic = bluetoothGattT.writeCharacteristic(localBluetoothGattCharacteristic);
    }

    return writeCharacteristic;
  }

  /**
   * Replaces the single listener; only one is kept.
   */
  public void setDataListener(DataListener paramOnDataChangeListener)
  {
    this.listener = paramOnDataChangeListener;
  }

  /**
   * One background looper shared by all instances, used to handle read results.
   */
  public static abstract class AsyncReadHandler
  {
    /**
     * Priority 19 is the lowest Android thread priority.
     */
    private final static HandlerThread readThread = new HandlerThread("oha_bt_AsyncHandlerRead", 19);
    /**
     * Static initialisers run in order, so the thread starts before readHandler asks for its
     * looper; getLooper returns null for a thread that has not started.
     */
    static
    {
      readThread.start();
    }
    private final static Handler readHandler = new Handler(readThread.getLooper());
    public static void post(Runnable runnable) 
    {
      readHandler.post(runnable);
    }
  }

  /**
   * Returned from onBind so that callers in this package can reach the service instance through
   * getService.
   */
  public class LocalBinder extends Binder
  {
    public LocalBinder()
    {
    }

    OhaBluetoothService getService() {
      return OhaBluetoothService.this;
    }
  }

  /**
   * Receives framed data: on the callback thread for notifications and on the read thread for read
   * results.
   */
  public static abstract interface DataListener
  {
    public abstract void onDataReceived(String address, byte[] data);
  }
    
  /**
   * Base runnable that carries a gatt, an address or both for posted tasks; it is an inner class,
   * so subclasses in other files pass an enclosing service with service.super(...).
   */
  abstract class GattTask implements Runnable
  {
    String address;
    public BluetoothGatt gatt;
    public GattTask() 
    {
        this.gatt = null;
    }
    public GattTask(String paramAdd) 
    {
        this.gatt = null;
        this.address = paramAdd;
    }
    public GattTask(BluetoothGatt Paramgatt) 
    {
        this.gatt = Paramgatt;
    }
    public GattTask(BluetoothGatt Paramgatt,String paramAdd) 
    {
        this.address = paramAdd;
        this.gatt = Paramgatt;
    }
  }
  /**
   * Carries a characteristic and its device address to a task that runs later on another thread.
   */
  abstract class CharacteristicTask implements Runnable
  {
    String address;    
    BluetoothGattCharacteristic characteristic;
    public CharacteristicTask(BluetoothGattCharacteristic chara,String address) 
    {
        this.characteristic = chara;
        this.address = address;
    }
  }
}
