/*
 * Writes text to files under the parent of the app's files directory and puts them as objects into
 * one bucket through a single shared OSS client. The client is built on first use by initOssClient
 * from an endpoint and key pair that native methods return. Every public method that uploads
 * therefore assigns appContext before its lazy null check. Object keys combine the caller's
 * sub-folder or a fixed prefix with a yyyyMMdd folder taken from the device clock. Each upload is
 * a blocking putObject call whose ClientException or ServiceException is logged and not rethrown,
 * after which the local file is normally deleted.
 */
package com.syvimex.oha_api.osc.othe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.syvimex.oha_api.utility.DroidShellCtrl;

import app.bratalia.core.AppConstants;
import app.config.AppPrefs;
import app.datalog.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * Uploads text files to bucket "bratalia-data2" through a client created lazily by initOssClient.
 * Each upload method writes a local file, puts it, then deletes the local file.
 */
public abstract class ohaAliyunOssCtrl {

    /**
     * Shared by all methods and null until initOssClient runs; each upload path checks it and
     * builds it on demand.
     */
    private static OSS ossClient;
    /**
     * Timeouts in seconds; initOssClient multiplies them by 1000 because ClientConfiguration takes
     * milliseconds, giving 3000 ms for connecting and for socket reads.
     */
    static int connectTimeoutSec = 3;
    static int socketTimeoutSec = 3;
    // endpoint and credentials of the OSS client come from native code
    private native static String getEndPoint();
    private native static String getSecretId();
    private native static String getKeyId();

    /**
     * Path of the last file written by uploadIniFile; CloudFileWriter also assigns it before
     * calling uploadIniFile, which then sets it again from its own write.
     */
    static String iniFilePath = "";
    /**
     * cacheFilePath starts as null because the initializer applies only to cacheFolderPath;
     * appendCacheFileAndUpload sets both.
     */
    static String cacheFilePath, cacheFolderPath = "";
	static String deviceInfoPath = "";
    /**
     * sentFilePath starts as null; appendTextFileAndUpload sets both fields and reads sentFilePath
     * again for the upload and the delete.
     */
    static String sentFilePath, sentFolderPath = "";
    static Context appContext;

    /**
     * Same description flow as CloudFileWriter.sendDeviceInfoAsync, without logging, calling
     * uploadDeviceInfoOnce directly; the worker waits 10000 ms and then reads the static
     * appContext rather than the context argument.
     */
    public static void sendDeviceInfoAsync(final Context context) {
        appContext = context;
        new Thread(new Runnable() {
            public void run() {
                try { Thread.sleep(10000); } catch (Exception e) { e.printStackTrace(); }
                String appVer = null;
                try {
                    appVer = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                    final int pos = appVer.indexOf(" ");
                    if (pos > 0) {
                        appVer = appVer.substring(0, pos);
                    }
                } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

                String info = appVer + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
                String android_Version = info.replace(" ", "");
                String c_deviceId = AppUtils.getSerial(appContext);
                // uploadDeviceInfoOnce stores info only after a successful put, so a failed upload
                // is tried again on a later call.
                if (AppPrefs.sentOkDeviceInfo.equals(info)) return;
                String strFileName = "android" + "$" + c_deviceId + "$" + android_Version + ".txt";
                uploadDeviceInfoOnce(appContext, strFileName, info);
            }
        }).start();
    }

    /**
     * Appends strText plus a line break to the cache file; with isSendBlobFile true it puts the
     * whole file and then deletes it. Example: strSubUrl "logs" and name "a.txt" give key
     * "logs/<today as yyyyMMdd>/a.txt".
     */
    public static String appendCacheFileAndUpload(Context context, String strSubUrl,
                                                  final String strFileName, final String strText,
                                                  boolean isSendBlobFile) {
        if (strFileName.equals("")) return null;

        appContext = context;
        try {
            cacheFolderPath = context.getFilesDir().getParent() + "/" + strSubUrl;
            cacheFilePath = cacheFolderPath + "/" + strFileName;

            ensureDirectory(cacheFolderPath);

            // The FileWriter sits outside the resource list, but closing the BufferedWriter closes
            // it as well.
            FileWriter writer = new FileWriter(cacheFilePath, true);
            try (BufferedWriter bufwriter = new BufferedWriter(writer)) {
                bufwriter.append(strText);
                bufwriter.newLine();
            }
        } catch (IOException e) { e.printStackTrace(); }

        if (!isSendBlobFile) return strFileName;

        if (ossClient == null) initOssClient();

        // SimpleDateFormat uses the default time zone, so the date folder follows the device's
        // local date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String strFileFolder = formatter.format(Calendar.getInstance().getTime());
        PutObjectRequest put = new PutObjectRequest("bratalia-data2", strSubUrl + "/" + strFileFolder + "/" + strFileName, cacheFilePath);
        try {
            PutObjectResult putResult = ossClient.putObject(put);
            if (AppConstants.isDebugLogging)  {
                Log.d("PutObject", "WriteTextFile:UploadSuccess"); Log.d("ETag", "WriteTextFile:" + putResult.getETag()); Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());
            }
        } catch (ClientException e) { e.printStackTrace(); }
        catch (ServiceException e) { Log.e("RequestId", "WriteTextFile:" + e.getRequestId()); Log.e("ErrorCode", "WriteTextFile:" + e.getErrorCode()); Log.e("HostId", "WriteTextFile:" + e.getHostId()); Log.e("RawMessage", "WriteTextFile:" + e.getRawMessage()); e.printStackTrace(); }

