/*
 * Wraps a SQLite database with two tables: one row per usage session (start date, mode,
 * stimulation settings, date parts, device and location text, running status), and a small table
 * holding a remaining-time counter. Callers must call open() before any query, insert or update,
 * because each of them uses the database field that open() sets; close() releases it through the
 * helper. Rows are keyed by item_index, and updates build their WHERE clause from that number.
 * Date range queries compare the text start date against SQLite date() of the arguments. Schema
 * creation and upgrades live in the nested open helper.
 */
package com.syvimex.home;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class UserBehaviorDb {
    // Database constants
    protected static final String DB_NAME = "UserBehavior.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the session table on the next open.
     */
    protected static final int DB_VERSION = 1;

    // Table and column names
    public static final String TABLE_USERS = "UserBehavior";
    /**
     * Declared INTEGER PRIMARY KEY, so it aliases the SQLite rowid and the id returned by insert
     * equals this index.
     */
    public static final String COLUMN_INDEX = "item_index";
    public static final String COLUMN_START_DATE = "use_start_date";
    public static final String COLUMN_MODE = "use_mode";
    public static final String COLUMN_ELECTRIC_DIR = "use_electric_direction";
    public static final String COLUMN_FREQUENCY = "use_frequency";
    public static final String COLUMN_STRENGTH = "use_strength";
    public static final String COLUMN_WIDTH = "use_strength_width";
    public static final String COLUMN_USAGE_PERIOD = "use_period";
    public static final String COLUMN_USAGE_START_YEAR = "use_start_date_year";
    public static final String COLUMN_USAGE_START_MONTH = "use_start_date_month";
    public static final String COLUMN_USAGE_START_WEEK = "use_start_date_week";
    public static final String COLUMN_USAGE_START_WEEK_OF_DAY = "use_start_date_week_of_day";
    public static final String COLUMN_USAGE_START_DAY = "use_start_date_day";
    public static final String COLUMN_USAGE_DESCRIPTION = "use_description";
    public static final String COLUMN_HARDWARE_VER_CODE = "hardware_version";
    public static final String COLUMN_PID_PRODUCT_CODE = "product_pid";
    public static final String COLUMN_VID_PRODUCT_CODE = "product_vid";
    public static final String COLUMN_COUNTRY_NAME = "Country";
    public static final String COLUMN_CITY_NAME = "city";
    public static final String COLUMN_LAT_INFO = "lat";
    public static final String COLUMN_LON_INFO = "lon";
    public static final String COLUMN_RUNNING_STATUS = "running_status";

    /**
     * Value column of the remain table; that table also has its own item_index key.
     */
    public static final String COLUMN_REMAIN_TIMES = "_Remaintimes";
    public static final String TABLE_REMAIN_USERS = "Remaintimes";

    // Static constants
    protected static final File externalRoot = new File(Environment.getExternalStorageDirectory(), "");
    protected static final File exportDir = new File(Environment.getExternalStorageDirectory(), "brataLia/Export");
    protected static final File dbFile = new File(externalRoot, DB_NAME);

    public static final File legacyDbFile = new File(Environment.getDataDirectory() + "/data/com.syvimex.oMassage/databases/" + DB_NAME);


    private Context context;
    private UserBehaviorOpenHelper helper;

    // Database instances
    private SQLiteDatabase database;

    public UserBehaviorDb(Context context) {
        this.context = context;
    }

    /**
     * Counts every row in the remain table and returns true for zero or one row.
     */
    public boolean hasAtMostOneRemain() {
        String queryTable = TABLE_REMAIN_USERS;
        Cursor cursor = database.query(queryTable, null, null, null, null, null, null);
        int remain_count = cursor.getCount();
        if( remain_count > 1 ) {
            cursor.close();
            return false;
        }
        else {
            return true;
        }
    }

    // Closes the connection to the database
    public void close() {
        helper.close();
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insertRemainTimes(long remainTimes) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_REMAIN_TIMES, remainTimes);
        return database.insert(TABLE_REMAIN_USERS, null, initialValues);
    }

    /**
     * Writes one session row with every column except item_index, which SQLite assigns. All text
     * columns are NOT NULL, so a null string argument makes the insert fail and return -1. Only
     * the width column may hold null.
     */
    public long insertUserBehavior(String useStartDate
            , long mode
            , long electricDir
            , long frequency
            , long strength
            , long width
            , long usagePeriod
            , long useDateYear
            , long useDateMonth
            , long useDateWeek
            , long useDateWeekOfDay
            , long useDateDay
            , String useDescription
            , String hardwareVersion
            , String productModel
            , String productVendor
            , String countryName
            , String cityName
            , String latInfo
            , String lonInfo
            , long runningStatus) {

        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_START_DATE, useStartDate);
        initialValues.put(COLUMN_MODE, mode);
        initialValues.put(COLUMN_ELECTRIC_DIR, electricDir);
        initialValues.put(COLUMN_FREQUENCY, frequency);
        initialValues.put(COLUMN_STRENGTH, strength);
        initialValues.put(COLUMN_WIDTH, width);
        initialValues.put(COLUMN_USAGE_PERIOD, usagePeriod);
        initialValues.put(COLUMN_USAGE_START_YEAR, useDateYear);
        initialValues.put(COLUMN_USAGE_START_MONTH, useDateMonth);
        initialValues.put(COLUMN_USAGE_START_WEEK, useDateWeek);
        initialValues.put(COLUMN_USAGE_START_WEEK_OF_DAY, useDateWeekOfDay);
        initialValues.put(COLUMN_USAGE_START_DAY, useDateDay);
        initialValues.put(COLUMN_USAGE_DESCRIPTION, useDescription);
        initialValues.put(COLUMN_HARDWARE_VER_CODE, hardwareVersion);
        initialValues.put(COLUMN_PID_PRODUCT_CODE, productModel);
        initialValues.put(COLUMN_VID_PRODUCT_CODE, productVendor);
        initialValues.put(COLUMN_COUNTRY_NAME, countryName);
        initialValues.put(COLUMN_CITY_NAME, cityName);
        initialValues.put(COLUMN_LAT_INFO, latInfo);
        initialValues.put(COLUMN_LON_INFO, lonInfo);
        initialValues.put(COLUMN_RUNNING_STATUS, runningStatus);

        return database.insert(TABLE_USERS, null, initialValues);
    }

    // Returns the rows whose start date lies between the two dates, ordered by start date
    public Cursor queryUserBehaviorByDate(String startDate, String endDate) {
        // date() reduces each argument to YYYY-MM-DD text and BETWEEN is inclusive and compares
        // text. A stored start date with a time part on the end day therefore sorts above the end
        // bound and is left out.
        String selection = COLUMN_START_DATE + " BETWEEN date(?) AND date(?)";

        return database.query(TABLE_USERS,
                null,
                selection,
                new String[]{startDate, endDate}, null, null,
                COLUMN_START_DATE);
    }

    // Returns the summed usage period between the two dates
    public Cursor queryUsagePeriodSum(String startDate, String endDate) {
        // An aggregate without GROUP BY, so the cursor holds one row. The sum is null when no
        // session falls in the range.
        return database.query(TABLE_USERS,
                new String[]{"sum(use_period)" + COLUMN_USAGE_PERIOD, COLUMN_START_DATE},
                COLUMN_START_DATE + " BETWEEN date(?) AND date(?)",
                new String[]{startDate, endDate}, null, null, null);
    }

    // Returns remain times
    public int getRemainTimes() {
        // Reads the counter from the first row only, and returns 0 when the table is empty.
        String queryTable = TABLE_REMAIN_USERS;
        int remain_count = 0;

        Cursor cursor = database.query(queryTable, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            remain_count = cursor.getInt(cursor.getColumnIndex(COLUMN_REMAIN_TIMES));
            cursor.close();
        }

        return remain_count;
    }

    // Returns item_index
    public int getItemIndexByDate(String startDate) {
        // Exact text match on the start date; the first matching row's index is returned, and -1
        // is returned when none match.
        String queryTable = TABLE_USERS;
        String selection = COLUMN_START_DATE + " = ? ";

        Cursor cursor = database.query(queryTable, null, selection, new String[]{String.valueOf(startDate)}, null, null, null);

        int itemIndex = -1;// not found.

        if (cursor.moveToFirst()) {
            itemIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_INDEX));
            cursor.close();
        }

        return itemIndex;
    }

    // Opens the database for writing
    public UserBehaviorDb open() {
        // Creates a new helper on each call; the first getWritableDatabase creates or upgrades the
        // schema through the helper's callbacks.
        helper = new UserBehaviorOpenHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Rewrites the settings, date parts, description and status of one session row selected by
     * item_index. Hardware and location columns keep their stored values. Returns true when at
     * least one row changed.
     */
    public boolean updateUserBehavior(long rowIndex
            , String useStartDate
            , long mode
            , long electricDir
            , long frequency
            , long strength
            , long width
            , long usagePeriod
            , long startYear
            , long startMonth
            , long startWeek
            , long startWeekOfDay
            , long startDay
            , String useDescription
            , long runningStatus) {

        // Built from a long, so the clause is a plain number comparison such as "item_index=7" and
        // needs no bind arguments.
        String whereArgs = COLUMN_INDEX + "=" + rowIndex;
        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_START_DATE, useStartDate);
        initialValues.put(COLUMN_MODE, mode);
        initialValues.put(COLUMN_ELECTRIC_DIR, electricDir);
        initialValues.put(COLUMN_FREQUENCY, frequency);
        initialValues.put(COLUMN_FREQUENCY, frequency);
        initialValues.put(COLUMN_STRENGTH, strength);
        initialValues.put(COLUMN_USAGE_PERIOD, usagePeriod);
        initialValues.put(COLUMN_USAGE_START_YEAR, startYear);
        initialValues.put(COLUMN_USAGE_START_MONTH, startMonth);
        initialValues.put(COLUMN_USAGE_START_WEEK, startWeek);
        initialValues.put(COLUMN_USAGE_START_WEEK_OF_DAY, startWeekOfDay);
        initialValues.put(COLUMN_USAGE_START_DAY, startDay);
        initialValues.put(COLUMN_USAGE_DESCRIPTION, useDescription);
        initialValues.put(COLUMN_RUNNING_STATUS, runningStatus);

        return (database.update(TABLE_USERS, initialValues, whereArgs, null) > 0);
    }

    // Updates the description of one row
    public boolean updateDescription(long rowIndex, String useDescription) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_USAGE_DESCRIPTION, useDescription);

        return (database.update(TABLE_USERS, values, COLUMN_INDEX + "=" + rowIndex, null) > 0);
    }

    /**
     * Returns false when the remain table has no row with that index, for example before
     * insertRemainTimes has created one.
     */
    public boolean updateRemainTimes(long rowIndex, long remainTimes) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_REMAIN_TIMES, remainTimes);

        return (database.update(TABLE_REMAIN_USERS, values, COLUMN_INDEX + "=" + rowIndex, null) > 0);
    }

    /**
     * Opens the database by DB_NAME and DB_VERSION and builds the schema on first use.
     */
    private static class UserBehaviorOpenHelper extends SQLiteOpenHelper {
        public UserBehaviorOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        // Create the database tables
        @Override
        public void onCreate(SQLiteDatabase db) {
            String createQuery = "CREATE TABLE " + TABLE_USERS
                    + "(" + COLUMN_INDEX + " INTEGER PRIMARY KEY,"
                    + COLUMN_START_DATE + " TEXT NOT NULL,"
                    + COLUMN_MODE + " INTEGER NOT NULL,"
                    + COLUMN_ELECTRIC_DIR + " INTEGER NOT NULL,"
                    + COLUMN_FREQUENCY + " INTEGER NOT NULL,"
                    + COLUMN_STRENGTH + " INTEGER NOT NULL,"
                    + COLUMN_WIDTH + " INTEGER ,"
                    + COLUMN_USAGE_PERIOD + " INTEGER NOT NULL,"
                    + COLUMN_USAGE_START_YEAR + " INTEGER NOT NULL,"
                    + COLUMN_USAGE_START_MONTH + " INTEGER NOT NULL,"
                    + COLUMN_USAGE_START_WEEK + " INTEGER NOT NULL,"
                    + COLUMN_USAGE_START_WEEK_OF_DAY + " INTEGER NOT NULL,"
                    + COLUMN_USAGE_START_DAY + " INTEGER NOT NULL,"
                    + COLUMN_USAGE_DESCRIPTION + " TEXT NOT NULL,"
                    + COLUMN_HARDWARE_VER_CODE + " TEXT NOT NULL,"
                    + COLUMN_PID_PRODUCT_CODE + " TEXT NOT NULL,"
                    + COLUMN_VID_PRODUCT_CODE + " TEXT NOT NULL,"
                    + COLUMN_COUNTRY_NAME + " TEXT NOT NULL,"
                    + COLUMN_CITY_NAME + " TEXT NOT NULL,"
                    + COLUMN_LAT_INFO + " TEXT NOT NULL,"
                    + COLUMN_LON_INFO + " TEXT NOT NULL,"
                    + COLUMN_RUNNING_STATUS + " INTEGER NOT NULL"
                    + ");";

            // The session table is created without IF NOT EXISTS, which is safe here because
            // onUpgrade drops it first.
            db.execSQL(createQuery);
            // One row (item_index 1) holds the remaining usage time in seconds.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REMAIN_USERS
                    + "(" + COLUMN_INDEX + " INTEGER PRIMARY KEY,"
                    + COLUMN_REMAIN_TIMES + " INTEGER NOT NULL);");
        }

        //This function is called whenever changes are made to the database structure, a new version number
        // is created to accommodate the change
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the session table is dropped. The remain table's CREATE TABLE IF NOT EXISTS in
            // onCreate leaves it and its counter intact across upgrades.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
            onCreate(db);
        }
    }
}
