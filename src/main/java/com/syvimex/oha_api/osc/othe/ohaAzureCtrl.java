package com.syvimex.oha_api.osc.othe;

import android.content.Context;

import com.microsoft.azure.storage.RetryLinearRetry;
import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobClient;

import app.config.AppPrefs;
import app.datalog.Logger;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * CloudFileWriter's backend outside China: puts the files that CloudFileWriter has written under
 * the app data directory as block blobs into the container "bratalia-data2" of an Azure storage
 * account. The vendor's account (its endpoint and key) is not in the code: blobEndpoint is a
 * setting, and accountKey a placeholder.
 */
public abstract class ohaAzureCtrl {

    /** The account's blob service; the .example host resolves nowhere. */
    public static String blobEndpoint = "http://www.vendor.example/blob";
    public static String accountName = "bratalia";
    /** Base64 account key; the vendor's key can't be had. */
    public static String accountKey = "cGxhY2Vob2xkZXI=";
    static String containerName = "bratalia-data2";
    /**
     * Seconds and retries per upload, as the OSS client of ohaAliyunOssCtrl has them.
     */
    static int timeoutSec = 3;
    static int maxRetries = 2;

    /** The file sendIniFile puts; CloudFileWriter sets it first. */
    static String iniFilePath = "";

    /**
     * Puts "<data>/<fileName>" as "AndroidOkDevice_otg/<fileName>" and deletes it. Only a put that
     * went through stores textInfo as AppPrefs.sentOkDeviceInfo, so a failed one is tried again
     * at the next sendDeviceInfoAsync.
     */
    static void sendOkDeviceInfo(Context context, String fileName, String textInfo) {
        String path = context.getFilesDir().getParent() + "/" + fileName;
        if (upload(path, "AndroidOkDevice_otg/" + fileName)) {
            AppPrefs.setSentOkDeviceInfo(textInfo);
        }
        new File(path).delete();
    }

    /** Puts the file at iniFilePath as "<subUrl>/<yyyyMMdd>/<fileName>" and deletes it. */
    static String sendIniFile(Context context, String subUrl, String fileName, String text) {
        upload(iniFilePath, subUrl + "/" + today() + "/" + fileName);
        new File(iniFilePath).delete();
        return fileName;
    }

    /** Puts "<data>/<subUrl>/<fileName>" as "<subUrl>/<yyyyMMdd>/<fileName>", then deletes it. */
    static String writeTextFile(Context context, String subUrl, String fileName, String text, boolean isSendBlobFile) {
        String path = context.getFilesDir().getParent() + "/" + subUrl + "/" + fileName;
        upload(path, subUrl + "/" + today() + "/" + fileName);
        new File(path).delete();
        return fileName;
    }

    /**
     * As writeTextFile, but a failed put keeps the file: the next call appends to it and puts it
     * all.
     */
    static String writeTextFileNew(Context context, String subUrl, String fileName, String text, boolean isSendBlobFile) {
        String path = context.getFilesDir().getParent() + "/" + subUrl + "/" + fileName;
        if (upload(path, subUrl + "/" + today() + "/" + fileName)) {
            new File(path).delete();
        }
        return fileName;
    }

    /**
     * Puts at most 5 files of "<data>/<subfolder>" per call, each as "<subfolder>/<date>/<name>"
     * with the yyyyMMdd that follows the last "_" of its name, and deletes those that went
     * through; the others wait for the next call. Folders are left alone.
     */
    static void sendFolderFiles(Context context, String subfolder) {
        File[] files = new File(context.getFilesDir().getParent(), subfolder).listFiles();
        if (files == null) {
            return;
        }
        int tried = 0;
        for (File file : files) {
            if (tried == 5) {
                break;
            }
            String name = file.getName();
            int dateStart = name.lastIndexOf("_") + 1;
            if (!file.isFile() || name.length() < dateStart + 8) {
                continue;
            }
            tried++;
            if (upload(file.getPath(), subfolder + "/" + name.substring(dateStart, dateStart + 8) + "/" + name)) {
                file.delete();
            }
        }
    }

    /** Puts one file as a block blob; false when the account can't be reached or refuses it. */
    static boolean upload(String filePath, String blobName) {
        try {
            CloudBlobClient client = new CloudBlobClient(new URI(blobEndpoint),
                    new StorageCredentialsAccountAndKey(accountName, accountKey));
            BlobRequestOptions options = client.getDefaultRequestOptions();
            options.setTimeoutIntervalInMs(timeoutSec * 1000);
            options.setRetryPolicyFactory(new RetryLinearRetry(1000, maxRetries));
            client.getContainerReference(containerName).getBlockBlobReference(blobName).uploadFromFile(filePath);
            Logger.info("ohaAzureCtrl: put " + blobName);
            return true;
        } catch (Exception e) {
            Logger.error("ohaAzureCtrl: put " + blobName + " failed: " + e);
            return false;
        }
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
    }
}
