/*
 * Decides on a worker thread whether a device's stored page entry should be kept, replaced by a
 * freshly prepared session, or refreshed over the network. It first finds the entry's index in
 * pageList and asks the callback for a new session. When auto update and network version checks
 * are on, it compares versions and may hand the page to the background loader, then block on
 * UpdateObject until the update dialog releases it. It then marks the device ready or adopts the
 * session, optionally loads a background page, and may start a second runnable. Errors are stored
 * in threadException and reported through the handler, which also drops the page entry.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import app.config.AppPrefs;
import app.bratalia.core.ConnectionConfig;
import app.util.AppLog;
import app.util.PopupHelper;
import util.UpdateDialog;
import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import java.util.ArrayList;

public class OhaCtrl {
    private Context context;
    private String SoftwareUrl;
    private OhaCallback ohaLoadIntf;
    /**
     * Written on the worker thread just before the failure report is posted, because the posted
     * runnable reads it later on the handler's thread.
     */
    private Exception threadException;
    private Thread loadPageThread;
    /**
     * Carries UI work (toasts, failure reports) off the worker thread, and is passed to the update
     * dialog.
     */
    private Handler _h;
    private int curPlugInDevId;
    /**
     * Receives the stored entry and the target version when a network load is needed.
     */
    private BackgroundPageLoader ohaLoadPageBg;
    /**
     * Indexed by the value isDeviceExist returns, where -1 means no entry; a failed load removes
     * the entry and SavePageTable persists the change.
     */
    private ArrayList<ConnectionConfig> pageList;

    /**
     * Created lazily on the first network update and reused afterwards; closed after the update
     * and in the outer failure path.
     */
    UpdateDialog _dialog_update_page;
    /**
     * The monitor the worker waits on during a network update; the dialog's onCancel notifies it.
     */
    Object UpdateObject;

    /**
     * Meant to run off the UI thread, because it can block in UpdateObject.wait() until released.
     */
    private class LoadPageByUrlRunnable implements Runnable
    {
        /**
         * A field rather than a local because the failure runnable posted from the catch block
         * reads it; it stays -1 when no stored entry is found.
         */
        private int pageIdx = -1;
        private String modelName;
        private String configUrl;
        private String softUrl;
        private boolean mustUpdate;
        private String bgHtml;

        private LoadPageByUrlRunnable(String model, String configURL, String softURL, boolean mustUpdate,String bg_html)
        {
            this.modelName = model;
            this.configUrl = configURL;
            this.softUrl = softURL;
            this.mustUpdate = mustUpdate;
            this.bgHtml = bg_html;
        }

        @Override
        public void run() {
            AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable start");
            // Sampled once at the start and used only at the end, to decide whether
            // LoadPageRunnable2 starts.
            boolean bIsNetworkOK = checkNetwork();
            boolean bIsNeedLoadByNetWork = false;
            ConnectionConfig newHolder = null;
            String cur_version = "";
            if(AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable, start modelName=" + modelName + ";configUrl=" + configUrl + ";softUrl=" + softUrl);
            pageIdx = isDeviceExist(modelName, softUrl,configUrl);
            AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable isDeviceExist, _pageIdx=" + pageIdx);

            try{
                // A null result means no new session is ready, and most branches below split on
                // that.
                newHolder = ohaLoadIntf.createSession(modelName, configUrl, softUrl);
                if (newHolder == null) {
                    AppLog.logError("OhaCtrl.LoadPageByUrlRunnable ohaLoadIntf.GetUpdateHolder is null");
                } else {
                    AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + newHolder.configUrl);
                }
                if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable :get _pageIdx:" + pageIdx);

                //添加默认资源
                if (AppConfig.assetPageEnabled &&pageIdx==-1&&AppConfig.addAssetPageIfMissing) {
                    // The returned index replaces pageIdx, so the version check below can run on
                    // the newly added entry when it is not -1.
                    pageIdx = AddAsssetPage(pageIdx, modelName, configUrl, softUrl, mustUpdate, bgHtml);
                }

                //检测版本并更新
                if (pageIdx != -1 ) {
                    // The live list entry; its version field is overwritten below so that memory
                    // matches each adopted session.
                    ConnectionConfig OldConnect = pageList.get(pageIdx);
                    cur_version = OldConnect.version;
                    if (newHolder != null) {
                        // Carries the stored entry's id over to the new session.
                        newHolder.id = OldConnect.id;
                    }

                    if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable :cp0 CurVersion:" + cur_version);
                    if (AppPrefs.autoUpdateMode) {
                        String new_config_version = "";
                        if (newHolder == null) {
                            // Reports the state as false for this page before any network check
                            // when no new session exists.
                            ohaLoadIntf.onStateChanged(pageIdx, false);
                        }

                        // When this is off, bIsNeedLoadByNetWork stays false, so the code below
                        // either adopts newHolder or marks the device ready.
                        if(AppConfig.checkNetVersion) {
                            OhaConfig.ConfigInfo latestConfigInfo = null;
                            try{
                                // Exceptions are only logged; latestConfigInfo stays null and is
                                // treated like an empty result.
                                latestConfigInfo = GetNetVersion(pageIdx, OldConnect.pageName, OldConnect.configUrl, OldConnect.mustUpdate);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl GetNetVersion Exception:" + e.toString());
                            }

                            // The "background" mode is excluded here, so in that mode
                            // new_config_version stays "" and no network load is started in this
                            // run.
                            if (latestConfigInfo != null && !latestConfigInfo.uiUpdateMode.equals("background")) {
                                new_config_version = latestConfigInfo.version;
                                if (newHolder == null) {
                                    AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.GetUpdateHolder is null");
                                    AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl UiUpdateMode=" + latestConfigInfo.uiUpdateMode);
                                    boolean bIsShowTip = false;
                                    // "direct" shows no tip and "UserOption" shows one; any other
                                    // mode keeps the default false.
                                    if (latestConfigInfo.uiUpdateMode.equals("direct")) {
                                        bIsShowTip = false;
                                    } else if (latestConfigInfo.uiUpdateMode.equals("UserOption")) {
                                        bIsShowTip = true;
                                    }
                                    AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl bIsShowTip=" + bIsShowTip);
                                    if (checkUpdate(cur_version, new_config_version, bIsShowTip)) {
                                        // Because of the check above, uiUpdateMode is never
                                        // "background" here, so a true checkUpdate always sets the
                                        // flag to true.
                                        bIsNeedLoadByNetWork = !latestConfigInfo.uiUpdateMode.equals("background");
                                    } else {
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl version is same bIsNeedLoadByNetWork = false");
                                    }
                                } else {
                                    // If the stored and network versions match, for example both
                                    // "1.2", the flag stays false; since newHolder is non-null, it
                                    // is still adopted in the non-network branch below.
                                    if (cur_version.equals(new_config_version)) {
                                        if(AppConfig.deleteSameVersionHolder) {
                                            AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + newHolder.configUrl);
                                            ohaLoadIntf.onDeviceReady(modelName, configUrl, softUrl);
                                        }
                                    } else {
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + newHolder.configUrl);
                                        boolean bIsShowTip = false;
                                        if (latestConfigInfo.uiUpdateMode.equals("UserOption")) bIsShowTip = true;
                                        // Compares the new session's own version, not the stored
                                        // one, with the network version; when true, the session is
                                        // adopted now and a network load follows.
                                        if (checkUpdate(newHolder.version, new_config_version, bIsShowTip)) {
                                            AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl Move new cache to cur cache");
                                            //更新数据
                                            UpdatePage(newHolder.pageName, newHolder.url, newHolder.configUrl, newHolder.softwareUrl,
                                                    newHolder.version, newHolder.softwareSize, newHolder.softwarePath);
                                            OldConnect.version = newHolder.version;
                                            bIsNeedLoadByNetWork = true;
                                        } else {
                                            AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl checkUpdate = false");
                                        }
                                    }
                                }
                            } else {
                                AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl GetNetVersion is null");
                            }
                        }
                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl cp 0 bIsNeedLoadByNetWork=" + bIsNeedLoadByNetWork);
                        if (bIsNeedLoadByNetWork) {
                            AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl cp1");
                            RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;NeedLoadByNetWork", true);
                            try
                            {
                                // The versions given to the constructor are only those of the
                                // first update; later calls pass the current ones through
                                // showUpdate.
                                if (_dialog_update_page == null) {
                                    _dialog_update_page = new UpdateDialog(_h, context, OldConnect.version, new_config_version);
                                }
                                if (AppConfig.logEnabled) Log.i("TENS", "LoadPageLoadPageByUrl:_dialog_update_page.show(" + OldConnect.version + "," + new_config_version + ")");
                                _dialog_update_page.showUpdate(new UpdateDialog.UpdateListener(){
                                    @Override
                                    public void onCancel() {
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl cancel");
                                        synchronized (UpdateObject) {
                                            UpdateObject.notify();
                                        }
                                    }
                                },OldConnect.version,new_config_version);
                                // Queued after the dialog is shown, so that the wait below covers
                                // the whole background load.
                                ohaLoadPageBg.addPage(new_config_version, OldConnect);
                                // block until the update finishes or the dialog is cancelled
                                synchronized (UpdateObject){
                                    try {
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl waiting");
                                        // wait() gives up the monitor, which lets onCancel enter
                                        // the same lock and notify.
                                        UpdateObject.wait();
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl done");
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl Exception:" + e.toString());
                                    }
                                }
                                // Asks again after waking: a non-null session means the update
                                // produced new data, which is adopted; null leads to a ready
                                // device and a failure toast.
                                ConnectionConfig _newHolder = ohaLoadIntf.createSession(modelName, configUrl, softUrl);
                                AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl check new holder");
                                if (_newHolder != null) {
                                    AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl check _newHolder!=null");
                                    _newHolder.id = OldConnect.id;
                                    UpdatePage(_newHolder.pageName, _newHolder.url, _newHolder.configUrl, _newHolder.softwareUrl,
                                            _newHolder.version, _newHolder.softwareSize, _newHolder.softwarePath);
                                    OldConnect.version = _newHolder.version;
                                } else {
                                    setDeviceReady(pageIdx);
                                    AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl check new holder=null");
                                    // Posted because Toast must be shown from the handler's
                                    // thread, not from this worker.
                                    _h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context,R.string.update_fail,Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                if (_dialog_update_page != null) {
                                    _dialog_update_page.close();
                                }
                                // Dismissed on both outcomes of the re-check.
                                PopupHelper.dismissProgress();
                            }catch (Exception e){
                                // Any failure in the network path reports a false state and marks
                                // the device ready here, so it never reaches the outer catch and
                                // pageList is not changed.
                                e.printStackTrace();
                                AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl Exception :" + e.toString());
                                ohaLoadIntf.onStateChanged(pageIdx, false);
                                setDeviceReady(pageIdx);
                            }
                        } else {
                            // No network load: with no new session the device is simply marked
                            // ready, otherwise the session replaces the stored data.
                            if (newHolder == null) {
                                AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrlRunnableByAppR cp2");
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;_newHolder==null", true);
                                setDeviceReady(pageIdx);
                            } else {
                                AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrlRunnableByAppR cp3");
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;UpdatePage", true);
                                //更新数据
                                UpdatePage(newHolder.pageName, newHolder.url, newHolder.configUrl, newHolder.softwareUrl,
                                        newHolder.version, newHolder.softwareSize, newHolder.softwarePath);
                                OldConnect.version = newHolder.version;
                            }
                        }
                    }else{
                        // Auto update is off: no version is checked, and the page is reported as
                        // not updated and marked ready.
                        if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable :cp1");
                        ohaLoadIntf.onStateChanged(pageIdx, false);
                        if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable :setDeviceReady()");
                        setDeviceReady(pageIdx);
                    }

                }
                // Runs only when a stored or added entry exists and bgHtml is non-empty; the URL
                // argument passed is an empty string.
                if(bgHtml!=null&&bgHtml.length()>0&&pageIdx>=0)
                {
                    LoadBgWebViewFunction(pageIdx, modelName, "",bgHtml,false);

                }
                // indexOf(...)==0 is a prefix test, so a configUrl that starts with the default
                // error page path or with localPageUrl starts the second runnable even when the
                // network check failed.
                if(bIsNetworkOK||configUrl.indexOf("file:///android_asset/html/error_page/default")==0||configUrl.indexOf(AppConfig.localPageUrl)==0)
                {
                    // Receives pageIdx as it is now, which may still be -1.
                    Thread PlugInCheckThread = new Thread(new LoadPageRunnable2(pageIdx, modelName, configUrl,softUrl, mustUpdate,bgHtml));
                    PlugInCheckThread.start();
                }
            } catch (Exception e) {
                threadException = e;
                threadException.printStackTrace();
                AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable: _dialog_update_page.close start");
                if (_dialog_update_page != null) {
                    _dialog_update_page.close();
                }
                PopupHelper.dismissProgress();

                // Unless disabled, the failure is reported on the handler thread: the entry at
                // pageIdx is removed and saved, then onFinished gets the outer SoftwareUrl field,
                // not this runnable's softUrl.
                if (!AppConfig.skipLoadFailResult) {
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.logInfo("ohaLoadIntf.LoadPageResult _pageIdx=" + pageIdx);
                            if (pageIdx != -1) {
                                pageList.remove(pageIdx);
                                SavePageTable();
                            }
                            AppLog.logInfo("ohaLoadIntf.LoadPageResult fail cp0");
                            ohaLoadIntf.onFinished(SoftwareUrl, false, threadException);
                        }
                    });
                }
                e.printStackTrace();
            }
            // Reached after both success and failure, since the catch block does not return, so
            // loadPageThread is always cleared when run() ends.
            loadPageThread = null;
            AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable end");
        }
    }
       
}
