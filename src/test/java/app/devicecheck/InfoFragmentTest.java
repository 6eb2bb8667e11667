/*
 * Drives the info fragment inside a started Home under Robolectric. It attaches the fragment with
 * a listener that counts changes, then clicks three of its five list rows in turn. For each row it
 * checks the outcome: a stored sound preference, sleep mode with a held wake lock, and a version
 * popup whose buttons run the update check and start a mail intent. CountingHome replaces
 * checkUpdate with a counter, so the popup's update button can be verified by count instead of
 * being run.
 */
package app.devicecheck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.View;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import app.config.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    /** Home counting its manual update checks (the version popup's button). */
    public static class CountingHome extends Home {
        /**
         * Incremented by each checkUpdate call and read after the popup's update button is
         * clicked.
         */
        int updates;

        @Override
        public void checkUpdate() {
            updates++;
        }
    }

    @Test
    public void settingsRows() {
        // Set before Home and the fragment are created, so both of them read the same manufacturer
        // value.
        ShadowBuild.setManufacturer("samsung");
        CountingHome home = HomeStarter.start(CountingHome.class, true);
        InfoFragment info = new InfoFragment();
        // A one-element array lets the anonymous listener raise a count that the test method can
        // still read afterwards.
        final int[] changed = {0};
        info.setListener(new InfoFragment.InfoListener() {
            public void onChanged() { changed[0]++; }
            public void setFontSize(int size) {}
        });
        // commitNow attaches the fragment synchronously, so getView() is non-null on the next
        // lines, and idle then runs any work posted during the attach.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        HomeStarter.idle();
        ListView list = (ListView) info.getView().findViewById(com.syvimex.home.R.id.info_list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, info.getView().findViewById(com.syvimex.home.R.id.infoBanner).getVisibility());
        // Measured and laid out at 1000x2000 so the list has a non-zero size before its rows are
        // clicked.
        list.measure(1000, 2000); list.layout(0, 0, 1000, 2000);

        // Row 3 opens a choice dialog. Clicking item 9 must store that file name in
        // AppPrefs.sounds and call onChanged exactly once.
        list.getAdapter().getView(3, null, list).findViewById(com.syvimex.home.R.id.itemRow).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(9);
        assertEquals("drum1.ogg", AppPrefs.sounds);
        assertEquals(1, changed[0]);

        // Row 2's dialog: item 0 turns sleep mode on, and Home's static wake lock must then be
        // held.
        list.getAdapter().getView(2, null, list).findViewById(com.syvimex.home.R.id.itemRow).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(AppPrefs.isSleepMode);
        assertTrue(Home.wakeLock.isHeld());


        // Row 4 shows a PopupWindow rather than a dialog, so it is fetched through the application
        // shadow's latest popup window.
        list.getAdapter().getView(4, null, list).findViewById(com.syvimex.home.R.id.itemRow).performClick();
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(com.syvimex.home.R.id.update).performClick();
        assertEquals(1, home.updates);
        popup.getContentView().findViewById(com.syvimex.home.R.id.mail).performClick();
        // The mail button starts an activity, and the test checks only the subject extra of the
        // intent it started.
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals("oMassage OTG support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
