package com.syvimex.usermanual;

import android.app.ActionBar;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppPrefs;
import app.icon.BitmapCallback;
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
import com.syvimex.webctrl.BrowserPanel;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class UserManualView {
    private LayoutInflater inflater;
    /**
     * Handler on the main looper: background tasks post view changes here, and both load timeouts
     * run on it.
     */
    Handler uiHandler;
    Context context;
    private View rootView;
    ScrollWebView contentWebView;
    private RelativeLayout errorLayout;
    /**
     * Last title reported by the content view, reset to "Title" when a page reports an empty or
     * null one.
     */
    String pageTitle = "Title";
    TextView searchText = null;
    private ViewGroup container;
    ProgressBar progressBar;
    ImageView closeButton;
    ImageView forwardButton;
    ImageView backButton;
    ImageView closeView;
    SearchHelper suggestionProvider;
    /**
     * Text the search code works on. Typing overwrites it, openIn seeds it with the resolved URL,
     * and loadUrlOrSearch searches it when parsing fails and then clears it.
     */
    String query;
    OhaWebViewCtrl bgWebCtrl = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private TextView wifiButton = null;
    private TextView reloadButton = null;
    String resolvedUrl;
    /**
     * URL that last failed to load in the content view; the reload button reloads it only when it
     * starts with http.
     */
    String currentUrl = "";
    String requestedUrl = "";
    /**
     * Cookie scope id that handleWebClick passes to OhaSettings; the content controller's own
     * cookie handling passes -1 instead.
     */
    int cookieId = 100;
    /**
     * openIn returns early while this is true and close returns early while it is false, so each
     * runs once per open.
     */
    public boolean isShown = false;
    public boolean isBusy = false;
    public WebView mainWebView = null;
    OhaWebViewCtrl mainWebCtrl = null;
    String bodySizeMode = "";
    int barPercent = 20;
    /**
     * Set by BodySizeTask; while true, scrolling the content view hides and shows the overlay.
     */
    boolean scrollHideEnabled = false;
    boolean isBarVisible = true;
    /**
     * PageLoadTask waits on this until the overlay page finishes. It is released by the overlay
     * controller's finish callback or by pageLoadTimeout, whichever comes first.
     */
    Semaphore pageLoadSemaphore = null;
    /**
     * Posted 10 s after the overlay load starts, so the waiting thread resumes even if the page
     * never reports that it finished.
     */
    Runnable pageLoadTimeout = new Runnable() {
        @Override
        public void run() {
            if (pageLoadSemaphore != null) pageLoadSemaphore.release();
        }
    };
    Semaphore bgLoadSemaphore = null;
    /**
     * Counterpart of pageLoadTimeout for the content view; startLoad arms it and PageLoadTask
     * cancels it once the wait ends.
     */
    Runnable bgLoadTimeout = new Runnable() {
        @Override
        public void run() {
            if (bgLoadSemaphore != null) bgLoadSemaphore.release();
        }
    };
    private ActionBar actionBar;
    private boolean isOverlayMode = false;
    private FragmentOhaWebCtrl.WebCallback webListener;
    boolean closingByBack = false;
    EditText searchEdit = null;
    /**
     * True when openIn received non-empty text that is not a URL; show4 reads it to set the
     * forward button's first visibility.
     */
    boolean hasInitialQuery = false;
    /**
     * Inflates the layout once and wires the suggestion list; the web views and controllers are
     * built later, on each open, by initSettings.
     */
    public UserManualView(Context context) {
        this.context = context;
        this.uiHandler = new Handler(Looper.getMainLooper());

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.fragment_user_manual, null);

		this.forwardButton = (ImageView)rootView.findViewById(R.id.forward);
		this.backButton = (ImageView)rootView.findViewById(R.id.back);

        this.searchView = ((SearchView) rootView.findViewById(R.id.search_view));
        this.suggestionList = ((ListView) rootView.findViewById(R.id.suggestion_list));
        this.suggestionList.setVisibility(View.INVISIBLE);
        this.suggestionProvider = new SearchHelper(context);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                suggestionList.setVisibility(View.INVISIBLE);
                // A suggestion equal to the Baidu or Google label is an engine choice: the text in
                // the search box becomes the query, and loadUrlOrSearch uses the label to pick the
                // engine. Any other suggestion is loaded or searched as it stands, and then the
                // search box is cleared.
                String suggestion = (String) suggestionProvider.results.get(pos);
                if (suggestion.equals(context.getString(R.string.search_baidu)) || suggestion.equals(context.getString(R.string.search_google))) {
                    query = UserManualView.this.searchText.getText().toString();
                    loadUrlOrSearch(suggestion);
                } else {
                    query = suggestion;
                    loadUrlOrSearch(suggestion);
                    query = "";
                    searchView.setQuery("", false);
                    hideSuggestions();
                }
            }
        });

    }

    /**
     * Loads the text as a URL when java.net.URL accepts it; otherwise it searches for this.query.
     * Both paths go through startLoad and then clear the query and the search box.
     */
    private void loadUrlOrSearch(String query) {
        searchView.clearFocus();
        try {
            if (query.contains("www") && query.indexOf("http") == -1 && Patterns.WEB_URL.matcher(query).matches())
            {
                this.query = "http://" + query;
                new URL(this.query);
            }
            else
            {
                // On a throw, this.query keeps its earlier value, such as the typed text or the
                // resolved URL set by openIn.
                new URL(query);
                this.query = query;
            }
            startLoad("", this.query);
            this.query = "";
            searchView.setQuery("", false);
            hideSuggestions();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            String google = context.getString(R.string.search_google);
            String baidu = context.getString(R.string.search_baidu);
            Configuration config = context.getResources().getConfiguration();
            // Baidu is the default. Google is used when the argument is the Google label, or when
            // the locale is not China and AppPrefs.inChina is false (&& binds before ||). The
            // Baidu label always keeps Baidu.
            String url = "http://www.baidu.com/s?wd=";

            if (!query.equals(baidu)) {
                if (query.equals(google) || !config.locale.equals(Locale.CHINA) && !AppPrefs.inChina) {
                    url = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=";
                } else {
                    context.getString(R.string.search_baidu);
                }
            }

            // The search term is this.query, not the argument, so an engine label from the
            // suggestions picks the engine while the earlier typed text is what gets searched.
            startLoad(url, BrowserPanel.encodeQuery(this.query));
            this.query = "";
            searchView.setQuery("", false);
            hideSuggestions();
        }
    }

    private void init()
    {
    }

    SearchView searchView;
    ListView suggestionList;

    /**
     * Styles the platform SearchView by reaching into its internal views, using framework ids
     * looked up by name and a private field read by reflection.
     */
    void setupSearchView() {

        searchView.setIconified(false);
        searchView.setFocusable(true);
        searchView.clearFocus();

        // remove the search icon
        int searchIconId = context.getResources().getIdentifier("android:id/search_mag_icon", null, null);
        // The magnifier is given zero-size parameters and GONE, so it takes no space in the bar.
        searchView.setPadding(0,0,0,0);
        ImageView icon = (ImageView) searchView.findViewById(searchIconId);

        icon.setPadding(0,0,0,0);
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        icon.setLayoutParams(new  LinearLayout.LayoutParams(0, 0));
        icon.setVisibility(View.GONE);

        searchView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        try {
            // mSearchPlate is a private SearchView field. If it is missing or inaccessible, the
            // exception is swallowed and the plate keeps its default background.
            Field mSearchPlateField =
                    SearchView.class.getDeclaredField("mSearchPlate");
            mSearchPlateField.setAccessible(true);
            LinearLayout mSearchPlateView = (LinearLayout) mSearchPlateField.get(searchView);
            mSearchPlateView.setBackgroundColor(Color.WHITE);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        }

        // search_plate, search_close_btn and search_src_text are resolved by name at runtime. If
        // the plate is not found, none of the close button or text field setup runs.
        int plateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(plateId);
        if (searchPlateView != null) {
            int resId = searchPlateView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            closeButton = (ImageView) searchPlateView.findViewById(resId);
            closeButton.setImageResource(R.drawable.error_close_view);
            ViewGroup.LayoutParams closeButtonParam = closeButton.getLayoutParams();
            int id = searchPlateView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            searchText =  ((TextView) searchPlateView.findViewById(id));

            ViewGroup.LayoutParams searchTextParam = searchText.getLayoutParams();

            if (searchText != null) {
                searchText.setLongClickable(true);
                searchText.setTextIsSelectable(true);
                searchText.setTextColor(Color.BLACK);
                searchText.setHintTextColor(Color.GRAY);
                searchText.setGravity(Gravity.LEFT);
                searchText.setGravity(Gravity.CENTER_VERTICAL);
                searchText.setCursorVisible(true);

                searchText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
            }

            // The same text view as searchText, cast to EditText for selection, cursor and focus
            // handling.
            searchEdit = (EditText) searchPlateView.findViewById(id);
            if (searchEdit != null){
                searchEdit.setSelection(0);
                try {
                    searchEdit.setLongClickable(true);
                    searchEdit.setTextIsSelectable(true);

                    try {
                        // Writes the private cursor-drawable field of TextView; any failure to
                        // reach it is ignored.
                        Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                        mCursorDrawableRes.setAccessible(true);
                        mCursorDrawableRes.set(searchEdit, 0); //This sets the cursor resource ID to 0 or @null
                    } catch (Exception e) {
                    }

                    searchEdit.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });
                    // Gaining focus raises the soft keyboard through focusSearch; losing focus
                    // calls hideSuggestions.
                    searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            if (b){
                                focusSearch();
                            }else{
                                hideSuggestions();
                            }
                        }
                    });
                }catch(Exception e){
                }
            }
        }
    }

    /**
     * initBgWebView runs before initMainWebView. It sets progressBar to a standalone bar, which
     * initMainWebView then replaces with the layout's bar; both chrome clients read the field at
     * call time, so both update the layout's bar.
     */
    public void initSettings() {
        prefs = context.getSharedPreferences("SETTING",context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        initBgWebView();
        initMainWebView();
        this.init();
    }
    /**
     * Forwards pause and resume to the content view only; the overlay web view is left running.
     */
    public void pauseWeb(){
        contentWebView.onPause();
    }
    public void resumeWeb(){
        contentWebView.onResume();
    }

    /**
     * Joins a search prefix and an encoded term, or an empty prefix and a full URL. It then arms
     * the 10 s content timeout and creates bgLoadSemaphore before starting PageLoadTask, so the
     * thread always finds a fresh semaphore and a pending timeout.
     */
    public void startLoad(String url1, String url2) {
        String url = url1 + url2;
        bgWebCtrl.SetIsSaveCache(false);
        bgWebCtrl.SetIsSaveCache(false);
        uiHandler.removeCallbacks(bgLoadTimeout);
        uiHandler.postDelayed(bgLoadTimeout, 10000);
        bgLoadSemaphore = new Semaphore(0);
        new Thread(new PageLoadTask(this, url)).start();
    }
    /**
     * Default handler whose methods do nothing; both controllers forward onSwift to whichever
     * handler setJsCallback last installed.
     */
    private CommandHandler jsCallback = new CommandHandler() {
        public String runCommand(String jsCall) {return null;};
        public void onSwift() {};
        public void writeData(int port, byte[] buf) {}
        public String readData(int port, byte dataId, byte len, int type) throws Exception { return null;}
        public void onTest(String data) {};
        public void onStopPolling() {};
    };
    public void setJsCallback(CommandHandler jsCallback){
        this.jsCallback = jsCallback;
    }

    private BitmapCallback iconListener = new BitmapCallback() {
        public void onBitmapReady(String url, String title, Bitmap bitmap) {}
    };
    public void setIconListener(BitmapCallback iconListener){
        this.iconListener = iconListener;
    }
    public void setWebListener(FragmentOhaWebCtrl.WebCallback webListener){
        this.webListener = webListener;
    }

    private CloseListener closeListener;
    public void setCloseListener(CloseListener closeListener){
        this.closeListener = closeListener;
    }
    public interface CloseListener {
        void onClose();
    }

    /**
     * Hides the host's navigation and action bar, prepares the search view and binds the button
     * handlers. openIn calls it after the root view is attached.
     */
    public void show4(){
        Home home = (Home)context;
        home.hideNavigation();
        actionBar = home.getActionBar();
        actionBar.hide();

        setupSearchView();
        searchView.setOnQueryTextListener(queryListener);

        if (!hasInitialQuery) {
            forwardButton.setVisibility(View.INVISIBLE);
        }

        bindViews();

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward();
            }
        });
        forwardButton.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The close button closes the panel and then asks the host to restore its action bar.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                Home home = (Home)context;
                home.showActionBar(false);
            }
        });
    }

    /**
     * Replaces the suggestion adapter each time; onQueryTextChange calls this for every non-empty
     * edit.
     */
    public void showSuggestions(Object[] suggestions) {
        suggestionList.setAdapter(new ArrayAdapter(context.getApplicationContext(), android.R.layout.simple_expandable_list_item_1, suggestions));
    }

    void bindViews() {
        closeView = (ImageView) rootView.findViewById(R.id.manual_close);
	}


    /**
     * While shown, this steps back in the content view's history and returns false when the
     * current URL is not about:blank and back is possible. Otherwise it closes the panel and
     * returns true. When the panel is not shown it returns true and does nothing.
     */
    public boolean onBackPressed(){
        if (isShown){
            if (contentWebView.canGoBack()) {
                if (!contentWebView.getUrl().equals("about:blank")) {
                    contentWebView.goBack();
                    if (!contentWebView.getUrl().equals("about:blank"))
                        return false;
                }
            }
            closingByBack = true;
            close();
            Home home = (Home)context;
            home.showActionBar(false);
            return true;
        }
        return true;
    }

    /**
     * Builds the five-element OHA_DevReady argument array for the content controller and hands it
     * to a JavaCmdTask on a new thread. Element 2 is set only when urlPrefix starts with "&";
     * otherwise it stays null. Version and date fall back to empty strings if their lookups throw,
     * and AppConfig.useVersion2Tag replaces the date with "S2.0".
     */
    void sendDevReady(){
        String AppSingle = String.valueOf(((Home)context).homeManager.currentOhaId);
        String AppList = ((Home)context).homeManager.urlPrefix;
        String AppTime ="";
        String[] sJavaCmd = new String[5];
        sJavaCmd[0] = "D"+AppSingle;
        sJavaCmd[1] = "S"+AppList;
        if (AppList.startsWith("&")){
            sJavaCmd[2] = "S"+PopupHelper.getUrlFolder(((Home)context).homeManager.softwareUrl).replace("\"", "\\\"");
        }
        String AppVer ="";
        try {
            AppVer = ((Home)context).homeManager.getFwVersion(((Home)context).homeManager.currentOhaId);
            AppTime = OhaSettings.getOhaUpdateDate(((Home)context).homeManager.currentOhaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sJavaCmd[3] = "S"+AppVer;
        sJavaCmd[4] = "S"+AppTime;
        if (AppConfig.useVersion2Tag)
            sJavaCmd[4] = "S2.0";

        Thread tt = new Thread(new JavaCmdTask(this,"OHA_DevReady", sJavaCmd));
        tt.start();
    }

    /**
     * Focuses the search field and asks the input method to show the keyboard; it does nothing
     * before setupSearchView has found the field.
     */
    public void focusSearch(){
        if (this.searchEdit != null) {
            searchEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEdit, 0);
        }
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Text starting with "@adm:" goes to the host as an admin command and is not loaded.
            // Any other text is loaded or searched and then reported to the fragment's
            // searchTarget when one exists. Returning true tells SearchView the submit was
            // handled.
            Home home = (Home) context;
            if (query.startsWith("@adm:")) {
                home.runAdminCommand(query);
                return true;
            }
            loadUrlOrSearch(query);
            if (home.userManualFragment != null && home.userManualFragment.searchTarget != null) {
                home.userManualFragment.searchTarget.onQuerySubmit(query);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Each non-empty change stores the text in query and refills the list from
            // SearchHelper; empty text hides the list. Returning false leaves SearchView's own
            // handling in place.
            if (TextUtils.isEmpty(newText)) {
                suggestionList.setVisibility(View.INVISIBLE);
            } else {
                query = newText;
                Object[] txt = suggestionProvider.searchArray(query, false);
                showSuggestions(txt);
                suggestionList.bringToFront();
                suggestionList.setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    public void hideSuggestions() {
    }

    public void open(ViewGroup container, String url, String webEngine) {
        openIn(container, url, webEngine, false);
    }

    /**
     * isOverlayMode is updated even when an already-shown panel makes this return early.
     */
    public void openIn(ViewGroup container, String url, String webEngine, boolean bNewWindow) {
        isOverlayMode=bNewWindow;
        if (isShown)
            return;

        // Runs on every open because close nulls contentWebView. It must come before show4 and
        // loadUrlOrSearch, which use the views and controllers it builds.
        initSettings();

        this.container = container;
        isShown = true;
        container.addView(rootView);

        requestedUrl = url;
        // A Patterns.WEB_URL match is used as it stands. Other text becomes a Baidu search when
        // webEngine equals the Baidu label, stays raw when webEngine is empty, and becomes a
        // Google search for any other engine value, so "cat food" with an unknown engine gives the
        // Google URL with the encoded term.
        boolean isUrl = Patterns.WEB_URL.matcher(url).matches();
        if (isUrl){
            resolvedUrl = url;
        }else{
            if (webEngine.equals(context.getString(R.string.search_baidu))){
                resolvedUrl = "http://www.baidu.com/s?wd=" + BrowserPanel.encodeQuery(url);
            }else if(webEngine.equals("")){
                resolvedUrl = url;
            }else{
                resolvedUrl = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=" + BrowserPanel.encodeQuery(url);
            }
            hasInitialQuery = !url.equals("");
        }
        show4();

        contentWebView.clearHistory();
        contentWebView.clearView();
        // Seeded because loadUrlOrSearch searches this.query if parsing the resolved URL fails.
        query = resolvedUrl;
        loadUrlOrSearch(resolvedUrl);
        isShown = true;
    }

    /**
     * Clears isShown first, so the later about:blank finish in the content controller, which calls
     * close again, returns early. An exception is logged and leaves the remaining steps undone,
     * including removing the view.
     */
    public void close() {
        if (!isShown) {
            return;
        }
        try {

            isShown = false;
            closeListener.onClose();
            if (contentWebView != null) {
                bgWebCtrl.mbneedClearHistory = true;
                contentWebView.loadUrl("about:blank");
            }
            bgWebCtrl.mbneedClearHistory = true;
            contentWebView = null;
            container.removeView(rootView);
            actionBar = ((Home) context).getActionBar();
            actionBar.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "click problem :" + e.toString());
        }
    }


    /**
     * Moves forward in the content view's history only when there is a later entry.
     */
    public void goForward() {
        if (contentWebView.canGoForward()) {
            contentWebView.goForward();
        }
    }

    /**
     * Base for runnables that carry a command name and its arguments; JavaCmdTask extends it, with
     * this view as the enclosing instance.
     */
    abstract class CommandTask implements Runnable {
        protected String cmd;
        protected String[] args;

        public CommandTask(String cmd, String[] args) {
            this.cmd = cmd;
            this.args = args;
        }
    }

    /**
     * Overlay bounds and margins captured in initMainWebView; BodySizeTask derives every mode's
     * margins from these values.
     */
    ViewGroup.MarginLayoutParams defaultMargins;
    int left;
    int top;
    int right;
    int bottom;
    /**
     * Sets up the overlay web view: a snapshot of its bounds, its controller callbacks, its
     * settings and its progress reporting.
     */
    void initMainWebView(){
        mainWebView = (WebView) rootView.findViewById(R.id.mc_webview);
        mainWebView.setBackgroundColor(0);
        // Deferred through post rather than read at once; until the runnable runs, left to bottom
        // are 0 and defaultMargins is null.
        mainWebView.post(new Runnable() {
            public void run() {
                left = mainWebView.getLeft();
                top = mainWebView.getTop();
                right = mainWebView.getRight();
                bottom = mainWebView.getBottom();
                defaultMargins = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
            }
        });
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_webview);
        mainWebCtrl = new OhaWebViewCtrl(context, mainWebView, null, ((Home) context).homeManager.currentOhaId);
        // Bridge calls from the page: writeData goes to webListener.onBinaryOut and readData to
        // webListener.computeCode, so webListener must be set before the page uses them.
        mainWebCtrl.setJsInterface(new CommandHandler() {
            public String runCommand(String jsCall) {return null;};
            public void onSwift(){jsCallback.onSwift();};
            public void writeData(int port,byte[] data){
                webListener.onBinaryOut(port, data);
            }
            public String readData(int id, byte b1, byte b2, int bLen) throws Exception{
                return webListener.computeCode(id, b1, b2, bLen);
            }
            public void onTest(String data) {};
            public void onStopPolling() {};
        });
        mainWebCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public void onCanceled() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onEvent(String category, String action, boolean isNeedAppend) {
                ((Home)context).logEvent("A_EX", action, isNeedAppend);
            }

            @Override
            public void onMailTo(String url){
                // http and https links open in a viewing intent and mailto links in a send intent;
                // other schemes are ignored.
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }else if(url.indexOf("mailto:") == 0){
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    context.startActivity(intent);
                }
            }

            @Override
            public String onJsCall(int bgMode, String OhaUI, String ListHtml, String fileUrl) {
                // Overlay calls use flag false, so bodySize requests are honoured and cookies use
                // the non-background scope.
                return handleWebClick(false, bgMode, OhaUI, ListHtml, fileUrl);
            }

            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.logEnabled)Log.d("webview", "bratalia web onWebStart.ApiWebView:"+url);
                webListener.onUrlChanged(url);
            }

            @Override
            @JavascriptInterface
            public void onWebFinish(String url) {
                if (OhaOptions.debugLog == true)
                    Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.ApiWebView(" + url + ")");
                webListener.onWebFinish(url);
                // Only a finish that the controller reports as page finished releases the waiting
                // PageLoadTask; other finishes only notify webListener.
                if (mainWebCtrl.isPageFinished()) {
                    if (AppConfig.logEnabled)Log.i(AppConfig.logTag, "FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");
                    if (pageLoadSemaphore != null)
                        pageLoadSemaphore.release();
                }
            }

        });
        mainWebCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onUrlLoadError(WebView webView, int i, String string, String url1) {
            }
        });

        WebSettings contentSettings = mainWebView.getSettings();
        contentSettings.setSavePassword(false);
        contentSettings.setJavaScriptEnabled(true);
        contentSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // File access is enabled for the overlay view, unlike the content view.
        contentSettings.setAllowFileAccess(true);
        contentSettings.setPluginState(WebSettings.PluginState.ON);
        contentSettings.setSupportZoom(false);
        contentSettings.setDisplayZoomControls(false);
        contentSettings.setBuiltInZoomControls(false);
        contentSettings.setUseWideViewPort(true);
        contentSettings.setLoadWithOverviewMode(true);
        contentSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        contentSettings.setEnableSmoothTransition(true);
        contentSettings.setDatabaseEnabled(true);
        contentSettings.setDomStorageEnabled(true);
        contentSettings.setDatabasePath(context.getDir("databases",0).getPath());
        contentSettings.setSaveFormData(true);
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy when one exists, even a stale one.
        contentSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mainWebCtrl.onProgressChanged(newProgress);
                // The bar appears on the first non-zero progress and is hidden again at 100.
                if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        mainWebView.requestFocus();
        mainWebView.requestFocusFromTouch();
    }

    void initBgWebView() {
        contentWebView = (ScrollWebView) rootView.findViewById(R.id.webview);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.layout_network_error);
        wifiButton = (TextView) rootView.findViewById(R.id.btn_wifi);
        reloadButton = (TextView) rootView.findViewById(R.id.btn_reload);

        wifiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Home)context).startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentUrl==null)
                    return;

                if (currentUrl.startsWith("http"))
                    contentWebView.loadUrl(currentUrl);
            }
        });

        // Once both widths are known, the narrower error button is widened to match the wider one.
        errorLayout.post(new Runnable() {
            @Override
            public void run() {
                int wifiWidth = wifiButton.getWidth();
                int reloadWidth = reloadButton.getWidth();
                if (wifiWidth > reloadWidth) {
                    reloadButton.setWidth(wifiWidth);
                } else {
                    wifiButton.setWidth(reloadWidth);
                }
            }
        });

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        contentWebView.setSaveEnabled(true);

        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (AppConfig.logEnabled)Log.d("web", "webview_onProgressChanged:"+newProgress);
                if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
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
        contentWebView.requestFocus();
        contentWebView.requestFocusFromTouch();

        contentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (contentWebView != null)
                        contentWebView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG", "click problem :mwebView_ctrl.onTouch" + e.toString());
                }

                return false;
            }
        });
        bgWebCtrl = new OhaWebViewCtrl(context, contentWebView,null,((Home) context).homeManager.currentOhaId);
        bgWebCtrl.SetIsSaveCache(false);
        bgWebCtrl.setJsInterface(new CommandHandler() {
            public String runCommand(String jsCall) {return null;};
            public void onSwift(){ jsCallback.onSwift();};
            public void writeData(int port,byte[] data){
                webListener.onBinaryOut(port, data);
            }
            public String readData(int id, byte b1, byte b2, int bLen) throws Exception{
                return webListener.computeCode(id,b1,b2,bLen);
            }
            public void onTest(String data) {};
            public void onStopPolling() {};
        });
        bgWebCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public void onCanceled() {
            }
            @Override
            public void onError() {
            }

            @Override
            public void onEvent(String category, String action, boolean isNeedAppend) {
                ((Home)context).logEvent("A_EX", action, isNeedAppend);
            }

            @Override
            public void onMailTo(String url){
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }else if(url.indexOf("mailto:") == 0){
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.logEnabled)Log.d("webview", "_WebViewController_bg web onWebStart:" + url);
            }

            @Override
            public String onJsCall(int bgMode, String OhaUI, String ListHtml, String fileUrl) {
                if (AppConfig.logEnabled)Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick :" + fileUrl);
                // updateUrl is ignored and showToast_ posts a toast. Cookie URLs read or change
                // stored cookies with background scope true and id -1. Everything else, including
                // a showToast_ URL after its toast, goes to webListener.queryValue.
                if (fileUrl.compareTo("oha://updateUrl") == 0)
                    return null;
                else if (fileUrl.startsWith("oha://showToast_")) {
                    String[] tt = fileUrl.split("_");
                    if (tt.length >= 2) {
                        String str = null;
                        try {
                            str = URLDecoder.decode(tt[1], "utf-8");
                            final String messageStr = str;
                            uiHandler.post(new MessageTask(messageStr) {
                                @Override
                                public void run() {
                                    Toast.makeText(context, messageStr, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (fileUrl.indexOf("oha://cookie") == 0) {
                    String tmpStr = fileUrl.replace("_", "_@");
                    String[] tt = tmpStr.split("_");
                    int iIdx = 0;
                    for (iIdx = 0;iIdx< tt.length;iIdx++)
                    {
                        tmpStr = tt[iIdx];
                        tt[iIdx] = tmpStr.substring(1,tmpStr.length());
                        if (AppConfig.logEnabled)Log.d("oha web view", "cookie sub string "+iIdx+":"+tt[iIdx]);
                    }
                    if (AppConfig.logEnabled) Log.d("oha web view", fileUrl+" : begin");
                    if (tt.length == 4) //oha://cookie_write_key_value
                    {
                        tmpStr = tt[1];
                        if (tmpStr.indexOf("write") == 0) {
                            boolean bres=false;
                            bres=OhaSettings.addCookie(true,-1,tt[2],tt[3]);
                            if (bres){
                                if (AppConfig.logEnabled) Log.d("oha web view", fileUrl+" : ok");
                            }else{
                                if (AppConfig.logEnabled) Log.d("oha web view", fileUrl+" : fail");
                            }
                        }
                        else if (tmpStr.indexOf("read") == 0)
                        {
                            String strTmpVal = "";
                            strTmpVal=OhaSettings.getCookie(true,-1,tt[2]);
                            if (AppConfig.logEnabled) Log.d("oha web view", fileUrl+" : "+strTmpVal);
                            // A stored value containing "null" counts as missing, and the fourth
                            // segment is returned as the default, so cookie_read_k_d yields d.
                            if (strTmpVal.indexOf("null")>=0)
                                return tt[3];
                            else
                                return strTmpVal;
                        }
                    }
                    if ((tt.length == 3)&&(tt[1].indexOf("remove")==0)) //oha://cookie_remove_key
                    {
                        OhaSettings.removeCookie(true,-1,tt[2]);
                    }
                    if ((tt.length == 2)&&(tt[1].indexOf("removeAll")==0)) //oha://cookie_removeAll
                    {
                        OhaSettings.clearCookieKeys(true,-1);
                    }
                    return null;
                }
                return webListener.queryValue(-1, ((Home)context).homeManager.currentOhaId, fileUrl);
            }

            @Override
            public void onWebFinish(String url) {
                if (OhaOptions.debugLog == true)
                    Log.i("TENS", "FragmentOhaWebCtrl._WebViewController_bg.OnWebFinish(" + url + ")");
                // A finished page other than the bundled error page hides the error panel left
                // from an earlier failure.
                if (!url.startsWith("file:///android_asset/html/error_page/default") && errorLayout.getVisibility() == View.VISIBLE) {
                    errorLayout.setVisibility(View.INVISIBLE);
                }
                if (bgWebCtrl.isPageFinished()) {
                    if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
                    if (bgLoadSemaphore != null)
                        bgLoadSemaphore.release();
                }
                // Finishing about:blank, which close loads, shuts the panel; close returns early
                // if the panel is already closed.
                if (url.equals("about:blank")){
                    close();
                    Home home = (Home)context;
                    home.showActionBar(false);
                }
            }
        });
        bgWebCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onUrlLoadError(WebView webView, int i, String string, String url1) {
                // Records the failed URL for the reload button and shows the error panel. A
                // bundled error page loads unless the failing URL is that page itself, which stops
                // a missing error page from reloading in a loop.
                currentUrl = url1;
                errorLayout.setVisibility(View.VISIBLE);
                if (!url1.startsWith("file:///android_asset/html/error_page/default")) {
                    // The suffix is the lowercased country code for CN or TW and en otherwise, so
                    // a failure under TW loads default_tw.html?URL= followed by the encoded URL.
                    String country = LanguageSwitcher.getCountryCode(context);
                    if (!(country.equals("CN")||country.equals("TW")))
                        country = "en";
                    country = country.toLowerCase();

                    try {
                        string = URLEncoder.encode(url1, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                        string = "";
                    }
                    url1 = String.format("%s_%s.html?URL=%s","file:///android_asset/html/error_page/default", country, string);
                    if (AppConfig.logEnabled)Log.d("mass web", "onReceivedError call error page "+url1);
                    webView.loadUrl(url1);
                }
            }
        });

        WebSettings contentSettings = contentWebView.getSettings();
        contentSettings.setJavaScriptEnabled(true);
        contentSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Any address or search result opens here, next to the bridge, so it reads no files.
        contentSettings.setAllowFileAccess(false);
        contentSettings.setPluginState(WebSettings.PluginState.ON);
        contentSettings.setSupportZoom(true);
        contentSettings.setDisplayZoomControls(false);
        contentSettings.setBuiltInZoomControls(true);
        contentSettings.setUseWideViewPort(true);
        contentSettings.setLoadWithOverviewMode(true);
        contentSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        contentSettings.setEnableSmoothTransition(true);
        contentSettings.setDatabaseEnabled(true);
        contentSettings.setDomStorageEnabled(true);
        contentSettings.setDatabasePath(context.getDir("databases",0).getPath());
        contentSettings.setSaveFormData(true);
        contentSettings.setDomStorageEnabled(true);
        contentSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        contentWebView.setOnScrollChangedCallback(new FragmentOhaWebCtrl.ScrollListener() {
            int lastY=0;
            boolean barShown=true;

            @Override
            public void onVisibilityChanged(boolean visible) {
            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt)
            {
                if (AppConfig.logEnabled)Log.d("webview", String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d",l,t,oldl,oldt));
                // A downward step of more than 30 px at y ≥ 200 hides the overlay; a step upward
                // of more than 30 px, or any position above y = 200, shows it again. So 500→540
                // hides it and 540→500 shows it. barShown keeps repeated events from replaying the
                // animation.
                if (scrollHideEnabled) {
                    if (oldt - t <= 30 && t >= 200) {
                        if (barShown) {
                            if (t - oldt > 30) {
                                if (AppConfig.logEnabled)Log.d("webview", String.format("We Scrolled SetTabViewInVisible"));
                                PopupHelper.playAnimation(mainWebView, PopupHelper.AnimationType.TranslateBT);
                                mainWebView.setVisibility(View.GONE);
                                barShown = false;
                            }
                        }
                    } else {
                        if (!barShown) {
                            if (AppConfig.logEnabled)Log.d("webview", String.format("We Scrolled SetTabViewStatus"));
                            PopupHelper.playAnimation(mainWebView, PopupHelper.AnimationType.Alpha);
                            mainWebView.setVisibility(View.VISIBLE);
                            lastY = t;
                            barShown = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Base for runnables that carry a text and, through the second constructor, a flag; ToastTask,
     * PageLoadTask and BodySizeTask extend it, with this view as the enclosing instance.
     */
    abstract class MessageTask implements Runnable {
        protected String text;
        protected boolean flag = false;
        protected boolean extraFlag=false;

        public MessageTask(String str) {
            this.text = str;
        }
        public MessageTask(String str,boolean b) {
            this.text = str;
            this.flag = b;
        }
    }

    public String handleWebClick(boolean flag, int mode, String cmd1, String cmd2, final String url) {
        if (AppConfig.logEnabled) {
            if (flag) Log.i(OhaOptions.logTag, mode + "FragmentOhaWebCtrl.onWebClick bg:" + url);
            else Log.i(OhaOptions.logTag, mode + "usermanual web view.onWebClick normal:" + url);
        }
        if (url.startsWith("oha://apiTag")) {
            return null;
        }
        if(url.startsWith("oha://showToast_")){
            String[] tt = url.split("_");
            if (tt.length >= 2) {
                String str = null;
                try {
                    str = URLDecoder.decode(tt[1], "utf-8");
                    uiHandler.post(new ToastTask(this, str));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else
        if (url.startsWith("oha://bodySize_")) {
            if (flag) return null; //block background web
            String[] com = url.split("_");
            if (com.length >= 2) {
                bodySizeMode = com[1];
                if (com.length >= 3)
                    barPercent = Integer.parseInt(com[2]);
                uiHandler.post(new BodySizeTask(this, "", flag));
            }
            return null;
        } else if (url.compareTo("oha://updateUrl") == 0) {
            return null;
        } else if (url.indexOf("oha://cookie") == 0) {
            // Uses the same @-prefix parsing as the content controller, but the scope comes from
            // flag and cookieId instead of true and -1.
            String tmpStr = url.replace("_", "_@");
            String[] tt = tmpStr.split("_");
            int iIdx = 0;
            for (iIdx = 0; iIdx < tt.length; iIdx++) {
                tmpStr = tt[iIdx];
                tt[iIdx] = tmpStr.substring(1, tmpStr.length());
                if (AppConfig.logEnabled)
                    Log.d("oha web view", "cookie sub string " + iIdx + ":" + tt[iIdx]);
            }
            if (AppConfig.logEnabled) Log.d("oha web view", url + " : begin");
            if (tt.length == 4) //oha://cookie_write_key_value
            {
                tmpStr = tt[1];
                if (tmpStr.indexOf("write") == 0) {
                    boolean bres = false;
                    bres = OhaSettings.addCookie(flag, cookieId, tt[2], tt[3]);
                    if (bres) {
                        if (AppConfig.logEnabled) Log.d("oha web view", url + " : ok");
                    } else {
                        if (AppConfig.logEnabled) Log.d("oha web view", url + " : fail");
                    }
                } else if (tmpStr.indexOf("read") == 0) {
                    String strTmpVal = "";
                    strTmpVal = OhaSettings.getCookie(flag, cookieId, tt[2]);
                    if (AppConfig.logEnabled) Log.d("oha web view", url + " : " + strTmpVal);
                    if (strTmpVal.indexOf("null") >= 0)
                        return tt[3];
                    else
                        return strTmpVal;
                }
            }
            if ((tt.length == 3) && (tt[1].indexOf("remove") == 0)) //oha://cookie_remove_key
            {
                OhaSettings.removeCookie(flag, cookieId, tt[2]);
            }
            if ((tt.length == 2) && (tt[1].indexOf("removeAll") == 0)) //oha://cookie_removeAll
            {
                OhaSettings.clearCookieKeys(flag, cookieId);
            }
            return null;
        } else
        if (url.indexOf("oha://ohaUI") == 0) {
            if (flag) {
                if (AppConfig.logEnabled)Log.d("", "RunDevReadyBg by oha://ohaUI");
            }
        }
        return webListener.queryValue(-1, ((Home)context).homeManager.currentOhaId, url);
    }

}
