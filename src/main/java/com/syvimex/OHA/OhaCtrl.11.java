/*
 * Loads a device's controller page on a worker thread. It compares the installed version with a
 * network config version and, when a newer one exists, shows an update dialog and blocks on
 * UpdateObject until the dialog is cancelled. It then resolves the URL for mini-app pages and
 * passes it to the web download callback. A second thread, serialized on _syncObj, reloads the
 * config, copies its title prefix and suffix into the page, and then either queues the newer
 * version with the background loader or calls onStart. Both threads share the page list, current
 * API version and page index held in the enclosing object. They post every toast through _h
 * because they run off the handler's thread.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.DownloadCallback;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;
import app.config.AppPrefs;
import core.PageInfo;
import java.util.ArrayList;
import app.util.AppLog;
import app.util.PopupHelper;
import util.UpdateDialog;

public class OhaCtrl {
    /**
     * Every toast below is posted through this handler, because the runnables run on worker
     * threads.
     */
    private Handler _h;
    /**
     * LoadPageRunnable finds a page's position by matching the status field, while the background
     * task indexes this list directly by page id.
     */
    private ArrayList<PageInfo> pageList;
    private String SoftwareUrl;
    /**
     * Only the latest failure is kept, so a posted toast that runs after a later failure shows
     * that later exception.
     */
    private Exception threadException;
    private boolean isThreadError;
    /**
     * Controller pages use this as the version baseline in place of their stored title.
     */
    private String curApiVer;
    private int currentPageIndex;
    private int curPlugInDevId;
    /**
     * Monitor that the loader waits on after showing the update dialog; the dialog's onCancel
     * notifies it. It must be non-null before a run reaches the update path, because synchronizing
     * on null throws.
     */
    Object UpdateObject;
    private OhaLoadInterface ohaLoadIntf;
    private BackgroundPageLoader ohaLoadPageBg;
    /**
     * Created on the first update and reused afterwards, so its constructor versions come from
     * that first run; later runs pass their versions through showUpdate.
     */
    UpdateDialog _dialog_update_page;
    private DownloadCallback ohaWebInterface;
    private Context context;
    /**
     * Every background task locks this, so only one config reload and version comparison runs at a
     * time across all loaders.
     */
    private Object _syncObj;

    // Background page-loading thread, and BRATALIA main page loading
    private class LoadPageRunnable implements Runnable {
        /**
         * Id used both to look up the page holder and to match PageInfo.status entries in
         * pageList.
         */
        int _pageId;

        public LoadPageRunnable(int id) {
            this._pageId = id;
        }

        @Override
        public void run() {
            // The result is ignored here; only the background task below stops when the network
            // check fails.
            checkNetwork();
            RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR ;_pageId=" + _pageId, true);
            // With no holder the run ends early, so neither the foreground update nor the
            // background task runs.
            final PageInfo srcSession = getPageHolder(_pageId);
            if (srcSession == null) {
                if (AppConfig.logEnabled)
                    Log.e("TENS", "LoadPageByAppR error!!Page index(" + _pageId + ") get a null holder!!");
                return;
            }
            // All later edits go to the clone, session; srcSession is not touched again.
            PageInfo session = srcSession.clone();
            // Keeps the part before the first colon, for example "&brataLia:2" gives "&brataLia"; it is
            // used below to pick URLs.
            String group = session.groupName.split(":")[0];
            if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByAppR, start");
            isThreadError = false;
            int mode = -1;
            PageInfo holder = new PageInfo();
            // Linear search for the entry whose status equals the page id. If none matches, mode
            // stays -1 and holder ends up as the last entry, or as the fresh PageInfo when the
            // list is empty.
            for (int i = 0; i < pageList.size(); i++) {
                holder = pageList.get(i);
                if (holder.status == _pageId) {
                    mode = i;
                    break;
                }
            }
            if (OhaOptions.debugLog)
                Log.i(OhaOptions.logTag, "LoadPageByAppR check point0a _holder" + holder.title);
            try {
                // With auto-update off, every version check is skipped and the page is only
                // reported to the interface and marked ready, in the else branch below.
                if (AppPrefs.autoUpdateMode) {
                    boolean isnewSoftVersion = false;
                    String netVersion = null;
                    OhaConfig.ConfigInfo config = null;
                    // Built from the same group, image path and audio file. A null result is
                    // reported through onStateChanged(mode, false) and, unless an update is found,
                    // ends with setDeviceReady.
                    PageInfo newHolder = ohaLoadIntf.createSession(session.groupName, session.imagePath, session.audioFile);
                    String lastVersion = holder.title;
                    if (AppConfig.useNetUpdate) {
                        try {
                            if (newHolder != null) {
                                newHolder.status = _pageId;
                                AppLog.logInfo("OhaCtrl.LoadPageByAppR _newHolder!=null");
                            } else {
                                try
                                {
                                    RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.LoadPageByAppR.LoadPage _newHolder=null,,",true);
                                    ohaLoadIntf.onStateChanged(mode, false);
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                    AppLog.logError("OhaCtrl.LoadPageByAppR Exception="+e.toString());
                                }
                            }
                            // For controller pages the config URL replaces imagePath, and
                            // curApiVer becomes both the comparison baseline and the session
                            // title.
                            if (holder.bIsoha_controller_on) {
                                String ConfigUrl = strGetConfigURL(holder.bIsoha_controller_on, session, session.groupName);
                                AppLog.logInfo("OhaCtrl.LoadPageByAppR strGetConfigURL, ConfigUrl=" + ConfigUrl+";bIsoha_controller_on="+session.bIsoha_controller_on);
                                session.imagePath = ConfigUrl;
                                lastVersion = curApiVer;
                                session.title = curApiVer;
                            }
                            // Any exception in this block leaves config null, which skips the
                            // comparison and keeps isnewSoftVersion false.
                            config = GetNetVersion(mode, session.groupName, session.imagePath, session.bIsoha_controller_on);
                        } catch (Exception e) {
                            e.printStackTrace();
                            config = null;
                        }
                        // "background" mode skips the foreground comparison entirely, so
                        // netVersion stays null and the update dialog is never shown from here.
                        if (config != null && !config.uiUpdateMode.equals("background")) {
                            netVersion = config.version;
                            if (newHolder == null) {
                                AppLog.logError("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder is null");
                                AppLog.logInfo("OhaCtrl.LoadPageByAppR UiUpdateMode=" + config.uiUpdateMode);
                                // This is true only when the mode is exactly "UserOption";
                                // "direct" and any other value give false, so checkUpdate runs
                                // without a tip.
                                boolean bIsShowTip = !config.uiUpdateMode.equals("direct") && config.uiUpdateMode.equals("UserOption");
                                AppLog.logInfo("OhaCtrl.LoadPageByAppR bIsShowTip=" + bIsShowTip);
                                isnewSoftVersion = checkUpdate(lastVersion, netVersion, bIsShowTip);
                                if (isnewSoftVersion) {
                                    isnewSoftVersion = !config.uiUpdateMode.equals("background");
                                } else {
                                    AppLog.logInfo("OhaCtrl.LoadPageByAppR version is same bIsNeedLoadByNetWork = false");
                                }
                            } else {
                                // When a holder exists and its stored version already equals the
                                // network one, only onDeviceReady may run, gated by
                                // clearUpdateCache. Otherwise the holder's own title is compared
                                // against the network version, and if the holder is newer it is
                                // applied and becomes the new baseline.
                                if (lastVersion.equals(netVersion)) {
                                    if (AppConfig.clearUpdateCache) {
                                        AppLog.logInfo("OhaCtrl.LoadPageByAppR ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + newHolder.imagePath);
                                        ohaLoadIntf.onDeviceReady(session.groupName, session.imagePath, session.audioFile);
                                    }
                                } else {
                                    AppLog.logInfo("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + newHolder.imagePath);
                                    boolean bIsShowTip = config.uiUpdateMode.equals("UserOption");
                                    isnewSoftVersion = checkUpdate(newHolder.title, netVersion, bIsShowTip);
                                    if (isnewSoftVersion) {
                                        AppLog.logInfo("OhaCtrl.LoadPageByAppR Move new cache to cur cache");
                                        UpdatePage(newHolder);
                                        session.title = newHolder.title;
                                        lastVersion = newHolder.title;
                                    }
                                }
                            }
                        }
                    }
                    AppLog.logInfo("OhaCtrl.LoadPageByAppR cp 0");
                    // There are three outcomes. A newer version shows the dialog and waits. No
                    // holder just marks the device ready. Otherwise the created holder is applied.
                    if ( isnewSoftVersion) {
                        AppLog.logInfo("OhaCtrl.LoadPageByAppR cp1");
                        RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;NeedLoadByNetWork", true);
                        if (_dialog_update_page == null) {
                            _dialog_update_page = new UpdateDialog(_h, context, lastVersion, netVersion);
                        }
                        if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByAppR:_dialog_update_page.show(" + lastVersion + "," + netVersion + ")");
                        // onCancel is the only code here that notifies UpdateObject, so it is what
                        // wakes the wait below.
                        _dialog_update_page.showUpdate(new UpdateDialog.UpdateListener() {
                            @Override
                            public void onCancel() {
                                AppLog.logInfo("OhaCtrl.LoadPageByAppR cancel");
                                synchronized (UpdateObject) {
                                    AppLog.logInfo("OhaCtrl.LoadPageByAppR cancel cp1");
                                    UpdateObject.notify();
                                }
                            }
                        }, lastVersion, netVersion);
                        try
                        {
                            // The session is queued with the background loader under the network
                            // version before this thread blocks.
                            session.title=netVersion;
                            ohaLoadPageBg.addPage(netVersion, session);
                            synchronized (UpdateObject) {
                                try {
                                    AppLog.logInfo("OhaCtrl.LoadPageByAppR waiting");
                                    // Blocks this loader thread until the dialog's onCancel calls
                                    // notify; an interrupt is logged and the run continues.
                                    UpdateObject.wait();
                                    AppLog.logInfo("OhaCtrl.LoadPageByAppR done");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    AppLog.logError("OhaCtrl.LoadPageByAppR Exception:" + e.toString());
                                }
                            }
                            // Re-created after the wait. A null result marks the device ready and
                            // posts a load-failure toast; otherwise the new holder is applied
                            // under this page id.
                            PageInfo loadedHolder = ohaLoadIntf.createSession(session.groupName, session.imagePath, session.audioFile);
                            AppLog.logInfo("OhaCtrl.LoadPageByAppR check new holder");
                            if (loadedHolder != null)
                            {
                                loadedHolder.status = _pageId;
                                AppLog.logInfo("OhaCtrl.LoadPageByAppR check _newHolder!=null");
                                UpdatePage(loadedHolder);
                                session.title = loadedHolder.title;
                            }
                            else
                            {
                                AppLog.logInfo("OhaCtrl.LoadPageByAppR check new holder=null");
                                setDeviceReady(mode);
                                _h.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(context, R.string.ControllerLoadFail, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }catch(Exception e)
                        {
                            // On failure the progress popup and dialog are closed. Only
                            // non-controller pages are reported as stopped and marked ready.
                            e.printStackTrace();
                            AppLog.logInfo("OhaCtrl.LoadPageByAppR Exception:"+e.toString());
                            PopupHelper.dismissProgress();
                            if (_dialog_update_page != null) {
                                _dialog_update_page.close();
                            }
                            if(!session.bIsoha_controller_on) {
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;_newHolder==null",true);
                                ohaLoadIntf.onStateChanged(mode, false);
                                setDeviceReady(mode);
                            }
                        }

                        // The progress popup and dialog are closed again here, so this runs after
                        // both the success path and the caught-failure path.
                        AppLog.logInfo("OhaCtrl.LoadPageByAppR: _dialog_update_page.close start");
                        PopupHelper.dismissProgress();
                        if (_dialog_update_page != null) {
                            _dialog_update_page.close();
                        }
                    } else if (newHolder==null) {
                        AppLog.logInfo("OhaCtrl.LoadPageByAppR ohaLoadIntf.GetUpdateHolder is null");
                        RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;_newHolder==null", true);
                        setDeviceReady(mode);
                    } else {
                        AppLog.logInfo("OhaCtrl.LoadPageByAppR cp3");
                        RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByAppR;UpdatePage", true);
                        UpdatePage(newHolder);
                        session.title = newHolder.title;
                    }
                }
                else
                {
                    // Auto-update off: the page is reported through onStateChanged(mode, false)
                    // and then marked ready, with no version work.
                    if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByAppR :cp1");
                    ohaLoadIntf.onStateChanged(mode, false);
                    if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByAppR :setDeviceReady()");
                    setDeviceReady(mode);
                }

                if (OhaOptions.debugLog) Log.i(OhaOptions.logTag, "LoadPageByAppR check point0b");
                // Group name beginning with "&" denotes a Mini APP
                if (session.groupName.startsWith("&")) {
                    String msg = session.audioFile;
                    if (msg.startsWith("api://") && AppConfig.apiUrlEnabled) {
                        if(AppConfig.baseUrl.length()>0)msg = AppConfig.baseUrl;
                        else if(AppConfig.useFallbackUrl)msg = AppConfig.fallbackUrl;
                    }
                    if (!msg.startsWith("api://") && msg.length() != 0) {
                        if (msg.contains("goo.gl") || msg.startsWith("othe://")) {
                            if (session.resolvedUrl != null && session.resolvedUrl.compareTo("null") != 0) msg = session.resolvedUrl;
                            else msg = "";
                        }
                    } else if (OhaOptions.onlineApiPages) {
                        // Online mode picks the home URL when API URLs are enabled, or else a
                        // per-product page chosen by substring of the group. If no group matches,
                        // msg keeps its value.
                        if (AppConfig.apiUrlEnabled) msg = AppConfig.ohaHomeUrl;
                        else if (group.indexOf("brataLia") >= 0) msg = "http://www.vendor.example/bratalia/index.html";
                        else if (group.indexOf("oPower") >= 0) msg = "http://www.vendor.example/opower/index.html";
                        else if (group.indexOf("oUART") >= 0) msg = "http://www.vendor.example/osensor/index.html";
                    } else {
                        String str = "file:///android_asset/ohaApi/" + ((group.indexOf(":") > 0) ? group.split(":")[0] : group).substring(1) + "/";
                        msg = str + msg.substring(6);
                    }
                    if (AppConfig.logEnabled) Log.i("TENS", "LoadBgWebViewFunction LoadPageByAppR: runJavaCmd(" + msg + ")bIsoha_controller_on="+pageList.get(mode).bIsoha_controller_on);
                    // When alwaysCacheMiniApp is set this flag is always false, so only the
                    // controller flag can trigger the download below.
                    boolean bMiniAppUrlCacheSaveFlag = !AppConfig.alwaysCacheMiniApp && OhaSettings.getUrlCacheSaveFlag(session.audioFile);
                    if (AppConfig.logEnabled) Log.i("TENS", "LoadBgWebViewFunction LoadPageByAppR:start _bMiniAppUrlCacheSaveFlag(" + bMiniAppUrlCacheSaveFlag + ")bIsoha_controller_on="+pageList.get(mode).bIsoha_controller_on);
                    if (pageList.get(mode).bIsoha_controller_on || bMiniAppUrlCacheSaveFlag) {
                        // The resolved address is passed with a leading "!" to the download
                        // callback, tagged with this page id.
                        ohaWebInterface.onDownloadDetails(_pageId, "!" + msg, null);
                    }
                    if (AppConfig.logEnabled) Log.i("TENS", "LoadBgWebViewFunction LoadPageByAppR:done _bMiniAppUrlCacheSaveFlag(" + bMiniAppUrlCacheSaveFlag + ")bIsoha_controller_on="+pageList.get(mode).bIsoha_controller_on);
                }
            }catch(Exception e){
                // Failures anywhere above are shown as a long toast posted through the handler;
                // the background task below still starts.
                threadException = e;
                _h.post(new Runnable() {
                    @Override
                    public void run() {
                        threadException.printStackTrace();
                        Toast.makeText(context, "OHA page loading error!!(" + threadException.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
            // With this option the run ends after the foreground pass and no config reload thread
            // is started.
            if (AppConfig.skipBackgroundLoad) return;

            // The background pass runs on its own thread with the same mode and session. Its
            // exceptions are only printed, so a failure there shows no toast.
            new Thread(new OhaBaseTask(mode, session) {
                @Override
                public void run() {
                    try {
                        Object object = _syncObj;
                        synchronized(object)
                        {
                            // Nothing in the background pass runs unless checkNetwork reports
                            // true.
                            if (checkNetwork()) {
                                String v;
                                String pageSource = page.imagePath;
                                String deviceConfig = page.groupName;
                                String s = OhaOptions.stripGroupSuffix ? deviceConfig.split(":")[0] : deviceConfig;
                                // Controller pages get the config URL rebuilt, as in the
                                // foreground pass, and stored back into the page before the config
                                // is loaded.
                                if (page.bIsoha_controller_on) {
                                    pageSource = strGetConfigURL(page.bIsoha_controller_on, page, page.groupName);
                                    AppLog.logInfo("OhaCtrl.LoadPageByAppR strGetConfigURL, ConfigUrl=" + pageSource+";bIsoha_controller_on="+page.bIsoha_controller_on);
                                    page.imagePath = pageSource;
                                }
                                if (AppConfig.logEnabled)Log.i("TENS", "LoadPageByAppR:configUrl="+pageSource );
                                if (AppConfig.logEnabled)
                                    _h.post(new OhaBaseTask(pageSource) {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "LoadPageByAppR:configUrl=" +key, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                OhaConfig.ConfigInfo config = null;
                                // Controller pages read their config from loadApiConfig. Other
                                // pages try loadConfigNew first and fall back to LoadConfigUrl
                                // with the same source.
                                if (page.bIsoha_controller_on) {
                                    AppLog.logWarn("OhaCtrl.LoadPageByAppR: LoadConfigUrl return null(404 error), run LoadConfigUrl(" + page.imagePath + ")");
                                    config = loadApiConfig(page.groupName, true);
                                } else {
                                    config = loadConfigNew(pageSource);
                                    if (config == null) {
                                        AppLog.logWarn("OhaCtrl.LoadPageByAppR: loadConfigNew return null(404 error), run LoadConfigUrl(" + page.imagePath + ")");
                                        config = LoadConfigUrl(pageSource);
                                    }
                                    AppLog.logInfo("LoadPageByAppR:loadConfigNew net version=" + config.version);
                                }
                                // A null config or a null version throws, which ends this pass
                                // through the catch below with nothing applied.
                                if (config == null)
                                    throw new Exception("Config load error!!");
                                v = config.version;
                                final String[] prefix = config.titles;
                                final String[] models = config.modelInfo;
                                if (v == null) {
                                    throw new Exception(String.format("FragmentOhaWebCtrl.rLoadPageByApp error!!Software version cannot be read!"));
                                }
                                // These shared fields are written only after a valid config
                                // version has been read.
                                SoftwareUrl = page.audioFile;
                                currentPageIndex = _pageId;
                                // The config's titles must have at least two entries: the first
                                // becomes the page prefix and the second its suffix.
                                page.prefix = prefix[0];
                                page.suffix = prefix[1];
                                // The version comparison runs only when the page's full group name
                                // equals the config's first model entry; otherwise the pass ends
                                // after setting the prefix and suffix.
                                if (page.groupName.compareTo(models[0]) == 0) {
                                    String lastVersion = pageList.get(_pageId).title;
                                    // Mini-app controller pages compare against curApiVer rather
                                    // than their stored title, unless skipLastVersionCheck is set.
                                    if (!AppConfig.skipLastVersionCheck
                                            && (pageList.get(_pageId).groupName.startsWith("&")&&pageList.get(_pageId).bIsoha_controller_on)) {
                                        if (AppConfig.logEnabled)_h.post(new OhaBaseTask(lastVersion, curApiVer) {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "LoadPageByAppR cp0:_lastVersion=" + key + ";curApiVer=" + value, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        lastVersion = curApiVer;
                                        page.title=curApiVer;
                                    }
                                    if (AppConfig.logEnabled)AppLog.logInfo("LoadPageByAppR:_lastVersion=" + lastVersion + ";net version=" + v);
                                    if (AppConfig.logEnabled)_h.post(new OhaBaseTask(lastVersion, v) {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "LoadPageByAppR:_lastVersion=" + key + ";net version=" + value, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    // A newer network version is queued with the background
                                    // loader. Otherwise the stored page takes the new prefix and
                                    // suffix and the interface's onStart is called.
                                    if (checkUpdate(lastVersion, v, false)){
                                        if (AppConfig.logEnabled)Log.i("TENS", "LoadPageByAppR:ohaLoadPageBg.addPage(" + v + ")" );
                                        ohaLoadPageBg.addPage(v, page);
                                    } else {
                                        AppLog.logInfo("LoadPageByAppR:checkUpdate=false");
                                        pageList.get(_pageId).prefix = page.prefix;
                                        pageList.get(_pageId).suffix = page.suffix;
                                        ohaLoadIntf.onStart();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

} // OhaCtrl
