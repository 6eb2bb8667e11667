/*
 * Rebuilds Home's UI in a fixed order: data list, side menu, web control, search preview and page
 * listener, then clears the pager and rebuilds the fragment list before choosing which page to
 * show.
 */
package com.syvimex.home;

import android.util.Log;

import app.util.AppLog;

class InitDataTask extends Home.PageLoadTask {
    final Home outer;

    InitDataTask(Home home, boolean reloadPage) {
        home.super(reloadPage);
        outer = home;
    }
    @Override
    public void run() {
        boolean reloadPage = InitDataTask.this.curFrag;

        AppLog.logInfo("Home.initData() cp2");
        outer.initInfoList();
        outer.initSideMenu();
        outer.initWebCtrl();

        outer.initSearchPreview();
        outer.setupPageListener();

        outer.pager.removeAllViews();

        outer.resetFragments();

        if (AppConfig.multiPageMode) {
            outer.refreshFragmentList(false);
        }else
            outer.refreshFragmentList(true);
        AppLog.logInfo("Home.initData() SwitchPage cp0 notifyDataSetChanged before :" + outer.homeManager.checkBusy(false));

        // In multi-page mode the switch to lastPageIndex is deferred 1000 ms to
        // NotifyDataChangedTask; otherwise curFrag, read as the reload flag, picks the plug-in
        // check or an immediate switch.
        if (AppConfig.multiPageMode) {
            outer.mainHandler.postDelayed(new NotifyDataChangedTask(InitDataTask.this), 1000);
        } else if(reloadPage){
            outer.chkIsCurPageWasPlugInDev(true);
        }
        else
        {
            outer.switchPage(outer.lastPageIndex);
        }

        AppLog.logInfo("Home.initData() cp3");
        outer.checkUsbHostAndDevice(true, false);
        outer.flagC = true;

        if (AppConfig.logEnabled) Log.i("_context null", "hft().end");
    }
}
