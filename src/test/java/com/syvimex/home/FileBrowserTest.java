/*
 * Drives the file_browser_view activity directly with a rootPath extra, and through Home's
 * add-icon flow. The browser lists a folder's entries in android.R.id.list and shows the current
 * path in R.id.file_path. It navigates on row clicks and steps back on the back key until the
 * starting folder, then finishes. Choosing a file finishes it with result code 1 and an intent
 * carrying the file's name and full path. Each test builds its tree in a fresh JUnit temporary
 * folder.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs the browser's full lifecycle starting at root; every direct start here passes case 0,
     * while the second test uses the intent Home itself started.
     */
    private static file_browser_view open(File root) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), file_browser_view.class)
                .putExtra("rootPath", root.getPath()).putExtra("case", 0);
        return Robolectric.buildActivity(file_browser_view.class, intent).setup().get();
    }

    private static ListView list(file_browser_view browser) {
        return (ListView) browser.findViewById(android.R.id.list);
    }

    @Test
    public void aChosenFileGoesBackWithResultOne() throws Exception {
        File sub = folder.newFolder("sub");
        File chosen = new File(sub, "a.txt");
        assertTrue(chosen.createNewFile());
        file_browser_view browser = open(folder.getRoot());

        // The root's only entry is the sub folder at row 0; clicking it enters the folder and
        // updates the path label.
        shadowOf(list(browser)).performItemClick(0);
        assertEquals(sub.getPath(), ((TextView) browser.findViewById(R.id.file_path)).getText().toString());
        // the rows: back to the base folder, up to the parent, then the file
        assertEquals(3, list(browser).getAdapter().getCount());
        // Row 2 is the file, after the two navigation rows.
        shadowOf(list(browser)).performItemClick(2);

        assertEquals(1, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals("a.txt", result.getStringExtra("FileName"));
        // On return rootPath holds the chosen file's full path, not the folder the browser started
        // in.
        assertEquals(chosen.getPath(), result.getStringExtra("rootPath"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theListsAddIconWithoutAUrlStartsTheBrowserWhoseFileOpensInTheCurrentPage() throws Exception {
        // The stored page list gives Home several pages; page index 2 is made current, and the
        // chosen file must load into its WebView.
        HomePagesTest.storePages(new String[] {"0", "DemoTens", HomePagesTest.URL_A, "Tens"});
        Home home = HomeStarter.start(true);
        home.switchPage(2);
        // The file goes in external storage because the browser Home starts opens there, as the
        // path check below confirms.
        File chosen = new File(Environment.getExternalStorageDirectory(), "session.html");
        assertTrue(chosen.createNewFile());
        // With the static useDevManagerMap off, the device button shows the list panel and its add
        // icon; finally sets it back to true whatever happens.
        AppConfig.useDevManagerMap = false;
        try {
            home.deviceFloatButton.performClick();
            HomeStarter.idle();
            home.findViewById(R.id.add_icon).performClick();
            // no URL: a file is chosen
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView().findViewById(R.id.btn_positive).performClick();
            HomeStarter.idle();
            // Choosing a file hides the left panel before the browser starts.
            assertEquals(View.INVISIBLE, home.findViewById(R.id.leftPanel).getVisibility());
        } finally {
            AppConfig.useDevManagerMap = true;
        }
        // The browser is built from the exact intent Home started, so Home's extras decide where
        // it opens.
        Intent start = shadowOf(home).getNextStartedActivity();
        file_browser_view browser = Robolectric.buildActivity(file_browser_view.class, start).setup().get();
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", ((TextView) browser.findViewById(R.id.file_path)).getText().toString());
        // At the starting folder no back or parent rows are listed (the empty-folder test gets 0
        // rows), so row 0 is the file if it is the only entry there.
        shadowOf(list(browser)).performItemClick(0);

        // The browser's result is handed back to Home with the same request intent, as the
        // platform would do when it finishes.
        shadowOf(home).receiveResult(start, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        WebView page = (WebView) home.findCurrentWebFragment().getView().findViewById(R.id.mwebView_ctrl);
        assertTrue(HomeStarter.runUntil(() -> ("file://" + chosen.getPath()).equals(shadowOf(page).getLastLoadedUrl()),
                new ArrayList<>()));
    }

    @Test
    public void backStepsUpToTheRootThenLeaves() throws Exception {
        folder.newFolder("sub");
        file_browser_view browser = open(folder.getRoot());
        shadowOf(list(browser)).performItemClick(0);

        // One back from sub returns to root without finishing; a second back at root finishes.
        browser.onBackPressed();
        assertFalse(browser.isFinishing());
        assertEquals(folder.getRoot().getPath(), ((TextView) browser.findViewById(R.id.file_path)).getText().toString());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theParentRowStopsAtTheFilesystemRoot() throws Exception {
        folder.newFolder("sub");
        file_browser_view browser = open(folder.getRoot());
        shadowOf(list(browser)).performItemClick(0);
        TextView title = (TextView) browser.findViewById(R.id.file_path);
        // Row 1 is the parent row; each click moves up one level, so the loop ends when the label
        // reads "/".
        while (!title.getText().toString().equals("/")) {
            shadowOf(list(browser)).performItemClick(1);
        }
        // A further parent click at "/" leaves the label unchanged, and back from there finishes
        // at once.
        shadowOf(list(browser)).performItemClick(1);
        assertEquals("/", title.getText().toString());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theStorageButtonWithOneVolumeListsThatVolume() throws Exception {
        File volume = folder.newFolder("volume");
        // A single mounted volume is registered with Robolectric's StorageManager shadow.
        shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("internal", volume, "Internal", UserHandle.getUserHandleForUid(0), "mounted").build());
        file_browser_view browser = open(folder.getRoot());
        long now = SystemClock.uptimeMillis();
        // The sd_card view is driven by a raw ACTION_DOWN touch rather than a click. With one
        // volume it goes straight to that volume, shown with a trailing slash.
        browser.findViewById(R.id.sd_card).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(volume.getPath() + "/", ((TextView) browser.findViewById(R.id.file_path)).getText().toString());
    }

    @Test
    public void anEmptyFolderListsNothingAndBackLeaves() throws Exception {
        file_browser_view browser = open(folder.newFolder("empty"));
        // An empty starting folder lists no entries and no navigation rows, and back finishes at
        // once.
        assertEquals(0, list(browser).getAdapter().getCount());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }
}
