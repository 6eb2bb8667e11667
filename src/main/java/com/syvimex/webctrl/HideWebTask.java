/*
 * Main-thread step that ControllerLoadTask posts when no controller URL is configured. It makes
 * the foreground web view invisible. While that view is INVISIBLE, runJavaCmd4 drops page commands
 * and onWebClick ignores foreground calls.
 */
package com.syvimex.webctrl;

import android.util.Log;
import android.view.View;

import com.syvimex.home.AppConfig;

class HideWebTask implements Runnable {
    final ControllerLoadTask task;

    HideWebTask(ControllerLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.panel.webView != null) {
            if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "mwebView_ctrl.setVisibility(View.INVISIBLE);");
            task.panel.webView.setVisibility(View.INVISIBLE);
        }
    }
}
