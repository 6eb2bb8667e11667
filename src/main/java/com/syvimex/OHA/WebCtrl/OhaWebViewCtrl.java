/*
 * Drives one WebView through blocking page loads. A caller on a non-main thread posts the load to
 * the main looper and waits on a semaphore. The nested client counts redirects in
 * shouldOverrideUrlLoading and counts them down in a delayed onPageFinished. When the count runs
 * out, or a 3-second timeout fires, finishPageLoad marks the page finished and releases the
 * waiter; cancel and stop paths also release it, without finishing. For URLs the cache manager
 * calls official, runLoadPage picks a cache directory and cache mode, and may schedule a fallback
 * that restores a previous cached copy. Page commands arrive through the bridge object and custom
 * URL schemes and go to the registered listener, while runJavaCmd sends script back on the main
 * thread.
 */
package com.syvimex.OHA.WebCtrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.util.AppLog;
import app.util.LanguageSwitcher;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * Flags such as isPageFinished, pageRedirectCnt, isPageStart and CurrentUrl are read and written
 * both from main-thread callbacks and from loader, timer and bridge threads, without a shared
 * lock.
 */
public class OhaWebViewCtrl {

    /**
     * Registered with the WebView under the name OhaJsInterface in webAccessInit; its callback
     * routes page commands to the listener or to jsIntf.
     */
    private JsBridge ohaJsObj;

    /**
     * Cast to Home in several paths (the main-page switch, the Wi-Fi settings command, the
     * finishing check and debug logging), so those paths need a Home activity here.
     */
    private Context context;

    private WebView _webView = null;

    private ConnectivityManager conMgr;

    boolean isWebLoading;

    /**
     * Stays -1 unless a constructor sets it. It is passed to the foreground client and to
     * onJsCall, and compared with AppConfig.mainPageId to decide whether app-generated navigation
     * applies.
     */
    private int pageId = -1;

