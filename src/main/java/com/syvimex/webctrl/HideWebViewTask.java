/*
 * Hides the background web view on the UI thread when PageLoadTask finds no controller page; a
 * null view is skipped.
 */
package com.syvimex.webctrl;

import android.view.View;

class HideWebViewTask implements Runnable {
    final PageLoadTask task;
    HideWebViewTask(PageLoadTask loadTask) {
        this.task = loadTask;
    }
    public void run() {
        if (this.task.browser.backgroundWebView != null)
            this.task.browser.backgroundWebView.setVisibility(View.INVISIBLE);
    }
}
