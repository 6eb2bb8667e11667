/*
 * Sleeps on the thread it runs on until the active web fragment reports its web view initialized,
 * then posts ApplyOhaPageTask to Home's main handler 100 ms later.
 */
package com.syvimex.home;

import app.util.AppLog;

class WaitWebReadyTask extends Home.PageLoadTask {
    final Home outer;

    WaitWebReadyTask(Home home, int i) {
        home.super(i);
        outer = home;
    }
    @Override
    public void run() {
        int pageIndex = pageId;

        // wait up to 100 x 100 ms for the web control to become ready
        int nWaitCnt = 0;
        // Besides success, the loop ends once activeWebFragment is null or the count passes 100;
        // ApplyOhaPageTask is posted in every case.
        while(outer.activeWebFragment != null && outer.activeWebFragment.webViewInitDone != true ){
            if(nWaitCnt++ < 100){
                try {
                    Thread.sleep(100);
                    AppLog.logInfo("Home addnewpage ..IsWebCtrlReady wait=" + nWaitCnt +";DevManagerWebView.IsWebCtrlReady:"+outer.activeWebFragment.webViewInitDone);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
                break;
        }

        ApplyOhaPageTask applyOhaPageTask = new ApplyOhaPageTask(WaitWebReadyTask.this, pageIndex);
        outer.mainHandler.postDelayed(applyOhaPageTask, 100);
    }
}
