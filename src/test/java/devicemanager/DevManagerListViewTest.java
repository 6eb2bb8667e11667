/*
 * Robolectric tests for DevManagerListView over a Home started through HomeStarter, with two pages
 * added to home.homeManager.deviceInfoList. Each listener callback appends a string to heard, so a
 * test can compare the exact sequence of events. Several tests switch the static
 * AppConfig.useDevManagerMap off so the device button opens Home's own list panel, and they
 * restore it in finally because the flag outlives the test. After most actions the main looper is
 * idled so that posted work runs before the checks.
 */
package devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AppPrefs;

import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.OhaSettings;
import com.syvimex.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The device manager's native list as Home shows it. */
@RunWith(RobolectricTestRunner.class)
public class DevManagerListViewTest {
    Home home;
    DevManagerListView list;
    /**
     * A thread-safe list, so callbacks can append while the test reads it.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void showList() {
        home = HomeStarter.start(true);
        // Position 0 is DemoTens with no update pending, and position 1 is &oUART with needsUpdate
        // set. The tests refer to rows by these positions.
        addPage("DemoTens", "Tens", "Neck", 3, false);
        addPage("&oUART", "Uart", "Arm", 4, true);
        list = new DevManagerListView(home, home.homeManager);
        list.setListener(new DevManagerListView.DevManagerListener() {
            public void onItemSelected(int idx) { heard.add("select " + idx); }
            public void onItemUpdated(int ohaIndex, String title, String ver) { heard.add("updated " + ohaIndex + " " + title + "/" + ver); }
            public void onRefresh() { heard.add("refresh"); }
            public void onSettingsClick() { heard.add("settings"); }
            public void onHomeClick() { heard.add("home"); }
            public void onDeleteItem(int position) { heard.add("delete " + position); }
            public void onUpdateItem(int position) { heard.add("update " + position); }
            public void onItemHide(int position) { heard.add("hide " + position); }
            public boolean onSettingsLongClick() { heard.add("settings long"); return true; }
            public void onItemIconClick(int position) { heard.add("icon " + position); }
            public void onItemMove(int position) { heard.add("move " + position); }
            public void onItemCopy(int position) { heard.add("copy " + position); }
            public void onItemFavorite(int position) { heard.add("favorite " + position); }
            public void onAddClick() { heard.add("add"); }
        });
        FrameLayout container = new FrameLayout(home);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(container);
        // The view is shown in a container attached to the activity's content, resumed, and then
        // the looper is idled so the rows exist before any test reads them.
        list.showView(container);
        list.onResume();
        idle();
    }

    void addPage(String model, String title, String subtitle, int id, boolean needsUpdate) {
        DataMainList.PageInfo info = new DataMainList.PageInfo();
        info.modelName = model;
        info.softwareUrl = "http://pages.example/" + id + "/";
        info.title = title;
        info.subtitle = subtitle;
        info.pageVersion = "1." + id;
        info.ohaPageId = id;
        info.tabIndex = id;
        info.needsUpdate = needsUpdate;
        home.homeManager.deviceInfoList.add(info);
    }

    static void idle() {
        // Runs every task due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View row(int position) {
        // getChildAt indexes visible children, which matches adapter positions here because both
        // rows are shown without scrolling.
        return list.listView.getChildAt(position);
    }

    /**
     * The long press opens the row menu, and the item index picks an entry. As the tests use them,
     * 0 renames, 1 deletes, 2 copies, 3 moves and 4 hides.
     */
    void longPressAndChoose(int position, int item) {
        row(position).findViewById(R.id.rowLayout).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void withoutAMapTheDeviceButtonShowsTheListInsteadOfTheTabsUntilARowOrHomeIsChosen() {
        // Without the map, the device button shows leftPanel and hides the pager. Clicking a row
        // reverses that.
        AppConfig.useDevManagerMap = false;
        try {
            home.findViewById(R.id.deviceFloatButton).performClick();
            idle();
            View panel = home.findViewById(R.id.leftPanel);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(View.INVISIBLE, home.findViewById(R.id.pager).getVisibility());
            ListView rows = (ListView) panel.findViewById(R.id.list);
            assertEquals(2, rows.getAdapter().getCount());
            rows.getChildAt(1).findViewById(R.id.rowLayout).performClick();
            idle();
            assertEquals(View.INVISIBLE, panel.getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
            // the list's home icon: the manual's tab
            home.findViewById(R.id.deviceFloatButton).performClick();
            idle();
            // The panel hides and the pager lands on item 1.
            panel.findViewById(R.id.home_icon).performClick();
            idle();
            assertEquals(View.INVISIBLE, panel.getVisibility());
            assertEquals(1, home.pager.getCurrentItem());
        } finally {
            AppConfig.useDevManagerMap = true;
        }
    }

    /** Home's own list, as the device button shows it without a map. */
    View homesList() {
        home.findViewById(R.id.deviceFloatButton).performClick();
        idle();
        return home.findViewById(R.id.leftPanel);
    }

    @Test
    public void theListsSettingsIconOpensTheSettingsPage() {
        AppConfig.useDevManagerMap = false;
        try {
            // Starting from page 1 makes it visible when the settings icon moves the pager to item
            // 0.
            home.switchPage(1);
            homesList().findViewById(R.id.device_icon).performClick();
            idle();
            assertEquals(View.INVISIBLE, home.findViewById(R.id.leftPanel).getVisibility());
            assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        } finally {
            AppConfig.useDevManagerMap = true;
        }
    }

    @Test
    public void theListsCopyPutsThePagesUrlOnTheClipboardAndMoveTakesItFirst() {
        AppConfig.useDevManagerMap = false;
        try {
            ListView rows = (ListView) homesList().findViewById(R.id.list);
            rows.getChildAt(1).findViewById(R.id.rowLayout).performLongClick();
            // Item 2 is copy: a dialog shows "URL : " plus page 4's softwareUrl, and its positive
            // button puts the bare URL on the clipboard.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            View copy = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
            assertEquals("URL : http://pages.example/4/", ((TextView) copy.findViewById(R.id.dialog_message)).getText().toString());
            copy.findViewById(R.id.btn_positive).performClick();
            ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("http://pages.example/4/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            rows.getChildAt(1).findViewById(R.id.rowLayout).performLongClick();
            // Item 3 moves row 1 to the front, so the kept order becomes "1:0".
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            assertEquals("1:0", OhaSettings.devManagerMapData);
        } finally {
            AppConfig.useDevManagerMap = true;
            // Clearing the static map data keeps the moved order from reaching later tests.
            OhaSettings.devManagerMapData = "";
        }
    }

    @Test
    public void rowsShowThePagesAndPassTheirClicks() {
        assertEquals(2, list.listView.getAdapter().getCount());
        View row = row(1);
        assertEquals("Uart", ((TextView) row.findViewById(R.id.lbTitle)).getText().toString());
        assertEquals("Arm", ((TextView) row.findViewById(R.id.lbValue)).getText().toString());
        // The badge is visible only on the row whose page has needsUpdate set.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvBadge).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.tvBadge).getVisibility());
        // Each part of the row reports its own event in turn: the row selects, ibStatus is the
        // icon, the badge asks for an update, and ibFavorite marks a favourite. After these
        // clicks, page 1's isSameUrl is true.
        row.findViewById(R.id.rowLayout).performClick();
        row.findViewById(R.id.ibStatus).performClick();
        row.findViewById(R.id.tvBadge).performClick();
        row.findViewById(R.id.ibFavorite).performClick();
        assertEquals("[select 1, icon 1, update 1, favorite 1]", heard.toString());
        assertTrue(home.homeManager.deviceInfoList.get(1).isSameUrl);
    }

    @Test
    public void theInfoAndVersionDialogsShowTheVersions() throws Exception {
        // The info dialog shows "Version=" followed by pageVersion, which is "1.4" for id 4.
        row(1).findViewById(R.id.ivInfo).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version=1.4", shadowOf(info).getMessage().toString());
        list.versionButton.performClick();
        AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
        // The version dialog's text is built from the installed package's versionName.
        String name = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        assertEquals("Version : " + name, shadowOf(version).getMessage().toString());
        assertEquals(home.getString(R.string.btnManualCheck), version.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theLongPressMenuRenamesDeletesCopiesMovesAndHides() {
        longPressAndChoose(1, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(edit).getView();
        // The rename dialog holds the title field at child 0 and the version field at child 1, and
        // the title field starts with the page's title.
        assertEquals("Uart", ((EditText) fields.getChildAt(0)).getText().toString());
        ((EditText) fields.getChildAt(0)).setText("Left arm");
        ((EditText) fields.getChildAt(1)).setText("2.0");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        longPressAndChoose(1, 1);
        // Delete asks for confirmation, and the positive button is what sends "delete 1".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Copy, move and hide on row 0 reach the listener without a further button press.
        longPressAndChoose(0, 2);
        longPressAndChoose(0, 3);
        longPressAndChoose(0, 4);
        // the rename carries Home's device lookup (getUsbDeviceId): no device layer holds the page
        assertEquals("[updated -1 Left arm/2.0, delete 1, copy 0, move 0, hide 0]", heard.toString());
    }

    @Test
    public void holdingARowOpensItsMenuWithoutRunningTheDevice() {
        View rowLayout = row(1).findViewById(R.id.rowLayout);
        long now = SystemClock.uptimeMillis();
        // A synthetic press: the down event, then the clock advanced past the long-press timeout
        // plus 100 ms so the long press fires, then the up event at the new time.
        rowLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        rowLayout.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The up event after the long press must not count as a click, so no select event is
        // heard.
        assertTrue(heard.toString(), heard.isEmpty());
    }

    @Test
    public void onlyCustomPagesCanBeRenamed() {
        // Renaming row 0 (DemoTens) shows the not-supported toast and calls no listener.
        longPressAndChoose(0, 0);
        assertEquals(home.getString(R.string.msg_notsupported), ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void theDeviceIconFollowsTheOtgStateAndEditMode() {
        // usbOtgStatus -1 gives the disabled icon, 1 gives the normal icon, and edit mode gives
        // the done icon. setIconEnabled is called again after each status change.
        AppPrefs.usbOtgStatus = -1;
        list.setIconEnabled(true);
        idle();
        assertEquals(R.drawable.normal_bar_disabled_icon, shadowOf(list.mainIcon.getDrawable()).getCreatedFromResId());
        AppPrefs.usbOtgStatus = 1;
        list.setIconEnabled(true);
        idle();
        assertEquals(R.drawable.normal_bar_icon, shadowOf(list.mainIcon.getDrawable()).getCreatedFromResId());
        list.mainIcon.performLongClick();
        list.setEditMode(true);
        idle();
        assertEquals(R.drawable.done_bar_icon, shadowOf(list.mainIcon.getDrawable()).getCreatedFromResId());
        list.mainIcon.performLongClick();
        list.mainIcon.performClick();
        // Two long presses are made, but only one "settings long" reaches the listener.
        assertEquals("[settings long, settings]", heard.toString());
    }

    @Test
    public void backClosesTheListsBrowserThenTheList() {
        AppConfig.useDevManagerMap = false;
        try {
            // Starting on page 1 lets the last check confirm that closing the list leaves the
            // pager where it was.
            home.switchPage(1);
            View panel = homesList();
            ViewGroup browser = (ViewGroup) panel.findViewById(R.id.layoutContainer);
            // The browser button adds one child to layoutContainer. The first back removes it and
            // keeps the panel, and the second back hides the panel.
            panel.findViewById(R.id.btn_webbrowser).performClick();
            assertEquals(1, browser.getChildCount());
            home.onBackPressed();
            idle();
            assertEquals(0, browser.getChildCount());
            assertEquals(View.VISIBLE, panel.getVisibility());
            home.onBackPressed();
            idle();
            assertEquals(View.INVISIBLE, panel.getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
            assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        } finally {
            AppConfig.useDevManagerMap = true;
        }
    }

    @Test
    public void theBrowserButtonOpensTheManualsBrowser() {
        // handleBack returns true while it closes the open manual browser, and false once there is
        // nothing left to close.
        list.webButton.performClick();
        assertEquals(View.VISIBLE, list.manualContainer.getVisibility());
        assertTrue(list.manualPanel.isShown);
        // back closes the browser first
        assertTrue(list.handleBack());
        assertTrue(!list.manualPanel.isShown);
        assertTrue(!list.handleBack());
    }
}
