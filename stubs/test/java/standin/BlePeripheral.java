package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import com.syvimex.oha_api.bluetooth.OhaBluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Bluetooth LE device (the RFduino-style profile the app speaks), on
 * Robolectric's Bluetooth shadows. It advertises service 0x2220 with its name as manufacturer data
 * 0xFFFF, serves 0x2221 (notify, with its 0x2902 descriptor), 0x2222 (write without response) and
 * 0x2223, and answers every write on 0x2222 through notifications on 0x2221: the echo
 * [length][bytes] of a write, or the reply of a read command (URL, UUID, model, status, battery). Like a
 * radio, it calls the app's GATT callback on its own thread, never inside the app's call. A device
 * that is not powered takes a connection attempt and never answers it. Like the real device, it does
 * not advertise while it is connected.
 */
public class BlePeripheral {
    static final int SERVICE = 0x2220, NOTIFY = 0x2221, WRITE = 0x2222, DISCONNECT = 0x2223, CCCD = 0x2902;

    public final String address;
    public final String name;
    public String url = "http://www.vendor.example/OHA/bratalia";
    /** 16 ASCII characters. */
    public String uuid = "0123456789abcdef";
    public String model = "brataLia";
    public byte[] status = {1, 2, 3, 4};
    /** Under 128: percent; else tenths of a millivolt. */
    public int battery = 85;
    public boolean powered = true;
    /** Hex of every write the app made on 0x2222, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final BluetoothDevice device;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private volatile boolean notifying;
    /** What it advertises; null once its power button has switched it off. */
    private ScanResult advertisement;

    public BlePeripheral(String address, String name) {
        this.address = address;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /**
     * Plays Android's part for the app's Bluetooth service: binding it delivers the real service.
     */
    public static void hostService(Application application) {
        OhaBluetoothService service = Robolectric.setupService(OhaBluetoothService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, OhaBluetoothService.class),
                new ComponentName(application, OhaBluetoothService.class), service.onBind(null));
    }

    /**
     * Puts the advertisement in the air: scans started from now on see it with this signal strength.
     * Bluetooth must be on.
     */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) SERVICE, (byte) (SERVICE >> 8)}, 0, 7);
        record.write(name.length() + 3);
        record.write(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, 0, 3);
        record.write(name.getBytes(), 0, name.length());
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertisement);
    }

    /**
     * A frame the device sends on its own (a button, a timeout, interrupt data).
     */
    public void notifyApp(final byte[] frame) {
        radio.execute(() -> sendNotification(frame));
    }

    /**
     * Text the device sends on its own, such as "DEV:BTN1": [length][text]. With "DEV:PBOff" its
     * power button switches it off: it leaves the air.
     */
    public void event(String text) {
        notifyApp(withLength(text.getBytes()));
        if (text.equals("DEV:PBOff")) {
            leaveAir();
            advertisement = null;
        }
    }

    private void leaveAir() {
        Set<ScanResult> onAir = ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        onAir.removeIf(result -> result.getDevice().getAddress().equals(address));
    }

    /**
     * Interrupt data: [total length][55][AA][payload].
     */
    public void interrupt(byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) frame.length;
        frame[1] = 0x55;
        frame[2] = (byte) 0xAA;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        notifyApp(frame);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    static UUID uuid(int shortId) {
        return new UUID(((long) shortId << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(uuid(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(uuid(NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(uuid(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(DISCONNECT),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        shadow.setGattCallback(new Radio());
    }

    private void sendNotification(byte[] frame) {
        if (!notifying)
            return;
        notifyCharacteristic.setValue(frame);
        app.onCharacteristicChanged(gatt, notifyCharacteristic);
    }

    private static byte[] withLength(byte[] bytes) {
        byte[] frame = new byte[bytes.length + 1];
        frame[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        return frame;
    }

    /**
     * Text replies end with a NUL and go out in notifications of at most 20 bytes.
     */
    private void sendText(String text) {
        byte[] bytes = (text + "\0").getBytes();
        for (int i = 0; i < bytes.length; i += 19) {
            sendNotification(withLength(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 19))));
        }
    }

    /**
     * A read command gets its reply; any other write is acknowledged by its echo.
     */
    private void answer(byte[] written, String command) {
        if (command.startsWith("01030000")) {
            sendText(url);
        } else if (command.startsWith("01040000")) {
            sendNotification(withLength(uuid.getBytes()));
        } else if (command.startsWith("01060000")) {
            sendText(model);
        } else if (command.startsWith("19200000")) {
            sendNotification(withLength(status));
        } else if (command.equals("190C")) {
            sendNotification(new byte[]{8, 0x19, 0x0C, 0, 0, (byte) (battery >> 8), (byte) battery, 0, 0});
        } else {
            sendNotification(withLength(written));
        }
    }

    /**
     * Stands between Robolectric's GATT and the app's callback.
     */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!powered)
                return;
            if (newState == BluetoothProfile.STATE_CONNECTED)
                leaveAir();
            else if (advertisement != null)
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertisement);
            else
                powered = false; // switched off by its power button: no later connection attempt is answered
            radio.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!characteristic.getUuid().equals(uuid(WRITE)))
                return;
            final byte[] written = characteristic.getValue().clone();
            StringBuilder hex = new StringBuilder();
            for (byte b : written) {
                hex.append(String.format("%02X", b));
            }
            final String command = hex.toString();
            received.add(command);
            radio.execute(() -> answer(written, command));
        }
    }
}
