package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.config.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BrataliaUsbDevice;
import standin.ShadowHidConnection;
import standin.ShadowHidRequest;

/**
 * Runs from the controller tab: Home shows the brataLia controller page while a brataLia device is
 * plugged in on the USB stand-in; what the page sets reaches the device, and finished runs go to
 * UserBehaviorDb and show in used_times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidConnection.class, ShadowHidRequest.class})
public class ControllerRunTest {

    final Application app = RuntimeEnvironment.getApplication();
    Home home;
    BrataliaUsbDevice device;
    fraHome_Pro page;

    @Before
    public void plugInAndShowTheControllerTab() throws Exception {
        AppPrefs.init(app);
        AppPrefs.setHaveBrataliaPro(true);
        AppPrefs.setTabBrataliaProIndex(2);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        HomeStarter.servePluginService();
        home = HomeStarter.start(true);
        // a brataLia device with no page of its own: the controller page runs it
        device = new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef");
        device.plugIn(true);
        List<Intent> started = new ArrayList<>();
        // the plug-in is done: the device is taken up, the plug-in service started and the wake lock held
        assertTrue("timed out", HomeStarter.runUntil(() -> home.homeManager.brataliaDeviceState == 0 && !started.isEmpty()
                && Home.wakeLock != null && Home.wakeLock.isHeld(), started));
        page = home.homeManager.homeFragment;
        home.switchPage(home.fragmentList.indexOf(page));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page measures itself 800 ms after its first resume
    }

    @After
    public void closeHome() {
        home.finish();
        Home.wakeLock = null;
        DataMainList.hasBrataLiaPage = false;
        AppPrefs.setHaveBrataliaPro(false);
        AppPrefs.setTabBrataliaProIndex(-1);
    }

    private View view(int id) {
        return page.getView().findViewById(id);
    }

    /** used_times as the app opens it after a run, with the remaining-use counter. */
    private used_times usedTimes() {
        Intent intent = new Intent(app, used_times.class).putExtra("bIsUserTimmeCharge", true);
        return Robolectric.buildActivity(used_times.class, intent).setup().get();
    }

    /** The day's one run in used_times' week view. */
    private static View todaysRun(used_times activity) {
        ExpandableListView days = activity.findViewById(R.id.expandableList);
        ExpandableListAdapter adapter = days.getExpandableListAdapter();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(1, adapter.getChildrenCount(day));
        return adapter.getChildView(day, 0, false, null, days);
    }

    private static void press(Dialog dialog, int id) {
        dialog.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theLevelsAndPulseWidthSetOnThePageReachTheDevice() {
        int strength = home.homeManager.strengthLevel;
        int frequency = home.homeManager.frequencyLevel;
        view(R.id.pro_strength_up).performClick();
        view(R.id.pro_frequency_down).performClick();
        assertEquals(strength + 1, device.strength);
        assertEquals(frequency - 1, device.frequency);

        SeekBar width = (SeekBar) view(R.id.pro_width_seek);
        width.setProgress(9);
        shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);
        assertEquals(10, device.width);
        // the start sends the width the page shows, not the stored one
        view(R.id.pro_main_button).performClick();
        assertEquals(10, device.width);
        view(R.id.pro_main_button).performClick();
    }

    @Test
    public void theMainButtonRunsTheDeviceAndTheFinishedRunCountsInUsedTimes() {
        UserBehaviorDb db = new UserBehaviorDb(app).open();
        db.updateRemainTimes(1, 2); // 2 s of the usage limit left
        db.close();

        view(R.id.pro_main_button).performClick();
        assertTrue(device.running);
        assertEquals(home.homeManager.strengthLevel, device.strength);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the stored countdown, stopped after 3 s
        view(R.id.pro_main_button).performClick();
        assertFalse(device.running);
        assertFalse(HomeManager.runState.running);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // a stopped run's clock stands

        // the run's elapsed 3 s (not its target) with its level, shown one-based; the limit is used up and stays so
        used_times activity = usedTimes();
        View run = todaysRun(activity);
        assertEquals("00:03", text(run, R.id.TxtValue));
        assertEquals(String.valueOf(home.homeManager.strengthLevel + 1), text(run, R.id.TxtStrength));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.infoText).endsWith("00Hour : 00Min : 00Sec "));
    }

    @Test
    public void aRunStoppedWithinItsFirstSecondIsRecordedWithItsOwnLevels() {
        assertNotEquals(home.homeManager.strengthLevel, home.homeManager.frequencyLevel); // 6 and 4 on a new phone
        view(R.id.pro_main_button).performClick();
        view(R.id.pro_main_button).performClick();

        View run = todaysRun(usedTimes());
        assertEquals("00:00", text(run, R.id.TxtValue));
        assertEquals(String.valueOf(home.homeManager.strengthLevel + 1), text(run, R.id.TxtStrength));
        assertEquals(String.valueOf(home.homeManager.frequencyLevel + 1), text(run, R.id.TxtFrequency));
    }

    @Test
    public void aCountdownSetInTheSettingsDialogEndsTheRunOnceWithItsLevelsAndWidth() {
        OhaSettings.setMinute(20); // the stored target, 20 min as on a new phone
        AppPrefs.setShowEndMessage(false);
        SeekBar width = (SeekBar) view(R.id.pro_width_seek);
        width.setProgress(5);
        shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);
        view(R.id.pro_settings_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        press(dialog, R.id.pro_timer_ten_down); // 10
        press(dialog, R.id.pro_timer_ten_down); // wraps to 60
        press(dialog, R.id.pro_timer_ten_up); // wraps to 01
        dialog.findViewById(R.id.pro_end_message).performClick(); // the end message on
        dialog.findViewById(R.id.pro_timer_ok).performClick();

        view(R.id.pro_main_button).performClick();
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(device.running);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(device.running);
        assertFalse(HomeManager.runState.running);
        assertEquals(home.getString(R.string.pro_countdown_finished), ShadowToast.getTextOfLatestToast());

        // the clock stands at the target again, and the run is one row of 1 min at width 6; its 60 s
        // come off the remaining use time once
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(4800 - 60, home.homeManager.tabManager.getRemainTimes());
        assertEquals("01=00 ", text(page.getView(), R.id.pro_minute_text));
        View run = todaysRun(usedTimes());
        assertEquals("01:00", text(run, R.id.TxtValue));
        assertEquals("6", text(run, R.id.TxtStrengthWidth));
        assertEquals(String.valueOf(home.homeManager.strengthLevel + 1), text(run, R.id.TxtStrength));
    }

    @Test
    public void aNewTimeSetBetweenTwoRunsStartsANewRecord() throws Exception {
        view(R.id.pro_main_button).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        view(R.id.pro_main_button).performClick();
        String first = home.homeManager.urlSuffix;
        view(R.id.pro_settings_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        press(dialog, R.id.pro_timer_ten_down);
        dialog.findViewById(R.id.pro_timer_ok).performClick();
        // a record's key is the wall clock's second: the next run starts in a later one
        while (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).equals(first)) {
            Thread.sleep(10);
        }
        view(R.id.pro_main_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view(R.id.pro_main_button).performClick();

        ExpandableListView days = usedTimes().findViewById(R.id.expandableList);
        assertEquals(2, days.getExpandableListAdapter().getChildrenCount(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
    }

    @Test
    public void theUsageHistoryOpensFromTheSettingsPage() {
        view(R.id.pro_main_button).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        view(R.id.pro_main_button).performClick();

        home.switchPage(0);
        ListView rows = (ListView) home.infoFragment.getView().findViewById(R.id.info_list);
        View history = rows.getAdapter().getView(0, null, rows);
        assertEquals(home.getResources().getStringArray(R.array.tab_info_compact)[0], text(history, R.id.itemText));
        history.findViewById(R.id.itemRow).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(used_times.class.getName(), intent.getComponent().getClassName());
        View run = todaysRun(Robolectric.buildActivity(used_times.class, intent).setup().get());
        assertEquals("00:02", text(run, R.id.TxtValue));
    }

    @Test
    public void theTermsRowShowsItsDialogAgainAfterATouchOutsideClosedIt() {
        home.switchPage(0);
        ListView rows = (ListView) home.infoFragment.getView().findViewById(R.id.info_list);
        View terms = rows.getAdapter().getView(4, null, rows);
        assertEquals(home.getResources().getStringArray(R.array.tab_info_compact)[4], text(terms, R.id.itemText));
        terms.findViewById(R.id.itemRow).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        first.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(first.isShowing());

        terms.findViewById(R.id.itemRow).performClick();
        assertNotEquals(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
