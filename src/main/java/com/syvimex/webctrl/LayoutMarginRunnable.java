/*
 * Resizes the background web view for the layout mode held in scrollMode by setting its margins,
 * and flags whether main-page scrolling should show and hide it. full restores the baseline
 * margins and clears both flags. corner, bottomBar, topBar, leftBar and rightBar derive one or two
 * margins from the captured bounds and scrollPercent, and set both flags. Modes are matched by
 * prefix, and an unknown mode keeps the margins and flags.
 */
package com.syvimex.webctrl;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

class LayoutMarginRunnable extends BrowserPanel.UrlRunnable {
    final BrowserPanel browser;
    LayoutMarginRunnable(BrowserPanel browserPanel, String url, boolean isSmall) {
        browserPanel.super(url, isSmall);
        browser = browserPanel;
    }

    /**
     * Runs on the UI thread and relies on initBackgroundWeb's layout post having filled
     * originalLayoutParams and the bounds.
     */
    public void run() {
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(browser.backgroundWebView.getLayoutParams());
        int left = params.leftMargin;
        int top = params.topMargin;
        int right = params.rightMargin;
        int bottom = params.bottomMargin;
        if(browser.scrollMode.indexOf("full") == 0) {
            // A small request leaves the layout as it is in full mode.
            if (isSmall) return;
            left = browser.originalLayoutParams.leftMargin;
            top = browser.originalLayoutParams.topMargin;
            right =  browser.originalLayoutParams.rightMargin;
            bottom =  browser.originalLayoutParams.bottomMargin;
            browser.isScrollReduced=false;
            browser.isScrollLimited = false;
        } else   if (browser.scrollMode.indexOf("corner") == 0) {
            // Corner keeps the lower-right fifth: with right 1080 and bottom 1920, left becomes
            // 864 and top 1536.
            top = browser.webViewBottom * 8 / 10;
            left = browser.webViewRight * 8 / 10;
            right =  browser.originalLayoutParams.rightMargin;
            bottom =  browser.originalLayoutParams.bottomMargin;
            browser.isScrollReduced=true;
            browser.isScrollLimited = true;
        } else   if (browser.scrollMode.indexOf("bottomBar") == 0) {
            // The bar takes scrollPercent of the height at the bottom; bottom 1000 at 30 percent
            // gives a top margin of 700. Multiplying before dividing keeps integer precision.
            top = (browser.webViewBottom * (100 - browser.scrollPercent) / 100);
            left =  browser.originalLayoutParams.leftMargin;
            right =  browser.originalLayoutParams.rightMargin;
            bottom =  browser.originalLayoutParams.bottomMargin;
            browser.isScrollReduced=true;
            browser.isScrollLimited = true;
        } else   if (browser.scrollMode.indexOf("topBar") == 0) {
            left =  browser.webViewLeft;
            top = browser.webViewTop ;
            right = browser.originalLayoutParams.rightMargin;
            // The view keeps the top part; bottom 1000 at 20 percent gives a bottom margin of 800.
            bottom =  browser.webViewBottom * (100- browser.scrollPercent) / 100;
            browser.isScrollReduced=true;
            browser.isScrollLimited = true;
        } else   if (browser.scrollMode.indexOf("leftBar") == 0) {
            left = browser.originalLayoutParams.leftMargin;
            top =  browser.originalLayoutParams.topMargin;
            // For example, right 1000 at 25 percent gives a right margin of 750.
            right =  browser.webViewRight * (100 -  browser.scrollPercent) / 100;
            bottom =  browser.originalLayoutParams.bottomMargin;
            browser.isScrollReduced=true;
            browser.isScrollLimited = true;
        } else   if (browser.scrollMode.indexOf("rightBar") == 0) {
            // Mirror of leftBar: the left margin pushes the view toward the right edge.
            left =  browser.webViewRight * (100 -  browser.scrollPercent) / 100;
            top = browser.webViewTop;
            right =  browser.originalLayoutParams.rightMargin;
            bottom =  browser.originalLayoutParams.bottomMargin;
            browser.isScrollReduced=true;
            browser.isScrollLimited = true;
        }
        params.setMargins(left, top, right, bottom);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(params);
        // setLayoutParams also requests a new layout, so the change shows on the next pass.
        browser.backgroundWebView.setLayoutParams(params2);
    }
}
