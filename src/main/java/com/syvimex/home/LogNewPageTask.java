/*
 * Only writes a log line with the page id it carries; it changes no state.
 */
package com.syvimex.home;

import app.util.AppLog;

class LogNewPageTask extends Home.PageLoadTask {
    final Home outer;

    LogNewPageTask(Home home, int pageIndex) {
        home.super(pageIndex);
        outer = home;
    }
    @Override
    public void run() {
        AppLog.logInfo("Home addnewpage cp1.." + pageId+";DevManagerWebView");
    }
}
