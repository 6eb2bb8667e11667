/*
 * Shows usage time read from UserBehaviorDb at one of three zoom levels held in mnMode: the seven
 * days of a Sunday-started week, the weeks of a month, or the twelve months of a year. Each
 * refresh runs updateTitle, which fixes mnItemCount for the mode, and then refreshData. Its
 * fillData walks the shared calendar over each period, queries the database with start and end
 * date strings, and fills the per-item arrays and lists. Week mode then shows an expandable list
 * of days whose children are single usage records; the other modes show a flat list where a tap
 * drills down one level. The calendar, the database and the mode fields are set in onCreate and
 * must exist before onResume triggers the first refresh.
 */
package com.syvimex.home;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity keeps all period state in its own fields, and both adapters read mnMode,
 * mnItemCount and the arrays directly, so what they draw depends on those fields still matching
 * the last fillData call.
 */
public class used_times extends Activity {

	/**
	 * Opened in onCreate, closed and reopened by refreshData after a failed fill, and closed in
	 * onDestroy.
	 */
	private UserBehaviorDb database;
	// 1: days of a week, 2: weeks of a month, 3: months of a year
	private int mnMode = 1;

	/**
	 * Number of rows for the current mode; updateTitle resets it to 7, 6 or 12, and in month mode
	 * fillData cuts it down to the real number of weeks.
	 */
	private int mnItemCount = 7;

	private ListView moListView = null;
	private ExpandableListView moExpandableList;
	private ActionBar actionBar;
	/**
	 * Fraction digits used by both NumberFormat instances; at 0 every value is shown as a whole
	 * number.
	 */
	private int mnDecimalNumber = 0;

	TextView periodText;
	TextView infoText;
	ImageView preButton, nextButton;

	/**
	 * Sized 12 so it holds the largest mode, the months of a year. Slot i gets the summed
	 * use_period of period i; in week mode slot i is the i-th day actually queried, which comes
	 * after any leading days from the previous month.
	 */
	double[] mdUsedSecOfDay = new double[12];
	/**
	 * Number of behavior records found for each day; only week mode fills it, and
	 * fillExpandableList uses it as the child count of each day.
	 */
	int[] mnUsedCountOfDay = new int[12];
	/**
	 * These six parallel lists get one entry per day that had at least one record, not one per
	 * day, so their index advances only over days with data; fillExpandableList walks them with
	 * its own counter for that reason.
	 */
	ArrayList<ArrayList<String>> listUserBehaviorDate = new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> listUserBehaviorDurationTime = new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> listOFrequency = new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> listOStrength = new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> listOfStrengthWidth = new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> listOfDayDescription = new ArrayList<ArrayList<String>>();

	/**
	 * Shared calendar moved around by fillData and the click handlers; fillData sets year and
	 * month back to mnYear and mnMonth after each period.
	 */
	Calendar calendar;
	private int mnYear;
	private int mnMonth;
	private int mnDay;
	/**
	 * Holds Calendar.WEEK_OF_MONTH despite its name; it is shown in the week title and compared
	 * with today's week of month to highlight the current day.
	 */
	private int mnWeekOfYear;
	private int mnDayOfWeek;
	/**
	 * Day count of the calendar's current month, used to detect when a day or week runs past the
	 * month end.
	 */
	private int mnMaxDayNumber;

	/**
	 * Days of the shown week or first week of the month that fall before the first of the month,
	 * e.g. 3 when the first is a Wednesday, since weeks start on Sunday.
	 */
	int mnFirstWeekNonJudgeDays = 0;
	/**
	 * Days of the last week that fall after the month end; 0 means no trailing days were found.
	 */
	int mnLastWeekNonJudgeDays = 0;
	/**
	 * Daily target in seconds; week rows show usage as a percentage of it, while month and year
	 * rows use the same 2400 scaled by day counts.
	 */
	double dDailyNeedUsedSec = 2400;

	String dayNames[];
	String monthNames[];
	String weekNames[];

	/**
	 * Read from the launching intent in onCreate and forced false whenever DebugConfig.L1 is
	 * false; when true, onResume fills the banner and remaining-time text.
	 */
	private boolean gbIsUserTimmeCharge = false;
	String logTag = "_Used Time_";

	private boolean _hasLoadData = false;

