package com.syvimex.home;

import app.util.AppLog;

/**
 * The debug log the plug-in service writes its timer ticks to when AppConfig.timerLog is set.
 */
public class OhaLoadIntf {

    public static OhaLoadIntf instance = new OhaLoadIntf();

    public void logDebug(String msg) {
        AppLog.logInfo(msg);
    }
}
