/*
 * Checks how OhaConfig and NetworkManager load a device page's configuration. Covered are the
 * options file and config info from the server, mini-app detection from config.js, config bundled
 * in the assets, the cached config.js read while offline, fallback to the mirror host, existence
 * checks for file URLs, errors for a missing config, and timeouts against a server that never
 * answers. Calls that touch the network go through offMain, so their failures arrive as an
 * ExecutionException whose cause the tests inspect.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvimex.stubs.VendorServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/** Loading a device page's config: options file, config.js from the server, assets and cache. */
@RunWith(RobolectricTestRunner.class)
public class WebConfigTest extends WebTestBase {

    @Test
    public void pageConfigComesFromTheServer() throws Exception {
        OhaConfig options = new OhaConfig(home, demoUrl + "default.html", "oha_controller_options.txt");
        // loadConfig returns nothing, so the lambda returns null to fit the Callable that offMain
        // takes.
        offMain(() -> { options.loadConfig(); return null; });
        assertTrue(options.getBoolean("oha_controller_on"));
        // The options file name is resolved against the page's folder, so default.html is replaced
        // by oha_controller_options.txt.
        assertEquals(demoUrl + "oha_controller_options.txt", options.configUrl);

        // loadConfigInfo reads the page's config from the server and returns page and model names,
        // a version and a cache flag.
        OhaConfig.ConfigInfo info = offMain(() -> new OhaConfig(home).loadConfigInfo(demoUrl + "default.html", false));
        assertEquals("Demo TENS", info.pageInfo[0]);
        assertEquals("DemoTens", info.modelInfo[0]);
        assertEquals("20240301", info.version);
        assertTrue(info.cache);
        // the server's default places for a model, as the options file's empty URL asks
        assertEquals(demoUrl + "Config.html", OhaConfig.getConfigHtmlUrl("", "&DemoTens:pro", true));
        // Given an empty URL, the default page is looked for beside the config page, with
        // Config.html replaced by default.html.
        assertEquals(demoUrl + "default.html", OhaConfig.getDefaultHtmlUrl(demoUrl + "Config.html", "", false));
    }

    @Test
    public void aPageWithAConfigJsIsAMiniAppWhoseDateCodeIsTakenOnce() throws Exception {
        OhaConfig first = new OhaConfig(home, demoUrl + "default.html", "oha_controller_options.txt");
        // The constructor places config.js in the same folder as the page, before anything is
        // loaded.
        assertEquals(demoUrl + "config.js", first.urlStr_Config);
        assertTrue(offMain(() -> { first.loadConfig(); return first.judgeIsMiniApp(false); }));
        assertEquals("20240301", first.dateCode);
        // The first judgement records the config.js URL as a mini-app in OhaSettings; the second
        // OhaConfig sees that flag and leaves its dateCode empty, so the date code is taken only
        // once.
        assertTrue(com.syvimex.home.OhaSettings.isMiniAppFlag(demoUrl + "config.js"));
        OhaConfig again = new OhaConfig(home, demoUrl + "default.html", "oha_controller_options.txt");
        assertTrue(offMain(() -> { again.loadConfig(); return again.judgeIsMiniApp(false); }));
        assertEquals("", again.dateCode);
    }

    @Test
    public void builtInPageConfigComesFromTheAssets() throws Exception {
        // An asset URL needs no network, so this call runs directly on the test thread.
        OhaConfig.ConfigInfo info = new OhaConfig(home)
                .loadConfigInfo("file:///android_asset/ohaApi/brataLia/Config.html", false);
        assertEquals("brataLia", info.modelInfo[0]);
        assertEquals("1.0", info.version);
    }

