/*
 * Writes text into files under the parent of the app's files directory and then forwards the same
 * arguments to a backend class chosen by AppPrefs.inChina. The writers that overwrite
 * (writeDeviceInfoOnce, writeTextFileAndUpload) replace the file on each call. The writers that
 * append add strText plus a line break, and forward only when isSendBlobFile is true.
 * sendDeviceInfoAsync and SentNotgDeviceInfo build a device description on a background thread and
 * pass it to those writers. Each write step catches IOException and carries on to the forwarding
 * step, so a failed local write does not stop the backend call.
 */
package com.syvimex.oha_api.osc.othe;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.config.AppPrefs;
import app.datalog.AppUtils;
import app.datalog.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Static entry points that write a local file under the app data directory and then hand it to
 * ohaAliyunOssCtrl when AppPrefs.inChina is set, or to ohaAzureCtrl otherwise. The fields are
 * shared by all callers, and every call overwrites appContext.
 */
public abstract class CloudFileWriter {

	/**
	 * Path of the file most recently written by writeTextFileAndUpload; it is copied into the
	 * chosen backend's iniFilePath just before that backend is called.
	 */
	static String lastFilePath = "";
	
    /**
     * Only cacheFolderPath gets the initializer, so cacheFilePath starts as null; appendTextFile
     * sets both on every call that passes the name check.
     */
    static String cacheFilePath, cacheFolderPath = "";
	static String deviceInfoPath = "";
    /**
     * Same split as above: sentFilePath starts as null, and appendTextFileCatchAll sets both
     * fields.
     */
    static String sentFilePath, sentFolderPath = "";
    /**
     * Last context passed to any entry point; the worker in sendDeviceInfoAsync reads this field
     * when it runs, so a later call from elsewhere can replace the context it uses.
     */
    static Context appContext;

