/*
 * Tests UpdateDialog, which is given Home's main handler. One test checks that showUpdate's texts
 * reach the layout and that the update button calls the listener once and dismisses the dialog.
 * The other shows that close() from another thread only takes effect once the main looper runs.
 */
package app.util;

import static com.syvimex.home.HomeStarter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    /**
     * Counts onConfirm calls. JUnit makes a new instance for each test, so it starts at 0 every
     * time.
     */
    private int confirmed;

    @Test
    public void pageUpdateDialogShowsTheNewVersionAndReportsItsButton() {
        Home home = HomeStarter.start(true);
        // Empty texts go to the constructor here because showUpdate supplies the page name and
        // version.
        UpdateDialog update = new UpdateDialog(home.mainHandler, home, "", "");
        update.showUpdate(new UpdateDialog.UpdateListener() {
            @Override
            public void onConfirm() {
                confirmed++;
            }
        }, "Massage page", "2.1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is not cancelable, so only its buttons can dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Massage page", ((TextView) dialog.findViewById(R.id.newversion_info)).getText().toString());
        assertEquals("2.1", ((TextView) dialog.findViewById(R.id.new_version_id)).getText().toString());

        dialog.findViewById(R.id.btn_update).performClick();
        // Exactly one click gives exactly one confirm.
        assertEquals(1, confirmed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeFromAWorkerThreadIsPostedToTheMainThread() throws Exception {
        Home home = HomeStarter.start(true);
        // In this test the texts come through the constructor and are shown with show().
        final UpdateDialog update = new UpdateDialog(home.mainHandler, home, "Massage page", "2.1");
        update.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                update.close();
            }
        });
        worker.start();
        worker.join();
        // After the worker has finished, the dialog is still up: close() posted its work to the
        // main thread instead of dismissing directly.
        assertTrue(dialog.isShowing());
        // Running the main looper's queue carries out the posted dismiss.
        idle();
        assertFalse(dialog.isShowing());
    }
}
