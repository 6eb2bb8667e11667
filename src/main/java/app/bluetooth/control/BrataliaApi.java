/*
 * Adapts one BrataliaCtrl to the app. The constructor builds the control, registers a USB event
 * listener and forwarding adapters for the data channel, byte writer and status listener, and then
 * opens it. Each adapter reads its field each time it is called, so the setters can swap the
 * targets after construction. USB events reach the app through usbListener, which keeps modelName
 * and device current and relays each event to deviceCallback. Commands arrive as
 * underscore-separated strings in runUrlCmd, which picks a branch by prefix, checks argument
 * counts and ranges, calls the matching ctrl methods, and reports laser start or stop through
 * deviceCallback.onConnectionChanged.
 */
package app.bluetooth.control;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import app.bluetooth.io.ByteWriter;
import app.bluetooth.io.DataChannel;
import app.bluetooth.io.StatusListener;
import app.datalog.Logger;
import app.bratalia.core.AppConstants;
import app.bratalia.usb.CWPlus;
import app.bratalia.usb.UsbEventListener;

import com.syvimex.oha_api.brataLia.BrataliaCtrl;

import java.util.Locale;

/**
 * Adapts one BrataliaCtrl to the app. Its callbacks and I/O are forwarded to replaceable fields, so
 * the setters below can swap them in at any time.
 */
class BrataliaApi extends DeviceApiBase{

    /**
     * Log tag; it stays empty because nothing in this class assigns it.
     */
    private String tag = "";
    /**
     * Nothing in this class sets debug, so every log call guarded by it stays off.
     */
    private boolean debug = false;

    /**
     * Set by onCertified, passed as the key of the no-host-support notice, and reported then
     * cleared by onDetached.
     */
    private String modelName = "";
    /**
     * Stored by an "olaser:time:N" command and applied through ctrl.setTime only on the next
     * "olaser:poweroff".
     */
    private int timeSetting = 0;

    /**
     * Target of the data channel adapter registered in the constructor; setDataChannel must be
     * called before ctrl reads or writes through that channel, because the adapter dereferences
     * this field.
     */
    private DataChannel dataChannel;

    /**
     * Placeholder writer that reports 0 bytes written until setByteWriter replaces it.
     */
    private ByteWriter byteWriter = new ByteWriter() {
        @Override
        public int write(int deviceType, byte[] data) {
            return 0;
        }
    };

    /**
     * Placeholder that ignores all status events until setStatusListener replaces it.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public void onStatus(int deviceType, final String key, final String name, boolean oK, boolean cancel, boolean programEnd) {
        }
    };

    /**
     * When true, opmode values 1 and 3 are accepted but ignored, and "pattern" and "custPat"
     * commands return true without touching ctrl.
     */
    public boolean stdMode = true;

    public boolean laserStarted = false;

    // --------------------------------
    private Context context;
    /**
     * Created once in the constructor; every device operation in this class goes through it.
     */
    private BrataliaCtrl ctrl;
    /**
     * Last device seen by onAttached or onCertified.
     */
    private UsbDevice device = null;

