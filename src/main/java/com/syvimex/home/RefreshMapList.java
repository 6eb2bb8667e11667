/*
 * Hands device-manager map JSON, carried in the task's url field, to the fragment adapter. If the
 * adapter still does not exist, it posts RefreshMapListLater to the pager to try once more.
 */
package com.syvimex.home;

import static app.util.AppLog.logInfo;

class RefreshMapList extends Home.PageLoadTask {
    final HomeListListener listener;
    
    RefreshMapList(HomeListListener listener, String jsonData) {
        listener.home.super(jsonData);
        this.listener = listener;
    }

    @Override
    public void run() {

        if (listener.home.fragmentAdapter2 == null) {
            listener.home.pager.post(new RefreshMapListLater(this, this.url));
        } else {
            logInfo("Hoem.onUpdateMapList:SetDevManagerMapDataList notifyDataSetChangedbefore cp3:" + this.url);
            listener.home.fragmentAdapter2.setMapDataList(this.url);
        }
    }
}
