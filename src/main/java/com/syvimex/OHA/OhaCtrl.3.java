/*
 * Manages the app's pages: each page is a PageInfo kept in pageList, built from a loaded config,
 * stored in SharedPreferences and backed by copied assets and a downloaded icon. Page versions and
 * their locks are handled by verMgr, device commands go through ohaApi, and file downloads through
 * _ohaUrlDownload. Progress is reported back through the ohaLoadIntf callback. AddAsssetPage adds
 * a page, GetNetVersion refreshes an existing page from its API config, and LoadPageByApp loads a
 * page on a background thread. The GetModel, GetTitle and GetVersion getters run a JS command and
 * then read the result from fields that they reset first.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.AppLog;
import app.util.AssetFileUtil;
import app.util.WebLoader;
import device.OhaApi;
import page.PageInfo;
import com.syvimex.OHA.WebCtrl.ConfigLoader;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.util.ArrayList;

public class OhaCtrl {
    private Context context;
    private SharedPreferences pref;
    private OhaCallback ohaLoadIntf;
    /**
     * Device id that RecordDevInfo calls use when logging version checks.
     */
    private int curPlugInDevId;
    /**
     * API version that GetNetVersion uses as the last version when the controller is on, the
     * version is not fixed and the page's model name starts with "&".
     */
    private String curApiVer;
    /**
     * When non-null, this overrides the model name taken from the config for every page
     * AddAsssetPage adds.
     */
    private String HW_ModelName;
    private UiVersionManager verMgr;
    /**
     * Position in this list is the index that callers and callbacks use; it is separate from
     * PageInfo.pageIdx, which comes from getNewPageIdx and names the page's directories.
     */
    private ArrayList<PageInfo> pageList;
    /**
     * Last page-load failure; AddAsssetPage sets it and passes it to onFinished.
     */
    private Exception threadException;

    /**
     * Checks verMgr's lock and version handling for one page, only by logging and throwing. Every
     * failure is caught at the end and printed, so callers get no result.
     */
    private void testUiVersion(final int pageIdx)
    {
        AppLog.logInfo("OhaCtrl.testUiVersion("+pageIdx+") start");
        int iPageId = getPageId(pageIdx);
        final PageInfo pageElem = pageList.get(pageIdx);
        ArrayList uiList = verMgr.getUiInfoList(pageElem);
        AppLog.logInfo("OhaCtrl.testUiVersion cp, before check UI number, _pageId="+iPageId);
        String keyForCur;
        try {
            // A lock still set from before stops the test before it changes any state.
            if(verMgr.isCurrentLocked(pageElem)) {
                throw new Exception("Current UI is Locked");
            }
           // Setting and then clearing the current-version lock, with a check after each step,
           // shows that the flag can be read back both ways. The page ends up unlocked.
           verMgr.setCurrentLock(pageElem, true);
            if(!verMgr.isCurrentLocked(pageElem)){
                throw new Exception("Error!! Current UI is not set as Locked");
            }
            verMgr.setCurrentLock(pageElem, false);
            if(verMgr.isCurrentLocked(pageElem)){
                throw new Exception("Error!! Current UI is set as Locked");
            }

                    // Only versions past the first three are used for removal. For example, with 5
                    // entries, index 3 is locked and 0, 1, 2 and 4 are unlocked. The removal loop
                    // then expects removeUi to refuse index 3 and to accept index 4.
                    int uiNoMax= 3;
                    AppLog.logInfo("testUiVersion cp 1, list.size()="+uiList.size()+", uiNoMax="+uiNoMax);
                    if(uiList.size()>uiNoMax){
                        AppLog.logInfo("testUiVersion cp 1a, UI No.("+uiList.size()+") large then "+uiNoMax);
                        for(int i=0; i<uiList.size(); i++){
                            String key=((OhaState)uiList.get(i)).version;
                            AppLog.logInfo("UI with index:"+i+" is Locked? "+ verMgr.isUiLocked(pageElem, key));
                            if(i==3){
                                AppLog.logInfo("Set UI("+i+") as Lock,  key="+((OhaState)uiList.get(i)).version);
                                verMgr.setUiLock(pageElem, ((OhaState)uiList.get(i)).version, true);
                                if(verMgr.isUiLocked(pageElem,key) == false) {
                                    throw  new Exception("UI with index:"+i+" set lock is fail");
                                }else{
                                    AppLog.logInfo("Set UI("+i+") as Lock,  key="+((OhaState)uiList.get(i)).version+", OK");
                                }
                            }else{
                                AppLog.logInfo("Set UI("+i+") as Unlock,  key="+((OhaState)uiList.get(i)).version);
                                verMgr.setUiLock(pageElem, ((OhaState)uiList.get(i)).version, false);
                                if(verMgr.isUiLocked(pageElem,key)  == true) {
                                    throw  new Exception("UI with index:"+i+" set unlock is fail");
                                }else{
                                    AppLog.logInfo("Set UI("+i+") as Unlock,  key="+((OhaState)uiList.get(i)).version+", OK");
                                }
                            }
                        }

                    AppLog.logInfo("testUiVersion cp 1b");

                        // This loop walks the list fetched before the removals, so its indices and
                        // keys stay fixed while entries are removed from verMgr.
                        for(int i=3; i<uiList.size(); i++){
                            String key=((OhaState)uiList.get(i)).version;
                            boolean iRet;
                            if(i == 3)
                            {
                                if(verMgr.isUiLocked(pageElem,key) == false) {
                                    throw  new Exception("The last UI must be locked!!");
                                }
                                AppLog.logInfo("Remove UI("+i+") with key="+((OhaState)uiList.get(i)).version);
                                // For a locked entry, removeUi must return false; a true result
                                // counts as a failed check.
                                iRet = verMgr.removeUi(pageElem, ((OhaState)uiList.get(i)).version);
                                if(iRet==true)
                                {
                                    throw  new Exception("The last UI("
                                            +i
                                            +"/"+uiList.size()
                                            +") must be locked, but it is removed!! key="
                                            + ((OhaState)uiList.get(i)).version
                                    );
                                }
                            }
                            else {
                                if(verMgr.isUiLocked(pageElem,key) == true) {
                                    throw  new Exception("The UI("+i+"/"+uiList.size()+") must not locked!! key="+((OhaState)uiList.get(i)).version);
                                }
                                AppLog.logInfo("Remove UI("+i+") with key="+((OhaState)uiList.get(i)).version);
                                iRet = verMgr.removeUi(pageElem, ((OhaState) uiList.get(i)).version);
                                if (iRet == false) {
                                    throw new Exception("The UI is not locked, but it can't be removed!!");
                                }
                            }
                            AppLog.logInfo("removeUI("+iPageId+", "+((OhaState)uiList.get(i)).version+") return "+iRet );
                        }
                }

            AppLog.logInfo("testUiVersion cp 2");

            // The list is fetched again after the removals, and entry 0 becomes the target version
            // for the switch test.
            uiList = verMgr.getUiInfoList(pageElem);
            String keyPrevForZero =((OhaState)uiList.get(0)).version;
            OhaState uiInfo= verMgr.getUiInfo(pageElem);
            keyForCur= uiInfo.version;

            AppLog.logInfo("testUiVersion cp 2a, before setUiVersion, KeyCur="+keyForCur+", KeyPre0="+keyPrevForZero);
            // After the switch to entry 0, the current version must be entry 0. Looking up the old
            // current key must also still find that version.
            verMgr.setUiVersion2(pageElem, keyPrevForZero);

            uiInfo= verMgr.getUiInfo(pageElem);
            String keyForCur0 = uiInfo.version;

            String keyForPrevForCur = verMgr.getUiInfoByDate(pageElem, keyForCur).version;


            AppLog.logInfo("testUiVersion cp 2b, after setUiVersion, KeyCur="+ keyForCur0 +", Key for previous CUR="+keyForPrevForCur);

            if(keyForCur0.compareTo(keyPrevForZero)!=0)
            {
                throw  new Exception("Error!!Current updateTime("+keyForCur0 +") is not equal prev0 updateTime("+keyPrevForZero+")");
            }
            if(keyForPrevForCur.compareTo(keyForCur)!=0)
            {
                throw  new Exception("Error!!Prev updateTime("+keyForPrevForCur +") is not equal to prev Cur updateTime("+keyForCur+")");
            }


            AppLog.logInfo("testUiVersion cp 3, before setUiVersion, from current key="+ keyForCur0 +" to previous CUR key="+ keyForCur);
            // Switching back restores the original current version, so the page is left as it was
            // found, apart from the removed entries.
            verMgr.setUiVersion2(pageElem, keyForCur);
            uiInfo= verMgr.getUiInfo(pageElem);
            String keyForCurAfter = uiInfo.version;
            String keyForPrevForCurAfter = verMgr.getUiInfoByDate(pageElem, keyPrevForZero).version;
            AppLog.logInfo("testUiVersion cp 3a, after setUiVersion, KeyCur="+ keyForCurAfter +", Key for previous CUR="+keyForPrevForCurAfter);

            if(keyForCurAfter.compareTo(keyForCur)!=0)
            {
                AppLog.logError("Error!!Current updateTime("+keyForCurAfter +" is not equal to prev Cur updateTime("+keyForCur);
                throw  new Exception("Error!!Current updateTime("+keyForCurAfter +" is not equal to prev Cur updateTime("+keyForCur);
            }
            if(keyForPrevForCurAfter.compareTo(keyPrevForZero)!=0)
            {
                AppLog.logError("Error!!Prev updateTime("+keyForPrevForCurAfter +" is not equal to prev0 updateTime("+keyPrevForZero);
                throw  new Exception("Error!!Prev updateTime("+keyForPrevForCurAfter +" is not equal to prev0 updateTime("+keyPrevForZero);
            }

            AppLog.logInfo("testUiVersion OK");

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a PageInfo from the config at AppConfig.assetConfigUrl; configUrl and _softUrl are
     * only stored on the page. It then appends the page, prepares its device and UI JSON, copies
     * the default HTML assets and fetches the icon. It returns the new list index, or iPageIdx
     * when the page was never added. It returns -1 if the config cannot be loaded.
     */
    public int AddAsssetPage(int iPageIdx, final String modelName, final String configUrl, final String _softUrl, final  boolean mbIsoha_controller_on, String urlfix) {
        int iPage = iPageIdx;
        AppLog.logInfo("AddAsssetPage.run() start:configUrl="+ configUrl);
        AppLog.logInfo("AddAsssetPage.run() start:_softUrl="+ _softUrl);
        try {

            AppLog.logInfo("OhaCtrl.AddAsssetPage: 0 mbIsoha_controller_on("+mbIsoha_controller_on+")");
            // The config always comes from the asset URL, whatever configUrl is passed in.
            final ConfigLoader.ConfigInfo _cHolder = loadConfigNew(AppConfig.assetConfigUrl);
            if (_cHolder == null || _cHolder.titles == null) {
                AppLog.logWarn("OhaCtrl.AddAsssetPage:  2("+configUrl+")");
            }

            if (_cHolder == null) {
                Log.e("TENS", "Config load error!!");
                return -1;
            }
            String _version = _cHolder.version;
            PageInfo _page = new PageInfo();
            _page.configUrl = configUrl;
            _page.softUrl = _softUrl;
            if (_cHolder.titles== null) {
                AppLog.logError("_cHolder.TitleArray=null");
                _page.title = "Title";
                _page.subtitle = "Subtitle";
            }else{
                // The config's titles array is read as title at [0] and subtitle at [1]; modelInfo
                // is read as model at [0] and page name at [1].
                _page.title = _cHolder.titles[0];
                _page.subtitle = _cHolder.titles[1];
            }
            if(HW_ModelName==null) {
                if (_cHolder.modelInfo!= null) {
                    _page.modelName = _cHolder.modelInfo[0];
                } else {
                    _page.modelName = "ModelName";
                }
            }else{
                _page.modelName = HW_ModelName;
            }
            if (_cHolder.modelInfo!= null) {
                _page.pageName = _cHolder.modelInfo[1];
            } else {
                _page.pageName = "PageName";
            }
            _page.ohaControllerOn = mbIsoha_controller_on;
            _page.pageIdx = getNewPageIdx();

            if (AppConfig.debugLog) Log.d("TENS", "OhaCtrl.AddAsssetPage _page.PageIdx = " + _page.pageIdx);
            pageList.add(_page);
            iPage = pageList.size() - 1;

            // A config without a version is stored as "0", so later version comparisons always get
            // a non-null string.
            if (_version == null) _version = "0";
            String _lastVersion = pageList.get(iPage).version;

            AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl cp1 _lastVersion" + _lastVersion + ";_version"+ _version);

            if (_lastVersion != null && _lastVersion.length() == 0) {
                _page.version = _version;

                AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl cp2 _lastVersion" + _version + ";_version"+ _version);
            }

            _page.version = _version;

            try {
                // The mode change, device setup and UI JSON creation must all succeed before the
                // page stays in pageList.
                ohaLoadIntf.onModeChanged(iPage,false);

                setDeviceReady(iPage);
                verMgr.createUiJson(_page, true);
            } catch (Exception ex) {
                // the page could not be set up, so it is taken out of the list again
                pageList.remove(iPage);
                throw ex;
            }

            String strUrlPath = AssetFileUtil.getCachePath(AppConfig.baseUrl);
            AppLog.logInfo("AddAsssetPage strUrlPath=" + strUrlPath);
            File vuePageDir =new File(context.getFilesDir(), "OhaPage_"+(_page.pageIdx)+OhaOptions.curCacheDir+"/"+strUrlPath.replace("http://",""));
            AppLog.logInfo("AddAsssetPage strUrlPath="+vuePageDir.getAbsolutePath());
            AssetFileUtil vueFile = new AssetFileUtil(context);
            // The bundled html/default tree is copied so that the page has local content before
            // any download.
            vueFile.copyAssetDir("html/default", vuePageDir.getAbsolutePath());
            pageList.set(iPage, _page);

            _page.title = _cHolder.titles[0];
            _page.subtitle = _cHolder.titles[1];
            AppLog.logInfo("OhaCtrl.checkConfigR: _page.Title="+_page.title+";Subtitle="+ _page.subtitle);

            AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew start cp0");
            try
            {
                // The icon is downloaded only when no drawable exists yet, and a download failure
                // is only logged, so the page is still added without an icon.
                if(getIconDrawable(_page.pageIdx)==null) {
                    DownloadIconNew(_page.pageIdx, configUrl, false);
                }

            }catch (Exception ex){
                AppLog.logError("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew  cp0 fail");
            }
            ohaLoadIntf.onStart();
            // The page table is saved last, once the page is fully set up.
            SavePageTable();

        }catch (InterruptedException ex) {
            threadException = new Exception("Page load is interrupted!!");
            ex.printStackTrace();
            SoftwareUrl  = _softUrl;
            AppLog.logInfo("ohaLoadIntf.LoadPageResult fail cp1");
            // onFinished is called only when iPage is still negative, that is when the failure
            // came before the page was added and a negative iPageIdx was passed. After the add,
            // failures are reported only through threadException and the log.
            if(iPage<0) {
                ohaLoadIntf.onFinished(SoftwareUrl, false, threadException);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (AppConfig.debugLog)
            {
                Log.e("TENS", "checkConfigR exception(" + ex.getMessage() + ")");
            }
            threadException = new Exception("Page load is failed!!");
            AppLog.logInfo("ohaLoadIntf.LoadPageResult fail cp2");
            if(iPage<0) {
                ohaLoadIntf.onFinished(SoftwareUrl, false, threadException);
            }
        }
        return iPage;

    }
    

    /**
     * Downloads a fixed remote file into the app files directory. Any download failure reaches the
     * caller as an exception.
     */
    void CheckNetWorkWeak() throws Exception{
        String Url="http://www.device-vendor.example/OHA/temp.png";
        String saveDir= context.getFilesDir().getAbsolutePath();
        String fileName  = "temp";
        _ohaUrlDownload.downloadFile(Url, saveDir, fileName , false);
    }

    public void DownLoadFileToDir(String aUrl, String aLocalDir, String aFileName , boolean bCheckSize) throws Exception{
        _ohaUrlDownload.downloadFile(aUrl, aLocalDir,aFileName, bCheckSize);
    }

    public void  DownloadHomeBlockIcon(String strIconUrl)
    {
    }
    
    public void DownloadIconNew(int mPageIdx,final String aConfigUrl, boolean bNewDir) throws Exception {
        String strDirName= aConfigUrl.substring(0 , aConfigUrl.lastIndexOf("/"));

        String strImageDir = OhaOptions.imageDir;
        String strImageDirTemp= strDirName+ strImageDir;

        String _iconUrl = strImageDirTemp +"/icon.png";
        if(AppConfig.debugLog) Log.i("TENS", "DownloadIconNew cp0.0 _iconUrl="+_iconUrl);

        String isPic = ".png";
        _iconUrl =  WebLoader.toDirectoryUrl(aConfigUrl)+ "img/icon"+ isPic;
        if(AppConfig.debugLog) Log.i("TENS", "DownloadIconNew cp0.1 _iconUrl="+_iconUrl);

        // A timestamp parameter makes each remote request URL unique. Asset and local URLs are
        // left as they are.
        if(AppConfig.addUrlTimestamp) {
            if(_iconUrl.indexOf("android_asset")==-1 && _iconUrl.indexOf(AppConfig.localPathMark)==-1
                    && _iconUrl.indexOf(AppConfig.localHostMark)==-1
            ) {
                _iconUrl = _iconUrl + AppConfig.timestampParam + System.currentTimeMillis();
                AppLog.logInfo("OhaCtrl.DownloadIconNew cp2(" + _iconUrl + ")");
            }
        }

        File appDir = context.getFilesDir();
        String _iconRelDir = "";
        if(bNewDir) {
            _iconRelDir += getDirName(mPageIdx) + OhaOptions.newDir + strImageDir;
        }else{
            _iconRelDir += getDirName(mPageIdx) + OhaOptions.curDir + strImageDir;
        }
        File f0= new File(appDir, _iconRelDir);
        // The whole image directory is removed before the download, so no earlier files remain
        // beside the new icon.
        if(f0.exists()){
            removeDir(f0);
        }

        if(AppConfig.debugLog) Log.i("TENS", "DownloadIconNew cp0");
        _ohaUrlDownload.downloadFile(_iconUrl, _iconRelDir, "icon" + isPic,false);
        if(AppConfig.debugLog) Log.i("TENS", "DownloadIconNew cp1");


    }

    private String[] ModelName;

    public int GetHaveBdDeviceSize(){
        int iRet= ohaApi.getHaveBdDeviceSize();
        return iRet;
    }

    /**
     * Ordinary exceptions are printed and give false. The outer catch also turns any Error into
     * false, so this method never throws.
     */
    public boolean GetIsHaveConnectBluetoothDev(){
        try{
            try{
                return ohaApi.isHaveConnectBluetoothDev();
            }catch ( Exception ex){
                ex.printStackTrace();
                return false;
            }
        }catch (Throwable t) {
        }
        return false;
    }

    /**
     * The result is read from the ModelName field after startJsCmd, and the field is cleared first
     * so that an earlier value cannot be returned. A first element equal to "undefined" counts as
     * unreadable.
     */
    public String[] GetModel() throws Exception {
        ModelName=null;
        startJsCmd("OHA_GetModel");
        if(ModelName[0].compareTo("undefined")==0){
            throw new Exception("Error!Model can not be read!!");
        }else{
            return ModelName;
        }
    }

    /**
     * Loads the API config for the part of _modelkey before the first ":" and updates the model
     * and page name of the page at index mode_api_dev. Both branches call loadApiConfig with the
     * same arguments and differ only in their log line. Exceptions are printed, not thrown. A
     * config that loaded but has an empty version is therefore still returned, and null means the
     * load failed.
     */
    public ConfigLoader.ConfigInfo GetNetVersion(int mode_api_dev, String _modelkey,String _url, boolean mbIsoha_controller_on) {
        AppLog.logInfo("OhaCtrl.checkUpdateVersion("+mode_api_dev+","+_modelkey+","+_url+"," +mbIsoha_controller_on+") start");
        ConfigLoader.ConfigInfo _cHolder=null;

        boolean bNetWorkStatus = checkNetwork();
        AppLog.logInfo("OhaCtrl.checkUpdateVersion bNetWorkStatus="+bNetWorkStatus+";bIsoha_controller_on="+mbIsoha_controller_on);

        try {
            if (mbIsoha_controller_on && !(_url.startsWith("http://www.device-vendor.example/OHA/OHA_API") && _url.indexOf("/Test") == -1)) {
                AppLog.logInfo("OhaCtrl.checkNewApiR cp0");
                _cHolder = loadApiConfig(_modelkey.split(":")[0], true, _url, false);
            } else {
                AppLog.logInfo("OhaCtrl.checkNewApiR cp2");
                _cHolder = loadApiConfig(_modelkey.split(":")[0], true, _url, false);
            }
            if (_cHolder == null) {
                throw new Exception("checkUpdateVersion Page cannot be loaded..");
            }
            RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkUpdateVersion Version="+_cHolder.version, true);


            PageInfo _page = pageList.get(mode_api_dev);
            // The page keeps the full key, including anything after ":", while the lookup uses
            // only the first part.
            _page.modelName = _modelkey;
            _page.pageName = _cHolder.modelInfo[1];
            String _version = _cHolder.version;
            String _lastVersion = pageList.get(mode_api_dev).version;
            // This override of _lastVersion only affects the log lines below.
            if(AppConfig.fixedApiVersion==false && pageList.get(mode_api_dev).modelName.startsWith("&")) {
                if(mbIsoha_controller_on) _lastVersion = curApiVer;
            }

            AppLog.logInfo("OhaCtrl.checkNewApiR _lastVersion="+_lastVersion+", current Version:"+_version+";update mode="+_cHolder.uiUpdateMode);
            RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR_lastVersion="+_lastVersion+", NetVersion:"+_version, true);

            if (_version.length() > 0) {
                AppLog.logInfo("OhaCtrl.checkNewApiR _lastVersion!=0 ");
            } else {
                throw new Exception("checkUpdateVersion Page cannot be loaded..");
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return _cHolder;
    }


    /**
     * Returns the stored "OHAPageTable" preference, which is null if it was never saved. If
     * pageList is null it returns a fixed marker string instead.
     */
    public String GetPageTable() {
        String strValue = null;
        if(pageList!=null){
            strValue = pref.getString("OHAPageTable",null);
        }else{
            strValue ="pagelsit null";
        }
        return strValue;
    }


    private String SwTitle;
    private String SwSubtitle;

    /**
     * Both fields start as "undefined", which marks a value the JS command did not fill in. If
     * either the title or the subtitle keeps that value, the method throws.
     */
    public String[] GetTitle() throws Exception{
        SwTitle = "undefined";
        SwSubtitle = "undefined";
        AppLog.logInfo("GetTitle start");
        startJsCmd("OHA_GetTitle");
        String[] strTitle ={SwTitle, SwSubtitle};
        if(strTitle[0].compareTo("undefined")==0 || strTitle[1].compareTo("undefined")==0){
            AppLog.logError("GetTitle _title[0]="+ strTitle[0]+";_title[1]"+ strTitle[1]);
            throw new Exception("Error!!Title/SubTitle can not be read!!");
        }else{
            return strTitle;
        }
    }

    public String GetUrlRoot(String mUrl){
        String _urlRoot= mUrl.substring(0 , mUrl.lastIndexOf("/"));
        return _urlRoot;
    }

    private String SoftwareVersion;

    /**
     * null marks the version as not read; any non-null value left after startJsCmd is returned.
     */
    public String GetVersion() throws Exception {
        SoftwareVersion = null;
        startJsCmd("OHA_GetVersion");
        if(SoftwareVersion ==null){
            throw new Exception("Error!!Version can not be read!!");
        }else{
            return SoftwareVersion;
        }
    }

    private String SoftwareUrl;

    /**
     * Negative ids are ignored. Loading runs on a new thread, so this returns at once, and load
     * failures are not seen by the caller.
     */
    public void LoadPageByApp(int aPageId) {
        if (AppConfig.debugLog) Log.i("TENS", "LoadPageByApp, start..._pageId = " + aPageId);
        int _pageId = aPageId;
        if (_pageId >= 0) {
            try {
                Thread thread = new Thread(new LoadPageRunnable(_pageId));
                thread.start();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    public void LoadPageByZipFile(String aZipFileName) {
        // "/default.html" is used as the entry page inside the zip.
        LoadPageByZipFile(aZipFileName, "/default.html");
    }


    /**
     * Reads a device response and formats each byte as unpadded lowercase hex joined by ":". For
     * example, {0x0A, (byte)0xFF} gives "a:ff", and an empty response gives "". Masking with 0xff
     * stops negative bytes from turning into "ffffffxx".
     */
    public String OHA_CMDR(int aDevId, byte aCmdCode, byte aCmdParam, int aTimeout) throws Exception
    {
        String strRet = "";
        byte[] iRet;
        int i;
        // For command code 4, a parameter of 0 is sent to the device as 5.
        if (aCmdCode == 4 && aCmdParam == 0)
            iRet = ohaApi.readCustCmd(aDevId, aCmdCode, (byte) 5, aTimeout);
        else
            iRet = ohaApi.readCustCmd(aDevId, aCmdCode, aCmdParam, aTimeout);

        for (i = 0; i < iRet.length; i ++)
        {
            if (i != 0)
                strRet += ":";
            strRet += Integer.toHexString((int) iRet[i] & 0x00ff);
        }
        return strRet;
    }

    private OhaApi ohaApi;
    private OhaUrlDownloader _ohaUrlDownload;

    public void OHA_CMDW(int aDevId, byte[] aCmdHex) throws Exception
    {
        ohaApi.writeCommandPlain(aDevId, aCmdHex);
    }

    /**
     * Uses true for the fifth argument of the longer overload.
     */
    public void RecordDevInfo(int aDevId, String aRecType, String aRecInfo, boolean aIsCmd) {
        RecordDevInfo(aDevId, aRecType, aRecInfo, aIsCmd, true);
    }

}
