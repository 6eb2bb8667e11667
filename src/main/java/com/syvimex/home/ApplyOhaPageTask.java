/*
 * Posted to Home's main handler by WaitWebReadyTask; only while Home's pro-add flag is set, it
 * looks up the page by id and plugs its tab into the active web fragment with the shared plug-in
 * device id.
 */
package com.syvimex.home;

import app.util.AppLog;

class ApplyOhaPageTask extends Home.PageLoadTask {
    final WaitWebReadyTask parent;

    ApplyOhaPageTask(WaitWebReadyTask parent1, int pageIndex2) {
        parent1.outer.super(pageIndex2);
        parent = parent1;
    }
    @Override
    public void run() {
        if (parent.outer.isProAddPage) {
            AppLog.logInfo("Home addnewpage .._nOhaPageIndex=" + pageId+";DevManagerWebView");
            DataMainList.PageInfo _DeviceInfoTemp_ = parent.outer.homeManager.getDeviceInfoByOhaId(pageId);
            // The flag is cleared before plugIn, so one pro add leads to one plug-in.
            parent.outer.isProAddPage = false;

            AppLog.logInfo("Home addnewpage ..cp1_DeviceInfoTemp.nPageIndex" + _DeviceInfoTemp_.tabIndex + "_nOhaPageIndex " + pageId + "DevManagerWebView ");

            parent.outer.activeWebFragment.plugIn(_DeviceInfoTemp_.tabIndex, HomeManager.plugInDeviceUuid);
        }
    }
}
