package com.syvimex.OHA;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.bluetooth.control.BooleanCallback;
import app.bluetooth.control.DeviceCallback;
import app.bluetooth.control.ListCallback;
import app.bluetooth.control.OhaApi;
import app.bratalia.core.CommandCallback;
import app.bratalia.core.ConnectionConfig;
import app.bratalia.core.ExecCallback;
import app.bratalia.core.ParamStore;
import app.config.AppPrefs;
import app.config.BluetoothScanListener;
import app.urlshort.UrlShortener;
import app.util.AppLog;
import app.util.AssetFileUtil;
import app.util.LanguageSwitcher;
import app.util.PopupHelper;
import app.util.UpdateDialog;
import app.util.WebLoader;
import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.DownloadCallback;
import com.syvimex.OHA.WebCtrl.JsBridge;
import com.syvimex.OHA.WebCtrl.LoadCallback2;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.brataLia.BrataliaCtrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class OhaCtrl {
	public static int OhaApiVersion = 1;

	public static final String _mstrMainUrl_Direct="file:///android_asset/html/main.html";
	public static final String _mstrMainUrl_Pattern="http://pattern-host.example/bratalia/pattern.html";

	/**
	 * Command flag strings are matched exactly as written: some begin with a slash and others do
	 * not.
	 */
	public static final String _str_time="time_";
	public final static String _str_timer_stop="timeup";
	public static final String _strPause_flag="pause";
	public static final String _strength_flag="/str_";
	public static final String _strPowOn_flag="/poweron";
	public static final String _strPowOff_flag="poweroff";
	public static final String _strFreq="mode_";

	public static final String _urlForNetworkOk="http://www.devicemaker.example/OHA/Test.doc";
	private static final String _netTestFileName="Test.doc";

	AlertDialog.Builder _dialogBuilder;
	private PopupWindow _errPopup;
	private Handler _h;
	private OhaUrlDownloader _ohaUrlDownload;

	private ArrayList<Object> blockList;

	private static SharedPreferences prefx;
	private static SharedPreferences.Editor pref_editx;
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_edit;
	private WebView configWebView;
	/***** UI View *****/
	private View rootView;
	private View progContentView;
	private View errContentView;
	private OhaConfig.ConfigInfo _configHolder = null;
	private Exception threadException = null;
	private Exception threadExceptionX = null;

	private boolean isThreadError = false;
	private LayoutInflater _inflater = null;
	CookieSyncManager mcookieSyncMngr;
	CookieManager cookieManager;

	private boolean mbIsRunning = false;

	private final String paramNoErrStr = "OHA Api exception!!Parameter number is not correct.";
	private final String cmdVersion = "version";
	private final String cmdTitle = "title";
	private final String cmdModel = "model";

	/***** OHA Config variable *****/
	private String SoftwareVersion = null;
	private String SwTitle = "";
	private String SwSubtitle = "";

	private String[] ModelName = new String[0];
	private String HW_ModelName = null;
	private String SoftwareUrl = "";
	private String ConfigUrl = "";
	private String ConfigUrlTmp = "";
	private boolean isDevPlugged = false;
	/**
	 * Cleared in onPageFinished once the config page has fully loaded.
	 */
	private boolean isLoadUrlTimeOut = false;
	protected String UrlForLoad = "";
	private String curApiVer = "";
	/**
	 * Stays -1 until the config runnable selects or creates a page.
	 */
	private int currentPageIndex = -1;
	private String LocationHtmlFile = "";
	public boolean mbRunModeDirect=true;

	/***** BLE device callback *****/
	private boolean mbDetectok = false;

	/**
	 * Holds -1 until a plug-in is recorded, and every call in ohaBurnInterface addresses whatever
	 * id is stored here at that moment.
	 */
	private int curPlugInDevId = -1;
	private int curPlugOutDevId = -1;

	private Context context;
	private OhaApi ohaApi;
	private BrataliaCtrl brataliaCtrl;

	private JsBridge ohaJsObj;
	private ConnectionConfig curPageHolder = null;
	private Thread loadPageThread = null;

	private ArrayList<ConnectionConfig> pageList;

	private WebSettings webSettings;
	private Timer webLoadTimer;
	/**
	 * Released once each time the config WebView reports a finished page, so a thread waiting on
	 * it resumes after the load.
	 */
	private Semaphore webSemaphore;
	private Semaphore jsFuncSemaphore;

	/**
	 * Run time in seconds, so the default is ten minutes.
	 */
	private int mnRunTimeSec = 600;

	Object UpdateObject = new Object();
	UpdateDialog _dialog_update_page = null;
	private UiVersionManager verMgr = null;
	OhaWebViewCtrl _WebViewController = null;
	BluetoothScanListener mOhaBleInterface = null;
	private String debugStr = "";
	byte[] lockObj = new byte[0];
	protected Thread jsCmdThread = null;
	protected String jsCmdStr = "";
	long preTouchTime = 0L;
	protected boolean isReturnYes = false;
	private Object _syncObj;
	private WindowManager winManager;
	private int sizeX;
	private int sizeY;
	private ConnectivityManager conMgr;

	/***********************************************/
	/**************** Web Control ******************/
	/***********************************************/
	private BackgroundPageLoader ohaLoadPageBg = null;

	/**
	 * Plug listener whose device callbacks all ignore their input.
	 */
	private CommandCallback ohaPlugListener = new CommandCallback() {
		@Override
		public void onStatus(int devId) {}

		@Override
		public void onMessage(int devId, String mac) {}

		@Override
		public void onToggle(int devId, boolean connected) {}

		@Override
		public void onDataReceived(int devId, String info1, String info2, String info3) {}

		@Override
		public void onBatchReceived(String info1, String info2, String info3, String info4, String info5, String info6) throws Exception {}

		@Override
		public void onRecordReceived(String info1, String info2, String info3) throws Exception {}
	};

	/**
	 * Load callbacks that all do nothing, and findPage always returns null, so a caller never gets
	 * a matching page from it.
	 */
	private OhaCallback ohaLoadIntf = new OhaCallback() {
		@Override
		public void onStart() {}

		@Override
		public void onProgressChanged(int pageIdx, boolean flag1, boolean flag2) {}

		@Override
		public void onFinished(String msg, boolean flag, Exception e) {}

		@Override
		public ConnectionConfig createSession(String info1, String info2, String info3) {
			return null;
		}

		@Override
		public void onConfigure(String info1, String info2, String info3, String info4, String info5, String info6, String info7, String info8) {}

		@Override
		public void onStateChanged(int pageIdx, boolean flag) {}

		@Override
		public void onDeviceReady(String info1, String info2, String info3) {}

		@Override
		public void onModeChanged(int pageIdx, boolean flag) {}
	};

	private DownloadCallback ohaWebInterface = new DownloadCallback() {
		@Override
		public void onFilesReady(String event, String[] args) {}

		@Override
		public void onProgress(int pageIdx, boolean enabled, int devId) {}

		@Override
		public void onItemDone(int devId, int value) {}

		@Override
		public void onDownloadDetails(int devId, String event, String[] args) {}
	};

	/**
	 * Logs only when logging is enabled, then forwards to ohaAppIntf1. That field is declared
	 * later, but it is read only when an event arrives, after every instance initializer has
	 * already run.
	 */
	private ListCallback ohaAppIntf = new ListCallback() {
		@Override
		public void onArrayValue(int event, String[] args) {
			if(AppConfig.logEnabled)
				Log.d(OhaOptions.logTag, "ohactrl sendAppEvent: _event=" + event);
			ohaAppIntf1.onArrayValue(event, args);
		}
	};

	private DeviceCallback ohaApiIntf = new DeviceCallback() {
		@Override
		public void onDataResult(int devId, String info, String mac) {
			if(AppConfig.logEnabled)
				Log.d(OhaOptions.logTag, "ohaApiIntf DevPlugIn:" + mac);
		}

		@Override
		public void onStatus(int devId) {}

		@Override
		public void onTextValue(int devId, String msg) {}
	};

	private BooleanCallback brataliaApiIntf = new BooleanCallback() {
		@Override
		public void onBooleanValue(int pageIdx, boolean enabled) {
			// -1 means no page, so the method returns before pageList is indexed.
			if (pageIdx == -1) {
				return;
			}
			// Every device in the list gets the same enabled flag, and the page entry is set to
			// that same value on each pass. Each store is written back to its slot, and a change
			// event is sent once per device id.
			ArrayList devs = ohaApi.getDevList();
			for (int i = 0; i < devs.size(); i++) {
				ParamStore store = (ParamStore) devs.get(i);
				store.enabled = enabled;
				pageList.get(pageIdx).enabled = enabled;
				devs.set(i, store);
				ohaWebInterface.onProgress(pageIdx, enabled, store.length);
			}
		}
	};

	private ListCallback ohaAppIntf1 = new ListCallback() {
		@Override
		public void onArrayValue(int event, String[] args) {}
	};

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			if(AppConfig.logEnabled)
				Log.i("TENS", "configWebView:OhaCtrl.shouldInterceptRequest:" + url);

			return super.shouldInterceptRequest(view, url);

		}

		@Override
		public void onLoadResource(WebView view, String url) {

			super.onLoadResource(view, url);

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			if(AppConfig.logEnabled)
				Log.i("TENS", "configWebView:OhaCtrl.onPageFinished:" + url);

			// Clears the timeout flag and then releases the semaphore, so a waiting loader sees
			// the cleared flag once it resumes.
			isLoadUrlTimeOut = false;
			if(AppConfig.logEnabled)
				Log.i("TENS", "webSemaphore semaphore.release() cp4");
			webSemaphore.release();


		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			if(AppConfig.logEnabled)
				Log.i("TENS", "configWebView:OhaCtrl.onPageStarted: " + url);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {


			super.onReceivedError(view, errorCode, description, failingUrl);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.i(OhaOptions.logTag, "Get brataLia Info :" + url);

			if (url.startsWith("oha://")){
				if(AppConfig.logEnabled)
					Log.d(OhaOptions.logTag, "OhaCtrl.webViewClient.shouldOverrideUrlLoading:"+url);

				try {
					return runCfgUrlCmd(url);
				} catch (Exception e) {
					e.printStackTrace();
					if(AppConfig.logEnabled)
						Log.e("TENS", "OhaCtrl.runCfgUrlCmd exception("+e.toString()+")");
					return true;
				}
			}else{
				return false;
			}
		}


	};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);

			// restart the load timeout on every progress step
			{
				// Each progress step cancels the pending timer and starts a new one. For example,
				// with steps at 0 s and 4 s, configLoadTimeOut is due at 14 s, and then only if no
				// further step arrives first. The task runs on the Timer's own background thread,
				// not the UI thread.
				if(webLoadTimer!=null)
				{
					webLoadTimer.cancel();
					webLoadTimer.purge();
				}
				webLoadTimer = new Timer();
				webLoadTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						configLoadTimeOut();
					}

				}, 10000);
			}




		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

		}
	};

	/**
	 * Background job that reads the configuration, matches or creates a page, swaps the unzipped
	 * files into that page's directory, and then announces the device files to the web layer.
	 */
	private Runnable rLoadConfigByZipFile = new Runnable() {
		@Override
		public void run() {
			try {
				isThreadError = false;
				// loadConfigNew is tried first, and LoadConfigUrl is used only when it returns
				// null.
				OhaConfig.ConfigInfo configInfo = loadConfigNew();
				if (configInfo == null) {
					configInfo = LoadConfigUrl();
				}
				// models[0] is stored as the model and models[1] as the model name, and titles
				// likewise supplies a title and subtitle. Arrays shorter than two entries throw,
				// and the catch block below reports that as a loading error.
				String[] models = configInfo.modelInfo;
				if (models == null) {
					throw new Exception("rLoadConfigByUrl Exception, model name can't be read");
				}
				int pageIdx = getPageByModel(models);
				String version = configInfo.version;
				if (version == null) {
					throw new Exception(String.format("OhaCtrl.LoadPageByZipFile error!!Software version cannot be read!"));
				}
				String[] titles = configInfo.pageInfo;
				File unzipDir = new File(_ohaUrlDownload.resolvePath("unzip"));
				ConnectionConfig page;
				boolean isNewPage;
				// -1 means no existing page matched, so a new entry is appended and its directory
				// is named from its page id. For example, with page ids 0, 1 and 2 already
				// present, the new one gets id 3 and OhaPage_3.
				if (pageIdx == -1) {
					page = new ConnectionConfig();
					page.prefix = titles[0];
					page.suffix = titles[1];
					page.status = getNewPageIdx();
					pageList.add(page);
					pageIdx = pageList.size() - 1;
					String pagePath = _ohaUrlDownload.resolvePath("OhaPage_" + page.status);
					page.imagePath = "file://" + pagePath + "/Config.html";
					page.audioFile = "file://" + pagePath + SoftwareUrl;
					SoftwareUrl = page.audioFile;
					page.title = version;
					isNewPage = true;
				} else {
					page = pageList.get(pageIdx);
					page.prefix = titles[0];
					page.suffix = titles[1];
					isNewPage = false;
				}
				page.groupName = models[0];
				page.sortKey = models[1];
				currentPageIndex = pageIdx;
				// For a new page the stored version was just set to the config version, so both
				// values passed to checkUpdate are equal. For an existing page the stored version
				// is compared with the downloaded one.
				String oldVersion = pageList.get(pageIdx).title;
				boolean isUpdated;
				if (checkUpdate(oldVersion, version, false)) {
					page.title = version;
					if(AppConfig.logEnabled)
						Log.i("TENS", "rLoadPageByZipFile, version different(" + version + ", " + page.title + ")");
					isUpdated = true;
				} else {
					isUpdated = false;
				}
				// The page table is saved before any directory is moved.
				SavePageTable();
				String pageDirPath = _ohaUrlDownload.resolvePath("OhaPage_" + page.status);
				File pageDir = new File(pageDirPath);
				// A new or updated page first deletes any existing directory with that name, then
				// renames the unzip directory into its place. A page with an unchanged version
				// keeps its old files and is only reported as loaded.
				if (isNewPage) {
					if (pageDir.exists()) {
						removeDir(pageDir);
					}
					unzipDir.renameTo(pageDir);
					ohaLoadIntf.onModeChanged(pageIdx, false);
					verMgr.createUiJson(page, Boolean.TRUE);
				} else if (isUpdated) {
					if (pageDir.exists()) {
						removeDir(pageDir);
					}
					unzipDir.renameTo(pageDir);
					ohaLoadIntf.onProgressChanged(pageIdx, false, false);
				} else {
					ohaLoadIntf.onStateChanged(pageIdx, false);
				}
				// The certificate event is sent only while a device is plugged in. The 100 ms
				// sleeps space out the events sent to the web layer.
				if (isDevPlugged) {
					String[] certArgs = {"S" + HW_ModelName};
					ohaWebInterface.onFilesReady("OHA_CertOK", certArgs);
					Thread.sleep(100L);
				}
				// One array is reused for every device. The D prefix marks the number and S marks
				// each string, and double quotes in the config are escaped, so a"b becomes a\"b
				// and can sit inside a quoted script string.
				String[] devArgs = new String[4];
				ArrayList devs = ohaApi.getDevList();
				for (int i = 0; i < devs.size(); i++) {
					ParamStore store = (ParamStore) devs.get(i);
					devArgs[0] = "D" + store.length;
					devArgs[1] = "S" + store.mac;
					if (pageIdx != -1) {
						devArgs[2] = "S" + OhaSettings.getOhaConfig(pageIdx).replace("\"", "\\\"");
					}
					devArgs[3] = "S" + store.devName;
					ohaWebInterface.onFilesReady("OHA_DevReady", devArgs);
					Thread.sleep(100L);
				}
			} catch (Exception e) {
				// The exception is kept in a field and the toast is posted to _h, because this
				// code runs on a worker thread.
				threadException = e;
				_h.post(new Runnable() {
					@Override
					public void run() {
						threadException.printStackTrace();
						Toast.makeText(context, "OHA page loading error!!", Toast.LENGTH_LONG).show();
					}
				});
				e.printStackTrace();
			}
		}
	};

	private BurnDevice ohaBurnInterface = new BurnDevice() {
		@Override
		public void writeUrl(String url) throws Exception {
			AppLog.logInfo("writeUrl cp0");
			ohaApi.writeUrl(curPlugInDevId, url);
		}

		@Override
		public String readUrl() throws Exception {
			return ohaApi.readUrl(curPlugInDevId);
		}

		@Override
		public void writeModel(String data) throws Exception {
			ohaApi.writeData(curPlugInDevId, data);
		}

		@Override
		public String readModel() throws Exception {
			return ohaApi.readData(curPlugInDevId);
		}
	};

	/**
	 * "window" and "connectivity" are the system service names for the window and connectivity
	 * managers. The display size is read once here, and initView runs last, after every field it
	 * might read has been set.
	 */
	public OhaCtrl(Context context) {
		this.context = context;
		_syncObj = new Object();
		_inflater = LayoutInflater.from(context);
		winManager = (WindowManager) this.context.getSystemService("window");
		Point point = new Point();
		winManager.getDefaultDisplay().getSize(point);
		sizeX = point.x;
		sizeY = point.y;
		conMgr = (ConnectivityManager) this.context.getSystemService("connectivity");
		verMgr = new UiVersionManager(context);
		// The provider reads a page's version from its holder, and setVersion ignores its
		// arguments, so no version is ever written back through it.
		verMgr.setCallback(new OhaValueStore() {
			@Override
			public String getValue(int pageIdx) {
				return getPageHolder(pageIdx).title;
			}

			@Override
			public void setValue(int pageIdx, String version) {}
		});
		initView();
	}

	/**
	 * Linear search for the first page whose configUrl is exactly equal to the given one
	 * (compareTo returns 0). Returns -1 when nothing matches, including when the list is empty.
	 */
	private int GetIdxByConfigUrl(String configUrl) {
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i).imagePath.compareTo(configUrl) == 0) {
				return i;
			}
		}
		return -1;
	}

	/*
	 * Keeps the device page table and drives the background web loading for it. initPageTable rebuilds
	 * pageList from one delimited preference string, and SavePageTable writes it back in the same
	 * field order. LoadBgWebViewFunction turns a page's soft URL into a loadable address and hands it
	 * to the DownloadCallback. checkUi limits how many UI versions each page keeps. startJsCmd runs a
	 * script command on a worker thread and blocks the caller until a timer gives up.
	 */
	/**
	 * Seconds that startJsCmd waits by default; the next constant is used instead when
	 * AppConfig.longTimeout is set.
	 */
	private final static int				jsCmdTimeoutSecond		= 5;
	private final static int				jsCmdTimeoutSecondLong	= 30;

	private void LoadBgWebViewFunction(int pageIDX, String modelName, String dbName, String softUrl, boolean isForceUpdate)
	{
		try
		{
			String webviewUrl;

			// pageIDX is a list position; an index out of range throws and lands in the catch
			// below, so no callback is made.
			ConnectionConfig info = pageList.get(pageIDX);
			if (softUrl.startsWith("api://") && AppConfig.apiEnabled)
			{
				if (AppConfig.baseUrl.length() > 0)
				{
					webviewUrl = AppConfig.baseUrl;
				}
				else
				{
					if (AppConfig.useFallbackUrl)

					{
						webviewUrl = AppConfig.fallbackUrl;
					}
					else
					{
						webviewUrl = softUrl;

					}
				}
			}
			else
			{
				webviewUrl = softUrl;
			}

			AppLog.logInfo("LoadBgWebViewFunction url=" + webviewUrl);

			if (webviewUrl.startsWith("othe://"))
			{
				AppLog.logInfo("LoadBgWebViewFunction _page.LongUrl=" + info.category);
				// A stored longUrl counts as missing when it is null, does not start with http, or
				// is the text "null", which is what SavePageTable writes for a null field.
				if (info.category == null || !info.category.startsWith("http") || info.category.compareTo("null") == 0)
				{
					if (checkNetwork())
					{
						String softUrlLong = UrlShortener.getLongUrl(softUrl);
						AppLog.logInfo("LoadBgWebViewFunction softUrlLong=" + softUrlLong);
						// The text "null" from the shortener means no expansion; the page then
						// gets an empty URL and its cached longUrl is cleared.
						if (softUrlLong.compareTo("null") != 0)
						{
							info.category = softUrlLong;
							webviewUrl = info.category;
						}
						else
						{
							info.category = null;
							webviewUrl = "";
						}
					}
					else
					{
						// Without network an unexpanded short URL becomes empty, which is still
						// reported below.
						webviewUrl = "";
					}
				}
				else
				{
					webviewUrl = info.category;
				}
			}
			else if (webviewUrl.startsWith("api://") || webviewUrl.length() == 0)
			{

				// Defaults apply only with defaultUrlEnabled; a model name containing none of the
				// three keys leaves the URL unchanged.
				if (OhaOptions.defaultUrlEnabled)
				{
					if (AppConfig.apiEnabled) // API
					{
						webviewUrl = AppConfig.localUrl;
						AppLog.logInfo("LoadBgWebViewFunction url cp0=" + webviewUrl);
					}
					else
					{
						if (modelName.indexOf("brataLia") >= 0)
							webviewUrl = "http://www.vendor.example/bratalia/index.html";
						else if (modelName.indexOf("oPower") >= 0)
							webviewUrl = "http://www.vendor.example/opower/index.html";
						else if (modelName.indexOf("oUART") >= 0)
							webviewUrl = "http://www.vendor.example/osensor/index.html";
					}
				}
				AppLog.logInfo("LoadBgWebViewFunction cp2 url=" + webviewUrl);
			}
			else if (webviewUrl.startsWith("othe://"))
			{
				AppLog.logInfo("LoadBgWebViewFunction cp3 url=" + webviewUrl);
				if (info.category == null || !info.category.startsWith("http") || info.category.compareTo("null") == 0)
				{
					if (checkNetwork())
					{
						String softUrlLong = UrlShortener.getLongUrl(softUrl);
						AppLog.logInfo("LoadBgWebViewFunction cp5 softUrlLong=" + softUrlLong);
						if (softUrlLong.compareTo("null") == 0)
							info.category = null;
						else
						{
							info.category = softUrlLong;
						}
					}
					else
					{
						webviewUrl = "";
					}
				}
				else
				{
					webviewUrl = info.category;
					AppLog.logInfo("LoadBgWebViewFunction cp4 url=" + webviewUrl);
				}
			}

			if (AppConfig.logEnabled)
				Log.i(AppConfig.logTag, "Before LoadBgWebViewFunction checkApiConfigR.runJavaCmd(" + webviewUrl + ")");
			// The prefix marks the request: "!!" for a forced update, "!" otherwise. The page is
			// identified by pageId, not by list position.
			if (isForceUpdate)
				ohaWebInterface.onDownloadDetails(info.status, "!!" + webviewUrl, null);
			else
				ohaWebInterface.onDownloadDetails(info.status, "!" + webviewUrl, null);
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
	}

	private OhaConfig.ConfigInfo LoadConfigUrl()
	{
		return LoadConfigUrl(ConfigUrl);
	}

	/**
	 * Each page becomes ten fields joined by delimiterTwo and ended by delimiterOne, in the order
	 * initPageTable reads back as fields 0 to 9. A null field is written as the text "null". For
	 * example, a marked page 2 ends with "…longUrl" + delimiterTwo + "1" + delimiterOne.
	 */
	private void SavePageTable()
	{
		String _pageTableStr = "";
		for (int i = 0; i < pageList.size(); i++)
		{
			ConnectionConfig info = pageList.get(i);

			_pageTableStr += info.status + OhaOptions.delimiterTwo;
			_pageTableStr += info.groupName + OhaOptions.delimiterTwo;
			_pageTableStr += info.sortKey + OhaOptions.delimiterTwo;
			_pageTableStr += info.title + OhaOptions.delimiterTwo;
			_pageTableStr += info.imagePath + OhaOptions.delimiterTwo;
			_pageTableStr += info.audioFile + OhaOptions.delimiterTwo;

			_pageTableStr += info.prefix + OhaOptions.delimiterTwo;

			_pageTableStr += info.suffix + OhaOptions.delimiterTwo;
			_pageTableStr += info.category + OhaOptions.delimiterTwo;
			_pageTableStr += (info.enabled ? "1" : "0") + OhaOptions.delimiterOne;
		}

		AppLog.logInfo("OhaCtrl.SavePageTable, _pageTableStr=" + _pageTableStr);
		
		pref_edit.putString("OHAPageTable", _pageTableStr);
		// commit writes synchronously, so the table is stored before this returns.
		pref_edit.commit();
		if (AppConfig.logEnabled) Log.i(OhaOptions.logTag, "webCtrlBack_Forword SavePageTable" + _pageTableStr);

	}

	/**
	 * Keeps at most three UI versions for the page, walking the version list from its last entry
	 * down. _restUiNo drops only when removeUi succeeds. With five versions and every removal
	 * succeeding, indices 4 and 3 are removed, then the loop stops. Which versions survive depends
	 * on the order getUiInfoList returns.
	 */
	private void checkUi(int _pageIdx)
	{
		AppLog.logInfo("OhaCtrl.checkUi(" + _pageIdx + ") start");
		int pageId = getPageId(_pageIdx);
		ConnectionConfig pageInfo = pageList.get(_pageIdx);
		ArrayList<OhaState> _uiInfoList = verMgr.getUiInfoList(pageInfo);
		int uiMoMax = 3;

		AppLog.logInfo("OhaCtrl.checkUi cp, before check UI number, _pageId=" + pageId);

		try
		{

			AppLog.logInfo("checkUi cp 1, list.size()=" + _uiInfoList.size() + ", uiNoMax=" + uiMoMax);
			if (_uiInfoList.size() > uiMoMax)
			{
				int _restUiNo = _uiInfoList.size();
				for (int i = _uiInfoList.size() - 1; i >= 0; i--)
				{
					AppLog.logInfo("_restUiNo=" + uiMoMax);

					if (_restUiNo == uiMoMax)
					{
						AppLog.logInfo("_restUiNo==uiMoMax(" + uiMoMax + "), break");
						break;
					}
					else
					{
						if(true == verMgr.removeUi(pageInfo, _uiInfoList.get(i).version))
						{
							AppLog.logInfo("removeUi OK, i=" + i + ", updateTime=" + _uiInfoList.get(i).version);
							_restUiNo--;
						}
					}
				}
			}
			AppLog.logInfo("checkUi OK");
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	private boolean checkUpdate(final String desc, final String webCtrlStatus, boolean isManualUpdate)
	{
		return checkUpdate(desc, webCtrlStatus, null, null, isManualUpdate);
	}

	/**
	 * Counts1 is the number read and Counts2 the number expected; any mismatch throws with both
	 * numbers in the message.
	 */
	private void checkUrlParamSize(String url, int Counts1, int Counts2)
			throws Exception
	{
		String tmp;
		String title = "OHA Api exception!!";
		title += "Parameter number is not correct.";
		if (Counts1 != Counts2){
			tmp = String.format("Cmd='%s', (Expect/Read):(%d/%d)", url ,Counts2, Counts1);
			throw new Exception(title + tmp);
		}
	}

	/**
	 * Flags the timeout and frees the waiter first. Stopping the WebView is posted to the handler
	 * so it runs on the handler's thread rather than the timer's.
	 */
	private void configLoadTimeOut()
	{
		isLoadUrlTimeOut = true;
		if (AppConfig.logEnabled) Log.i("TRACE", "webSemaphore semaphore.release() cp1");

		webSemaphore.release();
		_h.post(new Runnable()
		{
			@Override
			public void run()
			{
				configWebView.stopLoading();
			}
		});
	}

	private String getDirName(int pageIdx)
	{
		return "OhaPage_" + pageIdx;
	}

	private String getLocalUrl(String dirName, String filename)
	{
		// No separator is added between the resolved directory and the file name.
		return "file://" + _ohaUrlDownload.resolvePath(dirName) + filename;
	}

	/**
	 * Returns the smallest non-negative pageId not in use. For example, ids {0,1,3} give 2. With
	 * ids {0,1,2} every candidate is taken, so the loop ends and size 3 is returned.
	 */
	private int getNewPageIdx()
	{
		if (pageList.size() == 0)
		{
			return 0;
		}

		int pageIdx = 0;
		while (pageIdx < pageList.size())
		{
			boolean bFound = false;
			for (int i = 0; i < pageList.size(); i++)
			{
				if (pageList.get(i).status == pageIdx)
				{
					bFound = true;
					break;
				}
			}
			if (bFound)
				pageIdx++;
			else
				return pageIdx;
		}

		return pageList.size();
	}

	/**
	 * Returns null when no page has this id.
	 */
	private ConnectionConfig getPageHolder(int pageId)
	{
		ConnectionConfig info;
		for (int i = 0; i < pageList.size(); i++)
		{
			info = pageList.get(i);
			if (info.status == pageId)
			{
				return info;
			}
		}
		return null;
	}

	private String getPageRoot(int pageIdx)
	{
		return _ohaUrlDownload.resolvePath(getDirName(pageIdx));
	}

	private String getSoftUrlByConfigUrl(String configUrl)
	{
		return configUrl.substring(0, configUrl.lastIndexOf("/") + 1) + "default.html";
	}

	/**
	 * Uses whatever webViewClient and webChromeClient hold at call time, so assign them before
	 * calling. "%2d" pads 1 to " 1". The appVer part is left off when the package version cannot
	 * be read.
	 */
	private void initConfigWebView()
	{
		this.configWebView = new WebView(context);
		this.webSettings = this.configWebView.getSettings();
		this.webSettings.setJavaScriptEnabled(true);

		String langSuffix = ";oLangN:" + LanguageSwitcher.getLocaleTag(this.context) +
				";oLang:" + LanguageSwitcher.getCountryCode(this.context) +
				";oVer:" + String.format("%2d", 1) +
				";oPlateform:Android";
		String appSuffix = "";
		int appVerCode;
		try
		{
			appVerCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			appVerCode = -1;
			e.printStackTrace();
		}

		if (appVerCode != -1)
			appSuffix = ";appVer:"+appVerCode;

		this.webSettings.setUserAgentString( this.webSettings.getUserAgentString() + langSuffix + appSuffix);


		this.configWebView.setWebViewClient(this.webViewClient);
		this.configWebView.setWebChromeClient(this.webChromeClient);
	}

	/**
	 * A failure to read the current UI info is only logged and curApiVer keeps its previous value.
	 * Records with fewer than eight fields or a non-numeric id are skipped. Fields 8 and 9 are
	 * optional, so older, shorter records still load.
	 */
	private void initPageTable()
	{
		try
		{

			curApiVer = verMgr.getCurrentUiInfo().status;
		}
		catch (Exception e)
		{
			AppLog.logError("initPageTable Exception:" + e.toString());
			e.printStackTrace();
		}

		if (AppConfig.logEnabled) Log.i("TRACE", "OhaCtrl: initPageTable:" + 
				"curApiVer= " + curApiVer);

		pageList = new ArrayList<ConnectionConfig>();

		String _pageTbl = pref.getString("OHAPageTable", null);
		// The do/while(false) lets break skip parsing when no table was stored.
		do
		{
			if (_pageTbl == null)
				break;
			if (AppConfig.logEnabled) Log.i("TRACE", "OhaCtrl: initPageTable: " + _pageTbl);

			String[] _pageItemList = _pageTbl.split(OhaOptions.delimiterOne);
			ConnectionConfig pageInfo;
			for (int i = 0; i < _pageItemList.length; i++)
			{
				String[] _pageItemSubList = _pageItemList[i].split(OhaOptions.delimiterTwo);
				if (_pageItemSubList.length < 8)
				{
					continue;
				}

				if ((_pageItemSubList[4].indexOf("http://Config.html") == 0 && _pageItemSubList[5].indexOf("http://default.html") != -1) ||
						(_pageItemSubList[4].indexOf("api://bg/Config.html") == 0 && _pageItemSubList[5].indexOf("api://bg/default.html") != -1) ||
						(AppConfig.massMode && _pageItemSubList[4].indexOf("&brataLia/Config.html") == 0 && _pageItemSubList[5].indexOf("api://bg/DM.html") != -1))
				{
					// old layout pages are dropped
				}
				else
				{
					// matches needs the whole field to be digits, so empty or signed ids are
					// rejected.
					if (_pageItemSubList[0].matches("[0-9]+") == false)
					{
						String errStr = String.format("FragmentOhaWebCtrl.initPageTabe exception, The Index entry(%s) in Page data(%s) in PageTable[%d] is not digital", _pageItemSubList[0], _pageItemList[i], i);
						Exception exception = new Exception(errStr);
						exception.printStackTrace();
						continue;
					}

					int _pageId = Integer.parseInt(_pageItemSubList[0]);
					String _gidText = _pageItemSubList[3];
					pageInfo = new ConnectionConfig();
					pageInfo.status = _pageId;
					pageInfo.groupName = _pageItemSubList[1];
					pageInfo.sortKey = _pageItemSubList[2];
					pageInfo.title = _gidText;
					// With all three flags set, the stored URLs are ignored and replaced by the
					// configured ones.
					if(AppConfig.apiEnabled && AppConfig.baseUrlEnabled && AppConfig.localUrlEnabled)
					{
						pageInfo.imagePath = AppConfig.baseUrl;
						pageInfo.audioFile = AppConfig.localUrl;
					}
					else
					{
						pageInfo.imagePath = _pageItemSubList[4];
						pageInfo.audioFile = _pageItemSubList[5];
					}
					pageInfo.prefix = _pageItemSubList[6];
					pageInfo.suffix = _pageItemSubList[7];
					if(_pageItemSubList.length > 8)
					pageInfo.category = _pageItemSubList[8];
					if(_pageItemSubList.length > 9)
					pageInfo.enabled = _pageItemSubList[9].compareTo("1") == 0 ? true : false;

					pageList.add(pageInfo);
				}
			}
		} while (false);
	}

	private OhaConfig.ConfigInfo loadApiConfig(final String configUrl, final boolean runBg)
	{
		return loadApiConfig(configUrl, runBg, null, false, true);
	}

	private OhaConfig.ConfigInfo loadConfigNew()
	{
		return loadConfigNew(OhaConfig.getNewConfigUrl(ConfigUrl));
	}

	/**
	 * Returns at once; the work runs on a new thread.
	 */
	private void loadPageByAsset(String modelName, String dbName, String softUrl, boolean checkUiUpdate)
	{
		new Thread(new LoadPageByAssetRunnable(modelName, dbName, softUrl, checkUiUpdate)).start();
	}

	/**
	 * Deletes children first, since a directory must be empty to delete. Only the result for the
	 * top entry is returned; failures on children are ignored.
	 */
	private boolean removeDir(File dir)
	{
		if (!dir.exists())
			return false;

		if (dir.isDirectory())
		{
			File[] files = dir.listFiles();
			for (File f : files)
			{
				removeDir(f);
			}
		}

		return dir.delete();
	}

	/**
	 * Does nothing for a page already locked. Otherwise it reports each device of the same group
	 * that needs a lock, passing the list position rather than the pageId.
	 */
	private void setPageLock(int webCtrlLockPageIdx)
	{
		ConnectionConfig info = pageList.get(webCtrlLockPageIdx);
		String groupName = info.groupName;

		if (info.selected)
		{
			return;
		}

		ArrayList devs = ohaApi.getDevList();
		for (int i = 0; i < devs.size(); i++)
		{
			ParamStore devData = (ParamStore) devs.get(i);
			if (devData.name.compareTo(groupName) == 0)
			{
				if (devData.locked)
				{
					ohaWebInterface.onItemDone(webCtrlLockPageIdx, devData.length);
				}
			}
		}
	}

	/**
	 * AlertDialog.show needs a thread with a Looper and a context able to show windows; the button
	 * only dismisses.
	 */
	private void showErrPopup(final String title, final String msg)
	{
		if(AppConfig.logEnabled)
		Log.i("TRACE", "OhaCtrl.showErrPopup()");
		// icon and button label are app resource ids
		new AlertDialog.Builder(context)
				.setIcon(2131099775)
				.setTitle(title)
				.setMessage(msg)
				.setNeutralButton(2131558549, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				})
				.show();
	}

	/**
	 * The command goes through the shared jsCmdStr field, so only one command can run at a time.
	 * The caller stays blocked until the timer fires, which releases the semaphore and interrupts
	 * the worker.
	 */
	private void startJsCmd(String _cmd)
	{
		jsCmdStr = _cmd;
		jsFuncSemaphore = new Semaphore(0);

		jsCmdThread = new Thread(new Runnable()
		{
			public void run()
			{
				AppLog.logInfo("startJsCmd start jsCmdStr=" + jsCmdStr);
				runJavaCmd(jsCmdStr, new String[0]);
			}
		});
		jsCmdThread.start();

		Timer timer = new Timer();
		// For example, 5 × 1000 gives 5000 ms, or 30000 ms with longTimeout.
		int MSTimeout = jsCmdTimeoutSecond * 1000;
		if (AppConfig.longTimeout)
		{
			MSTimeout = jsCmdTimeoutSecondLong * 1000;
		}
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				jsFuncSemaphore.release();

				jsCmdThread.interrupt();
			}
		}, MSTimeout);

		try
		{
			jsFuncSemaphore.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// Cancels and purges the timer so its thread ends after an early release.
		timer.cancel();
		timer.purge();
	}

	/**
	 * Stopping only persists the page table.
	 */
	private void stop()
	{
		Log.i(OhaOptions.logTag, "OhaApi.stop()");

		SavePageTable();
	}

	/*
	 * Manages the app's pages: each page is a ConnectionConfig kept in pageList, built from a loaded config,
	 * stored in SharedPreferences and backed by copied assets and a downloaded icon. Page versions and
	 * their locks are handled by verMgr, device commands go through ohaApi, and file downloads through
	 * _ohaUrlDownload. Progress is reported back through the ohaLoadIntf callback. AddAsssetPage adds
	 * a page, GetNetVersion refreshes an existing page from its API config, and LoadPageByApp loads a
	 * page on a background thread. The GetModel, GetTitle and GetVersion getters run a JS command and
	 * then read the result from fields that they reset first.
	 */

    /**
     * Checks verMgr's lock and version handling for one page, only by logging and throwing. Every
     * failure is caught at the end and printed, so callers get no result.
     */
    private void testUiVersion(final int pageIdx)
    {
        AppLog.logInfo("OhaCtrl.testUiVersion("+pageIdx+") start");
        int iPageId = getPageId(pageIdx);
        final ConnectionConfig pageElem = pageList.get(pageIdx);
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
     * Builds a ConnectionConfig from the config at AppConfig.assetConfigUrl; configUrl and _softUrl are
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
            final OhaConfig.ConfigInfo _cHolder = loadConfigNew(AppConfig.assetConfigUrl);
            if (_cHolder == null || _cHolder.pageInfo == null) {
                AppLog.logWarn("OhaCtrl.AddAsssetPage:  2("+configUrl+")");
            }

            if (_cHolder == null) {
                Log.e("TENS", "Config load error!!");
                return -1;
            }
            String _version = _cHolder.version;
            ConnectionConfig _page = new ConnectionConfig();
            _page.imagePath = configUrl;
            _page.audioFile = _softUrl;
            if (_cHolder.pageInfo== null) {
                AppLog.logError("_cHolder.TitleArray=null");
                _page.prefix = "Title";
                _page.suffix = "Subtitle";
            }else{
                // The config's titles array is read as title at [0] and subtitle at [1]; modelInfo
                // is read as model at [0] and page name at [1].
                _page.prefix = _cHolder.pageInfo[0];
                _page.suffix = _cHolder.pageInfo[1];
            }
            if(HW_ModelName==null) {
                if (_cHolder.modelInfo!= null) {
                    _page.groupName = _cHolder.modelInfo[0];
                } else {
                    _page.groupName = "ModelName";
                }
            }else{
                _page.groupName = HW_ModelName;
            }
            if (_cHolder.modelInfo!= null) {
                _page.sortKey = _cHolder.modelInfo[1];
            } else {
                _page.sortKey = "PageName";
            }
            _page.enabled = mbIsoha_controller_on;
            _page.status = getNewPageIdx();

            if (AppConfig.logEnabled) Log.d("TENS", "OhaCtrl.AddAsssetPage _page.PageIdx = " + _page.status);
            pageList.add(_page);
            iPage = pageList.size() - 1;

            // A config without a version is stored as "0", so later version comparisons always get
            // a non-null string.
            if (_version == null) _version = "0";
            String _lastVersion = pageList.get(iPage).title;

            AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl cp1 _lastVersion" + _lastVersion + ";_version"+ _version);

            if (_lastVersion != null && _lastVersion.length() == 0) {
                _page.title = _version;

                AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl cp2 _lastVersion" + _version + ";_version"+ _version);
            }

            _page.title = _version;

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
            File vuePageDir =new File(context.getFilesDir(), "OhaPage_"+(_page.status)+OhaOptions.curCacheDir+"/"+strUrlPath.replace("http://",""));
            AppLog.logInfo("AddAsssetPage strUrlPath="+vuePageDir.getAbsolutePath());
            AssetFileUtil vueFile = new AssetFileUtil(context);
            // The bundled html/default tree is copied so that the page has local content before
            // any download.
            vueFile.copyAssetDir("html/default", vuePageDir.getAbsolutePath());
            pageList.set(iPage, _page);

            if (_cHolder.pageInfo != null) {
                _page.prefix = _cHolder.pageInfo[0];
                _page.suffix = _cHolder.pageInfo[1];
            }
            AppLog.logInfo("OhaCtrl.checkConfigR: _page.Title="+_page.prefix+";Subtitle="+ _page.suffix);

            AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew start cp0");
            try
            {
                // The icon is downloaded only when no drawable exists yet, and a download failure
                // is only logged, so the page is still added without an icon.
                if(getIconDrawable(_page.status)==null) {
                    DownloadIconNew(_page.status, configUrl, false);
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
            if (AppConfig.logEnabled)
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
        if(AppConfig.logEnabled) Log.i("TENS", "DownloadIconNew cp0.0 _iconUrl="+_iconUrl);

        String isPic = ".png";
        _iconUrl =  WebLoader.toDirectoryUrl(aConfigUrl)+ "img/icon"+ isPic;
        if(AppConfig.logEnabled) Log.i("TENS", "DownloadIconNew cp0.1 _iconUrl="+_iconUrl);

        // A timestamp parameter makes each remote request URL unique. Asset and local URLs are
        // left as they are.
        if(AppConfig.useCacheBuster) {
            if(_iconUrl.indexOf("android_asset")==-1 && _iconUrl.indexOf(AppConfig.assetMarker)==-1
                    && _iconUrl.indexOf(AppConfig.assetMarker2)==-1
            ) {
                _iconUrl = _iconUrl + AppConfig.urlQuerySuffix + System.currentTimeMillis();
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

        if(AppConfig.logEnabled) Log.i("TENS", "DownloadIconNew cp0");
        _ohaUrlDownload.downloadFile(_iconUrl, _iconRelDir, "icon" + isPic,false);
        if(AppConfig.logEnabled) Log.i("TENS", "DownloadIconNew cp1");


    }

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
    public OhaConfig.ConfigInfo GetNetVersion(int mode_api_dev, String _modelkey,String _url, boolean mbIsoha_controller_on) {
        AppLog.logInfo("OhaCtrl.checkUpdateVersion("+mode_api_dev+","+_modelkey+","+_url+"," +mbIsoha_controller_on+") start");
        OhaConfig.ConfigInfo _cHolder=null;

        boolean bNetWorkStatus = checkNetwork();
        AppLog.logInfo("OhaCtrl.checkUpdateVersion bNetWorkStatus="+bNetWorkStatus+";bIsoha_controller_on="+mbIsoha_controller_on);

        try {
            if (mbIsoha_controller_on && !(_url.startsWith(NetworkManager.getApiUrl()) && _url.indexOf("/Test") == -1)) {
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


            ConnectionConfig _page = pageList.get(mode_api_dev);
            // The page keeps the full key, including anything after ":", while the lookup uses
            // only the first part.
            _page.groupName = _modelkey;
            _page.sortKey = _cHolder.modelInfo[1];
            String _version = _cHolder.version;
            String _lastVersion = pageList.get(mode_api_dev).title;
            // This override of _lastVersion only affects the log lines below.
            if(AppConfig.fixedApiVersion==false && pageList.get(mode_api_dev).groupName.startsWith("&")) {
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

    /**
     * Negative ids are ignored. Loading runs on a new thread, so this returns at once, and load
     * failures are not seen by the caller.
     */
    public void LoadPageByApp(int aPageId) {
        if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByApp, start..._pageId = " + aPageId);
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

    public void LoadPageByZipFile(String aZipFileName) throws Exception {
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

	/*
	 * Keeps the in-memory page table (pageList) in step with app file storage and with the one-step
	 * undo/redo state held in SharedPreferences. UpdatePage calls UpdatePageCache, which saves the old
	 * version, title and subtitle under the Prev* keys, writes the new values into the ConnectionConfig and
	 * rotates the page folders from new to current and from current to previous. It then notifies
	 * ohaLoadIntf, saves the table and marks the device ready and locked. backToPrev and forwordToNext
	 * swap folders and metadata through the Prev* and Next* keys. The remaining methods wrap OhaApi
	 * device calls and check network access.
	 */

	/**
	 * Writes the bitmap as a full-quality PNG to img/icon.png under the page's curDir folder,
	 * which is found by passing the page's directory name to _ohaUrlDownload.resolvePath. Any
	 * failure is only printed.
	 */
	public void SetIconDrawable(int in_nIndex,Bitmap in_bitmap) {
		String _strPageIconDir = _ohaUrlDownload.resolvePath(getDirName(in_nIndex)) ;
		String _strNewPageIconDir = _strPageIconDir +OhaOptions.curDir +"/img/icon.png";
		File _image_file = new File(_strPageIconDir +"/img/icon.png");
		// default icon resource
		Bitmap _default_icon = BitmapFactory.decodeResource(context.getResources(),2131099892 );

		FileOutputStream out =null;
        try {
			// FileOutputStream throws FileNotFoundException when the img folder is missing; the
			// catch below only prints it, and finally still closes any stream that was opened.
			out = new FileOutputStream(_strNewPageIconDir);
			in_bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			try {
				if(out!=null)
					out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}	
	
	public void SetOhaBleInterface(BluetoothScanListener in_BluetoothScanListener){
		mOhaBleInterface = in_BluetoothScanListener;
	}

	/**
	 * Passes the id and UUID unchanged to ohaApi.onHelloDevice.
	 */
	public void SimOhaPlug(int nId,String strUuid){
		ohaApi.onHelloDevice(nId, strUuid);
			
		}

	/**
	 * Sends five fixed command strings to curPlugInDevId in order. Each command is retried while
	 * runOhaApiCmd returns -1, up to three attempts. The counters are reset between commands, so
	 * every command gets its own three tries. An exception skips the remaining commands and is
	 * only printed.
	 */
	public void Test() {
		AppLog.logInfo("BtTest start");
		int nCount = 0;
		int nRet = -1;
		try {
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "04:00:01");
				AppLog.logInfo("BtTest nCount=" + nCount);
			}
			
			// Logs an error whenever the counter has reached three.
			if(nCount >=3){
				AppLog.logError("BtTest fail=" + nCount);
			}
			
			nCount = 0;
			nRet = -1;
			
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "02:00:00:05:00:00:AA:AA");
				AppLog.logInfo("BtTest nCount=" + nCount);
			}
			if(nCount >=3){
				AppLog.logError("BtTest fail=" + nCount);
			}

			nCount = 0;
			nRet = -1;
			
			
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "02:01:00:05:00:00:AA");
				AppLog.logInfo("BtTest nCount=" + nCount);
			}
			if(nCount >=3){
				AppLog.logError("BtTest fail=" + nCount);
			}

			nCount = 0;
			nRet = -1;
			
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "04:01:08:53:54:02:06:00:45:00:06");
				AppLog.logInfo("BtTest nCount=" + nCount);
			}
			
			if(nCount >=3){
				AppLog.logError("BtTest fail=" + nCount);
			}

			nCount = 0;
			nRet = -1;
			
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "04:01:08:53:54:02:06:01:45:00:07");
				AppLog.logInfo("BtTest nCount=" + nCount);
			}
			
			if(nCount >=3){
				AppLog.logError("BtTest fail=" + nCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * An unknown id is logged and nothing changes. Only a change from enabled to disabled rebuilds
	 * the page's URLs; every other call just stores the new flag.
	 */
	public void UpdateConfigOptions(int in_nId,boolean in_bEnable){

		ConnectionConfig _holder = getPageHolder(in_nId);
		if(_holder == null)
		{
			AppLog.logInfo("OhaCtrl.UpdateConfigOptions _holder = null return");
			return ;
		}

		if(_holder.enabled == true && in_bEnable ==false)
		{
			AppLog.logInfo("OhaCtrl.UpdateConfigOptions org ConfigUrl" + _holder.imagePath);
			AppLog.logInfo("OhaCtrl.UpdateConfigOptions org SoftwareUrl" + _holder.audioFile );
			// imagePath is computed first because both OhaConfig calls need the old audioFile, and
			// the next line overwrites it.
			_holder.imagePath  = OhaConfig.getConfigHtmlUrl(_holder.audioFile,_holder.groupName, false);
			_holder.audioFile = OhaConfig.getDefaultHtmlUrl(_holder.audioFile,_holder.groupName, false);
			AppLog.logInfo("OhaCtrl.UpdateConfigOptions updatedone ConfigUrl" + _holder.imagePath);
			AppLog.logInfo("OhaCtrl.UpdateConfigOptions updatedone SoftwareUrl" + _holder.audioFile );
		}
		_holder.enabled = in_bEnable;


		return ;
	}


	/**
	 * Finds the page by model name and both URLs when isNewApi says the model is new, and by
	 * config URL otherwise. A negative index throws before anything is changed. UpdatePageCache
	 * then repeats the same lookup and does the metadata and folder update.
	 */
	public int UpdatePage(String _modelName, String ohaApiFile, String _configUrl,String _softUrl,String _version,String _title, String _subTitle) throws Exception
	{
	
		AppLog.logInfo("OhaCtrl.UpdatePage start, version="+_version+_modelName+";_softUrl="+_softUrl+";_configUrl="+_configUrl);
		AppLog.logInfo("OhaCtrl.UpdatePage start, _title="+_title+";_subTitle="+_subTitle);
	
		int _nId = -1;
		int nTempID = -1;
		if(isNewApi(_modelName) ==  true)
		{
			_nId = isDeviceExist(_modelName,_softUrl,_configUrl);
		}
		else
		{
			_nId = GetIdxByConfigUrl(_configUrl);
		}

		if(_nId < 0){
			if(OhaOptions.debugLog)
				Log.i(OhaOptions.logTag,"Update a page that cannot be found in pageList"+_modelName+ "_softUrl"+_softUrl+"_configUrl"+_configUrl);
			throw new Exception("Update a page that cannot be found in pageList");
		}

		try{
			UpdatePageCache(_modelName, ohaApiFile, _configUrl,_softUrl,_version,_title, _subTitle);
			ohaLoadIntf.onProgressChanged(_nId, true, false);
				AppLog.logInfo("UpdatePage cp(1)");
			// _nId is a list index; getPageIdByList turns it into the value passed to setTitle,
			// setSubtitle and getPageHolder, while setDeviceReady and setPageLock receive the
			// index itself.
			nTempID = getPageIdByList(_nId);
			AppLog.logInfo("UpdatePage nId="+nTempID);
			setTitle(nTempID,_title);
			setSubtitle(nTempID,_subTitle);

			ConnectionConfig _temp_holder = getPageHolder(nTempID);
			// curApiVer follows the new version only for enabled "&" pages, and only when API
			// pages are on.
			if(AppConfig.apiPageEnabled && _modelName.startsWith("&")){
				if(_temp_holder != null && _temp_holder.enabled)
				{
					AppLog.logInfo("OhaCtrl.UpdatePage curApiVer="+curApiVer+";new = "+_version);
					curApiVer = _version;
				}
			}

			SavePageTable();
			
			AppLog.logInfo("UpdatePage cp(2)");
			setDeviceReady(_nId);
			setPageLock(_nId);
		}
		catch (Exception e)
    	{
    		Log.e(AppConfig.logTag,"UpdatePage exception("+e.getMessage()+")");
    		// Rethrown after logging so the caller sees the failure; changes already made to
    		// pageList and the prefs are kept.
    		throw e;
    	}

		return _nId;
	}


	/**
	 * Works like UpdatePageCache but takes its inputs from a ConnectionConfig and a ConfigInfo.
	 * configInfo.pageInfo needs at least two entries, otherwise reading name[1] throws before the
	 * lookup. Unlike UpdatePageCache, the current folder is moved to the previous one even when no
	 * new folder exists. Progress is reported and the device is marked ready and locked
	 * afterwards.
	 */
	public int UpdatePageByeNet(ConnectionConfig GetPageInfo,OhaConfig.ConfigInfo configInfo) throws Exception
	{ 
		 String _modelName = GetPageInfo.groupName;
		 String _configUrl = GetPageInfo.imagePath;
		 String _softUrl   = GetPageInfo.audioFile;
		 String _version   = configInfo.version;
		 String name[] = configInfo.pageInfo;
		 String _title = name[0];
		 String _subTitle = name[1];
		
		 AppLog.logInfo("OhaCtrl.UpdatePage start, version="+configInfo.version+";_softUrl="+_softUrl+";_configUrl="+_configUrl);
		 int _nId = -1;
			if(isNewApi(_modelName) ==  true)
			{
				_nId = isDeviceExist(_modelName,_softUrl,_configUrl);
			}
			else
			{
				_nId = GetIdxByConfigUrl(_configUrl);
			}
			
			if(_nId < 0){
				if(OhaOptions.debugLog)
					Log.i(OhaOptions.logTag,"Update a page that cannot be found in pageList"+_modelName+ "_softUrl"+_softUrl+"_configUrl"+_configUrl);
				throw new Exception("Update a page that cannot be found in pageList");
			}
			
			ConnectionConfig _page = pageList.get(_nId);
			AppLog.logInfo("OhaCtrl.UpdatePage cp0, _page.Version="+_page.title);
			
			// remember the current version so it can be restored
			pref_edit.putString("PrevVer", _page.title);
			pref_edit.putString("PrevTitle", _page.prefix);
			pref_edit.putString("PrevSubtitle", _page.suffix);
			pref_edit.commit();
			
			File _newFile;
			File _curFile;
			try{		
				// The version is stored in the title field, the title in prefix and the subtitle
				// in suffix; a null title, subtitle or config URL keeps the old value.
				_page.title = _version;
				if(_title != null)
					_page.prefix = _title;
				if(_subTitle != null)
					_page.suffix = _subTitle;
				if(_configUrl != null)
					_page.imagePath = _configUrl;
		
				pageList.set(_nId, _page);
				
				// Enabled "&" pages use the shared cacheDir folders; all other pages use folders
				// named after their id, e.g. id 7 gives "OhaPage_7" + newDir and "OhaPage_7" +
				// curDir.
				if(_modelName.startsWith("&") && _page.enabled){
					_newFile = new File(context.getFilesDir(),OhaOptions.cacheDir+OhaOptions.newDir);
					_curFile = new File(context.getFilesDir(),OhaOptions.cacheDir+OhaOptions.curDir);
				}else{
					
					_newFile = new File(context.getFilesDir(),"OhaPage_"+_page.status+OhaOptions.newDir);
					_curFile = new File(context.getFilesDir(),"OhaPage_"+_page.status+OhaOptions.curDir);
				}
				


				getPageId(_nId);
				OhaState page = verMgr.getUiInfo(pageList.get(_nId));
				// The previous folder is named prevDir + "_" + the UI version under verMgr's base
				// folder. Any existing folder of that name is removed first so the current folder
				// can be renamed onto a free target.
				File _pagePreFile = new File(verMgr.getBaseDir(_page),OhaOptions.prevDir+"_"+page.version);
				if(_pagePreFile.exists()) removeDir(_pagePreFile);
				_curFile.renameTo(_pagePreFile);
				AppLog.logInfo("OhaCtrl.UpdatePage cp3, _pagePreFile exist?"+_pagePreFile.exists()+", _pageCurFile exist?"+_curFile.exists());
				AppLog.logInfo("_pagePrevFile="+_pagePreFile.getAbsolutePath());
				
				// A missing new folder leaves the current-folder slot empty after the move above.
				if(_newFile.exists()){
					_newFile.renameTo(_curFile);
					AppLog.logInfo("OhaCtrl.UpdatePage, after rename, _newFile exist?"+_newFile.exists());
				}
				
				ohaLoadIntf.onProgressChanged(_nId, false, false);
				
					AppLog.logInfo("UpdatePage cp(1)");
				SavePageTable();
					AppLog.logInfo("UpdatePage cp(2)");
	            
				setDeviceReady(_nId);
				setPageLock(_nId);
			}
			catch (Exception e)
	    	{
	    		Log.e(AppConfig.logTag,"UpdatePage exception("+e.getMessage()+")");
	    		// Before rethrowing, closes the update dialog (if there is one) and the progress
	    		// popup, so no UI is left waiting.
	    		if(_dialog_update_page!=null)
	    		_dialog_update_page.close();
	    		PopupHelper.dismissProgress();
	    		throw e;
	    	}

		return _nId;
	}

	/**
	 * Same lookup and metadata update as UpdatePageByeNet, but the folders rotate only when the
	 * new folder exists. Without it, only the page fields, the Prev* keys and the saved table
	 * change. An unknown page throws before the prefs are touched.
	 */
	public int UpdatePageCache(String _modelName, String ohaApiFile, String _configUrl,String _softUrl,String _version,String _title, String _subTitle) throws Exception
	{ 
		AppLog.logInfo("OhaCtrl.UpdatePageCache start, version="+_version+_modelName+";_softUrl="+_softUrl+";_configUrl="+_configUrl);
		int _nId = -1;
		if(isNewApi(_modelName) ==  true)
		{
			_nId = isDeviceExist(_modelName,_softUrl,_configUrl);
		}
		else
		{
			_nId = GetIdxByConfigUrl(_configUrl);
		}
		
		if(_nId < 0){
			if(OhaOptions.debugLog)
				Log.i(OhaOptions.logTag,"UpdatePageCache a page that cannot be found in pageList"+_modelName+ "_softUrl"+_softUrl+"_configUrl"+_configUrl);
			throw new Exception("UpdatePageCache a page that cannot be found in pageList");
		}
		
		ConnectionConfig _page = pageList.get(_nId);
		AppLog.logInfo("OhaCtrl.UpdatePageCache cp0, _page.Version="+_page.title);
		AppLog.logInfo("OhaCtrl.UpdatePageCache cp0, _page.Title="+_page.prefix);


		// The old version, title and subtitle are saved before they are overwritten, so backToPrev
		// can restore them.
		pref_edit.putString("PrevVer", _page.title);
		pref_edit.putString("PrevTitle", _page.prefix);
		pref_edit.putString("PrevSubtitle", _page.suffix);
		pref_edit.commit();

		try{		
		    _page.title = _version;
			if(_title != null)
				_page.prefix = _title;
			if(_subTitle != null)
				_page.suffix = _subTitle;
			if(_configUrl != null)
				_page.imagePath = _configUrl;
	
			pageList.set(_nId, _page);
			
			File _newFile;
			File _curFile;
			if(_modelName.startsWith("&") && _page.enabled){
				_newFile = new File(context.getFilesDir(),OhaOptions.cacheDir+OhaOptions.newDir);
				_curFile = new File(context.getFilesDir(),OhaOptions.cacheDir+OhaOptions.curDir);
			}else{
				
				_newFile = new File(context.getFilesDir(),"OhaPage_"+_page.status+OhaOptions.newDir);
				_curFile = new File(context.getFilesDir(),"OhaPage_"+_page.status+OhaOptions.curDir);
			}

			getPageId(_nId);
			OhaState page = verMgr.getUiInfo(pageList.get(_nId));
			
			File _pagePreFile = new File(verMgr.getBaseDir(_page),OhaOptions.prevDir+"_"+page.version);
			// Order matters: the current folder must move to the previous folder before the new
			// folder can take its name.
			if(_newFile.exists() ){
				if(_pagePreFile.exists()) removeDir(_pagePreFile);
				_curFile.renameTo(_pagePreFile);
				AppLog.logInfo("OhaCtrl.UpdatePageCache cp3, _pagePreFile exist?"+_pagePreFile.exists()+", _pageCurFile exist?"+_curFile.exists());
				AppLog.logInfo("_pagePrevFile="+_pagePreFile.getAbsolutePath());
			
				_newFile.renameTo(_curFile);
				AppLog.logInfo("OhaCtrl.UpdatePageCache, after rename, _newFile exist?"+_newFile.exists());
			}
			
			SavePageTable();
			AppLog.logInfo("OhaCtrl.UpdatePageCache  cp(2)");
		}
		catch (Exception e)
    	{
    		Log.e(AppConfig.logTag,"UpdatePageCache exception("+e.getMessage()+")");
    		throw e;
    	}

		return _nId;
	}


	/**
	 * Builds the UUID as country + two-digit year + two-digit week + in_year, writes it with
	 * writeUuidNew and reads it back for a case-insensitive comparison. Example: 2024, week 5,
	 * country "TW", in_year "A" gives "TW2405A". _nError starts at 0 and becomes 9 if any step
	 * throws.
	 */
	public int WirteUUID(int in_nId, String in_str, String in_country, String in_year) {

		int _nError =0;

		try {
			Calendar cal = Calendar.getInstance(); 
			
			// two-digit year followed by the two-digit week of the year
			String _quarter = String.format("%d", cal.get(Calendar.YEAR));
			// Keeps the last two digits of a four-digit year, e.g. "2024" becomes "24".
			_quarter = _quarter.substring(2, 4);
			// WEEK_OF_YEAR follows the week rules of the default locale from
			// Calendar.getInstance().
			_quarter += String.format("%02d", cal.get(Calendar.WEEK_OF_YEAR));



			String _strUUID = in_country + _quarter + in_year;

			ohaApi.writeUuidNew(in_nId, _strUUID);

			String _strReadUUID = ohaApi.readUuid(in_nId);

			if (_strReadUUID.equalsIgnoreCase(_strUUID)) {
				_nError = 0; // Success.
			} else {
				throw new Exception("UUID read back does not match the written UUID");
			}

		}
		catch (Exception e) {
			_nError = 9;
			e.printStackTrace();
		}




		return _nError;
	}

	public boolean bIsBdDevice(int in_nIndex) {
		boolean _bIsBdDevice = false;
		
		// Returns whatever ohaApi reports for this index.
		_bIsBdDevice = ohaApi.isBluetoothDevice(in_nIndex);
		
		return _bIsBdDevice;
	}
	
	public boolean bIsHaveBdDevice() {
		boolean bExist = false;

		// The result is exactly what devCallback returns.
		bExist =ohaApi.devCallback();
		return bExist;
	}	

	public boolean bIsHaveDevice() {
		boolean bExist = false;

		// The result is exactly what feedbackCallback returns.
		bExist =ohaApi.feedbackCallback();
		return bExist;
	}	

	public boolean bIsHavePage() {
		boolean bExist = false;

		// Checks only that the table is non-empty; it does not look at any page's files.
		if(pageList.size()>0) bExist = true;
			
		return bExist;
	}

	/**
	 * Backs to the previous version.
	 * 
	 * @param id The id of the page
	 * @return {@code false} The prev dir does not exist
	 * @throws Exception Page Id is incorrect <LI> Previous Version, previous Title or previous Subtitle do not exist </LI>
	 */
	public boolean backToPrev(int id) throws Exception{
		// Test whether the prev file exists: the plain Prev that forwordToNext leaves, else the
		// newest version UpdatePageCache kept (Prev_<date>).
		File _prevFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.prevDir);
		ConnectionConfig _holder = getPageHolder(id);
		// a page without its own folder (nothing kept) has no kept versions
		ArrayList<OhaState> _kept = _holder == null || !verMgr.getBaseDir(_holder).isDirectory() ? new ArrayList<OhaState>() : verMgr.getUiInfoList(_holder);
		if(!_prevFile.exists() && !_kept.isEmpty()) _prevFile = new File(verMgr.getBaseDir(_holder), OhaOptions.prevDir + "_" + _kept.get(0).version);
		// Returns false before any state changes when there is no per-page previous folder.
		if(!_prevFile.exists()) return false;
		
		// Get the ConnectionConfig
		ConnectionConfig _page = null;
		int _nIndex = -1;
		// Linear search for the list index that holds this page id; the first match wins.
		for(int i=0;i<pageList.size();i++){
			if(pageList.get(i).status==id){
				_nIndex= i;break;
			}
		}
		
		if(_nIndex==-1)throw new Exception("Page Id is in-correct");
		else{
			_page = pageList.get(_nIndex);
		}
		
		// Get the prev version, title and subtitle
		String _prevVer = null;
		
		// These keys are written by UpdatePage*, and by forwordToNext when it moves forward.
		_prevVer = pref.getString("PrevVer", null);
		String _prevTitle = pref.getString("PrevTitle", null);
		String _prevSubtitle = pref.getString("PrevSubtitle", null);
		
		if(_prevVer==null)
			throw new Exception("Previous Version does not exist");
		else if(_prevTitle==null || _prevSubtitle==null)
			throw new Exception("Previous Title/Subtitle does not exist");
		else{
			// Clears the undo entries and stores the current values under the Next* keys, so
			// forwordToNext can redo this step.
			pref_edit.remove("PrevVer");
			pref_edit.putString("PrevTitle", null);
	        pref_edit.putString("PrevSubtitle", null);
	        //	NextVer & Title & Subtitle
	        
	        pref_edit.putString("NextVer", _page.title);
	        pref_edit.putString("NextTitle", _page.prefix);
	        pref_edit.putString("NextSubtitle", _page.suffix);
	        pref_edit.commit();
		}
		
		
		
		// Change the system info by _prevVer
		_page.title = _prevVer;
		_page.prefix = _prevTitle;
		_page.suffix = _prevSubtitle;
		pageList.set(_nIndex, _page);
		
		// Change the cur/prev file.
		File _curFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.curDir);
		File _nextFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.nextDir);
		// Clears the next slot and makes sure its parent folder exists. The current folder then
		// becomes next, and previous becomes current; this order keeps each rename target free.
		if(_nextFile.exists())removeDir(_nextFile);
		_nextFile.getParentFile().mkdirs();

		_curFile.renameTo(_nextFile);
		_prevFile.renameTo(_curFile);
		return true;
	}

	/**
	 * Returns the status of network access.
	 * 
	 * @return {@code true} If network connection is avaliable<br>
	 * 			{@code false} If network connection is unavaliable. 
	 */
	public boolean checkNetwork(){
		// Offline mode reports no network without asking the system.
		if(OhaOptions.offlineMode)return false;
		if (AppConfig.logEnabled)Log.i("TENS","checkNetwork start");
		// Counts as online only when there is an active network and it is connected; a null result
		// means no active network.
		NetworkInfo _info = conMgr.getActiveNetworkInfo();
		if ((_info != null)	&& (_info.isConnected())) {
			// Toasts are posted through _h so they run on that handler's thread; they appear only
			// when logging is on.
			if(AppConfig.logEnabled)
			_h.post(new Runnable(){
				@Override
				public void run() {
				Toast.makeText(context, "checkNetwork(true)", Toast.LENGTH_SHORT).show();
				}});
			return true;
		}
		else
		{
			if(AppConfig.logEnabled)
			_h.post(new Runnable(){
				@Override
				public void run() {
				Toast.makeText(context, "checkNetwork(false0)", Toast.LENGTH_SHORT).show();		
				}});
			return false;
		}
	}

	/**
	 * Forwards to the next version.
	 * 
	 * @param id The id of the page
	 * @return {@code false} The next dir does not exist
	 * @throws Exception Page Id is incorrect <LI> Next Version, next Title or next Subtitle do not exist </LI>
	 */
	public boolean forwordToNext(int id) throws Exception{
		// Test whether the next file exists
		File _nextFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.nextDir);
		// Returns false before any state changes when there is no per-page next folder.
		if(!_nextFile.exists()) return false;
		
		// Get the ConnectionConfig
		ConnectionConfig _page = null;
		int _nIndex = -1;
		for(int i=0;i<pageList.size();i++){
			// Same first-match search by page id as in backToPrev.
			if(pageList.get(i).status==id){
				_nIndex= i;break;
			}
		}
		
		if(_nIndex==-1)throw new Exception("Page Id is in-correct");
		else{
			_page = pageList.get(_nIndex);
		}
		
		// Get the next version, title and subtitle
		String _nextVer = null;
		
		// Written by backToPrev when it steps back.
		_nextVer = pref.getString("NextVer", null);
		String _nextTitle = pref.getString("NextTitle", null);
		String _nextSubtitle = pref.getString("NextSubtitle", null);
		
		if(_nextVer==null)
			throw new Exception("Next Version does not exist");
		else if(_nextTitle==null || _nextSubtitle==null)
			throw new Exception("Next Title/Subtitle does not exist");
		else{
			// Clears the redo entries and saves the current values as the new undo step.
			pref_edit.remove("NextVer");
			pref_edit.putString("NextTitle", null);
	        pref_edit.putString("NextSubtitle", null);
	        
	        pref_edit.putString("PrevVer", _page.title);
	        pref_edit.putString("PrevTitle", _page.prefix);
	        pref_edit.putString("PrevSubtitle", _page.suffix);
	        pref_edit.commit();
			
		}
		
		
		
		// Change the system info by _nextVer
		_page.title = _nextVer;
		_page.prefix = _nextTitle;
		_page.suffix = _nextSubtitle;
		pageList.set(_nIndex, _page);
		
		// Change the cur/prev file.
		File _curFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.curDir);
		File _prevFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.prevDir);
		// Clears the previous slot first so the current folder can be renamed into it, then next
		// becomes current.
		if(_prevFile.exists())removeDir(_prevFile);
		_prevFile.getParentFile().mkdirs();

		_curFile.renameTo(_prevFile);
		_nextFile.renameTo(_curFile);
		
		return true;
	}
	
	
	
	/**
	 * The base is the bundled asset folder; when globalCacheExists() is true, the remote base is
	 * used instead.
	 */
	public String getApiConfigUrl(String name){
			
		String ret = "file:///android_asset/ohaApi";

		if (globalCacheExists()){
			ret = NetworkManager.getApiUrl();
		}
	
		// Takes the text before the first ":" and drops its first character, e.g. "&Foo:1" gives
		// "Foo" and ".../Foo/Config.html". The name needs at least one character before any colon,
		// or substring throws.
		String dirName = name.split(":")[0].substring(1);
	    ret+=File.separator+dirName +  File.separator + "Config.html";
		
		AppLog.logInfo("OhaCtrl.getApiConfigUrl cp, _configUrl="+ret);
		return ret;
	}

	/**
	 * Returns null for an unknown id; otherwise imagePath, which the update methods fill with the
	 * config URL.
	 */
	public String getConfigUrl(int id){
		ConnectionConfig info = getPageHolder(id);;
		if(info == null)return null;
		else{return info.imagePath;}
	}

	/*
	 * Keeps a list of ConnectionConfig pages alongside the device list held by OhaApi, and answers per-page
	 * questions by index: config URLs, names, versions, icons and device ids. initView prepares the
	 * view, preferences and a BackgroundPageLoader whose callbacks pass finished downloads to
	 * ohaLoadIntf and wake any thread waiting on UpdateObject, then calls initOhaApi last. initOhaApi
	 * builds the OhaApi and sends its plug, sub-device and script events on to ohaPlugListener and
	 * ohaWebInterface. The callbacks record the current plug state in fields that the lookups read
	 * later, so every interface field must be assigned before initView runs.
	 */

	/**
	 * A negative index returns null; any other index goes straight to ArrayList.get, so it must be
	 * below pageList.size().
	 */
	public String getConfigUrlByIdx(int pageIndex) {
		if (pageIndex < 0)
			return null;
		return pageList.get(pageIndex).imagePath;
	}

	/**
	 * In each device ParamStore the length field holds the page index; the separator of the first
	 * match is returned, or "" when no device matches.
	 */
	public String getFwVersion(int pageIndex) {
		String str = "";
		ArrayList devs = ohaApi.getDevList();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore item = (ParamStore) devs.get(i);
			if (item.length == pageIndex) {
				return item.separator;
			}
		}
		return str;
	}

	/**
	 * Moves img/icon.png from the page's resolved directory into its OhaOptions.curDir subfolder,
	 * replacing any earlier copy, and then always loads from the curDir path. A later call still
	 * finds the icon after the source file is gone. Any exception gives null.
	 */
	public Drawable getIconDrawable(int pageIndex) {
		Drawable iconDrawable = null;
		String iconUrl;
		String curIconUrl;
		try {
			String dirName = this.getDirName(pageIndex);
			String realPath = _ohaUrlDownload.resolvePath(dirName);
			iconUrl = realPath + "/img/icon.png";
			curIconUrl = realPath + OhaOptions.curDir + "/img/icon.png";
			File iconFile = new File(iconUrl);
			if (iconFile.exists()) {
				File dstFile = new File(curIconUrl);
				if (dstFile.exists()) {
					removeDir(dstFile);
				}
				// The target folder is created first so that renameTo has a parent to move into.
				dstFile.getParentFile().mkdirs();
				iconFile.renameTo(dstFile);
			}
			iconDrawable = Drawable.createFromPath(curIconUrl);
		} catch (Exception ex) {
			ex.printStackTrace();
			iconDrawable = null;
		}
		return iconDrawable;

	}

	/**
	 * A missing page gives false here, while getbIsShowApiView gives true for the same case.
	 */
	public boolean getIsEnableApiUi(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return false;
		return curItem.enabled;
	}

	public String getLongUrl(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.category;
	}

	public String getModelName(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.groupName;
	}

	public OhaApi getOhaApi() {
		return ohaApi;
	}

	public BurnDevice getOhaBurnIntf() {
		return ohaBurnInterface;
	}

	/**
	 * modelInfo[0] must equal groupName and modelInfo[1] must equal sortKey exactly (compareTo is
	 * 0), so the array needs at least two entries. Pages with a null groupName are skipped.
	 * Example: {"M1","2"} matches only a page with groupName "M1" and sortKey "2", and its list
	 * position is returned; with no match the result is -1.
	 */
	public int getPageByModel(String[] modelInfo) {
		int nowPageIndex = -1;

		for (int i = 0; i < pageList.size(); i++) {
			ConnectionConfig page = pageList.get(i);
			if (page.groupName != null) {
				int modelCompCount = page.groupName.compareTo(modelInfo[0]);
				int versionCompCount = page.sortKey.compareTo(modelInfo[1]);

				if (modelCompCount == 0 && versionCompCount == 0) {
					nowPageIndex = i;
					break;
				}
			}
		}
		return nowPageIndex;
	}

	/**
	 * The ConnectionConfig status field serves as the page id throughout this class.
	 */
	public int getPageId(int pageIndex) {
		ConnectionConfig item = null;
		item = pageList.get(pageIndex);
		if (item == null)
			return -1;
		return item.status;
	}

	/**
	 * Only the upper bound is checked; any listIndex from 0 to size-1 returns that page's status.
	 */
	public int getPageIdByList(int listIndex) {
		if (listIndex < pageList.size())
			return pageList.get(listIndex).status;
		return -1;
	}

	/**
	 * Linear scan; the first page whose status equals pageId wins, and -1 means none.
	 */
	public int getPageIdxByPageId(int pageId) {
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i).status == pageId)
				return i;
		}
		return -1;
	}

	/**
	 * Compares against each page's audioFile with case ignored and returns the first match.
	 */
	public int getPageIdxBySoftUrl(String audioFileUrl) {
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i).audioFile.compareToIgnoreCase(audioFileUrl) == 0)
				return i;
		}
		return -1;
	}

	public int getPageIndex() {
		return currentPageIndex;
	}

	public ArrayList<ConnectionConfig> getPageList() {
		return pageList;
	}

	public String getPageName(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.sortKey;
	}

	/**
	 * For pages whose groupName starts with "&", an enabled page reports the shared curApiVer and
	 * a disabled one reports its own title.
	 */
	public String getPageVersion(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		if (curItem.groupName.startsWith("&")) {
			if (curItem.enabled) {
				return curApiVer;
			} else {
				return curItem.title;
			}
		}
		return curItem.title;
	}

	public String getSerialId(int pageIndex) {
		ArrayList devs = ohaApi.getDevList();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore item = (ParamStore) devs.get(i);
			if (item.length == pageIndex) {
				return item.suffix;
			}
		}
		return "";
	}

	public String getSoftwareUrl(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.audioFile;
	}

	/**
	 * Turns the matching device's data into uppercase two-digit hex joined by colons, with no
	 * colon after the last value. Example: values 10 and 27 give "0A:1B". Null data gives "".
	 */
	public String getStatus(int pageIndex) {
		String str = "";
		ArrayList devs = ohaApi.getDevList();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore item = (ParamStore) devs.get(i);
			if (item.length == pageIndex) {
				if (item.data == null) {
					return "";
				} else {
					for (int j = 0; j < item.data.length - 1; j++) {
						str += String.format("%02X:", item.data[j]);
					}
					str += String.format("%02X", item.data[item.data.length - 1]);
					AppLog.logInfo("getStatus=" + str);
					return str;
				}
			}
		}
		return str;
	}

	public String getSubtitle(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.suffix;
	}

	public String getTitle(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.prefix;
	}

	public String[] getTitleArray(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return new String[] { curItem.prefix, curItem.suffix };

	}

	/**
	 * A negative index returns "" before the device list is scanned; otherwise the prefix of the
	 * device whose length field equals the index is returned.
	 */
	public String getUUID(int pageIndex) {
		if (pageIndex < 0)
			return "";
		ArrayList devs = ohaApi.getDevList();
		for (int i = 0; i < devs.size(); i++) {
			ParamStore item = (ParamStore) devs.get(i);
			if (item.length == pageIndex) {
				return item.prefix;
			}
		}
		return "";
	}

	/**
	 * For "&" pages the base is the remote API path when the global cache directory exists and the
	 * bundled asset folder otherwise. The part of groupName before the first ':' is appended with
	 * its leading '&' removed, followed by Config.html. Example: "&Abc:2" gives
	 * base/Abc/Config.html. Other pages use imagePath directly.
	 */
	public String getUiConfigUrl(int pageIndex) {
		String _configUrl;
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null) {
			AppLog.logError("OhaCtrl.getUiConfigUrl cp, getPageHolder= null");
			return null;
		}

		if (curItem.groupName.startsWith("&")) {
			if (globalCacheExists()) {// Global Data
				_configUrl = NetworkManager.getApiUrl();
			} else {
				_configUrl = "file:///android_asset/ohaApi";
			}
			_configUrl += File.separator + curItem.groupName.split(":")[0].substring(1) + File.separator
					+ "Config.html";
			AppLog.logInfo("OhaCtrl.getUiConfigUrl cp, _configUrl=" + _configUrl);
		} else {
			_configUrl = getPageHolder(pageIndex).imagePath;
		}
		return _configUrl;
	}

	/**
	 * Any exception from readUuid is printed and null is returned.
	 */
	public String getUuid(int pageIndex) {
		String GUID = null;
		try {
			GUID = ohaApi.readUuid(pageIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return GUID;
	}

	public boolean getbIsShowApiView(int pageIndex) {
		ConnectionConfig curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return true;
		return curItem.enabled;

	}

	/**
	 * The presence of this directory under the app's files dir decides between the remote and the
	 * bundled config base in both URL builders.
	 */
	public boolean globalCacheExists() {
		String savePath = OhaOptions.cacheDir + OhaOptions.curCacheDir;
		File file = new File(context.getFilesDir(), savePath);
		return file.exists();
	}

	/**
	 * A failure while building the page table is only printed, so the API is still created and
	 * wired up.
	 */
	void initOhaApi() {
		try {
			initPageTable();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ohaApi = new OhaApi(context);
		ohaApi.setDeviceCallback(new CommandCallback() {
			@Override
			public void onMessage(int length, String data) {
				// Certification messages are logged against the device id and then passed on
				// unchanged.
				String log1 = "API.OhaCtrl.DevCertificationError(+" + length + ")" + data;
				RecordDevInfo(length, "F_EVEN", log1, true, false);
				ohaPlugListener.onMessage(length, data);
			}

			@Override
			public void onStatus(int length) {
				if (AppConfig.logEnabled) {
					Log.i("TENS", "OhaCtrl.onDevPlugOut(" + length + ")");
				}
				String log1 = "API.OhaCtrl.onDevPlugOut(+" + length + ")";
				RecordDevInfo(length, "F_EVEN", log1, true, false);
				// A plug-out clears the plugged flag and model name before the device list is
				// searched for the unplugged id.
				isDevPlugged = false;
				HW_ModelName = null;
				curPlugOutDevId = length;
				ArrayList devs = ohaApi.getDevList();
				for (int i = 0; i < devs.size(); i++) {
					ParamStore item = (ParamStore) devs.get(i);
					if (item.length == curPlugOutDevId) {
						// When OhaApi reports a duplicate of this device, the method returns
						// early, so neither the web events nor ohaPlugListener.onStatus are sent.
						if (ohaApi.hasDuplicateDev(item)) {
							AppLog.logInfo("OhaCtrl.bIsHaveSameBdDevice true");
							return;
						}
						AppLog.logInfo("OhaCtrl.bIsHaveSameBdDevice false");

						// On a separate thread, the page gets OHA_Detached and then OHA_DevOff
						// with the id as "D" plus the number, with 10 ms pauses between them. Each
						// send is in its own try block, so a failure in one does not stop the
						// next.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									ohaWebInterface.onFilesReady("OHA_Detached", new String[] {});
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								try {
									// The id is read from the field when the thread runs.
									String _id = "D" + curPlugOutDevId;
									ohaWebInterface.onFilesReady("OHA_DevOff", new String[] { _id });
									if (AppConfig.logEnabled) {
										Log.i("TENS", "onDevPlugOut(" + "OHA_DevOff" + ":" + curPlugOutDevId + ")");
									}
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}).start();
						break;
					}
				}
				ohaPlugListener.onStatus(length);
			}

			@Override
			public void onToggle(int length, boolean bConnected) {
				ArrayList devs = ohaApi.getDevList();
				for (int i = 0; i < devs.size(); i++) {
					ParamStore item = (ParamStore) devs.get(i);
					if (item.length == length) {
						item.hasData = bConnected;
						break;
					}
				}
				ohaPlugListener.onToggle(length, bConnected);
			}

			@Override
			public void onDataReceived(int length, String modelName, String verName, String softName) {
				if (AppConfig.logEnabled) {
					Log.i("TENS",
							"OhaCtrl.initOhaApi.onDevPlugIn start(" + (Looper.myLooper() == Looper.getMainLooper()) + ")");
				}
				String log1 = "API.OhaCtrl.onDevPlugIn(" + length + "," + modelName + ")" + verName + ";" + softName;
				if (AppConfig.logEnabled) {
					Log.i("TENS", log1);
				}
				RecordDevInfo(length, "F_EVEN", log1, true, false);
				if (webLoadTimer != null) {
					if (AppConfig.logEnabled) {
						Log.i("TENS", "webSemaphore semaphore.release() cp2");
					}
					// Plugging in ends a pending web-load wait by releasing the semaphore and
					// stopping its timer.
					webSemaphore.release();
					webLoadTimer.cancel();
					webLoadTimer.purge();
				}
				curPlugInDevId = length;
				isDevPlugged = true;
				HW_ModelName = modelName;
				// Blocks the calling thread, polling every 100 ms, until
				// AppPrefs.isInitialTermsAgreed is true; the listener is not told of the plug-in
				// before then.
				while (true) {
					boolean bRet = (AppPrefs.isInitialTermsAgreed);
					if (bRet) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				try {
					if (AppConfig.logEnabled) {
						Log.i("TENS", "OhaCtrl.onDevPlugIn cp0.");
					}
					// Both branches store softName, so the "&" prefix does not change SoftwareUrl.
					if (modelName.startsWith("&")) {
						SoftwareUrl = softName;
					} else {
						SoftwareUrl = softName;
					}
					RecordDevInfo(length, "F_EVEN", "OHA API onDevPlugIn ;SoftwareUrl" + SoftwareUrl, true, false);

					AppLog.logInfo("OhaCtrl.initOhaApi.onDevPlugIn cp0");
					ohaPlugListener.onDataReceived(length, modelName, verName, softName);
				} catch (Exception e) {
					e.printStackTrace();
					RecordDevInfo(length, "F_EX", "OHA API onDevPlugIn Exception:" + e.toString(), true, false);
				}
			}

			@Override
			public void onBatchReceived(String modelName, String verName, String softName, String key, String iv,
					String data) throws Exception {
				AppLog.logInfo("OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugIn(" + modelName + ", "
						+ verName + ", " + softName + ", " + key + ", " + iv + ", " + data + ")");
				String log1 = "API.OhaCtrl.OhaCtrl.SubDevPlugIn(+" + curPlugInDevId + "," + modelName + ")" + softName
						+ ";" + verName;
				RecordDevInfo(curPlugInDevId, "F_EVEN", log1, true, false);
				ohaPlugListener.onBatchReceived(modelName, verName, softName, key, iv, data);
			}

			@Override
			public void onRecordReceived(String modelName, String versionName, String softwareName) throws Exception {
				AppLog.logInfo(
						"OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugOut(" + modelName + ", " + versionName + ", " + softwareName + ")");
				String log1 = "API.OhaCtrl.SubDevPlugOut(+" + curPlugInDevId + "," + modelName + ")" + softwareName + ";"
						+ versionName;
				RecordDevInfo(curPlugInDevId, "F_EVEN", log1, true, false);
				// For "&" models, softwareName is replaced with the same Config.html URL that
				// getUiConfigUrl builds, before it is passed on.
				if (modelName.startsWith("&")) {
					String _configUrl;
					if (globalCacheExists()) {// Global Data
						_configUrl = NetworkManager.getApiUrl();
					} else {
						_configUrl = "file:///android_asset/ohaApi";
					}
					_configUrl += File.separator + modelName.split(":")[0].substring(1) + File.separator
							+ "Config.html";
					softwareName = _configUrl;
				}
				ohaPlugListener.onRecordReceived(modelName, versionName, softwareName);
			}
		});
		// Script commands from the API go straight to the web interface, with their data array
		// passed unchanged.
		ohaApi.setEventCallback(new ExecCallback() {
			@Override
			public void onExecute(String command, String[] data) {
				AppLog.logInfo("OhaCtrl jsCmd:" + command);
				ohaWebInterface.onFilesReady(command, data);
			}
		});
		ohaApi.setSoundCallback(ohaAppIntf);
		ohaApi.setAppPollingCallback(ohaApiIntf);
		ohaApi.setFeedbackCallback(brataliaApiIntf);
		// getIconDrawable relies on this downloader, so icons can only be resolved after
		// initOhaApi has run.
		_ohaUrlDownload = new OhaUrlDownloader(context);
		ohaApi.setDeviceCallbackExt(new BluetoothScanListener() {
			@Override
			public void onDeviceFound(BluetoothDevice device) {
				AppLog.logInfo("OhaCtrl :" + device.getName());
				// Found devices are forwarded only when a scan listener has been set.
				if (mOhaBleInterface != null) {
					mOhaBleInterface.onDeviceFound(device);
				}
			}

			@Override
			public void onScanStateChanged(boolean scanning) {
				if (mOhaBleInterface != null) {
					mOhaBleInterface.onScanStateChanged(scanning);
				}
			}
		});
	}

	protected void initView() {
		OhaApiVersion = 1;
		// The context must be an Activity; its content view serves as the root view.
		rootView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
		// progress content layout
		progContentView = _inflater.inflate(2131296371, null);
		_h = new Handler(Looper.getMainLooper());
		// Preferences are kept in a private file, and one editor is created here and kept for
		// later writes.
		pref = context.getSharedPreferences("OHAPrefName", Activity.MODE_PRIVATE);
		pref_edit = pref.edit();
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initConfigWebView();

		ohaLoadPageBg = new BackgroundPageLoader(context);
		// These callbacks run when the background loader finishes fetching a page's icon or
		// config.
		ohaLoadPageBg.setPageCallback(new LoadCallback2() {
			@Override
			public void downloadIcon(int pageId, String audioFile) throws Exception {
				DownloadIconNew(pageId, audioFile, true);
			}

			@Override
			public void onPageLoaded(String strNewVer, ConnectionConfig holder) {
				try {
					try {
						AppLog.logInfo("OhaCtrl downloadOK() Version=" + holder.title + ";ConfigUrl" + holder.imagePath);
						// A failure to build the UI is logged and the method goes on, so
						// ohaLoadIntf is still told of the new config.
						verMgr.createUi(holder);
					} catch (Exception ex) {
						ex.printStackTrace();
						AppLog.logError("OhaCtrl downloadOK() Exception:" + ex.toString());
					}
					AppLog.logInfo("OhaCtrl downloadOK() cp0 pageList.size()=" + pageList.size());

					for (int i = 0; i < pageList.size(); i++) {
						AppLog.logInfo(
								"OhaCtrl downloadOK()  pageList.i=" + i + "pageList.get(i).PageId=" + pageList.get(i).status);
						AppLog.logInfo("OhaCtrl downloadOK()  pageList.i=" + i + "_holder.PageId=" + holder.status);
						// Only the first page whose status equals the downloaded holder's status
						// is updated.
						if (pageList.get(i).status != holder.status) {
							continue;
						} else {
							AppLog.logInfo("OhaCtrl downloadOK() before NotifyUpdate");
							RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.downLoadOK=" + holder.groupName + ","
									+ holder.audioFile + "," + holder.imagePath + ",_newVer" + strNewVer, true);

							String strConfigUrl = holder.imagePath;
							// When URL caching is on for this audioFile, the config URL comes from
							// OhaConfig instead of the holder's imagePath.
							if (OhaSettings.getUrlCacheSaveFlag(holder.audioFile)) {
								strConfigUrl = OhaConfig.getConfigHtmlUrl(holder.audioFile, holder.groupName, false);
								AppLog.logInfo("OhaCtrl downloadOK() strConfigUrl = " + strConfigUrl);
							}
							// The version passed alongside the new one is the stored page's title.
							ohaLoadIntf.onConfigure(holder.groupName, holder.sortKey, holder.audioFile, strConfigUrl,
									pageList.get(i).title, strNewVer, holder.prefix, holder.suffix);

							// The shared API version follows the download only for enabled "&"
							// pages and only when AppConfig.keepApiVersion is false.
							if (!AppConfig.keepApiVersion && holder.groupName.startsWith("&")
									&& pageList.get(i).enabled) {
								AppLog.logInfo("OhaCtrl.downLoadOK curApiVer=" + curApiVer + ";new = " + strNewVer);
								curApiVer = strNewVer;
							}
							break;
						}
					}
					try {
						// notify wakes one thread waiting on UpdateObject, even when no page
						// matched the holder.
						synchronized (UpdateObject) {
							UpdateObject.notify();
						}
						AppLog.logInfo("OhaCtrl.downLoadOK done");
					} catch (Exception ex) {
						ex.printStackTrace();
						AppLog.logError("OhaCtrl.downLoadOK Exception:" + ex.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onLoadFailed() {
				try {
					AppLog.logInfo("OhaCtrl.downLoadFail waiting");
					synchronized (UpdateObject) {
						// A failed download also notifies, so a waiting thread is never left
						// blocked by a failure.
						UpdateObject.notify();
					}
					AppLog.logInfo("OhaCtrl.downLoadFail done");
				} catch (Exception ex) {
					ex.printStackTrace();
					AppLog.logError("OhaCtrl.downLoadFail Exception:" + ex.toString());
				}

			}
		});

		try {
			// Any exception from API setup is rethrown as a RuntimeException, so the caller of
			// initView sees it.
			initOhaApi();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/*
	 * Turns a plug-in request (model name, config URL, software URL) into a page loaded either from
	 * assets or from a URL, keeping the shared pageList and the OhaSettings store in step.
	 * loadPageByPlugIn looks up the page entry and reads the controller options for the software URL,
	 * falling back to the stored copy. It then applies the mini-app and single-page rules and hands
	 * off to loadPageByAsset or loadPageByUrl, and it may ask the Home activity to reset its app
	 * config. Both load methods lock the instance, but loadPageByUrl does its real work on a new
	 * thread that outlives the lock.
	 */
	
	/**
	 * Linear scan matching searchId against each entry's status field; returns the first matching
	 * index or -1. An empty list gives -1.
	 */
	public int isDeviceExist (int searchId) {
		int index;
		for (index=0; index<pageList.size(); index++) {
			final ConnectionConfig currentPage = pageList.get(index);
			// With all three gen-app flags set, the first entry's index returns at once without
			// comparing, so the result is 0 for any non-empty list.
			if(AppConfig.isAppGenApp && AppConfig.isGenAppOnly &&AppConfig.isGenAppFlag)
			{
				return index;
			}
			String strHolderModelName = currentPage.groupName;
			String strHolderSoftUrl = currentPage.audioFile;
			String _strConfigUrl = currentPage.imagePath;
			if(OhaOptions.debugLog)
				Log.i(OhaOptions.logTag,"isDeviceExist pageList = strHolderModelName"+strHolderModelName+";strHolderSoftUrl"+
						strHolderSoftUrl+";_strConfigUrl"+_strConfigUrl);
            if (searchId == currentPage.status) {
            	return index;
            }
		}				
		if(OhaOptions.debugLog)
			Log.i(OhaOptions.logTag,"isDeviceExist = not found:_PageId=" + searchId);
		return -1;
	}

	/**
	 * True only when the string starts with "&"; "a&b" has indexOf 1 and gives false, and an empty
	 * string gives false.
	 */
	public boolean isNewApi(String _strApiUrl) {
		if(_strApiUrl.indexOf("&")==0) {
			return true;
		}
		return false;
	}

	public boolean isPageUpdateAlert() {
		// Missing key reads as false.
		boolean isPageUpdateAlert = pref.getBoolean("OHASwUpdate", false);
		return isPageUpdateAlert;
	}

	/**
	 * Runs its steps in a fixed order. It finds the page index, loads options, applies mini-app
	 * rules, updates or allocates the page entry and chooses asset or URL loading. Last comes the
	 * optional reset. Later steps read flags set by earlier ones, so reordering changes which
	 * branch loads the page.
	 */
	synchronized public void loadPageByPlugIn(final String modelName,final String configUrl, final String softUrl) {

		
		String _softUrl = softUrl;
		String _configUrl = configUrl;
		String strBackGroundUrl="";
		String _ohaControllerUrl="";
		String _strConfigHtmlUrl="";
		String stHideOhaInfo="";
		String _dbFileNam = "Config.json";
		final String _modelName = modelName;
		AppLog.logInfo("OhaCtrl.loadPageByPlugIn start, model=" + _modelName + ";_softUrl=" + _softUrl + ";_configUrl=" +_configUrl);
		// Same "&" prefix test as isNewApi; a config read later may override it.
		boolean bIsoha_controller_on = modelName.startsWith("&");
		int _pageIdx;
			final boolean logEnabled = AppConfig.logEnabled;
			if (logEnabled) {
				// The URL goes to the task's constructor and run reads it back as key, since an
				// anonymous class can only capture final locals.
				_h.post(new OhaBaseTask(softUrl){
					public void run() {
						Toast.makeText(context, "loadPageByPlugIn cp1 _softUrl"+key, Toast.LENGTH_SHORT).show();
					}
				});
			}
		OhaConfig _ohaConfig=null;
		boolean bIsConfigLoad = false;
		boolean bIsMiniApp = false;
		boolean bIsNeedReset = false;
		boolean bIsNewPage = false;


		AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.1 bIsoha_controller_on=" + bIsoha_controller_on);
		_pageIdx = isDeviceExist(modelName, softUrl, configUrl);
		AppLog.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx=" + _pageIdx);

			// Options are read only when reset is enabled, the software URL is not the DM page,
			// and the URL is not under the portal prefix unless gen-app is off. The DM page
			// instead takes the single-page shutdown branch at the matching else-if.
			if(AppConfig.resetEnabled && _softUrl.indexOf("api://bg/DM.html") == -1&&(_softUrl.indexOf("https://portal.example")!=0||AppConfig.isAppGenApp==false)){
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.0");
				if (logEnabled) {
					_h.post(new Runnable() {
						public void run() {
							Toast.makeText(context, "loadPageByPlugIn cp2", Toast.LENGTH_SHORT).show();
						}
					});
				}

				try {
				_ohaConfig = new OhaConfig(context,_softUrl,"oha_controller_options.txt");
					if (logEnabled) {
						_h.post(new Runnable() {
							public void run() {
								Toast.makeText(context, "loadPageByPlugIn cp3", Toast.LENGTH_SHORT).show();
							}
						});
					}
				_ohaConfig.loadConfig();
					if (logEnabled) {
						_h.post(new Runnable() {
							public void run() {
								Toast.makeText(context, "loadPageByPlugIn cp4", Toast.LENGTH_SHORT).show();
							}
						});
					}
				// the config counts as loaded once it has been read, even if reading its values fails
				bIsConfigLoad = true;
				// A read option replaces the "&" prefix default for the controller flag.
				bIsoha_controller_on = _ohaConfig.getBoolean("oha_controller_on");
				if(AppConfig.useOhaControllerUrl == true) {
					_ohaControllerUrl = _ohaConfig.getString("oha_controller_url");
					// A non-empty config HTML URL replaces the caller's config URL for every later
					// step, including the page's imagePath.
					_strConfigHtmlUrl = OhaConfig.getConfigHtmlUrl(_ohaControllerUrl,modelName,bIsoha_controller_on);
					if(_strConfigHtmlUrl.length()>0)
						_configUrl = _strConfigHtmlUrl;
				}
				if(AppConfig.logEnabled)
					Log.i(AppConfig.logTag,"loadPageByPlugIn oha_controller_on="+_ohaConfig.getBoolean("oha_controller_on"));
				OhaSettings.setOhaCtrlOption(_ohaConfig.configUrl, _ohaConfig.configText);
				} catch (Exception e) {
						e.printStackTrace();
					if(logEnabled){
						_h.post(new Runnable() {
							public void run() {
								Toast.makeText(context, "loadPageByPlugIn cp5", Toast.LENGTH_SHORT).show();
							}
						});
					}
				Log.e(AppConfig.logTag,"loadPageByPlugIn OhaConfig error cp1:"+e.getMessage());
				// When controller mode is on but its URL is empty or not http-based, the config
				// URL is rebuilt from an empty base instead.
				if(AppConfig.useOhaControllerUrl == true&&bIsoha_controller_on) {
					if(_ohaControllerUrl.length()==0||_ohaControllerUrl.indexOf("http")!=0)
						_configUrl = OhaConfig.getConfigHtmlUrl("",modelName,bIsoha_controller_on);
				}
				// Keeps the fetched text only when the file was read and held something, so a
				// failure inside getBoolean or getString still saves it.
				if(_ohaConfig!=null&&_ohaConfig.configText.length()>0&&bIsConfigLoad)
				OhaSettings.setOhaCtrlOption(_ohaConfig.configUrl, _ohaConfig.configText);
				Log.e(AppConfig.logTag,"loadPageByPlugIn OhaConfig error cp2:"+e.getMessage()+";"+_ohaConfig.configText);
			}
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.0");
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.1, _ohaConfig.jStr=" + _ohaConfig.configText);
			// Fallback for a page already listed whose options could not be read: reuse the option
			// text stored earlier under the same options URL.
			if(bIsConfigLoad == false&&_pageIdx!=-1){
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp2.0, strRecordData urlStr=" + _ohaConfig.configUrl);
				String strRecordData = OhaSettings.getOhaCtrlOption(_ohaConfig.configUrl);
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp2, strRecordData=" + strRecordData);
				if(strRecordData.length()>0){
				try {
					// Marks the config loaded only if parsing the stored copy succeeds.
					_ohaConfig.loadConfigString(strRecordData);
					bIsConfigLoad = true;
					bIsoha_controller_on = _ohaConfig.getBoolean("oha_controller_on");
					if(AppConfig.useOhaControllerUrl == true){
						_ohaControllerUrl = _ohaConfig.getString("oha_controller_url");
						_strConfigHtmlUrl = OhaConfig.getConfigHtmlUrl(_ohaControllerUrl,modelName,bIsoha_controller_on);
						if(_strConfigHtmlUrl.length()>0)
							_configUrl = _strConfigHtmlUrl;
					}
					if(AppConfig.logEnabled){
					Log.i(AppConfig.logTag,"oha_controller_on="+_ohaConfig.getBoolean("oha_controller_on"));
						AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp3 bIsoha_controller_on=" + bIsoha_controller_on);
					}
					} catch (Exception e) {
					e.printStackTrace();
					Log.e(AppConfig.logTag,"OhaConfig error:"+e.getMessage());
					if(AppConfig.useOhaControllerUrl == true&&bIsoha_controller_on){
						if(_ohaControllerUrl.length()==0||_ohaControllerUrl.indexOf("http://")!=0)
							_configUrl = OhaConfig.getConfigHtmlUrl("",modelName,bIsoha_controller_on);
					}
				}
				}else{
			  // No stored copy either: optionally look the page up again with the possibly rebuilt
			  // config URL and keep the entry's current enabled state.
			  if(AppConfig.checkDeviceOnSwitch){
				  _pageIdx = isDeviceExist(modelName, softUrl, _configUrl);
	  			AppLog.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx=" + _pageIdx);
				if (_pageIdx != -1) {
					final ConnectionConfig isDeviceExist_currentPage = pageList.get(_pageIdx);
					bIsoha_controller_on = isDeviceExist_currentPage.enabled;
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist bIsoha_controller_on=" + bIsoha_controller_on);
				}
			  }
				}
			}
			AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.1 bIsoha_controller_on=" + bIsoha_controller_on);
			AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.1 _modelName=" + _modelName+";_softUrl="+_softUrl);
			if(AppConfig.isMiniAppMode) {
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.2 _modelName=" + _modelName+";_softUrl="+_softUrl);
				if(_softUrl.indexOf("api://bg/DM.html")==-1) {
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.3 _modelName=" + _modelName+";_softUrl="+_softUrl);
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.1 bIsMiniApp=" + bIsMiniApp + ";bIsoha_controller_on=" + bIsoha_controller_on);
					// The hide-info judgement is asked for only when the page is not yet listed.
					boolean bIsNeedJudgeOhaInfoHide = (_pageIdx==-1);
				try {
					_ohaConfig.miniAppId = _modelName;
					_ohaConfig.miniAppVersion = _configUrl;
					_ohaConfig.miniAppPath = _softUrl;
					bIsMiniApp = _ohaConfig.judgeIsMiniApp(bIsNeedJudgeOhaInfoHide);
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn bIsMiniApp="+bIsMiniApp);
					if(_softUrl.indexOf("https://www.shop.example/api/index/default.html")>=0||_softUrl.indexOf("https://www.shop.example/api/index/default.html")>=0){
						bIsMiniApp = true;
					}
					// A version code replaces an existing page's title, then is cleared so the
					// same code is not applied twice.
					if(_ohaConfig.dateCode.length()>0){
						if(_pageIdx!=-1) {
							final ConnectionConfig currentPage = pageList.get(_pageIdx);
							AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.2 change version data code old="+currentPage.title+";new version="+_ohaConfig.dateCode);
							currentPage.title = _ohaConfig.dateCode;
						}
						_ohaConfig.dateCode = "";
					}
					// Gen-app builds skip all single-page changes.
					if(AppConfig.isAppGenApp && AppConfig.isGenAppOnly &&AppConfig.isGenAppFlag){
						AppLog.logInfo("SetAppConfig retrun the app is app gen app already bIsNeedJudgeOhaInfoHide="+false);
					} else if(_ohaConfig.hideOhaInfo.length()>0){
						stHideOhaInfo = _ohaConfig.hideOhaInfo;
						AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.....");
						// Same value as stored: only "ON" pointing at a different software URL
						// re-targets single-page mode and resets with Config_s.json. For example,
						// stored "OFF" with config "ON" goes to the else branch, saves "ON",
						// records the URLs and resets.
						if(stHideOhaInfo.equals(OhaSettings.singlePageApp)){
							if(stHideOhaInfo.equals("ON")&&(_softUrl.indexOf(OhaSettings.singlePageSoftwareUrl)==-1)){
								OhaSettings.setSinglePageSoftwareUrl(_softUrl);
								OhaSettings.setSinglePageConfigUrl(_configUrl);
								OhaSettings.setSinglePageModelName(_modelName);
								_dbFileNam = "Config_s.json";
								bIsNeedReset = true;
							}
						}else{
							AppLog.logInfo("OhaCtrl.loadPageByPlugIn stHideOhaInfo =" + stHideOhaInfo);
							OhaSettings.setSinglePageApp(stHideOhaInfo);
							if(stHideOhaInfo.equals("ON")){
								OhaSettings.setSinglePageSoftwareUrl(_softUrl);
								OhaSettings.setSinglePageConfigUrl(_configUrl);
								OhaSettings.setSinglePageModelName(_modelName);
								_dbFileNam = "Config_s.json";
							}
							bIsNeedReset = true;
						}
					}else if (OhaSettings.singlePageApp.equals("ON")) {
						OhaSettings.setSinglePageApp("OFF");
						_dbFileNam = "Config.json";
						bIsNeedReset = true;
						OhaSettings.setSinglePageSoftwareUrl("");
						OhaSettings.setSinglePageConfigUrl("");
					}
					String strShowBluetoothCtrl = _ohaConfig.showBluetoothCtrl;
					if(strShowBluetoothCtrl.length()>0){
						AppLog.logInfo("OhaCtrl.loadPageByPlugIn strShowBluetoothCtrl....."+strShowBluetoothCtrl);
						// Keyed by miniAppPath, which was set to the software URL just above.
						OhaSettings.setShowBluetoothCtrl(_ohaConfig.miniAppPath,strShowBluetoothCtrl);
					}else{
						AppLog.logInfo("OhaCtrl.loadPageByPlugIn ClearIsShowBluetoothCtrlFlag.....strShowBluetoothCtrl.."+strShowBluetoothCtrl);
						OhaSettings.clearShowBluetoothCtrl(strShowBluetoothCtrl);
					}
					strBackGroundUrl = _ohaConfig.backgroundUrl;
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure clears the background URL, but settings already written
						// above stay changed.
						strBackGroundUrl = "";
					}
					if(bIsMiniApp)
						bIsoha_controller_on = false;
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.1 bIsMiniApp=" + bIsMiniApp + ";bIsoha_controller_on=" + bIsoha_controller_on);
				}
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp0.2 bIsoha_controller_on=" + bIsoha_controller_on);

			}
		if (_pageIdx != -1) {
			final ConnectionConfig currentPage = pageList.get(_pageIdx);
			
				// An existing entry changes only when options were loaded, or in mini-app mode.
				// Its imagePath changes only when a config HTML URL was produced.
				if(bIsConfigLoad == true) {
					currentPage.enabled = bIsoha_controller_on;
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist cp1 bIsoha_controller_on=" + bIsoha_controller_on);
					if(_strConfigHtmlUrl.length()>0)
						currentPage.imagePath = _configUrl;
				}else{
					if(AppConfig.isMiniAppMode) {
						currentPage.enabled = bIsoha_controller_on;
						AppLog.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist cp2 bIsoha_controller_on=" + bIsoha_controller_on);
						if(_strConfigHtmlUrl.length()>0)
							currentPage.imagePath = _configUrl;
					}
				}
		} else {
			// An unlisted page gets a fresh index, and bIsNewPage later steers it to asset loading
			// unless it is a mini-app.
			_pageIdx = getNewPageIdx();
			bIsNewPage = true;
		}	
		// Stores the config JSON under the page index just found or allocated.
		if(bIsConfigLoad==true&&_ohaConfig.configJsonText.length()>0) {
			OhaSettings.setOhaConfig(_pageIdx, _ohaConfig.configJsonText);
		}
			} else if(_softUrl.indexOf("api://bg/DM.html")>=0&&OhaSettings.singlePageApp.equals("ON")) {
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn stHideOhaInfo CP1");
				OhaSettings.setSinglePageApp("OFF");
				OhaSettings.setSinglePageSoftwareUrl("");
				OhaSettings.setSinglePageConfigUrl("");
				_dbFileNam = "Config.json";
				bIsNeedReset = true;
			}
	


		if (logEnabled) {
			_h.post(new OhaBaseTask(modelName){
				public void run() {
					Toast.makeText(context, "loadPageByPlugIn cp6 _modelName:"+key, Toast.LENGTH_SHORT).show();
				}
			});
		}

			// Controller pages or "&" models load from assets when the controller is on, a URL
			// cache flag is set (checked only outside mini-app mode) or the page is new and not a
			// mini-app. For example, a new "&x" page that is not a mini-app loads from assets.
			// Otherwise they load by URL, and the DM page always loads from assets.
			if(_modelName.startsWith("&") || bIsoha_controller_on) {
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1: "+bIsoha_controller_on+";softUrl="+_softUrl);
				if(_softUrl.indexOf("api://bg/DM.html")==-1) {
				boolean _bMiniAppUrlCacheSaveFlag = false;
				if(!AppConfig.isMiniAppMode)
					_bMiniAppUrlCacheSaveFlag = OhaSettings.getUrlCacheSaveFlag(_softUrl);
				AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1: _bMiniAppUrlCacheSaveFlag:"+_bMiniAppUrlCacheSaveFlag+";softUrl="+_softUrl);
				if (bIsoha_controller_on || _bMiniAppUrlCacheSaveFlag ||
						(bIsNewPage && (!bIsMiniApp))) {
					if(logEnabled)
					{
						AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.0: _softUrl="+_softUrl);
						RecordDevInfo(curPlugInDevId, "A_Debug", "HomeManager.loadPageByPlugIn=" + _modelName + "," + _configUrl + "," + _softUrl, true);
					}
					loadPageByAsset(_modelName,_configUrl, _softUrl,bIsoha_controller_on);
				}else
				{
					// Calls getUrlCacheSaveFlag again in mini-app mode only to build this log
					// text.
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.1:_bMiniAppUrlCacheSaveFlag="+((AppConfig.isMiniAppMode&&OhaSettings.getUrlCacheSaveFlag(_softUrl))||_bMiniAppUrlCacheSaveFlag)+"; _softUrl="+_softUrl);
					if(AppConfig.isMiniAppMode){
						AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.2.0:_configUrl="+_configUrl);
						AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.2.1:_configUrl="+_softUrl);
						// In mini-app mode the URL loader receives the software URL in place of
						// the config URL.
						_configUrl = _softUrl;
					}
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.3: _softUrl="+_softUrl);
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.3: _configUrl="+_configUrl);
					loadPageByUrl(_modelName,_configUrl, _softUrl,bIsoha_controller_on,strBackGroundUrl);
					if(strBackGroundUrl.length()>0)
					AppLog.logInfo("OhaCtrl.loadPageByPlugIn cp1.4: _strBackGroundUrl="+strBackGroundUrl);
				}
				}else {
					loadPageByAsset(_modelName,_configUrl, _softUrl,bIsoha_controller_on);
				}
		} else {
			// Neither the "&" prefix nor the controller flag: always load by URL, passing the
			// background URL from the mini-app step.
			loadPageByUrl(_modelName,_configUrl, _softUrl,bIsoha_controller_on,strBackGroundUrl);
		}
		if (AppConfig.resetEnabled) {
		AppLog.logInfo("OhaCtrl.loadPageByPlugIn bIsNeedReset="+bIsNeedReset);
		// Gen-app builds never reset, even after a single-page change.
		if(bIsNeedReset&&AppConfig.isAppGenApp && AppConfig.isGenAppOnly &&AppConfig.isGenAppFlag)
		{
			AppLog.logInfo("OhaCtrl.loadPageByPlugIn is app gen app ,bIsNeedReset="+false);
			bIsNeedReset = false;
		}


		if(bIsNeedReset){

			((Home)context).setAppConfig(bIsNeedReset,
					_dbFileNam,
					  _ohaConfig);

		}
		}

		AppLog.logInfo("OhaCtrl.loadPageByPlugIn end");

	}

	/**
	 * Only "NA" stops the load, and it leaves ConfigUrl untouched. Any other value is stored, then
	 * a new thread runs the load, so this returns before the page is loaded.
	 */
	synchronized public void loadPageByUrl(String modelName,final String configUrl, String softUrl, boolean bIsoha_controller_on,String strBackGroundUrl) {
		if (AppConfig.logEnabled) {
			Log.i("TENS", "LoadPageByUrl(" + configUrl + "), start");
		}
		if (configUrl.compareTo("NA") == 0) {
			return;
		} else {
			ConfigUrl = configUrl;
		}

		AppLog.logInfo("OhaCtrl.loadPageByUrl start");
		loadPageThread = new Thread(new LoadPageByUrlRunnable(modelName,configUrl,softUrl,bIsoha_controller_on,strBackGroundUrl));
		loadPageThread.start();
		AppLog.logInfo("Ofnd");
	}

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
            if (pageList.get(i).status == pageId) {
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

        String.format("%s", "javascript: " + cmdName + "(" + paramString + ");");
        final String _script = cmdName + "(" + paramString + ")";

        _h.post(new Runnable(){

            @Override
            public void run() {
                AppLog.logInfo("runJavaCmd start :" + _script);
                AppLog.logInfo("OHA_GetTitleJavascript start" );
                configWebView.evaluateJavascript(_script, new ValueCallback() {

                    void logResult(String result)
                    {
                        AppLog.logInfo("OHA_GetTitleJavascript = " + result );
                    }


                    @Override
                    public void onReceiveValue(Object o) {

                        logResult((String)o);
                    }
                });
                AppLog.logInfo("runJavaCmd end :" + _script);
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

    public void setOhaLoadIntf(OhaCallback app1)
    {
        ohaLoadIntf = app1;
    }

    public void setBurnData(int pageId, String _strAudioFormat,  String _strBurnData, String _strSubtitle, boolean _bIsoha_controller_on)
    {
        String strOldFormat = "";
        String strOldAudioFormat = "";

        ConnectionConfig ph = getPageHolder(pageId);
        if (ph == null) {
            return;
        }
        strOldAudioFormat = ph.audioFile;
        strOldFormat = ph.groupName;
        ph.audioFile = _strAudioFormat;
        ph.imagePath = _strBurnData;
        ph.suffix = _strSubtitle;
        AppLog.logInfo("OhaCtrl.setBurnData _bIsoha_controller_on="+_bIsoha_controller_on);
        if(_bIsoha_controller_on==false) {
            if (OhaSettings.getUrlCacheSaveFlag(_strAudioFormat) == true)
                ph.enabled = _bIsoha_controller_on;
            else
                ph.enabled = true;
        }
        else {
            ph.enabled = true;
        }
        ph.category = "";

        SavePageTable();
        ohaApi.updateDevUrl(strOldFormat , strOldAudioFormat, _strAudioFormat);
    }

    public void runPolling(boolean flag)
    {
        if(AppConfig.pollingEnabled)
        {
            AppLog.logInfo("OhaCtrl runPolling");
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

        ConnectionConfig ph;
        String strDeviceDomain;
        OhaState item = null;
        int pageIdx = -1;
        Pattern.compile("oha://setUiVer");

        try {
            AppLog.logInfo("OhaCtrl.runUrlCmd(" + dwRefTag + ", " + ohaUrlCmdTrigType + ", " + strUrl + ")");
            ph = getPageHolder(ohaUrlCmdTrigType);
            if(strUrl.compareTo("oha://getUiList")==0) {
                AppLog.logInfo("Get oha://getUiList command");
                strRet = verMgr.getUiListString(ph);
            }
            else if(strUrl.startsWith("oha://setCurVer")) {
                strUrl.substring(15);
                item = verMgr.getUiInfo(getPageHolder(ohaUrlCmdTrigType));
                strRet = "" + item.version + ":" + item.status + ":" + (item.enabled ? "Y": "N");
            }
            else if(strUrl.startsWith("oha://setUiVer")) {
                strDeviceDomain = strUrl.substring(14);
                verMgr.setUiVersion2(ph, strDeviceDomain);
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
                    AppLog.logInfo("OhaCtrl.runUrlCmd cp0 _devId="+dwRefTag+";_pageIdx="+pageIdx);
                    if(pageIdx < 0) {
                        AppLog.logInfo("OhaCtrl.runUrlCmd cp0.1");
                        strRet = ohaApi.runUrlCmd(dwRefTag , pageIdx, strUrl);
                    }
                    else {
                        AppLog.logInfo("OhaCtrl.runUrlCmd cp0.2");
                        ConnectionConfig pi = pageList.get(pageIdx);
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

        ConnectionConfig ph = getPageHolder(devId);
        if (ph == null) {
            return;
        }
        AppLog.logInfo("OhaCtrl.setSubtitle ="+_title);
        ph.suffix = _title;
        AppPrefs.savePageSubtitle(ph.groupName,devId, _title);
    }

    public void setTitle(int devId, String _title) {
        ConnectionConfig ph = getPageHolder(devId);
        if (ph == null) {
            return;
        }
        AppLog.logInfo("OhaCtrl.setTitle ="+_title);
        ph.prefix = _title;
        AppPrefs.savePageTitle(ph.groupName,devId, _title);
    }

    public void setDeviceLock(String devIdStr, boolean flag) {
        int j;
        try
        {
            j = 0;
            ArrayList devs = ohaApi.getDevList();
            while (j < devs.size())    {
                ParamStore info = (ParamStore) devs.get(j);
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

        ArrayList devs = this.ohaApi.getDevList();
        for (int index = 0; index < devs.size() && devs.size() > index; index++) {
            ParamStore dev = (ParamStore)devs.get(index);
            isDeviceExist(dev.name, dev.domain, dev.suffix);

            arrayOfString = new String[7];
            arrayOfString[0] = ("D" + dev.length);
            arrayOfString[1] = ("S" + dev.name);
            str1 = OhaSettings.toNonFileNameUrl(dev.domain);
            AppLog.logInfo("OHA_DevReady Url=" + str1);
            arrayOfString[2] = ("S" + str1);
            arrayOfString[3] = ("S" + dev.devName);
            arrayOfString[4] = ("S" + dev.separator);
            if (AppConfig.forceApiV2) {
                arrayOfString[4] = "S2.0";
            }

            str2 = "SUSB";
            if (dev.connType == 1) {
                str2 = "SBT";
            }

            arrayOfString[5] = str2;
            arrayOfString[6] = ("S" + getStatus(dev.length));

            try {
                if (AppConfig.logEnabled != false) {
                    Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + dev.length + ") cp1");
                }
                int sleepMilliSecond = 200;
                try {
                    Thread.sleep(sleepMilliSecond);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
                this.ohaWebInterface.onFilesReady("OHA_DevReady", arrayOfString);
                if (AppConfig.logEnabled != false) {
                    Log.i("TENS", "OhaCtrl: runJavaCmd(OHA_DevReady, " + dev.length + ") cp2");
                }
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }

    String strGetConfigURL(boolean bIsoha_controller_on, ConnectionConfig phSpecified, String strCmd)
    {
        String strConfigURL = phSpecified.imagePath;
        String[] strParm = strCmd.split(":");
        String strMatchName = strParm[0];
        AppLog.logInfo("strGetConfigURL bIsoha_controller_on="+bIsoha_controller_on);

        if((bIsoha_controller_on)
                &&(!strConfigURL.startsWith(NetworkManager.getApiUrl())
                &&(!strConfigURL.startsWith("file:///android_asset/ohaApi")))
                )
        {
            AppLog.logInfo("strGetConfigURL cp1 strConfigURL=" + strConfigURL);
            // strip "/Test" from the config URL unless in test mode
            if(OhaSettings.testUrlApp==false)
                strConfigURL = strConfigURL.replace("/Test", "");
            AppLog.logInfo("strGetConfigURL cp1.0 strConfigURL=" + strConfigURL);
        }
        else
        {
            AppLog.logInfo("strGetConfigURL cp2");
            if(OhaOptions.IsVer3Config)
            {
                AppLog.logInfo("strGetConfigURL cp3");
                if(strCmd.startsWith("&"))
                {
                    AppLog.logInfo("strGetConfigURL cp4");
                    if(globalCacheExists())
                    {
                        AppLog.logInfo("strGetConfigURL cp5 OhaOptions.isUrlTestMode="+OhaOptions.isUrlTestMode);
                        phSpecified.imagePath = NetworkManager.getApiUrl() + File.separator + strMatchName.substring(1) + File.separator + "Config.html";
                        if(OhaOptions.isUrlTestMode)
                            phSpecified.imagePath = NetworkManager.getApiUrl() + "/Test/" + strMatchName.substring(1) + File.separator + "Config.html";


                        AppLog.logInfo("strGetConfigURL cp6 _OhaPageHolder.ConfigUrl="+phSpecified.imagePath);
                        strConfigURL = phSpecified.imagePath;

                    }
                    else
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = "file:///android_asset/ohaApi"+File.separator + strMatchName.substring(1) + File.separator + "Config.html";
                    }

                    //check file exist in Assets
                    String strCheckpath=phSpecified.imagePath.replace("file:///android_asset/", "");
                    AppLog.logInfo("strCheckpath="+strCheckpath);
                    if(ConfigUrl.startsWith("file:///android_asset/") && PopupHelper.assetExists(context, strCheckpath) == false)
                    {
                        if(OhaOptions.IsBrataLiaSw && strCmd.contains("brataLia"))	// if brataLia SW, use brataLia as default Config.html
                            strConfigURL = NetworkManager.getApiUrl() + "/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                        {
                            strConfigURL = NetworkManager.getApiUrl() + File.separator + strMatchName.substring(1) + File.separator + "Config.html";
                            if(OhaOptions.isUrlTestMode)
                                phSpecified.imagePath = NetworkManager.getApiUrl() + "/Test/" + strMatchName.substring(1) + File.separator + "Config.html";
                        }
                    }
                }
                else
                {
                    if(globalCacheExists())
                        strConfigURL = NetworkManager.getApiUrl() + File.separator + strMatchName + File.separator + "Config.html";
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
                            strConfigURL = NetworkManager.getApiUrl() + "/brataLia" + File.separator + "Config.html";
                        else // if not brataLia SW
                            strConfigURL = NetworkManager.getApiUrl() + File.separator + strMatchName + File.separator + "Config.html";
                    }
                }

            }
            else
            {
                if(strCmd.startsWith("&"))
                {
                    if(globalCacheExists())
                        strConfigURL = NetworkManager.getApiUrl() + File.separator + strCmd.substring(1) + File.separator + "Config.html";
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
                        strConfigURL = NetworkManager.getApiUrl() + File.separator + strCmd.substring(1) + File.separator + "Config.html";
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


	private synchronized OhaConfig.ConfigInfo LoadConfigUrl(String strConfigUrl) {
		if (OhaOptions.debugLog)
		{
			Log.i(OhaOptions.logTag, "OhaCtrl.LoadConfigUrl(" + strConfigUrl + ")");
		}
		boolean _bLoadSuccess = false;

		ConfigUrlTmp = strConfigUrl;
		if (AppConfig.useCacheBuster)
		{
			if (ConfigUrlTmp.indexOf("android_asset") == -1
					&& ConfigUrlTmp.indexOf(AppConfig.assetMarker) == -1
					&& ConfigUrlTmp.indexOf(AppConfig.assetMarker2) == -1)
			{
				ConfigUrlTmp += AppConfig.urlQuerySuffix + System.currentTimeMillis();
			}
		}
		OhaConfig.ConfigInfo _ret = new OhaConfig.ConfigInfo();

		while (!_bLoadSuccess)
		{

			try
			{
				isLoadUrlTimeOut = false;
				webLoadTimer = new Timer();
				webLoadTimer.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						configLoadTimeOut();
					}
				}, 10000);

				webSemaphore = new Semaphore(0);

				_h.post(new Runnable()
				{

					public void run()
					{
						if (AppConfig.logEnabled)
							Log.i("TENS", "configWebView:loadUrl(" + ConfigUrlTmp + ")");
						configWebView.clearCache(false);
						configWebView.loadUrl(ConfigUrlTmp);
					}
				});

				// released once the page has loaded or by the time-out timer
				try
				{
					if (AppConfig.logEnabled)
						Log.i("TENS", "configWebView:LoadConfigUrl before semaphore.acquire()");
					webSemaphore.acquire();
					if (AppConfig.logEnabled)
						Log.i("TENS", "configWebView:LoadConfigUrl after semaphore.acquire()");
				}
				catch (Exception e1)
				{
					if (AppConfig.logEnabled)
						Log.i("TENS", "webSemaphore semaphore.release() cp0");
					webSemaphore.release();

					webLoadTimer.cancel();
					webLoadTimer.purge();
					throw e1;
				}
				if (OhaOptions.debugLog)
				{
					Log.i(OhaOptions.logTag, "LoadConfigUrl after semaphore.acquire()");
				}

				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				webLoadTimer.cancel();
				webLoadTimer.purge();
				if (isLoadUrlTimeOut)
				{
					if (OhaOptions.debugLog)
					{
						Log.i(OhaOptions.logTag, "Warning, LoadConfigUrl time-out");
					}
					return null;
				}

				_bLoadSuccess = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (AppConfig.logEnabled)
					Log.i("TENS", "webSemaphore semaphore.release() cp3");
				webSemaphore.release();

				webLoadTimer.cancel();
				webLoadTimer.purge();

				return null;
			}
			try
			{

				final String[] titles = GetTitle();
				_ret.pageInfo = GetTitle();
				// the page answers oha://version_ and oha://model_ as well (runCfgUrlCmd)
				_ret.version = GetVersion();
				_ret.modelInfo = GetModel();
				if (titles[0] != null && !titles[0].equals("") && titles[0].length() > 1)
					_ret.pageInfo = titles;
				if (AppConfig.logEnabled)
				{
					Log.i("TENS", "LoadConfig CP0 (" + titles[0] + ":" + titles[1] + ")");
					Log.i("TENS", "LoadConfig CP1 (" + _ret.pageInfo[0] + ":" + _ret.pageInfo[1] + ")");
				}


				if (AppConfig.logEnabled)
				{
					_h.post(new Runnable()
					{

						@Override
						public void run()
						{

							Log.i("TENS", "LoadConfig CP3.0 (" + _configHolder.pageInfo[0] + ":" + _configHolder.pageInfo[1] + ")");
							Toast.makeText(context, "LoadConfig, title_cur=(" + _configHolder.pageInfo[0] + "), title_newly=(" + titles[0]
									+ ")", Toast.LENGTH_SHORT).show();
						}
					});
				}


			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}


		_configHolder = _ret;
		return _ret;
	}

	private boolean checkUpdate(final String _oldVersion, final String _newVersion, final String[] _oldTitles,
			final String[] _newTitles, final boolean _bIsShowAlert)
	{

		AppLog.logInfo("OhaCtrl.checkUpdate(_oldVersion=" + _oldVersion + ", _newVersion=" + _newVersion);
		if (_oldVersion == null)
			return true;
		final int _compare = _oldVersion.compareTo(_newVersion);

		AppLog.logInfo("OhaCtrl.checkUpdate cp1(_compare=" + _compare + ", _bIsShowAlert=" + _bIsShowAlert);
		isReturnYes = false;

		if (_oldTitles != null && _newTitles != null && !(_oldTitles[0].compareTo(_newTitles[0]) == 0 &&
				_oldTitles[1].compareTo(_newTitles[1]) == 0) )
		{
			AppLog.logInfo("OhaCtrl.checkUpdate cp1.0(_compare=" + _compare + ", _bIsShowAlert=" + _bIsShowAlert);
			return true;
		}
		else
		{
			AppLog.logInfo("OhaCtrl.checkUpdate cp1.1(_bIsShowAlert=" + _bIsShowAlert + ", isPageUpdateAlert()="
					+ isPageUpdateAlert());
			if (_bIsShowAlert || isPageUpdateAlert())
			{
				AppLog.logInfo("OhaCtrl.checkUpdate cp2(_compare=" + _compare + ", _newVersion=" + _newVersion);
				if (_compare != 0)
				{

					_dialogBuilder = new AlertDialog.Builder(context);

					String _strMsg = "";
					try
					{
						if (_compare != 0)
							_strMsg = String
									.format(context.getResources().getText(R.string.dlgBodyPlugin2) + "", _newVersion, _oldVersion);
						else
							_strMsg = String
									.format(context.getResources().getText(R.string.dlgBodyPlugin1) + "", _oldVersion, _newVersion);
					}
					catch (Exception e)
					{
						AppLog.logError("OhaCtrl.checkUpdate Exception=" + e.toString());
						e.printStackTrace();
					}

					_dialogBuilder.setTitle(context.getResources().getText(R.string.dlgTitleNotify)).setIcon(R.drawable.ic_info_white)
							.setCancelable(false).setMessage(_strMsg)
							.setPositiveButton(R.string.dlgPositive, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									synchronized (_syncObj)
									{
										isReturnYes = true;
										_syncObj.notify();
									}

								}

							}).setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									synchronized (_syncObj)
									{
										isReturnYes = false;
										_syncObj.notify();
									}
								}
							});

					_h.post(new Runnable()
					{

						public void run()
						{
							_dialogBuilder.show();
						}
					});

					// block until the user answers the dialog
					try
					{
						synchronized (_syncObj)
						{
							_syncObj.wait();
						}
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}

					if (isReturnYes)
					{
						return true;
					}
				}
				return false;
			}
			else
				return _compare != 0;
		}

	}

	private OhaConfig.ConfigInfo loadApiConfig(String model, boolean bIsTestMode, String _strUrlParam)
	{
		return loadApiConfig(model, bIsTestMode, _strUrlParam, false, true);
	}

	private OhaConfig.ConfigInfo loadConfigNew(String _urlParam) {
		return loadConfigNew(_urlParam, false);
	}

	private void loadPageByAsset(String folder, String sofwareUrl, String ConfigUrl)
	{
		new Thread(new LoadPageByAssetRunnable(folder, ConfigUrl, sofwareUrl, false)).start();
	}

	public void LoadPageByZipFile(String ZipFilePath, String HttpSwUrl) throws Exception
	{

		String folderForPage;

		int pos;

		pos = ZipFilePath.lastIndexOf("/");

		folderForPage = ZipFilePath.substring(pos + 1);

		String str = ZipFilePath.substring(0, pos);

		String targetPath = _ohaUrlDownload.resolvePath("unzip");
		removeDir(new File(targetPath));
		_ohaUrlDownload.unzip2(folderForPage, str, targetPath);
		ConfigUrl = "file://" + targetPath + "/Config.html";
		SoftwareUrl = HttpSwUrl;

		new Thread(rLoadConfigByZipFile).start();
	}

	public void RecordDevInfo(int index, String strHolderModelName, String strHolderSoftUrl, boolean argFlag2, boolean argFlag3)
	{
		RecordDevInfo(index, strHolderModelName, strHolderSoftUrl, argFlag2, argFlag3, false);
	}

	private OhaConfig.ConfigInfo loadApiConfig(String model, boolean bIsTestMode, String _strUrlParam,
			boolean reload)
	{
		return loadApiConfig(model, bIsTestMode, _strUrlParam, reload, true);
	}
	
	private OhaConfig.ConfigInfo loadConfigNew(String _urlParam, boolean reload) {

		AppLog.logInfo("OhaCtrl.loadConfigNew(" + _urlParam + ")");
		if (AppConfig.ENABLE_UI_UPDATE_PROCESS_FULLTIME)
		{
			AppLog.logInfo("OhaCtrl.loadConfigNew(cp0)");
			OhaConfig _ohaConfig = new OhaConfig(context, _urlParam, "config.js");
			return _ohaConfig.loadConfigInfo(_urlParam, reload);
		}

		return null;
	}

	public void RecordDevInfo(int index,  String strHolderModelName, String strHolderSoftUrl,
			boolean argFlag2, boolean argFlag3, boolean argFlag4)
	{
		ohaApi.recordDevInfo(index, strHolderModelName, strHolderSoftUrl, argFlag2, argFlag3, argFlag4);
	}

	private OhaConfig.ConfigInfo loadApiConfig(String model, boolean bIsTestMode, String _strUrlParam,
			boolean reload, boolean bLoadByWebView)
	{
		String _path = _strUrlParam;
		AppLog.logInfo("OhaCtrl.loadApiConfig(" + model + ", " + bIsTestMode + ", " + _strUrlParam + ")");
		if (_strUrlParam == null)
		{
			String _strBaseUrl;
			if (model.startsWith("&"))
			{
				if (bIsTestMode)
				{
					_strBaseUrl = NetworkManager.getApiUrl() + File.separator;
				}
				else
				{
					String separator = File.separator;
					_strBaseUrl = "file:///android_asset/ohaApi" + separator + model.substring(1) + separator;
					String _strConfigHtml = _strBaseUrl.replace("file:///android_asset/", "") + "Config.html";
					String _strConfigJs = _strBaseUrl.replace("file:///android_asset/", "") + "config.js";
					// fall back to the server when the assets hold no config
					if (!PopupHelper.assetExists(context, _strConfigHtml) && !PopupHelper.assetExists(context, _strConfigJs))
					{
						if (OhaOptions.IsBrataLiaSw && model.contains("brataLia"))
						{
							_strBaseUrl = NetworkManager.getApiUrl() + "/brataLia" + separator;
						}
						else
						{
							_strBaseUrl = NetworkManager.getApiUrl() + "/" + model.substring(1) + "/";
							if (OhaOptions.isUrlTestMode)
							{
								_strBaseUrl = NetworkManager.getApiUrl() + "/Test/" + model.substring(1) + "/";
							}
						}
					}
				}
			}
			else if (bIsTestMode)
			{
				if (OhaOptions.IsBrataLiaSw && model.contains("brataLia"))
				{
					_strBaseUrl = NetworkManager.getApiUrl() + "/brataLia" + File.separator;
				}
				else
				{
					_strBaseUrl = NetworkManager.getApiUrl() + "/" + model + "/";
				}
			}
			else
			{
				if (OhaOptions.IsBrataLiaSw && model.contains("brataLia"))
				{
					_strBaseUrl = "file:///android_asset/ohaApi/brataLia" + File.separator;
				}
				else
				{
					_strBaseUrl = "file:///android_asset/ohaApi/" + model + "/";
				}
				String _strConfigHtml = _strBaseUrl.replace("file:///android_asset/", "") + "Config.html";
				if (!PopupHelper.assetExists(context, _strConfigHtml))
				{
					if (OhaOptions.IsBrataLiaSw && model.contains("brataLia"))
					{
						_strBaseUrl = NetworkManager.getApiUrl() + "/brataLia" + File.separator;
					}
					else
					{
						_strBaseUrl = NetworkManager.getApiUrl() + "/" + model + "/";
					}
				}
			}
			AppLog.logInfo("IsUrlTestMode cp5=" + OhaOptions.isUrlTestMode);
			_path = (OhaOptions.isUrlTestMode && bIsTestMode ? _strBaseUrl + OhaOptions.testUrlPath + "/" : _strBaseUrl)
					+ "Config.html";
		}
		AppLog.logInfo("OhaCtrl.loadApiConfig: before loadConfigNew, _path=" + _path + ")");
		OhaConfig.ConfigInfo _ret = loadConfigNew(_path, reload);
		if (_ret == null && bLoadByWebView)
		{
			AppLog.logWarn("OhaCtrl.loadApiConfig: loadConfigNew return null(404 error), run LoadConfigUrl(" + _path + ")");
			return LoadConfigUrl(_path);
		}
		if (_ret == null)
		{
			AppLog.logInfo("OhaCtrl.loadApiConfig:  loadConfigNew, UiUpdateMode _ret =null)");
		}
		else
		{
			AppLog.logInfo("OhaCtrl.loadApiConfig:  loadConfigNew, UiUpdateMode=" + _ret.uiUpdateMode + ")");
		}
		return _ret;
	}

	public int isDeviceExist(String modelName, String urlTarget, String urlLink)
	{
		ConnectionConfig page = null;

		for (int i = 0; i < pageList.size(); i++)
		{
			page = pageList.get(i);
			if (AppConfig.isAppGenApp && AppConfig.isGenAppOnly && AppConfig.isGenAppFlag)
			{
				return i;
			}
			String strHolderModelName = page.groupName;
			String strHolderSoftUrl = page.audioFile;
			String strHolderDir = page.imagePath;
			if (OhaOptions.debugLog)
			{
				Log.i(OhaOptions.logTag, "isDeviceExist pageList = strHolderModelName= " + strHolderModelName
						+ ";strHolderSoftUrl= " + strHolderSoftUrl + ";_strConfigUrl" + urlLink);
			}

			if (DataMainList.matchesPage(strHolderSoftUrl, strHolderDir, strHolderModelName, urlTarget, urlLink, modelName, false))
			{
				return i;
			}
		}

		if (OhaOptions.debugLog)
		{
			Log.i(OhaOptions.logTag, "isDeviceExist = not found:" + String.format("%s,%s,%s", modelName, urlTarget, urlLink));
		}

		for (int i = 0; i < pageList.size(); i++)
		{
			page = pageList.get(i);
			if (AppConfig.isAppGenApp && AppConfig.isGenAppOnly && AppConfig.isGenAppFlag)
			{
				return i;
			}

			String strHolderModelName = page.groupName;
			String strHolderSoftUrl = page.audioFile;
			String strHolderDir = page.imagePath;
			if (OhaOptions.debugLog)
			{
				Log.i(OhaOptions.logTag, "isDeviceExist pageList = strHolderModelName" + strHolderModelName
						+ ";strHolderSoftUrl" + strHolderSoftUrl + ";_strConfigUrl" + urlLink);
			}


			if (DataMainList.matchesPageOrFallback(strHolderSoftUrl, strHolderDir, strHolderModelName, urlTarget, urlLink, modelName))
			{
				return i;
			}
		}

		if (OhaOptions.debugLog)
		{
			Log.i(OhaOptions.logTag, "isDeviceExist = not found:" + String.format("%s,%s,%s", modelName, urlTarget, urlLink));
		}
		return -1;

	}
	
	public int UpdatePage(ConnectionConfig info) throws Exception {
		String title = info.title;
		String modelName = info.groupName;
		String SoftwareUrl = info.audioFile;
		String ConfigUrl = info.imagePath;
		int index = -1;
		AppLog.logInfo("OhaCtrl.UpdatePage start, version="+title+modelName+";_softUrl="+SoftwareUrl+";_configUrl="+ConfigUrl);
		if(isNewApi(modelName)){
			index = isDeviceExist(modelName, SoftwareUrl, ConfigUrl);
		}
		else{
			index = GetIdxByConfigUrl(ConfigUrl);
		}
		if(index >= 0){
			try{

				UpdatePageCache(info);
				ohaLoadIntf.onProgressChanged(index, true, false);
				AppLog.logInfo("UpdatePage cp(1)");
				SavePageTable();
				AppLog.logInfo("UpdatePage cp(2)");
				setDeviceReady(index);
				setPageLock(index);
				return index;

			}catch (Exception e){
				Log.e(AppConfig.logTag, "UpdatePage exception("+e.getMessage()+")");
				throw e;
			}

		}
		if(OhaOptions.debugLog){
			Log.i(OhaOptions.logTag, "Update a page that cannot be found in pageList"+modelName+"_softUrl"+SoftwareUrl+"_configUrl"+ConfigUrl);
		}
		throw new Exception("Update a page that cannot be found in pageList");

	}

	public int isDeviceExist(String modelName, String SoftwareUrl) {
		ConnectionConfig page = null;
		for (int i = 0; i < pageList.size(); i++)
		{
			page = pageList.get(i);
			if(page.groupName.compareTo(modelName)==0 && page.audioFile.compareTo(SoftwareUrl)==0){
				return i;
			}
			else if(SoftwareUrl.indexOf("default.html")==-1){
				String SoftwareUrl2 = "";
				if(SoftwareUrl.lastIndexOf("/")==SoftwareUrl.length() - 1){
					SoftwareUrl2 = SoftwareUrl + "default.html";
				}
				else{
					SoftwareUrl2 = SoftwareUrl + "/default.html";
				}
				if(page.groupName.compareTo(modelName)==0 && page.audioFile.compareTo(SoftwareUrl2)==0){
					return i;
				}
			}
		}
		return -1;
	}

	public int UpdatePageCache(ConnectionConfig info) throws Exception {
		String title = info.title;
		String modelName = info.groupName;
		String SoftwareUrl = info.audioFile;
		String ConfigUrl = info.imagePath;
		String prefix = info.prefix;
		String suffix = info.suffix;
		int index = -1;
		AppLog.logInfo("OhaCtrl.UpdatePageCache start, version="+title+modelName+";_softUrl="+SoftwareUrl+";_configUrl="+ConfigUrl);
		if(isNewApi(modelName)){
			index = isDeviceExist(modelName, SoftwareUrl, ConfigUrl);
		}
		else{
			index = GetIdxByConfigUrl(ConfigUrl);
		}
		if(index >= 0){
			ConnectionConfig page = pageList.get(index);
			AppLog.logInfo("OhaCtrl.UpdatePageCache cp0, _page.Version="+page.title);
			pref_edit.putString("PrevVer", page.title);
			pref_edit.putString("PrevTitle", page.prefix);
			pref_edit.putString("PrevSubtitle", page.suffix);
			pref_edit.commit();
			try{

				page.title = title;
				if(prefix != null){
					page.prefix = prefix;
				}
				if(suffix != null){
					page.suffix = suffix;
				}
				if(ConfigUrl != null){
					page.imagePath = ConfigUrl;
				}
				pageList.set(index, page);
				File _newFile = null;
				File _pageCurFile = null;
				if(modelName.startsWith("&") && page.enabled){
					_newFile = new File(context.getFilesDir(), OhaOptions.cacheDir+ OhaOptions.newDir);
					_pageCurFile = new File(context.getFilesDir(), OhaOptions.cacheDir+OhaOptions.curDir);
				}
				else{
					_newFile = new File(context.getFilesDir(), "OhaPage_"+page.status+OhaOptions.newDir);
					_pageCurFile = new File(context.getFilesDir(), "OhaPage_"+page.status+OhaOptions.curDir);
				}
				getPageId(index);
				OhaState ohaState = verMgr.getUiInfo(pageList.get(index));
				File _pagePreFile = new File(verMgr.getBaseDir(page), OhaOptions.prevDir+"_"+ohaState.version);
				// keep the current page as the previous version, then move the new page in
				if(_newFile.exists()){
					if(_pagePreFile.exists()){
						removeDir(_pagePreFile);
					}
					_pageCurFile.renameTo(_pagePreFile);
					AppLog.logInfo("OhaCtrl.UpdatePageCache cp3, _pagePreFile exist?"+_pagePreFile.exists()+", _pageCurFile exist?"+_pageCurFile.exists());
					AppLog.logInfo("_pagePrevFile="+_pagePreFile.getAbsolutePath());
					_newFile.renameTo(_pageCurFile);
					AppLog.logInfo("OhaCtrl.UpdatePageCache, after rename, _newFile exist?"+_newFile.exists());
				}
				SavePageTable();
				AppLog.logInfo("OhaCtrl.UpdatePageCache  cp(2)");
				return index;

			}catch (Exception e){
				Log.e(AppConfig.logTag, "UpdatePageCache exception("+e.getMessage()+")");
				throw e;
			}

		}
		if(OhaOptions.debugLog){
			Log.i(OhaOptions.logTag, "UpdatePageCache a page that cannot be found in pageList"+modelName+"_softUrl"+SoftwareUrl+"_configUrl"+ConfigUrl);
		}
		throw new Exception("UpdatePageCache a page that cannot be found in pageList");

	}

	public void RecordNonDevInfo(String strHolderModelName, String strHolderSoftUrl)
	{
	}

	public void requestBtConnection(String modelName, String btMacAddress) {

	}
	public Drawable getTabIconInactDrawable(int index) {
		return null;
	}
	public Drawable getTabIconActDrawable(int index) {
		return null;
	}

	/*
	 * Loads or refreshes one device's web UI page on a worker thread, keeping a shared list of
	 * ConnectionConfig pages up to date. For a device already in the list, run() compares the current,
	 * cached-update and network versions. It may apply a cached update, or queue a download with
	 * ohaLoadPageBg and block on UpdateObject while an UpdateDialog is shown. For a new device it
	 * builds a ConnectionConfig from the loaded API config, picks an icon base URL, then adds or
	 * replaces the entry. Either way it saves the page table, loads the background web view and starts
	 * a CheckNewApiRunnable thread.
	 */

	//======LoadPageByAssetRunnable
	private class LoadPageByAssetRunnable implements Runnable {

		/**
		 * Set only when multiModel is on, to the text before the first ":", e.g. "&abc:2" gives
		 * "&abc"; otherwise it stays null.
		 */
		private String cacheModelName = null;
		private String configUrl = null;
		private String softUrl = null;
		private String cacheUrl = null;
		/**
		 * Decides whether the config is fetched from configUrl and is stored on new pages.
		 */
		private boolean isHttp = true;
		private String modelName;

		public LoadPageByAssetRunnable(String modelName, String configUrl, String softUrl, boolean isHttp) {

			this.modelName = modelName;

			if (OhaOptions.multiModel) {
				this.cacheModelName = modelName.split(":")[0];
			}

			this.configUrl = configUrl;
			this.softUrl = softUrl;
			this.isHttp = isHttp;

		}

		/**
		 * Runs the whole load on the calling thread, including a possible blocking wait, so it
		 * must not run on the main looper. Any exception is caught at the end, which closes the
		 * dialog and ends the update.
		 */
		@Override
		public void run() {
			AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable start, configUrl=" + configUrl + ";modelName=" + modelName + ";softUrl=" + softUrl);

			// Done before the device lookup so that the later network version check sees the
			// current connectivity.
			checkNetwork();

			try {

				if (AppConfig.logEnabled) RecordDevInfo(curPlugInDevId, "A_Debug", "ohactrl.loadPageByAssetRunnable=" + modelName + "," + configUrl + "," + softUrl, true);

				// Returns the page index for this model and URLs, or -1 when the device is new.
				int deviceExist = isDeviceExist(modelName, softUrl, configUrl);
				// Reused: for an existing page it holds the network version, and for a new page it
				// holds the icon base URL.
				String _version = null;
				int newPageIdx;

				if (deviceExist != -1) {
					ConnectionConfig _page = pageList.get(deviceExist);

					if (AppConfig.logEnabled) RecordDevInfo(curPlugInDevId, "A_Debug", "ohactrl.loadPageByAssetRunnable.GetUpdateHolder=" + modelName + "," + configUrl + "," + softUrl, true);

					// Pending update, if any, stored under the page's config URL (as downLoadOK reports it).
					ConnectionConfig _newHolder = ohaLoadIntf.createSession(modelName, _page.imagePath, softUrl);

					if (_newHolder == null) {
						AppLog.logError("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null");
					}
					else {
						// Carries the slot index so that applying the holder overwrites the
						// existing page rather than a new one.
						_newHolder.status = _page.status;
						AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.imagePath);
						AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, modelName=" + _newHolder.groupName + "," + modelName);
						AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable curApiVer=" + curApiVer + ";new = " + _newHolder.title);
					}

					// With update checks off, the else branch just reloads the current page and
					// marks it ready.
					if (AppPrefs.autoUpdateMode) {

						// The shared API version is the "&" pages' UI (OhaCache); another page keeps its own.
						String curVer = _page.groupName.startsWith("&") ? curApiVer : _page.title;
						_page.title = curVer;

						boolean bIsNeedLoadByNetWork = false;

						if (AppConfig.checkNetVersion) {

							// With no pending holder the current page is loaded before the network
							// check; this is why the no-update path further down only calls
							// LoadPage when checkNetVersion is off.
							if (_newHolder == null) {
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
								try {
									ohaLoadIntf.onStateChanged(deviceExist, false);
								} catch (Exception e) {
									e.printStackTrace();
									AppLog.logError("OhaCtrl.loadPageByAssetRunnable Exception=" + e.toString());
								}
							}

							OhaConfig.ConfigInfo _cNetConifgHolder = null;

							try {
								AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, ConfigUrl=" + _page.imagePath);
								// Rewrites the page's configUrl before fetching the network
								// config. Any failure in this block leaves _cNetConifgHolder null,
								// so no update is attempted.
								String netConfigUrl = strGetConfigURL(isHttp, _page, modelName);
								AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, ConfigUrl=" + netConfigUrl);
								_page.imagePath = netConfigUrl;
								_cNetConifgHolder = GetNetVersion(deviceExist, _page.groupName, netConfigUrl, _page.enabled);
								AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, net version=" + _cNetConifgHolder.version);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// In "background" mode nothing here sets bIsNeedLoadByNetWork, so the
							// page is handled by the no-update branches.
							if (_cNetConifgHolder != null && !_cNetConifgHolder.uiUpdateMode.equals("background")) {

								_version = _cNetConifgHolder.version;

								if (_newHolder == null) {
									AppLog.logError("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null ;_cNetConifgHolder.UiUpdateMode=" + _cNetConifgHolder.uiUpdateMode);

									// True only when the mode is exactly "UserOption".
									boolean bUserOption = !_cNetConifgHolder.uiUpdateMode.equals("direct") && _cNetConifgHolder.uiUpdateMode.equals("UserOption");

									// checkUpdate decides from the two versions and the
									// user-option flag whether an update should proceed.
									if (!checkUpdate(curVer, _version, bUserOption)) {
										AppLog.logInfo("OhaCtrl.LoadPageByAppR version is same bIsNeedLoadByNetWork = false");
									}
									else if (!_cNetConifgHolder.uiUpdateMode.equals("background")) {
										bIsNeedLoadByNetWork = true;
									}
								}
								else if (curVer.equals(_version)) {
									if (AppConfig.deleteSameVersionHolder) {
										AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + _newHolder.imagePath);
										ohaLoadIntf.onDeviceReady(modelName, configUrl, softUrl);
									}
								}
								else {
									AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.imagePath);

									boolean bUserOption = _cNetConifgHolder.uiUpdateMode.equals("UserOption");

									if (checkUpdate(_newHolder.title, _version, bUserOption)) {
										AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable Move new cache to cur cache");
										UpdatePage(_newHolder.groupName, _newHolder.sortKey, _newHolder.imagePath, _newHolder.audioFile, _newHolder.title, _newHolder.prefix, _newHolder.suffix);
										_page.title = _newHolder.title;
										curVer = _newHolder.title;
										bIsNeedLoadByNetWork = true;
									}
									else {
										AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable update to new cache");
									}
								}
							}
						}

						// Queues the page under the network version with the background loader,
						// shows the dialog, then parks this thread until it is notified.
						if (bIsNeedLoadByNetWork) {

							RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;bIsNeedLoadByNetWork=true", true);

							if (AppConfig.logEnabled) Log.i("TENS", "loadPageByAssetRunnable:ohaLoadPageBg.addPage(" + _version + ");cur version:" + _page.title);

							_page.title = _version;

							if (_dialog_update_page == null) {
								_dialog_update_page = new UpdateDialog(_h, context, curVer, _version);
							}

							if (AppConfig.logEnabled) Log.i("TENS", "loadPageByAssetRunnable:_dialog_update_page.showUpdate(" + _page.title + "," + _version + ")");

							// Cancelling wakes the waiting thread through UpdateObject; the result
							// is then read from whatever holder exists.
							_dialog_update_page.showUpdate(new UpdateDialog.UpdateListener() {
								@Override
								public void onConfirm() {
									AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable cancel");
									synchronized (UpdateObject) {
										UpdateObject.notify();
										return;
									}
								}
							}, curVer, _version);

							// block until the update dialog wakes this thread
							synchronized (UpdateObject) {
								ohaLoadPageBg.addPage(_version, _page);
								try {
									AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable waiting");
									// Only a notify on UpdateObject wakes this thread; an
									// interrupt is logged and the code continues as if woken.
									UpdateObject.wait();
									AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable done");
								} catch (InterruptedException e) {
									e.printStackTrace();
									AppLog.logError("OhaCtrl.loadPageByAssetRunnable Exception:" + e.toString());
								}
							}

							// Looks again for a holder after waking. If the download produced one,
							// it is applied; otherwise the old page is marked ready and a toast is
							// posted through _h, because this thread is not the UI thread.
							ConnectionConfig _updatedHolder = ohaLoadIntf.createSession(modelName, _page.imagePath, softUrl);
							AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable check new holder");

							if (_updatedHolder != null) {
								AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable check _newHolder!=null");
								_updatedHolder.status = _page.status;
								UpdatePage(_updatedHolder.groupName, _updatedHolder.sortKey, _updatedHolder.imagePath, _updatedHolder.audioFile, _updatedHolder.title, _updatedHolder.prefix, _updatedHolder.suffix);
								_page.title = _updatedHolder.title;
							}
							else {
								AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable check new holder=null");
								setDeviceReady(deviceExist);
								_h.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, 2131558480, Toast.LENGTH_SHORT).show();
									}
								});
							}

							// The dialog is closed and the update ended whether or not a new
							// holder arrived.
							if (_dialog_update_page != null) {
								_dialog_update_page.close();
							}
							PopupHelper.dismissProgress();
						}
						else if (_newHolder == null) {
							if (!AppConfig.checkNetVersion) {
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
								ohaLoadIntf.onStateChanged(deviceExist, false);
							}
							setDeviceReady(deviceExist);
						}
						else {
							// Applies the pending holder; if that throws, the current page is
							// loaded instead.
							try {
								AppLog.logInfo("ohactrl.loadPageByAssetRunnable.UpdatePage cp0");
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.UpdatePage=," + _newHolder.groupName + "," + _newHolder.imagePath, true);
								UpdatePage(_newHolder.groupName, _newHolder.sortKey, _newHolder.imagePath, _newHolder.audioFile, _newHolder.title, _newHolder.prefix, _newHolder.suffix);
							} catch (Exception e) {
								e.printStackTrace();
								AppLog.logError("ohactrl.loadPageByAssetRunnable.UpdatePage cp0 Exception :" + e.toString());
								RecordDevInfo(curPlugInDevId, "A_EX", "ohactrl.loadPageByAssetRunnable.UpdatePage=Exception" + e.toString() + ",,", true);
								ohaLoadIntf.onStateChanged(deviceExist, false);
							}
						}
					}
					else {
						RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage=,,", true);
						ohaLoadIntf.onStateChanged(deviceExist, false);
						setDeviceReady(deviceExist);
					}

					// Marks that no page was added; the later branches use deviceExist instead.
					newPageIdx = -1;
				}
				else {
					AppLog.logInfo("ohactrl.loadPageByAssetRunnable.add page cp0");

					OhaConfig.ConfigInfo _configInfo;

					// An HTTP config outside the server's API folder is read from configUrl.
					// Otherwise the global cache is tried first and the local config is used as a
					// fallback.
					if (isHttp && !configUrl.startsWith(NetworkManager.getApiUrl())) {
						if (OhaOptions.multiModel) {
							_configInfo = loadApiConfig(cacheModelName, false, configUrl);
						}
						else {
							_configInfo = loadApiConfig(modelName, false, configUrl);
						}
					}
					else if (globalCacheExists()) {
						_configInfo = loadApiConfig(OhaOptions.multiModel ? cacheModelName : modelName, true, null, true);
						if (_configInfo == null) {
							if (OhaOptions.multiModel) {
								_configInfo = loadApiConfig(cacheModelName, false);
							}
							else {
								_configInfo = loadApiConfig(modelName, false);
							}
						}
					}
					else if (OhaOptions.multiModel) {
						_configInfo = loadApiConfig(cacheModelName, false);
					}
					else {
						_configInfo = loadApiConfig(modelName, false);
					}

					// No config means no page: returns before saving the table, loading the web
					// view or starting the API check.
					if (_configInfo == null) {
						return;
					}

					ConnectionConfig _page = new ConnectionConfig();
					_page.audioFile = softUrl;
					_page.imagePath = configUrl;
					// strGetConfigURL reads the page just filled with softUrl and the raw
					// configUrl, so those must be set first.
					_page.imagePath = strGetConfigURL(isHttp, _page, modelName);
					_page.enabled = isHttp;

					try {
						// Expects at least two API entries and two config entries; any missing
						// element throws, and all three fields become empty strings.
						String[] apiEntries = _configInfo.pageInfo;
						_page.prefix = apiEntries[0];
						_page.suffix = apiEntries[1];
						_page.sortKey = _configInfo.modelInfo[1];
					} catch (Exception e) {
						e.printStackTrace();
						_page.prefix = "";
						_page.suffix = "";
						_page.sortKey = "";
					}

					AppLog.logInfo("ohactrl.loadPageByAssetRunnable.write page modelname = " + modelName);
					_page.groupName = modelName;
					_page.title = _configInfo.version;

					boolean bReplacePage;

					// Once the limit is reached the page is flagged for replacement: later it is
					// reloaded with LoadPage rather than added, and its version is not saved.
					if (AppConfig.pageLimitEnabled && pageList.size() >= AppConfig.maxPageCount) {
						_page.status = pageList.size();
						_page.title = _configInfo.version;
						pageList.set(pageList.size() - 1, _page);
						bReplacePage = true;
					}
					else {
						_page.status = getNewPageIdx();
						if (AppConfig.logEnabled) Log.d("TENS", "OhaCtrl.loadPageByAssetRunnable _page.PageIdx = " + _page.status);
						pageList.add(_page);
						AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable, pageList.add(), _page.ConfigUrl=" + _page.imagePath);
						bReplacePage = false;
					}

					// Index of the page just stored; used for loading, readiness and as
					// newPageIdx.
					int lastIdx = pageList.size() - 1;

					// Any failure removes the entry just stored, so the list does not keep a
					// half-set-up page, and the exception is rethrown to the outer catch.
					try {
						// icon base url: bundled asset folder if its Config.html exists, else the server folder
						if (OhaOptions.multiModel) {
							if (cacheModelName.startsWith("&")) {
								if (OhaOptions.IsBrataLiaSw && modelName.contains("brataLia")) {
									_version = "file:///android_asset/ohaApi/brataLia" + File.separator;
								}
								else {
									_version = "file:///android_asset/ohaApi/" + cacheModelName.substring(1) + "/";
								}
								String assetPath = _version.replace("file:///android_asset/", "") + "Config.html";
								if (!PopupHelper.assetExists(context, assetPath)) {
									if (OhaOptions.IsBrataLiaSw && modelName.contains("brataLia")) {
										_version = NetworkManager.getApiUrl() + "/brataLia/";
									}
									else if (OhaOptions.useTestServer) {
										if (globalCacheExists() && modelName.startsWith("&")) {
											_version = NetworkManager.getApiUrl() + "/" + cacheModelName.substring(1) + "/";
										}
										else {
											_version = NetworkManager.getApiUrl() + "/Test/" + cacheModelName.substring(1) + "/";
										}
									}
									else {
										_version = NetworkManager.getApiUrl() + "/" + cacheModelName.substring(1) + "/";
									}
								}
							}
							else {
								if (OhaOptions.IsBrataLiaSw && modelName.contains("brataLia")) {
									// In this branch an brataLia model also has its configUrl pointed
									// at the bundled Config.html.
									_page.imagePath = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
									_version = "file:///android_asset/ohaApi/brataLia" + File.separator;
								}
								else {
									_version = "file:///android_asset/ohaApi/" + cacheModelName + "/";
								}
								String assetPath = _version.replace("file:///android_asset/", "") + "Config.html";
								if (!PopupHelper.assetExists(context, assetPath)) {
									if (OhaOptions.IsBrataLiaSw && modelName.contains("brataLia")) {
										_version = NetworkManager.getApiUrl() + "/brataLia/";
									}
									else {
										_version = NetworkManager.getApiUrl() + "/" + cacheModelName + "/";
									}
								}
							}
						}
						else if (modelName.startsWith("&")) {
							if (OhaOptions.IsBrataLiaSw && modelName.contains("brataLia")) {
								_version = "file:///android_asset/ohaApi/brataLia/";
							}
							else {
								_version = "file:///android_asset/ohaApi/" + modelName.substring(1) + "/";
							}
							String assetPath = _version.replace("file:///android_asset/", "") + "Config.html";
							if (!PopupHelper.assetExists(context, assetPath)) {
								if (OhaOptions.IsBrataLiaSw && modelName.contains("brataLia")) {
									_version = NetworkManager.getApiUrl() + "/brataLia/";
								}
								else {
									_version = NetworkManager.getApiUrl() + "/" + modelName.substring(1) + "/";
								}
							}
						}
						else {
							if (OhaOptions.IsBrataLiaSw && modelName.contains("brataLia")) {
								_version = "file:///android_asset/ohaApi/brataLia/";
							}
							else {
								_version = "file:///android_asset/ohaApi/" + modelName + "/";
							}
							String assetPath = _version.replace("file:///android_asset/", "") + "Config.html";
							if (!PopupHelper.assetExists(context, assetPath)) {
								if (OhaOptions.IsBrataLiaSw && modelName.contains("brataLia")) {
									_version = NetworkManager.getApiUrl() + "/brataLia/";
								}
								else {
									_version = NetworkManager.getApiUrl() + "/" + modelName + "/";
								}
							}
						}

						try {
							// A failed icon download is only logged and does not abort the page
							// load.
							DownloadIconNew(_page.status, _version, false);
						} catch (Exception e) {
							e.printStackTrace();
							if (AppConfig.logEnabled) Log.e(AppConfig.logTag, "loadPageByAssetRunnable DownloadIconNew:Exception:" + e.toString());
						}

						if (bReplacePage) {
							ohaLoadIntf.onStateChanged(lastIdx, false);
						}
						else {
							ohaLoadIntf.onModeChanged(lastIdx, false);
							verMgr.createUiJson(_page, Boolean.TRUE);
						}

						setDeviceReady(lastIdx);
						newPageIdx = lastIdx;
					} catch (Exception e) {
						pageList.remove(lastIdx);
						throw e;
					}
				}

				if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "loadPageByAssetRunnable SavePageTable");
				// Runs for both branches, so an updated existing page and a new page are both
				// persisted.
				SavePageTable();
				if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "before LoadBgConfigR");

				// In multiModel mode the web view is loaded with cacheModelName, while the API
				// check still gets the full modelName. The last flag is false for an existing page
				// and true for a new one.
				if (OhaOptions.multiModel) {
					if (deviceExist >= 0) {
						AppLog.logInfo("Before LoadBgWebViewR case0, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(deviceExist, cacheModelName, configUrl, softUrl, false);
						AppLog.logInfo("After LoadBgWebViewR case0");
						// Skips the API check entirely; the table is already saved at this point.
						if (AppConfig.skipNewApiCheck) {
							return;
						}
						if (!AppConfig.limitNewApiCheck || AppConfig.forceNewApiCheck) {
							AppLog.logInfo("After LoadBgWebViewR case0.1");
							new Thread(new CheckNewApiRunnable(deviceExist, modelName, configUrl, softUrl, false, isHttp)).start();
						}
					}
					else {
						AppLog.logInfo("Before LoadBgWebViewR case1, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(newPageIdx, cacheModelName, configUrl, softUrl, true);
						AppLog.logInfo("After LoadBgWebViewR case1 softUrl=" + softUrl);
						if (AppConfig.skipNewApiCheck) {
							return;
						}
						if (!AppConfig.limitNewApiCheck || AppConfig.forceNewApiCheck) {
							new Thread(new CheckNewApiRunnable(newPageIdx, modelName, configUrl, softUrl, true, isHttp)).start();
						}
					}
				}
				else if (deviceExist >= 0) {
					AppLog.logInfo("Before LoadBgWebViewR case2, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
					LoadBgWebViewFunction(deviceExist, modelName, configUrl, softUrl, false);
					AppLog.logInfo("After LoadBgWebViewR case2");
					new Thread(new CheckNewApiRunnable(deviceExist, modelName, configUrl, softUrl, false, isHttp)).start();
				}
				else {
					AppLog.logInfo("Before LoadBgWebViewR case3, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
					LoadBgWebViewFunction(newPageIdx, modelName, configUrl, softUrl, true);
					AppLog.logInfo("After LoadBgWebViewR case3");
					new Thread(new CheckNewApiRunnable(newPageIdx, modelName, configUrl, softUrl, true, isHttp)).start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (_dialog_update_page != null) {
					_dialog_update_page.close();
				}
				PopupHelper.dismissProgress();
			}

			AppLog.logInfo("OhaCtrl.loadPageByAssetRunnable end, globalCacheExists=" + globalCacheExists());
		}

	}

	/*
	 * Decides on a worker thread whether a device's stored page entry should be kept, replaced by a
	 * freshly prepared session, or refreshed over the network. It first finds the entry's index in
	 * pageList and asks the callback for a new session. When auto update and network version checks
	 * are on, it compares versions and may hand the page to the background loader, then block on
	 * UpdateObject until the update dialog releases it. It then marks the device ready or adopts the
	 * session, optionally loads a background page, and may start a second runnable. Errors are stored
	 * in threadException and reported through the handler, which also drops the page entry.
	 */

    /**
     * Meant to run off the UI thread, because it can block in UpdateObject.wait() until released.
     */
    private class LoadPageByUrlRunnable implements Runnable
    {
        /**
         * A field rather than a local because the failure runnable posted from the catch block
         * reads it; it stays -1 when no stored entry is found.
         */
        private int pageIdx = -1;
        private String modelName;
        private String configUrl;
        private String softUrl;
        private boolean mustUpdate;
        private String bgHtml;

        private LoadPageByUrlRunnable(String model, String configURL, String softURL, boolean mustUpdate,String bg_html)
        {
            this.modelName = model;
            this.configUrl = configURL;
            this.softUrl = softURL;
            this.mustUpdate = mustUpdate;
            this.bgHtml = bg_html;
        }

        @Override
        public void run() {
            AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable start");
            // Sampled once at the start and used only at the end, to decide whether
            // LoadPageRunnable2 starts.
            boolean bIsNetworkOK = checkNetwork();
            boolean bIsNeedLoadByNetWork = false;
            ConnectionConfig newHolder = null;
            String cur_version = "";
            if(AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable, start modelName=" + modelName + ";configUrl=" + configUrl + ";softUrl=" + softUrl);
            pageIdx = isDeviceExist(modelName, softUrl,configUrl);
            AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable isDeviceExist, _pageIdx=" + pageIdx);

            try{
                // A null result means no new session is ready, and most branches below split on
                // that.
                newHolder = ohaLoadIntf.createSession(modelName, configUrl, softUrl);
                if (newHolder == null) {
                    AppLog.logError("OhaCtrl.LoadPageByUrlRunnable ohaLoadIntf.GetUpdateHolder is null");
                } else {
                    AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + newHolder.imagePath);
                }
                if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable :get _pageIdx:" + pageIdx);

                //添加默认资源
                if (AppConfig.assetPageEnabled &&pageIdx==-1&&AppConfig.addAssetPageIfMissing) {
                    // The returned index replaces pageIdx, so the version check below can run on
                    // the newly added entry when it is not -1.
                    pageIdx = AddAsssetPage(pageIdx, modelName, configUrl, softUrl, mustUpdate, bgHtml);
                }

                //检测版本并更新
                if (pageIdx != -1 ) {
                    // The live list entry; its version field is overwritten below so that memory
                    // matches each adopted session.
                    ConnectionConfig OldConnect = pageList.get(pageIdx);
                    cur_version = OldConnect.title;
                    if (newHolder != null) {
                        // Carries the stored entry's id over to the new session.
                        newHolder.status = OldConnect.status;
                    }

                    if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable :cp0 CurVersion:" + cur_version);
                    if (AppPrefs.autoUpdateMode) {
                        String new_config_version = "";
                        if (newHolder == null) {
                            // Reports the state as false for this page before any network check
                            // when no new session exists.
                            ohaLoadIntf.onStateChanged(pageIdx, false);
                        }

                        // When this is off, bIsNeedLoadByNetWork stays false, so the code below
                        // either adopts newHolder or marks the device ready.
                        if(AppConfig.checkNetVersion) {
                            OhaConfig.ConfigInfo latestConfigInfo = null;
                            try{
                                // Exceptions are only logged; latestConfigInfo stays null and is
                                // treated like an empty result.
                                latestConfigInfo = GetNetVersion(pageIdx, OldConnect.groupName, OldConnect.imagePath, OldConnect.enabled);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl GetNetVersion Exception:" + e.toString());
                            }

                            // The "background" mode is excluded here, so in that mode
                            // new_config_version stays "" and no network load is started in this
                            // run.
                            if (latestConfigInfo != null && !latestConfigInfo.uiUpdateMode.equals("background")) {
                                new_config_version = latestConfigInfo.version;
                                if (newHolder == null) {
                                    AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.GetUpdateHolder is null");
                                    AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl UiUpdateMode=" + latestConfigInfo.uiUpdateMode);
                                    boolean bIsShowTip = false;
                                    // "direct" shows no tip and "UserOption" shows one; any other
                                    // mode keeps the default false.
                                    if (latestConfigInfo.uiUpdateMode.equals("direct")) {
                                        bIsShowTip = false;
                                    } else if (latestConfigInfo.uiUpdateMode.equals("UserOption")) {
                                        bIsShowTip = true;
                                    }
                                    AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl bIsShowTip=" + bIsShowTip);
                                    if (checkUpdate(cur_version, new_config_version, bIsShowTip)) {
                                        // Because of the check above, uiUpdateMode is never
                                        // "background" here, so a true checkUpdate always sets the
                                        // flag to true.
                                        bIsNeedLoadByNetWork = !latestConfigInfo.uiUpdateMode.equals("background");
                                    } else {
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl version is same bIsNeedLoadByNetWork = false");
                                    }
                                } else {
                                    // If the stored and network versions match, for example both
                                    // "1.2", the flag stays false; since newHolder is non-null, it
                                    // is still adopted in the non-network branch below.
                                    if (cur_version.equals(new_config_version)) {
                                        if(AppConfig.deleteSameVersionHolder) {
                                            AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + newHolder.imagePath);
                                            ohaLoadIntf.onDeviceReady(modelName, configUrl, softUrl);
                                        }
                                    } else {
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + newHolder.imagePath);
                                        boolean bIsShowTip = false;
                                        if (latestConfigInfo.uiUpdateMode.equals("UserOption")) bIsShowTip = true;
                                        // Compares the new session's own version, not the stored
                                        // one, with the network version; when true, the session is
                                        // adopted now and a network load follows.
                                        if (checkUpdate(newHolder.title, new_config_version, bIsShowTip)) {
                                            AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl Move new cache to cur cache");
                                            //更新数据
                                            UpdatePage(newHolder.groupName, newHolder.url, newHolder.imagePath, newHolder.audioFile,
                                                    newHolder.title, newHolder.prefix, newHolder.suffix);
                                            OldConnect.title = newHolder.title;
                                            bIsNeedLoadByNetWork = true;
                                        } else {
                                            AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl checkUpdate = false");
                                        }
                                    }
                                }
                            } else {
                                AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl GetNetVersion is null");
                            }
                        }
                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl cp 0 bIsNeedLoadByNetWork=" + bIsNeedLoadByNetWork);
                        if (bIsNeedLoadByNetWork) {
                            AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl cp1");
                            RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;NeedLoadByNetWork", true);
                            try
                            {
                                // The versions given to the constructor are only those of the
                                // first update; later calls pass the current ones through
                                // showUpdate.
                                if (_dialog_update_page == null) {
                                    _dialog_update_page = new UpdateDialog(_h, context, OldConnect.title, new_config_version);
                                }
                                if (AppConfig.logEnabled) Log.i("TENS", "LoadPageLoadPageByUrl:_dialog_update_page.showUpdate(" + OldConnect.title + "," + new_config_version + ")");
                                _dialog_update_page.showUpdate(new UpdateDialog.UpdateListener(){
                                    @Override
                                    public void onConfirm() {
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl cancel");
                                        synchronized (UpdateObject) {
                                            UpdateObject.notify();
                                        }
                                    }
                                },OldConnect.title,new_config_version);
                                // block until the update finishes or the dialog is cancelled
                                synchronized (UpdateObject){
                                    // Queued after the dialog is shown, so that the wait below covers
                                    // the whole background load.
                                    ohaLoadPageBg.addPage(new_config_version, OldConnect);
                                    try {
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl waiting");
                                        // wait() gives up the monitor, which lets onCancel enter
                                        // the same lock and notify.
                                        UpdateObject.wait();
                                        AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl done");
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl Exception:" + e.toString());
                                    }
                                }
                                // Asks again after waking: a non-null session means the update
                                // produced new data, which is adopted; null leads to a ready
                                // device and a failure toast.
                                ConnectionConfig _newHolder = ohaLoadIntf.createSession(modelName, configUrl, softUrl);
                                AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl check new holder");
                                if (_newHolder != null) {
                                    AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl check _newHolder!=null");
                                    _newHolder.status = OldConnect.status;
                                    UpdatePage(_newHolder.groupName, _newHolder.url, _newHolder.imagePath, _newHolder.audioFile,
                                            _newHolder.title, _newHolder.prefix, _newHolder.suffix);
                                    OldConnect.title = _newHolder.title;
                                } else {
                                    setDeviceReady(pageIdx);
                                    AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrl check new holder=null");
                                    // Posted because Toast must be shown from the handler's
                                    // thread, not from this worker.
                                    _h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context,R.string.update_fail,Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                if (_dialog_update_page != null) {
                                    _dialog_update_page.close();
                                }
                                // Dismissed on both outcomes of the re-check.
                                PopupHelper.dismissProgress();
                            }catch (Exception e){
                                // Any failure in the network path reports a false state and marks
                                // the device ready here, so it never reaches the outer catch and
                                // pageList is not changed.
                                e.printStackTrace();
                                AppLog.logError("OhaCtrl.LoadPageLoadPageByUrl Exception :" + e.toString());
                                ohaLoadIntf.onStateChanged(pageIdx, false);
                                setDeviceReady(pageIdx);
                            }
                        } else {
                            // No network load: with no new session the device is simply marked
                            // ready, otherwise the session replaces the stored data.
                            if (newHolder == null) {
                                AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrlRunnableByAppR cp2");
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;_newHolder==null", true);
                                setDeviceReady(pageIdx);
                            } else {
                                AppLog.logInfo("OhaCtrl.LoadPageLoadPageByUrlRunnableByAppR cp3");
                                RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;UpdatePage", true);
                                //更新数据
                                UpdatePage(newHolder.groupName, newHolder.url, newHolder.imagePath, newHolder.audioFile,
                                        newHolder.title, newHolder.prefix, newHolder.suffix);
                                OldConnect.title = newHolder.title;
                            }
                        }
                    }else{
                        // Auto update is off: no version is checked, and the page is reported as
                        // not updated and marked ready.
                        if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable :cp1");
                        ohaLoadIntf.onStateChanged(pageIdx, false);
                        if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByUrlRunnable :setDeviceReady()");
                        setDeviceReady(pageIdx);
                    }

                }
                // Runs only when a stored or added entry exists and bgHtml is non-empty; the URL
                // argument passed is an empty string.
                if(bgHtml!=null&&bgHtml.length()>0&&pageIdx>=0)
                {
                    LoadBgWebViewFunction(pageIdx, modelName, "",bgHtml,false);

                }
                // indexOf(...)==0 is a prefix test, so a configUrl that starts with the default
                // error page path or with localPageUrl starts the second runnable even when the
                // network check failed.
                if(bIsNetworkOK||configUrl.indexOf("file:///android_asset/html/error_page/default")==0||configUrl.indexOf(AppConfig.localPageUrl)==0)
                {
                    // Receives pageIdx as it is now, which may still be -1.
                    Thread PlugInCheckThread = new Thread(new LoadPageRunnable2(pageIdx, modelName, configUrl,softUrl, mustUpdate,bgHtml));
                    PlugInCheckThread.start();
                }
            } catch (Exception e) {
                threadException = e;
                threadException.printStackTrace();
                AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable: _dialog_update_page.close start");
                if (_dialog_update_page != null) {
                    _dialog_update_page.close();
                }
                PopupHelper.dismissProgress();

                // Unless disabled, the failure is reported on the handler thread: the entry at
                // pageIdx is removed and saved, then onFinished gets the outer SoftwareUrl field,
                // not this runnable's softUrl.
                if (!AppConfig.skipLoadFailResult) {
                    _h.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.logInfo("ohaLoadIntf.LoadPageResult _pageIdx=" + pageIdx);
                            if (pageIdx != -1) {
                                pageList.remove(pageIdx);
                                SavePageTable();
                            }
                            AppLog.logInfo("ohaLoadIntf.LoadPageResult fail cp0");
                            ohaLoadIntf.onFinished(SoftwareUrl, false, threadException);
                        }
                    });
                }
                e.printStackTrace();
            }
            // Reached after both success and failure, since the catch block does not return, so
            // loadPageThread is always cleared when run() ends.
            loadPageThread = null;
            AppLog.logInfo("OhaCtrl.LoadPageByUrlRunnable end");
        }
    }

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

    // Background page-loading thread, and BRATALIA main page loading
    private class LoadPageRunnable implements Runnable {
        /**
         * Id used both to look up the page holder and to match ConnectionConfig.status entries in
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
            final ConnectionConfig srcSession = getPageHolder(_pageId);
            if (srcSession == null) {
                if (AppConfig.logEnabled)
                    Log.e("TENS", "LoadPageByAppR error!!Page index(" + _pageId + ") get a null holder!!");
                return;
            }
            // All later edits go to the clone, session; srcSession is not touched again.
            ConnectionConfig session = srcSession.clone();
            // Keeps the part before the first colon, for example "&brataLia:2" gives "&brataLia"; it is
            // used below to pick URLs.
            String group = session.groupName.split(":")[0];
            if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByAppR, start");
            isThreadError = false;
            int mode = -1;
            ConnectionConfig holder = new ConnectionConfig();
            // Linear search for the entry whose status equals the page id. If none matches, mode
            // stays -1 and holder ends up as the last entry, or as the fresh ConnectionConfig when the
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
                    ConnectionConfig newHolder = ohaLoadIntf.createSession(session.groupName, session.imagePath, session.audioFile);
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
                            if (holder.enabled) {
                                String ConfigUrl = strGetConfigURL(holder.enabled, session, session.groupName);
                                AppLog.logInfo("OhaCtrl.LoadPageByAppR strGetConfigURL, ConfigUrl=" + ConfigUrl+";bIsoha_controller_on="+session.enabled);
                                session.imagePath = ConfigUrl;
                                lastVersion = curApiVer;
                                session.title = curApiVer;
                            }
                            // Any exception in this block leaves config null, which skips the
                            // comparison and keeps isnewSoftVersion false.
                            config = GetNetVersion(mode, session.groupName, session.imagePath, session.enabled);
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
                                    if (AppConfig.deleteSameVersionHolder) {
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
                        if (AppConfig.logEnabled) Log.i("TENS", "LoadPageByAppR:_dialog_update_page.showUpdate(" + lastVersion + "," + netVersion + ")");
                        // onCancel is the only code here that notifies UpdateObject, so it is what
                        // wakes the wait below.
                        _dialog_update_page.showUpdate(new UpdateDialog.UpdateListener() {
                            @Override
                            public void onConfirm() {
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
                            synchronized (UpdateObject) {
                                ohaLoadPageBg.addPage(netVersion, session);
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
                            ConnectionConfig loadedHolder = ohaLoadIntf.createSession(session.groupName, session.imagePath, session.audioFile);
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
                            if(!session.enabled) {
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
                    if (msg.startsWith("api://") && AppConfig.apiEnabled) {
                        if(AppConfig.baseUrl.length()>0)msg = AppConfig.baseUrl;
                        else if(AppConfig.useFallbackUrl)msg = AppConfig.fallbackUrl;
                    }
                    if (!msg.startsWith("api://") && msg.length() != 0) {
                        if (msg.contains("goo.gl") || msg.startsWith("othe://")) {
                            if (session.category != null && session.category.compareTo("null") != 0) msg = session.category;
                            else msg = "";
                        }
                    } else if (OhaOptions.defaultUrlEnabled) {
                        // Online mode picks the home URL when API URLs are enabled, or else a
                        // per-product page chosen by substring of the group. If no group matches,
                        // msg keeps its value.
                        if (AppConfig.apiEnabled) msg = AppConfig.localUrl;
                        else if (group.indexOf("brataLia") >= 0) msg = "http://www.vendor.example/bratalia/index.html";
                        else if (group.indexOf("oPower") >= 0) msg = "http://www.vendor.example/opower/index.html";
                        else if (group.indexOf("oUART") >= 0) msg = "http://www.vendor.example/osensor/index.html";
                    } else {
                        String str = "file:///android_asset/ohaApi/" + ((group.indexOf(":") > 0) ? group.split(":")[0] : group).substring(1) + "/";
                        msg = str + msg.substring(6);
                    }
                    if (AppConfig.logEnabled) Log.i("TENS", "LoadBgWebViewFunction LoadPageByAppR: runJavaCmd(" + msg + ")bIsoha_controller_on="+pageList.get(mode).enabled);
                    // When alwaysCacheMiniApp is set this flag is always false, so only the
                    // controller flag can trigger the download below.
                    boolean bMiniAppUrlCacheSaveFlag = !AppConfig.alwaysCacheMiniApp && OhaSettings.getUrlCacheSaveFlag(session.audioFile);
                    if (AppConfig.logEnabled) Log.i("TENS", "LoadBgWebViewFunction LoadPageByAppR:start _bMiniAppUrlCacheSaveFlag(" + bMiniAppUrlCacheSaveFlag + ")bIsoha_controller_on="+pageList.get(mode).enabled);
                    if (pageList.get(mode).enabled || bMiniAppUrlCacheSaveFlag) {
                        // The resolved address is passed with a leading "!" to the download
                        // callback, tagged with this page id.
                        ohaWebInterface.onDownloadDetails(_pageId, "!" + msg, null);
                    }
                    if (AppConfig.logEnabled) Log.i("TENS", "LoadBgWebViewFunction LoadPageByAppR:done _bMiniAppUrlCacheSaveFlag(" + bMiniAppUrlCacheSaveFlag + ")bIsoha_controller_on="+pageList.get(mode).enabled);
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
                                String pageSource = session.imagePath;
                                String deviceConfig = session.groupName;
                                String s = OhaOptions.multiModel ? deviceConfig.split(":")[0] : deviceConfig;
                                // Controller pages get the config URL rebuilt, as in the
                                // foreground pass, and stored back into the page before the config
                                // is loaded.
                                if (session.enabled) {
                                    pageSource = strGetConfigURL(session.enabled, session, session.groupName);
                                    AppLog.logInfo("OhaCtrl.LoadPageByAppR strGetConfigURL, ConfigUrl=" + pageSource+";bIsoha_controller_on="+session.enabled);
                                    session.imagePath = pageSource;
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
                                if (session.enabled) {
                                    AppLog.logWarn("OhaCtrl.LoadPageByAppR: LoadConfigUrl return null(404 error), run LoadConfigUrl(" + session.imagePath + ")");
                                    config = loadApiConfig(session.groupName, true);
                                } else {
                                    config = loadConfigNew(pageSource);
                                    if (config == null) {
                                        AppLog.logWarn("OhaCtrl.LoadPageByAppR: loadConfigNew return null(404 error), run LoadConfigUrl(" + session.imagePath + ")");
                                        config = LoadConfigUrl(pageSource);
                                    }
                                    AppLog.logInfo("LoadPageByAppR:loadConfigNew net version=" + config.version);
                                }
                                // A null config or a null version throws, which ends this pass
                                // through the catch below with nothing applied.
                                if (config == null)
                                    throw new Exception("Config load error!!");
                                v = config.version;
                                final String[] prefix = config.pageInfo;
                                final String[] models = config.modelInfo;
                                if (v == null) {
                                    throw new Exception(String.format("FragmentOhaWebCtrl.rLoadPageByApp error!!Software version cannot be read!"));
                                }
                                // These shared fields are written only after a valid config
                                // version has been read.
                                SoftwareUrl = session.audioFile;
                                currentPageIndex = _pageId;
                                // The config's titles must have at least two entries: the first
                                // becomes the page prefix and the second its suffix.
                                session.prefix = prefix[0];
                                session.suffix = prefix[1];
                                // The version comparison runs only when the page's full group name
                                // equals the config's first model entry; otherwise the pass ends
                                // after setting the prefix and suffix.
                                if (session.groupName.compareTo(models[0]) == 0) {
                                    String lastVersion = pageList.get(mode).title;
                                    // Mini-app controller pages compare against curApiVer rather
                                    // than their stored title, unless skipLastVersionCheck is set.
                                    if (!AppConfig.skipLastVersionCheck
                                            && (pageList.get(mode).groupName.startsWith("&")&&pageList.get(mode).enabled)) {
                                        if (AppConfig.logEnabled)_h.post(new OhaBaseTask(lastVersion, curApiVer) {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "LoadPageByAppR cp0:_lastVersion=" + key + ";curApiVer=" + value, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        lastVersion = curApiVer;
                                        session.title=curApiVer;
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
                                        ohaLoadPageBg.addPage(v, session);
                                    } else {
                                        AppLog.logInfo("LoadPageByAppR:checkUpdate=false");
                                        pageList.get(mode).prefix = session.prefix;
                                        pageList.get(mode).suffix = session.suffix;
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

	/*
	 * Loads and refreshes the page configurations kept in pageList, using two runnables that share a
	 * Handler for toasts and the progress popup. LoadPageRunnable2 fetches a configuration through
	 * several fallback sources and then either appends a new ConnectionConfig, subject to the page limit, or
	 * refreshes an existing one. It also installs the page's cached UI directory, persists the table
	 * with SavePageTable and reports through the OhaCallback. CheckNewApiRunnable re-reads an existing
	 * page's configuration and, when the version string differs, queues a cloned page on the
	 * BackgroundPageLoader instead of changing the live entry. Both runnables share pageList, the
	 * callback and the loader, so an entry's list index must stay valid while they run.
	 */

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
            AppLog.logInfo("checkConfigR.run() start:configUrl=" + configUrl); //$NON-NLS-1$
            // Reset so that running the same instance again does not keep an earlier result.
            pageCreated = false;
            try {
                if (this.pageIndex < 0) {

                    // The popup appears only if loading takes longer than 5000 ms; the callback is
                    // removed below once every source has been tried.
                    _h.postDelayed(hideLoadingTask, 5000);

                    if(this.ohaControllerOn ) {
                        AppLog.logWarn("OhaCtrl.checkConfigR: checkConfigR 0 mbIsoha_controller_on(" + this.ohaControllerOn + ")");

                        // The controller configuration is the first source when the controller is
                        // on.
                        loadedConfig = loadConfigNew(configUrl);
                    }

                    if (loadedConfig == null) {
                        AppLog.logWarn("OhaCtrl.checkConfigR: checkConfigR 1(" + configUrl + ")");
                        try {
                            // The API configuration is the second source; an exception here is
                            // logged and does not abort the load.
                            loadedConfig = loadApiConfig(apiConfigUrl, true,
                                    configUrl);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            AppLog.logError("OhaCtrl.checkConfigR: (" + configUrl + ") Exception=" + ex.toString());
                        }
                        finally {
                            // The finally block ensures the plain config URL is still tried when
                            // loadApiConfig threw or returned null.
                            if (loadedConfig == null) {
                                AppLog.logWarn("OhaCtrl.checkConfigR: checkConfigR 1.0(" + configUrl + ")");

                                loadedConfig = LoadConfigUrl(configUrl);
                            }
                        }
                    }


                    // A configuration without titles is treated as incomplete and reloaded from
                    // the plain URL, which may turn it into null.
                    if (loadedConfig == null || loadedConfig.pageInfo == null) {
                        AppLog.logWarn("OhaCtrl.checkConfigR: checkConfigR 2(" + configUrl + ")");

                        loadedConfig = LoadConfigUrl(configUrl);
                        if(loadedConfig == null) {
                            AppLog.logError("OhaCtrl.checkConfigR: checkConfigR 2 end_cHolder=null ");
                        }
                        else {
                            AppLog.logError("OhaCtrl.checkConfigR: checkConfigR 2 end_cHolder=ok ");
                        }

                    }

                    // Runs even when every source failed, so the popup is cancelled or dismissed
                    // before the error toast below.
                    _h.removeCallbacks(hideLoadingTask);
                    AppLog.logInfo("OhaCtrl.checkConfigR: _dialog_update_page.close start");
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
                        AppLog.logWarn("OhaCtrl.checkConfigR: LoadConfigUrl return null(404 error), run LoadConfigUrl(" +configUrl + ")");

                        loadedConfig = loadApiConfig(apiConfigUrl, true,configUrl);

                    }

                    if (loadedConfig == null) {
                        loadedConfig = LoadConfigUrl(configUrl);
                    }
                }

                if (AppConfig.logEnabled) {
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

                ConnectionConfig _page = null;
                if (this.pageIndex == -1) {
                    _page = new ConnectionConfig();
                    _page.audioFile = this.softwareUrl;
                    _page.imagePath = this.configUrl;
                    // Without titles, placeholder strings are used; when titles exist, at least
                    // two entries are read.
                    if (loadedConfig.pageInfo == null) {
                        AppLog.logError("_cHolder.TitleArray=null");
                        _page.prefix = "Title";
                        _page.suffix = "Subtitle";

                    } else {
                        _page.prefix = loadedConfig.pageInfo[0];
                        _page.suffix = loadedConfig.pageInfo[1];
                    }
                    if (HW_ModelName == null) {
                        if (loadedConfig.modelInfo != null) {
                            _page.groupName = loadedConfig.modelInfo[0];
                        } else {
                            _page.groupName = "ModelName";
                        }
                    } else {
                        _page.groupName = HW_ModelName;
                    }

                    if (loadedConfig.modelInfo != null) {
                        _page.sortKey = loadedConfig.modelInfo[1];
                    } else {
                        _page.sortKey = "PageName";
                    }

                    _page.enabled = this.ohaControllerOn;

                    // Example: with pageLimitEnabled and maxPageCount 4, a fifth page is added
                    // only in single-page mode or when singlePageSoftwareUrl begins with this
                    // software URL stripped by toNonFileNameUrl.
                    if(!AppConfig.pageLimitEnabled ||
                            pageList.size() < AppConfig.maxPageCount) {
                        pageCreated = true;
                        _page.status = getNewPageIdx();
                        if (AppConfig.logEnabled) {
                            Log.d("TENS", "OhaCtrl.checkConfigR _page.PageIdx = " + _page.status);

                        }

                        pageList.add(_page);
                    }
                    else {
                        String nonFileNamePath = OhaSettings.toNonFileNameUrl(this.softwareUrl);

                        if( OhaSettings.singlePageApp.equals("ON") ||
                                OhaSettings.singlePageSoftwareUrl.indexOf(nonFileNamePath) == 0) {
                            pageCreated = true;
                            _page.status = getNewPageIdx();
                            if (AppConfig.logEnabled) {
                                Log.d("TENS", "OhaCtrl.checkConfigR cp0 _page.PageIdx = " + _page.status);

                            }

                            pageList.add(_page);
                        }
                        else{
                            // A skipped page takes the next list position as its pageIdx but is
                            // not added to the list.
                            _page.status = pageList.size();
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
                    if (AppConfig.logEnabled) {
                        Log.e("TENS", "OhaCtrl.rLoadPageByUrl error!!Software version cannot be read");
                    }
                    throw new Exception("Software version cannot be read!!Please connect with device vendor.");
                }

                String _lastVersion;
                // For a new page this reads the entry just added; for a skipped page it reads the
                // last existing entry.
                _lastVersion = pageList.get(pageIndex).title;

                AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl cp1 _lastVersion" + _lastVersion + ";_version" + version);

                // An empty stored version adopts the configuration's version, so checkUpdate then
                // compares equal strings; a null stored version is left unchanged.
                if(_lastVersion != null && _lastVersion.length() == 0) {
                        _page.title = version;
                        AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl cp2 _lastVersion" + version + ";_version" + version);
                        _lastVersion = version;

                }



                // In the limit case the last entry is overwritten with this page, and
                // onStateChanged reports that index with false.
                if(pageSkipped && AppConfig.pageLimitEnabled) {
                    _page.title = version;
                    pageList.set(pageIndex, _page);
                    ohaLoadIntf.onStateChanged(pageIndex,false);
                }
                else if (pageCreated || checkUpdate(_lastVersion, version, false)) {
                    if(pageCreated){
                        _page.title = version;
                    }
                    else {
                        ConnectionConfig _page1 = _page.clone();
                        if (loadedConfig != null) {
                            _page1.prefix = loadedConfig.pageInfo[0];
                            _page1.suffix = loadedConfig.pageInfo[1];


                            if (AppConfig.logEnabled) {
                                Log.i("TENS", "LoadPageByUrlRunnable:ohaLoadPageBg.addPage(" + version + ")");
                            }
                            ohaLoadPageBg.addPage(version, _page1);

                        }
                    }

                } else if(loadedConfig != null){
                    // new available Version same as old Version: only need to update the Title and Subtitle
                    _page.prefix = loadedConfig.pageInfo[0];
                    _page.suffix = loadedConfig.pageInfo[1];

                    AppLog.logInfo("OhaCtrl.checkConfigR: _page.Title=" + _page.prefix + ";Subtitle=" + _page.suffix);

                    try {
                        AppLog.logInfo("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew start cp0");
                        // The icon is downloaded only when none is cached for this pageIdx; a
                        // failure is logged and does not prevent onStart.
                        if (getIconDrawable(_page.status) == null) {
                            DownloadIconNew(_page.status, this.configUrl, false);
                        }

                    } catch (Exception e) {
                        AppLog.logError("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew  cp0 fail");
                    }
                    ohaLoadIntf.onStart();
                }

                if (pageCreated){
                    // The setup order is icon, mode change, device ready, then UI json. Any
                    // exception other than a failed icon download removes the new entry from
                    // pageList and ends the load through the outer catch.
                    try {
                        try {
                            DownloadIconNew(_page.status, this.configUrl, false);
                        } catch (Exception e) {
                            AppLog.logError("OhaCtrl.checkConfigR: LoadConfigUrl DownloadIconNew fail");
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
                    File curOhADir = new File(context.getFilesDir(), "OhaPage_" + _page.status + OhaOptions.newCacheDir);
                    File pageDir = new File(context.getFilesDir(), "OhaPage_" + _page.status + OhaOptions.curCacheDir);
                    // A freshly downloaded UI replaces the current one: the current directory is
                    // created when missing or passed to removeDir when present, then the new
                    // directory is renamed onto it. Nothing moves when no new directory exists.
                    if (curOhADir.exists()) {
                        if (!pageDir.exists()) {
                            AppLog.logInfo("OhaCtrl.checkConfigR _isNewPage=true, current page does not exist:" + pageDir.getAbsolutePath());


                            pageDir.mkdirs();
                        } else {
                            AppLog.logInfo("OhaCtrl.checkConfigR _isNewPage=true, current page exists:" + pageDir.getAbsolutePath());


                            removeDir(pageDir);//Remove old  Ui[_pageIdx]
                        }

                        curOhADir.renameTo(pageDir);
                    }

                    // Stores the finished page back at its list position.
                    pageList.set(pageIndex, _page);
                }



                // The table is saved for both new and refreshed pages before success is reported.
                SavePageTable();

                if(AppConfig.logEnabled){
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

                AppLog.logInfo("ohaLoadIntf.LoadPageResult fail cp1");


                // onFinished is called only while pageIndex is still negative, that is, when the
                // failure came before the page took a list position; refreshes fail with logging
                // only.
                if(this.pageIndex < 0) {
                    ohaLoadIntf.onFinished(SoftwareUrl, false, threadException);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if(AppConfig.logEnabled){
                    Log.e("TENS","checkConfigR exception(" + e.getMessage() +")");
                }

                // SoftwareUrl keeps whatever value earlier code left, because only the interrupted
                // path assigns it.
                threadException = new Exception("Page load is failed!!");

                AppLog.logInfo("ohaLoadIntf.LoadPageResult fail cp2");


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
        private String modelName;
        private String configUrl;
        private String softUrl;
        private boolean forceReload;
        boolean useApiConfig;

        public CheckNewApiRunnable(int pageIndex, String modelName,
                                   String configUrl, String soft_url,
                                   boolean forceReload, boolean useApiConfig) {
            this.pageIndex = pageIndex;
            this.modelName = modelName;
            this.configUrl = configUrl;
            this.softUrl = soft_url;
            this.forceReload = forceReload;
            this.useApiConfig = useApiConfig;
        }

        @Override
        public void run() {
            String apiConfigUrl = modelName.split(":")[0];

            AppLog.logInfo("OhaCtrl.checkNewApiR(" + this.pageIndex +
                    "," + this.modelName + "," + this.configUrl + "," + this.softUrl + "," + this.forceReload + "," + this.useApiConfig + ") start");

            AppLog.logInfo("OhaCtrl.checkNewApiR bNetWorkStatus=" + checkNetwork());

            try {
                OhaConfig.ConfigInfo _cHolder = null;
                // The three-argument loadApiConfig, which also passes configUrl, is used when API
                // config is requested and configUrl is outside the fixed prefix or contains /Test;
                // otherwise the two-argument form is used.
                if(useApiConfig && (!configUrl.startsWith(NetworkManager.getApiUrl()) || configUrl.indexOf("/Test") != -1)){
                    AppLog.logInfo("OhaCtrl.checkNewApiR cp0");

                    if(AppConfig.logEnabled) {
                        _h.post(new OhaBaseTask(configUrl,curApiVer){
                            @Override
                            public void run() {
                                Toast.makeText(context,"checkNewApiR cp0:configUrl=" + key +
                                        ";curApiVer=" + value,  Toast.LENGTH_LONG).show();

                            }
                        });
                    }

                    // With multiModel, only the text before the first colon is passed, so
                    // "abc:1" gives "abc"; a value without a colon passes unchanged.
                    if(OhaOptions.multiModel) {
                        _cHolder = loadApiConfig(modelName.split(":")[0], true, configUrl);
                    }
                    else{
                        _cHolder = loadApiConfig(modelName, true, configUrl);
                    }
                }
                else{
                    AppLog.logInfo("OhaCtrl.checkNewApiR cp1");

                    if(AppConfig.logEnabled) {
                        _h.post(new OhaBaseTask(configUrl,curApiVer){
                            @Override
                            public void run() {
                                Toast.makeText(context,"checkNewApiR cp:configUrl=" + key +
                                        ";curApiVer=" + value,  Toast.LENGTH_LONG).show();

                            }
                        });
                    }

                    if(OhaOptions.multiModel) {
                        _cHolder = loadApiConfig(modelName.split(":")[0], true);
                    }
                    else{
                        _cHolder = loadApiConfig(modelName, true);
                    }
                }

                if (_cHolder != null) {
                    RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR._cHolder.Version=" + _cHolder.version, true);

                    ConnectionConfig _page = pageList.get(this.pageIndex);

                    _page.groupName = this.modelName;
                    _page.sortKey = _cHolder.modelInfo[1];
                    String net_version = _cHolder.version;

                    String _lastVersion = _page.title;
                    if(AppConfig.logEnabled) {
                        _h.post(new OhaBaseTask(_lastVersion, net_version) {
                            @Override
                            public void run() {
                                Toast.makeText(context, "checkNewApiR cp3:_lastVersion=" + key +
                                        ";net_version=" + value, Toast.LENGTH_LONG).show();

                            }
                        });
                    }

                    // For '&' model names loaded through the API config, unless keepPageVersion is
                    // set, the comparison uses curApiVer instead of the stored page version.
                    if(!AppConfig.keepPageVersion &&
                            pageList.get(this.pageIndex).groupName.startsWith("&") && useApiConfig) {
                        AppLog.logInfo("OhaCtrl.checkNewApiR _lastVersion=curApiVer=" + curApiVer);

                        if (AppConfig.logEnabled) {
                            _h.post(new OhaBaseTask(_lastVersion, curApiVer) {

                                @Override
                                public void run() {
                                    Toast.makeText(context, "checkNewApiR cp3:_lastVersion=" + key +
                                            ";curApiVer=" + value, Toast.LENGTH_LONG).show();

                                }
                            });
                        }
                        _lastVersion = curApiVer;
                    }

                    AppLog.logInfo("OhaCtrl.checkNewApiR _lastVersion=" + _lastVersion + ";_page.Version=" + _page.title + ", new Version:" + net_version);

                    RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.checkNewApiR_lastVersion=" + _lastVersion  + ", current Version:" + net_version, true);

                    // compareTo is used only for equality, so any difference, including an older
                    // network version, queues a clone with the new URL, titles and version for the
                    // background loader; equal versions only refresh the titles in place.
                    if (_lastVersion.compareTo(net_version) != 0) {
                        AppLog.logInfo("OhaCtrl.checkNewApiR _lastVersion!=0 ");

                        ConnectionConfig _page1 = _page.clone();
                        _page1.audioFile = softUrl;
                        _page1.prefix = _cHolder.pageInfo[0];
                        _page1.suffix = _cHolder.pageInfo[1];
                        _page1.title = net_version;
                        ohaLoadPageBg.addPage(net_version,_page1);
                    } else {
                        _page.prefix = _cHolder.pageInfo[0];
                        _page.suffix = _cHolder.pageInfo[1];
                    }

                    AppLog.logInfo("checkNewApiR,SavePageTable");
                    SavePageTable();


                    // Success is reported with the software URL; a null configuration throws below and is
                    // only printed, so onFinished is never called on failure.
                    ohaLoadIntf.onFinished(softUrl, true, null);
                } else {
                    throw new Exception("Page cannot be loaded..");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
