/*
 * Listener for USB traffic: bytes received by index, transfers with their device, interface and
 * endpoint, key-value and int-string pairs, connection changes, typed commands that may throw, and
 * error codes with messages.
 */
package app.bratalia.core;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public interface UsbEventListener {

public abstract void onBytesReceived(int index, byte[] data);
public abstract void onTransfer(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint usbEndpoint, byte[] data);
public abstract void onKeyValue(String key, String value);
public abstract void onIntString(int n, String strParam2);
public abstract void onConnectionChanged(boolean isConnected);
public abstract void onCommand(int type, String command) throws Exception;
public abstract void onError(int errorCode, String errorMessage);
}
