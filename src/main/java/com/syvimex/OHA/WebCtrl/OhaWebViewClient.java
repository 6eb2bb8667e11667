/*
 * Routes each WebView resource request back to the WebView, through a UrlCache (from its store or
 * by network), or to a local file, and in background mode it collects the requested urls for a
 * later download instead. shouldInterceptRequest makes that choice under one lock. In
 * MODE_BACKGROUND it appends urls to pendingUrls. onPageFinished then calls
 * startBackgroundDownload, which hands that same list to a DownloadBgRunnable thread that fetches
 * each url with cache.loadByNetwork. The PageLoadListener hears of the outcome from the worker
 * thread (finished or failed) and from the UrlCache listener (retry or error). setLoadingMode and
 * setGlobal must be called before the page loads, because they are read as requests and the
 * page-finished event arrive.
 */
package com.syvimex.OHA.WebCtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.util.AppLog;

import com.syvimex.home.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Handles WebViewClient for different OHA web views and makes it effective with web cache
 * 
 *
 */
public abstract class OhaWebViewClient extends WebViewClient
{
    /**
     * Values for loadingMode. In MODE_BACKGROUND most intercepted requests are queued for the
     * cache download and answered with null or an empty response rather than with content.
     */
    public static int MODE_FOREGROUND = 0;
    public static int MODE_BACKGROUND = 1;

    /**
     * Created by either constructor, so it is non-null once construction ends; every load, stats
     * and clear call goes through it.
     */
    protected UrlCache cache = null;

    /**
     * When false, shouldInterceptRequest passes every request to the WebView's default handling
     * before any cache logic runs.
     */
    public boolean saveCache = true;
    private Context context = null;
    private WebView webView = null;
    private int pageId = -1;
    /**
     * Its cache mode picks between cache.load and cache.loadByNetwork in shouldInterceptRequest;
     * when null, the final branch always uses cache.load.
     */
    private WebSettings webSettings = null;

    protected String rootUrl = null;
    protected Handler mainHandler = null;
    /**
     * Replaced by a new worker whenever the previous thread has died or its runnable has marked
     * itself finished.
     */
    private DownloadBgRunnable downloadBgRunnable;
    private Thread bgDownloadThread;
    private boolean cancelled = false;
    private boolean loading = false;
    protected boolean paused = false;
    private int loadingMode = MODE_FOREGROUND;

    protected AlertDialog alertDialog = null;
    
    /**
     * Stays null until addPendingUrl first runs. The same list object is handed to every worker
     * batch, and the worker removes urls from its head, so both threads touch it only under
     * pendingLock. A null list is stored in the batch as is, and the worker skips it.
     */
    private ArrayList pendingUrls ;

    /**
     * Guards pendingUrls and the lists the download thread takes from it.
     */
    private final Object pendingLock = new Object();
        
    /**
     * Serializes whole shouldInterceptRequest bodies, including blocking cache and network loads,
     * so only one request is decided at a time.
     */
    private Object lock=new Object();

    protected int pageLoadCount=0;
    
    /**
     * Set when a network load through the cache fails. onPageFinished checks it only in background
     * mode, where it turns the page-finished event into onDownloadFailed.
     */
    protected boolean downloadError=false;
    

    /**
     * Handles events received from the UrlCache object:
     * a cancelled load and a failed download
     */
    
    private StatusListener loadingListener = new StatusListener()
    {
        // Forwards a retry notice from the cache as a completed cancel followed by a stop, in that
        // order, to whatever pageCallback holds at that moment.
        @Override
        public void onRetry(String _url) {
            pageCallback.onCancelRequested(true);
            AppLog.logWarn("OhaWebViewClient intf.CancelLoading() cp0");
            pageCallback.onLoadStopped();
        }

        @Override
        public void onError(String _url) {
            // Forwards a cache error for _url as a download failure; the url itself is only
            // logged.
            AppLog.logInfo("OhaWebViewClient intf.CancelLoading() cp1 _url="+_url);
            pageCallback.onDownloadFailed();
        }
    };

    /**
     * Copied into each worker batch, where it is passed to loadByNetwork and picks which cache is
     * cleared on failure.
     */
    private boolean isGlobal=false;

