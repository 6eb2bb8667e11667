/*
 * Drives the device facade end to end against a simulated USB device, an OLink module on it and a
 * BLE peripheral, checking the events it reports and what it sends to the vendor server. Each test
 * calls startApi to build the facade and wire callbacks that turn every reported event into a
 * tagged string on one shared queue, then reads that queue in order and compares exact strings.
 * Tests with the USB device call plugInDevice after startApi, which consumes the plug-in event.
 * Tests that upload logs call logToServer first, and destroy restores the saved China flag
 * afterward.
 */
package app.bluetooth.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import app.bratalia.core.CommandCallback;
import app.bratalia.core.ConnectionConfig;
import app.bratalia.core.ParamStore;
import app.config.AppPrefs;

import com.syvimex.home.AppConfig;
import com.syvimex.stubs.VendorServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BlePeripheral;
import standin.BrataliaUsbDevice;
import standin.OLinkModule;
import standin.ShadowHidConnection;
import standin.ShadowHidRequest;

/**
 * The device facade as OhaCtrl creates and wires it (new OhaApi(activity), then its callbacks), on
 * the brataLia USB device stand-in and an OLink module plugged into it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidConnection.class, ShadowHidRequest.class})
public class OhaApiTest {

    private static final String URL = "http://www.vendor.example/OHA/brataLia";
    // Callbacks may run on other threads, so a blocking queue lets a test wait for each event;
    // tests poll one entry at a time, so the order of entries matters.
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private OhaApi api;
    private BrataliaUsbDevice device;
    private int devId;

    // Each recorded string starts with a tag (in, out, sub in, sub out, message, run, result) so
    // one queue can hold every event kind; onToggle and the polling callback's onTextValue and
    // onStatus record nothing, so they never put an unexpected entry ahead of an awaited one.
    private void startApi() {
        api = new OhaApi(Robolectric.buildActivity(Activity.class).setup().get());
        api.setDeviceCallback(new CommandCallback() {
            public void onStatus(int id) {
                events.add("out " + id);
            }

            public void onDataReceived(int id, String model, String configUrl, String softUrl) {
                events.add("in " + id + " " + model + " " + configUrl + " " + softUrl);
            }

            public void onRecordReceived(String model, String configUrl, String softUrl) {
                events.add("sub out " + model + " " + configUrl + " " + softUrl);
            }

            public void onBatchReceived(String model, String configUrl, String softUrl, String subModel, String subConfigUrl, String subSoftUrl) {
                events.add("sub in " + String.join(" ", model, configUrl, softUrl, subModel, subConfigUrl, subSoftUrl));
            }

            public void onToggle(int index, boolean isOn) {
            }

            public void onMessage(int id, String message) {
                events.add("message " + id + " " + message);
            }
        });
        // Only the first argument is recorded, so a run event reads as the command then args[0],
        // e.g. "run oha_api.runAppCmd ST=36.5".
        api.setEventCallback((cmd, args) -> events.add("run " + cmd + " " + args[0]));
        api.setAppPollingCallback(new DeviceCallback() {
            public void onTextValue(int id, String text) {
            }

            public void onStatus(int status) {
            }

            public void onDataResult(int pageIdx, String cmd, String params) {
                events.add("result " + pageIdx + " " + cmd + " " + params);
            }
        });
    }

    // Setting url before plugIn makes the device report URL as both its config and soft URL; the
    // plug-in event is read here so the next poll sees whatever follows it.
    private void plugInDevice() throws Exception {
        device = new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef");
        device.url = URL;
        devId = device.usbDevice.getDeviceId();
        device.plugIn(true);
        assertEquals("in " + devId + " brataLia:B-0042 " + URL + " " + URL, next());
    }

    // Returns null after 3 s with no event, so a missing event fails the comparing assertion
    // instead of blocking the test.
    private String next() throws InterruptedException {
        return events.poll(3, TimeUnit.SECONDS);
    }

    // Upload folders are named by the current day as eight digits, the same digits that open
    // uploaded file names and usage lines.
    private final String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private VendorServer server;
    private boolean wasInChina;

    /** The logs go to the server stand-in, from a phone whose position is known (outside China until the test ends). */
    private void logToServer() throws Exception {
        server = VendorServer.get();
        server.pointAppHere();
        AppPrefs.init(RuntimeEnvironment.getApplication());
        AppConfig.applySettings();
        // The flag is saved before being forced off so destroy can put it back for later tests.
        wasInChina = AppPrefs.inChina;
        AppPrefs.setInChina(false);
        AppPrefs.setLongitude("10.75");
        AppPrefs.setLatitude("59.91");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The usage upload waits 10 s before it writes; an interrupt ends the wait and the task goes on. */
    private static void wakeUsageUpload() throws InterruptedException {
        // Checks every 20 ms for up to 3 s for a thread in a timed wait whose stack has a frame
        // from a class whose name ends in UserBehaviorTask, interrupts the first one found and
        // returns; if none turns up the method returns silently and the later awaitUpload decides
        // the test.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey().getState() == Thread.State.TIMED_WAITING
                        && Arrays.stream(thread.getValue()).anyMatch(f -> f.getClassName().endsWith("UserBehaviorTask"))) {
                    thread.getKey().interrupt();
                    return;
                }
            }
        }
    }

    @After
    public void destroy() {
        api.onDestroyFull();
        // server is set only in logToServer, so the flag is restored only by tests that changed
        // it.
        if (server != null) {
            AppPrefs.setInChina(wasInChina);
        }
    }

    @Test
    public void usbDevicePlugsInAndOut() throws Exception {
        startApi();
        plugInDevice();
        // The one plugged device is first in the list, and its prefix is the serial given as the
        // third constructor argument.
        ParamStore dev = (ParamStore) api.getDevList().get(0);
        assertEquals("0123456789abcdef", dev.prefix);
        // A device that came over USB is not counted as Bluetooth; the BLE test expects the same
        // check to be true.
        assertFalse(api.isBluetoothDevice(devId));
        assertTrue(api.feedbackCallback());
        assertFalse(api.devCallback());
        device.unplug();
        assertEquals("out " + devId, next());
        assertEquals(0, api.getDevCount());
    }

    @Test
    public void deviceAttachedBeforeTheAppStartsIsReported() throws Exception {
        device = new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef");
        device.plugIn(true);
        startApi();
        // This device was plugged in before the facade existed and has no url, so config and soft
        // URL come out empty, leaving two trailing spaces after the model.
        assertEquals("in " + device.usbDevice.getDeviceId() + " brataLia:B-0042  ", next());
    }

    @Test
    public void commandsAndTextsMakeTheRoundTrip() throws Exception {
        startApi();
        plugInDevice();
        // The reply is eight bytes: the two command bytes echoed, here 0x19 and 0x20, then six
        // zeros; 1000 is the wait allowed for the answer.
        assertArrayEquals(new byte[] {0x19, 0x20, 0, 0, 0, 0, 0, 0}, api.readCustCmd(devId, (byte) 0x19, (byte) 0x20, 1000));
        api.writeUrl(devId, "http://www.vendor.example/OHA/oThermo");
        api.writeData(devId, "oThermo");
        api.writeUuidNew(devId, "US2419A");
        assertEquals("http://www.vendor.example/OHA/oThermo", api.readUrl(devId));
        assertEquals("oThermo", api.readData(devId));
        assertEquals("US2419A", api.readUuid(devId));

        // Setting strength 5 changes the device and also reports a result event carrying the
        // device id, the command str and the parameter 5.
        api.runUrlCmd(devId, 2, "bratalia://str_5");
        assertEquals(5, device.strength);
        assertEquals("result " + devId + " str 5", next());
        api.pollingCheck(true);
        // After a poll, the device's data array holds the strength at index 4.
        assertEquals(5, ((ParamStore) api.getDevList().get(0)).data[4]);

        // With the device silent, the read must fail within its 300 ms wait rather than return.
        device.answering = false;
        try {
            api.readCustCmd(devId, (byte) 0x19, (byte) 0x20, 300);
            fail("a device that does not answer fails the read");
        } catch (Exception expected) {
        }
    }

    @Test
    public void urlCommandsFindTheirDevices() throws Exception {
        startApi();
        plugInDevice();
        // Id -1 lets the command reach any plugged device; the call returns the string true when
        // one took it and false once none is left.
        assertEquals("true", api.runUrlCmd(-1, -1, "bratalia://freq_3"));
        assertEquals(3, device.frequency);
        ConnectionConfig page = new ConnectionConfig();
        // The page names the device only by its model, which is how runUrlCmdForDevice finds it
        // without an id.
        page.groupName = "brataLia:B-0042";
        api.runUrlCmdForDevice(page, "bratalia://width_7", -1);
        assertEquals(7, device.width);
        // Commands with the olaser scheme reach the same device; poweron sets it running.
        api.runUrlCmd(devId, -1, "olaser:poweron");
        assertTrue(device.running);
        try {
            // A wrong id throws, and the device must still be running afterward, so the stop
            // reached no device.
            api.runUrlCmd(devId + 1, -1, "bratalia://stop");
            fail("an unknown device takes no command");
        } catch (Exception expected) {
        }
        assertTrue(device.running);

        device.unplug();
        assertEquals("out " + devId, next());
        assertEquals("false", api.runUrlCmd(-1, -1, "bratalia://stop"));
        try {
            api.readUrl(devId);
            fail("no device, nothing to read");
        } catch (Exception expected) {
        }
    }

    @Test
    public void moduleOnTheDeviceIsReachedOverOLink() throws Exception {
        startApi();
        plugInDevice();
        String subUrl = "http://www.vendor.example/OHA/oUART";
        OLinkModule module = new OLinkModule("&oUART", subUrl);
        module.carrier = device;
        // Module and device are linked both ways before announce, so the announcement travels
        // through the device and replies can reach the module.
        device.module = module;
        module.announce(1);
        // A module's plug-in event lists the carrier's model and two URLs, then the module's own.
        assertEquals("sub in brataLia:B-0042 " + URL + " " + URL + " &oUART " + subUrl + " " + subUrl, next());
        assertEquals(0, api.runOhaApiCmd(devId, "04:00:01"));
        module.lineReceives("T=36.5".getBytes());
        // Text received on the module's line comes back as a run event for oha_api.runAppCmd, with
        // the text prefixed by S.
        assertEquals("run oha_api.runAppCmd ST=36.5", next());
        module.answering = false;
        // Once the module stops answering it is reported gone; the 5 s wait is longer than next
        // allows.
        assertEquals("sub out brataLia:B-0042 " + URL + " " + URL, events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void deviceThatSaysHelloIsListed() throws Exception {
        startApi();
        // A device known only from its hello has no model or URLs, so the event ends in three
        // spaces, yet it is listed with its prefix.
        api.onHelloDevice(9, "0123456789abcdef");
        assertEquals("in 9   ", next());
        assertEquals("0123456789abcdef", ((ParamStore) api.getDevList().get(0)).prefix);
    }

    @Test
    public void deviceRecordsAndPageClicksAreUploaded() throws Exception {
        logToServer();
        startApi();
        plugInDevice();
        // With the last flag true the record is uploaded at once; the header fields are cut from
        // the serial 0123456789abcdef: UCI=0x01 from its first two characters, UD=2345 from the
        // next four and US=6789abcdef from the last ten, with FV the firmware version given to the
        // device.
        api.recordDevInfo(devId, "F_EVEN", "plugged in", true, true, true);
        String info = read(server.awaitUpload("bratalia-data2/device_info/" + day));
        assertTrue(info, info.contains("MN=brataLia:B-0042\nURL=" + URL + "\nFV=1.06\nUCI=0x01\nUD=2345\nUS=6789abcdef\n"));

        // Start then strength 5 give one usage line, 00050102, with the strength as 05; pausing
        // the app starts the usage upload and wakeUsageUpload cuts its wait short.
        api.runUrlCmd(devId, -1, "bratalia://start");
        api.runUrlCmd(devId, -1, "bratalia://str_5");
        api.pauseApp();
        wakeUsageUpload();
        String usage = read(server.awaitUpload("bratalia-data2/UserBehavior/" + day));
        assertTrue(usage, usage.matches(day + "\\d{6}00050102LON10.75LAT59.91Pattern2\n+"));
    }

    @Test
    public void bluetoothDeviceConnectedFromTheListPlugsIn() throws Exception {
        logToServer();
        // Bluetooth must be on and the peripheral hosted and advertising before startApi, so the
        // scan can find it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral.hostService(RuntimeEnvironment.getApplication());
        BlePeripheral ble = new BlePeripheral("00:11:22:33:44:55", "oMassage-1");
        ble.advertise(-60);
        startApi();
        // Resuming and turning polling on bring up the popup whose device list is read below.
        api.resumeApp();
        api.setPollingFlag(true);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.deviceList);
        // Rows appear only once the scan has found the peripheral; clicking the first row's
        // connect icon starts the connection, whose plug-in event gets a longer wait.
        BluetoothControllerTest.await(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.connectIcon).performClick();
        BluetoothControllerTest.await(() -> !events.isEmpty(), 10);

        // The id the plug-in event is expected to carry for this peripheral.
        int bleId = 0x2334455;
        assertEquals("in " + bleId + " brataLia " + ble.url + " " + ble.url, events.poll());
        assertTrue(api.isBluetoothDevice(bleId));
        api.recordDevInfo(bleId, "F_EVEN", "plugged in", true, true, true);
        // A Bluetooth device's info file carries _BT_ in its name, where a USB one carries _OTG_.
        assertTrue(server.awaitUpload("bratalia-data2/device_info/" + day).getName().contains("_BT_"));
    }
}
