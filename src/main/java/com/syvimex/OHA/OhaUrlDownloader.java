/*
 * Provides blocking file download and zip extraction. downloadFile starts OhaDownloadService with
 * an OhaDownloadReceiver whose listener records the outcome and releases a semaphore. The calling
 * thread waits on that semaphore until the service reports success or error, then returns the
 * saved File or throws the recorded exception. Results are delivered through a main-looper
 * handler, so downloadFile must be called off the main thread; otherwise the wait would block the
 * very thread that has to release it. unzip2 extracts a zip file into a folder and skips entries
 * whose canonical path falls outside that folder.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OhaUrlDownloader {
    /**
     * Size of the unzip read buffer and of both buffered streams used there.
     */
    static int bufferSize = 128;
    private String filesDir;
    private OhaDownloadReceiver receiver;
    private Intent serviceIntent;
    private Context context;
    private Handler handler;
    /**
     * Static, so it is shared by all instances; it is only logged here, and the per-call
     * downloadOk flag decides the result.
     */
    protected static boolean fileDownloadOk;
    protected Exception downloadError;
    protected File downloadedFile;
    private Semaphore doneSignal;
    private String downloadDir = "";

    public OhaUrlDownloader(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        doneSignal = new Semaphore(0);
        filesDir = context.getFilesDir().getPath();
    }

    /**
     * Synchronized, so one download per instance runs at a time while downloadDir, downloadedFile,
     * downloadError and doneSignal are reused for each call.
     */
    public synchronized File downloadFile(String downLoadUrl, String fileDir, String fileName, boolean showProgress) throws
            Exception {
        // fileDir is taken relative to the app's internal files folder, so "updates" becomes the
        // files folder followed by "/updates".
        this.downloadDir = resolvePath(fileDir);

        File path = new File(this.downloadDir);
        // Creates the folder and any missing parents so the service can open its output file
        // there.
        path.mkdirs();

        serviceIntent = new Intent(context, OhaDownloadService.class);
        serviceIntent.putExtra("url", downLoadUrl);
        serviceIntent.putExtra("outputPath", downloadDir);
        serviceIntent.putExtra("fileName", fileName);

        OhaUrlDownloader.fileDownloadOk = false;
        // A one-element array because the anonymous listener can only write to fields or to
        // effectively final locals.
        final boolean[] downloadOk = new boolean[1];
        // A fresh semaphore with no permits, so only this call's result can release the wait.
        doneSignal = new Semaphore(0);
        receiver = new OhaDownloadReceiver(context, handler, showProgress);
        receiver.setListener(new DownloadListener2() {
            @Override
            public void onReceived(String file) {
                // Runs on the main thread and builds the path from the name the service reports.
                downloadedFile = new File(downloadDir + "/" + file);
                if (AppConfig.logEnabled)
                    Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir.onReceived");

                downloadOk[0] = true;
                OhaUrlDownloader.fileDownloadOk = true;
                doneSignal.release();
            }

            @Override
            public void onError(String file, String message) {
                if (AppConfig.logEnabled)
                    Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir.onError(" + message + ")");
                downloadOk[0] = false;
                OhaUrlDownloader.fileDownloadOk = false;
                // Kept so the waiting thread can rethrow it with the file name and the service's
                // message.
                downloadError = new Exception(file + " download error!!(" + message + ")");
                doneSignal.release();
            }
        });
        // The receiver travels in the intent as a Parcelable so the service can send results back
        // to it.
        serviceIntent.putExtra("receiver", receiver);
        context.startService(serviceIntent);
        if (AppConfig.logEnabled)
            Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir(0)" + ", isFileDownloadOK=" + OhaUrlDownloader.fileDownloadOk);
        // Blocks until onReceived or onError releases a permit.
        doneSignal.acquire();
        if (AppConfig.logEnabled)
            Log.i("TENS", "OhaUrlDownLoad.DownLoadFileToDir(1)" + ", isFileDownloadOK=" + OhaUrlDownloader.fileDownloadOk);
        if (!downloadOk[0]) {
            throw this.downloadError;
        }
        return this.downloadedFile;
    }

    public String resolvePath(String filename) {
        // Plain concatenation with no normalization; an empty name gives the files folder followed
        // by a slash.
        String path = filesDir + "/" + filename;
        return path;
    }

    /**
     * Extracts the zip file filePath/filename into unZipDir.
     *
     * @param filename name of the zip file
     * @param filePath folder that holds the zip file
     * @param unZipDir path to unzip
     */
    @SuppressWarnings("resource")
    public void unzip2(String filename, String filePath, String unZipDir) throws Exception {
        // An error is logged and handed on, so the caller does not take a failed unzip for a
        // whole one.
        ZipInputStream zipIn = null;

        final byte[] buffer = new byte[bufferSize];
        try {
            ZipEntry entry;
            File rootFolder = new File(filePath);
            String fullZip = filePath + "/" + filename;
            zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(fullZip), bufferSize));

            BufferedOutputStream out = null;
            try {
                // The trailing separator stops a sibling such as /data/outX from passing the
                // prefix test for /data/out.
                String rootPath = new File(unZipDir).getCanonicalPath() + File.separator;
                while ((entry = zipIn.getNextEntry()) != null) {
                    String path = unZipDir + "/" + entry.getName();
                    // A Config.html entry only logs whether its folder already exists; extraction
                    // is otherwise unchanged.
                    if (path.contains("Config.html")) {
                        Log.i(OhaOptions.logTag, "unzip(Config.html)");
                        File config = new File(path);
                        File toolDir  = config.getParentFile();
                        if(toolDir.exists()) {
                            Log.i(OhaOptions.logTag, "unzip(Config root exist(" + toolDir.getPath() + ")");
                        }

                    }

                    File unzipFile = new File(path);
                    // skip entries that would end up outside unZipDir
                    if (!unzipFile.getCanonicalPath().startsWith(rootPath)) {
                        continue;
                    }
                    // Directory entries only create folders; file entries also create any missing
                    // parents before writing.
                    if (entry.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        File parentDir = unzipFile.getParentFile();
                        if (parentDir != null && !parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }
                        // Passing false opens without append, so existing files are overwritten.
                        FileOutputStream fileoutputstream = new FileOutputStream(unzipFile, false);
                        out = new BufferedOutputStream(fileoutputstream, bufferSize);
                        int readLen = -1;
                        
                        try {
                            // zipIn.read returns -1 at the end of the current entry, not at the
                            // end of the whole archive.
                            while ((readLen = zipIn.read(buffer, 0, bufferSize)) != -1) {
                                out.write(buffer, 0, readLen);
                            }
                            zipIn.closeEntry();
                        } finally {
                            // Flushed and closed even if reading the entry fails.
                            out.flush();
                            out.close();
                        }
                    }
                }

            } finally {
                // Closes the archive stream however the loop ends.
                zipIn.close();
            }
        } catch (Exception e) {
            Log.e("test", "Unzip exception", e);
            throw e;
        }
    }
}
