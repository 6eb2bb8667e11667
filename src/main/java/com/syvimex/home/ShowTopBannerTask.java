/*
 * Clears the bottom bar layout, makes it visible and on top, and has the side menu control show a
 * banner from the carried URL there.
 */
package com.syvimex.home;

import android.view.View;

class ShowTopBannerTask extends Home.PageLoadTask {
    final Home outer;

    ShowTopBannerTask(Home home, String url2) {
        home.super(url2);
        outer = home;
    }

    @Override
    public void run() {
        String url2 = url;
        outer.bottomBarLayout.removeAllViews();
        outer.bottomBarLayout.setVisibility(View.VISIBLE);
        outer.bottomBarLayout.bringToFront();
        outer.sideMenuCtrl.showBanner(outer.bottomBarLayout, url2, "");
    }

}
