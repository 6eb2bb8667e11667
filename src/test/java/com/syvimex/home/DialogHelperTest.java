/*
 * Exercises DialogHelper on a Home started through HomeStarter: the first-start notice and its
 * manufacturer help row, the OTG error dialog with its report on a third long press, and the retry
 * and wait dialogs. Each test starts with no progress popup or dialog showing and with both
 * show-on-init preferences on. Whether a later request is refused depends on what is already open,
 * and the tests check that by identity: if ShadowDialog's latest dialog is still the same
 * instance, nothing new opened.
 */
package com.syvimex.home;

import static com.syvimex.home.HomeStarter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import app.config.AppPrefs;
import app.util.PopupHelper;

import com.syvimex.stubs.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private Home home;
    private DialogHelper helper;

    @Before
    public void startHome() {
        // Dialogs raised during startup are dismissed below, so latest() only returns what each
        // test opens.
        home = HomeStarter.start(true);
        helper = home.dialogHelper;
        // A showing progress popup also makes showUpdate refuse to open (see the last OTG test),
        // so both it and any startup dialog are cleared first.
        PopupHelper.dismissProgress();
        HomeStarter.dismissShownDialogs();
        // AppPrefs state is static and these tests turn both flags off through the dialogs'
        // checkboxes, so they are set back on before each test.
        AppPrefs.setShowUserInfoOnInit(true);
        AppPrefs.setShowOtgErrorDialogOnInit(true);
        // Reset to 0 so that each test starts from the same floating-button setting.
        OhaSettings.showBlueFloatingBtn = 0;
    }

    /**
     * Robolectric's most recently shown dialog; comparing it by identity before and after a show
     * call tells whether that call opened a new one.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartNoticeShowsTheOemHelpRowAndBlocksOtherNotices() {
        // The manufacturer set here is one the notice has a help row for, and the row's label is
        // its name followed by "OTG support".
        ShadowBuild.setManufacturer("OPPO");
        helper.showTrialDialog();
        Dialog notice = latest();
        assertTrue(notice.isShowing());
        assertEquals(View.VISIBLE, notice.findViewById(R.id.container).getVisibility());
        assertEquals("OPPO OTG support", ((TextView) notice.findViewById(R.id.label)).getText().toString());

        // Ticking don't-show-again clears AppPrefs.showUserInfo at once, while the notice is still
        // open.
        notice.findViewById(R.id.checkbox).performClick();
        assertFalse(AppPrefs.showUserInfo);

        // While the notice is open, a second request opens nothing.
        helper.showNotice(false);
        assertSame(notice, latest());

        // idle() runs the work posted by the support row, which closes the notice and moves the
        // pager.
        notice.findViewById(R.id.support).performClick();
        idle();
        assertFalse(notice.isShowing());
        // the maker's help page opens in the manual's browser, on the manual's tab
        assertNotNull(home.findViewById(R.id.mc_webview));
        assertEquals(home.fragmentList.indexOf(home.userManualFragment), home.pager.getCurrentItem());
        // Once the notice is closed the request is no longer refused, even though showUserInfo was
        // cleared above, so a new dialog opens.
        helper.showNotice(false);
        assertNotSame(notice, latest());
    }

    @Test
    public void noticeHidesTheHelpRowOnOtherMakers() {
        // For any other manufacturer, the help row's container is GONE.
        ShadowBuild.setManufacturer("Sony");
        helper.showTrialDialog();
        assertEquals(View.GONE, latest().findViewById(R.id.container).getVisibility());
    }

    @Test
    public void thirdLongPressOnTheOtgErrorDialogOffersTheBlackList() throws Exception {
        // After pointAppHere the app's requests go to VendorServer, so the blacklist report
        // uploaded below can be read back from it.
        VendorServer server = VendorServer.get();
        server.pointAppHere();
        AppPrefs.setInChina(false);
        helper.showUpdate(true, false);
        Dialog option = latest();
        View action = option.findViewById(R.id.action);
        // The first two long presses leave the dialog open; the third closes it and opens the
        // report alert.
        action.performLongClick();
        action.performLongClick();
        assertTrue(option.isShowing());
        action.performLongClick();
        assertFalse(option.isShowing());

        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.listener_message), org.robolectric.Shadows.shadowOf(report).getMessage().toString());
        // Confirming the report marks OTG host support as failed (usbOtgHostOk false, usbOtgStatus
        // -1) and uploads a record into a folder named by today's date in yyyyMMdd form.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AppPrefs.usbOtgHostOk);
        assertEquals(-1, AppPrefs.usbOtgStatus);
        assertEquals("Update to the black list!!", ShadowToast.getTextOfLatestToast());
        File reported = server.awaitUpload("bratalia-data2/AndroidNotgDevice_otg/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        // The record's fields are joined by '$' and it ends with the OTG result and a newline.
        assertEquals("1.0$robolectric$robolectric$15$OTG=false\n", new String(Files.readAllBytes(reported.toPath()), "UTF-8"));
    }

    @Test
    public void otgErrorDialogIsRefusedWhileOneIsOpenOrAfterDontShowAgain() {
        // The first call opens the dialog; the second, made while it is still open, is refused.
        helper.showUpdate(false, false);
        Dialog option = latest();
        helper.showUpdate(false, false);
        assertSame(option, latest());

        // After don't-show-again and close, showUpdate(false, false) is refused. showUpdate(false,
        // true) still opens a dialog, so a true second argument overrides the preference.
        option.findViewById(R.id.checkbox).performClick();
        assertFalse(AppPrefs.showOtgErrorDialogOnInit);
        option.findViewById(R.id.close).performClick();
        helper.showUpdate(false, false);
        assertSame(option, latest());
        helper.showUpdate(false, true);
        Dialog second = latest();
        assertNotSame(option, second);

        second.findViewById(R.id.close).performClick();
        PopupHelper.showProgress(home);
        // A showing progress popup refuses the request even with a true second argument.
        helper.showUpdate(false, true);
        assertSame(second, latest());
        PopupHelper.dismissProgress();
    }

    @Test
    public void retryThatFindsTheUsbHostReadyEndsInTheWaitDialog() throws Exception {
        // USB host support is reported and usbOtgStatus is set to 1, the state in which a retry
        // ends in the wait dialog.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        AppPrefs.usbOtgStatus = 1;
        helper.showConfirmRetry();
        // The retry's result arrives asynchronously, so the loop polls up to 100 rounds of 20 ms
        // sleep plus idle() (about 2 s) until the latest dialog has a body view. If none appears,
        // wait stays null and the assertion below throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog wait = null;
        for (int i = 0; i < 100 && wait == null; i++) {
            Thread.sleep(20);
            idle();
            if (latest().findViewById(R.id.body) != null) wait = latest();
        }
        assertEquals(home.getString(R.string.string_otg_host_first_init_msg),
                ((TextView) wait.findViewById(R.id.body)).getText().toString());
        // No progress popup is left showing once the wait dialog is up.
        assertFalse(PopupHelper.isProgressShowing());
    }

    @Test
    public void waitDialogCanOnlyBeLeftByItsActionAndThenLetsTheNoticeOpen() {
        helper.showWaitDialog();
        Dialog wait = latest();
        // The wait dialog can't be cancelled and its close button is hidden, so only its action
        // leaves it; meanwhile a notice request is refused.
        assertFalse(org.robolectric.Shadows.shadowOf(wait).isCancelable());
        assertEquals(View.GONE, wait.findViewById(R.id.close).getVisibility());
        helper.showNotice(false);
        assertSame(wait, latest());

        // After the action the notice is no longer blocked and opens with the OTG host notice
        // message.
        wait.findViewById(R.id.action).performClick();
        helper.showNotice(false);
        Dialog notice = latest();
        assertNotSame(wait, notice);
        assertEquals(home.getString(R.string.string_otg_host_notice_msg),
                ((TextView) notice.findViewById(R.id.body)).getText().toString());
    }
}
