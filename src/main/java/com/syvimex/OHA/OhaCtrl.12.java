/*
 * Loads and refreshes the page configurations kept in pageList, using two runnables that share a
 * Handler for toasts and the progress popup. LoadPageRunnable2 fetches a configuration through
 * several fallback sources and then either appends a new PageInfo, subject to the page limit, or
 * refreshes an existing one. It also installs the page's cached UI directory, persists the table
 * with SavePageTable and reports through the OhaCallback. CheckNewApiRunnable re-reads an existing
 * page's configuration and, when the version string differs, queues a cloned page on the
 * BackgroundPageLoader instead of changing the live entry. Both runnables share pageList, the
 * callback and the loader, so an entry's list index must stay valid while they run.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;

import common.LogUtil;
import app.util.PopupHelper;
import common.UpdateDialog;
import model.PageInfo;

import java.io.File;
import java.util.ArrayList;

public class OhaCtrl {
    /**
     * Handler used to post toasts and to schedule and cancel the delayed progress popup.
     */
    private Handler _h;
    private Context context;
    /**
     * Ordered page table; a page's position here is the index the callbacks receive, while
     * PageInfo.pageIdx is kept separately and names its cache directories and icon.
     */
    private ArrayList<PageInfo> pageList;
    private BackgroundPageLoader ohaLoadPageBg;
    /**
     * When set, replaces the model name taken from the configuration for newly created pages.
     */
    private String HW_ModelName;
    private int curPlugInDevId;
    /**
     * Closed once a first-time configuration load has finished fetching.
     */
    UpdateDialog _dialog_update_page;
    private OhaCallback ohaLoadIntf;
    private UiVersionManager verMgr;
    /**
     * Assigned only on an interrupted load, yet reported by both failure paths of
     * LoadPageRunnable2.
     */
    private String SoftwareUrl;
    /**
     * Holds the generic error passed to onFinished when a load fails; the underlying exception is
     * only printed.
     */
    private Exception threadException;

    /**
     * Version that CheckNewApiRunnable compares against, instead of the page's stored version, for
     * model names starting with '&'.
     */
    private String curApiVer;

    /**
     * Loads one page's configuration. A negative index means a first-time load with a delayed
     * progress popup, and -1 also creates a new page entry; any other index refreshes the pageList
     * entry at that position.
     */
    private class LoadPageRunnable2 implements Runnable {
        private String[] pageNames;
        private OhaConfig.ConfigInfo loadedConfig = null;
        private int pageIndex;
        private String configUrl;
        private String softwareUrl;
        private String apiConfigUrl;
        /**
         * Set when a new entry is added to pageList; it drives the icon download, the UI setup and
         * the cache directory install.
         */
        private boolean pageCreated = false;
        /**
         * Set when the page limit blocks a new entry; the page then overwrites the last entry
         * instead.
         */
        private boolean pageSkipped = false;
        private boolean ohaControllerOn = false;

        /**
         * Optional background web URL, loaded only for newly created pages and only when
         * non-empty.
         */
        String bgWebUrl = "";

        public LoadPageRunnable2(int index, String apiConfigUrl, String configUrl, String softwareUrl, boolean isoha_controller_on, String bgWebUrl) {
            this.pageIndex = index;
            this.configUrl = configUrl;
            this.softwareUrl = softwareUrl;
            this.ohaControllerOn = isoha_controller_on;
            this.apiConfigUrl = apiConfigUrl;
            this.bgWebUrl = bgWebUrl;
        }
        // Shows the progress popup if the configuration is still loading after the delay.
        private Runnable hideLoadingTask = new Runnable() {
            public void run() {
                PopupHelper.showProgress(context);
            }
        };

        @Override
        public void run() {
            LogUtil.info("checkConfigR.run() start:configUrl=" + configUrl); //$NON-NLS-1$
            // Reset so that running the same instance again does not keep an earlier result.
            pageCreated = false;
            try {
                if (this.pageIndex < 0) {

                    // The popup appears only if loading takes longer than 5000 ms; the callback is
                    // removed below once every source has been tried.
                    _h.postDelayed(hideLoadingTask, 5000);

                    if(this.ohaControllerOn ) {
                        LogUtil.warn("OhaCtrl.checkConfigR: checkConfigR 0 mbIsoha_controller_on(" + this.ohaControllerOn + ")");

                        // The controller configuration is the first source when the controller is
                        // on.
                        loadedConfig = loadConfigNew(configUrl);
                    }

                    if (loadedConfig == null) {
                        LogUtil.warn("OhaCtrl.checkConfigR: checkConfigR 1(" + configUrl + ")");
                        try {
                            // The API configuration is the second source; an exception here is
                            // logged and does not abort the load.
                            loadedConfig = loadApiConfig(apiConfigUrl, true,
                                    configUrl);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogUtil.error("OhaCtrl.checkConfigR: (" + configUrl + ") Exception=" + ex.toString());
                        }
                        finally {
                            // The finally block ensures the plain config URL is still tried when
                            // loadApiConfig threw or returned null.
                            if (loadedConfig == null) {
                                LogUtil.warn("OhaCtrl.checkConfigR: checkConfigR 1.0(" + configUrl + ")");

                                loadedConfig = LoadConfigUrl(configUrl);
                            }
                        }
                    }


                    // A configuration without titles is treated as incomplete and reloaded from
                    // the plain URL, which may turn it into null.
                    if (loadedConfig == null || loadedConfig.titles == null) {
                        LogUtil.warn("OhaCtrl.checkConfigR: checkConfigR 2(" + configUrl + ")");

                        loadedConfig = LoadConfigUrl(configUrl);
                        if(loadedConfig == null) {
                            LogUtil.error("OhaCtrl.checkConfigR: checkConfigR 2 end_cHolder=null ");
                        }
                        else {
                            LogUtil.error("OhaCtrl.checkConfigR: checkConfigR 2 end_cHolder=ok ");
                        }

                    }

                    // Runs even when every source failed, so the popup is cancelled or dismissed
                    // before the error toast below.
                    _h.removeCallbacks(hideLoadingTask);
                    LogUtil.info("OhaCtrl.checkConfigR: _dialog_update_page.close start");
                    if (_dialog_update_page != null) {
                        _dialog_update_page.close();
                    }
                    PopupHelper.dismissProgress();
                }
                else {

                    // For an existing page the same order applies without the popup, but an
                    // exception from loadApiConfig is not caught here and ends the load through
                    // the outer catch.
                    if(this.ohaControllerOn )
                    {
                        loadedConfig = loadConfigNew(configUrl);
                    }

                    if (loadedConfig == null) {
                        LogUtil.warn("OhaCtrl.checkConfigR: LoadConfigUrl return null(404 error), run LoadConfigUrl(" +configUrl + ")");

                        loadedConfig = loadApiConfig(apiConfigUrl, true,configUrl);

                    }

                    if (loadedConfig == null) {
                        loadedConfig = LoadConfigUrl(configUrl);
                    }
                }

                if (AppConfig.debugMode) {
                    _h.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, "After load Config.html", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
                        }
                    });

                }


                String version = null;
                // With no configuration the run ends here: only a toast and a log line are
                // produced, and onFinished is not called.
                if (this.loadedConfig == null) {
                    _h.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.mds_str__config_load_error), Toast.LENGTH_LONG).show();
                        }
                    });
                    Log.e("TENS", "Config load error!!");
                    return;
                } else {
                    this.pageNames = this.loadedConfig.modelInfo;
                    version = this.loadedConfig.version;
                }

                PageInfo _page = null;
                if (this.pageIndex == -1) {
                    _page = new PageInfo();
                    _page.softUrl = this.configUrl;
                    _page.configUrl = this.softwareUrl;
                    // Without titles, placeholder strings are used; when titles exist, at least
                    // two entries are read.
                    if (loadedConfig.titles == null) {
                        LogUtil.error("_cHolder.TitleArray=null");
                        _page.title = "Title";
                        _page.subtitle = "Subtitle";

                    } else {
                        _page.title = loadedConfig.titles[0];
                        _page.subtitle = loadedConfig.titles[1];
                    }
                    if (HW_ModelName == null) {
                        if (loadedConfig.modelInfo != null) {
                            _page.modelName = loadedConfig.modelInfo[0];
                        } else {
                            _page.modelName = "ModelName";
                        }
                    } else {
                        _page.modelName = HW_ModelName;
                    }

                    if (loadedConfig.modelInfo != null) {
                        _page.pageName = loadedConfig.modelInfo[1];
                    } else {
                        _page.pageName = "PageName";
                    }

                    _page.ohaControllerOn = this.ohaControllerOn;

                    // Example: with pageLimitEnabled and maxPageCount 4, a fifth page is added
                    // only in single-page mode or when singlePageSoftwareUrl begins with this
                    // software URL stripped by toNonFileNameUrl.
                    if(!AppConfig.pageLimitEnabled ||
                            pageList.size() < AppConfig.maxPageCount) {
                        pageCreated = true;
                        _page.pageIdx = getNewPageIdx();
                        if (AppConfig.debugMode) {
                            Log.d("TENS", "OhaCtrl.checkConfigR _page.PageIdx = " + _page.pageIdx);

                        }

                        pageList.add(_page);
                    }
                    else {
                        String nonFileNamePath = OhaSettings.toNonFileNameUrl(this.softwareUrl);

                        if( OhaSettings.singlePageApp.equals("ON") ||
                                OhaSettings.singlePageSoftwareUrl.indexOf(nonFileNamePath) == 0) {
                            pageCreated = true;
                            _page.pageIdx = getNewPageIdx();
                            if (AppConfig.debugMode) {
                                Log.d("TENS", "OhaCtrl.checkConfigR cp0 _page.PageIdx = " + _page.pageIdx);

                            }

                            pageList.add(_page);
                        }
                        else{
                            // A skipped page takes the next list position as its pageIdx but is
                            // not added to the list.
                            _page.pageIdx = pageList.size();
                            pageSkipped = true;
                        }
                    }

                    // From here pageIndex is the list position of the page just added, or of the
                    // last existing entry when skipped; later steps and both catch blocks see this
                    // value instead of -1.
                    pageIndex = pageList.size() - 1;
                } else {
                    _page = pageList.get(pageIndex);
                }

                // A missing version aborts through the generic catch, after a new page may already
                // have been added to pageList.
                if (version == null) {
                    if (AppConfig.debugMode) {
                        Log.e("TENS", "OhaCtrl.rLoadPageByUrl error!!Software version cannot be read");
                    }
                    throw new Exception("Software version cannot be read!!Please connect with device vendor.");
                }

                String _lastVersion;
                // For a new page this reads the entry just added; for a skipped page it reads the
                // last existing entry.
                _lastVersion = pageList.get(pageIndex).version;

                LogUtil.info("OhaCtrl.checkConfigR: LoadConfigUrl cp1 _lastVersion" + _lastVersion + ";_version" + version);

                // An empty stored version adopts the configuration's version, so checkUpdate then
                // compares equal strings; a null stored version is left unchanged.
                if(_lastVersion != null && _lastVersion.length() == 0) {
                        _page.version = version;
                        LogUtil.info("OhaCtrl.checkConfigR: LoadConfigUrl cp2 _lastVersion" + version + ";_version" + version);
                        _lastVersion = version;

                }



                // In the limit case the last entry is overwritten with this page, and
                // onStateChanged reports that index with false.
                if(pageSkipped && AppConfig.pageLimitEnabled) {
                    _page.version = version;
                    pageList.set(pageIndex, _page);
                    ohaLoadIntf.onStateChanged(pageIndex,false);
                }
                else if (pageCreated || checkUpdate(_lastVersion, version, false)) {
                    if(pageCreated){
                        _page.version = version;
                    }
                    else {
                        PageInfo _page1 = _page.clone();
                        if (loadedConfig != null) {
                            _page1.title = loadedConfig.titles[0];
                            _page1.subtitle = loadedConfig.titles[1];


                            if (AppConfig.debugMode) {
                                Log.i("TENS", "LoadPageByUrlRunnable:ohaLoadPageBg.addPage(" + version + ")");
                            }
                            ohaLoadPageBg.addPage(version, _page1);

                        }
                    }

                } else if(loadedConfig != null){
                    // new available Version same as old Version: only need to update the Title and Subtitle
                    _page.title = loadedConfig.titles[0];
                    _page.subtitle = loadedConfig.titles[1];

                    LogUtil.info("OhaCtrl.checkConfigR: _page.Title=" + _page.title + ";Subtitle=" + _page.subtitle);

                    try {
                        LogUtil.info("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew start cp0");
                        // The icon is downloaded only when none is cached for this pageIdx; a
                        // failure is logged and does not prevent onStart.
                        if (getIconDrawable(_page.pageIdx) == null) {
                            DownloadIconNew(_page.pageIdx, this.configUrl, false);
                        }

                    } catch (Exception e) {
                        LogUtil.error("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew  cp0 fail");
                    }
                    ohaLoadIntf.onStart();
                }

                if (pageCreated){
                    // The setup order is icon, mode change, device ready, then UI json. Any
                    // exception other than a failed icon download removes the new entry from
                    // pageList and ends the load through the outer catch.
                    try {
                        try {
                            DownloadIconNew(_page.pageIdx, this.configUrl, false);
                        } catch (Exception e) {
                            LogUtil.error("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew fail");
                        }

                        ohaLoadIntf.onModeChanged(pageIndex, false);

                        setDeviceReady(pageIndex);

                        verMgr.createUiJson(_page, Boolean.TRUE);
                    }
                    catch(Exception ex1) {
                        // do not keep the page in pageList.
                        pageList.remove(pageIndex);
                        throw ex1;
                    }

                    // Cache directories are OhaPage_ plus pageIdx plus a suffix; for example,
                    // pageIdx 3 gives OhaPage_3 followed by the new-cache or current-cache suffix.
                    File curOhADir = new File(context.getFilesDir(), "OhaPage_" + _page.pageIdx + OhaOptions.newCacheDir);
                    File pageDir = new File(context.getFilesDir(), "OhaPage_" + _page.pageIdx + OhaOptions.curCacheDir);
                    // A freshly downloaded UI replaces the current one: the current directory is
                    // created when missing or passed to removeDir when present, then the new
                    // directory is renamed onto it. Nothing moves when no new directory exists.
                    if (curOhADir.exists()) {
                        if (!pageDir.exists()) {
                            LogUtil.info("OhaCtrl.checkConfigR _isNewPage=true, current page does not exist:" + pageDir.getAbsolutePath());


                            pageDir.mkdirs();
                        } else {
                            LogUtil.info("OhaCtrl.checkConfigR _isNewPage=true, current page exists:" + pageDir.getAbsolutePath());


                            removeDir(pageDir);//Remove old  Ui[_pageIdx]
                        }

                        curOhADir.renameTo(pageDir);
                    }

                    // Stores the finished page back at its list position.
                    pageList.set(pageIndex, _page);
                }



                // The table is saved for both new and refreshed pages before success is reported.
                SavePageTable();

                if(AppConfig.debugMode){
                    Log.i("TENS","checkConfigR :setDeviceReady()");
                }

                ohaLoadIntf.onFinished(softwareUrl, true,null);

                // The background web view starts only after success is reported, and only for a
                // new page.
                if (pageCreated && bgWebUrl.length() > 0) {
                    LoadBgWebViewFunction(pageIndex, apiConfigUrl, "", bgWebUrl, true);
                }

            } catch (InterruptedException e) {
                threadException = new Exception("Page load is interrupted!!");
                e.printStackTrace();
                SoftwareUrl = this.softwareUrl;

                LogUtil.info("ohaLoadIntf.LoadPageResult fail cp1");


                // onFinished is called only while pageIndex is still negative, that is, when the
                // failure came before the page took a list position; refreshes fail with logging
                // only.
                if(this.pageIndex < 0) {
                    ohaLoadIntf.onFinished(SoftwareUrl, false, threadException);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if(AppConfig.debugMode){
                    Log.e("TENS","checkConfigR exception(" + e.getMessage() +")");
                }

                // SoftwareUrl keeps whatever value earlier code left, because only the interrupted
                // path assigns it.
                threadException = new Exception("Page load is failed!!");

                LogUtil.info("ohaLoadIntf.LoadPageResult fail cp2");


                if(this.pageIndex < 0) {
                    ohaLoadIntf.onFinished(SoftwareUrl, false, threadException);
                }
            }
        }
    }

    /**
     * Rechecks an existing page's configuration. It needs pageIndex to be a valid list position,
     * and on any failure it only prints the stack trace.
     */
    private class CheckNewApiRunnable implements Runnable {
        private int pageIndex;
        private String configUrl;
        private String apiUrl;
        private String netVersion;
        private boolean forceReload;
        boolean useApiConfig;

        public CheckNewApiRunnable(int pageIndex, String configUrl,
                                   String apiUrl, String net_version,
                                   boolean forceReload, boolean useApiConfig) {
            this.pageIndex = pageIndex;
            this.configUrl = configUrl;
            this.apiUrl = apiUrl;
            this.netVersion = net_version;
            this.forceReload = forceReload;
            this.useApiConfig = useApiConfig;
        }

        @Override
        public void run() {
            String apiConfigUrl = configUrl.split(":")[0];

            LogUtil.info("OhaCtrl.checkNewApiR(" + this.pageIndex +
                    "," + this.configUrl + "," + this.apiUrl + "," + this.netVersion + "," + this.forceReload + "," + this.useApiConfig + ") start");

            LogUtil.info("OhaCtrl.checkNewApiR bNetWorkStatus=" + checkNetwork());

            try {
                OhaConfig.ConfigInfo _cHolder = null;
                // The three-argument loadApiConfig, which also passes apiUrl, is used when API
                // config is requested and apiUrl is outside the fixed prefix or contains /Test;
                // otherwise the two-argument form is used.
                if(useApiConfig && (!apiUrl.startsWith("http://www.vendor.example/OHA/OHA_API") || apiUrl.indexOf("/Test") != -1)){
                    LogUtil.info("OhaCtrl.checkNewApiR cp0");

                    if(AppConfig.debugMode) {
                        _h.post(new OhaBaseTask(apiUrl,curApiVer){
                            @Override
                            public void run() {
                                Toast.makeText(context,"checkNewApiR cp0:configUrl=" + first +
                                        ";curApiVer=" + second,  Toast.LENGTH_LONG).show();

                            }
                        });
                    }

                    // With useConfigUrlPrefix, only the text before the first colon is passed, so
                    // "abc:1" gives "abc"; a value without a colon passes unchanged.
                    if(OhaOptions.useConfigUrlPrefix) {
                        _cHolder = loadApiConfig(configUrl.split(":")[0], true, apiUrl);
                    }
                    else{
                        _cHolder = loadApiConfig(configUrl, true, apiUrl);
                    }
                }
                else{
                    LogUtil.info("OhaCtrl.checkNewApiR cp1");

                    if(AppConfig.debugMode) {
                        _h.post(new OhaBaseTask(apiUrl,curApiVer){
                            @Override
                            public void run() {
                                Toast.makeText(context,"checkNewApiR cp:configUrl=" + first +
                                        ";curApiVer=" + second,  Toast.LENGTH_LONG).show();

                            }
                        });
                    }

                    if(OhaOptions.useConfigUrlPrefix) {
                        _cHolder = loadApiConfig(configUrl.split(":")[0], true);
                    }
                    else{
                        _cHolder = loadApiConfig(configUrl, true);
                    }
                }

                if (_cHolder != null) {
                    RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR._cHolder.Version=" + _cHolder.version, true);

                    PageInfo _page = pageList.get(this.pageIndex);

                    // The model name is overwritten with configUrl, so the '&' check below
                    // effectively tests configUrl.
                    _page.modelName = this.configUrl;
                    _page.pageName = _cHolder.modelInfo[1];
                    String net_version = _cHolder.version;

                    String _lastVersion = _page.version;
                    if(AppConfig.debugMode) {
                        _h.post(new OhaBaseTask(_lastVersion, net_version) {
                            @Override
                            public void run() {
                                Toast.makeText(context, "checkNewApiR cp3:_lastVersion=" + first +
                                        ";net_version=" + second, Toast.LENGTH_LONG).show();

                            }
                        });
                    }

                    // For '&' model names loaded through the API config, unless keepPageVersion is
                    // set, the comparison uses curApiVer instead of the stored page version.
                    if(!AppConfig.keepPageVersion &&
                            pageList.get(this.pageIndex).modelName.startsWith("&") && useApiConfig) {
                        LogUtil.info("OhaCtrl.checkNewApiR _lastVersion=curApiVer=" + curApiVer);

                        if (AppConfig.debugMode) {
                            _h.post(new OhaBaseTask(_lastVersion, curApiVer) {

                                @Override
                                public void run() {
                                    Toast.makeText(context, "checkNewApiR cp3:_lastVersion=" + first +
                                            ";curApiVer=" + second, Toast.LENGTH_LONG).show();

                                }
                            });
                        }
                        _lastVersion = curApiVer;
                    }

                    LogUtil.info("OhaCtrl.checkNewApiR _lastVersion=" + _lastVersion + ";_page.Version=" + _page.version + ", new Version:" + net_version);

                    RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR_lastVersion=" + _lastVersion  + ", current Version:" + net_version, true);

                    // compareTo is used only for equality, so any difference, including an older
                    // network version, queues a clone with the new URL, titles and version for the
                    // background loader; equal versions only refresh the titles in place.
                    if (_lastVersion.compareTo(net_version) != 0) {
                        LogUtil.info("OhaCtrl.checkNewApiR _lastVersion!=0 ");

                        PageInfo _page1 = _page.clone();
                        _page1.softUrl = apiUrl;
                        _page1.title = _cHolder.titles[0];
                        _page1.subtitle = _cHolder.titles[1];
                        _page1.version = net_version;
                        ohaLoadPageBg.addPage(net_version,_page1);
                    } else {
                        _page.title = _cHolder.titles[0];
                        _page.subtitle = _cHolder.titles[1];
                    }

                    LogUtil.info("checkNewApiR,SavePageTable");
                    SavePageTable();


                    // Success is reported with apiUrl; a null configuration throws below and is
                    // only printed, so onFinished is never called on failure.
                    ohaLoadIntf.onFinished(apiUrl, true, null);
                } else {
                    throw new Exception("Page cannot be loaded..");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
