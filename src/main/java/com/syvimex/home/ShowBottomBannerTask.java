/*
 * When its flag is set and a web fragment is shown, records the index as the current page and
 * shows the fourth panel on top with a bottom banner; otherwise hides the panel and sets the
 * current page to -1.
 */
package com.syvimex.home;

import android.view.View;

class ShowBottomBannerTask extends Home.PageLoadTask {
    final Home outer;
    private int index;

    ShowBottomBannerTask(Home home, boolean curFrag2, String url2, String title2, int param2, int i) {
        home.super(curFrag2, url2, title2, param2);
        outer = home;
        index = i;
    }

    @Override
    public void run() {
        if(curFrag && outer.isOhaWebFragShown() ){
            outer.currentPage = index;
            String title2 = pageTitle;
            int param2 = pageId;

            outer.fourthPanel.setVisibility(View.VISIBLE);
            outer.fourthPanel.bringToFront();
            outer.bottomPanelController.showPanel(outer.fourthPanel, "","", title2, param2);
        }
        else{
            outer.currentPage = -1;
            outer.fourthPanel.setVisibility(View.GONE);
        }
    }
}
