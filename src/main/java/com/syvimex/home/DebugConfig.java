package com.syvimex.home;

/**
 * Debug switches read across the app. logEnabled follows AppConfig.logEnabled.
 */
public abstract class DebugConfig {

    public static boolean logEnabled = AppConfig.logEnabled;
}
