/*
 * Clears the search layout, makes it visible and on top, then lets the data source fill it with a
 * banner for the carried list and page id.
 */
package com.syvimex.home;

import android.view.View;

import java.util.ArrayList;

class ShowSideBannerTask extends Home.PageLoadTask {
    final Home outer;

    ShowSideBannerTask(Home home, ArrayList list2, int param2) {
        home.super(list2, param2);
        outer = home;
    }
    @Override
    public void run() {
        outer.searchLayout2.removeAllViews();
        outer.searchLayout2.setVisibility(View.VISIBLE);
        outer.searchLayout2.bringToFront();

        outer.dataSource.showBanner(outer.searchLayout2, pageList, pageId);
    }
}
