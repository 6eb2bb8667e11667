package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in (test shadow): a UsbDeviceConnection to the attached BrataliaUsbDevice. Control
 * transfers go to the device; requestWait completes the queued IN request with the next report
 * the device sends, and returns null once the connection is closed or the reader interrupted.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHidConnection extends ShadowUsbDeviceConnection {

    private static final byte[] CLOSED = new byte[0];

    final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private BrataliaUsbDevice device;
    UsbRequest request;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        device = BrataliaUsbDevice.attached;
        device.connection = this;
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return device.controlTransfer(requestType, request, buffer, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            byte[] report = reports.take();
            if (report == CLOSED) {
                return null;
            }
            ShadowHidRequest pending = Shadow.extract(request);
            // As queue(ByteBuffer, int) on a phone: the report is written from the buffer's start
            // and position() tells its length.
            pending.buffer.clear();
            pending.buffer.put(report);
            return request;
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Implementation
    protected void close() {
        reports.add(CLOSED);
    }
}
