package devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.config.AppPrefs;
import app.devicecheck.OnlineChecker;

import com.syvimex.OHA.WebCtrl.JsBridge;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.OhaSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DeviceListServer;

/**
 * The device manager's page. Under Robolectric its WebView runs no script, so the test calls the
 * app through the page's bridge (OhaJsInterface.CMD) as the page does, and reads what the app
 * asks the page to run. What reaches Home is recorded where Home joins the manager's PageActions
 * and WebViewCallback to its list listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DevManagerWebViewTest {
    static final String PAGE = "file:///android_asset/html/DeviceManager/index.html";
    Home home;
    DevManagerWebView manager;
    JsBridge page;
    final List<String> toHome = new CopyOnWriteArrayList<>();

    @Before
    public void showManager() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        home = HomeStarter.start(true);
        OhaSettings.setDevManagerMapData("");
        addPage("DemoTens", "http://pages.example/DemoTens/", "Tens", "Neck", 3);
        addPage("&oUART", "http://pages.example/uart/", "Uart", "Arm", 4);
        addPage("Pulse", "http://pages.example/pulse/", "Pulse", "Back", 5);
        manager = new DevManagerWebView(home, home.homeManager);
        manager.setPageActions(new DevManagerWebView.PageActions() {
            public void jumpToPage(int index) { toHome.add("jumpTo " + index); }
            public void updateTitle(int index, String title, String subtitle) { toHome.add("title " + index + " " + title + "/" + subtitle); }
            public void infoOtg() { toHome.add("infoOtg"); }
            public void infoBle() { toHome.add("infoBle"); }
            public void deletePage(int index) { toHome.add("delete " + index); }
            public void updateUrl(int index) { toHome.add("updateUrl " + index); }
            public void updateMap(String mapData) { toHome.add("map " + mapData); }
            public void prevVersion(int index) { toHome.add("undo " + index); }
            public void nextVersion(int index) { toHome.add("redo " + index); }
        });
        manager.setCallback(new DevManagerWebView.WebViewCallback() {
            public void onWebStart(String url) {}
            public void onSwift() {}
            public void onBinaryData(int index, byte[] data) {}
            public String onWebQuery(int index, byte code, byte subCode, int value) { return null; }
            public String onPageCommand(int index, int pageIndex, String command) { toHome.add("command " + command); return "home"; }
            public void onWebFinish(String url) { toHome.add("finished"); }
        });
        manager.attachTo(new FrameLayout(home));
        manager.onResume();
        page = (JsBridge) shadowOf(manager.webView).getJavascriptInterface("OhaJsInterface");
    }

    @After
    public void stopUsageCheck() throws Exception {
        // the check the finished page starts waits 10 s before it asks the server
        Field thread = OnlineChecker.class.getDeclaredField("checkThread");
        thread.setAccessible(true);
        if (thread.get(manager.usageChecker) != null) ((Thread) thread.get(manager.usageChecker)).interrupt();
    }

    void addPage(String model, String url, String title, String subtitle, int id) {
        DataMainList.PageInfo info = new DataMainList.PageInfo();
        info.modelName = model;
        info.softwareUrl = url;
        info.title = title;
        info.subtitle = subtitle;
        info.pageVersion = "1.0";
        info.updatedTime = "20240101";
        info.createdTime = "20230101";
        info.ohaPageId = id;
        home.homeManager.deviceInfoList.add(info);
    }

    String cmd(String command) {
        return page.CMD("ohadm://" + command);
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The manager loads its page 0.6 s after it is shown (2.1 s while it is not Home's current page); the WebView finishes it. */
    void loadPage() throws InterruptedException {
        idleFor(2100);
        long end = System.currentTimeMillis() + 5000;
        while (!PAGE.equals(shadowOf(manager.webView).getLastLoadedUrl()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WebView web = manager.webView;
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        idleFor(500);
    }

    /** What the app asked the page to run, once it has. */
    String ranOnPage(String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(shadowOf(manager.webView).getLastEvaluatedJavascript()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(manager.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void thePageListsThePagesInTheKeptOrder() throws Exception {
        loadPage();
        assertTrue(toHome.contains("finished"));
        assertEquals("DemoTens\rhttp://pages.example/DemoTens/\rTens\rNeck\r1.0\r20240101\r20230101\u0003"
                + "&oUART\rhttp://pages.example/uart/\rUart\rArm\r1.0\r20240101\r20230101\u0003"
                + "Pulse\rhttp://pages.example/pulse/\rPulse\rBack\r1.0\r20240101\r20230101", cmd("getPagedata"));
        // no order kept yet: the list's own, kept and handed to Home
        assertEquals("0:1:2", cmd("getMapdata"));
        assertEquals("0:1:2", OhaSettings.devManagerMapData);
        // the user moves the last page up
        assertEquals("2:0:1", cmd("updateMap_2:0:1"));
        assertEquals("2:0:1", OhaSettings.devManagerMapData);
        assertEquals("2:0:1", cmd("getMapdata"));
        assertEquals("[finished, map 0:1:2, map 2:0:1]", toHome.toString());
    }

    @Test
    public void thePagesCommandsReachHome() {
        assertEquals("OK", cmd("jumpTo_2"));
        assertEquals("OK", cmd("homePage"));
        assertEquals("OK", cmd("curPage"));
        assertEquals("OK", cmd("updateTitle_1\u0003Left arm\u0003Evening"));
        assertEquals("OK", cmd("delete_0"));
        assertEquals("OK", cmd("updateUrl_1"));
        assertEquals("OK", cmd("infoOTG"));
        assertEquals("OK", cmd("infoBLE"));
        assertEquals("OK", cmd("prevVer_2"));
        assertEquals("OK", cmd("nextVer_2"));
        assertEquals("[jumpTo 2, jumpTo -1, jumpTo -2, title 1 Left arm/Evening, delete 0, updateUrl 1, infoOtg, infoBle, undo 2, redo 2]",
                toHome.toString());
    }

    @Test
    public void theAppTellsThePageWhatChanged() throws Exception {
        loadPage();
        cmd("getMapdata");
        manager.plugIn(1, "SN-7");
        assertEquals("plugIn(1, \"SN-7\")", ranOnPage("plugIn(1, \"SN-7\")"));
        manager.plugOut();
        assertEquals("plugOut()", ranOnPage("plugOut()"));
        AppPrefs.usbOtgStatus = -1;
        manager.setOtgEnabled(true);
        assertEquals("updateOTG(\"NA\")", ranOnPage("updateOTG(\"NA\")"));
        manager.setOtgConnected(true);
        assertEquals("updateOTG(\"OK\")", ranOnPage("updateOTG(\"OK\")"));
        manager.setBleConnected(false);
        assertEquals("updateBLE(\"NC\")", ranOnPage("updateBLE(\"NC\")"));
        assertTrue(manager.addPage("New", "http://pages.example/new/", "New", "Leg", "1.1", "20240202", "20240201"));
        assertEquals("addPage(\"New\", \"http://pages.example/new/\", \"New\", \"Leg\", \"1.1\", \"20240202\", \"20240201\")",
                ranOnPage("addPage(\"New\", \"http://pages.example/new/\", \"New\", \"Leg\", \"1.1\", \"20240202\", \"20240201\")"));
        manager.updatePage(0, "DemoTens", "http://pages.example/DemoTens/", "Tens", "Neck", "1.2", "20240303", "20230101", 3);
        assertEquals("updatePage(0, \"DemoTens\", \"http://pages.example/DemoTens/\", \"Tens\", \"Neck\", \"1.2\", \"20240303\", \"20230101\")",
                ranOnPage("updatePage(0, \"DemoTens\", \"http://pages.example/DemoTens/\", \"Tens\", \"Neck\", \"1.2\", \"20240303\", \"20230101\")"));
    }

    @Test
    public void thePageSharesAndOpensItsGuestbook() {
        assertEquals("OK", cmd("share_Tens%20http%3A%2F%2Fpages.example%2Fa%5Fb%2F"));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tens http://pages.example/a_b/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("OK", cmd("guestbook_http%3A%2F%2Fpages.example%2Fbook%2F"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, manager.popupLayout.getVisibility());
        // the guestbook's browser (BrowserPanel) is its one view
        assertEquals(1, manager.popupLayout.getChildCount());
    }

    @Test
    public void theUsageCheckShowsThePhonesCounts() throws Exception {
        DeviceListServer server = new DeviceListServer();
        try {
            AppConfig.primaryHost = server.host();
            server.report("Acme", "Phone 1");
            server.report("Acme", "Phone 1");
            server.report("Other", "X");
            loadPage();
            cmd("getMapdata");
            assertEquals("OK", cmd("checkHW"));
            assertEquals("phoneInfo(\"Phone 1\", 2, 2)", ranOnPage("phoneInfo(\"Phone 1\", 2, 2)"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void homeShowsItsManagerWhosePageRenamesAPage() throws Exception {
        DevManagerWebView homes = HomeStarter.devManager(home);
        View panel = HomeStarter.devManagerPanel(home);
        home.handleDevManagerClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        JsBridge homesPage = (JsBridge) shadowOf(homes.webView).getJavascriptInterface("OhaJsInterface");
        assertEquals("OK", HomeStarter.offMain(home, () -> homesPage.CMD("ohadm://updateTitle_1\u0003Left arm\u0003Evening")));
        assertEquals("Left arm", home.homeManager.deviceInfoList.get(1).title);
        assertEquals("Evening", home.homeManager.deviceInfoList.get(1).subtitle);
        // the subtitle cleared: the page's last field is empty
        assertEquals("OK", HomeStarter.offMain(home, () -> homesPage.CMD("ohadm://updateTitle_1\u0003Right arm\u0003")));
        assertEquals("Right arm", home.homeManager.deviceInfoList.get(1).title);
        assertEquals("", home.homeManager.deviceInfoList.get(1).subtitle);
        home.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void backClosesHomesManagersGuestbookThenTheManager() throws Exception {
        DevManagerWebView homes = HomeStarter.devManager(home);
        View panel = HomeStarter.devManagerPanel(home);
        home.handleDevManagerClick();
        JsBridge homesPage = (JsBridge) shadowOf(homes.webView).getJavascriptInterface("OhaJsInterface");
        assertEquals("OK", HomeStarter.offMain(home, () -> homesPage.CMD("ohadm://guestbook_http%3A%2F%2Fpages.example%2Fbook%2F")));
        assertEquals(View.VISIBLE, homes.popupLayout.getVisibility());
        home.onBackPressed();
        assertEquals(View.INVISIBLE, homes.popupLayout.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        home.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void theGuestbookSearchesTextThatIsNotAnAddressWithItsAmpersandKept() throws Exception {
        DevManagerWebView homes = HomeStarter.devManager(home);
        home.handleDevManagerClick();
        JsBridge homesPage = (JsBridge) shadowOf(homes.webView).getJavascriptInterface("OhaJsInterface");
        assertEquals("OK", HomeStarter.offMain(home, () -> homesPage.CMD("ohadm://guestbook_salt%20%26%20pepper")));
        shadowOf(Looper.getMainLooper()).idle();
        WebView book = homes.popupLayout.findViewById(com.syvimex.home.R.id.mainWebView);
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(book).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String url = shadowOf(book).getLastLoadedUrl();
        assertEquals("salt+%26+pepper", url.substring(url.lastIndexOf('=') + 1));
        // any web page may open here, next to the bridge: it reads no files
        assertFalse(book.getSettings().getAllowFileAccess());
        assertFalse(book.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void anUnknownCommandGoesToHome() {
        assertEquals("home", cmd("other_1"));
        assertEquals("[command ohadm://other_1]", toHome.toString());
    }

    @Test
    public void aMapThatDoesNotFitThePagesIsNotKept() throws Exception {
        // before the page finished loading the map is not taken
        assertNull(cmd("updateMap_1:0:2"));
        loadPage();
        cmd("getMapdata");
        assertNull(cmd("updateMap_1:0"));
        assertEquals("0:1:2", OhaSettings.devManagerMapData);
        assertEquals("[finished, map 0:1:2]", toHome.toString());
    }

    @Test
    public void aKeptMapWithDuplicatesIsRebuilt() {
        OhaSettings.setDevManagerMapData("1:1:0");
        assertEquals("0:1:2", cmd("getMapdata"));
        assertEquals("0:1:2", OhaSettings.devManagerMapData);
    }
}
