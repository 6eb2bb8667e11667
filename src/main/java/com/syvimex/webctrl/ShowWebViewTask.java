/*
 * Makes the background web view visible on the UI thread when PageLoadTask is about to load a
 * controller page; a null view is skipped.
 */
package com.syvimex.webctrl;

import android.view.View;

class ShowWebViewTask implements Runnable {
    final PageLoadTask task;
    ShowWebViewTask(PageLoadTask loadTask) {
        this.task = loadTask;
    }
    public void run() {
        if (this.task.browser.backgroundWebView != null)
            this.task.browser.backgroundWebView.setVisibility(View.VISIBLE);
    }
}