    // ==============================================================================
    private UsbEventListener usbListener = new UsbEventListener() {
        // Only the "false" case is reported, as a key/value message whose key is the current
        // modelName, which may still be empty.
        @Override
        public void onConnectionChanged(boolean b) {
            if (!b) {
                deviceCallback.onKeyValue(modelName, "USB Host API is not support in the device!!");
            }
        }

        @Override
        public void onAttached(UsbDevice usbDevice) {
            if (debug) {
                Log.i(tag, "BrataliaApi.attached()");
            }
            device = usbDevice;
        }

        @Override
        public void onTransfer(UsbDevice usbDevice, UsbInterface intf, UsbEndpoint ep, byte[] data) {
            deviceCallback.onTransfer(usbDevice, intf, ep, data);
        }

        @Override
        public void onCertified(UsbDevice usbDevice, String s) {
            if (debug) {
                Log.i(tag, "BrataliaApi.UsbCertificationOK:CP0 ModelName=" + s);
            }
            // The model name is stored before deviceCallback is notified, so the callback already
            // sees it through this object.
            modelName = s;
            device = usbDevice;
            deviceCallback.onIntString(usbDevice.getDeviceId(), s);
            if (debug) {
                Log.i(tag, "BrataliaApi.UsbCertificationOK: ModelName=" + s);
            }
        }

        @Override
        public void onDetached(int i) {
            try {
                if (debug) {
                    Log.e(tag, "BrataliaApi.UsbDetach() start: ");
                }
                // The callback gets the device id and the model name before the name is cleared,
                // so it learns which model went away.
                deviceCallback.onCommand(i, modelName);
                modelName = "";
            } catch (Exception e) {
                if (debug) {
                    Log.e(tag, "BrataliaApi.UsbDetach() Exception: '" + e.toString() + "'");
                }
                // Any exception from deviceCallback is printed and swallowed, so it does not
                // propagate out of onDetached.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(UsbDevice usbDevice, String s) {
            // Failures are reported as errors keyed by the failing device's id.
            deviceCallback.onError(usbDevice.getDeviceId(), s);
        }
    };

    // ==============================================================================
    private ListCallback noticeListener = new ListCallback() {
        // Placeholder that ignores notices; runUrlCmd sends code 3 for "notice" and code 4 for
        // "settings", each with a null array.
        @Override
        public void onArrayValue(int i, String[] strings) {

        }
    };

    // ==============================================================================
    private app.bratalia.core.UsbEventListener deviceCallback = new app.bratalia.core.UsbEventListener() {
        // No-op placeholder of the core listener type, which differs from the usb listener type
        // used by usbListener; setDeviceCallback replaces it.
        @Override
        public void onConnectionChanged(boolean b) {
        }

        @Override
        public void onIntString(int i, String s) {
        }

        @Override
        public void onKeyValue(String s, String s1) {
        }

        @Override
        public void onCommand(int i, String s) {
        }

        @Override
        public void onError(int i, String s) {
        }

        @Override
        public void onBytesReceived(int i, byte[] bytes) {
        }

        @Override
        public void onTransfer(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint usbEndpoint, byte[] bytes) {
        }
    };

    // ==============================================================================
    public static int parseIntSafe(String x) {
        // Falls back to parseFloatRounded when the text is not an integer. For example, "7" gives
        // 7, "7.6" gives 8, and "abc" gives -1, which the callers' "< 0" checks reject.
        try {
            return Integer.parseInt(x);
        } catch (Exception e) {
            System.out.println("GetInt" + e.toString());
            return parseFloatRounded(x);
        }
    }

    /**
     * Throws unless the split argument count equals count1; fmt is the full command, quoted in the
     * message together with the count that was read.
     */
    private void checkParamCount(String fmt, int count, int count1) throws Exception {
        if (count != count1) {
            throw new Exception("brataLia API exception!!Parameter number is not correct." + String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", fmt, count));
        }
    }

    /**
     * Like checkParamCount, but it accepts either of two counts and is used before a second,
     * stricter per-case check.
     */
    private void checkParamCountAny(String fmt, int count, int count1, int count2) throws Exception {
        if (count != count1 && count != count2) {
            throw new Exception("brataLia API exception!!Parameter number is not correct." + String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", fmt, count));
        }
    }

    static int parseFloatRounded(String x) {
        float x1;
        try {
            x1 = Float.parseFloat(x);
        } catch (Exception e) {
            System.out.println("GetFloat" + e.toString());
            return -1;
        }
        // Adding 0.5 and casting rounds half up for non-negative values, e.g. 2.5 becomes 3. The
        // cast truncates toward zero, so -2.7 becomes -2.
        return (int) (x1 + 0.5);
    }

    /**
     * Synchronized on this instance; the other delegating methods here are not.
     */
    public synchronized boolean isRunning(int deviceType) throws Exception {
        return ctrl.isRunning(deviceType);
    }

    public int getStatus() {
        return ctrl.getStatus();
    }

    public String readValue(int deviceType) throws Exception {
        return ctrl.readValue(deviceType);
    }

    public void resetDevice() {
        ctrl.reset();
    }

    public void setMode(int mode) {
        ctrl.setMode(mode);
    }

    public void setLabel(String label) {
        // Writes ctrl's public label field directly instead of calling a setter.
        ctrl.label = label;
    }

    public void restart() {
        ctrl.restart();
    }

    public void sendPolling() {
        if (debug) {
            Log.d(tag, "BrataliaApi sendPolling ");
        }
        ctrl.sendPolling();
    }

    public void close() {
        ctrl.close();
    }

    // ==============================================================================
    @Override
    protected void finalize() throws Throwable {
        // Closes ctrl when this object is finalized, in addition to any explicit close() call.
        super.finalize();
        ctrl.close();
    }

    /**
     * Listeners and adapters are all registered before ctrl.open() is called, so they are in place
     * when the control is opened.
     */
    public BrataliaApi(Context context) {
        super();
        this.context = context;
        ctrl = new BrataliaCtrl(context);

        ctrl.setUsbEventListener(usbListener);

        // The adapters hold no targets of their own; they read this object's fields at call time,
        // so later setter calls take effect without registering anything again with ctrl.
        ctrl.setDataChannel(new DataChannel() {
            @Override
            public int write(int i, byte[] bytes) throws InterruptedException {
                return dataChannel.write(i, bytes);
            }

            @Override
            public byte[] read(int i, byte[] bytes) {
                return dataChannel.read(i, bytes);
            }
        });

        ctrl.setByteWriter(new ByteWriter() {
            @Override
            public int write(int i, byte[] bytes) throws Exception {
                return byteWriter.write(i, bytes);
            }
        });

        ctrl.setStatusListener(new StatusListener() {
            @Override
            public void onStatus(int i, String s, String s1, boolean b, boolean b1, boolean b2) {
                statusListener.onStatus(i, s, s1, b, b1, b2);
            }
        });

        ctrl.open();
    }

    // ------------------------------------------------------------------------------
    public float getVersionNumber() {
        // The text "N/A" maps to 0, and any other unparsable text also yields 0 after a stack
        // trace. For example, "1.05" gives 1.05f, which selects the older direction encoding in
        // runUrlCmd.
        if (ctrl.getVersion().equals("N/A")) {
            return 0;
        }

        float vNumber = 0;
        try {
            vNumber = Float.parseFloat(ctrl.getVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vNumber;
    }

    public int transfer(int deviceType, byte[] data) throws Exception {
        return ctrl.transfer(deviceType, data);
    }

    // -------------------------------------------------------------------------- Control
    public void handleLaserCommand(int deviceType, String uri, boolean waitResult) {
        // Colon-separated form "olaser:<action>[:<value>]"; a first token other than "olaser", or
        // an unknown action, does nothing. "poweron" sets op mode 0 and strength and frequency 15,
        // then starts without slow-up. "poweroff" stops and applies the saved time. "pause" stops
        // without applying it.
        String[] p = uri.split(":");
        if (p[0].compareTo("olaser") == 0) {
            if (p[1].compareTo("poweron") == 0) {
                ctrl.setOpMode(0);
                ctrl.setStrength(deviceType, 15, waitResult);
                ctrl.setFrequency(deviceType, 15, waitResult);
                ctrl.setSlowUp(false);
                ctrl.startLaser(deviceType, waitResult);
                deviceCallback.onConnectionChanged(true);
            } else if (p[1].compareTo("poweroff") == 0) {
                ctrl.stopLaser(deviceType, waitResult);
                ctrl.setTime(timeSetting);
                deviceCallback.onConnectionChanged(false);
            } else if (p[1].compareTo("pause") == 0) {
                ctrl.stopLaser(deviceType, waitResult);
                deviceCallback.onConnectionChanged(false);
            } else if (p[1].compareTo("time") == 0) {
                // Uses Integer.parseInt rather than parseIntSafe, so "olaser:time:2.5" throws
                // NumberFormatException.
                timeSetting = Integer.parseInt(p[2]);
            }
        }
    }

    // --------------------------------------------------------------------------
    public void setNoticeListener(ListCallback noticeListener) {
        // The listener set here is read when "notice" or "settings" commands run.
        this.noticeListener = noticeListener;
    }

    /**
     * Replaces the receiver of both relayed USB events and the laser on/off notices sent by the
     * command handlers.
     */
    public void setDeviceCallback(app.bratalia.core.UsbEventListener deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    public void setDataChannel(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setByteWriter(ByteWriter byteWriter) {
        this.byteWriter = byteWriter;
    }

    // ------------------------------------------------------------------------------
    public boolean runCommand(int deviceType, String uri) throws Exception {
        // Same as runUrlCmd with waitResult false.
        boolean ret = runUrlCmd(deviceType, uri, false);
        return ret;
    }

    public byte[] readData(int deviceType, int size) throws Exception {
        return ctrl.readData(deviceType, size);
    }

    public String getVersionText() {
        return ctrl.getVersion();
    }

    // ------------------------------------------------------------------------------
    public boolean runUrlCmd(int deviceType, String uri, boolean waitResult) throws Exception {

        // The prefix checks run in order and use startsWith, so "start1905", "str1905", "freq1905"
        // and "width1905" must come before "start", "str", "freq" and "width". The result is false
        // only for an unknown start selector or a wrong adjustParam count. Bad counts or ranges
        // throw, and every other path, including an unknown prefix, returns true. restCommand is
        // used only in exception messages.
        if (AppConstants.isDebugLogging) {
            Log.d(tag, "BrataliaApi runUrlCmd " + uri);
        }

        String restCommand = "bratalia://" + uri;
        String[] args = uri.split("_");
        int var_size = args.length;
        // Only the bare form restarts the laser; "start1905" with any arguments still reports
        // connection true without calling ctrl.
        if (uri.startsWith("start1905")) {
            if (var_size == 1) {
                ctrl.restartLaser(deviceType, waitResult);
            }
            deviceCallback.onConnectionChanged(true);
        } else if (uri.startsWith("start")) {
            if (AppConstants.isDebugLogging) {
                Log.i(tag, "BrataliaApi runUrlCmd startsWith " + uri);
            }
            // The bare "start" always uses slow-up.
            if (var_size == 1) {
                ctrl.setSlowUp(true);
                ctrl.startLaser(deviceType, waitResult);
            } else if (var_size == 2) {
                Logger.info("BrataliaApi start" + uri);
                String match = args[1];
                // indexOf(...) == 0 is a prefix test, so "start_directNew" also takes the "direct"
                // path here.
                if (match.indexOf("slowUp") == 0) {
                    Logger.info("BrataliaApi start :slowUp");
                    ctrl.setSlowUp(true);
                } else if (match.indexOf("direct") == 0) {
                    Logger.info("BrataliaApi start :direct");
                    ctrl.setSlowUp(false);
                } else {
                    return false;
                }
                ctrl.startLaser(deviceType, waitResult);
            } else if (var_size == 3) {
                String match = args[1];
                // For example, "start_direct_3" gives cw_mode 3, which sets op mode 0 and calls
                // startPattern with -1 for number, frequency and width. "start_direct_1" instead
                // calls plain startLaser.
                int cw_mode = parseIntSafe(args[2]);
                if (cw_mode < 0) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
                }
                if (match.indexOf("slowUp") == 0) {
                    Logger.info("BrataliaApi start 1:slowUp");
                    ctrl.setSlowUp(true);
                    ctrl.startLaser(deviceType, waitResult);
                } else if (match.indexOf("directNew") == 0) {
                    Logger.info("BrataliaApi start 2:directNew");
                    ctrl.setSlowUp(false);
                    ctrl.startLaser(deviceType, waitResult);
                } else if (match.indexOf("direct") == 0) {
                    Logger.info("BrataliaApi start 3:direct");
                    ctrl.setSlowUp(false);
                    if (cw_mode == 1) {
                        ctrl.startLaser(deviceType, waitResult);
                    } else {
                        ctrl.setOpMode(0);
                        ctrl.startPattern(deviceType, -1, -1, -1, false, cw_mode, waitResult);
                    }
                } else {
                    // An unrecognised selector in the three-part form still starts the laser,
                    // keeping ctrl's current slow-up setting.
                    ctrl.startLaser(deviceType, waitResult);
                }
            } else if (var_size == 6) {
                // Form "start_<lasno>_<freq>_<width>_<slowUp|direct>_<cw>", with lasno, freq and
                // width each in 0..15, e.g. "start_3_10_5_slowUp_2". Argument counts of 4, 5 or
                // more than 6 reach onConnectionChanged(true) without any ctrl call.
                int lasno = parseIntSafe(args[1]);
                if (lasno > 15 || lasno < 0) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
                }
                boolean slowup;
                int freq;
                int width;
                freq = parseIntSafe(args[2]);
                if (freq > 15 || freq < 0) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
                }
                width = parseIntSafe(args[3]);
                if (width > 15 || width < 0) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
                }
                String match = args[4];
                if (match.indexOf("slowUp") == 0) {
                    slowup = true;
                } else if (match.indexOf("direct") == 0) {
                    slowup = false;
                    ctrl.setOpMode(0);
                } else {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
                }
                int cw_mode = parseIntSafe(args[5]);
                if (cw_mode < 0) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
                }
                ctrl.setOpMode(0);
                ctrl.startPattern(deviceType, lasno, freq, width, slowup, cw_mode, waitResult);
            }
            // Reached by every start form that neither returned false nor threw.
            deviceCallback.onConnectionChanged(true);
        } else if (uri.startsWith("UiRun")) {
            if (AppConstants.isDebugLogging) {
                Log.i(tag, "BrataliaApi runUrlCmd startsWith " + uri);
            }
            Logger.info("BrataliaApi start" + uri);
            // The whole uri, including the "UiRun" prefix, is handed to ctrl.runUi.
            ctrl.runUi(deviceType, waitResult, uri);
            deviceCallback.onConnectionChanged(true);
        } else if (uri.startsWith("pause")) {
            // Unlike "stop", "pause" does not tell deviceCallback that the laser is off.
            checkParamCount(restCommand, var_size, 1);
            ctrl.stopLaser(deviceType, waitResult);
        } else if (uri.startsWith("stop")) {
            checkParamCount(restCommand, var_size, 1);
            ctrl.stopLaser(deviceType, waitResult);
            deviceCallback.onConnectionChanged(false);
        } else if (uri.startsWith("opmode")) {
            checkParamCount(restCommand, var_size, 2);
            // A started laser is stopped only when the requested mode differs from ctrl.opMode,
            // and it is restarted after the switch. In stdMode, modes 1 and 3 change nothing, yet
            // a stopped laser is still restarted.
            int opmode = parseIntSafe(args[1]);
            boolean running = false;
            if (ctrl.isStarted()) {
                if (opmode != ctrl.opMode) {
                    running = true;
                    ctrl.stopLaser(deviceType, waitResult);
                }
            }
            switch (opmode) {
                case 0:
                    ctrl.setOpMode(0);
                    // Modes 0 and 1 also turn slow-up off; mode 2 leaves it as it was.
                    ctrl.setSlowUp(false);
                    break;
                case 1:
                    if (!stdMode) {
                        ctrl.setOpMode(1);
                        ctrl.setSlowUp(false);
                    }
                    break;
                case 2:
                    ctrl.setOpMode(2);
                    break;
                case 3:
                    if (!stdMode) {
                        ctrl.setOpMode(3);
                    }
                    break;
                default:
                    throw new Exception("Bratalia API error!!Opmode is out of bound(" + restCommand + ")");
            }
            if (running) {
                ctrl.restartLaser(deviceType, waitResult);
            }
        } else if (uri.startsWith("pattern")) {
            if (stdMode) {
                return true;
            }
            // The first check accepts 2 or 3 parts, and each case then requires its exact count.
            // Numbers are parsed as decimal, so case 0xfe is written "pattern_254_<data>" and 0xFF
            // is "pattern_255_<data>".
            checkParamCountAny(restCommand, var_size, 2, 3);
            int ptn = parseIntSafe(args[1]);
            switch (ptn) {
                // Patterns 0 to 2 take no data string, e.g. "pattern_1"; a running laser is
                // stopped and started again so the new number takes effect.
                case 0x00:
                    checkParamCount(restCommand, var_size, 2);
                    ctrl.setPatternNumber(0);
                    if (ctrl.isStarted()) {
                        ctrl.stopLaser(deviceType, waitResult);
                        ctrl.startLaser(deviceType, waitResult);
                    }
                    break;
                case 0x01:
                    checkParamCount(restCommand, var_size, 2);
                    ctrl.setPatternNumber(1);
                    if (ctrl.isStarted()) {
                        ctrl.stopLaser(deviceType, waitResult);
                        ctrl.startLaser(deviceType, waitResult);
                    }
                    break;
                case 0x02:
                    checkParamCount(restCommand, var_size, 2);
                    ctrl.setPatternNumber(2);
                    if (ctrl.isStarted()) {
                        ctrl.stopLaser(deviceType, waitResult);
                        ctrl.startLaser(deviceType, waitResult);
                    }
                    break;
                case 0xfe:
                    checkParamCount(restCommand, var_size, 3);
                    ctrl.setPattern(args[2]);
                    ctrl.setPatternNumber(0xFE);
                    if (ctrl.isStarted()) {
                        ctrl.stopLaser(deviceType, waitResult);
                        // Only pattern 0xfe resumes with restartLaser after the stop; every other
                        // case calls startLaser.
                        ctrl.restartLaser(deviceType, waitResult);
                    }
                    break;
                case 0xFF:
                    checkParamCount(restCommand, var_size, 3);
                    ctrl.setPattern(args[2]);
                    ctrl.setPatternNumber(0xFF);
                    if (ctrl.isStarted()) {
                        ctrl.stopLaser(deviceType, waitResult);
                        ctrl.startLaser(deviceType, waitResult);
                    }
                    break;
                default:
                    throw new Exception("Bratalia API error!!Pattern type is out of bound(" + restCommand + ")");
            }
        } else if (uri.startsWith("custPat")) {
            if (stdMode) {
                return true;
            }
            checkParamCountAny(restCommand, var_size, 2, 3);
            // Only "custPat_0_<data>" is accepted; it stores the data under pattern number 0xFE
            // but resumes with startLaser, unlike "pattern_254".
            int ptn = parseIntSafe(args[1]);
            switch (ptn) {
                case 0x00:
                    checkParamCount(restCommand, var_size, 3);
                    ctrl.setPattern(args[2]);
                    ctrl.setPatternNumber(0xFE);
                    if (ctrl.isStarted()) {
                        ctrl.stopLaser(deviceType, waitResult);
                        ctrl.startLaser(deviceType, waitResult);
                    }
                    break;
                default:
                    throw new Exception("Bratalia API error!!Pattern type is out of bound(" + restCommand + ")");
            }
        } else if (uri.startsWith("dual")) {
            checkParamCount(restCommand, var_size, 2);
            // Matching is case-insensitive, and Locale.ENGLISH keeps the lowercasing independent
            // of the device's default locale.
            if (args[1].toLowerCase(Locale.ENGLISH).compareTo("on") == 0) {
                ctrl.setDualMode(deviceType, true, waitResult);
            } else if (args[1].toLowerCase(Locale.ENGLISH).compareTo("off") == 0) {
                ctrl.setDualMode(deviceType, false, waitResult);
            } else {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
        } else if (uri.startsWith("param1905") || uri.startsWith("param")) {
            int lasno;
            int freq;
            int width;

            // Form "param_<lasno>_<freq>_<width>[_<dir>]", with lasno at least 0 and freq in
            // 0..2000; width is not range-checked. A "param1905" prefix also matches "param", so
            // both share this branch.
            if (var_size == 4 || var_size == 5) {
                lasno = parseIntSafe(args[1]);
                if (lasno < 0) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
                }
                freq = parseIntSafe(args[2]);
                if (freq > 2000 || freq < 0) {
                    throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
                }
                width = parseIntSafe(args[3]);
            } else {
                throw new Exception("brataLia API exception!!Parameter number is not correct." + "Cmd=" + restCommand + " (Expect/Read):(_expSize" + var_size + ")");
            }
            // A non-empty ctrl.directionOverride takes priority over the fifth argument. Letters
            // other than X, L or R keep ctrl.defaultDirection.
            int direction = ctrl.defaultDirection;
            if ((var_size == 5) || (ctrl.directionOverride.length() > 0)) {
                String str_direction = "";
                if (ctrl.directionOverride.length() > 0) {
                    str_direction = ctrl.directionOverride;
                    Logger.info("DBG_brataLiaDirection:" + str_direction);
                } else {
                    str_direction = args[4];
                }
                try {
                    // below version 1.06, R is sent as the same direction as L
                    if (getVersionNumber() < 1.06F) {
                        // For example, with version "1.05" the letter "R" gives 1; from "1.06" on
                        // it gives 2.
                        if (str_direction.equals("X")) {
                            direction = 0;
                        } else if (str_direction.equals("L") || str_direction.equals("R")) {
                            direction = 1;
                        }
                    } else {
                        if (str_direction.equals("X")) {
                            direction = 0;
                        } else if (str_direction.equals("L")) {
                            direction = 1;
                        } else if (str_direction.equals("R")) {
                            direction = 2;
                        }
                    }
                } catch (Exception ex) {
                    // An exception here leaves direction at whatever value it held when the
                    // exception was thrown.
                    ex.printStackTrace();
                }
            }
            ctrl.setParams(deviceType, lasno, freq, width, direction, waitResult);
        } else if (uri.startsWith("adjustParam")) {
            // Uses Integer.parseInt, so non-integer text throws NumberFormatException instead of
            // being rounded. centerX defaults to 100 in the three-part form, and all three values
            // must lie in 5..100. waitResult is not passed to ctrl.
            int lasno = 0;
            int freq = 0;
            int centerX = 100;
            if (var_size == 3) {
                lasno = Integer.parseInt(args[1]);
                freq = Integer.parseInt(args[2]);
            } else if (var_size == 4) {
                lasno = Integer.parseInt(args[1]);
                freq = Integer.parseInt(args[2]);
                centerX = Integer.parseInt(args[3]);
            } else {
                return false;
            }
            if (lasno > 100 || lasno < 5) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            if (freq > 100 || freq < 5) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            if (centerX > 100 || centerX < 5) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            ctrl.adjustParam(deviceType, lasno, freq, centerX);
        } else if (uri.startsWith("str1905")) {
            checkParamCount(restCommand, var_size, 2);
            // Strength for the 1905 variant is range-checked as 0..100.
            int str = parseIntSafe(args[1]);
            if (str > 100 || str < 0) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            ctrl.setStrength1905(deviceType, str, waitResult);
        } else if (uri.startsWith("str")) {
            checkParamCount(restCommand, var_size, 2);
            // The valid range follows the strength table size: 0 up to strengthTable.length - 1.
            int str = parseIntSafe(args[1]);
            if (str >= CWPlus.strengthTable.length || str < 0) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            ctrl.setStrength(deviceType, str, waitResult);
        } else if (uri.startsWith("freq1905")) {
            checkParamCount(restCommand, var_size, 2);
            // The 1905 frequency accepts 0..2000, whereas plain "freq" accepts only 0..15.
            int freq = parseIntSafe(args[1]);
            if (freq > 2000 || freq < 0) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            ctrl.setFrequency1905(deviceType, freq, waitResult);
        } else if (uri.startsWith("freq")) {
            checkParamCount(restCommand, var_size, 2);
            int freq = parseIntSafe(args[1]);
            if (freq > 15 || freq < 0) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            ctrl.setFrequency(deviceType, freq, waitResult);
        } else if (uri.startsWith("width1905")) {
            checkParamCount(restCommand, var_size, 2);
            // The 1905 width accepts 0..32 and is sent without waitResult; plain "width" accepts
            // 0..15.
            int width = parseIntSafe(args[1]);
            if (width > 32 || width < 0) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            ctrl.setWidth1905(deviceType, width);
        } else if (uri.startsWith("width")) {
            checkParamCount(restCommand, var_size, 2);
            int width = parseIntSafe(args[1]);
            if (width > 15 || width < 0) {
                throw new Exception("Bratalia API error! illegal parameter is found(" + restCommand + ")");
            }
            ctrl.setWidth(deviceType, width, waitResult);
        } else if (uri.startsWith("notice")) {
            checkParamCount(restCommand, var_size, 1);
            // Notices carry no device action; only code 3 or 4 is passed to the listener.
            noticeListener.onArrayValue(3, null);
        } else if (uri.startsWith("settings")) {
            checkParamCount(restCommand, var_size, 1);
            noticeListener.onArrayValue(4, null);
        }

        // Unmatched prefixes also fall through to here and report success.
        return true;
    }

    /**
     * Callers using the returned control directly bypass the argument checks in runUrlCmd.
     */
    public BrataliaCtrl getCtrl() {
        return ctrl;
    }

}
