/*
 * Checks how the page client serves page files through an offline cache. The first request for a
 * file downloads it from the test server and stores it in the page's cache folder, and later
 * requests are served from that stored file. A failed download leaves no file behind and is
 * reported once through the page callback. A cached "Object Moved" folder page is deleted by the
 * cache's check. Each test builds a fresh WebView and client, and intercept() runs the request off
 * the main thread and reads the response body as a string.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/** The offline web cache: a page's files are stored under OhaPage_N and served from there. */
@RunWith(RobolectricTestRunner.class)
public class WebCacheTest extends WebTestBase {
    WebView webView;
    OhaWebViewClient client;
    /**
     * Counts onDownloadFailed calls from the page callback; the failed-download test expects
     * exactly one after a single missing file.
     */
    final AtomicInteger failures = new AtomicInteger();

    @Before
    public void makeClient() {
        webView = new WebView(home);
        // The 3 given here matches the OhaPage_3 folder that cached() builds its paths in.
        client = new OhaWebViewClient(home, webView, webView.getSettings(), 3) {};
        client.setPageCallback(new PageLoadListener() {
            @Override public void onLoadStopped() {}
            @Override public void onCancelRequested(boolean finished) {}
            @Override public void onDownloadFinished() {}
            @Override public void onDownloadFailed() { failures.incrementAndGet(); }
        });
    }

    String intercept(String url) throws Exception {
        // shouldInterceptRequest is run through offMain because the client fetches over the
        // network; a null response means the client declined to serve the URL, and intercept then
        // returns null.
        WebResourceResponse response = offMain(() -> client.shouldInterceptRequest(webView, url));
        if (response == null) return null;
        try (InputStream in = response.getData()) {
            return UrlCache.readStream(in);
        }
    }

    File cached(String path) {
        // The cache mirrors the server's host and URL path under the page's Cur/Cache folder, so
        // the test can reach the exact file the client wrote.
        return new File(home.getFilesDir(), "OhaPage_3/Cur/Cache/" + server.host + "/OHA/OHA_API/DemoTens/" + path);
    }

    @Test
    public void pageFilesAreDownloadedOnceThenServedFromTheCache() throws Exception {
        String url = demoUrl + "js/app.js";
        assertFalse(client.isCached(url));
        String served = intercept(url);
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/test/vendor-server/OHA/OHA_API/DemoTens/js/app.js"))), served);
        assertTrue(client.isCached(url));
        // Overwriting the stored file with different text proves that the second request reads the
        // cache and not the server.
        try (FileWriter out = new FileWriter(cached("js/app.js"))) {
            out.write("// from the cache\n");
        }
        assertEquals("// from the cache\n", intercept(url));
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndIsReported() throws Exception {
        assertNull(intercept(demoUrl + "js/missing.js"));
        // The failed fetch must not leave an empty or partial file, or a later request would serve
        // it as cached.
        assertFalse(cached("js/missing.js").exists());
        assertEquals(1, failures.get());
        // a page that asks for its file from the cache only gets nothing when it is not there
        assertNull(intercept(demoUrl + "style.css?Cache=false"));
        assertFalse(cached("style.css").exists());
    }

    @Test
    public void aCachedMovedNoticeIsDropped() throws Exception {
        File folderPage = cached("_oha_default.html");
        folderPage.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(folderPage)) {
            out.write("<html><body><h1>Object Moved</h1></body></html>");
        }
        // The first check finds the moved notice, deletes the file and returns true; the second
        // returns false because nothing is left to drop.
        assertTrue(client.cache.checkMovedObject(demoUrl));
        assertFalse(folderPage.exists());
        assertFalse(client.cache.checkMovedObject(demoUrl));
    }
}