    /**
     * No-op default, so the cache listener and the worker can call pageCallback before
     * setPageCallback replaces it, without a null check.
     */
    private PageLoadListener pageCallback = new PageLoadListener()
    {
        @Override
        public void onLoadStopped() {
        }

        @Override
        public void onCancelRequested(boolean _cancelFinished) {
        }

        @Override
        public void onDownloadFinished() {

        }

        @Override
        public void onDownloadFailed() {

        }
    };

    /**
     * Constructor: initialization
     *
     * @param _ctx
     * @param _wv
     * @param _wvs
     */
    public OhaWebViewClient(Context _ctx, WebView _wv, WebSettings _wvs)
    {

        context = _ctx;
        webView = _wv;
        // Bound to the main looper so the worker thread can post its toasts onto the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        initCache(_ctx, _wvs);
    }

    /**
     * Constructor 2: initialization
     *
     * @param _ctx
     * @param _wv
     * @param _wvs
     */
    public OhaWebViewClient(Context _ctx, WebView _wv, WebSettings _wvs, int _pageId)
    {

        context = _ctx;
        webView = _wv;
        pageId = _pageId;
        mainHandler = new Handler(Looper.getMainLooper());

        initCacheWithId(_ctx, _wvs, _pageId);
    }

    private void initCache(Context _ctx, WebSettings _wvs) {

        // add listener to this to get notifications
        cache = new UrlCache(_ctx);
        // Because loadingListener reads pageCallback at call time, a later setPageCallback still
        // receives these cache events.
        cache.setListener(loadingListener);
        webSettings = _wvs;
    }

    private void initCacheWithId(Context _ctx, WebSettings _wvs, int _pageId) {

        // add listener to this to get notifications
        cache = new UrlCache(_ctx, _pageId);
        // Same as initCache except that the page id is given to UrlCache, which presumably keys
        // its storage by it.
        cache.setListener(loadingListener);
        webSettings = _wvs;
    }

    //for ui thread
    public void startBackgroundDownload(String url)
    {
        //cache control
        if (loadingMode == MODE_BACKGROUND) {
        //prepare for UrlCache Download
            if (bgDownloadThread == null || bgDownloadThread.isAlive() == false) {
                // No live worker, so a new one is seeded with the current pendingUrls and isGlobal
                // before its thread starts. The url argument is only logged, and nothing happens
                // in foreground mode.
                AppLog.logInfo("OhaWebViewClient.BackGroundDownload cp2(" + url + "), bgDownloadThread is dead");
                downloadBgRunnable = new DownloadBgRunnable();
                downloadBgRunnable.enqueue(pendingUrls,isGlobal);
                bgDownloadThread = new Thread(downloadBgRunnable);
                bgDownloadThread.start();
            } else {
                AppLog.logInfo("OhaWebViewClient.BackGroundDownload cp2 " + "(" + url + ")" + "downloadBgRunnable.addPage ");
                // isAlive can still be true after the worker has found its queue empty and left
                // the loop. offer checks finished under the queue lock, so a batch is either taken
                // by the running worker or refused here.
                if (!downloadBgRunnable.offer(pendingUrls,isGlobal)) {
                    // The worker had already left its loop, so a fresh one is started.
                    downloadBgRunnable = new DownloadBgRunnable();
                    downloadBgRunnable.enqueue(pendingUrls,isGlobal);
                    bgDownloadThread = new Thread(downloadBgRunnable);
                    bgDownloadThread.start();
                }
            }
        }
    }
    public void addPendingUrl(String _url)
    {
        // The worker removes from this same list under pendingLock, so a url added while a
        // download runs is picked up in the same pass.
        synchronized (pendingLock) {
            if(pendingUrls== null ) pendingUrls = new ArrayList();

            pendingUrls.add(_url);
        }

    }
    public void pauseCache()
    {
        // Forwards to the cache's own cancel; what that stops is decided inside UrlCache.
        cache.cancel();
    }

    public void resumeCache()
    {
        cache.resetStats();
    }


    public boolean isCached(String url) {
        return cache.exists2(url);
    }

