/*
 * Scans for Bluetooth LE devices, connects to several through a bound OhaBluetoothService and runs
 * a hex-string request/reply protocol with them. Scan results pass through upsertDevice into
 * devices and the DeviceCallback, and VisibilityThread drops entries unseen for 12 seconds.
 * Connect threads post service.connect to handler and block on connectSemaphore, which updateUi
 * releases on every state change except connecting. Commands go through cmdQueue and are sent by
 * pool tasks, SendValueTask or CmdListTask; handleReceivedData matches replies to sentValue and
 * expectedValue, fills receiveBuffer and releases the waiting semaphore. Most methods use handler
 * without checking it, so startScan or a caller must set it first.
 */
package com.syvimex.oha_api.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import app.config.AppPrefs;
import app.config.HexUtil;
import app.config.ScanLogUtil;
import app.bluetooth.control.StringRes;
import app.bratalia.core.AppConstants;
import app.datalog.AppUtils;
import app.datalog.BaseTask;
import app.datalog.Logger;
import usb.host.ReceivedChunk;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public abstract class BluetoothMultiCtrlBase implements BluetoothAdapter.LeScanCallback {
    /**
     * Command strings in hex. handleReceivedData tells replies apart by testing sentValue against
     * these, some by equality as full commands and some with indexOf(...) == 0 as prefixes, so
     * changing one changes which branch a reply takes.
     */
    static String CMD_READ_URL_PREFIX = "01030000";
    static String CMD_READ_UUID = "0104000000000000";
    static String CMD_READ_UUID_PREFIX = "010400";
    static String CMD_READ_MODEL = "0106000000000000";
    static String CMD_READ_MODEL_PREFIX = "01060000";
    static String CMD_STATUS_ACK = "1920000000000000";
    static String CMD_STATUS_PREFIX = "19200000";
    static String CMD_1905 = "1905";
    static String CMD_190B = "190b";
    /**
     * A reply whose hex starts with this is never taken as the echo of the sent command; it is
     * parsed for a battery reading instead and ends the pending get wait.
     */
    static String CMD_8190C = "08190C";
    static String CMD_190D = "190d";
    static String CMD_190E04_SPEED = "190e";
    /**
     * Text markers searched for in the UTF-8 form of each reply: the first makes the sending
     * device disconnect, and from the second onward the rest of the text goes to onButtonCommand.
     */
    static String DEV_PBOFF = "DEV:PBOff";
    static String DEV_BTNASCIIONLY = "DEV:BTN";
    static String CMD_190C_POWERSTATE = "190C";
    static String CMD_1907 = "1907";
    static String CMD_1901 = "1901000000000000";
    static String CMD_1902 = "1902000000000000";
    static String CMD_1908 = "1908000000000000";
    static String CMD_HEAD_55AA = "55AA";
    /**
     * Pause in BatteryScanTask after each device it polls: 3 * 60 * 1000 = 180000 ms.
     */
    private static int SCAN_BATTERY_INTERVAL = 3 * 60 * 1000;// 3 minutes
    /**
     * Sleep between checks while CmdListTask waits for a service, a current device and a listed
     * device.
     */
    private static int CMD_LIST_POLL_MS = 20;
    /**
     * Static, so shared by every instance. The queued path of sendValue, SendValueTask, the
     * battery poll and the send start in getFeature take it against each other; the direct path of
     * sendValue and CmdListTask do not take it.
     */
    public static Object SEND_LOCK = new Object();
    public static Object CONNECT_LOCK = new Object();
    /**
     * Command, or the current 32-character packet, last handed to the service; every reply is
     * judged against it, and a reply that arrives while it is null or empty is dropped.
     */
    String sentValue;
    Context context;
    /**
     * Connection state as updateUi reads it: 1 Bluetooth off, 2 disconnected, 3 connecting, 4
     * connected. advanceState only raises it, downgradeState only lowers it, and setState writes
     * it directly.
     */
    int state;
    /**
     * Set by startScanning and cleared by scanModeReceiver when the adapter scan mode is
     * SCAN_MODE_NONE; together with scanEnabled it decides whether the connect toasts show.
     */
    boolean scanStarted;
    boolean scanModeNotDefault;
    BluetoothDevice currentDevice;
    OhaBluetoothService service;
    DeviceHolder retryDevice;
    Thread batteryThread;
    Thread cmdListThread;
    Thread sendThread;
    Thread connectThread;
    /**
     * Full command compared with sentValue to recognise the URL read; replies to it end after 128
     * buffered characters or a NUL and go to setDeviceInfo.
     */
    String readUrlCommand = "0103000000000000";
    public Handler handler = null;
    boolean connected = false;
    /**
     * At -1000 every real RSSI passes, so every scan result reaches upsertDevice.
     */
    int rssiThreshold = -1000;
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothLeScanner leScanner = null;
    DeviceCallback callback = null;
    /**
     * DeviceHolder entries in a raw list, read from the scan, handler, battery, command and
     * visibility threads; upsertDevice adds and VisibilityThread removes while holding this
     * object's monitor.
     */
    public List devices = new ArrayList<>();
    /**
     * CommandHolder entries in send order; additions, removals and the head fetch in CmdListTask
     * lock on the list itself.
     */
    public ArrayList cmdQueue = new ArrayList<>();
    /**
     * DeviceHolder entries waiting for startConnectLoop, which always works on the head.
     */
    public ArrayList connectQueue = new ArrayList<>();
    /**
     * When set, replies to the three read commands are stored and compared in a loop test that
     * ends after testCount results.
     */
    boolean readUrlTest = false;
    int testCount = 5000;
    String urlResult = "";
    String uuidResult = "";
    String modelResult = "";
    String TAG = "BluetoothMultiCtrlBase";
    Thread scanThread = null;
    public Object deviceLock = new Object();
    /**
     * Every semaphore starts with no permits, so acquire blocks until a reply path or a timeout
     * runnable releases one. Callers replace several of them with a fresh instance before each
     * wait, so a permit left over from an earlier exchange cannot end the new wait early.
     */
    Semaphore getSemaphore = new Semaphore(0);
    Semaphore sendSemaphore = new Semaphore(0);
    Semaphore setFeatureSemaphore = new Semaphore(0);
    Semaphore getFeatureSemaphore = new Semaphore(0);
    Semaphore syncSemaphore = new Semaphore(0);
    Semaphore setDataSemaphore = new Semaphore(0);
    Semaphore connectSemaphore = new Semaphore(0);
    /**
     * Hex of the feature request in flight, set by setFeature and getFeature and cleared after
     * their wait; handleReceivedData uses it to tell packets of that request from other traffic.
     */
    String expectedValue = "";
    public boolean bluetoothEnabled = false;
    /**
     * Loop flag for VisibilityThread and condition for re-arming scanTimeout; stopScan clears it
     * and startScanning sets it once a scan starts.
     */
    boolean scanRunning = true;
    /**
     * Created on first use by setFeature or getFeature; getData and getFeature synchronize on
     * featureLock while reading the reply.
     */
    Object featureLock = null, cmdLock = null;
    /**
     * Text built from non-echo replies, as hex or ASCII depending on the sent command; many
     * branches of handleReceivedData test its length to decide when a reply is complete, and clear
     * it afterwards.
     */
    String receiveBuffer = "";
    int readCount = 0;
    String lastResult = "";
    /**
     * Echoed packets minus their first byte, joined as hex; setFeature compares it with what it
     * sent.
     */
    String featureValue = "";
    /**
     * Reply text of the last completed read, copied from receiveBuffer when handleReceivedData
     * decides the read has ended.
     */
    public String featureReadResult = "";
    String unmatchedData = "";
    /**
     * True while SendValueTask waits for a packet reply; it stops handleReceivedData from taking
     * its early return.
     */
    boolean sendingMulti = false;
    String asciiBuffer = "";
    /**
     * Raw arrays of non-echo reply packets, cleared before each feature exchange and joined by
     * joinReceiveData.
     */
    List receiveChunks = new ArrayList<>();
    ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Ends one connect try: releasing connectSemaphore lets a waiting connect loop go on to its
     * next attempt when no state change arrived within connectTimeoutMs.
     */
    Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectSemaphore != null) {
                connectSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth :RW mohaBtConnectSemaphore.release(); timeout");
            }
        }
    };
    /**
     * Each scan result pushes this 800 ms away, so it fires only after 800 ms without results; it
     * then re-arms itself every 8 s while scanRunning and restarts the scan in balanced mode.
     * While scanStopRequested is set it returns without doing either.
     */
    Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            if (scanStopRequested)
                return;
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, "Bluetooth :FindBluetoothDevice _timeOutSceanReset;");
            if (scanRunning)
                handler.postDelayed(scanTimeout, 8000);
            startScanning(true);
        }
    };
    /**
     * Releases setFeature's wait 3 s after the send starts if nothing else has.
     */
    Runnable setFeatureTimeout = new Runnable() {
        @Override
        public void run() {
            if (setFeatureSemaphore != null) {
                setFeatureSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth :RW mohaSetFeatureSemaphore.release();.._timeOutRSetFeature");
            }
        }
    };
    /**
     * Releases getFeature's wait 2 s after it is armed, so a reply that never ends leaves
     * getFeature with whatever chunks arrived by then.
     */
    Runnable getFeatureTimeout = new Runnable() {
        @Override
        public void run() {
            if (getFeatureSemaphore != null) {
                getFeatureSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth :RW mohaGetFeatureSemaphore.release();.._timeOutRGetFeature");
            }
        }
    };
    Runnable setDataTimeout = new Runnable() {
        @Override
        public void run() {
            if (setDataSemaphore != null) {
                setDataSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth :RW mohaSetDataSemaphore.release();.._timeOutRSetData");
            }
        }
    };
    /**
     * Posted for 2 s around each battery poll; when it runs it wakes any thread waiting on this
     * runnable's own monitor.
     */
    Runnable batteryTimeout = new Runnable() {
        @Override
        public void run() {
            if (batteryTimeout != null) {
                synchronized (batteryTimeout) {
                    batteryTimeout.notifyAll();
                }
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth : _timeOutBatteryScan.notifyAll();.._timeOutBatteryScan");
            }
        }
    };
    /**
     * On STATE_ON fetches the LE scanner if missing and starts a low-latency scan, then again 1 s
     * later. On STATE_OFF lowers state to 1 (when it is at least 1), which through updateUi and
     * onConnectStatusChanged resets and detaches every listed device.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth : bluetoothStateReceiver...");
            int intExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (intExtra == BluetoothAdapter.STATE_ON) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth : bluetoothStateReceiver...STATE_ON");
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth : bluetoothStateReceiver...STATE_ON cp0");
                if (leScanner == null)
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                startScanning(false);
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startScanning(false);
                        }
                    }, 1000);
                }
            } else if (intExtra == BluetoothAdapter.STATE_OFF) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth : bluetoothStateReceiver...STATE_OFF");
                downgradeState(1, "");
            }
        }
    };
    /**
     * Records whether the adapter scan mode is anything other than SCAN_MODE_NONE and clears
     * scanStarted when it is none; updateUi with an empty address then refreshes the connection
     * status.
     */
    private final BroadcastReceiver scanModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth : scanModeReceiver...");
            scanModeNotDefault = bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_NONE;
            scanStarted = scanStarted & scanModeNotDefault;
            updateUi("");
        }
    };
    /**
     * Null until the first toggleConnect binds the service; unbindService resets it, so the next
     * toggleConnect binds again.
     */
    private ServiceConnection serviceConnection = null;

    /**
     * Receives the service broadcasts on receiverHandler's thread, as onStart registers it:
     * connect raises state to 4, disconnect lowers it to 2, and data goes to handleReceivedData as
     * an ordinary reply, not as interrupt data.
     */
    private final BroadcastReceiver deviceDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver. onReceive" + action);
            if ("com.rfduino.ACTION_CONNECTED".equals(action)) {
                String strAddress = intent.getStringExtra("com.rfduino.EXTRA_DATA");
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver...STATE_CONNECTED " + strAddress);
                // No shown state is above 4, so this always applies; updateUi then releases
                // connectSemaphore and onConnectStatusChanged marks the device connected.
                advanceState(4, strAddress);
            } else if ("com.rfduino.ACTION_DISCONNECTED".equals(action)) {
                String strAddress = intent.getStringExtra("com.rfduino.EXTRA_DATA");
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver...STATE_DISCONNECTED cp0 " + strAddress);
                // Applies only when state is 2 or higher, so a disconnect while Bluetooth is off
                // leaves state at 1.
                downgradeState(2, strAddress);
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver...STATE_DISCONNECTED done" + strAddress);
            } else if ("com.rfduino.ACTION_DATA_AVAILABLE".equals(action)) {
                String strAddress = intent.getStringExtra("com.rfduino.Address_DATA");
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :RW OhaBluetoothReceiver...EXTRA_DATA" + strAddress);
                onDataReceived(strAddress, intent.getByteArrayExtra("com.rfduino.EXTRA_DATA"));
            }
        }
    };
    boolean scanEnabled = false;
    private ScanCallback leScanCallback = null;
    /**
     * Loop flag for the thread of startConnectLoop; onBluetoothStop clears it.
     */
    boolean loopConnecting = false;
    /**
     * With autoReconnect set, upsertDevice disconnects a connected device that scan still sees
     * more than 8 s after it connected; with it cleared, toggleConnect stops scanning first.
     */
    boolean autoReconnect = true;
    /**
     * fastConnect gives a single try of 5000 ms and skips the second, direct connect phase in
     * connectDevice.
     */
    boolean fastConnect = false;
    /**
     * Per-try wait and try count for both connect loops; connectDevice resets them to 3000 ms and
     * 3 tries, or 5000 ms and 1 try.
     */
    int connectTimeoutMs = 10000;
    int connectRetryCount = 1;
    /**
     * Built once by showRetryDialog and reused; the connect paths dismiss it once a device
     * connects.
     */
    AlertDialog retryDialog = null;
    public Object batteryLock = new Object();
    /**
     * Honoured only while debug logging is on, in startBatteryScan, BatteryScanTask and
     * sendBatteryCmd.
     */
    boolean batteryScanDisabled = false;
    /**
     * When set, BatteryScanTask skips devices whose modelName lacks a fixed marker.
     */
    boolean brataliaOnly = false;
    BatteryScanTask batteryTask = null;
    boolean cmdListEnabled = true;
    CmdListTask cmdListTask = null;
    boolean cmdListRunning = false;
    /**
     * Heartbeat that CmdListTask refreshes on every poll; startCmdListThread replaces the thread
     * once it is 3 s old.
     */
    long lastCmdListTime = System.currentTimeMillis();
    /**
     * True between onStart and onBluetoothStop; onBluetoothStop unregisters the receivers and
     * stops most threads only while it is set.
     */
    boolean receiverRegistered = false;
    /**
     * Background looper for deviceDataReceiver; onStart starts it and builds receiverHandler on
     * it.
     */
    HandlerThread handlerThread = new HandlerThread("oha_bt");
    Looper looper = null;
    Handler receiverHandler = null;
    /**
     * True while a listed device is connected, as updateConnectStatus counts it; IntrDataTask
     * threads loop only while it holds.
     */
    public boolean anyConnected = false;
    Thread visibilityThread = null;
    boolean threadStopped = false;
    boolean scanStopRequested = false;
    /**
     * Fires 1000 ms after a queued send: drops every command already marked sent, from any device,
     * and releases the send wait.
     */
    Runnable sendTimeout = new Runnable() {
        @Override
        public void run() {
            if (sendSemaphore != null) {
                removeCommand(sentValue, "Timeout");
                sendSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.e(AppConstants.tensCommand, "Bluetooth :RW mohaSendSemaphore.release(); timeout");
            }
        }
    };
    /**
     * How often cmdListTimeout has extended the current wait; reset at each CmdListTask send and
     * when the wait is released.
     */
    int cmdListWaitCount = 0;
    /**
     * Posted 200 ms after each CmdListTask or SendValueTask send; with the 100 ms extensions, a
     * wait lasts at most 200 + 5 × 100 = 700 ms while data keeps arriving.
     */
    Runnable cmdListTimeout = new Runnable() {
        @Override
        public void run() {
            if (sendSemaphore != null) {
                // keep waiting while data is still arriving, at most 5 times
                if (receiveBuffer.length() > 0 && cmdListWaitCount < 5) {
                    Logger.error("Bluetooth : _timeOutRCmdList : reset wait count = " + cmdListWaitCount);
                    cmdListWaitCount++;
                    handler.postDelayed(cmdListTimeout, 100);
                    return;
                }
                cmdListWaitCount = 0;
                sendSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.e(AppConstants.tensCommand, "Bluetooth : sendValue CmdList mohaSendSemaphore.release(); _timeOutRCmdList timeout");
            }
        }
    };
    /**
     * Posted 300 ms out while a long read is still short of 48 characters: drops the partial text
     * and ends the get wait, and the send wait too while updating.
     */
    Runnable getTimeout = new Runnable() {
        @Override
        public void run() {
            if (getSemaphore != null) {
                receiveBuffer = "";
                if (AppConstants.isUpdating)
                    sendSemaphore.release();
                getSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.e(AppConstants.tensCommand, "Bluetooth :  mohaGetSemaphore.release(); _timeOutgetData timeout");
            }
        }
    };
    /**
     * Runs the queued-send tasks of sendValue; each task blocks its own pool thread on
     * sendSemaphore.
     */
    ExecutorService sendExecutor = Executors.newCachedThreadPool();
    int testOkCount = 0;
    int testFailCount = 0;
    String testFailLog = "";
    /**
     * Per-device threads keyed by parseAddressSuffix of the address; removing an entry is what
     * makes its IntrDataTask return.
     */
    private SparseArray threadPairs = new SparseArray<>();
    /**
     * ReceivedChunk entries that IntrDataTask threads drain and pass to onInterruptData.
     */
    private LinkedList intrDataQueue = new LinkedList<>();
    /**
     * Initial uuid of every DeviceHolder; upsertDevice sets uuid to empty to mark it unknown
     * again.
     */
    String defaultUuid = "0102030405060708";

    /**
     * Removes the entry before interrupting, so an IntrDataTask checking threadPairs already sees
     * it gone when the interrupt arrives.
     */
    private void stopDeviceThreads(int index) {
        try {
            ThreadPair threadPair = (ThreadPair) threadPairs.get(index);
            if (threadPair == null)
                return;
            threadPairs.remove(index);
            Thread dataThread = threadPair.dataThread;
            if (dataThread != null) {
                dataThread.interrupt();
            }
            Thread intrThread = threadPair.intrThread;
            if (intrThread != null) {
                intrThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes state unconditionally and schedules updateUi, which reads state when the post runs,
     * not at this moment.
     */
    private void setState(int newState, String address) {
        state = newState;
        updateUi(address);
    }

    /**
     * Keeps state from moving back: with state 4, advanceState(3, a) is ignored, while from 2 it
     * becomes 3.
     */
    private void advanceState(int newState, String address) {
        if (newState >= state)
            setState(newState, address);
    }

    private void removeDevice(BluetoothDevice bluetoothDevice) {
        callback.onDeviceRemoved(bluetoothDevice);
    }

    /**
     * Exact address comparison against each listed device; false on an empty list.
     */
    private boolean isDeviceListed(BluetoothDevice bluetoothDevice) {
        new DeviceHolder().device = bluetoothDevice;
        int size = devices.size();
        for (int i = 0; i < size; i++) {
            if (((DeviceHolder) devices.get(i)).device.getAddress().equals(bluetoothDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two hex digits per byte, high nibble first: "0A1F" gives {0x0A, 0x1F}. Expects an even
     * length; with an odd length the last charAt throws StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String hex) {
        int hexLength = hex.length();
        byte[] bytes = new byte[hexLength / 2];
        for (int i = 0; i < hexLength; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Passing null as the name makes upsertDevice take the name from BluetoothDevice.getName().
     */
    private synchronized DeviceHolder updateDevice(BluetoothDevice bluetoothDevice, int rssi) {
        return upsertDevice(bluetoothDevice, rssi, null);
    }

    /**
     * Synchronized on the instance, the monitor VisibilityThread also holds when it removes
     * entries. A fresh holder is built for every sighting; if the address is already listed, that
     * entry is updated and returned and the fresh holder is discarded, otherwise the fresh holder
     * is appended.
     */
    private synchronized DeviceHolder upsertDevice(BluetoothDevice bluetoothDevice, int rssi, String deviceName) {
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :UpdateDeviceList : " + bluetoothDevice.getAddress());
        DeviceHolder result = new DeviceHolder();
        if (deviceName != null) {
            result.name = deviceName;
        } else {
            result.name = bluetoothDevice.getName();
        }
        result.device = bluetoothDevice;
        result.lastSeenTime = System.currentTimeMillis();
        result.rssi = rssi;
        // Reported before the list lookup, so the callback hears of known devices too, with
        // added=false.
        notifyDeviceChanged(result);
        int size = devices.size();
        for (int i = 0; i < size; i++) {
            DeviceHolder bluetoothDeviceHolder = ((DeviceHolder) devices.get(i));
            if (bluetoothDeviceHolder.device.getAddress().equals(bluetoothDevice.getAddress())) {
                bluetoothDeviceHolder.lastSeenTime = System.currentTimeMillis();
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :CheckVisibility " + result.device.getAddress() + ";CP0=" + result.lastSeenTime);
                // The stored RSSI changes only on a difference of more than 3: from -60, a reading
                // of -63 is ignored, while -64 is stored and triggers onListChanged.
                if (bluetoothDeviceHolder.rssi != rssi) {
                    if (Math.abs(rssi - bluetoothDeviceHolder.rssi) > 3) {
                        bluetoothDeviceHolder.rssi = rssi;
                        callback.onListChanged();
                    }
                }
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :UpdateDeviceList already find: " + bluetoothDevice.getAddress() + ":"
                            + ((DeviceHolder) devices.get(i)).lastSeenTime);
                if (autoReconnect) {
                    // lastSeenTime was just set to now, so this measures time since connecting:
                    // every sighting of a connected device more than 8000 ms after connectTime
                    // disconnects it.
                    if (bluetoothDeviceHolder.connected && Math.abs(bluetoothDeviceHolder.lastSeenTime - bluetoothDeviceHolder.connectTime) > 8000) {
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth : DisConnectBluetooth...UpdateDeviceList() ");
                        callback.onListChanged();
                        disconnectDevice(bluetoothDeviceHolder);
                    } else {
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :UpdateDeviceList already find bIsPowerOn cp0: " + deviceName + ";" + System.currentTimeMillis()
                                    + ";" + Math.abs(bluetoothDeviceHolder.lastSeenTime - bluetoothDeviceHolder.connectTime)
                                    + ";" + bluetoothDeviceHolder.lastSeenTime + ";" + bluetoothDeviceHolder.connectTime
                                    + ";" + (Math.abs(bluetoothDeviceHolder.lastSeenTime - bluetoothDeviceHolder.connectTime) > 1000));
                        // A device not connected, seen with a non-null name more than 1 s after
                        // connectTime, gets its uuid emptied and the list refreshed; a device
                        // never connected has connectTime 0 and always passes the time test.
                        if (!bluetoothDeviceHolder.connected && deviceName != null && Math.abs(bluetoothDeviceHolder.lastSeenTime - bluetoothDeviceHolder.connectTime) > 1000) {
                            if (AppConstants.isDebugLogging)
                                Log.i(TAG, "Bluetooth :UpdateDeviceList already find bIsPowerOn: " + rssi
                                        + ";" + bluetoothDevice.getAddress() + ":" + ((DeviceHolder) devices.get(i)).lastSeenTime);
                            bluetoothDeviceHolder.uuid = "";
                            callback.onListChanged();
                        }
                    }
                }
                return bluetoothDeviceHolder;
            }
        }
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :UpdateDeviceList add " + result.lastSeenTime);
        // Only new addresses get here; the holder is reported a second time, now with added=true.
        devices.add(result);
        callback.onListChanged();
        notifyDeviceAdded(result, true);
        return result;
    }

    /**
     * Posts to handler and reads state inside the post, so several quick changes may each act on
     * the latest state. Every state except 3 releases connectSemaphore, which is how the connect
     * loops wake up on a result; state 3 only toasts.
     */
    private void updateUi(final String strAddress) {
        if (handler == null)
            return;
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :updateUi  state" + state);
        handler.post(new MessageRunnable(strAddress) {
            @Override
            public void run() {
                String address = text;
                int currentState = state;
                connected = currentState > 1;
                String connectStatus;
                if (currentState == 3) {
                    connectStatus = "Connecting...";
                    if (scanStarted && scanEnabled)
                        Toast.makeText(context, "Bluetooth " + "Connecting...", Toast.LENGTH_SHORT).show();
                } else if (currentState == 4) {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth : Connect...mohaBtConnectSemaphore release  STATE_CONNECTED");
                    connectSemaphore.release();
                    // With an empty address findDeviceByAddress returns the first listed device,
                    // since indexOf("") is 0.
                    DeviceHolder bluetoothDeviceHolder = findDeviceByAddress(address);
                    if (bluetoothDeviceHolder != null)
                        connectStatus = bluetoothDeviceHolder.name + " Connected";
                    else
                        connectStatus = "Connected";
                    onConnectStatusChanged(address, true);
                    if (scanStarted && scanEnabled && !connectStatus.equals("")) {
                        Toast.makeText(context, "Bluetooth " + connectStatus, Toast.LENGTH_SHORT).show();
                    }
                } else if (currentState == 1) {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth : Connect...mohaBtConnectSemaphore release  STATE_BLUETOOTH_OFF");
                    connectSemaphore.release();
                    onConnectStatusChanged(address, false);
                    connectStatus = "STATE_BLUETOOTH_OFF";
                } else if (currentState == 2) {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth : Connect... mohaBtConnectSemaphore release  STATE_DISCONNECTED");
                    connectSemaphore.release();
                    onConnectStatusChanged(address, false);
                    connectStatus = "disconnect";
                } else {
                    connectSemaphore.release();
                    onConnectStatusChanged(address, false);
                    connectStatus = "Disconnected";
                }
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :update connect status " + connectStatus);
            }
        });
    }

    /**
     * Stores a reply text such as the battery reading as lastReceived and sets uuidKnown; the list
     * is refreshed only when the text changed, or when no entry has the address.
     */
    private void updateDeviceValue(String strAddress, String newValue) {
        int deviceCount = devices.size();
        for (int i = 0; i < deviceCount; i++) {
            if (((DeviceHolder) devices.get(i)).device.getAddress().equals(strAddress)) {
                ((DeviceHolder) devices.get(i)).lastSeenTime = System.currentTimeMillis();
                if (!((DeviceHolder) devices.get(i)).lastReceived.equals(newValue)) {
                    ((DeviceHolder) devices.get(i)).lastReceived = newValue;
                    ((DeviceHolder) devices.get(i)).uuidKnown = true;
                    callback.onListChanged();
                }
                return;
            }
        }
        callback.onListChanged();
    }

    /**
     * Mirror of advanceState: from state 4, downgradeState(2, a) applies; from 1 it is ignored, so
     * a disconnect cannot lift state out of Bluetooth off.
     */
    private void downgradeState(int attemptedState, String address) {
        if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :downgradeState  newState" + attemptedState);
            Log.i(TAG, "Bluetooth :downgradeState  state" + state);
        }
        if (attemptedState <= state)
            setState(attemptedState, address);
    }

    private void notifyDeviceChanged(DeviceHolder bluetoothDeviceHolder) {
        callback.onDeviceUpdate(bluetoothDeviceHolder, false);
    }

    /**
     * Gives queued commands up to 40 × 10 = 400 ms to drain, then interrupts any earlier send
     * thread and starts SendValueTask on a new one. That task takes SEND_LOCK, so when getFeature
     * calls this while holding the lock, sending begins only after getFeature leaves its block.
     */
    private void startSendThread(final BluetoothDevice dev, final String value) {
        int nWaitCount = 0;
        while (cmdQueue.size() > 0 && nWaitCount < 40) {
            try {
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : SentValue nWaitCount= " + nWaitCount));
                nWaitCount += 1;
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendThread != null && sendThread.isAlive()) {
            sendThread.interrupt();
        }
        try {
            sendThread = new Thread(new SendValueTask(dev, value));
            sendThread.start();
        } catch (Exception e) {
            System.out.println("Exception from main");
        }
    }

    private void notifyDeviceAdded(DeviceHolder bluetoothDeviceHolder, boolean bIsConnected) {
        callback.onDeviceUpdate(bluetoothDeviceHolder, bIsConnected);
    }

    /**
     * Clears the task flag and interrupts, so the loop ends at its next check or out of a sleep.
     */
    private void stopBatteryScan() {
        if (batteryThread != null && batteryThread.isAlive()) {
            batteryTask.running = false;
            batteryThread.interrupt();
        }
    }

    /**
     * Synchronized on the instance. Waits up to 50 × 10 = 500 ms for the queue to drain, clears
     * reply state, sends featureData as hex through SendValueTask and blocks until SendValueTask
     * finishes its packets or 3 s pass. Returns 0 when the echoed text, minus its last two
     * characters, equals the sent hex ignoring case; otherwise -1, also when no device matches
     * addressSuffix.
     */
    public synchronized int setFeature(final int addressSuffix, byte[] featureData) {
        int nWaitCount = 0;
        while (cmdQueue.size() > 0 && nWaitCount < 50) {
            try {
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : setFeature nWaitCount= " + nWaitCount));
                nWaitCount += 1;
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("Bluetooth : setFeature nWaitCount=" + nWaitCount + ";Exception=" + e.toString());
            }
        }
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : setFeature CP0"));
        receiveBuffer = "";
        receiveChunks.clear();
        featureValue = "";
        DeviceHolder bluetoothDeviceHolderTemp = findDeviceById(addressSuffix);
        if (bluetoothDeviceHolderTemp == null) {
            Logger.error("Bluetooth :setFeature device is null");
            return -1;
        }
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : setFeature CP1"));
        // A fresh semaphore and timer are set before sending, so neither a stale permit nor an
        // older timeout can end this wait.
        setFeatureSemaphore = new Semaphore(0);
        if (featureLock == null)
            featureLock = new Object();
        handler.removeCallbacks(setFeatureTimeout);
        handler.postDelayed(setFeatureTimeout, 3000);
        if (AppConstants.isDebugLogging) {
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : setFeature Begin:") + HexUtil.bytesToHex(featureData));
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : setFeature bytesToAsciiMaybe 1:") + HexUtil.bytesToAscii(featureData));
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : setFeature bytesToAsciiMaybe 2:") + HexUtil.bytesToText(featureData));
        }
        // While the wait lasts, expectedValue lets handleReceivedData recognise packets that
        // belong to this request.
        expectedValue = HexUtil.bytesToHex(featureData);
        startSendThread(bluetoothDeviceHolderTemp.device, HexUtil.bytesToHex(featureData));
        try {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : setFeature wait:")
                        + (Looper.myLooper() == Looper.getMainLooper()));
            setFeatureSemaphore.acquire();
            expectedValue = "";
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : setFeature wait done"));
            handler.removeCallbacks(setFeatureTimeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        receiveBuffer.getBytes();
        joinReceiveData();
        if (AppConstants.isDebugLogging) {
            Log.i(AppConstants.tensCommand, "Bluetooth : setFeature : wait done 1:" + receiveBuffer);
            Log.i(AppConstants.tensCommand, "Bluetooth : setFeature : wait done 2:" + featureReadResult);
            try {
                Log.i(AppConstants.tensCommand, "Bluetooth : setFeature : wait done 3:" + featureValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // featureValue holds the echoes minus each leading byte; dropping the last two characters
        // removes the "00" that SendValueTask appends. Example: featureData {0x12, 0x34} is sent
        // as "123400"; an echo "03123400" adds "123400", trimmed to "1234", which matches.
        if (featureValue != null && featureValue.length() > 1) {
            featureValue = featureValue.substring(0, featureValue.length() - 2);
            if (featureValue.equalsIgnoreCase(HexUtil.bytesToHex(featureData))) {
                Logger.info("setFeature ok");
                return 0;
            }
            Logger.error("setFeature error return value not same");
        }
        return -1;
    }

    /**
     * Returns the first entry whose address starts with the given one; for full addresses of equal
     * length that is an exact match.
     */
    DeviceHolder findDevice(BluetoothDevice bluetoothDevice) {
        String address = bluetoothDevice.getAddress();
        int deviceCount = devices.size();
        for (int i = 0; i < deviceCount; i++) {
            DeviceHolder bluetoothDeviceHolderTemp = (DeviceHolder) devices.get(i);
            if (bluetoothDeviceHolderTemp.device.getAddress().indexOf(address) == 0) {
                return bluetoothDeviceHolderTemp;
            }
        }
        return null;
    }

    /**
     * Same prefix test as findDevice but on a string, so an empty address returns the first listed
     * device, and null comes back only for an unlisted address or an empty list.
     */
    public DeviceHolder findDeviceByAddress(String address) {
        int deviceCount = devices.size();
        for (int i = 0; i < deviceCount; i++) {
            DeviceHolder bluetoothDeviceHolderTemp = (DeviceHolder) devices.get(i);
            if (bluetoothDeviceHolderTemp.device.getAddress().indexOf(address) == 0) {
                return bluetoothDeviceHolderTemp;
            }
        }
        return null;
    }

    /**
     * Starts the thread once, or again after it has ended; on a restart scanRunning is set first
     * because the thread loops only while it is true. With isTimeout set nothing starts.
     */
    public synchronized void startVisibilityCheck() {
        if (AppConstants.isTimeout)
            return;
        if (visibilityThread == null) {
            visibilityThread = new VisibilityThread();
            visibilityThread.start();
        } else if (!visibilityThread.isAlive()) {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : mThreadCheckVisibility.isAlive() cp4;"));
            visibilityThread = new VisibilityThread();
            scanRunning = true;
            visibilityThread.start();
        }
    }

    /**
     * Always takes the queued path of sendValue.
     */
    public void sendCommand(final BluetoothDevice bluetoothDevice, final String text) {
        sendValue(bluetoothDevice, text, false);
    }

    /**
     * Refuses with a toast once countConnected() reaches AppConstants.maxRetries, and does nothing
     * while the retry dialog shows. With isLoaded the device only joins connectQueue for
     * startConnectLoop; otherwise a dedicated thread runs up to three phases for this one device.
     */
    public void connectDevice(DeviceHolder bluetoothDeviceHolder) {
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth : Connect..." + currentDevice.getAddress());
        if (countConnected() >= AppConstants.maxRetries) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getText(StringRes.msgConnectLimit), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        if (retryDialog != null && retryDialog.isShowing()) {
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth : Connect...return mAlertDialogRetry is showing:" + currentDevice.getAddress());
            return;
        }
        // Defaults are 3 tries of 3000 ms; fastConnect makes it one try of 5000 ms.
        connectTimeoutMs = 3000;
        connectRetryCount = 3;
        if (fastConnect) {
            connectTimeoutMs = 5000;
            connectRetryCount = 1;
        }
        // Queued in both modes, so a later startConnectLoop may still pick this device up.
        addToWaitConnect(bluetoothDeviceHolder);
        if (AppConstants.isLoaded) {
            startConnectLoop();
            return;
        }
        bluetoothDeviceHolder.connecting = true;
        // A live connect thread is left alone: this device is flagged and queued, but no attempt
        // starts for it here.
        if (connectThread == null || connectThread.getState() == Thread.State.TERMINATED) {
            connectThread = new Thread(new MessageRunnable(bluetoothDeviceHolder) {
                @Override
                public void run() {
                    // Fresh semaphore per run; updateUi and connectTimeout release whatever
                    // instance the field holds when they run.
                    connectSemaphore = new Semaphore(0);
                    boolean ok = countConnected() < AppConstants.maxRetries;
                    int i = 0;
                    // First phase: each try posts service.connect(address, false) to handler and
                    // waits for updateUi or connectTimeout. With the defaults that is up to 3 ×
                    // 3000 ms plus 100 ms after each wake-up.
                    while (!deviceHolder.connected) {
                        if (i >= connectRetryCount || !ok)
                            break;
                        handler.removeCallbacks(connectTimeout);
                        handler.postDelayed(connectTimeout, connectTimeoutMs);
                        handler.post(new MessageRunnable(deviceHolder, false) {
                            @Override
                            public void run() {
                                if (countConnected() >= AppConstants.maxRetries) {
                                    try {
                                        connectSemaphore.release();
                                        if (AppConstants.isDebugLogging)
                                            Log.i(TAG, "Bluetooth : Connect_size over");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return;
                                }
                                boolean direct = flag;
                                String address = deviceHolder.device.getAddress();
                                if (AppConstants.isDebugLogging)
                                    Log.i(TAG, "Bluetooth : Connect_1...begin..,that is connecting...." + address);
                                // An accepted request raises state to 3 and shows the progress
                                // dialog; a refused one only logs, and connectTimeout then ends
                                // the try.
                                if (service.connect(address, direct)) {
                                    advanceState(3, address);
                                    if (!AppUtils.isProgressShowing()) {
                                        handler.post(new MessageRunnable(deviceHolder) {
                                            @Override
                                            public void run() {
                                                AppUtils.showProgress(context, deviceHolder.name + "\nConnecting");
                                            }
                                        });
                                    }
                                } else if (AppConstants.isDebugLogging) {
                                    Log.i(TAG, "Bluetooth : Connect_1...fail,that is connecting...." + address);
                                }
                            }
                        });
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, String.format("Bluetooth : Connect...mohaBtConnectSemaphore acquire, "));
                        try {
                            connectSemaphore.acquire();
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.removeCallbacks(connectTimeout);
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, String.format("Bluetooth : Connect...try again(%d), ", i));
                        i += 1;
                        if (!deviceHolder.connected) {
                            // After a failed try the service's connectingAddress is emptied before
                            // the next try.
                            service.connectingAddress = "";
                        }
                        if (countConnected() >= AppConstants.maxRetries) {
                            ok = false;
                        }
                    }
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, String.format("Bluetooth : Connect...done count(%d), ", i));
                    handler.removeCallbacks(connectTimeout);
                    // Second phase unless fastConnect: if still not connected, the pending attempt
                    // is dropped and one direct connect (true) is tried, waited on for up to 8 s.
                    if (!fastConnect) {
                        handler.postDelayed(connectTimeout, 8 * 1000);
                        if (!deviceHolder.connected) {
                            handler.post(new MessageRunnable(deviceHolder) {
                                @Override
                                public void run() {
                                    if (countConnected() >= AppConstants.maxRetries) {
                                        try {
                                            connectSemaphore.release();
                                            if (AppConstants.isDebugLogging)
                                                Log.i(TAG, "Bluetooth : Connect_size cp2 over");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return;
                                    }
                                    if (deviceHolder.connected)
                                        return;
                                    String address = deviceHolder.device.getAddress();
                                    if (AppConstants.isDebugLogging)
                                        Log.i(TAG, "Bluetooth : Connect_2...begin..,that is connecting...." + address);
                                    service.disconnectConnecting(address);
                                    if (service.connect(address, true)) {
                                        advanceState(3, address);
                                    } else {
                                        deviceHolder.connecting = false;
                                        if (AppConstants.isDebugLogging)
                                            Log.i(TAG, "Bluetooth : Connect_2...fail,that is connecting...." + address);
                                    }
                                }
                            });
                            if (AppConstants.isDebugLogging)
                                Log.i(TAG, String.format("Bluetooth : Connect3...mohaBtConnectSemaphore acquire, "));
                            try {
                                connectSemaphore.acquire();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.removeCallbacks(connectTimeout);
                        } else {
                            AppUtils.dismissProgress();
                            if (retryDialog != null && retryDialog.isShowing())
                                retryDialog.dismiss();
                        }
                    }
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, String.format("Bluetooth : Connect3...skip "));
                    // Third phase: if the listed entry is still not connected, the attempt is
                    // abandoned on the handler thread and the retry dialog shows when retryEnabled
                    // is set.
                    final DeviceHolder bluetoothDeviceHolder = findDeviceByAddress(deviceHolder.device.getAddress());
                    if (bluetoothDeviceHolder != null && !bluetoothDeviceHolder.connected) {
                        handler.post(new MessageRunnable(bluetoothDeviceHolder) {
                            @Override
                            public void run() {
                                if (deviceHolder.connected)
                                    return;
                                if (countConnected() >= AppConstants.maxRetries) {
                                    try {
                                        if (AppConstants.isDebugLogging)
                                            Log.i(TAG, "Bluetooth : Connect_size cp3 over");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return;
                                }
                                String address = deviceHolder.device.getAddress();
                                if (AppConstants.isDebugLogging)
                                    Log.i(TAG, "Bluetooth : Connect_3...begin..,that is disconnect...." + address);
                                service.disconnectConnecting(address);
                                AppUtils.dismissProgress();
                                if (retryDialog != null && retryDialog.isShowing())
                                    retryDialog.dismiss();
                                if (deviceHolder.retryEnabled)
                                    showRetryDialog(deviceHolder);
                            }
                        });
                    }
                }
            });
        }
        // A thread created above is NEW and starts here; a live one is not started again.
        if (connectThread.getState() == Thread.State.NEW)
            connectThread.start();
    }

    /**
     * Stores the model on each listed entry with this exact address and reports it through
     * onValueFound.
     */
    void setModelName(String address, String model) {
        int deviceCount = devices.size();
        for (int i = 0; i < deviceCount; i++) {
            DeviceHolder bluetoothDeviceHolderTemp = (DeviceHolder) devices.get(i);
            if (address.equals(bluetoothDeviceHolderTemp.device.getAddress())) {
                boolean ok = AppConstants.isPolling;
                bluetoothDeviceHolderTemp.modelName = model;
                callback.onValueFound(address, model);
            }
        }
    }

    /**
     * Turns an address into a number from its last 7 hex digits and caches it in the entry's
     * addressNumber. Example: "12:34:56:78:9A:BC" becomes "123456789ABC", whose last 7 digits
     * "6789ABC" give 108567228. Seven digits fit an int, at most 268435455. Returns -1 for an
     * empty address or when parsing fails.
     */
    public int parseAddressSuffix(String address) {
        if (address.length() <= 0L)
            return -1;
        DeviceHolder bluetoothDeviceHolderTemp = findDeviceByAddress(address);
        long addressNumber = bluetoothDeviceHolderTemp.addressNumber;
        if (addressNumber != -1L)
            return (int) addressNumber;
        long value;
        try {
            String hex = address.replace(":", "");
            value = bluetoothDeviceHolderTemp.addressNumber = Long.parseLong(hex.substring(hex.length() - 7, hex.length()), 16);
        } catch (NumberFormatException nfe) {
            System.out.println(" parse int error!! " + nfe);
            return -1;
        }
        return (int) value;
    }

    /**
     * Unbinds only if bound, and drops the connection object so the next toggleConnect binds anew.
     */
    public void unbindService() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * The first call binds OhaBluetoothService and connects the device once the service
     * initializes; later calls disconnect a connected device or connect one that is not already
     * connecting. Between binding and onServiceConnected, service is null and the call returns.
     */
    public void toggleConnect(DeviceHolder object) {
        if (!autoReconnect)
            stopScan();
        if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth : connect click...");
            if (AppConstants.isTimeout) {
                stopScan();
            }
        }
        // Prefers the listed entry, so the connected and connecting flags read below are the live
        // ones.
        DeviceHolder bluetoothDeviceHolderTemp = findDevice(object.device);
        if (bluetoothDeviceHolderTemp != null) {
            currentDevice = bluetoothDeviceHolderTemp.device;
            object = bluetoothDeviceHolderTemp;
        } else {
            currentDevice = object.device;
        }

        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder iService) {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth : onServiceConnected_1..." + name.getClassName() + ";" + name.getPackageName() + ";" + name.getShortClassName());
                    service = ((OhaBluetoothService.LocalBinder) iService).getService();
                    if (service.initialize()) {
                        // currentDevice is read when the service connects, so it is the device of
                        // the latest toggleConnect by then.
                        DeviceHolder bdh = findDevice(currentDevice);
                        connectDevice(bdh);
                        // Data from the service listener is handled as interrupt data, on the
                        // single AsyncHandlerHolder thread so chunks keep their order.
                        service.setDataListener(new OhaBluetoothService.DataListener() {
                            @Override
                            public void onDataReceived(final String address, final byte[] value) {
                                if (AppConstants.isDebugLogging)
                                    Log.i(TAG, "Bluetooth : OhaBtCallBack..." + HexUtil.bytesToHex(value));
                                AsyncHandlerHolder.post(new MessageRunnable(address, value) {
                                    @Override
                                    public void run() {
                                        handleReceivedData(text, data, true);
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth : onServiceDisconnected_1..." + name.getClassName() + ";" + name.getPackageName() + ";" + name.getShortClassName());
                    service = null;
                    // Losing the service lowers state to 2 with an empty address.
                    downgradeState(2, "");
                }
            };
            Intent intent = new Intent(context, OhaBluetoothService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (service == null) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :  ConnectBluetooth(),mOhaBluetoothService" + currentDevice.getAddress());
                return;
            }
            if (object.connected) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth : DisConnectBluetooth...ConnectBluetooth()" + currentDevice.getAddress());
                disconnectDevice(object);
            } else {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth : DisConnectBluetooth...ConnectBluetooth()" + currentDevice.getAddress());
                if (!object.connecting)
                    connectDevice(object);
            }
        }
    }

    /**
     * Expects at least 10 hex characters; the first byte is a length and that many following bytes
     * become the entry's statusBytes. Example: "0341424300" gives {03, 41, 42, 43, 00} and
     * statusBytes {41, 42, 43}. A length byte of 0x80 or more reads as negative and is rejected,
     * as is one longer than the bytes that follow.
     */
    void setDevStatus(String address, String value) {
        Logger.info("Bluetooth : SetDevStatus = " + value);
        int count = devices.size();
        if (value.length() < 10) {
            Logger.info("Bluetooth : SetDevStatus return; " + value);
            return;
        }
        Logger.info("Bluetooth : SetDevStatus ack = " + value);
        byte[] bytes = hexToBytes(value);
        DeviceHolder bdh = null;
        for (int i = 0; i < count; i++) {
            bdh = ((DeviceHolder) devices.get(i));
            if (address.equals(bdh.device.getAddress())) {
                byte statusLength = bytes[0];
                if (statusLength < 0 || statusLength > bytes.length - 1) {
                    Logger.error("Bluetooth : SetDevStatus invalid length = " + statusLength + ";size=" + bytes.length);
                    return;
                }
                bdh.statusBytes = new byte[statusLength];
                System.arraycopy(bytes, 1, bdh.statusBytes, 0, statusLength);
                break;
            }
        }
        try {
            Logger.info("Bluetooth : SetDevStatus result= " + new String(bdh.statusBytes, "UTF-8"));
            Logger.info("Bluetooth : SetDevStatus result= " + HexUtil.bytesToHex(bdh.statusBytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the main-looper handler if none was set, asks the adapter to enable when needed,
     * builds the scan callback once and restarts the scan thread. enable() only requests the
     * change; bluetoothStateReceiver starts scanning when STATE_ON arrives.
     */
    public void startScan() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        scanEnabled = true;
        if (!bluetoothEnabled || !bluetoothAdapter.isEnabled()) {
            // bluetoothEnabled holds whether the enable request was accepted, not whether the
            // adapter is on yet; the scanner may still be null, which the scan thread waits out.
            bluetoothEnabled = bluetoothAdapter.enable();
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothEnabled) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth : Enabling bluetooth...");
            } else {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth : Enable failed!");
                Toast.makeText(context, "Bluetooth Enable failed!", Toast.LENGTH_LONG).show();
            }
        }
        if (leScanCallback == null)
            leScanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    ScanRecord record = result.getScanRecord();
                    String strManufacturerName = "";
                    try {
                        // A missing record or missing data throws here and is caught, leaving the
                        // name empty.
                        strManufacturerName = new String(record.getManufacturerSpecificData(65535), "UTF-8");
                        Log.d(TAG, "Bluetooth :onLeScan Record strManufacturerName: " + strManufacturerName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // One or more printable ASCII characters without spaces; anything else, the
                    // empty string included, falls back to the advertised device name.
                    if (!strManufacturerName.matches("[!-~]+")) {
                        if (AppConstants.isDebugLogging)
                            Log.e(TAG, "Bluetooth :onLeScan StrManufacturer:null" + strManufacturerName);
                        strManufacturerName = device.getName();
                    } else if (AppConstants.isDebugLogging) {
                        Log.i(TAG, "Bluetooth :onLeScan StrManufacturer:" + strManufacturerName);
                    }
                    if (AppConstants.isDebugLogging) {
                        try {
                            Log.i(TAG, "Bluetooth :onLeScan Device name: " + device.getName());
                            Log.i(TAG, "Bluetooth :onLeScan Device address: " + device.getAddress());
                            Log.i(TAG, "Bluetooth :onLeScan Device service UUIDs: " + device.getUuids());
                            Log.i(TAG, "Bluetooth :onLeScan Device rssi: " + rssi);
                            Log.i(TAG, "Bluetooth :onLeScan Device advertise flags: 0x" + Integer.toHexString(record.getAdvertiseFlags()));
                            Log.i(TAG, "Bluetooth :onLeScan Device Tx power level: " + record.getTxPowerLevel());
                            Log.i(TAG, "Bluetooth :onLeScan Device device name: " + record.getDeviceName());
                            Log.i(TAG, "Bluetooth :onLeScan Device service UUIDs: " + record.getServiceUuids());
                            Log.i(TAG, "Bluetooth :onLeScan Device service data: " + record.getServiceData());
                            Log.i(TAG, "Bluetooth :onLeScan Device toString: " + record.toString());
                            String manufacturerData = new String(record.getManufacturerSpecificData().get(65535), "UTF-8");
                            Log.i(TAG, "Bluetooth :onLeScan Device getManufacturerSpecificData: " + manufacturerData);
                        } catch (Exception e) {
                            Log.e(TAG, "Bluetooth :onLeScan Exception: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                    // Re-arming scanTimeout 800 ms out on every result means it fires only after a
                    // quiet spell.
                    if (rssi > rssiThreshold)
                        upsertDevice(device, rssi, strManufacturerName);
                    if (scanRunning) {
                        handler.removeCallbacks(scanTimeout);
                        handler.postDelayed(scanTimeout, 800);
                    }
                }
            };
        // Stops the running scan and drops the old thread before making a new one; stopScan clears
        // scanRunning, which startScanning sets again.
        if (scanThread != null) {
            stopScan();
            scanThread.interrupt();
            scanThread = null;
        }
        if (scanThread == null) {
            scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (AppConstants.isDebugLogging)
                        Log.i(AppConstants.tensCommand, String.format("Bluetooth : mBluetoothLeScanner==null check"));
                    int count = 0;
                    BluetoothLeScanner scanner;
                    // Waits up to 10 × 500 ms = 5 s for leScanner, which can appear only after the
                    // adapter finishes turning on.
                    while (true) {
                        scanner = leScanner;
                        if (scanner != null || count >= 10)
                            break;
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        count += 1;
                        if (AppConstants.isDebugLogging)
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : mBluetoothLeScanner==null..." + count));
                    }
                    if (scanner != null) {
                        if (AppConstants.isDebugLogging)
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth :FindBluetoothDevice mBluetoothLeScanner!=null..." + count));
                        // Two starts 1 s apart; each startScanning call stops a running scan first
                        // and waits 100 ms.
                        startScanning(false);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startScanning(false);
                            }
                        }, 1000);
                    }
                    // Runs whether or not a scanner appeared.
                    startVisibilityCheck();
                }
            });
        }
        scanThread.start();
    }

    /**
     * Builds the dialog once and keeps it; retryDevice is set before each show, so the buttons act
     * on the device of the latest failure. Every button releases connectSemaphore, so a connect
     * loop waiting on it moves on.
     */
    void showRetryDialog(DeviceHolder bluetoothDeviceHolder) {
        retryDevice = bluetoothDeviceHolder;
        if (retryDialog == null) {
            retryDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(StringRes.retryTitle))
                    .setMessage(context.getString(StringRes.retryMessage))
                    .setNegativeButton(context.getString(StringRes.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            if (AppConstants.isDebugLogging)
                                Log.i(TAG, "Bluetooth : Connect_4 retry...begin......");
                            retryDialog.dismiss();
                            // Released before reconnecting, so the loop waiting on the old attempt
                            // ends first.
                            connectSemaphore.release();
                            if (findDeviceByAddress(retryDevice.device.getAddress()) != null) {
                                if (AppConstants.isDebugLogging)
                                    Log.i(TAG, "Bluetooth : Connect_4 retry...begin......cp1");
                                connectDevice(retryDevice);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog1) {
                            if (AppConstants.isDebugLogging)
                                Log.i(TAG, "Bluetooth : Connect cancel......OnCancelListener");
                            connectSemaphore.release();
                            AppUtils.dismissProgress();
                            // Back and Cancel do the same thing: clear connecting and retryEnabled
                            // and store false for the address through AppPrefs.
                            retryDevice.connecting = false;
                            retryDevice.retryEnabled = false;
                            AppPrefs.saveBluetoothState(retryDevice.device.getAddress(), false);
                        }
                    })
                    .setPositiveButton(context.getString(StringRes.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            if (AppConstants.isDebugLogging) {
                                Log.i(TAG, "Bluetooth : Connect cancel......");
                                Log.i(TAG, "Bluetooth : SetBtConnectByLoopt cancel......");
                            }
                            connectSemaphore.release();
                            AppUtils.dismissProgress();
                            retryDevice.connecting = false;
                            retryDevice.retryEnabled = false;
                            AppPrefs.saveBluetoothState(retryDevice.device.getAddress(), false);
                        }
                    })
                    .create();
        }
        retryDialog.show();
    }

    /**
     * Sets uuid on every entry with this exact address.
     */
    void setDeviceUuid(String address, String value) {
        Logger.info("Bluetooth : SetDevUUID = " + value);
        int count = devices.size();
        for (int i = 0; i < count; i++) {
            DeviceHolder bluetoothDeviceHolderTemp = (DeviceHolder) devices.get(i);
            if (address.equals(bluetoothDeviceHolderTemp.device.getAddress())) {
                bluetoothDeviceHolderTemp.uuid = value;
            }
        }
    }

    /**
     * True only for a listed, connected device; the lookup uses the prefix match of
     * findDeviceByAddress.
     */
    boolean isDeviceAlive(String address) {
        DeviceHolder bluetoothDeviceHolderTemp = findDeviceByAddress(address);
        if (bluetoothDeviceHolderTemp == null) {
            if (AppConstants.isDebugLogging)
                Log.e(AppConstants.tensCommand, "Bluetooth : bChkDevAlive: device is null" + address);
            return false;
        }
        if (!bluetoothDeviceHolderTemp.connected) {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, "Bluetooth : sendValue: device is disconnect " + address);
            return false;
        }
        return true;
    }

    /**
     * Counts entries flagged connected; the connect paths compare it with AppConstants.maxRetries.
     */
    public int countConnected() {
        int count = devices.size();
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (((DeviceHolder) devices.get(i)).connected)
                result += 1;
        }
        return result;
    }

    /**
     * Null is ignored. A running device first loses its queued commands, and the battery poll
     * stops when it is the only listed device. The service call runs on the main thread: directly
     * when already there, otherwise posted to handler.
     */
    public void disconnectDevice(DeviceHolder bluetoothDeviceHolder) {
        if (bluetoothDeviceHolder == null) {
            if (AppConstants.isDebugLogging)
                Log.e(TAG, "Bluetooth : base onDisConnecting... bluetoothDevice=null");
            return;
        }
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth : base onDisConnecting..." + bluetoothDeviceHolder.device.getAddress());
        if (bluetoothDeviceHolder.running) {
            if (devices.size() == 1) {
                stopBatteryScan();
            }
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :base onDisConnecting...stopoutput start" + bluetoothDeviceHolder.device.getAddress());
            removeCommand("All", bluetoothDeviceHolder.device.getAddress());
        }
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :base onDisConnecting...start:" + currentDevice.getAddress());
        if (Looper.getMainLooper() == Looper.myLooper()) {
            service.disconnectAndReconnect(bluetoothDeviceHolder.device.getAddress(), true);
        } else {
            handler.post(new MessageRunnable(bluetoothDeviceHolder) {
                @Override
                public void run() {
                    if (AppConstants.isDebugLogging)
                        Log.i(AppConstants.tensCommand, new StringBuilder().append("Bluetooth : disconnect, MainThread=").append((Looper.getMainLooper() == Looper.myLooper())).toString());
                    service.disconnectAndReconnect(deviceHolder.device.getAddress(), true);
                }
            });
        }
    }

    /**
     * Stores the URL read result as deviceInfo on each entry with this exact address.
     */
    void setDeviceInfo(final String strAddressInfo, String strResult) {
        int count = devices.size();
        for (int i = 0; i < count; i++) {
            DeviceHolder bluetoothDeviceHolderTemp = (DeviceHolder) devices.get(i);
            if (strAddressInfo.equals(bluetoothDeviceHolderTemp.device.getAddress())) {
                boolean bIsPolling = AppConstants.isPolling;
                bluetoothDeviceHolderTemp.deviceInfo = strResult;
            }
        }
    }

    /**
     * Looks for the uppercase hex of addressSuffix anywhere in the address without colons and
     * returns the first hit. Round trip: parseAddressSuffix gives 108567228 for
     * "12:34:56:78:9A:BC", formatted back as "6789ABC" and found in "123456789ABC". A lowercase
     * address would not match, and a short suffix can match more than one device.
     */
    DeviceHolder findDeviceById(long addressSuffix) {
        String addressStr = String.format("%X", addressSuffix);
        int size = devices.size();
        for (int i = 0; i < size; i++) {
            DeviceHolder bluetoothDeviceHolderTemp = (DeviceHolder) devices.get(i);
            if (bluetoothDeviceHolderTemp.device.getAddress().replace(":", "").indexOf(addressStr) != -1) {
                return bluetoothDeviceHolderTemp;
            }
        }
        return null;
    }

    /**
     * Queues the power-state command through sendCommand, so it is deduplicated and sent like any
     * other queued command.
     */
    void sendBatteryCmd(BluetoothDevice dev) {
        if (AppConstants.isDebugLogging && batteryScanDisabled)
            return;
        String strBattery = String.format(CMD_190C_POWERSTATE);
        sendCommand(dev, strBattery);
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth : sendCmd190C..." + strBattery);
    }

    /**
     * Removes by object identity, since DeviceHolder does not override equals.
     */
    public void removeFromConnectQueue(DeviceHolder mbluetoothDeviceHolder) {
        int count = connectQueue.size();
        if (connectQueue.indexOf(mbluetoothDeviceHolder) != -1) {
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth : RemoveConnectList...nSize=" + count + ";" + mbluetoothDeviceHolder.device.getAddress());
            connectQueue.remove(mbluetoothDeviceHolder);
            if (AppConstants.isDebugLogging) {
                count = connectQueue.size();
                Log.i(TAG, "Bluetooth : RemoveConnectList...remove done nSize=" + count + ";" + mbluetoothDeviceHolder.device.getAddress());
            }
        } else if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth : RemoveConnectList...already had=" + mbluetoothDeviceHolder.device.getAddress());
    }

    /**
     * Recomputes anyConnected from the connected flags.
     */
    void updateConnectStatus() {
        boolean bIsHaveConnectBluetoothDev = false;
        int count = devices.size();
        for (int i = 0; i < count; i++) {
            if (((DeviceHolder) devices.get(i)).connected) {
                bIsHaveConnectBluetoothDev = true;
                break;
            }
        }
        anyConnected = bIsHaveConnectBluetoothDev;
        Logger.info("Bluetooth : UpdateDeviceListConnectStatus() mbIsHaveConnectBluetoothDev=" + anyConnected);
    }

    /**
     * Starts the home activity by class name after millis, bringing its task to the front and
     * marking the intent with a boolean extra.
     */
    public void bringAppToForeground(int millis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("CallAppToForeground start:" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(context.getPackageName(), "com.syvimex.home.Home"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IsCallByService", true);
                    intent.putExtras(bundle);
                    context.getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, millis);
    }

    public boolean isAnyConnected() {
        return anyConnected;
    }

    /**
     * Concatenates the chunks without their first byte, which holds the length. Example: chunks of
     * 5 and 3 bytes give 4 + 2 = 6 bytes. Returns null when the chunks hold no payload, an empty
     * list included, or when a copy throws.
     */
    byte[] joinReceiveData() {
        try {
            int chunkCount = receiveChunks.size();
            int nLength = 0;
            for (int i = 0; i < chunkCount; i++) {
                nLength += ((byte[]) receiveChunks.get(i)).length - 1;
            }
            if (nLength == 0) {
                Logger.error("Bluetooth : JudgeReceiveData return null;");
                return null;
            }
            byte[] receivedValue = new byte[nLength];
            int nDestPos = 0;
            for (int i = 0; i < chunkCount; i++) {
                byte[] arrayChunk = (byte[]) receiveChunks.get(i);
                // the first byte of each chunk is its length
                System.arraycopy(arrayChunk, 1, receivedValue, nDestPos, arrayChunk.length - 1);
                nDestPos += arrayChunk.length - 1;
                if (nDestPos > nLength) {
                    Logger.error("Bluetooth : JudgeReceiveData return nDestPos" + nDestPos + ";nLength=" + nLength);
                    break;
                }
            }
            Logger.info("Bluetooth : JudgeReceiveData=" + new String(receivedValue, "UTF-8"));
            return receivedValue;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Bluetooth : JudgeReceiveData return null;Exception=" + e.toString());
            return null;
        }
    }

    /**
     * Drops the value unless the device is listed and connected. The direct path sends at once,
     * with no queue, lock or wait. The queued path adds the command under SEND_LOCK; while
     * updating, CmdListTask sends it, otherwise a pool task sends the oldest unsent queued
     * command, not necessarily this one, and waits up to 1 s.
     */
    public void sendValue(final BluetoothDevice device, final String value, final boolean bIsDirect) {
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, "Bluetooth : sendValue: start :" + value + ";bIsDirect=" + bIsDirect);
        if (!isDeviceListed(device)) {
            if (AppConstants.isDebugLogging)
                Log.e(AppConstants.tensCommand, "Bluetooth : sendValue: device null" + device.getAddress() + "data : " + value);
            return;
        }
        if (!isDeviceAlive(device.getAddress())) {
            Logger.error("Bluetooth : sendValue dev is null or disconnect ,continue");
            return;
        }
        if (bIsDirect) {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, "Bluetooth : sendValue:" + value);
            currentDevice = device;
            sentValue = value;
            CommandHolder bluetoothCommandHolderTemp = new CommandHolder();
            bluetoothCommandHolderTemp.device = device;
            bluetoothCommandHolderTemp.command = sentValue;
            if (service != null && currentDevice != null) {
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth :RW.minnerObj mstrSentValue:" + sentValue);
                service.sendWithRetry(bluetoothCommandHolderTemp.device, hexToBytes(bluetoothCommandHolderTemp.command));
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth :RW.minnerObj mstrSentValue:" + "done" + sentValue);
            }
        } else {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, "Bluetooth : sendValue: start cp0:" + value + ";by:" + device.getAddress());
            synchronized (SEND_LOCK) {
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth : sendValue: start cp1:" + value + ";by:" + device.getAddress());
                currentDevice = device;
                CommandHolder bluetoothCommandHolderTemp = new CommandHolder();
                bluetoothCommandHolderTemp.device = device;
                bluetoothCommandHolderTemp.command = value;
                // addCommand skips a command already queued for the same device, so a repeat is
                // not sent twice while the first is pending.
                addCommand(bluetoothCommandHolderTemp);
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth : sendValue: add comd cp1:" + value + ";by:" + device.getAddress());
                if (AppConstants.isUpdating) {
                    if (AppConstants.isDebugLogging)
                        Log.i(AppConstants.tensCommand, "Bluetooth : sendValue: start cp1:" + value);
                    startCmdListThread();
                    return;
                }
                sentValue = value;
                // Timer and semaphore are set before the task exists, so sendTimeout can release
                // it even when the task starts late.
                handler.removeCallbacks(sendTimeout);
                handler.postDelayed(sendTimeout, 1000);
                sendSemaphore = new Semaphore(0);
                MessageRunnable sendTask = new MessageRunnable(bluetoothCommandHolderTemp) {
                    @Override
                    public void run() {
                        if (service != null && currentDevice != null) {
                            CommandHolder holder = commandHolder;
                            if (!AppConstants.isUpdating) {
                                Logger.info("Bluetooth : sendValue: nSize=" + cmdQueue.size());
                                // Picks the oldest unsent command and marks it sent, so tasks
                                // started in order send the queued commands in order.
                                synchronized (cmdQueue) {
                                for (int n = 0; n < cmdQueue.size(); n++) {
                                    holder = (CommandHolder) cmdQueue.get(n);
                                    if (!holder.sent) {
                                        holder.sent = true;
                                        sentValue = holder.command;
                                        break;
                                    }
                                }
                                }
                            } else {
                                holder.sent = true;
                                sentValue = holder.command;
                            }
                            if (AppConstants.isDebugLogging)
                                Log.i(AppConstants.tensCommand, "Bluetooth : sendValue mstrSentValue:" + sentValue + ";Real command:" + holder.command);
                            service.sendWithRetry(holder.device, hexToBytes(holder.command));
                            if (AppConstants.isDebugLogging)
                                Log.i(AppConstants.tensCommand, "Bluetooth : sendValue mstrSentValue:" + "done" + sentValue);
                            if (AppConstants.isDebugLogging)
                                Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue mohaSendSemaphore acquire :mstrSentValue= " + sentValue));
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                Log.i(AppConstants.authorName, "Bluetooth : sendValue mohaSendSemaphore acquire in main thread = true");
                            } else {
                                Log.i(AppConstants.authorName, "Bluetooth : sendValue mohaSendSemaphore acquire in main thread = false");
                            }
                            try {
                                // Blocks this pool thread until a reply path or sendTimeout
                                // releases it.
                                sendSemaphore.acquire();
                            } catch (InterruptedException error) {
                                error.printStackTrace();
                            }
                            if (AppConstants.isDebugLogging)
                                Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue mohaSendSemaphore acquire done ;mstrSentValue=" + sentValue));
                            handler.removeCallbacks(sendTimeout);
                        }
                    }
                };
                sendExecutor.execute(sendTask);
            }
        }
    }

    /**
     * Starts only when no connect thread exists; the thread serves the head of connectQueue until
     * loopConnecting is cleared, sleeping 1 s whenever the queue is empty. Each device gets up to
     * connectRetryCount tries of connectTimeoutMs, with a 1 s pause after each.
     */
    public void startConnectLoop() {
        if (connectThread == null) {
            loopConnecting = true;
            connectThread = new Thread(new MessageRunnable() {
                @Override
                public void run() {
                    while (loopConnecting) {
                        connectSemaphore = new Semaphore(0);
                        int size = connectQueue.size();
                        deviceHolder = null;
                        if (size > 0)
                            deviceHolder = (DeviceHolder) connectQueue.get(0);
                        if (deviceHolder == null) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // retryEnabled is set on each pick, so a device cancelled earlier can show
                        // the retry dialog again.
                        deviceHolder.retryEnabled = true;
                        boolean alive = deviceHolder.connected;
                        int i = 0;
                        while (!alive) {
                            if (i >= connectRetryCount || !deviceHolder.retryEnabled)
                                break;
                            handler.removeCallbacks(connectTimeout);
                            handler.postDelayed(connectTimeout, connectTimeoutMs);
                            handler.post(new MessageRunnable(deviceHolder, false) {
                                @Override
                                public void run() {
                                    boolean direct = flag;
                                    String address = deviceHolder.device.getAddress();
                                    if (AppConstants.isDebugLogging)
                                        Log.i(TAG, "Bluetooth : SetBtConnectByLoopt_1...begin..,that is connecting...." + address);
                                    // At the connection cap the device leaves the queue and the
                                    // wait is released at once.
                                    if (countConnected() < AppConstants.maxRetries) {
                                        if (service.connect(address, direct)) {
                                            advanceState(3, address);
                                            if (!AppUtils.isProgressShowing()) {
                                                handler.post(new MessageRunnable(deviceHolder) {
                                                    @Override
                                                    public void run() {
                                                        AppUtils.showProgress(context, deviceHolder.name + "\nConnecting");
                                                    }
                                                });
                                            }
                                        } else if (AppConstants.isDebugLogging) {
                                            Log.i(TAG, "Bluetooth : SetBtConnectByLoopt_1...fail,that is connecting...." + address);
                                        }
                                    } else {
                                        if (AppConstants.isDebugLogging)
                                            Log.i(TAG, "Bluetooth : SetBtConnectByLoopt_2  GetConnectedSize() over...." + countConnected());
                                        connectSemaphore.release();
                                        removeFromConnectQueue(deviceHolder);
                                    }
                                }
                            });
                            if (AppConstants.isDebugLogging) {
                                Log.i(TAG, String.format("Bluetooth : SetBtConnectByLoopt...mohaBtConnectSemaphore acquire, "));
                                Log.i(TAG, String.format("Bluetooth : SetBtConnectByLoopt...try again(%d), ", i));
                            }
                            try {
                                connectSemaphore.acquire();
                                handler.removeCallbacks(connectTimeout);
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Success is judged by the connected flag that onConnectStatusChanged
                            // sets; the device then leaves the queue and the inner loop ends at
                            // its next test.
                            alive = isDeviceAlive(deviceHolder.device.getAddress());
                            i += 1;
                            if (alive) {
                                removeFromConnectQueue(deviceHolder);
                                continue;
                            }
                            service.connectingAddress = "";
                        }
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, String.format("Bluetooth : SetBtConnectByLoopt...done count(%d), ", i));
                        handler.removeCallbacks(connectTimeout);
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, String.format("Bluetooth : SetBtConnectByLoopt...skip "));
                        // On failure, cleanup runs on the handler thread: if still not connected
                        // it drops the attempt, leaves the queue and may show the retry dialog,
                        // whose buttons release connectSemaphore; otherwise it leaves the queue
                        // and releases the wait itself.
                        if (!deviceHolder.connected) {
                            handler.removeCallbacks(connectTimeout);
                            handler.post(new MessageRunnable(deviceHolder) {
                                @Override
                                public void run() {
                                    boolean disconnected = true;
                                    if (isDeviceAlive(deviceHolder.device.getAddress())) {
                                        if (AppConstants.isDebugLogging)
                                            Log.i(TAG, "Bluetooth : SetBtConnectByLoopt device is connected cp0");
                                        disconnected = false;
                                    }
                                    if (deviceHolder.connected) {
                                        if (AppConstants.isDebugLogging)
                                            Log.i(TAG, "Bluetooth : SetBtConnectByLoopt device is connected cp1");
                                        disconnected = false;
                                    }
                                    if (countConnected() < AppConstants.maxRetries && disconnected) {
                                        String address = deviceHolder.device.getAddress();
                                        if (AppConstants.isDebugLogging)
                                            Log.i(TAG, "Bluetooth : SetBtConnectByLoopt_3...begin..,that is disconnect...." + address);
                                        service.disconnectConnecting(address);
                                        AppUtils.dismissProgress();
                                        removeFromConnectQueue(deviceHolder);
                                        if (AppConstants.isDebugLogging) {
                                            Log.i(TAG, String.format("Bluetooth : SetBtConnectByLoopt...ConnectRetry isconnected 1=" + deviceHolder.connected));
                                            Log.i(TAG, String.format("Bluetooth : SetBtConnectByLoopt...ConnectRetry isconnected 2=" + isDeviceAlive(deviceHolder.device.getAddress())));
                                        }
                                        if (deviceHolder.retryEnabled)
                                            showRetryDialog(deviceHolder);
                                        if (AppConstants.isDebugLogging)
                                            Log.i(TAG, "Bluetooth : SetBtConnectByLoopt_4" + address);
                                        return;
                                    }
                                    if (AppConstants.isDebugLogging)
                                        Log.i(TAG, "Bluetooth : SetBtConnectByLoopt_size cp 5 over");
                                    removeFromConnectQueue(deviceHolder);
                                    deviceHolder.retryEnabled = false;
                                    connectSemaphore.release();
                                }
                            });
                            if (AppConstants.isDebugLogging)
                                Log.i(TAG, String.format("Bluetooth : SetBtConnectByLoopt_4...mohaBtConnectSemaphore acquire, "));
                            try {
                                connectSemaphore.acquire();
                                if (AppConstants.isDebugLogging)
                                    Log.i(TAG, String.format("Bluetooth : SetBtConnectByLoopt_4...mohaBtConnectSemaphore acquire,done "));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Back to the outer loop, which picks the head again.
                            continue;
                        }
                        removeFromConnectQueue(deviceHolder);
                    }
                }
            });
            connectThread.start();
        }
    }

    /**
     * Adds unless a command with the same device address and text is already queued, sent or not.
     */
    void addCommand(CommandHolder bluetoothCommandHolder) {
        synchronized (cmdQueue) {
        int count = cmdQueue.size();
        boolean found = false;
        for (int i = 0; i < count; i++) {
            CommandHolder bluetoothCommandHolderTemp = (CommandHolder) cmdQueue.get(i);
            if (bluetoothCommandHolderTemp.device.getAddress().equals(bluetoothCommandHolder.device.getAddress()) && bluetoothCommandHolderTemp.command.equals(bluetoothCommandHolder.command)) {
                found = true;
                break;
            }
        }
        if (!found) {
            Logger.info("Bluetooth :AddCmd=" + bluetoothCommandHolder.command);
            cmdQueue.add(bluetoothCommandHolder);
        }
        }
    }

    /**
     * Synchronized on the instance; keeps one entry per address.
     */
    public synchronized void addToWaitConnect(DeviceHolder mbluetoothDeviceHolder) {
        int count = connectQueue.size();
        for (int i = 0; i < count; i++) {
            DeviceHolder temp = (DeviceHolder) connectQueue.get(i);
            if (temp.device.getAddress().equals(mbluetoothDeviceHolder.device.getAddress())) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth : Add2WaitConnectList...already had nSize=" + count + ";" + mbluetoothDeviceHolder.device.getAddress());
                return;
            }
        }
        if (connectQueue.indexOf(mbluetoothDeviceHolder) == -1) {
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth : Add2WaitConnectList...nSize=" + count + ";" + mbluetoothDeviceHolder.device.getAddress());
            connectQueue.add(mbluetoothDeviceHolder);
            if (AppConstants.isDebugLogging) {
                count = connectQueue.size();
                Log.i(TAG, "Bluetooth : Add2WaitConnectList...add done nSize=" + count + ";" + mbluetoothDeviceHolder.device.getAddress());
            }
        } else if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth : Add2WaitConnectList...already had nSize=" + count + ";" + mbluetoothDeviceHolder.device.getAddress());
    }

    /**
     * Stops the platform scan when possible and always clears scanRunning, which ends
     * VisibilityThread's loop and stops scanTimeout from re-arming.
     */
    public void stopScan() {
        if (bluetoothAdapter.isEnabled() && leScanner != null && leScanCallback != null) {
            leScanner.stopScan(leScanCallback);
        }
        scanRunning = false;
    }

    /**
     * Must be set before scanning or connecting, because most paths call callback without a null
     * check.
     */
    public void setCallback(DeviceCallback callback) {
        this.callback = callback;
    }

    /**
     * Legacy scan callback with the same handling as the ScanCallback in startScan, except that
     * its pattern also accepts an empty name.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] payload) {
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :onLeScan " + ScanLogUtil.describe(device, rssi, payload));
        String strManufacturerName = ScanLogUtil.parseManufacturerName(payload);
        if (strManufacturerName != null && strManufacturerName.matches("[!-~]*")) {
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :onLeScan StrManufacturer:" + strManufacturerName);
        } else {
            if (AppConstants.isDebugLogging)
                Log.e(TAG, "Bluetooth :onLeScan StrManufacturer:null" + strManufacturerName);
            strManufacturerName = device.getName();
        }
        if (rssi > rssiThreshold)
            upsertDevice(device, rssi, strManufacturerName);
        if (scanRunning) {
            handler.removeCallbacks(scanTimeout);
            handler.postDelayed(scanTimeout, 800);
        }
    }

    /**
     * Only while receivers are registered: releases waiting sends and setFeature, ends the
     * connect, scan, battery and per-device threads, disconnects connected devices, unbinds and
     * unregisters. VisibilityThread and CmdListTask are interrupted in every case.
     */
    public void onBluetoothStop() {
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, "Bluetooth :onBluetoothStop 1");
        stopScan();
        if (receiverRegistered) {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, "Bluetooth :onBluetoothStop 2");
            if (sendSemaphore != null) {
                sendSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth :RW mohaSendSemaphore.release(); onBluetoothStop");
            }
            if (setFeatureSemaphore != null) {
                setFeatureSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth :RW mohaSetFeatureSemaphore.release();..onBluetoothStop");
            }
            if (sendThread != null && sendThread.isAlive()) {
                sendThread.interrupt();
                sendThread = null;
            }
            if (connectThread != null) {
                loopConnecting = false;
                if (connectThread.isAlive()) {
                    connectThread.interrupt();
                    connectThread = null;
                }
            }
            if (scanThread != null && scanThread.isAlive()) {
                scanThread.interrupt();
                scanThread = null;
            }
            stopBatteryScan();
            executor.shutdown();
            int count = devices.size();
            for (int i = 0; i < count; i++) {
                DeviceHolder bluetoothDeviceHolderTemp = (DeviceHolder) devices.get(i);
                if (bluetoothDeviceHolderTemp.connected)
                    disconnectDevice(bluetoothDeviceHolderTemp);
            }
            scanStarted = false;
            unbindService();
            receiverRegistered = false;
            // Kept under receiverRegistered, since unregistering a receiver that is not registered
            // throws IllegalArgumentException.
            context.unregisterReceiver(scanModeReceiver);
            context.unregisterReceiver(bluetoothStateReceiver);
            context.unregisterReceiver(deviceDataReceiver);
            if (handler != null && scanTimeout != null)
                handler.removeCallbacks(scanTimeout);
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, "Bluetooth :onBluetoothStop 3");
            for (int i = 0; i < threadPairs.size(); i++) {
                ThreadPair threadPair = (ThreadPair) threadPairs.valueAt(i);
                if (threadPair.intrThread != null)
                    threadPair.intrThread.interrupt();
                if (threadPair.dataThread != null)
                    threadPair.dataThread.interrupt();
            }
        }
        if (visibilityThread != null && !visibilityThread.isInterrupted()) {
            threadStopped = false;
            visibilityThread.interrupt();
            visibilityThread = null;
        }
        if (cmdListThread != null && !cmdListThread.isInterrupted()) {
            threadStopped = false;
            cmdListThread.interrupt();
            cmdListThread = null;
        }
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, "Bluetooth :onBluetoothStop 4");
        if (!handlerThread.isAlive())
            handlerThread.start();
    }

    /**
     * Registers the three receivers and sets state to 2 or 1 from the adapter; setState writes
     * directly, so any earlier state is overwritten.
     */
    public void onStart() {
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, "Bluetooth :onStart");
        if (!handlerThread.isAlive())
            handlerThread.start();
        if (looper == null)
            looper = handlerThread.getLooper();
        if (receiverHandler == null)
            receiverHandler = new Handler(looper);
        receiverRegistered = true;
        context.registerReceiver(scanModeReceiver, new IntentFilter("android.bluetooth.adapter.action.SCAN_MODE_CHANGED"));
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Data broadcasts are delivered on receiverHandler's looper, not the main thread; from
            // API 33 the receiver is registered as not exported, so only broadcasts from this app
            // reach it.
            context.registerReceiver(deviceDataReceiver, OhaBluetoothService.buildIntentFilter(), null, receiverHandler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(deviceDataReceiver, OhaBluetoothService.buildIntentFilter(), null, receiverHandler);
        }
        setState(bluetoothAdapter.isEnabled() ? 2 : 1, "");
    }

    /**
     * Skipped while debug logging is on and cmdListEnabled is off. Returns if a CmdListTask is
     * running and beat within 3 s; a stale one is flagged stopped and interrupted. The same task
     * object is reused with running set again, and a new thread starts.
     */
    void startCmdListThread() {
        if (AppConstants.isDebugLogging && !cmdListEnabled)
            return;
        if (cmdListThread != null && cmdListThread.isAlive() && cmdListRunning && cmdListTask.running) {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue runnableSentByCmdList return cp0:" + cmdListThread.isAlive() + ";" + cmdListRunning + ";" + cmdListTask.running));
            long lsystime = System.currentTimeMillis();
            // A heartbeat under 3000 ms old keeps the running thread; at 3000 ms or more it is
            // replaced.
            if (Math.abs(lastCmdListTime - lsystime) < 3000) {
                return;
            }
            if (AppConstants.isDebugLogging)
                Log.e(AppConstants.tensCommand, String.format("Bluetooth : sendValue runnableSentByCmdList restart _lsystime:" + lsystime + ";mlScanCmdListLastTime=" + lastCmdListTime));
            cmdListRunning = false;
            cmdListThread.interrupt();
            cmdListThread = null;
        }
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue runnableSentByCmdList start"));
        if (cmdListTask == null)
            cmdListTask = new CmdListTask();
        else
            cmdListTask.running = true;
        cmdListRunning = true;
        cmdListThread = new Thread(cmdListTask);
        cmdListThread.start();
    }

    /**
     * Disconnects the first entry with this exact address if it is connected; later matches are
     * not looked at.
     */
    public void disconnectByAddress(String address) {
        int deviceNum = devices.size();
        for (int i = 0; i < deviceNum; i++) {
            DeviceHolder deviceHolder = (DeviceHolder) devices.get(i);
            if (address.equals(deviceHolder.device.getAddress())) {
                if (deviceHolder.connected) {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth : DisConnectBluetooth...DisConnectBluetooth()" + deviceHolder.device.getAddress());
                    disconnectDevice(deviceHolder);
                }
                break;
            }
        }
    }

    /**
     * Keeps one battery thread: a live, running one is left alone, otherwise the old thread is
     * interrupted and a new one starts with the shared task object.
     */
    void startBatteryScan() {
        boolean debug = AppConstants.isDebugLogging;
        if (debug && batteryScanDisabled)
            return;
        if (debug)
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableBatteryScan startThreadBatteryScan cp0"));
        if (batteryThread != null) {
            if (batteryThread.isAlive() && batteryTask.running) {
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableBatteryScan startThreadBatteryScan cp2"));
                return;
            }
            batteryThread.interrupt();
        }
        if (batteryTask == null)
            batteryTask = new BatteryScanTask();
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableBatteryScan startThreadBatteryScan cp1"));
        batteryThread = new Thread(batteryTask);
        batteryThread.start();
    }

    /**
     * Three modes. command "All" removes every command for address, or every command when address
     * is also "All". address "Timeout" removes every command marked sent, from any device.
     * Otherwise only the queue head goes, and only if it is sent and matches both command and
     * address: with [A sent, B], removeCommand(B, addr) removes nothing.
     */
    public void removeCommand(String command, String address) {
        synchronized (cmdQueue) {
        try {
            int size = cmdQueue.size();
            Logger.info("Bluetooth : sendValue CmdList RemoveCmd start nSize = " + size + ";cmd = " + command);
            if (command.equals("All")) {
                boolean removed = true;
                // Rescans from the start after each removal, because removal shifts the indices
                // and shrinks the list.
                while (removed) {
                    int count = cmdQueue.size();
                    removed = false;
                    for (int i = 0; i < count; i++) {
                        CommandHolder holder = (CommandHolder) cmdQueue.get(i);
                        if (holder == null) {
                            Logger.error("Bluetooth : sendValue CmdList RemoveCmd BluetoothCommandHolderTemp =null ");
                            break;
                        }
                        if (holder.device.getAddress().equals(address) || address.equals("All")) {
                            Logger.error("Bluetooth : sendValue CmdList RemoveCmd add= " + holder.device.getAddress());
                            cmdQueue.remove(holder);
                            removed = true;
                            break;
                        }
                    }
                }
                return;
            }
            if (address.equals("Timeout")) {
                // drop every command already sent, rescanning after each removal
                boolean removed = true;
                while (removed) {
                    removed = false;
                    int count = cmdQueue.size();
                    for (int i = 0; i < count; i++) {
                        CommandHolder holder = (CommandHolder) cmdQueue.get(i);
                        if (holder == null) {
                            Logger.error("Bluetooth : sendValue CmdList RemoveCmd BluetoothCommandHolderTemp =null ");
                            break;
                        }
                        if (holder.sent) {
                            Logger.error("Bluetooth : sendValue CmdList RemoveCmd add= " + holder.device.getAddress());
                            cmdQueue.remove(holder);
                            removed = true;
                            break;
                        }
                    }
                }
                return;
            }
            if (size > 0) {
                CommandHolder holder = (CommandHolder) cmdQueue.get(0);
                if (holder == null) {
                    Logger.error("Bluetooth : sendValue CmdList RemoveCmd BluetoothCommandHolderTemp =null ");
                    return;
                }
                if (holder.sent && holder.command.equals(command) && holder.device.getAddress().equals(address)) {
                    Logger.info("Bluetooth : sendValue CmdList RemoveCmd index = 0;cmd = " + command);
                    cmdQueue.remove(holder);
                    Logger.info("Bluetooth : sendValue CmdList RemoveCmd size = " + cmdQueue.size());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Bluetooth : sendValue CmdList RemoveCmd Exception: " + e.toString());
        }
        }
        Logger.info("Bluetooth : sendValue CmdList RemoveCmd done:" + command);
    }

    /**
     * Runs on the handler thread through updateUi. With state 1 every listed device is reset,
     * detached and its threads stopped. Otherwise the entry with updatedAddress is marked
     * connected or not; if it is not listed, the service is asked for the device and it is added
     * with RSSI -50.
     */
    void onConnectStatusChanged(String updatedAddress, boolean isConnected) {
        int nListCount = devices.size();
        if (state == 1) {
            anyConnected = false;
            int count = devices.size();
            for (int i = 0; i < count; i++) {
                DeviceHolder holder = (DeviceHolder) devices.get(i);
                if (holder.device != null) {
                    if (service != null)
                        disconnectDevice(holder);
                    String address = holder.device.getAddress();
                    holder.lastSeenTime = 0;
                    holder.connecting = false;
                    holder.connected = false;
                    holder.disconnectNotified = true;
                    if (AppConstants.isDebugLogging) {
                        Log.i(TAG, "Bluetooth :UpdateDeviceList bIsConnecting =false ");
                        Log.i(TAG, "Bluetooth :UpdateDeviceList already find " + holder.lastSeenTime);
                        Log.i(TAG, "Bluetooth :UpdateDeviceList BluetoothDeviceHolderTemp.bIsRunning = false; ");
                    }
                    removeCommand("All", address);
                    holder.connectTime = 0;
                    holder.lastReceived = "";
                    holder.running = false;
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus BluetoothDetach bIsConnected = false BluetoothDetach start");
                    callback.onDeviceDetached(address);
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus BluetoothDetach bIsConnected = false BluetoothDetach done");
                    stopDeviceThreads(parseAddressSuffix(holder.device.getAddress()));
                }
                anyConnected = false;
            }
            return;
        }
        // A connect report without an address has nothing to attach to and is ignored.
        if (updatedAddress.equals("") && isConnected) {
            return;
        }
        if (AppConstants.isDebugLogging) {
            String sss = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm").format(Calendar.getInstance().getTime());
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.authorName, "Bluettooth :StopOutputAllDirect bluetoothDevice.bIsRus=" + intrDataQueue.size() + ", data=" + sss);
            if (isConnected) {
                anyConnected = true;
                sss = sss + "..connected";
            }
            new AlertDialog.Builder(context).setTitle("bt status").setMessage(sss).show();
        }
        boolean found = false;
        DeviceHolder bluetoothDeviceHolderTemp = null;
        for (int i = 0; i < nListCount; i++) {
            bluetoothDeviceHolderTemp = (DeviceHolder) devices.get(i);
            if (!bluetoothDeviceHolderTemp.device.getAddress().equals(updatedAddress)) {
                continue;
            }
            bluetoothDeviceHolderTemp.lastSeenTime = System.currentTimeMillis();
            bluetoothDeviceHolderTemp.connecting = false;
            bluetoothDeviceHolderTemp.connected = isConnected;
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :UpdateDeviceList bIsConnecting =false ");
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :UpdateDeviceList already find " + bluetoothDeviceHolderTemp.lastSeenTime);
            if (isConnected) {
                bluetoothDeviceHolderTemp.connectTime = System.currentTimeMillis();
                anyConnected = true;
                bluetoothDeviceHolderTemp.connectTime = System.currentTimeMillis();
                AppUtils.dismissProgress();
                if (retryDialog != null && retryDialog.isShowing()) {
                    retryDialog.dismiss();
                }
            } else {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus RemoveDevice");
                // A disconnected device is reported through onDeviceRemoved but stays in devices.
                removeDevice(bluetoothDeviceHolderTemp.device);
            }
            found = true;
            break;
        }
        if (!found) {
            if (service != null) {
                BluetoothDevice dev = service.findDevice(updatedAddress);
                if (dev != null) {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :UpdateDeviceList not found then add it : " + updatedAddress);
                    bluetoothDeviceHolderTemp = updateDevice(dev, -50);
                    found = true;
                }
            }
        }
        updateConnectStatus();
        if (found && bluetoothDeviceHolderTemp != null) {
            bluetoothDeviceHolderTemp.connecting = false;
            if (isConnected) {
                bluetoothDeviceHolderTemp.connecting = false;
                // Commands left from a previous link are dropped on connect.
                removeCommand("All", bluetoothDeviceHolderTemp.device.getAddress());
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = true");
                if (callback != null) {
                    callback.onDeviceConnected(updatedAddress);
                    // onDeviceConnected runs on its own thread, so subclass work does not hold up
                    // the handler thread.
                    new Thread(new MessageRunnable(bluetoothDeviceHolderTemp.device) {
                        @Override
                        public void run() {
                            onDeviceConnected(device);
                        }
                    }).start();
                    if (retryDialog != null && retryDialog.isShowing()) {
                        retryDialog.dismiss();
                    }
                    AppUtils.dismissProgress();
                }
                // The IntrDataTask thread starts before its pair is stored; it checks threadPairs
                // only when it has queued data, and a missing pair then makes it return.
                ThreadPair threadPair = new ThreadPair();
                threadPair.intrThread = new Thread(new IntrDataTask(updatedAddress));
                threadPair.intrThread.start();
                threadPairs.put(parseAddressSuffix(updatedAddress), threadPair);
            } else {
                bluetoothDeviceHolderTemp.connectTime = 0;
                bluetoothDeviceHolderTemp.lastReceived = "";
                // While isWriteBusy is set the subclass hook decides; otherwise running is
                // cleared.
                if (AppConstants.isWriteBusy) {
                    onDisconnectRequested(bluetoothDeviceHolderTemp);
                } else {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus BluetoothDeviceHolderTemp.bIsRunning = false");
                    bluetoothDeviceHolderTemp.running = false;
                }
                removeCommand("All", bluetoothDeviceHolderTemp.device.getAddress());
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false");
                if (callback != null) {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false BluetoothDetach start");
                    callback.onDeviceDetached(updatedAddress);
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false BluetoothDetach done");
                }
                stopDeviceThreads(parseAddressSuffix(bluetoothDeviceHolderTemp.device.getAddress()));
            }
        }
    }

    void onDataReceived(String address, byte[] value) {
        handleReceivedData(address, value, false);
    }

    /**
     * Two paths. Interrupt data is unpacked and posted to onInterruptData. Other data is matched
     * against sentValue: echoes of the sent command feed featureValue, other packets build
     * receiveBuffer, and once a reply counts as complete it is routed by the sent command to a
     * setter and the waiting semaphores are released.
     */
    void handleReceivedData(String address, byte[] value, boolean bIsIntrData) {
        int length = value.length;
        // value[0] is read as a signed byte length; an empty array throws here.
        byte nDataLength = value[0];
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :addData nDataLength:" + (int) nDataLength);
        if (bIsIntrData) {
            if (AppConstants.isDebugLogging)
                Log.e(TAG, "Bluetooth :RW onInterruptIn :_bIsIntr=" + bIsIntrData);
            // Needs a length above 4; the payload is length - 3 bytes from index 3. Example:
            // length 7 copies value[3..6]. If the array is shorter than the length, the copy
            // throws, is caught, and a zero-filled array is still posted.
            if (nDataLength <= 4) {
                if (AppConstants.isDebugLogging)
                    Log.e(TAG, "Bluetooth :RW onInterruptIn :data= null");
                return;
            }
            int nSentData = nDataLength - 3;
            if (nSentData <= 0) {
                if (AppConstants.isDebugLogging)
                    Log.e(TAG, "Bluetooth :RW onInterruptIn :data= nSentData nDataLength:" + (int) nDataLength);
                return;
            }
            byte[] received = new byte[nSentData];
            try {
                System.arraycopy(value, 3, received, 0, nSentData);
            } catch (Exception error) {
                error.printStackTrace();
            }
            try {
                // Interrupt data callbacks run on the UiHandlerHolder thread, one at a time in
                // arrival order.
                UiHandlerHolder.post(new MessageRunnable(address, received) {
                    @Override
                    public void run() {
                        if (AppConstants.isDebugLogging)
                            Log.i(AppConstants.authorName, "onInterruptIn cp 0,  data=" + HexUtil.bytesToHex(data));
                        callback.onInterruptData(text, data);
                        if (AppConstants.isDebugLogging)
                            Log.i(AppConstants.authorName, "onInterruptIn cp 1, end ");
                    }
                });
            } catch (Exception error) {
                error.printStackTrace();
                if (AppConstants.isDebugLogging)
                    Log.e(TAG, "Bluetooth :mexecIntrIn" + error.toString());
            }
            return;
        }
        String hex = HexUtil.bytesToHex(value);
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :RW BroadcastReceiver cp0(StringByteToHex):" + hex + ";strAddress:" + address);
        // A reply with no command pending is dropped, since everything below compares against
        // sentValue.
        if (sentValue == null || sentValue.equals(""))
            return;
        // Dropping the last character widens the match: for sentValue "190C" any reply hex
        // containing "190" counts as its echo.
        String strSendData = sentValue.substring(0, sentValue.length() - 1);
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :RW BroadcastReceiver:strSendData:" + strSendData);
        try {
            asciiBuffer = new String(value, "UTF-8");
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :RW BroadcastReceiver strAscii cp0:" + asciiBuffer);
            if (asciiBuffer != null) {
                Logger.info("Bluetooth : strAscii=" + asciiBuffer);
                // A device timeout report brings the app forward at once and calls onDeviceTimeout
                // for a running device.
                if (asciiBuffer.indexOf("DEV:TIMEOUT") != -1) {
                    if (AppConstants.isDebugLogging) {
                        Log.i(TAG, "Bluetooth :CallAppToForeground start strAscii:" + asciiBuffer);
                        Log.i(TAG, "Bluetooth : strAscii=DEV:TIMEOUT");
                        Log.i(TAG, "Bluetooth : CallAppToForeground start");
                    }
                    bringAppToForeground(0);
                    DeviceHolder bluetoothDeviceHolderTemp = findDeviceByAddress(address);
                    Logger.info("Bluetooth : " + address + ";bIsRunning=" + bluetoothDeviceHolderTemp.running);
                    if (bluetoothDeviceHolderTemp.running)
                        onDeviceTimeout(bluetoothDeviceHolderTemp, true);
                } else {
                    Logger.info("Bluetooth : strAscii !=DEV:TIMEOUT " + asciiBuffer);
                }
                // Everything from the marker to the end of the text is passed on as the button
                // command.
                int index = asciiBuffer.indexOf(DEV_BTNASCIIONLY);
                if (index >= 0) {
                    String command = asciiBuffer.substring(index, asciiBuffer.length());
                    Logger.info("Bluetooth : strAscii onBtnClick command = " + command);
                    callback.onButtonCommand(address, command);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (hex.indexOf(" ") < 0)
            hex = hex.replace(" ", "");
        if (AppConstants.isDebugLogging) {
            Log.i(TAG, "Bluetooth :BroadcastReceiver:bIsCommand judge start StringByteToHex:" + hex);
            Log.i(TAG, "Bluetooth :BroadcastReceiver:bIsCommand judge start strSendData:" + strSendData);
        }
        boolean isCommand;
        // A reply counts as an echo when its hex contains strSendData, ignoring case, and does not
        // start with CMD_8190C. The echo minus its first byte goes into featureValue, and a
        // command starting with "190e" ends the setData wait.
        if (hex.toLowerCase().indexOf(strSendData.toLowerCase()) != -1 && hex.indexOf(CMD_8190C) != 0) {
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :BroadcastReceiver:bIsCommand judge" + true);
            if (hex.length() > 2) {
                hex = hex.substring(2);
                featureValue += hex;
            }
            if (strSendData.toLowerCase().indexOf("190e") == 0) {
                setDataSemaphore.release();
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :RW BroadcastReceiver:mohaSetDataSemaphore release:" + strSendData);
            }
            isCommand = true;
        } else {
            unmatchedData += hex;
            isCommand = false;
        }
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :RW BroadcastReceiver:bIsCommand :" + isCommand + ";strSendData=" + strSendData);
        // Battery reply: parsed on the handler, the text stored with updateDeviceValue, the
        // command removed and the get wait ended.
        if (hex.indexOf(CMD_8190C) == 0) {
            // inside BaseTask, "value" is its String field: the reply goes in under its own name
            final byte[] reply = value;
            handler.post(new BaseTask(hex, address) {
                @Override
                public void run() {
                    // The outer task drops the reply when the task's name is longer than 18
                    // characters, before posting the parse.
                    if (name.length() > 18)
                        return;
                    handler.post(new BaseTask(reply, address) {
                        @Override
                        public void run() {
                            if (AppConstants.isDebugLogging)
                                Log.i(TAG, "Bluetooth :RW BroadcastReceiver:190c :" + name);
                            try {
                                if (AppConstants.isDebugLogging) {
                                    Log.i(TAG, "Bluetooth :RW BroadcastReceiver:190c inByteArray[5]:" + (int) payload[5]);
                                    Log.i(TAG, "Bluetooth :RW BroadcastReceiver:190c inByteArray[6]:" + (int) payload[6]);
                                    Log.i(TAG, "Bluetooth :RW BroadcastReceiver:190c new string:" + new String(payload, "UTF-8"));
                                    Log.i(TAG, "Bluetooth :RW BroadcastReceiver:190c bytesToHex:" + HexUtil.bytesToHex(payload));
                                }
                                // Bytes 5 and 6 form a big-endian value. Example: 0x00 0x50 gives
                                // 80, shown as "80%"; 0x9C 0x40 gives 40000, divided by 10000 and
                                // shown as "4.0V".
                                float iBatteryVol = (payload[5] & 0xff) * 256 + (payload[6] & 0xff);
                                String battery;
                                // small values are a percentage, larger ones a voltage
                                if (iBatteryVol < 128.0F) {
                                    battery = (int) iBatteryVol + "%";
                                } else {
                                    battery = iBatteryVol / 10000.0F + "V";
                                }
                                if (AppConstants.isDebugLogging)
                                    Log.i(TAG, "Bluetooth :RW BroadcastReceiver:190c GET:" + battery);
                                updateDeviceValue(name, battery);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :RW BroadcastReceiver strAsciiEnd:mohaGetSemaphore.release()String data:;" + receiveBuffer);
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :RW BroadcastReceiver mohaSendSemaphore data:;" + receiveBuffer);
            receiveBuffer = "";
            removeCommand(sentValue, address);
            getSemaphore.release();
            if (AppConstants.isUpdating) {
                sendSemaphore.release();
            }
        } else if (asciiBuffer.indexOf(DEV_PBOFF) != -1) {
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :RW DisConnectBluetooth:" + DEV_PBOFF);
            // The power-off marker disconnects the sender; it is checked only when the reply was
            // not a battery reply.
            disconnectByAddress(address);
        }
        byte[] strByteZero = {0};
        boolean bIsHaveEnd;
        try {
            // Decoded again here; below, its first character and any spaces are dropped before it
            // is used.
            asciiBuffer = new String(value, "UTF-8");
            // A one-character string holding the NUL character; a NUL in a reply marks its end.
            String strAsciiEnd = new String(strByteZero, "UTF-8");
            if (asciiBuffer != null) {
                if (AppConstants.isDebugLogging) {
                    Log.i(TAG, "Bluetooth :BroadcastReceiver strAscii:" + asciiBuffer + ";strAscii size_1=" + asciiBuffer.length());
                    Log.i(TAG, "Bluetooth :BroadcastReceiver StringByteToHex:" + hex + ";StringByteToHex size_1=" + hex.length());
                }
                asciiBuffer = asciiBuffer.substring(1, asciiBuffer.length()).replace(" ", "");
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :BroadcastReceiver strAscii:" + asciiBuffer + ";strAscii size_2=" + asciiBuffer.length());
                // How a non-echo packet is added depends on the command: UUID reads keep only text
                // starting with a fixed digit run; 1901, 1908 and packets of the feature in flight
                // keep the hex without its length byte; other commands, and any containing "1903",
                // keep the ASCII text.
                if (sentValue.indexOf(CMD_READ_UUID) == 0) {
                    if (asciiBuffer.indexOf("123456789") == 0 && !isCommand) {
                        receiveBuffer += asciiBuffer;
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData +=strAscii:" + receiveBuffer);
                    }
                } else if (!isCommand) {
                    if (sentValue.indexOf("1903") == -1
                            && (sentValue.indexOf("190100") >= 0 || sentValue.indexOf("190800") >= 0
                            || sentValue.indexOf(CMD_READ_URL_PREFIX) == -1 && expectedValue.indexOf(sentValue.replace("00", "")) >= 0)) {
                        String strLength = hex.substring(0, 2);
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver strLength :" + strLength);
                        hex = hex.substring(2);
                        receiveBuffer += hex;
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData +=StringByteToHex:" + receiveBuffer);
                    } else {
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData org=:" + receiveBuffer);
                        receiveBuffer += asciiBuffer;
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData +=strAscii:" + receiveBuffer);
                    }
                }
            }
            // For UUID reads the non-echo hex, minus its first character, is appended as well.
            if (sentValue.indexOf(CMD_READ_UUID) == 0) {
                Logger.info("Bluetooth :RW BroadcastReceiver mStrReadUUID");
                hex = hex.substring(1, hex.length());
                hex = hex.replace(" ", "");
                if (!isCommand) {
                    receiveBuffer += hex;
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrReceiverData +=StringByteToHex:" + receiveBuffer);
                }
            }
            Logger.info("Bluetooth :RW BroadcastReceiver   judge bIsCommand=" + isCommand);
            if (isCommand) {
                bIsHaveEnd = false;
            } else {
                if (AppConstants.isDebugLogging) {
                    Logger.info("Bluetooth :RW BroadcastReceiver   judge " + receiveBuffer.length() + ";mstrSentFactureValue=" + expectedValue);
                    Logger.info("Bluetooth :RW BroadcastReceiver   judge " + sentValue.length() + ";mstrSentValue=" + sentValue);
                }
                // Only non-echo packets are kept as raw chunks for joinReceiveData.
                receiveChunks.add(value);
                bIsHaveEnd = false;
                // End tests: a 1901 read ends at 48 buffered characters, a feature read whose
                // expectedValue contains "190800" at 16, and others at a NUL in the packet or the
                // buffer, with UUID reads also ending on a zero digit. Each end copies
                // receiveBuffer to featureReadResult and releases getFeature's wait.
                if (sentValue.indexOf("190100") >= 0) {
                    if (AppConstants.isDebugLogging) {
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver  1901 judge " + receiveBuffer.length());
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1901 mArraysReceiver.add:" + receiveChunks.size());
                    }
                    featureReadResult = receiveBuffer;
                    if (featureReadResult.length() >= 48) {
                        if (AppConstants.isDebugLogging) {
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1901 mStrGetFeatureData:" + featureReadResult);
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1901 mohaGetFeatureSemaphore release");
                        }
                        getFeatureSemaphore.release();
                        bIsHaveEnd = true;
                    }
                } else if (expectedValue.indexOf("190800") >= 0 && expectedValue.indexOf(sentValue.replace("00", "")) >= 0
                        && expectedValue.length() != sentValue.length() - 2) {
                    // The length test separates a multi-packet request from a single one: for
                    // sentValue "123400", shortened to "1234", an expectedValue "1234" has length
                    // 4 = 6 - 2 and is taken as the request itself, not as a read.
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver  1908 judge " + receiveBuffer.length());
                    featureReadResult = receiveBuffer;
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1908 mArraysReceiver.add:" + receiveChunks.size());
                    if (receiveBuffer.length() >= 16) {
                        if (AppConstants.isDebugLogging) {
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1908 mStrGetFeatureData:" + featureReadResult);
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver 1908 mohaGetFeatureSemaphore release");
                        }
                        getFeatureSemaphore.release();
                        bIsHaveEnd = true;
                    }
                } else if (asciiBuffer.indexOf(strAsciiEnd) == -1 && (receiveBuffer.indexOf(strAsciiEnd) == -1 || receiveBuffer.length() <= 0)) {
                    if (hex.indexOf("0") != -1 && receiveBuffer.indexOf("0") != -1 && receiveBuffer.length() > 0) {
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver StringByteToHex:" + hex);
                        if (sentValue.indexOf(CMD_READ_UUID) == 0) {
                            receiveBuffer = receiveBuffer.substring(1, receiveBuffer.length());
                            featureReadResult = receiveBuffer;
                            if (AppConstants.isDebugLogging)
                                Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData mStrReadUUID mArraysReceiver.add:" + receiveChunks.size());
                            if (AppConstants.isDebugLogging) {
                                Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData:" + featureReadResult);
                                Log.i(TAG, "Bluetooth :RW BroadcastReceiver mohaGetFeatureSemaphore release mStrReadUUID");
                            }
                            getFeatureSemaphore.release();
                            bIsHaveEnd = true;
                        }
                    }
                } else {
                    if (AppConstants.isDebugLogging)
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver mstrSentValue=" + sentValue + ";strAsciiEnd:" + strAsciiEnd);
                    if (receiveBuffer.indexOf(strAsciiEnd) != -1) {
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :mStrReceiverData cp1=" + receiveBuffer);
                        // Text after the first NUL is cut off.
                        receiveBuffer = receiveBuffer.substring(0, receiveBuffer.indexOf(strAsciiEnd));
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :mStrReceiverData cp2=" + receiveBuffer);
                    }
                    featureReadResult = receiveBuffer;
                    if (AppConstants.isDebugLogging) {
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData mArraysReceiver.add:" + receiveChunks.size());
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData:" + featureReadResult);
                        Log.i(TAG, "Bluetooth :RW BroadcastReceiver mohaGetFeatureSemaphore release");
                    }
                    getFeatureSemaphore.release();
                    bIsHaveEnd = true;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bIsHaveEnd = false;
        }
        Logger.info("Bluetooth :mstrSentValue = " + sentValue + ";revlength = " + receiveBuffer.length());
        // A URL read also ends at 128 buffered characters without a NUL.
        if (!bIsHaveEnd && receiveBuffer.length() >= 128 && (readUrlCommand.equals(sentValue) || sentValue.indexOf(CMD_READ_URL_PREFIX) == 0)) {
            Logger.info("Bluetooth : read url done bIsHaveEnd= " + true);
            bIsHaveEnd = true;
        }
        // Early exit when no packet send is waiting, the reply is not complete and the command is
        // none of those handled below; listed commands and multi-packet feature reads always go
        // on. While updating, arriving data pushes cmdListTimeout 200 ms further.
        if (!sendingMulti && (sendSemaphore == null || !bIsHaveEnd) && sentValue.indexOf(CMD_1905) != 0 && sentValue.indexOf(CMD_190B) != 0
                && sentValue.indexOf(CMD_190D) != 0 && sentValue.indexOf(CMD_190E04_SPEED) != 0 && sentValue.indexOf(CMD_190C_POWERSTATE) != 0
                && sentValue.indexOf(CMD_1907) != 0 && sentValue.indexOf(CMD_1901) != 0 && sentValue.indexOf(CMD_1908) != 0
                && sentValue.indexOf(CMD_STATUS_PREFIX) != 0
                && (expectedValue.indexOf(sentValue.replace("00", "")) < 0 || expectedValue.length() == sentValue.length() - 2)) {
            if (!isCommand) {
                Logger.info("Bluetooth : reset _timeOutRCmdList cp3");
                if (AppConstants.isUpdating && receiveBuffer.length() > 0) {
                    handler.removeCallbacks(cmdListTimeout);
                    handler.postDelayed(cmdListTimeout, 200);
                }
            }
            return;
        }
        // Echo handling: the echo of a read command clears the buffer and returns, since the data
        // reply is still to come.
        if (isCommand) {
            String shortCommand = sentValue.replace("00", "");
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :bIsCommand RETURN judge start: " + sentValue + ":" + receiveBuffer + ":" + asciiBuffer + ":" + shortCommand);
            // An echo of a packet of the feature in flight whose expectedValue starts with one of
            // these two prefixes also ends the send wait.
            if ((expectedValue.startsWith("01F100") || expectedValue.startsWith("01F180")) && shortCommand.length() != 0
                    && expectedValue.indexOf(shortCommand) >= 0 && expectedValue.length() != sentValue.length() - 2) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :mohaSendSemaphore mohaSendSemaphore RELEASE : " + sentValue + ":" + receiveBuffer + ":" + asciiBuffer
                            + ":" + expectedValue + ":" + shortCommand);
                sendSemaphore.release();
            }
            if (readUrlCommand.equals(sentValue) || CMD_READ_MODEL.equals(sentValue) || CMD_READ_UUID.equals(sentValue)
                    || sentValue.indexOf(CMD_STATUS_PREFIX) == 0 || CMD_190C_POWERSTATE.equals(sentValue)
                    || CMD_1901.equals(sentValue) || CMD_1902.equals(sentValue) || CMD_1908.equals(sentValue) || CMD_STATUS_ACK.equals(sentValue)
                    || shortCommand.length() != 0 && expectedValue.indexOf(shortCommand) >= 0 && expectedValue.length() != sentValue.length() - 2) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :bIsCommand RETURN : " + sentValue + ":" + receiveBuffer + ":" + asciiBuffer + ":" + expectedValue + ":" + shortCommand);
                receiveBuffer = "";
                return;
            }
            if (sentValue.indexOf(CMD_READ_URL_PREFIX) == 0 || sentValue.indexOf(CMD_READ_MODEL_PREFIX) == 0 || sentValue.indexOf(CMD_READ_UUID_PREFIX) == 0
                    || sentValue.indexOf(CMD_STATUS_PREFIX) == 0 || sentValue.indexOf(CMD_190C_POWERSTATE) == 0) {
                if (AppConstants.isDebugLogging)
                    Log.i(TAG, "Bluetooth :bIsCommand RETURN : " + sentValue);
                receiveBuffer = "";
                return;
            }
            if (AppConstants.isDebugLogging)
                Log.i(TAG, "Bluetooth :RW BroadcastReceiver strAsciiEnd:mohaSendSemaphore.release()sent data is command:;"
                        + sentValue + ":" + receiveBuffer);
        } else if (readUrlTest) {
            // Loop test: each of the three reads stores its reply; once all three are in they are
            // compared with fixed expected values, counted as ok or failed and cleared, and after
            // testCount results a summary dialog shows.
            if (readUrlCommand.equals(sentValue)) {
                urlResult = receiveBuffer;
            } else if (CMD_READ_MODEL.equals(sentValue)) {
                modelResult = receiveBuffer;
            } else if (CMD_READ_UUID.equals(sentValue)) {
                uuidResult = receiveBuffer;
            }
            removeCommand(sentValue, address);
            receiveBuffer = "";
            sendSemaphore.release();
            if (urlResult.equals("") || uuidResult.equals("") || modelResult.equals("")) {
                return;
            }
            if (urlResult.equals("http://www.vendor.example/OHA/bratalia") && uuidResult.equals("0123456789abcdef")
                    && modelResult.equals("brataLia")) {
                testOkCount++;
                String testMessage = "Bluetooth :ReadURL_Test ok :" + testOkCount;
                callback.onLogMessage(testMessage);
                Log.i(TAG, testMessage);
                urlResult = "";
                uuidResult = "";
                modelResult = "";
            } else {
                testFailCount++;
                String testMessage = "Bluetooth :ReadURL_Test fail :" + testFailCount + " : " + testFailCount + " : " + receiveBuffer;
                callback.onLogMessage(testMessage);
                Log.i(TAG, testMessage);
                testFailLog = testFailLog + receiveBuffer;
                testFailLog = testFailLog + " :: ";
                urlResult = "";
                uuidResult = "";
                modelResult = "";
            }
            int okCount = testOkCount;
            if (testFailCount + okCount == testCount) {
                final String message = String.format("Test done : \n Ok : %d\nFail : %d\n%s", okCount, testFailCount, testFailLog);
                callback.onLogMessage(message);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context).setCancelable(true).setTitle("bluetooth read test")
                                .setMessage(message)
                                .setPositiveButton(context.getString(StringRes.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                    }
                });
            }
        } else {
            Logger.info("Bluetooth : not command mstrSentValue = " + sentValue);
            // Routing of complete non-echo replies: a URL read waits for its end and goes to
            // setDeviceInfo; model reads go to setModelName, UUID reads to setDeviceUuid, status
            // reads to setDevStatus; 1908 and feature reads need 16 characters and 1901 reads 48.
            // Each finished read clears the buffer, removes its command and ends the get wait.
            if (!readUrlCommand.equals(sentValue) && sentValue.indexOf(CMD_READ_URL_PREFIX) != 0 || !bIsHaveEnd) {
                if ((readUrlCommand.equals(sentValue) || sentValue.indexOf(CMD_READ_URL_PREFIX) == 0) && !bIsHaveEnd) {
                    Logger.info("Bluetooth : read url = bIsHaveEnd=" + bIsHaveEnd);
                    return;
                }
                if (!CMD_READ_MODEL.equals(sentValue) && sentValue.indexOf(CMD_READ_MODEL_PREFIX) != 0) {
                    if (CMD_READ_UUID.equals(sentValue)) {
                        Logger.info("Bluetooth : read uuid = " + receiveBuffer);
                        // A 32-character buffer stores the ASCII text as uuid instead of the
                        // buffer.
                        if (receiveBuffer.length() == 32) {
                            setDeviceUuid(address, asciiBuffer);
                        } else {
                            setDeviceUuid(address, receiveBuffer);
                        }
                        asciiBuffer = "";
                        receiveBuffer = "";
                        removeCommand(sentValue, address);
                        if (AppConstants.isUpdating) {
                            sendSemaphore.release();
                        }
                        getSemaphore.release();
                    } else if (sentValue.indexOf(CMD_STATUS_PREFIX) >= 0) {
                        String strLength = hex.substring(0, 2);
                        if (AppConstants.isDebugLogging) {
                            Log.i(TAG, "Bluetooth :RW BroadcastReceiver strLength :" + strLength);
                            Logger.info("Bluetooth : read brataLiaStatus = " + receiveBuffer);
                            Logger.info("Bluetooth : read brataLiaStatus = " + hex);
                            handler.post(new BaseTask(hex) {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "status = " + name, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        setDevStatus(address, hex);
                        receiveBuffer = "";
                        removeCommand(sentValue, address);
                        if (AppConstants.isUpdating) {
                            sendSemaphore.release();
                        }
                        getSemaphore.release();
                    } else if (!CMD_1901.equals(sentValue) && sentValue.indexOf(CMD_1901) != 0) {
                        if (CMD_1908.equals(sentValue) || sentValue.indexOf(CMD_1908) == 0
                                || expectedValue.indexOf(sentValue.replace("00", "")) >= 0 && expectedValue.length() != sentValue.length() - 2) {
                            Logger.info("Bluetooth : mStr1908 = " + receiveBuffer + ";size=" + receiveBuffer.length());
                            lastResult = receiveBuffer;
                            if (lastResult.length() < 16) {
                                Logger.info("Bluetooth : ; mStr1908  get = " + receiveBuffer.length());
                                Logger.info("Bluetooth : reset _timeOutRCmdList cp2");
                                return;
                            }
                            Logger.info("Bluetooth : ; mStr1908  return = " + lastResult.length());
                            receiveBuffer = "";
                            removeCommand(sentValue, address);
                            if (AppConstants.isUpdating) {
                                sendSemaphore.release();
                            }
                            getSemaphore.release();
                        }
                    } else {
                        Logger.info("Bluetooth : mStr1901 = " + receiveBuffer + ";size=" + receiveBuffer.length());
                        lastResult = receiveBuffer;
                        // Short 1901 replies re-arm getTimeout 300 ms out, so a reply that stalls
                        // below 48 characters is dropped.
                        if (lastResult.length() < 48) {
                            Logger.info("Bluetooth : ; mStr1901  get = " + receiveBuffer.length());
                            Logger.info("Bluetooth : reset _timeOutRCmdList cp1");
                            handler.removeCallbacks(getTimeout);
                            handler.postDelayed(getTimeout, 300);
                            return;
                        }
                        Logger.info("Bluetooth : ; mStr1901  return = " + lastResult.length());
                        receiveBuffer = "";
                        removeCommand(sentValue, address);
                        if (AppConstants.isUpdating) {
                            sendSemaphore.release();
                        }
                        getSemaphore.release();
                    }
                } else {
                    setModelName(address, receiveBuffer);
                    receiveBuffer = "";
                    removeCommand(sentValue, address);
                    if (AppConstants.isUpdating) {
                        sendSemaphore.release();
                    }
                    getSemaphore.release();
                }
            } else {
                setDeviceInfo(address, receiveBuffer);
                receiveBuffer = "";
                removeCommand(sentValue, address);
                if (AppConstants.isUpdating) {
                    sendSemaphore.release();
                }
                getSemaphore.release();
            }
        }
        if (AppConstants.isDebugLogging)
            Log.i(TAG, "Bluetooth :RW BroadcastReceiver strAsciiEnd:mohaSendSemaphore.release()sent data:;" + sentValue
                    + ":" + receiveBuffer);
        // Common end: the command is removed again and both the get and the getFeature waits end,
        // so a waiter wakes whichever read it was on.
        removeCommand(sentValue, address);
        if (AppConstants.isUpdating) {
            sendSemaphore.release();
        }
        getFeatureSemaphore.release();
        getSemaphore.release();
    }

    /**
     * Synchronized on the instance. Does nothing while the adapter is off. A running scan is
     * stopped and given 100 ms before the new one, and results are filtered to the service UUID of
     * OhaBluetoothService. Background restarts from scanTimeout use balanced mode, the others low
     * latency.
     */
    public synchronized void startScanning(boolean bIsBackground) {
        Logger.info("Bluetooth : FindBluetoothDevice " + bluetoothAdapter.isEnabled());
        if (!bluetoothAdapter.isEnabled()) {
            Logger.info("Bluetooth : FindBluetoothDevice cp0");
            return;
        }
        Logger.info("Bluetooth : FindBluetoothDevice scanStarted=" + scanStarted);
        if (scanStarted) {
            if (leScanner != null && leScanCallback != null) {
                leScanner.stopScan(leScanCallback);
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // scanStarted is set even when leScanner or the callback is still null and no scan starts;
        // only an exception from startScan clears it again.
        scanStarted = true;
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(OhaBluetoothService.serviceParcelUuid).build());
        Logger.info("Bluetooth :FindBluetoothDevice bIsBackground=" + bIsBackground);
        ScanSettings settings = bIsBackground
                ? new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
                : new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        Logger.info("Bluetooth bIsScan cp0");
        if (leScanner != null && leScanCallback != null) {
            try {
                Logger.info("Bluetooth bIsScan cp1");
                leScanner.startScan(filters, settings, leScanCallback);
                scanRunning = true;
            } catch (Exception e) {
                e.printStackTrace();
                scanStarted = false;
            }
        }
    }

    public synchronized byte[] getData(int addressSuffix, int dataLength) {
        receiveBuffer = "";
        byte[] bytes;
        synchronized (featureLock) {
            bytes = receiveBuffer.getBytes();
        }
        receiveBuffer = "";
        return bytes;
    }

    /**
     * Synchronized on the instance. Returns the raw reply of a feature request, the joined
     * non-echo chunks without their length bytes, or null when the device is not found or no chunk
     * arrived before the 2 s timeout.
     */
    public synchronized byte[] getFeature(int addressSuffix, byte[] featureData) {
        DeviceHolder bluetoothDeviceHolderTemp = findDeviceById(addressSuffix);
        if (bluetoothDeviceHolderTemp == null) {
            Logger.error("Bluetooth :getFeature device is null");
            return null;
        }
        if (featureLock == null)
            featureLock = new Object();
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : getFeature Begin"));
        int nWaitCount = 0;
        while (cmdQueue.size() > 0 && nWaitCount < 20) {
            try {
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : getFeature nWaitCount= " + nWaitCount));
                nWaitCount += 1;
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Timer and fresh semaphore are set before sending, so neither a fast reply nor the
        // timeout can be missed.
        handler.removeCallbacks(getFeatureTimeout);
        getFeatureSemaphore = new Semaphore(0);
        handler.postDelayed(getFeatureTimeout, 2000);
        // Held while starting the send thread; that thread also takes SEND_LOCK and so begins only
        // after this block.
        synchronized (SEND_LOCK) {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : getFeature Begin:") + HexUtil.bytesToHex(featureData));
            receiveChunks.clear();
            featureReadResult = "";
            String featureHex = expectedValue = HexUtil.bytesToHex(featureData);
            startSendThread(bluetoothDeviceHolderTemp.device, featureHex);
        }
        try {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : getFeature wait"));
            getFeatureSemaphore.acquire();
            expectedValue = "";
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : getFeature wait done"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] result = null;
        try {
            synchronized (featureLock) {
                handler.removeCallbacks(getFeatureTimeout);
                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, "Bluetooth : getFeature : wait done 1:" + receiveBuffer);
                    Log.i(AppConstants.tensCommand, "Bluetooth : getFeature : wait done 2:" + featureReadResult);
                }
                // The chunks are joined under featureLock.
                result = joinReceiveData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            expectedValue = "";
        }
        return result;
    }

    /**
     * Called when a running device reports its timeout marker.
     */
    abstract void onDeviceTimeout(DeviceHolder deviceHolder, boolean timeout);

    /**
     * Called on a new thread after a device connects.
     */
    abstract void onDeviceConnected(BluetoothDevice device);

    /**
     * Called instead of clearing running when a device disconnects while AppConstants.isWriteBusy
     * is set.
     */
    abstract void onDisconnectRequested(DeviceHolder deviceHolder);

    /**
     * Inner class, not static, so its uuid default reads the outer defaultUuid; the queues compare
     * holders by identity.
     */
    public class DeviceHolder {
        public String name = "";
        public BluetoothDevice device = null;
        /**
         * Cache for parseAddressSuffix; -1 means not parsed yet.
         */
        public long addressNumber = -1L;
        /**
         * Set on connect and zeroed on disconnect; upsertDevice measures scan sightings against
         * it.
         */
        public long connectTime = 0L;
        /**
         * Last scan sighting or status change; VisibilityThread drops entries not connected once
         * it is over 12 s old.
         */
        public long lastSeenTime = 0L;
        public boolean disconnectNotified = false;
        public boolean connected = false;
        public boolean connecting = false;
        /**
         * Marks a device with output in progress; disconnectDevice clears its commands only when
         * set.
         */
        public boolean running = false;
        public boolean paired = false;
        public boolean visible = true;
        /**
         * Whether a failed connect may show the retry dialog; the dialog's cancel actions clear
         * it.
         */
        public boolean retryEnabled = true;
        public boolean selected = false;
        public byte mode = 4;
        public int intensity = 10;
        public byte level = 6;
        public byte defaultLevel = 6;
        public byte program = 0;
        public byte lastProgram = -1;
        public boolean outputOn = false;
        public byte defaultMode = 4;
        public int retryLimit = 3;
        public boolean timerOn = false;
        public int timerMinutes = 10;
        public String firmware = "";
        public byte batteryLevel = 100;
        public byte maxLevel = 100;
        public byte minLevel = 100;
        public int rssi = -50;
        public String deviceInfo = "";
        public String modelName = "";
        public String uuid = defaultUuid;
        public byte status = 0;
        public int timeoutSeconds = 600;
        public int elapsedSeconds = 0;
        public String serial = "";
        /**
         * Last value text from updateDeviceValue; BatteryScanTask polls at once while it is empty.
         */
        public String lastReceived = "";
        public boolean uuidKnown = false;
        public boolean statusChanged = false;
        /**
         * Status bytes after the length byte, from setDevStatus.
         */
        public byte[] statusBytes = null;
        boolean firstScan = true;
        boolean pending = false;
        public byte strength = 5;
        public int errorCount = 0;
        /** Output settings as the device list popup and the URL commands step them (0..15):
         * strength step and its table value, pulse width step, frequency step and its code. */
        public byte writeWindow = 0;
        public byte readWindow = 25;
        public byte priority = 0;
        public byte maxRetries = 0;
        public int pollCount = 1;
    }

    /**
     * Once a second, removes at most one entry that is not connected, not connecting and unseen
     * for over 12 s, holding the instance monitor as upsertDevice does, then reports it through
     * onDeviceRemoved. An interrupt only cuts a sleep short; the loop ends when scanRunning is
     * false.
     */
    class VisibilityThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (scanRunning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                long currentTimeMillis = System.currentTimeMillis();
                int size = devices.size();
                int i = 0;
                while (i < size) {
                    DeviceHolder holder = (DeviceHolder) devices.get(i);
                    if (holder.connected || Math.abs(holder.lastSeenTime - currentTimeMillis) <= 12000) {
                        i++;
                        continue;
                    }
                    if (holder.connected) {
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :RemoveDevice list and disconnect");
                        disconnectDevice(holder);
                        break;
                    }
                    if (!holder.connecting) {
                        synchronized (BluetoothMultiCtrlBase.this) {
                            devices.remove(holder);
                        }
                        removeDevice(holder.device);
                        if (AppConstants.isDebugLogging)
                            Log.i(TAG, "Bluetooth :RemoveDevice  only list" + holder.device.getAddress());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Callbacks arrive on several threads, among them the main handler, the scan callback thread,
     * the receiver thread and the UiHandlerHolder thread, so implementations cannot assume a
     * single one.
     */
    public interface DeviceCallback {
        void onListChanged();

        void onDeviceConnected(String address);

        void onButtonCommand(String address, String command);

        void onDeviceUpdate(DeviceHolder deviceHolder, boolean added);

        void onValueFound(String address, String value);

        void onLogMessage(String message);

        void onDeviceDetached(String address);

        void onDeviceInfo(String address, String info);

        void onDeviceRemoved(BluetoothDevice device);

        void onInterruptData(String address, byte[] data);
    }

    /**
     * Polls the power state of connected devices while running holds and devices is not empty.
     * Every second it walks the list; for each eligible device it sends the power-state command
     * under SEND_LOCK, then sleeps 3 minutes before the next one. An empty list at the start or at
     * a later check ends the task.
     */
    private class BatteryScanTask implements Runnable {
        public boolean running = true;

        public BatteryScanTask() {
        }

        @Override
        public void run() {
            boolean debug = AppConstants.isDebugLogging;
            if (debug && batteryScanDisabled)
                return;
            if (debug)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableBatteryScan Begin:before synchronized"));
            try {
                int size = devices.size();
                long lastJudgeTime = System.currentTimeMillis();
                while (running && size != 0) {
                    Thread.sleep(1000);
                    size = devices.size();
                    for (int i = 0; i < size; i++) {
                        DeviceHolder holder = (DeviceHolder) devices.get(i);
                        if (!holder.connected) {
                            if (AppConstants.isDebugLogging)
                                Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableBatteryScan is disconnect return:" + holder.uuid));
                        } else if (brataliaOnly && holder.modelName.indexOf("brataLia") == -1) {
                            if (AppConstants.isDebugLogging)
                                Log.i(AppConstants.tensCommand, "Bluetooth : runnableBatteryScan is not brataLia return:" + holder.modelName
                                        + ";model name=" + holder.modelName);
                        } else {
                            if (AppConstants.isDebugLogging)
                                Log.i(AppConstants.tensCommand, "Bluetooth : runnableBatteryScan strModeName:" + holder.modelName
                                        + ";model name=" + holder.modelName);
                            // Names containing a fixed marker are skipped.
                            if (holder.name.indexOf("oPet#") >= 0) {
                                if (AppConstants.isDebugLogging)
                                    Log.i(AppConstants.tensCommand, "Bluetooth : runnableBatteryScan is not oPet# return:" + holder.modelName
                                            + ";model name=" + holder.modelName);
                            } else {
                                if (AppConstants.isDebugLogging)
                                    Log.i(AppConstants.tensCommand, "Bluetooth : runnableBatteryScan Begin:" + holder.modelName);
                                handler.removeCallbacks(batteryTimeout);
                                handler.postDelayed(batteryTimeout, 2000);
                                synchronized (SEND_LOCK) {
                                    long currentTime = System.currentTimeMillis();
                                    // Sends when the device has no value yet, or when over 10 s
                                    // passed since the last send; lastJudgeTime starts at task
                                    // start, so a device that already has a value waits those 10 s
                                    // first.
                                    if (running && (holder.connected && Math.abs(currentTime - lastJudgeTime) > 10000
                                            || holder.lastReceived.length() == 0)) {
                                        try {
                                            sendBatteryCmd(holder.device);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        lastJudgeTime = System.currentTimeMillis();
                                        handler.removeCallbacks(batteryTimeout);
                                    } else if (AppConstants.isDebugLogging) {
                                        Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableBatteryScan skip:nLastJudgeTime-nCurTime)>10*1000"
                                                + holder.uuid));
                                    }
                                }
                                Thread.sleep(SCAN_BATTERY_INTERVAL);
                                if (AppConstants.isDebugLogging)
                                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableBatteryScan done -" + holder.uuid));
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends cmdQueue head first, one at a time, while running and cmdListRunning both hold. The
     * head stays queued until a reply path or sendTimeout removes it, so each command goes out at
     * most twice and a head still present on its third pass is dropped. All commands of a device
     * that is no longer connected are dropped.
     */
    private class CmdListTask implements Runnable {
        public boolean running = true;

        public CmdListTask() {
        }

        @Override
        public void run() {
            if (AppConstants.isDebugLogging)
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue CmdList Begin:before synchronized"));
            try {
                devices.size();
                System.currentTimeMillis();
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue CmdList mbIsScanOn=" + running + ";mbIsScanCmdList="
                            + cmdListRunning));
                while (true) {
                    BluetoothDevice device = null;
                    CommandHolder holder = null;
                    boolean hasCommands = false;
                    // Polls every 20 ms, refreshing the heartbeat, until a service, a current
                    // device and a listed device exist; an empty queue still leaves this loop and
                    // is handled by the short sleep below.
                    while (!hasCommands) {
                        if (!running || !cmdListRunning) {
                            running = false;
                            cmdListRunning = false;
                            if (AppConstants.isDebugLogging)
                                Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue CmdList loop done"));
                            return;
                        }
                        lastCmdListTime = System.currentTimeMillis();
                        Thread.sleep(CMD_LIST_POLL_MS);
                        int size = devices.size();
                        if (service != null && currentDevice != null && size > 0) {
                            int queueSize = cmdQueue.size();
                            if (queueSize > 0) {
                                lastCmdListTime = System.currentTimeMillis();
                                if (AppConstants.isDebugLogging)
                                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue mstrSentValue CmdList n=0;size="
                                            + queueSize));
                            }
                            hasCommands = true;
                        }
                    }
                    if (cmdQueue.size() > 0) {
                        boolean fetched = false;
                        String address = null;
                        try {
                            synchronized (cmdQueue) {
                                // A null head or one without a device is removed so it cannot
                                // block the queue.
                                holder = (CommandHolder) cmdQueue.get(0);
                                if (holder != null && holder.device != null) {
                                    address = holder.device.getAddress();
                                    fetched = true;
                                } else {
                                    cmdQueue.remove(0);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("Bluetooth : sendValue CmdList : error=" + e.toString());
                        }
                        if (fetched) {
                            if (!isDeviceAlive(address)) {
                                Logger.error("Bluetooth : sendValue dev is null or disconnect ,continue");
                                removeCommand("All", address);
                            } else if (holder.tryCount < 2) {
                                Logger.info("Bluetooth : sendValue CmdList : BluetoothCommandHolderTemp=" + holder.command
                                        + ";dev=" + holder.device.getAddress() + ";try count=" + holder.tryCount);
                                holder.sent = true;
                                holder.tryCount++;
                                sentValue = holder.command;
                                device = holder.device;
                                Logger.info("Bluetooth : sendValue CmdList : mstrSentValue=" + sentValue + ";dev="
                                        + holder.device.getAddress());
                            } else {
                                Logger.error("Bluetooth : sendValue CmdList : RemoveCmd=" + holder.tryCount + ";cmd=" + holder.command
                                        + ";dev=" + holder.device.getAddress());
                                removeCommand(holder.command, holder.device.getAddress());
                                if (AppConstants.isDebugLogging) {
                                    handler.post(new BaseTask(holder.command) {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "Cmd Retry fail:" + name, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                    if (device == null) {
                        Thread.sleep(20);
                        continue;
                    }
                    try {
                        // Each send gets a fresh semaphore and a 200 ms cmdListTimeout, which
                        // handleReceivedData can push out while data arrives; the buffer is
                        // cleared so the reply starts empty.
                        cmdListWaitCount = 0;
                        handler.removeCallbacks(cmdListTimeout);
                        sendSemaphore = new Semaphore(0);
                        handler.postDelayed(cmdListTimeout, 200);
                        if (AppConstants.isDebugLogging)
                            Log.i(AppConstants.tensCommand, "Bluetooth : sendValue CmdList  mstrSentValue:begin" + sentValue
                                    + ";Real command:" + holder.command);
                        receiveBuffer = "";
                        service.sendWithRetry(holder.device, hexToBytes(holder.command));
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, "Bluetooth : sendValue CmdList  mstrSentValue:done:" + sentValue);
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : sendValue CmdList mohaSendSemaphore acquire := "
                                    + sentValue));
                        }
                        sendSemaphore.acquire();
                        handler.removeCallbacks(cmdListTimeout);
                        if (AppConstants.isDebugLogging)
                            Log.d(AppConstants.tensCommand, String.format("Bluetooth : sendValue CmdList  mstrSentValue: mohaSendSemaphore acquire done ;="
                                    + sentValue));
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (AppConstants.isDebugLogging)
                            Log.e(AppConstants.tensCommand, String.format("Bluetooth : sendValue CmdList  mstrSentValue mohaSendSemaphore acquire Exception ="
                                    + e.toString()));
                        handler.removeCallbacks(cmdListTimeout);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (AppConstants.isDebugLogging)
                    Log.e(AppConstants.tensCommand, String.format("Bluetooth : sendValue runnableSentByCmdList Exception cp0:" + e.toString()));
                // An interrupt ends the task and clears both flags, so startCmdListThread starts a
                // new thread next time.
                running = false;
                cmdListRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
                running = false;
                cmdListRunning = false;
                if (AppConstants.isDebugLogging)
                    Log.e(AppConstants.tensCommand, String.format("Bluetooth :sendValue runnableSentByCmdList Exception cp1:" + e.toString()));
            }
        }
    }

    /**
     * Threads tied to one connected device, stored in threadPairs and interrupted by
     * stopDeviceThreads.
     */
    private class ThreadPair {
        Thread dataThread;
        Thread intrThread;
    }

    /**
     * While a device is connected, drains intrDataQueue every 100 ms into one array and hands it
     * to onInterruptData. Every chunk is taken to be as long as the first: three chunks of 4 bytes
     * give 12 bytes, a longer chunk is cut, and a shorter one throws, which stops the copy with
     * the rest left zero. Returns when its pair is gone, checked only while data waits, or when
     * interrupted.
     */
    private class IntrDataTask implements Runnable {
        int index = -1;
        String address;

        public IntrDataTask(String address) {
            this.address = address;
            // Fixed at construction; it must equal the key under which onConnectStatusChanged
            // stores the pair.
            index = parseAddressSuffix(address);
        }

        @Override
        public void run() {
            while (anyConnected) {
                while (intrDataQueue.size() > 0) {
                    if (threadPairs.get(index) == null) {
                        return;
                    }
                    int size = intrDataQueue.size();
                    int length;
                    if (size > 0) {
                        length = ((ReceivedChunk) intrDataQueue.getFirst()).getData().length;
                    } else {
                        length = 0;
                    }
                    byte[] bytes = new byte[size * length];
                    synchronized (intrDataQueue) {
                        for (int i = 0; i < size; i++) {
                            try {
                                byte[] chunk = ((ReceivedChunk) intrDataQueue.poll()).getData();
                                for (int j = 0; j < length; j++) {
                                    bytes[i * length + j] = chunk[j];
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(AppConstants.authorName, "IntCheckRunnable(intrDataQueue): " + e.toString());
                                break;
                            }
                        }
                    }
                    callback.onInterruptData(address, bytes);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * One queued command: tryCount counts CmdListTask sends, and sent, set when the command is
     * handed to the service, is what removeCommand's head and Timeout modes test.
     */
    public class CommandHolder {
        public BluetoothDevice device = null;
        public String command = "";
        public boolean sent = false;
        public int tryCount = 0;
    }

    /**
     * Holds SEND_LOCK for the whole transfer. Spaces are stripped, the text cut to 272 characters,
     * "00" appended and the result sent in 32-character packets, each waited on. Example: 40
     * characters become 42, ceil(42 / 32) = 2 packets of 32 and 10; at most 274 characters give 9
     * packets. setFeatureSemaphore is released at the end.
     */
    private class SendValueTask implements Runnable {
        BluetoothDevice device;
        private String value;

        public SendValueTask(BluetoothDevice device, String value) {
            this.device = device;
            this.value = value;
        }

        @Override
        public void run() {
            synchronized (SEND_LOCK) {
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, "Bluetooth : runnableSentValue start :" + value);
                currentDevice = device;
                value = value.replace(" ", "");
                double length = value.length();
                if (length >= 272.0) {
                    if (AppConstants.isDebugLogging)
                        Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableSentValue length over(%f,%f):", length,
                                length - 128.0 - 16.0) + value);
                    value = value.substring(0, 272);
                    length = value.length();
                }
                value = value + "00";
                double totalLength = length + 2.0;
                // the command is sent in packets of 32 hex characters
                int packetCount = (int) Math.ceil(totalLength / 32.0);
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableSentValue length(%f)(%d):", totalLength,
                            packetCount) + value);
                receiveBuffer = "";
                int next;
                for (int i = 0; i < packetCount; i = next) {
                    sendingMulti = true;
                    next = i + 1;
                    int end = next * 32;
                    if (value.length() < end) {
                        end = value.length();
                    }
                    sentValue = value.substring(i * 32, end);
                    if (AppConstants.isDebugLogging)
                        Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableSentValue(%d):", i) + sentValue);
                    CommandHolder holder = new CommandHolder();
                    holder.device = device;
                    holder.command = sentValue;
                    // While updating, a one-packet value is queued for CmdListTask instead, and
                    // setFeature is released at once without waiting for the send.
                    if (packetCount == 1 && AppConstants.isUpdating) {
                        synchronized (cmdQueue) {
                            cmdQueue.add(holder);
                        }
                        setFeatureSemaphore.release();
                        if (AppConstants.isDebugLogging)
                            Log.i(AppConstants.tensCommand, "Bluetooth : runnableSentValue sent by cmdlist");
                        return;
                    }
                    // With noSendTimeout the semaphore is not replaced and no timer is set, so the
                    // wait ends only when something releases the current semaphore.
                    if (!AppConstants.noSendTimeout) {
                        handler.removeCallbacks(cmdListTimeout);
                        sendSemaphore = new Semaphore(0);
                        handler.postDelayed(cmdListTimeout, 200);
                    }
                    if (service != null && currentDevice != null) {
                        holder.sent = true;
                        if (AppConstants.isDebugLogging)
                            Log.i(AppConstants.tensCommand, "Bluetooth : runnableSentValue:" + sentValue);
                        service.sendWithRetry(holder.device, hexToBytes(holder.command));
                        if (AppConstants.isDebugLogging)
                            Log.i(AppConstants.tensCommand, "Bluetooth : runnableSentValue send done" + sentValue);
                    }
                    if (AppConstants.isDebugLogging)
                        Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableSentValue mohaSendSemaphore WAIT"));
                    try {
                        // sendingMulti is true during this wait, which keeps handleReceivedData
                        // from taking its early return for this packet.
                        sendSemaphore.acquire();
                        if (!AppConstants.noSendDelay) {
                            Thread.sleep(20);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendingMulti = false;
                    handler.removeCallbacks(cmdListTimeout);
                    if (AppConstants.isDebugLogging)
                        Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableSentValue mohaSendSemaphore WAIT DONE"));
                }
                if (AppConstants.isDebugLogging)
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : runnableSentValue mohaSetFeatureSemaphore.release();"));
                setFeatureSemaphore.release();
                try {
                    if (!AppConstants.noSendDelay) {
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static handler thread at priority 19, started when the class is first used and shared by
     * every instance; interrupt data callbacks run on it in posting order.
     */
    public abstract static class UiHandlerHolder {
        private static final HandlerThread thread = new HandlerThread("oha_bt_Sent2UiHandler", 19);
        private static final Handler handler;

        static {
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        public static void post(Runnable runnable) {
            handler.post(runnable);
        }
    }

    /**
     * Same pattern for service listener data, so handleReceivedData sees chunks from the listener
     * one at a time and in order.
     */
    public abstract static class AsyncHandlerHolder {
        private static final HandlerThread thread = new HandlerThread("oha_bt_AsyncHandler", 19);
        private static final Handler handler;

        static {
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        public static void post(Runnable runnable) {
            handler.post(runnable);
        }
    }

    /**
     * Carries values into a runnable when it is created, each constructor filling one or two
     * fields. Nested runnables copy deviceHolder through their constructor, so the connect loop
     * reassigning its own field later does not change what an already posted task acts on.
     */
    public abstract static class MessageRunnable implements Runnable {
        long delay;
        BluetoothDevice device;
        CommandHolder commandHolder;
        public DeviceHolder deviceHolder;
        boolean flag;
        String text;
        byte[] data;

        public MessageRunnable() {
            delay = 0L;
        }

        public MessageRunnable(long delay) {
            this.delay = delay;
        }

        public MessageRunnable(CommandHolder commandHolder) {
            delay = 0L;
            this.commandHolder = commandHolder;
        }

        public MessageRunnable(BluetoothDevice device) {
            delay = 0L;
            this.device = device;
        }

        public MessageRunnable(DeviceHolder deviceHolder) {
            delay = 0L;
            this.deviceHolder = deviceHolder;
        }

        public MessageRunnable(String text) {
            delay = 0L;
            this.text = text;
        }

        public MessageRunnable(String text, byte[] data) {
            delay = 0L;
            this.text = text;
            this.data = data;
        }

        public MessageRunnable(DeviceHolder deviceHolder, boolean flag) {
            delay = 0L;
            this.deviceHolder = deviceHolder;
            this.flag = flag;
        }
    }
}
