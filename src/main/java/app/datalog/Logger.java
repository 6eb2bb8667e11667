/*
 * Thin wrappers around android.util.Log using one fixed tag. Each level is written only when
 * AppConstants.isDebugLogging is set; otherwise the message is silently discarded.
 */
package app.datalog;

import android.util.Log;

import app.bratalia.core.AppConstants;

import java.text.SimpleDateFormat;

public abstract class Logger {

	private static boolean quiet = !AppConstants.isPolling;
	private static String tag = "MyTag";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static void error(String msg) {
		if (AppConstants.isDebugLogging)
			Log.e(tag, msg);
	}

	public static void info(String msg) {
		if (AppConstants.isDebugLogging) {
			Log.i(tag, msg);
		}
	}

	public static void warn(String msg) {
		if (AppConstants.isDebugLogging)
			Log.w(tag, msg);
	}

}
