/*
 * Gates Android logging behind one static switch: logError, logInfo and logWarn pass the message
 * to Log at the matching level under a fixed tag, and do nothing while the switch is off.
 */
package app.util;

import android.util.Log;

import com.syvimex.home.AppConfig;

import java.text.SimpleDateFormat;

public abstract class AppLog {

	/**
	 * Starts from AppConfig.isDebug; setEnabled changes it for every caller.
	 */
	private static boolean enabled = AppConfig.isDebug;

	public static void setEnabled(boolean enabled) {
		AppLog.enabled = enabled;
	}

	private static String tag = "MyTag";

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static void logError(String json) {

			if(enabled)
			Log.e(tag, json);
			else return;
	}
	public static void logInfo(String json) {
			if(enabled)
			Log.i(tag, json);
			else return;
	}
	public static void logWarn(String json) {
			if(enabled)
			Log.w(tag, json);
			else return;
	}
}
