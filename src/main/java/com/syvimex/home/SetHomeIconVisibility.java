/*
 * Shows or hides the search layout, with pageId holding the target View visibility constant.
 * Nothing is changed when the layout already has that visibility.
 */
package com.syvimex.home;

import android.view.View;

import app.util.PopupHelper;
import app.util.PopupHelper.AnimationType;

import static app.util.AppLog.logInfo;

class SetHomeIconVisibility extends Home.PageLoadTask {
    final Home home;
    
    SetHomeIconVisibility(Home home, int nTabs) {
        home.super(nTabs);
        this.home = home;
    }

    @Override
    public void run() {
        int currentVisibility = home.searchLayout.getVisibility();
        if (currentVisibility != pageId) {
            // Leaving VISIBLE plays the alpha animation and leaving INVISIBLE plays TranslateTB.
            // Leaving GONE plays neither.
            if (currentVisibility == View.VISIBLE) {
                PopupHelper.playAnimation(home.searchLayout, AnimationType.Alpha);
                logInfo("Home.SetShowHomeIcon View.VISIBLE" + home.searchLayout.getHeight());
            } else if (currentVisibility == View.INVISIBLE) {
                PopupHelper.playAnimation(home.searchLayout, AnimationType.TranslateTB);
                logInfo("Home.SetShowHomeIcon View.INVISIBLE");
            }
            home.searchLayout.setVisibility(pageId);
        }
        // bringToFront runs for a VISIBLE target even when the visibility was already VISIBLE.
        if (pageId == View.VISIBLE) {
            home.searchLayout.bringToFront();
        }
    }

}
