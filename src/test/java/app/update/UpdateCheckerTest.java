/*
 * Runs UpdateChecker against a local HttpServer whose /download/ context serves the JSON held in
 * manifest, with AppConfig.updateUrl pointed at it. Setup clears the saved don't-update and
 * last-check dates after Home starts, so each test begins with no check recorded. It also clears
 * DialogHelper's static dialog. A manual check joins the check thread and idles the main looper
 * before reading the latest AlertDialog; a delayed check interrupts the notice thread's wait
 * instead. The cases cover a newer version, an equal or older one, an unreachable server, and the
 * once-a-day start-up notice with its not-today choice.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.config.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private HttpServer server;
    private Home home;
    private UpdateChecker checker;
    /**
     * volatile because the server's handler thread reads it while the test thread writes it
     * through serve().
     */
    private volatile String manifest;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download/", exchange -> {
            // serve() must have set manifest before any request arrives.
            byte[] body = manifest.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AppConfig.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/";
        AppPrefs.init(RuntimeEnvironment.getApplication());
        AppPrefs.setLastCheckUpdateDate(today()); // Home's own delayed check waits for another day
        home = HomeStarter.start(true);
        // Cleared only after start, so Home's own check is skipped but the checker under test sees
        // no earlier check or refusal.
        AppPrefs.setDonotUpdateDate("null");
        AppPrefs.setLastCheckUpdateDate("null");
        checker = new UpdateChecker(home);
        // DialogHelper's one dialog may still be an earlier test's, showing on that test's Home.
        ReflectionHelpers.setStaticField(app.util.DialogHelper.class, "dialog", null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void serve(int version, int noticeVersion) {
        // Both regional sections get the same version and file name. The _notice entries carry a
        // separate version, so the start-up notice can be driven independently of the manual
        // check.
        manifest = "{\"ChinaVersion\":" + version + ",\"ChinaPath\":\"http://127.0.0.1/apk\",\"ChinaFileName\":\"OHA.apk\","
                + "\"WithoutChinaVersion\":" + version + ",\"WithoutChinaPath\":\"http://127.0.0.1/app\",\"WithoutChinaFileName\":\"OHA.apk\","
                + "\"ChinaVersion_notice\":" + noticeVersion + ",\"ChinaPath_notice\":\"http://127.0.0.1/apk\",\"ChinaFileName_notice\":\"OHA.apk\","
                + "\"WithoutChinaVersion_notice\":" + noticeVersion + ",\"WithoutChinaPath_notice\":\"http://127.0.0.1/app\",\"WithoutChinaFileName_notice\":\"OHA.apk\"}";
    }

    private AlertDialog manualCheck(boolean china) throws Exception {
        // Reset first, so a null result means this check opened no dialog, not that an older
        // dialog was returned.
        ShadowAlertDialog.reset();
        checker.checkUpdate(china, home.mainHandler);
        // Join the worker first, then idle, so the dialog it posts to the main handler is actually
        // shown before it is read.
        checker.checkThread.join(5000);
        HomeStarter.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A delayed check, its wait cut short. */
    private AlertDialog delayedCheck() throws Exception {
        ShadowAlertDialog.reset();
        checker.checkUpdateAfterDelay(false, home.mainHandler);
        // Read into a local because the field can be null when no wait was started; interrupting
        // ends the wait early.
        Thread wait = checker.noticeThread;
        if (wait != null) {
            wait.interrupt();
            wait.join(5000);
        }
        HomeStarter.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aNewerVersionOpensItsDownloadPage() throws Exception {
        // Version 2 counts as newer here, while 1 and 0 count as up to date in the next test. The
        // negative button opens a view intent for ChinaPath joined to ChinaFileName with a slash.
        serve(2, 0);
        AlertDialog dialog = manualCheck(true);
        assertEquals(home.getString(R.string.lb_update_confirm), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HomeStarter.idle();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1/apk/OHA.apk", open.getDataString());
    }

    @Test
    public void theSameOrAnOlderVersionIsUpToDate() throws Exception {
        serve(1, 0);
        assertEquals(home.getString(R.string.lb_update_uptodate), message(manualCheck(false)));
        serve(0, 0);
        assertEquals(home.getString(R.string.lb_update_uptodate), message(manualCheck(false)));
    }

    @Test
    public void withoutTheServerAManualCheckShowsTheNetworkAlertAndADelayedOneIsSilent() throws Exception {
        server.stop(0);
        assertEquals(home.getString(R.string.alert_network), message(manualCheck(false)));
        assertNull(delayedCheck());
    }

    @Test
    public void homesStartOffersTheUpdateAndNotTodayHoldsForTheDay() throws Exception {
        // Only the notice version (3) is high enough to offer an update; the plain version (1)
        // would count as up to date.
        serve(1, 3);
        AppPrefs.setInChina(false);
        ShadowAlertDialog.reset();
        // Home's own checker is fetched by reflection. Because setup stored today as the
        // last-check date before start, only the setLastCheckUpdateDate("null") call gives this
        // new start a notice thread to interrupt.
        checker = ReflectionHelpers.getField(HomeStarter.start(true), "updateChecker");
        checker.noticeThread.interrupt(); // its 10 s wait cut short
        checker.noticeThread.join(5000);
        HomeStarter.idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(today(), AppPrefs.lastCheckUpdateDate);
        // The neutral button is the not-today choice, and it must store today's date as
        // donotUpdateDate.
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        HomeStarter.idle();
        assertEquals(today(), AppPrefs.donotUpdateDate);

        // Only the last-check date is cleared, so the donotUpdateDate saved above is by itself
        // what keeps the next start from creating a notice thread.
        AppPrefs.setLastCheckUpdateDate("null");
        checker = ReflectionHelpers.getField(HomeStarter.start(true), "updateChecker");
        assertNull(checker.noticeThread);
    }
}
