/*
 * Loads queued pages one at a time into an off-screen WebView on a background thread, then unpacks
 * any downloaded archive into the page's cache folder and reports the outcome to a listener.
 * addPage appends to waitQueue and starts a LoadRunnable thread if none is running. The runnable
 * takes the newest entry, fetches its config file, posts the WebView load to the main thread, and
 * blocks on lock until a page callback sets pageDone. Those callbacks set loading to tell whether
 * the download finished, and only then is the archive unzipped and success reported. When the
 * queue empties, the thread clears loaderThread and starts a new one if a page arrived meanwhile.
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

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;

import app.bratalia.core.ConnectionConfig;
import app.util.AppLog;
import app.util.LanguageSwitcher;
import app.util.WebLoader;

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

public class MiniAppLoader {
	/**
	 * Serves as both the copy buffer length and the output stream buffer size in unzipPage.
	 */
	private static int bufferSize = 128;

	Context context = null;
	
	/**
	 * Holds QueuedPage entries; addPage appends and LoadRunnable always takes the last one, so the
	 * newest pending page loads first. An entry is removed only after its load ends.
	 */
	private ArrayList waitQueue = new ArrayList();
	OhaWebViewClient client = null;
	private WebView webView = null;
	/**
	 * Zero-length array used only as the monitor for the pageDone wait/notify handshake.
	 */
	private byte[] lock = new byte[0];
	private WebSettings settings = null;
	private Timer timer = null;
	private Long initialTime = new Long(0);
	private Long lastProgressTime = initialTime;
	private Thread loaderThread = null;

	private Handler handler;

	/**
	 * Set true only by onDownloadFinished and read after the wait to decide whether to unzip and
	 * report success; MiniAppWebClient clears it at each page start.
	 */
	boolean loading = false;
	/**
	 * The wait loop tests this flag, so a notify that arrives before the loader thread starts
	 * waiting is not lost.
	 */
	private boolean pageDone = false;
	protected int loadState = 0;

	private WebChromeClient chromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			lastProgressTime = System.currentTimeMillis();
		}
	};

	CookieManager cookieManager;

	/**
	 * Ignores every event, so loading works even if setListener is never called.
	 */
	LoadListener listener = new LoadListener() {
		@Override
		public void onWebError(String msg, String failingUrl) {
		}

		@Override
		public void onLoadSucceeded(String pageId, ConnectionConfig path) {
		}

		@Override
		public void onLoadFailed(int statusId, String configUrl) {
		}

	};

	private class QueuedPage {
		public String pageId;
		public ConnectionConfig info;
		public boolean cancelled = false;

		public QueuedPage(String Id, ConnectionConfig url) {
			pageId = Id;
			info = url;
		}
	}

	public interface LoadListener {
		void onWebError(String msg, String failingUrl);

		void onLoadFailed(int statusId, String configUrl);

		void onLoadSucceeded(String pageId, ConnectionConfig path);
	}

	private class LoadRunnable implements Runnable {

		@Override
		public void run() {
			while (!waitQueue.isEmpty()) {
				QueuedPage load;
				synchronized (waitQueue) {
					// Reads the last element, the most recently added page, without removing it
					// yet.
					load = (QueuedPage) waitQueue
							.get(waitQueue.size() - 1);
				}
				ConnectionConfig loadPath = load.info;
				client.setPageId(loadPath.status);

				timer = new Timer();
				try {
					String pathUrl = loadPath.imagePath;
					AppLog.logInfo("OhaLoadPageBg.loadRunnable,  config URL=" + pathUrl );
					// Swaps the file name after the last slash for config.js, e.g. "a/b/page.cfg"
					// gives "a/b/config.js"; with no slash, lastIndexOf gives -1 and the result is
					// just "config.js".
					String jsonUrl = pathUrl.substring(0, pathUrl.lastIndexOf("/") + 1) + "config.js";
					AppLog.logInfo("OhaLoadPageBg.loadRunnable, Json config URL=" + jsonUrl );

					// checkFileExist throws on the main thread, which is one reason this step runs
					// on the loader thread; any exception here is logged and the page load still
					// goes ahead.
					if (checkFileExist(jsonUrl)) {
						AppLog.logInfo("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork start("+ jsonUrl + ")");

						// The flag passed to loadByNetwork is true only for an enabled group whose
						// name starts with "&", the same test that picks the mini-app branch
						// below.
						if (loadPath.groupName.startsWith("&")
								&& loadPath.enabled) {
							client.cache.loadByNetwork(jsonUrl, true);
						} else
							client.cache.loadByNetwork(jsonUrl, false);
						AppLog.logInfo("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork end(" + jsonUrl + ")");

					}
				} catch (Exception e) {
					AppLog.logError("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork exception("+ e.getMessage() + ")");
					e.printStackTrace();
				}

				// Reset before posting so a true left over from the previous page cannot release
				// the wait below early.
				pageDone = false;
				// The WebView is driven on the main thread, so the load goes through the handler
				// bound to the main looper while this thread waits.
				handler.post(new InfoRunnable(loadPath) {
					@Override
					public void run() {
						webView.clearCache(false);
						client.setGlobal(false);
						AppLog.logInfo("OhaLoadPageBg. holder.bIsoha_controller_on="+ info.enabled);
						// Mini-app branch: loads iconPath (the archive) when set, otherwise
						// default.html beside the config URL, and switches the client to global
						// mode. Any other page loads audioFile with loading cleared.
						if (info.groupName.startsWith("&")
								&& info.enabled == true) {
							String configUrl = info.imagePath;

							String loadUrl= null;
							if (info.iconPath!=null){
								loadUrl= info.iconPath;
								AppLog.logInfo("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file exists, loadUrl=" + loadUrl);
							}else {
								loadUrl = configUrl.substring(0,
										configUrl.lastIndexOf("/") + 1)
										+ "default.html";
								AppLog.logInfo("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file does not exist, loadUrl=" + loadUrl);
							}
							client.setGlobal(true);
							client.downloadError = false;
							webView.loadUrl(loadUrl);
							if (AppConfig.logEnabled)
								handler.post(new OhaBaseTask(loadUrl) {
									@Override
									public void run() {
										Toast.makeText(context,
													"OhaLoadPageBg(" + key + ")",
													Toast.LENGTH_SHORT).show();
									}
								});

						} else {
							loading = false;
							AppLog.logInfo("OhaLoadPageBg.loadRunnable, cp loadUrl("
											+ info.audioFile + ")");
							// When adjustPageUrl is on, a trailing slash is added; if that throws,
							// the URL stays as it was.
							if (AppConfig.adjustPageUrl) {
								try {
									info.audioFile = WebLoader
											.addTrailingSlash(info.audioFile);
									AppLog
											.logInfo("OhaLoadPageBg.loadRunnable, cp 2 _urlStr="
													+ info.audioFile);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							client.downloadError = false;
							webView.loadUrl(info.audioFile);
							if (AppConfig.logEnabled)
								handler.post(new OhaBaseTask(info.audioFile) {
									@Override
									public void run() {
										Toast.makeText(context,
													"OhaLoadPageBg(" + key + ")",
													Toast.LENGTH_SHORT).show();
									}
								});
						}
					}
				});

				// wait until the page callback reports success, failure or cancel
				try {
					// Blocks until onLoadStopped, onDownloadFinished or onDownloadFailed sets
					// pageDone. The page stays in waitQueue during its load, so addPage's
					// duplicate check still sees it.
					synchronized (lock) {
						while (!pageDone)
							lock.wait();
						synchronized (waitQueue) {
							waitQueue.remove(load);
						}

						if (AppConfig.logEnabled)
							Log.i("TENS","loadRunnable after _syncObj.wait(0), URL=("+ loadPath.audioFile + ")");
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					// On interrupt the entry is not removed, so the loop picks the same page
					// again.
					listener.onWebError(e.toString(), "");
				}

				timer.cancel();
				// True only when the last callback was onDownloadFinished.
				if (loading) {
					try {
						// Rebuilds where the archive was stored. Global mode uses filesDir plus
						// cacheDir, otherwise filesDir/OhaPage_<status>; both then add
						// newCacheDir, "/", the URL host and the URL's file part.
						if (loadPath.iconPath!=null)
						{
							String g="";
							if (client.isGlobal())
								g = context.getFilesDir().getPath() + OhaOptions.cacheDir;
							else
									g = context.getFilesDir().getPath() + File.separator + "OhaPage_" + loadPath.status ;
							g += OhaOptions.newCacheDir;
							URL url = new URL(loadPath.iconPath);
							String path = url.getFile();
							// In test mode and global mode, the test API segment of the path is
							// mapped to the regular one.
							if (OhaSettings.testUrlApp && client.isGlobal())
								path = path.replace("OHA/OHA_API/Test", "OHA/OHA_API");
							String host = url.getHost();
							g += "/"+ host + path;
							File f = new File(g);

							try {
								unzipPage(f);
							} finally {
								// The archive is deleted whether or not unzipping succeeds.
								f.delete();
							}
						}
						else {
							try {
								// With no archive, onLoadFailed is reported, yet onLoadSucceeded
								// below is still called.
								listener.onLoadFailed(loadPath.status,loadPath.imagePath);
							}
							catch(Exception e2){
								e2.printStackTrace();
							}
						}
						listener.onLoadSucceeded(load.pageId, loadPath);
						if (AppConfig.logEnabled)
							handler.post(new InfoRunnable(
										load.pageId, loadPath) {
										@Override
										public void run() {
											Toast.makeText(
														context,
														"Page DownLoad OK(V"
																+ sourceUrl+"," 
																+ info.groupName
																+", " 
																+ info.imagePath
																 + ")",
													Toast.LENGTH_SHORT)
													.show();
										}
									});
					} catch (Exception e) {
						e.printStackTrace();
						listener.onWebError(e.toString(), "");
					}
				}
			}
			// Clearing loaderThread and rechecking the queue under the lock addPage uses lets a
			// page added after the loop ended get a fresh thread.
			synchronized (waitQueue) {
				loaderThread = null;
				if (!waitQueue.isEmpty()) {
					loaderThread = new Thread(new LoadRunnable());
					loaderThread.start();
				}
			}
		}
	}

	public MiniAppLoader(Context aContext) {
		context = aContext;
		handler = new Handler(Looper.getMainLooper());
		initWebView();
	}

	private void initWebView() {
		webView = new WebView(context);

		settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(true);
		settings.setSupportZoom(true);

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		String cc = LanguageSwitcher.getCountryCode(context);
		String lt = LanguageSwitcher.getLocaleTag(context);
		// Version 0 replaces the whole user agent with the country code. Version 1 appends locale
		// tag, country code and the version formatted "%2d" (1 becomes " 1"). Other versions keep
		// the default agent.
		switch (OhaCtrl.OhaApiVersion) {
		case 0:
			settings.setUserAgentString(cc);
			break;
		case 1:
			String userAgent = settings.getUserAgentString();
			userAgent += ";oLangN:" + lt;
			userAgent += ";oLang:" + cc;
			userAgent += ";oVer:" + String.format("%2d", OhaCtrl.OhaApiVersion);
			settings.setUserAgentString(userAgent);
			break;
		}

		client = new MiniAppWebClient(this,context,webView,settings);
		// Each of the three end callbacks sets pageDone and notifies, releasing LoadRunnable; only
		// onDownloadFinished sets loading true, and onCancelRequested just clears it without
		// releasing the wait.
		client.setPageCallback(new PageLoadListener() {
			@Override
			public void onCancelRequested(boolean bRequestCancanceled) {
				loading = false;
			}

			@Override
			public void onLoadStopped() {
				loading = false;
				listener.onWebError("CancelLoading", "");
				AppLog.logError("OhaLoadMiniWebAppBg CancelLoading");
				synchronized (lock) {
					pageDone = true;
					lock.notify();
				}
			}

			@Override
			public void onDownloadFinished() {
				loading = true;
				AppLog.logInfo("OhaLoadMiniWebAppBg DownloadOK");
				synchronized (lock) {
					pageDone = true;
					lock.notify();
				}
			}

			@Override
			public void onDownloadFailed() {
				loading = false;
				AppLog.logError("OhaLoadMiniWebAppBg DownloadFail");
				synchronized (lock) {
					pageDone = true;
					lock.notify();
				}
			}
		});

		client.setLoadingMode(OhaWebViewClient.MODE_BACKGROUND);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(chromeClient);

		cookieManager = CookieManager.getInstance();

		AppLog.logInfo("OhaLoadPageBg.initWebView end");

	}

	/**
	 * Extracts into the archive's own folder, overwriting existing files and skipping config.js
	 * and any entry that would land outside that folder; exceptions are printed and rethrown.
	 */
	public void unzipPage(File _zipFile) throws IOException {
		byte[] singleByte = new byte[bufferSize];

		AppLog.logInfo("OhaLoadPageBg.Unzip(" + _zipFile.getAbsolutePath()
				+ ") start");

		try {
			ZipInputStream zipInput = null;
			try {
				zipInput = new ZipInputStream(new BufferedInputStream(
						new FileInputStream(_zipFile), 128));
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			try {
				// Canonical form with a trailing separator, so a sibling folder sharing the name
				// prefix fails the startsWith test.
				String baseDir = new File(_zipFile.getParent() + "/").getCanonicalPath()
						+ File.separator;
				ZipEntry zipEntry;
				while ((zipEntry = zipInput.getNextEntry()) != null) {


					// Only an entry named exactly config.js at the top level is skipped; one
					// inside a subfolder is extracted.
					if (zipEntry.getName().compareTo("config.js") == 0) {
						AppLog.logInfo("OhaLoadPageBg.Unzip, ignore file config.js");
						continue;
					}

					String szName = _zipFile.getParent() + "/"
							+ zipEntry.getName();
					File fh = new File(szName);

					// entries whose path leads outside the page folder are skipped
					if (!fh.getCanonicalPath().startsWith(baseDir)) {
						continue;
					}

					if (zipEntry.isDirectory()) {

						if (!fh.isDirectory()) {
							fh.mkdirs();
						}
					} else {
						File fileEntry = new File(szName);

						File parentEntry = fileEntry.getParentFile();
						if (parentEntry != null && !parentEntry.isDirectory())
							parentEntry.mkdirs();

						FileOutputStream fileOutput = new FileOutputStream(
								fileEntry, false);
						BufferedOutputStream fos = new BufferedOutputStream(
								fileOutput, bufferSize);

						try {
							int bufferedLen = 0;
							// Copies the current entry in bufferSize chunks until read returns -1
							// at the entry's end.
							while ((bufferedLen = zipInput.read(singleByte, 0,
									bufferSize)) != -1) {
								fos.write(singleByte, 0, bufferedLen);
							}

							zipInput.closeEntry();
						} finally {
							if (fos != null) {
								fos.flush();
								fos.close();
							}
						}
					}
				}

			} finally {

				if (zipInput != null)
					zipInput.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Queues a page unless an equal one is already waiting. A mini-app page is dropped if any "&"
	 * group page is queued, whether enabled or not; any other page is dropped if one with the same
	 * audioFile and groupName is queued.
	 */
	public void addPage(String pageId, ConnectionConfig config) {
		AppLog.logInfo("OhaLoadPageBg.addPage start: PageId = "
				+ config.status + ";waitQueue.size()=" + waitQueue.size());
		if(AppConfig.logEnabled)
		handler.post(new OhaBaseTask(pageId, config.prefix) {
            @Override
            public void run() {
                Toast.makeText(context,
                            "OhaLoadPageBg(" + key + ": " + value +")",
                        Toast.LENGTH_LONG).show();
            }
        });
		boolean isNewApi = config.groupName.startsWith("&")
				&& config.enabled == true;

		synchronized (waitQueue) {
		for (int i = 0; i < waitQueue.size(); i++) {
			QueuedPage p = (QueuedPage) waitQueue.get(i);
			ConnectionConfig _audioConfig = p.info;
			if (isNewApi) {
				boolean _bNewApi = _audioConfig.groupName.startsWith("&");
				if (_bNewApi)
					return;
			} else {
				if (_audioConfig.audioFile.compareTo(config.audioFile) == 0
						&& _audioConfig.groupName
								.compareTo(config.groupName) == 0) {
					AppLog
							.logError("OhaLoadPageBg.addPage return cp1="
									+ config.audioFile + ";" + config.groupName);
					return;
				}
			}
		}
		String configUrl = config.imagePath;
		AppLog.logInfo("OhaLoadPageBg.addPage _isNewApi=" + isNewApi);
		AppLog.logInfo("OhaLoadPageBg.addPage ConfigUrl=" + configUrl);
		AppLog.logInfo("OhaLoadPageBg.addPage SoftwareUrl=" + config.audioFile);
		waitQueue.add(new QueuedPage(pageId, config));

		// Still inside the waitQueue lock, so at most one start happens per null loaderThread seen
		// here.
		if (loaderThread == null) {
			loaderThread = new Thread(new LoadRunnable());
			loaderThread.start();
		}
		}
	}

	/**
	 * Context must be a Home, since it is cast to reach the web control; calling this on the main
	 * thread throws.
	 */
	public boolean checkFileExist(final String _pathName) throws Exception {

		AppLog.logInfo("OhaLoadPageBg.checkFileExist(" + _pathName + ") start");
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new Exception("checkFileExist can't be run at UI thread");
		}
		return ((Home) context).getOhaWebCtrl().exists(_pathName);
	}

	/**
	 * Carries a page's config, plus an optional source URL defaulting to "NA", into tasks posted
	 * to the main thread.
	 */
	private abstract class InfoRunnable implements Runnable {
		protected ConnectionConfig info;
		protected String sourceUrl = "NA";

		InfoRunnable(ConnectionConfig path) {
			info = path;
		}

		InfoRunnable (String url, ConnectionConfig path)
		{
			sourceUrl = url;
			info = path;
		}
			
	}
	
	/**
	 * Inner, non-static class, so a subclass outside this file must supply an enclosing loader
	 * instance when calling this constructor.
	 */
	public abstract class PageRunnable implements Runnable {
        String url;
        WebView view;
		
		public PageRunnable(String url, WebView view) {
			super();
			this.url = url;
			this.view = view;
		}

        
	}

	/**
	 * The listener may be called from the loader thread and from WebView client callbacks.
	 */
	public void setListener(LoadListener l) {
		listener = l;
	}

}
