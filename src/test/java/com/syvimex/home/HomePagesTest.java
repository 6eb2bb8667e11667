/*
 * Robolectric tests of Home's tabs, built from a two-page table that `storePages` writes into
 * preferences before each start. Tabs 0 and 1 are always the info page and the manual, and each
 * stored page follows as a tab. The device manager panel is driven through its `JsBridge` on a
 * thread other than the main one, and `devManagerMapData` holds its tab order as page ids joined
 * by ':'. The tests cover switching, renaming, deleting, reordering, font size and plug-in page
 * matching. `storePages` is also used by `HomeEventsTest`.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ListView;
import android.view.View;

import app.config.AppPrefs;
import app.devicecheck.InfoFragment;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.JsBridge;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.usermanual.fra_user_manual_main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The page tabs: Home shows the device layer's page table as tabs after its two fixed tabs, and its
 * pages are switched, renamed and deleted through Home.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {

    static final String URL_A = "http://www.vendor.example/OHA/OHA_API/DemoTens/default.html";
    static final String URL_B = "http://www.vendor.example/OHA/OHA_API/DemoHeat/default.html";
    Home home;

    /** Pages the device layer keeps (OhaCtrl's page table): id, model, URL, title. */
    static void storePages(String[]... pages) {
        StringBuilder table = new StringBuilder();
        for (String[] page : pages) {
            String[] fields = {page[0], page[1], page[1], "1.0", page[2].replace("default.html", "Config.html"), page[2],
                    page[3], "sub " + page[3], "null", "0"};
            table.append(String.join(OhaOptions.delimiterTwo, fields)).append(OhaOptions.delimiterOne);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("OHAPrefName", Context.MODE_PRIVATE)
                .edit().putString("OHAPageTable", table.toString()).commit();
    }

    @Before
    public void start() {
        storePages(new String[] {"0", "DemoTens", URL_A, "Tens"}, new String[] {"1", "DemoHeat", URL_B, "Heat"});
        home = HomeStarter.start(false);
    }

    @After
    public void clearMap() {
        // The order map is static, so it is cleared after each test to keep one test's reorder out
        // of the next.
        OhaSettings.devManagerMapData = "";
    }

    private FragmentOhaWebCtrl page(int tab) {
        // Only tabs 2 and up hold device pages. Tabs 0 and 1 would fail this cast.
        return (FragmentOhaWebCtrl) home.fragmentList.get(tab);
    }

    /** The device manager's page, whose commands a phone calls on its WebView's own thread. */
    private JsBridge managerPage() {
        View panel = HomeStarter.devManagerPanel(home);
        // The bridge is the object registered on the manager's WebView under the name
        // "OhaJsInterface".
        return (JsBridge) shadowOf((WebView) panel.findViewById(R.id.dm_webview)).getJavascriptInterface("OhaJsInterface");
    }

    /**
     * The device button shows the manager; its WebView loads its page (2.1 s on) and finishes it, the
     * page asks for the order and the app tells it the OTG state.
     */
    private JsBridge shownManager() throws Exception {
        home.deviceFloatButton.performClick();
        WebView web = (WebView) HomeStarter.devManagerPanel(home).findViewById(R.id.dm_webview);
        // The clock is advanced past the 2.1 s delay before the page load is looked for.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        String page = "file:///android_asset/html/DeviceManager/index.html";
        assertTrue(HomeStarter.runUntil(() -> page.equals(shadowOf(web).getLastLoadedUrl()), new ArrayList<>()));
        // Progress and page-finished are raised by hand, since no real page loads under
        // Robolectric.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        JsBridge manager = managerPage();
        // The starting order "0:1" lists the page ids in table order.
        assertEquals("0:1", HomeStarter.offMain(home, () -> manager.CMD("ohadm://getMapdata")));
        // Showing the manager ends with an `updateOTG…` script call into the page, and the test
        // waits for that call.
        assertTrue(HomeStarter.runUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("updateOTG"), new ArrayList<>()));
        return manager;
    }

    /** The tab the pager shows: its title and its page. */
    private void assertShows(String title, int pageId) {
        HomeStarter.idle();
        assertEquals(title, home.getTitle().toString());
        // The adapter's current WebView page and Home's current fragment must be the same object,
        // so the title and the page agree.
        assertSame(home.fragmentAdapter2.getCurrentPageWebView(), home.findCurrentWebFragment());
        assertEquals(pageId, home.findCurrentWebFragment().pageId);
    }

    @Test
    public void afterTheManagersUpDownAndADeleteEachTabShowsThePageItsTitleNames() throws Exception {
        JsBridge manager = shownManager();
        // Heat moved up: the first device tab shows it
        assertEquals("1:0", HomeStarter.offMain(home, () -> manager.CMD("ohadm://updateMap_1:0")));
        home.pager.setCurrentItem(2);
        assertShows("Heat", 1);
        home.pager.setCurrentItem(3);
        assertShows("Tens", 0);
        // Open Heat
        HomeStarter.offMain(home, () -> manager.CMD("ohadm://jumpTo_1"));
        // `jumpTo_1` opens tab 2 because Heat now comes first in the order.
        assertEquals(2, home.pager.getCurrentItem());
        assertShows("Heat", 1);
        // Heat deleted: the order of the page left
        home.deviceFloatButton.performClick();
        HomeStarter.offMain(home, () -> manager.CMD("ohadm://delete_1"));
        // Deleting id 1 leaves only "0" in the order, and Tens moves to the first device tab.
        assertEquals("0", OhaSettings.devManagerMapData);
        assertShows("Tens", 0);
    }

    @Test
    public void undoAndRedoOnAPageWithNothingKeptShowTheirMessages() throws Exception {
        JsBridge manager = managerPage();
        HomeStarter.offMain(home, () -> manager.CMD("ohadm://prevVer_1"));
        // The expected text is the quoted title followed by the resource string. The
        // previous-version message has a space between them, while the next-version message does
        // not.
        assertEquals("\"Heat\" " + home.getString(R.string.home_info_software_not_selected_prev), ShadowToast.getTextOfLatestToast());
        HomeStarter.offMain(home, () -> manager.CMD("ohadm://nextVer_1"));
        assertEquals("\"Heat\"" + home.getString(R.string.home_info_software_not_selected_next), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageTableShowsAsTabsAfterTheInfoPageAndTheManual() {
        // The count is 2 fixed tabs plus 2 stored pages.
        assertEquals(4, home.fragmentAdapter2.getCount());
        assertTrue(home.fragmentList.get(0) instanceof InfoFragment);
        assertTrue(home.fragmentList.get(1) instanceof fra_user_manual_main);
        assertEquals(URL_A, page(2).softUrl);
        assertEquals(0, page(2).pageId);
        assertEquals("DemoHeat", page(3).baseUrl);
        // `baseUrl` holds the model name, and `pageIdx` equals the tab index.
        assertEquals(3, page(3).pageIdx);
        assertEquals(2, home.homeManager.getDeviceInfoByOhaId(0).tabIndex);
    }

    @Test
    public void aPageIsSwitchedToRenamedAndDeleted() throws Exception {
        home.switchPage(3);
        HomeStarter.idle();
        assertEquals(3, home.pager.getCurrentItem());
        assertSame(page(3), home.findCurrentWebFragment());
        assertEquals("Heat", home.getTitle().toString());

        // The page with id 1 gets the new title in both Home and the device layer. Its subtitle is
        // stored in `AppPrefs` under its model and id.
        home.applyPageSetting(1, "Warmth", "Back");
        assertEquals("Warmth", home.getTitle().toString());
        assertEquals("Warmth", home.homeManager.deviceManager.getTitle(1));
        assertEquals("Back", AppPrefs.getPageSubtitle("DemoHeat", 1));

        View deleted = page(2).getView();
        // Deleting id 0 detaches its view and shrinks both the list and the adapter to 3. Heat
        // then slides from tab 3 to tab 2.
        assertEquals("OK", HomeStarter.offMain(home, () -> managerPage().CMD("ohadm://delete_0")));
        assertNull(deleted.getParent());
        assertEquals(3, home.fragmentList.size());
        assertEquals(3, home.fragmentAdapter2.getCount());
        assertNull(home.homeManager.getDeviceInfoByOhaId(0));
        assertEquals(1, home.homeManager.deviceManager.getPageList().size());
        assertEquals(URL_B, page(2).softUrl);
    }

    @Test
    public void aRenamedCustomPageKeepsItsTitleAcrossADeleteAndARestart() {
        // The second page's model starts with '&', which is the page this test treats as custom.
        storePages(new String[] {"0", "DemoTens", URL_A, "Tens"}, new String[] {"1", "&DemoHeat", URL_B, "Heat"});
        home = HomeStarter.start(false);
        home.applyPageSetting(1, "Warm back", "Back");
        // Removing list index 0 (Tens) moves the renamed page to tab 2.
        home.removePageByListIndex(0, true);
        HomeStarter.idle();
        assertEquals("Warm back", home.pageTitle(2));
        // A new Home that reads the stored table is expected to show the same title.
        assertEquals("Warm back", HomeStarter.start(false).pageTitle(2));
    }

    @Test
    public void theChosenFontSizeShowsOnThePages() {
        InfoFragment info = home.infoFragment;
        // Both flags are set before `onResume`, so the rebuilt list has the row clicked below.
        info.extended = true;
        info.compact = true;
        info.onResume();
        ListView rows = (ListView) info.getView().findViewById(R.id.info_list);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.itemRow).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Large: WebSettings.TextSize.LARGER, 150 %
        for (int tab = 2; tab < 4; tab++) {
            // Each device tab has two WebViews, and both must use the chosen zoom.
            assertEquals(150, ((WebView) page(tab).getView().findViewById(R.id.mwebView_ctrl)).getSettings().getTextZoom());
            assertEquals(150, ((WebView) page(tab).getView().findViewById(R.id.mwebView)).getSettings().getTextZoom());
        }
    }

    @Test
    public void aSwipeShowsThePagesTitle() {
        home.pager.setCurrentItem(3);
        HomeStarter.idle();
        assertEquals("Heat", home.getTitle().toString());
        home.pager.setCurrentItem(1);
        HomeStarter.idle();
        // The manual tab has no page, so the title falls back to the app name.
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
    }

    @Test
    public void theManagersOpenAndHomeLeaveItForTheirTab() throws Exception {
        View panel = HomeStarter.devManagerPanel(home);
        JsBridge page = managerPage();
        home.deviceFloatButton.performClick();
        // With the table order unchanged, Heat (id 1) is on tab 3. Jumping there also hides the
        // panel.
        assertEquals("OK", HomeStarter.offMain(home, () -> page.CMD("ohadm://jumpTo_1")));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(3, home.pager.getCurrentItem());
        assertEquals("Heat", home.getTitle().toString());

        home.deviceFloatButton.performClick();
        // `homePage` leaves the panel for tab 1, the manual.
        assertEquals("OK", HomeStarter.offMain(home, () -> page.CMD("ohadm://homePage")));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, home.pager.getCurrentItem());
    }

    @Test
    public void theDeviceManagersOrderMapsTabsPastTheFixedOnes() {
        PageVersionItem adapter = home.fragmentAdapter2;
        // The fixed tabs 0 and 1 map to themselves. Device tabs add 2 to the id at their place in
        // "1:0", so tab 2 maps to 3 and tab 3 maps to 2. Tab 4 lies past the list and maps to
        // itself. `getMapIndex(0)` is 1, the position of id 0 in the order.
        adapter.setMapDataList("1:0");
        assertEquals(0, adapter.getMapId(0));
        assertEquals(1, adapter.getMapId(1));
        assertEquals(3, adapter.getMapId(2));
        assertEquals(2, adapter.getMapId(3));
        assertEquals(4, adapter.getMapId(4));
        assertEquals(1, adapter.getMapIndex(0));

        // The new entry 4 is saved as id 2 at the front of the order, giving "2:1:0", so tab 2 now
        // maps to 2 + 2 = 4.
        adapter.updateMapData(4);
        assertEquals("2:1:0", OhaSettings.devManagerMapData);
        assertEquals(4, adapter.getMapId(2));

        // With the map off, tabs map to themselves. The flag is static, so `finally` restores it
        // even when the assert fails.
        AppConfig.useDevManagerMap = false;
        try {
            assertEquals(2, adapter.getMapId(2));
        } finally {
            AppConfig.useDevManagerMap = true;
        }
    }

    @Test
    public void thePluggedDevicesPageIsTheOneItsModelAndUrlMatch() {
        // Model, config URL and page URL all match Heat, so tab 3 and id 1 are chosen.
        assertTrue(home.autoSwitchPluginPage(true, "DemoHeat", URL_B.replace("default.html", "Config.html"), URL_B));
        HomeStarter.idle();
        assertEquals(3, home.pager.getCurrentItem());
        assertEquals(1, home.homeManager.currentOhaId);
        // a page folder matches its default.html; another model's name does not matter for a web page
        assertTrue(home.autoSwitchPluginPage(true, "Other", "", URL_A.replace("/default.html", "")));
        HomeStarter.idle();
        assertEquals(2, home.pager.getCurrentItem());
        // A URL that matches no stored page switches nothing and returns false.
        assertFalse(home.autoSwitchPluginPage(true, "DemoTens", "", "http://www.vendor.example/OHA/OHA_API/Unknown/default.html"));
        // API pages ("api" URLs) match on their model, the part before ':' as the looser rule
        assertTrue(DataMainList.matchesPageOrFallback("api://bg/DM.html", "", "&Tens:2", "api://bg/DM.html", "", "&Tens:5"));
        // The strict match fails on the differing suffix after ':' (2 and 5), which the fallback
        // above accepts.
        assertFalse(DataMainList.matchesPage("api://bg/DM.html", "", "&Tens:2", "api://bg/DM.html", "", "&Tens:5", false));
    }

    @Test
    public void anAddedPageGetsTheTabUnlessABrataliaPageHasNoFitDevice() {
        home.homeManager.currentPageId = 1;
        home.addNewWebPage(1, "DemoHeat", "DemoHeat", "Heat", "", null, null, null, false);
        HomeStarter.idle();
        // The new page takes tab 3, and the current page id stays 1.
        assertEquals(3, home.currentIndex);
        assertEquals(1, home.homeManager.currentPageId);

        DataMainList.hasBrataLiaPage = true;
        try {
            // The brataLia control reports "N/A" as its version.
            assertEquals("N/A", home.homeManager.brataliaCtrl.getVersion());
            home.addNewWebPage(1, "brataLia", "Official", "Heat", "", null, null, null, false);
            HomeStarter.idle();
            // A brataLia page without a fitting device does not get the tab. Page 0 is chosen
            // instead.
            assertEquals("the first page is chosen instead", 0, home.homeManager.currentPageId);
        } finally {
            DataMainList.hasBrataLiaPage = false;
        }
    }

    @Test
    public void aPageZipThatCannotBeReadReachesTheCallerAsAnException() {
        try {
            // The exception's message must name the zip file that could not be read.
            home.homeManager.deviceManager.LoadPageByZipFile(home.getFilesDir() + "/UI.zip");
            throw new AssertionError("no exception");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("UI.zip"));
        }
    }
}
