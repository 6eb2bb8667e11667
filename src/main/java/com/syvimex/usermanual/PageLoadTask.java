/*
 * Performs one page load on the background thread started by UserManualView.startLoad: first the
 * overlay controller page derived from the target URL, then the target page in the content view.
 * Each stage starts a load and blocks on a zero-permit semaphore, which the view's finish callback
 * or a 10-second timeout on uiHandler releases. A stalled page therefore delays the thread but
 * cannot block it forever.
 */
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
        try {
            // The controller setup is derived from the requested URL in text; an empty ctrlUrl
            // hides the overlay instead.
            OhaConfig ctrlSetting = OhaConfig.controllerOptions(owner.context, this.text);
            String AppList=((Home)owner.context).homeManager.urlPrefix;
            String ctrlUrl = ctrlSetting.loadControllerUrl(AppList);
            owner.mainWebCtrl.ResetPageFinished();
            if (ctrlUrl.length() > 0) {
                owner.uiHandler.post(new ShowTask(this));
                owner.uiHandler.removeCallbacks(owner.pageLoadTimeout);
                owner.uiHandler.postDelayed(owner.pageLoadTimeout, 10000);
                // The semaphore is new for each load, so a permit left over from an earlier load
                // is discarded. It is created before the load starts, so even a fast finish
                // callback releases this one.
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
                        , "S"+ctrlSetting.configJsonText.replace("\\", "\\\\").replace("\"", "\\\"")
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
            owner.uiHandler.removeCallbacks(owner.bgLoadTimeout);
            return;
        }
        try {
            if (AppConfig.logEnabled)Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
            // startLoad creates this semaphore and arms its timeout before the thread starts.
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
