package com.syvimex.usermanual;

import android.util.Log;

import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;

import java.util.concurrent.Semaphore;

class PageLoadTask extends UserManualView.MessageTask {
    final UserManualView owner;

    PageLoadTask(UserManualView owner, String urlStr) {
        owner.super(urlStr);
        this.owner = owner;
    }
    public void run() {
        String urlStr=this.text;
        if (urlStr.contains("default.html")){
            urlStr = urlStr.substring(0,urlStr.lastIndexOf("/"));
        }
        try {
            OhaConfig ctrlSetting = new OhaConfig(owner.context, urlStr.substring(urlStr.indexOf("http")), "oha_controller_options.txt");
            String AppList=((Home)owner.context).homeManager.urlPrefix;
            boolean isCtrlOn = AppList.startsWith("&");
            String ctrlUrl="";
            boolean configReady = false;

            try {
                ctrlSetting.loadConfig();
                isCtrlOn = ctrlSetting.getBoolean("oha_controller_on");
                configReady = true;
                if (AppConfig.controllerUrlEnabled) {
                    ctrlUrl = ctrlSetting.getString("oha_controller_url");
                    String defUrl=OhaConfig.getDefaultHtmlUrl(ctrlUrl, AppList, isCtrlOn);
                    if (defUrl.length()>0)
                        ctrlUrl = defUrl;
                }
                if (AppConfig.logEnabled) {
                    Log.i(AppConfig.logTag, "oha_controller_on=" + isCtrlOn);
                    Log.i(AppConfig.logTag, "oha_controller_URL=" + ctrlUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(AppConfig.logTag, e.getMessage());
                if (AppConfig.controllerUrlEnabled) {
                    if (isCtrlOn && ctrlUrl.length() == 0) {
                        ctrlUrl = OhaConfig.getDefaultHtmlUrl(ctrlUrl, AppList, isCtrlOn);
                    }
                }
            }
            owner.mainWebCtrl.ResetPageFinished();
            if (configReady&&isCtrlOn && ctrlSetting.configJsonText.length() > 0 && ctrlUrl.length() > 0) {
                owner.uiHandler.post(new ShowTask(this));
                owner.uiHandler.postDelayed(owner.pageLoadTimeout, 10000);
                owner.pageLoadSemaphore = new Semaphore(0);
                AppList=((Home)owner.context).homeManager.urlPrefix;
                owner.mainWebCtrl.runUrlLoadNetwork(ctrlUrl, false);
                try {
                    if (AppConfig.logEnabled)Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                    owner.pageLoadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                owner.uiHandler.removeCallbacks(owner.pageLoadTimeout);

                String[] sJavaCmd = {"D"+((Home)owner.context).homeManager.currentOhaId
                        , "S"+AppList
                        , "S"+ctrlSetting.configJsonText.replace("\"", "\\\"")
                        , "S"+((Home)owner.context).homeManager.getFwVersion(((Home)owner.context).homeManager.currentOhaId)
                        , "S"+OhaSettings.getOhaUpdateDate(((Home)owner.context).homeManager.currentOhaId)
                };
                try {
                    if (owner.mainWebCtrl != null)
                        owner.mainWebCtrl.runJavaCmd("OHA_DevReady", sJavaCmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                owner.uiHandler.post(new HideTask(this));
            }

            owner.bgWebCtrl.ResetPageFinished();
            owner.bgWebCtrl.runUrlLoadNetwork(this.text, false);
        } catch (Exception err) {
            err.printStackTrace();
            if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : " + err.toString());
        }
        try {
            if (AppConfig.logEnabled)Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
            owner.bgLoadSemaphore.acquire(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        owner.uiHandler.removeCallbacks(owner.bgLoadTimeout);
        if (AppConfig.logEnabled)Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);done ");
        try {
            Thread.sleep (300);
        }
        catch (InterruptedException e) {e.printStackTrace ();}
        owner.sendDevReady();
    }
}
