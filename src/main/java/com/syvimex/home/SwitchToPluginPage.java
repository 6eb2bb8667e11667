/*
 * Switches Home to the page index held in pageId. The previous currentIndex is read only for the
 * debug toasts shown before and after the switch when AppConfig.logEnabled is set; nothing here
 * returns to that page.
 */
package com.syvimex.home;

import android.widget.Toast;

import static app.util.AppLog.logInfo;

class SwitchToPluginPage extends Home.PageLoadTask {
    final Home home;
    
    SwitchToPluginPage(Home home, int pageType) {
        home.super(pageType);
        this.home = home;
    }

    @Override
    public void run() {
        int nPrevIndex = home.currentIndex;
        logInfo("Home.ChkIsCurPageWasPlugInDev currentIndex cp0=" + home.currentIndex + ";nInt=" + pageId);
        if (AppConfig.logEnabled) {
            Toast.makeText(home.context, "ChkIsCurPageWasPlugInDev start page:" + pageId, Toast.LENGTH_SHORT)
                    .show();
        }
        home.switchPage(pageId);
        if (AppConfig.logEnabled) {
            Toast.makeText(home.context, "ChkIsCurPageWasPlugInDev switch done page:" + pageId
                    + ";return to page:" + nPrevIndex, Toast.LENGTH_SHORT).show();
        }
    }
}
