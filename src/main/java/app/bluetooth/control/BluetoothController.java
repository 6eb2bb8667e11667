/*
 * Bridges text commands and raw report writes to a Bluetooth device driver, and runs a popup for
 * choosing and connecting devices. Commands are underscore-separated strings. They arrive either
 * directly through runUrlCmd or queued through runUrlCmdAsync, which serializes them on a shared
 * lock. Each one is split, range-checked and turned into driver calls. Binary writes go through
 * writeCommand, which hands the work to ControllerWriteTask on a worker thread and may wait on a
 * semaphore that the task or a three-second main-thread timeout releases. Driver callbacks flow
 * the other way: they refresh the popup, reconnect remembered devices, and forward data, errors
 * and detaches to the listeners, keyed by a device id derived from the address.
 */
package app.bluetooth.control;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.syvimex.oha_api.bluetooth.BluetoothDriver;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrlBase;
import com.syvimex.oha_api.bluetooth.DeviceListPopup;

import app.config.AppPrefs;
import app.config.BluetoothScanListener;
import app.datalog.BaseTask;
import app.datalog.Logger;
import app.bratalia.core.AppConstants;
import app.bratalia.core.ExecCallback;
import app.bratalia.core.UsbEventListener;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

class BluetoothController {

    /**
     * Driver for all device calls. It stays null when setup's version or flag checks fail, which
     * is why resume, restartScan, stop2 and several popup callbacks test it first.
     */
    BluetoothDriver api;

    /**
     * Receives popup button presses as app commands. It must be set through setCommandSink before
     * any onButtonCommand callback arrives.
     */
    ExecCallback commandSink;

    BluetoothScanListener scanCallback;

    /**
     * Main-looper handler used for command and write timeouts, delayed reconnects and popup
     * refreshes. Setup creates it if it is still null.
     */
    public Handler handler = null;

    private DeviceListPopup dialog;

    private Context context;

    private WindowManager windowManager;

    /**
     * Display size in pixels, captured in setup and used to create and resize the device popup.
     */
    private int width, height;

    /**
     * The Activity's content view, used as the anchor for showing the popup; showBluetoothDialog
     * does nothing while it is null.
     */
    private View contentView = null;

    public BluetoothController(Context ctx) {
        context = ctx;
        setup();
    }

