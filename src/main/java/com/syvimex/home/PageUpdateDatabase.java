/*
 * Keeps one row per page in DB_dev_page_update inside DB_dev_page_info_V2.db, where both version
 * columns are text. Callers open it first, because every query uses the database field that open
 * sets; only hasConfigUrl checks isClosed before querying. Rows are found either by exact column
 * matches or by getItemIndex, which scans all rows and leaves the comparison to DataMainList. The
 * item indexes it finds drive the targeted updates and deletes.
 */
package com.syvimex.home;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PageUpdateDatabase {
    protected static final File exportDir;
    protected static final File rootDir;
    protected static final File userBehaviorDbFile;
    private final Context context;
    private SQLiteDatabase database;
    private PageUpdateOpenHelper dbOpenHelper;
    public static final String TAG = "com.syvimex.home.c";
    public static final File pageInfoDbFile = new File(Environment.getDataDirectory() + "/data/com.syvimex.oMassage/databases/DB_dev_page_info_V2.db");

    public boolean deleteById(long id) {
        // Removes the row with this item index and reports whether any row was deleted.
        return this.database.delete("DB_dev_page_update", "item_index=" + id, null) > 0;
    }

    public Cursor queryAll() {
        return this.database.query("DB_dev_page_update", null, null, null, null, null, null);
    }

    public Cursor queryByConfigUrl(String configUrl) {
        String whereClause = "_configUrl = ?";
        // String.valueOf turns a null argument into the text "null", so a null URL matches only
        // rows that store that text.
        return this.database.query("DB_dev_page_update", null, whereClause, new String[]{String.valueOf(configUrl)}, null, null, null);
    }

    public PageUpdateDatabase(Context context) {
        this.context = context;
    }

    public PageUpdateDatabase open() {
        this.dbOpenHelper = new PageUpdateOpenHelper(this.context);
        this.database = this.dbOpenHelper.getWritableDatabase();
        return this;
    }

    public boolean isClosed() {
        // close nulls the helper, so this reports closed both before open and after close.
        return this.dbOpenHelper == null;
    }

    public void close() {
        this.dbOpenHelper.close();
        this.dbOpenHelper = null;
    }

    public boolean hasConfigUrl(String strConfigUrl) {
        // When not open it returns false instead of querying.
        if (isClosed()) {
            return false;
        }
        String whereClause = "_configUrl = ?";
        Cursor cursor = this.database.query("DB_dev_page_update", null, whereClause, new String[]{String.valueOf(strConfigUrl)}, null, null, null);
        boolean hasUrl = false;
        // Only whether any row exists matters; the cursor is closed either way.
        if (cursor.moveToFirst()) {
            hasUrl = true;
        }
        cursor.close();
        return hasUrl;
    }

    public boolean hasPageUpdate(String strModelName, String strSoftUrl) {
        // Matches on model name and soft URL only; the config URL plays no part.
        String whereClause = "_modelName = ? AND _softUrl = ?";
        Cursor cursor = this.database.query("DB_dev_page_update", null, whereClause, new String[]{String.valueOf(strModelName), String.valueOf(strSoftUrl)}, null, null, null);
        boolean hasPage = false;
        if (cursor.moveToFirst()) {
            hasPage = true;
        }
        cursor.close();
        return hasPage;
    }

    public int getItemIndex(String strModelName, String strConfigUrl, String strSoftUrl) {
        String clearModelName;
        // -1 means no row matched and is what the caller gets unless one of the scans finds a row.
        int ret = -1;
        Cursor cursor = queryAll();
        String clearModelName2 = strModelName;
        // first pass uses the strict match, second pass the looser one
        if (cursor.moveToFirst()) {
            if (AppConfig.logEnabled) {
                Log.i(TAG, "getItemIndex : item " + clearModelName2 + "," + strConfigUrl + "," + strSoftUrl);
            }
            while (true) {
                String dbModelName = cursor.getString(cursor.getColumnIndex("_modelName"));
                String dbConfigUrl = cursor.getString(cursor.getColumnIndex("_configUrl"));
                String dbSoftUrl = cursor.getString(cursor.getColumnIndex("_softUrl"));
                // With both flags set, the caller's model name fills both model slots, so the
                // stored one is ignored; for example, a row stored with model A checked against a
                // call for model B compares B with B.
                if (AppConfig.useParamModel && AppConfig.paramModelOnly) {
                    clearModelName = clearModelName2;
                } else {
                    clearModelName = dbModelName;
                }
                // The first matching row in table order wins and its item_index is returned;
                // reaching the end with no match also closes the cursor.
                if (!DataMainList.matchesPage(dbSoftUrl, dbConfigUrl, clearModelName, strConfigUrl, strSoftUrl, clearModelName2, false)) {
                    if (!cursor.moveToNext()) {
                        ret = -1;
                        cursor.close();
                        break;
                    }
                } else {
                    ret = cursor.getInt(cursor.getColumnIndex("item_index"));
                    cursor.close();
                    break;
                }
            }
        } else {
            cursor.close();
        }
        // The second scan runs only when the first found nothing, over a fresh cursor and with the
        // other DataMainList check.
        if (ret == -1) {
            Cursor cursor2 = queryAll();
            if (cursor2.moveToFirst()) {
                if (AppConfig.logEnabled) {
                    Log.i(TAG, "getItemIndex : item " + clearModelName2 + "," + strConfigUrl + "," + strSoftUrl);
                }
                while (true) {
                    String dbModelName2 = cursor2.getString(cursor2.getColumnIndex("_modelName"));
                    String dbConfigUrl2 = cursor2.getString(cursor2.getColumnIndex("_configUrl"));
                    String dbSoftUrl2 = cursor2.getString(cursor2.getColumnIndex("_softUrl"));
                    if (AppConfig.useParamModel && AppConfig.paramModelOnly) {
                        clearModelName = clearModelName2;
                    } else {
                        clearModelName = dbModelName2;
                    }
                    if (!DataMainList.matchesPageOrFallback(dbSoftUrl2, dbConfigUrl2, clearModelName, strConfigUrl, strSoftUrl, clearModelName2)) {
                        if (!cursor2.moveToNext()) {
                            ret = -1;
                            cursor2.close();
                            break;
                        }
                    } else {
                        ret = cursor2.getInt(cursor2.getColumnIndex("item_index"));
                        cursor2.close();
                        break;
                    }
                }
            } else {
                cursor2.close();
            }
        }
        if (AppConfig.logEnabled) {
            Log.i(TAG, String.format("getItemIndex :return item index = %d ", Integer.valueOf(ret)));
        }
        return ret;
    }

    public String getNewVersion(String strModelName, String strSoftUrl) {
        String version = null;
        String whereClause = "_modelName = ? AND _softUrl = ?";
        Cursor cursor = this.database.query("DB_dev_page_update", null, whereClause, new String[]{String.valueOf(strModelName), String.valueOf(strSoftUrl)}, null, null, null);
        if (cursor.moveToFirst()) {
            // _newVer is read as a string from the first row matching model name and soft URL;
            // null is returned when none matches.
            version = cursor.getString(cursor.getColumnIndex("_newVer"));
        }
        cursor.close();
        return version;
    }

    public boolean isTitleBarClicked(String strModelName, String strConfigUrl, String strSoftUrl) {
        boolean isClick = false;
        String whereClause = "_modelName = ? AND _softUrl = ? AND _configUrl = ?";
        Cursor cursor = this.database.query("DB_dev_page_update", null, whereClause, new String[]{String.valueOf(strModelName), String.valueOf(strSoftUrl), String.valueOf(strConfigUrl)}, null, null, null);
        try {
            // Any exception while reading is printed and false is returned.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only a stored 1 counts as clicked; the 0 written by the insert and update
                    // methods reads as not clicked.
                    if (cursor.getInt(cursor.getColumnIndex("_IsTitleBarClick")) == 1) {
                        isClick = true;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isClick;
    }

    public void markTitleBarClicked(String strModelName, String strConfigUrl, String strSoftUrl) {
        String whereClause = "_modelName = ? AND _softUrl = ? AND _configUrl = ?";
        Cursor cursor = this.database.query("DB_dev_page_update", null, whereClause, new String[]{String.valueOf(strModelName), String.valueOf(strSoftUrl), String.valueOf(strConfigUrl)}, null, null, null);
        // Only the first row matching all three values is flagged; when none matches nothing is
        // written.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int index = cursor.getInt(cursor.getColumnIndex("item_index"));
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("_IsTitleBarClick", (Integer) 1);
            this.database.update("DB_dev_page_update", values, "item_index = " + index, null);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    public boolean deletePage(String strModelName, String strConfigUrl, String strSoftUrl) {
        if (AppConfig.logEnabled) {
            Log.i(TAG, "delete :_model= " + strModelName + ";strConfigUrl=" + strConfigUrl + ";_softUrl=" + strSoftUrl);
        }
        // First deletes just the row getItemIndex picks; if it finds none, every row with this
        // model name and soft URL is deleted, which can be more than one.
        int index = getItemIndex(strModelName, strConfigUrl, strSoftUrl);
        if (index != -1) {
            return this.database.delete("DB_dev_page_update", "item_index=" + index, null) > 0;
        }
        String whereClause2 = "_modelName = ? AND _softUrl = ?";
        if (this.database.delete("DB_dev_page_update", whereClause2, new String[]{String.valueOf(strModelName), String.valueOf(strSoftUrl)}) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Rewrites every column but item_index and resets the title bar flag to 0, so a clicked page
     * reads as unclicked afterwards; pageVersion goes to _softUrl, price to _oldVer, paySaleUrl to
     * _newVer, buyPageUrl to _title and sendSaleUrl to _subTitle.
     */
    public void updatePageById(int index, String strModelName, String strPageName, String pageVersion, String price, String paySaleUrl, String buyPageUrl, String sendSaleUrl, String strConfigUrl) {
        ContentValues values = new ContentValues();
        values.put("_modelName", strModelName);
        values.put("_pageName", strPageName);
        values.put("_oldVer", price);
        values.put("_newVer", paySaleUrl);
        values.put("_title", buyPageUrl);
        values.put("_subTitle", sendSaleUrl);
        values.put("_IsTitleBarClick", (Integer) 0);
        values.put("_configUrl", strConfigUrl);
        values.put("_softUrl", pageVersion);
        this.database.update("DB_dev_page_update", values, "item_index = " + index, null);
    }

    /**
     * Finds the row by model name with pageVersion as the soft URL, then rewrites the name,
     * version and title columns of the first match and resets its flag; _configUrl and _softUrl
     * stay unchanged, and nothing happens when no row matches.
     */
    public void updatePageByModel(String strModelName, String strPageName, String pageVersion, String price, String paySaleUrl, String buyPageUrl, String sendSaleUrl) {
        String whereClause = "_modelName = ? AND _softUrl = ?";
        Cursor cursor = this.database.query("DB_dev_page_update", null, whereClause, new String[]{String.valueOf(strModelName), String.valueOf(pageVersion)}, null, null, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int index = cursor.getInt(cursor.getColumnIndex("item_index"));
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("_modelName", strModelName);
            values.put("_pageName", strPageName);
            values.put("_oldVer", price);
            values.put("_newVer", paySaleUrl);
            values.put("_title", buyPageUrl);
            values.put("_subTitle", sendSaleUrl);
            values.put("_IsTitleBarClick", (Integer) 0);
            this.database.update("DB_dev_page_update", values, "item_index = " + index, null);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Columns are filled by argument position: the third goes to _configUrl, the fourth to
     * _softUrl, then _oldVer, _newVer, _title and _subTitle. The return is the new row id, which
     * is item_index because it is the integer primary key, or -1 if the insert fails.
     */
    public long insertPage(String strModelName, String strPageName, String pageVersion, String price, String paySaleUrl, String buyPageUrl, String sendSaleUrl, String arriveSaleUrl) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_modelName", strModelName);
        initialValues.put("_pageName", strPageName);
        initialValues.put("_configUrl", pageVersion);
        initialValues.put("_softUrl", price);
        initialValues.put("_oldVer", paySaleUrl);
        initialValues.put("_newVer", buyPageUrl);
        initialValues.put("_title", sendSaleUrl);
        initialValues.put("_subTitle", arriveSaleUrl);
        initialValues.put("_IsTitleBarClick", (Integer) 0);
        return this.database.insert("DB_dev_page_update", null, initialValues);
    }

    static {
        // Only builds paths; no directory or file is created here.
        File file = new File(Environment.getExternalStorageDirectory(), "");
        rootDir = file;
        File file2 = new File(Environment.getExternalStorageDirectory(), "brataLia/Export");
        exportDir = file2;
        userBehaviorDbFile = new File(file, "UserBehavior.db");
    }

    private static class PageUpdateOpenHelper extends SQLiteOpenHelper {
        public PageUpdateOpenHelper(Context context) {
            // A separate file name at version 1, so this table lives apart from the older one.
            super(context, "DB_dev_page_info_V2.db", null, 1);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE DB_dev_page_update(item_index INTEGER PRIMARY KEY,_modelName TEXT NOT NULL,_pageName TEXT NOT NULL,_configUrl TEXT NOT NULL,_softUrl TEXT NOT NULL,_oldVer TEXT NOT NULL,_newVer TEXT NOT NULL,_title TEXT NOT NULL,_subTitle TEXT NOT NULL,_IsTitleBarClick INTEGER NOT NULL);");
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade only opens and ends an empty transaction, so existing rows and columns
            // are left as they are.
            if (newVersion > oldVersion) {
                db.beginTransaction();
                db.endTransaction();
                return;
            }
            onCreate(db);
        }
    }
}