    public long[] getCacheSizes() {
        // Returns whatever UrlCache.takeDownloadStats produces; the name suggests the stats are
        // read and consumed together.
        return cache.takeDownloadStats();
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    /**
     * Only delivers an interrupt. The run loop has no interrupt check of its own, so whether the
     * worker stops depends on how cache.loadByNetwork reacts.
     */
    public void cancelBackground() {
        if(bgDownloadThread!=null && bgDownloadThread.isAlive())
            bgDownloadThread.interrupt();
    }

    /**
     * Runnable to download URLs to cache
     */
    private class DownloadBgRunnable implements Runnable {

        /**
         * FIFO of Bundles, each holding one url list and its global flag. The list also serves as
         * the monitor guarding finished.
         */
        private ArrayList queue = new ArrayList();

        private boolean global=false;

        /**
         * Set under the queue lock when the worker finds no batch left or hits an exception. From
         * then on offer refuses new batches.
         */
        private boolean finished = false;

        /**
         * Called directly only before the thread starts, or through offer while holding the queue
         * lock, which Java's reentrant monitors allow.
         */
        public void enqueue(ArrayList resList, boolean isGlobal) {

            Bundle array = new Bundle();
            array.putStringArrayList("ResList", resList);
            array.putBoolean("IsGlobal", isGlobal);
            synchronized (queue) {
                queue.add(array);
            }
        }

        /**
         * Returns false once the worker has finished, telling the caller to start a new worker
         * instead.
         */
        private boolean offer(ArrayList resList, boolean isGlobal) {
            synchronized (queue) {
                if (finished) return false;
                enqueue(resList, isGlobal);
                return true;
            }
        }

        @Override
        public void run() {

            try {
                AppLog.logInfo("DownloadBgRunnable.run() start size : " + queue.size());

                // Outer loop takes one batch at a time. Checking for emptiness and setting
                // finished inside one lock means a concurrent offer either lands before the check
                // or is refused.
                while (true) {

                    Bundle array;
                    synchronized (queue) {
                        if (queue.size() == 0) {
                            finished = true;
                            break;
                        }
                        array = (Bundle) queue.get(0);
                        queue.remove(0);
                    }
                    ArrayList resList = array.getStringArrayList("ResList");
                    // Overwritten for every batch, so the catch block clears the cache chosen by
                    // the most recently taken batch.
                    global = array.getBoolean("IsGlobal");

                    if (resList != null )
                        AppLog.logInfo("DownloadBgRunnable.run() start _resList size : "+resList.size());
                    
                    // Takes one url under pendingLock, then downloads outside it so addPendingUrl
                    // is not blocked. For example, with [a, b], if c is added while a downloads,
                    // the loop goes on to fetch b and then c.
                    while (resList != null) {

                        String _url;
                        synchronized (pendingLock) {
                            if (resList.size() == 0)
                                break;
                            _url = (String) resList.get(0);
                            resList.remove(0);
                        }
                        AppLog.logInfo("DownloadBgRunnable.run()start _url="+_url);
                        cache.loadByNetwork(_url, global);
                        AppLog.logInfo("DownloadBgRunnable.run()end _url="+_url);

                    }

                }

                AppLog.logInfo("DownloadBgRunnable.run() download OK");
                // Runs on the worker thread, not the UI thread, once every batch is drained
                // without an exception.
                pageCallback.onDownloadFinished();

            } catch (Exception e) {
                // Any exception ends the worker. Urls not yet taken stay in pendingUrls for a
                // later batch.
                AppLog.logError("DownloadBgRunnable. Exception=" + e.toString());
                synchronized (queue) {
                    finished = true;
                }
                try {
                    // The toast appears only when logging is enabled. The cache clear below runs
                    // in every case, removing the global or the page cache according to the last
                    // batch's flag.
                    if(AppConfig.logEnabled) {
                        mainHandler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 Toast.makeText(context, "Warning in OhaWebViewClient.DownloadBgRunnable fail", Toast.LENGTH_LONG).show();
                                             }
                                         }
                        );
                    }
                    // clean up
                    if (global)
                        cache.clearGlobalCache();
                    else
                        cache.clearPageCache();
                } catch (Exception _e) {
                    // A failure while clearing is only reported; onDownloadFailed is still sent
                    // afterward.
                    _e.printStackTrace();
                    if(AppConfig.logEnabled) {
                        mainHandler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 Toast.makeText(context, "Warning in OhaWebViewClient.DownloadBgRunnable New cache dir remove fail", Toast.LENGTH_LONG).show();
                                             }
                                         }
                        );
                    }
                }
                e.printStackTrace();
                pageCallback.onDownloadFailed();
            }
        }
    }

    /**
     * Read when startBackgroundDownload builds a batch, so it must be set before the page
     * finishes.
     */
    public void setGlobal(boolean _global) {
        isGlobal = _global;
    }


    public void setPageCallback(PageLoadListener listener) {
        pageCallback = listener;
    }

    /**
     * Read on every intercepted request and at page finish, so a change affects requests that are
     * already in flight.
     */
    public void setLoadingMode(int _mode) {
        loadingMode = _mode;
    }
    
    /**
     * Starts the background download of the collected urls once a page has finished
     */
    @Override
    public void onPageFinished(WebView view, String url)
    {

        super.onPageFinished(view, url);

        AppLog.logInfo("OhaWebViewClient.onPageFinished(" + url + "), loadMode=BG_Mode?(" + (loadingMode == MODE_BACKGROUND) + ")" +
                ", MainThread=" + (Looper.myLooper() == Looper.getMainLooper()) + ";pageLoadCntr=" + pageLoadCount);

        // A network load that failed in background mode turns this event into onDownloadFailed,
        // and no download is started.
        if(downloadError && loadingMode == MODE_BACKGROUND)
        {
            AppLog.logInfo("OhaWebViewClient.onPageFinished(" + url + "), mbIsDownLoadFail" );
            pageCallback.onDownloadFailed();
            return;
        }

        // Does nothing unless loadingMode is MODE_BACKGROUND.
        startBackgroundDownload(url);
    }

    /**
     * Logs that loading has started for url
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Logs only; the page start triggers no cache work.
        AppLog.logInfo("OhaWebViewClient.onPageStarted , MainThread=" + (Looper.getMainLooper() == Looper.myLooper() ) +","+url);
        if (loadingMode == MODE_BACKGROUND)
            AppLog.logInfo("OhaWebViewClient.onPageStarted in BG_Mode, url="+url+", MainThread="+(Looper.getMainLooper() == Looper.myLooper()));
        super.onPageStarted(view, url, favicon);

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The WebViewClient default cancels the request on an SSL error, so such pages still fail
        // to load; this override only adds a log line.
        super.onReceivedSslError(view, handler, error);
        AppLog.logError("OhaWebViewClient.onReceivedSslError , " + error.toString());
    }

    public void setCachePath(String _path) {
        cache.setPageCacheRoot(_path);
    }

    public void setPageId(int _pageId) {
        pageId = _pageId;
        cache.setCacheId(_pageId);
    }
    public void setRootUrl(String _rootUrl) {
        rootUrl = _rootUrl;
    }

    /**
     * WebView calls this on a background thread for each resource. A null return lets the WebView
     * fetch the resource itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest this.loadingMode =" + this.loadingMode+"("+ url +") start 1;loadingMode="+loadingMode);

        synchronized (lock) {
            AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest(" + url + ") start 2");
            if (this.loadingMode == MODE_BACKGROUND)
                AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest in BG mode("+url+") , MainThread="+(Looper.myLooper() == Looper.getMainLooper()));
            if(AppConfig.logEnabled)
                Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest:mbIsSaveCache=" + saveCache + ";url=" + url);
            // Substring checks, so any url containing these fragments anywhere, such as a font
            // ending in .woff2, is never cached. In background mode the null return equals
            // WebViewClient's default.
            if ((!saveCache) || url.indexOf("googlevideo") >= 0 || url.indexOf("youtube") >= 0 ||
                    url.indexOf("https://www.google.com/maps") >= 0 || url.indexOf("https://maps.google") >= 0 || url.indexOf(".woff2") >= 0) {
                AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest cp0(" + url + ") end, mbIsSaveCache=false;loadingMode=" + this.loadingMode);
                if (this.loadingMode == MODE_BACKGROUND) {
                    AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest in BG mode cp0" + "(" + url + ") ");
                    return null;
                }
                return super.shouldInterceptRequest(view, url);
            } else if (url.startsWith("blob:")) {
                return super.shouldInterceptRequest(view, url);
            }
            try {
                Uri uri = Uri.parse(url);
                String _path = uri.getPath();
                int pos = _path.indexOf(".");
                if (pos < 0) { // not a file path
                    return super.shouldInterceptRequest(view, url);
                }
            } catch (Exception e) {
                AppLog.logError("OhaWebViewClient.shouldInterceptRequest Exception happen!! url=" + url);
                return super.shouldInterceptRequest(view, url);
            }
            try {
                AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest cp 0");
                URL urlClass = new URL(url);
                
                String _path = urlClass.getPath();
                // Matches anywhere in the path, so "/x.php/y" is also left to the WebView.
                if (_path.contains(".php") || _path.contains(".asp")) {
                    Log.e("TENS", "_query have php or asp =" + _path);
                    return super.shouldInterceptRequest(view, url);
                }else {
                    // Scans every query pair, ignoring case in both key and value. For example,
                    // "a.js?v=3&cache=FALSE" splits into "v=3" and "cache=FALSE", and the second
                    // makes the cache load with the extra true flag. A key with no "=" has length
                    // 1 and is skipped.
                    String _query = urlClass.getQuery();
                    if (_query != null) {
                        String[] param = _query.split("&");
                        for (int i = 0; i < param.length; i++) {
                            String[] _tmp = param[i].split("=");
                            if (_tmp[0].compareToIgnoreCase("Cache") == 0) {
                                if (_tmp.length > 1 && _tmp[1].compareToIgnoreCase("false") == 0) {
                                    // Cache=false in the query
                                    try {
                                        // In background mode a Cache=false resource is neither
                                        // loaded nor queued. It is answered with a tiny HTML body
                                        // when emptyBgResponse is set, otherwise with null.
                                        if (this.loadingMode == MODE_BACKGROUND) {
                                            AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest in BG mode cp1" + "(" + url + ") ");
                                            if (AppConfig.emptyBgResponse)
                                                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><html>".getBytes()));
                                            else
                                                return null;
                                        }
                                        WebResourceResponse response = cache.load(url, true);
                                        AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest return  cp1");
                                        return response;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppLog.logError("OhaWebViewClient.shouldInterceptRequest exception, can't find " + url);
                                        return super.shouldInterceptRequest(view, url);
                                    }
                                }
                            }
                        }
                        if (_path.contains(".")) {
                            String _ext = _path.substring(_path.lastIndexOf(".") + 1);
                            if (_ext.length() > 0 && (_ext.compareToIgnoreCase("php") == 0 ||
                                    _ext.compareToIgnoreCase("asp") == 0)) {
                                if (this.loadingMode == MODE_BACKGROUND) {
                                    AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest in BG mode cp3" + "(" + url + ") ");
                                    if (AppConfig.emptyBgResponse)
                                        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><html>".getBytes()));
                                    else
                                        return null;
                                }
                                AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest return  cp2");
                                return super.shouldInterceptRequest(view, url);   // php, asp are not cached
                            }
                        }
                    }
                }
                if ((!saveCache) || (_path.compareTo("/")) == 0) {  // the root index is not cached
                    AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest(" + url + ")" + " end, mIsSaveCache=false;_path=" + _path);
                    if (this.loadingMode == MODE_BACKGROUND) {
                        AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest in BG mode cp4" + "(" + url + ") ");
                        if (AppConfig.emptyBgResponse)
                            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><html>".getBytes()));
                        else
                            return null;
                    }
                    return super.shouldInterceptRequest(view, url);
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
                AppLog.logError("OhaWebViewClient.shouldInterceptRequest(" + url + ") exception cp0:" + e.getMessage());
            }
            AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest cp1");

            if (webSettings != null) {

                // shall this be loaded as local file
                if (url.startsWith("local://")) {

                    int pos = url.lastIndexOf("/");
                    String uri = url.substring(pos);
                    String strExt = MimeTypeMap.getFileExtensionFromUrl(url);
                    String strMimeType = null;

                    if (strExt != null && pageId != -1) {

                        strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt);

                        File _cacheFile = new File(context.getFilesDir(), "OhaPage_" + pageId + uri);
                        FileInputStream _dataStream = null;

                        try {

                            _dataStream = new FileInputStream(_cacheFile);
                            return new WebResourceResponse(strMimeType, "", _dataStream);

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();

                            return null;
                        }
                    }

                } 
		if (url.indexOf("blob:") == 0){
                  return null;
                }

                URL urlClass = null;

                try {

                    urlClass = new URL(url);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    AppLog.logError("OhaWebViewClient.shouldInterceptRequest return null" + e.toString());
                    return null;
                }

                String _path = urlClass.getPath();

                if (_path == null) {
                    AppLog.logError("OhaWebViewClient.shouldInterceptRequest return null cp3");
                    return null;
                }

                // Unless directBgLoad is set, the url is queued for the worker. With
                // emptyBgResponse or a ".zip" url, an empty response is returned so the WebView
                // does not fetch it now. Otherwise null is returned, unless directBgLoad lets the
                // request fall through to the cache load below.
                if (this.loadingMode == MODE_BACKGROUND) {
                    AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest in BG mode cp5"+ "(" + url + ") ");    
                    // The MIME lookup here only feeds the log line.
                    if(AppConfig.logEnabled)
                    {
                        String strExt = MimeTypeMap.getFileExtensionFromUrl(url);
                        String strMimeType = "";
                        if (strExt != null && pageId != -1) {
                            strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt);
                        }
                        AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest in BG mode cp6" + "(" + url + ") " + "strMimeType=" + strMimeType);
                    }
                    // Enqueue it for caching
                    if (!AppConfig.directBgLoad) {
                        addPendingUrl(url);
                    }

                    AppLog.logError("OhaWebViewClient.shouldInterceptRequest return null cp4");
                    if(AppConfig.emptyBgResponse||url.indexOf(".zip")!=-1){
                        String strExt = MimeTypeMap.getFileExtensionFromUrl(url);
                        String strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt);
                        WebResourceResponse response = new WebResourceResponse(null, null, null);
                        AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest MimeTypeMap cp4" + "(" + url + ") " + strMimeType);
                        return response;
                    }else{
                        AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest MimeTypeMap cp5" + "(" + url + ") ");
                        if (!AppConfig.directBgLoad)
                            return null;
                    }
                }

                // no need to search a local cache if caching is off
                if (webSettings.getCacheMode() != WebSettings.LOAD_NO_CACHE) {

                    if(AppConfig.logEnabled)
                        Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest(not LOAD_NO_CACHE):" + url);
                    if(AppConfig.logEnabled)
                        Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest(not LOAD_NO_CACHE):cp1 _path" + _path);

                    WebResourceResponse msg;
                    try {
                        msg = cache.load(url);
                        if(AppConfig.logEnabled)
                            Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest getStatusCode= " + msg.getStatusCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logError("OhaWebViewClient.shouldInterceptRequest(" + url + ") pageId=" + pageId + ", exception cp1: " + e.getMessage());
                        return null;
                    }

                    AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest(" + url + ") end");
                    return msg;
                } else {
                    // we are not loading cached version
                    WebResourceResponse msg;
                    try {
                        if(AppConfig.logEnabled) {
                            Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest(LOAD_NO_CACHE):" + url);
                            AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest("+url+") WebSettings.LOAD_NO_CACHE, BG_Mode="+(this.loadingMode == MODE_BACKGROUND));
                        }
                        // LOAD_NO_CACHE forces a network fetch through the cache. In background
                        // mode a null result is either passed on (ignoreBgLoadError) or recorded
                        // in downloadError and answered with an empty response, so onPageFinished
                        // later reports the failure.
                        msg= cache.loadByNetwork(url);
                        if(AppConfig.logEnabled)
                            Log.i("TENS", "OhaWebViewClient.shouldInterceptRequest(pageLoadCntr):" + pageLoadCount );

                        if(msg==null &&  this.loadingMode == MODE_BACKGROUND ){
                            if(AppConfig.ignoreBgLoadError){
                                return msg;
                            }
                            else{
                                downloadError = true;
                                AppLog.logError("OhaWebViewClient.shouldInterceptRequest("+url+") WebResourceResponse=null: webView.stopLoading"+";mbIsDownLoadError="+downloadError);
                                return new WebResourceResponse(null, null, null);
                            }
                        }
                            return msg;
                    }
                    catch(Exception e){
                        // Set in either mode, but onPageFinished acts on it only in background
                        // mode.
                        downloadError = true;
                        AppLog.logError("OhaWebViewClient.shouldInterceptRequest("+url+") pageId="+pageId + ", exception cp2: " + e.getMessage()+";mbIsDownLoadError="+downloadError);
                        e.printStackTrace();
                        return null;
                    }
                }
            }else{
                // Without WebSettings, the cache alone decides, and an exception gives null so the
                // WebView fetches the resource itself.
                WebResourceResponse msg;
                
                        try {
                            msg = cache.load(url);
                        } catch (Exception e) {
                            AppLog.logError("OhaWebViewClient.shouldInterceptRequest("+url+") pageId="+pageId + ", exception cp2: " + e.getMessage());
                            e.printStackTrace();
                            return null;
                        }

                    AppLog.logInfo("OhaWebViewClient.shouldInterceptRequest("+url+") end");
                    return msg;
            }
        }
    }
    
}
