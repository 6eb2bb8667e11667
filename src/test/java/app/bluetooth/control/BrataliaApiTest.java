/*
 * Tests the brataLia USB path through BrataliaApi, with Robolectric shadows standing in for the
 * HID connection and its requests. A BrataliaUsbDevice is plugged in, with or without permission.
 * Each test then checks the device's fields after URL or laser commands, and the lines the device
 * callback writes to events. Callbacks can come from other threads, so events is a blocking queue,
 * and next waits up to three seconds for each line, returning null when none comes. The tear-down
 * closes the API and releases its UsbHostCtrl, so no device stays open for the next test.
 */
package app.bluetooth.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import app.bratalia.core.UsbEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BrataliaUsbDevice;
import standin.ShadowHidConnection;
import standin.ShadowHidRequest;
import usb.host.UsbHostCtrl;

/**
 * The brataLia device over USB: BrataliaApi, BrataliaCtrl and UsbHostCtrl as the app joins them,
 * on the BrataliaUsbDevice stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidConnection.class, ShadowHidRequest.class})
public class BrataliaApiTest {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private BrataliaApi api;

    /** What the app's device callback is told, one line per call. */
    private final UsbEventListener deviceCallback = new UsbEventListener() {
        public void onBytesReceived(int index, byte[] data) {
        }

        public void onTransfer(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint usbEndpoint, byte[] data) {
            // Report bytes appear as hex: 55 AA 01 to 06 becomes 55AA010203040506.
            events.add("transfer " + UsbHostCtrl.toHex(data));
        }

        public void onKeyValue(String key, String value) {
            events.add("keyValue " + value);
        }

        // onIntString carries the model once the device has passed its check.
        public void onIntString(int n, String model) {
            events.add("certified " + model);
        }

        public void onConnectionChanged(boolean isConnected) {
            events.add("connected " + isConnected);
        }

        public void onCommand(int type, String model) {
            events.add("detached " + model);
        }

        public void onError(int errorCode, String errorMessage) {
            events.add("error " + errorMessage);
        }
    };

    private BrataliaApi startApi() {
        api = new BrataliaApi(RuntimeEnvironment.getApplication());
        api.setDeviceCallback(deviceCallback);
        return api;
    }

    /** The device is plugged in while the app runs, with permission by its device filter. */
    private BrataliaUsbDevice connected() throws Exception {
        startApi();
        BrataliaUsbDevice device = new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef");
        device.plugIn(true);
        // With permission granted at plug-in, the model check is the first event.
        assertEquals("certified brataLia:B-0042", next());
        return device;
    }

    private String next() throws InterruptedException {
        return events.poll(3, TimeUnit.SECONDS);
    }

    @After
    public void releaseUsb() {
        if (api != null) {
            api.close();
            api.getCtrl().release();
        }
    }

    /** The device is plugged in without permission; the app starts and asks for it. */
    private BrataliaUsbDevice askingPermission() {
        BrataliaUsbDevice device = new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef");
        // The device is plugged in without permission before the API starts, so starting the API
        // finds it and asks; idling the main looper delivers that request.
        device.plugIn(false);
        startApi();
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void attachedDeviceIsOpenedAfterPermissionAndItsReportsHandedOn() throws Exception {
        BrataliaUsbDevice device = askingPermission();
        // Granting permission opens the device: the model check follows, and the version and UUID
        // are read.
        device.answerPermission(true);

        assertEquals("certified brataLia:B-0042", next());
        assertEquals("1.06", api.getVersionText());
        assertEquals("0123456789abcdef", api.getCtrl().extraInfo);
        device.sendReport(new byte[] {0x55, (byte) 0xAA, 1, 2, 3, 4, 5, 6});
        assertEquals("transfer 55AA010203040506", next());
        device.unplug();
        assertEquals("detached brataLia:B-0042", next());
    }

    @Test
    public void urlCommandsDriveTheDevice() throws Exception {
        BrataliaUsbDevice device = connected();
        api.runUrlCmd(1, "str_5", false);
        api.runUrlCmd(1, "freq_3", false);
        api.runUrlCmd(1, "width_7", true);
        api.runUrlCmd(1, "opmode_2", false);
        api.runUrlCmd(1, "start_slowUp", false);
        assertEquals(5, device.strength);
        assertEquals(3, device.frequency);
        assertEquals(7, device.width);
        assertTrue(device.running && device.slowUp);
        assertEquals(2, device.opMode);
        assertTrue(api.isRunning(1));

        // R as the last field gives direction 2.
        api.runUrlCmd(1, "param_60_1200_20_R", false);
        assertEquals(60, device.strength1905);
        assertEquals(1200, device.frequency1905);
        assertEquals(20, device.width1905);
        assertEquals(2, device.direction);
        api.stdMode = false;
        api.runUrlCmd(1, "pattern_254_0102A0FF", false);
        assertEquals("0102A0FF", device.patternText);
        assertEquals(254, device.pattern);
        assertTrue(device.running);
        api.runUrlCmd(1, "dual_on", false);
        assertTrue(device.dual && device.running);
        api.runUrlCmd(1, "stop", false);
        assertFalse(device.running);

        // Power-on runs the device at strength 15, and the time set before power-off is kept as 90
        // seconds.
        api.handleLaserCommand(1, "olaser:poweron", false);
        assertTrue(device.running);
        assertEquals(15, device.strength);
        api.handleLaserCommand(1, "olaser:time:90", false);
        api.handleLaserCommand(1, "olaser:poweroff", false);
        assertFalse(device.running);
        assertEquals(90, device.seconds);
        assertEquals(87f, api.getCtrl().getPowerValue(1), 0f);
        // The four connection changes come from start, stop, laser power-on and laser power-off,
        // and nothing else is queued.
        assertEquals("connected true", next());
        assertEquals("connected false", next());
        assertEquals("connected true", next());
        assertEquals("connected false", next());
        assertNull(events.poll());
    }

    @Test
    public void strengthStepsStopAtTheTableEnd() throws Exception {
        BrataliaUsbDevice device = connected();
        // Steps run from 0 to 15, so 15 is the last one; str_16 throws and leaves the device
        // unchanged.
        api.runUrlCmd(1, "str_15", false);
        assertEquals(15, device.strength);
        try {
            api.runUrlCmd(1, "str_16", false);
            fail("str_16 is past the 16 strength steps");
        } catch (Exception expected) {
        }
        assertEquals(15, device.strength);
    }

    @Test
    public void programEndOnTheDeviceIsReported() throws Exception {
        BrataliaUsbDevice device = connected();
        api.setStatusListener((type, key, name, oK, cancel, programEnd) ->
                events.add("status " + name + " ok=" + oK + " cancel=" + cancel + " end=" + programEnd));
        api.runUrlCmd(1, "start", false);
        assertEquals("connected true", next());
        // A program end reported with cancel set gives a status with ok false and end true. Its
        // frame then reaches onTransfer, and the controller counts as stopped.
        device.endProgram(true);
        assertEquals("status brataLia:B-0042 ok=false cancel=true end=true", next());
        assertEquals("transfer 1920000000000002", next());
        assertFalse(api.getCtrl().isStarted());
    }

    @Test
    public void refusedPermissionOpensNothing() throws Exception {
        // A refused permission shows a toast, no event follows within 200 ms, and the version
        // stays N/A.
        askingPermission().answerPermission(false);
        assertEquals("Error!! Usb permission is not allowed.", ShadowToast.getTextOfLatestToast());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        assertEquals("N/A", api.getVersionText());
    }

    @Test
    public void deviceWithAnotherModelFailsItsCheck() throws Exception {
        startApi();
        // A device whose model is not brataLia is reported through onError with its name.
        new BrataliaUsbDevice("oThermo", "2.00", "fedcba9876543210").plugIn(true);
        assertEquals("error oThermo", next());
        assertEquals("N/A", api.getVersionText());
    }

    @Test
    public void deviceThatStopsAnsweringIsReportedAsFailed() throws Exception {
        BrataliaUsbDevice device = connected();
        // Once the device stops answering, the next command's feature request times out and is
        // reported as an error.
        device.answering = false;
        api.runUrlCmd(1, "str_3", false);
        assertTrue(next().startsWith("error UsbHostCtrl.setFeature time-out error"));
    }

    @Test
    public void phoneWithoutUsbHostIsReported() throws Exception {
        startApi();
        // On this environment, open() reports through onKeyValue that USB host is not supported.
        api.getCtrl().open();
        assertEquals("keyValue USB Host API is not support in the device!!", next());
    }
}
