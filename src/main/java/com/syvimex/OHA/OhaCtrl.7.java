package com.syvimex.OHA;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import app.config.AppPrefs;
import app.bluetooth.control.ListCallback;
import control.OhaApi;
import app.bratalia.core.CommandCallback;
import core.PageInfo;
import app.bratalia.core.ParamStore;
import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.DownloadCallback;
import com.syvimex.home.AppConfig;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;
import util.Logger;
import app.util.PopupHelper;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class OhaCtrl {

    public static int OhaApiVersion=1; //目前的OHA_API只支持到版本1

    private Context context;
    private Handler _h;
    private WebView configWebView;
    private String SwTitle = null;
    private String SwSubtitle = null;
    private ListCallback ohaAppIntf1= null;
    private BackgroundPageLoader ohaLoadPageBg=null;
    private OhaLoadIntf ohaLoadIntf=null;
    private OhaUrlDownloader _ohaUrlDownload = null;
    private DownloadCallback ohaWebInterface = null;
    private CommandCallback ohaPlugListener = null;
    private String[] ModelName = null;
    private String ConfigUrl=null;
    private String SoftwareVersion=null;
    private OhaApi ohaApi = null;
    private String scriptJSString="";
    private ArrayList <PageInfo> pageList=null;
    private PageVersionManager verMgr = null;

    private Semaphore jsFuncSemaphore = null;

    public void onDestroy(){
        ohaApi.getDevCount();
        ohaApi.onDestroyFull();
        if(ohaLoadPageBg!=null){
            ohaLoadPageBg.stop();
        }
        stop();
    }

    public void onPause(){
        ohaApi.pauseApp();
    }

    public void onResume(){
        ohaApi.resumeApp();
    }

    public void removePage(int pageId) {
        for (int i=0; i<pageList.size(); i++ ) {
            if (pageList.get(i).pageId == pageId) {
                removeDir(new File(context.getFilesDir(), "OhaPage_" + pageId));
                pageList.remove(i);
                SavePageTable();
                ohaApi.clearDevice(pageId);
                return;
            }
        }
    }

    public boolean runCfgUrlCmd(String command) throws Exception
    {
        // oha://command_param1_param2_...
        String strCommand = null;
        if( AppConfig.logEnabled )
            Log.i("TENS", "runCfgUrlCmd(" + command + ")");

        // protect escaped "@_" and "@@" before splitting on "_"
        strCommand = command.substring(6).replaceAll("@_", String.valueOf((char)3)).replaceAll("@@", String.valueOf((char)4));

        String[] strTokens = strCommand.split("_");
        for(int i = 0; i < strTokens.length; i++){
            strTokens[i] = strTokens[i].replaceAll(String.valueOf((char)3), "_");
            strTokens[i] = strTokens[i].replaceAll(String.valueOf((char)4), "@");
        }
        int nCmdCnt=strTokens.length;

        if( strCommand.startsWith("version" )==true) // oha://version_<swVersion>_<apiVersion>, apiVersion defaults to 0
        {
            SoftwareVersion=null;
            try {
                SoftwareVersion=strTokens[1];

                if(nCmdCnt > 2)
                {
                    OhaApiVersion=Integer.parseInt(strTokens[2]);
                    if(OhaApiVersion > 1)
                        OhaApiVersion=1;
                }
                else
                    OhaApiVersion=0;
            }
            catch (NumberFormatException nre)
            {
                throw new Exception("OHA API error! illegal parameter is found(" + command + ")");
            }
            jsFuncSemaphore.release();
        }
        else if( strCommand.startsWith("title") ==true)
        {
            SwTitle ="";
            SwSubtitle="";
            checkUrlParamSize(command, nCmdCnt, 3);
            if( AppConfig.logEnabled )
                Log.i("TENS", "GetTitle Cmd:after checkUrlParamSize");
            SwTitle = URLDecoder.decode(strTokens[1], "UTF-8");
            SwSubtitle = URLDecoder.decode(strTokens[2], "UTF-8");
            jsFuncSemaphore.release();

        }
        else if( strCommand.startsWith("model")==true)
        {
            ModelName=new String[2];
            checkUrlParamSize(command, nCmdCnt, 3);
            ModelName[0] = URLDecoder.decode(strTokens[1], "UTF-8");
            ModelName[1] = URLDecoder.decode(strTokens[2], "UTF-8");
            jsFuncSemaphore.release();
        }
        return true;
    };

    @JavascriptInterface
    public void runJavaCmd(String cmdName, String[] params) {
        String paramString = "";

        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                //First,we judge null value
                paramString += "\"\"";
            } else {
                char paramType = params[i].charAt(0);

                switch (paramType) {
                    case 'D':   //Number
                        paramString += params[i].substring(1);
                        break;
                    case 'S':   //String
                        paramString += "\"" + escapeJsString(params[i].substring(1)) + "\"";
                        break;
                    case 'N':
                    case 'I':
                    case 'B':
                    default:
                        Log.e("TENS", String.format("OhaCtrl.runJavaCmd fail, Cmd name:%s, Parameter %d is not correct!!%s", cmdName, i, params[i]));
                        break;
                }
            }

            if (i < (params.length - 1))
                paramString += ", ";
        }

        String.format("javascript: " + cmdName + "(" + paramString + ");");
        scriptJSString = String.format(cmdName + "(" + paramString + ")");

        _h.post(new Runnable(){

            @Override
            public void run() {
                Logger.logInfo("runJavaCmd start :" + scriptJSString);
                Logger.logInfo("OHA_GetTitleJavascript start" );
                configWebView.evaluateJavascript(scriptJSString, new ValueCallback() {

                    void logResult(String result)
                    {
                        Logger.logInfo("OHA_GetTitleJavascript = " + result );
                    }


                    @Override
                    public void onReceiveValue(Object o) {

                        logResult((String)o);
                    }
                });
                Logger.logInfo("runJavaCmd end :" + scriptJSString);
            }
        });
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public void setOhaWebViewInterface(DownloadCallback os)
    {
        ohaWebInterface = os;
    }

    public void setOhaPlugListener(CommandCallback obj)
    {
        ohaPlugListener = obj;
    }

    public void setOhaAppIntf(ListCallback app1)
    {
        ohaAppIntf1 = app1;
    }

    public void setOhaLoadIntf(OhaLoadIntf app1)
    {
        ohaLoadIntf = app1;
    }

    public void setBurnData(int pageId, String _strAudioFormat,  String _strBurnData, String _strSubtitle, boolean _bIsoha_controller_on)
    {
        String strOldFormat = "";
        String strOldAudioFormat = "";

        PageInfo ph = getPageHolder(pageId);
        if (ph == null) {
            return;
        }
        strOldAudioFormat = ph.audioFormat;
        strOldFormat = ph.format;
        ph.audioFormat = _strAudioFormat;
        ph.burnData = _strBurnData;
        ph.subtitle = _strSubtitle;
        Logger.logInfo("OhaCtrl.setBurnData _bIsoha_controller_on="+_bIsoha_controller_on);
        if(_bIsoha_controller_on==false) {
            if (OhaSettings.isKnownFormat(_strAudioFormat) == true)
                ph.controllerOn = _bIsoha_controller_on;
            else
                ph.controllerOn = true;
        }
        else {
            ph.controllerOn = true;
        }
        ph.boundDevice = "";

        SavePageTable();
        ohaApi.updateDevUrl(strOldFormat , strOldAudioFormat, _strAudioFormat);
    }

    public void runPolling(boolean flag)
    {
        if(AppConfig.pollingEnabled)
        {
            Logger.logInfo("OhaCtrl runPolling");
            ohaApi.pollingCheck(flag);
        }
    }

    public void startBtScan( boolean flag)
    {
        ohaApi.setPollingFlag(flag);
    }

    public String runUrlCmd(int dwRefTag, int ohaUrlCmdTrigType, String strUrl) throws Exception {
        String strRet = null;
        boolean flag;

        PageInfo ph;
        String strDeviceDomain;
        PageVersionItem item = null;
        int pageIdx = -1;
        Pattern.compile("oha://setUiVer");

        try {
            Logger.logInfo("OhaCtrl.runUrlCmd(" + dwRefTag + ", " + ohaUrlCmdTrigType + ", " + strUrl + ")");
            ph = getPageHolder(ohaUrlCmdTrigType);
            if(strUrl.compareTo("oha://getUiList")==0) {
                Logger.logInfo("Get oha://getUiList command");
                strRet = verMgr.getUiListString(ph);
            }
            else if(strUrl.startsWith("oha://setCurVer")) {
                strUrl.substring(15);
                item = verMgr.getUiInfo(getPageHolder(ohaUrlCmdTrigType));
                strRet = "" + item.version + ":" + item.status + ":" + (item.enabled ? "Y": "N");
            }
            else if(strUrl.startsWith("oha://setUiVer")) {
                strDeviceDomain = strUrl.substring(14);
                verMgr.setUiVersion(ph, strDeviceDomain);
                strRet = "OK";
            }
            else if(strUrl.startsWith("oha://delUiVer_")) {
                strDeviceDomain = strUrl.substring(15);
                flag = verMgr.removeUi(ph, strDeviceDomain);
                strRet = String.valueOf(flag);
            }
            else if(strUrl.startsWith("oha://setUiLock_")) {
                String[] resp = strUrl.substring(16).split(":");
                if (resp[0].compareTo("current") == 0) {
                    verMgr.setCurrentLock(ph, Boolean.parseBoolean(resp[1]));
                }
                else {
                    verMgr.setUiLock(ph, resp[0], Boolean.parseBoolean(resp[1]));
                }
                strRet = "OK";
            }
            else {
                // find out pageIdx
                pageIdx = getPageIdxByPageId(ohaUrlCmdTrigType);

                if(dwRefTag==-1) {
                    Logger.logInfo("OhaCtrl.runUrlCmd cp0 _devId="+dwRefTag+";_pageIdx="+pageIdx);
                    if(pageIdx < 0) {
                        Logger.logInfo("OhaCtrl.runUrlCmd cp0.1");
                        strRet = ohaApi.runUrlCmd(dwRefTag , pageIdx, strUrl);
                    }
                    else {
                        Logger.logInfo("OhaCtrl.runUrlCmd cp0.2");
                        PageInfo pi = pageList.get(pageIdx);
                        strRet = ohaApi.runUrlCmdForDevice(pi, strUrl, dwRefTag);
                    }
                }
                else
                {
                    strRet = ohaApi.runUrlCmd(dwRefTag , pageIdx, strUrl);
                }
            }
            return strRet;

        }
        catch (Exception ex)
        {
            if( AppConfig.logEnabled )
                Log.e("TENS", "OhaCtrl.runUrlCmd Error!!(" + strUrl + "), msg:" + ex.toString());

            ex.printStackTrace();
            throw ex;
        }
    }

    public void setSubtitle(int devId, String _title) {

        PageInfo ph = getPageHolder(devId);
        if (ph == null) {
            return;
        }
        Logger.logInfo("OhaCtrl.setSubtitle ="+_title);
        ph.subtitle = _title;
        AppPrefs.saveSubtitle(ph.format,devId, _title);
    }

    public void setTitle(int devId, String _title) {
        PageInfo ph = getPageHolder(devId);
        if (ph == null) {
            return;
        }
        Logger.logInfo("OhaCtrl.setTitle ="+_title);
        ph.title = _title;
        AppPrefs.saveTitle(ph.format,devId, _title);
    }

    public void setDeviceLock(String devIdStr, boolean flag) {
        int j;
        try
        {
            j = 0;
            while (j < ohaApi.getDevList().size())    {
                ParamStore info = (ParamStore) ohaApi.getDevList().get(j);
                if (info.name.compareTo(devIdStr) == 0) {
                    info.locked = flag;
                }
                j++;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setDeviceReady(int cmdId) throws Exception
    {
        String[] arrayOfString;
        String str1;
        String str2;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("Error in OhaCtrl.setDeviceReady, can't be run at main thread");
        }

        if(AppConfig.deviceReadyDisabled)
            return;

        for (int index = 0; index < this.ohaApi.getDevList().size() && this.ohaApi.getDevList().size() > index; index++) {
            ParamStore dev = (ParamStore)this.ohaApi.getDevList().get(index);
            isDeviceExist(dev.name, dev.domain, dev.serial);

            arrayOfString = new String[7];
            arrayOfString[0] = ("D" + dev.devId);
            arrayOfString[1] = ("S" + dev.name);
            str1 = OhaSettings.getDomainUrl(dev.domain);
            Logger.logInfo("OHA_DevReady Url=" + str1);
            arrayOfString[2] = ("S" + str1);
            arrayOfString[3] = ("S" + dev.description);
            arrayOfString[4] = ("S" + dev.version);
            if (AppConfig.forceApiV2) {
                arrayOfString[4] = "S2.0";
            }

            str2 = "SUSB";
            if (dev.connType == 1) {
                str2 = "SBT";
            }

            arrayOfString[5] = str2;
            arrayOfString[6] = ("S" + getStatus(dev.devId));

            try {
                if (AppConfig.logEnabled != false) {
                    Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + dev.devId + ") cp1");
                }
                int sleepMilliSecond = 200;
                try {
                    Thread.sleep(sleepMilliSecond);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
                this.ohaWebInterface.onFilesReady("OHA_DevReady", arrayOfString);
                if (AppConfig.logEnabled != false) {
                    Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + dev.devId + ") cp2");
                }
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }

    String strGetConfigURL(boolean bIsoha_controller_on, PageInfo phSpecified, String strCmd)
    {
        String strConfigURL = phSpecified.configUrl;
        String[] strParm = strCmd.split(":");
        String strMatchName = strParm[0];
        Logger.logInfo("strGetConfigURL bIsoha_controller_on="+bIsoha_controller_on);

        if((bIsoha_controller_on)
                &&(!strConfigURL.startsWith("http://www.vendor.example/OHA/OHA_API")
                ||(!strConfigURL.startsWith("file:///android_asset/ohaApi")))
                )
        {
            Logger.logInfo("strGetConfigURL cp1 strConfigURL=" + strConfigURL);
            // strip "/Test" from the config URL unless in test mode
            if(OhaSettings.isTestMode==false)
                strConfigURL = strConfigURL.replace("/Test", "");
            Logger.logInfo("strGetConfigURL cp1.0 strConfigURL=" + strConfigURL);
        }
        else
        {
            Logger.logInfo("strGetConfigURL cp2");
            if(OhaOptions.IsVer3Config)
            {
                Logger.logInfo("strGetConfigURL cp3");
                if(strCmd.startsWith("&"))
                {
                    Logger.logInfo("strGetConfigURL cp4");
                    if(globalCacheExists())
                    {
                        Logger.logInfo("strGetConfigURL cp5 OhaOptions.IsUrlTestMode="+OhaOptions.IsUrlTestMode);
                        phSpecified.configUrl = "http://www.vendor.example/OHA/OHA_API" + File.separator + strMatchName.substring(1) + File.separator + "Config.html";
                        if(OhaOptions.IsUrlTestMode)
                            phSpecified.configUrl = "http://www.vendor.example/OHA/OHA_API/Test/" + strMatchName.substring(1) + File.separator + "Config.html";


                        Logger.logInfo("strGetConfigURL cp6 _OhaPageHolder.ConfigUrl="+phSpecified.configUrl);

                    }
                    else
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = "file:///android_asset/ohaApi"+File.separator + strMatchName.substring(1) + File.separator + "Config.html";
                    }

                    //check file exist in Assets
                    String strCheckpath=phSpecified.configUrl.replace("file:///android_asset/", "");
                    Logger.logInfo("strCheckpath="+strCheckpath);
                    if(ConfigUrl.startsWith("file:///android_asset/") && PopupHelper.assetExists(context, strCheckpath) == false)
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "http://www.vendor.example/OHA/OHA_API/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                        {
                            strConfigURL = "http://www.vendor.example/OHA/OHA_API" + File.separator + strMatchName.substring(1) + File.separator + "Config.html";
                            if(OhaOptions.IsUrlTestMode)
                                phSpecified.configUrl = "http://www.vendor.example/OHA/OHA_API/Test/" + strMatchName.substring(1) + File.separator + "Config.html";
                        }
                    }
                }
                else
                {
                    if(globalCacheExists())
                        strConfigURL = "http://www.vendor.example/OHA/OHA_API" + File.separator + strMatchName.substring(1) + File.separator + "Config.html";
                    else
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = "file:///android_asset/ohaApi"+File.separator + strMatchName + File.separator + "Config.html";
                    }

                    //check file exist in Assets
                    String strCheckpath=strConfigURL.replace("file:///android_asset/", "");

                    if(PopupHelper.assetExists(context, strCheckpath) == false)
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "http://www.vendor.example/OHA/OHA_API/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = "http://www.vendor.example/OHA/OHA_API" + File.separator + strMatchName + File.separator + "Config.html";
                    }
                }

            }
            else
            {
                if(strCmd.startsWith("&"))
                {
                    if(globalCacheExists())
                        strConfigURL = "http://www.vendor.example/OHA/OHA_API" + File.separator + strCmd.substring(1) + File.separator + "Config.html";
                    else
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = "file:///android_asset/ohaApi"+File.separator + strCmd.substring(1) + File.separator + "Config.html";
                    }

                    //check file exist in Assets
                    String strCheckpath=strConfigURL.replace("file:///android_asset/", "");

                    if(PopupHelper.assetExists(context, strCheckpath) == false)
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = "file:///android_asset/ohaApi"+File.separator + strCmd.substring(1) + File.separator + "Config.html";
                    }
                }
                else
                {
                    if(globalCacheExists())
                        strConfigURL = "http://www.vendor.example/OHA/OHA_API" + File.separator + strCmd.substring(1) + File.separator + "Config.html";
                    else
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = "file:///android_asset/ohaApi"+File.separator + strCmd.substring(1) + File.separator + "Config.html";
                    }

                    //check file exist in Assets
                    String strCheckpath=strConfigURL.replace("file:///android_asset/", "");

                    if(PopupHelper.assetExists(context, strCheckpath) == false)
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = "file:///android_asset/ohaApi"+File.separator + strCmd + File.separator + "Config.html";
                    }
                }
            }
        }
        return strConfigURL;
    }

    private void DownloadHomeBlockIcon(String strUrl, String strFilePath) throws Exception {
        int slashIdx = strFilePath.lastIndexOf("/");
        int nameStart = slashIdx + 1;

        String strFileName = strFilePath.substring(nameStart, strFilePath.length());
        String strDownProgressUrl = strUrl + "/" + strFilePath;

        context.getFilesDir();
        String strSubDir = "";
        if (slashIdx != -1)
            strSubDir = "img/" + strFilePath.substring(0, nameStart);
        else
            strSubDir = "img/";
        try {
            _ohaUrlDownload.downloadFile(strDownProgressUrl, "homeblock/" + strSubDir, strFileName, false);

            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

}
