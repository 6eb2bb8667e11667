package app.bluetooth.control;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import app.bluetooth.io.StatusListener;
import app.bratalia.core.CommandCallback;
import app.bratalia.core.ConnectionConfig;
import app.bratalia.core.DataStatusCallback;
import app.bratalia.core.ExecCallback;
import app.bratalia.core.ParamStore;
import app.bratalia.core.UsbEventListener;
import app.config.BluetoothScanListener;
import app.config.HexUtil;
import app.datalog.AppUtils;
import app.datalog.DataLogManager2;
import app.datalog.Logger;

import com.syvimex.oha_api.brataLia.BrataliaCtrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import olink.OLinkCtrl;
import olink.OLinkInterface;
import uart.UartChannel;
import uart.UartPollingRunnable;

/**
 * The device facade. It keeps the device list (a ParamStore row per device: length its id, name
 * its model, suffix its serial, separator its firmware version, prefix its UUID, domain its URL,
 * data its last status) over the app's two transports: the USB brataLia device through
 * BrataliaApi/BrataliaCtrl, and Bluetooth LE devices through BluetoothController. Each row has an
 * OLink bus (session) riding its device, for the modules plugged into it; an "&oUART" module is
 * polled with UartPollingRunnable. Device commands are 8-byte reports, besides those BrataliaCtrl
 * sends:
 * <pre>
 * 01 cc nn             read text cc (03 URL, 04 UUID, 06 model), 8-byte chunk nn; NUL ends it
 * 02 cc nn c c c c c   write text cc, 5-character chunk nn; NUL ends it
 * </pre>
 * Reads and writes run as CmdRunnable tasks that release clearReadQueue when done, so a device
 * that does not answer in time fails the call. Plug events reach the CommandCallback on one
 * worker thread, in order: OhaCtrl's handler may block until the terms are agreed.
 */
public class OhaApi extends DeviceApiBase {

	/**
	 * OLink request [command, parameter] that reads a sub-device's model name (the 0106 read-model
	 * command of the brataLia devices).
	 */
	public static final byte[] findDevById = {0x01, 0x06};

	/**
	 * OLink request [command, parameter] that reads a sub-device's URL (the 0103 read-URL command).
	 */
	public static final byte[] findDevByModelUrl = {0x01, 0x03};

	/** The 0104 read-UUID request. */
	static final byte[] readUuidRequest = {0x01, 0x04};

	public static final int USB = 0;
	public static final int BLUETOOTH = 1;

	private static final byte WRITE_TEXT = 0x02;
	private static final int REPORT_SIZE = 8;
	private static final int TIMEOUT = 3000;

	/**
	 * A device read or write that runs on the command pool and releases clearReadQueue when done.
	 */
	abstract class CmdRunnable implements Runnable {
		int commandType;
		byte[] command;
		byte[] response;

		CmdRunnable(int commandType, byte[] command, byte[] response) {
			this.commandType = commandType;
			this.command = command;
			this.response = response;
		}
	}

	Semaphore clearReadQueue = new Semaphore(0);
	/** Done when the last task started by runTask has finished. */
	private CountDownLatch lastTask;

	private final ExecutorService commands = Executors.newCachedThreadPool();
	private final ExecutorService events = Executors.newSingleThreadExecutor();
	private final ArrayList devList = new ArrayList();
	private final BrataliaApi brataliaApi;
	private final BluetoothController bluetooth;
	private UartPollingRunnable uartPolling;
	/** The device whose module's UART uartPolling polls. */
	private ParamStore uartDev;

	private CommandCallback deviceCallback;
	private DeviceCallback appPollingCallback;
	private BooleanCallback feedbackCallback;
	private final DataLogManager2 dataLog;

