/*
 * Drives BluetoothController end to end under Robolectric. Each test scans for the BlePeripheral
 * advertiser and often connects by tapping the popup's row. It then checks what the device
 * received, what the controller reports and what the listeners recorded in events. Work the
 * controller posts to the main looper runs only when a test idles it, so every wait goes through
 * await, which pumps the looper and can move its clock on. Calls the app makes off the main thread
 * go through the single caller executor, and result collects them.
 */
package app.bluetooth.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrlBase;
import com.syvimex.oha_api.bluetooth.DeviceListPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.bratalia.core.AppConstants;
import app.bratalia.core.UsbEventListener;
import app.config.AppPrefs;
import app.config.BluetoothScanListener;
import standin.BlePeripheral;

/**
 * The Bluetooth LE jobs as the app reaches them: through BluetoothController, created on Home the
 * way the device facade creates it, against the stand-in peripheral.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
    Home home;
    BluetoothController controller;
    BlePeripheral device;
    DeviceListPopup popup;
    /**
     * Copy-on-write, so listener calls can add entries while the test thread runs contains and
     * subList over it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One thread stands for the app's callers off the main thread; result keeps pumping the main
     * looper while a call on it is pending.
     */
    final ExecutorService caller = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        home = HomeStarter.start(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral.hostService(home.getApplication());
        // The first device advertises at -60. A test that adds a second at -40 expects that one
        // first in the list.
        device = new BlePeripheral("00:11:22:33:44:55", "oMassage-1");
        device.advertise(-60);
        controller = new BluetoothController(home);
        controller.setScanCallback(new BluetoothScanListener() {
            @Override
            public void onScanStateChanged(boolean isScanning) {
                events.add("scan " + isScanning);
            }

            @Override
            public void onDeviceFound(BluetoothDevice found) {
                events.add("found " + found.getAddress());
            }
        });
        controller.setDeviceListener(new Recorder());
        // resume comes after both listeners are set, so scan and connection events are recorded
        // from the start.
        controller.resume();
    }

    @After
    public void tearDown() {
        // stop2 stops the controller, and shutdownNow interrupts any call still pending on the
        // caller thread, so neither runs into the next test.
        controller.stop2();
        caller.shutdownNow();
    }

    /** Runs the main looper until the condition holds; the clock stands still. */
    static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 0);
    }

    /** Runs the main looper until the condition holds, moving the clock on by the step each time. */
    static void await(Callable<Boolean> condition, long clockStepMs) throws Exception {
        // A 10-second wall-clock deadline fails the test rather than letting it hang.
        // idleMainLooper moves the looper's clock on by the step (0 leaves it) and runs what is
        // due. The short sleep gives the caller and Bluetooth threads time to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(clockStepMs, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Waits for a call made off the main thread, while its timeouts run. */
    static <T> T result(Future<T> call) throws Exception {
        // 10 ms steps let timers the call depends on fall due; get then rethrows any failure of
        // the call as an ExecutionException.
        await(call::isDone, 10);
        return call.get();
    }

    BluetoothMultiCtrlBase.DeviceHolder holder() {
        // Null until the scan has added a device, otherwise the first entry of the API's device
        // list.
        return controller.api.devices.isEmpty() ? null : (BluetoothMultiCtrlBase.DeviceHolder) controller.api.devices.get(0);
    }

    int devId() {
        // Commands and getters take the id the controller gives the device's address, not the
        // address itself.
        return controller.getDeviceIdByAddress(device.address);
    }

    /** The row as the popup's list shows it. */
    View row(int position) {
        // Idling first lets a pending list refresh be drawn. getChildAt counts only the visible
        // rows, hence the offset by the first visible position.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.deviceList);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.deviceName)).getText().toString();
    }

    void scan() throws Exception {
        controller.restartScan(true);
        // restartScan(true) shows the device list popup, which the test then takes as the
        // application's latest popup window.
        popup = (DeviceListPopup) shadowOf(home.getApplication()).getLatestPopupWindow();
        // The wait ends once the advertised device is listed; the extra idle lets the list draw
        // its row.
        await(() -> holder() != null);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the device's row, then waits for what the driver does on its own once the device is
     * connected (reads, the first battery reading) and for the connect loop to let go of it.
     */
    void connect() throws Exception {
        scan();
        // The row's connect icon starts the connection as a user's tap would.
        row(0).findViewById(R.id.connectIcon).performClick();
        await(this::settledConnected);
        // Frames sent while connecting are dropped, so each test's assertions count only the
        // frames it caused; urlCommandsReachTheDevice compares the whole list.
        device.received.clear();
    }

    boolean settledConnected() {
        return holder().statusBytes != null && holder().lastReceived.length() > 0 && controller.api.connectQueue.isEmpty();
    }

    void command(String command) throws Exception {
        // Counting from the size before the call lets the wait end on the first new frame, since
        // the write can land after runUrlCmd returns.
        int before = device.received.size();
        // as the device facade sends a page's command (OhaApi.runOn), off the main thread
        result(caller.submit(() -> controller.runUrlCmd(devId(), command)));
        await(() -> device.received.size() > before);
    }

    /**
     * Records the device listener in events: a connection change as "output" with its value, and
     * onCommand's text after "detached", which the tests see as the device name on disconnect.
     */
    class Recorder implements UsbEventListener {
        public void onBytesReceived(int index, byte[] data) {
            events.add(index + " bytes " + Arrays.toString(data));
        }

        public void onTransfer(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint usbEndpoint, byte[] data) {
        }

        public void onKeyValue(String key, String value) {
        }

        public void onIntString(int n, String value) {
        }

        public void onConnectionChanged(boolean isConnected) {
            events.add("output " + isConnected);
        }

        public void onCommand(int type, String command) {
            events.add("detached " + command);
        }

        public void onError(int errorCode, String errorMessage) {
        }
    }

    @Test
    public void scanKeepsTheAdvertisingDevicesStrongestFirst() throws Exception {
        // A second advertiser at -40 is stronger than the first at -60, so its row comes first.
        new BlePeripheral("00:11:22:33:44:66", "oMassage-2").advertise(-40);
        scan();
        // scan waits only for the first device; this waits for both.
        await(() -> controller.api.devices.size() == 2);
        ShadowLooper.idleMainLooper();
        assertEquals("oMassage-2", rowText(0));
        assertEquals("oMassage-1", rowText(1));
        assertEquals("00:11:22:33:44:55", ((TextView) row(1).findViewById(R.id.deviceAddress)).getText().toString());
        assertTrue(events.contains("found 00:11:22:33:44:66"));
        // An address that never advertised is not found.
        assertNull(controller.api.findDeviceByAddress("00:11:22:33:44:77"));
    }

    @Test
    public void aDeviceUnseenFor12SecondsLeavesTheList() throws Exception {
        scan();
        // Backdates the device's last sighting by 13 seconds. With the clock standing still, only
        // the controller's own check of that time can empty the list.
        holder().lastSeenTime = System.currentTimeMillis() - 13000;
        await(() -> controller.api.devices.isEmpty());
    }

    @Test
    public void tapConnectsAndReadsTheDeviceThenTapDisconnects() throws Exception {
        connect();
        assertTrue(controller.isConnected());
        // The popup is closed once the connection is made.
        assertFalse(popup.isShowing());
        // Model name, UUID, info URL, status bytes and name are the values BlePeripheral answers
        // the connect-time reads with.
        assertEquals("brataLia", holder().modelName);
        assertEquals("0123456789abcdef", controller.getDeviceUuid(devId()));
        assertEquals("http://www.vendor.example/OHA/bratalia", controller.getDeviceInfo(devId()));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, controller.getStatus(devId()));
        assertEquals("oMassage-1", controller.getDeviceName(devId()));
        // The address is remembered as connected; aRememberedDeviceReconnectsWhenScanned saves
        // that same state itself.
        assertEquals(AppPrefs.bluetoothConnectValue, AppPrefs.getBluetoothState(device.address));

        // Reopening the list and tapping the connected row disconnects. The listener then gets the
        // detached event, and the remembered state no longer reads as connected.
        controller.restartScan(true);
        row(0).findViewById(R.id.connectIcon).performClick();
        await(() -> !holder().connected);
        assertFalse(device.isConnected());
        assertTrue(events.contains("detached oMassage-1"));
        assertFalse(AppPrefs.getBluetoothState(device.address).equals(AppPrefs.bluetoothConnectValue));
    }

    @Test
    public void aRememberedDeviceReconnectsWhenScanned() throws Exception {
        // The device is marked as remembered before any scan, and no tap follows.
        AppPrefs.saveBluetoothState(device.address, true);
        scan();
        // Moving the clock 500 ms on lets work the scan has delayed by up to that long run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        await(this::settledConnected);
    }

    @Test
    public void aDeviceThatDoesNotAnswerGetsTheRetryDialog() throws Exception {
        // With the device powered off, the connect gets no answer.
        device.powered = false;
        scan();
        row(0).findViewById(R.id.connectIcon).performClick();
        // Clock steps of 200 ms let the connect attempt time out and the dialog appear.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.ble_retry_message), shadowOf(dialog).getMessage().toString());
        // The device is powered back on before the negative button is pressed, and the settled
        // connection that follows shows that this button retries.
        device.powered = true;
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(this::settledConnected);
    }

    @Test
    public void popupCheckBoxCloseAndRefresh() throws Exception {
        scan();
        View content = popup.getContentView();
        // The check box flips the float-button preference and reports the new value as the scan
        // state, so the test holds from either starting value.
        boolean shown = AppPrefs.showBleFloatButton;
        content.findViewById(R.id.selectAllCheck).performClick();
        assertEquals(!shown, AppPrefs.showBleFloatButton);
        assertTrue(events.contains("scan " + !shown));
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Sound is off only for the close tap and is restored in finally, so later tests keep the
        // default even if the tap throws.
        AppConstants.isSoundEnabled = false;
        try {
            content.findViewById(R.id.closeButton).performClick();
        } finally {
            AppConstants.isSoundEnabled = true;
        }
        assertFalse(popup.isShowing());
        // Closing stops every active scan; refresh then starts exactly one.
        assertTrue(scanner.getActiveScans().isEmpty());
        content.findViewById(R.id.refreshButton).performClick();
        assertEquals(1, scanner.getActiveScans().size());
    }

    @Test
    public void theReadTestWritesToTheLogPane() throws Exception {
        // readUrlTest is private, so reflection turns it on for this controller's API.
        java.lang.reflect.Field readUrlTest = BluetoothMultiCtrlBase.class.getDeclaredField("readUrlTest");
        readUrlTest.setAccessible(true);
        readUrlTest.set(controller.api, true);
        scan();
        row(0).findViewById(R.id.connectIcon).performClick();
        TextView log = (TextView) popup.getContentView().findViewById(R.id.logEdit);
        // 10 ms steps let the connect go on while the test waits for the log line.
        await(() -> log.getText().toString().startsWith("Bluetooth :ReadURL_Test"), 10);
        // The connect is allowed to finish before the pane's visibility is checked.
        await(() -> controller.api.connectQueue.isEmpty());
        assertEquals(View.VISIBLE, log.getVisibility());
    }

    @Test
    public void editModeRowControlsDriveTheDevice() throws Exception {
        connect();
        controller.restartScan(true);
        // editMode is private and is set by reflection before the row is fetched, so the row is
        // drawn in edit mode.
        java.lang.reflect.Field editMode = DeviceListPopup.class.getDeclaredField("editMode");
        editMode.setAccessible(true);
        editMode.set(popup, true);
        View row = row(0);
        row.findViewById(R.id.expandIcon).performClick();
        row.findViewById(R.id.strengthUp).performClick();
        row.findViewById(R.id.frequencyUp).performClick();
        row.findViewById(R.id.widthUp).performClick();
        // The three taps' writes go out from several threads, in any order: each must arrive.
        await(() -> device.received.containsAll(Arrays.asList("190E0101", "190E0201", "190E0301")));
        // The row is fetched again because the list may have redrawn its views after the taps.
        row = row(0);
        // 30% is strengthTable's step-1 value, 25 + 5 * 1.
        assertEquals("30%", ((TextView) row.findViewById(R.id.strengthText)).getText().toString());
        row.findViewById(R.id.ledToggle).performClick();
        await(() -> device.received.contains("190E0801"));
        row.findViewById(R.id.runButton).performClick();
        // The run button sends 19050100, the same frame the start command sends in
        // urlCommandsReachTheDevice.
        await(() -> device.received.contains("19050100"));
        assertTrue(holder().running);
    }

    @Test
    public void urlCommandsReachTheDevice() throws Exception {
        connect();
        // Each command waits for its frame before the next is sent, so the five frames arrive in
        // call order.
        command("str_5");
        command("freq_3");
        command("opmode_1");
        command("start");
        command("stop");
        assertEquals(Arrays.asList("190E0105", "190E0203", "190E0501", "19050100", "190502"), device.received);
        // start and stop are the only connection changes since connect, so they are the last two
        // events.
        assertEquals(Arrays.asList("output true", "output false"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void writeCommandGoesOutInPacketsAndCountsOnlyWhenEchoed() throws Exception {
        connect();
        // Twenty bytes go out as a 16-byte packet, then the remaining 4 bytes followed by a zero
        // byte, as the expected hex shows.
        byte[] data = "0123456789abcdefghij".getBytes();
        // The 20 bytes give 0; the 8-byte frame below gives -1.
        assertEquals(0, (int) result(caller.submit(() -> controller.writeCommand(devId(), data))));
        assertEquals(Arrays.asList("30313233343536373839616263646566", "6768696A00"), device.received);
        byte[] readUrl = {1, 3, 0, 0, 0, 0, 0, 0};
        assertEquals(-1, (int) result(caller.submit(() -> controller.writeCommand(devId(), readUrl))));
    }

    @Test
    public void writeBytesReturnsTheDevicesReply() throws Exception {
        connect();
        byte[] readUrl = {1, 3, 0, 0, 0, 0, 0, 0};
        byte[] reply = result(caller.submit(() -> controller.writeBytes(devId(), readUrl)));
        // The reply is the info URL as bytes, with its trailing zero kept.
        assertEquals("http://www.vendor.example/OHA/bratalia\0", new String(reply));
    }

    @Test
    public void interruptFramesReachTheDeviceListener() throws Exception {
        connect();
        // Of the two frames the device pushes, only the three-byte one reaches the listener, under
        // the device's id.
        device.interrupt(new byte[]{9});
        device.interrupt(new byte[]{1, 2, 3});
        await(() -> events.contains(devId() + " bytes [1, 2, 3]"));
        assertFalse(events.contains(devId() + " bytes [9]"));
    }

    @Test
    public void eventsFromTheDevice() throws Exception {
        List<String> run = new ArrayList<>();
        // The sink receives the commands the controller runs for device events.
        controller.setCommandSink((cmd, args) -> run.add(cmd + " " + args[0]));
        connect();
        device.event("DEV:BTN1");
        await(() -> !run.isEmpty());
        // DEV:BTN1 arrives as runAppCmd, with the event text prefixed by S as its argument.
        assertEquals("oha_api.runAppCmd SDEV:BTN1", run.get(0));

        // A run is started so that DEV:TIMEOUT has one to end.
        command("start");
        device.event("DEV:TIMEOUT");
        await(() -> !holder().running);
        // One more idle lets the activity start that the timeout posts take place.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        // Home is started again with IsCallByService set.
        assertTrue(intent.getBooleanExtra("IsCallByService", false));

        // DEV:PBOff ends the connection.
        device.event("DEV:PBOff");
        await(() -> !holder().connected);
    }

    @Test
    public void aButtonFrameStaysOutOfTheNextConnectsReadings() throws Exception {
        List<String> run = new ArrayList<>();
        controller.setCommandSink((cmd, args) -> run.add(cmd + " " + args[0]));
        connect();
        // A button frame comes in, then the device is disconnected and connected again; the UUID
        // read on the second connect must still come out right.
        device.event("DEV:BTN1");
        await(() -> !run.isEmpty());
        controller.restartScan(true);
        row(0).findViewById(R.id.connectIcon).performClick();
        await(() -> !device.isConnected() && !holder().connected);
        scan();
        row(0).findViewById(R.id.connectIcon).performClick();
        // The wait ends once the connect has sent 1920000000000000 and its queue is empty, so the
        // readings are done.
        await(() -> device.received.contains("1920000000000000") && controller.api.connectQueue.isEmpty());
        assertEquals("0123456789abcdef", controller.getDeviceUuid(devId()));
    }

    @Test
    public void batteryIsShownInPercentOrVolts() throws Exception {
        connect();
        controller.restartScan(true);
        // After connect, the row shows the battery as a percent after the name.
        assertEquals("oMassage-1 , 85%", rowText(0));
        // With a battery value of 41000, the row shows 4.1V once a 190C frame has been sent to the
        // device.
        device.battery = 41000;
        controller.api.sendCommand(holder().device, "190C");
        await(() -> rowText(0).equals("oMassage-1 , 4.1V"));
    }
}