    /**
     * Throws, with the command text in the message, when the split part count differs from the one
     * expected count. runUrlCmd calls it before touching the driver for that command.
     */
    private void checkParamCount(String cmd, int _expSize, int _expSizeNum) throws Exception {
        if (_expSize == _expSizeNum) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("brataLia API exception!!");
        builder.append("Parameter number is not correct.");
        builder.append(String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", cmd, _expSize));

        throw new Exception(builder.toString());
    }

    /**
     * Same as checkParamCount but accepts either of two counts, for commands with an optional
     * trailing part.
     */
    private void checkParamCountAny(String cmd, int _expSize, int _expSizeNum1, int _expSizeNum2) throws Exception {
        if (_expSize == _expSizeNum1 || _expSize == _expSizeNum2) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("brataLia API exception!!");
        builder.append("Parameter number is not correct.");
        builder.append(String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", cmd, _expSize));

        throw new Exception(builder.toString());
    }

    /**
     * Single-entry cache for getDeviceIdByAddress: only the most recent address and its id are
     * kept.
     */
    String lastAddress = "";
    long lastDeviceId = 0;

    /**
     * Derives a numeric device id from a colon-separated address. Colons are removed and the last
     * seven characters are parsed as hex, so a cleaned address ending in 0000010 yields 16. Seven
     * hex digits top out at 268435455, so the int cast stays positive. A repeat of the last
     * address returns the cached id without parsing; a parse failure returns -1 and leaves the
     * cache unchanged.
     */
    int getDeviceIdByAddress(String strAddress) {
        if ((lastAddress.compareTo(strAddress) == 0)) {
            return (int) (lastDeviceId);
        }

        long tempLong = 0;
        String strTempPwrOn;
        try {
            strTempPwrOn = strAddress.replace(":", "");
            strTempPwrOn = strTempPwrOn.substring(strTempPwrOn.length() - 7, strTempPwrOn.length());
            tempLong = Long.parseLong(strTempPwrOn, 16);
        } catch (NumberFormatException nfe) {
            System.out.println(" parse int error!! " + nfe);
            return -1;
        }
        lastAddress = strAddress;
        lastDeviceId = tempLong;
        return (int) (tempLong);
    }

    /**
     * Unbounded pool that runs the tasks queued by runUrlCmdAsync. The tasks are serialized only
     * by the lock they share.
     */
    ExecutorService cmdExecutor = Executors.newCachedThreadPool();

    /**
     * Receives connection changes from commands and data, errors and detaches from the driver. It
     * starts as a listener that ignores every event until setDeviceListener replaces it.
     */
    private UsbEventListener deviceListener = new UsbEventListener() {
        @Override
        public void onBytesReceived(int devId, byte[] bytes) {
        }

        @Override
        public void onError(int nType, String strVal) {
        }

        @Override
        public void onTransfer(UsbDevice mDeviceKey, UsbInterface intf, UsbEndpoint epoint, byte[] buf) {
        }

        @Override
        public void onKeyValue(String mKey, String strVal) {
        }

        @Override
        public void onIntString(int devId, String strVal) {

        }

        @Override
        public void onConnectionChanged(boolean connected) {
        }

        @Override
        public void onCommand(int nCommand, String strVal) {

        }
    };

    /**
     * Parses one command of the form name_arg1_arg2 and maps it to driver calls for the given
     * device. Branches are chosen by prefix in order, so longer names are tested before their
     * shorter prefixes: start1905 before start, param1905 before param, str190d before str. A bad
     * part count or an out-of-range number throws. adjustParam with a wrong count returns false,
     * and a command matching no prefix does nothing and still returns true.
     */
    boolean runUrlCmd(int devId, String strCmd) throws Exception {
        // Locking on the controller keeps direct calls and queued calls from interleaving their
        // driver updates.
        synchronized (this) {
            if (AppConstants.isDebugLogging) {
                Log.i(AppConstants.tensCommand, "Bluetooth runUrlCmd :id=" + devId + ";Cmd=" + strCmd + ";Begin");
            }

            int nFlag = 0;
            String[] parm;
            boolean bNeedReStart;
            // Used only to give error messages the full URL form of the command.
            String strUrlCmd = "bratalia://" + strCmd;
            int _expSize;
            // The name and its arguments share one list, so parm[0] is the command name and
            // _expSize counts it too; for example, str_7 gives 2.
            parm = strCmd.split("_");
            _expSize = parm.length;

            // start1905 accepts no arguments: it starts output and reports a connection.
            if (strCmd.startsWith("start1905")) {
                checkParamCount(strUrlCmd, _expSize, 1);
                if (_expSize == 1) {
                    api.startOutput(devId);
                }

                deviceListener.onConnectionChanged(true);
            } else if (strCmd.startsWith("start")) {
                if (_expSize == 1) {
                    checkParamCount(strUrlCmd, _expSize, 1);
                    api.levelStartEnabled = false;
                } else if (_expSize == 3) {
                    String strType = parm[1];
                    // A negative result is rejected. For example, start_slowUp_5 enables slow-up
                    // (only when AppConstants.isEnabled is set) and sets the start level to 5.
                    int nLevel = BrataliaApi.parseIntSafe(parm[2]);
                    if (nLevel < 0) {
                        throw new Exception("Bluetooth API error! illegal parameter is found(" + strUrlCmd + ")");
                    }

                    if (strType.indexOf("slowUp") >= 0) {
                        if (AppConstants.isEnabled) {
                            if (AppConstants.isDebugLogging) {
                                Log.i(AppConstants.tensCommand, String.format("Bluetooth : runUrlCmd setSlowUpMode: true"));
                            }
                            api.setSlowUpMode(devId, true);
                        }
                    } else if (strType.indexOf("direct") >= 0) {
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : runUrlCmd setSlowUpMode:false"));
                        }
                        api.setSlowUpMode(devId, false);
                    }

                    // Level 1 means start without a level ramp. Any higher level turns level start
                    // on and stores that level.
                    if (nLevel == 1) {
                        api.levelStartEnabled = false;
                    } else {
                        api.levelStartEnabled = true;
                        api.setStartLevel(devId, nLevel);
                    }

                    // A busy app turns level start off whatever level was given.
                    if (AppConstants.isBusy) {
                        api.levelStartEnabled = false;
                    }
                }

                api.startOutput(devId);
                deviceListener.onConnectionChanged(true);

            } else if (strCmd.startsWith("UiRun")) {
                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, "Bluetooth : runUrlCmd startsWith " + strCmd);
                }
                api.levelStartEnabled = false;
                api.runUiCommand(devId, false, strCmd);

                deviceListener.onConnectionChanged(true);
            } else if (strCmd.startsWith("pause")) // pause   PauseStrength
            {
                // pause and stop both call pauseOutput; only stop also reports the connection as
                // down.
                checkParamCount(strUrlCmd, _expSize, 1);

                api.pauseOutput(devId);

            } else if (strCmd.startsWith("stop")) // stop Off Strength
            {
                checkParamCount(strUrlCmd, _expSize, 1);

                api.pauseOutput(devId);
                deviceListener.onConnectionChanged(false);

            } else if (strCmd.startsWith("opmode")) //Set op mode
            {
                // opmode_N takes N in 0..3. A running device is stopped before a real mode change
                // and restarted after it. A change from mode 3 to mode 2 is applied without a
                // stop.
                checkParamCount(strUrlCmd, _expSize, 2);

                int nOpMode = Integer.parseInt(parm[1]);
                bNeedReStart = false;

                if (api.isRunning(devId)) {
                    if (AppConstants.isDebugLogging) {
                        Log.i(AppConstants.tensCommand, "Bluetoothapi opmode isRunning=true ;New_opMode=" + nOpMode + ";Cur_opMode=" + api.getOpMode(devId));
                    }
                    // For example, a device running in mode 1 that gets mode 2 is stopped and
                    // restarted, while one running in mode 3 that gets mode 2 is left running.
                    if ((nOpMode != api.getOpMode(devId)) && !((3 == api.getOpMode(devId)) && (2 == nOpMode))) {
                        //stop
                        api.stopOutput(devId, false);
                        bNeedReStart = true;
                    }
                }

                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, "Bluetoothapi bNeedReStart cp1:" + bNeedReStart);
                }

