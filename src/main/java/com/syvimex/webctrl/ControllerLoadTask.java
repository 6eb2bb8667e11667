/*
 * Runs on a worker thread started by OhaWebPanel.loadBgUrl. It loads the controller page into the
 * foreground view, then the target URL into the background view. It blocks on a semaphore after
 * each load until that view's onWebFinish, or a 10-second timer on the main handler, releases it.
 * If OhaConfig yields no controller URL, the foreground view is hidden and only the background
 * page loads. After both loads it pauses 300 ms and calls sendDevReady. Running it on the main
 * thread would block the handler that delivers the timeout releases.
 */
package com.syvimex.webctrl;

import android.util.Log;

import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.util.concurrent.Semaphore;

class ControllerLoadTask extends OhaWebPanel.MessageTask {
    final OhaWebPanel panel;

    ControllerLoadTask(OhaWebPanel p, String url) {
        p.super(url);
        panel = p;
    }

    @Override
    public void run() {
        try {
            // 开关控制
            OhaConfig ctrlopCfg = OhaConfig.controllerOptions(panel.context, text);
            // The controller URL is derived from the config options named by this task's URL
            // together with Home's plug-in soft URL.
            String controllerUrl = ctrlopCfg.loadControllerUrl(((Home) panel.context).getPlugInSoftUrl());
            panel.fgWebViewCtrl.ResetPageFinished();
            // An empty controller URL means there is no controller page, so the foreground view is
            // hidden and the flow goes straight to the background load.
            if (controllerUrl.length() <= 0) {
                panel.mainHandler.post(new HideWebTask(this));
            } else {
                panel.mainHandler.post(new ShowWebTask(this));
                // Cancel any earlier timer before posting a new one, so only one 10-second
                // fallback release is pending for the foreground load.
                panel.mainHandler.removeCallbacks(panel.releaseLoadTask);
                panel.mainHandler.postDelayed(panel.releaseLoadTask, 10000);
                // A zero-permit semaphore makes acquire wait for one release. A release that
                // happens before acquire is still counted, so an early finish is not lost.
                panel.loadSemaphore = new Semaphore(0);
                String softUrl = ((Home) panel.context).getPlugInSoftUrl();
                panel.fgWebViewCtrl.runUrlLoadNetwork(controllerUrl, false);
                try {
                    if (AppConfig.logEnabled) {
                        Log.i(AppConfig.logTag, "view_oha_web._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                    }
                    // Blocks until the foreground onWebFinish sees the page finished, or until
                    // releaseLoadTask fires after 10 s.
                    panel.loadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // releaseLoadTask reads the loadSemaphore field when it runs, so a stale timer
                // could release a later load's semaphore. It is removed as soon as the wait ends.
                panel.mainHandler.removeCallbacks(panel.releaseLoadTask);
                // Each parameter has a type letter, D or S, before its value. Backslashes are
                // doubled before quotes are escaped, so a config of {"k":"v"} is sent as
                // {\"k\":\"v\"}. Doing it the other way round would double the backslashes just
                // added for the quotes.
                String[] params = new String[]{"D" + ((Home) panel.context).getPlugInDevId(), "S" + softUrl, "S" + ctrlopCfg.configJsonText.replace("\\", "\\\\").replace("\"", "\\\"")};
                try {
                    if (panel.fgWebViewCtrl != null) {
                        panel.fgWebViewCtrl.runJavaCmd("OHA_DevReady", params);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // The background page is loaded whether or not a controller page was loaded first.
            panel.bgWebViewCtrl.ResetPageFinished();
            panel.bgWebViewCtrl.runUrlLoadNetwork(text, false);
        } catch (Exception e4) {
            // Any failure in the loads ends the task here: the background timer is cancelled and
            // no dev-ready is sent.
            e4.printStackTrace();
            if (AppConfig.logEnabled) {
                Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : " + e4.toString());
            }
            panel.mainHandler.removeCallbacks(panel.releaseBgTask);
            return;
        }
        try {
            if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
            // bgLoadSemaphore was created by loadBgUrl before this thread started. The background
            // onWebFinish or releaseBgTask after 10 s releases it.
            panel.bgLoadSemaphore.acquire(1);
        } catch (InterruptedException e6) {
            e6.printStackTrace();
        }
        // The wait is over, so the fallback timer must not release a semaphore created by a later
        // loadBgUrl.
        panel.mainHandler.removeCallbacks(panel.releaseBgTask);
        if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);done ");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e7) {
            e7.printStackTrace();
        }
        // Sends the short, two-parameter OHA_DevReady once both pages are loaded or have timed
        // out.
        panel.sendDevReady();
    }
}
