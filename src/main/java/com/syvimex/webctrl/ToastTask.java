/*
 * Shows a short toast with the message held in the inherited url field; onWebClick posts it to the
 * main handler so it runs on the UI thread.
 */
package com.syvimex.webctrl;

import android.widget.Toast;

class ToastTask extends BrowserPanel.UrlRunnable {
    final BrowserPanel browser;
    ToastTask(BrowserPanel browserPanel, String url) {
        browserPanel.super(url);
        browser = browserPanel;
    }
    @Override
    public void run() {
        Toast.makeText(browser.context, url, Toast.LENGTH_SHORT).show();
    }
}
