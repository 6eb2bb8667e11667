package olink;

import android.os.Bundle;
import android.os.Looper;

import app.bluetooth.control.OhaApi;
import app.datalog.BaseTask;
import app.datalog.Logger;
import app.bratalia.core.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Frames commands for an attached sub device, sends them through {@link OLinkInterface}
 * and parses the received bytes back into packets.
 *
 */
public class OLinkCtrl {

	public static final boolean simulationMode = false;

	private OLinkInterface intf = null;

	private byte[] rxPayload;

	// rx header state
	private static final byte RX_HEADER_IDLE = -1;
	private static final byte RX_HEADER_FOUND_FF = 0;

	// rx size state
	private static final byte RX_SIZE_IDLE = -1;
	private static final byte RX_SIZE_FIND_HEADER = 0;
	private static final byte RX_SIZE_FIND_LSB_SIZE = 1;
	private static final byte RX_SIZE_FIND_MSB_SIZE = 2;
	private static final byte RX_SIZE_CHECKING_MSB_SIZE = 3;

	// rx data state
	private static final byte RX_DATA_IDLE = -1;
	private static final byte RX_DATA_FIND_DATA = 0;
	private static final byte RX_DATA_FIND_CHKSUM_LSB = 1;
	private static final byte RX_DATA_FIND_CHKSUM_MSB = 2;
	private static final byte RX_DATA_FIND_CMD = 3;


	// rx packet type	//HEADER_FD
	private static final int H_DATA = 1;		//	FD
	private static final int H_STATUS = 2;		//	FA
	private static final int H_CONRL = 3;		//	FC
	// rx status type
	//--------------------- RX Status -----------------------//

	private static final int RX_STATUS_TIME_OUT = -1; // RxNotify逾時
	private static final int RX_STATUS_NORMAL = 0; //RxNotify正常
	private static final int RX_STATUS_SIZE_ERROR = 2; //RxNotify接收封包長度錯誤
	private static final int RX_STATUS_CHK_SUM_ERROR = 3; //RxNotify接收封包checkSum錯誤

	//--------------------- RX Status -----------------------//

	private byte[] readModel = OhaApi.findDevById;
	private byte[] readURL = OhaApi.findDevByModelUrl;

	private ByteArrayOutputStream rxBuffer;

	private Object syncLock;
	private ArrayList txQueue;

	private Thread pollThread;

	/**	接收資料暫時存放於此 Queue */
	private ArrayList rxQueue;
	private byte packetId;

	private boolean ready = false;
	private boolean responseReceived = false;
	private int rxPacketType = H_DATA;	// FD
	private int rxStatus = RX_STATUS_TIME_OUT; // RX Status, type=int

	private int deviceId = -1;

	private boolean devicePlugged = false; // 是否已經接上外部模組(接收過第一個 Poll Bit 後且已接收完成 Model/URL 資料)
	private boolean headerFound = false;
	private boolean sizeOk = false;
	private boolean waitingResponse = false;

	private byte rxCommand;
	private String model = "";

	private int headerState = RX_HEADER_IDLE;
	private int sizeState = RX_SIZE_IDLE;
	private int dataState = RX_DATA_IDLE;
	private int packetSize = 0;
	private int payloadSize = 0;
	private int checksum = 0;
	private boolean pollStop = false;
	private int timeoutCount = 0;
	private boolean pollingDisabled = true;
	private boolean inCtrlPkt = false;
	private int lastSeq = 0;
	private boolean pendingCheck = false;
	private long lastRxTime = -1;
	private Thread timeoutThread = null;
	private boolean stopped = false;
	private boolean timedOut; // timeout flag, set by the timeout thread of sendOLinkCmd()

	/** module names accepted in a model string starting with "&" */
	private String[] moduleNames = { "brataLia", "oUART", "oPower" };
	/**
	 * Constructor
	 * @param deviceID device id, passed back to the interface calls
	 */
	public OLinkCtrl(int deviceID, OLinkInterface intf) {
		Logger.info("OLinkCtrl conductor, deviceId=" + deviceID);
		this.deviceId = deviceID;
		this.intf = intf;
		rxBuffer = new ByteArrayOutputStream();
		syncLock = new Object();
		txQueue = new ArrayList<byte[]>();

		if (!pollingDisabled) {
			pollThread = new Thread(pollingRunnable);
			pollThread.start();
		}

		rxQueue = new ArrayList();
		packetId = 0;

		headerState = RX_HEADER_IDLE;
		sizeState = RX_SIZE_IDLE;
		dataState = RX_DATA_IDLE;
		headerFound = false;
		sizeOk = false;

		startTimeoutThread();
	}

