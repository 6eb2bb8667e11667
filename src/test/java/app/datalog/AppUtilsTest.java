/*
 * Checks small AppUtils helpers: the phone serial without phone permission, directory URLs, file
 * names in URLs and hex decoding.
 */
package app.datalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void serialFallsBackToAStoredInstallationIdWithoutPhonePermission() {
        Context context = RuntimeEnvironment.getApplication();
        String serial = AppUtils.getSerial(context);
        assertTrue(serial.startsWith("OHA-"));
        assertEquals(serial, AppUtils.getSerial(context));
        // Without phone permission the serial is a kept id: it starts with OHA-, comes back
        // unchanged on the second call and is 40 characters long in all.
        assertEquals(40, serial.length());
    }

    @Test
    public void urlAndHexRules() {
        assertEquals("http://127.0.0.1:8080/a", AppUtils.toDirectoryUrl("http://127.0.0.1:8080/a/b.html"));
        // An http URL loses its last path segment, while this api URL comes back unchanged.
        assertEquals("api://bg/DM.html", AppUtils.toDirectoryUrl("api://bg/DM.html"));
        assertTrue(AppUtils.hasFileName("http://www.vendor.example/v1.2/docs"));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, AppUtils.hexToBytes("0aff"));
    }
}
