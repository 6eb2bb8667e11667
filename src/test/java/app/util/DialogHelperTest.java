/*
 * Covers three static helpers. The first is DialogHelper's single shared message dialog, which a
 * second showDialog call leaves in place while the first is still open. The second is the support
 * title, link and help text, chosen by the build's manufacturer. The third is ArrayDataChecker's
 * duplicate check, which shows a toast only while debug logging is on.
 */
package app.util;

import static com.syvimex.home.HomeStarter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.syvimex.home.DebugConfig;
import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void messageDialogIsNotShownTwiceWhileOpen() {
        Home home = HomeStarter.start(true);
        // The static dialog may still hold one from an earlier test, and clearing it lets this
        // show go through.
        DialogHelper.dialog = null;
        DialogHelper.showDialog(home.mainHandler, home, "Title", "USB device removed", "OK");
        // showDialog goes through the main handler, so idle runs before the dialog is looked up.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("USB device removed", shadowOf(dialog).getMessage().toString());

        DialogHelper.showDialog(home.mainHandler, home, "Title", "Other", "OK");
        idle();
        // The same dialog object means the second request created no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void supportTextsFollowTheDeviceMaker() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("X1");
        ShadowBuild.setManufacturer("OPPO");
        assertEquals("OPPO OTG support", DialogHelper.getSupportTitle(context));
        assertEquals("http://www.vendor.example/Support/OTG/OPPO/", DialogHelper.getSupportUrl());
        assertTrue(DialogHelper.getHelpText(context).startsWith("On OPPO"));

        // Case differs between the maker string and its link: a lower-case maker maps to a
        // capitalised path segment.
        ShadowBuild.setManufacturer("vivo");
        assertEquals("http://www.vendor.example/Support/OTG/Vivo/", DialogHelper.getSupportUrl());
        assertTrue(DialogHelper.getHelpText(context).startsWith("On vivo"));

        // For this maker the title is empty, yet help text still exists.
        ShadowBuild.setManufacturer("samsung");
        assertEquals("", DialogHelper.getSupportTitle(context));
        assertTrue(DialogHelper.getHelpText(context).startsWith("On Samsung"));

        // A maker without its own entry gets a generic "<maker> OTG support" title, with an empty
        // link and empty help text.
        ShadowBuild.setManufacturer("Sony");
        assertEquals("Sony OTG support", DialogHelper.getSupportTitle(context));
        assertEquals("", DialogHelper.getSupportUrl());
        assertEquals("", DialogHelper.getHelpText(context));
    }

    @Test
    public void duplicateIdsAreFoundAndToldInDebugLogging() {
        HomeStarter.start(true);
        // Run first with debug logging off; an array without repeats gives false.
        assertFalse(ArrayDataChecker.hasDuplicateElements(RuntimeEnvironment.getApplication(), new String[]{"a", "b"}));
        DebugConfig.debugLog = true;
        try {
            assertTrue(ArrayDataChecker.hasDuplicateElements(RuntimeEnvironment.getApplication(), new String[]{"a", "b", "a"}));
            idle();
            // The toast is shown through posted work, so idle runs before it is read. Only the
            // fragment "(3),2)" is matched, not the whole text.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("(3),2)"));
        } finally {
            // Reset in finally because DebugConfig.debugLog is static and would otherwise carry
            // into later tests.
            DebugConfig.debugLog = false;
        }
    }
}