	private Runnable pollingRunnable = new Runnable() {
		@Override
		public void run() {
			pollStop = false;
			Logger.info("OLinkCtrl.pollingRunnable start");

			// start polling control interrupt
			try {
				intf.sendPacket(deviceId, new byte[] {});
				intf.sendPacket(deviceId, new byte[] {});
				intf.sendPacket(deviceId, new byte[] {});

				if (simulationMode) {
					intf.subDevPlugIn(deviceId, "", "");
					devicePlugged = true;
					return;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			while (!pollStop) {
				Logger.info("OLinkCtrl.pollingRunnable Loop start");
				try {
					// get model name
					byte[] rx = transact(readModel[0], new byte[] { readModel[1] });
					String model = new String(rx);

					// truncate at first zero char
					if (model.indexOf('\0') > 0) {
						model = model.substring(0, model.indexOf('\0'));
					}
					Logger.info("OLinkCtrl.pollingRunnable, read model=" + model + ", HEX:" + toHex(rx));

					// only report when not plugged yet or the model changed
					if (!devicePlugged || model.compareTo(OLinkCtrl.this.model) != 0) {
						// model changed
						OLinkCtrl.this.model = model;

						// get URL
						rx = transact(readURL[0], new byte[] { readURL[1] });
						String url = new String(rx);

						// truncate at first zero char
						if (url.indexOf('\0') > 0) {
							url = url.substring(0, url.indexOf('\0'));
						}

						devicePlugged = true;
						Logger.info("OLinkCtrl.pollingRunnable, read URL=" + url + ", HEX:" + toHex(rx));
						intf.subDevPlugIn(deviceId, model, url);
						Logger.info("OLinkCtrl.pollingRunnable, intf.subDevPlugIn(" + deviceId + ", " + model + ", " + url + ")");
					}
					Logger.info("OLinkCtrl.pollingRunnable Loop tail");
				}
				catch (Exception e) {
					e.printStackTrace();

					// implicit plug-out
					if (rxStatus == 4 && devicePlugged) {
						try {
							Logger.info("OLinkCtrl.pollingRunnable, intf.subDevPlugOut(" + deviceId + ")");
							intf.subDevPlugOut(deviceId);
							devicePlugged = false;
						}
						catch (Exception ee) {
							ee.printStackTrace();
						}
					}

				}

				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Logger.info("OLinkCtrl.pollingRunnable quit");
		}
	};

	private void handleCtrlPkt(int seq) {
		String model = null;
		String url = null;
		boolean model_ok = false;
		boolean url_ok = false;

		Logger.info("" + seq + "" + lastSeq);
		int old = lastSeq;
		lastSeq = seq;
		if (inCtrlPkt) {
			return;
		}
		inCtrlPkt = true;
		try {
			int delta = seq < old ? Math.abs(seq + 64 - old) : Math.abs(seq - old);
			Logger.info("" + delta);

			if (!devicePlugged || delta > 3 && pendingCheck) {
				pendingCheck = false;

				while (!model_ok || !url_ok) {
					while (!model_ok) {
						// get module model
						byte[] rx = transact(readModel[0], new byte[] { readModel[1] });
						model = new String(rx);

						// truncate at first zero char
						if (model.indexOf('\0') >= 0) {
							model = model.substring(0, model.indexOf('\0'));
						}

						Logger.info("" + model + ", HEX:" + toHex(rx));
						// check model valid
						if (model.startsWith("&")) {
							// module type is specified, check if match expected

							model_ok = false;
							String model_substring = model.split(":")[0].substring(1);

							for (int i = 0; i < moduleNames.length; i++) {
								if (model_substring.compareTo(moduleNames[i]) == 0) {
									model_ok = true;
									break;
								}
							}
						}
						else if (model.contains("&") || model.length() < 3) {
							model_ok = false;
						}
						else {
							// module type defined in Android driver
							model_ok = true;
						}
					}

					// URL is read again in every round
					url_ok = false;
					while (!url_ok) {
						// get URL
						byte[] rx = transact(readURL[0], new byte[] { readURL[1] });
						url = new String(rx);

						// truncate at first zero char
						if (url.indexOf('\0') >= 0) {
							url = url.substring(0, url.indexOf('\0'));
						}

						Logger.info("" + url + ", HEX:" + toHex(rx));

						// check URL length valid
						if (url.length() == 0) {
							// url length can be 0 only when model specified by driver,
							// otherwise the model is read again after a valid URL
							if (model.startsWith("&")) {
								url_ok = true;
							}
							else {
								model_ok = false;
								url_ok = false;
							}
						}
						else if (!url.startsWith("http")) {
							// other situation, url must be valid
							url_ok = false;
						}
						else {
							url_ok = true;
						}
					}
				}


				try {
					devicePlugged = true;
					Logger.info("OLinkCtrl.recvCtrlPkt, intf.subDevPlugIn(" + this.deviceId + ", " + model + ", " + url + ")");
					intf.subDevPlugIn(deviceId, model, url); //通知主APP模組插入成功
					Logger.info("OLinkCtrl.recvCtrlPkt, intf.subDevPlugIn(" + this.deviceId + ", " + model + ", " + url + "");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (delta > 3) {
				// need to recheck another round, restore old sequence instead;
				lastSeq = old;
				pendingCheck = true;
			}
			else {
				// delta short enough, ignore this packet
				pendingCheck = false;
			}

			Logger.info("");
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.error("" + e.getMessage() + ")");
		}

		inCtrlPkt = false;
	}

	private static void appendHex(StringBuffer sb, byte b) {
		String HEX = "0123456789ABCDEF";
		sb.append(HEX.charAt(b >> 4 & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	/**
	 * Builds the command data through the interface and sends it, returning the reply data.
	 *
	 * @param	command
	 *
	 *			功能碼
	 *
	 * @param	buffer
	 *
	 *			傳遞的資料
	 *
	 * @return	byte[]
	 *
	 *			將小電傳回來的資料回傳 APP
	 */
	private byte[] transact(byte command, byte[] buffer) throws Exception {
		byte[] rx = intf.exchangeCmd(command, buffer);
		return sendOLinkCmd(rx);
	}

	/** build packet, used by sendOLinkCmd() */
	private byte[] buildPacket(byte[] packet, byte packetID) throws IOException {
		byte[] HEADER = new byte[] { (byte) 0xFF, (byte) 0xFE };
		int size = packet.length;
		byte lowerSize = (byte) (size % 256);
		byte higherSize = (byte) (size / 256);
		int checkSum = checksum(packet);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(new byte[] {});
		if (simulationMode) {
			try {
				bout.write(toHexStrings(packet));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			bout.write(HEADER);
			bout.write(lowerSize);
			bout.write(higherSize);
			if (size > 32) {
				bout.write(~lowerSize);
				bout.write(~higherSize);
			}

			bout.write(packetID);
			bout.write(packet);
			bout.write(checkSum & 255);
			bout.write(checkSum >> 8);
		}

		byte[] result = bout.toByteArray();
		bout.close();
		return result;
	}

	private int checksum(byte[] packet) {
		int sum = 0;

		for (int i = 0; i < packet.length; ++i) {
			int value = packet[i] & 255;
			sum = sum + value & '\uffff';
		}

		return (65536 - sum) & 0xFFFF;
	}

	private void startTimeoutThread() {
		Logger.info("runCheckTimeout() loop start");

		timeoutThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!stopped) {
					long currentTime = System.currentTimeMillis();
					if (devicePlugged && currentTime - lastRxTime > 2000) {
						try {
							// implicit plug out
							Logger.info("recvCtrlPkt.ctrlPktTimer Timeout, intf.subDevPlugOut(" + deviceId + ")");
							intf.subDevPlugOut(deviceId);
							devicePlugged = false;
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Logger.info("runCheckTimeout() loop stop!!");
			}

		});
		timeoutThread.start();
	}

	private static String toHex(byte[] buffer) {
		if (buffer == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer(buffer.length * 2);

		for (int i = 0; i < buffer.length; ++i) {
			appendHex(sb, buffer[i]);
		}

		return sb.toString();
	}

	private byte[] toHexStrings(byte[] dataBytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (int i = 0; i < dataBytes.length; ++i) {
			String tmp = Integer.toHexString(dataBytes[i] & 255);
			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}

			out.write(tmp.getBytes());
		}

		out.write(new byte[] {});
		byte[] result = out.toByteArray();
		out.close();
		return result;
	}

	public boolean isDevicePlugged() {
		Logger.info("" + devicePlugged);
		return devicePlugged;
	}

	/**
	 * Releases the RX buffer and stops the worker threads.
	 *
	 * @return	void
	 */
	public void onDestroy() {
		Logger.info("OLinkCtrl.onDestroy()");
		if (rxBuffer != null) {
			try {
				rxBuffer.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!pollingDisabled) {
			pollStop = true;
			pollThread.interrupt();
		}
		timeoutThread.interrupt();
		stopped = true;
	}

	/**
	 * Feeds received bytes into the RX state machine.
	 *
	 * @param	data
	 *
	 *			received bytes
	 *
	 * @return	void
	 */
	public void inputRX(byte[] data) {
		int rxData;

		Logger.info("" + toHex(data) + ")");
		lastRxTime = System.currentTimeMillis();
		int i = 0;
		while (i < data.length) {
			rxData = data[i] & 255;
			Logger.info("OLinkCtrl.inputRX Loop, i=" + i + ", Data=0x" + Integer.toHexString(rxData) + ", rxHeaderState="
					+ headerState + ", rxSizeState=" + sizeState + ", rxDataState=" + dataState);
			i++;

			// search for header
			switch (headerState) {
			case RX_HEADER_IDLE:
				// a header starts only between packets, not inside one's size, data or checksum
				if (rxData == 255 && sizeState == RX_SIZE_IDLE && dataState == RX_DATA_IDLE) {
					headerState = RX_HEADER_FOUND_FF; //
				}
				break;
			case RX_HEADER_FOUND_FF:
				// another FF, keep waiting for the header class
				if (rxData == 255) {
					headerState = RX_HEADER_FOUND_FF;
					break;
				}
				// header Class, FF -> FD, FA, FC.
				if (rxData == 253) {
					Logger.info("Find Data Header");
					rxPacketType = H_DATA;
					headerFound = true;
				}
				else if (rxData == 250) {
					Logger.info("Find Status Header");
					rxPacketType = H_STATUS;
					headerFound = true;
				}
				else if (rxData == 252) {
					Logger.info("Find Connection control Header");
					rxPacketType = H_CONRL;
					headerFound = true;
				}
				headerState = RX_HEADER_IDLE;
				break;
			default:
				headerState = RX_HEADER_IDLE;
			}

			switch (sizeState) {
			case RX_SIZE_IDLE:
				if (headerFound) {
					headerFound = false;
					sizeState = RX_SIZE_FIND_HEADER;
				}
				packetSize = 0;
				break;
			case RX_SIZE_FIND_HEADER:
				packetSize = rxData;
				sizeState = RX_SIZE_FIND_LSB_SIZE;
				break;
			case RX_SIZE_FIND_LSB_SIZE:
				packetSize += rxData * 256;
				if (packetSize > 32) {
					sizeState = RX_SIZE_FIND_MSB_SIZE;
				}
				else {
					sizeState = RX_SIZE_IDLE;
					sizeOk = true;
				}
				break;
			case RX_SIZE_FIND_MSB_SIZE:
				// check inverted low size byte
				int packetSizeCheckL = (~packetSize) & 0xFF;
				Logger.info("packetSizeCheckL=" + Integer.toHexString(packetSizeCheckL));

				if (rxData == packetSizeCheckL) {
					sizeState = RX_SIZE_CHECKING_MSB_SIZE;
				}
				else {
					// Packet size error //通知RxNotify封包長度錯誤(manual notify failed)
					synchronized (syncLock) {
						rxStatus = RX_STATUS_SIZE_ERROR;
						syncLock.notify();
					}
					sizeState = RX_SIZE_IDLE;
				}
				break;
			case RX_SIZE_CHECKING_MSB_SIZE:
				// check if they are matched
				int packetSizeCheckH = (~(packetSize >> 8)) & 0xFF;
				Logger.info("packetSizeCheckH=" + Integer.toHexString(packetSizeCheckH));

				if (rxData == packetSizeCheckH) {
					sizeOk = true;
				}
				else {
					// Packet size error //通知RxNotify封包長度錯誤(manual notify failed)
					synchronized (syncLock) {
						rxStatus = RX_STATUS_SIZE_ERROR;
						syncLock.notify();
					}
				}
				sizeState = RX_SIZE_IDLE;

				break;
			default:
				sizeState = RX_SIZE_IDLE;
			}

			if (sizeOk) {
				payloadSize = packetSize;
				Logger.info("Size ok=" + payloadSize);
				dataState = RX_DATA_IDLE;
			}

			// data
			switch (dataState) {
			case RX_DATA_IDLE:
				if (sizeOk) {
					// size accepted, the command byte comes next
					dataState = RX_DATA_FIND_CMD;
					try {
						rxBuffer.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					rxBuffer = new ByteArrayOutputStream();
					sizeOk = false;
				}
				break;
			case RX_DATA_FIND_DATA:
				rxBuffer.write(rxData);
				if (rxBuffer.size() == payloadSize) {
					rxPayload = rxBuffer.toByteArray();
					checksum = checksum(rxPayload);
					Logger.info("packetChkSum=" + Integer.toHexString(checksum));
					try {
						rxBuffer.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					rxBuffer = new ByteArrayOutputStream();

					dataState = RX_DATA_FIND_CHKSUM_LSB;
				}
				break;
			case RX_DATA_FIND_CHKSUM_LSB:

				if (rxData == (checksum & 0xFF)) {
					dataState = RX_DATA_FIND_CHKSUM_MSB;
				}
				else {
					Logger.error("" + Integer.toHexString(rxData) + ", checkSumL="
							+ Integer.toHexString(checksum & 0xFF));
					// Check sum error //通知RxNotify接收封包checkSum錯誤(manual notify failed)
					synchronized (syncLock) {
						rxStatus = RX_STATUS_CHK_SUM_ERROR;
						syncLock.notify();
					}
					dataState = RX_DATA_IDLE;
				}
				break;
			case RX_DATA_FIND_CHKSUM_MSB:
				int checkSumH = checksum >> 8;
				if (rxData == checkSumH) {
					// parse packet okay!
					rxStatus = RX_STATUS_NORMAL;
					Logger.info("OLinkCtrl.inputRX, syncObj.notify()==> CheckSum OK");

					if (rxPacketType == H_CONRL) {
						// Handle 0xFC packet in non-blocking way
						// append new thread to handle control commands
						newWorkerThread(0xFF & rxCommand).start();
					}
					else {
						// normal data passed to APP.
						Bundle b = new Bundle();
						b.putByte("", rxCommand);
						b.putByteArray("DATA", rxPayload);
						b.putInt("HTYPE", rxPacketType);
						synchronized (syncLock) {
							rxQueue.add(b);
							syncLock.notify();
						}
					}
				}
				else {
					Logger.error("" + Integer.toHexString(rxData) + ", checkSumH=0x" + Integer.toHexString(checkSumH));
					// Check sum error //通知RxNotify接收封包checkSum錯誤(manual notify failed)
					rxStatus = RX_STATUS_CHK_SUM_ERROR;
				}
				dataState = RX_DATA_IDLE;
				break;
			case RX_DATA_FIND_CMD:

				rxCommand = (byte) rxData;
				if (payloadSize == 0) {
					checksum = 0;
					rxPayload = new byte[] {};
					dataState = RX_DATA_FIND_CHKSUM_LSB;
				}
				else {
					dataState = RX_DATA_FIND_DATA; //繼續抓取serial回傳之data
				}
				break;
			default:
				dataState = RX_DATA_IDLE;
			}
		}

	}

	/**
	 * Sends a command packet and waits for the matching reply, retrying on failure.
	 *
	 * @param	data
	 *			The data sequence
	 *
	 * @return	byte[]
	 */
	public byte[] sendOLinkCmd(byte[] data) throws Exception {
		String dataHexStr = null;
		long tickTime = 0;
		Exception sendException;
		if (AppConstants.isDebugLogging) {
			// print out to LOG before locking synchronization object.
			dataHexStr = toHex(data);
			tickTime = System.currentTimeMillis();
			Logger.info("sendOLinkCmd start("
					+ dataHexStr + "),"
					+ " main thread? =" + (Looper.getMainLooper() == Looper.myLooper()));
		}

		Logger.info("OLinkCtrl.sendOLinkCmd before sync(" + dataHexStr + ")");
		synchronized (syncLock) {
			// append data into queue, used by thread sync
			txQueue.add(data);

			try {
				Logger.info("OLinkCtrl.sendOLinkCmd sync start(" + dataHexStr + ")");
				byte _packetID = (byte) ((packetId << 3) & 0xFF);
				Logger.info("OLinkCtrl.sendOLinkCmd, _packetID=0x" + Integer.toHexString(_packetID));
				packetId++;

				byte[] packet = (byte[]) txQueue.get(0);
				txQueue.remove(0);
				byte[] data_PacketByte = null;
				rxBuffer.reset();
				responseReceived = false;
				timeoutCount = 0;

				for (int retry = 0; retry < 8; retry++) {
					Logger.info("OLinkCtrl.sendOLinkCmd(" + dataHexStr + "), retry(" + retry + ")");

					byte _packetID_re = (byte) ((_packetID & 0xFF) + retry);

					data_PacketByte = buildPacket(packet, _packetID_re);

					intf.sendPacket(deviceId, data_PacketByte);
					if (simulationMode) {
						return new byte[] { 53 };
					}

					// wait synchronization nofify()
					waitingResponse = true;
					rxStatus = RX_STATUS_TIME_OUT;
					timedOut = false;

					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Logger.info("OLinkCtrl.sendOLinkCmd, Before sleep");
								Thread.sleep(1000);
								Logger.info("OLinkCtrl.sendOLinkCmd, After sleep");
								synchronized (syncLock) {
									Logger.info("OLinkCtrl.sendOLinkCmd, syncObj.notify()==> Time out");
									timedOut = true;
									syncLock.notify();
								}
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					});
					thread.start();
					try {
						long startWaitTime = 0;
						while (true) {
							if (AppConstants.isDebugLogging) {
								startWaitTime = System.currentTimeMillis();
								Logger.info("OLinkCtrl.sendOLinkCmd, syncObj.wait() before, t=" + (startWaitTime - tickTime));
							}
							syncLock.wait();
							if (AppConstants.isDebugLogging) {
								Logger.info("OLinkCtrl.sendOLinkCmd, syncObj.wait() after, t="
										+ (System.currentTimeMillis() - startWaitTime));
							}

							waitingResponse = false;
							if (timedOut) {
								throw new Exception("OLinkCtrl.sendOLinkCmd timeout");
							}

							while (rxQueue.size() > 0) {
								// get RX Packet ID (sequence)
								Bundle b = (Bundle) rxQueue.get(0);
								rxQueue.remove(0);
								byte _readPktID = b.getByte("");
								Logger.info("OLinkCtrl.sendOLinkCmd, _readPktID=" + _readPktID + ", _packetID=" + _packetID_re);
								if (_readPktID == _packetID_re) {
									Logger.info("Packet ID match!!");
									int HeaderType = b.getInt("HTYPE");
									if (HeaderType == H_DATA) {
										thread.interrupt();
										Logger.info("OLinkCtrl.sendOLinkCmd sync quit(normal):" + dataHexStr);
										return b.getByteArray("DATA");
									}
									if (HeaderType == H_STATUS) {
										byte[] packetData = b.getByteArray("DATA");
										if (packetData[0] == 53) {
											thread.interrupt();
											return packetData;
										}
										// other status codes are only logged, keep waiting; the timeout still runs.
										Logger.info("Get Header Status, Code=" + toHex(b.getByteArray("DATA")));
									}
								}
							}
						}
					}
					catch (Exception e) {
						if (timedOut) {
							// expect continuous timeouts
							timeoutCount++;
							if (timeoutCount == 3) {
								throw new Exception("Continuous time out fail!!");
							}
						}
						else {
							// exception is not caused by timeout, reset counter
							timeoutCount = 0;
						}
						e.printStackTrace();
						// pause after every third failed try
						if (retry % 3 == 2) {
							try {
								Thread.sleep(1000);
							}
							catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}

				}
				throw new Exception("No response for RX(retry timeout)");
			}
			catch (Exception e) {
				sendException = e; // for exception
			}

			Logger.info("OLinkCtrl.sendOLinkCmd sync quit(exception):" + dataHexStr);
			throw sendException;
		}
	}

	private Thread newWorkerThread(final int type) {
		return new Thread(new BaseTask(0xFF & rxCommand) {

			@Override
			public void run() {
				handleCtrlPkt(type);
			}

		});
	}

}
