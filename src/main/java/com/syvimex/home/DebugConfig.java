package com.syvimex.home;

/**
 * Debug and feature switches read across the app. logEnabled follows AppConfig.logEnabled.
 */
public abstract class DebugConfig {

    public static boolean logEnabled = AppConfig.logEnabled;
    /**
     * Shows the remaining usage time in used_times (the usage limit's counter).
     */
    public static boolean L1 = true;
}
