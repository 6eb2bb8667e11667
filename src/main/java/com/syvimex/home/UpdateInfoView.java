/*
 * Toggles the left info panel by the task's enabled flag. Enabling fills the panel from the device
 * list adapter, hides the tabs, shows the panel and calls hideNavigation. Disabling hides the
 * panel and list, shows the tabs, and calls showActionBar(false) unless AppConfig.keepActionBar is
 * set.
 */
package com.syvimex.home;

import android.view.View;
import android.view.ViewGroup;

import static app.util.AppLog.logInfo;

class UpdateInfoView extends Home.PageLoadTask {
    final Home home;
    
    UpdateInfoView(Home home, boolean needBack) {
        home.super(needBack);
        this.home = home;
    }

    @Override
    public void run() {
        if (enabled) {
            home.deviceListAdapter.showList((ViewGroup) home.leftPanel);
            home.setTabsVisible(false);
            home.leftPanel.setVisibility(View.VISIBLE);
            home.hideNavigation();
        } else {
            home.leftPanel.setVisibility(View.INVISIBLE);
            home.deviceListAdapter.hideList();
            home.setTabsVisible(true);
            logInfo("home.SetInfoView cp0");

            if (!AppConfig.keepActionBar)
                home.showActionBar(false);
        }
    }
}
