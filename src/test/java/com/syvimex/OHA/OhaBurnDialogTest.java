/*
 * Tests OhaBurnDialog writing a page URL and model to a device through BurnDevice, here an
 * in-memory Device that can drop writes. burn() starts Home, wires up the device and listener and
 * calls updateDevice. It waits on doneSignal for the background write to finish, then idles the
 * main looper so the toast, alert dialog and listener callback are delivered. The tests check what
 * ends up stored, that long URLs become short links, and how many retries happen.
 */
package com.syvimex.OHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.urlshort.UrlShortener;

import com.syvimex.home.HomeStarter;
import com.syvimex.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OhaBurnDialogTest {

    /** A device's URL and model store; the first `lost` writes do not stick. */
    static class Device implements BurnDevice {
        /**
         * Stays null until a write is kept.
         */
        String url;
        String model;
        /**
         * How many writes to drop before one sticks.
         */
        int lost;

        public void writeUrl(String url) {
            // Post-decrement: with lost = 2 the first two calls see 2 and 1 and drop the URL, and
            // the third sees 0 and stores it. After that lost keeps going negative and every write
            // sticks.
            if (lost-- <= 0)
                this.url = url;
        }

        public String readUrl() {
            return url;
        }

        public void writeModel(String model) {
            this.model = model;
        }

        public String readModel() {
            return model;
        }
    }

    /**
     * Filled by the listener: ok as "true"/"false", the URL done, the URL requested, the model
     * read and the model written.
     */
    String[] result;

    private OhaBurnDialog burn(Device device, String model, String url) throws Exception {
        // a failed try is reported through Home's HomeManager
        com.syvimex.home.Home home = HomeStarter.start(false);
        ShadowAlertDialog.reset(); // Home's own start-up dialogs are not the burn's
        OhaBurnDialog dialog = new OhaBurnDialog(home);
        dialog.setDeviceAccess(device);
        dialog.setBurnTarget(new OhaBurnDialog.BurnListener() {
            public void onBurnResult(boolean ok, String doneUrl, String reqUrl, String readModel, String burnModel) {
                result = new String[] {"" + ok, doneUrl, reqUrl, readModel, burnModel};
            }
        }, model, "1.0");
        dialog.updateDevice(model, url);
        // Waits at most 10 s for the burn to release the semaphore, and fails the test if it never
        // does.
        assertTrue(dialog.doneSignal.tryAcquire(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void theUrlAndModelAreWrittenAndVerified() throws Exception {
        Device device = new Device();
        burn(device, "DemoTens", "http://www.vendor.example/OHA/OHA_API/DemoTens/");

        // The trailing slash of the requested URL is gone in what was written.
        assertEquals("http://www.vendor.example/OHA/OHA_API/DemoTens", device.url);
        assertEquals("DemoTens", device.model);
        assertEquals("true", result[0]);
        // The reported done URL is the value read back from the device.
        assertEquals(device.url, result[1]);
        assertEquals("Written to the device. Restart the device to use it.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongUrlIsStoredAsAShortLink() throws Exception {
        // Points the app at the stub vendor server, which answers the short-link request.
        VendorServer.get().pointAppHere();
        StringBuilder url = new StringBuilder("http://www.vendor.example/OHA/OHA_API/DemoTens/default.html?");
        // The prefix is 60 characters and each "p=1&" adds 4, so 20 appends make the URL exactly
        // 140 long.
        while (url.length() < 140)
            url.append("p=1&");
        Device device = new Device();
        // An empty model is passed, so only the URL matters here.
        burn(device, "", url.toString());

        assertTrue(device.url, device.url.startsWith("othe://"));
        // The short link written to the device resolves back to the full URL.
        assertEquals(url.toString(), UrlShortener.getLongUrl(device.url));
        // An unknown short code resolves to the text "null", not to a null reference.
        assertEquals("null", UrlShortener.getLongUrl("othe://zz"));
    }

    @Test
    public void aWriteThatDoesNotReadBackIsRetriedThreeTimes() throws Exception {
        Device device = new Device();
        // Two writes are lost and the third sticks, so the burn succeeds without an alert.
        device.lost = 2;
        burn(device, "DemoTens", "http://a.example/x");
        assertEquals("true", result[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        result = null;
        device = new Device();
        // With all three writes lost the burn gives up after its third try and shows the retry
        // alert.
        device.lost = 3;
        burn(device, "DemoTens", "http://a.example/x");
        assertEquals("false", result[0]);
        assertEquals("Write fail, retry 3 times!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