	/**
	 * Builds the group and child data for week mode. Each of the mnItemCount groups is a
	 * placeholder map; leading days of the previous month get empty child lists, and every later
	 * day gets one map per record with keys child1 to child6 for date, duration, frequency,
	 * strength, strength width and description.
	 */
	private void fillExpandableList() {
		Log.i(logTag, "FillExpandableList...Begin...");
		List groupData = new ArrayList();
		List childData = new ArrayList();

		int nCalFirstWeekNonJudgeDay = mnFirstWeekNonJudgeDays;
		int nDayDate = 0;

		for (int i = 0; i < mnItemCount; i++) {
			Map curGroupMap = new HashMap();
			curGroupMap.put("group", "group");
			groupData.add(curGroupMap);

			List females = new ArrayList();
			// Skips the first mnFirstWeekNonJudgeDays groups, so group i maps to data slot i -
			// mnFirstWeekNonJudgeDays; with 3 leading days, group 3 reads slot 0.
			if (0 != nCalFirstWeekNonJudgeDay) {
				nCalFirstWeekNonJudgeDay--;
				childData.add(females);
				continue;
			}

			// A day with records takes the next entry of each parallel list; the size checks keep
			// nDayDate in range if one list came out shorter.
			if (mnUsedCountOfDay[i - mnFirstWeekNonJudgeDays] > 0
					&& listUserBehaviorDate.size() > nDayDate
					&& listUserBehaviorDurationTime.size() > nDayDate
					&& listOFrequency.size() > nDayDate
					&& listOStrength.size() > nDayDate
					&& listOfStrengthWidth.size() > nDayDate
					&& listOfDayDescription.size() > nDayDate) {

				ArrayList tempListUserBehaviorDate = (ArrayList) listUserBehaviorDate
						.get(nDayDate);
				ArrayList tempListGPeriod = (ArrayList) listUserBehaviorDurationTime
						.get(nDayDate);
				ArrayList tempListGFrequency = (ArrayList) listOFrequency
						.get(nDayDate);
				ArrayList tempListGStrength = (ArrayList) listOStrength
						.get(nDayDate);
				ArrayList tempListGStrengthWidth = (ArrayList) listOfStrengthWidth
						.get(nDayDate);
				ArrayList tempListDescription = (ArrayList) listOfDayDescription
						.get(nDayDate);

				// Advanced only for days that had records, matching how fillData appended to the
				// lists.
				nDayDate++;

				for (int j = 0; j < mnUsedCountOfDay[i - mnFirstWeekNonJudgeDays]; j++) {
					Map curChildMap = new HashMap();

					// A missing value becomes the literal text "null", so getChildView always
					// receives a string.
					if (tempListUserBehaviorDate.size() > j) {
						curChildMap.put("child1",
								(String) tempListUserBehaviorDate.get(j));
					} else {
						curChildMap.put("child1", "null");
					}

					if (tempListGPeriod.size() > j) {
						curChildMap.put("child2",
								(String) tempListGPeriod.get(j));
					} else {
						curChildMap.put("child2", "null");
					}

					if (tempListGFrequency.size() > j) {
						curChildMap.put("child3",
								(String) tempListGFrequency.get(j));
					} else {
						curChildMap.put("child3", "null");
					}

					if (tempListGStrength.size() > j) {
						curChildMap.put("child4",
								(String) tempListGStrength.get(j));
					} else {
						curChildMap.put("child4", "null");
					}

					if (tempListGStrengthWidth.size() > j) {
						curChildMap.put("child5",
								(String) tempListGStrengthWidth.get(j));
					} else {
						curChildMap.put("child5", "null");
					}

					if (tempListDescription.size() > j) {
						curChildMap.put("child6",
								(String) tempListDescription.get(j));
					} else {
						curChildMap.put("child6", "null");
					}

					females.add(curChildMap);
				}
			}
			childData.add(females);
		}
		Log.i(logTag, "FillExpandableList...End...");
		DayExpandableAdapter mAdapter = new DayExpandableAdapter(this,
				groupData, childData);
		// A new adapter is set on every call, replacing the previous group data.
		moExpandableList.setAdapter(mAdapter);
		Log.i(logTag, "FillExpandableList...SetAdapterDone...");
	}

