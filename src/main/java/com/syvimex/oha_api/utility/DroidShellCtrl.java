package com.syvimex.oha_api.utility;

import android.content.Context;

/**
 * Loads the app's native libraries (ohaAliyunOssCtrl's "SecurityAPI", which gives the OSS endpoint
 * and keys). None ships with the app here, so the load throws UnsatisfiedLinkError.
 */
public abstract class DroidShellCtrl {

    public static void loadLibrary(Context context, String libName) {
        System.loadLibrary(libName);
    }
}
