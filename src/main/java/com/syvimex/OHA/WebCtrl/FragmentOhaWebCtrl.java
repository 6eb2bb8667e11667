package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.datalog.AppUtils;
import app.util.AppLog;
import app.util.ImageUtils;
import app.util.LanguageSwitcher;
import app.util.PopupHelper;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.FloatingWindowManager;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;

/**
 * A device's web page as a tab of Home: the page (bgWebView) with the model's controller page
 * (webView) over it, both driven by OhaWebViewCtrl. The same controller as
 * com.syvimex.webctrl.OhaWebPanel, which shows it as a panel. Home sets the page's fields
 * (pageId, ohaId, pageIdx, softUrl, baseUrl) and its callbacks before the tab is shown.
 */
public class FragmentOhaWebCtrl extends Fragment {

    /** Told of a page WebView's scrolling and of vertical drags (ScrollWebView, ohaScrollWebView). */
    public interface ScrollListener {
        /**
         * Receives the new and old scroll offsets; the page's listener in initBgWebView reads only
         * the vertical pair, t and oldt.
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);

        /**
         * The page's listener leaves this empty, so nothing happens on a visibility change.
         */
        void onVisibilityChanged(boolean visible);
    }

    /** What a web page asks of its host: the device (commands, reads, raw bytes) and the page's events. */
    public interface WebCallback {
        /**
         * Reached through the JS bridge's readData. Its string goes back to the page unchanged,
         * and any exception it throws propagates to the bridge.
         */
        String computeCode(int devId, byte head, byte cmd, int regAddress) throws Exception;

        /**
         * Last stop for every command that onWebClick or the page's listener does not answer
         * itself. The controller passes its own index here; the page passes -1.
         */
        String queryValue(int index, int pageId, String cmd);

        void onCapture(int index, Bitmap bitmap);

        void onProgress(int value);

        void onMessage(int index, String message);

        /**
         * Receives every controller command through logCommand, tagged J_CMD and prefixed with the
         * page index and OHA id, including commands that are later dropped.
         */
        void onNavigate(String tag, String msg, boolean isInfo);

        void onSizeChanged(int width, int height);

        /**
         * Called when the controller page starts loading a URL.
         */
        void onUrlChanged(String url);

        void onEvent(int index, String category, String data);

        /**
         * Receives raw bytes from both WebViews' writeData and from the app timer. The timer
         * passes this page's deviceId, and the bridges pass whatever id the page gave.
         */
        void onBinaryOut(int devId, byte[] data);

        /**
         * Called for every finish the controller reports, before the check for whether its whole
         * load has finished.
         */
        void onWebFinish(String url);

        void onPageReady();
    }

    /** A posted or threaded job with the one value it needs. */
    public static abstract class ParamTask implements Runnable {
        protected boolean boolValue;
        protected int intValue;
        protected String strValue;

        /**
         * Each constructor fills only its own fields; the rest keep Java defaults (false, 0,
         * null).
         */
        public ParamTask(boolean value) {
            boolValue = value;
        }

        public ParamTask(int value) {
            intValue = value;
        }

        public ParamTask(String value) {
            strValue = value;
        }

        /**
         * Used by runCommand's cache switch, which needs the command and whether it starts with
         * "!!".
         */
        public ParamTask(String value, boolean flag) {
            strValue = value;
            boolValue = flag;
        }
    }

    /** A page command with its arguments. */
    abstract class ArrayCommandTask implements Runnable {
        protected String cmd;
        protected String[] arg;

        ArrayCommandTask(String cmd, String[] arg) {
            this.cmd = cmd;
            this.arg = arg;
        }
    }

    /** Runs a command to the controller page off the main thread, as runCommand must. */
    static class CmdTask extends ArrayCommandTask {

        /**
         * Held so this static nested class can both construct its inner base class through the
         * fragment and call runCommand on it.
         */
        final FragmentOhaWebCtrl outer;

        CmdTask(FragmentOhaWebCtrl outer, String cmd, String[] arg) {
            // ArrayCommandTask is an inner class, so its constructor must be called on a fragment
            // instance.
            outer.super(cmd, arg);
            this.outer = outer;
        }

