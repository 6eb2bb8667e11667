package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.config.HexUtil;

import tables.BluetoothTables;

import java.util.concurrent.Semaphore;

/**
 * The Bluetooth LE driver that BluetoothController and DeviceListPopup use: the base class scans,
 * connects and moves the bytes; this class adds the device-level commands. Each command is a hex
 * string written on 0x2222 through sendCommand, and the device acknowledges it by echoing it:
 * "1905" with 01 starts the output (then the start level, or 00), 00 stops it and 02 pauses it;
 * "190d" sets the strength in percent; "190e", a setting id (SET_*) and its value set one setting;
 * "1907" carries a direct stimulation (colour, amplitude in two bytes, pulse width, side). Pattern
 * data ("190b") and "UiRun" texts can be longer than one packet, so they go through setFeature.
 */
public class BluetoothDriver extends BluetoothMultiCtrlBase {
    static final String OUTPUT_START = CMD_1905 + "01";
    static final String OUTPUT_STOP = CMD_1905 + "00";
    static final String OUTPUT_PAUSE = CMD_1905 + "02";
    static final int SET_STRENGTH = 1;
    static final int SET_FREQUENCY = 2;
    static final int SET_WIDTH = 3;
    static final int SET_SPEED = 4;
    static final int SET_OP_MODE = 5;
    static final int SET_PATTERN = 6;
    static final int SET_DUAL = 7;
    static final int SET_LED = 8;
    static final int SET_OFFICIAL_VIEW = 9;
    static final int SET_ADJUST = 10;

    /**
     * When set, startOutput starts at the level setStartLevel stored.
     */
    public boolean levelStartEnabled = false;
    public boolean officialViewVisible = false;

