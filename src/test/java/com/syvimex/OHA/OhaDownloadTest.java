/*
 * Tests OhaUrlDownloader.downloadFile, which hands the download to OhaDownloadService. download()
 * runs the call on a single-thread executor and polls the shadow application for the service
 * intent it started. Robolectric does not run started services, so the helper builds the service
 * and calls onHandleIntent on the test thread. It then idles the main looper so anything posted
 * there can reach the waiting worker. The worker's result or exception comes back through the
 * Future.
 */
package com.syvimex.OHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class OhaDownloadTest {

    /** Runs downloadFile on a worker, as OhaCtrl does, and plays the system: runs the service it starts. */
    static File download(final String url, final String dir, final String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final OhaUrlDownloader downloader = new OhaUrlDownloader(app);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<File> result = worker.submit(new Callable<File>() {
            public File call() throws Exception {
                return downloader.downloadFile(url, dir, name, false);
            }
        });
        Intent started = null;
        // Polls up to 500 times, 10 ms apart, about 5 s. If no service starts, started stays null
        // and the next line fails.
        for (int i = 0; i < 500 && started == null; i++) {
            started = shadowOf(app).getNextStartedService();
            if (started == null)
                Thread.sleep(10);
        }
        assertEquals(OhaDownloadService.class.getName(), started.getComponent().getClassName());
        // The service's work runs here, on the test thread, while the worker is still inside
        // downloadFile.
        Robolectric.buildService(OhaDownloadService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            return result.get();
        } finally {
            // The executor is shut down even when get throws, so no worker thread outlives the
            // test.
            worker.shutdown();
        }
    }

    @Test
    public void aFileIsDownloadedIntoTheFilesDir() throws Exception {
        // A temp file serves as the source, and toURI gives it a file: URL.
        File source = File.createTempFile("icon", ".png");
        FileOutputStream out = new FileOutputStream(source);
        out.write("PNG-DATA".getBytes());
        out.close();

        // The folder is relative to the app's files dir. The file should end up at
        // filesDir/OhaPage_0/Cur/img/icon.png.
        File file = download(source.toURI().toString(), "OhaPage_0/Cur/img", "icon.png");

        File expected = new File(RuntimeEnvironment.getApplication().getFilesDir(), "OhaPage_0/Cur/img/icon.png");
        assertEquals(expected.getAbsolutePath(), file.getAbsolutePath());
        assertEquals("PNG-DATA", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aFailedDownloadReachesTheCallerAsAnException() throws Exception {
        try {
            // The source is missing, so the service fails. Future.get wraps the downloader's
            // exception in ExecutionException.
            download("file:///no/such/file.zip", "unzip", "UI.zip");
            // Reaching this line means the download wrongly succeeded.
            throw new AssertionError("no exception");
        } catch (java.util.concurrent.ExecutionException e) {
            // The message starts with the file name and "download error!!(" followed by the
            // underlying exception.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("UI.zip download error!!(java.io.FileNotFoundException"));
        }
    }
}
