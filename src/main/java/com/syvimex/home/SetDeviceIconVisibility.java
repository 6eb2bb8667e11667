/*
 * Shows or hides the floating device button, with pageId holding the target View visibility
 * constant. Leaving VISIBLE plays the alpha animation and sets the button's search view to GONE
 * first. The button is raised to the front whenever the target is VISIBLE, even if nothing
 * changed.
 */
package com.syvimex.home;

import android.view.View;

import app.util.PopupHelper;
import app.util.PopupHelper.AnimationType;

import static app.util.AppLog.logInfo;

class SetDeviceIconVisibility extends Home.PageLoadTask {
    final Home home;
    
    SetDeviceIconVisibility(Home home, int nVisivble) {
        home.super(nVisivble);
        this.home = home;
    }

    @Override
    public void run() {
        int currentVisibility = home.deviceFloatButton.getVisibility();
        if (currentVisibility != pageId) {
            if (currentVisibility == View.VISIBLE) {
                PopupHelper.playAnimation(home.deviceFloatButton, AnimationType.Alpha);
                logInfo("Home.SetShowHomeIcon View.VISIBLE");
                home.deviceFloatButton.setSearchViewVisibility(View.GONE);
            } else if (currentVisibility == View.INVISIBLE) {
                logInfo("Home.SetShowHomeIcon View.INVISIBLE");
            }
            home.deviceFloatButton.setVisibility(pageId);
            // Without AppConfig.singleVisibilityUpdate, the same visibility is applied a second
            // time.
            if (!AppConfig.singleVisibilityUpdate) {
                home.deviceFloatButton.setVisibility(pageId);
            }
        }
        if (pageId == View.VISIBLE) {
            home.deviceFloatButton.bringToFront();
        }
    }

}