    public BluetoothDriver(Context context) {
        this.context = context;
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs on its own thread once a device is connected: reads what the device is, then keeps its
     * battery level in the list. The model comes last: its reply plugs the device into the app,
     * which then takes the UUID and URL read before it.
     */
    @Override
    void onDeviceConnected(BluetoothDevice device) {
        readValue(device, CMD_READ_UUID);
        readValue(device, readUrlCommand);
        readValue(device, CMD_READ_MODEL);
        readValue(device, CMD_STATUS_ACK);
        startBatteryScan();
    }

    /**
     * "DEV:TIMEOUT" from a running device: its session time is up and its output has stopped.
     */
    @Override
    void onDeviceTimeout(DeviceHolder deviceHolder, boolean timeout) {
        deviceHolder.running = !timeout;
        callback.onListChanged();
    }

    /**
     * A device with a running output disconnected while AppConstants.isWriteBusy was set.
     */
    @Override
    void onDisconnectRequested(DeviceHolder deviceHolder) {
        deviceHolder.running = false;
    }

    /**
     * Sends a read command and waits until handleReceivedData has stored the reply (it releases
     * getSemaphore), at most 2 s. handleReceivedData releases getSemaphore twice per reply, so the
     * wait also lets the receiver thread finish that reply before the next read starts. Like the
     * base's own senders it starts the reply in an empty buffer: the device's button and timeout
     * frames also land there.
     */
    void readValue(BluetoothDevice device, String command) {
        getSemaphore = new Semaphore(0);
        receiveBuffer = "";
        handler.postDelayed(getTimeout, 2000);
        sendCommand(device, command);
        final Semaphore receiverIdle = new Semaphore(0);
        try {
            getSemaphore.acquire();
            receiverHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiverIdle.release();
                }
            });
            receiverIdle.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(getTimeout);
    }

    public void disconnectAll() {
        for (int i = 0; i < devices.size(); i++) {
            disconnectByAddress(((DeviceHolder) devices.get(i)).device.getAddress());
        }
    }

    public String getDevUuid(long devId) {
        DeviceHolder holder = findDeviceById(devId);
        return holder == null ? null : holder.uuid;
    }

    public String getDeviceInfo(long devId) {
        DeviceHolder holder = findDeviceById(devId);
        return holder == null ? null : holder.deviceInfo;
    }

    public byte[] getStatus(long devId) {
        DeviceHolder holder = findDeviceById(devId);
        return holder == null ? null : holder.statusBytes;
    }

    public String getDeviceName(long devId) {
        DeviceHolder holder = findDeviceById(devId);
        return holder == null ? null : holder.name;
    }

    static String setting(int settingId, int value) {
        return String.format("%s%02x%02x", CMD_190E04_SPEED, settingId, value & 0xFF);
    }

    /**
     * Sends a command to a listed device; returns the device's holder, or null when it is not listed.
     */
    DeviceHolder send(int devId, String command) {
        DeviceHolder holder = findDeviceById(devId);
        if (holder != null)
            sendCommand(holder.device, command);
        return holder;
    }

    DeviceHolder setValue(int devId, int settingId, int value) {
        return send(devId, setting(settingId, value));
    }

    /**
     * Records whether the output runs, then sends the output command, queued or direct.
     */
    void output(int devId, String command, boolean running, boolean direct) {
        DeviceHolder holder = findDeviceById(devId);
        if (holder == null)
            return;
        holder.running = running;
        sendValue(holder.device, command, direct);
    }

    public void startOutput(int devId) {
        DeviceHolder holder = findDeviceById(devId);
        int level = holder != null && levelStartEnabled ? holder.level : 0;
        output(devId, String.format("%s%02x", OUTPUT_START, level), true, false);
    }

    public void stopOutput(int devId, boolean direct) {
        output(devId, OUTPUT_STOP, false, direct);
    }

    public void pauseOutput(int devId) {
        output(devId, OUTPUT_PAUSE, false, false);
    }

    public boolean isRunning(int devId) {
        DeviceHolder holder = findDeviceById(devId);
        return holder != null && holder.running;
    }

    public int getOpMode(int devId) {
        DeviceHolder holder = findDeviceById(devId);
        return holder == null ? -1 : holder.mode;
    }

    public void setOpMode(int devId, int mode) {
        DeviceHolder holder = setValue(devId, SET_OP_MODE, mode);
        if (holder != null)
            holder.mode = (byte) mode;
    }

    public void setPatternType(int devId, int type) {
        DeviceHolder holder = setValue(devId, SET_PATTERN, type);
        if (holder != null)
            holder.program = (byte) type;
    }

    public void setPatternData(int devId, String data) {
        setFeature(devId, hexToBytes(CMD_190B + HexUtil.bytesToHex(data.getBytes())));
    }

    public void setDualMode(int devId, boolean dual) {
        setValue(devId, SET_DUAL, dual ? 1 : 0);
    }

    public void setSlowUpMode(int devId, boolean slowUp) {
        setValue(devId, SET_SPEED, slowUp ? 1 : 0);
    }

    public void setStartLevel(int devId, int level) {
        DeviceHolder holder = findDeviceById(devId);
        if (holder != null)
            holder.level = (byte) level;
    }

    public void sendStringDirect(int devId, int color, int amplitude, int pulseWidth, int side) {
        send(devId, String.format("%s%02x%04x%02x%02x", CMD_1907, color, amplitude, pulseWidth, side));
    }

    public void setStrengthPercent(int devId, int percent) {
        send(devId, String.format("%s%02x", CMD_190D, percent));
    }

    public void setStrength(int devId, int step) {
        DeviceHolder holder = setValue(devId, SET_STRENGTH, step);
        if (holder != null) {
            holder.writeWindow = (byte) step;
            holder.readWindow = (byte) BluetoothTables.strengthTable[step];
        }
    }

    public void setFrequency(int devId, int step) {
        DeviceHolder holder = setValue(devId, SET_FREQUENCY, step);
        if (holder != null)
            holder.maxRetries = (byte) step;
    }

    public void setWidth(int devId, int step) {
        DeviceHolder holder = setValue(devId, SET_WIDTH, step);
        if (holder != null)
            holder.priority = (byte) step;
    }

    public void adjustParam(int devId, int high, int low, int durationRatio) {
        send(devId, String.format("%s%02x%02x", setting(SET_ADJUST, high), low, durationRatio));
    }

    /**
     * "UiRun…" commands: the text goes to the device, which runs it. With waitResult the output
     * counts as running only once the device has acknowledged the text.
     */
    public void runUiCommand(int devId, boolean waitResult, String command) {
        DeviceHolder holder = findDeviceById(devId);
        if (holder == null)
            return;
        int result = setFeature(devId, command.getBytes());
        holder.running = !waitResult || result == 0;
    }

    public void setOfficialView(int devId, boolean visible) {
        setValue(devId, SET_OFFICIAL_VIEW, visible ? 1 : 0);
    }

    /**
     * From the device list popup: sends the strength, frequency and width steps the popup set.
     */
    public void addDevice(DeviceHolder holder) {
        sendCommand(holder.device, setting(SET_STRENGTH, holder.writeWindow));
        sendCommand(holder.device, setting(SET_FREQUENCY, holder.maxRetries));
        sendCommand(holder.device, setting(SET_WIDTH, holder.priority));
        callback.onListChanged();
    }

    /**
     * From the device list popup: the LED on or off.
     */
    public void setDeviceState(BluetoothDevice device, boolean ledOn) {
        sendCommand(device, setting(SET_LED, ledOn ? 1 : 0));
    }

    /**
     * From the device list popup's Run button: starts the output, or stops a running one.
     */
    public void checkConnection(DeviceHolder holder) {
        int devId = parseAddressSuffix(holder.device.getAddress());
        if (holder.running) {
            stopOutput(devId, false);
        } else {
            startOutput(devId);
        }
        callback.onListChanged();
    }
}
