/*
 * Runs on its own thread after an intent URL arrived. It polls the current web fragment until it
 * seems ready, then posts OpenUrlAfterLoad to mainHandler to submit the search. It returns early,
 * posting nothing, when the fragment's software URL already contains the requested URL. Each wait
 * is bounded, with one-second pauses between stages.
 */
package com.syvimex.home;

import android.util.Log;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

class WaitForWebSearch extends Home.PageLoadTask {
    final HandleUrlFromIntent parent;
    
    WaitForWebSearch(HandleUrlFromIntent parent, String url) {
        parent.home.super(url);
        this.parent = parent;
    }

    @Override
    public void run() {
        FragmentOhaWebCtrl homeCurrentFrag = parent.home.findCurrentWebFragment();
        if (AppConfig.logEnabled)
            Log.i("home",
                    "home App onStart:webSearch _FragmentOhaWebCtrlTemp.mstrSoftUrl :"
                            + homeCurrentFrag.softUrl);
        if (AppConfig.logEnabled)
            Log.i("home", "home App onStart:webSearch wait bIsApiViewPageFinsih:"
                    + homeCurrentFrag.isMainPageFinished());

        if (homeCurrentFrag.softUrl.indexOf(this.url) >= 0) {
            return;
        }
        int n = 0;
        // Stops on a failed first load, a finished main page, or after 100 rounds of 100 ms, about
        // 10 s. Reaching the limit does not abort; the later stages still run.
        while (!homeCurrentFrag.initLoadFailed && !homeCurrentFrag.isMainPageFinished()
                && n < 100) {
            n++;
            if (AppConfig.logEnabled)
                Log.i("home", "home App onStart:webSearch wait page load down ");
            if (AppConfig.logEnabled)
                Log.i("home", "home App onStart:webSearch wait bIsApiViewPageFinsih"
                        + homeCurrentFrag.isMainPageFinished());
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        final int pageId = homeCurrentFrag.ohaId;
        boolean isEnableApiUi = parent.home.homeManager.deviceManager.getIsEnableApiUi(pageId);
        if (AppConfig.logEnabled)
            Log.i("home", "home App onStart:webSearch wait bIsApiView="
                    + isEnableApiUi + ";mProgressStatus="
                    + parent.home.progressStatus);
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The background page is awaited only when the base URL starts with "&" and the page's API
        // UI is enabled. This also uses at most 100 rounds of 100 ms.
        if (homeCurrentFrag.baseUrl.startsWith("&") && isEnableApiUi) {
            n = 0;
            while (!homeCurrentFrag.isBgPageFinished()
                    && n < 100) {
                n++;
                if (AppConfig.logEnabled)
                    Log.i("home", "home App onStart:webSearch wait bIsBgViewPageFinsih"
                            + homeCurrentFrag.isBgPageFinished());
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        n = 0;
        // Waits for Home's progress to reach exactly 100, for up to 200 rounds of 100 ms, about 20
        // s. A timeout still goes on to post the search.
        while (parent.home.progressStatus != 100 && n < 200) {
            n++;
            if (AppConfig.logEnabled)
                Log.i("home",
                        "home App onStart:webSearch wait mProgressStatus="
                                + parent.home.progressStatus + ";n=" + n);
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (AppConfig.logEnabled)
            Log.i("home",
                    "home App onStart:webSearch wait mProgressStatus="
                            + parent.home.progressStatus + ";n=" + n);

        // Posting moves the search onto mainHandler's thread, and the 500 ms delay adds one last
        // pause after the waits.
        parent.home.mainHandler.postDelayed(new OpenUrlAfterLoad(this, url), 500);
    }
}
