package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.UrlCache;
import com.syvimex.stubs.VendorServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.BrataliaUsbDevice;
import standin.ShadowHidConnection;
import standin.ShadowHidRequest;

/**
 * A device plugged in on the USB stand-in: HomeManager hears it from OhaCtrl and OhaApi, the page
 * comes from the vendor's server stand-in and Home shows it as a tab; the plug-in service runs in
 * the foreground while the device is there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidConnection.class, ShadowHidRequest.class})
public class HomeDevicesTest {

    final Application app = RuntimeEnvironment.getApplication();
    Home home;
    ProViewPluginService service;
    BrataliaUsbDevice device;
    String url;

    /** Services started meanwhile, the download service's runs aside. */
    final List<Intent> started = new ArrayList<>();

    void runUntil(BooleanSupplier done) throws Exception {
        assertTrue("timed out", HomeStarter.runUntil(done, started));
    }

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
        return (WebView) devicePage().getView().findViewById(id);
    }

    /**
     * The WebView loads what it was asked for: it fetches it through its client (off the main
     * thread, as WebView does) and finishes. The text it got.
     */
    String load(WebView view) throws Exception {
        runUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
        String loaded = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        FutureTask<WebResourceResponse> fetch = new FutureTask<>(() -> client.shouldInterceptRequest(view, loaded));
        new Thread(fetch).start();
        runUntil(fetch::isDone);
        client.onPageStarted(view, loaded, null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        client.onPageFinished(view, loaded);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return UrlCache.readStream(fetch.get().getData());
    }

    @Before
    public void plugIn() throws Exception {
        VendorServer.get().pointAppHere();
        url = NetworkManager.getApiUrl() + "/DemoTens/default.html";
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        service = HomeStarter.servePluginService();
        startAndPlugIn();
    }

    void startAndPlugIn() throws Exception {
        home = HomeStarter.start(true);
        device = new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef");
        device.url = url;
        device.plugIn(true);
        runUntil(() -> devicePage() != null && home.findCurrentWebFragment() == devicePage());
    }

    @After
    public void destroy() {
        home.finish();
        Home.wakeLock = null;
    }

    @Test
    public void aPluggedDeviceBringsUpItsPageWhileThePluginServiceRunsInTheForeground() throws Exception {
        FragmentOhaWebCtrl page = devicePage();
        assertEquals(home.homeManager.findOhaId("brataLia:B-0042", url, url), page.pageId);
        assertTrue(DataMainList.hasBrataLiaPage);
        assertEquals(device.usbDevice.getDeviceId(), home.getPlugInDevId());
        assertTrue(Home.wakeLock.isHeld());

        assertEquals(ProViewPluginService.class.getName(), started.get(0).getComponent().getClassName());
        service.onStartCommand(started.get(0), 0, 1);
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void thePageAndItsControllerLoadFromTheServerIntoTheCacheAndShowFromItOnTheNextStart() throws Exception {
        // the brataLia devices' controller page over the device's page, both from the server
        assertTrue(load(view(R.id.mwebView)).contains("brataLia controller"));
        assertEquals(NetworkManager.getApiUrl() + "/brataLia/default.html", shadowOf(view(R.id.mwebView)).getLastLoadedUrl());
        assertTrue(load(view(R.id.mwebView_ctrl)).contains("Demo TENS"));
        assertEquals(url, shadowOf(view(R.id.mwebView_ctrl)).getLastLoadedUrl());
        File server = new File(app.getFilesDir(), "OhaPage_" + devicePage().pageId + "/Cur/Cache/" + VendorServer.get().host + "/OHA/OHA_API");
        assertTrue(new File(server, "brataLia/default.html").exists());
        File cached = new File(server, "DemoTens/default.html");
        assertTrue(cached.exists());

        // the next start, without a network: the page is what the cache holds
        Files.write(cached.toPath(), "<html>from the cache</html>".getBytes());
        device.unplug();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startAndPlugIn();
        load(view(R.id.mwebView));
        assertEquals("<html>from the cache</html>\n", load(view(R.id.mwebView_ctrl)));
    }

    @Test
    public void unpluggingTheDeviceReleasesItsRunAndTheService() throws Exception {
        device.unplug();
        runUntil(() -> !DataMainList.hasBrataLiaPage && home.homeManager.brataliaDeviceId == -1);
        assertFalse(Home.wakeLock.isHeld());
        assertEquals(-1, home.getPlugInDevId());
        assertEquals(ProViewPluginService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull("the page stays", devicePage());
    }

    @Test
    public void thePluginServiceBringsHomeBackWhileTheScreenIsOff() throws Exception {
        OhaSettings.setAutoGo2Foreground(true);
        try {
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
}
