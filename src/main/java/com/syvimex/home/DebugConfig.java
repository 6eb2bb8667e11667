package com.syvimex.home;

/**
 * Static debug and feature flags of the home package.
 */
public class DebugConfig {
    /**
     * Shows the remaining usage time in used_times (the usage limit's counter).
     */
    public static boolean L1 = true;
}
