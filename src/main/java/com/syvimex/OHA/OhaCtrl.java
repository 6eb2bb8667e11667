package com.syvimex.OHA;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;
import util.Logger;
import util.UpdateDialog;
import control.OhaApi;
import control.OhaApiInterface;
import control.OhaAppInterface;
import control.OmassApiInterface;
import app.bratalia.core.ConnectionConfig;
import core.OhaPlugListener;
import core.OhaWebLoader;
import app.bratalia.core.ParamStore;
import ble.OhaBleInterface;

import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.JsBridge;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.OhaWebInterface;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.home.AppConfig;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.brataLia.BrataliaCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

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
	private OhaUrlDownload _ohaUrlDownload;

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
	private OhaWebLoader.LoadFinishInterface ohaWebLoadFinishIntf;
	private ConnectionConfig curPageHolder = null;
	private Thread loadPageThread = null;

	private ArrayList<ConnectionConfig> pageList;

	private WebSettings webSettings;
	private String scriptJSString;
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
	private VersionManager verMgr = null;
	OhaWebViewCtrl _WebViewController = null;
	OhaBleInterface mOhaBleInterface = null;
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
	private OhaPlugListener ohaPlugListener = new OhaPlugListener() {
		@Override
		public void onDevPlugOut(int devId) {}

		@Override
		public void onDevPlugIn(int devId, String mac) {}

		@Override
		public void onDevConnected(int devId, boolean connected) {}

		@Override
		public void onDevInfo(int devId, String info1, String info2, String info3) {}

		@Override
		public void onConfigInfo(String info1, String info2, String info3, String info4, String info5, String info6) throws Exception {
			ohaPlugListener.onConfigInfo(info1, info2, info3, info4, info5, info6);
		}

		@Override
		public void onModelInfo(String info1, String info2, String info3) throws Exception {
			ohaPlugListener.onModelInfo(info1, info2, info3);
		}
	};

	/**
	 * Load callbacks that all do nothing, and findPage always returns null, so a caller never gets
	 * a matching page from it.
	 */
	private OhaLoadInterface ohaLoadIntf = new OhaLoadInterface() {
		@Override
		public void onLoadStart() {}

		@Override
		public void onPageUpdated(int pageIdx, boolean flag1, boolean flag2) {}

		@Override
		public void onLoadError(String msg, boolean flag, Exception e) {}

		@Override
		public ConnectionConfig findPage(String info1, String info2, String info3) {
			return null;
		}

		@Override
		public void onConfigInfo(String info1, String info2, String info3, String info4, String info5, String info6, String info7, String info8) {}

		@Override
		public void onPageLoaded(int pageIdx, boolean flag) {}

		@Override
		public void onModelInfo(String info1, String info2, String info3) {}

		@Override
		public void onPageAdded(int pageIdx, boolean flag) {}
	};

	private OhaWebInterface ohaWebInterface = new OhaWebInterface() {
		@Override
		public void onFilesReady(String event, String[] args) {}

		@Override
		public void onDevEnableChanged(int pageIdx, boolean enabled, int devId) {}

		@Override
		public void onDevValueChanged(int devId, int value) {}

		@Override
		public void onDevEvent(int devId, String event, String[] args) {}
	};

	/**
	 * Logs only when logging is enabled, then forwards to ohaAppIntf1. That field is declared
	 * later, but it is read only when an event arrives, after every instance initializer has
	 * already run.
	 */
	private OhaAppInterface ohaAppIntf = new OhaAppInterface() {
		@Override
		public void sendAppEvent(int event, String[] args) {
			if(AppConfig.logEnabled)
				Log.d(OhaOptions.logTag, "ohactrl sendAppEvent: _event=" + event);
			ohaAppIntf1.sendAppEvent(event, args);
		}
	};

	private OhaApiInterface ohaApiIntf = new OhaApiInterface() {
		@Override
		public void onDevPlugIn(int devId, String info, String mac) {
			if(AppConfig.logEnabled)
				Log.d(OhaOptions.logTag, "ohaApiIntf DevPlugIn:" + mac);
		}

		@Override
		public void onDevPlugOut(int devId) {}

		@Override
		public void onDevMessage(int devId, String msg) {}
	};

	private OmassApiInterface brataliaApiIntf = new OmassApiInterface() {
		@Override
		public void onDevEnabled(int pageIdx, boolean enabled) {
			// -1 means no page, so the method returns before pageList is indexed.
			if (pageIdx == -1) {
				return;
			}
			// Every device in the list gets the same enabled flag, and the page entry is set to
			// that same value on each pass. Each store is written back to its slot, and a change
			// event is sent once per device id.
			for (int i = 0; i < ohaApi.getDevList().size(); i++) {
				ParamStore store = (ParamStore) ohaApi.getDevList().get(i);
				store.enabled = enabled;
				pageList.get(pageIdx).enabled = enabled;
				ohaApi.getDevList().set(i, store);
				ohaWebInterface.onDevEnableChanged(pageIdx, enabled, store.devId);
			}
		}
	};

	private OhaAppInterface ohaAppIntf1 = new OhaAppInterface() {
		@Override
		public void sendAppEvent(int event, String[] args) {}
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
				String[] models = configInfo.models;
				if (models == null) {
					throw new Exception("rLoadConfigByUrl Exception, model name can't be read");
				}
				int pageIdx = getPageByModel(models);
				String version = configInfo.version;
				if (version == null) {
					throw new Exception(String.format("OhaCtrl.LoadPageByZipFile error!!Software version cannot be read!"));
				}
				String[] titles = configInfo.titles;
				File unzipDir = new File(_ohaUrlDownload.getPath("unzip"));
				ConnectionConfig page;
				boolean isNewPage;
				// -1 means no existing page matched, so a new entry is appended and its directory
				// is named from its position in the list. For example, with three pages already
				// present, the new one goes to index 3 and OhaPage_3.
				if (pageIdx == -1) {
					page = new ConnectionConfig();
					page.title = titles[0];
					page.subTitle = titles[1];
					page.pageIdx = getNewPageIdx();
					pageList.add(page);
					pageIdx = pageList.size() - 1;
					String pagePath = _ohaUrlDownload.getPath("OhaPage_" + pageIdx);
					page.configUrl = "file://" + pagePath + "/Config.html";
					page.softwareUrl = "file://" + pagePath + SoftwareUrl;
					SoftwareUrl = page.softwareUrl;
					page.version = version;
					isNewPage = true;
				} else {
					page = pageList.get(pageIdx);
					page.title = titles[0];
					page.subTitle = titles[1];
					isNewPage = false;
				}
				page.model = models[0];
				page.modelName = models[1];
				currentPageIndex = pageIdx;
				// For a new page the stored version was just set to the config version, so both
				// values passed to checkUpdate are equal. For an existing page the stored version
				// is compared with the downloaded one.
				String oldVersion = pageList.get(pageIdx).version;
				boolean isUpdated;
				if (checkUpdate(oldVersion, version, false)) {
					page.version = version;
					if(AppConfig.logEnabled)
						Log.i("TENS", "rLoadPageByZipFile, version different(" + version + ", " + page.version + ")");
					isUpdated = true;
				} else {
					isUpdated = false;
				}
				// The page table is saved before any directory is moved.
				SavePageTable();
				String pageDirPath = _ohaUrlDownload.getPath("OhaPage_" + page.pageIdx);
				File pageDir = new File(pageDirPath);
				// A new or updated page first deletes any existing directory with that name, then
				// renames the unzip directory into its place. A page with an unchanged version
				// keeps its old files and is only reported as loaded.
				if (isNewPage) {
					if (pageDir.exists()) {
						removeDir(pageDir);
					}
					unzipDir.renameTo(pageDir);
					ohaLoadIntf.onPageAdded(pageIdx, false);
					verMgr.updateVersion(page, Boolean.TRUE);
				} else if (isUpdated) {
					if (pageDir.exists()) {
						removeDir(pageDir);
					}
					unzipDir.renameTo(pageDir);
					ohaLoadIntf.onPageUpdated(pageIdx, false, false);
				} else {
					ohaLoadIntf.onPageLoaded(pageIdx, false);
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
				for (int i = 0; i < ohaApi.getDevList().size(); i++) {
					ParamStore store = (ParamStore) ohaApi.getDevList().get(i);
					devArgs[0] = "D" + store.devId;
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

	private OhaBurnInterface ohaBurnInterface = new OhaBurnInterface() {
		@Override
		public void writeUrl(String url) throws Exception {
			Logger.logInfo("writeUrl cp0");
			ohaApi.writeUrl(curPlugInDevId, url);
		}

		@Override
		public String readUrl() {
			return ohaApi.readUrl(curPlugInDevId);
		}

		@Override
		public void writeData(String data) throws Exception {
			ohaApi.writeData(curPlugInDevId, data);
		}

		@Override
		public String readData() {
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
		verMgr = new VersionManager(context);
		// The provider reads a page's version from its holder, and setVersion ignores its
		// arguments, so no version is ever written back through it.
		verMgr.setVersionProvider(new VersionProvider() {
			@Override
			public String getVersion(int pageIdx) {
				return getPageHolder(pageIdx).version;
			}

			@Override
			public void setVersion(int pageIdx, String version) {}
		});
		initView();
	}

	/**
	 * Linear search for the first page whose configUrl is exactly equal to the given one
	 * (compareTo returns 0). Returns -1 when nothing matches, including when the list is empty.
	 */
	private int GetIdxByConfigUrl(String configUrl) {
		for (int i = 0; i < pageList.size(); i++) {
			if (pageList.get(i).configUrl.compareTo(configUrl) == 0) {
				return i;
			}
		}
		return -1;
	}
}
