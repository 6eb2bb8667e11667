/*
 * Refreshes one page in HomeManager, announces the change, then clears the loading flag on the
 * web-control fragment that shows that page.
 */
package com.syvimex.home;

import android.support.v4.app.Fragment;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

class ClearWebPageFlagTask extends Home.PageLoadTask {
    final Home outer;

    ClearWebPageFlagTask(Home home, int i) {
        home.super(i);
        outer = home;
    }
    @Override
    public void run() {
        int pageId2 = pageId;
        outer.homeManager.deviceManager.getModelName(pageId2);
        outer.homeManager.updatePage(pageId2);

        outer.homeManager.notifyPageChanged(pageId2);

        // clear the loading flag for the page
        int nSize = outer.fragmentList.size();
        Fragment _loopFragment = null;
        for (int nIndex = 0; nIndex < nSize; nIndex++) {
            _loopFragment = (Fragment) outer.fragmentList.get(nIndex);
            // Matching the exact class name skips subclasses of FragmentOhaWebCtrl; only the first
            // fragment with this page id is cleared, and nothing changes if none matches.
            if (_loopFragment.getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                if (pageId2 == ((FragmentOhaWebCtrl) _loopFragment).pageId) {
                    ((FragmentOhaWebCtrl) _loopFragment).isLoading = false;
                    break;
                }
            }

        }
    }

}
