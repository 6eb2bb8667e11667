/*
 * Runs one named command with its arguments on the main view's controller off the UI thread,
 * skipping a null controller and only printing any exception.
 */
package com.syvimex.webctrl;

class JavaCmdTask extends BrowserPanel.CommandRunnable {
    final BrowserPanel browser;
    JavaCmdTask(BrowserPanel browserPanel, String url, String[] args) {
        browserPanel.super(url, args);
        browser = browserPanel;
    }
    public void run() {
        try {
            if(browser.mainWebCtrl != null)
                browser.mainWebCtrl.runJavaCmd(url,args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
