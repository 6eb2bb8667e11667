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
        // Adapter positions are offset by 2 from page indexes. For example, page 5 looks up
        // adapter item 3, and a result of 3 switches to page 5.
        nNewPageIndex2 = outer.fragmentAdapter2.getMapIndex(nNewPageIndex2-2);
        AppLog.logInfo("Home.moveToNewPage() .cp4 nNewPgeIdnex="+nNewPageIndex2);
        nNewPageIndex2 = nNewPageIndex2 + 2;
        AppLog.logInfo("Home.moveToNewPage() .cp5 nNewPgeIdnex="+nNewPageIndex2);
        outer.switchPage(nNewPageIndex2);
    }
}
