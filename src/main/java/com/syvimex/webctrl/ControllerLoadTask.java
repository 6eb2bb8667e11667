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
        OhaConfig ctrlopCfg;
        String targetUrl2 = text;
        if (targetUrl2.contains("default.html")) {
            targetUrl2 = targetUrl2.substring(0, targetUrl2.lastIndexOf("/"));
        }
        try {
            // 开关控制
            String ctrlopFileName = "oha_controller_options.txt";
            String ctrlopUrl = targetUrl2.substring(targetUrl2.indexOf("http"));
            ctrlopCfg = new OhaConfig(panel.context, ctrlopUrl, ctrlopFileName);
            String deviceUUID = ((Home) panel.context).getPlugInSoftUrl();
            boolean ctrlOn = deviceUUID.
                    startsWith("&");
            String controllerUrl = "";
            boolean hasCfg = false;
            try {
                ctrlopCfg.loadConfig();
                ctrlOn = ctrlopCfg.getBoolean("oha_controller_on");
                hasCfg = true;
                if (AppConfig.controllerUrlEnabled) {
                    controllerUrl = ctrlopCfg.getString("oha_controller_url");
                    String tempUrl = OhaConfig.getDefaultHtmlUrl(controllerUrl, deviceUUID, ctrlOn);
                    if (tempUrl.length() > 0) {
                        controllerUrl = tempUrl;
                    }
                }
                if (AppConfig.logEnabled) {
                    Log.i(AppConfig.logTag, "oha_controller_on=" + ctrlOn);
                    Log.i(AppConfig.logTag, "oha_controller_URL=" + controllerUrl);
                }
                hasCfg = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(AppConfig.logTag, e.getMessage());
                if (AppConfig.controllerUrlEnabled && ctrlOn && controllerUrl.length() == 0) {
                    String tempUrl = OhaConfig.getDefaultHtmlUrl(controllerUrl, deviceUUID, ctrlOn);
                    controllerUrl = tempUrl;
                }
            }
            panel.fgWebViewCtrl.ResetPageFinished();
            if (!hasCfg || !ctrlOn || ctrlopCfg.configJsonText.length() <= 0 || controllerUrl.length() <= 0) {
                panel.mainHandler.post(new HideWebTask(this));
            } else {
                panel.mainHandler.post(new ShowWebTask(this));
                panel.mainHandler.postDelayed(panel.releaseLoadTask, 10000);
                panel.loadSemaphore = new Semaphore(0);
                String softUrl = ((Home) panel.context).getPlugInSoftUrl();
                panel.fgWebViewCtrl.runUrlLoadNetwork(controllerUrl, false);
                try {
                    if (AppConfig.logEnabled) {
                        Log.i(AppConfig.logTag, "view_oha_web._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                    }
                    panel.loadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                panel.mainHandler.removeCallbacks(panel.releaseLoadTask);
                String[] params = new String[]{"D" + ((Home) panel.context).getPlugInDevId(), "S" + softUrl, "S" + ctrlopCfg.configJsonText.replace("\"", "\\\"")};
                try {
                    if (panel.fgWebViewCtrl != null) {
                        panel.fgWebViewCtrl.runJavaCmd("OHA_DevReady", params);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            panel.bgWebViewCtrl.ResetPageFinished();
            panel.bgWebViewCtrl.runUrlLoadNetwork(text, false);
        } catch (Exception e4) {
            e4.printStackTrace();
            if (AppConfig.logEnabled) {
                Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : " + e4.toString());
            }
        }
        try {
            if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
            panel.bgLoadSemaphore.acquire(1);
        } catch (InterruptedException e6) {
            e6.printStackTrace();
        }
        panel.mainHandler.removeCallbacks(panel.releaseBgTask);
        if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);done ");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e7) {
            e7.printStackTrace();
        }
        panel.sendDevReady();
    }
}
