/*
 * Starts Home with the terms agreed before each case and takes its manual fragment. The lists are
 * driven with the commands the page sends, either through queryValue on the main thread or through
 * the JsBridge the browser registered as "OhaJsInterface", run via HomeStarter.offMain. Each step
 * idles the main looper before checking, since the lists and panels appear only once their posted
 * work has run. Back handling is checked through handleBack, the action bar icons and Home's back
 * key.
 */
package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.JsBridge;
import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The manual's page as Home's pager holds it: its web part (the browser) and the acupoint lists
 * that the web page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManualPageTest {
    /**
     * Both are replaced before every case, so no Home or panel state carries over.
     */
    private Home home;
    private fra_user_manual_main manual;

    @Before
    public void startHome() {
        home = HomeStarter.start(true);
        manual = home.userManualFragment;
    }

    /** The lists' command as the page sends it, then the main looper. */
    private void open(String cmd) {
        // The returned value is dropped, and HomeStarter.idle then runs the UI work the command
        // posted.
        manual.webCallback.queryValue(-1, -1, cmd);
        HomeStarter.idle();
    }

    /** The page's script as a phone runs it: on the WebView's own thread, then the main looper. */
    private void pageCommand(JsBridge script, String cmd) throws Exception {
        // offMain lays the screen out and then runs CMD on a thread named "JavaBridge", so a view
        // touched from the page's side throws there as on a phone.
        HomeStarter.offMain(home, () -> script.CMD(cmd));
    }

    private View shownList(int id) {
        View list = manual.container.findViewById(id);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    @Test
    public void webPageOpensTheListsInItsMode() {
        assertTrue(home.pager.getAdapter().getCount() > 1);
        // The call returns null and shows nothing until the looper is idled.
        assertNull(manual.webCallback.queryValue(-1, -1, "oha://userManual"));
        HomeStarter.idle();
        ExpandableListView categories = (ExpandableListView) shownList(R.id.user_manual_list);
        List<Object> groups = new ArrayList<Object>();
        for (int i = 0; i < categories.getExpandableListAdapter().getGroupCount(); i++) {
            groups.add(categories.getExpandableListAdapter().getGroup(i));
        }
        // Each group is a map under the key "group", three categories in all.
        assertEquals("[{group=Head and neck}, {group=Sleep}, {group=Digestion}]", groups.toString());
        // At the top level handleBack returns true and detaches the panel itself.
        assertTrue(manual.manualPanel.handleBack());
        assertFalse(manual.manualPanel.attached);

        open("oha://userManual_4");
        ListAdapter cures = ((ListView) shownList(R.id.user_manual_list2)).getAdapter();
        // Mode 4 lists a single cure, numbered from 1 in its row text.
        assertEquals(1, cures.getCount());
        assertEquals("1.Indigestion", ((android.widget.TextView) cures.getView(0, null, null).findViewById(R.id.main_text)).getText().toString());
    }

    private static String rowText(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((android.widget.TextView) view.findViewById(R.id.main_text)).getText().toString();
    }

    @Test
    public void aCuresPointOpensItsDetailAndTheCureIsKeptAsFavourite() {
        open("oha://userManual_0_Headache");
        ListView points = (ListView) shownList(R.id.user_manual_list2);
        String point = rowText(points, 1);
        // Either point name is accepted in row 1, and the row text serves as the failure message.
        assertTrue(point, point.endsWith("Fengchi") || point.endsWith("Hegu"));
        points.performItemClick(points.getAdapter().getView(1, null, points), 1, 1);
        // One back closes only the detail popup; the panel stays open for the favourite steps.
        assertTrue(manual.manualPanel.detailPopup.attached);
        manual.manualPanel.handleBack();
        assertFalse(manual.manualPanel.detailPopup.attached);

        // The cure's key comes from behaviorDb so it can be looked up in searchDb, and the first
        // icon click makes it a favourite.
        String cure = manual.behaviorDb.getPointKeyType1("Headache");
        manual.manualPanel.favoriteIcon.performClick();
        assertTrue(manual.searchDb.isFavoriteType1(cure));
        manual.manualPanel.handleBack();
        // Mode 10 lists the favourites, with "1.Headache" in row 1; the panel is closed before
        // each reopening.
        open("oha://userManual_10");
        ListView favourites = (ListView) shownList(R.id.user_manual_list2);
        assertEquals("1.Headache", rowText(favourites, 1));
        manual.manualPanel.handleBack();

        open("oha://userManual_0_Headache");
        manual.manualPanel.favoriteIcon.performClick();
        // A second icon click, after reopening the cure, removes the favourite again.
        assertFalse(manual.searchDb.isFavoriteType1(cure));
    }

    @Test
    public void emptyFavouritesAndAnUnknownCureListNothing() {
        open("oha://userManual_10");
        ListAdapter favourites = ((ListView) shownList(R.id.user_manual_list2)).getAdapter();
        // With no favourites the list has no rows at all, while an unknown cure still gets its
        // headline row.
        assertEquals(0, favourites.getCount());
        manual.manualPanel.handleBack();
        open("oha://userManual_0_Nothing");
        // the headline alone
        assertEquals(1, ((ListView) shownList(R.id.user_manual_list2)).getAdapter().getCount());
    }

    @Test
    public void anEngineSuggestionSearchesTheTypedText() throws Exception {
        manual.showExtraText("http://localhost/notice.html");
        manual.manualView.searchView.setQuery("Head", false);
        ListView suggestions = manual.manualView.suggestionList;
        // The engine row may be first or second among the suggestions, so its index is found
        // before the click.
        int row = home.getString(R.string.search_google).equals(suggestions.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals(home.getString(R.string.search_google), suggestions.getAdapter().getItem(row));
        suggestions.performItemClick(null, row, row);
        String search = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=Head";
        WebView web = manual.manualView.contentWebView;
        // Polls at most 200 times, each advancing the looper's clock by 100 ms and sleeping 10 ms
        // of real time so work on other threads can post back, until the search address is the
        // last one loaded.
        for (int i = 0; i < 200 && !search.equals(shadowOf(web).getLastLoadedUrl()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(search, shadowOf(web).getLastLoadedUrl());
        // any address or search result opens here next to the bridge: it reads no files
        assertFalse(web.getSettings().getAllowFileAccess());
    }

    @Test
    public void thePhonesBackKeyClosesTheListsThenTheBrowserBeforeTheTabsGoBack() throws Exception {
        // Tab 1 is made current so the last back key can be seen to move the pager to tab 0.
        home.pager.setCurrentItem(1);
        manual.showExtraText("http://localhost/notice.html");
        pageCommand((JsBridge) shadowOf(manual.manualView.contentWebView).getJavascriptInterface("OhaJsInterface"), "oha://userManual");
        assertTrue(manual.manualPanel.attached);
        // Back closes the lists first, then the browser, and only then moves the pager.
        home.onBackPressed();
        assertFalse(manual.manualPanel.attached);
        assertTrue(manual.manualView.isShown);
        home.onBackPressed();
        assertFalse(manual.manualView.isShown);
        assertEquals(1, home.pager.getCurrentItem());
        home.onBackPressed();
        assertEquals(0, home.pager.getCurrentItem());
    }

    @Test
    public void theActionBarsIconsOverTheBrowserActOnTheirOwnPanels() throws Exception {
        manual.showExtraText("http://localhost/notice.html");
        pageCommand((JsBridge) shadowOf(manual.manualView.contentWebView).getJavascriptInterface("OhaJsInterface"), "oha://userManual_0_Headache");
        // The command sets the action bar's custom title to the cure's name.
        assertEquals("Headache", ((TextView) home.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        ListView points = (ListView) shownList(R.id.user_manual_list2);
        points.performItemClick(points.getAdapter().getView(1, null, points), 1, 1);
        // The close icon detaches the point's detail, the back icon detaches the lists and hides
        // the action bar, and closeView hides the browser.
        home.getActionBar().getCustomView().findViewById(R.id.close).performClick();
        assertFalse(manual.manualPanel.detailPopup.attached);
        home.getActionBar().getCustomView().findViewById(R.id.backIcon).performClick();
        assertFalse(manual.manualPanel.attached);
        assertFalse(home.getActionBar().isShowing());
        manual.manualView.closeView.performClick();
        assertFalse(manual.manualView.isShown);
    }

    @Test
    public void noticeLinkOpensTheBrowserWhosePageReachesTheApp() throws Exception {
        // The submitted query is kept and offered again below as a suggestion for "Head".
        manual.searchTarget.onQuerySubmit("headache relief");
        String url = "http://localhost/notice.html";
        manual.showExtraText(url);
        assertTrue(manual.manualView.isShown);
        // The browser's bgWebCtrl is the fragment's webViewCtrl, until the browser closes and
        // webViewCtrl becomes null.
        assertSame(manual.manualView.bgWebCtrl, manual.webViewCtrl);
        // the page loads once the controller page's options are looked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(url, shadowOf(manual.manualView.contentWebView).getLastLoadedUrl());

        manual.manualView.searchView.setQuery("Head", false);
        assertEquals(View.VISIBLE, manual.manualView.suggestionList.getVisibility());
        ListAdapter suggestions = manual.manualView.suggestionList.getAdapter();
        boolean found = false;
        for (int i = 0; i < suggestions.getCount(); i++) {
            found |= "headache relief".equals(suggestions.getItem(i));
        }
        assertTrue(found);

        // the page's script reaches the app through the page's controller: the lists in a mode,
        // and the pager's hand-on of a swipe through the handler the pager gave the page
        final boolean[] swiped = {false};
        // A one-element array lets the anonymous handler set a flag the test can read; only
        // onSwift does anything.
        manual.setJsInterface2(new CommandHandler() {
            public String runCommand(String jsCall) { return null; }
            public void onSwift() { swiped[0] = true; }
            public void writeData(int port, byte[] data) {}
            public String readData(int id, byte b1, byte b2, int bLen) { return null; }
            public void onTest(String data) {}
            public void onStopPolling() {}
        });
        JsBridge script = (JsBridge) shadowOf(manual.manualView.contentWebView).getJavascriptInterface("OhaJsInterface");
        // Mode 9, sent through the bridge, shows the categories list together with the position
        // panel.
        pageCommand(script, "oha://userManual_9");
        shownList(R.id.user_manual_list);
        assertTrue(manual.manualPanel.positionPanel.shown);
        // Swift on the registered bridge reaches the handler given by setJsInterface2.
        script.Swift();
        assertTrue(swiped[0]);
        manual.manualPanel.handleBack();

        // The browser's onBackPressed returns true, hides the browser and clears webViewCtrl.
        assertTrue(manual.manualView.onBackPressed());
        assertFalse(manual.manualView.isShown);
        assertNull(manual.webViewCtrl);
    }
}
