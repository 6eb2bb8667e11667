package com.syvimex.oha_api.API;

import app.bratalia.core.AppConstants;

import java.io.File;

public abstract class OhaOptions {

    public static boolean flagA = true;

    public static boolean flagB = true;

    public static boolean flagC = true;

    public static boolean flagD = true;

    public static boolean flagE = false;

    public static boolean flagG = true;

    public static boolean flagH = false;
    public static boolean flagI = false;

    /**
     * Computed once at class load from AppConstants.isPolling; releaseFlag starts with the same
     * value but can be changed later.
     */
    public static final boolean releaseMode = !AppConstants.isPolling;
    public static boolean releaseFlag = releaseMode;


    public static boolean flagK = false;

    //环境
    public static String environment = "Test";

    public static boolean flagM = false;
    public static boolean defaultTestUrlApp = false;
    /**
     * Both values are copied once at class load, so later changes to AppConstants fields do not
     * reach them.
     */
    public static String logTag = AppConstants.tensCommand;
    public static boolean debugLog = AppConstants.isDebugLogging;

    public static final String delimiterOne = String.valueOf((char) 4);
    public static final String delimiterTwo = String.valueOf((char) 3);
    /**
     * Each directory constant begins with File.separator so it can be appended directly to a base
     * path.
     */
    public static final String cacheDir = File.separator + "OhaCache";
    public static final String prevDir = File.separator + "Prev";
    public static final String curDir = File.separator + "Cur";
    public static final String nextDir = File.separator + "Next";
    public static final String newDir = File.separator + "New";
    public static final String cacheSubDir = File.separator + "Cache";
    /**
     * For example, with "/" as the separator this is "/Prev/Cache".
     */
    public static final String prevCacheDir = prevDir + cacheSubDir;
    public static final String curCacheDir = curDir + cacheSubDir;
    public static final String nextCacheDir = nextDir + cacheSubDir;
    public static final String newCacheDir = newDir + cacheSubDir;
    public static final String imageDir = File.separator + "img";

    /** The brataLia software: brataLia models share the brataLia page folder on the server. */
    public static boolean IsBrataLiaSw = true;
    /** Model names "&model:page" name the model before the ':'. */
    public static boolean multiModel = true;
    public static boolean isUrlTestMode = false;
    /** The folder under a model's server folder that holds its test pages. */
    public static String testUrlPath = "Test";
    // config URLs of "&model:page" pages name the model before the ':'; the test server
    public static boolean IsVer3Config = true;
    public static boolean useTestServer = false;
    /** api:// pages without a URL show the vendor's default page of their model. */
    public static boolean defaultUrlEnabled = false;
    // HomeManager keeps it when it picks a plugged-in USB device's page without an online version
    public static boolean usbOnlineMode = false;

    public static boolean offlineMode = false;
    public static String customServer = "";
    public static String ipServerUrl = "http://203.0.113.74/OHA";
    public static String partnerHostUrl = "http://www.partner-site.example/OHA";
    public static String partnerUrl = "http://www.vendor-site.example/OHA/partner";
    public static String brataLiaUrl = "http://www.vendor-site.example/OHA/brataLia";
    public static String tgiUrl = "http://www.vendor-site.example/OHA/TGI";
    public static String oLaserUrl = "http://www.vendor-site.example/OHA/oLaser";
    public static String oThermoUrl = "http://www.vendor-site.example/OHA/oThermo";
    public static String baseUrl = "http://www.vendor-site.example/OHA";
    public static String linkParam = "&oLink";

    /**
     * The native library must be loaded before either call; otherwise the JVM throws
     * UnsatisfiedLinkError.
     */
    public static byte[] decodeData(byte[] bytes, byte[] decodeKey) {
        return DecodeApi(bytes, decodeKey);
    }

    public static byte[] decodeKey() {
        return GetDecodeKey();
    }

    private static native byte[] DecodeApi(byte[] bytes, byte[] decodeKey);

    private static native byte[] GetDecodeKey();

}
