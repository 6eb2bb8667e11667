/*
 * Checks IpLocator's two lookups against the test server: geoPlugin first, and the IP API as
 * fallback when geoPlugin fails. Each reported location lands in a one-slot queue, and the
 * answer's country, latitude and longitude are saved in the preferences.
 */
package app.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.AppPrefs;

import com.syvimex.stubs.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The phone's position and country from its address, by the stand-in's location services. */
@RunWith(RobolectricTestRunner.class)
public class IpLocatorTest {
    private VendorServer server;
    private final BlockingQueue<IpLocator.LocationInfo> found = new ArrayBlockingQueue<>(1);
    private final IpLocator locator = new IpLocator();

    @Before
    public void setUp() throws Exception {
        AppPrefs.init(RuntimeEnvironment.getApplication());
        server = VendorServer.get();
        server.pointAppHere();
        locator.setListener(found::add);
    }

    @Test
    public void geoPluginAnswerSetsThePositionOutsideChina() throws Exception {
        // The flag starts on so the test shows a Norway answer turning it off.
        AppPrefs.setInChina(true);
        server.place(locator.fetchCityName(), "Norway", "Oslo", "59.91", "10.75");
        locator.locateByGeoPlugin();

        IpLocator.LocationInfo info = found.poll(10, TimeUnit.SECONDS);
        assertEquals("Oslo", info.city);
        assertEquals("Norway", info.country);
        assertFalse(AppPrefs.inChina);
        assertEquals("59.91", AppPrefs.latitude);
        assertEquals("10.75", AppPrefs.longitude);
    }

    @Test
    public void withoutGeoPluginTheIpApiLooksUpTheAddressThatThePageTells() throws Exception {
        AppPrefs.setInChina(false);
        server.place(locator.fetchCityName(), "China", "Shenzhen", "22.54", "114.06");
        // A broken geoPlugin URL forces the fallback lookup; its China answer then turns the flag
        // on.
        IpLocator.geoPluginUrl += ".missing";
        locator.locateByGeoPlugin();

        IpLocator.LocationInfo info = found.poll(10, TimeUnit.SECONDS);
        assertEquals("Shenzhen", info.city);
        assertTrue(AppPrefs.inChina);
        assertEquals("22.54", AppPrefs.latitude);
        assertEquals("114.06", AppPrefs.longitude);
    }
}
