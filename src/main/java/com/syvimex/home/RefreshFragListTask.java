/*
 * After the fragment list changes, syncs Home's column count with the fragment count, adjusts the
 * splash width, re-registers page listeners and, when its flag is set, refreshes the device
 * manager.
 */
package com.syvimex.home;

import app.util.AppLog;

class RefreshFragListTask extends Home.PageLoadTask {
    final Home outer;

    RefreshFragListTask(Home home, boolean curFrag2) {
        home.super(curFrag2);
        outer = home;
    }
    @Override
    public void run() {
        try {
            boolean result = curFrag;
            AppLog.logInfo("Home.RefreshFragList.post bIsHaveDevManager=" + result);

            outer.columnCount = outer.fragmentList.size();
            AppLog.logInfo("Home.RefreshFragList.post mTabCount=" + outer.columnCount);

            outer.adjustSplashWidth();
            outer.setupPageListeners();
            if (result) {
                outer.refreshDevManager();
            }

        } catch (Exception e) {
            // Any exception is printed and dropped, so steps after the failing one are skipped.
            e.printStackTrace();
        }

    }
}
