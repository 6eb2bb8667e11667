/*
 * Builds, fetches and parses the JSON configuration that sits beside a mini app page: Config.html,
 * default.html, config.js or a controller options file. The constructor derives configUrl (and,
 * when AppConfig.useConfigJs is set, urlStr_Config) from a page URL. loadConfig then reads that
 * text from the app assets or downloads it on a worker thread with bounded joins, and parses it
 * into jsonObj and configJsonText. getBoolean, getInt, getString and passJsonToUi read that shared
 * state, so loadConfig or loadConfigString must succeed first. judgeIsMiniApp and loadConfigInfo
 * read config.js and record flags, cache settings and page info through OhaSettings and the Home
 * activity.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import app.util.AppLog;
import app.util.LanguageSwitcher;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OhaConfig {
	/**
	 * Parsed configuration; null until loadConfig or loadConfigString succeeds, and every getter
	 * throws while it is null.
	 */
	private JSONObject jsonObj = null;
	/**
	 * Raw text from the last loadConfig; "" after a download that timed out, hit a 404 or failed
	 * inside ConfigLoadTask.
	 */
	public String configText="";
	public String configJsonText="";
	public String configUrl="";
	/**
	 * URL of config.js in the same folder as the page; set by the constructor only when
	 * AppConfig.useConfigJs is on.
	 */
	public String urlStr_Config="";
	public String jStr_Config="";
	private JSONObject jsonOBJConfig= null;
	/**
	 * Static, so every instance shares it; it is the HTTP connect timeout and also the first join
	 * wait in load and judgeIsMiniApp.
	 */
	public static int timeoutConnection=1000;
	public int m_nSocketTimeOut=1000;
	public int m_nConnManagerTimeout=1000;
	private Context m_context;
	/**
	 * Bound to the main looper so toasts posted from worker code run on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Created by load, which shuts down the previous client's connections first; judgeIsMiniApp
	 * reuses it, so load has to run before it.
	 */
	HttpClient mHttpClient;
	boolean bLoaded=false;
	public String backgroundUrl= "";
	public String dateCode = "";
	public String hideOhaInfo = "";
	public String showBluetoothCtrl="";
	/**
	 * Starts true; it chooses which branch of loadConfigInfo reads the JSON.
	 */
	boolean useHomeReader = true;

	public String miniAppId;
	public String miniAppVersion;
	public String miniAppPath;

	//設定Mini App用CacheSave
	static void saveFile(String strGb,String surl){
		// Stores surl under the strGb key only when it is non-empty; a null argument throws inside
		// the try, and the exception is printed and swallowed.
		try {
			if(surl.length() > 0){
				OhaSettings.setMiniAppGbUrl(strGb, surl);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
//設定Mini App用CacheSave
	static String prepareCacheDir(String url)
	{
		// Marks the URL as a mini app in OhaSettings and hands back the same string, which callers
		// use as the key for per-app settings; an empty or failing URL gives "".
		try {
			if(url.length() > 0){
				OhaSettings.addMiniAppFlag(url);			
				return url;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	 //設定Oha公版用CacheSave
	 static void saveOhaUiUrl(String surl){
		 try {
				if(surl.length() > 0){
					String _strCacheSaveFirstUrl = surl;
					String _newPath;
					
						URL _urlObj;
						try {
							_urlObj = new URL(surl);
							_strCacheSaveFirstUrl= _urlObj.getPath();

							if(_strCacheSaveFirstUrl.contains(".")){
								_newPath=_strCacheSaveFirstUrl.substring(0,_strCacheSaveFirstUrl.lastIndexOf("/")+1);
							}else{
								_newPath = _strCacheSaveFirstUrl;
							}

							 URL newurl=new URL(_urlObj.getProtocol(), _urlObj.getHost(), _urlObj.getPort(), _newPath);
							 _strCacheSaveFirstUrl= newurl.toString();
							AppLog.logInfo("OhaConfig.SaveOhaUiUrl  _newPath="+_strCacheSaveFirstUrl);
						} catch (MalformedURLException e) {
							 e.printStackTrace();
							AppLog.logError("OhaConfig.SaveOhaUiUrl Exception, message="+e.getMessage());
						}
						// On a MalformedURLException the original surl is saved unchanged.
						OhaSettings.setUrlCacheSave(_strCacheSaveFirstUrl);

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		 
	 }

	//取得Config.html網址,url為空時使用伺服器預設位置
	public static String getConfigHtmlUrl(String url, String appName, boolean bUseServerUrl){
		String result;
		if(bUseServerUrl && url.length() == 0){
			String name;
			if(appName.startsWith("&")){
				name = appName.substring(1);
			}else{
				name = appName;
			}
			String baseUrl;
			if(OhaOptions.IsBrataLiaSw && name.contains("brataLia")){
				baseUrl = NetworkManager.getApiUrl() + "/brataLia/";
			}else{
				baseUrl = NetworkManager.getApiUrl() + File.separator + name + File.separator;
			}
			// In multi-model mode only the part before the first ":" names the folder. Example:
			// "&fan:2" gives "fan". The "&" is stripped only when that prefix starts with it.
			if(OhaOptions.multiModel){
				String prefix = appName.split(":")[0];
				if(prefix.startsWith("&")){
					name = prefix.substring(1);
				}
				if(OhaOptions.IsBrataLiaSw && name.contains("brataLia")){
					baseUrl = NetworkManager.getApiUrl() + "/brataLia" + File.separator;
				}else{
					baseUrl = NetworkManager.getApiUrl() + File.separator + name + File.separator;
				}
			}
			AppLog.logInfo("IsUrlTestMode cp6=" + OhaOptions.isUrlTestMode);
			// Test URL mode inserts testUrlPath as an extra folder before the file name.
			result = (OhaSettings.testUrlApp ? baseUrl + OhaOptions.testUrlPath + "/" : baseUrl) + "Config.html";
		}else{
			int lastSlash = url.lastIndexOf("/");
			if(url.endsWith("/")){
				result = url + "Config.html";
			}else if(lastSlash < url.lastIndexOf(".")){
				result = url.substring(0, lastSlash) + "/Config.html";
			}else{
				result = url + "/Config.html";
			}
		}
		return result;
	}

	//取得default.html網址,url為空時使用伺服器預設位置
	public static String getDefaultHtmlUrl(String url, String appName, boolean bUseServerUrl){
		String result;
		// Same derivation as getConfigHtmlUrl, but it targets default.html; loadControllerUrl uses
		// it to build the controller page address.
		if(bUseServerUrl && url.length() == 0){
			String name;
			if(appName.startsWith("&")){
				name = appName.substring(1);
			}else{
				name = appName;
			}
			String baseUrl;
			if(OhaOptions.IsBrataLiaSw && name.contains("brataLia")){
				baseUrl = NetworkManager.getApiUrl() + "/brataLia/";
			}else{
				baseUrl = NetworkManager.getApiUrl() + File.separator + name + File.separator;
			}
			if(OhaOptions.multiModel){
				String prefix = appName.split(":")[0];
				if(prefix.startsWith("&")){
					name = prefix.substring(1);
				}
				if(OhaOptions.IsBrataLiaSw && name.contains("brataLia")){
					baseUrl = NetworkManager.getApiUrl() + "/brataLia/";
				}else{
					baseUrl = NetworkManager.getApiUrl() + File.separator + name + File.separator;
				}
			}
			AppLog.logInfo("IsUrlTestMode cp7=" + OhaOptions.isUrlTestMode);
			result = (OhaSettings.testUrlApp ? baseUrl + OhaOptions.testUrlPath + "/" : baseUrl) + "default.html";
		}else{
			int lastSlash = url.lastIndexOf("/");
			if(url.endsWith("/")){
				result = url + "default.html";
			}else if(lastSlash < url.lastIndexOf(".")){
				result = url.substring(0, lastSlash) + "/default.html";
			}else{
				result = url + "/default.html";
			}
		}
		return result;
	}

	/** oha_controller_options.txt beside a page (its default.html or its folder). */
	public static OhaConfig controllerOptions(Context context, String pageUrl){
		if(pageUrl.contains("default.html")){
			pageUrl = pageUrl.substring(0, pageUrl.lastIndexOf("/"));
		}
		// Drops any text before the first "http", such as a leading "&". When "http" is absent,
		// indexOf gives -1, Math.max turns it into 0, and the whole string is kept.
		return new OhaConfig(context, pageUrl.substring(Math.max(0, pageUrl.indexOf("http"))), "oha_controller_options.txt");
	}

	/**
	 * Loads the controller options: the controller page to show over the page (oha_controller_url,
	 * else the model's default.html for softUrl), or "" when the options are unread (and none was kept
	 * at a plug-in), empty or say oha_controller_on false.
	 */
	public String loadControllerUrl(String softUrl){
		// The "&" prefix is only a guess, used by the fallback in the outer catch when the options
		// cannot be read at all.
		boolean ctrlOn = softUrl.startsWith("&");
		boolean hasCfg = false;
		String controllerUrl = "";
		try {
			try {
				loadConfig();
			} catch (Exception e) {
				// unread (offline): the options text OhaCtrl.loadPageByPlugIn kept under this URL
				String kept = OhaSettings.getOhaCtrlOption(configUrl);
				if (kept.length() == 0)
					throw e;
				loadConfigString(kept);
			}
			// getBoolean throws when oha_controller_on is missing, which leaves hasCfg false, so
			// the method returns "".
			ctrlOn = getBoolean("oha_controller_on");
			hasCfg = true;
			if (AppConfig.controllerUrlEnabled) {
				// A missing oha_controller_url key throws here after hasCfg is already true. The
				// outer catch then builds the model's default.html from softUrl, which can still
				// be returned.
				controllerUrl = getString("oha_controller_url");
				// An empty controllerUrl with ctrlOn true resolves to the server default.html for
				// softUrl; a given URL is normalised to the default.html in its folder.
				String tempUrl = getDefaultHtmlUrl(controllerUrl, softUrl, ctrlOn);
				if (tempUrl.length() > 0) {
					controllerUrl = tempUrl;
				}
			}
			if (AppConfig.logEnabled) {
				Log.i(AppConfig.logTag, "oha_controller_on=" + ctrlOn);
				Log.i(AppConfig.logTag, "oha_controller_URL=" + controllerUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(AppConfig.logTag, "" + e.getMessage());
			if (AppConfig.controllerUrlEnabled && ctrlOn && controllerUrl.length() == 0) {
				controllerUrl = getDefaultHtmlUrl(controllerUrl, softUrl, ctrlOn);
			}
		}
		// Returns a URL only if the options parsed to non-empty JSON, oha_controller_on was read,
		// and that value is true.
		return hasCfg && ctrlOn && configJsonText.length() > 0 ? controllerUrl : "";
	}

	public OhaConfig(Context context){
		m_context = context;
	}
	/**
	 * Derives configUrl as filename in the page's folder and, with useConfigJs, urlStr_Config as
	 * config.js in that same folder.
	 */
	public OhaConfig(Context context,String url,String filename){
		m_context = context;
		    String _path;
		    String _newPath;
		    AppLog.logInfo("OhaConfig conductor, softUrl="+url+", _filename="+filename);

			if(url.indexOf("http") == -1&&url.indexOf("file:///android_asset")==-1&&url.indexOf("app_gen")==-1){
				AppLog.logError("OhaConfig.load, url format fail urlStr="+configUrl);
				return;
			}
			// Only the exact string "app_gen" takes this branch. It gives "app_gen/" plus the file
			// name, which loadConfig reads from assets because it contains no "http".
			if(url.compareTo("app_gen")==0){
				configUrl=url+"/"+filename;
				return;
			}
			try{
					URL _urlObj	=new URL(url);
					_path= _urlObj.getPath();
					AppLog.logInfo("OhaConfig conductor , _path="+_path+";_softUrl="+url);
					String _prefixFile = AppConfig.defaultUrl;
					
					if(_path.contains(".")){
						_newPath=_path.substring(0,_path.lastIndexOf("/")+1);
					}else{
						_newPath = _path+"/";
					}
					
					AppLog.logInfo("OhaConfig conductor start, _newPath="+_newPath);
					AppLog.logInfo("OhaConfig conductor start, _urlObj.getHost()="+_urlObj.getHost());
					String strHost=_urlObj.getHost();
					int nport = _urlObj.getPort();
					AppLog.logInfo("OhaConfig conductor start, strHost="+strHost);
					URL newUrl= null;
					// getPort returns -1 when the URL has no explicit port, so the port-less
					// constructor is used to avoid writing ":-1".
					if(nport==-1){
						newUrl=new URL(_urlObj.getProtocol(),strHost,_newPath+filename);}
					else{
						newUrl=new URL(_urlObj.getProtocol(),strHost,nport,_newPath+filename);}


					configUrl=newUrl.toString();
					AppLog.logInfo("OhaConfig conductor end, urlStr="+configUrl);
					if(AppConfig.useConfigJs){//判斷使用 config.js

						URL newUrl2= null;
						if(nport==-1){
							newUrl2=new URL(_urlObj.getProtocol(),strHost,_newPath+"config.js");}
						else{
							newUrl2=new URL(_urlObj.getProtocol(),strHost,nport,_newPath+"config.js");}

						urlStr_Config=newUrl2.toString();
						AppLog.logInfo("OhaConfig conductor end2, urlStr_Config="+urlStr_Config);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					AppLog.logError("OhaConfig conductor Exception, message="+e.getMessage());
				}


	}
	/**
	 * Runs one HTTP GET on a worker thread and keeps the response body in jStr. Timeouts and
	 * errors are logged and, outside quiet mode, shown as toasts; they are never rethrown, so the
	 * caller sees only an empty jStr.
	 */
	public static class ConfigLoadTask implements Runnable {
		HttpClient client;
		    private Context context;
			boolean showToast=true;
			String jStr="";
			Handler mHandler = new Handler(Looper.getMainLooper());
			private HttpGet getRequest;
		    public ConfigLoadTask(HttpClient httpClient, HttpGet httPGet, Context mContext) {
		        this.client = httpClient;
		        this.context = mContext;
		        this.getRequest = httPGet;
		        if(AppConfig.quietMode) {
					this.showToast = false;
				}
		    }
		 
			/**
			 * Synchronized like the write in run, so the thread that joined reads the body the
			 * worker stored.
			 */
			public synchronized String getJStr(){
			      return jStr;
			}
			        public void run() {

			        	HttpResponse response = null;
						try {
							AppLog.logInfo("OhaConfig.load, sp1= start execute..");

							response = client.execute(getRequest);
							    int statusCode = response.getStatusLine().getStatusCode();
							    // A 404 leaves jStr as "". Consuming the entity releases the
							    // pooled connection. Other non-200 codes still have their body
							    // stored.
							    if(statusCode == 404) {
							    	if(response.getEntity() != null) response.getEntity().consumeContent();
							    	return;
							    }
							   
							    AppLog.logInfo("OhaConfig.load, sp2= end execute..");	
							
								String _jStr = EntityUtils.toString(response.getEntity(), "UTF-8");
								// The body is assigned in one step, so a reader sees either "" or
								// the full text.
								synchronized (this) { jStr = _jStr; }
								AppLog.logInfo("OhaConfig.load, jStr="+jStr);

							} catch (ConnectionPoolTimeoutException e) {
								e.printStackTrace();
								AppLog.logError("OhaConfig.load, ConnectionPoolTimeoutException.." + e.toString());
							if (showToast) {
									mHandler.post(new OhaBaseTask(e.toString()) {
										public void run() {
												Toast.makeText(
														context,
														"ConnectionPoolTimeoutException"+key, Toast.LENGTH_SHORT)
												.show();		
										}         					
									});
							}

							} catch (SocketTimeoutException e) {
								e.printStackTrace();
								AppLog.logError("OhaConfig.load, SocketTimeoutException.." + e.toString());
								if (showToast) {
									mHandler.post(new OhaBaseTask(e.toString()) {
										public void run() {
											Toast.makeText(
													context,
													"SocketTimeoutException:"+key, Toast.LENGTH_SHORT)
											.show();
										}
									});
								}
							} catch (ConnectTimeoutException e) {
								e.printStackTrace();
								AppLog.logError("OhaConfig.load, ConnectTimeoutException.." + e.toString());
								if (showToast) {
									mHandler.post(new OhaBaseTask(e.toString()) {
													  public void run() {
														  Toast.makeText(
																  context,
																  "ConnectTimeoutException:"+key, Toast.LENGTH_SHORT)
																  .show();
													  }
												  }
									);
								}
								} catch (Exception e) {
									e.printStackTrace();
									AppLog.logError("OhaConfig.load, Exception.." + e.toString());
									if (showToast) {
									mHandler.post(
											new OhaBaseTask(e.toString()) {
												public void run() {
													Toast.makeText(
															context,
															"Exception:"+key, Toast.LENGTH_LONG)
													.show();										
												}
											});
									}
								}		        
			        }
			} 
	 //在背景執行緒以DNS解析host位址
	  private static class HostLookupTask implements Runnable {
			/**
			 * Written by the lookup thread and read by the waiting thread, hence the synchronized
			 * accessors.
			 */
			private InetAddress address;
			private String host;

			public HostLookupTask(String host) {
				this.host = host;
			}

			public synchronized InetAddress getAddress() {
				return address;
			}

			public synchronized void setAddress(InetAddress address) {
				this.address = address;
			}

			
			public void run() {
				InetAddress addr = null;
				try {
					// An unknown host leaves address null, which isHostReachable treats as
					// unreachable.
					addr = InetAddress.getByName(host);
					setAddress(addr);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}

			}
		}
	
	  //一秒內能解析host則回傳true
	  public static boolean isHostReachable(String strHost){
		  // The lookup thread is not stopped after the 1000 ms join, and a result arriving later
		  // is ignored. An interrupt while waiting also yields false.
		  InetAddress address = null;
		  try {

			  HostLookupTask hostLookupTask = new HostLookupTask(strHost);
			  Thread thread = new Thread(hostLookupTask);
			  thread.start();
			  thread.join(1000);
			  address = hostLookupTask.getAddress();
			  return (address != null ? true:false);
		  }
		  catch (Exception e) {
		  }
	  	return false;
	  }
	//下載config.js
public String load(String strUrl) throws Exception {

		// Quiet mode only suppresses the toasts here; the DNS check still runs.
		boolean bIsTestMode = AppConfig.quietMode;
		URL _urlObj;

			// strUrl is used only for the host check; the request itself goes to configUrl.
			_urlObj = new URL(strUrl);
			try {
				String strHost = _urlObj.getHost();
				AppLog.logInfo("OhaConfig.load, testDNS start strHost ="+ strHost);

				if (! isHostReachable(strHost)) {
					if (!bIsTestMode) {
						mHandler.post(new OhaBaseTask(strHost) {
							public void run() {
								Toast.makeText(
										m_context, "cannot get dns host" + key,
										Toast.LENGTH_SHORT).show();
							}
						});
					}

					// An unresolved host aborts before any HTTP work, so mHttpClient is left
					// unchanged.
					throw new Exception("get net host fail");
				}
				else {
					AppLog.logInfo("OhaConfig.load, testDNS get dns host ok strHost ="+ strHost);
					if (!bIsTestMode) {
						mHandler.post(new OhaBaseTask(strHost) {
							public void run() {
								Toast.makeText(
										m_context, "get dns host ok" + key,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
			
			HttpGet getRequest = new HttpGet(configUrl);
			BasicHttpParams params = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			HttpConnectionParams.setSoTimeout(params, m_nSocketTimeOut);
			ConnManagerParams.setTimeout(params, m_nConnManagerTimeout);
			// The old client's connections are shut down before the replacement is stored.
			if(mHttpClient != null) mHttpClient.getConnectionManager().shutdown();
			
			HttpClient mHttpClient_tmp = new DefaultHttpClient(params);         
			  mHttpClient = mHttpClient_tmp;
			  try {

				AppLog.logInfo( "OhaConfig.load, jStr start;mtimeoutConnection="+timeoutConnection);		
					
					ConfigLoadTask mConfigLoadTask = new ConfigLoadTask(mHttpClient,getRequest,m_context);
					Thread configJStringThread = new Thread(mConfigLoadTask);
					configJStringThread.start();                    

					//等待執行
					configJStringThread.join((long)timeoutConnection);              
					// The second join adds up to socket plus manager timeout. With the defaults
					// the caller waits at most 1000 + 2000 = 3000 ms. A slower worker keeps
					// running, and its result is lost, because getJStr is read once right after
					// the joins.
					configJStringThread.join((long)m_nSocketTimeOut + m_nConnManagerTimeout);
					//execute之後得結果
					configText =mConfigLoadTask.getJStr();
					  
					AppLog.logInfo( "OhaConfig.load, jStr.."+configText);											
				}
			catch (Exception e) {
					e.printStackTrace();
					AppLog.logError("OhaConfig.load, Exception.." + e.toString());
				// Reached mainly by an interrupted join, since ConfigLoadTask handles its own
				// network errors.
				if (!bIsTestMode) {
					mHandler.post(
							new OhaBaseTask(e.toString()) {
								public void run() {
									Toast.makeText(
											m_context,
											"OhaConfig.load,Exception"+key, Toast.LENGTH_SHORT)
									.show();										
								}
							});
				}
				  throw e;
			  
		 }
			return configText;
    }

	public boolean judgeIsMiniApp(boolean bbIsMiniApp) throws Exception {
		boolean bIsMiniApp = true;
		// Used only when useConfigJs is off. It prefers urlStr_Config and otherwise derives
		// config.js from configUrl; when configUrl is empty, it is urlStr_Config even if that is
		// "".
		String _urlConfig = (urlStr_Config.length() > 0 || configUrl.length() == 0) ? urlStr_Config : getNewConfigUrl(configUrl);
		if(AppConfig.useConfigJs){//判斷使用 config.js

			try {

					AppLog.logInfo( "OhaConfig.JudgeIsMiniApp, jStr start;urlStr_Config="+urlStr_Config);

					HttpGet getRequest = new HttpGet(urlStr_Config);
				
					AppLog.logInfo( "OhaConfig.JudgeIsMiniApp, jStr start;mtimeoutConnection="+timeoutConnection);
					
					ConfigLoadTask mConfigLoadTask = new ConfigLoadTask(mHttpClient, getRequest,m_context);
					Thread configJStringThread = new Thread(mConfigLoadTask);
					configJStringThread.start();                    

					//等待執行
					configJStringThread.join((long)timeoutConnection);              
					configJStringThread.join((long)m_nSocketTimeOut + m_nConnManagerTimeout);
					//execute之後得結果
					jStr_Config =mConfigLoadTask.getJStr();
					AppLog.logInfo( "OhaConfig.JudgeIsMiniApp, jStr_Config.."+jStr_Config);											
				}
			catch (Exception e) {
					e.printStackTrace();
					AppLog.logError("OhaConfig.JudgeIsMiniApp, Exception.." + e.toString());
				if (AppConfig.logEnabled) {
					mHandler.post(
							new OhaBaseTask(e.toString()) {
								public void run() {
									Toast.makeText(
											m_context,
											"OhaConfig.JudegIsMiniApp,Exception"+key, Toast.LENGTH_SHORT)
									.show();																								
								}
							});
				}
				  throw e;
		 }
			boolean _bbIsMiniApp;
			// Whether this config.js URL was already known as cache-saved or as a mini app before
			// this call.
			if (OhaSettings.getUrlCacheSaveFlag(urlStr_Config)) {
				LogInfoCp0();
				_bbIsMiniApp =true;
			}
			else if (OhaSettings.isMiniAppFlag(urlStr_Config)) {
				AppLog.logInfo("OhaConfig.JudgeIsMiniApp mbIsMiniApp =true cp1");
				_bbIsMiniApp =true;
			}
			else {
				_bbIsMiniApp =false;
			}

			//解析config.js失敗時的回傳值
			boolean bIsMiniAppOnError = false;
			 // When the caller passes true, a parse failure below returns false; when it passes
			 // false, the failure returns the previously known flag instead.
			 if(!bbIsMiniApp){
				 AppLog.logInfo("OhaConfig.JudgeIsMiniApp !=null mbIsMiniApp = _bbIsMiniAapp="+ _bbIsMiniApp);
				 bIsMiniAppOnError = _bbIsMiniApp;
			 }

			 String dateCode;
			 String strGb;
			 try{
				 AppLog.logInfo("OhaConfig.JudgeIsMiniApp jStr_Config="+jStr_Config);
					jsonOBJConfig = new JSONObject(jStr_Config);
				 // A config.js without DateCode, or with isOhaUi false, is not treated as a mini
				 // app.
				 if (!jsonOBJConfig.has("DateCode")) {
					  return false;
				 }
					 
				 if(jsonOBJConfig.has("isOhaUi")){
					 if( !jsonOBJConfig.getBoolean("isOhaUi")){//false代表不使用OHA UI
						 AppLog.logInfo("OhaConfig.JudgeIsMiniApp, isOhaUi = false");
						 return false;
					 }
				 }
				 
				 dateCode = "";
				 if (jsonOBJConfig.has("DateCode")) {
					 dateCode = jsonOBJConfig.getString("DateCode");
				 }
				 AppLog.logInfo("OhaConfig.JudgeIsMiniApp, strDateCode="+dateCode);
				 // Marks the URL as a mini app for later calls and returns it as the key strGb for
				 // the per-app settings below.
				 strGb = prepareCacheDir(urlStr_Config);
			 }catch (Exception e) {
				 if( AppConfig.logEnabled) Log.e(AppConfig.logTag, "OhaConfig.JudgeIsMiniApp:Exception="+e.toString());
				 e.printStackTrace();
				 return bIsMiniAppOnError;
			 }

			 try{
				 // For a URL not seen before, the new dateCode is kept and the cached page for
				 // miniAppId, miniAppVersion and miniAppPath is removed. This cast requires
				 // m_context to be the Home activity.
				 if(!_bbIsMiniApp){//發現舊版本變成新版本時
					 this.dateCode = dateCode;
					 AppLog.logInfo("OhaConfig.JudgeIsMiniApp cur and old MiniApp diff delect update db data");
					 if(((Home)m_context).homeManager.removeCachedPage(miniAppId,miniAppVersion, miniAppPath)){
						 AppLog.logInfo("OhaConfig.JudgeIsMiniApp delect update db data ok");

					 }
				 }

   				if (jsonOBJConfig.has("BackGroundWebUrl")) {
   					backgroundUrl = jsonOBJConfig.getString("BackGroundWebUrl");
   					if(backgroundUrl!=null){
   						if(backgroundUrl.length()>0){
   							saveFile(strGb,backgroundUrl);
   							AppLog.logInfo("OhaConfig.JudgeIsMiniApp, BackGroundUrl="+backgroundUrl);
   						}
   					}
   				}
   				
   				if (jsonOBJConfig.has("HideOhaInfo")) {
   					hideOhaInfo = jsonOBJConfig.getString("HideOhaInfo");	   					
   				}
				AppLog.logInfo("OhaConfig.JudgeIsMiniApp, stHideOhaInfo="+hideOhaInfo);
				
				if (jsonOBJConfig.has("ShowBluetoothCtrl")) {
					showBluetoothCtrl = jsonOBJConfig.getString("ShowBluetoothCtrl");	   					
				}
				AppLog.logInfo("OhaConfig.JudgeIsMiniApp, mstrShowBluetoothCtrl="+showBluetoothCtrl);
				 
				// The Cache flag is saved only when the app enables cache saving; otherwise it is
				// ignored.
				if(AppConfig.useCacheSave){
					boolean _bisSave;
					if (jsonOBJConfig.has("Cache")) {
						_bisSave = jsonOBJConfig.getBoolean("Cache");
						OhaSettings.setSaveCache(strGb, _bisSave);
						AppLog.logInfo( "OhaConfig.JudgeIsMiniApp, bIsSaveCache="+_bisSave);
					}
				}
					
				if (jsonOBJConfig.has("LoadUiOnPlug")) {
					boolean _bisLoadUiOnPlug = jsonOBJConfig.getBoolean("LoadUiOnPlug");
					OhaSettings.setIsLoadUiOnPlug(strGb, _bisLoadUiOnPlug);
					AppLog.logInfo( "OhaConfig.JudgeIsMiniApp, LoadUiOnPlug="+_bisLoadUiOnPlug);
				}
				return bIsMiniApp;
			 }catch (Exception e) {
				 if( AppConfig.logEnabled) Log.e(AppConfig.logTag, "OhaConfig.JudgeIsMiniApp:Exception="+e.toString());
				 e.printStackTrace();
			 }
		}
		else if (OhaSettings.getUrlCacheSaveFlag(_urlConfig)) {
			AppLog.logInfo("OhaConfig.JudgeIsMiniApp mbIsMiniApp =true");
		}
		else if (OhaSettings.isMiniAppFlag(_urlConfig)) {
			AppLog.logInfo("OhaConfig.JudgeIsMiniApp mbIsMiniApp =true");
		}
		else {
			bIsMiniApp = false;
		}
		 return bIsMiniApp;
	 }

	 private static void LogInfoCp0(){
		 AppLog.logInfo("OhaConfig.JudgeIsMiniApp mbIsMiniApp  =true cp0");
	 }

	//讀取Assets的Config.js
	 public String readAssetConfigText(){
		 InputStream instr;
		 String line;
		 StringBuilder sb;
		 BufferedReader reader;

		 String  str2 = "";
		 try {
			 instr =  m_context.getAssets().open(configUrl.startsWith("file:///android_asset/") ? configUrl.substring("file:///android_asset/".length()) : configUrl);
			 sb = new StringBuilder();
			 reader = new BufferedReader(new InputStreamReader(instr,"UTF-8"));
			 // Lines are joined without separators, so line breaks in the file are lost.
			 while((line = reader.readLine()) != null) {
				 sb.append(line);
			 }
			 // Html.fromHtml converts HTML entities and strips tags, so a config wrapped in HTML
			 // still yields plain JSON text. Returns null on any IOException.
			 str2 =   android.text.Html.fromHtml(sb.toString()).toString();
			 reader.close();
		 }catch(IOException e)
		 {
			 e.printStackTrace();
			 return null;
		 }
		 return  str2;
	 }


	/**
	 * Holds the fields parsed from config.js; these defaults stay in place for keys the file
	 * lacks.
	 */
	public static class ConfigInfo {
		 public String[] pageInfo = null;
		 public String version = "0.0";
		 public String[] modelInfo = null;
		 public String  uiUpdateMode = "background";
		 public boolean  webViewZoom = false;
		 public boolean loadOnPlug = false;
		 public boolean cache = false;
	}

		 /**
		  * modelInfo holds [Model, PageName] and pageInfo holds the localized [Title, Subtitle];
		  * entries whose key is absent stay null.
		  */
		 ConfigInfo parseConfigInfo(JSONObject jsonObj){
				ConfigInfo cfinfo = new ConfigInfo();
				cfinfo.modelInfo = new String[2];
				try{
					if (jsonObj.has("Model")) {//name
						cfinfo.modelInfo[0] = jsonObj.getString("Model");
						AppLog.logInfo( "OhaCtrl.loadConfigNew read Model="+cfinfo.modelInfo[0]);
					}
					if (jsonObj.has("PageName")) {//name
						cfinfo.modelInfo[1] = jsonObj.getString("PageName");                			
						AppLog.logInfo( "OhaCtrl.loadConfigNew read PageName="+cfinfo.modelInfo[1]);
					}					
					cfinfo.pageInfo = new String[2];
					String localeTag = LanguageSwitcher.getLocaleTag(m_context);
					AppLog.logInfo( "OhaCtrl.loadConfigNew _langStr="+localeTag);

					if (jsonObj.has("Title")) {
						JSONObject jsonTitle = jsonObj.getJSONObject("Title");
						cfinfo.pageInfo[0] = 	getStringByLang(jsonTitle, localeTag);
						AppLog.logInfo( "OhaCtrl.loadConfigNew read title="+cfinfo.pageInfo[0]);
					}
					if (jsonObj.has("Subtitle")) {
						JSONObject jsonTitle = jsonObj.getJSONObject("Subtitle");
						cfinfo.pageInfo[1] =getStringByLang(jsonTitle, localeTag);
						AppLog.logInfo( "OhaCtrl.loadConfigNew read subtitle="+cfinfo.pageInfo[1]);
					}
					if (jsonObj.has("Version")) {
						cfinfo.version = jsonObj.getString("Version");
						AppLog.logInfo( "OhaCtrl.loadConfigNew read Version="+cfinfo.version);
					}
					
					// DateCode overwrites Version when both exist, so version ends up carrying the
					// date code.
					if (jsonObj.has("DateCode")) {
						cfinfo.version = jsonObj.getString("DateCode");
						AppLog.logInfo("OhaCtrl.loadConfigNew: Update version code:" + cfinfo.version);
					}

					if (jsonObj.has("UiUpdateMode")){
						cfinfo.uiUpdateMode = jsonObj.getString("UiUpdateMode");
						AppLog.logInfo("OhaCtrl.loadConfigNew: UiUpdateMode:" + cfinfo.uiUpdateMode);

					}

					if (jsonObj.has("UiWebViewZoom")){
						cfinfo.webViewZoom= jsonObj.getBoolean("UiWebViewZoom");
						AppLog.logInfo("OhaCtrl.loadConfigNew: bUiWebViewZoom:" + cfinfo.webViewZoom);

					}

					if (jsonObj.has("LoadUiOnPlug")){
						cfinfo.loadOnPlug= jsonObj.getBoolean("LoadUiOnPlug");
						AppLog.logInfo("OhaCtrl.loadConfigNew: LoadUiOnPlug:" + cfinfo.loadOnPlug);

					}

					if (jsonObj.has("Cache")){
						cfinfo.cache= jsonObj.getBoolean("Cache");
						AppLog.logInfo("OhaCtrl.loadConfigNew: Cache:" + cfinfo.cache);

					}

				} catch (JSONException e) {
					e.printStackTrace();
					AppLog.logError("loadConfigNew: DateCode updateTime dose not exist");
				}

				 return cfinfo;

		 }

		 private String getStringByLang(JSONObject objTitle, String Lang)
		{
			
			//檢查lang格式是否正確(加減大小寫無法確認)
			Pattern p = Pattern.compile("^([a-zA-Z]{2})(?:-([a-zA-Z]{2}))?$");
			Matcher m = p.matcher(Lang);				
			
			try {
				if (!m.matches()) {
					throw new Exception("Language code(" + Lang + ") is illegal format");
				}
				
				String isoLang = m.group(1);
				String Country = m.group(2);
				
				// Keys are compared exactly, so the case in the JSON must match the locale tag.
				if (objTitle.has(Lang) ) {//如果有這種語系的配置
					AppLog.logInfo( "OhaCtrl.getStringByLang JSON has updateTime="+Lang);
					return objTitle.getString(Lang);			
				} else if (objTitle.has(isoLang)) {//如果有其他語系的配置
					AppLog.logInfo( "OhaCtrl.getStringByLang JSON has updateTime="+isoLang);
					return objTitle.getString(isoLang);
	               
				} else if (Country != null && objTitle.has(Country)) {//如果有其他Country的配置
					AppLog.logInfo( "OhaCtrl.getStringByLang JSON has updateTime="+Country);
					return objTitle.getString(Country);
	               
				} else if (objTitle.has("default")) {//如果有default的配置
					AppLog.logInfo( "OhaCtrl.getStringByLang JSON has default updateTime");
					return objTitle.getString("default");
	               
				} else {//反正就空白吧
					AppLog.logInfo( "OhaCtrl.getStringByLang JSON don't find any updateTime");
					return "";
				}					
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		//由頁面網址取得config.js網址
		public static String getNewConfigUrl(String _url)
		{
			// The last segment, including its slash. _url must contain a "/", since lastIndexOf
			// would give -1 and the substring would throw.
			String _strJudege = _url.substring(_url.lastIndexOf("/"), _url.length());
			//有http://包含進去避免把http:兩個//當成斜線
			if(_url.lastIndexOf("/")-2 == _url.lastIndexOf("://"))
				_strJudege = "";
			AppLog.logInfo("OhaCtrl.getNewConfigUrl: Input="+_url+", output="+_url+";strJudge="+_strJudege );
			String _urlStr;
			if (AppConfig.configInFolderUrl && _strJudege.indexOf(".") == -1)
			{	
				if(_url.lastIndexOf("/")+1 == _url.length())
					_urlStr = _url + "config.js";
				else
					_urlStr = _url+"/"+"config.js";
			}
			else 
				_urlStr = _url.substring(0,_url.lastIndexOf("/")+1)+"config.js";


			AppLog.logInfo("OhaCtrl.getNewConfigUrl: Input="+_url+", output="+_urlStr );
			return _urlStr;

		}
		 public ConfigInfo loadConfigInfo(String pageUrl, boolean _readJsonByCache)
		 {
				 // Returns null when the JSON cannot be read or comes back null, and a ConfigInfo
				 // otherwise.
				 ConfigInfo cfinfo = null;
				AppLog.logInfo( "OhaConfig.loadConfigNew("+pageUrl+")");
			 try {
				 String _urlStr = getNewConfigUrl(pageUrl);
				 AppLog.logInfo("OhaConfig.loadConfigNew(" + _urlStr + ")");

				 JSONObject jsonObj = null;

				 try{
					 if(_urlStr.startsWith("file:///android_asset/")){
						 String jsonObjStr = readAssetText(_urlStr.substring("file:///android_asset/".length()));
						 AppLog.logInfo( "OhaConfig.loadConfigNew, read Asset json="+jsonObjStr);
						 jsonObj = new JSONObject(jsonObjStr);
					 }else{
						 // A timestamp query makes each network read distinct, so HTTP caches
						 // cannot serve stale config; asset URLs are left alone.
						 if(AppConfig.useCacheBuster  && !_urlStr.contains("android_asset") &&  !_urlStr.contains(AppConfig.assetMarker) && !_urlStr.contains(AppConfig.assetMarker2) ){
							 _urlStr = _urlStr +AppConfig.urlQuerySuffix+ System.currentTimeMillis();
							 AppLog.logInfo( "OhaConfig.loadConfigNew cp2("+_urlStr+")");  		        				
						 }
						 AppLog.logInfo( "OhaConfig.loadConfigNew, _readJsonByCache="+_readJsonByCache);
						 if(useHomeReader) {
							 // A cached read is served from the file store through the Home
							 // activity's web controller, so m_context must be Home.
							 if(_readJsonByCache)
								 jsonObj = ((Home)m_context).getOhaWebCtrl().readJsonFromFile(_urlStr);
							 else if(pageUrl.indexOf("OHA_API/Background")>=0){
								 AppLog.logInfo("OhaConfig.loadConfigNew cp2.1("+_urlStr+")");
								 loadConfig();
								 jsonObj = this.jsonObj;
							 }else
								 jsonObj = ((Home)m_context).getOhaWebCtrl().readJson(_urlStr);
						 }
						 else{
						    // In test URL mode both arms read from the network, whatever
						    // _readJsonByCache says.
						    if(!OhaSettings.testUrlApp){
								 jsonObj = _readJsonByCache ?((Home)m_context).getOhaWebCtrl().readJsonFromFile(_urlStr):((Home)m_context).getOhaWebCtrl().readJson(_urlStr);
							 }else //測試URL
								 jsonObj = _readJsonByCache ?((Home)m_context).getOhaWebCtrl().readJson(_urlStr):((Home)m_context).getOhaWebCtrl().readJson(_urlStr);
						 }

					 }

				 }catch (Exception e) {
					 e.printStackTrace();
					 AppLog.logError("OhaConfig.loadConfigNew getJsonObj error, Message:" + e.getMessage());
				 	 return null;
				 }
				 AppLog.logInfo( "OhaConfig.loadConfigNew cp1");
				 if(jsonObj == null) return cfinfo;

				 cfinfo = new ConfigInfo();
				 cfinfo = 	parseConfigInfo(jsonObj);
				 AppLog.logInfo( "OhaConfig.loadConfigNew UiUpdateMode:"+cfinfo.uiUpdateMode);

			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			
			return cfinfo;

		 }

		 /**
		  * Same reading as readAssetConfigText, but it takes an asset-relative name and rethrows
		  * the IOException instead of returning null.
		  */
		 private String readAssetText(String filename) throws IOException {
				String val = "";

				try {
					InputStream instr = m_context.getAssets().open(filename);
					StringBuilder sb = new StringBuilder();
					String line;
					BufferedReader reader = new BufferedReader(new InputStreamReader(instr,"UTF-8"));
					while((line = reader.readLine()) != null){
						sb.append(line);
					}
					val = sb.toString();
					val = android.text.Html.fromHtml(val).toString();
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}

				return val;
		 }

		 public void loadConfig() throws Exception{
	
			 AppLog.logInfo("OhaConfig.load, urlStr="+configUrl);
			 String _prefixFile = AppConfig.defaultUrl;
			// Uses the same URL acceptance rule as the constructor, so an instance whose
			// constructor rejected its URL fails here with an exception.
			if(configUrl.indexOf("http") == -1&&configUrl.indexOf("file:///android_asset")==-1&&configUrl.indexOf("app_gen")==-1){
				AppLog.logError("OhaConfig.load, url format fail urlStr="+configUrl);
				throw new Exception("OhaConfig.load, url format fail urlStr="+configUrl);
			}
			// URLs without "http" (asset or app_gen) are read from assets; everything else is
			// downloaded.
			if(configUrl.indexOf("http") == -1){
				configText = readAssetConfigText();
			} else {
				configText = load(configUrl);
			}
			AppLog.logInfo( "OhaConfig.load, jStr="+configText);
			try {
					// Empty text from a failed download throws a JSONException. jsonObj and
					// configJsonText keep the values from any earlier successful load.
					jsonObj = new JSONObject(configText);
					configJsonText = jsonObj.toString();
					if(AppConfig.logEnabled) {
						Log.i(AppConfig.logTag, "OHACTRL:"+"jStrResult="+configJsonText);
					}
			} catch (Exception e) {
					AppLog.logError("OHACTRL:"+"Exception="+e.toString());
					e.printStackTrace();
					throw e;
			}
			AppLog.logInfo("OHACTRL:"+configJsonText);
			
		}

		/**
		 * Sets the same state as loadConfig from text the caller supplies, such as options kept
		 * for offline use.
		 */
		public void loadConfigString(String configStr) throws JSONException {
			jsonObj = new JSONObject(configStr);
			configJsonText = jsonObj.toString();
			if(AppConfig.logEnabled) {
				Log.i(AppConfig.logTag, "load String : "+"OHACTRL : "+configJsonText);
			}
		}
		 

		/**
		 * Throws while nothing is loaded or when the key is missing. org.json also accepts the
		 * strings "true" and "false" and throws for other types.
		 */
		public boolean getBoolean(String key) throws Exception{
			if(jsonObj == null){
				throw new Exception("Error!!Config file is not loaded yet, run load first");
			} else {
				if (jsonObj.has(key)){
					return jsonObj.getBoolean(key);
				}else{
					throw new Exception("Error!!Config file is not have key:"+key);
				}
			}
		}
		
		public int getInt(String key) throws Exception{
			if(jsonObj == null){
				throw new Exception("Error!!Config file is not loaded yet, run load first");
			} else {
				if (jsonObj.has(key)){
					return jsonObj.getInt(key);
				}else{
					throw new Exception("Error!!Config file is not have key:"+key);
				}
			}
		}
		
		public String getString(String key) throws Exception{
			if(jsonObj == null){
				throw new Exception("Error!!Config file is not loaded yet, run load first");
			} else {
				if (jsonObj.has(key)){
					return jsonObj.getString(key);
				}else{
					throw new Exception("Error!!Config file is not have key:"+key);
				}
			}
		}
		@JavascriptInterface
		public void passJsonToUi(WebView mWebView) throws Exception
		{
			// Calls the page's OHA_CONFIG function, passing the configuration JSON as an object
			// literal argument.
			if(jsonObj == null){
				throw new Exception("Error!!Config file is not loaded yet, run load first");
			} else {
				mWebView.loadUrl("javascript: OHA_CONFIG("+configJsonText+");");
			}
		}


}