        // Runs after a success and after a caught failure alike, so the next append starts a new
        // local file either way.
        File cacheFile = new File(cacheFilePath);
        boolean isDeleteOk = (cacheFile.delete());
        if (AppConstants.isDebugLogging) {
            if (isDeleteOk) Log.d("test", "WriteTextFile:" + String.format("delete file:%s = ok", "onFailure%s", cacheFilePath));
            else Log.d("test", "WriteTextFile:" + String.format("delete file:%s = nok", "onFailure%s", cacheFilePath));
        }
        return strFileName;
    }

	/**
	 * folderName is used as a file name: it names the local file beside the files directory and
	 * the object under "AndroidOkDevice_otg/". If that local file already exists, the method
	 * returns "" without uploading. Otherwise it writes, puts, records the text on success and
	 * deletes the local file.
	 */
	public static String uploadDeviceInfoOnce(Context context, String folderName,String textInfo) {
		appContext = context;
        if (ossClient == null) {
            initOssClient();
        }
		deviceInfoPath = context.getFilesDir().getParent() + "/" + folderName;
		File firstUsed = new File(deviceInfoPath);
		try{
			if(firstUsed.exists())
			{
				return "";
			}
		} catch (Exception e) { return ""; }
		try {
			FileWriter writer = new FileWriter(deviceInfoPath, false);
			try (BufferedWriter bufwriter = new BufferedWriter(writer)) {
				bufwriter.write(textInfo);
				bufwriter.newLine();
			}
		} catch (IOException e) { e.printStackTrace(); }

        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		PutObjectRequest put = new PutObjectRequest("bratalia-data2", "AndroidOkDevice_otg/"+folderName, deviceInfoPath );
		try {
			PutObjectResult putResult = ossClient.putObject(put);
			if (AppConstants.isDebugLogging) {
                Log.d("PutObject", "SentOkDeviceInfo:UploadSuccess"); Log.d("ETag", "SentOkDeviceInfo:" + putResult.getETag()); Log.d("RequestId", "SentOkDeviceInfo:" + putResult.getRequestId());
            }
            // Recorded only when putObject returned normally, which is what lets
            // sendDeviceInfoAsync skip later runs with identical info.
            AppPrefs.setSentOkDeviceInfo(textInfo);
        } catch (ClientException e) {
            e.printStackTrace();
		} catch (ServiceException e) {
            Log.e("RequestId", "SentOkDeviceInfo:" + e.getRequestId()); Log.e("ErrorCode", "SentOkDeviceInfo:" + e.getErrorCode()); Log.e("HostId", "SentOkDeviceInfo:" + e.getHostId()); Log.e("RawMessage", "SentOkDeviceInfo:" + e.getRawMessage());
            e.printStackTrace();
		}

		//delete temp file
		File cacheFile = new File(deviceInfoPath);
        // Once the file is deleted, the existence check above no longer blocks a later call with
        // the same name.
        boolean isDeleteOk = (cacheFile.delete());
        if (AppConstants.isDebugLogging) { if (isDeleteOk) Log.d("test", "WriteTextFile:" + String.format("delete file:%s = ok", "onFailure")); else Log.d("test", "WriteTextFile:" + String.format("delete file:%s = nok", "onFailure")); }

		return "";
	}

	/**
	 * strSubUrl only picks the local folder; the object key always starts with "UserBehavior/" and
	 * today's date, e.g. name "u.ini" becomes "UserBehavior/<yyyyMMdd>/u.ini". The file is
	 * overwritten, put, then deleted, and strFileName is returned in every case.
	 */
	public static String uploadIniFile(final Context context, String strSubUrl,final String strFileName, final String strText) {
        appContext = context;

        if (ossClient == null) {
            if (AppConstants.isDebugLogging) Log.d("sentIniFileToServer", "sentIniFileToServer initOss start ");
            initOssClient();
            if (AppConstants.isDebugLogging) Log.d("sentIniFileToServer", "sentIniFileToServer initOss start end");
        }
        // write text to local file
        try {
            // A local variable that shadows the static cacheFolderPath, so the field keeps the
            // value last set by appendCacheFileAndUpload.
            String cacheFolderPath = context.getFilesDir().getParentFile() + "/" + strSubUrl;
            ensureDirectory(cacheFolderPath);
            File cacheFile = new File(cacheFolderPath, strFileName);
            iniFilePath = cacheFile.getPath();
            FileWriter writer = new FileWriter(iniFilePath, false);
            try (BufferedWriter bufwriter = new BufferedWriter(writer)) {
                bufwriter.write(strText);
                bufwriter.newLine();
            }
        } catch (IOException e) { e.printStackTrace(); }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String strFileFolder = formatter.format(Calendar.getInstance().getTime());
        PutObjectRequest put = new PutObjectRequest("bratalia-data2", "UserBehavior/" + strFileFolder + "/" + strFileName, iniFilePath);

        try {
            PutObjectResult putResult = ossClient.putObject(put);
            if (AppConstants.isDebugLogging) {
                Log.d("PutObject", "sentIniFileToServer:UploadSuccess" + iniFilePath); Log.d("ETag", "sentIniFileToServer:" + putResult.getETag()); Log.d("RequestId", "sentIniFileToServer:" + putResult.getRequestId());
            }
        } catch (ClientException e) { e.printStackTrace(); }
        catch (ServiceException e) { Log.e("RequestId", "WriteTextFile:" + e.getRequestId()); Log.e("ErrorCode", "WriteTextFile:" + e.getErrorCode()); Log.e("HostId", "WriteTextFile:" + e.getHostId()); Log.e("RawMessage", "WriteTextFile:" + e.getRawMessage()); e.printStackTrace(); }

        File cacheFile = new File(iniFilePath);
        boolean isDeleteOk = (cacheFile.delete());
        if (AppConstants.isDebugLogging) { if (isDeleteOk) Log.d("test", "sentIniFileToServer:" + String.format("delete file:%s = ok", "onFailure")); else Log.d("test", "sentIniFileToServer:" + String.format("delete file:%s = nok", "onFailure")); }

        return strFileName;
    }

    /**
     * Like appendCacheFileAndUpload, except that a ClientException or ServiceException returns
     * before the delete. The local file then keeps its lines, and the next successful put sends
     * everything appended since the last successful upload.
     */
    public static String appendTextFileAndUpload(Context context, String strSubUrl,
                                                 final String strFileName, final String strText,
                                                 boolean isSendBlobFile) {
        if (strFileName.equals("")) return null;

        appContext = context;
        try {
            sentFolderPath = context.getFilesDir().getParent() + "/" + strSubUrl;
            sentFilePath = sentFolderPath + "/" + strFileName;

            ensureDirectory(sentFolderPath);

            FileWriter writer = new FileWriter(sentFilePath, true);
            try (BufferedWriter bufwriter = new BufferedWriter(writer)) {
                bufwriter.append(strText);
                bufwriter.newLine();
            }
        } catch (IOException e) { e.printStackTrace();
        } catch (Exception e) { e.printStackTrace(); }

        if (!isSendBlobFile) return strFileName;

        if (ossClient == null) initOssClient();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String strFileFolder = formatter.format(Calendar.getInstance().getTime());
        PutObjectRequest put = new PutObjectRequest("bratalia-data2", strSubUrl + "/" + strFileFolder + "/" + strFileName, sentFilePath);
        try {
            PutObjectResult putResult = ossClient.putObject(put);
            if (AppConstants.isDebugLogging)  {
                Log.d("PutObject", "WriteTextFile:UploadSuccess"); Log.d("ETag", "WriteTextFile:" + putResult.getETag()); Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());
            }
        } catch (ClientException e) { e.printStackTrace(); return strFileName; }
        catch (ServiceException e) { Log.e("RequestId", "WriteTextFile:" + e.getRequestId()); Log.e("ErrorCode", "WriteTextFile:" + e.getErrorCode()); Log.e("HostId", "WriteTextFile:" + e.getHostId()); Log.e("RawMessage", "WriteTextFile:" + e.getRawMessage()); e.printStackTrace(); return strFileName; }

        File cacheFile = new File(sentFilePath);
        boolean isDeleteOk = (cacheFile.delete());
        if (AppConstants.isDebugLogging) {
            if (isDeleteOk) Log.d("test", "WriteTextFile:" + String.format("delete file:%s = ok", "onFailure%s", sentFilePath));
            else Log.d("test", "WriteTextFile:" + String.format("delete file:%s = nok", "onFailure%s", sentFilePath));
        }
        return strFileName;
    }

    /**
     * Loads the "SecurityAPI" library through DroidShellCtrl before the native getters are called,
     * since they need their native implementation bound first. It uses appContext, which every
     * caller assigns before its null check. The client allows 5 concurrent requests and 2 retries
     * after an error.
     */
    private static void initOssClient() {
        DroidShellCtrl.loadLibrary(appContext, "SecurityAPI");
        String endpoint = getEndPoint();
        String accessKeyId = getKeyId();
        String accessKeySecret = getSecretId();

        OSSPlainTextAKSKCredentialProvider credentialProvider;
        credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(connectTimeoutSec * 1000);
        conf.setSocketTimeout(socketTimeoutSec * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        // Passes the application context, so the long-lived static client does not hold the
        // caller's context.
        ossClient = new OSSClient(appContext.getApplicationContext(), endpoint, credentialProvider, conf);
    }

    public static void sendFolderFiles(Context context, String strSubfolder) {
        if (strSubfolder.equals("")) return;
        appContext = context;
        try {
            String strSubFolderPath = context.getFilesDir().getParent() + "/" + strSubfolder;
            File subfile = new File(strSubFolderPath);
            // listFiles gives null when the path is not a readable directory, and its order is
            // unspecified, so which files fall within the cap is not fixed.
            File[] lst = subfile.listFiles();
            if (lst == null) return;
            if (lst.length <= 0) return;
            if (ossClient == null) initOssClient();
            int nFileCnt = lst.length;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String strToday = formatter.format(Calendar.getInstance().getTime());

            // at most 5 files are uploaded per call; skipped files do not count
            int nMaxCnt = 5;
            for (int nCurrIdx = 0; nCurrIdx < nFileCnt && nCurrIdx < nMaxCnt; nCurrIdx++) {
                File file = lst[nCurrIdx];
                String strPath = file.getAbsolutePath();
                String strName = file.getName();
                // Takes the text after the last underscore of the absolute path and keeps its
                // first strToday.length() characters, which is 8. Example: a name "ev_" plus eight
                // digits plus ".txt" yields those eight digits as the folder. If fewer than 8
                // characters follow the underscore, substring throws and the outer catch ends the
                // whole loop.
                String strDateFolderName = strPath.substring(strPath.lastIndexOf("_") + 1).substring(0, strToday.length());
                if (AppConstants.isDebugLogging) {
                    Log.i("SentFolderFiles", "SentFolderFiles: strPath=" + strPath); Log.i("SentFolderFiles", "SentFolderFiles: strName=" + strName); Log.i("SentFolderFiles", "SentFolderFiles: strDateFolderName=" + strDateFolderName);
                }
                // A slash past the first character means the 8 characters cross a path separator,
                // so they are not taken from the file name; that file is neither uploaded nor
                // deleted.
                if (strDateFolderName.indexOf("/") > 0) {
                    if (AppConstants.isDebugLogging) Log.i("SentFolderFiles", "SentFolderFiles: return strDateFolderName=" + strDateFolderName);
                    ++nMaxCnt;
                    continue;
                }

                PutObjectRequest put = new PutObjectRequest("bratalia-data2", strSubfolder + "/" + strDateFolderName + "/" + file.getName(), strPath);
                try {
                    PutObjectResult putResult = ossClient.putObject(put);
                    if (AppConstants.isDebugLogging) {
                        Log.d("PutObject", "SentFolderFiles:UploadSuccess"); Log.d("ETag", "SentFolderFiles:" + putResult.getETag()); Log.d("RequestId", "SentFolderFiles:" + putResult.getRequestId());
                    }
                } catch (ClientException e) { e.printStackTrace(); }
                catch (ServiceException e) { Log.e("RequestId", "SentFolderFiles:" + e.getRequestId()); Log.e("ErrorCode", "SentFolderFiles:" + e.getErrorCode()); Log.e("HostId", "SentFolderFiles:" + e.getHostId()); Log.e("RawMessage", "SentFolderFiles:" + e.getRawMessage()); e.printStackTrace(); }

                // Deleted after a failed put too, so each file gets one upload attempt.
                boolean isDeleteOk = (file.delete());
                if (AppConstants.isDebugLogging) { if (isDeleteOk) Log.d("test", "SentFolderFiles:" + String.format("delete file:%s = ok", "onFailure%s", strPath)); else Log.d("test", "SentFolderFiles:" + String.format("delete file:%s = nok", "onFailure%s", strPath)); }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Same behavior as CloudFileWriter.ensureDirectory: it creates one level only and ignores the
     * result of mkdir.
     */
    public static void ensureDirectory(String directoryPath) {
        File cacheFolder = new File(directoryPath);
        if (!cacheFolder.exists()) {
            cacheFolder.mkdir();
        }
    }

    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }
}