	public OhaApi(Context context) {
		// Page values kept by DeviceApiBase go to the app as command results.
		setListener(new DataStatusCallback() {
			@Override
			public void onDataResult(int pageIdx, String cmd, ArrayList params) {
				if (appPollingCallback != null) {
					appPollingCallback.onDataResult(pageIdx, cmd, params == null ? null : TextUtils.join("_", params));
				}
			}

			@Override
			public void onFlagChanged(int pageIdx, boolean isChanged) {
			}
		});
		dataLog = new DataLogManager2(context);
		brataliaApi = new BrataliaApi(context);
		brataliaApi.setDeviceCallback(new DeviceEvents(USB));
		// The device may have been opened while BrataliaApi started: report it again.
		brataliaApi.getCtrl().open();
		bluetooth = new BluetoothController(context);
		bluetooth.setDeviceListener(new DeviceEvents(BLUETOOTH));
		// A program the USB device ends on its own reaches the pages (and the app) as a Bluetooth
		// device's DEV:TIMEOUT frame, the way its button frames do.
		brataliaApi.setStatusListener(new StatusListener() {
			@Override
			public void onStatus(int devId, String key, String name, boolean oK, boolean cancel, boolean programEnd) {
				if (programEnd && bluetooth.commandSink != null) {
					bluetooth.commandSink.onExecute("oha_api.runAppCmd", new String[] {"SDEV:TIMEOUT"});
				}
			}
		});
	}

	// ------------------------------------------------------------------ device events
	/**
	 * One transport's device events: a certified device plugs in, a detached one plugs out, and its
	 * incoming bytes feed its OLink bus.
	 */
	private class DeviceEvents implements UsbEventListener {
		private final int connType;

		DeviceEvents(int connType) {
			this.connType = connType;
		}

		@Override
		public void onIntString(int devId, String model) {
			plugIn(devId, model, connType);
		}

		@Override
		public void onCommand(final int devId, String model) {
			events.execute(new Runnable() {
				public void run() {
					plugOut(devId);
				}
			});
		}

		@Override
		public void onError(final int devId, final String message) {
			events.execute(new Runnable() {
				public void run() {
					if (deviceCallback != null) {
						deviceCallback.onMessage(devId, message);
					}
				}
			});
		}

		@Override
		public void onKeyValue(String model, String message) {
			onError(-1, message);
		}

		@Override
		public void onBytesReceived(int devId, byte[] data) {
			ParamStore dev = find(devId);
			if (dev != null) {
				dev.session.inputRX(data);
			}
		}

		@Override
		public void onTransfer(UsbDevice usbDevice, UsbInterface intf, UsbEndpoint endpoint, byte[] data) {
			onBytesReceived(usbDevice.getDeviceId(), data);
		}

		@Override
		public void onConnectionChanged(boolean running) {
		}
	}

	private void plugIn(final int devId, final String model, final int connType) {
		events.execute(new Runnable() {
			public void run() {
				ParamStore dev = new ParamStore();
				dev.length = devId;
				dev.name = model;
				dev.connType = connType;
				try {
					if (connType == USB) {
						BrataliaCtrl ctrl = brataliaApi.getCtrl();
						dev.suffix = ctrl.serialName;
						dev.separator = ctrl.getVersion();
						dev.prefix = ctrl.extraInfo;
						dev.domain = readText(devId, findDevByModelUrl);
					} else {
						// What the Bluetooth driver read when the device connected.
						String uuid = bleText(devId, readUuidRequest);
						String url = bleText(devId, findDevByModelUrl);
						dev.prefix = uuid == null ? "" : uuid;
						dev.domain = url == null ? "" : url;
					}
				} catch (Exception e) {
					Logger.error("OhaApi.plugIn(" + devId + ") " + e);
				}
				announce(dev);
			}
		});
	}

	/**
	 * Lists the device with its OLink bus and tells the app. Runs on the events thread.
	 */
	private void announce(ParamStore dev) {
		dev.hasData = true;
		dev.session = new OLinkCtrl(dev.length, new DeviceLink(dev));
		synchronized (devList) {
			devList.add(dev);
		}
		if (deviceCallback != null) {
			deviceCallback.onDataReceived(dev.length, dev.name, dev.domain, dev.domain);
		}
	}

