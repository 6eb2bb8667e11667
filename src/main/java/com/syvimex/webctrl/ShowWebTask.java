/*
 * Main-thread step that ControllerLoadTask posts before loading a controller page, so that the
 * foreground web view is visible again.
 */
package com.syvimex.webctrl;

import android.view.View;

class ShowWebTask implements Runnable {
    final ControllerLoadTask task;

    ShowWebTask(ControllerLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        View view = task.panel.webView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
