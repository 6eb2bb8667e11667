/*
 * Checks the panel that asks a device-list server how many reports it holds for this phone's maker
 * and model, opened from the home screen's OTG dialog and on its own. The build's maker and model
 * are set before the home screen starts, so the server is asked about that phone. The check runs
 * off the main thread, so tests wait with awaitResult before reading the status, and the panel
 * pages forward with its action text and back with back presses or handleBack.
 */
package app.devicecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.config.AppPrefs;

import com.syvimex.OHA.WebCtrl.JsBridge;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceListServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceCheckPanelTest {

    private DeviceListServer server;
    private Home home;
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new DeviceListServer();
        // The host must be set before the home screen starts so the panel asks this server.
        AppConfig.deviceListHost = server.host();
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        home = HomeStarter.start(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    private DeviceCheckPanel show() {
        DeviceCheckPanel panel = new DeviceCheckPanel(home);
        // The listener records close and confirm in order, so tests read them by index.
        panel.setListener(new DeviceCheckPanel.Listener() {
            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onConfirm() {
                events.add("confirm");
            }
        });
        panel.show((ViewGroup) home.findViewById(android.R.id.content), "OTG check");
        awaitResult(panel);
        return panel;
    }

    /** The check runs on its own thread and posts its result to the main thread. */
    private static void awaitResult(DeviceCheckPanel panel) {
        // Gives the check up to 100 rounds of 50 ms, idling the main thread each round so the
        // posted result can run and hide the progress bar.
        for (int i = 0; i < 100 && panel.progressBar.getVisibility() == View.VISIBLE; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            HomeStarter.idle();
        }
    }

    private String status(DeviceCheckPanel panel) {
        return panel.statusText.getText().toString();
    }

    @Test
    public void theOtgDialogsMoreOpensTheCheckWhichBackPagesThroughAndCloses() throws Exception {
        server.report("Acme", "Phone 1");
        HomeStarter.dismissShownDialogs();
        // With no USB host feature and the OTG error dialog turned on, asking for OTG info shows
        // the error dialog.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        AppPrefs.setShowOtgErrorDialogOnInit(true);
        home.findViewById(R.id.deviceFloatButton).performClick();
        View manager = HomeStarter.devManagerPanel(home);
        JsBridge page = (JsBridge) shadowOf((WebView) manager.findViewById(R.id.dm_webview)).getJavascriptInterface("OhaJsInterface");
        // the page asks on its WebView's thread; the dialog shows each time it asks
        HomeStarter.offMain(home, () -> page.CMD("ohadm://infoOTG"));
        ShadowDialog.getLatestDialog().dismiss();
        HomeStarter.offMain(home, () -> page.CMD("ohadm://infoOTG"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's extra button opens the check panel on the home screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.extra).performClick();
        DeviceCheckPanel panel = home.deviceCheckPanel;
        awaitResult(panel);
        assertTrue(panel.shown);
        // One report for this phone shows as " 1".
        assertEquals(" 1", status(panel));

        // The action text moves forward a page; back returns to page 1, two more backs close the
        // panel and leave the device manager visible.
        panel.actionText.performClick();
        home.onBackPressed();
        assertEquals(1, panel.currentPage);
        home.onBackPressed();
        home.onBackPressed();
        assertFalse(panel.shown);
        assertEquals(View.VISIBLE, manager.getVisibility());
    }

    @Test
    public void aListedPhoneShowsItsUsersAndLeadsToTheConfirmPage() {
        server.report("Acme", "Phone 1");
        // Two reports for this phone count 2; the report for another phone is not counted.
        server.report("Acme", "Phone 1");
        server.report("Other", "X");
        DeviceCheckPanel panel = show();

        assertEquals(" 2", status(panel));
        assertEquals(home.getResources().getColor(R.color.checkNeutral), panel.statusText.getCurrentTextColor());
        // A listed phone goes on to page 2, the confirm page, where an unlisted one reaches only
        // page 1.
        panel.actionText.performClick();
        assertEquals(2, panel.currentPage);
        panel.confirmButton.performClick();
        assertEquals("confirm", events.get(0));

        panel.searchButton.performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        // AppPrefs.inChina is on until a location lookup says otherwise
        assertEquals("http://www.baidu.com/s?wd= Acme Phone 1 OTG", search.getDataString());
        panel.emailView.performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + AppConfig.supportEmail, mail.getDataString());

        // handleBack returns false while stepping back from page 2 to page 1.
        assertTrue(panel.handleBack() == false && panel.currentPage == 1);
        // Closing resets the page to 0 and reports close after the earlier confirm.
        panel.closeButton.performClick();
        assertFalse(panel.shown);
        assertEquals(0, panel.currentPage);
        assertEquals("close", events.get(1));
    }

    @Test
    public void anUnlistedPhoneOrNoServerLeadsToTheSearchPage() {
        server.report("Other", "X");
        DeviceCheckPanel panel = show();
        // A phone missing from the list shows not_found3 in the fail color.
        assertEquals(home.getString(R.string.not_found3), status(panel));
        assertEquals(home.getResources().getColor(R.color.checkFail), panel.statusText.getCurrentTextColor());
        panel.actionText.performClick();
        assertEquals(1, panel.currentPage);

        server.stop();
        // With the server stopped, the button stays disabled during the new check, which ends with
        // not_found1 and turns it back on.
        panel.checkButton.performClick();
        assertFalse(panel.checkButton.isEnabled());
        awaitResult(panel);
        assertEquals(home.getString(R.string.not_found1), status(panel));
        assertTrue(panel.checkButton.isEnabled());
    }
}