	/**
	 * folderName is used as a file name directly beside the files directory; if that file already
	 * exists the method returns before writing or forwarding, which makes it run once per name.
	 * The return value is the empty string on every path.
	 */
	public static String writeDeviceInfoOnce(Context context, String folderName,String textInfo) {
		appContext = context;
		deviceInfoPath = context.getFilesDir().getParent() + "/" + folderName;
        Logger.info("ohaLogCtrl.SentOkDeviceInfo: :mstrFileNamePathDevice="+deviceInfoPath);

		File firstUsed = new File(deviceInfoPath);
		try{
			if(firstUsed.exists())
			{
				Logger.error("ohaLogCtrl.SentOkDeviceInfo: :firstUsed.exists return");
				return "";
			}
		}
		catch (Exception e) {
			Logger.error("ohaLogCtrl.SentOkDeviceInfo: :firstUsed.exists return");
			return "";
		}
		
		//create and write text to local file
		try {
			// false opens in overwrite mode; try-with-resources closes the BufferedWriter first,
			// which flushes the text into the FileWriter before it is closed.
			try (FileWriter writer = new FileWriter(deviceInfoPath, false);
				 BufferedWriter bufwriter = new BufferedWriter(writer)) {
				bufwriter.write(textInfo);
				bufwriter.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error("ohaLogCtrl.SentOkDeviceInfo: IOException:"+e.toString());
		}

		// Reached even when the local write threw, since the IOException above is only logged.
		if (AppPrefs.inChina) {
			ohaAliyunOssCtrl.uploadDeviceInfoOnce(context, folderName, textInfo);
		} else {
			ohaAzureCtrl.sendOkDeviceInfo(context, folderName, textInfo);
		}

		return "";
	}

    /**
     * Returns whatever the chosen backend returns; the local file is replaced, not appended to, on
     * every call.
     */
    public static String writeTextFileAndUpload(final Context context, String subUrl, final String fileName, final String strText) {
        appContext = context;
        // write text to local file
        try {
            // A local variable that shadows the static cacheFolderPath, so that field is left
            // unchanged here; concatenating getParentFile() uses File.toString(), which gives the
            // same path as getParent() in the other methods.
            String cacheFolderPath = context.getFilesDir().getParentFile() + "/" + subUrl;
            ensureDirectory(cacheFolderPath);
            File cacheFile = new File(cacheFolderPath, fileName);
            lastFilePath = cacheFile.getPath();
            try (FileWriter writer = new FileWriter(lastFilePath, false);
                 BufferedWriter bufwriter = new BufferedWriter(writer)) {
                bufwriter.write(strText);
                bufwriter.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (AppPrefs.inChina) {
            ohaAliyunOssCtrl.iniFilePath = lastFilePath;
            return ohaAliyunOssCtrl.uploadIniFile(context, subUrl, fileName, strText);
        } else {
            ohaAzureCtrl.iniFilePath = lastFilePath;
            return ohaAzureCtrl.sendIniFile(context, subUrl, fileName, strText);
        }
    }

    // isSendBlobFile:true: upload the file;false:only cache
	public static String appendTextFile(Context context, String strSubUrl,
											final String strFileName, final String strText,
											boolean isSendBlobFile) {
        // An empty name returns null before appContext or any file is touched; a null name would
        // throw NullPointerException on this check.
        if (strFileName.equals("")) {
            Logger.error("WriteTextFile return");
            return null;
        }

        appContext = context;

        try {
            cacheFolderPath = context.getFilesDir().getParent() + "/" + strSubUrl;
            cacheFilePath = cacheFolderPath + "/" + strFileName;

            ensureDirectory(cacheFolderPath);

            // true opens in append mode, so repeated calls add one line of text per call to the
            // same file.
            try (FileWriter writer = new FileWriter(cacheFilePath, true);
                 BufferedWriter bufwriter = new BufferedWriter(writer)) {
                bufwriter.append(strText);
                bufwriter.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With isSendBlobFile false the call only caches the text locally and returns the name
        // unchanged.
        if (!isSendBlobFile) {
            return strFileName;
        }

        if (AppPrefs.inChina) {
            return ohaAliyunOssCtrl.appendCacheFileAndUpload(context, strSubUrl, strFileName, strText, isSendBlobFile);
        } else {
            return ohaAzureCtrl.writeTextFile(context, strSubUrl, strFileName, strText, isSendBlobFile);
        }
	}

    /**
     * Returns at once; the worker first waits 10000 ms, and an interrupt only cuts the wait short
     * before it goes on.
     */
    public static void sendDeviceInfoAsync(final Context context) {
        appContext = context;
        Logger.info("SentOkDeviceInfo:cp0");
        new Thread(new Runnable() {
            public void run() {
                Logger.info("SentOkDeviceInfo:cp0.0");
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.info("SentOkDeviceInfo:cp0.1");
                String appVer = null;
                try {
                    // Keeps only the part before the first space, e.g. "2.1 beta" becomes "2.1";
                    // pos > 0 leaves a name that starts with a space untouched. If the lookup
                    // fails, appVer stays null and info starts with "null".
                    appVer = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                    final int pos = appVer.indexOf(" ");
                    if (pos > 0) {
                        appVer = appVer.substring(0, pos);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Logger.error("SentOkDeviceInfo: NameNotFoundException=" + e.toString());
                }

                Logger.info("SentOkDeviceInfo:cp1");
                // Example: version "2.1", maker "Maker", model "X 1", release "13" gives info
                // "2.1$Maker$X 1$13" and a file name "android$<serial>$2.1$MakerX1$13.txt" with
                // spaces removed.
                String info = appVer + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
                String android_version = info.replace(" ", "");
                String _deviceId = AppUtils.getSerial(appContext);
                Logger.info("SentOkDeviceInfo:cp2.0 :App_Settings.mStrSentOkDeviceInfo=" + AppPrefs.sentOkDeviceInfo);
                Logger.info("SentOkDeviceInfo:cp2.1 :strInfo=" + info);
                // The stored value is compared with info including its spaces, not with the
                // space-free form used in the file name.
                if (AppPrefs.sentOkDeviceInfo.equals(info)) {
                    Logger.error("SentOkDeviceInfo:cp2.1 :strInfo=equals");
                    return;
                }
                String strFileName = "android" + "$" + _deviceId + "$" + android_version + ".txt";
                // The file name goes in as folderName, so it also names the local file whose
                // existence writeDeviceInfoOnce checks.
                writeDeviceInfoOnce(appContext, strFileName, info);
            }
        }).start();
    }

    /**
     * Reports this phone as one whose USB OTG host fails (home.DialogHelper, once the user says
     * so): the device info of sendDeviceInfoAsync and the host state, at once on a new thread, to
     * "AndroidNotgDevice_otg/<yyyyMMdd>/".
     */
    public static void SentNotgDeviceInfo(final Context context, final boolean otgHostOk) {
        new Thread(new Runnable() {
            public void run() {
                String info = AppPrefs.appVersion + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
                String fileName = "android" + "$" + AppUtils.getSerial(context) + "$" + info.replace(" ", "") + ".txt";
                // Overwrites rather than appends, so a second report for the same version and
                // device replaces the text, which ends in "$OTG=true" or "$OTG=false".
                writeTextFileAndUpload(context, "AndroidNotgDevice_otg", fileName, info + "$OTG=" + otgHostOk);
            }
        }).start();
    }

    /**
     * Does no local I/O itself; it rejects an empty folder name and otherwise delegates to the
     * chosen backend.
     */
    public static void sendFolderFiles(Context context,String strSubfolder) {
        Logger.info("SentFolderFiles:cp0");
        if (strSubfolder.equals("")) {
            Logger.info("SentFolderFiles:cp1");
            return;
        }
        appContext = context;

        if (AppPrefs.inChina) {
            Logger.info("SentFolderFiles:cp2");
            ohaAliyunOssCtrl.sendFolderFiles(context, strSubfolder);
        } else {
            Logger.info("SentFolderFiles:cp3");
            ohaAzureCtrl.sendFolderFiles(context, strSubfolder);
        }
    }

    /**
     * mkdir creates only the last path element and its result is ignored; if the parent is
     * missing, no directory is made and the later FileWriter throws an IOException that the
     * callers catch.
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

    /**
     * Same flow as appendTextFile, but it keeps its paths in sentFolderPath and sentFilePath, also
     * catches any other Exception from the write so that case still reaches the forwarding step,
     * and forwards to the appendTextFileAndUpload and writeTextFileNew variants.
     */
    public static String appendTextFileCatchAll(Context context, String strSubUrl,
                                                         final String strFileName, final String strText,
                                                         boolean isSendBlobFile) {
        Logger.info("WriteTextFileNew:cp0");
        if (strFileName.equals("")) {
            Logger.info("WriteTextFileNew:cp1");
            return null;
        }
        appContext = context;
        try {
            sentFolderPath = context.getFilesDir().getParent() + "/" + strSubUrl;
            sentFilePath = sentFolderPath + "/" + strFileName;

            ensureDirectory(sentFolderPath);

            try (FileWriter writer = new FileWriter(sentFilePath, true);
                 BufferedWriter bufwriter = new BufferedWriter(writer)) {
                /*fmt: off*/
                bufwriter.append(strText); bufwriter.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*fmt: on*/
        if (!isSendBlobFile) return strFileName;

        if (AppPrefs.inChina) {
            return ohaAliyunOssCtrl.appendTextFileAndUpload(context, strSubUrl, strFileName, strText, isSendBlobFile);
        } else {
            return ohaAzureCtrl.writeTextFileNew(context, strSubUrl, strFileName, strText, isSendBlobFile);
        }
    }
}