    /**
     * Monitor held by runUrlLoadLocal, and by runUrlLoadNetwork when it saves cache, for the whole
     * blocking load, so such loads run one at a time; onStopLoading notifies on it.
     */
    private Object syncObj = new Object();
    private Object waitObj = new Object();
    /**
     * No-op default so listener calls made before setonWebCtrl do nothing instead of failing;
     * onJsCall returns null here.
     */
    private WebControlListener listener_onWebControl = new WebControlListener() {


        @Override
        public void onPageStarted2(String url) {
        }

        @Override
        public void onEvent(String string, String uri, boolean flg) {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onCanceled() {
        }

        @Override
        public void onWebFinish(String url) {
        }

        @Override
        public String onJsCall(int pageId, String className, String methodName, String rOptions) {
            return null;
        }

        @Override
        public void onMailTo(String _oogoParam) {
        }
    };

    /**
     * Null until webAccessInit runs from the constructor; existInCache guards against that, other
     * users assume it is set.
     */
    private OhaWebViewClient webViewClient = null;
    /**
     * Incremented in runJavaCmd only when logging is enabled and the script starts with OHA_INTR.
     */
    int mnCount = 0;


    /**
     * Has no default, so it must be set through setonWebUrlLoading before a load error can reach
     * onReceivedError, which calls it directly.
     */
    private UrlLoadingListener listener_UrlLoading;

    /**
     * Has no default; runJavaCmd calls it when a script result contains isUiAlive, so setWebUi
     * must come first.
     */
    private WebUiListener listener_onWebUi;

    /**
     * バックグラウンドWebViewフラグ
     */
    private boolean isBgWebView = false;
    /**
     * One-shot request: the next doUpdateVisitedHistory clears the WebView history and resets this
     * to false.
     */
    public boolean mbneedClearHistory = false;


    /**
     * Cancels any previous flow timer and schedules a single run 2 s later that takes one speed
     * sample from the client. It may close the load early, and it sets the popup's duration and
     * message from the estimated remaining time.
     */
    private void netFlowCheck(final String _url) {
        if (netFlowTimer != null) {
            netFlowTimer.cancel();
        }
        netFlowTimer = new Timer();
        netFlowTimer.schedule(new TimerTask() {
            public void run() {

                // Index 0 is treated as a byte count and index 1, divided by 1,000,000, as the
                // speed; for example 500000 gives 0.5.
                long[] nfsize = webViewClient.getCacheSizes();

                float _spd = (float)nfsize[1] / 1000000f;
                SpeedSample ss = new SpeedSample();
                ss.bytes = (int)nfsize[0];
                ss.speed = _spd;
                _speedList.add(ss);


                // Keeps a sliding window of the newest five samples by dropping the oldest when a
                // sixth arrives.
                if(_speedList.size() > 5) {
                    _speedList.remove(0);
                }

                int sum_byte = 0;
                float sum_speed = 0;
                for(int x = 0; x < _speedList.size(); x++) {
                    sum_byte += _speedList.get(x).bytes;
                    sum_speed += _speedList.get(x).speed;
                }

                // With three or more samples in the current list and the page already finished,
                // this closes the load the same way finishPageLoad does: stop the timer, release
                // the waiting loader, dismiss the popup and notify the listeners.
                if(_speedList.size() > 2 && isPageFinished) {
                    if (netFlowTimer != null) {
                        netFlowTimer.cancel();
                        netFlowTimer.purge();
                        netFlowTimer = null;
                    }
                    _semaphore.release();
                    progressBarCtrl.dismiss();
                    listener_onWebControl.onWebFinish(_url);
                    webLoadListener.onError(_url);
                }

                // -1 means no speed was measured. Otherwise it is bytes divided by speed: sum_byte
                // 30000 and sum_speed 0.5 give 60000.
                int estimateSpeedSec = -1;
                if(sum_speed != 0) {
                    estimateSpeedSec = Math.round((float) sum_byte / sum_speed);
                }
                String message = context.getString(R.string.wait_to_finish);
                // A larger estimate picks a shorter popup duration: above 200 gives 1 s, above 100
                // gives 2 s, above 50 gives 3 s, above 30 gives 6 s. Anything else, including -1,
                // gives 10 s and the slow-connection message.
                if(estimateSpeedSec > 200) {
                    progressBarCtrl.setDuration(1000);
                } else if(estimateSpeedSec > 100) {
                    progressBarCtrl.setDuration(2000);
                } else if(estimateSpeedSec > 50) {
                    progressBarCtrl.setDuration(3000);
                } else if(estimateSpeedSec > 30) {
                    progressBarCtrl.setDuration(6000);
                } else {
                    progressBarCtrl.setDuration(10000);//10sec
                    message = context.getString(R.string.slow_connecting);
                }
                // The message is applied for every estimate except exactly 0, which happens when
                // sum_byte rounds to zero against a non-zero speed.
                if(estimateSpeedSec != 0) {
                    progressBarCtrl.setMessage(message);
                }
                if (AppConfig.logEnabled)
                    Log.i(AppConfig.logTag, message);

            }
        }, 2000);//2sec later.
    }

    /**
     * Created in the constructor. Its listener releases the loader semaphore, so dismissing or
     * cancelling the popup ends a blocked runLoadPage.
     */
    private LoadingPopup progressBarCtrl = null;
    /**
     * Gates the delayed popup adjustments in runLoadPage and in onCancelRequested; nothing in this
     * class assigns it after initialization.
     */
    private boolean isNoDialog = true;
    private boolean pingIp(String ipAddress) {
        boolean valid = Pattern.compile("^[0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}$").matcher(ipAddress).matches();
        if(!valid) {
            AppLog.logError("OhaWebViewCtrl.pingIp error, " + ipAddress  + " is not a correct");
            return false;
        }
        int mExitValue = 0;
        System.out.println(" pingIp  begin");
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 -W 1 " + ipAddress);
            mExitValue = mIpAddrProcess.waitFor();
            System.out.println(" mExitValue " + mExitValue);

            if (mExitValue == 0) {
                return true;
            } else
                return false;
        }
        catch (InterruptedException ignore)
        {
            ignore.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Starts with zero permits. runLoadPage replaces it with a fresh zero-permit semaphore per
     * load and waits on it. Releases come from finishPageLoad, the flow check, the popup listener,
     * WebCancelLoading and onStopLoading.
     */
    private Semaphore _semaphore = new Semaphore(0);
    /**
     * Main-looper handler, because WebView methods and the popup are used from posted runnables
     * here; the constructor assigns it again.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * When true, runUrlLoadNetwork turns cookie acceptance off, and finishPageLoad and
     * onStopLoading turn it back on.
     */
    Boolean bEnableAcceptCookieSwitch = false;

    CookieManager mcookieManager = null;

    /**
     * ver 0 replaces the whole user agent with the country code. Any other value appends language,
     * country, version and platform tokens to the current string, so each call adds to what is
     * already set. The version is padded by %2d, so 5 becomes " 5".
     */
    public void setApiVer(int ver) {
        WebSettings webSettings = _webView.getSettings();

        String country = LanguageSwitcher.getCountryCode(context);
        String ohaLang = LanguageSwitcher.getLocaleTag(context);


        String _ver;
        if (ver == 0) {
            _ver = country;
            webSettings.setUserAgentString(_ver);
        } else {
            _ver = String.format("%2d", ver);
            webSettings.setUserAgentString(webSettings.getUserAgentString() + ";oLangN:" + ohaLang + ";oLang:" + country + ";oVer:" + _ver + ";oPlateform:Android");
        }
    }

    /**
     * Must run off the main thread and blocks until the page finishes or a cancel or stop releases
     * the semaphore. For official URLs it first chooses the cache directory and cache mode. It
     * throws if the page did not finish, unless the Home activity is finishing.
     */
    private void runLoadPage(final String _url, boolean _bCacheOnly, boolean _isForced) throws Exception {
        AppLog.logInfo("OhaWebViewCtrl.runLoadPage(" + _url + ") start _isForced=" + _isForced);

        Looper looper = Looper.myLooper();
        Looper looper2 = Looper.getMainLooper();

        // The acquire below would block the very looper that has to run the posted load and the
        // client callbacks, so a main-thread call is rejected up front.
        if(looper2==looper) {
            Exception e = new Exception("runLoadPage cannot be executed at main thread!!");
            AppLog.logWarn("OhaWebViewCtrl.runLoadPage(" + _url
                    + ") exception:" + e.getMessage());
            CurrentUrl = "";
            listener_onWebControl.onEvent("A_EX", "OhaWebViewCtrl.runUrlLoadLocal:" + e.getMessage(), true);

            throw e;
        }


        // Created on first use; onDownloadFailed and WebCancelLoading use this field directly, so
        // they rely on a load having run first.
        if(mOfficialBgUrl == null) {
            mOfficialBgUrl = new CacheManager(context);
        }

        AppLog.logInfo("runLoadPage cp0");
        // Official URLs get their own cache directory and start with cache saving on, which
        // LoadUrlRunnable later uses to decide whether to start the flow check.
        if(mOfficialBgUrl.isOfficialUrl(_url)){
            mStrOfficialUrl = _url;

            AppLog.logInfo("runLoadPage cp1");
            webViewClient.setCachePath(mOfficialBgUrl.getBgCacheDir(_url, false));
            SetIsSaveCache(true);

            // First load of an official URL while online and not cache-only: mark it as a network
            // run and turn cache saving off, which also skips the flow check.
            if (mOfficialBgUrl.isCachedFlagSet() == false && _bCacheOnly == false && checkNetwork()) {
                AppLog.logInfo("runLoadPage mOfficialBgUrl load by net");
                mbIsRunByNetWork = true;
                _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                SetIsSaveCache(false);
            } else {
                // A cached copy exists. When online and not cache-only, checkVersion decides the
                // path; otherwise the current cache mode is left unchanged.
                if (mOfficialBgUrl.hasCache(_url)) {
                    AppLog.logInfo("runLoadPage cp2 _bCacheOnly=" + _bCacheOnly + ";checkNetwork()=" + checkNetwork());

                    if (_bCacheOnly == false && checkNetwork()) {
                        boolean bIsRestoreFromPrev = true;

                        // Defaults to true, so if checkVersion throws, a forced load still takes
                        // the backup-to-previous branch.
                        try {
                            bIsRestoreFromPrev = mOfficialBgUrl.checkVersion(_url);
                        } catch (Exception e) {

                            AppLog.logError("runLoadPage cp2.0 ChkSameVersion Exception=" + e.toString());
                            e.printStackTrace();
                            mbIsRunByNetWork = false;
                            _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        }


                        // Forced load whose version check returns true: back up to the previous
                        // copy and load from cache. In every other case a fallback is scheduled 10
                        // s later that restores the previous copy if the page has not finished by
                        // then.
                        if (_isForced) {
                            if (bIsRestoreFromPrev) {
                                _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                mOfficialBgUrl.backupToPrevious(_url);
                            } else {
                                ChkOfficialBgURL(_url, 10000);
                            }
                        } else {
                            ChkOfficialBgURL(_url, 10000);
                        }

                    }
                } else {
                    // No cached copy yet: copy the source into the cache first, so the later load
                    // and any restore have files to work with.
                    AppLog.logInfo("runLoadPage cp3 _bCacheOnly=" + _bCacheOnly);
                    mOfficialBgUrl.copySourceToCache(_url);

                    if (_bCacheOnly == false && checkNetwork()) {
                        AppLog.logInfo("runLoadPage cp4");

                        boolean bIsRestoreFromPrev = true;
                        try {
                            bIsRestoreFromPrev = mOfficialBgUrl.checkVersion(_url);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mbIsRunByNetWork = false;
                            _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        }


                        // The fallback is scheduled only when checkVersion returns false; if it
                        // returns true or throws, nothing is scheduled here.
                        if (bIsRestoreFromPrev == false) {
                            ChkOfficialBgURL(_url, 10000);
                        }
                    } else {
                        // Offline or cache-only: mark this as a non-network run and read from
                        // cache, falling back to the network.
                        AppLog.logInfo("runLoadPage cp5");
                        mbIsRunByNetWork = false;
                        _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    }
                }
            }
        }



        // When the dialog flag is on, this timer fires after 1.5 s to hide the popup message and
        // cancel button. If the page is still loading with LOAD_NO_CACHE, another timer shows the
        // cancel button 7 s later. The outer timer is cancelled once the semaphore returns.
        final Timer waitTimer = new Timer();
        if(isNoDialog) {
            waitTimer.schedule(new TimerTask() {
                public void run() {
                    progressBarCtrl.setMessage(null);
                    progressBarCtrl.setCancelVisible(false);
                    if (!isPageFinished) {
                        if(_webView.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE) {
                            final Timer ChkTimer = new Timer();
                            ChkTimer.schedule(new TimerTask() {
                                public void run() {
                                    _handler.post(new Runnable() {
                                        public void run() {
                                            progressBarCtrl.setCancelVisible(true);
                                            if(AppConfig.logEnabled) {
                                                Toast.makeText(context, "progress bar set Cancel on", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    ChkTimer.cancel();
                                }
                            }, 7000);//7sec later.
                        }
                    }
                }
            }, 1500);//1.5sec later.
        }

        AppLog.logInfo("runLoadPage  start0(" + _url);
        try {
            // A fresh zero-permit semaphore, so permits released for an earlier load cannot
            // satisfy this wait.
            _semaphore = new Semaphore(0);
            // Kept in a field so onStopLoading can remove the runnable from the handler if it has
            // not run yet.
            mLoadUrlRunnable = new LoadUrlRunnable(_url);
            _handler.post(mLoadUrlRunnable);

            if(AppConfig.logEnabled)
                Log.i("TENS", "setDeviceReady debug  runLoadPage(" + _url + "), before semaphore(" + _semaphore.availablePermits() + ")");
            AppLog.logInfo("OhaWebViewCtrl.runLoadPage _semaphore.acquire(" + _url + ") before");
            // Waits for finishPageLoad, the flow check, a popup dismissal, WebCancelLoading or
            // onStopLoading; an interrupt here propagates to the caller.
            _semaphore.acquire();
            AppLog.logInfo("OhaWebViewCtrl.runLoadPage _semaphore.acquire(" + _url + ") after");

            if(isNoDialog) {
                waitTimer.cancel();
                waitTimer.purge();
            }

            if(AppConfig.logEnabled)
                Log.i("TENS", "runLoadPage(" + _url + "), after semaphore(" + _semaphore.availablePermits() + ")");
            progressBarCtrl.dismiss();

            // Reaching here with the page unfinished means a cancel or stop released the
            // semaphore. The URL is cleared so the same URL is not skipped as a duplicate next
            // time.
            if (!isPageFinished) {
                Exception e = new Exception("Page Loading is not completed");
                CurrentUrl = "";
                listener_onWebControl.onEvent("A_EX", "OhaWebViewCtrl.runUrlLoadLocal:" + e.getMessage(), true);
                // While the Home activity is finishing, the unfinished load is reported but not
                // thrown.
                if(!((Home)context).isFinishing()) {
                  throw e;
                }
            }
        } catch (Exception e) {

            // Every failure path reports the event, clears CurrentUrl, dismisses the popup and
            // rethrows, so callers see the error.
            listener_onWebControl.onEvent("A_EX", "OhaWebViewCtrl.runLoadPage(" + _url + ") Exception!!" + e.toString(), true);
            AppLog.logWarn("OhaWebViewCtrl.runLoadPage(" + _url + ") Exception!!");
            CurrentUrl = "";
            progressBarCtrl.dismiss();
            throw e;
        }
        AppLog.logInfo("OhaWebViewCtrl.runLoadPage(" + _url + ") end");
    }


    /**
     * One-shot flow-check timer; a non-null value means a check is still pending, which the popup
     * dismiss listener and onStopLoading test.
     */
    private Timer netFlowTimer = null;

    /**
     * Set true only by finishPageLoad and reset to false when a load starts. It gates redirect
     * handling, the flow-check early exit and the restore fallback.
     */
    private boolean isPageFinished = false;
    /**
     * Set by loads and by runJavaCmd, and consumed by the next onPageStarted, which then resets
     * the redirect count and the finished flag once.
     */
    private boolean isPageStart = false;
    /**
     * Number of counted navigations still waiting for their delayed onPageFinished. Incremented in
     * shouldOverrideUrlLoading, decremented in the delayed finish task, and reset when a load
     * starts.
     */
    private int pageRedirectCnt = 0;

    /**
     * True for network loads. When this is true and the device is offline, the redirect timeout is
     * not armed after a counted finish.
     */
    boolean mbIsRunByNetWork = true;
    /**
     * 該当ページのURL
     */
    public String CurrentUrl = "";

    /**
     * URL that the redirect timeout task passes to finishPageLoad.
     */
    String mstrPageFinishUrl = "";

    /**
     * Replaced with an empty list each time LoadUrlRunnable runs, so speed samples do not carry
     * over between loads.
     */
    private ArrayList<SpeedSample> _speedList;

    /**
     * One flow sample: bytes is the truncated first cache-size value and speed is the second value
     * divided by 1,000,000.
     */
    private class SpeedSample {
        private float speed = 0;
        private int bytes = 0;
    }

    /**
     * Writes the bitmap as PNG at quality 100 to OhaPage_<pageId>/bg.png under the app files
     * directory. The folder is not created here, so a missing folder raises FileNotFoundException,
     * which is only printed.
     */
    private void savePageScreenShot(Context context, int pageId, Bitmap capturedImg) {
        File dataDir = this.context.getFilesDir();
        File file = new File(dataDir, "OhaPage_" + pageId + File.separator + "bg.png");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            capturedImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true right away when the client's cache reports the URL as moved, after starting a
     * thread that force-loads the folder URL from the network without the cache-save lock. A
     * separate thread is needed because runLoadPage rejects the main thread.
     */
    public boolean CheckOgjectMove(String _url){

        if(AppConfig.logEnabled)
            Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove (" + _url + "), start0");

        if(webViewClient.cache.checkMovedObject(_url)) {

            if(AppConfig.logEnabled)
                Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove (" + _url + "), cp0");

            Thread thread = new Thread(new OhaBaseTask(_url) {
                public void run() {
                    if(AppConfig.logEnabled)
                        Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove (" + key + "), cp1");
                    String _strUrl = key.replace("/_oha_default.html", "/");

                    if(AppConfig.logEnabled)
                        Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove strUrl=(" + _strUrl + "), cp2");
                    try {
                        runUrlLoadNetwork(_strUrl, false,true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(AppConfig.logEnabled)
                        Log.i("TENS", "OhaWebViewCtrl.CheckOgjectMove (" + key + "), cp3");

                }
            });
            thread.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * After the delay, on the main thread: if the page has still not finished, switch to cache
     * mode and try to restore the previous cached copy. Only if the restore succeeds is a forced,
     * cache-only reload started on a new thread. WebCancelLoading calls this with delay 0.
     */
    void ChkOfficialBgURL(String _url, int delay) {
        AppLog.logInfo("OhaWebViewCtrl.ChkOfficialBgURL(" + _url + ") start;isPageFinished=" + isPageFinished);
        _handler.postDelayed(new OhaBaseTask(_url) {
            public void run() {
                AppLog.logInfo("OhaWebViewCtrl.ChkOfficialBgURL(" + key + ") wait done;isPageFinished=" + isPageFinished);
                if (!isPageFinished) {
                    mbIsRunByNetWork = false;
                    // webSettings is the same settings object that webAccessInit took from
                    // _webView.
                    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    try {
                        if (mOfficialBgUrl.restorePrevious(key)) {
                            AppLog.logInfo("OhaWebViewCtrl.ChkOfficialBgURL(" + key + ") RestoreFromPrev= true");
                            Thread thread = new Thread(new OhaBaseTask(key) {
                                public void run() {
                                    AppLog.logInfo("OhaWebViewCtrl.ChkOfficialBgURL(" + key + ") start reload");
                                    try {
                                        runLoadPage(key, true, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    AppLog.logInfo("OhaWebViewCtrl.ChkOfficialBgURL(" + key + ")  reload done");
                                }
                            });
                            thread.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, delay);
    }


    /**
     * Last posted load runnable, held so a stop can cancel it before it runs.
     */
    LoadUrlRunnable mLoadUrlRunnable = null;


    /**
     * Parses the URL given to runLoadPage into the URL to load, then performs the load on the main
     * thread.
     */
    private class LoadUrlRunnable implements Runnable {
        private String url = null;
        private boolean isOfficialUrl = false;
        private String officialUrl = null;
        private String mirrorUrl = null;
        public LoadUrlRunnable(String _url) {
            AppLog.logInfo("OhaWebViewCtrl.LoadUrlRunnable() start:" + _url);

            if(_url.startsWith("&") || _url.indexOf(";http://") > 0 ||
                _url.indexOf(";file:///") > 0 ) {
                AppLog.logInfo("OhaWebViewCtrl.LoadUrlRunnable() CP0");

                isOfficialUrl = true;

                String _urls[] = _url.split(";");

                officialUrl = _urls[0];
                url = _urls[1];

            } else {
                AppLog.logInfo("OhaWebViewCtrl.LoadUrlRunnable() CP1");
                url = _url;
            }
        }

        /**
         * Must run on the main thread; runLoadPage posts it through _handler.
         */
        public void run() {
            AppLog.logInfo("OhaWebViewCtrl.LoadUrlRunnable(" + url + ") start");

            // The root URL is handed to the client before loading, so the client's callbacks see
            // the page that is about to load.
            webViewClient.setRootUrl(url);
            // A null URL reloads the current page. Otherwise the WebView cache, including disk
            // files, is cleared before the new URL loads.
            if (url == null) {
                _webView.reload();
            } else {
                _webView.clearCache(true);
                _webView.loadUrl(url);
                if(AppConfig.logEnabled)
                    Toast.makeText(context, "OhaWebViewCtrl(" + url + ")", Toast.LENGTH_SHORT).show();
            }
            // Resumes cache handling that a popup cancel or onStopLoading may have paused.
            webViewClient.resumeCache();

            _speedList  = new ArrayList<SpeedSample>();
            // With cache saving off only an event is logged, and no flow check runs; with it on,
            // the sampling timer starts for this URL.
            if(webViewClient.saveCache == false) {
                AppLog.logInfo("OhaWebViewCtrl.LoadUrlRunnable(" + url + ") end: webViewClient.mbIsSaveCache=false");
                listener_onWebControl.onEvent("Web_EVEN","OhaWebViewCtrl.LoadUrlRunnable(" + url + ") end: webViewClient.mbIsSaveCache=false", true);
            } else {
                //2秒後にダウンロード量を取得し、ロード状態を判定する。
                netFlowCheck(url);
                AppLog.logInfo("OhaWebViewCtrl.LoadUrlRunnable(" + url + ") end");
            }
        }
    }

    /**
     * Returns false before the client exists; otherwise the client's cache decides.
     */
    boolean existInCache(String url) {

            if(this.webViewClient == null) {
                return false;
            } else {
                return this.webViewClient.isCached(url);
            }
    }

    /**
     * Adds this controller's redirect counting, finish detection and URL routing to the base
     * client.
     */
    private class OhaWebViewClientN extends OhaWebViewClient {

        /**
         * Used for a background WebView, where the client gets no page id.
         */
        public OhaWebViewClientN(Context context, WebView webView, WebSettings webSettings) {
            super(context, webView, webSettings);
        }

        /**
         * Used for a foreground WebView, tying the client to this controller's page id.
         */
        public OhaWebViewClientN(Context context, WebView webView, WebSettings webSettings, int pageId) {
            super(context, webView, webSettings, pageId);
        }

        /**
         * Error reports go to the URL-loading listener, which must already be set, and then to the
         * no-op cache callback.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(AppConfig.logEnabled)
                Log.i(AppConfig.logTag, "OhaWebViewCtrl.onReceivedError (" + errorCode +"):description=" + description + ";failingUrl=" + failingUrl);
            listener_UrlLoading.onUrlLoadError(view,errorCode,description,failingUrl);
            webLoadListener.onStatus(failingUrl,errorCode,description);

        }

        /**
         * 遷移しオブジェクトでファイル名を含む物のみページ遷移とカウントする。
         */
        boolean shouldCountRedirect(String _strUrl) {
            // Decides whether a navigation should count as a page move. The first navigation to
            // CurrentUrl plus a trailing slash is not counted. Otherwise it counts only when the
            // URL's file part (path plus query) contains a dot: /a/index.html counts, /a/ does
            // not, and /a/?v=1.2 does. URLs that java.net.URL cannot parse, such as custom
            // schemes, return false.
            boolean bIsNeedAdd = false;
            URL _urlObj;
            try {

                if( 0 == pageRedirectCnt && (CurrentUrl + "/").equals(_strUrl)) {
                    if(AppConfig.logEnabled)
                        Log.i(AppConfig.logTag, "OhaWebViewCtrl.webViewClient CheckIsNeedAddRedirectCnt return false");
                    return false;
                }

                _urlObj = new URL(_strUrl);

                String strFileName = _urlObj.getFile();

                if (AppConfig.logEnabled) {
                    Log.i(AppConfig.logTag, "OhaWebViewCtrl.webViewClient: _strUrl" + _strUrl + ", strFileName (" + strFileName + ")");
                    Log.i(AppConfig.logTag, "OhaWebViewCtrl.webViewClient: _strUrl" + _strUrl + ", _urlObj.getPath() (" + _urlObj.getPath() + ")");
                }
                if(strFileName.indexOf(".")!= -1) {
                    bIsNeedAdd = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                AppLog.logError("OhaConfig conductor Exception, message=" + e.getMessage());
            }

            return bIsNeedAdd;
        }


        /**
         * Defers the decision by 0.5 s. While counted navigations are pending, it decrements and
         * returns, re-arming a 3 s timeout when the count drops to 1 or 0. With nothing pending it
         * cancels the timeout and finishes. For example, a count of 1 becomes 0 and arms the
         * timeout; the next finish, or the timeout, completes the load.
         */
        @Override
        public void onPageFinished(WebView view, final String url) {
            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished(" + url + ") start");

            if(AppConfig.logEnabled)
                Log.i("TENS", "OhaWebViewCtrl onPageFinished: " + url);

            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished Delay(" + url + ") start cp0");
            _handler.postDelayed(new PageFinishedTask(url, view) {
                public void run() {
                    AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished Delay(" + this.url + ") start, (" + pageRedirectCnt + ")");

                    if (pageRedirectCnt > 0) {
                        pageRedirectCnt--;
                        if (AppConfig.logEnabled)
                            Log.i(AppConfig.logTag, "OhaWebViewCtrl.webViewClient.onPageFinished onPageDelayFinished: " + this.url + ", pageRedirectCnt--(" + pageRedirectCnt + ")");

                        if(AppConfig.checkRedirects) {

                            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished pageRedirectCnt(" + pageRedirectCnt + ");checkNetwork(" + checkNetwork() + ") " + webViewClient.saveCache + ";existInCache=" + isCached(this.url) + ";mbIsRunByNetWork:" + mbIsRunByNetWork);
                            if (pageRedirectCnt == 1 || pageRedirectCnt == 0) {

                                // A network run with no connection does not arm the timeout, so
                                // completion then waits for a later finish callback or a cancel.
                                if (mbIsRunByNetWork == true && checkNetwork() == false) {
                                    return;
                                }

                                mainHandler.removeCallbacks(timeOutLoadTask);
                                mainHandler.postDelayed(timeOutLoadTask, 3000);
                            }
                        }
                        return;
                    } else{
                        mainHandler.removeCallbacks(timeOutLoadTask);
                        finishPageLoad(this.url);
                    }
                }
            }, 500);//0.5sec later.
            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished(" + url + ") end");
        }

        /**
         * Fallback completion when no further page finish arrives within 3 s after the redirect
         * count got low.
         */
        Runnable timeOutLoadTask = new Runnable() {
            @Override
            public void run() {
                AppLog.logInfo("fragmentohawebctrl _timeOutLoadBgPage:" + mstrPageFinishUrl);
                finishPageLoad(mstrPageFinishUrl);
            }
        };


        /**
         * The first page start after a load or runJavaCmd resets the redirect count and the
         * finished flag once. Later starts, such as redirects, leave them as they are.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageStarted(" + url + ") start");
            if(AppConfig.logEnabled)
                Log.i(AppConfig.logTag, "OhaWebViewCtrl.onPageStarted:" + url + ":isPageStart=" + isPageStart);

            if (isPageStart) {
                pageRedirectCnt = 0;
                isPageFinished = false;
                isPageStart = false;
            }

            listener_onWebControl.onPageStarted2(url);
            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageStarted(" + url + ") end");
        }


        /**
         * Clearing inside this callback, after the new entry is recorded, leaves only the current
         * page in the back history.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                                           boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (mbneedClearHistory) {
                mbneedClearHistory = false;
                view.clearHistory();
            }
        }

        /**
         * Order matters: add the cache parameter, let Home handle main-page links, handle
         * loopback, strip the app's own query parameters, classify the link as local or not, route
         * the custom schemes, hand off non-local links after load, and finally count redirects.
         * Returning true consumes the link; false lets the WebView load the link it was given.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (AppConfig.logEnabled)
                Log.i(AppConfig.logTag, "OhaWebViewCtrl.shouldOverrideUrlLoading(" + pageRedirectCnt +"):" + url);

            if (AppConfig.addCacheParam) {

                // http links not matching either exclusion get the cache parameter name plus the
                // current milliseconds, with & added first only when the URL already has both ?
                // and =. The URL is only reassigned locally, so when false is returned the WebView
                // loads the link as it was passed in.
                if (AppConfig.addCacheParam && url.indexOf("http") == 0
                        && (url.indexOf(AppConfig.excludeA) == -1)
                        && (url.indexOf(AppConfig.excludeB) == -1)
                ) {

                    if (url.indexOf("?") > 0 && url.indexOf("=") > 0) {
                        url += "&";
                    }
                    url += AppConfig.cacheParamName + System.currentTimeMillis();

                    if (AppConfig.logEnabled)
                        Log.i(AppConfig.logTag, "OhaWebViewCtrl.shouldOverrideUrlLoading cp2(" + pageRedirectCnt + "):" + url);
                }
            }

            // On the main page with app-generated control on, Home.switchUrlPage may take over the
            // link; if it returns true the WebView does not load it.
            if (AppConfig.controlByAppGen) {

                if (url != null &&pageId == AppConfig.mainPageId) {
                    if (((Home) context).switchUrlPage("", "", url)) {
                    if (AppConfig.logEnabled)
                            Log.e(AppConfig.logTag, "OhaWebViewCtrl.shouldOverrideUrlLoading(AppGen_IsControlByAppGen return):" + url);
                    return true;
                    }
                }
            }

            if (url.startsWith("oha://loopback_")) {
                Thread thread = new Thread(new OhaBaseTask(url) {
                    public void run() {
                        String tStr[] = key.split("_");
                        try {
                            runJavaCmd("OHA_TEST", new String[]{"S" + tStr[1]});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();

                return true;
            }


            //クエリ部から独自パラメタを取り除く
            String tempUrl = "";
            int t = url.indexOf("?");
            boolean _isLocalUrl = true;
            if (t > 0) {
                tempUrl = url.substring(0, t);
                //?以後の要素を取得
                String[] tempuRLs = url.substring(t + 1).split("&");

                int coun = 0;
                for (int i = 0; i < tempuRLs.length; i++) {
                    String[] _keyvalue = tempuRLs[i].split("=");

                    // Only the exact key OHA_Local with the value false (in any case) marks the
                    // link non-local; other values of that key are dropped without effect.
                    if (_keyvalue.length > 0 && _keyvalue[0].trim().compareTo("OHA_Local") == 0) {
                        if (_keyvalue.length > 1 && _keyvalue[1].trim().compareToIgnoreCase("false") == 0) {
                            _isLocalUrl = false;
                        }

                    } else if (tempuRLs[i].indexOf(AppConfig.cacheParamName) == 0) {
                        //ignore our param
                    } else {
                        // The first kept parameter opens the query with ? and later ones are
                        // joined with &.
                        coun++;
                        if (coun == 1) {
                            tempUrl += "?" + tempuRLs[i];
                        } else if (i != tempuRLs.length) {
                            tempUrl += "&" + tempuRLs[i];
                        }
                    }
                }

            } else {
                tempUrl = url;
            }


            // mailto links, and anything that is neither http(s) nor an android_asset file URL,
            // count as non-local regardless of OHA_Local.
            if (url.indexOf("mailto:") == 0
                    || (url.indexOf("http") != 0 && url.indexOf("file:///android_asse") != 0)) {
                AppLog.logInfo("OhaWebViewCtrl.shouldOverrideUrlLoading _isLocalUrl =false;isPageFinished=" + isPageFinished);
                _isLocalUrl = false;
            }

            // App schemes are consumed. In offline mode customServer is first set to the current
            // milliseconds as a string. The full URL then goes to onJsCall on a new thread, so
            // listener work does not run inside this WebView callback.
            if (url.startsWith("bratalia://") || url.startsWith("oha://") || url.startsWith("ohadm://") || url.startsWith("ohaN://")) {

                if (OhaOptions.offlineMode) {
                    OhaOptions.customServer = String.valueOf(new Date().getTime());
                }

                if (AppConfig.logEnabled)
                    Log.i(AppConfig.logTag, "oha webview ctrl :listener_onWebControl (" + url + "), MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));

                //別スレッドから通知する
                Thread thread = new Thread(new OhaBaseTask(url) {
                    public void run() {
                        AppLog.logInfo("OhaWebViewCtrl.OhaWebViewClientN.shouldOverridUrlLoading.WebViewRunnable.run, pageId=" + pageId);
                        listener_onWebControl.onJsCall(pageId, "", "", key);
                    }
                });
                thread.start();

                return true;
            }

            // Non-local links are handed off only after the page has finished; before that they
            // fall through and the WebView loads them. mailto and http links go to onMailTo with
            // the stripped URL, asset links are ignored, and other schemes are launched as
            // intents.
            if (_isLocalUrl == false && isPageFinished) {
                AppLog.logInfo("OhaWebViewCtrl.shouldOverrideUrlLoading cp0;" + isPageFinished);

                if(url.startsWith("mailto:") || url.startsWith("http")) {
                    if (AppConfig.logEnabled) {
                        mainHandler.post(new OhaBaseTask(url) {
                            public void run() {
                                Toast.makeText(context, "mail to : " + this.key, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    listener_onWebControl.onEvent("Web_EVEN", "OhaWebViewCtrl.shouldOverrideUrlLoading mailto URL=" + url, true);

                    listener_onWebControl.onMailTo(tempUrl);
                } else if(url.startsWith("file:///android_asset")) {
                    //assetは何もしない
                } else {
                    if (AppConfig.logEnabled) {
                        mainHandler.post(new OhaBaseTask(url) {
                            public void run() {
                                Toast.makeText(context, "scheme url : " + this.key, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    listener_onWebControl.onEvent("Web_EVEN", "OhaWebViewCtrl.shouldOverrideUrlLoading scheme URL=" + url, true);

                    AppLog.logInfo("shouldOverrideUrlLoading scheme-->" + url);
                    try {
                        // Parsed as an intent URI, then limited to browsable targets by adding the
                        // BROWSABLE category and clearing the explicit component and selector. A
                        // launch failure is printed, and the link is still consumed.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            AppLog.logInfo("OhaWebViewCtrl.webViewClient.shouldOverrideUrlLoading cp1;" + isPageFinished+ ";pageRedirectCnt="+pageRedirectCnt);

            // A counted navigation expects one more delayed finish, so any armed timeout is
            // cancelled to avoid finishing too early.
            if (shouldCountRedirect(url)) {
                pageRedirectCnt++;
                if (AppConfig.logEnabled)
                    Log.i(AppConfig.logTag, "OhaWebViewCtrl.webViewClient.shouldOverrideUrlLoading: " + url + ", pageRedirectCnt++(" + pageRedirectCnt + ")");
                mainHandler.removeCallbacks(timeOutLoadTask);
            } else {
                if (AppConfig.logEnabled)
                    Log.i(AppConfig.logTag, "OhaWebViewCtrl.webViewClient.shouldOverrideUrlLoading: " + url + ", pageRedirectCnt++(is not have file name)" + pageRedirectCnt);
            }
            return false;
        }

        /**
         * Completes a load: marks it finished, stops the flow timer, and releases the semaphore so
         * runLoadPage returns. It then closes the dialog and popup, clears paused, notifies the
         * listener and the cache callback, and re-enables cookies if the switch is on.
         */
        void finishPageLoad(String url) {
            isPageFinished = true;

            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp1) , (" + pageRedirectCnt + ")");

            if (AppConfig.logEnabled) {
                webViewClient.getCacheSizes();
            }

            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp2) , (" + pageRedirectCnt + ")");
            if (netFlowTimer != null) {
                netFlowTimer.cancel();
                netFlowTimer.purge();
                netFlowTimer = null;
            }

            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp3) , (" + pageRedirectCnt + ")");
            _semaphore.release();
            //ダイアログを閉じる
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            paused = false;
            progressBarCtrl.dismiss();
            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp4) , (" + pageRedirectCnt + ")");
            listener_onWebControl.onWebFinish(url);
            AppLog.logInfo("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp5) , (" + pageRedirectCnt + ")");
            webLoadListener.onError(url);
            if(bEnableAcceptCookieSwitch) {
                mcookieManager.setAcceptCookie(true);
            }
        }
    }


    /**
     * Carries the URL and WebView from onPageFinished into the delayed runnable that decides
     * whether the load is complete.
     */
    public abstract class PageFinishedTask implements Runnable {
        String url;
        WebView view;

        public PageFinishedTask(String _url, WebView _view) {
            url = _url;
            view = _view;
        }
    }

    String tag = "_WebAccess_";

    /**
     * Callbacks to the owner. onJsCall may arrive on a new worker thread or on the JavaScript
     * bridge thread, and onWebFinish on the main thread or on a timer thread.
     */
    public interface WebControlListener {
        void onPageStarted2(String url);

        void onEvent(String _EventNam, String string, boolean _bWriteLog);

        void onError();

        void onCanceled();

        void onWebFinish(String _url);

        String onJsCall(int pageId, String _className, String _mName, String _rOptions);

        void onMailTo(String _oogoParam);
    }


    /**
     * Replaces the no-op default.
     */
    public void setonWebCtrl(WebControlListener listener) {

        this.listener_onWebControl = listener;
    }

    public interface UrlLoadingListener {
        void onUrlLoadError(WebView view, int errorCode, String description, String failingUrl);
    }

    /**
     * Must be called before any page error can occur, since onReceivedError uses this listener
     * without a null check.
     */
    public void setonWebUrlLoading(UrlLoadingListener listener) {

        this.listener_UrlLoading = listener;
    }

    /**
     * Fields are set before webAccessInit because that method uses context, _webView, pageId and
     * isBgWebView. The popup, its listener and the connectivity service are set up afterwards, and
     * all three must exist before the first load.
     */
    public OhaWebViewCtrl(Context _context, WebView _webview, View _signView, int _pageId, boolean _isBgWebView) {

        if (AppConfig.logEnabled)
            Log.i("TENS", "OhaWebViewCtrl conductor");

        context = _context;
        _webView = _webview;
        pageId = _pageId;
        _handler = new Handler(Looper.getMainLooper());
        isWebLoading = false;
        isBgWebView = _isBgWebView;
        webAccessInit();

        progressBarCtrl = new LoadingPopup(context);
        // onShow stops the flow check, pauses the cache, stops loading and releases the waiting
        // loader as a cancel. onDismiss releases it only while a flow timer is still referenced.
        progressBarCtrl.setDismissListener(new DismissListener() {
            @Override
            public void onShow() {
                if (netFlowTimer != null) {
                    netFlowTimer.cancel();
                    netFlowTimer.purge();
                    netFlowTimer = null;
                }
                webViewClient.pauseCache();

                _webView.stopLoading();
                if(isPageFinished == false && AppConfig.logEnabled) {
                    Log.d("YM_TEST", "YM_TEST onCanceled");
                }

                _semaphore.release();
                listener_onWebControl.onCanceled();
            }
            @Override
            public void onDismiss() {
                if(AppConfig.logEnabled)
                    Log.i("TENS", "progressBarCtrl onDismiss");

                if(netFlowTimer != null) {
                    netFlowTimer.cancel();
                    netFlowTimer.purge();
                    _semaphore.release();
                }
            }
        });

        // checkNetwork reads this, so loads depend on the constructor having finished.
        conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mcookieManager = CookieManager.getInstance();

    }

    protected long curTime = -1;

    /**
     * Resets the redirect count and finished flag, then forces a network load with the given
     * cache-save choice.
     */
    public void runUrlLoadNetwork(final String _url, boolean _isCacheSave) throws Exception {
        AppLog.logInfo("OhaWebViewCtrl.runUrlLoadNetwork start cp0");
        ResetPageFinished();
        runUrlLoadNetwork(_url,_isCacheSave,true);
    }

    /**
     * Same as the two-argument form, with cache saving on.
     */
    public void runUrlLoadNetwork(final String _url) throws Exception {
        AppLog.logInfo("OhaWebViewCtrl.runUrlLoadNetwork start cp1 webViewClient.mbIsSaveCache=" + webViewClient.saveCache);
        AppLog.logInfo("OhaWebViewCtrl.runUrlLoadNetwork start cp2 _url=" + _url);
        ResetPageFinished();
        runUrlLoadNetwork(_url,true,true);
    }


    /**
     * Defaults to a foreground WebView, whose client is tied to the page id.
     */
    public OhaWebViewCtrl(Context _context, WebView _webview, View _signView, int _pageId) {
        this(_context, _webview, _signView, _pageId, false);
    }

    /**
     * Same settings object as _webView.getSettings(), kept for the restore fallback.
     */
    private WebSettings webSettings;

    /**
     * Enables JavaScript, fixes text zoom at 100 and normal size, and allows media without a user
     * gesture. It appends language, country, version 1, platform and, when known, the app version
     * code to the user agent. It then installs the client, its load callbacks and the JavaScript
     * bridge.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void webAccessInit() {
        _webView.getSettings().setJavaScriptEnabled(true);
        webSettings = _webView.getSettings();
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(true);
        webSettings.setTextZoom(100);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        // Pages from file URLs may not reach other origins.
        _webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webSettings.setMediaPlaybackRequiresUserGesture(false);

        String country = LanguageSwitcher.getCountryCode(context);
        String ohaLang = LanguageSwitcher.getLocaleTag(context);
        // Gives a suffix such as ;oLangN:<tag>;oLang:<country>;oVer: 1;oPlateform:Android, where
        // %2d pads 1 to a width of two.
        String _ohaUserAgent = ";oLangN:" + ohaLang+";oLang:" + country + ";oVer:" + String.format("%2d", 1) + ";oPlateform:Android";


        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 means the package lookup failed, and then no appVer token is added.
        if(versionCode != -1)
            _ohaUserAgent = _ohaUserAgent + ";appVer:" + versionCode;

        if (AppConfig.logEnabled)
            Log.i(AppConfig.logTag, "OhaWebViewCtrl _ohaUserAgent=" + _ohaUserAgent);


        webSettings.setUserAgentString(webSettings.getUserAgentString() + _ohaUserAgent);

        if(isBgWebView) {
            webViewClient = new OhaWebViewClientN(context, _webView, webSettings);
        }else {
            webViewClient = new OhaWebViewClientN(context, _webView, webSettings, pageId);
        }


        // Client load callbacks. A stopped load stops the WebView and runs the cancel path. A
        // cancel request either dismisses the popup or shows it with a delayed cancel button. A
        // failed download is reported, and cancels the load when the current URL is official.
        webViewClient.setPageCallback(new PageLoadListener() {
            @Override
            public void onLoadStopped() {

                _handler.post(new Runnable() {
                    public void run() {
                            _webView.stopLoading();
                    }
                });
                WebCancelLoading();
            }

            @Override
            public void onCancelRequested(boolean _isCanceled) {
                // true dismisses the popup. false, while the page is unfinished and the dialog
                // flag is on, shows the popup without message or cancel button and adds both if
                // the page is still unfinished 10 s later.
                if (_isCanceled == true) {
                    _handler.post(new Runnable() {
                        public void run() {
                            progressBarCtrl.dismiss();
                        }
                    });
                } else {
                    if (isPageFinished == false && isNoDialog) {
                        _handler.post(new Runnable() {
                            public void run() {
                                progressBarCtrl.setMessage(null);
                                progressBarCtrl.setCancelVisible(false);
                                progressBarCtrl.show();
                                final Timer waitTimer = new Timer();
                                waitTimer.schedule(new TimerTask() {
                                    public void run() {

                                        if (!isPageFinished) {
                                            _handler.post(new Runnable() {
                                                public void run() {
                                                    progressBarCtrl.setMessage(context.getString(2131558463));
                                                    progressBarCtrl.setCancelVisible(true);
                                                }
                                            });
                                        }
                                        waitTimer.cancel();
                                    }
                                }, 10000);
                            }
                        });
                    }
                    return;
                }
            }

            @Override
            public void onDownloadFinished() {
            }

            @Override
            public void onDownloadFailed() {
                if (AppConfig.logEnabled)
                    Log.e("oha", "OhaWebViewCtrl DownloadFail");

                listener_onWebControl.onError();

                // mOfficialBgUrl is created only by runLoadPage, so this check relies on a load
                // having started first.
                if(mOfficialBgUrl.isOfficialUrl(CurrentUrl)) {
                    WebCancelLoading();
                }
            }
        });



        // The mode must be set before the client is installed on the WebView.
        webViewClient.setLoadingMode(OhaWebViewClient.MODE_FOREGROUND);
        _webView.setWebViewClient(webViewClient);




        ohaJsObj = new JsBridge(context);
        // Bridge commands. Loopback runs OHA_TEST and returns the part after the underscore;
        // androidSetting opens Wi-Fi settings through Home with request code 0 and returns OK;
        // anything else goes to onJsCall. The remaining callbacks go to jsIntf.
        ohaJsObj.setCallback(new CommandHandler() {
            @Override
            public String runCommand(String cmdData) {
                // Bridge methods run on a WebView background thread rather than the main looper,
                // so runJavaCmd's UI-thread check passes here.
                if (cmdData.startsWith("oha://loopback_")) {
                    String tStr[] = cmdData.split("_");
                    try {
                        runJavaCmd("OHA_TEST", new String[]{"S" + tStr[1]});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return tStr[1];
                } else {

                    if (cmdData.startsWith("oha://androidSetting")) {
                        //start Activity
                        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        ((Home) context).startActivityForResult(intent, 0);

                        return "OK";
                    } else {
                        return listener_onWebControl.onJsCall(pageId, "", "", cmdData);
                    }
                }
            }

            @Override
            public void onSwift() {
                jsIntf.onSwift();
            }

            @Override
            public void writeData(int type, byte[] buffer) {
                jsIntf.writeData(type, buffer);
            }

            @Override
            public String readData(int type, byte ctrl, byte option, int timeout) throws Exception {
                return jsIntf.readData(type, ctrl, option, timeout);
            }

            @Override
            public void onTest(String test) {
                Log.i(AppConfig.logTag, "OhaJsInterface_OHA_TEST(" + test + ")");

                try {
                    runJavaCmd("OHA_TEST", new String[]{"S" + test});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStopPolling() {
                jsIntf.onStopPolling();
            }
        });
        // Page scripts reach the bridge as the global object OhaJsInterface.
        _webView.addJavascriptInterface(ohaJsObj, "OhaJsInterface"); //The JsInterface object name is used in JavaScripts.
    }


    /**
     * No-op default that setJsInterface replaces; readData returns null until then.
     */
    private CommandHandler jsIntf = new CommandHandler(){

        @Override
        public void onStopPolling() {

        }

        @Override
        public void onTest(String test) {

        }

        @Override
        public String runCommand(String cmdData) {

            return null;
        }

        @Override
        public void onSwift() {

        }

        @Override
        public void writeData(int type, byte[] buffer) {


        }

        @Override
        public String readData(int type, byte option, byte option2, int wait) {


            return null;
        }
    };

    /**
     * javascript の関数を呼び出す UIスレッドからは実行できない
     *
     * @param methodName
     *            メソッド名 ("!"で始まる場合はそのままスクリプトとして扱う)
     * @param params
     *            パラメター　S+String D+Digit のみ
     * @throws Exception
     */
    public void runJavaCmd(String methodName, String[] params) throws Exception {
        // Builds either a raw script (for names starting with !) or a call name(args), then posts
        // it to the main thread for evaluation. Sets isPageStart there, so the next onPageStarted
        // resets the redirect count and finished flag.
        boolean isUiThread = (Looper.myLooper() == Looper.getMainLooper());
        if (isUiThread) {
            throw new Exception("OhaWebViewCtrl.runJavaCmd can't be run by UI thread!!");
        }

        String _script;
        if(methodName.startsWith("!")){
            _script = "javascript: " + methodName.substring(1);
        } else {
            String paramStr = "";
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    String p = params[i];
                    if(p != null) {
                        // S values are wrapped in double quotes, D values are inserted raw, and
                        // null becomes an empty string. For example f with Sab, D3 and null builds
                        // f("ab", 3, "").
                        switch (p.charAt(0)) {
                            case 'S':
                                paramStr += "\"" + p.substring(1) + "\"";
                                break;
                            case 'D':
                                paramStr += p.substring(1);
                                break;
                            // A value with another leading letter is logged and left out, but the
                            // separator is still added, so X1 followed by D2 gives ", 2".
                            default:
                                Log.e(tag, "WebViewController.runJavaCmd fail, Cmd name:" + methodName + ", Parameter " + i + " is not correct!!" + p);
                        }
                    } else {
                        paramStr += "\"\"";
                    }
                    if (i < params.length - 1) {
                        paramStr += ", ";
                    }
                }
            }
            AppLog.logInfo("OhaWebViewCtrl.runJavaCmd cpX, (javascript: " + methodName + "(" + paramStr + ");");
            String _JSStr = "javascript: " + methodName + "(" + paramStr + ");";
            String _JSStr2 = methodName + "(" + paramStr + ")";
            if(AppConfig.logEnabled)
                Log.i("TENS", "runJavaCmd:" + _JSStr2);

            // The non-! form is evaluated without a javascript: prefix, as evaluateJavascript
            // expects plain script.
            _script = _JSStr2;
        }


        _handler.post(new OhaBaseTask(_script) {
            public void run() {

                isPageStart = true;
                if(AppConfig.logEnabled)
                    Log.i("TENS", "runJavaCmd in Post0(" + key + "), MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
                AppLog.logInfo("OhaWebViewCtrl. start cmd=" + key);

                try {
                    // When logging is on, scripts starting with OHA_INTR are counted.
                    if(AppConfig.logEnabled)
                    if(!(key.indexOf("OHA_INTR") != 0)){
                        mnCount++;
                    }

                    //Must be call back MainLoop. cause Webviewkit is running on main thread.
                    _webView.evaluateJavascript(key, new ValueCallback() {
                        // evaluateJavascript must be called on the main thread, which is why this
                        // is posted; the result comes back as a JSON-encoded string.
                        public void handleResult(String result) {
                            AppLog.logInfo("OhaWebViewCtrl.runJavaCmd.evaluateJavascript.onReceiveValue = " + result);
                            // Any result containing isUiAlive reports the page UI as alive.
                            if(result.indexOf("isUiAlive") >= 0) {
                                listener_onWebUi.onUiAlive(true);
                            }
                        }

                        @Override
                        public void onReceiveValue(Object value) {
                            handleResult((String) value);
                        }

                    });
                    AppLog.logInfo("OhaWebViewCtrl. end cmd= " + key);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logError("OhaWebViewCtrl.runJavaCmd.evaluateJavascript.Exception = " + e.toString());
                }
            }
        });

    }


    public interface WebUiListener {
        void onUiAlive(boolean uiIsAlive);
    }


    public void setWebUi(WebUiListener listener) {
        this.listener_onWebUi= listener;

    }

    /**
     * Created on the first runLoadPage and reused for all later official-URL checks.
     */
    private CacheManager mOfficialBgUrl = null;
    /**
     * Last official URL loaded; WebCancelLoading falls back to it when CurrentUrl has been
     * cleared.
     */
    String mStrOfficialUrl = "";

    /**
     * LoadUrlRunnable reads this flag to choose between starting the flow check and only logging.
     */
    public void SetIsSaveCache(boolean _bIsSave){
        AppLog.logInfo("OhaWebViewCtrl.SetIsSaveCache(" + _bIsSave + ")");
        webViewClient.saveCache = _bIsSave;
    }

    public void ResetPage() {
        CurrentUrl = "";
    }

    /**
     * Callers use this before a forced reload so that redirect counting starts again from zero.
     */
    public void ResetPageFinished() {
        pageRedirectCnt = 0;
        isPageFinished = false;
    }

    /**
     * Returns false before the first load creates the cache manager.
     */
    public boolean bIsOfficialBgUrlSaveCache() {
        if (mOfficialBgUrl != null) {
            return mOfficialBgUrl.isCachedFlagSet();
        }
        return false;
    }


    /**
     * True only when there is an active network and it reports itself as connected.
     */
    public boolean checkNetwork() {

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {


            return true;
        } else {

            return false;
        }
    }

    /**
     * Runs the page function detecting() by loading a javascript: URL into the WebView.
     */
    @JavascriptInterface
    public void Dection() {
        String command = String.format("javascript: detecting();");
        if (AppConfig.logEnabled)
        Log.d("mass web", "mass web Dection() " + command);
        _webView.loadUrl(command);
    }

    @JavascriptInterface
    public void detectok() {
        String command = String.format("javascript: detectok();");
        if (AppConfig.logEnabled)
        Log.d("mass web", "mass web detectok() " + command);
        _webView.loadUrl(command);
    }

    /**
     * Formats both integers into the call, so 320 and 480 load javascript: webReSize(320,480);.
     */
    @JavascriptInterface
    public void webResize(int a, int b) {
        String command = String.format("javascript: webReSize(%d,%d);", a, b);
        if (AppConfig.logEnabled)
        Log.d("mass web", "mass web detectok() " + command);
        _webView.loadUrl(command);
    }

    @JavascriptInterface
    public void omassgo() {
        String command = String.format("javascript: omassgo();");
        if (AppConfig.logEnabled)
        Log.d("mass web", "mass web omassgo() " + command);
        _webView.loadUrl(command);
    }

    @JavascriptInterface
    public void omassbreak() {
        String command = String.format("javascript: omassbreak();");
        if (AppConfig.logEnabled)
        Log.d("mass web", "mass web omassbreak() " + command);
        _webView.loadUrl(command);
    }

    @JavascriptInterface
    public void plugout() {
        String command = String.format("javascript: plugout();");
        if (AppConfig.logEnabled)
        Log.d("mass web", "mass web USBDetach " + command);
        _webView.loadUrl(command);
    }


    /**
     * Only logs the message; callbackId is not used.
     */
    @JavascriptInterface
    public void processReturnValue(int callbackId, String message) {
        //Called from JavaScript
        AppLog.logInfo("processReturnValue=" + message);
    }

    /**
     * Posted to the main thread. It releases the waiting loader and reports the cancel. If
     * CurrentUrl is empty it falls back to the last official URL, and when that URL is official it
     * immediately tries restoring the previous cached copy.
     */
    void WebCancelLoading() {
        _handler.post(new Runnable() {
            public void run() {

                if (isPageFinished == false && AppConfig.logEnabled) {
                    Log.d("YM_TEST", "YM_TEST CancelLoading");
                }
                _semaphore.release();

                listener_onWebControl.onCanceled();
                if (AppConfig.logEnabled) {
                    Log.d("YM_TEST", "YM_TEST CancelLoading CurrentUrl=" + CurrentUrl);
                }
                if (CurrentUrl.length() == 0) {
                    CurrentUrl = mStrOfficialUrl;
                    if (AppConfig.logEnabled)
                        Log.d("YM_TEST", "YM_TEST CancelLoading cp2 CurrentUrl=" + CurrentUrl);
                }

                if(mOfficialBgUrl.isOfficialUrl(CurrentUrl)) {
                    ChkOfficialBgURL(CurrentUrl, 0);
                }
            }
        });
    }


    /**
     * Stops the current load without a replacement URL.
     */
    public void onStopLoading() {
        onStopLoading(null);
    }
    /**
     * Does nothing when the new URL equals the current one, or in offline-only mode. Otherwise it
     * releases any waiting loader (which then throws because the page is unfinished), drops the
     * pending load runnable, stops the flow timer, pauses the cache, stops the WebView and clears
     * CurrentUrl.
     */
    public void onStopLoading(String _newUrl) {
        if (AppConfig.logEnabled)
        Log.i("TENS", "OhaWebViewCtrl onStopLoading");
        if (_webView != null
                && _newUrl != null
                && CurrentUrl != null
                && _newUrl.compareTo(CurrentUrl) == 0) {
            if (AppConfig.logEnabled)
            Log.i("TENS", "OhaWebViewCtrl onStopLoading url is same :" + _newUrl);
            return;
        }
        if (AppConfig.isOfflineOnly) {
            return;
        }

        if (_semaphore != null) {
            _semaphore.release();
        }

        if (mLoadUrlRunnable != null) {
            _handler.removeCallbacks(mLoadUrlRunnable);
        }

        // The flow timer is cancelled but left referenced, and a second permit is released.
        if (netFlowTimer != null) {
            netFlowTimer.cancel();
            netFlowTimer.purge();
            _semaphore.release();
        }

        // Reached only when isOfflineOnly is false, because of the return above.
        if (!AppConfig.isOfflineOnly) {
            webViewClient.pauseCache();
            _webView.stopLoading();
        }


        CurrentUrl = "";
        if (AppConfig.logEnabled)
        Log.i("TENS", "OhaWebViewCtrl onStopLoading end");
        // Wakes one thread, if any, waiting on syncObj's monitor.
        if (syncObj != null) {
            synchronized (syncObj) {
                syncObj.notify();
            }
        }

        if(bEnableAcceptCookieSwitch){
            mcookieManager.setAcceptCookie(true);
        }

    }


    /**
     * No-op cache callback that receives load errors and completion reports.
     */
    private CacheCallback webLoadListener = new CacheCallback() {
        @Override
        public void onStatus(String url, int status, String info) {

        }

        @Override
        public void onError(String url)
        {

        }
    };


    public boolean isPageFinished() {
        return isPageFinished;
    }

    /**
     * Non-forced form: skips the load when the URL equals CurrentUrl.
     */
    public void runUrlLoadLocal(String _url) throws Exception {
        runUrlLoadLocal(_url, false);
    }

    /**
     * Loads from cache first under syncObj, blocking until the page finishes. Returns false
     * without loading when not forced and the URL equals CurrentUrl; returns true after a
     * completed load. Exceptions other than an interrupt propagate from runLoadPage and leave the
     * cache mode as it was set here.
     */
    public boolean runUrlLoadLocal(String _url, boolean _isForced) throws Exception {
        AppLog.logInfo("OhaWebViewCtrl.runUrlLoadLocal(" + _url + ") start");

        mbIsRunByNetWork = false;
        if (!_isForced && _url.compareTo(CurrentUrl) == 0) {
            if (AppConfig.logEnabled) {
                ((Home) context).logEvent("A_Debug", "webohactrl.runUrlLoadLocal:CurrentUrl is same", true);
            }
            return false;
        }
        AppLog.logInfo("OhaWebViewCtrl.runUrlLoadLocal(" + _url + ") start cp2");

        // Set before loading so a concurrent call with the same URL is skipped; error paths reset
        // it to empty.
        CurrentUrl = _url;

        synchronized (syncObj) {
            AppLog.logInfo("OhaWebViewCtrl.runUrlLoadLocal(" + _url + ") start cp3");

            isPageStart = true;
            pageRedirectCnt = 0;
            isPageFinished = false;

            if (AppConfig.logEnabled) {
                Log.i("TENS", "runUrlLoadLocal(" + _url + "), start0");
            }

            if(AppConfig.trimPathSlash){
                try {
                    String ss = URLDecoder.decode(_url, "UTF-8");
                    if(ss != null) {
                        Uri hs = Uri.parse(ss);
                        String strPath = hs.getEncodedPath();

                        AppLog.logInfo("OhaWebViewCtrl.runUrlLoadLocal _path =" + strPath);
                        if (strPath != null && strPath.length() > 0 && strPath.contains(".") == false &&
                                strPath.lastIndexOf("/") + 1 == strPath.length()) {

                            AppLog.logInfo("OhaWebViewCtrl.runUrlLoadLocal _path cp0 =" + strPath);
                            strPath = strPath.substring(0, strPath.lastIndexOf("/"));
                            // The slash is cut from the raw URL at its last /, while the check
                            // used the decoded path.
                            _url = _url.substring(0, _url.lastIndexOf("/"));
                            AppLog.logInfo("OhaWebViewCtrl.runUrlLoadLocal _path cp1 =" + strPath);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


            try {
                runLoadPage(_url, false,_isForced);
            } catch (InterruptedException e) {
                if (AppConfig.logEnabled)
                    Log.e("TENS", "OhaWebViewCtrl.runUrlLoadLocal Exception:" + e.toString());
                e.printStackTrace();
                listener_onWebControl.onEvent("A_EX", "OhaWebViewCtrl.runUrlLoadLocalException:" + e.toString(), true);
                CurrentUrl = "";
                throw e;
            }
            // Restored only after a successful load; runLoadPage may itself have changed the mode
            // for official URLs in between.
            _webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        if (AppConfig.logEnabled)
            Log.i("TENS", "runUrlLoadLocal(" + _url + "), quit");

        return true;
    }


    /**
     * Network load that blocks until the page finishes. Returns false without loading when not
     * forced and the URL equals CurrentUrl. _isCacheSave only decides whether the load holds
     * syncObj; both branches otherwise reset the counters, choose the cache mode by connectivity,
     * load and restore LOAD_DEFAULT.
     */
    @SuppressLint("NewApi")
    public boolean runUrlLoadNetwork(final String _url, boolean _isCacheSave, boolean _isForced) throws Exception {
        mbIsRunByNetWork = true;
        if (bEnableAcceptCookieSwitch) {
            mcookieManager.setAcceptCookie(false);
        }
        AppLog.logInfo("OhaWebViewCtrl.runUrlLoadNetwork start _url=" + _url);
        if (_isForced == false) {
            if (_url.compareTo(CurrentUrl) != 0) {

                Log.i("TENS", "OhaWebViewCtrl.runUrlLoadNetwork _isForced  :" + CurrentUrl + ":" + _url);

            } else{
                Log.i("TENS", "OhaWebViewCtrl.runUrlLoadNetwork !_isForced return :" + CurrentUrl);
                return false;

            }
        }

        CurrentUrl = _url;

        if (_isCacheSave) {
            synchronized (syncObj) {
                if (AppConfig.logEnabled)
                Log.i("TENS", "runUrlLoadNetwork(" + _url + "), start0");

                isPageStart = true;
                pageRedirectCnt = 0;
                isPageFinished = false;

                // Online reads the cache first and falls back to the network; offline uses only
                // the cache. runLoadPage may override this for official URLs.
                if (checkNetwork()) {
                    _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                } else {
                    _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                }

                runLoadPage(_url, false,_isForced);
                _webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
        } else{
            if (AppConfig.logEnabled)
            Log.i("TENS", "runUrlLoadNetwork(" + _url + "), start0");

            isPageStart = true;
            pageRedirectCnt = 0;
            isPageFinished = false;

            if (checkNetwork()) {
                _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }

            runLoadPage(_url, false,_isForced);
            _webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        AppLog.logInfo("OhaWebViewCtrl.runUrlLoadNetwork end");
        return true;
    }

    public void onProgressChanged(int progress) {
    }

    /**
     * Replaces the delegate for bridge callbacks other than runCommand.
     */
    public void setJsInterface(CommandHandler objectName) {
        this.jsIntf = objectName;
    }


    ArrayList<Object> urlDbObj;

}
