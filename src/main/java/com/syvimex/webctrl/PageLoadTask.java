/*
 * Loads a page and its controller on a worker thread, blocking between steps so each one starts
 * only after the previous page finishes. OhaConfig names a controller URL for the page. If it is
 * non-empty, the background view is shown, loaded and waited on through backgroundLoadSemaphore,
 * then sent OHA_DevReady; otherwise the background view is hidden. The main page then loads, and
 * the task waits on the mainLoadSemaphore that loadPage created before sendDevReady notifies it. A
 * delayed runnable on the main handler releases each semaphore after 10 seconds if no finish
 * arrives.
 */
package com.syvimex.webctrl;

import android.util.Log;

import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.util.concurrent.Semaphore;

class PageLoadTask extends BrowserPanel.UrlRunnable {
    final BrowserPanel browser;
    PageLoadTask(BrowserPanel browserPanel, String url) {
        browserPanel.super(url);
        browser = browserPanel;
    }
    public void run() {
        try {
            OhaConfig cfg = OhaConfig.controllerOptions(browser.context, url);
            String controllerUrl = cfg.loadControllerUrl(((Home)browser.context).getPlugInSoftUrl());
            browser.backgroundCtrl.ResetPageFinished();
            // An empty controller URL means the page runs without a controller.
            if (controllerUrl.length() > 0) {
                browser.handler.post(new ShowWebViewTask(this));
                // The timeout is re-armed and the semaphore created before loading starts, so
                // neither an early finish nor a stale timer misses this wait.
                browser.handler.removeCallbacks(browser.backgroundLoadSemaphoreRelease);
                browser.handler.postDelayed(browser.backgroundLoadSemaphoreRelease,10000);
                browser.backgroundLoadSemaphore = new Semaphore(0);
                String linkParam2 = ((Home) browser.context).getPlugInSoftUrl();
                // The finish of this load arrives through the background view's onWebFinish.
                browser.backgroundCtrl.runUrlLoadNetwork(controllerUrl, false);
                try {
                    if (AppConfig.logEnabled) {
                        Log.i(AppConfig.logTag, "view_oha_web._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                    }
                    // Blocks this worker, not the UI thread, until the controller finishes or the
                    // timeout fires; an interrupt is printed and the task continues.
                    browser.backgroundLoadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cancels the timeout so it cannot release a later load's semaphore.
                browser.handler.removeCallbacks(browser.backgroundLoadSemaphoreRelease);

                // Backslashes are doubled before quotes are escaped, so the added backslashes are
                // not doubled again; for example, {"k":"a\b"} becomes {\"k\":\"a\\b\"}.
                String[] param = {
                        "D" + ((Home) browser.context).getPlugInDevId(),
                        "S" + linkParam2,
                        "S" + cfg.configJsonText.replace("\\", "\\\\").replace("\"", "\\\"")
                };

                try {
                    if (browser.backgroundCtrl != null) {
                        browser.backgroundCtrl.runJavaCmd("OHA_DevReady", param);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                browser.handler.post(new HideWebViewTask(this));
            }
            browser.mainWebCtrl.ResetPageFinished();
            // The main load starts only after the controller step, so the controller page is ready
            // first.
            browser.mainWebCtrl.runUrlLoadNetwork(url, false);
        } catch (Exception e) {
            e.printStackTrace();
            if (AppConfig.logEnabled) {
                Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : "+e.toString());
            }
            browser.handler.removeCallbacks(browser.mainLoadSemaphoreRelease);
            return;
        }
        try {
            if (AppConfig.logEnabled) {
                Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
            }
            browser.mainLoadSemaphore.acquire(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        browser.handler.removeCallbacks(browser.mainLoadSemaphoreRelease);
        if (AppConfig.logEnabled) {
            Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);done ");
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // sendDevReady starts another thread, so this worker ends right after.
        browser.sendDevReady();
    }
}
