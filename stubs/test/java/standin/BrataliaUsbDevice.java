package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Stand-in for the brataLia USB device (the real one can't be had here): a HID device, vendor
 * 0x2341 product 0x8036, whose interface 0 has an 8-byte interrupt-IN endpoint. It sits on
 * Robolectric's ShadowUsbManager and is reached through ShadowHidConnection and ShadowHidRequest.
 * It keeps its output state, applies the feature reports BrataliaCtrl's comment lists (a
 * SET_REPORT is answered by the echo of a setting, or the text, power or status asked for, read
 * with GET_REPORT), holds its model, UUID and URL as texts the app reads (01 cc nn) and writes
 * (02 cc nn c c c c c), and sends status reports on its IN endpoint. An OLinkModule can be plugged
 * into it: OLink frames sent as feature reports go to the module, its frames come back as IN reports. It also plays the phone's part for
 * attach, detach and the permission dialog.
 */
public class BrataliaUsbDevice {

    static BrataliaUsbDevice attached;
    ShadowHidConnection connection;

    public final UsbDevice usbDevice;
    private String model;
    private final String version;
    private String uuid;
    /** The URL the device holds (text 03). */
    public String url = "";
    /** An OLink module plugged into the device: OLink frames go to it, its frames come back as IN reports. */
    public OLinkModule module;
    private StringBuilder textChunks = new StringBuilder();
    /** While false, every control transfer fails, as with a device that hangs. */
    public boolean answering = true;
    /** Battery: percent below 128, else volts x 10000. */
    public int power = 87;

    public boolean running;
    public boolean slowUp;
    public boolean dual;
    public int opMode;
    public int pattern;
    public int cwMode;
    public int strength;
    public int frequency;
    public int width;
    public int strength1905;
    public int frequency1905;
    public int width1905;
    public int direction;
    public int seconds;
    public int high;
    public int low;
    public int ratio;
    public String patternText = "";
    private StringBuilder patternChunks = new StringBuilder();
    private byte[] reply = new byte[8];

    public BrataliaUsbDevice(String model, String version, String uuid) {
        this.model = model;
        this.version = version;
        this.uuid = uuid;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {in});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x8036, 0, 0, 0, "Syvimex", model, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return uuid;
                    }
                });
    }

    /** Plugs the device in, with or without the user's permission, and broadcasts the attach. */
    public void plugIn(boolean permitted) {
        attached = this;
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, permitted);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** The user's answer in the permission dialog, sent to the PendingIntent's action. */
    public void answerPermission(boolean granted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, granted);
        broadcast(new Intent("othe.Attach.USB").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public void unplug() {
        answering = false;
        shadowOf(usbManager()).removeUsbDevice(usbDevice);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /** A report on the interrupt-IN endpoint. */
    public void sendReport(byte[] report) {
        connection.reports.add(report);
    }

    /** The program ends on the device: its time is over, or the user cancelled it there. */
    public synchronized void endProgram(boolean cancelled) {
        running = false;
        sendReport(status(cancelled ? 2 : 1));
    }

    synchronized int controlTransfer(int requestType, int request, byte[] buffer, int length) {
        if (!answering) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x09 && module != null && (buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xFE) {
            module.receive(Arrays.copyOf(buffer, length));
            return length;
        }
        if (requestType == 0x21 && request == 0x09) {
            reply = apply(Arrays.copyOf(buffer, 8));
            return length;
        }
        if (requestType == 0xA1 && request == 0x01) {
            System.arraycopy(reply, 0, buffer, 0, Math.min(length, reply.length));
            return length;
        }
        return -1;
    }

    private byte[] apply(byte[] r) {
        switch ((r[0] & 0xFF) << 8 | (r[1] & 0xFF)) {
            case 0x0102:
                return text(version, r[2]);
            case 0x0103:
                return text(url, r[2]);
            case 0x0203:
            case 0x0204:
            case 0x0206:
                writeText(r);
                return r;
            case 0x0104:
                return text(uuid, r[2]);
            case 0x0106:
                return text(model, r[2]);
            case 0x1905:
                strength1905 = r[2] & 0xFF;
                frequency1905 = (r[3] & 0xFF) << 8 | (r[4] & 0xFF);
                width1905 = r[5];
                direction = r[6];
                return r;
            case 0x1906:
                strength = r[2];
                frequency = r[3];
                width = r[4];
                return r;
            case 0x1907:
                running = r[2] == 1;
                slowUp = r[3] == 1;
                opMode = r[4];
                pattern = r[5] & 0xFF;
                dual = r[6] == 1;
                cwMode = r[7];
                return r;
            case 0x190A:
                if (r[2] == 0) {
                    patternChunks = new StringBuilder();
                }
                for (int i = 3; i < 8; i++) {
                    if (r[i] == 0) {
                        patternText = patternChunks.toString();
                        break;
                    }
                    patternChunks.append((char) r[i]);
                }
                return r;
            case 0x190B:
                seconds = (r[2] & 0xFF) << 8 | (r[3] & 0xFF);
                return r;
            case 0x190C:
                return new byte[] {8, 0x19, 0x0C, 0, 0, (byte) (power >> 8), (byte) power, 0};
            case 0x190E:
                high = r[2];
                low = r[3];
                ratio = r[4];
                return r;
            case 0x1920:
                return status(0);
            default:
                return new byte[8];
        }
    }

    /** Text written in 5-character chunks (02 cc nn c c c c c); the NUL stores it as text cc. */
    private void writeText(byte[] r) {
        if (r[2] == 0) {
            textChunks = new StringBuilder();
        }
        for (int i = 3; i < 8; i++) {
            if (r[i] == 0) {
                if (r[1] == 0x03) {
                    url = textChunks.toString();
                } else if (r[1] == 0x04) {
                    uuid = textChunks.toString();
                } else {
                    model = textChunks.toString();
                }
                return;
            }
            textChunks.append((char) r[i]);
        }
    }

    /** A frame of the plugged-in module, sent to the phone as 8-byte IN reports. */
    void carry(byte[] frame) {
        for (int i = 0; i < frame.length; i += 8) {
            sendReport(Arrays.copyOfRange(frame, i, i + 8));
        }
    }

    private byte[] status(int end) {
        return new byte[] {0x19, 0x20, (byte) (running ? 1 : 0), (byte) opMode, (byte) strength, (byte) frequency,
                (byte) width, (byte) end};
    }

    /** Chunk n (8 bytes) of the text followed by a NUL. */
    private static byte[] text(String text, int chunk) {
        byte[] bytes = Arrays.copyOf(text.getBytes(), text.length() + 1);
        byte[] out = new byte[8];
        for (int i = 0; i < 8 && chunk * 8 + i < bytes.length; i++) {
            out[i] = bytes[chunk * 8 + i];
        }
        return out;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
