package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Stand-in (test shadow): a UsbRequest on the IN endpoint of a ShadowHidConnection. queue only
 * hands over the buffer, as on a phone; the connection's requestWait fills it.
 */
@Implements(UsbRequest.class)
public class ShadowHidRequest {

    @RealObject
    private UsbRequest realRequest;
    ByteBuffer buffer;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        ReflectionHelpers.setField(realRequest, "mEndpoint", endpoint);
        ((ShadowHidConnection) Shadow.extract(connection)).request = realRequest;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        this.buffer = buffer;
        return true;
    }
}