	/**
	 * Installs a fresh PeriodAdapter and the drill-down handler: a tap in month mode opens the
	 * tapped week in week mode, and a tap in year mode opens the tapped month in month mode.
	 */
	private void setupListView() {
		moListView.setAdapter(new PeriodAdapter(this));

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {

				// The three views are disabled while the refresh runs and enabled again at the
				// end.
				moListView.setEnabled(false);
				periodText.setEnabled(false);
				moExpandableList.setEnabled(false);

				// Week mode has no deeper level, so the tap is ignored.
				if (mnMode == 1) {
					moListView.setEnabled(true);
					moExpandableList.setEnabled(true);
					periodText.setEnabled(true);
					return;

				} else if (mnMode == 2) {
					mnMode = 1;
					int oldWeek = calendar.get(Calendar.WEEK_OF_MONTH);
					// choose the first day of the week and month
					calendar.set(Calendar.WEEK_OF_MONTH, arg2 + 1);
					// Week 1 starts on day 1 because its Sunday may belong to the previous month;
					// later weeks start on their Sunday. Opening week 1 of a month whose first is
					// a Wednesday gives mnDay 1 and mnDayOfWeek 4, which fillData turns into 3
					// leading days.
					if (arg2 == 0) {
						calendar.set(Calendar.DAY_OF_MONTH, 1);
					} else
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

				} else if (mnMode == 3) {
					mnMode = 2;
					calendar.set(Calendar.MONTH, arg2);
					mnMonth = arg2;
					calendar.set(Calendar.DAY_OF_MONTH, 1);
				}

				// Copies the calendar back into the fields that fillData and updateTitle read, so
				// the new period is used.
				mnMonth = calendar.get(Calendar.MONTH);
				mnDay = calendar.get(Calendar.DAY_OF_MONTH);
				mnDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				int oldWeek = mnWeekOfYear;
				mnWeekOfYear = calendar.get(Calendar.WEEK_OF_MONTH);

				updateTitle();
				refreshData();
				moListView.setEnabled(true);
				moExpandableList.setEnabled(true);
				periodText.setEnabled(true);

			}

		};
		moListView.setOnItemClickListener(listener);
	}

	/**
	 * Wires the period title and the previous and next arrows; each handler changes the mode or
	 * the year, then runs updateTitle before refreshData so mnItemCount is set before fillData
	 * uses it.
	 */
	private void setupButtons() {
		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				moExpandableList.setEnabled(false);
				moListView.setEnabled(false);
				periodText.setEnabled(false);

				// Tapping the title cycles week, month, year and back to week, keeping the current
				// calendar position.
				if (mnMode == 1)
					mnMode = 2;
				else if (mnMode == 2)
					mnMode = 3;
				else if (mnMode == 3)
					mnMode = 1;

				updateTitle();
				refreshData();

				moExpandableList.setEnabled(true);
				moListView.setEnabled(true);
				periodText.setEnabled(true);

			}

		};
		periodText.setOnClickListener(click);

		View.OnClickListener prelistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only year mode moves back a year; updateTitle shows the arrows only in year
				// mode.
				if (mnMode == 3) {
					mnYear = mnYear - 1;
					calendar.set(Calendar.YEAR, mnYear);
				}

				updateTitle();
				refreshData();
			}
		};
		preButton.setOnClickListener(prelistener);

		View.OnClickListener nextlistener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves the year forward in whatever mode is active; updateTitle shows this arrow
				// only in year mode.
				mnYear = mnYear + 1;
				calendar.set(Calendar.YEAR, mnYear);

				updateTitle();
				refreshData();

			}

		};
		nextButton.setOnClickListener(nextlistener);

	}

	/**
	 * Sets the row count and title for the mode; month numbers are shown one-based because
	 * Calendar.MONTH counts from 0.
	 */
	private void updateTitle() {
		if (mnMode == 1) {
			mnItemCount = 7;
			periodText.setText("Year " + Integer.toString(mnYear) + "- Month "
					+ Integer.toString(mnMonth + 1) + "- Week "
					+ Integer.toString(mnWeekOfYear));
			preButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		} else if (mnMode == 2) {
			mnItemCount = 6;
			periodText.setText("Year " + Integer.toString(mnYear) + "- Month "
					+ Integer.toString(mnMonth + 1));
			preButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		} else if (mnMode == 3) {
			mnItemCount = 12;
			periodText.setText("Year " + Integer.toString(mnYear));
			preButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Must run after gbIsUserTimmeCharge is read in onCreate, because it sets the banner
	 * visibility from that flag.
	 */
	private void bindViews() {

		moExpandableList = (ExpandableListView) this
				.findViewById(R.id.expandableList);
		moListView = (ListView) this.findViewById(R.id.PeriodList);
		periodText = (TextView) this.findViewById(R.id.PeriodText);
		infoText = (TextView) this.findViewById(R.id.infoText);
		chartLayout = (RelativeLayout) this.findViewById(R.id.chartLayout);
		preButton = (ImageView) findViewById(R.id.PreButton);
		nextButton = (ImageView) findViewById(R.id.NextButton);
		if (!DebugConfig.L1) {
			infoText.setVisibility(View.INVISIBLE);
		}

		if (gbIsUserTimmeCharge)
			chartLayout.setVisibility(View.VISIBLE);
		else
			chartLayout.setVisibility(View.INVISIBLE);
	}

	RelativeLayout chartLayout;

	/**
	 * Recomputes all period data for the current mode and then switches the visible list. Returns
	 * false when any database query threw, which makes refreshData reopen the database and call it
	 * again.
	 */
	private boolean fillData() {
		Log.i(logTag, "fill data");
		Arrays.fill(mdUsedSecOfDay, 0);
		Arrays.fill(mnUsedCountOfDay, 0);

		listUserBehaviorDate.clear();
		listUserBehaviorDurationTime.clear();
		listOFrequency.clear();
		listOStrength.clear();
		listOfStrengthWidth.clear();
		listOfDayDescription.clear();
		// The week arithmetic below relies on Sunday being day one of the week, Calendar.SUNDAY =
		// 1.
		calendar.setFirstDayOfWeek(java.util.Calendar.SUNDAY);

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		mnMaxDayNumber = calendar
				.getActualMaximum(Calendar.DAY_OF_MONTH);
		mnFirstWeekNonJudgeDays = 0;
		mnLastWeekNonJudgeDays = 0;
		int nCalenDay = 0, nTempDayOfMonth = 0;

		// When the day is smaller than its weekday number, the week's Sunday lies in the previous
		// month, so the week starts at the first of the month instead. Example: the first is a
		// Wednesday, DAY_OF_WEEK 4, so mnFirstWeekNonJudgeDays = 4 - 1 = 3.
		if (mnMode == 1 && mnDay < mnDayOfWeek) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.WEEK_OF_MONTH, 1);

			int nFirstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			nTempDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

			mnFirstWeekNonJudgeDays = nFirstDayOfWeek - nTempDayOfMonth;
			Log.i(logTag,
					"mnFirstWeekNonJudgeDays = "
							+ String.format("%d", mnFirstWeekNonJudgeDays));
		}

		Arrays.fill(mdUsedSecOfDay, 0);
		Arrays.fill(mnUsedCountOfDay, 0);

		boolean success = true;
		// set once the end of the month has been passed
		boolean reachedMonthEnd = false;

		ArrayList<String> ListDate;
		ArrayList<String> ListGPeriod;
		ArrayList<String> ListGFrequency;
		ArrayList<String> ListGStrength;
		ArrayList<String> ListGStrengthWidth;
		ArrayList<String> ListDescription;

		for (int i = 0; i < mnItemCount; i++) {

			// In week mode the loop stops after 7 minus the leading days, since those days are not
			// queried.
			if (mnMode == 1
					&& (mnFirstWeekNonJudgeDays + i) >= mnItemCount) {

				calendar.set(Calendar.DAY_OF_MONTH, 1);
				Log.i(logTag,
						"mnFirstWeekNonJudgeDays = "
								+ String.format("%d", mnFirstWeekNonJudgeDays));
				break;
			} else if (mnMode == 2 && reachedMonthEnd) {
				break;
			}

			if (mnMode == 1) {
				// Counts from the week's Sunday: for mnDay 15 on a Wednesday (4) the days are 12
				// to 18; otherwise the days count up from the first.
				if (mnDay >= mnDayOfWeek) {
					nCalenDay = mnDay - mnDayOfWeek + 1 + i;
				} else {
					nCalenDay = i + 1;
				}

				calendar.set(Calendar.DAY_OF_MONTH, nCalenDay);
			} else if (mnMode == 2) {
				// The first week starts on day 1 and every later week on its Sunday, as in the
				// drill-down from year mode.
				calendar.set(Calendar.WEEK_OF_MONTH, i + 1);
				// Month mode: week i starts on day 1 for i = 0 and on its Sunday otherwise.
				if (i == 0)
					calendar.set(Calendar.DAY_OF_MONTH, 1);
				else
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				nTempDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			} else if (mnMode == 3) {
				calendar.set(Calendar.MONTH, i);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
			}

			// DAY_OF_WEEK of the start day, 1 for Sunday through 7 for Saturday, used to find the
			// end of a partial first week.
			int weekday = calendar.get(Calendar.DAY_OF_WEEK);
			String startDate = dateFormat.format(calendar.getTime());

			// Get the end date of the requested period
			if (mnMode == 1) {
				// End dates are exclusive: a day ends at the next day, and the last day of the
				// month ends at the first of the next month, which also records the trailing days
				// once. Example: 30-day month, week from Sunday 26: i = 4 reaches day 30, so
				// mnLastWeekNonJudgeDays = 7 - 4 - 1 = 2.
				if (nCalenDay + 1 <= mnMaxDayNumber) {
					calendar.set(Calendar.DAY_OF_MONTH, nCalenDay + 1);
				} else {
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, mnMonth + 1);
					if (0 == mnLastWeekNonJudgeDays)
						mnLastWeekNonJudgeDays = mnItemCount - i - 1;
					reachedMonthEnd = true;
				}
			} else if (mnMode == 2) {
				// A week ends at the next Sunday: for a first week starting Wednesday the 1st, the
				// end is 1 + (7 - 4) + 1 = 5, and the 3 days before the 1st become leading days.
				if (nTempDayOfMonth + 7 <= mnMaxDayNumber) {
					calendar.set(Calendar.DAY_OF_MONTH, nTempDayOfMonth
							+ (7 - weekday) + 1);

					if (i == 0)
						mnFirstWeekNonJudgeDays = weekday - 1;
				} else {
					// The last week runs to the first of the next month; in a 30-day month whose
					// last Sunday is the 27th it covers 4 days, giving 3 trailing days, and the
					// row count is cut to i + 1.
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, mnMonth + 1);
					mnLastWeekNonJudgeDays = 7
							- (mnMaxDayNumber - nTempDayOfMonth + 1);

					mnItemCount = i + 1;
					Log.i("TENS Used Time", "mnLastWeekNonJudgeDays = "
							+ String.format("%d", mnLastWeekNonJudgeDays));
					reachedMonthEnd = true;
				}
			} else if (mnMode == 3) {
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, i + 1);

				// The December period ends on January 1 of the next year.
				if (i == 11) {
					calendar.set(Calendar.YEAR, mnYear + 1);
					calendar.set(Calendar.MONTH, 0);
				}
			}

			String endDate = dateFormat.format(calendar.getTime());
			// Restores year and month so the next iteration starts from the shown period; week
			// mode also resets the day to 1.
			calendar.set(Calendar.YEAR, mnYear);
			calendar.set(Calendar.MONTH, mnMonth);
			if (mnMode == 1) {
				calendar.set(Calendar.DAY_OF_MONTH, 1);
			}

			Log.i(logTag, "StartData : " + startDate);
			Log.i(logTag, "DateEnd : " + endDate);

			// The sum query gets the start and exclusive end as yyyy-MM-dd strings; its use_period
			// column is read as an int into slot i.
			Cursor cursorOfSum = database.queryUsagePeriodSum(startDate,
					endDate);
			try {
				if (cursorOfSum.getCount() > 0) {
					boolean contentAvailable = cursorOfSum.moveToFirst();
					if (contentAvailable) {
						mdUsedSecOfDay[i] = cursorOfSum.getInt(cursorOfSum
								.getColumnIndex("use_period"));

						cursorOfSum.close();
					} else {
						mdUsedSecOfDay[i] = 0;
					}
				} else {
					mdUsedSecOfDay[i] = 0;
				}
			} catch (Exception e) {
				// Any failure, including a null cursor, zeroes the slot and marks the fill as
				// failed so refreshData retries.
				Log.i(logTag, "CursorSum is null ");
				mdUsedSecOfDay[i] = 0;
				success = false;
			} finally {
				if (null != cursorOfSum)
					cursorOfSum.close();
			}

			Log.i(logTag,
					String.format("dUsedSecOfDay [%d]=%f", i, mdUsedSecOfDay[i]));

			// Only week mode loads the individual records shown as expandable children.
			if (mnMode == 1) {
				Cursor mcursor = null;
				try {
					mcursor = database.queryUserBehaviorByDate(startDate,
							endDate);
					NumberFormat nfInt = NumberFormat.getInstance();
					nfInt.setMinimumFractionDigits(mnDecimalNumber);
					nfInt.setMaximumFractionDigits(mnDecimalNumber);

					ListDate = new ArrayList<String>();
					ListGPeriod = new ArrayList<String>();
					ListGFrequency = new ArrayList<String>();
					ListGStrength = new ArrayList<String>();
					ListGStrengthWidth = new ArrayList<String>();
					ListDescription = new ArrayList<String>();

					if (null != mcursor) {
						if (mcursor.moveToFirst()) {
							do {
								String tempDayDate = mcursor.getString(mcursor
										.getColumnIndex("use_start_date"));
								// Drops everything up to the first hyphen, so a yyyy-MM-dd value
								// is shown as MM-dd plus any remainder.
								tempDayDate = tempDayDate.substring(tempDayDate
										.indexOf("-") + 1, tempDayDate.length());

								// Frequency and strength are shown as the stored value plus one.
								int tempFrequency = mcursor.getInt(mcursor
										.getColumnIndex("use_frequency")) + 1;
								int tempStrength = mcursor.getInt(mcursor
										.getColumnIndex("use_strength")) + 1;

								int tempPeriod = mcursor.getInt(mcursor
										.getColumnIndex("use_period"));
								int tempStrengthWidth = mcursor.getInt(mcursor
										.getColumnIndex("use_strength_width"));
								String tempDescription = mcursor.getString(mcursor
										.getColumnIndex("use_description"));

								// The duration splits use_period by 60 into two zero-padded
								// fields, so 125 gives "02:05"; a first field over 99 is printed
								// without padding.
								int tempMin = tempPeriod % 60;
								ListDate.add(tempDayDate);

								int tempHour = tempPeriod / 60;
								String tempMinString;
								if(tempHour> 99)
									tempMinString = String.format("%d:%02d",	tempHour, tempMin);
								else
									tempMinString = String.format("%02d:%02d",	tempHour, tempMin);
								ListGPeriod.add(tempMinString);

								ListGFrequency.add(nfInt.format(tempFrequency));
								ListGStrength.add(nfInt.format(tempStrength));
								String tempStrengthWidthString = nfInt
										.format(tempStrengthWidth);
								ListGStrengthWidth.add( tempStrengthWidthString);

								ListDescription.add(tempDescription);

								Log.i("TENS Used Time", "listOfDayDate = "
										+ tempDayDate);
								Log.i("TENS Used Time", "listOfDayValue = "
										+ tempStrengthWidthString);

								mnUsedCountOfDay[i]++;
							} while (mcursor.moveToNext());
							mcursor.close();

							// Lists are appended only when the cursor had at least one row, which
							// keeps them aligned with the days that have a nonzero count.
							listUserBehaviorDate.add(ListDate);
							listUserBehaviorDurationTime.add(ListGPeriod);
							listOFrequency.add(ListGFrequency);
							listOStrength.add(ListGStrength);
							listOfStrengthWidth.add(ListGStrengthWidth);
							listOfDayDescription.add(ListDescription);

							Log.i(logTag,
									String.format("nUsedCountOfDay [ %d ]=%d", i,
											mnUsedCountOfDay[i]));
						}
					}

				} catch (Exception e) {
					Log.i(logTag, "CursorSum is null ");
					success = false;
				} finally {
					if (null != mcursor)
						mcursor.close();
				}

			}

		}

		// Week mode shows the expandable day list; month and year modes show the flat period list.
		if (mnMode == 1) {
			Log.i("TENS Used Time", "week mode");
			moExpandableList.setVisibility(View.VISIBLE);
			moListView.setVisibility(View.INVISIBLE);
			fillExpandableList();
		} else {
			Log.i("TENS Used Time", "out of week mode");
			moExpandableList.setVisibility(View.INVISIBLE);
			moListView.setVisibility(View.VISIBLE);
			setupListView();
		}
		return success;

	}

	/**
	 * Replaces the standard action bar content with the my_action_bar layout on a solid color
	 * background.
	 */
	private void setupActionBar() {

		final LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		actionBar = getActionBar();

		// clear every display option
		actionBar.setDisplayOptions(0, -1);
		actionBar.setCustomView(R.layout.my_action_bar);
		actionBar.setDisplayShowCustomEnabled(true);

		ColorDrawable colorDrawable = new ColorDrawable();
		colorDrawable.setColor(0xff2ea7e0);
		actionBar.setBackgroundDrawable(colorDrawable);

	}

	/**
	 * Shows or hides the chart banner; when shown, the ALIGN_PARENT_BOTTOM rule is removed from
	 * both lists by passing 0, and when hidden it is set so the lists reach the bottom of the
	 * parent.
	 */
	void setBannerVisible(boolean bIsBannerViewVisible) {
		if (bIsBannerViewVisible) {
			chartLayout.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams listLp = (RelativeLayout.LayoutParams) moExpandableList
					.getLayoutParams();
			listLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			moExpandableList.setLayoutParams(listLp);

			RelativeLayout.LayoutParams Lp = (RelativeLayout.LayoutParams) moListView
					.getLayoutParams();
			Lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			moListView.setLayoutParams(Lp);

		} else {
			chartLayout.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams listLp = (RelativeLayout.LayoutParams) moExpandableList
					.getLayoutParams();
			listLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					android.widget.RelativeLayout.TRUE);
			moExpandableList.setLayoutParams(listLp);

			RelativeLayout.LayoutParams Lp = (RelativeLayout.LayoutParams) moListView
					.getLayoutParams();
			Lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					android.widget.RelativeLayout.TRUE);
			moListView.setLayoutParams(Lp);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_used_times);
		Arrays.fill(mdUsedSecOfDay, 0);
		Arrays.fill(mnUsedCountOfDay, 0);

		// getExtras returns null when no extras were passed; the resulting exception is caught and
		// the flag stays false.
		try {
			gbIsUserTimmeCharge = this.getIntent().getExtras()
					.getBoolean("bIsUserTimmeCharge");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!DebugConfig.L1) {
			gbIsUserTimmeCharge = false;
		}

		// Views must be bound before setupActionBar, the close button and setupButtons use them.
		bindViews();
		setupActionBar();
		ImageView close = (ImageView) findViewById(R.id.closeButton);
		close.setClickable(true);
		close.bringToFront();
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(logTag, "close used time view");
				finish();
			}
		});

		// Opened here so the first refreshData in onResume can query it.
		database = new UserBehaviorDb(this);
		database.open();

		// Starts at today; mnDay and mnDayOfWeek decide which week is shown first.
		calendar = Calendar.getInstance();
		mnYear = calendar.get(Calendar.YEAR);
		mnMonth = calendar.get(Calendar.MONTH);
		mnDay = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setFirstDayOfWeek(java.util.Calendar.SUNDAY);
		mnDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		mnWeekOfYear = calendar.get(Calendar.WEEK_OF_MONTH);
		mnMaxDayNumber = calendar
				.getActualMaximum(Calendar.DAY_OF_MONTH);

		dayNames = getResources().getStringArray(R.array.days_names);
		monthNames = getResources().getStringArray(R.array.month_names);
		weekNames = getResources().getStringArray(R.array.weeks_names);

		// Handlers are attached last, after the calendar and name arrays exist.
		setupButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads the data for the current mode.
		periodText.setEnabled(false);
		moListView.setEnabled(false);
		moExpandableList.setEnabled(false);
		Log.i(logTag, "onResume...");
		updateTitle();
		refreshData();

		if (DebugConfig.L1) {
			if (gbIsUserTimmeCharge) {
				Resources res = getResources();
				int restTime = database.getRemainTimes();
				// Banner thresholds in seconds: between 2400 and 7200 shows times_110, 2400 or
				// less shows times_0, and 7200 or more hides the banner.
				if (restTime < (3600 * 2) && restTime > (3600 * 2 / 3)) {
					setBannerVisible(true);
					chartLayout.setBackgroundDrawable(res
							.getDrawable(R.drawable.times_110));
				} else if (restTime <= (3600 * 2 / 3)) {
					setBannerVisible(true);
					chartLayout.setBackgroundDrawable(res
							.getDrawable(R.drawable.times_0));

				} else {// > 2 hour
					setBannerVisible(false);
				}

				int nSecondsRemain = restTime;
				// Splits the remaining seconds for display; 3725 gives 01Hour : 02Min : 05Sec.
				int nHourRemain = nSecondsRemain / 3600;
				int nMinuteRemain = (nSecondsRemain / 60) % 60;
				int nSecondsRemain2 = nSecondsRemain % 60;

				String infoString = getString(R.string.rest_of_usage_times)
						+ "\n"
						+ String.format("%02dHour : %02dMin : %02dSec ",
								nHourRemain, nMinuteRemain, nSecondsRemain2);
				infoText.setText(infoString);
			} else {
				setBannerVisible(false);
			}
		}
		periodText.setEnabled(true);
		moListView.setEnabled(true);
		moExpandableList.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
	}

	/**
	 * Calls fillData and, on failure, closes and reopens the database and tries again, up to three
	 * retries, so fillData runs at most four times; the final result is not reported to the
	 * caller.
	 */
	public void refreshData() {

		_hasLoadData = false;

		int nRetry = 0;
		while (!fillData() && nRetry < 3) {
			database.close();
			database.open();
			nRetry++;
		}
		_hasLoadData = true;
	}

	private final BroadcastReceiver moFileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Toast.makeText(used_times.this, "PostFileComplete",
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Row adapter for month and year modes; its row count is mnItemCount, so it follows the last
	 * updateTitle and fillData calls.
	 */
	private class PeriodAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public PeriodAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mnItemCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call, so no text color from an earlier row carries
			// over.
			ViewHolder holder = new ViewHolder();
			Log.i(logTag, String.format("getView...%d", position));

			// Week mode returns an unfilled row; in that mode fillData hides this list.
			if (mnMode == 1) {
				convertView = inflater.inflate(R.layout.rowlayout, null);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.myBar);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.TxtTitle);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.TxtTime);
				holder.percentText = (TextView) convertView
						.findViewById(R.id.TxtPercent);
				return convertView;
			} else if (mnMode == 2) {
				convertView = inflater.inflate(R.layout.rowlayout, null);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.myBar);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.TxtTitle);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.TxtTime);
				holder.percentText = (TextView) convertView
						.findViewById(R.id.TxtPercent);
				holder.arrowImage = (ImageView) convertView
						.findViewById(R.id.imgArrow);
				holder.arrowImage.setVisibility(View.INVISIBLE);
			} else if (mnMode == 3) {
				convertView = inflater.inflate(R.layout.rowlayout, null);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.myBar);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.TxtTitle);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.TxtTime);
				holder.percentText = (TextView) convertView
						.findViewById(R.id.TxtPercent);
				holder.arrowImage = (ImageView) convertView
						.findViewById(R.id.imgArrow);
				holder.arrowImage.setVisibility(View.INVISIBLE);
			}

			// Week row target is 2400 seconds per day inside the month. Example: a first week with
			// 3 leading days needs 4 * 2400 = 9600, so 4800 used seconds show 50 %.
			if (mnMode == 2) {
				double dMonthNeedUsedSec = 2400;
				if (position == 0) {
					int neadDay = 7 - mnFirstWeekNonJudgeDays;
					dMonthNeedUsedSec = neadDay * 2400;
				} else if (position == mnItemCount - 1) {
					int neadDay = 7 - mnLastWeekNonJudgeDays;
					dMonthNeedUsedSec = neadDay * 2400;
				} else {
					dMonthNeedUsedSec = 2400 * 7;
				}
				double dPerecnt = mdUsedSecOfDay[position] / dMonthNeedUsedSec;

				int nHour = (int) (mdUsedSecOfDay[position] / 3600);
				int nMin = (int) (mdUsedSecOfDay[position] % 3600 / 60);

				holder.timeText.setText(String.format("%d %s : %d %s", nHour,
						getString(R.string.hour), nMin, getString(R.string.min1)));

				holder.titleText.setText(weekNames[position]);
				holder.percentText.setText(String.format("%d %%",
						(int) (dPerecnt * 100)));
				holder.progressBar.setProgress((int) (dPerecnt * 100));

				Calendar calenday;
				int ncalWeek;
				int ncalMonth;
				int ncalYear;
				calenday = Calendar.getInstance();
				ncalWeek = calenday.get(Calendar.WEEK_OF_MONTH);
				ncalMonth = calenday.get(Calendar.MONTH);
				ncalYear = calenday.get(Calendar.YEAR);

				// Highlights the row of today's week when the shown month and year are today's.
				if (position + 1 == ncalWeek && mnMonth == ncalMonth
						&& mnYear == ncalYear) {
					holder.timeText.setTextColor(getResources().getColor(
							R.color.red_color));
					holder.titleText.setTextColor(getResources().getColor(
							R.color.red_color));
					holder.percentText.setTextColor(getResources().getColor(
							R.color.red_color));
				}
			} else if (mnMode == 3) {
				double dMonthNeedUsedSec = 2400;
				// Month target is 2400 seconds times the month length, with February counted as 28
				// days; April at position 3 takes the default 30 days, 72000 seconds.
				switch (position) {
				case 0:
				case 2:
				case 4:
				case 6:
				case 7:
				case 9:
				case 11:
					dMonthNeedUsedSec = 2400 * 31;
					break;
				case 1:
					dMonthNeedUsedSec = 2400 * 28;
					break;
				default:
					dMonthNeedUsedSec = 2400 * 30;
				}

				double dPerecnt = mdUsedSecOfDay[position]
						/ dMonthNeedUsedSec;
				Log.i(logTag,
						String.format(
								"MODE_YEAR :dPerecnt [%f];dUsedSecOfDay [%f];dMonthNeedUsedSec[%f];dMonthNeedUsedSec[%f]",
								dPerecnt, mdUsedSecOfDay[position],
								dMonthNeedUsedSec, dMonthNeedUsedSec));

				int nHour = (int) (mdUsedSecOfDay[position] / 3600);
				int nMin = (int) (mdUsedSecOfDay[position] % 3600 / 60);

				Log.i(logTag,
						String.format(
								"MODE_YEAR : position [%d];nHour [%d];nMin[%d]",
								position, nHour, nMin));

				holder.titleText.setText(monthNames[position]);
				holder.percentText.setText(String.format("%d %%",
						(int) (dPerecnt * 100)));
				holder.progressBar.setProgress((int) (dPerecnt * 100));
				holder.timeText
						.setText(String.format("%d %s : %d %s", nHour,
								getString(R.string.hour), nMin,
								getString(R.string.min1)));

				Calendar calenday = Calendar.getInstance();
				int ncalMonth = calenday.get(Calendar.MONTH);
				int ncalYear = calenday.get(Calendar.YEAR);
				// Highlights today's month when the shown year is the current one.
				if (position == ncalMonth && mnYear == ncalYear) {
					holder.timeText.setTextColor(getResources().getColor(
							R.color.red_color));
					holder.titleText.setTextColor(getResources().getColor(
							R.color.red_color));
					holder.percentText.setTextColor(getResources().getColor(
							R.color.red_color));
				}
			}

			// In month and year modes the progress bar is filled and then hidden.
			holder.progressBar.setVisibility(View.INVISIBLE);
			return convertView;
		}
	}

	/**
	 * Adapter for week mode: one group per weekday and one child per usage record, using the maps
	 * built by fillExpandableList.
	 */
	class DayExpandableAdapter extends BaseExpandableListAdapter {

		List groups; // one placeholder entry per group
		List children; // list of each groups child
		private Context context;

		public DayExpandableAdapter(Context context, List groups,
				List children) {

			this.groups = groups;
			this.children = children;
			this.context = context;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return ((List) children.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;
		}

		/**
		 * Builds a record row from the six child map values, inflating a new view each time.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View view, ViewGroup parent) {
			moListView.setEnabled(false);
			moExpandableList.setEnabled(false);
			periodText.setEnabled(false);

			Log.i(logTag, String.format(
					"getChildView...Gropupositon[%d]:childPosition[%d]",
					groupPosition, childPosition));
			RelativeLayout child = (RelativeLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.child_row, null);

			String tempDayDate = (String) ((Map) getChild(groupPosition,
					childPosition)).get("child1");
			String tempDayDateValue = (String) ((Map) getChild(groupPosition,
					childPosition)).get("child2");
			String tempFrequency = (String) ((Map) getChild(groupPosition,
					childPosition)).get("child3");
			String tempStrength = (String) ((Map) getChild(groupPosition,
					childPosition)).get("child4");
			String tempStrengthWidth = (String) ((Map) getChild(groupPosition,
					childPosition)).get("child5");
			String tempDescription = (String) ((Map) getChild(groupPosition,
					childPosition)).get("child6");

			TextView textDayDate = (TextView) child.findViewById(R.id.TxtDate);
			TextView textDayDateValue = (TextView) child
					.findViewById(R.id.TxtValue);

			TextView textFrequency = (TextView) child.findViewById(R.id.TxtFrequency);
			TextView textStrength = (TextView) child.findViewById(R.id.TxtStrength);

			TextView textStrengthWidth = (TextView) child
					.findViewById(R.id.TxtStrengthWidth);

			TextView textDescription = (TextView) child
					.findViewById(R.id.TxtDescription);

			textDayDate.setText(tempDayDate);
			textDayDateValue.setText(tempDayDateValue);

			textFrequency.setText(tempFrequency);
			textStrength.setText(tempStrength);

			textStrengthWidth.setText(tempStrengthWidth);

			// An empty description hides its text view instead of leaving a blank line.
			if (tempDescription.length() <= 0)
				textDescription.setVisibility(View.GONE);
			else 
				textDescription.setText(tempDescription);

			Log.i(logTag, String.format(
					"getChildView...textDayDate[%s]:textDayDateValue[%s]",
					tempDayDate, tempDayDateValue));

			moListView.setEnabled(true);
			moExpandableList.setEnabled(true);
			periodText.setEnabled(true);

			Resources res = getBaseContext().getResources();
			// Alternates two backgrounds by even and odd child position.
			if (childPosition % 2 == 0)
				child.setBackgroundDrawable(res
						.getDrawable(R.drawable.sub_item_bkg));
			else
				child.setBackgroundDrawable(res
						.getDrawable(R.drawable.period_item_bkg_1));

			return child;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return ((List) children.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {

			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		/**
		 * Builds a day row: title from dayNames by position, used time and its percentage of the
		 * 2400-second daily target, and a text color that marks special days.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View view, ViewGroup parent) {
			moListView.setEnabled(false);
			moExpandableList.setEnabled(false);
			periodText.setEnabled(false);
			Log.i(logTag, String.format(
					"getGroupView...groupPosition[%d] begin...", groupPosition));
			RelativeLayout group = (RelativeLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.rowlayout, null);

			ImageView positionImage = (ImageView) group
					.findViewById(R.id.imgArrow);

			if (isExpanded == false)
				positionImage.setImageResource(R.drawable.m2_ic_list_arrow);
			else
				positionImage.setImageResource(R.drawable.m2_ic_list_open);

			ProgressBar mProgressBar = (ProgressBar) group
					.findViewById(R.id.myBar);
			TextView titleText = (TextView) group.findViewById(R.id.TxtTitle);
			TextView timeText = (TextView) group.findViewById(R.id.TxtTime);
			TextView percentText = (TextView) group
					.findViewById(R.id.TxtPercent);

			NumberFormat nfInt2 = NumberFormat.getInstance();
			nfInt2.setMinimumFractionDigits(mnDecimalNumber);
			nfInt2.setMaximumFractionDigits(mnDecimalNumber);

			int dDaybyWeek=groupPosition;
			double dPerecnt;
			int nHour=0;
			int nMin=0;

			// Leading days before the first of the month show zero; later groups read slot
			// groupPosition - mnFirstWeekNonJudgeDays.
			if(mnFirstWeekNonJudgeDays>dDaybyWeek)
			{
				dPerecnt=0;
				nHour=0;
				nMin=0;
			}
			else
			{
				dPerecnt= mdUsedSecOfDay[dDaybyWeek-mnFirstWeekNonJudgeDays]/ dDailyNeedUsedSec;
				// The day total is split by 60 and shown with the min1 and sec1 labels, so 1500
				// shows 25 and 0.
				nHour=(int) (mdUsedSecOfDay[dDaybyWeek-mnFirstWeekNonJudgeDays]/60);
				nMin=(int) (mdUsedSecOfDay[dDaybyWeek-mnFirstWeekNonJudgeDays]%60);
			}

			timeText.setText(String.format("%d %s : %d %s", nHour, getString(R.string.min1), nMin, getString(R.string.sec1)));
			titleText.setText(dayNames[dDaybyWeek]);
			percentText.setText(nfInt2.format(dPerecnt * 100) + "%");
			mProgressBar.setProgress((int) (dPerecnt * 100));

			Calendar calenday = Calendar.getInstance();
			calenday.setFirstDayOfWeek(java.util.Calendar.SUNDAY);
			int ncalWeek = calenday.get(Calendar.WEEK_OF_MONTH);
			int ncalMonth = calenday.get(Calendar.MONTH);
			int ncalDay = calenday.get(Calendar.DAY_OF_WEEK);
			int ncalYear = calenday.get(Calendar.YEAR);

			// Red marks today; the second color marks the weekday of mnDay when mnDay is the first
			// of the month; orange marks the last in-month day when trailing days exist, e.g. 2
			// trailing days marks position 4.
			if (dDaybyWeek + 1 == ncalDay && ncalWeek == mnWeekOfYear
					&& mnMonth == ncalMonth && mnYear == ncalYear) {
				timeText.setTextColor(getResources().getColor(
						R.color.red_color));
				titleText.setTextColor(getResources().getColor(
						R.color.red_color));
				percentText.setTextColor(getResources().getColor(
						R.color.red_color));
			} else if ((dDaybyWeek + 1) == mnDayOfWeek && mnDay == 1) {
				timeText.setTextColor(getResources().getColor(
						R.color.red_color2));
				titleText.setTextColor(getResources().getColor(
						R.color.red_color2));
				percentText.setTextColor(getResources().getColor(
						R.color.red_color2));
			} else if ((mnLastWeekNonJudgeDays + dDaybyWeek + 1) == 7&& mnLastWeekNonJudgeDays!=0) {
				timeText.setTextColor(getResources().getColor(
						R.color.orange_color3));
				titleText.setTextColor(getResources().getColor(
						R.color.orange_color3));
				percentText.setTextColor(getResources().getColor(
						R.color.orange_color3));
			}

			mProgressBar.setVisibility(View.INVISIBLE);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mProgressBar
					.getLayoutParams();
			int width = lp.width;

			lp = (RelativeLayout.LayoutParams) percentText.getLayoutParams();
			// Places the percentage just past the filled share of the bar width plus 38 pixels,
			// capped at the full width when usage exceeds 100 %; the text is hidden right after.
			lp.leftMargin = ((dPerecnt > 1) ? (1 * width) : (int) 
					(dPerecnt *  width))+ 38;

			percentText.setLayoutParams(lp);
			percentText.setVisibility(View.INVISIBLE);

			Log.i(logTag, String.format("getGroupView...groupPosition[%d] end...", groupPosition));

			moListView.setEnabled(true);
			moExpandableList.setEnabled(true);
			periodText.setEnabled(true);
			return group;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every child is reported as not selectable.
			return false;
		}

	}

	/**
	 * Per-call holder for the row views found in PeriodAdapter.getView; it is not stored on the
	 * row.
	 */
	static class ViewHolder {
		TextView timeText = null;
		ProgressBar progressBar = null;
		ProgressBar spareProgressBar = null;
		TextView titleText = null;
		TextView percentText = null;
		TextView spareText = null;
		TextView spareText2 = null;
		ImageView arrowImage = null;
	}

}
