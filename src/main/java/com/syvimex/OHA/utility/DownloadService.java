/*
 * Downloads the file named by the intent's "url" extra into a fixed html.zip path under the device
 * data directory, on the IntentService worker thread. After each 1 KB chunk is read, a Bundle with
 * a "progress" percentage goes to the intent's ResultReceiver with result code 8344, and the chunk
 * is then written to the file.
 */
package com.syvimex.OHA.utility;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra("url");
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(urlToDownload);
			URLConnection connection = url.openConnection();
			connection.connect();
			// getContentLength gives -1 when the server sends no length, so the progress step
			// reports 0 rather than dividing by it.
			int fileLength = connection.getContentLength();
			input = new BufferedInputStream(connection.getInputStream());
			String dataPath = getExternalFilesDir(null).toString();
			output = new FileOutputStream(
					Environment.getDataDirectory() + "/data/com.syvimex.oMassage/html.zip");

			byte data[] = new byte[1024];
			long total = 0;
			int count = 0;
			while ((count = input.read(data)) != -1) {
				total += count;
				Bundle resultData = new Bundle();
				// total is a long, so total * 100 stays in range for large files; e.g. 512 of 2048
				// bytes reports 25.
				resultData.putInt("progress" , fileLength > 0 ? (int) (total * 100 / fileLength) : 0);
				receiver.send(8344, resultData);
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			// a failed download is not reported as done (progress 100)
			return;
		} finally {
			// Closing again here releases the streams on the exception path as well as the normal
			// one.
			try {
				if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Bundle resultData = new Bundle();
		resultData.putInt("progress" ,100);
		receiver.send(8344, resultData);
	}

}
