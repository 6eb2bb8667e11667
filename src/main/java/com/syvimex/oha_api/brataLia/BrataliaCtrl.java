package com.syvimex.oha_api.brataLia;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.bluetooth.io.ByteWriter;
import app.bluetooth.io.DataChannel;
import app.bluetooth.io.StatusListener;
import app.bratalia.usb.UsbEventListener;
import app.datalog.Logger;

import java.util.Arrays;

import usb.host.UsbCallback;
import usb.host.UsbHostCtrl;

/**
 * Controls the brataLia device. UsbHostCtrl finds it, asks for permission and opens it; the model
 * read from the device must start with "brataLia". Commands are 8-byte HID feature reports
 * (SET_REPORT); the device answers each with a report read by GET_REPORT: the echo of a setting,
 * or the data asked for.
 * <pre>
 * 01 cc nn             read text cc (02 version, 04 UUID, 06 model), 8-byte chunk nn; NUL ends it
 * 19 05 s fH fL w d    direct parameters: strength %, frequency Hz, width 0..32, direction
 * 19 06 s f w          levels as steps 0..15: strength, frequency, width
 * 19 07 r u o p d m    output: run, slow-up, op mode, pattern number, dual, cw mode
 * 19 0A nn c c c c c   custom pattern text, 5-character chunk nn; NUL ends it
 * 19 0B tH tL          program time in seconds
 * 19 0C                power; reply 08 19 0C 00 00 vH vL (v below 128: percent, else volts x 10000)
 * 19 0E h l r          adjust high and low levels and their ratio
 * 19 20                status; reply 19 20 run opMode strength frequency width end
 * </pre>
 * The device also sends the status report on its IN endpoint when a program ends by itself (end 1:
 * its time is over, 2: cancelled on the device). Without a USB connection the reports go through
 * the DataChannel, and transfer through the ByteWriter, that the app sets.
 */
public class BrataliaCtrl {

	static final int VENDOR_ID = 0x2341;
	static final int PRODUCT_ID = 0x8036;
	private static final int REPORT_SIZE = 8;
	private static final String MODEL_PREFIX = "brataLia";

	public int opMode = 0;
	public String label = "";
	/**
	 * Direction sent with the direct parameters when the command names none: 3 (X1), as on BLE.
	 */
	public int defaultDirection = 3;
	/**
	 * When not empty, this direction letter wins over the one a command names.
	 */
	public String directionOverride = "";
	public String serialName = "";
	public String extraInfo = "";

	private UsbHostCtrl usbHost;
	private UsbDevice device = null;
	private UsbEventListener usbListener;
	/** The app's own listener (Home: the USB host, a device ready or gone), told after usbListener. */
	private UsbEventListener appListener;
	private DataChannel dataChannel;
	private ByteWriter byteWriter;
	private StatusListener statusListener;

	private String version = "N/A";
	private int deviceType = -1;
	private int status = -1;
	private boolean started = false;
	private boolean enabled = true;
	private boolean slowUp = false;
	private boolean dual = false;
	private int patternNumber = 0;
	private String patternData = "";
	private int cwMode = 1;
	private int strength = 0;
	private int frequency = 0;
	private int width = 0;
	private int strength1905 = 0;
	private int frequency1905 = 0;
	private int width1905 = 0;
	private int direction = 3;

	private UsbCallback usbCallback = new UsbCallback() {
		@Override
		public void onAttached(UsbDevice usbDevice) {
			usbListener.onAttached(usbDevice);
			if (appListener != null) appListener.onAttached(usbDevice);
		}

		@Override
		public void onData(UsbDevice usbDevice, UsbInterface iface, UsbEndpoint endpoint, byte[] data) {
			if (data.length == REPORT_SIZE && data[0] == 0x19 && data[1] == 0x20) {
				handleStatus(data);
			}
			usbListener.onTransfer(usbDevice, iface, endpoint, data);
			if (appListener != null) appListener.onTransfer(usbDevice, iface, endpoint, data);
		}

		@Override
		public void onPermissionGranted(UsbDevice usbDevice) {
			certify(usbDevice);
		}

		@Override
		public void onDetach(int deviceId) {
			device = null;
			started = false;
			status = -1;
			version = "N/A";
			usbListener.onDetached(deviceId);
			if (appListener != null) appListener.onDetached(deviceId);
		}

		@Override
		public void onHostState(boolean available) {
			usbListener.onConnectionChanged(available);
			if (appListener != null) appListener.onConnectionChanged(available);
		}
	};

	public BrataliaCtrl(Context context) {
		usbHost = new UsbHostCtrl(context, VENDOR_ID, PRODUCT_ID, "BrataliaCtrl");
		usbHost.setCallback(usbCallback);
	}

	// ------------------------------------------------------------------ listeners and lifecycle
	public void setUsbEventListener(UsbEventListener usbListener) {
		this.usbListener = usbListener;
	}

	public void setUsbListener(UsbEventListener appListener) {
		this.appListener = appListener;
	}

	public void setDataChannel(DataChannel dataChannel) {
		this.dataChannel = dataChannel;
	}

