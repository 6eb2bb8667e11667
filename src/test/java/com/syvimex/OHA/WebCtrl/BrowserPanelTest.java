/*
 * Checks the in-app browser panel opened over a Home with a plugged-in device. Setup sets the
 * current id to 4 and sends both the host callback and the close listener into one shared list, so
 * each test can compare everything the host heard as a single string. The first test plays the
 * controller WebView's client and chrome callbacks by hand until the device-ready script is
 * evaluated, then closes the panel with back. The second feeds page commands straight to
 * onWebClick and checks which ones the panel answers itself and which reach the host.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.syvimex.webctrl.BrowserPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The in-app browser panel (webctrl.BrowserPanel) in Home, with a USB device plugged in. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPanelTest extends WebTestBase {
    /**
     * A CopyOnWriteArrayList, so entries added while waitUntil polls can be read without locking.
     * Host entries read as "id command", and a close adds "closed".
     */
    final List<String> host = new CopyOnWriteArrayList<>();
    BrowserPanel panel;
    FrameLayout parent;

    @Before
    public void openPanel() {
        home = Robolectric.buildActivity(DevicePageTest.PluggedHome.class).setup().get();
        // This is the id the host receives with forwarded commands, which is why pageCommands
        // expects the "4 " prefix.
        home.homeManager.currentOhaId = 4;
        parent = new FrameLayout(home);
        panel = new BrowserPanel(home);
        panel.setWebCtrlListener(hostCallback(host));
        panel.setCloseListener(() -> host.add("closed"));
    }

    /**
     * Polls for up to 15 s, draining the main looper between checks so that posted work runs, and
     * fails the test if the condition never held.
     */
    void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aModelPageOpensWithItsControllerToldTheDeviceAndBackCloses() throws Exception {
        panel.open(parent, demoUrl + "default.html", "");
        assertEquals(1, parent.getChildCount());
        WebView controller = panel.backgroundWebView;
        waitUntil(() -> shadowOf(controller).getLastLoadedUrl() != null);
        String url = shadowOf(controller).getLastLoadedUrl();
        WebViewClient client = shadowOf(controller).getWebViewClient();
        // Robolectric runs no page, so the started, finished and 100% progress callbacks are
        // delivered by hand. The two-second idle then lets delayed device-ready work run.
        client.onPageStarted(controller, url, null);
        client.onPageFinished(controller, url);
        shadowOf(controller).getWebChromeClient().onProgressChanged(controller, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> shadowOf(controller).getLastEvaluatedJavascript() != null);
        // The script starts with device id 7 and the model from PluggedHome, followed by an
        // options JSON string.
        assertTrue(shadowOf(controller).getLastEvaluatedJavascript().startsWith("OHA_DevReady(7, \"&DemoTens\", \"{"));

        // On an open panel, back is consumed: it fires the close listener and removes the panel's
        // view from parent.
        assertTrue(panel.handleBack());
        assertEquals("[closed]", host.toString());
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void pageCommands() {
        panel.open(parent, "", "");
        // Writing or removing a cookie returns null. A read returns the stored value, or the
        // default given in its last segment (blue) once the cookie is removed.
        assertNull(panel.onWebClick(false, 0, "", "", "oha://cookie_write_color_red"));
        assertEquals("red", panel.onWebClick(false, 0, "", "", "oha://cookie_read_color_blue"));
        assertNull(panel.onWebClick(false, 0, "", "", "oha://cookie_remove_color"));
        assertEquals("blue", panel.onWebClick(false, 0, "", "", "oha://cookie_read_color_blue"));
        assertNull(panel.onWebClick(false, 0, "", "", "oha://apiTag"));
        assertNull(panel.onWebClick(true, 0, "", "", "oha://bodySize_top_30"));
        // None of the commands above reached the host.
        assertTrue(host.isEmpty());
        // what the panel does not answer itself goes to the host, with the current page's id
        assertEquals("OK", panel.onWebClick(false, 0, "", "", "bratalia://str_3"));
        assertEquals("[4 bratalia://str_3]", host.toString());
    }
}
