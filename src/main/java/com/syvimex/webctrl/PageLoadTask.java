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
        boolean controllerOn = false;
        String controllerUrl = "";
        String schemeHostPort = url;
        if (schemeHostPort.contains("default.html")) {
            schemeHostPort = schemeHostPort.substring(0, schemeHostPort.lastIndexOf("/"));
        }
        try {
            schemeHostPort = schemeHostPort.substring(schemeHostPort.indexOf("http"));
            OhaConfig cfg = new OhaConfig(browser.context, schemeHostPort, "oha_controller_options.txt");
            String linkParam = ((Home)browser.context).getPlugInSoftUrl();
            controllerOn = linkParam.startsWith("&");
            boolean redRead = false;
            try {
                cfg.loadConfig();
                controllerOn = cfg.getBoolean("oha_controller_on");
                redRead = true;
                if (AppConfig.controllerUrlEnabled) {
                    controllerUrl = cfg.getString("oha_controller_url");
                    String controllerDefUrl = OhaConfig.getDefaultHtmlUrl(controllerUrl, linkParam, controllerOn);
                    if (controllerDefUrl.length() > 0) {
                        controllerUrl = controllerDefUrl;
                    }
                }
                if (AppConfig.logEnabled) {
                    Log.i(AppConfig.logTag, "oha_controller_on=" + controllerOn);
                    Log.i(AppConfig.logTag, "oha_controller_URL=" + controllerUrl);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(AppConfig.logTag, ex.getMessage());
                if (AppConfig.controllerUrlEnabled && controllerOn && controllerUrl.length() == 0) {
                    controllerUrl = OhaConfig.getDefaultHtmlUrl(controllerUrl, linkParam, controllerOn);
                }
            }
            browser.backgroundCtrl.ResetPageFinished();
            if (redRead && controllerOn && cfg.configJsonText.length() > 0 && controllerUrl.length() > 0) {
                browser.handler.post(new ShowWebViewTask(this));
                browser.handler.postDelayed(browser.backgroundLoadSemaphoreRelease,10000);
                browser.backgroundLoadSemaphore = new Semaphore(0);
                String linkParam2 = ((Home) browser.context).getPlugInSoftUrl();
                browser.backgroundCtrl.runUrlLoadNetwork(controllerUrl, false);
                try {
                    if (AppConfig.logEnabled) {
                        Log.i(AppConfig.logTag, "view_oha_web._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                    }
                    browser.backgroundLoadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                browser.handler.removeCallbacks(browser.backgroundLoadSemaphoreRelease);

                String[] param = {
                        "D" + ((Home) browser.context).getPlugInDevId(),
                        "S" + linkParam2,
                        "S" + cfg.configJsonText.replace("\"", "\\\"")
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
            browser.mainWebCtrl.runUrlLoadNetwork(url, false);
        } catch (Exception e) {
            e.printStackTrace();
            if (AppConfig.logEnabled) {
                Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : "+e.toString());
            }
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

        browser.sendDevReady();
    }
}
