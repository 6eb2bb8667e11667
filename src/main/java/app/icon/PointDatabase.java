package app.icon;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The acupoint database behind the user manual: cures (by category and by list mode), body
 * positions, reflex regions and the units that tie a cure to its positions and regions. The first
 * open creates it from the asset Acupuncture/acupoints.sql. open() must be called before any query.
 * Positions are keyed by international_code (the sick_position_id of a unit), reflex regions by
 * their unit_id (the sick_reflect_id of a unit).
 */
public class PointDatabase {
    protected static final String DB_NAME = "acupoints.db";
    protected static final int DB_VERSION = 1;
    protected static final String SCRIPT = "Acupuncture/acupoints.sql";

    private Context context;
    private SQLiteDatabase database;
    /**
     * The entry the manual last selected: a cure, position or region name, or a position code.
     */
    String selection = "";

    public PointDatabase(Context context) {
        this.context = context;
    }

    public PointDatabase open() {
        database = new PointOpenHelper(context).getReadableDatabase();
        return this;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    private Cursor query(String sql, String... args) {
        return database.rawQuery(sql, args);
    }

    /**
     * First column of the first row, or "" when nothing matches.
     */
    private String queryString(String sql, String arg) {
        Cursor cursor = query(sql, arg);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    // Body positions

    public Cursor getPositionCategories() {
        return query("SELECT category_method_1, picture_coordinate FROM position ORDER BY rowid");
    }

    public Cursor getPositionsByCategory(String category) {
        return query("SELECT position_name FROM position WHERE category_method_1 = ? ORDER BY rowid", category);
    }

    public Cursor queryPositions() {
        return query("SELECT position_name, international_code FROM position ORDER BY rowid");
    }

    public String getPositionName(String code) {
        return queryString("SELECT position_name FROM position WHERE international_code = ?", code);
    }

    /**
     * True when the position has a picture to show it on.
     */
    public boolean hasPicture(String code) {
        return queryString("SELECT picture_path FROM position WHERE international_code = ?", code).length() > 0;
    }

    public Cursor getPointDetail(String name) {
        return query("SELECT position_description, international_code, picture_path, picture_coordinate"
                + " FROM position WHERE position_name = ?", name);
    }

    /**
     * The cure lists hand the points on by code; the row gives the name back.
     */
    public Cursor getPointByName(String code) {
        return query("SELECT position_description, position_name, picture_path, picture_coordinate"
                + " FROM position WHERE international_code = ?", code);
    }

    /**
     * The favourite key of a position (type 9): its code.
     */
    public String getPointKeyType9(String name) {
        return queryString("SELECT international_code FROM position WHERE position_name = ?", name);
    }

    // Cures

    public Cursor getCureSickCategories() {
        return query("SELECT cure_sick_category FROM cure_sick ORDER BY sick_cure_id");
    }

    public Cursor getCureSicksByCategory(String category) {
        return query("SELECT cure_sick FROM cure_sick WHERE cure_sick_category = ? ORDER BY sick_cure_id", category);
    }

    public Cursor queryCureSick() {
        return query("SELECT cure_sick FROM cure_sick ORDER BY sick_cure_id");
    }

    public Cursor getCureSicksByMode(String mode) {
        return query("SELECT cure_sick, _note FROM cure_sick WHERE mode = ? ORDER BY sick_cure_id", mode);
    }

    public Cursor findCureSick(String name) {
        return query("SELECT unit_id FROM cure_sick WHERE cure_sick = ?", name);
    }

    public Cursor findCureSickInMode(String name, String mode) {
        return query("SELECT unit_id FROM cure_sick WHERE cure_sick = ? AND mode = ?", name, mode);
    }

    public Cursor getReflectUnit(String name) {
        return query("SELECT reflect_unit_id AS unit_id FROM cure_sick WHERE cure_sick = ?", name);
    }

    public String getCureSickName(String unitId) {
        return queryString("SELECT cure_sick FROM cure_sick WHERE unit_id = ?", unitId);
    }

    public String getSickCureName(String sickCureId) {
        return queryString("SELECT cure_sick FROM cure_sick WHERE sick_cure_id = ?", sickCureId);
    }

    /**
     * The favourite key of a cure (type 1): its unit.
     */
    public String getPointKeyType1(String name) {
        return queryString("SELECT unit_id FROM cure_sick WHERE cure_sick = ?", name);
    }

    /**
     * The cures whose units use this position.
     */
    public Cursor getSickCuresByCode(String code) {
        return query("SELECT c.sick_cure_id FROM cure_sick c JOIN unit_position u ON u.unit_id = c.unit_id"
                + " WHERE u.sick_position_id = ? ORDER BY c.sick_cure_id", code);
    }

    // Units

    public Cursor getUnitPositions(String unitId) {
        return query("SELECT sick_position_id, TimePeriod, Frequency, Strength, PulseWidth FROM unit_position"
                + " WHERE unit_id = ? ORDER BY rowid", unitId);
    }

    public Cursor getUnitReflects(String unitId) {
        return query("SELECT sick_reflect_id FROM unit_reflect WHERE unit_id = ? ORDER BY rowid", unitId);
    }

    // Reflex regions

    public Cursor getReflectCategories() {
        return query("SELECT category_method_1 FROM reflect ORDER BY rowid");
    }

    public Cursor getReflectsByCategory(String category) {
        return query("SELECT reflect_region FROM reflect WHERE category_method_1 = ? ORDER BY rowid", category);
    }

    public Cursor queryRegions() {
        return query("SELECT reflect_region FROM reflect ORDER BY rowid");
    }

    public String getReflectName(String unitId) {
        return queryString("SELECT reflect_region FROM reflect WHERE unit_id = ?", unitId);
    }

    /**
     * The favourite key of a reflex region (type 8): its unit.
     */
    public String getPointKeyType8(String name) {
        return queryString("SELECT unit_id FROM reflect WHERE reflect_region = ?", name);
    }

    public Cursor getUnitPoint(String name) {
        return query("SELECT unit_id, position_description, massage_method_1, picture_coordinate, picture_path"
                + " FROM reflect WHERE reflect_region = ?", name);
    }

    /**
     * The cures whose reflex units hold this region.
     */
    public Cursor getSickCuresByUnit(String unitId) {
        return query("SELECT c.sick_cure_id FROM cure_sick c JOIN unit_reflect u ON u.unit_id = c.reflect_unit_id"
                + " WHERE u.sick_reflect_id = ? ORDER BY c.sick_cure_id", unitId);
    }

    // The manual's current selection

    public void loadPosition(String name) {
        selection = name;
    }

    public void loadSelection(String name) {
        selection = name;
    }

    public void loadCureSick(String name) {
        selection = name;
    }

    public void lookupPosition(String code) {
        selection = code;
    }

    public void selectPoint(String name) {
        selection = name;
    }

    private static class PointOpenHelper extends SQLiteOpenHelper {
        private Context context;

        PointOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        /**
         * Runs the script's statements, each ending with ";" at the end of a line.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                InputStream in = context.getAssets().open(SCRIPT);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                in.close();
                for (String statement : out.toString("UTF-8").split(";\\s*\\n")) {
                    if (statement.trim().length() > 0) {
                        db.execSQL(statement);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + SCRIPT, e);
            }
        }

        /**
         * Version 1 is the only schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
