/*
 * Keeps a downloaded web page bundle in the app's files directory and decides whether it matches
 * the version announced on the network. Each URL is sorted by which of three keywords it contains
 * into a folder under BgCache, with a current slot and a previous slot whose suffixes come from
 * OhaOptions. checkVersion drives the flow: it compares the network and cached config versions,
 * and when nothing is cached it refills the current slot first. It restores that slot from the
 * previous slot if one exists, or from bundled assets if not. On a version mismatch the current
 * slot is moved to the previous slot.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;
import app.util.AppLog;
import app.util.AssetFileUtil;
import app.util.WebLoader;

import java.io.File;

class CacheManager {
    Context context;
    /**
     * Holds the config last read by getNetVersion, including when that read gave null, so
     * isCachedFlagSet only reflects a getNetVersion call made before it.
     */
    OhaConfig.ConfigInfo cachedInfo = null;

    public CacheManager(Context ctx) {
        context = ctx;
    }

    /**
     * Returns true only when the network and cached versions are equal; a mismatch moves the
     * current cache aside and returns false. A null network version throws, after any refill has
     * run.
     */
    boolean checkVersion(String url) throws Exception {
        String strNetVer = null;
        String strCacheVer;

        AppLog.logInfo("ChkVersion cp0");

        strNetVer = this.getNetVersion(url);//Version of net

        AppLog.logInfo("ChkVersion cp1");

        strCacheVer = this.getCacheVersion(url);//cached version of webview

        AppLog.logInfo("ChkVersion cp2");

        // With no cached version, the current slot is refilled and both versions are read again so
        // the later comparison uses the refilled cache.
        if(strCacheVer == null)
        {
            AppLog.logError("ChkVersion strCacheVer=null RestoreFromPrev start");
            // restorePrevious returns false only when there is no previous folder, and only then
            // are the bundled assets copied.
            boolean b = restorePrevious(url);//restore web resources from previous cached web resources
            if(!b)
            {
                AppLog.logError("ChkVersion strCacheVer RestoreFromPrev done ");
                copySourceToCache(url);//copy cached web resources from asset
            }

            AppLog.logError("ChkVersion strCacheVer=null");

            try
            {
                AppLog.logInfo("ChkVersion cp0.0");

                strNetVer = this.getNetVersion(url);//Version of net

                AppLog.logInfo("ChkVersion cp1.0");

                strCacheVer = this.getCacheVersion(url);//cached version of webview

                AppLog.logInfo("ChkVersion cp2.0");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                AppLog.logError("ChkVersion ChkSameVersion=Exception =" + ex.toString());
                return false;
            }
        }

        if(strNetVer == null)
        {
            AppLog.logError("ChkVersion strNetVer=null");
            throw new Exception("net version is null");
        }

        AppLog.logInfo("ChkVersion cp3");

        if(strNetVer.equals(strCacheVer) == true)
        {
            AppLog.logInfo("ChkVersion cp4");
            return true;
        }

        AppLog.logInfo("ChkVersion cp5");

        // Runs only on a mismatch with a non-null network version, so an equal version never
        // disturbs the cache.
        backupToPrevious(url);

        return false;
    }

    /**
     * Copies the asset folder for the URL's keyword into the current slot path, including the
     * page-name part. Failures are only logged, so a caller learns nothing and a later version
     * read may still find no cache.
     */
    void copySourceToCache(String url) {
        String strFilePath;
        context.getAssets();

        AppLog.logInfo("CopySourceToCurCache cp0:" + url);

        AppLog.logInfo("CopySourceToCurCache cp0.0:" + getBackgroundDir(url));

        AppLog.logInfo("CopySourceToCurCache cp0.1:" + url);

        // The page-name part of the target path is built from the directory form of the URL, not
        // from the original page URL.
        url = WebLoader.toDirectoryUrl(url);
        strFilePath = getCurPagePath(url, true, true);

        AppLog.logInfo("CopySourceToCurCache files.out strFilePath:" + strFilePath);

        try {
            AssetFileUtil fu = new AssetFileUtil(context);
            fu.copyAssetDir(getBackgroundDir(url), strFilePath);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logError("CopySourceToCurCache Exception:" + ex.toString());
        }
    }

    /**
     * The cached version comes from loadConfigInfo with its second argument true; a missing config
     * gives null, which checkVersion treats as no cache.
     */
    String getCacheVersion(String url) {
        OhaConfig onf = new OhaConfig(context);
        OhaConfig.ConfigInfo info = onf.loadConfigInfo(url, true);//cached version of webview

        if(info == null)
            return null;

        String strCacheVer = info.version;

        AppLog.logInfo("GetCacheVersion = " + strCacheVer);

        return strCacheVer;
    }

    /**
     * Also stores the loaded config in cachedInfo. Any exception is logged and turned into a null
     * result, which checkVersion then rejects.
     */
    String getNetVersion(String _strUrl)
    {
        String strVersion = null;
        AppLog.logInfo("GetNetVersion _strUrl= " + _strUrl);
        OhaConfig ohaConfig = new OhaConfig(context, _strUrl, "config.js");
        try {
            OhaConfig.ConfigInfo info = ohaConfig.loadConfigInfo(_strUrl, false);
            cachedInfo = info;

            if(info == null)
                return null;

            strVersion = info.version;

            AppLog.logInfo("GetNetVersion = " + strVersion);
            AppLog.logInfo("GetCache = " + cachedInfo.cache);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logError("GetNetVersion Exception= " + ex.toString());
        }

        return strVersion;
    }

    /**
     * Moves the previous slot into the current slot and returns true once a previous folder
     * exists. Any old current folder is deleted first.
     */
    public boolean restorePrevious(String _strUrl)
    {
        File _prevPage = new File(getPrevPagePath(_strUrl));
        File _curPage = new File(getCurPagePath(_strUrl, true, false));

        if(!_prevPage.exists())
            return false;

        if(!_curPage.exists()) {
            AppLog.logInfo("Official.RestoreFromPrev _curPage  does not exist:" + _prevPage.getAbsolutePath());
            _curPage.mkdirs();
        }
        else {
            AppLog.logInfo("Official.RestoreFromPrev, _curPage  exists:" + _curPage.getAbsolutePath());
            deleteRecursive(_curPage);
        }

        _prevPage.renameTo(_curPage);

        return true;
    }

    //웹페이지 버전이 네트웍 버전이 다를때 호출되는 함수
    //기존 버전을 이전 버전 폴더로 옮겨 보관한다.
    public void backupToPrevious(String _strUrl) {
        // Both paths are absolute and omit the page name, so the whole keyword slot is moved, not
        // a single page.
        File _prevPage = new File(getPrevPagePath(_strUrl));
        File _curPage = new File(getCurPagePath(_strUrl, true, false));

        AppLog.logInfo("Official.backup2Prev _prevPage abs path:" + _prevPage.getAbsolutePath());
        AppLog.logInfo("Official.backup2Prev _curPage abs path:" + _curPage.getAbsolutePath());

        // Nothing to back up when there is no current slot. An existing previous slot is deleted,
        // so only one older generation is kept.
        if(!_curPage.exists())
            return;

        if(!_prevPage.exists()) {
            AppLog.logInfo("Official.backupPrev !_prevPage.exists, _prevPage page does not exist:" + _prevPage.getAbsolutePath());
            _prevPage.mkdirs();
        }
        else {
            AppLog.logInfo("Official.backupPrev exists, _prevPage page exists:" + _prevPage.getAbsolutePath());
            deleteRecursive(_prevPage);
        }

        _curPage.renameTo(_prevPage);
    }

    String getCurPagePath(String _strUrl, boolean absolute, boolean addPageName) {

        String strAbsPath = "";
        if(absolute == true)
            strAbsPath = context.getFilesDir() + File.separator;

        _strUrl = _strUrl.replace("http://", "");
        _strUrl = _strUrl.replace("https://", "");

        if(_strUrl.toLowerCase().indexOf("bratalia")>=0)
            if(addPageName) strAbsPath += "BgCache/bratalia" + OhaOptions.curCacheDir + File.separator + _strUrl;
            else strAbsPath += "BgCache/bratalia" + OhaOptions.curCacheDir;
        else if(_strUrl.toLowerCase().indexOf("opower")>=0)
            if(addPageName) strAbsPath += "BgCache/opower" + OhaOptions.curCacheDir + File.separator + _strUrl;
            else strAbsPath += "BgCache/opower" + OhaOptions.curCacheDir;
        else if(_strUrl.toLowerCase().indexOf("osensor")>=0)
            if(addPageName) strAbsPath += "BgCache/osensor" + OhaOptions.curCacheDir + File.separator + _strUrl;
            else strAbsPath += "BgCache/osensor" + OhaOptions.curCacheDir;

        return strAbsPath;
    }

    /**
     * A directory is emptied child by child because File.delete fails on a non-empty directory.
     * The result is false when the path is missing or the final delete fails.
     */
    private boolean deleteRecursive(File fileOrDirectory) {

        if(!fileOrDirectory.exists())
            return false;

        //디렉터리면 하위 항목부터 삭제한다.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        return fileOrDirectory.delete();
    }

    /**
     * Always absolute and never includes a page name. An unmatched URL yields just the files
     * directory prefix.
     */
    String getPrevPagePath(String _strUrl) {
        String strAbsPath = context.getFilesDir() + File.separator;

        if(_strUrl.toLowerCase().indexOf("bratalia")>=0)
            strAbsPath += "BgCache/bratalia" + OhaOptions.prevCacheDir;
        else if(_strUrl.toLowerCase().indexOf("opower")>=0)
            strAbsPath += "BgCache/opower" + OhaOptions.prevCacheDir;
        else if(_strUrl.toLowerCase().indexOf("osensor")>=0)
            strAbsPath += "BgCache/osensor" + OhaOptions.prevCacheDir;

        return strAbsPath;
    }

    boolean isOfficialUrl(String url)
    {
        // Each match is a prefix test (index 0), so query strings or fragments after a listed
        // index URL still match.
        boolean isOfficial = url.indexOf("http://www.devicemaker.example/bratalia/index.html") == 0 ||
                url.indexOf("http://www.devicemaker.example/opower/index.html") == 0 ||
                url.indexOf("http://www.devicemaker.example/osensor/index.html") == 0;// 공식 링크와 일치하는지 확인하는 코드

        // 공식 링크가 아니면, 설정에 따라 캐시 존재 여부로 판단한다
        if (AppConfig.officialCheckEnabled && !isOfficial) {
            AppLog.logInfo("bChkIsOfficialUrl :url = " + url);

            if (hasCache(url)) {// 해당 브랜드 캐시 폴더가 존재하는지 확인하는 코드
                AppLog.logInfo("bChkIsOfficialUrl :true");
                isOfficial = true;
            } else {
                AppLog.logInfo("bChkIsOfficialUrl :false");
            }
        }

        return isOfficial;
    }

    boolean hasCache(String url) {
        // This guard is needed because an unmatched URL makes getCurPagePath return the files
        // directory itself, which exists and would wrongly count as cached.
        if(getBgCacheDir(url, false).isEmpty()) return false;
        String path = getCurPagePath(url, true, false);
        File f = new File(path);
        if(f.exists()) return true;
        return false;
    }

    /**
     * Reads the cache flag from the last network config; it is false before any getNetVersion call
     * or after one that loaded nothing.
     */
    boolean isCachedFlagSet() {
        if (cachedInfo != null) {
            return cachedInfo.cache;
        } else {
            return false;
        }
    }

    /**
     * Uses the same keyword order as the page path methods. With no keyword and absolute false, it
     * returns an empty string, which hasCache relies on.
     */
    String getBgCacheDir(String url, boolean absolute)
    {
        String path = absolute ? context.getFilesDir() + File.separator : "";

        if (url.toLowerCase().indexOf("bratalia") >= 0) {
            path += "BgCache/bratalia";
        } else if (url.toLowerCase().indexOf("opower") >= 0) {
            path += "BgCache/opower";
        } else if (url.toLowerCase().indexOf("osensor") >= 0) {
            path += "BgCache/osensor";
        }

        return path;
    }

    /**
     * Returns asset-relative folders without a trailing slash for the three keywords. An unmatched
     * URL falls back to the first keyword's folder written with a trailing slash.
     */
    String getBackgroundDir(String url)
    {
        String path = "html/Background/bratalia/";

        if(url.toLowerCase().indexOf("bratalia")>=0)
            path = "html/Background/bratalia";
        else if(url.toLowerCase().indexOf("opower")>=0)
            path = "html/Background/opower";
        else if(url.toLowerCase().indexOf("osensor")>=0)
            path =  "html/Background/osensor";

        return path;
    }

}