	public void setByteWriter(ByteWriter byteWriter) {
		this.byteWriter = byteWriter;
	}

	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}

	/**
	 * Listens for USB events and takes up a device that is already attached. Calling it again
	 * reports an open device to the listener again.
	 */
	public void open() {
		usbHost.start2();
		usbHost.onResume();
	}

	public void onPause() {
		usbHost.markStopped();
	}

	public void onResume() {
		usbHost.onResume();
	}

	public void close() {
		usbHost.stop();
	}

	public void release() {
		usbHost.onDestroy();
	}

	/**
	 * Opens the device unless it is open, then reads its model, version and UUID.
	 */
	private synchronized void certify(UsbDevice usbDevice) {
		try {
			if (usbHost.getConnection(usbDevice) == null) {
				usbHost.openConnection(usbDevice);
			}
			device = usbDevice;
			String model = readText(0x06);
			if (!model.startsWith(MODEL_PREFIX)) {
				device = null;
				usbListener.onFailed(usbDevice, model);
				if (appListener != null) appListener.onFailed(usbDevice, model);
				return;
			}
			serialName = model;
			version = readText(0x02);
			extraInfo = readText(0x04);
			usbListener.onCertified(usbDevice, model);
			if (appListener != null) appListener.onCertified(usbDevice, model);
		} catch (Exception e) {
			Logger.error("BrataliaCtrl.certify " + e);
			device = null;
			usbListener.onFailed(usbDevice, e.toString());
			if (appListener != null) appListener.onFailed(usbDevice, e.toString());
		}
	}

	// ------------------------------------------------------------------ output
	public void startLaser(int t, boolean waitResult) {
		if (!enabled) {
			return;
		}
		if (patternNumber >= 0xFE) {
			sendPattern(t);
		}
		sendOutput(t, true, waitResult);
	}

	public void stopLaser(int t, boolean waitResult) {
		sendOutput(t, false, waitResult);
	}

	/**
	 * Starts the output with the current settings, stopping it first when it runs.
	 */
	public void restartLaser(int t, boolean waitResult) {
		if (started) {
			stopLaser(t, waitResult);
		}
		startLaser(t, waitResult);
	}

	public void restart() {
		restartLaser(deviceType, false);
	}

	/**
	 * Laser step, frequency and width are set unless they are -1; cw is the cw mode (1 plain).
	 */
	public void startPattern(int t, int las, int f, int w, boolean slow, int cw, boolean waitResult) {
		if (las >= 0) {
			strength = las;
			frequency = f;
			width = w;
			sendLevels(t, waitResult);
		}
		slowUp = slow;
		cwMode = cw;
		startLaser(t, waitResult);
	}

	public void runUi(int t, boolean waitResult, String uri) {
		Logger.info("BrataliaCtrl.runUi " + uri);
		startLaser(t, waitResult);
	}

	/**
	 * Back to op mode 0, plain cw mode, pattern 0, no slow-up or dual, and the output stopped.
	 */
	public void reset() {
		opMode = 0;
		cwMode = 1;
		patternNumber = 0;
		slowUp = false;
		dual = false;
		stopLaser(deviceType, false);
	}

	// ------------------------------------------------------------------ settings
	public void setOpMode(int opMode) {
		this.opMode = opMode;
	}

	public void setSlowUp(boolean slowUp) {
		this.slowUp = slowUp;
	}

	public void setPatternNumber(int patternNumber) {
		this.patternNumber = patternNumber;
	}

	/**
	 * Custom pattern text, sent when the output starts with pattern 0xFE or 0xFF.
	 */
	public void setPattern(String patternData) {
		this.patternData = patternData;
	}

	public void setMode(int cwMode) {
		this.cwMode = cwMode;
	}

	/**
	 * While false, the output does not start.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDualMode(int t, boolean dual, boolean waitResult) {
		this.dual = dual;
		sendOutput(t, started, waitResult);
	}

	public void setTime(int seconds) {
		send(deviceType, false, 0x19, 0x0B, seconds >> 8, seconds);
	}

	public void setStrength(int t, int step, boolean waitResult) {
		strength = step;
		sendLevels(t, waitResult);
	}

	public void setFrequency(int t, int step, boolean waitResult) {
		frequency = step;
		sendLevels(t, waitResult);
	}

	public void setWidth(int t, int step, boolean waitResult) {
		width = step;
		sendLevels(t, waitResult);
	}

	public void setStrength1905(int t, int percent, boolean waitResult) {
		strength1905 = percent;
		sendDirect(t, waitResult);
	}

	public void setFrequency1905(int t, int hertz, boolean waitResult) {
		frequency1905 = hertz;
		sendDirect(t, waitResult);
	}

	public void setWidth1905(int t, int width) {
		width1905 = width;
		sendDirect(t, false);
	}

	public void setParams(int t, int las, int freq, int width, int direction, boolean waitResult) {
		strength1905 = las;
		frequency1905 = freq;
		width1905 = width;
		this.direction = direction;
		sendDirect(t, waitResult);
	}

	public void adjustParam(int t, int high, int low, int ratio) {
		send(t, false, 0x19, 0x0E, high, low, ratio);
	}

	// ------------------------------------------------------------------ status and data
	public boolean isStarted() {
		return started;
	}

	public boolean isRunning(int t) throws Exception {
		return readStatus(t)[2] != 0;
	}

	/**
	 * The run flag of the last status read: 1 running, 0 stopped, -1 none read since attach.
	 */
	public int getStatus() {
		return status;
	}

	public String readValue(int t) throws Exception {
		return UsbHostCtrl.toHex(readStatus(t));
	}

	public void sendPolling() {
		try {
			readStatus(deviceType);
		} catch (Exception e) {
			fail(e);
		}
	}

	public String getVersion() {
		return version;
	}

	public float getPowerValue(int t) throws Exception {
		deviceType = t;
		byte[] reply = readReport(report(0x19, 0x0C));
		int value = (reply[5] & 0xFF) * 256 + (reply[6] & 0xFF);
		return value < 128 ? value : value / 10000f;
	}

	public byte[] readData(int t, int size) throws Exception {
		UsbDeviceConnection connection = connection();
		if (connection == null) {
			return dataChannel.read(t, new byte[size]);
		}
		return usbHost.getFeature(connection, 0, size);
	}

	public int transfer(int t, byte[] data) throws Exception {
		UsbDeviceConnection connection = connection();
		if (connection == null) {
			return byteWriter.write(t, data);
		}
		return usbHost.setFeature(connection, 0, data);
	}

	// ------------------------------------------------------------------ reports
	private byte[] readStatus(int t) throws Exception {
		deviceType = t;
		byte[] reply = readReport(report(0x19, 0x20));
		handleStatus(reply);
		return reply;
	}

	/**
	 * A status that shows the output stopped while it was started ends the program.
	 */
	private void handleStatus(byte[] report) {
		status = report[2];
		if (started && report[2] == 0) {
			started = false;
			statusListener.onStatus(deviceType, label, serialName, report[7] == 1, report[7] == 2, true);
		}
	}

	private void sendOutput(int t, boolean run, boolean waitResult) {
		started = run;
		send(t, waitResult, 0x19, 0x07, run ? 1 : 0, slowUp ? 1 : 0, opMode, patternNumber, dual ? 1 : 0, cwMode);
	}

	private void sendLevels(int t, boolean waitResult) {
		send(t, waitResult, 0x19, 0x06, strength, frequency, width);
	}

	private void sendDirect(int t, boolean waitResult) {
		send(t, waitResult, 0x19, 0x05, strength1905, frequency1905 >> 8, frequency1905, width1905, direction);
	}

	private void sendPattern(int t) {
		byte[] text = (patternData + "\0").getBytes();
		for (int chunk = 0; chunk * 5 < text.length; chunk++) {
			int[] bytes = {0x19, 0x0A, chunk, 0, 0, 0, 0, 0};
			for (int i = 0; i < 5 && chunk * 5 + i < text.length; i++) {
				bytes[3 + i] = text[chunk * 5 + i];
			}
			send(t, false, bytes);
		}
	}

	/**
	 * With waitResult the device's reply must echo the report. A failure is reported to the
	 * listener as onFailed.
	 */
	private void send(int t, boolean waitResult, int... bytes) {
		deviceType = t;
		byte[] report = report(bytes);
		try {
			if (!waitResult) {
				writeReport(report);
			} else if (!Arrays.equals(readReport(report), report)) {
				throw new Exception("brataLia device did not confirm " + UsbHostCtrl.toHex(report));
			}
		} catch (Exception e) {
			fail(e);
		}
	}

	private void fail(Exception e) {
		Logger.error("BrataliaCtrl " + e);
		if (device != null) {
			usbListener.onFailed(device, e.getMessage());
		}
	}

	private String readText(int command) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int chunk = 0; chunk < 16; chunk++) {
			for (byte b : readReport(report(0x01, command, chunk))) {
				if (b == 0) {
					return text.toString();
				}
				text.append((char) b);
			}
		}
		return text.toString();
	}

	private static byte[] report(int... bytes) {
		byte[] report = new byte[REPORT_SIZE];
		for (int i = 0; i < bytes.length; i++) {
			report[i] = (byte) bytes[i];
		}
		return report;
	}

	private UsbDeviceConnection connection() {
		return device == null ? null : usbHost.getConnection(device);
	}

	private synchronized int writeReport(byte[] report) throws Exception {
		UsbDeviceConnection connection = connection();
		if (connection == null) {
			return dataChannel.write(deviceType, report);
		}
		return usbHost.setFeature(connection, 0, report);
	}

	/**
	 * Sends the request and returns the device's reply to it.
	 */
	private synchronized byte[] readReport(byte[] request) throws Exception {
		UsbDeviceConnection connection = connection();
		if (connection == null) {
			return dataChannel.read(deviceType, request);
		}
		usbHost.setFeature(connection, 0, request);
		return usbHost.getFeature(connection, 0, REPORT_SIZE);
	}
}
