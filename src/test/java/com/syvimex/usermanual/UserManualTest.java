/*
 * Robolectric tests that start a Home activity, add the user manual fragment to it, and take that
 * fragment's behaviorDb and searchDb fields as the acupoint database and the favourites store.
 * Almost every database query returns a cursor, and the column helper turns its first column into
 * a list, so tests compare ordered lists. The tests cover lookups by category and by mode, point
 * details, empty results for unknown names, favourites kept per type, and the fragment's search
 * history and item check.
 */
package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.icon.FavoriteStore;
import app.icon.PointDatabase;

import com.syvimex.home.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The manual's page in Home, with the acupoint database and the user's store it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManualTest {
    private fra_user_manual_main manual;
    private PointDatabase db;
    private FavoriteStore store;

    @Before
    public void addManualPage() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // accept the fragment.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        manual = new fra_user_manual_main();
        // commitNow runs the add synchronously, so the fragment has been through its lifecycle
        // before the next two lines read its fields.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, manual).commitNow();
        db = manual.behaviorDb;
        store = manual.searchDb;
    }

    /**
     * Reads only column 0 of each row, drains the cursor and closes it, so each call needs a fresh
     * cursor that is not used afterwards; a cursor with no rows gives an empty list.
     */
    private static List<String> column(Cursor cursor) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    @Test
    public void listsByCategoryAndMode() {
        // List equality checks order, so these expectations also fix the order in which rows come
        // back.
        assertEquals(Arrays.asList("Headache", "Stiff neck"), column(db.getCureSicksByCategory("Head and neck")));
        assertEquals(Arrays.asList("Hegu", "Shenmen"), column(db.getPositionsByCategory("Hand")));
        assertEquals(Arrays.asList("Head zone", "Neck zone", "Solar plexus zone"), column(db.getReflectsByCategory("Sole")));
        assertEquals(Arrays.asList("Indigestion", "Hiccups"), column(db.getCureSicksByMode("4")));
        // a cure's unit: its positions, then its reflex regions by name
        assertEquals(Arrays.asList("GB20", "LI4"), column(db.getUnitPositions(column(db.findCureSick("Headache")).get(0))));
        // The reflex unit id of "Stiff neck" comes from the first row, and its region ids are then
        // turned into names one at a time.
        List<String> regions = column(db.getUnitReflects(column(db.getReflectUnit("Stiff neck")).get(0)));
        assertEquals("Neck zone", db.getReflectName(regions.get(0)));
        assertEquals("Head zone", db.getReflectName(regions.get(1)));
        // A cure that exists, asked for under a mode it does not belong to, yields no rows.
        assertTrue(column(db.findCureSickInMode("Headache", "3")).isEmpty());
    }

    @Test
    public void pointDetails() {
        // moveToFirst must succeed, which means the name matched a row.
        Cursor point = db.getPointDetail("Hegu");
        assertTrue(point.moveToFirst());
        assertEquals("LI4", point.getString(point.getColumnIndex("international_code")));
        // Both values hold two entries joined by ':'.
        assertEquals("hand_01.png:hand_01.png", point.getString(point.getColumnIndex("picture_path")));
        assertEquals("70,120:70,120", point.getString(point.getColumnIndex("picture_coordinate")));
        point.close();
        // Despite its name, this lookup is given the international code and returns the row whose
        // position_name is Fengchi.
        Cursor byCode = db.getPointByName("GB20");
        assertTrue(byCode.moveToFirst());
        assertEquals("Fengchi", byCode.getString(byCode.getColumnIndex("position_name")));
        byCode.close();
        List<String> cures = new ArrayList<String>();
        // Returns cure ids, which are mapped to names here so the check does not depend on id
        // values.
        for (String id : column(db.getSickCuresByCode("GB20"))) {
            cures.add(db.getSickCureName(id));
        }
        assertEquals(Arrays.asList("Headache", "Stiff neck"), cures);
        Cursor region = db.getUnitPoint("Neck zone");
        assertTrue(region.moveToFirst());
        List<String> regionCures = new ArrayList<String>();
        // The region row's unit_id column is the key for the cures linked to that region.
        for (String id : column(db.getSickCuresByUnit(region.getString(region.getColumnIndex("unit_id"))))) {
            regionCures.add(db.getSickCureName(id));
        }
        region.close();
        assertEquals(Arrays.asList("Stiff neck"), regionCures);
    }

    @Test
    public void unknownNamesFindNothing() {
        // Unknown keys give an empty string, not null.
        assertEquals("", db.getPositionName("XX1"));
        assertEquals("", db.getPointKeyType9("Nowhere"));
        assertFalse(db.hasPicture("XX1"));
        // a position without a picture is not shown
        assertFalse(db.hasPicture("BL2"));
        assertTrue(db.hasPicture("LI4"));
        assertTrue(column(db.getPointDetail("Nowhere")).isEmpty());
        // An empty unit id matches no positions.
        assertTrue(column(db.getUnitPositions("")).isEmpty());
    }

    @Test
    public void favouritesAddRemoveAndList() {
        // Each favourite type has its own key lookup: type 1 for a cure, type 8 for a reflex
        // region, type 9 for a position.
        String cure = db.getPointKeyType1("Headache");
        String region = db.getPointKeyType8("Head zone");
        String position = db.getPointKeyType9("Hegu");
        store.addFavoriteType1(cure);
        // Adding the same cure a second time still lists it only once.
        store.addFavoriteType1(cure);
        store.addFavoriteType8(region);
        store.addFavoriteType9(position);
        assertTrue(store.isFavoriteType1(cure));
        assertEquals(Arrays.asList(cure), column(store.getFavoriteCureUnits()));
        assertEquals("Headache", db.getCureSickName(cure));
        assertEquals(Arrays.asList(region), column(store.getFavoriteReflects()));
        assertEquals("Hegu", db.getPositionName(column(store.getFavoritePositions()).get(0)));
        // the types are kept apart
        assertFalse(store.isFavoriteType9(cure));
        // A position key removed as type 8 returns false. As type 9 it returns true once, then
        // false once it is gone.
        assertFalse(store.removeFavoriteType8(position));
        assertTrue(store.removeFavoriteType9(position));
        assertFalse(store.removeFavoriteType9(position));
        assertTrue(column(store.getFavoritePositions()).isEmpty());
    }

    @Test
    public void searchKeepsSubmittedQueriesAndValidCures() {
        // The repeated query is stored once and the empty one not at all, and the history lists
        // the newest query first.
        manual.searchTarget.onQuerySubmit("neck pain");
        manual.searchTarget.onQuerySubmit("neck pain");
        manual.searchTarget.onQuerySubmit("");
        manual.searchTarget.onQuerySubmit("sleep");
        assertEquals(Arrays.asList("sleep", "neck pain"), column(store.querySearchText()));
        // isItemValid is checked only after refreshCache has run.
        manual.refreshCache();
        assertTrue(manual.isItemValid("Headache"));
        // its only position has no picture
        assertFalse(manual.isItemValid("Hiccups"));
        assertFalse(manual.isItemValid("Nothing"));
    }
}
