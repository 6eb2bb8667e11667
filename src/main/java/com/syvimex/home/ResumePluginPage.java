/*
 * Resumes the web-control page at the fragment position held in pageId. A ready page is activated
 * by its own page id, and when initLoadPage returns false Home switches to page 0.
 */
package com.syvimex.home;

import android.support.v4.app.Fragment;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

class ResumePluginPage extends Home.PageLoadTask {
    final Home home;
    
    ResumePluginPage(Home home, int nTabs) {
        home.super(nTabs);
        this.home = home;
    }

    @Override
    public void run() {
        int pageIndex = pageId;
        Fragment frag = (Fragment) home.fragmentList.get(pageIndex);
        // The class-name comparison matches only the exact FragmentOhaWebCtrl class; any other
        // fragment is left alone.
        if (frag != null && frag.getClass().getName()
                .equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
            FragmentOhaWebCtrl ctrl = (FragmentOhaWebCtrl) frag;
            if (ctrl.isReady()) {
                home.activateOhaPage(true, ctrl.getPageId());
            }
            if (!ctrl.initLoadPage()) {
                home.switchPage(0);
            }
        }
    }
}
