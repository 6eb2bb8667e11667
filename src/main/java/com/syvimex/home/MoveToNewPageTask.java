package com.syvimex.home;

import app.util.AppLog;

class MoveToNewPageTask extends Home.PageLoadTask {
    final Home outer;

    MoveToNewPageTask(Home home, int nNewPageIndex2) {
        home.super(nNewPageIndex2);
        outer = home;
    }
    @Override
    public void run() {
        int nNewPageIndex2 = pageId;

        AppLog.logInfo("Home.moveToNewPage() .cp3 nNewPgeIdnex="+nNewPageIndex2);
        // switchPage takes the tab's list index and finds its pager position in the map.
        outer.switchPage(nNewPageIndex2);
    }
}
