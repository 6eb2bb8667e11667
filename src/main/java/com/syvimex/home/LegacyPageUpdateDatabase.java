/*
 * Wraps the older page update table kept in DB_dev_page_info.db at schema version 2. open must run
 * before deleteById or queryAll, since both use the database it sets, and close releases the
 * helper. The static block only builds file paths on external and data storage and creates
 * nothing.
 */
package com.syvimex.home;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class LegacyPageUpdateDatabase {
    protected static final File exportDir;
    public static final File pageInfoDbFile;
    protected static final File rootDir;
    protected static final File userBehaviorDbFile;
    private final Context context;
    private SQLiteDatabase database;
    private LegacyPageUpdateOpenHelper dbOpenHelper;

    public boolean deleteById(long id) {
        // The id goes straight into the where clause; true means at least one row with that item
        // index was removed.
        return this.database.delete("DB_dev_page_update", "item_index=" + id, null) > 0;
    }

    public Cursor queryAll() {
        // Returns all columns of all rows; the caller owns the cursor and must close it.
        return this.database.query("DB_dev_page_update", null, null, null, null, null, null);
    }

    public LegacyPageUpdateDatabase(Context context) {
        this.context = context;
    }

    public LegacyPageUpdateDatabase open() {
        this.dbOpenHelper = new LegacyPageUpdateOpenHelper(this.context);
        this.database = this.dbOpenHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        this.dbOpenHelper.close();
        // The database field still points at the closed connection; calling open again makes a new
        // helper and connection.
        this.dbOpenHelper = null;
    }

    static {
        File file = new File(Environment.getExternalStorageDirectory(), "");
        rootDir = file;
        File file2 = new File(Environment.getExternalStorageDirectory(), "brataLia/Export");
        exportDir = file2;
        userBehaviorDbFile = new File(file, "UserBehavior.db");
        pageInfoDbFile = new File(Environment.getDataDirectory() + "/data/com.syvimex.oMassage/databases/DB_dev_page_info.db");
    }

    private static class LegacyPageUpdateOpenHelper extends SQLiteOpenHelper {
        public LegacyPageUpdateOpenHelper(Context context) {
            // Version 2 makes the helper call onUpgrade for a file created at version 1.
            super(context, "DB_dev_page_info.db", null, 2);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE DB_dev_page_update(item_index INTEGER PRIMARY KEY,_modelName TEXT NOT NULL,_pageName TEXT NOT NULL,_configUrl TEXT NOT NULL,_softUrl TEXT NOT NULL,_oldVer REAL NOT NULL,_newVer REAL NOT NULL,_title TEXT NOT NULL,_subTitle TEXT NOT NULL,_IsTitleBarClick INTEGER NOT NULL);");
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // From version 1 the _softUrl column is added inside a transaction marked successful;
            // for any other older version the transaction ends unmarked, so nothing commits. When
            // newVersion is not greater, the create statement runs again.
            if (newVersion > oldVersion) {
                db.beginTransaction();
                if (oldVersion == 1) {
                    db.execSQL("ALTER TABLE DB_dev_page_update  ADD COLUMN _softUrl  text ");
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                return;
            }
            onCreate(db);
        }
    }
}
