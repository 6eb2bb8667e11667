/*
 * Drives the page WebView controller, built on a plain WebView with page id 4 and a listener that
 * records errors, cancels, finishes, JS calls and mail links in one events list. Loads run through
 * runUrlLoadNetwork on a worker thread, and its Future completes only after the test has delivered
 * the finish callbacks and idled the main looper, or after a cancel. The other tests cover link
 * routing, the JS bridge, the loading popup and the cache manager's choice of official pages.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The page WebView controller. Under Robolectric the WebView loads nothing and runs no script, so
 * the test calls the WebView client and the JS bridge as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class PageControllerTest extends WebTestBase {
    WebView webView;
    OhaWebViewCtrl ctrl;
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void makeController() {
        webView = new WebView(home);
        // Page id 4 appears in JS call events and in the cache folder name OhaPage_4.
        ctrl = new OhaWebViewCtrl(home, webView, null, 4);
        ctrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override public void onPageStarted2(String url) {}
            @Override public void onEvent(String name, String text, boolean log) {}
            @Override public void onError() { events.add("error"); }
            @Override public void onCanceled() { events.add("canceled"); }
            @Override public void onWebFinish(String url) { events.add("finished " + url); }
            // Records the id and payload and returns "done", which the bridge hands back to the
            // page.
            @Override public String onJsCall(int pageId, String c, String m, String options) {
                events.add("js " + pageId + " " + options);
                return "done";
            }
            @Override public void onMailTo(String url) { events.add("mail " + url); }
        });
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** Starts a load on a worker, as the app does, and waits until the WebView was told the URL. */
    Future<Boolean> startLoad(String url) {
        // The load runs on the worker because its result comes only after the page finishes. The
        // loop idles the main looper, where the WebView is told the URL, for up to 10 s.
        Future<Boolean> load = worker.submit(() -> ctrl.runUrlLoadNetwork(url, true, true));
        long end = System.currentTimeMillis() + 10000;
        while (!url.equals(shadowOf(webView).getLastLoadedUrl()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return load;
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aNetPageLoadsThroughTheCacheUntilTheWebViewFinishes() throws Exception {
        String url = demoUrl + "default.html";
        Future<Boolean> load = startLoad(url);
        // While the page is loading, the WebView reads from its cache first and falls back to the
        // network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        client().onPageStarted(webView, url, null);
        // Intercepting a sub-resource fetches it from the test server and stores it in the page's
        // cache folder, by host and path.
        assertNotNull(offMain(() -> client().shouldInterceptRequest(webView, demoUrl + "style.css")));
        assertTrue(new File(home.getFilesDir(), "OhaPage_4/Cur/Cache/" + server.host + "/OHA/OHA_API/DemoTens/style.css").isFile());
        client().onPageFinished(webView, url);
        idleFor(500);
        // The worker's result is true once the finish has been seen.
        assertTrue(load.get(5, TimeUnit.SECONDS));
        assertTrue(ctrl.isPageFinished());
        assertEquals("[finished " + url + "]", events.toString());
        // After the finish, the cache mode goes back to the default.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        // the same page again is not loaded again unless forced
        assertFalse(ctrl.runUrlLoadNetwork(url, true, false));
    }

    @Test
    public void aRedirectedPageFinishesAfterTheRedirectSettles() throws Exception {
        Future<Boolean> load = startLoad(demoUrl);
        client().onPageStarted(webView, demoUrl, null);
        // A redirect to the default page is allowed to load, so the client returns false.
        assertFalse(client().shouldOverrideUrlLoading(webView, demoUrl + "default.html"));
        client().onPageFinished(webView, demoUrl);
        idleFor(500);
        // The finish of the first URL is not final after 500 ms. After 3.5 s of idle in all, the
        // controller accepts it as finished.
        assertFalse(ctrl.isPageFinished());
        idleFor(3000);
        assertTrue(ctrl.isPageFinished());
        assertTrue(load.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void appLinksGoToTheAppAndCommandsToThePage() throws Exception {
        // Both custom schemes are consumed and handed to onJsCall with page id 4. The loop allows
        // up to 5 s for the calls to arrive.
        assertTrue(client().shouldOverrideUrlLoading(webView, "oha://appTimerSet_600"));
        assertTrue(client().shouldOverrideUrlLoading(webView, "bratalia://start_1"));
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(events.contains("js 4 oha://appTimerSet_600"));
        assertTrue(events.contains("js 4 bratalia://start_1"));

        // Arguments carry a type prefix: S yields a quoted string and D a bare number, giving
        // OHA_DevReady("DemoTens", 3).
        offMain(() -> { ctrl.runJavaCmd("OHA_DevReady", new String[] {"SDemoTens", "D3"}); return null; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OHA_DevReady(\"DemoTens\", 3)", shadowOf(webView).getLastEvaluatedJavascript());
        try {
            // Called here on the test's main thread, runJavaCmd must throw.
            ctrl.runJavaCmd("OHA_DevReady", null);
            fail("runJavaCmd runs on the UI thread");
        } catch (Exception expected) {
        }
    }

    @Test
    public void thePageReachesTheAppThroughTheJsBridge() throws Exception {
        List<String> device = new CopyOnWriteArrayList<>();
        // The handler receives the bridge's device reads and writes, plus the polling stop and
        // swift calls.
        ctrl.setJsInterface(new CommandHandler() {
            @Override public String runCommand(String json) { return null; }
            @Override public String readData(int a, byte b, byte c, int length) { return "read " + a + " " + length; }
            @Override public void writeData(int a, byte[] data) { device.add("write " + a + " " + data.length); }
            @Override public void onTest(String json) {}
            @Override public void onStopPolling() { device.add("stop polling"); }
            @Override public void onSwift() { device.add("swift"); }
        });
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("OhaJsInterface");
        // A plain JSON command goes to onJsCall, and its answer returns to the page.
        assertEquals("done", offMain(() -> bridge.CMD("{\"cmd\":\"level\",\"value\":3}")));
        assertEquals("js 4 {\"cmd\":\"level\",\"value\":3}", events.get(0));
        assertEquals("read 1 8", offMain(() -> bridge.OHA_CMDR(1, (byte) 2, (byte) 0, 8)));
        offMain(() -> { bridge.OHA_CMDW(1, new byte[] {9, 9}); bridge.StopPolling(); bridge.Swift(); return null; });
        assertEquals("[write 1 2, stop polling, swift]", device.toString());
        // A loopback command answers with its value and also evaluates OHA_TEST with that value on
        // the page.
        assertEquals("42", offMain(() -> bridge.CMD("oha://loopback_42")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OHA_TEST(\"42\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void cancellingTheProgressPopupStopsTheLoad() throws Exception {
        Future<Boolean> load = startLoad(demoUrl + "default.html");
        // The popup is a private field, so reflection reads it.
        Field field = OhaWebViewCtrl.class.getDeclaredField("progressBarCtrl");
        field.setAccessible(true);
        LoadingPopup popup = (LoadingPopup) field.get(ctrl);
        popup.show();
        popup.setMessage(home.getString(R.string.slow_connecting));
        popup.setCancelVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, popup.textMessage.getVisibility());
        assertEquals(home.getString(R.string.slow_connecting), popup.textMessage.getText().toString());
        View content = (View) popup.textMessage.getParent();
        // The popup's cancel button aborts the load: the worker fails with the message checked
        // below, and onCanceled fires.
        content.findViewById(R.id.buttonCancel).performClick();
        try {
            load.get(5, TimeUnit.SECONDS);
            fail("a cancelled load completes");
        } catch (ExecutionException e) {
            assertEquals("Page Loading is not completed", e.getCause().getMessage());
        }
        assertTrue(events.contains("canceled"));
        assertFalse(ctrl.isPageFinished());
    }

    @Test
    public void onlyTheOfficialPagesUseTheBrandCaches() {
        // isOfficialUrl accepts the brand site and rejects the test server's pages. For a brand
        // URL, the current-page path is the files directory plus BgCache/<brand>/Cur/Cache.
        CacheManager official = new CacheManager(home);
        assertTrue(official.isOfficialUrl("http://www.devicemaker.example/opower/index.html"));
        assertFalse(official.isOfficialUrl(demoUrl + "default.html"));
        // a reset page URL is no official page: its brand cache would be the whole files folder
        assertFalse(official.isOfficialUrl(""));
        assertEquals(home.getFilesDir() + "/BgCache/opower/Cur/Cache", official.getCurPagePath("http://x/opower/", true, false));
    }
}
