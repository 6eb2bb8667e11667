/*
 * Tests WebLoader, which reads text over HTTP or from app assets and rejects other schemes, plus
 * its static URL helpers. The HTTP test starts a local com.sun HttpServer on a free port. Its
 * handler appends the request path to a fixed body, so the text that comes back shows which URL
 * was fetched. The @After method stops the server after each test.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class WebLoaderTest {

    private HttpServer server;

    @After
    public void stop() {
        // The field is null in tests that never start a server. stop(0) returns without waiting
        // for open exchanges.
        if (server != null) server.stop(0);
    }

    private String startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ip/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Echoing the request path proves the loader asked for the sibling file, not the
                // page it was given.
                byte[] body = ("var data = { \"count\":42} " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
                // The exact body length is sent, so the response has a fixed length rather than
                // being chunked.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The base URL is built from the port actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void loadsTextOverHttpFromTheFolderOfTheGivenPage() throws Exception {
        Home home = HomeStarter.start(true);
        String base = startServer();
        // The file name replaces the page's last segment: ".../ip/app/index.html" plus
        // "AndroidDeviceOKList.php" gives ".../ip/app/AndroidDeviceOKList.php".
        WebLoader loader = new WebLoader(home, base + "/ip/app/index.html", "AndroidDeviceOKList.php");
        assertEquals(base + "/ip/app/AndroidDeviceOKList.php", loader.url);
        assertEquals("var data = { \"count\":42} /ip/app/AndroidDeviceOKList.php", loader.load());
    }

    @Test
    public void loadsAssetTextAndRefusesOtherSchemes() throws Exception {
        Home home = HomeStarter.start(true);
        String text = new WebLoader(home, "file:///android_asset/PrivacyPolicy/US.html", "").load();
        assertTrue(text.startsWith("Privacy Policy"));
        try {
            // An ftp URL is refused: load throws with "url format fail" in its message.
            new WebLoader(home, "ftp://www.vendor.example/a.txt", "").load();
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("url format fail"));
        }
    }

    @Test
    public void urlHelpersKeepTheHostAndPort() {
        // toDirectoryUrl cuts back to the last folder and ends it with a slash. "/a/b.html"
        // becomes "/a/", and "/a", with no file name, becomes "/a/". Host and port are kept.
        assertEquals("http://127.0.0.1:8080/a/", WebLoader.toDirectoryUrl("http://127.0.0.1:8080/a/b.html"));
        assertEquals("http://www.vendor.example/a/", WebLoader.toDirectoryUrl("http://www.vendor.example/a"));
        // stripLastSegment drops "/b.html" and leaves no trailing slash.
        assertEquals("http://127.0.0.1:8080/a", WebLoader.stripLastSegment("http://127.0.0.1:8080/a/b.html"));
        assertEquals("http://www.vendor.example/a/", WebLoader.addTrailingSlash("http://www.vendor.example/a"));
        // A last segment with an extension counts as a file, so no slash is added.
        assertEquals("http://www.vendor.example/a.js", WebLoader.addTrailingSlash("http://www.vendor.example/a.js"));
        // The host is compared without regard to case and the folder must match. /a against /b
        // fails even with the same file name.
        assertTrue(WebLoader.isSameUrl("http://www.vendor.example/a/b.html", "http://WWW.Vendor.example/a/c.html"));
        assertFalse(WebLoader.isSameUrl("http://www.vendor.example/a/b.html", "http://www.vendor.example/b/b.html"));
        // The query and fragment are dropped from the file name.
        assertEquals("b.html", WebLoader.getFileName("http://www.vendor.example/a/b.html?x=1#top"));
        assertFalse(WebLoader.hasFileName("http://www.vendor.example"));
        assertEquals("http://127.0.0.1:8080/a/", PopupHelper.getUrlFolder("http://127.0.0.1:8080/a/b.html"));
    }
}
