/*
 * Manages one or more USB devices, chosen by vendor/product ID pairs, for an Android host. It
 * watches attach, detach and permission broadcasts and asks for permission, then reports through a
 * UsbCallback that does nothing until setCallback replaces it. openConnection claims an interface
 * and starts two threads per device: an IntrReader moves IN-endpoint transfers into the shared
 * packetQueue, and a PacketDispatcher drains that queue into callback.onData. setFeature and
 * getFeature send control transfers that are serialized on lock. A caller is expected to call
 * start2 to register the receiver, onResume to find devices, and onDestroy or stop to tear them
 * down.
 */
package usb.host;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import app.datalog.Logger;
import app.bratalia.core.AppConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class UsbHostCtrl {
	
	/**
	 * Reads the IN endpoint with one UsbRequest that is queued again after each completion, and
	 * copies each completed transfer into packetQueue. Only one reader runs per controller,
	 * because intrRunning is checked on entry.
	 */
	private class IntrReader implements Runnable{

		private UsbDevice device;
		private UsbInterface iface;
		private UsbDeviceConnection connection;
		private UsbEndpoint endpoint;
		
		public IntrReader(UsbDevice pDevice, UsbInterface pInterface, UsbEndpoint pEndpoint, UsbDeviceConnection pConnection){
			this.device = pDevice;
			this.iface = pInterface;
			this.endpoint = pEndpoint;
			this.connection = pConnection;
		}
		
		@Override
		public void run() {
			// Arrays of length one pair each request with its buffer by index; the int[] client
			// data on the request holds that index.
			ByteBuffer[] buffer = new ByteBuffer[1];
			UsbRequest[] request = new UsbRequest[1];
			// A second start while a reader is active returns at once, so two readers never wait
			// on the same connection.
			if ( intrRunning == true){ //already started
				return;
			}
			try{
				System.currentTimeMillis();
				Logger.info("UsbHostCtrl.IntrRunnable start");
				intrRunning = true;
				for (int i1 = 0; i1 < 1; i1++) {
					request[i1] = new UsbRequest();
					request[i1].initialize( connection, endpoint );
					// identifier
					request[i1].setClientData( new int[]{ i1 } );
					if ((request[i1].getEndpoint().getDirection() == UsbConstants.USB_DIR_IN)) {
						Log.i(AppConstants.tensCommand, "UsbHostCtrl Request direction is IN" );
					}
					// buffer allocate
					buffer[i1] = ByteBuffer.allocate(blockSize);
					// If the first queue fails, request[0] is nulled; requestWait then has no
					// request of ours, and the cleanup below skips cancel and close.
					if (! request[i1].queue(buffer[i1], blockSize) ){
						Log.e( AppConstants.tensCommand, "UsbHostCtrl Error!!, request queue fail, i=" + i1 );
						request[i1] = null;
						break;
					}
				}

				int[] data;
				Logger.info("UsbHostCtrl.IntrRunnable hasPermission =" + usbManager.hasPermission(device));
				// waiting for callback: request
				long t0 = -1;
				// The loop runs until onDestroy sets the static destroyed flag or the device loses
				// permission; requestWait blocks until some queued request on this connection
				// completes.
				while ( destroyed == false && usbManager.hasPermission(device) ) {
					long now = System.currentTimeMillis();
					if ( AppConstants.isDebugLogging ){
						if ( t0 != -1 ){
							Log.i(AppConstants.authorName, "IntrRunnable cp0: requestWait t=" + (now - t0) );
						}
					}
					UsbRequest usbRequest = connection.requestWait();
					t0 = System.currentTimeMillis();
					if (AppConstants.isDebugLogging) {
						Log.i(AppConstants.authorName, "IntrRunnable cp1: requestWait t=" + (t0 - now) );
					}
					if (usbRequest == null){
						throw new Exception("IntrRunnable Usb request wait is fail");
					}
					// The client data set when initializing tells which of our requests completed;
					// a null tag ends reading.
					data = (int[]) usbRequest.getClientData();
					if (AppConstants.isDebugLogging) {
						Log.i(AppConstants.authorName, "IntrRunnable cp2, data[0]=" + data[0]);
					}
					if (data == null){
						Log.i(AppConstants.tensCommand, "IntrRunnable cp3");
						break;
					}
					// Only index 0 is valid, and the completed request must be the same object, so
					// a request queued by other code on this connection is skipped.
					if ( data[0] < 0 || data[0] >= 1 || usbRequest != request[data[0]] ){
						//not registered request -> ignore
						continue;
					}
					// The position shows how many bytes the transfer wrote; a completion with zero
					// bytes ends the reader.
					if ( buffer[data[0]].position() == 0) {
						Log.i(AppConstants.tensCommand, "IntrRunnable cp4");
						break;
					}

					// temp is sized from the position before clear resets it to 0, so get then
					// copies exactly the received bytes from the start; for example 8 bytes
					// received gives position 8 and an 8-byte chunk.
					byte[] temp = new byte[buffer[data[0]].position()];

					((Buffer) buffer[data[0]]).clear();
					buffer[data[0]].get(temp);

					// The request is queued again before the chunk is enqueued, which keeps the
					// gap between transfers short; if it cannot be requeued, reading stops.
					if ( request[data[0]].queue(buffer[data[0]], blockSize) == false ) {
						Log.e(AppConstants.tensCommand, "IntrRunnable Usb request is fail");
						break;
					}
					// Holds at most 1024 chunks; when the dispatcher falls behind, further chunks
					// are dropped, not queued.
					synchronized (packetQueue) {
						if (packetQueue.size() < 1024) {
							packetQueue.add(new ReceivedChunk(temp));
						}
					}
				}
				Logger.info("UsbHostCtrl.IntrRunnable quit isDestroyed=" + destroyed);
				Logger.info("UsbHostCtrl.IntrRunnable quit=" + usbManager.hasPermission(device));
			}catch(Exception e){
				e.printStackTrace();
				if ( AppConstants.isDebugLogging )
					Log.e( AppConstants.tensCommand, "UsbHostCtrl.IntrRunnable exception!!" );
			}
			// Cancels and closes the request on every exit path, normal or after an exception, and
			// then clears intrRunning so a later reader may start.
			if ( request[0] != null ){
				request[0].cancel();
				request[0].close();
			}
			if ( AppConstants.isDebugLogging )
				Log.w( AppConstants.tensCommand, "IntrRunnable quit" );
			intrRunning = false;
		}

	}
	
	/**
	 * Polls packetQueue every 20 ms and hands each queued chunk to callback.onData on this thread.
	 * Only one dispatcher runs per controller, guarded by checkRunning.
	 */
	private class PacketDispatcher implements Runnable {
		private UsbDevice device;
	    private UsbInterface iface;
		private UsbDeviceConnection connection;
		private UsbEndpoint endpoint;
		
		public PacketDispatcher(UsbDevice pDevice, UsbInterface pInterface, UsbEndpoint pEndpoint, UsbDeviceConnection pConnection){
			this.device = pDevice;
			this.iface = pInterface;
			this.endpoint = pEndpoint;
			this.connection = pConnection;
			// Each dispatcher replaces the shared queue, so openConnection builds it before the
			// reader that fills the queue starts.
			packetQueue = new LinkedList();
		}
		
		public void run() {
			Logger.info("UsbHostCtrl.IntCheckRunnable start");
			if (checkRunning == true) {
				return;
			}
			checkRunning = true;
			while (destroyed == false && usbManager.hasPermission(device) ) {
				while (packetQueue.size() > 0) {
					Logger.info("UsbHostCtrl.IntCheckRunnable loop cp0");

					// closeConnection removes this device's ThreadPair first, so a missing entry
					// tells the dispatcher to quit even with data still queued.
					if (ioThreads.get(device.getDeviceId()) == null) {
						checkRunning = false;
						return;
					}

					int size = packetQueue.size();
					byte[] data = new byte[blockSize * size];
					// Drains the count taken before locking; the reader's add waits on this lock
					// until the batch, callbacks included, has been delivered.
					synchronized (packetQueue) {
						for (int i = 0; i < size; i++) {
							byte[] packetData = null;
							ReceivedChunk packet = (ReceivedChunk) packetQueue.poll();
							byte[] data2 = packet.getData();
							
							// Each chunk is copied byte by byte before delivery, so the callback
							// gets its own array.
							packetData = new byte[data2.length];
							for ( int j = 0; j < packetData.length; j++ ){
								packetData[j] = data2[j];
							}
							// A throwing callback is logged, and the rest of the batch is still
							// delivered.
							try {
								callback.onData(device, iface, endpoint, packetData);
							} catch (Exception e1) {
								Logger.error("UsbHostCtrl.IntCheckRunnable Exception:" + e1.toString());
								e1.printStackTrace();
							}
						}
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			checkRunning = false;
			Logger.info("UsbHostCtrl.IntCheckRunnable quit");
		} // end of run
	}

	/**
	 * Runnable that carries the device into anonymous tasks started from the receiver.
	 */
	private abstract class DeviceTask implements Runnable {
		UsbDevice device;

		public DeviceTask(UsbDevice device) {
			this.device = device;
		}
	}
	
	/**
	 * The reader and dispatcher threads of one device, kept in ioThreads by device ID so they can
	 * be interrupted on detach or destroy.
	 */
	private class ThreadPair {
	    Thread readerThread;
	    Thread dispatcherThread;
	}

	/**
	 * Static flags, shared by every instance: stopped ends the attach polling thread, and
	 * destroyed ends the reader and dispatcher loops.
	 */
	private static boolean stopped = false;
	private static boolean destroyed = false;
	
	private static int smallBlockSize = 8;
	private static int largeBlockSize = 64;
	/**
	 * Transfer size in bytes, chosen per device by openConnection and read by the reader and
	 * dispatcher; it is static, so the last device opened decides it.
	 */
	private static int blockSize = smallBlockSize;
	
	/**
	 * -1 means no attach or permission event has been seen; the receiver and the polling thread
	 * set it to 2, which stops polling.
	 */
	private static int attachState = -1;
	private static boolean receiverRegistered = false;
	private static String logTag = PrefKeys.logTag;
	private static boolean verbose = PrefKeys.verbose;
	protected static final byte[] frameHeaderA = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	protected static final byte[] frameHeaderB = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	protected static final byte[] frameHeaderC = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	protected static final byte[] frameHeaderD = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	private static final byte[] fillBytes = {0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10};
	
	/**
	 * Copies of the values persisted in SharedPreferences; savedAttached set to true stops
	 * watchAttachedEvents from polling.
	 */
	private static int  savedDeviceState       = -1;
	private static boolean savedAttached = false;
	
	private UsbManager usbManager;
	private BroadcastReceiver receiver;
	/**
	 * Serializes setFeature and getFeature control transfers, on top of the methods being
	 * synchronized.
	 */
	private Object lock = new Object();
	private IntentFilter filter;
	/**
	 * Both arrays are keyed by UsbDevice.getDeviceId(): connections holds the open
	 * UsbDeviceConnection, and ioThreads holds its ThreadPair.
	 */
	private SparseArray connections;
	private SparseArray ioThreads;

	private Context context;
	private Thread attachThread;
	private boolean intrRunning = false;
	private boolean checkRunning = false;
	/**
	 * True while a permission request is outstanding; requestPermission sets it and the permission
	 * broadcast clears it, so only one system dialog is requested at a time.
	 */
	private boolean attachPending = false;
	private ArrayList vendorIds;
	private ArrayList productIds;
	private Handler handler;
	private PendingIntent permissionIntent;
	boolean enabled = false;
	public int state = 0;

	private UsbDevice pendingDevice = null;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private UsbEndpoint interruptEndpoint = null;
	private Thread certThread = null;
	private boolean busy = false;
	/**
	 * Keeps onPermissionGranted from firing twice for one grant in the non-auto-connect paths;
	 * cleared on detach, on denial and on a new request.
	 */
	private boolean permissionGranted = false;
	private UsbCallback callback = new UsbCallback(){
		@Override
		public void onAttached(UsbDevice _device){
		}
		@Override
		public void onData(UsbDevice _device, UsbInterface _iface, UsbEndpoint _ep, byte[] _buf){
		}
		@Override
		public void onPermissionGranted(UsbDevice _device){
		}
		@Override
		public void onDetach(int _deviceId){
		}
		@Override
		public void onHostState(boolean _state){
		}
	};
	private boolean polling = false;
	/**
	 * Created by each PacketDispatcher constructor and shared with the reader; it is null until
	 * the first connection is opened.
	 */
	private LinkedList packetQueue = null;

	/**
	 * Builds a controller for a single vendor/product pair, loading the persisted device state
	 * before initController creates the receiver. The receiver is not registered until start2.
	 */
	public UsbHostCtrl(android.content.Context _context, int _vid, int _pid, String _logTag) {
		this.context = _context;
		if( AppConstants.isDebugLogging )
			Log.i(AppConstants.tensCommand, "UsbHostCtrl constructor" );
		this.handler = new Handler();
		this.vendorIds = new ArrayList();
		this.productIds = new ArrayList();
		if(null!=_logTag) logTag=_logTag;

		connections = new SparseArray<UsbDeviceConnection>();
		ioThreads = new SparseArray<ThreadPair>();
		prefs = context.getSharedPreferences(PrefKeys.prefsName, 0);
		prefsEditor = prefs.edit();
		savedDeviceState = prefs.getInt(PrefKeys.savedDeviceStateKey, -1);
		savedAttached = prefs.getBoolean(PrefKeys.savedAttachedKey, false);
		this.vendorIds.add(_vid);
		this.productIds.add(_pid);
		this.initController();
	}
	
	/**
	 * Detaches one device's I/O: removing the ThreadPair first lets the dispatcher see it is gone,
	 * the threads are interrupted, and the connection is closed and forgotten. Any exception is
	 * printed and swallowed.
	 */
	private void closeConnection(int deviceId) {
	    try {
	    	ThreadPair ioThreadPair = ((ThreadPair)ioThreads.get(deviceId));
	    	if (ioThreadPair == null) {
	    		return;
	    	}
	    	ioThreads.remove(deviceId);
	    	if (ioThreadPair.readerThread != null) {
	    		ioThreadPair.readerThread.interrupt();
	    	}
	    	if (ioThreadPair.dispatcherThread != null) {
	    		ioThreadPair.dispatcherThread.interrupt();
	    	}
	    	UsbDeviceConnection connection = ((UsbDeviceConnection)connections.get(deviceId));
	    	connection.close();
	    	connections.remove(deviceId);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	/**
	 * Returns the first supported device in the manager's device list, or null when none is
	 * attached; the order follows the list's HashMap values.
	 */
	private UsbDevice findAttachedDevice(){
		UsbDevice _device;
		UsbDevice UsbDevice = null;
		Iterator iterator = this.usbManager.getDeviceList().values().iterator();
		while(iterator.hasNext()){
			_device = (UsbDevice) iterator.next();
			if(true == this.isSupported(_device)){
				UsbDevice = _device;
				break;
			}
		}
		return UsbDevice;
	}

	/**
	 * Resets the static destroyed flag and attachState, and builds the filter and receiver for
	 * attach, detach and the package's own permission action.
	 */
	private void initController(){
		if( AppConstants.isDebugLogging )
			Log.i(logTag, "UsbHostCtrl.initUsbCtrl" );
		destroyed = false;
		attachState=-1;
		this.usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
	    filter = new IntentFilter();
	    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	    filter.addAction("othe.Attach.USB");
	    receiverRegistered=false;
	    // create the BroadcastReceiver
	    receiver = new BroadcastReceiver() {
		     @Override
		     public void onReceive(Context context, Intent intent) {

		           String action = intent.getAction();
		           if (verbose)
		            	Log.i(logTag, "mUsbReceiver: " + intent.getAction());

		            // On attach of a supported device the state is persisted, which later stops
		            // watchAttachedEvents polling. Without permission only the flag is cleared;
		            // nothing is requested here.
		            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
		            	attachState=2;
		                UsbDevice _device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		                boolean UsbDevice = isSupported(_device);
		                if(UsbDevice){
		                	callback.onAttached(_device);
		                	savedDeviceState=0;
		                	prefsEditor.putInt(PrefKeys.savedDeviceStateKey, savedDeviceState);
		                	savedAttached=true;
		                	prefsEditor.putBoolean(PrefKeys.savedAttachedKey, savedAttached);
		                	prefsEditor.commit();
		                	if (!usbManager.hasPermission(_device)) {
		                		permissionGranted = false;
		                	} else {
			                	try {
			                		if( AppConstants.isDebugLogging )
			                			Log.i(logTag, "UsbHostCtr.onUsbPermissionGranted(0)");
			                		// In auto-connect mode every attach with permission starts a
			                		// thread that calls onPermissionGranted; otherwise this
			                		// happens only if no grant was reported yet.
			                		if (AppConstants.isAutoConnect) {
			                			certThread = new Thread(new DeviceTask(_device) {
			                				public void run() {
			                					callback.onPermissionGranted(device);
			                					return;
			                				}
			                			});
		                                     certThread.start();
		                			} else if (permissionGranted == false) {
			                				permissionGranted = true;
		                					certThread = new Thread(new DeviceTask(_device) {
		                						public void run() {
		                							callback.onPermissionGranted(device);
		                							return;
		                						}
		                					});
		                					certThread.start();
		                			}
		                		}
		                		catch (Exception e) {
		                			e.printStackTrace();
		                		}
		                	}
	                    }
		            }
		            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
		            	Logger.info("UsbHostCtrl.USBDetach. ACTION_USB_DEVICE_DETACHED:" + action);
		            	// In auto-connect mode a matching detach goes straight to handleDetach;
		            	// the certification thread and attachState are left as they are.
		            	if(AppConstants.isAutoConnect){
		            		UsbDevice _device = (UsbDevice)intent.getParcelableExtra("device");
		            		for( int i=0; i<vendorIds.size(); i++ ){
		            			if((_device.getProductId()==((Integer)productIds.get(i)).intValue())&&_device.getVendorId()==((Integer)vendorIds.get(i)).intValue()){
		            				handleDetach(_device);
		            				break;
		            			}
		            		}
		            		return;
		            	}
		            	attachState = -1;
		            	if (certThread != null) {
		            		Logger.info("UsbHostCtrl.initUsbCtrl(), tUsbCertification.interrupt");
		            		certThread.interrupt();
		            	}
		                UsbDevice _device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		                if (verbose) {
		                	Log.i(logTag, "mUsbReceiver: ACTION_USB_DEVICE_DETACHED");
		                }
		                boolean supported = false;
		                for( int i = 0; i < vendorIds.size(); i++ ){
		                	// A device matches when both its product and vendor ID equal the same
		                	// registered pair; for example with pairs (A,B) and (C,D), a device
		                	// (A,D) is not matched.
		                	if ((_device.getProductId() == ((Integer)productIds.get(i)).intValue() ) && _device.getVendorId() == ((Integer)vendorIds.get(i)).intValue()){
		                		supported = true;
		                		break;
		                	}
		                }
		                Logger.info("UsbHostCtrl.USBDetach. ACTION_USB_DEVICE_DETACHED:CP0");
		                if (supported == true) {
		                	handleDetach(_device);
		                }
		            } else if ("othe.Attach.USB".equals(action)) {
		            	if (verbose) {
		                	Log.i(logTag, "ACTION_USB_ATTACH_PERMISSION");
		                }
		            	attachState=2;
		            	attachPending=false;
		                Bundle bundle = intent.getExtras();
		                if (bundle == null) {
		                	if (verbose) {
			                	Log.e(logTag, "ACTION_USB_ATTACH_PERMISSION _bundle=null");
			                }
		                    return;
		                }

		                UsbDevice _device = (UsbDevice)bundle.get(UsbManager.EXTRA_DEVICE);
		                boolean _usbPermitted = bundle.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
		                // A grant is reported once until permissionGranted is cleared again; a
		                // denial clears the flag and shows a toast.
		                if (_usbPermitted) {
		                	 if (permissionGranted == false) {
		                		 permissionGranted = true;
		                		 if( AppConstants.isDebugLogging )
		                			 Log.i(logTag, "UsbHostCtr.onUsbPermissionGranted(1)");

		                		 callback.onPermissionGranted(_device);
		                     }
		                } else {
		                	permissionGranted = false;
		                    Toast.makeText(context, "Error!! Usb permission is not allowed.", Toast.LENGTH_SHORT).show();
		                }
		                busy = false;
		                return;
		            }

	         }
	    };
	}
	
	/**
	 * Writes one byte as two uppercase hex digits; masking after the shift makes a negative byte
	 * work, so -1 gives (-1>>4)&0x0F = 15 and 15, that is "FF".
	 */
	private static void appendHexByte(StringBuffer buffer, byte value) {
		buffer.append("0123456789ABCDEF".charAt((value >> 4) & 0x0F));
		buffer.append("0123456789ABCDEF".charAt(value & 0x0F));
	}

	/**
	 * Returns "" for null, otherwise two characters per byte; for example {0x0A, 0x3C} gives
	 * "0A3C".
	 */
	public static String toHex(byte[] pData) {
		if (pData == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(pData.length * 2);
		for (int i = 0; i < pData.length; i++) {
			appendHexByte(buffer, pData[i]);
		}
		return buffer.toString();
	}
	protected static final char[] hexDigits = {
		  '0', '1', '2', '3', '4', '5', '6', '7',
		  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};

	/**
	 * Polls every 500 ms on a new thread for a supported device while no attach event has been
	 * seen, and asks permission for it. It is skipped when an attach was already persisted.
	 */
	private void watchAttachedEvents(){
		if( AppConstants.isDebugLogging )
			Log.i(AppConstants.tensCommand, "BrataliaCtrl.repeateCheckingAttachedEvent start");
		savedAttached = prefs.getBoolean(PrefKeys.savedAttachedKey, false);
		if (savedAttached) { //It has watched before
			if( AppConstants.isDebugLogging )
				Log.i(AppConstants.tensCommand, "BrataliaCtrl.repeateCheckingAttachedEvent USB attached event is watched before, quit");
			return;
		}
		attachThread = new Thread(new Runnable() {
			@Override
			public void run() {
				polling=true;
				while(stopped==false&&polling==true) {
					if (attachState == -1) {
						UsbDevice _device = findAttachedDevice();
						if( _device!=null ){
							// A device found without permission gets a request after a further 500
							// ms, unless markStopped was called meanwhile; a device found with
							// permission only ends polling.
							if(usbManager.hasPermission(_device) == false ){
								try {
									Thread.sleep(500);
								}
								catch(InterruptedException e){
									e.printStackTrace();
								}
								if( stopped==false ){
									requestPermission( _device );
									attachState=2;
								}
							}
							polling=false;
						}
						try {
							Thread.sleep(500);
						}
						catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					else {
						polling=false;
					}
				}
				if( AppConstants.isDebugLogging )
					Log.i(AppConstants.tensCommand, "BrataliaCtrl.repeateCheckingAttachedEvent end");
			}}
		);
		attachThread.start();
	}

	/**
	 * Shared by detach broadcasts and onDeviceDetached: it tears down I/O, clears the grant flag,
	 * notifies onDetach, and restarts attach polling unless auto-connect is on.
	 */
	private void handleDetachById(int _deviceId) {
	    closeConnection(_deviceId);
		permissionGranted = false;
		Logger.info("UsbHostCtrl.USBDetach");

	    callback.onDetach(_deviceId);
	    if (AppConstants.isAutoConnect == false) {
	    	watchAttachedEvents();
	    }
	}
	
	
	private void handleDetach(UsbDevice _device) {
		this.handleDetachById(_device.getDeviceId());
		return;
	}
	/**
	 * True when the device matches any registered vendor/product pair. The fixed 9025/32822 pair
	 * is also accepted, but since that check is inside the loop it only applies when at least one
	 * pair is registered.
	 */
	private boolean isSupported(UsbDevice device){
		boolean isProd = false;
		int productId = device.getProductId();
		int vendorId = device.getVendorId();
		for( int i = 0; i < this.vendorIds.size(); i++ ){
			if ((productId == ((Integer)productIds.get(i)).intValue()) && (vendorId == ((Integer)vendorIds.get(i)).intValue())){
				isProd = true;
				break;
			}
			if (vendorId == 9025) {
				if (productId == 32822) {
					isProd = true;
				}
			}
		}
		return isProd;
	}
	
	/**
	 * Falls back to parsing the device's toString when getProductName is empty: it takes the text
	 * after "mProductName=" (13 characters) up to the next comma, so
	 * "...mProductName=Foo,mVersion..." gives "Foo".
	 */
	public String getProductName(UsbDevice device){
		String _productName = device.getProductName();
		if (_productName == null || _productName.length() == 0) {
		    String _deviceStr = device.toString();
		    int startIdx = _deviceStr.indexOf("mProductName=") + 13;
		    int endIdx = _deviceStr.indexOf(",", startIdx);
		    _productName = _deviceStr.substring(startIdx, endIdx);
		}
		return _productName;
	}
	
	/**
	 * Requests permission once per outstanding request; the result comes back as the package's own
	 * broadcast to the receiver. The call is posted to the handler created in the constructor.
	 */
	public void requestPermission(UsbDevice _device) {
		if (attachPending) {
			return;
		}
		attachPending=true;
		if (!this.usbManager.hasPermission(_device)) {
			// From API 31 the PendingIntent must be mutable so the system can add the device and
			// grant extras; the explicit package keeps the broadcast inside this app, matching the
			// not-exported receiver.
			int mutableFlag = (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0;
			this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("othe.Attach.USB").setPackage(this.context.getPackageName()), PendingIntent.FLAG_ONE_SHOT | mutableFlag);

			this.pendingDevice = _device;
			if( AppConstants.isDebugLogging )
				Log.i(AppConstants.tensCommand, "UsbHostCtrl.checkAttachedEvent cp0");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if( AppConstants.isDebugLogging )
						Log.i(AppConstants.tensCommand, "UsbHostCtrl.checkAttachedEvent cp1");
					usbManager.requestPermission(pendingDevice, permissionIntent);
				}
			});
			permissionGranted = false;
		}
	}
	
	public void onDeviceDetached(int deviceId){
		this.handleDetachById(deviceId);
	}
	
	/**
	 * Opens and claims an interface and, when it has an IN interrupt or bulk endpoint, starts its
	 * dispatcher and reader threads. It throws when permission is missing or when three open
	 * attempts fail.
	 */
	public void openConnection(UsbDevice device) throws Exception {
	    int interfaceIdx;
	    UsbDeviceConnection connection;
	    boolean done = false;
	    int retryCount = 0;
	    UsbInterface iface;
	    if (!this.usbManager.hasPermission(device)) {
	      throw new Exception("setConnection error because the USB permission is not granted.");
	    } else if (device == null) {
	      throw new Exception("setConnection error because the device is null.");
	    } else {
	    	interfaceIdx = 0;
	    	// One specific product name uses 64-byte blocks and interface 2; every other device
	    	// uses 8-byte blocks and interface 0.
	    	if (getProductName(device).compareTo("OHA-ACC-100C") == 0) {
	    		blockSize = largeBlockSize;
	    		interfaceIdx = 2;
	    		iface = device.getInterface(0);
	    	}
	    	else {
	    		blockSize = smallBlockSize;
	    	}
	    	iface = device.getInterface(interfaceIdx);
	        
	        int endPt;
	        int intfCount = device.getInterfaceCount();
	        // Only logs each interface's endpoints with type and address; nothing here is used
	        // later.
	        for (int i1 = 0; i1 < intfCount; i1++) {
		        int epCount = device.getInterface(i1).getEndpointCount();
		        int alt = device.getInterface(i1).getAlternateSetting();
		        for (int i2 = 0; i2 < epCount; i2++) {
		            int eptype = device.getInterface(i1).getEndpoint(i2).getType();
		            int epaddr = device.getInterface(i1).getEndpoint(i2).getAddress();
		            Log.i(AppConstants.tensCommand, "setConnection, Intf(alt):" + i1 + "(" + alt + "), EP:" + i2 + ", Type:" + eptype + "Addr:" + epaddr );
		        }
	        }
	        
	        int epCount = iface.getEndpointCount();
	        interruptEndpoint = null;
	        Logger.info("setConnection chk Endpoint ");
	        for (endPt = 0; endPt < epCount; endPt++) {
	        	UsbEndpoint endPoint = iface.getEndpoint(endPt);
	        	// Picks the first endpoint whose address has the IN bit and whose type is
	        	// interrupt or bulk; if there is none, the connection is kept but no threads are
	        	// started.
	        	if ((endPoint.getAddress() & UsbConstants.USB_DIR_IN) == UsbConstants.USB_DIR_IN) {
	        		if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT || endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
	        			Logger.info("setConnection getEndpoint USB_ENDPOINT_XFER_INT:" + endPt );
	        			interruptEndpoint = endPoint;
	        			break;
	        		}
	        	}
	        }
	        // Tries at most three times: a failed open or claim closes the connection, waits 100
	        // ms and fetches the UsbManager again, and the third failure throws.
	        while( done != true ){
	        	connection = this.usbManager.openDevice(device);
	        	if( connection != null && connection.claimInterface(iface, true) ) {
	        		connections.put(device.getDeviceId(), connection);
	        		if (interruptEndpoint != null) {
	        			Log.i(AppConstants.tensCommand, "USB connection cp1!!(" );
	        			if (interfaceIdx == 2) {
	        				Log.i(AppConstants.tensCommand, "USB connection cp2!!(" );
	        				connection.setInterface(iface);
	        			}
	        			ThreadPair ioThreadPair = new ThreadPair();
	        			// The dispatcher is constructed first because its constructor creates
	        			// packetQueue, which the reader writes to.
	        			ioThreadPair.dispatcherThread = new Thread(new PacketDispatcher(device, iface, interruptEndpoint, connection));
	        			ioThreadPair.dispatcherThread.start();
	        			ioThreadPair.readerThread = new Thread(new IntrReader(device, iface, interruptEndpoint, connection));
	        			ioThreadPair.readerThread.start();
	        			ioThreads.put(device.getDeviceId(), ioThreadPair);
	        		}
	        		done = true;
	        	}
	        	else{
	        		if (connection != null) {
	        			connection.close();
	        		}
	        		Thread.sleep(100);
	        		this.usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
	        		Log.e(AppConstants.tensCommand, "USB connection error!!(" + retryCount + ")");
	        	}
	        	retryCount++;
	        	if( done != true && retryCount == 3 ){
	        		if (verbose) {
	        			Log.w(logTag, "USB connection open FAIL");
	        		}
	        		throw new Exception("USB connection open FAIL");
	        	}
	        }
	    }
	  }
	    
	/**
	 * Sets the static destroyed flag so reader and dispatcher loops end at their next check, then
	 * closes every connection and interrupts every I/O thread. The arrays keep their entries.
	 */
	public void onDestroy(){
		Logger.info("UsbHostCtrl.onDestroy()");
	    this.destroyed = true;
	    if (certThread != null) {
	      Logger.info("UsbHostCtrl.onDestroy(), tUsbCertification.interrupt");
	      certThread.interrupt();
	    }
	    int i;
	    for(i = 0; i < this.connections.size(); i++) {
	      ((UsbDeviceConnection)this.connections.valueAt(i)).close();
	    }
	    for (i = 0; i < this.ioThreads.size(); i++) {
	      ThreadPair ioThreadPair = (ThreadPair)this.ioThreads.valueAt(i);
	      if (ioThreadPair.dispatcherThread != null) {
	        ioThreadPair.dispatcherThread.interrupt();
	      }
	      if (ioThreadPair.readerThread != null) {
	        ioThreadPair.readerThread.interrupt();
	      }
	    }
	    Logger.info("UsbHostCtrl.onDestroy() end");
	}
	/**
	 * Sets the static stopped flag, which ends attach polling and keeps it from requesting
	 * permission.
	 */
	public void markStopped(){
		stopped=true;
	}

	// please call in BG worker
	public synchronized int setFeature(UsbDeviceConnection connection, int sequenceCtr, byte[] testValue) throws Exception {
		int index;
		int retry = 3;
		synchronized (this.lock) {
			index = 0;
			int retValue = 0;
			for( ; index < retry; index++ ){
				try{
					if( AppConstants.isWaiting ){
						sequenceCtr = AppConstants.retryCount;
					}
					retValue = connection.controlTransfer(33, 9, 768, sequenceCtr, testValue,
							testValue.length, 1000);
				} catch(Exception e) {
					e.printStackTrace();
					Logger.error("UsbHostCtrl.setFeature, Exception =" + e.toString());
					throw new Exception("UsbHostCtrl.setFeature  error!!(" + e.toString() + ")");
				}
				if( retValue > 0 ){
					break;
				}
				Logger.info("UsbHostCtrl.setFeature, retry(" + index + "), data=" + toHex(testValue) +  ", return(" + retValue +")");
			}
			if( index == retry ){
				Log.e(AppConstants.authorName, "UsbHostCtrl.setFeature time-out error!!(" + retValue + ")");
				throw new Exception("UsbHostCtrl.setFeature time-out error!!(" + retValue + ")");
			}
			// Leaves a 5 ms gap after each successful transfer before the lock is released.
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			index = retValue;
		}
		return index;
	}

	/**
	 * Returns null for a device ID that has no open connection.
	 */
	public UsbDeviceConnection getConnectionById(int deviceId){
		UsbDeviceConnection result = (UsbDeviceConnection)this.connections.get(deviceId);
		return result;
	}
	
	/**
	 * Clears the static stopped and destroyed flags and looks for devices again.
	 */
	public void onResume(){
		Logger.info("UsbHostCtrl.onResume()");
		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		stopped=false;
		destroyed=false;
		UsbDevice device;
		if( AppConstants.isAutoConnect ){
			HashMap deviceList = usbManager.getDeviceList();
			Iterator iterator = deviceList.values().iterator();
	        // Auto-connect goes through every attached device, supported or not; because of the
	        // attachPending guard only the first requestPermission call asks until its result
	        // arrives.
	        while(iterator.hasNext()){
	        	device = (UsbDevice)iterator.next();
	        	if (usbManager.hasPermission(device)) {
	        		Logger.info("UsbHostrCtrl.onResume, find device with ID=" + device.getDeviceId() + " has Permission" );
	        		callback.onPermissionGranted(device);
	        	}
	        	else {
	        		Logger.info("UsbHostrCtrl.onResume, find device with ID=" + device.getDeviceId() + " without Permission" );
	        		requestPermission(device);
	        	}
	        }
		}
		else {
			// Otherwise only the first supported device is used: an existing grant is reported, a
			// missing one is requested, and with no device the attach polling starts.
			device = findAttachedDevice();
			pendingDevice=device;
			if( device != null ){
				if( permissionGranted==false ){
					if( usbManager.hasPermission(device) ){
						permissionGranted = true;
						if( AppConstants.isDebugLogging )
							Log.i(logTag, "UsbHostCtr.onUsbPermissionGranted(2)");
						callback.onPermissionGranted(pendingDevice);
					}
					else {
						requestPermission(pendingDevice);
					}
				}
			}
			else {
				watchAttachedEvents();
			}
		}
	}
	
	/**
	 * Like getConnectionById, keyed by this device's ID; null if it was never opened or was closed
	 * on detach.
	 */
	public UsbDeviceConnection getConnection(UsbDevice pDevice){
		UsbDeviceConnection result = (UsbDeviceConnection)this.connections.get(pDevice.getDeviceId());
		return result;
	}


	/**
	 * Registers the receiver at most once; from API 33 an export flag is required, and the
	 * receiver is registered as not exported. Afterwards it reports host state with the
	 * non-auto-connect rule.
	 */
	public void start2(){
		if( AppConstants.isDebugLogging )
			Log.i(logTag, "UsbHostCtrl.start(), _isRegisterReceiver = " + this.receiverRegistered );
		if (this.receiverRegistered == false) {
			if (Build.VERSION.SDK_INT >= 33) {
				this.context.registerReceiver(this.receiver, this.filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else {
				this.context.registerReceiver(this.receiver, this.filter);
			}
		}
		this.receiverRegistered=true;
		this.notifyHostState(false);
	}

	@Override
	 protected void finalize() throws Throwable{
		super.finalize();
		if( true == verbose ){
			Log.i(logTag, "UsbHostCtrl.finalize()" );
		}
		if (this.receiverRegistered){
			this.context.unregisterReceiver(this.receiver);
			this.receiverRegistered = false;
		}
	}

	/**
	 * Unregisters the receiver; start2 may register it again later.
	 */
	public void stop(){
		if( AppConstants.isDebugLogging )
			Log.i(logTag, "UsbHostCtrl.stop(), _isRegisterReceiver = " + this.receiverRegistered );
		if (this.receiverRegistered == true) {
			this.context.unregisterReceiver(this.receiver);
		}
		this.receiverRegistered = false;
	}
	/**
	 * Sends the same data to every open connection; a failure on one connection is printed, and
	 * the rest are still sent.
	 */
	public void setFeatureAll(int sequenceCtr, byte[] value){
	    int i;
	    for(i = 0; i < this.connections.size(); i++) {
	    	try {
	    		this.setFeature((UsbDeviceConnection)this.connections.valueAt(i), sequenceCtr, value);
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	public void setCallback(UsbCallback _callback){
		this.callback=_callback;
	}
	/**
	 * Reads bufSize bytes from the device with a class control transfer, using sequenceCtr as the
	 * index. Any non-negative result ends the retries, so a zero-length read still returns the
	 * zero-filled buffer; the third negative result throws.
	 */
	public synchronized byte[] getFeature(UsbDeviceConnection connection, int sequenceCtr, int bufSize)
			throws Exception {
		byte[] feature = new byte[bufSize];
		synchronized (this.lock) {
			for( int iRetry = 0; iRetry < 3; iRetry++ ){
				int retValue = connection.controlTransfer(161, 1, 768, sequenceCtr, feature, bufSize, 1000);
				if( retValue >= 0 ){
					break;
				}
				if( iRetry == 2 ){
					throw new Exception(String.format("Get feature time-out(%d) ", retValue));
				}
			}
			Thread.sleep(5L);
			return feature;
		}
	}
	/**
	 * Skipped when host checks are disabled. Any attached device reports true. With none attached,
	 * auto-connect reports false, while otherwise false is reported only if the system lacks the
	 * USB host feature, and nothing is reported when the feature is present.
	 */
	public void notifyHostState(boolean _isAutoConnect){
		if (AppConstants.isHostCheckDisabled == false) {
			if (this.usbManager.getDeviceList().isEmpty()) {
				if (_isAutoConnect) {
					this.callback.onHostState(false);
				} else {
					boolean hasUsbHostFeature = this.context.getPackageManager().hasSystemFeature("android.hardware.usb.host");
					if (hasUsbHostFeature == false) {
						this.callback.onHostState(false);
					}
				}
			} else {
				this.callback.onHostState(true);
			}
		}
	}
	
	/**
	 * Registers several vendor/product pairs by position; the arrays must have the same length, or
	 * it throws before any pair is added. Unlike the single-pair constructor, this one does not
	 * load the persisted device state.
	 */
	public UsbHostCtrl(Context pContext, int[] vendors, int[] products, String oTag) throws Exception {
		
		this.context = pContext;
		int idx = 0;
		this.handler = new Handler();
		this.vendorIds = new ArrayList();
		this.productIds = new ArrayList();
		connections = new SparseArray();
		ioThreads = new SparseArray();
		prefs = context.getSharedPreferences(PrefKeys.prefsName, 0);
		prefsEditor = prefs.edit();
		if(null!=oTag) logTag=oTag;
		if(vendors.length!=products.length) {// throw exception!!
			throw new Exception("Error!!_vendorIdArray length must be the same as _productIdArray.");
		}
		while( idx < vendors.length ){
			this.vendorIds.add(vendors[idx]);
			this.productIds.add(products[idx]);
			idx++;
		}
		this.initController();
	}
	
}