	/**
	 * The app is told while the row is still listed, since it looks the device up; the row no
	 * longer counts as a connected Bluetooth device.
	 */
	private void plugOut(int devId) {
		ParamStore dev = find(devId);
		if (dev == null) {
			return;
		}
		dev.hasData = false;
		if (deviceCallback != null) {
			deviceCallback.onStatus(devId);
		}
		synchronized (devList) {
			devList.remove(dev);
		}
		dev.session.onDestroy();
		stopUart(dev);
	}

	/**
	 * The OLink bus of one device: packets go out as device writes, the device's incoming bytes
	 * come in through DeviceEvents, modules plugged into it are reported as sub-devices.
	 */
	private class DeviceLink implements OLinkInterface {
		private final ParamStore dev;

		DeviceLink(ParamStore dev) {
			this.dev = dev;
		}

		@Override
		public void subDevPlugIn(int deviceId, String model, String url) throws Exception {
			if (model.contains("oUART")) {
				startUart(dev);
			}
			if (deviceCallback != null) {
				deviceCallback.onBatchReceived(dev.name, dev.domain, dev.domain, model, url, url);
			}
		}

		@Override
		public void subDevPlugOut(int deviceId) throws Exception {
			stopUart(dev);
			if (deviceCallback != null) {
				deviceCallback.onRecordReceived(dev.name, dev.domain, dev.domain);
			}
		}

		@Override
		public byte[] exchangeCmd(byte command, byte[] data) {
			byte[] packet = new byte[data.length + 1];
			packet[0] = command;
			System.arraycopy(data, 0, packet, 1, data.length);
			return packet;
		}

		@Override
		public void sendPacket(int deviceId, byte[] packet) throws Exception {
			writeCommandPlain(deviceId, packet);
		}
	}

	/**
	 * Polls the module's UART line; what arrives goes to the pages as an app command, as a Bluetooth
	 * device's button data does.
	 */
	private synchronized void startUart(final ParamStore dev) {
		stopUart();
		uartDev = dev;
		uartPolling = new UartPollingRunnable();
		uartPolling.setCallback(new UartChannel() {
			@Override
			public byte[] request(String cmd) throws Exception {
				byte[] reply = dev.session.sendOLinkCmd(AppUtils.hexToBytes(cmd.replace(":", "")));
				return reply.length == 0 ? null : reply;
			}

			@Override
			public void onData(byte[] data) {
				if (bluetooth.commandSink != null) {
					bluetooth.commandSink.onExecute("oha_api.runAppCmd", new String[] {"S" + new String(data)});
				}
			}
		});
		new Thread(uartPolling).start();
	}

	private synchronized void stopUart() {
		if (uartPolling != null) {
			uartPolling.stop();
			uartPolling = null;
		}
	}

	/** A device that leaves takes its module's UART polling with it. */
	private synchronized void stopUart(ParamStore dev) {
		if (dev == uartDev) {
			stopUart();
		}
	}

	// ------------------------------------------------------------------ device list
	/** A copy of the device list, safe to walk while devices plug in and out. */
	private ArrayList devs() {
		synchronized (devList) {
			return new ArrayList(devList);
		}
	}

	public ArrayList getDevList() {
		return devs();
	}

	public int getDevCount() {
		return devs().size();
	}

