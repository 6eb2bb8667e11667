/*
 * Runs Home end to end with a BrataliaUsbDevice plugged in before every test. The setup points the
 * app at VendorServer, enables USB host and Bluetooth, serves the plug-in service and waits until
 * the device's FragmentOhaWebCtrl is the current page. Tests drive the page's WebViews by hand
 * through load(), call the JsBridge as a page's script would, and read the scripts the app ran
 * from the Scripts shadow. The looper helpers poll until a condition holds or time runs out.
 * takeNewerUi chains two replugs to move a page from UI 1.0 to 1.1 for the version tests.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.config.AppPrefs;

import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.JsBridge;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.UrlCache;
import com.syvimex.stubs.VendorServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.BlePeripheral;
import standin.BrataliaUsbDevice;
import standin.OLinkModule;
import standin.ShadowHidConnection;
import standin.ShadowHidRequest;
import uart.UartPollingRunnable;

/**
 * A device plugged in on the USB stand-in: HomeManager hears it from OhaCtrl and OhaApi, the page
 * comes from the vendor's server stand-in and Home shows it as a tab; the plug-in service runs in
 * the foreground while the device is there. Bluetooth is on and its service hosted, as the start
 * has them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidConnection.class, ShadowHidRequest.class, HomeDevicesTest.Scripts.class})
public class HomeDevicesTest {

    /** Keeps each script the app runs in a WebView (Robolectric keeps only the last one). */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Copy-on-write because scripts are added from whichever thread evaluates them while the
         * test thread iterates with contains and streams. It is static so tests read it without
         * the shadow instance, and tests clear it before waiting for their own scripts.
         */
        static final List<String> ran = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating so ShadowWebView still keeps the last script for
            // getLastEvaluatedJavascript.
            ran.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    Home home;
    ProViewPluginService service;
    BrataliaUsbDevice device;
    String url;

    /** Services started meanwhile, the download service's runs aside. */
    final List<Intent> started = new ArrayList<>();

    // Fails the test with "timed out" when HomeStarter.runUntil gives up; the plug-in test reads
    // the first service start it collected into started.
    void runUntil(BooleanSupplier done) throws Exception {
        assertTrue("timed out", HomeStarter.runUntil(done, started));
    }

    /** Runs the main looper with the clock moving on (the Bluetooth driver's timers), at most ms. */
    static boolean runWithClock(BooleanSupplier done, long ms) throws Exception {
        // Each round advances 10 ms of looper time and sleeps 5 ms of real time so background
        // threads can progress. It stops once done holds or ms of wall-clock time pass (20000
        // allows about 20 s), and returns done's last value for the caller to assert.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    // Matches the page by softUrl against url rather than by tab position, and returns null when
    // no such page exists; tests wait on that to see a page removed.
    FragmentOhaWebCtrl devicePage() {
        for (Object page : home.fragmentList) {
            if (page instanceof FragmentOhaWebCtrl && url.equals(((FragmentOhaWebCtrl) page).softUrl)) {
                return (FragmentOhaWebCtrl) page;
            }
        }
        return null;
    }

    /** The WebView of the device's page (the page, or its controller page over it). */
    WebView view(int id) {
        // Callers must first wait for devicePage() to exist with its view created, or this
        // dereferences null.
        return (WebView) devicePage().getView().findViewById(id);
    }

    /**
     * The WebView loads what it was asked for: it fetches it through its client (off the main
     * thread, as WebView does) and finishes. The text it got.
     */
    String load(WebView view) throws Exception {
        // Waits until the app has asked the WebView to load something.
        runUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
        String loaded = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // While the fetch is pending, runUntil keeps the main looper turning, so work the fetch
        // posts there can run; fetch.get() below then returns at once.
        FutureTask<WebResourceResponse> fetch = new FutureTask<>(() -> client.shouldInterceptRequest(view, loaded));
        new Thread(fetch).start();
        runUntil(fetch::isDone);
        // The callbacks run in WebView's order: page started, progress 100, page finished. The 600
        // ms idle lets timed work posted by them run.
        client.onPageStarted(view, loaded, null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        client.onPageFinished(view, loaded);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The body is read from the intercepted response, so a page from the cache and one from
        // the server are read the same way.
        return UrlCache.readStream(fetch.get().getData());
    }

    @Before
    public void plugIn() throws Exception {
        // The server, the USB host feature, Bluetooth and the service are all set up before
        // startAndPlugIn, so Home starts with them in place.
        VendorServer.get().pointAppHere();
        // The device's page address on the server; devicePage() finds the page by it.
        url = NetworkManager.getApiUrl() + "/DemoTens/default.html";
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral.hostService(app);
        // Tests deliver start commands to this service instance themselves.
        service = HomeStarter.servePluginService();
        startAndPlugIn();
    }

    void startAndPlugIn() throws Exception {
        home = HomeStarter.start(true);
        plugInNewDevice();
        // Waits until the device's page exists and is the one Home shows.
        runUntil(() -> devicePage() != null && home.findCurrentWebFragment() == devicePage());
    }

    void plugInNewDevice() {
        // Each call builds a new device object with the same model and ids; its url field is the
        // page it announces.
        device = new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef");
        device.url = url;
        device.plugIn(true);
    }

    @After
    public void destroy() {
        // Home.wakeLock is static, so it is cleared for the next test's Home.
        home.finish();
        Home.wakeLock = null;
    }

    @Test
    public void aPluggedDeviceBringsUpItsPageWhileThePluginServiceRunsInTheForeground() throws Exception {
        FragmentOhaWebCtrl page = devicePage();
        // The page id is the one HomeManager holds for this model and URL pair.
        assertEquals(home.homeManager.findOhaId("brataLia:B-0042", url, url), page.pageId);
        assertTrue(DataMainList.hasBrataLiaPage);
        assertEquals(device.usbDevice.getDeviceId(), home.getPlugInDevId());
        assertTrue(Home.wakeLock.isHeld());

        // Robolectric only records started services, so the first recorded start, the plug-in
        // service, is delivered by hand before its foreground notification is checked.
        assertEquals(ProViewPluginService.class.getName(), started.get(0).getComponent().getClassName());
        service.onStartCommand(started.get(0), 0, 1);
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void thePageAndItsControllerLoadFromTheServerIntoTheCacheAndShowFromItOnTheNextStart() throws Exception {
        // the brataLia devices' controller page over the device's page, both from the server
        assertTrue(load(view(R.id.mwebView)).contains("brataLia controller"));
        // mwebView holds the model's controller page from the server and mwebView_ctrl holds the
        // device's own page.
        assertEquals(NetworkManager.getApiUrl() + "/brataLia/default.html", shadowOf(view(R.id.mwebView)).getLastLoadedUrl());
        assertTrue(load(view(R.id.mwebView_ctrl)).contains("Demo TENS"));
        assertEquals(url, shadowOf(view(R.id.mwebView_ctrl)).getLastLoadedUrl());
        // Cached copies sit under OhaPage_<pageId>/Cur/Cache/<server host>/ and follow the
        // server's path after the host; for example, the device page ends in
        // OHA_API/DemoTens/default.html.
        File server = new File(app.getFilesDir(), "OhaPage_" + devicePage().pageId + "/Cur/Cache/" + VendorServer.get().host + "/OHA/OHA_API");
        assertTrue(new File(server, "brataLia/default.html").exists());
        File cached = new File(server, "DemoTens/default.html");
        assertTrue(cached.exists());

        // the next start, without a network and the server: both pages are what the cache holds
        Files.write(cached.toPath(), "<html>from the cache</html>".getBytes());
        device.unplug();
        // Home is destroyed, the network removed and the server stopped, so any page that still
        // loads must come from the cache.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        VendorServer.stop();
        startAndPlugIn();
        assertTrue(load(view(R.id.mwebView)).contains("brataLia controller"));
        assertEquals(View.VISIBLE, view(R.id.mwebView).getVisibility());
        // readStream ends each line with a newline, hence the one after the cached text.
        assertEquals("<html>from the cache</html>\n", load(view(R.id.mwebView_ctrl)));
        JsBridge controller = pageBridge();
        // The command is sent off the main thread through offMain, as a page's call arrives. It
        // answers "true", and the device's strength then changes.
        assertEquals("true", HomeStarter.offMain(home, () -> controller.CMD("bratalia://str_4")));
        runUntil(() -> device.strength == 4);
    }

    @Test
    public void unpluggingTheDeviceReleasesItsRunAndTheService() throws Exception {
        device.unplug();
        // Release is complete once both the page flag and HomeManager's device id are reset.
        runUntil(() -> !DataMainList.hasBrataLiaPage && home.homeManager.brataliaDeviceId == -1);
        assertFalse(Home.wakeLock.isHeld());
        assertEquals(-1, home.getPlugInDevId());
        assertEquals(ProViewPluginService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Unplugging leaves the tab in place.
        assertNotNull("the page stays", devicePage());
    }

    @Test
    public void aRunOnTheControllerTabOfADeviceWithItsOwnPageEndsThereAtItsTime() throws Exception {
        // a brataLia Pro holding the page's URL: its controller tab beside its page, the timer at 1 min
        device.unplug();
        runUntil(() -> home.getPlugInDevId() == -1);
        // The first device was unplugged so the Pro model can take its place; the timer is set to
        // one minute with the end message on.
        OhaSettings.setMinute(1);
        AppPrefs.setShowEndMessage(true);
        device = new BrataliaUsbDevice("brataLiaPro", "1.06", "0123456789abcdef");
        device.url = url;
        device.plugIn(true);
        // Waits for the Pro controller fragment to be in the pager with its view created and for
        // the device page to exist.
        runUntil(() -> home.fragmentList.contains(home.homeManager.homeFragment) && home.homeManager.homeFragment.getView() != null
                && devicePage() != null);
        fraHome_Pro controller = home.homeManager.homeFragment;
        int tab = home.fragmentList.indexOf(controller);
        home.pager.setCurrentItem(tab);
        // One second of looper time lets the pager switch settle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The start button begins the one-minute run. After 59 s of looper time the device is
        // still running on the same tab, and the next second ends it with the countdown toast.
        controller.getView().findViewById(R.id.pro_main_button).performClick();
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS); // the page-status check runs every 10 s meanwhile
        assertTrue(device.running);
        assertEquals(tab, home.currentIndex);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(HomeManager.runState.running);
        assertEquals(home.getString(R.string.pro_countdown_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(tab, home.currentIndex);
        // The date range covers any record; the single run is stored with a usage period of 60,
        // the one-minute timer's length.
        android.database.Cursor run = home.homeManager.tabManager.queryUserBehaviorByDate("2000-01-01", "9999-12-31");
        assertTrue(run.moveToFirst());
        assertEquals(60, run.getInt(run.getColumnIndex(UserBehaviorDb.COLUMN_USAGE_PERIOD)));
    }

    /** The device button's manager: its page loads and the WebView finishes it, as the page asks for its map. */
    JsBridge openManager() throws Exception {
        // The button opens the manager panel, and 2100 ms of looper time passes before waiting for
        // its asset page URL.
        home.deviceFloatButton.performClick();
        WebView page = (WebView) HomeStarter.devManagerPanel(home).findViewById(R.id.dm_webview);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        runUntil(() -> "file:///android_asset/html/DeviceManager/index.html".equals(shadowOf(page).getLastLoadedUrl()));
        // As in load(), progress and page-finished are called by hand, since Robolectric's WebView
        // loads nothing itself.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("OhaJsInterface");
        // The map request the manager page makes once loaded; the bridge is returned for further
        // manager commands.
        bridge.CMD("ohadm://getMapdata");
        return bridge;
    }

    /** Runs the main looper with its clock moving on: the Bluetooth driver's steps are timed. */
    static void runTimed(BooleanSupplier done) throws Exception {
        // Allows 20 s of real time and advances 50 ms of looper time per round; unlike
        // runWithClock, it fails the test itself.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** The Bluetooth scan's list, its device's connect icon tapped (a second tap disconnects). */
    void tapBleDevice(JsBridge manager) throws Exception {
        // infoBLE opens the scan list as a popup window, whose rows fill in as the looper runs.
        manager.CMD("ohadm://infoBLE");
        HomeStarter.idle();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.deviceList);
        runTimed(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.connectIcon).performClick();
    }

    @Test
    public void theDeviceManagersPageShowsEachDeviceWhilePlugged() throws Exception {
        // Cleared so that only scripts from this test's manager count.
        Scripts.ran.clear();
        JsBridge manager = openManager();
        runTimed(() -> Scripts.ran.contains("updateOTG(\"OK\")"));
        device.unplug();
        // After unplug the manager page gets plugOut and an OTG state of "NC".
        runTimed(() -> Scripts.ran.contains("plugOut()") && Scripts.ran.contains("updateOTG(\"NC\")"));

        // Bluetooth is enabled and its service hosted again before the peripheral advertises; its
        // url is the device page's, so connecting it brings up the same page.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral.hostService(app);
        BlePeripheral ble = new BlePeripheral("00:11:22:33:44:55", "oMassage-1");
        ble.url = url;
        ble.advertise(-60);
        Scripts.ran.clear();
        tapBleDevice(manager);
        // the device's page is the list's first
        runTimed(() -> Scripts.ran.contains("updateBLE(\"OK\")") && Scripts.ran.contains("plugIn(0, \"" + ble.uuid + "\")"));
        // The second tap disconnects, and the manager gets plugOut and a BLE state of "NC".
        tapBleDevice(manager);
        runTimed(() -> Scripts.ran.contains("plugOut()") && Scripts.ran.contains("updateBLE(\"NC\")"));
    }

    @Test
    public void aModuleBehindTheDeviceAndTheTextOnItsLineReachItsPage() throws Exception {
        FragmentOhaWebCtrl page = devicePage();
        WebView controller = (WebView) page.getView().findViewById(R.id.mwebView);
        WebView pageView = (WebView) page.getView().findViewById(R.id.mwebView_ctrl);
        // Both views are loaded first, so the pages are in place before the module announces
        // itself.
        load(controller);
        load(pageView);
        String subUrl = NetworkManager.getApiUrl() + "/DemoTens/sub.html";
        OLinkModule module = new OLinkModule("&oUART", subUrl);
        module.carrier = device;
        device.module = module;
        // Once announced on the device, the page view gets OHA_SubDevPlugIn with the module's name
        // and its sub page URL.
        module.announce(1);
        runUntil(() -> ("OHA_SubDevPlugIn(\"&oUART\", \"" + subUrl + "\")").equals(shadowOf(pageView).getLastEvaluatedJavascript()));
        // Text arriving on the module's line reaches the controller's script through runAppCmd.
        module.lineReceives("T=36.5".getBytes());
        runUntil(() -> "oha_api.runAppCmd(\"T=36.5\")".equals(shadowOf(controller).getLastEvaluatedJavascript()));
        // the module is pulled out: the page goes back to its device's own
        assertFalse(page.isLoading);
        // When the module stops answering, isLoading turning true shows the reload has started.
        module.answering = false;
        runUntil(() -> page.isLoading);
    }

    /** The threads that poll a module's UART line. */
    static List<Thread> uartPolling() {
        // A thread is counted when UartPollingRunnable appears anywhere in its current stack.
        List<Thread> polling = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(UartPollingRunnable.class.getName()))) {
                polling.add(thread);
            }
        });
        return polling;
    }

    @Test
    public void unpluggingTheDeviceWithItsModuleInStopsTheModulesUartPolling() throws Exception {
        List<Thread> before = uartPolling();
        OLinkModule module = new OLinkModule("&oUART", NetworkManager.getApiUrl() + "/DemoTens/sub.html");
        module.carrier = device;
        device.module = module;
        module.announce(1);
        // Other threads may already be polling, so the test waits for one that was not in the
        // earlier snapshot and keeps only the new ones.
        runUntil(() -> !before.containsAll(uartPolling()));
        List<Thread> polling = uartPolling();
        polling.removeAll(before);
        device.unplug();
        // Only the threads started for this module must have ended after unplug.
        runUntil(() -> polling.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void aProgramTheDeviceEndsOnItsOwnReachesThePageAndEndsTheRun() throws Exception {
        WebView controller = view(R.id.mwebView);
        // the page starts its program and locks its run, from the phone's bridge thread
        JsBridge page = pageBridge();
        // Both bridge calls run on a plain thread, as a page's calls arrive; the lock names the
        // current plug-in device id. The wait needs both calls returned and the run state on.
        FutureTask<String> start = new FutureTask<>(() -> page.CMD("bratalia://start") + page.CMD("oha://lock_" + home.getPlugInDevId()));
        new Thread(start).start();
        runUntil(() -> start.isDone() && HomeManager.runState.running);
        // The device ends its program itself; the controller receives DEV:TIMEOUT and the run
        // state turns off.
        device.endProgram(false);
        runUntil(() -> "oha_api.runAppCmd(\"DEV:TIMEOUT\")".equals(shadowOf(controller).getLastEvaluatedJavascript())
                && !HomeManager.runState.running);
    }

    @Test
    public void aBluetoothDeviceConnectsFromTheManagerAndItsPowerButtonTakesItAway() throws Exception {
        BlePeripheral ble = new BlePeripheral("00:11:22:33:44:55", "oMassage-1");
        ble.url = url;
        ble.advertise(-60);
        home.deviceFloatButton.performClick();
        // The manager's bridge is called directly, without loading its page first.
        WebView manager = (WebView) home.devManagerPanel.findViewById(R.id.dm_webview);
        ((JsBridge) shadowOf(manager).getJavascriptInterface("OhaJsInterface")).CMD("ohadm://infoBLE");
        runUntil(() -> shadowOf(app).getLatestPopupWindow() != null);
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.deviceList);
        assertTrue(runWithClock(() -> list.getChildCount() > 0, 20000));
        list.getChildAt(0).findViewById(R.id.connectIcon).performClick();
        // Waits until the device Home treats as plugged in is a Bluetooth one.
        assertTrue(runWithClock(() -> home.isBluetooth(home.getPlugInDevId()), 20000));
        // a command its code refuses answers as a USB device's does; a good one reaches the device
        String toBle = "?devId=" + home.getPlugInDevId();
        assertEquals("Fail", pageBridge().CMD("bratalia://str_77" + toBle));
        assertEquals("true", pageBridge().CMD("bratalia://str_3" + toBle));
        assertTrue(runWithClock(() -> ble.received.contains("190E0103"), 20000));
        // With a condition that never holds, this is just 1.5 s of waiting with the clock moving;
        // the false result is ignored.
        runWithClock(() -> false, 1500); // a moment later the user switches it off

        // A power-off event from the peripheral disconnects it and clears the plugged device id.
        ble.event("DEV:PBOff");
        assertTrue(runWithClock(() -> home.getPlugInDevId() == -1, 20000));
        assertFalse(ble.isConnected());
    }

    @Test
    public void theDeviceListsAddIconLoadsAPageUrlForThePluggedDevice() throws Exception {
        // The device's tab is removed through its index in deviceInfoList, found from the page id.
        home.removePageByListIndex(home.homeManager.deviceInfoList.indexOf(home.homeManager.getDeviceInfoByOhaId(devicePage().pageId)), true);
        runUntil(() -> devicePage() == null);
        AppConfig.useDevManagerMap = false;
        try {
            home.deviceFloatButton.performClick();
            HomeStarter.idle();
            // With the device's URL typed in, confirming the add dialog opens that page again for
            // the plugged device, tied to its model name.
            home.findViewById(R.id.add_icon).performClick();
            View input = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
            ((EditText) input.findViewById(R.id.dialog_input)).setText(url);
            input.findViewById(R.id.btn_positive).performClick();
            runUntil(() -> devicePage() != null);
            assertEquals("brataLia:B-0042", home.homeManager.deviceManager.getModelName(devicePage().pageId));
        } finally {
            AppConfig.useDevManagerMap = true;
        }
    }

    @Test
    public void thePluginServiceBringsHomeBackWhileTheScreenIsOff() throws Exception {
        // The auto-return setting is on only for this test; finally turns it off again.
        OhaSettings.setAutoGo2Foreground(true);
        try {
            // With the screen off and an empty process list, one second of looper time lets the
            // service start Home with that boolean extra set.
            shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIsInteractive(false);
            shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
            shadowOf(app).clearNextStartedActivities();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(Home.class.getName(), back.getComponent().getClassName());
            assertTrue(back.getBooleanExtra("bIsPowerOnNeedMoveTaskToBack", false));
        } finally {
            OhaSettings.setAutoGo2Foreground(false);
        }
    }

    /** The page's own bridge (its controller's), as the page's script calls it. */
    JsBridge pageBridge() {
        return (JsBridge) shadowOf(view(R.id.mwebView)).getJavascriptInterface("OhaJsInterface");
    }

    @Test
    public void theVersionCommandsAnswerForThePageThatSentThem() throws Exception {
        // Before any newer UI the UI list is empty, and setCurVer's answer names the default UI at
        // version 1.0.
        assertEquals("", pageBridge().CMD("oha://getUiList"));
        assertEquals("OK", pageBridge().CMD("oha://setUiLock_current:true"));
        assertEquals("default:1.0:Y", pageBridge().CMD("oha://setCurVer"));
    }

    void replug() throws Exception {
        // Waits for the plug-in id to clear before plugging in a fresh device object.
        device.unplug();
        runUntil(() -> home.getPlugInDevId() == -1);
        plugInNewDevice();
    }

    /** The background loader's hidden WebView: it fetches a newer UI of a page into the page's New. */
    WebView backgroundView() throws Exception {
        // Reads private fields by reflection: the device manager's ohaLoadPageBg, then that
        // loader's webView; renaming either field breaks this helper.
        Field loader = OhaCtrl.class.getDeclaredField("ohaLoadPageBg");
        loader.setAccessible(true);
        Field view = BackgroundPageLoader.class.getDeclaredField("webView");
        view.setAccessible(true);
        return (WebView) view.get(loader.get(home.homeManager.deviceManager));
    }

    static String version(File ui) throws Exception {
        // The Version field of the JSON in a UI folder's _dateInfo file.
        return new JSONObject(new String(Files.readAllBytes(new File(ui, "_dateInfo").toPath()))).getString("Version");
    }

    /**
     * The vendor publishes a newer UI for the brataLia devices' pages (their model's config, which a
     * page with its controller on is checked against): the check after a plug-in fetches it as the
     * page's New UI and tells the page; the next plug-in takes it. The page's folder.
     */
    File takeNewerUi() throws Exception {
        int pageId = devicePage().pageId;
        File dir = new File(app.getFilesDir(), "OhaPage_" + pageId);
        // The newer config is written into the server's files under basedir (the working directory
        // when it is unset) and deleted in finally, so no other test sees a newer UI.
        File config = new File(System.getProperty("basedir", "."), "stubs/test/vendor-server/OHA/OHA_API/brataLia/config.js");
        Files.write(config.toPath(), ("{\"Model\": \"brataLia\", \"PageName\": \"brataLia\", \"Title\": {\"default\": \"brataLia\"},"
                + " \"Subtitle\": {\"default\": \"Newer page\"}, \"Version\": \"1.1\"}").getBytes());
        try {
            load(view(R.id.mwebView));
            // Cleared before the replug so the OHA_DevReady wait only sees this plug-in's scripts.
            Scripts.ran.clear();
            replug();
            // the plug-in has looked for a New UI (none yet) and told the page the device is ready
            runUntil(() -> Scripts.ran.stream().anyMatch(s -> s.startsWith("OHA_DevReady") && s.contains("\"USB\"")));
            // the hidden WebView opens the page, which it fetches through its client
            WebView bg = backgroundView();
            runUntil(() -> shadowOf(bg).getLastLoadedUrl() != null);
            WebViewClient client = shadowOf(bg).getWebViewClient();
            // The hidden view is driven as in load(), except that page started comes before the
            // fetch.
            client.onPageStarted(bg, url, null);
            FutureTask<WebResourceResponse> fetch = new FutureTask<>(() -> client.shouldInterceptRequest(bg, url));
            new Thread(fetch).start();
            runUntil(fetch::isDone);
            client.onPageFinished(bg, url);
            // Both the New UI's _dateInfo and the update alert for version 1.1 must appear.
            runUntil(() -> new File(dir, "New/_dateInfo").exists() && Scripts.ran.contains("OHA_UpdateAlert(true, \"1.1\")"));
        } finally {
            config.delete();
        }
        // The page stays at 1.0 until the next plug-in takes the New UI.
        assertEquals("1.0", home.homeManager.deviceManager.getPageVersion(pageId));
        replug();
        runUntil(() -> "1.1".equals(home.homeManager.deviceManager.getPageVersion(pageId)));
        return dir;
    }

    @Test
    public void aNewerUiOnTheServerIsOfferedAndTakenOnTheNextPlugIn() throws Exception {
        File dir = takeNewerUi();
        // Cur now holds UI 1.1 with a fresh cache of the device page.
        assertEquals("1.1", version(new File(dir, "Cur")));
        assertTrue(new File(dir, "Cur/Cache/" + VendorServer.get().host + "/OHA/OHA_API/DemoTens/default.html").exists());
        // the background loader read the page's bundled config
        assertTrue(new File(dir, "Cur/Cache/android_asset/ohaApi/brataLia/config.js").exists());
        // the UI it replaced is kept
        assertEquals("default:1.0:N", pageBridge().CMD("oha://getUiList"));
    }

    @Test
    public void theManagersUndoAndRedoSwitchBetweenTheKeptVersions() throws Exception {
        File dir = takeNewerUi();
        int index = home.homeManager.deviceInfoList.indexOf(home.homeManager.getDeviceInfoByOhaId(devicePage().pageId));
        JsBridge manager = openManager();
        // prevVer and nextVer take the page's index in deviceInfoList; each answers "OK" and
        // switches both Cur and the page's recorded version.
        assertEquals("OK", HomeStarter.offMain(home, () -> manager.CMD("ohadm://prevVer_" + index)));
        assertEquals("1.0", version(new File(dir, "Cur")));
        assertEquals("1.0", home.homeManager.deviceManager.getPageVersion(devicePage().pageId));
        assertEquals("OK", HomeStarter.offMain(home, () -> manager.CMD("ohadm://nextVer_" + index)));
        assertEquals("1.1", version(new File(dir, "Cur")));
        assertEquals("OK", HomeStarter.offMain(home, () -> manager.CMD("ohadm://prevVer_" + index)));
        assertEquals("1.0", version(new File(dir, "Cur")));
        // nothing left to step back to, though an older UI is kept (backToPrev keeps one step)
        File older = new File(dir, "Prev_old");
        // A Prev_old folder with version 0.9 is written by hand, yet prevVer still does not step
        // back; the toast names the page's title followed by the not-selected message.
        older.mkdirs();
        Files.write(new File(older, "_dateInfo").toPath(), "{\"Version\": \"0.9\", \"Date\": \"old\", \"Lock\": false}".getBytes());
        HomeStarter.offMain(home, () -> manager.CMD("ohadm://prevVer_" + index));
        // the steps' own toasts come from their worker threads and may show after this one
        assertTrue(ShadowToast.showedToast("\"" + home.homeManager.deviceInfoList.get(index).title + "\" "
                + app.getString(R.string.home_info_software_not_selected_prev)));
        assertEquals("1.0", version(new File(dir, "Cur")));
    }

    @Test
    public void anAdminCommandInTheSearchBoxWritesItsUrlAndModelToADeviceOfItsModel() throws Exception {
        home.userManualFragment.showExtraText(url); // the manual's browser, as a notice's "more" opens it
        SearchView search = (SearchView) home.findViewById(R.id.search_view);
        // A model name unlike the device's is refused with the model-mismatch dialog; a matching
        // one writes the new URL to the device and ends with the success toast.
        search.setQuery("@adm:demo", true);
        runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && app.getString(R.string.Config_ModelMisMatch).equals(shadowOf((AlertDialog) d).getMessage())));

        search.setQuery("@adm:bratalia", true);
        runUntil(() -> "http://www.vendor.example/OHA/OHA_API/brataLia".equals(device.url));
        runUntil(() -> app.getString(R.string.msg_update_burn_ok_reboot).equals(ShadowToast.getTextOfLatestToast()));
    }
}