                switch (nOpMode) {
                    case 0:
                        api.setOpMode(devId, 0);
                        break;
                    case 1:
                        api.setOpMode(devId, 1);

                        break;
                    case 2:
                        api.setOpMode(devId, 2);
                        break;
                    case 3:
                        api.setOpMode(devId, 3);
                        break;
                    default:
                        throw new Exception("Bratalia API error!!Opmode is out of bound(" + strUrlCmd + ")");
                }

                if (bNeedReStart) {
                    api.startOutput(devId);
                }
            } else if (strCmd.startsWith("pattern")) //Set pattern
            {
                // Accepts pattern_N for built-in types 0, 1 and 2, or pattern_N_data for custom
                // types 254 and 255. The outer check admits both forms, and each case then demands
                // its exact count.
                checkParamCountAny(strUrlCmd, _expSize, 2, 3);

                int nNum = Integer.parseInt(parm[1]);
                api.getOpMode(devId);
                switch (nNum) {
                    case 0:
                        checkParamCount(strUrlCmd, _expSize, 2);
                        api.setPatternType(devId, 0);
                        break;
                    case 1:
                        checkParamCount(strUrlCmd, _expSize, 2);
                        api.setPatternType(devId, 1);
                        break;
                    case 2:
                        checkParamCount(strUrlCmd, _expSize, 2);
                        api.setPatternType(devId, 2);
                        break;
                    case 254:
                        checkParamCount(strUrlCmd, _expSize, 3);

                        // Custom types carry their data as the third part: pattern_255_abc stores
                        // abc and then selects type 255.
                        api.setPatternData(devId, parm[2]);
                        api.setPatternType(devId, 254);
                        break;
                    case 255:
                        checkParamCount(strUrlCmd, _expSize, 3);

                        api.setPatternData(devId, parm[2]);
                        api.setPatternType(devId, 255);
                        break;
                    default:
                        throw new Exception("Bratalia API error!!Pattern type is out of bound(" + strUrlCmd + ")");
                }
            } else if (strCmd.startsWith("OHAPattern")) {
                // OHAPattern_data always selects type 255 with the given data. A running device is
                // paused and started again after the change.
                checkParamCount(strUrlCmd, _expSize, 2);
                api.setPatternType(devId, 255);
                api.setPatternData(devId, parm[1]);

                if (api.isRunning(devId)) {
                    api.pauseOutput(devId);
                    api.startOutput(devId);
                }

            } else if (strCmd.startsWith("dual")) //Set Dual Mode
            {
                //{bratalia://dual_on}dual mode
                //{bratalia://dual_off}non-dual mode

                checkParamCount(strUrlCmd, _expSize, 2);

                // Case is folded with the English locale, so ON and On match whatever the device's
                // default locale is.
                if ((parm[1].toLowerCase(Locale.ENGLISH).compareTo("on") == 0)) {
                    api.setDualMode(devId, true);
                } else if ((parm[1].toLowerCase(Locale.ENGLISH).compareTo("off") == 0)) {
                    api.setDualMode(devId, false);
                } else {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                }
            } else if (strCmd.startsWith("param1905") || strCmd.startsWith("param")) {
                // Takes param_color_amp_pw with an optional side flag. Limits are color 0..100,
                // amp 0..2000 and pw 0..32, each checked before the next value is parsed.
                if ((_expSize == 5) || (_expSize == 4)) {
                    int nColor = 0;
                    int nStimPW = 0;
                    int nStimAmp = 0;

                    nColor = BrataliaApi.parseIntSafe(parm[1]);
                    if ((nColor > 100) || (nColor < 0)) {
                        throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                    }

                    nStimAmp = BrataliaApi.parseIntSafe(parm[2]);
                    if ((nStimAmp > 2000) || (nStimAmp < 0)) {
                        throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                    }

                    nStimPW = BrataliaApi.parseIntSafe(parm[3]);
                    if ((nStimPW > 32) || (nStimPW < 0)) {
                        throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                    }

                    if (_expSize == 5) { //direct:X/X1/S/L/R
                        String strStimLR = parm[4];
                        // Side flag mapping: X gives 0, L or S gives 1, R gives 2, and X1 or any
                        // other text gives 3. For example, param_50_1000_10_R sends flag 2.
                        nFlag = 3; //default
                        try {
                            if (strStimLR.equalsIgnoreCase("X")) {
                                nFlag = 0;
                            } else if (strStimLR.equalsIgnoreCase("L") || strStimLR.equalsIgnoreCase("S")) {
                                nFlag = 1;
                            } else if (strStimLR.equalsIgnoreCase("R")) {
                                nFlag = 2;
                            }

                            if (strStimLR.equalsIgnoreCase("X1")) {
                                nFlag = 3;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Logger.info("Bluetooth runUrlCmd StrDirect cp0=" + strStimLR);
                        api.sendStringDirect(devId, nColor, nStimAmp, nStimPW, nFlag);
                    } else {
                        // Without a flag part, the four-part form always sends 3, the same as X1.
                        nFlag = 3;
                        Logger.info("Bluetooth runUrlCmd StrDirect cp1=" + nFlag);
                        api.sendStringDirect(devId, nColor, nStimAmp, nStimPW, nFlag);
                    }
                } else {
                    throw new Exception("brataLia API exception!!Parameter number is not correct." + "Cmd=" + strUrlCmd + " (Expect/Read):(_expSize" + _expSize + ")");
                }
            } else if (strCmd.startsWith("str190d")) {
                // str190d_N sets the strength as a percent in 10..100.
                checkParamCount(strUrlCmd, _expSize, 2);

                int nStrength = Integer.parseInt(parm[1]);

                if ((nStrength < 10) || (nStrength > 100)) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                }

                api.setStrengthPercent(devId, nStrength);

                // A running device is stopped and started again once the new strength is stored.
                // Re-entering the controller's monitor is allowed because this thread already
                // holds it.
                if (api.isRunning(devId)) {
                    synchronized (this) {
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : ApiCmd Strength change stop output start"));
                        }
                        api.stopOutput(devId, false);
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : ApiCmd Strength change stop output done"));
                        }
                        api.startOutput(devId);
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : ApiCmd Strength change startOutput done"));
                        }
                    }
                }
            } else if (strCmd.startsWith("str")) {
                // str_N sets a strength step in 0..15; str_16 throws. A running device is
                // restarted as above.
                checkParamCount(strUrlCmd, _expSize, 2);

                int nStrength = Integer.parseInt(parm[1]);

                if ((nStrength > 15) || (nStrength < 0)) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                }

                api.setStrength(devId, nStrength);

                if (api.isRunning(devId)) {
                    synchronized (this) {
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : ApiCmd Strength change stop output start"));
                        }
                        api.stopOutput(devId, false);
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : ApiCmd Strength change stop output done"));
                        }
                        api.startOutput(devId);
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, String.format("Bluetooth : ApiCmd Strength change startOutput done"));
                        }
                    }
                }
            } else if (strCmd.startsWith("freq")) {
                // freq_N and width_N take 0..15 and only store the value; unlike the strength
                // commands, they never restart output.
                checkParamCount(strUrlCmd, _expSize, 2);

                int nFreq = Integer.parseInt(parm[1]);

                if ((nFreq > 15) || (nFreq < 0)) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                }

                api.setFrequency(devId, nFreq);

            } else if (strCmd.startsWith("width")) //Set width
            {
                checkParamCount(strUrlCmd, _expSize, 2);

                int nWidth = Integer.parseInt(parm[1]);

                if ((nWidth > 15) || (nWidth < 0)) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                }

                api.setWidth(devId, nWidth);
            } else if (strCmd.startsWith("adjustParam")) {
                // Takes adjustParam_high_low, with the ratio defaulting to 100, or
                // adjustParam_high_low_ratio. All three values must be in 5..100. For example,
                // adjustParam_80_20 sends 80, 20 and 100.
                int nDurationRatio = 100;
                int nHigh = 0;
                int nLow = 0;

                if (_expSize == 3)   //adjustParam_N_N
                {
                    nHigh = Integer.parseInt(parm[1]);
                    nLow = Integer.parseInt(parm[2]);
                    nDurationRatio = 100;
                } else if (_expSize == 4)  //adjustParam_N_N_N
                {
                    nHigh = Integer.parseInt(parm[1]);
                    nLow = Integer.parseInt(parm[2]);
                    nDurationRatio = Integer.parseInt(parm[3]);
                } else {
                    // A wrong part count returns false here instead of throwing.
                    return false;
                }

                if ((nHigh > 100) || (nHigh < 5)) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                }

                if ((nLow > 100) || (nLow < 5)) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                }

                if ((nDurationRatio > 100) || (nDurationRatio < 5)) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + strUrlCmd + ")");
                }

                api.adjustParam(devId, nHigh, nLow, nDurationRatio);
            } else if (strCmd.startsWith("notice")) {
                // notice and settings pass codes 3 and 4 to noticeListener with no values.
                checkParamCount(strUrlCmd, _expSize, 1);

                noticeListener.onArrayValue(3, null);
            } else if (strCmd.startsWith("settings")) {
                checkParamCount(strUrlCmd, _expSize, 1);

                noticeListener.onArrayValue(4, null);
            } else if (strCmd.startsWith("ficialView")) {
                // A ficialView command that contains Show makes the official view visible; any
                // other text hides it. The driver field is kept in step with the call.
                Logger.info("OfficialView  ");

                if (strCmd.indexOf("Show") >= 0) {
                    api.setOfficialView(devId, true);
                    api.officialViewVisible = true;
                } else {
                    api.setOfficialView(devId, false);
                    api.officialViewVisible = false;
                }
                Logger.info("OfficialView  ");
            }

            if (AppConstants.isDebugLogging) {
                Log.i(AppConstants.tensCommand, "Bluetooth runUrlCmd :id=" + devId + ";Cmd=" + strCmd + ";done");
            }

            return true;
        }
    }

    /**
     * Shows the popup centered on the content view, makes it focusable and resizes it to the
     * display size. Failures are logged rather than thrown.
     */
    private void showBluetoothDialog() {
        if (!dialog.isShowing() && (dialog != null) && (contentView != null)) {
            try {
                dialog.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                dialog.setFocusable(true);
                dialog.update(width, height);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Bluetooth", "showBluetoothDialog:" + ex.toString());
            }
        }
    }

    /**
     * Monitor that serializes queued commands from runUrlCmdAsync; urlCmdTimeout notifies it.
     */
    Object lock = new Object();

    public String getDeviceName(long devId) {
        return api.getDeviceName(devId);
    }

    /**
     * Posted on the main handler one second after a queued command takes the lock. It notifies any
     * thread waiting on lock.
     */
    Runnable urlCmdTimeout = new Runnable() {
        @Override
        public void run() {
            if (lock != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, "Bluetooth :BlueToothApi _timeOutRunUrlCmd.notify();");
                }
            }
        }
    };

    /**
     * Queues a command on cmdExecutor and returns at once. The command's result is dropped, and
     * any exception is only printed.
     */
    public void runUrlCmdAsync(final int devID, final String strVal) {

        // Carries the device id in BaseTask's type field and the command in its value field.
        class CmdTask extends BaseTask {

            public CmdTask(int type, String value) {
                super(type, value);
            }

            public void run() {
                int devID1 = type;
                String strCmd = value;

                try {
                    if (AppConstants.isDebugLogging) {
                        Log.i(AppConstants.tensCommand, "Bluetooth runUrlCmd :synchronized start id=" + devID1 + ";Cmd=" + strCmd + ";Begin");
                    }
                    synchronized (lock) {
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, "Bluetooth runUrlCmd :synchronized cp0 id=" + devID1 + ";Cmd=" + strCmd + ";Begin");
                        }

                        // Any earlier pending timeout is cancelled before a fresh one-second
                        // timeout is armed. It is cancelled again only if runUrlCmd returns
                        // normally; if runUrlCmd throws, the timeout is left to fire.
                        handler.removeCallbacks(urlCmdTimeout);
                        handler.postDelayed(urlCmdTimeout, 1000);

                        //start run Url process
                        runUrlCmd(devID1, strCmd);
                        handler.removeCallbacks(urlCmdTimeout);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        cmdExecutor.execute(new CmdTask(devID, strVal));
    }

    /**
     * Main-thread fallback for writeCommand: it releases the current semaphore after three seconds
     * so a waiting writer is not held by a write that never finishes.
     */
    Runnable writeTimeout = new Runnable() {
        @Override
        public void run() {
            if (commandSemaphore != null) {
                commandSemaphore.release();
                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, "Bluetooth : _timeOutRSetFeature.release();.._timeOutRSetFeature");
                }
            }
        }
    };

    /**
     * writeCommand replaces this with a fresh zero-permit semaphore on every call, so releases
     * left over from an earlier write cannot satisfy the next wait.
     */
    Semaphore commandSemaphore = new Semaphore(0);
    /**
     * Result of the latest setFeature call, written by ControllerWriteTask on a worker thread and
     * read by writeCommand.
     */
    int commandResult = 0;
    ExecutorService writeExecutor = Executors.newCachedThreadPool();
    /**
     * When true, writeCommand returns without waiting for its write to finish.
     */
    public boolean asyncWrite = false;

    /**
     * Restarts the driver unless AppConstants.skipResume is set; does nothing when no driver was
     * created.
     */
    public void resume() {
        if (AppConstants.skipResume) {
            return;
        }
        if (api != null) {
            api.onStart();
        }
    }

    /**
     * Starts a new scan and, if asked, shows the device popup; without a driver it does nothing.
     */
    public void restartScan(boolean showDialog) {
        if (api == null) {
            return;
        }

        api.startScan();

        if (showDialog) {
            showBluetoothDialog();
        }
    }

    public void setDeviceListener(UsbEventListener listener) {
        this.deviceListener = listener;
    }

    /**
     * Builds the device popup at display size and wires its actions to the driver. onClose,
     * onSettingsChanged, onConnectRequest and onRunRequest test api for null. onSelectAllChanged
     * needs scanCallback to be set.
     */
    public void setupDialog() {
        dialog = new DeviceListPopup(context, width, height, api);
        dialog.setListener(new DeviceListPopup.DialogListener() {
            @Override
            public void onClose() {
                // Closing the popup stops scanning unless AppConstants.isSoundEnabled is set.
                if (!AppConstants.isSoundEnabled && (api != null)) {
                    api.stopScan();
                }
            }

            @Override
            public void onSelectAllChanged(boolean scanEnabled) {
                scanCallback.onScanStateChanged(scanEnabled);
            }

            @Override
            public void onRefresh() {
                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, "Bluetooth :FindBluetoothDevice onRefresh;");
                }
                api.startScanning(false);
            }

            @Override
            public void onSettingsChanged(BluetoothMultiCtrlBase.DeviceHolder device) {
                if (api != null) {
                    api.addDevice(device);
                }
            }

            @Override
            public void onConnectRequest(BluetoothMultiCtrlBase.DeviceHolder device) {
                if (api != null) {
                    // The stored preference is the inverse of the current connection state and is
                    // recorded before toggleConnect. onDeviceUpdate later reads it to decide on
                    // auto-reconnect.
                    if (device.connected) {
                        AppPrefs.saveBluetoothState(device.device.getAddress(), false);
                    } else {
                        AppPrefs.saveBluetoothState(device.device.getAddress(), true);
                    }
                    api.toggleConnect(device);
                }
            }

            @Override
            public void onLedToggle(BluetoothDevice mDevice, boolean state) {
                api.setDeviceState(mDevice, state);
            }

            @Override
            public void onRunRequest(BluetoothMultiCtrlBase.DeviceHolder device) {
                if (api != null) {
                    // Only a connected device gets a connection check; a disconnected one is only
                    // logged.
                    if (device.connected) {
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, "Bluetooth mBluetoothMultiCtrl.getIsConnect()(ok)");
                        }
                        api.checkConnection(device);
                    } else {
                        if (AppConstants.isDebugLogging) {
                            Log.i(AppConstants.tensCommand, "Bluetooth mBluetoothMultiCtrl.getIsConnect()(disconnect)");
                        }
                    }
                }
            }
        });
    }

    void setCommandSink(ExecCallback sink) {
        commandSink = sink;
    }

    public void setScanCallback(BluetoothScanListener callback) {
        this.scanCallback = callback;
    }

    /**
     * Second listener told about detaches, before deviceListener; it ignores every event.
     */
    private UsbEventListener ohaListener = new UsbEventListener() {
        @Override
        public void onBytesReceived(int devId, byte[] bytes) {
        }

        @Override
        public void onError(int nType, String strVal) {
        }

        @Override
        public void onTransfer(UsbDevice mDeviceKey, UsbInterface intf, UsbEndpoint epoint, byte[] buf) {
        }

        @Override
        public void onKeyValue(String mKey, String strVal) {
        }

        @Override
        public void onIntString(int devId, String strVal) {

        }

        @Override
        public void onConnectionChanged(boolean connected) {
        }

        @Override
        public void onCommand(int nCommand, String strVal) {

        }
    };

    /**
     * Needs an Activity context, because the context is cast to reach the window's content view.
     * The display size is read before setupDialog runs, since the popup is created with it.
     */
    private void setup() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        contentView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        final Display mDisplay = windowManager.getDefaultDisplay();
        final Point mPoint = new Point();

        mDisplay.getSize(mPoint);
        height = mPoint.y;
        width = mPoint.x;

        // The driver and popup exist only on API level 18 or later with both flags on; otherwise
        // api and dialog stay null.
        if ((Integer.parseInt(Build.VERSION.SDK) >= 18) && AppConstants.isNotificationEnabled && AppConstants.isCacheEnabled) {

            api = new BluetoothDriver(context);
            setupDialog();

            api.setCallback(new BluetoothMultiCtrlBase.DeviceCallback() {
                @Override
                public void onListChanged() {
                    //devices have changed
                    if (dialog != null) {
                        dialog.updateDeviceList();
                    }
                }

                // Any device connecting refreshes the list and dismisses the popup if it is
                // showing.
                @Override
                public void onDeviceConnected(String address) {
                    //close dialog when connected
                    dialog.updateDeviceList();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onButtonCommand(String address, String data) {
                    //button with data is pressed
                    if (AppConstants.isDebugLogging) {
                        Log.e(AppConstants.tensCommand, "BlueToothApi.onBtnClick() _StrMsg: " + data);
                    }
                    // The button data gets an S prefix and is run as an app command through
                    // commandSink. Exceptions are printed, not rethrown.
                    String _strUrlCmd = "S" + data;
                    try {
                        commandSink.onExecute("oha_api.runAppCmd", new String[]{_strUrlCmd});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onDeviceUpdate(BluetoothMultiCtrlBase.DeviceHolder device, boolean connected) {
                    //devices has been scanned
                    boolean remembered = false;
                    // When the connected flag is true and the saved state contains the connect
                    // marker, a reconnect is scheduled for 500 ms later. It is skipped once the
                    // connected count reaches AppConstants.maxRetries. The count is checked again
                    // inside the delayed task, since it can change during the delay.
                    if (connected) {
                        String state = AppPrefs.getBluetoothState(device.device.getAddress());
                        if (state.indexOf(AppPrefs.bluetoothConnectValue) != -1) {
                            remembered = true;
                        }
                        if (remembered) {
                            if (api.countConnected() >= AppConstants.maxRetries) {
                                return;
                            }

                            handler.postDelayed(new BluetoothMultiCtrlBase.MessageRunnable(device) {
                                @Override
                                public void run() {
                                    if (api.countConnected() >= AppConstants.maxRetries) {
                                        return;
                                    }
                                    api.toggleConnect(deviceHolder);
                                }
                            }, 500);
                        }
                    }

                    // Every scanned device is logged and passed to scanCallback when one is set,
                    // whether or not a reconnect was scheduled.
                    Logger.info("Bluetooth : BlueToothApi ScanReturnDevice:" + device.name);

                    if (scanCallback != null) {
                        scanCallback.onDeviceFound(device.device);
                    }
                }

                // Received values are forwarded with the address turned into the derived numeric
                // id; onDeviceInfo below does the same through onError.
                @Override
                public void onValueFound(String address, String data) {
                    //send value as string
                    deviceListener.onIntString(getDeviceIdByAddress(address), data);
                }

                @Override
                public void onLogMessage(String data) {
                    //appends text
                    dialog.appendLog(data);
                }

                // Refreshes the list, then tells ohaListener and then deviceListener, passing the
                // derived id and the name the driver gives for it. An exception from the first
                // call is logged and skips the second.
                @Override
                public void onDeviceDetached(String address) {
                    //removes device
                    if (AppConstants.isDebugLogging) {
                        Log.e(AppConstants.tensCommand, "BrataliaApi.BluetoothDetach() start: ");
                    }
                    dialog.updateDeviceList();
                    if (AppConstants.isDebugLogging) {
                        Log.i(AppConstants.tensCommand, "BrataliaApi.BluetoothDetach() : UpdateDeviceList done");
                    }
                    int devId = getDeviceIdByAddress(address);
                    if (AppConstants.isDebugLogging) {
                        Log.i(AppConstants.tensCommand, "BrataliaApi.UsbDetach() : GetDeviceIdByAddress nDevID=" + devId);
                    }
                    try {
                        ohaListener.onCommand(devId, getDeviceName(devId));
                        if (AppConstants.isDebugLogging) {
                            Log.e(AppConstants.tensCommand, "BrataliaApi.UsbDetach() : ohaIntf.detached done");
                        }
                        deviceListener.onCommand(devId, getDeviceName(devId));
                        if (AppConstants.isDebugLogging) {
                            Log.e(AppConstants.tensCommand, "BrataliaApi.UsbDetach() : ohaInterface.detached done");
                        }

                    } catch (Exception ex) {
                        if (AppConstants.isDebugLogging) {
                            Log.e(AppConstants.tensCommand, "BrataliaApi.UsbDetach() Exception: '" + ex.toString() + "'");
                        }
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onDeviceInfo(String address, String data) {
                    //show error
                    deviceListener.onError(getDeviceIdByAddress(address), data);
                }

                // The list refresh is posted to the main handler, so the popup is updated on the
                // main thread.
                @Override
                public void onDeviceRemoved(BluetoothDevice device) {
                    //removes device
                    Logger.info("Bluetooth : BlueToothApi RemoveDevice:" + device.getAddress());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.updateDeviceList();
                        }
                    });
                }

                // Incoming bytes go to deviceListener with the derived id; the debug log only
                // times the id lookup.
                @Override
                public void onInterruptData(String address, byte[] data) {
                    //send data
                    long lStart = System.currentTimeMillis();
                    int id = getDeviceIdByAddress(address);
                    if (AppConstants.isDebugLogging) {
                        Log.i("TAG", "Bluetooth : onInterruptIn cp b: " + (System.currentTimeMillis() - lStart) + "," + id);
                    }

                    deviceListener.onBytesReceived(id, data);
                }
            });
        }
    }

    /**
     * Any exception, including one from a null driver, is printed and reported as not connected.
     */
    public boolean isConnected() {
        try {
            return api.isAnyConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public byte[] readBytes(int reportType, int reportId) {
        return api.getData(reportType, reportId);
    }

    public byte[] writeBytes(int reportId, byte[] data) {
        return api.getFeature(reportId, data);
    }

    /**
     * Target for the notice and settings commands; its handler ignores them.
     */
    private ListCallback noticeListener = new ListCallback() {
        @Override
        public void onArrayValue(int type, String[] values) {
        }
    };

    /**
     * Writes one report through ControllerWriteTask on writeExecutor and returns setFeature's
     * result. Calls are serialized on the driver's connect lock. Off the main thread, unless
     * asyncWrite is set, it blocks until the task or a three-second main-handler timeout releases
     * the semaphore. On the main thread it never blocks and returns whatever commandResult holds
     * at that moment.
     */
    public int writeCommand(int reportId, byte[] data) throws InterruptedException {
        if (AppConstants.isDebugLogging) {
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : writeCommand Begin"));
        }

        //write in thread
        synchronized (BluetoothMultiCtrlBase.CONNECT_LOCK) {
            commandSemaphore = new Semaphore(0);

            ControllerWriteTask run = new ControllerWriteTask(this, reportId, data, null);

            try {
                writeExecutor.execute(run);
            } catch (Exception ex) {
                ex.printStackTrace();
                if (AppConstants.isDebugLogging) {
                    Log.e(AppConstants.tensCommand, String.format("Bluetooth : writeCommand Exception:" + ex.toString()));
                }
            }

            if (AppConstants.isDebugLogging) {
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : writeCommand wait begin"));
            }
            // Comparing loopers detects the main thread; waiting there would block the handler
            // that delivers writeTimeout.
            if (!asyncWrite && (Looper.getMainLooper() != Looper.myLooper())) {
                handler.removeCallbacks(writeTimeout);
                handler.postDelayed(writeTimeout, 3000);
                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : writeCommand wait begin btSemaphore.acquire"));
                }
                commandSemaphore.acquire();
                // writeTimeout releases whatever semaphore the field holds when it runs, so it is
                // withdrawn here to keep it from releasing the next write's semaphore.
                handler.removeCallbacks(writeTimeout);
            } else {
                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, String.format("Bluetooth : writeCommand wait begin not acquire"));
                }
            }
            if (AppConstants.isDebugLogging) {
                Log.i(AppConstants.tensCommand, String.format("Bluetooth : writeCommand wait done mnResult=" + commandResult));
            }
        }

        return commandResult;
    }

    public byte[] getStatus(long devId) {
        final byte[] result = api.getStatus(devId);
        // The status bytes are returned as is; they are logged only with debug logging on and when
        // the driver returned some.
        if (AppConstants.isDebugLogging && (result != null)) {
            Logger.info("Bluetooth : BlueApi.GetStatus=" + result.toString());
        }
        return result;
    }

    public String getDeviceUuid(long devId) {
        final String result = api.getDevUuid(devId);
        Logger.info("Bluetooth : BlueApi.GetDevUUID=" + result);
        return result;
    }

    public String getDeviceInfo(long devId) {
        final String infoRes = api.getDeviceInfo(devId);
        return infoRes;
    }

    /**
     * Base for report tasks, declared as an inner class so each instance belongs to one
     * controller; a subclass outside this class must name that controller in its super call.
     */
    abstract class CommandTask implements Runnable {
        protected boolean finished = false;
        int retries = 0;
        int commandId;
        byte[] payload;
        byte[] response;

        public CommandTask(int reportId, byte[] data, byte[] response) {
            super();
            this.commandId = reportId;
            this.payload = data;
            this.response = response;
        }
    }

    /**
     * Releases a writer that may be waiting in writeCommand and shuts down writeExecutor. It then
     * disconnects every device and stops the driver. Without a driver it does nothing.
     */
    public void stop2() {
        if (api != null) {
            if (commandSemaphore != null) {
                commandSemaphore.release();
                if (AppConstants.isDebugLogging) {
                    Log.i(AppConstants.tensCommand, "Bluetooth :btSemaphore.release(); BlueToothApi:stop()");
                }
            }

            writeExecutor.shutdown();
            api.disconnectAll();
            api.onBluetoothStop();
        }
    }

}
