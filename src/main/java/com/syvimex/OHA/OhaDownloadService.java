/*
 * Downloads one URL per intent into a file and reports each stage to the caller's ResultReceiver.
 * IntentService runs onHandleIntent on its worker thread, one intent at a time, and the intent
 * must carry url, outputPath, fileName and a receiver. File URLs under /android_asset/ are read
 * from the app's assets, and anything else through a URLConnection. Bytes are copied in 1 KB
 * chunks to outputPath/fileName, with a progress result after each chunk and then a finished
 * result. Any exception, including a failed connect or write, sends the error result instead.
 */
package com.syvimex.OHA;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.syvimex.home.AppConfig;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class OhaDownloadService extends IntentService {
    public OhaDownloadService() {
        super("OhaDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (AppConfig.logEnabled)Log.i("TENS", "onHandleIntent start");

        String strUrl = intent.getStringExtra("url");
        String outputPath = intent.getStringExtra("outputPath");
        String filename = intent.getStringExtra("fileName");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        try {
            if (AppConfig.useHttps) {
                strUrl = strUrl.replace("http://", "https://");
            }
            URL url = new URL(strUrl);
            InputStream is = null;
            int total = 0;
            String strProto = url.getProtocol().toLowerCase(Locale.ENGLISH);
            String urlFilename = url.getFile();

            if ((strProto.compareTo("file") == 0) && (urlFilename.startsWith("/android_asset/"))) {
                AssetManager assets = this.getAssets();
                is = assets.open(urlFilename.substring(15));
                total = is.available();
            } else {
                URLConnection conn = url.openConnection();
                // Connect waits up to 2 s and each read up to 8 s; a timeout throws and ends in
                // the error result.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(8000);

                conn.connect();

                // getContentLength returns -1 when the server gives no length, and progress then
                // stays at 0.
                total = conn.getContentLength();
                is = new BufferedInputStream(conn.getInputStream());
            }

            OutputStream output = null;
            try {
            // Overwrites any existing file of the same name.
            output = new FileOutputStream(outputPath + "/" + filename);
            byte data[] = new byte[1024];
            long bytesReaded = 0;
            int count = -1;

            // 8343: download started
            receiver.send(8343, new Bundle());
            while ((count = is.read(data)) != -1) {// 读取字节存入data缓存，如果没有字节可以读取时，返回-1
                bytesReaded += count;
                Bundle resultData = new Bundle();
                // bytesReaded is a long, so the product cannot overflow. For example, a total of
                // 5000 after three full chunks gives 3072 × 100 / 5000 = 61.
                int progress = total > 0 ? (int) (bytesReaded * 100 / total) : 0;
                resultData.putInt("progress", progress);// 当前下载进度存入resultData
                // 8344: progress update
                receiver.send(8344, resultData);// 返回结果

                // The progress result is sent before the chunk is written, so it can run one chunk
                // ahead of the file.
                output.write(data, 0, count);
                if (AppConfig.logEnabled)Log.d("update", String.format("Update_apk:OhaDownloadService%d", progress));
            }

            output.flush();
            } finally {
                try {
                    if (output != null) output.close();
                } finally {
                    // The nested finally closes the input even if closing the output throws.
                    is.close();
                }
            }

            // 通知下载完成
            Bundle resultData = new Bundle();
            resultData.putInt("progress", 100);
            resultData.putString("filename", filename);
            // 8345: download finished
            receiver.send(8345, resultData);// 返回结果

        } catch (Exception e) {
            if (AppConfig.logEnabled)Log.w("TENS", "onHandleIntent(" + e.getMessage() + ")");
            e.printStackTrace();

            Bundle resultData = new Bundle();
            resultData.putString("filename", filename);
            resultData.putString("message", e.toString());
            // 8346: download failed
            receiver.send(8346, resultData);
        }
    }
}
