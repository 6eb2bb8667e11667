/*
 * Checks CopyDialog's two modes on a started Home's pager. In input mode, the typed text reaches
 * the listener with isOK true, the dialog closes, and ticking the remind checkbox stores false in
 * AppPrefs.showEndMessage. In copy mode, the text after its "URL : " marker goes to the clipboard
 * and no listener call is made.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import app.config.AppPrefs;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CopyDialogTest {

    /**
     * Holds "isOK:value" from the last listener call, and stays null if no call comes.
     */
    private String result;

    @Test
    public void inputDialogHandsBackTheTextAndSavesDontRemind() {
        Home home = HomeStarter.start(true);
        // Starts from true, so the checkbox click must be what turns it off.
        AppPrefs.setShowEndMessage(true);
        new CopyDialog(home, home.pager, "Page", "Name").showInput(new CopyDialog.InputListener() {
            @Override
            public void onResult(boolean isOK, String value) {
                result = isOK + ":" + value;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText("Neck");
        dialog.findViewById(R.id.checkbox_remind).performClick();
        dialog.findViewById(R.id.btn_positive).performClick();

        assertEquals("true:Neck", result);
        assertFalse(dialog.isShowing());
        assertFalse(AppPrefs.showEndMessage);
    }

    @Test
    public void copyDialogCopiesTheUrlWithoutItsMarker() {
        Home home = HomeStarter.start(true);
        // The value carries a "URL : " marker before the address, and only the address may reach
        // the clipboard.
        new CopyDialog(home, home.pager, "Page", "URL : http://www.vendor.example/a.html").showCopy(
                new CopyDialog.InputListener() {
                    @Override
                    public void onResult(boolean isOK, String value) {
                        result = isOK + ":" + value;
                    }
                });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();

        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.vendor.example/a.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copy button must not call the listener, so result stays null.
        assertNull(result);
    }
}
