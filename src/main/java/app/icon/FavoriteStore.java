/*
 * Keeps favourites and search history in a local SQLite database, through a private
 * SQLiteOpenHelper that creates two tables on first use. Each public type-specific method passes a
 * fixed type number to a private helper, so all three kinds of favourite share one table and
 * differ only in its type column. Queries return raw Cursors that the caller must close. The
 * single database handle is set by open() and cleared by close().
 */
package app.icon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's own manual data: favourites by type (1 = a cure's unit, 8 = a reflex region's unit,
 * 9 = a position's international code, the keys PointDatabase.getPointKeyType1/8/9 give) and the
 * search history the manual's suggestions read. open() must be called before any other method.
 */
public class FavoriteStore {
    protected static final String DB_NAME = "favorites.db";
    /**
     * onUpgrade does nothing, so raising this number would leave the existing tables unchanged.
     */
    protected static final int DB_VERSION = 1;

    private Context context;
    /**
     * Null until open() and again after close(); every query method dereferences it, so any call
     * outside that window throws NullPointerException.
     */
    private SQLiteDatabase database;

    public FavoriteStore(Context context) {
        this.context = context;
    }

    /**
     * getWritableDatabase creates the file and runs onCreate the first time it is used; returning
     * this allows new FavoriteStore(context).open().
     */
    public FavoriteStore open() {
        database = new FavoriteOpenHelper(context).getWritableDatabase();
        return this;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    private boolean exists(String sql, String... args) {
        Cursor cursor = database.rawQuery(sql, args);
        // moveToFirst is true when at least one row matched; the cursor is closed before
        // returning.
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    private boolean isFavorite(int type, String key) {
        return exists("SELECT 1 FROM favorite WHERE type = ? AND favorite_key = ?", String.valueOf(type), key);
    }

    /**
     * A key already stored is not added twice.
     */
    private void addFavorite(int type, String key) {
        // The schema has no unique constraint, so this check is the only thing that keeps a (type,
        // key) pair from being stored twice.
        if (!isFavorite(type, key)) {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("favorite_key", key);
            database.insert("favorite", null, values);
        }
    }

    /**
     * True when the key was stored and is now removed.
     */
    private boolean removeFavorite(int type, String key) {
        // delete returns the number of rows removed, so any duplicate rows would all go at once.
        return database.delete("favorite", "type = ? AND favorite_key = ?", new String[] {String.valueOf(type), key}) > 0;
    }

    private Cursor getFavorites(int type, String column) {
        // The alias lets each caller read the key under its own column name; rowid order gives
        // oldest first. The column text is concatenated into the SQL, and only the three fixed
        // names below are passed in.
        return database.rawQuery("SELECT favorite_key AS " + column + " FROM favorite WHERE type = ? ORDER BY rowid",
                new String[] {String.valueOf(type)});
    }

    public boolean isFavoriteType1(String key) {
        return isFavorite(1, key);
    }

    public void addFavoriteType1(String key) {
        addFavorite(1, key);
    }

    public boolean removeFavoriteType1(String key) {
        return removeFavorite(1, key);
    }

    public boolean isFavoriteType8(String key) {
        return isFavorite(8, key);
    }

    public void addFavoriteType8(String key) {
        addFavorite(8, key);
    }

    public boolean removeFavoriteType8(String key) {
        return removeFavorite(8, key);
    }

    public boolean isFavoriteType9(String key) {
        return isFavorite(9, key);
    }

    public void addFavoriteType9(String key) {
        addFavorite(9, key);
    }

    public boolean removeFavoriteType9(String key) {
        return removeFavorite(9, key);
    }

    public Cursor getFavoriteCureUnits() {
        return getFavorites(1, "sick_unit_id");
    }

    public Cursor getFavoriteReflects() {
        return getFavorites(8, "reflect_unit_id");
    }

    public Cursor getFavoritePositions() {
        return getFavorites(9, "position_international_code");
    }

    /**
     * Keeps a submitted search for the suggestions; an empty text or one already kept is skipped.
     */
    public void addSearchText(String text) {
        // The match is exact: SQLite compares TEXT with the binary collation by default, so "Abc"
        // and "abc" are kept as two entries.
        if (text.length() > 0 && !exists("SELECT 1 FROM search_history WHERE SearchText = ?", text)) {
            ContentValues values = new ContentValues();
            values.put("SearchText", text);
            database.insert("search_history", null, values);
        }
    }

    public Cursor querySearchText() {
        // Newest first, unlike the favourites, which come oldest first.
        return database.rawQuery("SELECT SearchText FROM search_history ORDER BY rowid DESC", null);
    }

    private static class FavoriteOpenHelper extends SQLiteOpenHelper {
        FavoriteOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE favorite (type INTEGER NOT NULL, favorite_key TEXT NOT NULL)");
            db.execSQL("CREATE TABLE search_history (SearchText TEXT NOT NULL)");
        }

        /**
         * Version 1 is the only schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
