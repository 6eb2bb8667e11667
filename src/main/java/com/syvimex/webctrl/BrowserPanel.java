package com.syvimex.webctrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppPrefs;
import app.icon.BitmapCallback;
import app.util.AppLog;
import app.util.LanguageSwitcher;
import app.util.PopupHelper;

import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.ScrollWebView;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;
import com.syvimex.home.SearchHelper;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class BrowserPanel {
    /**
     * Notified by close() once the panel deactivates, before the main page is blanked and the root
     * view is removed.
     */
    public interface CloseListener {
        void close();
    }

    private FragmentOhaWebCtrl.WebCallback webCtrlListener;
    private CloseListener closeListener;
    /**
     * Bound to the main looper, so runnables posted from PageLoadTask's worker thread touch views
     * on the UI thread; it also carries the 10-second semaphore timeouts.
     */
    Handler handler;
    Context context;
    /**
     * Kept in step by the main view's onReceivedTitle; a null or empty title resets it to this
     * placeholder.
     */
    String pageTitle = "Title";
    /**
     * Set by attachAndLoad to the text or search URL that is then passed to loadInput.
     */
    String pageUrl;
    RelativeLayout contentLayout=null;
    ProgressBar progressBar;
    TextView titleView;
    /**
     * Bounds of backgroundWebView in its parent, captured after its first layout in
     * initBackgroundWeb; LayoutMarginRunnable turns them into margins for the bar and corner
     * modes.
     */
    int webViewLeft;
    int webViewTop;
    int webViewRight;
    int webViewBottom;
    ScrollWebView mainWebView;
    OhaWebViewCtrl mainWebCtrl=null;
    private RelativeLayout errorLayout=null;
    private TextView wifiSettingsText=null;
    private TextView retryText=null;
    /**
     * Last URL reported by onUrlLoadError; the retry action reloads it only when it starts with
     * http, so the local error page is never retried.
     */
    String failedUrl="";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    String initialUrl="";
    /**
     * Layout params of backgroundWebView captured after first layout; LayoutMarginRunnable reads
     * their margins as the baseline for most modes, so it must not run before that post has
     * executed.
     */
    ViewGroup.MarginLayoutParams originalLayoutParams;
    /**
     * Cookie scope given to both OhaWebViewCtrl instances and to the OhaSettings calls in
     * onWebClick; the main view's onJsCall passes -1 instead.
     */
    int cookieScope = 100;
    private View rootView;
    /**
     * Guards attach and close: attachAndLoad returns early while it is true, close returns early
     * while it is false, and handleBack reports true while it is false.
     */
    public boolean isActive = false;
    public boolean isTrackingEnabled = false;
    public WebView backgroundWebView = null;
    private ViewGroup container;
    ImageView menuButton;
    ImageView closeButton;
    ImageView refreshButton;
    ImageView backButton;
    OhaWebViewCtrl backgroundCtrl = null;
    String scrollMode = "";
    int scrollPercent = 20;
    /**
     * When true, scrolling the main view shows or hides backgroundWebView; LayoutMarginRunnable
     * sets it for each bar and corner mode and clears it for full.
     */
    boolean isScrollLimited = false;
    boolean isScrollReduced = true;
    /**
     * Created fresh by PageLoadTask for each controller load; the worker blocks on it until the
     * background view's finish callback or the timeout runnable below releases a permit.
     */
    Semaphore backgroundLoadSemaphore=null;
    private LayoutInflater inflater;
    /**
     * Posted with a 10-second delay as a timeout; it reads the field when it runs, so it releases
     * whichever semaphore is current and does nothing before the first load.
     */
    Runnable backgroundLoadSemaphoreRelease = new Runnable() {
        public void run() {
            if (backgroundLoadSemaphore != null) {
                backgroundLoadSemaphore.release();
            }
        }
    };
    /**
     * Main-page counterpart: loadPage creates it, the main view's onWebFinish or
     * mainLoadSemaphoreRelease releases it, and PageLoadTask waits on it before sending the ready
     * command.
     */
    Semaphore mainLoadSemaphore = null;
    Runnable mainLoadSemaphoreRelease = new Runnable() {
        public void run() {
            if (mainLoadSemaphore != null) {
                mainLoadSemaphore.release();
            }
        }
    };
    private boolean isBackground = false;
    boolean closeRequested = false;
    SearchView searchView;
    EditText searchEdit=null;
    ListView suggestionList;
    SearchHelper suggestionSource;
    /**
     * Text being typed or loaded; loadInput reads it in its search path and clears it after each
     * load.
     */
    String currentUrl;
    boolean hasQuery=false;
    /**
     * showCloseButton acts only when showsBackButton is true and hidesBackButton is false.
     */
    boolean showsBackButton = true;
    boolean hidesBackButton = false;
    /**
     * Drives the search box: each edit refreshes the suggestion list, and each submit loads the
     * text.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        // Returns false so the SearchView keeps its own handling. Empty text hides the list; any
        // other text is also stored in currentUrl, which loadInput's search path encodes.
        public boolean onQueryTextChange(String newText) {
            if (TextUtils.isEmpty(newText)) {
                suggestionList.setVisibility(View.INVISIBLE);
            } else {
                currentUrl = newText;
                // The item click handler indexes suggestionSource.results by list position, so
                // that list and this array must stay in the same order.
                Object[] result = suggestionSource.searchArray(newText,false);
                showSuggestions(result);
                // Raised above its siblings so the list is not hidden behind the web views.
                suggestionList.bringToFront();
                suggestionList.setVisibility(View.VISIBLE);
            }
            return false;
        }
        // Returning true marks the submit as handled, so the SearchView starts no search of its
        // own. The query is also forwarded to the user manual's search target when both the
        // fragment and the target exist.
        public boolean onQueryTextSubmit(String query) {
            loadInput(query);
            if (((Home)context).userManualFragment != null) {
                if (((Home)context).userManualFragment.searchTarget != null) {
                    ((Home)context).userManualFragment.searchTarget.onQuerySubmit(query);
                }
            }
            return true;
        }
    } ;

    private void loadInput(String input) {
        searchView.clearFocus();
        try {
            if (input.contains("www") && (input.indexOf("http")==-1) && Patterns.WEB_URL.matcher(input).matches()) {
                currentUrl = "http://"+input;
                // Only validates the prefixed text; if it is still malformed, the throw leads into
                // the search path.
                new URL(currentUrl);
            } else {
                new URL(input);
                currentUrl = input;
            }
            loadPage("", currentUrl);
            // Cleared once the load is handed off, so the next typed text starts from empty.
            currentUrl = "";
            searchView.setQuery(currentUrl,false);
            onPageReady();
        } catch(MalformedURLException t) {
            t.printStackTrace();
            String googlePrefix = context.getString(R.string.search_google);
            String baiduPrefix = context.getString(R.string.search_baidu);
            Configuration cfg = context.getResources().getConfiguration();
            String searchPrefix ="https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=";
            // Input equal to the Baidu label forces that engine, input equal to the Google label
            // keeps the default, and any other text picks an engine by locale. For example,
            // choosing the Baidu suggestion while the box holds a phrase arrives here with input
            // as the label and currentUrl as the phrase, so the phrase is searched there.
            if(input.equals(baiduPrefix)) {
                searchPrefix = "http://www.baidu.com/s?wd=";
            } else if (!input.equals(googlePrefix)) {
                // Only an exact match of the zh_CN locale, or AppPrefs.inChina, selects the Baidu
                // prefix for free text.
                if (cfg.locale.equals(Locale.CHINA) || AppPrefs.inChina) {
                    searchPrefix = "http://www.baidu.com/s?wd=";
                } else {
                    searchPrefix = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=";
                }
            }
            // Encodes currentUrl rather than input, so the query is whatever callers stored there;
            // for a label item, that is the search box text.
            loadPage(searchPrefix, encodeQuery(currentUrl));
            currentUrl = "";
            searchView.setQuery(currentUrl,false);
            onPageReady();
        }
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the raw-text fallback only satisfies
     * the checked exception. Spaces come out as + and other reserved characters as percent
     * escapes.
     */
    public static String encodeQuery(String query) {
        try {
            return URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return query;
        }
    }

    /**
     * Inflates the panel once without a parent and wires only the search box and suggestions. The
     * web views are set up later by initViews in attachAndLoad, so back handling and loading need
     * an attach first.
     */
    public BrowserPanel(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.browser_panel, null);
        contentLayout = rootView.findViewById(R.id.contentLayout);
        menuButton = (ImageView)rootView.findViewById(R.id.menuButton);
        closeButton = (ImageView)rootView.findViewById(R.id.closeButton);
        refreshButton = (ImageView)rootView.findViewById(R.id.refreshButton);
        backButton = (ImageView)rootView.findViewById(R.id.backButton);
        searchView = (SearchView) rootView.findViewById(R.id.searchView);
        suggestionList = rootView.findViewById(R.id.suggestionList);
        suggestionList.setVisibility(View.INVISIBLE);
        suggestionSource = new SearchHelper(context);

        // A label item searches the box text with that engine through loadInput's search path; any
        // other item is treated on its own as URL or search text.
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                suggestionList.setVisibility(View.INVISIBLE);
                String selected = (String)suggestionSource.results.get(position);
                String google = context.getString(R.string.search_google);
                String baidu = context.getString(R.string.search_baidu);
                if(selected.equals(google) ||selected.equals(baidu) ) {
                    // The query text goes into currentUrl because loadInput's search path encodes
                    // currentUrl, while the label only picks the engine.
                    currentUrl = searchView.getQuery().toString();
                    loadInput(selected);
                } else {
                    currentUrl = selected;
                    loadInput(selected);
                    currentUrl = "";
                    searchView.setQuery(currentUrl,false);
                    onPageReady();
                }
            }
        });
    }
    public void setIconListener(BitmapCallback bitmapCB){
        iconListener = bitmapCB;
    }
    public void setWebCtrlListener(FragmentOhaWebCtrl.WebCallback cb){
        this.webCtrlListener = cb;
    }
    public void setCloseListener(CloseListener cb) {
        this.closeListener = cb;
    }
    /**
     * Needs both flags to allow it. It also hides contentLayout, and the click handler closes the
     * panel the same way handleBack does.
     */
    public void showCloseButton() {
        if (!showsBackButton) {
            return;
        }
        if (!hidesBackButton) {
            closeButton.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            closeButton.bringToFront();
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }
    /**
     * Replaces the adapter on every edit, so the list always shows the latest result array, in
     * order, with each element's toString.
     */
    public void showSuggestions(Object[] resultArray) {
        suggestionList.setAdapter(
                new ArrayAdapter<>
                        (context.getApplicationContext(), android.R.layout.simple_expandable_list_item_1, resultArray)
        );
    }
    /**
     * Returns false when a web view stepped back a page, and true when the panel is inactive or
     * has just closed, so the caller knows whether the back press was consumed. The main view is
     * tried first, then the background view. A view only steps back when it can go back and its
     * current page is not about:blank; if the URL read afterwards is about:blank, the search moves
     * on. When neither view steps back, the panel closes.
     */
    public boolean handleBack() {
        if (!isActive) {
            return true;
        }
        if (mainWebView.canGoBack())  {
            String backUrl = mainWebView.getUrl();
            if (!backUrl.equals("about:blank")) {
                mainWebView.goBack();
                backUrl = mainWebView.getUrl();
                if (!backUrl.equals("about:blank")) {
                    return false;
                }
            }
        }
        if (backgroundWebView.canGoBack())  {
            String backUrl = backgroundWebView.getUrl();
            if (!backUrl.equals("about:blank")) {
                backgroundWebView.goBack();
                backUrl = backgroundWebView.getUrl();
                if (!backUrl.equals("about:blank")) {
                    return false;
                }
            }
        }
        closeRequested = true;
        close();
        return true;
    }
    /**
     * Sends OHA_DevReady to the main view's controller on a new thread, with the plug-in device id
     * prefixed D and the plug-in URL prefixed S; PageLoadTask calls it after the main page
     * finishes or times out.
     */
    void sendDevReady() {
        String devName = "D"+((Home)context).getPlugInDevId();
        String webUrl = "S"+((Home)context).getPlugInSoftUrl();
        String[] param = {devName, webUrl};
        String cmdStr = "OHA_DevReady";
        new Thread(new JavaCmdTask(this, cmdStr, param)).start();
    }
    /**
     * User-facing entry point; the same as attachAndLoad without the offline flag.
     */
    public void open(ViewGroup parent, String initialUrl, String searchPrefix) {
        attachAndLoad(parent, initialUrl, searchPrefix, false);
    }
    /**
     * Attaches the panel to parent and loads initialUrl, doing nothing if the panel is already
     * active. Text that does not match the web-URL pattern becomes a search URL for the engine
     * named by searchPrefix, or passes unchanged when searchPrefix is empty, leaving loadInput to
     * decide. For example, a two-word phrase with an empty prefix reaches loadInput, fails to
     * parse as a URL and is searched by locale.
     */
    public void attachAndLoad(ViewGroup parent, String initialUrl, String searchPrefix, boolean isOfflinePreload) {
        // Stored before the active check, so a repeated call still overwrites it.
        this.isBackground = isOfflinePreload;
        if (isActive) {
            return;
        }
        // Finds and configures the web views on every attach; close nulls mainWebView, so this
        // must run before anything touches it.
        initViews();
        container = parent;
        isActive = true;
        // The root view is added here and removed by close, so each attach must be paired with a
        // close before the next one.
        parent.addView(rootView);
        this.initialUrl = initialUrl;
        // Not a valid URL: turn it into a search query.
        if (!Patterns.WEB_URL.matcher(initialUrl).matches()) {
            String baiduPrefix = this.context.getString(R.string.search_baidu);
            // Any prefix other than the Baidu label or empty, such as the Google label, falls to
            // the Google search URL.
            if (searchPrefix.equals(baiduPrefix)) {
                pageUrl = "http://www.baidu.com/s?wd="+encodeQuery(initialUrl);
            } else if(searchPrefix.equals("")) {
                pageUrl = initialUrl;
            } else {
                pageUrl = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q="
                        + encodeQuery(initialUrl);
            }
            // An empty string counts as no query.
            if (initialUrl.equals("")) {
                hasQuery=false;
            } else {
                hasQuery=true;
            }
        } else {
            pageUrl = initialUrl;
        }
        showCloseButton();
        // The views come from the same root view on each attach, so history from an earlier
        // session is dropped to keep handleBack from returning to it.
        mainWebView.clearHistory();
        mainWebView.clearView();
        // loadInput's search path reads currentUrl, so it must hold the page text before the call.
        currentUrl = pageUrl;
        loadInput(currentUrl);
        isActive = true;
    }

    public String onWebClick(boolean istab, int reference, String tag, String page, String url) {
        if (AppConfig.logEnabled) {
            if (istab) Log.i(OhaOptions.logTag, reference+"FragmentOhaWebCtrl.onWebClick bg:"+url);
            else  Log.i(OhaOptions.logTag, reference+"usermanual web view.onWebClick normal:"+url);
        }
        if(url.startsWith("oha://apiTag"))
            return null;
        // The message is the URL-decoded text after the first underscore and before any next one;
        // for example, showToast_Hello%20there shows Hello there, and an underscore in the message
        // must be sent as %5F. A decoding error is printed and no toast shows, and the call still
        // reaches queryValue below.
        if (url.startsWith("oha://showToast_")) {
            String[] params = url.split("_");
            if (params.length >= 2) {
                try {
                    String messageText = URLDecoder.decode(params[1], "utf-8");
                    handler.post(new ToastTask(this, messageText));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (url.startsWith("oha://bodySize_")) {
            // A call with the tab flag set never changes the layout.
            if (istab) return null;
            String[] params = url.split("_");
            if (params.length >= 2) {
                scrollMode=params[1];
                if (params.length >= 3) {
                    // A non-numeric third part throws NumberFormatException out of this method.
                    // For example, bodySize_bottomBar_30 selects bottomBar at 30 percent.
                    scrollPercent=Integer.parseInt(params[2]);
                }
                // Layout must change on the UI thread; isSmall is false here because calls with
                // istab set returned above.
                handler.post(new LayoutMarginRunnable(this, "", istab));
            }
            return null;
        } else if (url.compareTo("oha://updateUrl") == 0) {
            return null;
        } else if (url.indexOf("oha://cookie") == 0) {
            // separate parameters
            String[] urlString = url.replace("_","_@").split("_");
            // Every underscore became _@, so each part after the first starts with @, and empty
            // parts between or after underscores survive split's removal of trailing empties.
            // Dropping the first character restores them: cookie_write_k_v gives write, k and v,
            // and cookie_write_k_ gives an empty value. The first part also loses a character but
            // is never read.
            for(int i = 0, count = urlString.length; i < count; i++) {
                urlString[i] = urlString[i].substring(1, urlString[i].length());
                if (AppConfig.logEnabled) {
                    Log.d("oha web view", "cookie sub string " + i + ":" + urlString[i]);
                }
            }
            if (AppConfig.logEnabled) {
                Log.d("oha web view", url + " : begin");
            }
            // The part count picks the action, so a name or value containing an underscore adds a
            // part and matches no action.
            if (urlString.length == 4) { // write or read
                // indexOf equal to zero is a starts-with test.
                if (urlString[1].indexOf("write") == 0) {
                    if (OhaSettings.addCookie(istab, cookieScope, urlString[2], urlString[3])) {
                        if (AppConfig.logEnabled) {
                            Log.d("oha web view", url + " : ok");
                        }
                    } else {
                        if (AppConfig.logEnabled) {
                            Log.d("oha web view", url + " : fail");
                        }
                    }
                } else if (urlString[1].indexOf("read") == 0) {
                    String recValue = OhaSettings.getCookie(istab, cookieScope, urlString[2]);
                    if (AppConfig.logEnabled) {
                        Log.d("oha web view", url + " : " + recValue);
                    }
                    // Any reply containing null, including a stored value with that text, is
                    // replaced by the default in the fourth part.
                    if (recValue.indexOf("null") >= 0) {
                        return urlString[3];
                    }
                    return recValue;
                }
            }
            if (urlString.length == 3) { // remove
                if (urlString[1].indexOf("remove") == 0) {
                    OhaSettings.removeCookie(istab, cookieScope, urlString[2]);
                }
            }
            // removeAll also starts with remove, but it only arrives with two parts, so the length
            // tests keep the actions apart.
            if (urlString.length == 2) { // removeAll
                if (urlString[1].indexOf("removeAll") == 0) {
                    OhaSettings.clearCookieKeys(istab, cookieScope);
                }
            }
            return null;
        } else if (url.indexOf("oha://ohaUI") == 0) {
            if (istab) {
                if (AppConfig.logEnabled) Log.d("", "RunDevReadyBg by "+"oha://ohaUI");
            }
        }
        // Every call not returned above, including a toast, ends here with the home manager's
        // current OHA id.
        return webCtrlListener.queryValue(-1, ((Home)context).homeManager.currentOhaId, url);
    }
    /**
     * Marks the panel inactive before anything else, so a nested call, such as the main view's
     * onWebFinish on about:blank, returns at once. The listener is told, the main page is blanked
     * with history clearing flagged, and the root view is detached. An exception is logged, and
     * the steps after it are skipped.
     */
    public void close() {
        if (!isActive)
            return;
        try {
            isActive = false;
            closeListener.close();
            if (mainWebView != null) {
                mainWebCtrl.mbneedClearHistory = true;
                mainWebView.loadUrl("about:blank");
            }
            mainWebCtrl.mbneedClearHistory = true;
            mainWebView = null;
            container.removeView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "click problem :" + e.toString());
        }
    }
    /**
     * Empty hook, called after each load hand-off by loadInput and the suggestion handler.
     */
    public void onPageReady() {
    }
    private void initHook() {
    }
    /**
     * Default bitmap callback that ignores results until setIconListener replaces it.
     */
    private BitmapCallback iconListener = new BitmapCallback() {
        @Override
        public void onBitmapReady(String match, String filename, Bitmap bitmap) {

        }
    };
    /**
     * Configures the background view that hosts a controller page. Its bridge calls go to the same
     * listeners as the main view's, its page-start and finish events go to webCtrlListener, and
     * its finish releases backgroundLoadSemaphore for PageLoadTask. It runs after initMainWeb, so
     * the shared progressBar field ends up as the layout's bar for both views.
     */
    void initBackgroundWeb() {
        backgroundWebView = (WebView) rootView.findViewById(R.id.backgroundWebView);
        // Transparent, so the main page shows through wherever the controller page draws nothing.
        backgroundWebView.setBackgroundColor(Color.TRANSPARENT);
        // Posted so the bounds are read after the view has been laid out; before layout they are
        // all zero.
        backgroundWebView.post(new Runnable() {
            @Override
            public void run() {
                webViewLeft = backgroundWebView.getLeft();
                webViewTop = backgroundWebView.getTop();
                webViewRight = backgroundWebView.getRight();
                webViewBottom = backgroundWebView.getBottom();
                originalLayoutParams = new ViewGroup.MarginLayoutParams(backgroundWebView.getLayoutParams());
            }
        });
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Built with the same cookieScope as the main view's controller.
        backgroundCtrl = new OhaWebViewCtrl(context, backgroundWebView, null, cookieScope);
        backgroundCtrl.setJsInterface(new CommandHandler() {
            @Override
            public String runCommand(String cmd) {
                return null;
            }

            @Override
            public void onSwift() {
                // Forwards to jsBridgeListener, a no-op until setJsBridgeListener replaces it; the
                // main view's bridge does the same.
                jsBridgeListener.onSwift();
            }
            @Override
            public void writeData(int uid, byte[] data) { webCtrlListener.onBinaryOut(uid, data); }
            @Override
            public String readData(int deviceUid, byte cluster, byte attribute, int uid) throws Exception {
                return webCtrlListener.computeCode(deviceUid, cluster, attribute, uid);
            }
            @Override
            public void onTest(String text) {}
            @Override
            public void onStopPolling() {
            }
        });
        backgroundCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.logEnabled) {
                    Log.d("webview", "bratalia web onWebStart.ApiWebView:" + url);
                }
                // Only the background view reports URL changes to webCtrlListener.
                webCtrlListener.onUrlChanged(url);
            }
            @Override
            public void onCanceled() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onEvent(String eventID, String ssid, boolean isinternal) {
                ((Home)context).logEvent("A_EX",ssid,isinternal);
            }

            @Override
            public void onMailTo(String url) {
                // http and https links open in an outside viewer and mailto links in a mail
                // sender; other schemes are ignored. startActivity throws
                // ActivityNotFoundException if no app handles the intent.
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);

                } else if (url.indexOf("mailto:") == 0) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    context.startActivity(intent);
                }
            }

            @Override
            public String onJsCall(int deviceUid, String targetUid, String keyword, String value){
                // Script calls from the controller page go through onWebClick with the tab flag
                // false, so they use cookieScope and can change the layout.
                return onWebClick(false, deviceUid, targetUid, keyword, value);
            }

            @JavascriptInterface
            @Override
            public void onWebFinish(String url) {
                if(OhaOptions.debugLog){
                    Log.i("TENS","FragmentOhaWebCtrl.OnWebFinish.ApiWebView("+url+")");
                }
                webCtrlListener.onWebFinish(url);
                // Releases only once the controller reports the page finished. If that happens
                // before the worker reaches acquire, the permit is kept and acquire returns at
                // once.
                if (backgroundCtrl.isPageFinished()) {
                    if (AppConfig.logEnabled) {
                        Log.i(AppConfig.logTag, "FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");
                    }
                    if (backgroundLoadSemaphore != null) backgroundLoadSemaphore.release();
                }
            }

        });

        backgroundCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onUrlLoadError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        // The controller page may read local files and prefers cached content:
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when expired and goes to the network
        // only when nothing is cached.
        WebSettings settings2 = backgroundWebView.getSettings();
        settings2.setSavePassword(false);
        settings2.setJavaScriptEnabled(true);
        settings2.setJavaScriptCanOpenWindowsAutomatically(true);
        settings2.setAllowFileAccess(true);
        settings2.setPluginState(WebSettings.PluginState.ON);
        // Zoom is off entirely for the controller page.
        settings2.setSupportZoom(false);
        settings2.setDisplayZoomControls(false);
        settings2.setBuiltInZoomControls(false);
        settings2.setUseWideViewPort(true);
        settings2.setLoadWithOverviewMode(true);
        settings2.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings2.setEnableSmoothTransition(true);
        settings2.setDatabaseEnabled(true);
        settings2.setDomStorageEnabled(true);
        settings2.setDatabasePath(this.context.getDir("databases", 0).getPath());
        settings2.setSaveFormData(true);
        settings2.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        backgroundWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                backgroundCtrl.onProgressChanged(progress);
                // A progress of 0 leaves visibility as it is; any other value shows the bar, and
                // 100 hides it again.
                int progressBarVisibility = (progress > 0) ? View.VISIBLE : View.INVISIBLE;
                if (progressBarVisibility == View.VISIBLE && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                progressBar.postInvalidate();

                if (progress == 100)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        // requestFocusFromTouch also takes focus while the device is in touch mode, where
        // requestFocus alone can be refused.
        backgroundWebView.requestFocus();
        backgroundWebView.requestFocusFromTouch();
    }
    /**
     * Configures the main view for the user's page. It sets up an error layout with Wi-Fi and
     * retry actions, title and progress tracking, and a bridge whose script calls its own onJsCall
     * handles. A load failure brings up a localized error page, and scrolling shows or hides the
     * background view.
     */
    void initMainWeb() {
        mainWebView = (ScrollWebView) rootView.findViewById(R.id.mainWebView);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.errorLayout);
        wifiSettingsText = (TextView) rootView.findViewById(R.id.wifi_setting);
        retryText = (TextView) rootView.findViewById(R.id.retryText);
        // Opens the system Wi-Fi settings through the activity with request code 0.
        wifiSettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Home)context).startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
            }
        });
        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // failedUrl starts empty, so a retry before any failure does nothing.
                if(failedUrl != null && failedUrl.startsWith("http")) {
                    mainWebView.loadUrl(failedUrl);
                }
            }
        });
        // After layout, the narrower action is widened to match the wider one; for example, widths
        // 120 and 90 both become 120.
        errorLayout.post(new Runnable() {
            @Override
            public void run() {
                int f=wifiSettingsText.getWidth();
                int r=retryText.getWidth();
                if (f>r) {
                    retryText.setWidth(f);
                } else {
                    wifiSettingsText.setWidth(r);
                }
            }
        });
        // A detached bar. initBackgroundWeb later replaces the field with the layout's bar, and
        // this chrome client reads the field when progress arrives.
        progressBar =  new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mainWebView.setSaveEnabled(true);
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                if (AppConfig.logEnabled) {
                    Log.d("web", "webview_onProgressChanged:"+progress);
                }
                int progressBarVisibility = (progress > 0) ? View.VISIBLE : View.INVISIBLE;
                if (progressBarVisibility == View.VISIBLE && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                progressBar.postInvalidate();

                if (progress == 100)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title != null && title.length() > 0) {
                    pageTitle = title;
                } else {
                    pageTitle = "Title";
                }
            }
        });
        mainWebView.requestFocus();
        mainWebView.requestFocusFromTouch();
        mainWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (mainWebView != null)
                        mainWebView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG", "click problem :mwebView_ctrl.onTouch" + e.toString());
                }

                // Returning false lets the web view still receive the touch after it takes focus.
                return false;
            }
        });

        mainWebCtrl = new OhaWebViewCtrl(context, mainWebView, null, cookieScope);
        // loadPage also turns caching off on this controller before each load.
        mainWebCtrl.SetIsSaveCache(false);
        mainWebCtrl.setJsInterface(new CommandHandler() {
            @Override
            public void onSwift() {
                jsBridgeListener.onSwift();
            }
            @Override
            public String runCommand(String cmd) {
                return null;
            }
            @Override
            public void writeData(int uid, byte[] data) { webCtrlListener.onBinaryOut(uid, data); }
            @Override
            public String readData(int deviceUid, byte cluster, byte attribute, int uid) throws Exception {
                return webCtrlListener.computeCode(deviceUid, cluster, attribute, uid);
            }
            @Override
            public void onTest(String text) {}
            @Override
            public void onStopPolling() {
            }
        });
        mainWebCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.logEnabled) {
                    Log.d("webview", "_WebViewController_bg web onWebStart:" + url);
                }
            }

            @Override
            public void onCanceled() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onEvent(String eventID, String ssid, boolean isinternal) {
                ((Home)context).logEvent("A_EX",ssid,isinternal);
            }

            @Override
            public void onMailTo(String url) {
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    ((Home)context).startActivity(intent);

                } else if (url.indexOf("mailto:") == 0) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    ((Home)context).startActivity(intent);
                }
            }

            // Script calls from the main page are handled here instead of in onWebClick.
            // updateUrl, toast and cookie calls work the same way, but cookies go to the tab store
            // with scope -1, and bodySize and ohaUI calls reach queryValue unhandled.
            @Override
            public String onJsCall(int deviceUid, String targetUid, String keyword, String value) {
                if (AppConfig.logEnabled) Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick :"+value);
                if (value.compareTo("oha://updateUrl") == 0) {
                    return null;
                } else if (value.startsWith("oha://showToast_")) {
                    String[] params = value.split("_");
                    if (params.length >= 2) {
                        try {
                            String messageText = URLDecoder.decode(params[1], "utf-8");
                            // The decoded message becomes the runnable's url field, which is what
                            // the toast shows; the call still reaches queryValue below.
                            handler.post(new UrlRunnable(messageText) {
                                public void run() {
                                    Toast.makeText(context, url, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (value.indexOf("oha://cookie") == 0) {

                    // separate parameters
                    String[] urlString = value.replace("_","_@").split("_");
                    // Same _@ split as in onWebClick: empty parts survive, and the first part
                    // loses a character.
                    for(int i = 0, count = urlString.length; i < count; i++) {
                        urlString[i] = urlString[i].substring(1, urlString[i].length());
                        if (AppConfig.logEnabled) {
                            Log.d("oha web view", "cookie sub string " + i + ":" + urlString[i]);
                        }
                    }

                    if (AppConfig.logEnabled) {
                        Log.d("oha web view", value + " : begin");
                    }
                    if (urlString.length == 4) { // write or read
                        if (urlString[1].indexOf("write") == 0) {
                            if (OhaSettings.addCookie(true, -1, urlString[2], urlString[3])) {
                                if (AppConfig.logEnabled) {
                                    Log.d("oha web view", value + " : ok");
                                }
                            } else {
                                if (AppConfig.logEnabled) {
                                    Log.d("oha web view", value + " : fail");
                                }
                            }
                        } else if (urlString[1].indexOf("read") == 0) {
                            String recValue = OhaSettings.getCookie(true, -1, urlString[2]);
                            if (AppConfig.logEnabled) {
                                Log.d("oha web view", value + " : " + recValue);
                            }
                            // A reply containing null falls back to the default in the fourth
                            // part.
                            if (recValue.indexOf("null") >= 0) {
                                return urlString[3];
                            }
                            return recValue;
                        }
                    }

                    if (urlString.length == 3) { // remove
                        if (urlString[1].indexOf("remove") == 0) {
                            OhaSettings.removeCookie(true, -1, urlString[2]);
                        }
                    }

                    if (urlString.length == 2) { // removeAll
                        if (urlString[1].indexOf("removeAll") == 0) {
                            OhaSettings.clearCookieKeys(true, -1);
                        }
                    }

                    return null;
                }
                return webCtrlListener.queryValue(-1, ((Home)context).homeManager.currentOhaId, value);
            }

            @Override
            public void onWebFinish(String url) {
                if (OhaOptions.debugLog) {
                    Log.i("TENS", "FragmentOhaWebCtrl._WebViewController_bg.OnWebFinish(" + url + ")");
                }
                // The error page's own finish must keep the error layout up; any other finished
                // page hides it.
                if (!url.startsWith("file:///android_asset/html/error_page/default")) {
                    if (errorLayout.getVisibility()== View.VISIBLE) {
                        errorLayout.setVisibility(View.INVISIBLE);
                    }
                }
                if (mainWebCtrl.isPageFinished()) {
                    if (AppConfig.logEnabled) {
                        Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
                    }
                    // Unblocks PageLoadTask's wait on the main page once the controller reports
                    // the page finished.
                    if (mainLoadSemaphore != null) mainLoadSemaphore.release();
                }
                // When close() itself loaded about:blank, isActive is already false and close
                // returns at once, but the action bar is still hidden.
                if (!AppConfig.keepBlankPage && url.equals("about:blank")) {
                    close();
                    AppLog.logInfo("view_oha_web cp1");
                    ((Home) context).showActionBar(false);
                }

            }

        });

        mainWebCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onUrlLoadError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the error layout. Unless the failing page is the error page itself, which
                // would loop, it loads the local error page in cn, tw or en by country, with the
                // encoded failing URL as its URL parameter. For example, a failure on a device set
                // to any other country loads the page name with _en.html and the encoded address
                // after URL=.
                failedUrl = failingUrl;
                errorLayout.setVisibility(ViewGroup.VISIBLE);
                if (!failedUrl.startsWith("file:///android_asset/html/error_page/default")) {
                    String languageCode = LanguageSwitcher.getCountryCode(context);
                    if (languageCode.equals("CN") || languageCode.equals("TW")) {
                    } else {
                        languageCode = "en";
                    }
                    languageCode = languageCode.toLowerCase();
                    String encodedUrl = "";
                    try {
                        encodedUrl = URLEncoder.encode(failedUrl, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String url= String.format("%s_%s.html?URL=%s", "file:///android_asset/html/error_page/default", languageCode, encodedUrl);
                    if (AppConfig.logEnabled) {
                        Log.d("mass web", "onReceivedError call error page "+ url );
                    }
                    view.loadUrl(url);
                }
            }
        });

        WebSettings settings2 = mainWebView.getSettings();
        settings2.setJavaScriptEnabled(true);
        settings2.setJavaScriptCanOpenWindowsAutomatically(true);
        // Any web page opens here, next to the bridge, so it reads no files (asset pages still load).
        settings2.setAllowFileAccess(false);
        settings2.setPluginState(WebSettings.PluginState.ON);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        settings2.setSupportZoom(true);
        settings2.setDisplayZoomControls(false);
        settings2.setBuiltInZoomControls(true);
        settings2.setUseWideViewPort(true);
        settings2.setLoadWithOverviewMode(true);
        settings2.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings2.setEnableSmoothTransition(true);
        settings2.setDatabaseEnabled(true);
        settings2.setDomStorageEnabled(true);
        settings2.setDatabasePath(this.context.getDir("databases", 0).getPath());
        settings2.setSaveFormData(true);
        settings2.setDomStorageEnabled(true);
        settings2.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Acts only while isScrollLimited is set. A scroll up of more than 50 pixels since the
        // last event, or any position above 200, shows the background view; a scroll down of more
        // than 50 hides it. For example, oldY 600 to t 520 shows it, and 300 to 380 hides it. The
        // visible flag keeps the same animation from repeating.
        mainWebView.setOnScrollChangedCallback(new FragmentOhaWebCtrl.ScrollListener() {
            int lastY = 0;
            boolean visible = true;
            @Override
            public void onVisibilityChanged(boolean visible) {
            }
            @Override
            public void onScrollChanged(int l, int t, int oldX, int oldY) {
                if (AppConfig.logEnabled) {
                    Log.d("webview", String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d", l, t, oldX, oldY));
                }
                if (!isScrollLimited) {
                   return;
                }
                if (oldY-t > 50 || t < 200) {
                    if (!visible) {
                        if (AppConfig.logEnabled) {
                            Log.d("webview", String.format("We Scrolled SetTabViewStatus"));
                        }
                        PopupHelper.playAnimation(backgroundWebView, PopupHelper.AnimationType.Alpha);
                        backgroundWebView.setVisibility(View.VISIBLE);
                        lastY = t;
                        visible = true;
                    }
                } else {
                    if (visible) {
                        if (t-oldY > 50) {
                            if (AppConfig.logEnabled) {
                                Log.d("webview", String.format("We Scrolled SetTabViewInVisible"));
                            }
                            PopupHelper.playAnimation(backgroundWebView, PopupHelper.AnimationType.TranslateBT);
                            backgroundWebView.setVisibility(View.GONE);
                            visible = false;
                        }
                    }
                }
            }
        });
    }
    /**
     * Builds both web views on every attach. initMainWeb must come before initBackgroundWeb, which
     * replaces the shared progressBar, and initHook runs last.
     */
    public void initViews() {
        prefs = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        initMainWeb();
        initBackgroundWeb();
        initHook();
    }
    /**
     * Starts a load of searchPrefix plus input on a worker thread. The old timeout is removed
     * before a new 10-second one is posted, so a timer left over from an earlier load cannot cut
     * this wait short. The semaphore is created before the thread starts, so the worker waits on
     * this load's semaphore.
     */
    public void loadPage(String searchPrefix, String input) {
        String loadUrl = searchPrefix+input;
        this.mainWebCtrl.SetIsSaveCache(false);
        this.mainWebCtrl.SetIsSaveCache(false);
        handler.removeCallbacks(mainLoadSemaphoreRelease);
        handler.postDelayed(mainLoadSemaphoreRelease,10000);
        mainLoadSemaphore = new Semaphore(0);
        new Thread(new PageLoadTask(this, loadUrl)).start();
    }

    /**
     * Default bridge listener that ignores every call.
     */
    private CommandHandler jsBridgeListener = new CommandHandler() {
        @Override
        public String runCommand(String cmd) {
            return null;
        }

        @Override
        public void onSwift() {

        }
        @Override
        public void writeData(int uid, byte[] data) {
        }
        @Override
        public String readData(int deviceUid, byte cluster, byte attribute, int uid) { return null; }
        @Override
        public void onTest(String text) {}
        @Override
        public void onStopPolling() { }
    };

    /**
     * Both web views' onSwift read the field at call time, so a replacement applies to later calls
     * from either view.
     */
    public void setJsBridgeListener(CommandHandler cb) {
        this.jsBridgeListener = cb;
    }

    /**
     * Inner classes, so subclasses in their own files must pass an enclosing BrowserPanel through
     * a qualified super call.
     */
    abstract class CommandRunnable implements Runnable {
        protected String url;
        protected String[] args;
        public CommandRunnable(String url, String[] args) {
            this.url=url;
            this.args=args;
        }
    }

    /**
     * isSmall is read only by LayoutMarginRunnable, which skips full mode when it is set.
     */
    abstract class UrlRunnable implements Runnable {
        protected String url;
        protected boolean isSmall = false;
        protected boolean ready = false;
        public UrlRunnable(String url) {
            this.url=url;
        }
        public UrlRunnable(String url, boolean isSmall) {
            this.url=url;
            this.isSmall=isSmall;
        }
    }
}
