package com.syvimex.webctrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.datalog.AppUtils;
import app.icon.BitmapCallback;
import app.util.AppLog;
import app.util.ImageUtils;
import app.util.LanguageSwitcher;
import app.util.PopupHelper;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.OHA.WebCtrl.AppTimerManager;
import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.ShareCtrl;
import com.syvimex.OHA.WebCtrl.ohaScrollWebView;
import com.syvimex.home.AppConfig;
import com.syvimex.home.FloatingWindowManager;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;

public class OhaWebPanel{
	Context context;
	Handler mainHandler;
	String loadUrl;
	private View rootView;
	public WebView webView = null;
	ohaScrollWebView bgWebView;
	private LayoutInflater inflater;
	
	int baseWidth = 0,baseHeight = 0;
	
	RelativeLayout bottomContainer = null;

	private RelativeLayout errorLayout = null;
	private TextView wifiSettingsText = null;	// wifi设置文本
	private TextView reloadText = null;	// 刷新文本，点击刷新当前页面
	/**
	 * currentUrl is the last URL that failed in the background view, which the reload text loads
	 * again. pageUrl keeps the raw url given to showView.
	 */
	String currentUrl = "", pageUrl = "";
	public int pageIndex = -1;
	int ohaId = 101;	// 当前控件的ohaposition
	public String statusParam = null;
	public String sourceUrl = null;
	private int rootHeight = 0;

	OhaWebViewCtrl bgWebViewCtrl = null;
	OhaWebViewCtrl fgWebViewCtrl = null;
	public boolean isShowing = false;		// ohaWebview 是否正在显示
	public boolean isBusy = false;
	private CloseListener closeListener;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private FragmentOhaWebCtrl.WebCallback webCallback;

	OhaConfig pageConfig;
	ProgressBar progressBar;// web页面的进度条
	/**
	 * Updated by the foreground chrome client. The dev-ready wait in runJavaCmd4 polls it until it
	 * reaches 100.
	 */
	int progress = 0;		// 当前web页面的加载进度
	int pendingCount = 0;
	int deviceId = -1;
	/**
	 * Starts as a handler whose methods do nothing, so the bridges' onSwift forwarding works
	 * before setJsCallback is called.
	 */
	private CommandHandler jsCallback=new CommandHandler() {

		@Override
		public void onSwift() {

		}

		@Override
		public void writeData(int nId, byte[] data) {
			
		}

		@Override
		public String readData(int nId, byte head, byte cmd, int nRegAddress) {
			return null;
		}

		@Override
		public String runCommand(String runCmd) {
			return null;
		}

		@Override
		public void onTest(String value) {
			
		}

		@Override
		public void onStopPolling() {

		}
	};
	private BitmapCallback bitmapCallback = new BitmapCallback() {
		@Override
		public void onBitmapReady(String name, String url, Bitmap bitmap) {

		}
	};
	/**
	 * Written by setAlpha on the caller's thread and read later by the posted runnable, so when
	 * several calls are queued each applies the latest value.
	 */
	private float alphaValue = 0.0F;

	public void setJsCallback(CommandHandler jsCallback) {
		this.jsCallback = jsCallback;
	}

	public void setWebCallback(FragmentOhaWebCtrl.WebCallback webCallback) {
		this.webCallback = webCallback;
	}

	/**
	 * Holds the URL part of the last "!" cache command seen by runJavaCmd4.
	 */
	String lastCmd = "";

