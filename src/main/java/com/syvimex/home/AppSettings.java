package com.syvimex.home;

/**
 * HomeManager's URL test for the app-generated page (its other settings are OhaSettings').
 */
public abstract class AppSettings {

    /** A page on this phone (file://), which needs no server folder. */
    public static boolean isFileUrl(String url) {
        return url != null && url.startsWith("file://");
    }
}