	private ParamStore find(int devId) {
		ArrayList devs = devs();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore dev = (ParamStore) devs.get(i);
			if (dev.length == devId) {
				return dev;
			}
		}
		return null;
	}

	private ParamStore findDev(int devId) throws Exception {
		ParamStore dev = find(devId);
		if (dev == null) {
			throw new Exception("OhaApi: no device " + devId);
		}
		return dev;
	}

	public boolean isBluetoothDevice(int devId) {
		ParamStore dev = find(devId);
		return dev != null && dev.connType == BLUETOOTH;
	}

	public int getHaveBdDeviceSize() {
		int count = 0;
		ArrayList devs = devs();
		for (int i = 0; i < devs.size(); i++) {
			if (((ParamStore) devs.get(i)).connType == BLUETOOTH) {
				count++;
			}
		}
		return count;
	}

	/** Whether a Bluetooth device is listed. */
	public boolean devCallback() {
		return getHaveBdDeviceSize() > 0;
	}

	/** Whether any device is listed. */
	public boolean feedbackCallback() {
		return !devs().isEmpty();
	}

	public boolean isHaveConnectBluetoothDev() {
		ArrayList devs = devs();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore dev = (ParamStore) devs.get(i);
			if (dev.connType == BLUETOOTH && dev.hasData) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Another listed device of the same model: its page stays when this one leaves.
	 */
	public boolean hasDuplicateDev(ParamStore store) {
		ArrayList devs = devs();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore dev = (ParamStore) devs.get(i);
			if (dev != store && dev.name.equals(store.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A device that says hello without a transport event (OhaCtrl.SimOhaPlug) plugs in as it is.
	 */
	public void onHelloDevice(final int devId, final String uuid) {
		events.execute(new Runnable() {
			public void run() {
				ParamStore dev = new ParamStore();
				dev.length = devId;
				dev.prefix = uuid;
				announce(dev);
			}
		});
	}

	/**
	 * The page's software URL changed from oldSoftUrl: the devices of its model that held it follow.
	 */
	public void updateDevUrl(String model, String oldSoftUrl, String newSoftUrl) {
		ArrayList devs = devs();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore dev = (ParamStore) devs.get(i);
			if (dev.name.equals(model) && dev.domain.equals(oldSoftUrl)) {
				dev.domain = newSoftUrl;
			}
		}
	}

	public void clearDevice(int pageId) {
		removePage(pageId);
	}

	public void recordDevInfo(int devId, String recType, String recInfo, boolean withTime, boolean fullInfo, boolean uploadNow) {
		dataLog.recordDevInfo(find(devId), recType, recInfo, withTime, fullInfo, uploadNow);
	}

	// ------------------------------------------------------------------ device I/O
	/**
	 * Sends command to the device and returns its reply (the CmdRunnable tasks call it).
	 */
	byte[] readCommand(int devId, byte[] command) throws Exception {
		if (isBluetoothDevice(devId)) {
			return bluetooth.writeBytes(devId, command);
		}
		brataliaApi.transfer(devId, Arrays.copyOf(command, REPORT_SIZE));
		return brataliaApi.readData(devId, REPORT_SIZE);
	}

	public void writeCommandPlain(int devId, byte[] command) throws Exception {
		if (findDev(devId).connType == BLUETOOTH) {
			bluetooth.writeCommand(devId, command);
		} else {
			brataliaApi.transfer(devId, command);
		}
	}

	private synchronized boolean runTask(final CmdRunnable task, int timeout) throws InterruptedException {
		// A task that outlived its wait releases late: let it finish before the next one waits.
		if (lastTask != null && !lastTask.await(timeout, TimeUnit.MILLISECONDS)) {
			return false;
		}
		clearReadQueue.drainPermits();
		final CountDownLatch done = new CountDownLatch(1);
		lastTask = done;
		commands.execute(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					done.countDown();
				}
			}
		});
		return clearReadQueue.tryAcquire(timeout, TimeUnit.MILLISECONDS);
	}

	private byte[] request(int devId, byte[] command, int timeout) throws Exception {
		byte[] response = new byte[REPORT_SIZE];
		if (!runTask(new ReadCommandChecked(this, devId, command, response), timeout)) {
			throw new Exception("OhaApi: device " + devId + " did not answer " + HexUtil.bytesToHex(command));
		}
		return response;
	}

	public byte[] readCustCmd(int devId, byte cmd, byte param, int timeout) throws Exception {
		findDev(devId);
		return request(devId, new byte[] {cmd, param}, timeout);
	}

	/**
	 * An OLink command such as "04:00:01" to the module on the device: 0, or -1 when it failed.
	 */
	public int runOhaApiCmd(int devId, String hexCmd) throws Exception {
		try {
			findDev(devId).session.sendOLinkCmd(AppUtils.hexToBytes(hexCmd.replace(":", "")));
			return 0;
		} catch (Exception e) {
			Logger.error("OhaApi.runOhaApiCmd(" + devId + ", " + hexCmd + ") " + e.getMessage());
			return -1;
		}
	}

	private String readText(int devId, byte[] request) throws Exception {
		if (isBluetoothDevice(devId)) {
			return bleText(devId, request);
		}
		StringBuilder text = new StringBuilder();
		for (int chunk = 0; chunk < 16; chunk++) {
			for (byte b : request(devId, new byte[] {request[0], request[1], (byte) chunk}, TIMEOUT)) {
				if (b == 0) {
					return text.toString();
				}
				text.append((char) b);
			}
		}
		return text.toString();
	}

	private void writeText(int devId, byte code, String text) throws Exception {
		findDev(devId);
		byte[] bytes = (text + "\0").getBytes();
		for (int chunk = 0; chunk * 5 < bytes.length; chunk++) {
			byte[] report = {WRITE_TEXT, code, (byte) chunk, 0, 0, 0, 0, 0};
			System.arraycopy(bytes, chunk * 5, report, 3, Math.min(5, bytes.length - chunk * 5));
			if (!runTask(new WriteCommandTask(this, devId, report, null), TIMEOUT)) {
				throw new Exception("OhaApi: device " + devId + " did not take " + HexUtil.bytesToHex(report));
			}
		}
	}

	public void writeUrl(int devId, String url) throws Exception {
		writeText(devId, findDevByModelUrl[1], url);
	}

	public String readUrl(int devId) throws Exception {
		findDev(devId);
		return readText(devId, findDevByModelUrl);
	}

	public void writeData(int devId, String model) throws Exception {
		writeText(devId, findDevById[1], model);
	}

	public String readData(int devId) throws Exception {
		findDev(devId);
		return readText(devId, findDevById);
	}

	public void writeUuidNew(int devId, String uuid) throws Exception {
		writeText(devId, readUuidRequest[1], uuid);
	}

	public String readUuid(int devId) throws Exception {
		findDev(devId);
		return readText(devId, readUuidRequest);
	}

	// ------------------------------------------------------------------ URL commands
	/**
	 * Runs a "bratalia://cmd_args" or "olaser:..." command on device devId, or on every device
	 * for -1, and keeps it as a value of page pageIdx. Gives "true" when every device took it.
	 */
	public String runUrlCmd(int devId, int pageIdx, String url) throws Exception {
		ArrayList targets = new ArrayList();
		if (devId == -1) {
			targets.addAll(devs());
		} else {
			targets.add(findDev(devId));
		}
		return runOn(targets, pageIdx, url);
	}

	/**
	 * The command for a page: on device devId, or for -1 on every device of the page's model.
	 */
	public String runUrlCmdForDevice(ConnectionConfig page, String url, int devId) throws Exception {
		if (devId != -1) {
			return runUrlCmd(devId, page.status, url);
		}
		ArrayList targets = new ArrayList();
		ArrayList devs = devs();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore dev = (ParamStore) devs.get(i);
			if (dev.name.equals(page.groupName)) {
				targets.add(dev);
			}
		}
		return runOn(targets, page.status, url);
	}

	private String runOn(ArrayList targets, int pageIdx, String url) throws Exception {
		int scheme = url.indexOf("://");
		String command = scheme < 0 ? url : url.substring(scheme + 3);
		boolean ok = !targets.isEmpty();
		for (int i = 0; i < targets.size(); i++) {
			ParamStore dev = (ParamStore) targets.get(i);
			if (dev.connType == BLUETOOTH) {
				ok &= bluetooth.runUrlCmd(dev.length, command);
			} else if (url.startsWith("olaser:")) {
				brataliaApi.handleLaserCommand(dev.length, url, false);
			} else {
				ok &= brataliaApi.runUrlCmd(dev.length, command, false);
			}
			dataLog.handleWebScript(dev, dev.connType, url);
			String[] args = command.split("_");
			setParam2(dev.length, pageIdx, args[0], new ArrayList(Arrays.asList(args).subList(1, args.length)));
		}
		return String.valueOf(ok);
	}

	// ------------------------------------------------------------------ callbacks
	public void setDeviceCallback(final CommandCallback callback) {
		// Queued behind the plug events: a device that plugged in before is reported now.
		events.execute(new Runnable() {
			public void run() {
				deviceCallback = callback;
				ArrayList devs = devs();
				for (int i = 0; i < devs.size(); i++) {
					ParamStore dev = (ParamStore) devs.get(i);
					callback.onDataReceived(dev.length, dev.name, dev.domain, dev.domain);
				}
			}
		});
	}

	public void setEventCallback(ExecCallback callback) {
		bluetooth.setCommandSink(callback);
	}

	public void setSoundCallback(ListCallback callback) {
		brataliaApi.setNoticeListener(callback);
	}

	public void setAppPollingCallback(DeviceCallback callback) {
		appPollingCallback = callback;
	}

	public void setFeedbackCallback(BooleanCallback callback) {
		feedbackCallback = callback;
	}

	public void setDeviceCallbackExt(BluetoothScanListener listener) {
		bluetooth.setScanCallback(listener);
	}

	// ------------------------------------------------------------------ polling and lifecycle
	/**
	 * Reads each device's status into its row (USB status reports also end a finished program).
	 */
	public void pollingCheck(boolean flag) {
		if (!flag) {
			return;
		}
		ArrayList devs = devs();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore dev = (ParamStore) devs.get(i);
			try {
				dev.data = dev.connType == BLUETOOTH ? bluetooth.getStatus(dev.length)
						: AppUtils.hexToBytes(brataliaApi.readValue(dev.length));
			} catch (Exception e) {
				Logger.error("OhaApi.pollingCheck(" + dev.length + ") " + e);
			}
		}
	}

	/** Starts a Bluetooth scan, showing the device list when flag is set. */
	public void setPollingFlag(boolean flag) {
		bluetooth.restartScan(flag);
	}

	public BrataliaCtrl getBrataliaCtrl() {
		return brataliaApi.getCtrl();
	}

	public void pauseApp() {
		brataliaApi.getCtrl().onPause();
		dataLog.uploadDeviceInfo();
		dataLog.uploadBehaviors(false);
		dataLog.pauseRecording();
	}

	public void resumeApp() {
		brataliaApi.getCtrl().onResume();
		bluetooth.resume();
	}

	public void onDestroyFull() {
		stopUart();
		brataliaApi.close();
		brataliaApi.getCtrl().release();
		bluetooth.stop2();
		ArrayList devs = devs();
		for (int i = 0; i < devs.size(); i++) {
			((ParamStore) devs.get(i)).session.onDestroy();
		}
		events.shutdownNow();
		commands.shutdownNow();
	}

	// ------------------------------------------------------------------ Bluetooth LE
	/** What the Bluetooth driver read when the device connected: its URL, else its UUID. */
	private String bleText(int devId, byte[] request) {
		return request == findDevByModelUrl ? bluetooth.getDeviceInfo(devId) : bluetooth.getDeviceUuid(devId);
	}
}
