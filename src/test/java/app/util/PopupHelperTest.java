/*
 * Exercises PopupHelper's static popups: the progress popup, the terms popup on a first start, the
 * privacy policy dialog and the terms dialog. Their state lives in static fields, so reset() runs
 * before each test. It clears the terms flag and the privacy dialog and dismisses any progress
 * popup. UsbCheckingHome records whether the USB check ran with both flags set, which is how
 * agreeing to the terms is shown to lead into that check.
 */
package app.util;

import static com.syvimex.home.HomeStarter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.config.AppPrefs;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupHelperTest {

    public static class UsbCheckingHome extends Home {
        boolean usbChecked;

        @Override
        public void checkUsbHostAndDevice(boolean checkHost, boolean afterTerms) {
            // True only when called with both checkHost and afterTerms set.
            usbChecked = checkHost && afterTerms;
        }
    }

    @Before
    public void reset() {
        // These statics outlive a single Home, so a popup or flag left by one test would otherwise
        // affect the next.
        PopupHelper.termsShowing = false;
        PopupHelper.privacyDialog = null;
        PopupHelper.dismissProgress();
    }

    @Test
    public void progressPopupCoversHomeAndOnlyChangesItsLabelWhenShownAgain() {
        Home home = HomeStarter.start(true);
        PopupHelper.showProgressWithText(home, "Loading");
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(PopupHelper.isProgressShowing());
        TextView label = (TextView) popup.getContentView().findViewById(R.id.text1);
        assertEquals("Loading", label.getText().toString());

        // A second show with a null label keeps the same popup window and hides the label view.
        PopupHelper.showProgressWithText(home, null);
        assertSame(popup, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(View.GONE, label.getVisibility());

        PopupHelper.dismissProgress();
        assertFalse(PopupHelper.isProgressShowing());
    }

    @Test
    public void agreeingToTheTermsOnFirstStartSavesItAndStartsTheUsbCheck() {
        // Started with false, unlike the other tests, and the terms popup is then expected to be
        // showing.
        UsbCheckingHome home = HomeStarter.start(UsbCheckingHome.class, false);
        assertTrue(PopupHelper.isTermsShowing());
        View terms = PopupHelper.termsPopup.getContentView();
        TextView policy = (TextView) terms.findViewById(R.id.textLink2);

        // textLink toggles the policy text: the first click fills textLink2 and the second click
        // empties it again.
        terms.findViewById(R.id.textLink).performClick();
        assertTrue(policy.getText().toString().contains("Privacy Policy"));
        terms.findViewById(R.id.textLink).performClick();
        assertEquals("", policy.getText().toString());

        terms.findViewById(R.id.button1).performClick();
        assertTrue(AppPrefs.isInitialTermsAgreed);
        assertFalse(PopupHelper.isTermsShowing());
        assertTrue(home.usbChecked);
    }

    @Test
    public void privacyPolicyFallsBackToTheUsTextForACountryWithoutOne() {
        Home home = HomeStarter.start(true);
        // Code 6 maps to ja-JP, per LanguageSwitcherTest; the dialog must still show policy text.
        home.getSharedPreferences("TENS_Lang", 0).edit().putInt("TENS_LangKey", 6).commit();
        PopupHelper.showPrivacyPolicyDialog(home, "", 1f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(R.id.textMessage);
        assertTrue(message.getText().toString().contains("Privacy Policy"));
    }

    @Test
    public void termsDialogIsRefusedWhileOneIsOpen() {
        Home home = HomeStarter.start(true);
        assertNotNull(PopupHelper.showTermsDialog(home, "", 1f, true, false));
        // Returns null while the first terms dialog is open. Closing that dialog with the positive
        // button and idling lets a new one be shown.
        assertNull(PopupHelper.showTermsDialog(home, "", 1f, true, false));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(PopupHelper.showTermsDialog(home, "", 1f, true, false));
    }
}
