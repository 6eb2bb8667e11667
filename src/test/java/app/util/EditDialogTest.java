/*
 * Opens EditDialog on a started Home with "Tens" and "1.0" and takes the AlertDialog that
 * Robolectric recorded. It then edits the two EditTexts of the dialog's LinearLayout view
 * directly. OK must hand back the edited pair with true; cancelling a fresh dialog must hand back
 * the original values with false.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rename dialog of the device list: it shows a page's title and version and hands back the edit. */
@RunWith(RobolectricTestRunner.class)
public class EditDialogTest {

    /**
     * Holds "ok:title/ver" from the last callback.
     */
    private String result;

    private AlertDialog show(Home home) {
        new EditDialog(home, "Tens", "1.0").setResultListener(new EditDialog.EditResultListener() {
            @Override
            public void onResult(boolean ok, String title, String ver) {
                result = ok + ":" + title + "/" + ver;
            }
        });
        // The dialog is showing by this point, so the latest recorded AlertDialog is this one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void okHandsBackTheEditedTitleAndVersionCancelDoesNot() {
        Home home = HomeStarter.start(true);
        AlertDialog dialog = show(home);
        // Child 0 is the title field and child 1 the version field.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        assertEquals("Tens", ((EditText) fields.getChildAt(0)).getText().toString());
        ((EditText) fields.getChildAt(0)).setText("Neck");
        ((EditText) fields.getChildAt(1)).setText("2.0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result is read only after idling the main looper, so any work posted by the click
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true:Neck/2.0", result);

        // Cancel with no edits: the result must carry the original title and version.
        show(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false:Tens/1.0", result);
    }
}
