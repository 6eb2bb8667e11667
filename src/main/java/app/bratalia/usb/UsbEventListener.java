package app.bratalia.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Events of the brataLia USB device: host support, attach, reports from its IN endpoint, a device
 * that passed or failed the model check, and detach.
 */
public interface UsbEventListener {
    void onConnectionChanged(boolean connected);

    void onAttached(UsbDevice usbDevice);

    void onTransfer(UsbDevice usbDevice, UsbInterface intf, UsbEndpoint ep, byte[] data);

    void onCertified(UsbDevice usbDevice, String modelName);

    void onDetached(int deviceId);

    void onFailed(UsbDevice usbDevice, String message);
}
