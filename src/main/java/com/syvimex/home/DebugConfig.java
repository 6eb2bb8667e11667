package com.syvimex.home;

/**
 * Debug and feature switches read across the app. debugLog follows AppConfig.logEnabled.
 */
public abstract class DebugConfig {

    public static boolean debugLog = AppConfig.logEnabled;
    /**
     * Shows the remaining usage time in used_times and counts it down in HomeManager (the usage
     * limit).
     */
    public static boolean L1 = true;

    // HomeManager's switches
    public static String appTag = "TENS";
    /** oha://intent_ commands from a page hand a result to the app that started Home. */
    public static boolean allowIntentCmd = true;
    /** An app generated for one device: its model and page URLs come from appGen* (or a picker). */
    public static boolean appGenMode = false;
    public static boolean appGenEnabled = false;
    public static boolean appGenAsk = false;
    public static boolean useDeviceModelName = false;
    public static String appGenModelName = "";
    public static String appGenConfigUrl = "";
    public static String appGenSoftwareUrl = "";
    public static boolean singlePageMode = false;
    /** Home is told of the plugged device's page after the page switch instead of before. */
    public static boolean notifyPluginLate = false;
    /** A plain startService on SDK 31 and newer instead of a foreground start. */
    public static boolean useStartService = false;
    /** The plug-in service lives from plug-in to plug-out (else from the app's start). */
    public static boolean startServiceOnPlugIn = true;
    /** While a device is plugged in, Home checks its page every 10 s. */
    public static boolean checkPageStatus = true;
    public static boolean clearCacheOnUpdate = false;
    public static boolean skipLoadAfterUpdate = false;
    public static boolean searchAllOnUpdate = false;
    /** Each tick of the plug-in service also polls the devices. */
    public static boolean runPollingOnCommand = false;
    /** A used-up remaining time starts again at 4800 s (off: the usage limit holds). */
    public static boolean resetRemainTime = false;
    public static boolean postToMainThread = true;
}