    @Test
    public void cachedConfigIsReadWhenOffline() throws Exception {
        String url = demoUrl + "config.js";
        NetworkManager net = home.getOhaWebCtrl();
        // Nothing has been cached yet, so reading from file gives null.
        assertNull(net.readJsonFromFile(url));
        // NetworkManager keeps its cache under OhaCache, laid out as host then URL path, apart
        // from a page client's OhaPage folders.
        File cached = new File(home.getFilesDir(), "OhaCache/Cur/Cache/" + server.host + "/OHA/OHA_API/DemoTens/config.js");
        cached.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(cached)) {
            out.write("{\"Model\":\"DemoTens\",\"DateCode\":\"20230101\"}");
        }
        // With no active network, readJson and loadConfigInfo with true both answer from the
        // cached copy, so its DateCode becomes the version.
        setOffline();
        assertEquals("20230101", net.readJson(url).getString("DateCode"));
        assertEquals("20230101", new OhaConfig(home).loadConfigInfo(demoUrl + "default.html", true).version);
    }

    @Test
    public void anUnreachableMainHostFallsBackToTheMirror() throws Exception {
        // the app's URLs name the main host, which doesn't answer; the mirror (host 2) does
        String dead = VendorServer.freeLoopbackAddress();
        // The first host name is replaced by a free loopback address where nothing listens, and
        // getApiUrl then builds URLs on it, as the next assert confirms.
        NetworkManager.hostNames[0] = dead;
        String url = NetworkManager.getApiUrl() + "/DemoTens/config.js";
        assertTrue(url.contains(dead));
        NetworkManager net = home.getOhaWebCtrl();
        assertEquals("DemoTens", offMain(() -> net.readJson(url)).getString("Model"));
        assertTrue(offMain(() -> net.exists(NetworkManager.getApiUrl() + "/DemoTens/UI.zip")));
    }

    @Test
    public void aBundledOrLocalPagesUiZipIsLookedForAsAFile() throws Exception {
        File zip = new File(home.getFilesDir(), "UI.zip");
        zip.createNewFile();
        NetworkManager net = home.getOhaWebCtrl();
        assertTrue(offMain(() -> net.exists("file://" + zip.getPath())));
        assertFalse(offMain(() -> net.exists("file:///android_asset/ohaApi/brataLia/UI.zip")));
    }

    @Test
    public void missingOrBadConfigIsAnError() throws Exception {
        assertFalse(offMain(() -> home.getOhaWebCtrl().exists(demoUrl + "UI2.zip")));
        // A model folder the server lacks yields no config info at all, and loading its options
        // throws a JSONException that the future wraps.
        assertNull(offMain(() -> new OhaConfig(home).loadConfigInfo(NetworkManager.getApiUrl() + "/NoSuchModel/", false)));
        OhaConfig options = new OhaConfig(home, NetworkManager.getApiUrl() + "/NoSuchModel/", "oha_controller_options.txt");
        try {
            offMain(() -> { options.loadConfig(); return null; });
            fail("a missing options file loads");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof JSONException);
        }
        // After a failed load the config holds no values, so a lookup throws rather than returning
        // a default.
        try {
            options.getBoolean("oha_controller_on");
            fail("an unloaded config answers");
        } catch (Exception expected) {
        }
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        String silent = VendorServer.freeLoopbackAddress();
        // A socket bound with a backlog of 5 but never accepted lets clients connect yet never
        // gets a reply, so reads can only end by timing out.
        try (ServerSocket socket = new ServerSocket(80, 5, InetAddress.getByName(silent))) {
            long start = System.currentTimeMillis();
            OhaConfig options = new OhaConfig(home, "http://" + silent + "/Model/", "oha_controller_options.txt");
            try {
                offMain(() -> { options.loadConfig(); return null; });
                fail("a silent server gives a config");
            } catch (java.util.concurrent.ExecutionException e) {
                assertTrue(e.getCause() instanceof JSONException);
            }
            // This manager is built with 300 as its second argument, and the stream request
            // against the silent server is expected to fail with a SocketTimeoutException.
            NetworkManager net = new NetworkManager(home, 300);
            try {
                offMain(() -> net.getInputStream("http://" + silent + "/Model/default.html"));
                fail("a silent server gives a stream");
            } catch (java.util.concurrent.ExecutionException e) {
                assertTrue(e.getCause() instanceof SocketTimeoutException);
            }
            // Both attempts together must end within 5 s, so neither one waits on the silent
            // server without a limit.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }
}
