/*
 * Runs a device page fragment inside a Home whose plug-in device is id 7 with model "&DemoTens".
 * The tests check what the page tells its two WebViews, the controller webView and the page
 * bgWebView, and what it passes on to the device. Setup fixes the page and device ids and a
 * callback that records queries as "pageId cmd", binary writes as "write devId length" and
 * progress, all in the shared device list. Commands forwarded from the page arrive with 5, the
 * ohaId, rather than pageId 3. Each test drives the WebView clients and JS bridges itself, idling
 * the main looper so that posted work runs.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syvimex.home.FloatingWindowManager;
import com.syvimex.home.Home;
import com.syvimex.webctrl.WebCameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A device's page as a tab of Home (FragmentOhaWebCtrl). The WebViews run no script here: the
 * test plays the WebView client, the chrome client and the pages' JS bridge as the pages would.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest extends WebTestBase {

    /** Home with a USB device (id 7, model "&DemoTens") plugged in, as HomeManager reports it. */
    public static class PluggedHome extends Home {
        /**
         * Fixed answers stand for the plugged USB device so that scripts and bridge results are
         * predictable. The uuid and serial are built from the device id.
         */
        @Override public int getPlugInDevId() { return 7; }
        @Override public String getPlugInSoftUrl() { return "&DemoTens"; }
        @Override public String getDeviceUuid(int devId) { return "UUID-" + devId; }
        @Override public String getFwVersion(int devId) { return "1.2"; }
        @Override public String getSerialId(int devId) { return "SN-" + devId; }
    }

    /** The host's side: what reaches the device, and the page's events. */
    final List<String> device = new CopyOnWriteArrayList<>();
    FragmentOhaWebCtrl page;

    @Before
    public void addPage() {
        home = Robolectric.buildActivity(PluggedHome.class).setup().get();
        page = new FragmentOhaWebCtrl();
        page.pageId = 3;
        page.ohaId = 5;
        page.pageIdx = 2;
        page.baseUrl = "&DemoTens";
        page.softUrl = demoUrl + "default.html";
        page.setWebCallback(new FragmentOhaWebCtrl.WebCallback() {
            // Answers a read with the device id and register, so a read through OHA_CMDR can be
            // checked. The head and cmd arguments are ignored.
            @Override public String computeCode(int devId, byte head, byte cmd, int reg) { return "read " + devId + " " + reg; }
            @Override public String queryValue(int index, int pageId, String cmd) {
                // As the expected strings show, the pageId argument arrives as the page's ohaId
                // (5).
                device.add(pageId + " " + cmd);
                return "OK";
            }
            @Override public void onCapture(int index, Bitmap bitmap) {}
            @Override public void onProgress(int value) { device.add("progress " + value); }
            @Override public void onMessage(int index, String message) {}
            @Override public void onNavigate(String tag, String msg, boolean isInfo) {}
            @Override public void onSizeChanged(int width, int height) {}
            @Override public void onUrlChanged(String url) {}
            @Override public void onEvent(int index, String category, String data) {}
            @Override public void onBinaryOut(int devId, byte[] data) { device.add("write " + devId + " " + data.length); }
            @Override public void onWebFinish(String url) {}
            @Override public void onPageReady() {}
        });
        // as Home's pager adds a page's tab
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Gives the fragment's start-up posts 100 ms of looper time before the test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls for up to 15 s, idling the main looper between checks, and fails the test if the
     * condition never became true.
     */
    void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The WebView is asked for url; it loads it and finishes. */
    void finishLoad(WebView view, String url) throws InterruptedException {
        // Waits for the load request first, because the page may issue it from posted or
        // background work. The client callbacks then stand in for the WebView finishing, and 500
        // ms of idling lets follow-up posts such as the ready script run.
        waitUntil(() -> url.equals(shadowOf(view).getLastLoadedUrl()));
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    String lastScript(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** A command from the controller page, through its JS bridge. */
    String command(String cmd) throws Exception {
        // The bridge is registered under the name OhaJsInterface. offMain keeps the call off the
        // main looper thread, since a WebView makes JavascriptInterface calls on another thread.
        JsBridge bridge = (JsBridge) shadowOf(page.webView).getJavascriptInterface("OhaJsInterface");
        return offMain(() -> bridge.CMD(cmd));
    }

    @Test
    public void aPageLoadsUnderItsControllerAndBothAreToldTheDeviceIsReady() throws Exception {
        // isReady holds once the fragment is attached. initLoadPage starts the load and sets
        // isLoading, which stays true until both WebViews have finished.
        assertTrue(page.isReady());
        assertTrue(page.initLoadPage());
        assertTrue(page.isLoading);
        // oha_controller_options.txt beside the page turns the controller on: the model's default.html
        finishLoad(page.webView, demoUrl + "default.html");
        waitUntil(() -> lastScript(page.webView) != null);
        // The controller receives the device id, the model, and an escaped JSON of the controller
        // options read beside the page.
        assertEquals("OHA_DevReady(7, \"&DemoTens\", \"{\\\"oha_controller_on\\\":true,\\\"oha_controller_url\\\":\\\"\\\"}\")",
                lastScript(page.webView));
        assertEquals(View.VISIBLE, page.webView.getVisibility());
        assertTrue(page.isMainPageFinished());
        // Both WebViews load the same default page, but the page WebView is told only the id and
        // model.
        finishLoad(page.bgWebView, demoUrl + "default.html");
        waitUntil(() -> lastScript(page.bgWebView) != null);
        assertEquals("OHA_DevReady(7, \"&DemoTens\")", lastScript(page.bgWebView));
        assertTrue(page.isBgPageFinished());
        // isLoading clears only after both the main page and the bg page have finished.
        assertFalse(page.isLoading);
    }

    @Test
    public void theControllerGetsTheDeviceWithItsUuidVersionAndLink() throws Exception {
        // With false, the ready script goes to the controller with the device id, model, base
        // link, uuid, firmware version and connection type.
        page.startDevReadyThread(false);
        waitUntil(() -> lastScript(page.webView) != null);
        assertEquals("OHA_DevReady(7, \"&DemoTens\", \"" + demoUrl + "\", \"UUID-7\", \"1.2\", \"USB\")", lastScript(page.webView));
        // _Stus returns a ready flag joined by colons with those same fields.
        assertEquals("true:7:&DemoTens:" + demoUrl + ":UUID-7:1.2", command("oha://_Stus"));
        assertEquals("UUID-7", command("oha://uuid"));
        assertEquals("SN-7", command("oha://sid"));

        // a page of a model without a controller waits until its controller page has loaded
        String sent = lastScript(page.webView);
        // Setting baseUrl to the name without "&" takes the held-back path. The 400 ms sleep
        // followed by an idle shows that no new script was evaluated.
        page.baseUrl = "DemoTens";
        offMain(() -> { page.runCommand("OHA_DevReady", null); return null; });
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, lastScript(page.webView));
        // Full progress on the chrome client releases the held script, which now carries an empty
        // link.
        shadowOf(page.webView).getWebChromeClient().onProgressChanged(page.webView, 100);
        waitUntil(() -> lastScript(page.webView).equals("OHA_DevReady(7, \"&DemoTens\", \"\", \"UUID-7\", \"1.2\", \"USB\")"));
    }

    @Test
    public void pageCommandsAndTheBridgeReachTheDevice() throws Exception {
        // Sets device id 7, which the expected read and write strings carry.
        page.setDeviceId(7);
        assertEquals("OK", command("bratalia://str_3"));
        JsBridge bridge = (JsBridge) shadowOf(page.webView).getJavascriptInterface("OhaJsInterface");
        // The callback's computeCode answers this read with device id 7 and register 8.
        assertEquals("read 7 8", offMain(() -> bridge.OHA_CMDR(7, (byte) 2, (byte) 0, 8)));
        offMain(() -> { bridge.OHA_CMDW(7, new byte[] {1, 2, 3}); return null; });
        // the page's own links and bridge
        assertTrue(shadowOf(page.bgWebView).getWebViewClient().shouldOverrideUrlLoading(page.bgWebView, "bratalia://stop"));
        // Three entries are expected: the str_3 query, the three-byte write and the stop link.
        // Their order is checked below.
        waitUntil(() -> device.size() == 3);
        JsBridge pageBridge = (JsBridge) shadowOf(page.bgWebView).getJavascriptInterface("OhaJsInterface");
        offMain(() -> pageBridge.CMD("bratalia://freq_5"));
        waitUntil(() -> device.size() == 4);
        assertEquals("[5 bratalia://str_3, write 7 3, 5 bratalia://stop, 5 bratalia://freq_5]", device.toString());
        // a page timer keeps the device in step
        assertEquals("OK", command("oha://appTimerSet_600"));
        waitUntil(() -> device.size() == 5);
        assertEquals("write 7 8", device.get(4));
    }

    @Test
    public void aTimersChangedPeriodKeepsTheCommandItEndsWith() throws Exception {
        page.setDeviceId(7);
        // A 600 countdown whose query names the bratalia command to send when it ends. After
        // appTimerChange_1, freq_9 must still be sent within the 15 s wait.
        assertEquals("OK", command("oha://countdown_600?bratalia=freq_9"));
        assertEquals("OK", command("oha://appTimerChange_1"));
        waitUntil(() -> device.contains("5 bratalia://freq_9"));
    }

    @Test
    public void aSubDeviceIsAnnouncedToThePageAndItsPageLoads() throws Exception {
        String subPage = demoUrl + "sub/default.html";
        // The sub-device is announced off the main thread. The idle runs the posted script, which
        // names the sub-device model and its page.
        offMain(() -> { page.subDevPlugIn("&oUART", subPage, null); return null; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OHA_SubDevPlugIn(\"&oUART\", \"" + subPage + "\")", lastScript(page.bgWebView));
        // after the page is told the device is ready, it hears of the sub-device again
        page.sendDevReady();
        waitUntil(() -> lastScript(page.bgWebView).startsWith("OHA_DevReady"));
        waitUntil(() -> lastScript(page.bgWebView).startsWith("OHA_SubDevPlugIn"));

        // Loading the sub page makes it the softUrl and loads it in the page WebView.
        page.loadSubDevPage(subPage, true);
        assertEquals(subPage, page.softUrl);
        waitUntil(() -> subPage.equals(shadowOf(page.bgWebView).getLastLoadedUrl()));
        // the same page selected again is not loaded again; another one is
        page.updateUrl(true, subPage);
        page.updateUrl(false, demoUrl + "default.html");
        assertEquals(demoUrl + "default.html", page.softUrl);
    }

    @Test
    public void aLockedPageTakesNoCommandsUntilUnlocked() throws Exception {
        // Lock is a page command, run through runCommand off the main thread.
        offMain(() -> { page.runCommand("OHA_Lock", null); return null; });
        // While the page is locked, device commands return null and reach no one, yet _Stus, which
        // the app answers itself, still replies.
        assertNull(command("bratalia://start_1"));
        assertTrue(command("oha://_Stus").startsWith("true:7:"));
        assertTrue(device.isEmpty());
        offMain(() -> { page.runCommand("OHA_Unlock", null); return null; });
        assertEquals("OK", command("bratalia://start_1"));
        assertEquals("[5 bratalia://start_1]", device.toString());
    }

    @Test
    public void theQrCommandOpensTheScannerPageFromEitherWebView() throws Exception {
        // The page WebView's bridge and the controller's bridge both start the scanner activity.
        // Each start is taken from the started-activity queue in turn.
        JsBridge pageBridge = (JsBridge) shadowOf(page.bgWebView).getJavascriptInterface("OhaJsInterface");
        offMain(() -> pageBridge.CMD("oha://qrcode"));
        assertEquals(WebCameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        command("oha://qrcode");
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(WebCameraActivity.class.getName(), scan.getComponent().getClassName());

        // Builds the scanner from the captured intent. Its content view is a WebView that has
        // loaded the reader page.
        WebCameraActivity camera = Robolectric.buildActivity(WebCameraActivity.class, scan).setup().get();
        WebView view = (WebView) shadowOf(camera).getContentView();
        assertEquals("https://demo.example/react-qr-reader", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // web links stay in the page, other schemes go to the system
        assertTrue(client.shouldOverrideUrlLoading(view, "https://demo.example/result"));
        assertEquals("https://demo.example/result", shadowOf(view).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(view, "tel:123"));
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void thePagesCommandsShowInTheFloatingLogWindow() throws Exception {
        // Home shows the floating log window from the start, and each page command's text lands in
        // its subTitle view.
        assertTrue(FloatingWindowManager.floatingView.isAttachedToWindow());
        command("bratalia://start_1");
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = (TextView) FloatingWindowManager.floatingView.findViewById(com.syvimex.home.R.id.subTitle);
        assertEquals("bratalia://start_1", message.getText().toString());
    }

    @Test
    public void aScreenshotOfTheControllerIsShared() throws Exception {
        // The shareMsg text is URL-decoded. shareRun then starts a chooser that wraps a send
        // intent carrying that text.
        assertEquals("OK", command("oha://shareMsg_My%20session"));
        assertEquals("OK", command("oha://shareRun"));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My session", send.getStringExtra(Intent.EXTRA_TEXT));
        // a WebView here has no size to draw (so the share above is text); a view that has one
        Bitmap shot = app.util.ImageUtils.captureView(page.errorLayout, 300);
        assertEquals(300, shot.getWidth());
        assertEquals(page.errorLayout.getHeight() * 300 / 320, shot.getHeight());
    }

    @Test
    public void aFailedLoadShowsTheOfflineBarAndErrorPage() throws Exception {
        String url = demoUrl + "missing.html";
        // Error code -2 on the page WebView shows the error layout and loads the bundled error
        // page, with the failed URL encoded as its URL parameter.
        shadowOf(page.bgWebView).getWebViewClient().onReceivedError(page.bgWebView, -2, "offline", url);
        assertEquals(View.VISIBLE, page.errorLayout.getVisibility());
        assertEquals("file:///android_asset/html/error_page/default_en.html?URL=" + java.net.URLEncoder.encode(url, "utf-8"),
                shadowOf(page.bgWebView).getLastLoadedUrl());
        assertTrue(page.initLoadFailed);
        // After a failed initial load, initLoadPage does not start again.
        assertFalse(page.initLoadPage());
    }

    @Test
    public void commandsTheAppAnswersItself() throws Exception {
        // cookies, per page and per WebView, with a default for a missing value
        assertNull(command("oha://cookie_write_level_3"));
        // The last segment of a read is its default. Mode was never written, so 9 comes back, and
        // after removal level falls back to 0.
        assertEquals("3", command("oha://cookie_read_level_0"));
        assertEquals("9", command("oha://cookie_read_mode_9"));
        command("oha://cookie_remove_level");
        assertEquals("0", command("oha://cookie_read_level_0"));
        JsBridge pageBridge = (JsBridge) shadowOf(page.bgWebView).getJavascriptInterface("OhaJsInterface");
        // The page WebView keeps its own cookies. Level was written only through the controller,
        // so this read yields its default of 1.
        assertEquals("1", offMain(() -> pageBridge.CMD("oha://cookie_read_level_1")));
        // layouts, alpha, timers and minimizing stay in the app
        assertNull(command("oha://bodySize_bottomBar_x"));
        // Both commands return null, and after topBar_30 the layout mode is topBar.
        assertNull(command("oha://bodySize_topBar_30"));
        assertEquals("topBar", page.layoutMode);
        // The alpha is applied through the main looper, hence the idle before checking it.
        assertNull(command("oha://alpha_0.5"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, page.webView.getAlpha(), 0.001);
        // uiMin answers OK and hides Home's action bar once the main looper has run.
        assertEquals("OK", command("oha://uiMin"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.getActionBar().isShowing());
        // "!url" only switches the page's cache mode
        offMain(() -> { page.runCommand("!!" + demoUrl, null); return null; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_DEFAULT, page.bgWebView.getSettings().getCacheMode());
        assertEquals("[]", device.toString());
        // a hidden controller page is not heard
        page.webView.setVisibility(View.INVISIBLE);
        // Commands from an invisible controller return null and reach no device.
        assertNull(command("bratalia://start_1"));
        assertTrue(device.isEmpty());
    }
}
