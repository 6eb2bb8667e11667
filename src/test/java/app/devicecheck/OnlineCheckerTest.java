/*
 * Tests the online device-usage check against a local DeviceListServer, with AppConfig.primaryHost
 * pointed at it and the build's maker and model fixed. The result arrives on the checker's own
 * thread. Each check therefore installs a callback that copies both counts into counts and
 * releases a latch, and the test thread waits up to ten seconds for it. One case checks the counts
 * derived from server reports and that they are also saved in OhaSettings; the other checks that
 * the stored counts come back when the server is down.
 */
package app.devicecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvimex.home.AppConfig;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.OhaSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.DeviceListServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineCheckerTest {

    private DeviceListServer server;
    private OnlineChecker checker;
    /**
     * counts[0] holds the available-device count and counts[1] the usage count, as last passed to
     * the callback.
     */
    private final int[] counts = new int[2];

    @Before
    public void start() throws Exception {
        server = new DeviceListServer();
        // Points the checker at the local server started just above.
        AppConfig.primaryHost = server.host();
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        checker = new OnlineChecker(HomeStarter.start(true));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The check as the device manager page starts it; the result comes on the check's thread. */
    private void check() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        checker.setCallback(new OnlineChecker.UsageCallback() {
            @Override
            public void onResult(int availDevCount, int usageCount) {
                counts[0] = availDevCount;
                counts[1] = usageCount;
                done.countDown();
            }
        });
        checker.checkOnline(true);
        // Fails the test instead of hanging if the callback has not run within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void countsComeFromTheServerAndAreKept() throws Exception {
        // Three reports for this maker and model plus one for another device. The expected result
        // is 2 available devices, which is the number of distinct maker/model pairs, and a usage
        // count of 3, which is this device's reports only.
        server.report("Acme", "Phone 1");
        server.report("Acme", "Phone 1");
        server.report("Acme", "Phone 1");
        server.report("Other", "X");
        check();
        assertEquals(2, counts[0]);
        assertEquals(3, counts[1]);
        assertEquals(2, OhaSettings.availDevCount);
        assertEquals(3, OhaSettings.devUsageCount);
    }

    @Test
    public void withoutTheServerTheLastCountsStand() throws Exception {
        OhaSettings.setAvailDevCount(40);
        OhaSettings.setDevUsageCount(6);
        // With the server stopped, the check cannot connect. The callback must still fire, and it
        // must carry the counts stored just above.
        server.stop();
        check();
        assertEquals(40, counts[0]);
        assertEquals(6, counts[1]);
    }
}
