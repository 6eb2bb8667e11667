/*
 * Shows one shared floating panel as an overlay window. The window manager and layout params are
 * cached in static fields. The panel is created and added only while floatingView is null, so
 * later calls do nothing. The params are handed to the panel before addView, so its drag code
 * moves the same window it was added with.
 */
package com.syvimex.home;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import app.util.AppLog;

public abstract class FloatingWindowManager {
    public static FloatingPageView floatingView;
    private static WindowManager.LayoutParams layoutParams;
    private static WindowManager windowManager;

    public static void show(Context context) {
        WindowManager windowManager2 = getWindowManager(context);
        int screenWidth = windowManager2.getDefaultDisplay().getWidth();
        int screenHeight = windowManager2.getDefaultDisplay().getHeight();
        // The window type is picked by whether the device runs API level 26 or later.
        int mType = Build.VERSION.SDK_INT >= 26 ? 2038 : 2002;
        if (floatingView == null) {
            floatingView = new FloatingPageView(context);
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                layoutParams.type = mType;
                layoutParams.format = 1;
                layoutParams.flags = 40;
                layoutParams.gravity = 51;
                layoutParams.width = FloatingPageView.width;
                layoutParams.height = FloatingPageView.height;
                // Example: on a 1080 by 1920 screen the window starts at x 1080 and y 960, using
                // the sizes the panel's constructor just stored.
                layoutParams.x = screenWidth;
                layoutParams.y = screenHeight / 2;
            }
            floatingView.setParams(layoutParams);
            try {
                // If adding fails the error is printed and logged, but floatingView stays set, so
                // later show calls make no new attempt.
                windowManager2.addView(floatingView, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError("Home.windowManager Exception:" + e.toString());
            }
        }
    }

    private static WindowManager getWindowManager(Context context) {
        // The context of the first call decides the cached window manager for all later calls.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService("window");
        }
        return windowManager;
    }
}
