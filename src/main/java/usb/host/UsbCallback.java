package usb.host;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * USB host events from UsbHostCtrl: attach, permission, IN-endpoint data, detach and whether the
 * platform offers USB host at all.
 */
public interface UsbCallback {
	public void onAttached(UsbDevice device);
	public void onData(UsbDevice device, UsbInterface iface, UsbEndpoint endpoint, byte[] data);
	public void onPermissionGranted(UsbDevice device);
	public void onDetach(int deviceId);
	public void onHostState(boolean available);
}