        @Override
        public void run() {
            // runCommand throws on the main thread, so callers start this task on a new Thread.
            try {
                // Exceptions are printed and swallowed, so a failing command never escapes run().
                this.outer.runCommand(this.cmd, this.arg);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /** Runs a command to the page, then tells the page again of its sub-device, if any. */
    static class JavaCmdTask extends ArrayCommandTask {

        final FragmentOhaWebCtrl outer;

        JavaCmdTask(FragmentOhaWebCtrl outer, String cmd, String[] arg) {
            outer.super(cmd, arg);
            this.outer = outer;
        }

        @Override
        public void run() {
            try {
                // Goes straight to the page's controller rather than through runCommand, so
                // runCommand's main-thread check, lock flags and DevReady wait do not apply.
                if(outer.bgWebViewCtrl!=null)
                    outer.bgWebViewCtrl.runJavaCmd(cmd,arg);
                // Runs even when bgWebViewCtrl is null; an interrupted sleep skips the plug-in
                // step below.
                Thread.sleep(2*1000);

                // A plug-in failure is caught here on its own.
                try{
                    // Sends OHA_SubDevPlugIn again with the stored model and page, so a page that
                    // has just received OHA_DevReady learns of the sub-device. subDevPlugIn sends
                    // nothing while deviceName is null.
                    outer.subDevPlugIn(outer.deviceName, outer.subDevSoftUrl, null);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /** The page's id: its folder OhaPage_N and Home's key for its updates. */
    public int pageId = -1;
    /** The page's OHA id, which its device commands and cookies carry. */
    public int ohaId = -1;
    /** Home's tab index of the page (its device list index + 2). */
    public int pageIdx = -1;
    /** The page's URL. */
    public String softUrl = "";
    /** The model the page was made for; "&model" marks a page that may have a controller page. */
    public String baseUrl = "";
    /**
     * True from loadBgPage until loadController has finished waiting or has failed.
     */
    public boolean isLoading = false;
    /**
     * Set when the page fails to load, unless the failing URL is the error page itself. While it
     * is true, initLoadPage refuses to load; the next loadBgPage clears it.
     */
    public boolean initLoadFailed = false;
    /** The sub-device plugged into this page's device (a bridge), and its page. */
    public String deviceName = null;
    public String subDevSoftUrl = null;
    /** The status part of the oha://_Stus answer. */
    public String statusParam = "";
    /** The page's controller options (oha_controller_options.txt), once its load has read them. */
    OhaConfig pageConfig;
    /**
     * Without it, resetView(true) returns at once.
     */
    public boolean isOrientationRateSupported = false;

    /**
     * Non-null once onCreateView has run; isReady depends on this.
     */
    public OhaWebViewCtrl bgWebViewCtrl = null;
    /**
     * Drives webView, the controller page, which is laid over the page.
     */
    OhaWebViewCtrl fgWebViewCtrl = null;
    /**
     * Set in onAttach; the cast there fails unless the host activity is Home.
     */
    Home home;
    /**
     * Lets worker threads (the loader, the DevReady waits, command tasks) post view work to the
     * main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    View rootView;
    WebView webView;
    ohaScrollWebView bgWebView;
    RelativeLayout errorLayout;
    TextView wifiSettingsText;
    TextView reloadText;
    ImageView closeView;
    ProgressBar progressBar;
    /**
     * The last URL that failed to load. The reload text loads it again only if it starts with
     * "http".
     */
    String currentUrl = "";
    /** The URL whose loading was started last ("" before the first load). */
    String pageUrl = "";
    /**
     * The controller's last load progress, from 0 to 100. runCommand's first OHA_DevReady polls it
     * until it reaches 100.
     */
    int progress = 0;
    /**
     * -1 means no device: _Stus then answers "false:-1", and startDevReadyThread stops.
     */
    int deviceId = -1;
    private WebCallback webCallback;
    private CommandHandler jsCallback;
    AppTimerManager appTimer = null;
    ShareCtrl screenshotHelper = null;
    /**
     * Set false by the app timer before it asks the controller, and set again by the controller's
     * web-UI callback.
     */
    boolean isUiAlive = true;
    /**
     * The thread waiting to send the first OHA_DevReady. A new OHA_DevReady request or OHA_DevOff
     * interrupts it, and an interrupted wait sends nothing.
     */
    Thread devReadyThread = null;
    /**
     * Once true, later OHA_DevReady commands go straight to the controller instead of waiting for
     * its progress.
     */
    boolean isDevReadySent = false;
    /**
     * Set by OHA_Lock and cleared by OHA_Unlock. While it is true, onWebClick returns null for
     * every command except _Stus, getPhoneSid and reloadUi.
     */
    boolean isLocked = false;
    /**
     * A new one with zero permits is made for each page load. The loader thread acquires it, and
     * the page's finish or the 10-second releaseBgTask gives the permit.
     */
    Semaphore bgLoadSemaphore = null;
    /**
     * Same scheme as bgLoadSemaphore, but for the controller page, released by its finish or by
     * releaseLoadTask.
     */
    Semaphore loadSemaphore = null;
    /**
     * Posted 10 s after a load starts, so the loader thread is not held forever if the page never
     * finishes. It reads the field when it runs, so it releases whichever semaphore is current
     * then.
     */
    final Runnable releaseBgTask = () -> {
        if (bgLoadSemaphore != null) bgLoadSemaphore.release();
    };
    final Runnable releaseLoadTask = () -> {
        if (loadSemaphore != null) loadSemaphore.release();
    };

    // the controller's layout (oha://bodySize_)
    int webLeft = 0, webTop = 0, webRight = 0, webBottom = 0;
    /**
     * The controller's original margins, captured after its first layout pass. setBodySize does
     * nothing until these exist, and "full" restores them.
     */
    ViewGroup.MarginLayoutParams webMargins = null;
    String layoutMode = "";
    /**
     * Percent of the page given to the controller bar; bodySize's RATIO overwrites it, and leftBar
     * and rightBar use it for width.
     */
    int bottomRatio = 15;
    /**
     * Upper cap, in percent, on the bottom bar's height; bodySize's SIDE overwrites it.
     */
    int sideRatio = 20;
    /**
     * Both stay -1 until a bodySize command with a RATIO arrives, and resetView does nothing while
     * both are -1. Each holds the ratio scaled by height over width at the time it was set.
     */
    double viewRate = -1, bodyRate = -1;
    /**
     * True while the controller is not at full size; only then does scrolling the page hide and
     * show it.
     */
    boolean isResized = false;
    /**
     * True for nBottomBar. It selects resetView's bar height from the two ratios instead of from
     * viewRate.
     */
    boolean isBottomBarMode = false;
    /**
     * The root view's height, taken on the first resetView run and kept after that. The close
     * button's size is derived from it.
     */
    int rootHeight = 0;
    /**
     * Counts resetView retries while the root has not yet been laid out again; capped at 10.
     */
    int resetViewCount = 0;
    int baseWidth = 0, baseHeight = 0;

    public void setWebCallback(WebCallback webCallback) {
        this.webCallback = webCallback;
    }

    /** The page's JS bridge listener (Home's pager forwards its onSwift). */
    public void setListener(CommandHandler jsCallback) {
        this.jsCallback = jsCallback;
    }

    public void setDeviceId(int deviceId) {
        AppLog.logInfo("FragmentOhaWebCtrl.SetDevID =" + deviceId);
        this.deviceId = deviceId;
    }

    public int getPageId() {
        return pageId;
    }

    /** The views are made: the page can be loaded and take commands. */
    public boolean isReady() {
        return bgWebViewCtrl != null;
    }

    /** The controller page (the API view) has finished loading. */
    public boolean isMainPageFinished() {
        return fgWebViewCtrl != null && fgWebViewCtrl.isPageFinished();
    }

    public boolean isBgPageFinished() {
        return bgWebViewCtrl != null && bgWebViewCtrl.isPageFinished();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host other than Home throws a ClassCastException here.
        home = (Home) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.view_oha_wv, container, false);
        closeView = (ImageView) rootView.findViewById(R.id.mivCloseView);
        closeView.setOnClickListener(v -> minimizeView());
        // 设置OHA应用定时器
        if (AppConfig.appTimerEnabled || AppConfig.countdownEnabled) {
            // Created only when either timer feature is on. Every other use of appTimer checks the
            // same flags or checks for null.
            appTimer = new AppTimerManager();
            appTimer.setSender(new AppTimerManager.CommandSender() {
                @Override
                public boolean isReady() {
                    // Marks the UI as not alive and asks the controller through oha_api.isUiAlive
                    // on a new thread, since runCommand refuses the main thread. It answers false
                    // at once and does not wait for the reply.
                    isUiAlive = false;
                    new Thread(new CmdTask(FragmentOhaWebCtrl.this, "oha_api.isUiAlive", null)).start();
                    return false;
                }

                @Override
                public void sendBytes(byte[] bytes) {
                    webCallback.onBinaryOut(deviceId, bytes);
                }

                @Override
                public void sendCommand(String cmd) {
                    AppLog.logInfo("mAppTimer.onCmd start strCmd=" + cmd);
                    // Timer commands go through onWebClick as foreground controller commands under
                    // this page's OHA id, so the lock and the hidden-controller check apply to
                    // them.
                    onWebClick(false, ohaId, "", "", cmd);
                }
            });
        }
        // The page's view must exist before the controller's, and both before applyFontSize, which
        // touches both.
        initBgWebView();
        initWebView();
        applyFontSize();
        return rootView;
    }

    /** The settings' font size (DataMainList.pageCounter, 0x100 set: large) on the page's text. */
    public void applyFontSize() {
        if (webView == null)
            return;
        // A plain comparison, so any value of 0x100 or more picks LARGER, not only values with
        // that bit set. For example, 0x0FF gives NORMAL and 0x200 gives LARGER.
        WebSettings.TextSize size = DataMainList.pageCounter >= 0x100 ? WebSettings.TextSize.LARGER : WebSettings.TextSize.NORMAL;
        webView.getSettings().setTextSize(size);
        // Assumes bgWebView exists whenever webView does, which holds after onCreateView.
        bgWebView.getSettings().setTextSize(size);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the app timer with the fragment; OHA_DevOff does the same earlier.
        if (appTimer != null)
            appTimer.onDestroy();
    }

    /** The settings both WebViews share: scripts, storage and cache first; zoom only on the page. */
    void initSettings(WebView view, boolean zoom) {
        WebSettings settings = view.getSettings();
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // 设置是否支持缩放
        settings.setSupportZoom(zoom);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(zoom);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);
        // 启用数据库
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // Web storage goes in the app's private "databases" directory, since mode 0 is
        // MODE_PRIVATE.
        settings.setDatabasePath(home.getDir("databases", 0).getPath());
        settings.setSaveFormData(true);
        // Cache first, then network. runCommand's "!!" command switches the page to LOAD_DEFAULT
        // and a single "!" switches it back.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /** Both WebViews show their load in the one progress bar. */
    void showProgress(int newProgress) {
        // Both WebViews drive this one bar, so the latest report wins. If the controller reaches
        // 100 while the page is at 40, the bar hides until the page reports again.
        if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(newProgress);
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /** The controller page, over the page. */
    void initWebView() {
        webView = (WebView) rootView.findViewById(R.id.mwebView);
        // Colour 0 is fully transparent, so the page shows through wherever the controller draws
        // nothing.
        webView.setBackgroundColor(0);
        // View bounds are only known after layout, so they are read in a post. setBodySize needs
        // them, and until this runs webMargins stays null and bodySize commands do nothing.
        webView.post(() -> {
            webLeft = webView.getLeft();
            webTop = webView.getTop();
            webRight = webView.getRight();
            webBottom = webView.getBottom();
            webMargins = new ViewGroup.MarginLayoutParams(webView.getLayoutParams());
        });
        progressBar = (ProgressBar) rootView.findViewById(R.id.mwebPageProgressBar);

        // pageId is passed by value now, so Home must set it before onCreateView; a later change
        // does not reach either controller.
        fgWebViewCtrl = new OhaWebViewCtrl(home, webView, null, pageId);//为webView创建控制器
        fgWebViewCtrl.setJsInterface(deviceBridge());
        // The controller reports whether its UI is alive. The flag is stored and forwarded to the
        // app timer if there is one.
        fgWebViewCtrl.setWebUi(isAlive -> {
            isUiAlive = isAlive;
            if (appTimer != null)
                appTimer.setUiWorking(isAlive);
        });
        fgWebViewCtrl.setonWebCtrl(new PageListener() {
            @Override
            public String onJsCall(int nId, String key, String sParam, String cmd) {
                // Controller calls are foreground (isBackground false), so the hidden-controller
                // check, bodySize and alpha handling, and the lock all apply.
                return onWebClick(false, nId, key, sParam, cmd);
            }

            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.logEnabled) Log.d("webview", "bratalia web onWebStart.ApiWebView:" + url);
                webCallback.onUrlChanged(url);
            }

            @Override
            public void onWebFinish(String url) {
                if (OhaOptions.debugLog) {
                    Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.ApiWebView(" + url + ")");
                }
                webCallback.onWebFinish(url);
                // Every finish is forwarded, but the loader thread is released only when the
                // controller reports its whole page finished. A finish that leaves isPageFinished
                // false does not wake loadController.
                if (fgWebViewCtrl.isPageFinished()) {
                    if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");
                    if (loadSemaphore != null)
                        loadSemaphore.release();
                }
            }
        });
        // Load errors of the controller page are ignored; only the page shows the error layout.
        fgWebViewCtrl.setonWebUrlLoading((view, errorCode, description, failingUrl) -> { });
        initSettings(webView, false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                showProgress(newProgress);
                progress = newProgress;
                // Also feeds progress, which runCommand's first OHA_DevReady polls.
                fgWebViewCtrl.onProgressChanged(newProgress);
            }
        });
    }

    /** The page. */
    void initBgWebView() {
        bgWebView = (ohaScrollWebView) rootView.findViewById(R.id.mwebView_ctrl);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.mll_wifi_and_reload);
        wifiSettingsText = (TextView) rootView.findViewById(R.id.mtv_wifi_settings);
        reloadText = (TextView) rootView.findViewById(R.id.mtv_reload);
        // Opens the system Wi-Fi settings from the error layout.
        wifiSettingsText.setOnClickListener(v -> home.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0));
        // 刷新界面
        reloadText.setOnClickListener(v -> {
            // Retries the failed URL only if it starts with "http"; other schemes are not
            // reloaded.
            if (currentUrl != null && currentUrl.startsWith("http"))
                bgWebView.loadUrl(currentUrl);
        });
        bgWebView.setSaveEnabled(true);
        bgWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (AppConfig.logEnabled) Log.d("web", "webview_onProgressChanged:" + newProgress);
                showProgress(newProgress);
            }
        });
        // Returns false so the WebView still handles the touch itself after taking focus.
        bgWebView.setOnTouchListener((view, event) -> {
            bgWebView.requestFocus();
            return false;
        });

        bgWebViewCtrl = new OhaWebViewCtrl(home, bgWebView, null, pageId);// 为webView创建控制器
        bgWebViewCtrl.SetIsSaveCache(true);
        bgWebViewCtrl.setJsInterface(deviceBridge());
        bgWebViewCtrl.setonWebCtrl(new PageListener() {
            @Override
            public String onJsCall(int nId, String key, String sParam, String cmd) {
                if (AppConfig.logEnabled) Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick :" + cmd);
                // Page calls differ from controller calls. Nothing is locked or dropped, cookies
                // use the background store with scope -1, and showToast and qrcode are handled and
                // then still passed to queryValue with index -1.
                if (cmd.compareTo("oha://updateUrl") == 0) {
                    return null;
                } else if (cmd.startsWith("oha://showToast_")) {
                    showToast(cmd);
                } else if (cmd.startsWith("oha://qrcode")) {
                    home.showTipDialog(pageIdx);
                } else if (cmd.indexOf("oha://cookie") == 0) {
                    return runCookieCommand(true, -1, cmd);
                }
                return webCallback.queryValue(-1, ohaId, cmd);
            }

            @Override
            public void onWebFinish(String url) {
                if (OhaOptions.debugLog) {
                    Log.i("TENS", "FragmentOhaWebCtrl._WebViewController_bg.OnWebFinish(" + url + ")");
                }
                //切换到正确的页面后，将按钮隐藏掉
                if (url.indexOf(ERROR_PAGE) != 0 && errorLayout.getVisibility() == View.VISIBLE)
                    errorLayout.setVisibility(View.INVISIBLE);
                // As for the controller, only a finished whole page releases the loader waiting on
                // bgLoadSemaphore.
                if (bgWebViewCtrl.isPageFinished()) {
                    if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "FragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
                    if (bgLoadSemaphore != null)
                        bgLoadSemaphore.release();
                }
            }
        });
        bgWebViewCtrl.setonWebUrlLoading((view, errorCode, description, failingUrl) -> {
            // Stored so the reload text can try this URL again.
            currentUrl = failingUrl;
            //调用显示网络设置以及重新刷新的界面
            errorLayout.setVisibility(View.VISIBLE);
            // 将当前页面加载成自定义的错误页面
            if (failingUrl.indexOf(ERROR_PAGE) != 0) {
                // Marks the load as failed so initLoadPage does not start it again. The check
                // above keeps a failing error page from loading itself in a loop.
                initLoadFailed = true;
                // Only CN and TW get their own error page; any other country code falls back to
                // the English one. For example, DE loads the _en page and TW loads the _tw page.
                String strLanguage = LanguageSwitcher.getCountryCode(home);
                if (!strLanguage.equals("CN") && !strLanguage.equals("TW"))
                    strLanguage = "en";
                String strUrl_encode;
                try {
                    strUrl_encode = URLEncoder.encode(failingUrl, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    strUrl_encode = "";
                }
                // The failing URL is percent-encoded so it travels whole as the URL query
                // parameter of the chosen error page.
                view.loadUrl(String.format("%s_%s.html?URL=%s", ERROR_PAGE, strLanguage.toLowerCase(), strUrl_encode));
            }
        });
        // The page, unlike the controller, supports pinch zoom.
        initSettings(bgWebView, true);

        bgWebView.setOnScrollChangedCallback(new ScrollListener() {
            // Tracked only inside this listener; visibility changes made elsewhere, such as by
            // minimizeView, do not update it.
            boolean isvisible = true;

            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                // A full-size controller is never hidden by scrolling.
                if (!isResized)
                    return;
                // Scrolling up by more than 50 px, or being within 200 px of the top, shows the
                // controller; scrolling down by more than 50 px hides it. For example, y going
                // from 300 to 240 shows it, 300 to 360 hides it, and 300 to 330 changes nothing.
                if (oldY - y > 50 || y < 200) {
                    if (!isvisible) {
                        PopupHelper.playAnimation(webView, PopupHelper.AnimationType.Alpha);
                        webView.setVisibility(View.VISIBLE);
                        isvisible = true;
                    }
                } else if (y - oldY > 50 && isvisible) {
                    PopupHelper.playAnimation(webView, PopupHelper.AnimationType.TranslateBT);
                    webView.setVisibility(View.GONE);
                    isvisible = false;
                }
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
            }
        });
    }

    /**
     * Prefix of the bundled error pages; any URL starting with it is treated as the error page
     * itself.
     */
    static final String ERROR_PAGE = "file:///android_asset/html/error_page/default";

    /** The page's own JS bridge: reads and writes go to the device through the host. */
    CommandHandler deviceBridge() {
        return new CommandHandler() {
            @Override
            public String runCommand(String runCmd) {
                return null;
            }

            @Override
            public void onSwift() {
                // jsCallback may be unset, and then onSwift is dropped.
                if (jsCallback != null)
                    jsCallback.onSwift();
            }

            @Override
            public void writeData(int nId, byte[] data) {
                // The bridge's id goes to the host unchanged as the device id.
                webCallback.onBinaryOut(nId, data);
            }

            @Override
            public String readData(int nId, byte head, byte cmd, int nRegAddress) throws Exception {
                return webCallback.computeCode(nId, head, cmd, nRegAddress);
            }

            @Override
            public void onTest(String value) {
            }

            @Override
            public void onStopPolling() {
            }
        };
    }

    /** What both WebViews do alike with their links and load events. */
    abstract class PageListener implements OhaWebViewCtrl.WebControlListener {
        @Override
        public void onCanceled() {
        }

        @Override
        public void onPageStarted2(String url) {
        }

        @Override
        public void onError() {
        }

        /**
         * Opens http(s) links in another app with ACTION_VIEW and mailto links with ACTION_SENDTO;
         * any other scheme is ignored.
         */
        @Override
        public void onMailTo(String url) {
            if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                home.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (url.indexOf("mailto:") == 0) {
                home.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            }
        }

        @Override
        public void onEvent(String even, String eventName, boolean fatal) {
            // Only the event name and the fatal flag are logged; the first argument is not used.
            home.logEvent("A_EX", eventName, fatal);
        }
    }

    void showToast(String cmd) {
        final String[] _pArray = cmd.split("_");
        if (_pArray.length >= 2) {
            try {
                // Decoding runs on the calling thread, so a bad escape throws and nothing is
                // shown; only the toast itself is posted to the main thread.
                mainHandler.post(new ParamTask(URLDecoder.decode(_pArray[1], "utf-8")) {
                    @Override
                    public void run() {
                        Toast.makeText(home, strValue, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * oha://cookie_write_KEY_VALUE, _read_KEY_DEFAULT (the stored value, else DEFAULT), _remove_KEY
     * and _removeAll, kept per page (scope) and per WebView. OhaWebPanel answers them here too.
     */
    public static String runCookieCommand(boolean isBackground, int scope, String cmd) {
        // 替换掉_ 以便进行拆分, 去掉每段开头的@
        String[] _pArray = cmd.replace("_", "_@").split("_");
        for (int i = 0; i < _pArray.length; i++) {
            _pArray[i] = _pArray[i].substring(1);
        }
        // write and read need exactly four parts, so a key or value containing an underscore turns
        // the command into another length and it is not written or read.
        if (_pArray.length == 4) {
            if (_pArray[1].indexOf("write") == 0) {
                boolean ok = OhaSettings.addCookie(isBackground, scope, _pArray[2], _pArray[3]);
                if (AppConfig.logEnabled) Log.d("oha web view", cmd + (ok ? " : ok" : " : fail"));
            } else if (_pArray[1].indexOf("read") == 0) {
                String sValue = OhaSettings.getCookie(isBackground, scope, _pArray[2]);
                // A stored value counts as absent whenever it contains the text "null" anywhere,
                // and the command's default is returned then.
                return sValue.indexOf("null") >= 0 ? _pArray[3] : sValue;
            }
        }
        if (_pArray.length == 3 && _pArray[1].indexOf("remove") == 0) {
            OhaSettings.removeCookie(isBackground, scope, _pArray[2]);
        }
        if (_pArray.length == 2 && _pArray[1].indexOf("removeAll") == 0) {
            OhaSettings.clearCookieKeys(isBackground, scope);
        }
        // Write, remove and any unrecognised shape give no answer.
        return null;
    }

    void logCommand(String tag, String cmd, boolean isInfo) {
        webCallback.onNavigate(tag, "PageIndex(" + pageIdx + "),OhaId(" + ohaId + "):" + cmd, isInfo);
    }

    /** A command from the controller page (or the app timer): answered here or passed to the device. */
    public String onWebClick(boolean isBackground, final int nPageIdx_oha, final String key, final String path, final String strClickInfo) {
        if (AppConfig.logEnabled)
            Log.i(OhaOptions.logTag, nPageIdx_oha + "FragmentOhaWebCtrl.onWebClick" + (isBackground ? " bg" : "") + " cp0: " + strClickInfo);
        // Every command is logged before any check, so dropped commands still appear.
        logCommand("J_CMD", strClickInfo, true);
        // Controller commands are dropped only while it is INVISIBLE, which loadController sets
        // when there is no controller page. GONE, as set by minimizeView, does not drop them;
        // background commands always pass.
        if (webView.getVisibility() == View.INVISIBLE && !isBackground) {
            if (AppConfig.logEnabled) Log.i(OhaOptions.logTag, nPageIdx_oha + "FragmentOhaWebCtrl.onWebClick normal return View.INVISIBLE:" + strClickInfo);
            return null;
        }
        if (strClickInfo.compareTo("oha://_Stus") == 0)// 获取服务器是否开启以及所选的状态的目录地址
        {
            AppLog.logInfo("FragmentOhaWebCtrl receive oha://_Stus");
            if (AppConfig.floatingEnabled && AppConfig.floatingWindowEnabled && FloatingWindowManager.floatingView != null) {
                mainHandler.post(() -> FloatingWindowManager.floatingView.addMessage(strClickInfo));
            }
            // With the fallback on, a page that has no device yet takes the plugged-in device's
            // id.
            if (AppConfig.plugInIdFallback && AppConfig.plugInIdEnabled && deviceId == -1) {
                setDeviceId(home.getPlugInDevId());
            }
            String strUUID = "", strVersion;
            // If getDeviceUuid throws, the UUID stays "" and the version becomes "". If only
            // getFwVersion throws, the UUID already read is kept.
            try {
                strUUID = home.getDeviceUuid(deviceId);
                strVersion = home.getFwVersion(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
                strVersion = "";
            }
            AppLog.logInfo("mDeviceId=" + deviceId + ";strFwVersion=" + strVersion);
            String strSoftUrl = "";
            // Without uuidSoftUrl, the field holds the page's options JSON with its quotes escaped
            // and prefixed "S". With it, only "&" models send their page's folder and other models
            // send an empty field.
            if (!AppConfig.uuidSoftUrl) {
                strSoftUrl = "S" + pageConfig.configJsonText.replace("\"", "\\\"");
            } else if (baseUrl.startsWith("&")) {
                strSoftUrl = PopupHelper.getUrlFolder(softUrl);
            }
            // The answer is colon-separated, so colons in the status become commas; for example,
            // "a:b" becomes "a,b".
            String strStus = statusParam.replace(":", ",");
            if (AppConfig.useFullDeviceId && AppConfig.plugInIdEnabled)
                strStus = home.getPlugInSoftUrl().replace(":", ",");
            AppLog.logInfo("_Stus OHA_DevReady mDeviceId=" + deviceId + ";strUUID=" + strUUID + ";_softUrl=" + strSoftUrl + ";version:" + strVersion);
            // For example, device 3, status "x", an empty soft field, UUID "U" and version "1.0"
            // give "true:3:x::U:1.0".
            if (deviceId != -1)
                return "true:" + deviceId + ":" + strStus + ":" + strSoftUrl + ":" + strUUID + ":" + strVersion;
            else
                return "false:" + deviceId;
        }
        if (strClickInfo.compareTo("oha://getPhoneSid") == 0) {
            return AppUtils.getSerial(home);
        }
        if (strClickInfo.compareTo("oha://reloadUi") == 0) {
            return "";
        }
        // The lock is checked only after _Stus, getPhoneSid and reloadUi, so those three are
        // answered even while locked.
        if (isLocked) {
            return null;
        }
        // Branches that do not return fall through to the host below. This covers qrcode,
        // showToast, updateBgUrl, background ohaUI, downloadUi, one-argument polling, the
        // start/stop commands, and timer commands whose feature is off.
        if (strClickInfo.startsWith("oha://qrcode")) {// 开启扫一扫
            home.showTipDialog(pageIdx);
        } else if (strClickInfo.startsWith("oha://showToast_")) {
            showToast(strClickInfo);
        } else if (strClickInfo.startsWith("oha://updateUi")) {
            // ohaId is captured in the task now, not read when the task runs.
            mainHandler.post(new ParamTask(ohaId) {
                @Override
                public void run() {
                    webCallback.onProgress(intValue);
                }
            });
            return null;
        } else if (strClickInfo.startsWith("oha://updateBgUrl")) {
            // The decoded URL goes to loadBgPage as its second argument with an empty first one.
            // pageUrl therefore becomes that URL while softUrl keeps the page's own URL.
            final String[] _pArray = strClickInfo.split("_");
            if (_pArray.length >= 2) {
                try {
                    mainHandler.post(new ParamTask(URLDecoder.decode(_pArray[1], "utf-8")) {
                        @Override
                        public void run() {
                            loadBgPage("", strValue, false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (strClickInfo.startsWith("oha://bodySize_")) {
            // Only the controller can change its own layout; background requests get null.
            return isBackground ? null : setBodySize(strClickInfo);
        } else if (strClickInfo.compareTo("oha://updateUrl") == 0) {
            return null;
        } else if (strClickInfo.indexOf("oha://cookie") == 0) {
            return runCookieCommand(isBackground, ohaId, strClickInfo);
        } else if (strClickInfo.indexOf("oha://ohaUI") == 0 && isBackground) {
            // passed on to the host
        } else if (strClickInfo.indexOf("oha://polling_") == 0) {
            if (strClickInfo.split("_").length != 2)
                return null;
        } else if (strClickInfo.indexOf("oha://alpha_") == 0 && !isBackground) {//透明度控制
            mainHandler.post(new ParamTask(strClickInfo) {
                @Override
                public void run() {
                    String[] _pArray = strValue.split("_");
                    if (_pArray.length < 2) return;
                    try {
                        setAlpha(Float.parseFloat(_pArray[1]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return null;
        } else if (strClickInfo.indexOf("oha://downloadUi") == 0) {
            AppLog.logInfo("oha://downloadUi.setEnabled(true) ");
        } else if (strClickInfo.indexOf("oha://searchBar") == 0 || strClickInfo.indexOf("oha://layer") == 0) {
            return null;
        } else if (strClickInfo.indexOf("oha://uuid") == 0) {
            // uuid and sid are answered directly for this page's device, even while the controller
            // is hidden from the host.
            return home.getDeviceUuid(deviceId);
        } else if (strClickInfo.indexOf("oha://sid") == 0) {
            return home.getSerialId(deviceId);
        } else if (strClickInfo.startsWith("bratalia://start_") || strClickInfo.startsWith("bratalia://stop")) {
            AppLog.logInfo("bratalia://start or stop mnPageIdx_oha =" + ohaId);
            // appTimer is non-null whenever countdownEnabled is on, since onCreateView created it
            // then.
            if (AppConfig.countdownEnabled)
                appTimer.handleStopCmd(strClickInfo);
        } else if (strClickInfo.startsWith("oha://countdown")) {
            if (AppConfig.countdownEnabled)
                return appTimer.handleBrataliaCmd(strClickInfo);
        } else if (strClickInfo.startsWith("oha://appTimer")) {
            if (AppConfig.appTimerEnabled)
                return appTimer.handleAppTimerUrl(strClickInfo);
        } else if (strClickInfo.startsWith("oha://uiMin")) {
            minimizeView();
            return "OK";
        } else if (strClickInfo.indexOf(ShareCtrl.sharePrefix) >= 0) {
            if (screenshotHelper == null) {
                screenshotHelper = new ShareCtrl(home);
            }
            if (strClickInfo.indexOf(screenshotHelper.runPrefix) >= 0) {
                screenshotHelper.setShareBitmap(ImageUtils.captureView(isBackground ? bgWebView : webView, 300));
            }
            return screenshotHelper.parseShareData(strClickInfo);
        }
        // Only commands reaching the host are mirrored to the floating window here; _Stus
        // additionally needs floatingWindowEnabled.
        if (AppConfig.floatingEnabled && FloatingWindowManager.floatingView != null) {
            mainHandler.post(() -> FloatingWindowManager.floatingView.addMessage(strClickInfo));
        }
        return webCallback.queryValue(nPageIdx_oha, ohaId, strClickInfo);
    }

    /**
     * oha://bodySize_MODE[_RATIO[_SIDE]]: where the controller page stands over the page: "full",
     * "corner", "bottomBar"/"nBottomBar" (RATIO % high, at most SIDE %), "topBar", "leftBar" or
     * "rightBar" (RATIO % of the page left over).
     */
    String setBodySize(String strClickInfo) {
        String[] _pArray = strClickInfo.split("_");
        if (_pArray.length < 2)
            return null;
        // The mode is stored before the numbers are parsed, so a bad number records the new mode
        // but leaves the layout unchanged.
        layoutMode = _pArray[1];
        try {
            if (_pArray.length >= 3) {
                int nBottom = bottomRatio = Integer.parseInt(_pArray[2]);
                // Stores RATIO times height over width. For a 1000 x 2000 controller with RATIO 15
                // that is 15 / 0.5 = 30, which resetView turns back into 15 % for the same size.
                viewRate = nBottom / ((double) webRight / webBottom);
                if (_pArray.length >= 4) {
                    int nSide = sideRatio = Integer.parseInt(_pArray[3]);
                    // bodyRate is set only the first time; later SIDE values update sideRatio but
                    // leave bodyRate alone.
                    if (bodyRate == -1.0) {
                        bodyRate = nSide / ((double) webRight / webBottom);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (AppConfig.logEnabled) Log.e("webview", "bodySize_: command fail return:" + strClickInfo);
            return null;
        }
        mainHandler.post(() -> {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(webView.getLayoutParams());
            // Nothing is laid out until initWebView's post has captured the original margins.
            if (webMargins == null) {
                if (AppConfig.logEnabled) Log.e("webview", "bodySize_: mMarginsParams==null return");
                return;
            }
            int leftMargin = params.leftMargin;
            int topMargin = params.topMargin;
            int rightMargin = params.rightMargin;
            int bottomMargin = params.bottomMargin;
            if (layoutMode.indexOf("full") == 0) {
                leftMargin = webMargins.leftMargin;
                topMargin = webMargins.topMargin;
                rightMargin = webMargins.rightMargin;
                bottomMargin = webMargins.bottomMargin;
                isResized = false;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.height);
                errorLayout.setLayoutParams(layoutParams);
            } else if (layoutMode.indexOf("corner") == 0) {
                // The controller moves to the lower-right fifth. For example, 1000 x 2000 gives a
                // left margin of 800 and a top margin of 1600.
                topMargin = webBottom * 8 / 10;
                leftMargin = webRight * 8 / 10;
                rightMargin = webMargins.rightMargin;
                bottomMargin = webMargins.bottomMargin;
                isResized = true;
            } else if (layoutMode.indexOf("bottomBar") == 0 || layoutMode.indexOf("nBottomBar") == 0) {
                isResized = true;
                isBottomBarMode = layoutMode.indexOf("nBottomBar") == 0;
                resetView(false);
                return;
            } else if (layoutMode.indexOf("topBar") == 0) {
                topMargin = webTop;
                leftMargin = webLeft;
                rightMargin = webMargins.rightMargin;
                // The bottom margin leaves RATIO % at the top. For example, a height of 2000 with
                // RATIO 15 gives a margin of 1700, leaving a 300 px strip.
                bottomMargin = webBottom * (100 - bottomRatio) / 100;
                isResized = true;
            } else if (layoutMode.indexOf("leftBar") == 0) {
                topMargin = webMargins.topMargin;
                leftMargin = webMargins.leftMargin;
                // leftBar and rightBar also use bottomRatio, here as a share of width. For
                // example, a width of 1000 at RATIO 20 gives a right margin of 800, leaving a 200
                // px column.
                rightMargin = webRight * (100 - bottomRatio) / 100;
                bottomMargin = webMargins.bottomMargin;
                isResized = true;
            } else if (layoutMode.indexOf("rightBar") == 0) {
                topMargin = webTop;
                // Mirror of leftBar: a width of 1000 at RATIO 20 gives a left margin of 800.
                leftMargin = webRight * (100 - bottomRatio) / 100;
                rightMargin = webMargins.rightMargin;
                bottomMargin = webMargins.bottomMargin;
                isResized = true;
            }
            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            // New RelativeLayout params built from margin params carry the size and margins but
            // none of the old layout rules. An unknown mode still lands here, with the current
            // margins unchanged.
            webView.setLayoutParams(new RelativeLayout.LayoutParams(params));
            closeView.setVisibility(View.INVISIBLE);
        });
        return null;
    }

    /** Lays the controller out as a bottom bar: bottomRatio % of the page high, at most sideRatio %. */
    public void resetView(boolean reset) {
        // Nothing is known to lay out until a bodySize command with a ratio has arrived.
        if (viewRate == -1 && bodyRate == -1)
            return;
        // reset = true is the orientation path, and it is honoured only when
        // isOrientationRateSupported is set.
        if (reset && !isOrientationRateSupported)
            return;
        // The task carries reset, read inside as enabled. It runs at once for a reset and after
        // 200 ms otherwise.
        rootView.postDelayed(new OhaBaseTask(reset) {
            @Override
            public void run() {
                // Taken once; later runs, even after a rotation, keep the first height.
                if (rootHeight == 0)
                    rootHeight = rootView.getHeight();
                // On a reset, an unchanged right edge means the root has not been laid out again
                // yet. The method is then queued again 100 ms later, up to 10 times, but this run
                // still goes on below with the current sizes.
                if (enabled && webRight == rootView.getRight()) {
                    // 视图尚未完成布局，稍后再重试一次
                    if (resetViewCount < 10) {
                        resetViewCount += 1;
                        rootView.postDelayed(new OhaBaseTask(enabled) {
                            @Override
                            public void run() {
                                resetView(enabled);
                            }
                        }, 100);
                    } else
                        resetViewCount = 0;
                } else
                    resetViewCount = 0;
                final int nActionBarHeight = home.getActionBarHeight();
                // The root's bounds and margins replace the controller's stored ones, and later
                // bodySize commands compute from these.
                webLeft = rootView.getLeft();
                webTop = rootView.getTop();
                webRight = rootView.getRight();
                webBottom = rootView.getBottom();
                webMargins = new ViewGroup.MarginLayoutParams(rootView.getLayoutParams());
                int nBottomViewHieght = webBottom;
                int nBottomViewHieght_2;
                // For a portrait 1000 x 2000 root with ratios 15 and 20, the candidates are
                // 2000*15/100 = 300 and 1000*20/100 = 200. The smaller, 200, gives a top of 1800.
                // In landscape, both candidates come from the width minus the action bar height.
                if (isBottomBarMode) {
                    int orientation = home.getRequestedOrientation();
                    if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        nBottomViewHieght = (int) ((float) (webRight - nActionBarHeight) * bottomRatio / 100.0);
                        nBottomViewHieght_2 = (int) ((float) (webRight - nActionBarHeight) * sideRatio / 100.0);
                    } else {
                        nBottomViewHieght = (int) ((float) webBottom * bottomRatio / 100.0);
                        nBottomViewHieght_2 = (int) ((float) webRight * sideRatio / 100.0);
                    }
                } else {
                    nBottomViewHieght_2 = nBottomViewHieght;
                }
                if (isResized) {
                    int _nTop;
                    if (isBottomBarMode) {
                        _nTop = webBottom - Math.min(nBottomViewHieght, nBottomViewHieght_2);
                    } else {
                        // With the earlier viewRate 30 on 1000 x 2000, the resize is 30000/2000 =
                        // 15 % and the top is 2000*85/100 = 1700.
                        int _nResize = (int) (webRight * viewRate) / webBottom;
                        _nTop = (webBottom * (100 - _nResize) / 100);
                    }
                    if (baseWidth == 0) {
                        baseWidth = closeView.getWidth();
                        baseHeight = closeView.getHeight();
                    }
                    RelativeLayout.LayoutParams paramsClose = new RelativeLayout.LayoutParams(closeView.getLayoutParams());
                    // The close button is a square two fifths of the bar's height. For example,
                    // rootHeight 2000 with a top of 1800 gives 80 px.
                    paramsClose.width = (rootHeight - _nTop) * 2 / 5;
                    paramsClose.height = (rootHeight - _nTop) * 2 / 5;
                    paramsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    closeView.setLayoutParams(paramsClose);
                    closeView.setVisibility(View.VISIBLE);

                    ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(webView.getLayoutParams());
                    // Only the top margin changes; the sides and bottom keep the root's margins.
                    margins.setMargins(webMargins.leftMargin, _nTop, webMargins.rightMargin, webMargins.bottomMargin);
                    webView.setLayoutParams(new RelativeLayout.LayoutParams(margins));
                }
                RelativeLayout.LayoutParams mwifiSettingsParams = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
                // The error layout gets a tenth of the controller's current height and is hidden
                // until a page load fails.
                mwifiSettingsParams.height = (webView.getHeight() / 10);
                errorLayout.setLayoutParams(mwifiSettingsParams);
                errorLayout.setVisibility(View.INVISIBLE);
            }
        }, reset ? 0 : 200);
    }

    /** Loads the page the first time its tab is shown; false when there is none to show. */
    public boolean initLoadPage() {
        if (!isReady() || softUrl == null || softUrl.length() == 0 || initLoadFailed)
            return false;
        // Loads only when nothing has been loaded yet, so showing the tab again does not reload
        // it.
        if (pageUrl.length() == 0)
            loadSubDevPage(softUrl, false);
        return true;
    }

    /** Shows url as the page (another version of it, or a sub-device's page). */
    public void loadSubDevPage(String url, boolean force) {
        // softUrl changes to the new URL, and no options suffix is added.
        softUrl = url;
        loadBgPage(url, "", force);
    }

    /** Home's list selected a page: this page's own (samePage) or another one for this tab. */
    public void updateUrl(boolean samePage, String url) {
        // Reselecting the page's own current URL does nothing; any other selection loads.
        if (samePage && url != null && url.equals(pageUrl))
            return;
        loadSubDevPage(url, samePage);
    }

    /** A sub-device of this page's device is plugged in: the page is told of its model and page. */
    public void subDevPlugIn(String model, String subSoftUrl, String subConfigUrl) throws Exception {
        deviceName = model;
        subDevSoftUrl = subSoftUrl;
        // A null model only clears the stored fields. As elsewhere here, string arguments carry an
        // "S" prefix and the device id a "D".
        if (model != null && bgWebViewCtrl != null)
            bgWebViewCtrl.runJavaCmd("OHA_SubDevPlugIn", new String[]{"S" + model, "S" + subSoftUrl});
    }

    public void loadBgPage(String url, String configUrl, boolean ignore) {
        String targetUrl = url + configUrl;
        // pageUrl is the two parts joined. updateBgUrl passes an empty first part, so the URL
        // comes from the second.
        pageUrl = targetUrl;
        isLoading = true;
        initLoadFailed = false;
        bgWebViewCtrl.SetIsSaveCache(true);
        // The timeout is posted before the semaphore exists; it reads the field when it runs, 10 s
        // later.
        mainHandler.postDelayed(releaseBgTask, 10000);
        bgLoadSemaphore = new Semaphore(0);
        // loadController blocks on both semaphores, so it runs on its own thread rather than the
        // main one.
        new Thread(new ParamTask(targetUrl) {
            @Override
            public void run() {
                loadController(strValue);
            }
        }).start();
    }

    /**
     * Reads oha_controller_options.txt beside the page: with oha_controller_on, the controller page
     * (oha_controller_url, else the model's default.html) is shown and handed the device and the
     * options; then the page loads and gets OHA_DevReady.
     */
    void loadController(String text) {
        try {
            // 开关控制
            OhaConfig ctrlopCfg = pageConfig = OhaConfig.controllerOptions(home, text);
            String deviceUUID = home.getPlugInSoftUrl();
            // An empty URL means this model has no controller page.
            String controllerUrl = ctrlopCfg.loadControllerUrl(deviceUUID);
            // Cleared before loading so that isPageFinished reflects this load and not the
            // previous one.
            fgWebViewCtrl.ResetPageFinished();
            if (controllerUrl.length() <= 0) {
                // INVISIBLE makes onWebClick drop controller commands and runCommand skip sending
                // to it.
                mainHandler.post(() -> webView.setVisibility(View.INVISIBLE));
            } else {
                mainHandler.post(() -> webView.setVisibility(View.VISIBLE));
                mainHandler.postDelayed(releaseLoadTask, 10000);
                loadSemaphore = new Semaphore(0);
                fgWebViewCtrl.runUrlLoadNetwork(controllerUrl, false);
                try {
                    // Blocks until the controller's whole page finishes or releaseLoadTask fires
                    // 10 s later.
                    loadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mainHandler.removeCallbacks(releaseLoadTask);
                // Backslashes are doubled before quotes are escaped, so the added escapes are not
                // doubled again. For example, {"a":"b\c"} becomes {\"a\":\"b\\c\"}.
                String[] params = new String[]{"D" + home.getPlugInDevId(), "S" + deviceUUID, "S" + ctrlopCfg.configJsonText.replace("\\", "\\\\").replace("\"", "\\\"")};
                try {
                    // Sent directly, not through runCommand, so it does not wait for the
                    // controller's progress.
                    fgWebViewCtrl.runJavaCmd("OHA_DevReady", params);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            bgWebViewCtrl.ResetPageFinished();
            // The page loads only after the controller has loaded or timed out, or straight away
            // when there is no controller.
            bgWebViewCtrl.runUrlLoadNetwork(text, false);
        } catch (Exception e4) {
            // On failure, both timeouts are removed and loading ends without sending OHA_DevReady
            // to the page.
            e4.printStackTrace();
            if (AppConfig.logEnabled) {
                Log.i(AppConfig.logTag, "FragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : " + e4.toString());
            }
            mainHandler.removeCallbacks(releaseLoadTask);
            mainHandler.removeCallbacks(releaseBgTask);
            isLoading = false;
            return;
        }
        try {
            // Waits for the page to finish. If releaseBgTask already fired during the controller
            // wait, its permit is still held and this returns at once.
            bgLoadSemaphore.acquire(1);
        } catch (InterruptedException e6) {
            e6.printStackTrace();
        }
        mainHandler.removeCallbacks(releaseBgTask);
        isLoading = false;
        try {
            // A short pause between the page finishing and the page's OHA_DevReady.
            Thread.sleep(300);
        } catch (InterruptedException e7) {
            e7.printStackTrace();
        }
        sendDevReady();
    }

    /** The page gets OHA_DevReady with the plugged device's id and soft URL. */
    public void sendDevReady() {
        // This OHA_DevReady goes to the page through JavaCmdTask, not to the controller. The
        // sub-device notice follows 2 s later.
        String[] params = new String[]{
                "D" + home.getPlugInDevId(),
                "S" + home.getPlugInSoftUrl(),
        };
        new Thread(new JavaCmdTask(this, "OHA_DevReady", params)).start();
    }

    /**
     * A command (a JS function and its arguments) to the controller page; never on the main
     * thread. "!url" and "!!url" only switch the page's cache mode (cache first, or the default).
     * OHA_DevReady is held until the controller page has loaded; OHA_Lock and OHA_Unlock lock and
     * unlock the page's commands.
     */
    public synchronized void runCommand(String cmd, String[] params) throws Exception {
        // Synchronized, so commands from different threads run one at a time; a long command holds
        // up the rest.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("Error!! FragmentOhaWebCtrl.runJavaCmd() can't be run in main thread, _cmd=" + cmd);
        }
        if (AppConfig.logEnabled)
            Log.i("TENS", "FragmentOhaWebCtrl.runJavaCmd:runJavaCmd(" + cmd + ")");
        // "!"开头只切换缓存模式，"!!"表示使用默认缓存
        if (cmd.startsWith("!")) {
            // For example, "!x" sets LOAD_CACHE_ELSE_NETWORK and "!!x" sets LOAD_DEFAULT. Nothing
            // is sent, and the DevOff and lock handling below is skipped.
            mainHandler.post(new ParamTask(cmd, cmd.startsWith("!!")) {
                @Override
                public void run() {
                    bgWebView.getSettings().setCacheMode(boolValue ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
            });
            return;
        }
        // The first OHA_DevReady for a non-"&" model discards its params. A thread polls progress
        // every 150 ms, up to 200 times (30 s), and then startDevReadyThread builds fresh params.
        // An interrupt during the wait sends nothing.
        if (!baseUrl.startsWith("&") && cmd.compareTo("OHA_DevReady") == 0 && !isDevReadySent) {
            Thread thread = devReadyThread;
            // Only the latest request should send, so an earlier waiting thread is interrupted.
            if (thread != null && thread.isAlive()) {
                devReadyThread.interrupt();
            }
            devReadyThread = new Thread(() -> {
                // 等待页面加载完成后再发送OHA_DevReady
                for (int nCount = 0; progress < 100 && nCount < 200; nCount++) {
                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // Set before the resend, so the OHA_DevReady from startDevReadyThread takes the
                // direct branch below instead of waiting again.
                isDevReadySent = true;
                AppLog.logInfo("SetDevReady start mbIsAlreadySentDevReady=" + isDevReadySent);
                startDevReadyThread(false);
            });
            devReadyThread.start();
        } else if (webView != null && webView.getVisibility() == View.INVISIBLE) {
            if (AppConfig.logEnabled)
                Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runJavaCmd  return View.INVISIBLE:");
        } else if (fgWebViewCtrl != null) {
            fgWebViewCtrl.runJavaCmd(cmd, params);
        }
        // OHA_DevOff is still sent to the controller above before the pending DevReady wait and
        // the timer are stopped.
        if (cmd.compareTo("OHA_DevOff") == 0) {
            Thread thread = devReadyThread;
            if (thread != null && thread.isAlive()) {
                devReadyThread.interrupt();
            }
            if (appTimer != null)
                appTimer.onDestroy();
        } else if (cmd.compareTo("OHA_Lock") == 0) {
            isLocked = true;
        } else if (cmd.compareTo("OHA_Unlock") == 0) {
            isLocked = false;
        }
    }

    /**
     * Tells the controller page that the plugged device is ready: OHA_DevReady(id, soft URL, the
     * page's folder for "&" models, UUID, firmware version, "USB" or "BT").
     */
    public void startDevReadyThread(boolean isUiThread) {
        // Re-reads the plugged-in device from Home, replacing any id set earlier.
        deviceId = home.getPlugInDevId();
        AppLog.logInfo("SetDevReady start mDeviceId=" + deviceId);
        if (deviceId == -1) {
            AppLog.logError("SetDevReady return mDeviceId = " + deviceId);
            return;
        }
        new Thread(new ParamTask(isUiThread) {
            @Override
            public void run() {
                try {
                    // Pauses 800 ms before building the params.
                    Thread.sleep(800);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // params[2] stays null unless the model starts with "&".
                String[] params = new String[6];
                params[0] = "D" + deviceId;
                params[1] = "S" + home.getPlugInSoftUrl();
                if (baseUrl.startsWith("&")) {
                    params[2] = "S" + PopupHelper.getUrlFolder(softUrl).replace("\"", "\\\"");
                }
                String strUUID = "";
                String strVersion = "";
                try {
                    strUUID = home.getDeviceUuid(deviceId);
                    strVersion = home.getFwVersion(deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params[3] = "S" + strUUID;
                params[4] = "S" + strVersion;
                // With this flag on, the firmware version is replaced by the fixed tag "S2.0".
                if (AppConfig.useVersion2Tag)
                    params[4] = "S2.0";
                params[5] = home.isBluetooth(deviceId) ? "SBT" : "SUSB";
                try {
                    // Runs on this worker thread, as runCommand requires.
                    runCommand("OHA_DevReady", params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void setAlpha(float alpha) throws Exception {
        // Accepts 0 to 1 inclusive; anything outside throws before anything is posted.
        if (alpha > 1.0F || alpha < 0.0F) {
            throw new Exception("Alpha value is not a correct value!!");
        }
        mainHandler.post(() -> webView.setAlpha(alpha));
    }

    /** oha://uiMin and the close button: the controller page is hidden and Home's bars with it. */
    public void minimizeView() {
        // GONE rather than INVISIBLE, so onWebClick keeps accepting controller commands while
        // minimised.
        mainHandler.post(() -> {
            setWebVisibility(View.GONE);
            home.setOhaPagerState(true, -1);
            home.setActionBarShown(View.GONE);
        });
    }

    /** Shows or hides the controller page, from any thread. */
    public void setWebVisibility(final int nVisible) {
        // With ignoreZeroVisibility on, VISIBLE requests are dropped entirely, so the controller
        // stays hidden once hidden.
        if (AppConfig.ignoreZeroVisibility && nVisible == View.VISIBLE)
            return;
        if (AppConfig.logEnabled)
            Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.SetApiWebViewVisibility mwebView_ctrl.setVisibility(" + nVisible + ")");
        if (webView == null)
            return;
        // Calls from other threads are re-posted to the main thread, where the same checks run
        // again.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(() -> setWebVisibility(nVisible));
            return;
        }
        // Animates only on a real change. bringToFront keeps the controller above the page when it
        // is shown.
        if (webView.getVisibility() != nVisible) {
            if (nVisible == View.VISIBLE) {
                PopupHelper.playAnimation(webView, PopupHelper.AnimationType.Alpha);
                webView.bringToFront();
            } else {
                PopupHelper.playAnimation(webView, PopupHelper.AnimationType.TranslateBT);
            }
            webView.setVisibility(nVisible);
        }
    }
}
