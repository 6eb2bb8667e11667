/*
 * Loads pages one at a time in an offscreen WebView on a background thread. addPage drops
 * duplicates, looks for a UI.zip next to the page's config URL, queues a PendingPage and starts
 * LoadLoop if no loader thread is running. LoadLoop takes the newest queued page and fetches its
 * config.js. It then posts the WebView load to the main thread and blocks on syncLock until the
 * listener set in initWebView reports success or failure. Afterwards it unpacks the downloaded zip
 * or asks for an icon, and reports through pageCallback. waitQueue's monitor guards the queue and
 * loaderThread, while syncLock and pageDone carry completion from the main thread to the loader.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.bratalia.core.ConnectionConfig;
import app.util.AppLog;
import app.util.LanguageSwitcher;
import app.util.WebLoader;
import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BackgroundPageLoader {
	/**
	 * Chunk size in bytes for reading and writing zip entries in unzip, so each read copies at
	 * most 128 bytes.
	 */
	private static int bufferSize = 128;
	
	Context context = null;
	/**
	 * Raw list of PendingPage shared by addPage and LoadLoop; each access to it, and each write of
	 * loaderThread, happens while holding this list's monitor.
	 */
	private ArrayList waitQueue = new ArrayList();	
	OhaWebViewClient pageClient = null;

	private WebView webView = null;
	
	/**
	 * Zero-length array used only as a monitor: LoadLoop waits on it, the download listener
	 * notifies it, and pageDone is the wait condition.
	 */
	private byte[] syncLock = new byte[0];

	private android.webkit.WebSettings webSettings = null;
	
	private Timer timer = null; 
	private Long startTime = 0L;
	private Long lastProgressTime = startTime;	
	
	private Thread loaderThread = null;
	/**
	 * Set true only by onDownloadFinished, and cleared on page start, stop, cancel and failure;
	 * LoadLoop reads it after waking to choose success or failure handling. It is package-visible
	 * so WebPageClient can clear it.
	 */
	boolean pageFinished = false;
	/**
	 * Wake-up condition for the wait in LoadLoop; it is reset before each page's load is posted
	 * and set under syncLock by both download outcomes.
	 */
	private boolean pageDone = false;
	/**
	 * Set by onDownloadFailed and cleared before each WebView load; LoadLoop only logs it.
	 */
	private boolean pageError = false;
	
	protected int loadCount = 0;

	/**
	 * Queue entry pairing the caller's page id with its config. addPage compares these configs to
	 * drop duplicates, and LoadLoop removes the entry by identity once its wait ends.
	 */
	private class PendingPage
	{
		public boolean loaded = false;
		public String pageId;
		public ConnectionConfig config;
		
		public PendingPage(String albumId, ConnectionConfig config){
			this.pageId = albumId;
			this.config = config;
		}
	}
	
	// WebView Chrome Client
	// Records the time of the latest loading progress
	private WebChromeClient chromeClient = new WebChromeClient()
	{
		@Override
    	public void onProgressChanged(WebView view, int progress) 
    	{
    		super.onProgressChanged(view, progress);
    		lastProgressTime = System.currentTimeMillis();
    	}
	};
	
	/**
	 * Runnable base that carries a config, and an optional version label that defaults to "NA",
	 * into tasks posted to mainHandler, whose anonymous subclasses read these fields when they
	 * run.
	 */
	private abstract class ConfigTask implements Runnable
	{
		protected String version = "NA";
		protected ConnectionConfig config;
		
		ConfigTask(ConnectionConfig config)
		{
			this.config = config;
		}
		
		ConfigTask(String ver, ConnectionConfig config)
		{
			this.version = ver;
			this.config = config;
		}
		
	}
	
	/**
	 * Non-static inner class, so each subclass instance needs an enclosing BackgroundPageLoader;
	 * BgPageFinishedTask supplies it through a qualified super call.
	 */
	public abstract class PageTask implements Runnable
	{
		String pageId;
		WebView webView;
		
		public PageTask(String albumId, WebView view)
		{
			pageId = albumId;
			webView = view;			
		}
		
	}
	
	/**
	 * Body of the single loader thread: it loops until waitQueue is empty, handles one page per
	 * pass and blocks on syncLock between pages, so loads never overlap.
	 */
	private class LoadLoop implements Runnable
	{
		@Override
		public void run() {
			while( true )
			{
				PendingPage pending;
				synchronized (waitQueue)
				{
					// Clearing loaderThread under the same lock that addPage uses means a page
					// added after this check starts a new thread instead of being left in the
					// queue.
					if( waitQueue.isEmpty() )
					{
						loaderThread = null;
						break;
					}
					// Takes the last entry, so the most recently added page is served first. The
					// entry stays queued until its wait ends, which lets addPage still treat it as
					// a duplicate.
					pending = (PendingPage)waitQueue.get(waitQueue.size() - 1);
				}
				final ConnectionConfig config = pending.config;
				pageClient.setPageId(config.status);					
				timer = new Timer();
				// Load the URL
				String configUrl;
				configUrl = config.imagePath;
				AppLog.logInfo("OhaLoadPageBg.loadRunnable, _configUrl =" + configUrl);
				
				String jsonConfigUrl;
				// config.js is looked for in imagePath's directory, taking the text up to and
				// including the last slash, so .../a/b/index.html gives .../a/b/config.js. With no
				// slash, lastIndexOf returns -1 and the result is just config.js.
				jsonConfigUrl = configUrl.substring(0,configUrl.lastIndexOf("/")+1) + "config.js";
				AppLog.logInfo("OhaLoadPageBg.loadRunnable, Json config URL=" + jsonConfigUrl);
				
				try {				

					// checkFileExist throws on the main thread, so this probe runs here on the
					// loader thread; any failure is logged and the load goes on.
					if ( checkFileExist(jsonConfigUrl) ) {
						AppLog.logInfo("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork start("+ jsonConfigUrl + ")");
						// Global pages, whose groupName starts with & and whose config is enabled,
						// pass true to loadByNetwork; all others pass false.
						if(			(config.groupName.startsWith("&"))
									&& (config.enabled)) {
							pageClient.cache.loadByNetwork(jsonConfigUrl, true);
						}else{								
							pageClient.cache.loadByNetwork(jsonConfigUrl, false);
						}
						AppLog.logInfo("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork end("+ jsonConfigUrl +")");
					}
				} catch (Exception e) {
					AppLog.logError("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork exception(" + e.getMessage() + ")");
					e.printStackTrace();
				}					
				// Reset before the load is posted, so a completion left over from the previous
				// page does not count as this page's.
				pageDone = false;
				// Load the page on the main thread
				mainHandler.post(
						new ConfigTask(config)
						{
							@Override
							public void run() {
								webView.clearCache(false);
								
								pageClient.setGlobal(false);
								
								// Global page: use the zip URL that addPage stored in iconPath;
								// without one, fall back to default.html in imagePath's directory
								// unless skipDefaultPage is set, in which case loadUrl stays
								// empty.
								if(			(config.groupName.startsWith("&"))
												&& (config.enabled)
												){
									String loadUrl = "";
									String ZipUrl;
			
									String _urlStr;
									
									_urlStr = config.imagePath;
			
									ZipUrl = config.iconPath;
									if(ZipUrl != null)
									{
										AppLog.logInfo("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file exists, loadUrl=" + ZipUrl);							
										loadUrl = ZipUrl;
									}
									else
									{
										AppLog.logInfo("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file does not exist");
										if(AppConfig.skipDefaultPage==false)
										{											
											loadUrl=_urlStr.substring(0,_urlStr.lastIndexOf("/")+1)+"default.html";
											AppLog.logInfo("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file does not exist, loadUrl=" + loadUrl);							
										}	
			
									}
			
									pageClient.setGlobal(true);
									
									// Download the zip file in the background
									if(			(AppConfig.backgroundZipDownload == true)
												&& (loadUrl.indexOf(".zip")!= -1) ) {
										AppLog.logInfo("OhaLoadPageBg.BackGroundDownload start:" + loadUrl);
										
										pageClient.addPendingUrl(loadUrl);
										pageClient.startBackgroundDownload(loadUrl);
										
										AppLog.logInfo("OhaLoadPageBg.BackGroundDownload end:" + loadUrl);
									}
									else if(loadUrl.length() > 0) {
										AppLog.logInfo("OhaLoadPageBg.webView.loadUrl start:" + loadUrl);
										pageClient.downloadError = false;
										pageError = false;
										webView.loadUrl(loadUrl);
										AppLog.logInfo("OhaLoadPageBg.webView.loadUrl end:" + loadUrl);											
									}				
			
									if(AppConfig.logEnabled) {
										mainHandler.post(
												new OhaBaseTask(loadUrl)						
												{
													@Override
													public void run()
													{
														Toast.makeText(context, "OhaLoadPageBg(" + key + ")", Toast.LENGTH_SHORT).show();									
													}
												}
										);	
									}
									// Returns before the non-global path below, which loads
									// config.audioFile instead.
									return;
								}
								
								pageFinished = false;
								
								AppLog.logInfo("OhaLoadPageBg.loadRunnable, cp loadUrl(" + config.audioFile + ")");
								// The slash-terminated URL is written back into the shared config,
								// so later reads of audioFile, such as the log after the wait, see
								// the adjusted value.
								if(true==AppConfig.adjustPageUrl)
								{
									try
									{	
										String _urlStr = config.audioFile;												
										_urlStr = WebLoader.addTrailingSlash(_urlStr);				
										config.audioFile = _urlStr;
										AppLog.logInfo("OhaLoadPageBg.loadRunnable, cp 2 _urlStr=" + _urlStr );									
									}
									catch(Exception ex)
									{
										ex.printStackTrace();									
									}
								}				
								pageClient.downloadError = false;
								pageError = false;
								webView.loadUrl(config.audioFile);

								if(AppConfig.logEnabled)
								{
									mainHandler.post(
											new OhaBaseTask(config.audioFile)
											{
												@Override
												public void run()
												{
													Toast.makeText(context, "OhaLoadPageBg(" + key + ")", Toast.LENGTH_SHORT).show();									
												}
											}
									);	
								}		
							}
						}
				);
				
				// A global page with no zip while skipDefaultPage is set loads nothing, so no
				// callback will notify.
				final boolean nothingToLoad = config.groupName.startsWith("&") && config.enabled
						&& (config.iconPath == null) && AppConfig.skipDefaultPage;
				if(nothingToLoad)
					pageFinished = false;
				AppLog.logInfo("OhaLoadPageBg synchronized(_syncObj)start isPageFinished" + pageFinished);

				synchronized (syncLock) 
				{
					try 
					{
						AppLog.logInfo("OhaLoadPageBg._syncObj.wait() start");
						
						// Waits with no timeout, unless nothing is loaded for this page. The thread
						// stays here until onDownloadFinished or onDownloadFailed calls notify.
						while(!nothingToLoad && !pageDone)
							syncLock.wait();
						
						//Remove it after wait returned
						synchronized (waitQueue)
						{
							waitQueue.remove(pending);
						}
						
						if(AppConfig.logEnabled)
							Log.i("TENS","OhaLoadPageBg.loadRunnable after _syncObj.wait(0), URL=(" + config.audioFile + ")");
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
						AppLog.logError("OhaLoadPageBg Exception:" + e.toString());
					}
				}		
				
				timer.cancel();
				AppLog.logInfo("OhaLoadPageBg.isPageFinished =" + pageFinished + ";_holder.bIsoha_controller_on=" + config.enabled);
				if(pageFinished == true)				
				{
					try
					{					
						// A zip page is unpacked where the download was stored. The path is the
						// files dir plus OhaOptions.cacheDir for a global page, or plus
						// OhaPage_<status> otherwise, followed by newCacheDir, the URL host and
						// the URL path.
						if( (config.iconPath != null) && (config.enabled == true)) {
							AppLog.logInfo("OhaLoadPageBg._holder.ZipUrl!=null ");

							String filePath;
							if(pageClient.isGlobal()){
								filePath = context.getFilesDir().getPath() + OhaOptions.cacheDir;
							}else{
								String fileName = "OhaPage_" + config.status;
								filePath = context.getFilesDir().getPath() + File.separator + fileName;
							}
							String fileName = OhaOptions.newCacheDir;
							URL url = new URL(config.iconPath);	
							String path = url.getFile();
							// With testUrlApp on, global pages drop the Test segment from the path
							// so the file is looked up under OHA/OHA_API.
							if( (true == OhaSettings.testUrlApp) && (true == pageClient.isGlobal())){
									path = path.replace("OHA/OHA_API/Test", "OHA/OHA_API");
							} 
							String host = url.getHost();
							File file = new File(filePath + fileName + "/" + host + path);					
							try{
								
								unzip(file);
													
							}finally{
								// The zip is deleted even when unzip throws; that exception then
								// reaches the outer catch, which calls onLoadFailed.
								file.delete();
							}										
							
						}
						else 
						{
							AppLog.logError("OhaLoadPageBg._holder.ZipUrl=null" + " _holder.ConfigUrl=" + config.imagePath + ";Ver=" + config.title);
							try{
								// Without a zip, the caller is asked to fetch the icon; a failure
								// here is logged and does not stop onPageLoaded.
								pageCallback.downloadIcon(config.status, config.imagePath);
							}
							catch(Exception ex){
								ex.printStackTrace();
								AppLog.logError("OhaLoadPageBg._intf.downLoadIcon: " + ex.toString());
							}
						}

						AppLog.logInfo("OhaLoadPageBg.intf.downLoadOK _bIsLoadOk=true;isPageError=" + pageError);
						AppLog.logInfo("OhaLoadPageBg.intf.downLoadOK start" + " ConfigUrl=" + config.imagePath + ";Ver=" + config.title + ";PageId=" + config.status );

						// Any exception in this block skips this call and is printed.
						// onLoadFailed is called in that case instead.
						pageCallback.onPageLoaded(pending.pageId, config);
						if(AppConfig.logEnabled) {
							mainHandler.post(
									new ConfigTask(pending.pageId, config)
									{
										@Override
										public void run()
										{
											Toast.makeText(context, "Page DownLoad OK(V" + version + "," + config.groupName + ", " + config.imagePath + ")", Toast.LENGTH_SHORT).show();
										}
									}
							);	
						}
					}catch(Exception e){
						e.printStackTrace();
						pageCallback.onLoadFailed();
					}
				}
				else
				{
					AppLog.logInfo("OhaLoadPageBg.intf.downLoadFail cp2 start");
					
					pageCallback.onLoadFailed();
				}
			}
			
		}
		
	}

	/**
	 * No-op default so LoadLoop can report results before setPageCallback has been called.
	 */
	private LoadCallback2 pageCallback = new LoadCallback2()
	{

		@Override
		public void downloadIcon(int pageId, String configUrl) {
			// Do nothing			
		}

		@Override
		public void onPageLoaded(String albumId, ConnectionConfig config) {
			// Do nothing			
		}

		@Override
		public void onLoadFailed() {
			// Do nothing
			
		}
	};	
	
	private Handler mainHandler; 
	/**
	 * initWebView builds a WebView here, so construction must happen where one may be created.
	 * mainHandler targets the main looper so that WebView calls made from the loader thread are
	 * posted there.
	 */
	public BackgroundPageLoader(Context context){
		this.context = context;		
		mainHandler = new Handler(Looper.getMainLooper());			
		initWebView();
	}
	
	/**
	 * Creates the offscreen WebView with JavaScript on and the HTTP cache bypassed, and wires it
	 * to a WebPageClient whose listener drives pageFinished, pageError and the syncLock wake-up.
	 */
	private void initWebView(){
		
		webView = new WebView( context );
		webSettings = webView.getSettings();		
		webSettings.setJavaScriptEnabled(true);			
		webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        String lang = LanguageSwitcher.getCountryCode(context);
        String lang_ext1 = LanguageSwitcher.getLocaleTag(context);
        
        // OhaApiVersion 0 replaces the user agent with the country code. Version 1 appends locale,
        // country and version, where %2d pads to width two, so 1 becomes " 1". Other values keep
        // the default agent.
        switch(OhaCtrl.OhaApiVersion)
        {
        case 0:
        	webSettings.setUserAgentString(lang);
        	break;
        case 1:
        	webSettings.setUserAgentString(webSettings.getUserAgentString() + ";" + "oLangN:" + lang_ext1+";" + "oLang:" + lang+";"+"oVer:"+ String.format("%2d", OhaCtrl.OhaApiVersion));
        	break;
        default:
        	break;
        
        }

        pageClient = new WebPageClient( this, context, webView, webSettings );
        pageClient.setPageCallback( new PageLoadListener()
		{
			// Stop and cancel only clear pageFinished and do not notify syncLock, so a waiting
			// LoadLoop keeps waiting until a download callback arrives.
			@Override
			public void onLoadStopped()
			{
				pageFinished = false;
			}
			
			@Override
			public void onCancelRequested(boolean abort)
			{
				pageFinished = false;
			}
			
			@Override
			public void onDownloadFinished()
			{
				pageFinished = true;				
				AppLog.logInfo("webViewClient.DownloadOK:isPageFinished=true _syncObj.notify");						
				// pageDone is set inside the lock before notify, so the waiting loop's condition
				// check cannot miss the wake-up.
				synchronized(syncLock)
				{
					pageDone = true;
					syncLock.notify();									
				}
			}
			
			@Override
			public void onDownloadFailed()
			{
				pageFinished = false;
				pageError = true;
				
				AppLog.logInfo("webViewClient.DownloadOK:isPageFinished=false  _syncObj.notify ;isPageError=" + pageError);										
				synchronized(syncLock)
				{
					pageDone = true;
					syncLock.notify();									
				}				
			}
		});
        
        pageClient.setLoadingMode(OhaWebViewClient.MODE_BACKGROUND);
		
		this.webView.setWebViewClient(pageClient);
		this.webView.setWebChromeClient(chromeClient);	
		
		CookieManager.getInstance();		
		
		AppLog.logInfo("OhaLoadPageBg.initWebView end");
	}

	/**
	 * Extracts every entry except one named exactly config.js into the zip's own directory,
	 * creating folders as needed and overwriting existing files.
	 */
	public void unzip(File file)throws IOException{		
		byte[] buffer = new byte[bufferSize];
		AppLog.logInfo("OhaLoadPageBg.Unzip(" + file.getAbsolutePath() + ") start");
		{
			ZipInputStream in = null;
			try {
				in = new ZipInputStream(new BufferedInputStream(new FileInputStream(file), 128));
			} catch (Exception e2) {
				e2.printStackTrace();
				throw e2;
			}
			try
			{
				String basePath = new File(file.getParent()).getCanonicalPath();
				ZipEntry entry;
				while((entry = in.getNextEntry()) != null) 
				{
					if(entry.getName().compareTo("config.js") == 0){
						AppLog.logInfo("OhaLoadPageBg.Unzip, ignore file config.js");
					}else{
						String entryPath = file.getParent() + "/" + entry.getName();
						
						File outFile = new File(entryPath);
						String outPath = outFile.getCanonicalPath();
						// Each entry's canonical path must equal the canonical parent directory or
						// lie beneath it. An entry that resolves elsewhere, for example through
						// ../, aborts the extraction with an IOException, and entries already
						// written stay in place.
						if (!outPath.equals(basePath) && !outPath.startsWith(basePath + File.separator)) {
							throw new IOException("Zip entry outside target directory: " + entry.getName());
						}
						
						if (entry.isDirectory()) {
							if (!outFile.isDirectory()) {
								outFile.mkdirs();
							}
						} else {
							BufferedOutputStream outb = null;				
							File dir = outFile.getParentFile();
							if(dir != null && !dir.isDirectory()){
								dir.mkdirs();	
							}
							
							FileOutputStream out;
							out = new FileOutputStream(outFile, false);
							outb = new BufferedOutputStream(out,bufferSize);
							int len = 0;
							 try {
								// Copies until read returns -1 at the end of the entry, then
								// closes the entry before the next getNextEntry.
								while ((len = in.read(buffer, 0, bufferSize)) != -1) {
								        outb.write(buffer, 0, len);
								}
								
								in.closeEntry();
								
							 } finally {
								 outb.flush();
								 outb.close(); 
							 }
						}
					}
				}
			}
			catch (Exception e1)
			{				
				e1.printStackTrace();
				throw e1;
			}
			finally {
				in.close();
			}
		}
	}
	
	/**
	 * Meant for a non-main thread: on the main thread the zip probe throws, the exception is only
	 * logged, and isZipExist stays false.
	 */
	public void addPage(String pageId, ConnectionConfig config)
	{
		AppLog.logInfo("OhaLoadPageBg.addPage start");
		
		if(AppConfig.logEnabled) {
			mainHandler.post(
					new OhaBaseTask(pageId, config.prefix)						
					{
						@Override
						public void run()
						{
							Toast.makeText(context, "OhaLoadPageBg(" + key + ": " + value + ")", Toast.LENGTH_LONG).show();									
						}
					}
			);	
		}
		
		boolean isGlobalPage = config.groupName.startsWith("&") && config.enabled;
		synchronized (waitQueue) {
		AppLog.logInfo("OhaLoadPageBg.addPage waitQueue size" + waitQueue.size());
		// A global page is dropped if any global page is already queued; any other page is dropped
		// if one with the same audioFile and groupName is queued. Entries stay queued while they
		// load, so a page in progress also counts.
		for(int i = 0 ; i < waitQueue.size() ; i++){
			PendingPage obj = (PendingPage)waitQueue.get(i);
			ConnectionConfig objConfig = obj.config;
			if(isGlobalPage)
			{
				// Only one global page may wait in the queue
				if(objConfig.groupName.startsWith("&"))
					return;
			}
			else if((objConfig.audioFile.compareTo(config.audioFile) == 0) && (objConfig.groupName.compareTo(config.groupName) == 0))
				return;			
		}
		
		}
		String confUrl;
		
		confUrl = config.imagePath;
		AppLog.logInfo("OhaLoadPageBg.addPage ConfigUrl=" +  confUrl);			

		// Check if zip file exists or not
		boolean isZipExist = false;
		// UI.zip is looked for in imagePath's directory, as config.js is in LoadLoop. When it
		// exists, its URL goes into the caller's config.iconPath, which LoadLoop uses to choose
		// zip loading and unpacking.
		String  zipURL = confUrl.substring(0,confUrl.lastIndexOf("/")+1) + "UI.zip";
		AppLog.logInfo("OhaLoadPageBg.addPage, zipUrl=" +  zipURL);			
		try{
			isZipExist = checkFileExist(zipURL);
		}catch(Exception e){
			e.printStackTrace();
			AppLog.logWarn("checkFileExist, zipURL="+ zipURL +" exception, message=" + e.getMessage());
		}
		AppLog.logInfo("OhaLoadPageBg.addPage, isZipExist=" +  isZipExist);			

		if( isZipExist == true ){
			config.iconPath = zipURL;
		}
			
		synchronized (waitQueue) {
		waitQueue.add(new PendingPage(pageId,config));	
		
		// The loaderThread will not exit unless the waitQueue is empty.
		if(loaderThread == null){
			// Download a page
			loaderThread = new Thread( new LoadLoop() );
			loaderThread.start();
		}
		}
	}
	
	// Check if file exists or not
	public boolean checkFileExist(String zipUrl)throws Exception{
		AppLog.logInfo("OhaLoadPageBg.checkFileExist("+ zipUrl +") start");
		// Precondition: context must be a Home, because the check is delegated to its OhaWebCtrl;
		// on the main thread this method throws instead of checking.
		if(Looper.myLooper() == Looper.getMainLooper()){
			// The thread is main thread
			throw new Exception("checkFileExist can't be run at UI thread");
		}
		return ((Home)context).getOhaWebCtrl().exists(zipUrl);
	}

	/**
	 * Only cancels the client's background download; the loader thread and the queue are left as
	 * they are.
	 */
	public void stop() {
		pageClient.cancelBackground();
	}

	/**
	 * Replaces the no-op default; LoadLoop calls the new callback from the loader thread.
	 */
	public void setPageCallback(LoadCallback2 intf) {
		pageCallback = intf;
	}
}
