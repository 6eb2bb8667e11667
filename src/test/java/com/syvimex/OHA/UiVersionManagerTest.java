/*
 * Tests UiVersionManager, which keeps each page's UIs under the app's files dir in
 * OhaPage_<status> folders. There is a current UI, a New one from updates, and Prev_<key> ones,
 * each with a _dateInfo JSON holding Version, Date, Lock and Url. The tests build or rename
 * folders by hand where other app code would. They then check undo and redo via setUiVersion2,
 * locks, pruning during createUi, migration of a plain Prev folder, and the list string. That
 * string has "key:version:Y/N" entries, where Y marks a lock.
 */
package com.syvimex.OHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.bratalia.core.ConnectionConfig;

import com.syvimex.oha_api.API.OhaOptions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UiVersionManagerTest {
    private Context context;
    private UiVersionManager verMgr;
    private ConnectionConfig page;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        verMgr = new UiVersionManager(context);
        page = new ConnectionConfig();
        page.status = 3;            // page id: OhaPage_3
        page.groupName = "DemoTens";
        page.title = "1.0";         // version
        page.imagePath = "http://www.vendor.example/OHA/OHA_API/DemoTens/Config.html";
    }

    private File dir(String name) {
        // Names are appended without a separator, so dir("/Prev_old") is OhaPage_3/Prev_old.
        return new File(context.getFilesDir(), "OhaPage_3" + name);
    }

    /** Writes a Prev_<key> UI as an earlier update left it. */
    private void prevUi(String key, String version) throws Exception {
        // OhaOptions.prevDir + "_" + key yields the same "/Prev_<key>" form that is checked below.
        File d = dir(OhaOptions.prevDir + "_" + key);
        d.mkdirs();
        // The Date field holds the folder key, and Url is "u" plus the version, e.g. "u0.7".
        JSONObject json = new JSONObject().put("Version", version).put("Date", key).put("Lock", false).put("Url", "u" + version);
        FileOutputStream out = new FileOutputStream(new File(d, "_dateInfo"));
        out.write(json.toString().getBytes());
        out.close();
    }

    @Test
    public void anUpdatedUiCanBeUndoneAndRedone() throws Exception {
        // a new page's UI is current; the background loader then writes version 2.0 as New
        verMgr.createUiJson(page, true);
        page.title = "2.0";
        page.imagePath = "http://www.vendor.example/OHA/OHA_API/DemoTens/v2/Config.html";
        // createUi stores version 2.0 as the New UI.
        verMgr.createUi(page);
        // OhaCtrl.UpdatePageCache swaps them: the current UI moves to Prev_<its date>, New becomes current
        String newKey = verMgr.getUiInfo(page).version;
        assertEquals("default", newKey);
        // The hand-made swap stands in for the update step.
        dir(OhaOptions.curDir).renameTo(dir(OhaOptions.prevDir + "_default"));
        dir(OhaOptions.newDir).renameTo(dir(OhaOptions.curDir));
        String updatedKey = verMgr.getUiInfo(page).version;
        // The updated UI's key is a 12-digit date, of the same form as 202401010000.
        assertTrue(updatedKey.matches("[0-9]{12}"));
        assertEquals("2.0", verMgr.getUiInfo(page).status);
        // The list holds only the previous UIs, not the current one.
        assertEquals("default:1.0:N", verMgr.getUiListString(page));

        // undo: back to the first UI
        verMgr.setUiVersion2(page, "default");
        assertEquals("1.0", verMgr.getUiInfo(page).status);
        assertEquals(updatedKey + ":2.0:N", verMgr.getUiListString(page));

        // redo
        verMgr.setUiVersion2(page, updatedKey);
        assertEquals("2.0", verMgr.getUiInfo(page).status);
        assertEquals("default:1.0:N", verMgr.getUiListString(page));
    }

    @Test
    public void locksKeepAUiFromRemovalAndPruning() throws Exception {
        verMgr.createUiJson(page, true);
        assertFalse(verMgr.isCurrentLocked(page));
        // Locks the current UI, and the last assert shows the refused key below did not clear this
        // lock.
        verMgr.setCurrentLock(page, true);
        assertTrue(verMgr.isCurrentLocked(page));

        prevUi("202401010000", "0.7");
        prevUi("202402010000", "0.8");
        prevUi("202403010000", "0.9");
        verMgr.setUiLock(page, "202401010000", true);
        assertTrue(verMgr.isUiLocked(page, "202401010000"));
        // Removing a locked UI returns false and leaves its folder in place.
        assertFalse(verMgr.removeUi(page, "202401010000"));
        assertTrue(dir("/Prev_202401010000").exists());

        // a fourth previous UI: the oldest unlocked ones beyond three go, the locked one stays
        prevUi("202404010000", "1.0");
        // "old" is pruned along with the rest, so it ranks below every dated key.
        prevUi("old", "0.1");
        page.title = "1.1";
        verMgr.createUi(page);
        // Left: the three newest unlocked UIs plus the locked 202401010000 with its Y flag.
        assertEquals("202404010000:1.0:N,202403010000:0.9:N,202402010000:0.8:N,202401010000:0.7:Y",
                verMgr.getUiListString(page));

        // a key that is not a date, "old" or "default" never reaches the file system
        try {
            // "../Cur" is refused with an exception before any lock changes.
            verMgr.setUiLock(page, "../Cur", false);
            fail();
        } catch (Exception expected) {
        }
        assertTrue(verMgr.isCurrentLocked(page));
    }

    @Test
    public void thePlainPrevDirBecomesPrevOldAndTheListKeepsDatesNewestFirst() throws Exception {
        verMgr.createUiJson(page, true);
        // A Prev folder with no key suffix.
        dir(OhaOptions.prevDir).mkdirs();
        prevUi("default", "0.5");
        prevUi("202312010000", "0.7");
        // createUi renames the plain Prev folder to Prev_old.
        verMgr.createUi(page);
        assertTrue(dir("/Prev_old").exists());
        assertFalse(dir(OhaOptions.prevDir).exists());
        // Order: dated keys newest first, then old, then default. The migrated folder has no
        // _dateInfo, so its version shows as "unknown".
        assertEquals("202312010000:0.7:N,old:unknown:N,default:0.5:N",
                verMgr.getUiListString(page));
        // API pages ("&" models) share the global OhaCache folders
        page.groupName = "&brataLia";
        // The base folder becomes filesDir/OhaCache rather than the page's OhaPage folder.
        assertEquals(new File(context.getFilesDir(), OhaOptions.cacheDir), verMgr.getBaseDir(page));
    }
}