	private boolean isStarted = false;		//是否已经启动
	private boolean isResized=false;
	boolean isBackPressed = false;		//是否已经按下返回按键
	String deviceMode;
	private ViewGroup parentView;
	/**
	 * Inflates the layout and wires the close button only. The web views and their controllers are
	 * created later, by setupViews from showView.
	 */
	public OhaWebPanel(Context context) {
		this.context=context;
		mainHandler=new Handler(Looper.getMainLooper());
		inflater =(LayoutInflater) context.getSystemService(
				   Context.LAYOUT_INFLATER_SERVICE);     
		rootView = inflater.inflate(R.layout.view_oha_wv, null);
		this.closeView = (ImageView) rootView.findViewById(R.id.mivCloseView);
		closeView.setClickable(true);
		AppLog.logInfo("mivCloseView setOnClickListener");
		closeView.bringToFront();
		closeView.setOnClickListener(v -> onCloseViewTap(v));
		// 设置OHA应用定时器
		if (AppConfig.appTimerEnabled || AppConfig.countdownEnabled) {
			// The timer exists only when the app timer or countdown feature is on. Its sender
			// routes timer traffic back through this panel.
			appTimer = new AppTimerManager();
			appTimer.setSender(new AppTimerManager.CommandSender() {
				// Gives no synchronous answer. It clears isUiAlive, asks the page on a new thread
				// because runJavaCmd4 refuses the main thread, and returns false. isUiAlive is set
				// again only by the WebUiListener registered in initWebView.
				@Override
				public boolean isReady() {
					new Thread(new FragmentOhaWebCtrl.ParamTask(true) {
						@Override
						public void run() {
							isUiAlive = false;
							AppLog.logInfo("oha_api. start");
							try {
								runJavaCmd4("oha_api.isUiAlive", null);
								AppLog.logInfo("oha_api.isUiAlive end");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					return false;
				}

				// Timer output goes to the device through the WebCallback under the current
				// deviceId. Failures are printed and the bytes are dropped.
				@Override
				public void sendBytes(byte[] bytes) {
					try {
						webCallback.onBinaryOut(deviceId, bytes);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Timer commands enter onWebClick as if the foreground page had sent them, so they
				// follow the same routing and lock rules.
				@Override
				public void sendCommand(String cmd) {
					AppLog.logInfo("mAppTimer.onCmd start strCmd=" + cmd);
					onWebClick(false, ohaId, "", "", cmd);
				}
			});
		}
	}
	private void onCloseViewTap(View v) {
		closeView();
		AppLog.logInfo("mivCloseView OnClickListener");
	}
	private void onCloseViewTapAlt(View v) {
		closeView();
		AppLog.logInfo("mivCloseView OnClickListener");
	}

	/**
	 * Panel toolbar height used by resetView's landscape bottom-bar math. It is 0 here, so only
	 * Home's action bar height is subtracted.
	 */
	public int getActionBarHeight(){
		return 0;		
	}
	
	/**
	 * Builds the foreground view and its controller, bridge and listeners. setupViews calls it
	 * after initBgWebView.
	 */
	void initWebView() {
		webView = (WebView) rootView.findViewById(R.id.mwebView);
		webView.setBackgroundColor(0);

		// Captures the view's bounds and margins after the first layout pass. Until this runs,
		// webMargins is null and the bodySize_ layout step in onWebClick stores the command in
		// pendingBgUrl and stops.
		webView.post(new Runnable() {

			@Override
			public void run() {
				webLeft = webView.getLeft();
				webTop = webView.getTop();
				webRight = webView.getRight();
				webBottom = webView.getBottom();
				webMargins = new ViewGroup.MarginLayoutParams(webView.getLayoutParams());
			}
		});

		// This replaces the detached ProgressBar that initBgWebView created, because setupViews
		// runs initBgWebView first. Both chrome clients read the field when they run, so both end
		// up driving this layout bar.
		progressBar = (ProgressBar) rootView.findViewById(R.id.mwebPageProgressBar);

		// Both controllers take ohaId when they are built, so showView sets ohaId before calling
		// setupViews.
		fgWebViewCtrl = new OhaWebViewCtrl(context, webView, null, ohaId);//为webView创建控制器
		// readData and writeData go straight to webCallback, which has no default value, so
		// setWebCallback must be called before the page uses the bridge.
		fgWebViewCtrl.setJsInterface(new CommandHandler() {
			@Override
			public String runCommand(String runCmd) {
				return null;
			}

			@Override
			public void onSwift() {
				jsCallback.onSwift();
			}

			@Override
			public void writeData(int nId, byte[] data) {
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
		});
		fgWebViewCtrl.setWebUi(new OhaWebViewCtrl.WebUiListener() {
			@Override
			public void onUiAlive(boolean isUiAlive) {
				OhaWebPanel.this.isUiAlive = isUiAlive;
				appTimer.setUiWorking(isUiAlive);
			}
		});
		fgWebViewCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {

			@Override
			public void onCanceled() {

			}

			@Override
			public String onJsCall(int nId, String key, String sParam, String cmd) {
				return onWebClick(false, nId, key, sParam, cmd);
			}

			// Clears isSubUiDone at each foreground page start. The worker in startDevReadyThread
			// sets it again when it finishes.
			@Override
			public void onPageStarted2(String url) {
				if (AppConfig.logEnabled) Log.d("webview", "bratalia web onWebStart.ApiWebView:" + url);
				webCallback.onUrlChanged(url);
				isSubUiDone = false;
			}

			@Override
			public void onError() {

			}

			// Opens only http, https and mailto links outside the app, and ignores every other
			// scheme.
			@Override
			public void onMailTo(String url) {
				if(url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				}else if(url.indexOf("mailto:") == 0) {
					Uri mailUri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_SENDTO, mailUri);
					context.startActivity(intent);
				}
			}

			// Releases loadSemaphore only once the controller reports the whole page finished,
			// which lets ControllerLoadTask continue. A null semaphore means no load has been
			// started yet.
			@Override
			@JavascriptInterface
			public void onWebFinish(String url) {

				if (OhaOptions.debugLog) {
					Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.ApiWebView("+url+")");
				}
				webCallback.onWebFinish(url);
				if (fgWebViewCtrl.isPageFinished()) {
					if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");
					if (loadSemaphore != null)
						loadSemaphore.release();
				}
			}

			@Override
			public void onEvent(String even, String eventName, boolean fatal) {
				((Home) context).logEvent("A_EX", eventName, fatal);
			}
		});
		fgWebViewCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
			
			@Override
			public void onUrlLoadError(WebView view, int errorCode, String description, String failingUrl) {
				
			}
		});

		final WebSettings settings = webView.getSettings();
		settings.setSavePassword(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		// 设置是否支持缩放
		settings.setSupportZoom(false);
		settings.setDisplayZoomControls(false);
		settings.setBuiltInZoomControls(false);

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setEnableSmoothTransition(true);
		// 启用数据库
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabasePath(this.context.getDir("databases", 0).getPath());
		settings.setSaveFormData(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置缓存策略

		webView.setWebChromeClient(new WebChromeClient() {

			// The bar appears at the first non-zero progress and hides at 100. The value is also
			// stored in progress and passed to the controller.
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 载入网页进度条
				if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
				progressBar.postInvalidate();

				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
				progress = newProgress;
				fgWebViewCtrl.onProgressChanged(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {// 获得网页标题
				super.onReceivedTitle(view, title);
			}
		});
		webView.requestFocus();
		webView.requestFocusFromTouch();
	}

	String pageTitle = "Title";// 给当前的视图定义个标题
	AppTimerManager appTimer=null;
	/**
	 * Builds the background view, its error overlay with Wi-Fi settings and reload actions, and
	 * its controller. The controller's onWebFinish releases bgLoadSemaphore for
	 * ControllerLoadTask.
	 */
	void initBgWebView() {
		bgWebView = (ohaScrollWebView) rootView.findViewById(R.id.mwebView_ctrl);
		errorLayout = (RelativeLayout) rootView.findViewById(R.id.mll_wifi_and_reload);
		wifiSettingsText = (TextView) rootView.findViewById(R.id.mtv_wifi_settings);
		reloadText = (TextView) rootView.findViewById(R.id.mtv_reload);
		wifiSettingsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Home) context).startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
			}
		});
		// 刷新界面
		reloadText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentUrl is the failing URL stored by onUrlLoadError. Only URLs starting with
				// http, which covers https, are reloaded, so the local error page is never
				// reloaded here.
				if(currentUrl != null)
					if(currentUrl.startsWith("http")) {
						bgWebView.loadUrl(currentUrl);
					}
			}
		});

		// Runs after layout to widen the narrower action text to match the other. For example,
		// widths 120 and 90 set the reload text to 120.
		errorLayout.post(new Runnable() {
			@Override
			public void run() {
				int nWidth_wifi = wifiSettingsText.getWidth();
				int nWidth_reload = reloadText.getWidth();
				if (nWidth_wifi > nWidth_reload) {
					reloadText.setWidth(nWidth_wifi);
				} else {
					wifiSettingsText.setWidth(nWidth_reload);
				}
			}
		});

		// 设置web视图的进度条
		progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);

		// 为web视图设置属性以及相关事件
		bgWebView.setSaveEnabled(true);

		bgWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(AppConfig.logEnabled) Log.d("web", "webview_onProgressChanged:" + newProgress);
				// 载入网页进度条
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
            public void onReceivedTitle(WebView view, String title) {//获得网页标题
            	super.onReceivedTitle(view, title);
				if (!TextUtils.isEmpty(title)) {
					pageTitle = title;
				} else {
					pageTitle = "Title";
				}
			}

		});
		
		bgWebView.requestFocus();
		bgWebView.requestFocusFromTouch();

		// Only regains focus for the background view and returns false, so the WebView still
		// handles the touch itself.
		bgWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				try {
					if(null != bgWebView){
						bgWebView.requestFocus();
					}
				}catch (Exception ex)
				{
					ex.printStackTrace();
					Log.e("TAG","click problem :mwebView_ctrl.onTouch" +ex.toString());
				}
				return false;
			}
		});

		bgWebViewCtrl = new OhaWebViewCtrl(context, bgWebView, null, ohaId);// 为webView创建控制器
		bgWebViewCtrl.SetIsSaveCache(false);
		bgWebViewCtrl.setJsInterface(new CommandHandler() {
			@Override
			public String runCommand(String runCmd) {
				return null;
			}

			@Override
			public void onSwift() {
				jsCallback.onSwift();
			}

			@Override
			public void writeData(int nId, byte[] data) {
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
		});
		bgWebViewCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {

			@Override
			public void onCanceled() {

			}

			// Background pages get a narrower command set than onWebClick. updateUrl returns null,
			// cookie commands go to runCookieCommand, and everything else reaches queryValue with
			// page index -1 and Home's current oha id. A showToast_ command also shows its toast
			// first.
			@Override
			public String onJsCall(int nId,String key,String sParam,String cmd) {
				if(AppConfig.logEnabled) Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick :" + cmd);
				if (cmd.compareTo("oha://updateUrl") == 0) {
					return null;
				} else if (cmd.startsWith("oha://showToast_")) {
					final String[] _pArray=cmd.split("_");
					if(_pArray.length>=2){
						try {
						String strMsg = URLDecoder.decode(_pArray[1],"utf-8");
							mainHandler.post(new MessageTask(strMsg) {

								@Override
								public void run() {
									Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
								}
							});
						}catch (Exception e){
							e.printStackTrace();
						}
					}

				} else if (cmd.indexOf("oha://cookie") == 0) {
					return FragmentOhaWebCtrl.runCookieCommand(true, -1, cmd);
				}
				return webCallback.queryValue(-1,((Home)context).homeManager.currentOhaId, cmd);
			}

			@Override
			public void onWebFinish(String url) {
				if (OhaOptions.debugLog) {
					Log.i("TENS", "FragmentOhaWebCtrl._WebViewController_bg.OnWebFinish(" + url + ")");
				}
				// Any finished page other than the local error page hides the error overlay.
				String errorUrl="file:///android_asset/html/error_page/default";
				if(url.indexOf(errorUrl) != 0){
					//切换到正确的页面后，将按钮隐藏掉
					if(errorLayout.getVisibility() == View.VISIBLE)
						errorLayout.setVisibility(View.INVISIBLE);
				}
				// Releases bgLoadSemaphore only once the controller reports the whole page
				// finished.
				if (bgWebViewCtrl.isPageFinished()) {
					if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
					if (bgLoadSemaphore != null)
						bgLoadSemaphore.release();
				}
				// closeView clears isShowing before it loads about:blank, so the call here does
				// nothing in that case. A page that navigates to about:blank by itself closes the
				// panel, unless keepBlankPage is set.
				if (!AppConfig.keepBlankPage && url.equals("about:blank")) {
					closeView();
					AppLog.logInfo("view_oha_web cp1");
					((Home) context).showActionBar(false);
				}

			}

			@Override
			public void onPageStarted2(String url) {
				if(AppConfig.logEnabled) Log.d("webview", "_WebViewController_bg web onWebStart:" + url);
			}

			@Override
			public void onError() {

			}

			@Override
			public void onMailTo(String url) {
				if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					((Home)context).startActivity(it);
				} else if (url.indexOf("mailto:") == 0) {
					Uri mailUri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_SENDTO, mailUri);
					((Home)context).startActivity(intent);
				}
			}

			@Override
			public void onEvent(String even, String eventName, boolean fatal) {
				((Home) context).logEvent("A_EX", eventName, fatal);
			}
		});
		bgWebViewCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {

			// Shows the error overlay and loads a localized error page, with the failing URL
			// encoded as its URL parameter. The prefix check stops the error page from replacing
			// itself when it fails too.
			@Override
			public void onUrlLoadError(WebView view, int errorCode, String description, String failingUrl) {
				currentUrl = failingUrl;
				//调用显示网络设置以及重新刷新的界面
				errorLayout.setVisibility(View.VISIBLE);
				// 将当前页面加载成自定义的错误页面
				String errorUrl = "file:///android_asset/html/error_page/default";
				if(failingUrl.indexOf(errorUrl)!=0){
					// Country codes other than CN and TW fall back to en, and the result is
					// lowercased. A CN locale therefore loads default_cn.html, and any other
					// unlisted country loads default_en.html.
					String strLanguage = LanguageSwitcher.getCountryCode(context);
					if (!strLanguage.equals("CN") && !strLanguage.equals("TW"))
						strLanguage = "en";
					strLanguage = strLanguage.toLowerCase();
					String strUrl_encode;
					try {
						 strUrl_encode = URLEncoder.encode(failingUrl,"utf-8");
					}catch (Exception e)
					{
						e.printStackTrace();
						strUrl_encode="";
					}
					// If encoding fails, the URL parameter is left empty and the error page still
					// loads.
					String strErrorUrl = String.format("%s_%s.html?URL=%s", errorUrl,strLanguage,strUrl_encode);
					if(AppConfig.logEnabled) Log.d("mass web", "onReceivedError call error page " + strErrorUrl);
					view.loadUrl(strErrorUrl);
				}
			}
		});

		WebSettings bgSettings = bgWebView.getSettings();
		bgSettings.setJavaScriptEnabled(true);
		bgSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Any address or search result opens here, next to the bridge, so it reads no files.
		bgSettings.setAllowFileAccess(false);
		bgSettings.setPluginState(WebSettings.PluginState.ON);
		// 设置是否支持缩放
		bgSettings.setSupportZoom(true);
		bgSettings.setDisplayZoomControls(false);
		// Unlike the foreground view, the background page can be pinch-zoomed, but no on-screen
		// zoom buttons appear.
		bgSettings.setBuiltInZoomControls(true);

		bgSettings.setUseWideViewPort(true);
		bgSettings.setLoadWithOverviewMode(true);
		bgSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		bgSettings.setEnableSmoothTransition(true);
		// 启用数据库
		bgSettings.setDatabaseEnabled(true);
		bgSettings.setDomStorageEnabled(true);
		bgSettings.setDatabasePath(this.context.getDir("databases", 0).getPath());
		bgSettings.setSaveFormData(true);
		bgSettings.setDomStorageEnabled(true);
		bgSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Hides and shows the foreground view as the background page scrolls, but only after a bar
		// layout has set isResized. isvisible keeps the animation from replaying on every scroll
		// event.
		bgWebView.setOnScrollChangedCallback(new FragmentOhaWebCtrl.ScrollListener() {
			int scrollY = 0;
			boolean isvisible = true;
			
			@Override
			public void onScrollChanged(int x, int y, int oldX, int oldY) {
				if (AppConfig.logEnabled)
					Log.d("webview", String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d",x,y,oldX,oldY));
				if (isResized == false)
					return;
				// Show when the page moves up more than 50 px or is within 200 px of the top, and
				// hide when it moves down more than 50 px. For example, oldY 900 to y 820 shows
				// the view, and 300 to 400 hides it.
				if (oldY - y > 50 || y < 200) {
					if (!isvisible) {
						if (AppConfig.logEnabled)
							Log.d("webview", String.format("We Scrolled SetTabViewStatus"));
						PopupHelper.playAnimation(webView, PopupHelper.AnimationType.Alpha);
						webView.setVisibility(View.VISIBLE);
						scrollY = y;
						isvisible = true;
					}
				} else if (y - oldY > 50) {
					if (isvisible) {

						if (AppConfig.logEnabled)
							Log.d("webview", String.format("We Scrolled SetTabViewInVisible"));
						PopupHelper.playAnimation(webView, PopupHelper.AnimationType.TranslateBT);
						webView.setVisibility(View.GONE);
						isvisible = false;
					}
				}
			}

			@Override
			public void onVisibilityChanged(boolean visible) {

			}
		});
		
	}

	/**
	 * Must run before any load, because it creates both views and controllers. showView calls it
	 * each time it attaches the panel.
	 */
	public void setupViews() {
		prefs = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// The background view is built first, so initWebView can take over progressBar afterwards.
		initBgWebView();
		initWebView();

		initExtras();
	}

	private boolean isBottomBarMode=false;

	private void initExtras() {
	}
	
	/**
	 * Acts only while isShowing and clears that flag first, so repeated calls do nothing. If
	 * closeListener is null, the exception is caught and the rest of the teardown is skipped, but
	 * isShowing is already false.
	 */
	public void closeView(){
		Log.i("AA","close mbIsShow="+isShowing);
		if (isShowing) {
			try {
				isShowing = false;
				closeListener.onClose();
				WebView view = bgWebView;
				if(view != null){
					bgWebViewCtrl.mbneedClearHistory=true;
					view.loadUrl("about:blank");
				}
				bgWebViewCtrl.mbneedClearHistory=true;
				// bgWebView stays null until showView calls setupViews again, which looks it up
				// afresh.
				bgWebView = null;
				parentView.removeView(rootView);
				if (AppConfig.appTimerEnabled || AppConfig.countdownEnabled)
					appTimer.onDestroy();
			}catch (Exception e)
			{
				e.printStackTrace();
				Log.e("TAG","click problem :" +e.toString());
			}
		}
	}

	int webLeft = 0, webTop = 0, webRight = 0, webBottom = 0, extraOffset = 0, reservedW = 0;//webView的四个方向间距，额外的间隔以及预设的宽度
	ViewGroup.MarginLayoutParams webMargins = null, landscapeMargins = null, portraitMargins = null;//视图的四个方向的间隔参数对象
	String layoutMode = "";//布局模式
	/**
	 * bottomRatio and sideRatio are percentages set by the bodySize_ command and used by resetView
	 * and the bar layouts.
	 */
	int bottomRatio = 15;
	int sideRatio = 20;
	/**
	 * Holds a foreground bodySize_ command that arrived before webMargins was captured.
	 */
	String pendingBgUrl = "";
	public void setDeviceId(int deviceId) {
		AppLog.logInfo("FragmentOhaWebCtrl.SetDevID ="+deviceId);
		this.deviceId = deviceId;
	}

	/**
	 * Gates resetView(true). A reset request does nothing while this is false.
	 */
	public boolean isOrientationRateSupported=false;
	public boolean isActivated=false;

	private boolean isLayoutResized=true;
	private boolean isBodySizeReceived=false;
	/**
	 * Both stay -1 until a bodySize_ command carries ratios, and resetView does nothing while both
	 * are -1. viewRate is the bottom percentage divided by the width-to-height ratio: 15 with
	 * webRight 1080 and webBottom 1920 gives 15 / 0.5625, about 26.7.
	 */
	double viewRate = -1, bodyRate = -1;

	void onLayoutStep(final int step) {

	}

	ShareCtrl screenshotHelper=null;
	abstract class CommandTask implements Runnable{
		protected String cmd;
		protected String[] args;
		public CommandTask(String cmd,String[] args) {
			this.cmd=cmd;
			this.args=args;
		}
	}


	/**
	 * Base for runnables that carry a text and a cache flag. As an inner class it needs an owning
	 * panel, so the task classes in other files call p.super(...).
	 */
	abstract class MessageTask implements Runnable{
		protected boolean flag=false;
		protected boolean cacheEnabled;
		protected String text;
		public MessageTask(String message) {
			this.cacheEnabled=false;
			this.text=message;
		}
		public MessageTask(boolean cacheEnabled,String urlPath){
			this.text=urlPath;
			this.cacheEnabled=cacheEnabled;
		}
	}
	
	public interface CloseListener{
		public void onClose();
	}

	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}

    void logCommand(String tag,String cmd,boolean isInfo){
		webCallback.onNavigate(tag,"PageIndex("+pageIndex+"),OhaId("+ohaId+"):"+cmd,isInfo);
    }
	boolean isUiAlive=true;
	private void onDevStateChanged(boolean isReady){

	}
	int resetViewCount=0;
	/**
	 * Recomputes the panel's top margin and the close button size from the current layout. The
	 * work is posted to rootView: after 200 ms for reset=false, and at once for reset=true, which
	 * is accepted only when isOrientationRateSupported is set.
	 */
	public void resetView(boolean reset){
		if(viewRate == -1 && bodyRate == -1) {
			if (AppConfig.logEnabled)
				Log.d("webview", "ResetView: retrun .."+viewRate);
			return;
		}
		int nDelay=200;
		if(reset){
			if(!isOrientationRateSupported) {
				if (AppConfig.logEnabled)
					Log.d("webview", "ResetView: retrun .." + viewRate + ";mbIsSupportmdViewOrientationRate=" + isOrientationRateSupported);
				return;
			}
			nDelay=0;
		}
		if(AppConfig.logEnabled) Log.d("webview", "ResetView: start .." + viewRate+";"+ bodyRate);
		rootView.postDelayed(new OhaBaseTask(reset) {
			@Override
			public void run() {
				// The first measured root height is kept and reused by later passes for the close
				// button size.
				if(rootHeight==0)
					rootHeight=rootView.getHeight();
				if (AppConfig.logEnabled) {
					Log.d("webview", "ResetView: post .." + resetViewCount + ";mWebViewright=" +
							webRight + ";mRoot_view_web.getRight()=" + rootView.getRight());
				}
				// On a reset, if webRight still equals the root's right edge, the layout is
				// treated as not settled. Another resetView is scheduled 100 ms later, up to 10
				// times, and then the counter resets. The current pass continues regardless.
				if(enabled&&webRight==rootView.getRight()) {
					// 视图尚未完成布局，稍后再重试一次
					if(resetViewCount<10){
						resetViewCount+=1;
						rootView.postDelayed(new OhaBaseTask(enabled) {
							@Override
							public void run() {
								resetView(enabled);
							}
						}, 100);
						if(AppConfig.logEnabled)
							Log.e("webview", "ResetView: wait .." + "nResetViewCount="
									+ resetViewCount+ ";mWebViewright=" +
									webRight + ";mRoot_view_web.getRight()=" + rootView.getRight());
					}else
						resetViewCount = 0;
				}else
					resetViewCount=0;
				final int nActionBarHeight=((Home) context).getActionBarHeight();
				int nToolBarHeight = getActionBarHeight();
				webLeft = rootView.getLeft();
				webTop = rootView.getTop();
				webRight = rootView.getRight();
				webBottom = rootView.getBottom();
				webMargins = new ViewGroup.MarginLayoutParams(rootView.getLayoutParams());
				if(AppConfig.logEnabled) Log.d("webview", "ResetView:" + webLeft +":"+ webTop +":"+ webRight +":"+ webBottom );

				int nBottomViewHieght = webBottom;
				int leftMargin = webMargins.leftMargin;
				int rightMargin = webMargins.rightMargin;
				int bottomMargin = webMargins.bottomMargin;
				int nBottomViewHieght_2;

				// In nBottomBar mode the bar height is a percentage of the available length.
				// Landscape measures from webRight minus both bar heights. Portrait uses webBottom
				// for the bottom ratio and webRight for the side ratio, so 1920 and 1080 with
				// ratios 15 and 20 give 288 and 216.
				if (isBottomBarMode) {
					int orientation=((Home)context).getRequestedOrientation();
					AppLog.logInfo("ResetView:nSysOrientation = "+orientation);
					if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
						landscapeMargins = webMargins;
						nBottomViewHieght = (int) ((float) (webRight-nActionBarHeight-nToolBarHeight) * bottomRatio / 100.0);
						nBottomViewHieght_2 = (int) ((float) (webRight-nActionBarHeight-nToolBarHeight) * sideRatio / 100.0);
						if(AppConfig.logEnabled) Log.d("webview", "ResetView:horizontal viewhieght=" + (webRight-nActionBarHeight) + "+nActionBarHeight=" + nActionBarHeight + ":nBottomViewHieght=" + nBottomViewHieght);
					} else {
						portraitMargins = webMargins;
						nBottomViewHieght = (int) ((float) webBottom * bottomRatio / 100.0);
						nBottomViewHieght_2 = (int) ((float) webRight * sideRatio / 100.0);
						if(AppConfig.logEnabled) Log.d("webview", "ResetView:Vertical viewhieght=" + webBottom + ";nActionBarHeight=" + nActionBarHeight + ":nBottomViewHieght=" + nBottomViewHieght);
					}
				} else {
					nBottomViewHieght_2 = nBottomViewHieght;
				}

				if (isResized == true) {
					int _nTop;
					if (isBottomBarMode) {
						int _nResize = bottomRatio;
						if(AppConfig.logEnabled) Log.d("webview", "ResetView:nBottomViewHieght="+nBottomViewHieght+";nBottomViewHieght_2="+nBottomViewHieght_2+";mWebViewbottom org ="+webBottom);
						// The smaller of the two heights sets the top. With 288 and 216 the top
						// becomes 1920 - 216 = 1704.
						if(nBottomViewHieght > nBottomViewHieght_2){
							_nTop =(webBottom - nBottomViewHieght_2);
						}else{
							_nTop =(webBottom - nBottomViewHieght);
						}
						if(AppConfig.logEnabled) Log.d("webview", "ResetView:WebViewtop="+_nTop+";_nResize"+_nResize+":mnResizeCmd"+bottomRatio+"; mdViewRate = "+viewRate);
					} else {
						// webRight * viewRate / webBottom undoes the aspect scaling stored in
						// viewRate and recovers the bottom percentage. For the earlier example,
						// (int)(1080 * 26.67) / 1920 = 15, so the top is 1920 * 85 / 100 = 1632.
						int _nResize = (int) (webRight * viewRate) / webBottom;
						if(AppConfig.logEnabled) {
							Log.d("webview", "ResetView:_nResize"+_nResize+":mnResizeCmd"+bottomRatio+"; mdViewRate = "+viewRate);
							Log.d("webview", "ResetView:mMarginsParams.topMargin"+
									webMargins.topMargin+": mMarginsParams.rightMargin"+ webMargins.rightMargin
									+"; mMarginsParams.bottomMargin = "+webMargins.bottomMargin);
						}
						_nTop = (webBottom * (100 - _nResize) / 100);
					}
					if(AppConfig.logEnabled) Log.d("webview", "ResetView:_nResize WebViewtop="+_nTop+":WebViewleft"+leftMargin+"; WebViewright = "+rightMargin
							+ "; WebViewbottom = " + bottomMargin);
					isLayoutResized = true;
					isResized = true;
					// Records the close button's original size once.
					if(baseWidth == 0){
						baseWidth = closeView.getWidth();
						baseHeight = closeView.getHeight();
					}
					ViewGroup.MarginLayoutParams closeViewParams = new ViewGroup.MarginLayoutParams(closeView.getLayoutParams());
					RelativeLayout.LayoutParams paramsClose = new RelativeLayout.LayoutParams(closeViewParams);
					// The close button becomes a square two fifths of the height below the top.
					// With rootHeight 1920 and top 1632, that is 288 * 2 / 5 = 115 px.
					paramsClose.width = (rootHeight-_nTop) * 2 / 5;
					paramsClose.height = (rootHeight-_nTop) * 2 / 5;
					if (AppConfig.logEnabled)
						Log.d("webview", "ResetView:_nResize mrootView.getHeight() rog=" + rootHeight);
					paramsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					closeView.setLayoutParams(paramsClose);
					closeView.requestLayout();
					closeView.setVisibility(View.VISIBLE);

					ViewGroup.MarginLayoutParams mrootMarginsParams = new ViewGroup.MarginLayoutParams(webView.getLayoutParams());
					// Moving the root's top margin down shrinks the whole panel to the bar area
					// below it.
					mrootMarginsParams.setMargins(leftMargin, _nTop, rightMargin, bottomMargin);
					RelativeLayout.LayoutParams paramsRoot = new RelativeLayout.LayoutParams(mrootMarginsParams);
					rootView.setLayoutParams(paramsRoot);
					rootView.requestLayout();
					currentTop=_nTop;
					onLayoutStep(0);
				}
				RelativeLayout.LayoutParams mwifiSettingsParams = (RelativeLayout.LayoutParams) errorLayout
						.getLayoutParams();
				// The error overlay is sized to a tenth of the foreground view's height and starts
				// hidden.
				mwifiSettingsParams.height = (webView.getHeight() / 10);
				errorLayout.setLayoutParams(mwifiSettingsParams);
				errorLayout.setVisibility(View.INVISIBLE);

				int nWidth_wifi = wifiSettingsText.getWidth();
				int nWidth_reload = reloadText.getWidth();
				if (nWidth_wifi > nWidth_reload) {
					reloadText.setWidth(nWidth_wifi);
				} else {
					wifiSettingsText.setWidth(nWidth_reload);
				}
			}
		},nDelay);
	}
	
	/**
	 * The URL is a plain concatenation; updateBgUrl passes an empty soft URL. The 10-second
	 * fallback release is armed first.
	 */
	public void loadBgUrl(String softUrl,String configUrl){
		String targetUrl = softUrl+configUrl;
		bgWebViewCtrl.SetIsSaveCache(false);
		bgWebViewCtrl.SetIsSaveCache(false);
		mainHandler.removeCallbacks(releaseBgTask);
		mainHandler.postDelayed(releaseBgTask, 10000);
		// Created before the worker starts, so a background finish that comes before the worker's
		// acquire still leaves a permit.
		bgLoadSemaphore = new Semaphore(0);
		new Thread(new ControllerLoadTask(this, targetUrl)).start();
	}
	/**
	 * Only delegates to loadBgUrl; the boolean argument is not read.
	 */
	public void loadBgPage(String softUrl,String configUrl,boolean ignore){
		loadBgUrl(softUrl,configUrl);
	}
	
	Semaphore bgLoadSemaphore = null;
	/**
	 * Reads bgLoadSemaphore when it runs, so it releases whichever semaphore is current. Callers
	 * therefore remove it before arming it again.
	 */
	Runnable releaseBgTask=new Runnable() {
		@Override
		public void run() {
			if(bgLoadSemaphore != null){
				bgLoadSemaphore.release();
			}
		}
	};

	Semaphore loadSemaphore = null;

	Runnable releaseLoadTask = new Runnable() {
		@Override
		public void run() {
			if(loadSemaphore != null){
				loadSemaphore.release();
			}
		}
	};

	private Object stateLock = new Object();
	boolean isSubUiDone=false;
	Object uiDoneLock = new Object();
	/**
	 * Sends a two-parameter OHA_DevReady (device id and soft URL) on a new thread through
	 * PanelJavaCmdTask. startDevReadyThread builds a six-parameter version instead.
	 */
	public void sendDevReady(){
		String[] params = new String[]{
				"D" + ((Home) context).getPlugInDevId(),
				"S" + ((Home) context).getPlugInSoftUrl(),
		};
		new Thread(new PanelJavaCmdTask(this, "OHA_DevReady", params)).start();
	}

	/**
	 * Synchronized on the panel, so commands reach the page one at a time. It throws when called
	 * on the main thread, so callers run it on worker threads.
	 */
	public synchronized void runJavaCmd4(String cmd, String[] params) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new Exception("Error!! FragmentOhaWebCtrl.runJavaCmd() can't be run in main thread, _cmd=" + cmd);
		}
		if (AppConfig.logEnabled)
			Log.i("TENS", "FragmentOhaWebCtrl.runJavaCmd:runJavaCmd(" + cmd + ")");
		boolean useDefaultCache = false;
		// "!"开头只切换缓存模式，"!!"表示使用默认缓存
		if (cmd.startsWith("!")) {
			String url;
			// For example, "!!page.html" sets LOAD_DEFAULT and "!page.html" sets cache-first, with
			// page.html kept in lastCmd. These commands never reach the page and skip the state
			// handling below.
			if (cmd.startsWith("!!")) {
				url = cmd.substring(2);
				useDefaultCache = true;
			} else {
				url = cmd.substring(1);
			}
			lastCmd = url;
			mainHandler.postDelayed(new CacheModeTask(this, useDefaultCache, url), 0L);
			return;
		}
		String mode = deviceMode;
		// The first OHA_DevReady, when deviceMode is set and does not start with "&", is not
		// forwarded and its params are dropped. A waiting thread takes over, replacing any running
		// one.
		if (mode != null && !mode.startsWith("&") && cmd.compareTo("OHA_DevReady") == 0 && !isDevReadySent) {
			AppLog.logInfo(" sent OHA_DevReady isPageFinished=" + fgWebViewCtrl.isPageFinished() + ";mnProgress=" + progress
					+ ";mbIsAlreadySentDevReady=" + isDevReadySent);
			if (fgWebViewCtrl.isPageFinished() && isDevReadySent && progress == 100) {
				AppLog.logInfo(" sent OHA_DevReady isPageFinished=" + fgWebViewCtrl.isPageFinished() + ";mnProgress=" + progress
						+ ";mbIsAlreadySentDevReady=" + isDevReadySent);
				OhaWebViewCtrl ctrl = fgWebViewCtrl;
				if (ctrl != null) {
					ctrl.runJavaCmd(cmd, params);
				}
			} else {
				Thread thread = devReadyThread;
				if (thread != null && thread.isAlive()) {
					devReadyThread.interrupt();
				}
				// Polls progress every 150 ms for up to 200 rounds, 30 s in total. It then marks
				// isDevReadySent and calls startDevReadyThread, whose worker calls back here with
				// full parameters. The flag sends that call to the page. An interrupt during a
				// sleep ends the thread without sending.
				devReadyThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// 等待页面加载完成后再发送OHA_DevReady
						for (int nCount = 0; progress < 100 && nCount < 200; nCount++) {
							try {
								Thread.sleep(150L);
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							AppLog.logInfo(" sent OHA_DevReady nCount=" + nCount + ";mnProgress=" + progress + ";url="
									+ sourceUrl);
						}
						// Catches an interrupt that arrived between sleeps, which left the flag
						// set without throwing.
						if (Thread.currentThread().isInterrupted())
							return;
						AppLog.logInfo(" sent OHA_DevReady cp3 isPageFinished=" + fgWebViewCtrl.isPageFinished() + ";mnProgress="
								+ progress + ";url=" + sourceUrl);
						isDevReadySent = true;
						AppLog.logInfo("SetDevReady start mbIsAlreadySentDevReady=" + isDevReadySent);
						startDevReadyThread(false);
					}
				});
				devReadyThread.start();
			}
		} else {
			View view = webView;
			// Commands for an INVISIBLE foreground view are dropped. GONE does not match this
			// check, so they still pass.
			if (view != null && view.getVisibility() == View.INVISIBLE) {
				if (AppConfig.logEnabled)
					Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runJavaCmd  return View.INVISIBLE:");
			} else if (fgWebViewCtrl != null) {
				if (AppConfig.logEnabled)
					Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runJavaCmd  _WebViewController.runJavaCmd start");
				fgWebViewCtrl.runJavaCmd(cmd, params);
			}
		}
		// State effects run after the send attempt, also for a DevReady that was deferred. DevOff
		// stops a pending wait thread and destroys the timer. Lock makes onWebClick refuse most
		// commands until Unlock.
		if (cmd.compareTo("OHA_DevReady") == 0) {
			if (fgWebViewCtrl.isPageFinished()) {
				AppLog.logInfo(" sent OHA_DevReady cp 2 isPageFinished=" + fgWebViewCtrl.isPageFinished() + ";mnProgress=" + progress);
			}
			mainHandler.post(new FragmentOhaWebCtrl.ParamTask(true) {
				@Override
				public void run() {
					onDevStateChanged(boolValue);
				}
			});
		} else if (cmd.compareTo("OHA_DevOff") == 0) {
			Thread thread = devReadyThread;
			if (thread != null && thread.isAlive()) {
				devReadyThread.interrupt();
			}
			mainHandler.post(new FragmentOhaWebCtrl.ParamTask(false) {
				@Override
				public void run() {
					onDevStateChanged(boolValue);
				}
			});
			if (AppConfig.appTimerEnabled || AppConfig.countdownEnabled)
				appTimer.onDestroy();
		} else if (cmd.compareTo("OHA_Lock") == 0) {
			isLocked = true;
		} else if (cmd.compareTo("OHA_Unlock") == 0) {
			isLocked = false;
		}
	}

	/**
	 * Accepts 0 through 1 inclusive and throws otherwise. The view is updated later on the main
	 * thread.
	 */
	public void setAlpha(float alpha) throws Exception {
		if (alpha > 1.0F || alpha < 0.0F) {
			throw new Exception("Alpha value is not a correct value!!");
		}
		alphaValue = alpha;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				webView.setAlpha(alphaValue);
			}
		});
	}

	/**
	 * Called on each showView to install the close handler again, unless isCloseEnabled is false.
	 */
	public void resetCloseClick() {
		if (!isCloseEnabled)
			return;
		closeView.setOnClickListener(v -> onCloseViewTapAlt(v));
	}

	/**
	 * Steps back in the background view first, then in the foreground view. It returns false when
	 * the URL read right after goBack is not about:blank, telling the caller the back press was
	 * used. Otherwise it closes the panel and returns true. When the panel is not showing it just
	 * returns true.
	 */
	public boolean onBackPressed() {
		if (isShowing) {
			if (bgWebView.canGoBack() && !bgWebView.getUrl().equals("about:blank")) {
				bgWebView.goBack();
				if (!bgWebView.getUrl().equals("about:blank"))
					return false;
			}
			if (webView.canGoBack() && !webView.getUrl().equals("about:blank")) {
				webView.goBack();
				if (!webView.getUrl().equals("about:blank"))
					return false;
			}
			isBackPressed = true;
			AppLog.logInfo("backpress");
			closeView();
		}
		return true;
	}

	Thread devReadyThread=null;
	boolean isDevReadySent=false;
	boolean isLocked=false;
	boolean hasUrl=false;
	boolean isCloseEnabled=true;
	boolean isCloseVisible=true;
	ImageView closeView = null;

	public String onWebClick(boolean isBackground, final int nPageIdx_oha, final String key, final String path,final String strClickInfo)
	{
		if (AppConfig.logEnabled) {
			if(isBackground)
				Log.i(OhaOptions.logTag, nPageIdx_oha+ "FragmentOhaWebCtrl.onWebClick bg cp0:"+strClickInfo);
			else
				Log.i(OhaOptions.logTag, nPageIdx_oha + "FragmentOhaWebCtrl.onWebClick cp0: " + strClickInfo);
		}
		logCommand("J_CMD",strClickInfo,true);
		// While the foreground view is INVISIBLE, foreground calls get null without being routed.
		if (webView.getVisibility() == View.INVISIBLE && !isBackground) {
			if (AppConfig.logEnabled) Log.i(OhaOptions.logTag, nPageIdx_oha + "FragmentOhaWebCtrl.onWebClick normal return View.INVISIBLE:" + strClickInfo);
			return null;
		}
		String strSoftUrl = "";

		// Replies true:id:status:softUrl:uuid:version when a device id is known, and false:-1
		// otherwise. For example, deviceId 3 and statusParam "a:b" give a reply starting
		// "true:3:a,b:".
		if (strClickInfo.compareTo("oha://_Stus") == 0)// 获取服务器是否开启以及所选的状态的目录地址
		{
			AppLog.logInfo("FragmentOhaWebCtrl receive oha://_Stus");
			if (AppConfig.floatingEnabled && AppConfig.floatingWindowEnabled) {
				if (FloatingWindowManager.floatingView != null) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						FloatingWindowManager.floatingView.addMessage(strClickInfo);
					}else
					mainHandler.post(new TimestampTask(this,strClickInfo));
				}
			}
			// The fallback to Home's plug-in id needs both flags. The nested if has no braces, so
			// it belongs to the outer condition.
			if(AppConfig.plugInIdFallback&&AppConfig.plugInIdEnabled)
			if (deviceId == -1) {
				setDeviceId(((Home)context).getPlugInDevId());
			}

			String strUUID = "", strVersion;
			try {
				strUUID = ((Home) context).getDeviceUuid(deviceId);
				strVersion = ((Home) context).getFwVersion(deviceId);
			} catch (Exception e) {
				e.printStackTrace();
				strVersion = "";
			}
			((Home)context).isBluetooth(deviceId);

			AppLog.logInfo("mDeviceId="+deviceId+";strFwVersion="+strVersion);

			String strUrl = PopupHelper.getUrlFolder(sourceUrl);

			// With uuidSoftUrl on, the soft URL part is the folder of sourceUrl, and only in "&"
			// mode. Otherwise it is the config JSON with quotes escaped but, unlike
			// ControllerLoadTask, backslashes left as they are.
			if (AppConfig.uuidSoftUrl) {
				if(deviceMode.startsWith("&"))
					strSoftUrl = strUrl;
			} else {
				strSoftUrl = "S" + pageConfig.configJsonText.replace("\"", "\\\"");
			}
			// Colons inside the status become commas, so they cannot be confused with the reply's
			// field separators.
			String strStus=statusParam.replace(":",",");
			if(AppConfig.useFullDeviceId&&AppConfig.plugInIdEnabled)
			strStus=((Home)context).getPlugInSoftUrl().replace(":",",");
			AppLog.logInfo("_Stus OHA_DevReady mDeviceId="+deviceId+";strUUID="+strUUID+";_softUrl="+strSoftUrl+";version:"+strVersion);
			if (deviceId != -1)
                return "true:" + deviceId + ":" + strStus + ":" + strSoftUrl + ":"+ strUUID+":"+strVersion;
			else
				return "false:" + deviceId;
		}
		if (strClickInfo.compareTo("oha://getPhoneSid") == 0) {
			return AppUtils.getSerial(context);
		}
		if (strClickInfo.compareTo("oha://reloadUi") == 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
			return "";
		}
		// Only _Stus, getPhoneSid and reloadUi are answered while the panel is locked.
		if (isLocked) {
			return null;
		}
		if (strClickInfo.startsWith("oha://qrcode")) {// 开启扫一扫
			if (AppConfig.logEnabled)
				Log.i(OhaOptions.logTag, nPageIdx_oha + "FragmentOhaWebCtrl.oha://qrcod: mnPageIdx=" + pageIndex );
			((Home)context).showTipDialog(pageIndex);
		} else if (strClickInfo.startsWith("oha://showToast_")) {
			final String[] _pArray=strClickInfo.split("_");
			if(_pArray.length>=2){
                try{
                    String strMsg = URLDecoder.decode(_pArray[1],"utf-8");
                    mainHandler.post(new PanelToastTask(this, strMsg));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
		} else {
			if (strClickInfo.startsWith("oha://updateUi")) {
				if(AppConfig.logEnabled)
					Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick oha://updateUi ");
				// Reports ohaId to webCallback.onProgress on the main thread and returns null at
				// once.
				mainHandler.post(new FragmentOhaWebCtrl.ParamTask(ohaId) {
					
					@Override
					public void run() {
						if(AppConfig.logEnabled)
							Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick oha://updateUi 2,"+ohaId);
						webCallback.onProgress(intValue);
					}
				});
				return null;
			}
			// The text after the first underscore is URL-decoded and loaded as the background URL
			// on the main thread. loadBgUrl starts ControllerLoadTask on its own thread, so its
			// blocking waits stay off the main thread.
			if (strClickInfo.startsWith("oha://updateBgUrl")) {
				final String[] _pArray=strClickInfo.split("_");
				if(_pArray.length>=2){
	                try{
	                    String strUrl = URLDecoder.decode(_pArray[1],"utf-8");
						mainHandler.post(new FragmentOhaWebCtrl.ParamTask(strUrl) {

							@Override
							public void run() {
								loadBgPage("",strValue,false);
								if (AppConfig.logEnabled)
									Toast.makeText(context, "updateBgUrl" + strValue, Toast.LENGTH_SHORT).show();
							}
						});
	                }catch (Exception e){
	                    e.printStackTrace();
	                }
				}
			} else if (!strClickInfo.startsWith("oha://orientation_")) {
				if (strClickInfo.startsWith("oha://bodySize_")) {
					if (isBackground)
						return null;
					isBodySizeReceived = true;
					String[] _pArray = strClickInfo.split("_");
					if (_pArray.length >= 2) {
						layoutMode = _pArray[1];
						if (_pArray.length >= 3) {
							int nBottom;
							try {
								// A non-numeric ratio returns null, but layoutMode (and, for the
								// side ratio, bottomRatio and viewRate) have already been updated
								// by then.
								nBottom = bottomRatio = Integer.parseInt(_pArray[2]);
							} catch (Exception e) {
								e.printStackTrace();
								if (AppConfig.logEnabled)
									Log.e("webview", "bodySize_: command fail return:" + strClickInfo);
								return null;
							}
							viewRate = nBottom / ((double) webRight / webBottom);
							if (_pArray.length >= 4) {
								int nSide;
								try {
									nSide = sideRatio = Integer.parseInt(_pArray[3]);
								} catch (Exception e) {
									e.printStackTrace();
									if (AppConfig.logEnabled)
										Log.e("webview", "bodySize_: command fail return:" + strClickInfo);
									return null;
								}
								// bodyRate is taken from the first side ratio only; later side
								// ratios update sideRatio but not bodyRate.
								if (bodyRate == -1.0) {
									bodyRate = nSide / ((double) webRight / webBottom);
								}
							}
						}
						// The layout is applied on the main thread. Margins start from the
						// foreground view's current params.
						mainHandler.post(new FragmentOhaWebCtrl.ParamTask(strClickInfo, isBackground) {
							@Override
							public void run() {
								ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(webView.getLayoutParams());
								if (webMargins == null) {
									if (AppConfig.logEnabled)
										Log.e("webview", "bodySize_: mMarginsParams==null return");
									if (!boolValue) {
										pendingBgUrl = strValue;
									}
									return;
								}
								int leftMargin = params.leftMargin;
								int topMargin = params.topMargin;
								int rightMargin = params.rightMargin;
								int bottomMargin = params.bottomMargin;
								// full restores the captured margins and clears the resize flags,
								// so the scroll listener stops hiding the view and resetView skips
								// the bar geometry.
								if (layoutMode.indexOf("full") == 0) {
									if (boolValue)
										return;
									leftMargin = webMargins.leftMargin;
									topMargin = webMargins.topMargin;
									rightMargin = webMargins.rightMargin;
									bottomMargin = webMargins.bottomMargin;
									isLayoutResized = false;
									isResized = false;
									RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
									layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin,
											layoutParams.height);
									errorLayout.setLayoutParams(layoutParams);
								} else if (layoutMode.indexOf("corner") == 0) {
									// The view starts 80% across and 80% down, for example at 864
									// and 1536 on a 1080 x 1920 view.
									topMargin = webBottom * 8 / 10;
									leftMargin = webRight * 8 / 10;
									rightMargin = webMargins.rightMargin;
									bottomMargin = webMargins.bottomMargin;
									isLayoutResized = true;
									isResized = true;
								} else {
									// Bar placement is handed to resetView(false), which runs 200
									// ms later and does nothing while viewRate and bodyRate are
									// both -1. nBottomBar turns on the percentage heights in
									// resetView.
									if (layoutMode.indexOf("bottomBar") == 0 || layoutMode.indexOf("nBottomBar") == 0) {
										if (AppConfig.logEnabled)
											Log.d("webview", "bodySize_:" + webLeft + ":" + webTop + ":" + webRight + ":" + webBottom);
										int nHeight = webBottom;
										int nTop = (100 - bottomRatio) * nHeight / 100;
										int nTop_2 = nHeight * (100 - sideRatio) / 100;
										if (AppConfig.logEnabled)
											Log.d("webview", "bodySize_:WebViewtop=" + nTop + "or" + nTop_2);
										if (nTop > nTop_2)
											nTop = nTop_2;
										int nLeft = webMargins.leftMargin;
										int nRight = webMargins.rightMargin;
										int nBottom = webMargins.bottomMargin;
										if (AppConfig.logEnabled)
											Log.d("webview", "bodySize_:" + nLeft + ":" + nTop + ":" + nRight + ":" + nBottom);
										isLayoutResized = true;
										isResized = true;
										if (layoutMode.indexOf("nBottomBar") == 0)
											isBottomBarMode = true;
										else
											isBottomBarMode = false;
										resetView(false);
										return;
									}
									// All three bars use bottomRatio. For example, leftBar with
									// webRight 1080 and ratio 15 sets the right margin to 1080 *
									// 85 / 100 = 918.
									if (layoutMode.indexOf("topBar") == 0) {
										topMargin = webTop;
										leftMargin = webLeft;
										rightMargin = webMargins.rightMargin;
										bottomMargin = webBottom * (100 - bottomRatio) / 100;
										isLayoutResized = true;
										isResized = true;
									} else if (layoutMode.indexOf("leftBar") == 0) {
										topMargin = webMargins.topMargin;
										leftMargin = webMargins.leftMargin;
										rightMargin = webRight * (100 - bottomRatio) / 100;
										bottomMargin = webMargins.bottomMargin;
										isLayoutResized = true;
										isResized = true;
									} else if (layoutMode.indexOf("rightBar") == 0) {
										topMargin = webTop;
										leftMargin = webRight * (100 - bottomRatio) / 100;
										rightMargin = webMargins.rightMargin;
										bottomMargin = webMargins.bottomMargin;
										isLayoutResized = true;
										isResized = true;
									}
								}
								// The foreground view and the root share one params object. The
								// close button is hidden in these modes.
								params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
								RelativeLayout.LayoutParams paramsRoot = new RelativeLayout.LayoutParams(params);
								webView.setLayoutParams(paramsRoot);
								rootView.setLayoutParams(paramsRoot);
								rootView.requestLayout();
								closeView.setVisibility(View.INVISIBLE);
							}
						});
					}
					return null;
				}
				if (strClickInfo.compareTo("oha://updateUrl") == 0) {
					return null;
				}
				if (strClickInfo.indexOf("oha://cookie") == 0) {
					return FragmentOhaWebCtrl.runCookieCommand(isBackground, ohaId, strClickInfo);
				}
				if (strClickInfo.indexOf("oha://ohaUI") != 0 || !isBackground) {
					if (strClickInfo.indexOf("oha://polling_") == 0) {
						if(AppConfig.logEnabled) Log.d("", "polling switch : " + strClickInfo);
						String[] _pArray = strClickInfo.split("_");

						// Needs exactly one argument after the underscore or returns null. The on
						// and off states are only logged before the command continues to
						// queryValue.
						if (_pArray.length != 2)
							return null;
						if (_pArray[1].compareToIgnoreCase("on") == 0) {
							if(AppConfig.logEnabled) Log.d("", "polling switch : on");
						} else {
							if(AppConfig.logEnabled) Log.d("", "polling switch : off");
						}
					} else {
						if (strClickInfo.indexOf("oha://alpha_") == 0 && !isBackground) {//透明度控制
							if(AppConfig.logEnabled) Log.d("", " oha://alpha_" + strClickInfo);
							mainHandler.post(new FragmentOhaWebCtrl.ParamTask(strClickInfo) {
								
								@Override
								public void run() {
									String[] _pArray=strValue.split("_");
									if(_pArray.length < 2) return;
										try {
											float f_alpha = Float.parseFloat(_pArray[1]);
											if(AppConfig.logEnabled)
												Log.i("TENS","strUrlClickInfo SetAlpha("+ _pArray[1] + ")");
											setAlpha(f_alpha);
											
										} catch (Exception e) {
											e.printStackTrace();
										}
								}
							});
							return null;
						}
						if (strClickInfo.indexOf("oha://downloadUi") == 0) {
							AppLog.logInfo("oha://downloadUi.setEnabled(true) ");
						} else {
							if (strClickInfo.indexOf("oha://searchBar") == 0) {
								return null;
							}
							// Needs layerEnabled. It returns null at once and checks the parts on
							// the main thread, stopping when there are fewer than three.
							if (strClickInfo.indexOf("oha://layer") == 0) {
								if (!AppConfig.layerEnabled)
									return null;
								mainHandler.post(new FragmentOhaWebCtrl.ParamTask(strClickInfo) {

									@Override
									public void run() {
										String[] _pArray=strValue.split("_");
										if(_pArray.length < 3)
											return;
										AppLog.logInfo("OhaCommand.strLayer _pArray[1]="+_pArray[1]+";_pArray[2]="+_pArray[2]);
										if(_pArray[1].equalsIgnoreCase("0"))
										{
											if(!_pArray[2].equalsIgnoreCase("on"))
											{
												_pArray[2].equalsIgnoreCase("off");
											}
										}
										else if(_pArray[1].equalsIgnoreCase("1") && !_pArray[2].equalsIgnoreCase("on"))
										{
											_pArray[2].equalsIgnoreCase("off");
										}
									}
								});
								return null;
							}
							// uuid and sid return Home's values for the current deviceId directly
							// to the page.
							if (strClickInfo.indexOf("oha://uuid") == 0) {
								String strUUID = ((Home) context).getDeviceUuid(deviceId);
								AppLog.logInfo("oha://uuid strUUID="+strUUID);
								return strUUID;
							}
							if (strClickInfo.indexOf("oha://sid") == 0) {
								String strSerialId = ((Home) context).getSerialId(deviceId);
								AppLog.logInfo("oha://uuid strSerialId="+strSerialId);
								return strSerialId;
							}
							// bratalia start and stop commands go to handleStopCmd when the
							// countdown is enabled, then continue to queryValue. countdown and
							// appTimer commands return the timer's reply when their feature is on,
							// and otherwise fall through.
							if (!strClickInfo.startsWith("bratalia://start_") && !strClickInfo.startsWith("bratalia://stop")) {
								if (strClickInfo.startsWith("oha://countdown")) {
									if (AppConfig.countdownEnabled)
										return appTimer.handleBrataliaCmd(strClickInfo);
								} else if (strClickInfo.startsWith("oha://appTimer")) {
									if (AppConfig.appTimerEnabled)
										return appTimer.handleAppTimerUrl(strClickInfo);
								} else {
									if (strClickInfo.startsWith("oha://uiMin")) {
										minimizeView();
										return "OK";
									}
									// Any command containing ShareCtrl.sharePrefix is answered by
									// a ShareCtrl created once. If it also contains runPrefix, a
									// capture of the calling view (background or foreground, with
									// 300 passed to captureView) is handed to ShareCtrl first.
									if (strClickInfo.indexOf(ShareCtrl.sharePrefix)>=0){
							            if(screenshotHelper==null){
							                screenshotHelper=new ShareCtrl(context);
							            }
							            if(strClickInfo.indexOf(screenshotHelper.runPrefix)>=0){
							                Bitmap bitmap;
							                if(isBackground)
							                    bitmap = ImageUtils.captureView(bgWebView, 300);
							                else
							                    bitmap = ImageUtils.captureView(webView, 300);
							                screenshotHelper.setShareBitmap(bitmap);
							            }
							            return screenshotHelper.parseShareData(strClickInfo);
									}
								}
							} else {
								AppLog.logInfo("bratalia://start or stop mnPageIdx_oha ="+ohaId);
								if (AppConfig.countdownEnabled)
									appTimer.handleStopCmd(strClickInfo);
							}
						}
					}
				}
			}
		}
		
		// The floating window is updated on the main thread, with CmdTask posted from other
		// threads.
		if(AppConfig.floatingEnabled&&FloatingWindowManager.floatingView != null){
			if(Looper.myLooper()==Looper.getMainLooper())
				FloatingWindowManager.floatingView.addMessage(strClickInfo);
			else
				mainHandler.post(new CmdTask(this,strClickInfo));
		}

		// Every command that reaches this line is echoed above and answered by the WebCallback,
		// with its result returned to the page.
		return webCallback.queryValue(nPageIdx_oha, ohaId, strClickInfo);
	}
    /**
     * The view state changes run on the main thread, so this can be called from the bridge thread.
     */
    public void minimizeView(){
        this.isMinimized=true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setWebVisibility(View.GONE);
                ((Home)context).setOhaPagerState(true, -1);
                ((Home)context).setActionBarShown(View.GONE);
            }
        });
    }
	final int modeNone=0;
	final int modeSet=1;
	boolean isMinimized=false;

	public int currentTop=0;

    /**
     * Returns at once while the panel is already showing. Otherwise it attaches the panel and
     * works out loadUrl from the input.
     */
    public void showView(ViewGroup parent, final String url, String strSearch, String deviceMode, final int ohaId) {
        if (isShowing)
            return;
        // These are set before setupViews because both controllers are built with ohaId.
        this.deviceMode=deviceMode;
        this.ohaId=ohaId;

        setupViews();

        parentView = parent;
        isShowing = true;
        parent.addView(rootView);
        pageUrl = url;
        AppLog.logInfo("ShowView");

        // Text that is not a web URL becomes a search: Baidu when strSearch equals the baidu
        // string, the text unchanged when strSearch is empty, and Google otherwise.
        if(!Patterns.WEB_URL.matcher(url).matches()){
        	String strSearchEngine=strSearch;
            if(strSearchEngine.equals(context.getString(R.string.baidu))){
                this.loadUrl = "http://www.baidu.com/s?wd="+BrowserPanel.encodeQuery(url);
            }else{
            	if(strSearchEngine.equals("")) {
					this.loadUrl = url;
				}else
				this.loadUrl="https://www.google.com/search?oe=UTF-8&ie=UTF-8&q="+BrowserPanel.encodeQuery(url);
            }
            // hasUrl changes only on this path. An empty url never matches WEB_URL, so it sets
            // hasUrl false.
            if(url.equals(""))
            	hasUrl = false;
            else
            	hasUrl = true;
        }else{
            this.loadUrl=url;
        }

        resetCloseClick();

        bgWebView.clearHistory();
        bgWebView.clearView();

        // With no URL, default.html in the config URL's folder is loaded locally. For example, a
        // config URL ending in /dev/cfg.json gives /dev/default.html, and a config URL with no
        // separator gives just default.html.
        if(url.length() == 0){
            String strDefUrl=((Home) context).homeManager.getConfigUrl(deviceMode);
            String strDefFileName="default.html";
            String strSourceHtmlUrl=strDefUrl.substring(0,strDefUrl.lastIndexOf(File.separator)+1);
            strSourceHtmlUrl+=strDefFileName;

            AppLog.logInfo("ShowView _configUrl="+strDefUrl);
            AppLog.logInfo("ShowView _softUrl="+strSourceHtmlUrl);
            webView.setVisibility(View.VISIBLE);
            webView.bringToFront();
            // 本地打开本地地址
            new Thread(new LocalLoadTask(this, strSourceHtmlUrl)).start();
        }

        isShowing = true;

    }

    /**
     * Sends the six-parameter OHA_DevReady. deviceId is first refreshed from Home, so the guard
     * below comes down to Home reporting -1, which both branches treat as no device and return.
     */
    public void startDevReadyThread(boolean isUiThread){
        deviceId=((Home)context).getPlugInDevId();
        AppLog.logInfo("SetDevReady start mDeviceId="+deviceId+";"+((Home)context).getPlugInDevId());
        if(deviceId==-1||((Home)context).getPlugInDevId()==-1){
				if(AppConfig.plugInIdFallback&&AppConfig.plugInIdEnabled) {
					if (((Home) context).getPlugInDevId() == -1) {
						AppLog.logError("SetDevReady return mDeviceId = " + deviceId + ";mnPlugInDevID=" + ((Home) context).getPlugInDevId());
						return;
					}
				}else {
					if (((Home) context).getPlugInDevId() == -1) {
						AppLog.logError("SetDevReady return mDeviceId = " + deviceId + ";mnPlugInDevID=" + ((Home) context).getPlugInDevId());
						return;
					}
					deviceId=((Home)context).getPlugInDevId();
					AppLog.logError("SetDevReady return mDeviceId = " + deviceId+ ";mnPlugInDevID=" + ((Home) context).getPlugInDevId());

				}

        }
        AppLog.logInfo("SetDevReady cp1");
        // The worker pauses 800 ms, builds the parameters and sends them through runJavaCmd4,
        // which must run off the main thread.
        new Thread(new FragmentOhaWebCtrl.ParamTask(isUiThread) {
            @Override
            public void run() {
                AppLog.logInfo("SetDevReady cp4");
                try {
                    Thread.sleep(800);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String[] params = new String[6];
                params[0] = "D" + deviceId;
                params[1] = "S" + ((Home)context).getPlugInSoftUrl();

                // params[2] is filled only in "&" mode; otherwise it stays null.
                if(deviceMode.startsWith("&"))
                {
                    String strUrl=PopupHelper.getUrlFolder("");
                    strUrl = strUrl.replace("\"","\\\"");
                    params[2] = "S"+strUrl;
                }
                String strUUID="";
                String strVersion = "";
                try {
                    strUUID = ((Home) context).getDeviceUuid(deviceId);
                    strVersion = ((Home) context).getFwVersion(deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params[3] = "S"+strUUID;
                params[4] = "S"+strVersion;
                // With useVersion2Tag on, the version is reported as S2.0 whatever the firmware
                // says. The last field is SUSB, or SBT for Bluetooth devices.
                if(AppConfig.useVersion2Tag)
                    params[4]="S2.0";
                params[5]="SUSB";
                if(((Home)context).isBluetooth(deviceId))
                    params[5]="SBT";

                try {
                    runJavaCmd4("OHA_DevReady", params);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // Runs in finally, so a waiter on uiDoneLock wakes even when the send failed.
                    // notify wakes at most one waiting thread.
                    synchronized (uiDoneLock) {
                        AppLog.logInfo("FragmentOhaWebCtrl subUiDoneSync.notify cp0");
                        uiDoneLock.notify();
                    }
                    isSubUiDone=true;
                }

            }
        }).start();
    }

	/**
	 * When ignoreZeroVisibility is on, VISIBLE requests are ignored. On the main thread it
	 * animates and applies only a real change. From other threads the work is posted, and a code
	 * of -1 is skipped there.
	 */
	public void setWebVisibility(final int nVisible){
		if(AppConfig.ignoreZeroVisibility)
        if(nVisible==View.VISIBLE)
		return;
		if (AppConfig.logEnabled)
			Log.i(OhaOptions.logTag,"FragmentOhaWebCtrl.SetApiWebViewVisibility mwebView_ctrl.setVisibility("+nVisible+")");
		if(webView==null)
			return;
		if(Looper.getMainLooper()==Looper.myLooper()){
			if(webView.getVisibility()!=nVisible){
                if(nVisible==View.VISIBLE){
                    PopupHelper.playAnimation(webView, PopupHelper.AnimationType.Alpha);
                    webView.bringToFront();
                }else{
                    PopupHelper.playAnimation(webView, PopupHelper.AnimationType.TranslateBT);
                }
				webView.setVisibility(nVisible);
			}

		}else{
			// The posted version plays the animation even when the view already has the requested
			// visibility, and then only sets the visibility if it differs.
			mainHandler.post(new FragmentOhaWebCtrl.ParamTask(nVisible) {
				@Override
				public void run() {
					WebView view = webView;
					if (view != null) {
						int code = intValue;
						if (code != -1) {
							if (code == View.VISIBLE) {
	                            PopupHelper.playAnimation(view, PopupHelper.AnimationType.Alpha);
	                            webView.bringToFront();
							}
							else {
	                            PopupHelper.playAnimation(view, PopupHelper.AnimationType.TranslateBT);
							}
							if(webView.getVisibility()!=code)
								webView.setVisibility(code);
						}
					}
				}
			});
		}

	}

}
