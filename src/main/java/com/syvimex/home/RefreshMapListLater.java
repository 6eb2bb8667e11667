/*
 * Second attempt to hand map JSON to the adapter, run from the pager's queue after RefreshMapList
 * found none. It calls setMapDataList directly.
 */
package com.syvimex.home;

import static app.util.AppLog.logInfo;

class RefreshMapListLater extends Home.PageLoadTask {
    final RefreshMapList parent;
    
    RefreshMapListLater(RefreshMapList parent, String jsonData) {
        parent.listener.home.super(jsonData);
        this.parent = parent;
    }

    @Override
    public void run() {
        logInfo("Hoem.onUpdateMapList:SetDevManagerMapDataList notifyDataSetChangedbefore cp2:" + this.url);
        parent.listener.home.fragmentAdapter2.setMapDataList(this.url);
    }
}
