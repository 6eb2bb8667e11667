/*
 * Writes runs and a remaining-time value straight into UserBehaviorDb, then opens used_times and
 * reads its rows through the adapters. The checks cover the day, week, month and year sums, the
 * remaining-time counter, and the banner chosen from that value. Each case sets the data before
 * open(), since a fresh activity is built to see every change. Clicks on the title and the
 * previous button switch the period shown.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UsedTimesTest {

    /** Saves a run the way HomeManager.saveRecord does: start key "yyyy-MM-dd HH:mm:ss", period in seconds. */
    private static void saveRun(UserBehaviorDb db, Calendar start, long seconds) {
        // The key holds the start time to the second. The calendar fields passed after the period
        // match the indexes the rows are later read at.
        String key = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start.getTime());
        db.insertUserBehavior(key, 0, 0, 4, 7, 4, seconds, start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.WEEK_OF_MONTH), start.get(Calendar.DAY_OF_WEEK), start.get(Calendar.DAY_OF_MONTH),
                "", "", "", "", "", "", "", "", 0);
    }

    /**
     * charge fills the "bIsUserTimmeCharge" extra; with false neither the counter nor the banner
     * shows.
     */
    private static used_times open(boolean charge) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), used_times.class)
                .putExtra("bIsUserTimmeCharge", charge);
        return Robolectric.buildActivity(used_times.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void savedRunsShowPerDayWeekAndMonthWithTheRemainingTime() {
        UserBehaviorDb db = new UserBehaviorDb(RuntimeEnvironment.getApplication()).open();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 12);
        saveRun(db, today, 125);
        // Two runs on one day, 125 s and 3600 s, sum to 3725 s, and the remaining time is set to
        // the same 3725 s.
        saveRun(db, today, 3600);
        db.insertRemainTimes(3725);
        db.close();

        used_times activity = open(true);

        // week: today's day row sums both runs, its children list each run as mm:ss
        ExpandableListView days = activity.findViewById(R.id.expandableList);
        ExpandableListAdapter adapter = days.getExpandableListAdapter();
        // DAY_OF_WEEK counts Sunday as 1, so subtracting one gives the group index with Sunday
        // first.
        int day = today.get(Calendar.DAY_OF_WEEK) - 1;
        View dayRow = adapter.getGroupView(day, false, null, days);
        assertEquals(activity.getResources().getStringArray(R.array.days_names)[day], text(dayRow, R.id.TxtTitle));
        // 3725 s is 62 min and 5 s; the day row keeps counting minutes past the hour instead of
        // showing hours.
        assertEquals("62 min : 5 s", text(dayRow, R.id.TxtTime));
        assertEquals(2, adapter.getChildrenCount(day));
        // The children show each run as minutes:seconds in save order, so 125 s reads 02:05 and
        // 3600 s reads 60:00.
        assertEquals("02:05", text(adapter.getChildView(day, 0, false, null, days), R.id.TxtValue));
        assertEquals("60:00", text(adapter.getChildView(day, 1, false, null, days), R.id.TxtValue));

        // the remaining-use counter and its banner (between 40 min and 2 h left)
        assertEquals(activity.getString(R.string.rest_of_usage_times) + "\n01Hour : 02Min : 05Sec ",
                text(activity.getWindow().getDecorView(), R.id.infoText));
        View banner = activity.findViewById(R.id.chartLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // 3725 s lies between 2400 s (40 min) and 7200 s (2 h), so the background comes from
        // times_110; getCreatedFromResId reports the drawable resource it was built from.
        assertEquals(R.drawable.times_110, shadowOf(banner.getBackground()).getCreatedFromResId());

        // the title cycles week -> month -> year
        TextView period = activity.findViewById(R.id.PeriodText);
        // The first click switches to month mode, whose rows are weeks indexed by WEEK_OF_MONTH
        // minus one; the second switches to year mode, whose rows are months indexed by the
        // zero-based Calendar.MONTH.
        period.performClick();
        ListView weeks = activity.findViewById(R.id.PeriodList);
        View weekRow = weeks.getAdapter().getView(today.get(Calendar.WEEK_OF_MONTH) - 1, null, weeks);
        // Week and month rows drop the seconds, so 3725 s shows as 1 h : 2 min.
        assertEquals("1 h : 2 min", text(weekRow, R.id.TxtTime));
        period.performClick();
        View monthRow = weeks.getAdapter().getView(today.get(Calendar.MONTH), null, weeks);
        assertEquals("1 h : 2 min", text(monthRow, R.id.TxtTime));
        assertTrue(period.getText().toString().startsWith("Year "));
    }

    @Test
    public void remainingTimeBannerFollowsTheUsageLimit() {
        UserBehaviorDb db = new UserBehaviorDb(RuntimeEnvironment.getApplication()).open();
        // 1000 s is 16 min 40 s, below 2400 s, so the last-warning background times_0 is used.
        db.insertRemainTimes(1000);

        // 40 min or less left: the last-warning banner
        used_times activity = open(true);
        View banner = activity.findViewById(R.id.chartLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(R.drawable.times_0, shadowOf(banner.getBackground()).getCreatedFromResId());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.infoText).endsWith("00Hour : 16Min : 40Sec "));

        // 2 h or more left: no banner, the counter still shows
        db.updateRemainTimes(1, 9000);
        // At 9000 s (2 h 30 min) the banner is INVISIBLE rather than GONE, while the counter still
        // reads the time.
        activity = open(true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.chartLayout).getVisibility());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.infoText).endsWith("02Hour : 30Min : 00Sec "));

        // opened without the charge flag (as from the settings page): neither banner nor counter
        db.updateRemainTimes(1, 1000);
        activity = open(false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.chartLayout).getVisibility());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.infoText));
        db.close();
    }

    @Test
    public void monthViewRunsFromDayOneToTheLastWeek() {
        // The runs go into last year, so reaching them in year mode takes one PreButton press;
        // January 1 and 31 at noon fall in the month's first and last weeks.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        Calendar first = Calendar.getInstance();
        first.set(year, Calendar.JANUARY, 1, 12, 0, 0);
        Calendar last = Calendar.getInstance();
        last.set(year, Calendar.JANUARY, 31, 12, 0, 0);
        UserBehaviorDb db = new UserBehaviorDb(RuntimeEnvironment.getApplication()).open();
        saveRun(db, first, 3600);
        saveRun(db, last, 7200);
        db.close();

        // title twice -> year mode, back one year, then January
        used_times activity = open(false);
        TextView period = activity.findViewById(R.id.PeriodText);
        period.performClick();
        period.performClick();
        // Two title clicks reach year mode, and PreButton steps back a year; clicking row 0 then
        // opens January, titled "Year <year>- Month 1".
        activity.findViewById(R.id.PreButton).performClick();
        ListView list = activity.findViewById(R.id.PeriodList);
        list.performItemClick(null, 0, 0);

        assertEquals("Year " + year + "- Month 1", period.getText().toString());
        // With Sunday as the first day, WEEK_OF_MONTH of January 31 equals the number of week rows
        // listed. The first row holds the 3600 s run and the last row the 7200 s one.
        last.setFirstDayOfWeek(Calendar.SUNDAY);
        int weeks = last.get(Calendar.WEEK_OF_MONTH);
        assertEquals(weeks, list.getAdapter().getCount());
        assertEquals("1 h : 0 min", text(list.getAdapter().getView(0, null, list), R.id.TxtTime));
        assertEquals("2 h : 0 min", text(list.getAdapter().getView(weeks - 1, null, list), R.id.TxtTime));
    }
}
