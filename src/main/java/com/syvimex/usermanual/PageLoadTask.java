package com.syvimex.usermanual;

import android.util.Log;

import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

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
            String AppList=((Home)owner.context).homeManager.showBluetoothCtrl;
            boolean isCtrlOn = AppList.startsWith("&");
            String ctrlUrl="";
            boolean configReady = false;

            try {
                ctrlSetting.loadConfig();
                isCtrlOn = ctrlSetting.getBoolean("oha_controller_on");
                configReady = true;
                if (AppConfig.CONTROLLER_URL_ENABLED) {
                    ctrlUrl = ctrlSetting.getString("oha_controller_url");
                    String defUrl=OhaConfig.getDefaultHtmlUrl(ctrlUrl, AppList, isCtrlOn);
                    if (defUrl.length()>0)
                        ctrlUrl = defUrl;
                }
                if (AppConfig.DEBUG) {
                    Log.i(AppConfig.LOG_TAG, "oha_controller_on=" + isCtrlOn);
                    Log.i(AppConfig.LOG_TAG, "oha_controller_URL=" + ctrlUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(AppConfig.LOG_TAG, e.getMessage());
                if (AppConfig.CONTROLLER_URL_ENABLED) {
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
                AppList=((Home)owner.context).homeManager.showBluetoothCtrl;
                owner.mainWebCtrl.runUrlLoadNetwork(ctrlUrl, false);
                try {
                    if (AppConfig.DEBUG)Log.i(AppConfig.LOG_TAG, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                    owner.pageLoadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                owner.uiHandler.removeCallbacks(owner.pageLoadTimeout);

                String[] sJavaCmd = {"D"+((Home)owner.context).homeManager.singlePageApp
                        , "S"+AppList
                        , "S"+ctrlSetting.configJsonText.replace("\"", "\\\"")
                        , "S"+((Home)owner.context).homeManager.getSoftwareVersion(((Home)owner.context).homeManager.singlePageApp)
                        , "S"+((Home)owner.context).homeManager.getSoftwareDate(((Home)owner.context).homeManager.singlePageApp)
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
            if (AppConfig.DEBUG) Log.i(AppConfig.LOG_TAG, "ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : " + err.toString());
        }
        try {
            if (AppConfig.DEBUG)Log.i(AppConfig.LOG_TAG, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
            owner.bgLoadSemaphore.acquire(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        owner.uiHandler.removeCallbacks(owner.bgLoadTimeout);
        if (AppConfig.DEBUG)Log.i(AppConfig.LOG_TAG, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);done ");
        try {
            Thread.sleep (300);
        }
        catch (InterruptedException e) {e.printStackTrace ();}
        owner.sendDevReady();
    }
}
