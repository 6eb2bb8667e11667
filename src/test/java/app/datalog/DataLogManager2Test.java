/*
 * Checks DataLogManager2, which writes device info and usage records as text files in folders
 * beside the app's files folder, uploads them to the vendor server and deletes each local copy
 * once it is sent. setUp points the app at the test server and saves a position outside China, so
 * each header and usage line carries LON 10.75 and LAT 59.91. Tests wait with awaitUpload, read
 * the uploaded copy, then check whether the local copy is gone or kept.
 */
package app.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.bratalia.core.ParamStore;
import app.config.AppPrefs;

import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.osc.othe.CloudFileWriter;
import com.syvimex.oha_api.osc.othe.ohaAzureCtrl;
import com.syvimex.stubs.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The usage and device logs, written under the app's data folder and uploaded to the stand-in's
 * storage. A manager's IP lookup finds nothing unless a test places the phone's address, so it
 * keeps the saved position.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLogManager2Test {
    private VendorServer server;
    private Context context;
    private final String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private ParamStore device;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppPrefs.init(context);
        AppConfig.applySettings();
        server = VendorServer.get();
        server.pointAppHere();
        AppPrefs.setInChina(false);
        AppPrefs.setLongitude("10.75");
        AppPrefs.setLatitude("59.91");
        device = new ParamStore();
        device.name = "brataLia";
        // The prefix is cut into header fields: 0A gives UCI=0x0A, 0102 gives UD and AB12345678
        // gives US.
        device.prefix = "0A0102AB12345678";
    }

    /** Waits up to 5 s for the app to remove a file it has uploaded. */
    private static boolean gone(File file) throws InterruptedException {
        // Polls every 20 ms; returns true as soon as the file is missing, false if it still exists
        // after 5 s.
        for (long end = System.currentTimeMillis() + 5000; file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return !file.exists();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private File localFolder(String name) {
        // Log folders sit in the app's data folder, the parent of getFilesDir, not inside it.
        return new File(context.getFilesDir().getParent(), name);
    }

    @Test
    public void deviceInfoIsWrittenWithItsHeaderAndUploaded() throws Exception {
        new DataLogManager2(context).recordDevInfo(device, "F_EVEN", "plugged in", true, true, true);

        File uploaded = server.awaitUpload("bratalia-data2/device_info/" + day);
        String text = read(uploaded);
        // A USB device's info file is named android_, an id, _OTG_, then the date and a six digit
        // time.
        assertTrue(uploaded.getName().matches("android_.+_OTG_" + day + "\\d{6}\\.txt"));
        assertTrue(text, text.startsWith("LON=10.75\nLAT=59.91\nMN=brataLia\n"));
        assertTrue(text, text.contains("UCI=0x0A\nUD=0102\nUS=AB12345678\n"));
        // Each record carries its time down to milliseconds, then the event name and its text.
        assertTrue(text, text.matches("(?s).*\nTime=" + day + "\\d{6}\\.\\d{3}\nF_EVEN=plugged in\n.*"));
        assertTrue(gone(new File(localFolder("device_info"), uploaded.getName())));
    }

    @Test
    public void webScriptClicksOnBrataliaPagesAreUploadedAsUsageRecords() throws Exception {
        DataLogManager2 log = new DataLogManager2(context);
        String[] clicks = {"bratalia://str_5", "bratalia://start", "bratalia://freq_10", "bratalia://opmode_0",
                "bratalia://width_20", "bratalia://width_200", "bratalia://param_7_12.5_30", "bratalia://pattern_4",
                "bratalia://opmode_1", "bratalia://pause_", "bratalia://str_9"};
        for (String click : clicks) {
            // Every click on a page named brataLia is accepted with OK; a page with another name
            // adds no line, and a null device returns null.
            assertEquals("OK", log.handleWebScript(device, 0, click));
        }
        ParamStore otherPage = new ParamStore();
        otherPage.name = "DemoTens";
        log.handleWebScript(otherPage, 0, "bratalia://start");
        assertNull(log.handleWebScript(null, 0, "bratalia://start"));
        log.uploadBehaviors(false);

        File uploaded = server.awaitUpload("bratalia-data2/UserBehavior/" + day);
        assertTrue(uploaded.getName().matches("android_.+_" + day + "\\d{6}_00_NA_NA\\.txt"));
        // timestamp, then frequency, strength, width and 2 as two digits each; a width of 200 does not fit
        String t = day + "\\d{6}";
        // Worked from the expected lines: param_7_12.5_30 gives 12073002, that is frequency 12
        // from 12.5, strength 07 and width 30; the file ends with an empty line.
        assertTrue(read(uploaded), read(uploaded).matches(t + "00050102LON10.75LAT59.91Pattern2\n"
                + t + "10052002LON10.75LAT59.91\n"
                + t + "12073002LON10.75LAT59.91\n"
                + t + "12073002LON10.75LAT59.91\n"
                + t + "00073002LON10.75LAT59.91Pattern4\n\n"));
        assertTrue(gone(new File(localFolder("UserBehavior"), uploaded.getName())));
    }

    @Test
    public void startLocatesThePhoneAndUploadsItsPositionAndTheDeviceInfoOnce() throws Exception {
        // The city lookup answer is set for the phone's address and the saved position zeroed, so
        // the manager must locate the phone to get 10.75 and 59.91.
        server.place(new IpLocator().fetchCityName(), "Norway", "Oslo", "59.91", "10.75");
        AppPrefs.setLongitude("0");
        AppPrefs.setLatitude("0");
        DataLogManager2 log = new DataLogManager2(context);
        // cleanOldFiles is the call that starts the lookup and both uploads here.
        log.cleanOldFiles();

        File position = server.awaitUpload("bratalia-data2/UserBehavior/" + day);
        // The position goes out as a usage file marked FF, with frequency, strength and width all
        // 00.
        assertTrue(position.getName().matches("android_.+_" + day + "\\d{6}_FF_NA_NA\\.txt"));
        assertTrue(read(position), read(position).matches(day + "\\d{6}00000002LON10.75LAT59.91\n+"));
        File deviceInfo = server.awaitUpload("bratalia-data2/AndroidOkDevice_otg");
        // The phone info line, joined by $, is stored in the preferences once sent, which keeps it
        // from going out again.
        String info = "1.0$robolectric$robolectric$15";
        assertTrue(deviceInfo.getName(), deviceInfo.getName().endsWith("$" + info + ".txt"));
        assertEquals(info + "\n", read(deviceInfo));
        assertEquals(info, AppPrefs.sentOkDeviceInfo);
    }

    @Test
    public void folderUploadSendsTheCachedDeviceInfoFiles() throws Exception {
        DataLogManager2 log = new DataLogManager2(context);
        // With the last flag false the record is only written locally, so exactly one file waits
        // in the folder.
        log.recordDevInfo(device, "F_EVEN", "plugged in", true, true, false);
        String[] cached = localFolder("device_info").list();
        assertEquals(1, cached.length);

        log.uploadDeviceInfo();
        File uploaded = server.awaitUpload("bratalia-data2/device_info/" + day);
        assertEquals(cached[0], uploaded.getName());
        assertTrue(read(uploaded).startsWith("LON=10.75\nLAT=59.91\n"));
        // Joining the upload thread lets the deletion of the sent file finish before the folder is
        // checked.
        log.uploadThread.join(5000);
        assertEquals(0, localFolder("device_info").list().length);
    }

    @Test
    public void failedUploadKeepsTheFileForTheNextFolderUpload() throws Exception {
        // The blob endpoint points at a loopback address with nothing listening, so the upload
        // fails.
        ohaAzureCtrl.blobEndpoint = "http://" + VendorServer.freeLoopbackAddress() + "/bratalia";
        DataLogManager2 log = new DataLogManager2(context);
        log.recordDevInfo(device, "F_EVEN", "plugged in", true, true, true);
        // fileName empties once the upload attempt is over; the loop gives it up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; !log.fileName.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        File[] kept = localFolder("device_info").listFiles();
        assertEquals(1, kept.length);
        // The kept file still holds the whole record, header first.
        assertTrue(read(kept[0]).matches("(?s)LON=10.75\n.*\nF_EVEN=plugged in\n.*"));
    }

    @Test
    public void inChinaTheUploadWaitsForTheNativeOssKeys() throws Exception {
        AppPrefs.setInChina(true);
        String name = "android_1_OTG_" + day + "120000.txt";
        // In China the write goes on to a native method that cannot link here and throws; the text
        // is already in the local file by then.
        assertThrows(UnsatisfiedLinkError.class,
                () -> CloudFileWriter.appendTextFileCatchAll(context, "device_info", name, "F_EVEN=plugged in", true));
        assertTrue(read(new File(localFolder("device_info"), name)).startsWith("F_EVEN=plugged in\n"));
        // list returns null because no bratalia folder was created under the uploads, so nothing
        // was sent.
        assertNull(new File(server.uploads, "bratalia").list());
    }
}
