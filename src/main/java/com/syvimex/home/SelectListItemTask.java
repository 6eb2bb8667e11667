/*
 * Main-thread part of a list selection. With the device-manager map in use, -1 switches to page 1
 * and -2 runs the device-manager click. Any other index calls selectPage with false and shows the
 * tabs.
 */
package com.syvimex.home;

import static app.util.AppLog.logInfo;

class SelectListItemTask extends Home.PageLoadTask {
    final HomeListListener home;
    
    SelectListItemTask(HomeListListener home, int nSelIndex) {
        home.home.super(nSelIndex);
        this.home = home;
    }

    @Override
    public void run() {
        int nSelIndex = pageId;
        logInfo("Home OnSelect nSelIndex=" + nSelIndex);
        
        if (AppConfig.useDevManagerMap) {
            if (nSelIndex == -1) {
                home.home.switchPage(1);
                return;
            } else if (nSelIndex == -2) {
                home.home.handleDevManagerClick();
                return;
            }
        }
        logInfo("Home.SelectListItem CP2 ");
        home.home.selectPage(nSelIndex, false);
        home.home.setTabsVisible(true);
    }

}
