/*
 * Tests BackgroundPageLoader and MiniAppLoader against the stub server that WebTestBase provides
 * (server, demoUrl, home). Callbacks are recorded as strings in events, and waitFor runs the main
 * looper until enough have arrived. webViewOf reads a loader's private webView by reflection and
 * waits until it has been told to load. browse then drives the WebViewClient callbacks by hand, in
 * the order a real page load would. cached() builds paths into a root's New/Cache tree to check
 * which files were stored.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import app.bratalia.core.ConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Background download of a page's UI: UI.zip for a model page, or the files a hidden WebView asks
 * for (the WebView's part is played here: it loads nothing under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLoadTest extends WebTestBase {
    /**
     * Callbacks append in arrival order, and tests compare the whole list through toString.
     */
    final List<String> events = new ArrayList<>();
    final LoadCallback2 recorder = new LoadCallback2() {
        @Override public void onLoadFailed() { events.add("failed"); }
        @Override public void onPageLoaded(String id, ConnectionConfig page) { events.add("loaded " + id); }
        @Override public void downloadIcon(int id, String configUrl) { events.add("icon " + id); }
    };

    /**
     * status serves as the page id. imagePath points at the page's Config.html and audioFile at
     * its folder.
     */
    ConnectionConfig page(int id, String group) {
        ConnectionConfig page = new ConnectionConfig();
        page.status = id;
        page.groupName = group;
        page.imagePath = demoUrl + "Config.html";
        page.audioFile = demoUrl;
        return page;
    }

    void waitFor(int count) throws InterruptedException {
        // 10 s deadline. The method returns even if fewer events came, and the test's assertion
        // then shows what did arrive.
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            // Idling delivers callbacks posted to the main thread, and the sleep gives the
            // loader's worker time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The loader's hidden WebView, once the loader has told it to load the page. */
    static WebView webViewOf(Object loader) throws Exception {
        // getDeclaredField looks only at the loader's own class, so that class itself must declare
        // webView.
        Field field = loader.getClass().getDeclaredField("webView");
        field.setAccessible(true);
        WebView view = (WebView) field.get(loader);
        long end = System.currentTimeMillis() + 10000;
        // Runs the main looper until the shadow records a loadUrl or 10 s pass. Then it returns
        // the view either way.
        while (shadowOf(view).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view;
    }

    File cached(String root, String path) {
        // For example, root OhaPage_7 and "style.css" give OhaPage_7/New/Cache/<stub
        // host>/OHA/OHA_API/DemoTens/style.css.
        return new File(home.getFilesDir(), root + "/New/Cache/" + server.host + "/OHA/OHA_API/DemoTens/" + path);
    }

    /** The hidden WebView opens the page, follows one redirect and asks for its files. */
    static void browse(OhaWebViewClient client, WebView view, String folder) throws Exception {
        client.onPageStarted(view, folder, null);
        assertTrue(client.shouldOverrideUrlLoading(view, "oha://model_DemoTens"));
        assertFalse(client.shouldOverrideUrlLoading(view, folder + "default.html"));
        // shouldInterceptRequest runs off the main thread, where WebView calls it, and asks for
        // each page file in turn.
        offMain(() -> {
            for (String file : new String[] {"default.html", "style.css", "js/app.js"}) {
                client.shouldInterceptRequest(view, folder + file);
            }
            return null;
        });
        // Finishing is reported for the folder and then for the redirected default.html, as after
        // a redirect.
        client.onPageFinished(view, folder);
        client.onPageFinished(view, folder + "default.html");
    }

    @Test
    public void aModelPageIsLoadedFromItsUiZip() throws Exception {
        BackgroundPageLoader loader = new BackgroundPageLoader(home);
        loader.setPageCallback(recorder);
        // The "&" group makes this a model page, so its files land under OhaCache.
        ConnectionConfig page = page(5, "&DemoTens");
        offMain(() -> { loader.addPage("5", page); return null; });
        waitFor(1);
        assertEquals("[loaded 5]", events.toString());
        // The loader records the UI.zip URL in the page's iconPath.
        assertEquals(demoUrl + "UI.zip", page.iconPath);
        assertTrue(cached("OhaCache", "js/app.js").isFile());
        assertTrue(cached("OhaCache", "default.html").isFile());
        // The files inside UI.zip are unpacked into the cache, but the zip file itself is not
        // there afterwards.
        assertFalse(cached("OhaCache", "UI.zip").exists());
    }

    @Test
    public void aPageIsCrawledIntoItsFolder() throws Exception {
        BackgroundPageLoader loader = new BackgroundPageLoader(home);
        loader.setPageCallback(recorder);
        ConnectionConfig page = page(7, "DemoTens");
        page.enabled = false; // no controller: the page itself is stored, not its UI.zip
        offMain(() -> { loader.addPage("7", page); return null; });
        WebView view = webViewOf(loader);
        // The hidden WebView was told to open the page's folder URL.
        assertEquals(demoUrl, shadowOf(view).getLastLoadedUrl());
        browse(loader.pageClient, view, demoUrl);
        waitFor(2);
        // The icon request comes before the loaded callback.
        assertEquals("[icon 7, loaded 7]", events.toString());
        assertTrue(cached("OhaPage_7", "style.css").isFile());
        assertTrue(cached("OhaPage_7", "js/app.js").isFile());
        // config.js is stored although browse never asked for it.
        assertTrue(cached("OhaPage_7", "config.js").isFile());
    }

    @Test
    public void aMiniAppIsCrawledAndItsErrorsReported() throws Exception {
        MiniAppLoader loader = new MiniAppLoader(home);
        loader.setListener(new MiniAppLoader.LoadListener() {
            @Override public void onWebError(String msg, String url) { events.add("error " + msg); }
            @Override public void onLoadFailed(int id, String configUrl) { events.add("no zip " + id); }
            @Override public void onLoadSucceeded(String id, ConnectionConfig page) { events.add("loaded " + id); }
        });
        offMain(() -> { loader.addPage("8", page(8, "DemoTens")); return null; });
        WebView view = webViewOf(loader);
        // MiniAppLoader exposes its client as client, where BackgroundPageLoader uses pageClient.
        browse(loader.client, view, demoUrl);
        waitFor(2);
        // The missing UI.zip is reported before the crawl result.
        assertEquals("[no zip 8, loaded 8]", events.toString());
        assertTrue(cached("OhaPage_8", "js/app.js").isFile());
        // A WebView error's description reaches the listener as the message.
        loader.client.onReceivedError(view, -2, "host lookup", demoUrl);
        assertEquals("error host lookup", events.get(2));
        // A blob: URL is not intercepted. The null return leaves it to the WebView.
        assertNull(loader.client.shouldInterceptRequest(view, "blob:" + demoUrl));
    }
}
