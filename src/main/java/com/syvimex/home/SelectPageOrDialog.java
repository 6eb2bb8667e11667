/*
 * Acts on the list index held in pageId. If a web fragment is current, it loads that index's page
 * URL into it; otherwise it opens a copy dialog showing the URL or a message.
 */
package com.syvimex.home;

import android.view.View;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

import app.util.CopyDialog;

import static app.util.AppLog.logInfo;

class SelectPageOrDialog extends Home.PageLoadTask {
    final HomeListListener listener;

    SelectPageOrDialog(HomeListListener listener, int index) {
        listener.home.super(index);
        this.listener = listener;
    }

    @Override
    public void run() {
        FragmentOhaWebCtrl curPageFrag = listener.home.findCurrentWebFragment();
        if (curPageFrag != null) {
            String url = listener.home.homeManager.getPageUrlByIndex(pageId);
            int index = pageId;
            if (index >= 0) {
                // The current fragment counts as this page when its pageIdx equals the index plus
                // 2. For example, index 3 with pageIdx 5 passes true to updateUrl, while pageIdx 4
                // passes false.
                int i = pageId + 2;
                logInfo("Home.onBurnWWW: Sel Page index=" + pageId + ";FragmentOhaWebCtrlTemp.mnPageIdx=" + curPageFrag.pageIdx + ";strNewUrl=" + url);
                if (AppConfig.useDevManagerMap) {
                    // getMapIndex is called here only to build the log line.
                    logInfo("Home OnSelect GetMapIndex org index =" + index + ";nSelIndex=" + listener.home.fragmentAdapter2.getMapIndex(index));
                }
                if (i != curPageFrag.pageIdx) {
                    curPageFrag.updateUrl(false, url);
                } else {
                    curPageFrag.updateUrl(true, url);
                }
            } else {
                // A negative index always passes true.
                curPageFrag.updateUrl(true, url);
            }
        } else {
            String url = listener.home.homeManager.getPageUrlByIndex(pageId);
            String msg = "URL : " + url;
            // A null URL shows "Non Device". A URL starting with one of the listed prefixes shows
            // the download-app message instead of the address. Anything else shows "URL : " and
            // the address.
            if (url == null) {
                msg = "Non Device";
            } else {
                if (url.indexOf("https://www.clinic.example/app2") == 0
                        || url.indexOf("https://devices.example/app") == 0
                        || url.indexOf("https://www.clinic.example/app2") == 0
                        || url.indexOf("https://devices.example/app") == 0) {
                    msg = listener.home.context.getString(R.string.home_msg_download_app);
                }
            }
            CopyDialog dialog = new CopyDialog(listener.home.context,
                    (View) listener.home.pager.getParent(),
                    listener.home.context.getString(R.string.home_dialog_nic_info),
                    msg);
            // The dialog result is ignored by NoOpCallback.
            dialog.showCopy(new NoOpCallback(this));
        }
    }
}
