/*
 * Keeps the device page table and drives the background web loading for it. initPageTable rebuilds
 * pageList from one delimited preference string, and SavePageTable writes it back in the same
 * field order. LoadBgWebViewFunction turns a page's soft URL into a loadable address and hands it
 * to the DownloadCallback. checkUi limits how many UI versions each page keeps. startJsCmd runs a
 * script command on a worker thread and blocks the caller until a timer gives up.
 */
package com.syvimex.OHA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvimex.OHA.WebCtrl.DownloadCallback;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;
import control.OhaApi;
import core.PageInfo;
import app.bratalia.core.ParamStore;
import app.urlshort.UrlShortener;
import app.util.AppLog;
import app.util.LanguageSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class OhaCtrl
{
	/**
	 * Seconds that startJsCmd waits by default; the next constant is used instead when
	 * AppConfig.longTimeout is set.
	 */
	private final static int				jsCmdTimeoutSecond		= 5;
	private final static int				jsCmdTimeoutSecondLong	= 30;

	private Handler					_h;
	private OhaUrlDownloader			_ohaUrlDownload;
	private WebView					configWebView;
	/**
	 * Recreated with zero permits on every startJsCmd call, so the caller blocks until some permit
	 * is released, by the timeout timer at the latest.
	 */
	private Semaphore				jsFuncSemaphore;
	private OhaApi					ohaApi;
	/**
	 * In-memory page table; a page's position in this list is not its pageId, and methods here
	 * take one or the other.
	 */
	private ArrayList<PageInfo>		pageList;
	private SharedPreferences		pref;
	private SharedPreferences.Editor	pref_edit;
	/**
	 * Released by configLoadTimeOut so a thread waiting on a config load can continue.
	 */
	private Semaphore				webSemaphore;
	private WebSettings				webSettings;
	private String					ConfigUrl;
	private boolean					isLoadUrlTimeOut;
	private String					curApiVer;
	private DownloadCallback		ohaWebInterface;
	private UiVersionManager				verMgr;
	private WebViewClient			webViewClient;
	private WebChromeClient			webChromeClient;

	protected Thread				jsCmdThread;

	protected String				jsCmdStr;

	private Context					context;

	private void LoadBgWebViewFunction(int pageIDX, String modelName, String dbName, String softUrl, boolean isForceUpdate)
	{
		try
		{
			String webviewUrl;

			// pageIDX is a list position; an index out of range throws and lands in the catch
			// below, so no callback is made.
			PageInfo info = pageList.get(pageIDX);
			if (softUrl.startsWith("api://") && AppConfig.apiEnabled)
			{
				if (AppConfig.baseUrl.length() > 0)
				{
					webviewUrl = AppConfig.baseUrl;
				}
				else
				{
					if (AppConfig.useFallback)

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
				AppLog.logInfo("LoadBgWebViewFunction _page.LongUrl=" + info.longUrl);
				// A stored longUrl counts as missing when it is null, does not start with http, or
				// is the text "null", which is what SavePageTable writes for a null field.
				if (info.longUrl == null || !info.longUrl.startsWith("http") || info.longUrl.compareTo("null") == 0)
				{
					if (checkNetwork())
					{
						String softUrlLong = UrlShortener.getLongUrl(softUrl);
						AppLog.logInfo("LoadBgWebViewFunction softUrlLong=" + softUrlLong);
						// The text "null" from the shortener means no expansion; the page then
						// gets an empty URL and its cached longUrl is cleared.
						if (softUrlLong.compareTo("null") != 0)
						{
							info.longUrl = softUrlLong;
							webviewUrl = info.longUrl;
						}
						else
						{
							info.longUrl = null;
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
					webviewUrl = info.longUrl;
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
				if (info.longUrl == null || !info.longUrl.startsWith("http") || info.longUrl.compareTo("null") == 0)
				{
					if (checkNetwork())
					{
						String softUrlLong = UrlShortener.getLongUrl(softUrl);
						AppLog.logInfo("LoadBgWebViewFunction cp5 softUrlLong=" + softUrlLong);
						if (softUrlLong.compareTo("null") == 0)
							info.longUrl = null;
						else
						{
							info.longUrl = softUrlLong;
						}
					}
					else
					{
						webviewUrl = "";
					}
				}
				else
				{
					webviewUrl = info.longUrl;
					AppLog.logInfo("LoadBgWebViewFunction cp4 url=" + webviewUrl);
				}
			}

			if (AppConfig.logEnabled)
				Log.i(AppConfig.logTag, "Before LoadBgWebViewFunction checkApiConfigR.runJavaCmd(" + webviewUrl + ")");
			// The prefix marks the request: "!!" for a forced update, "!" otherwise. The page is
			// identified by pageId, not by list position.
			if (isForceUpdate)
				ohaWebInterface.onDownloadDetails(info.pageId, "!!" + webviewUrl, null);
			else
				ohaWebInterface.onDownloadDetails(info.pageId, "!" + webviewUrl, null);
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
			PageInfo info = pageList.get(i);

			_pageTableStr += info.pageId + OhaOptions.delimiterTwo;
			_pageTableStr += info.groupName + OhaOptions.delimiterTwo;
			_pageTableStr += info.modelName + OhaOptions.delimiterTwo;
			_pageTableStr += info.name + OhaOptions.delimiterTwo;
			_pageTableStr += info.cmdUrlRoot + OhaOptions.delimiterTwo;
			_pageTableStr += info.cmdUrlDefault + OhaOptions.delimiterTwo;

			_pageTableStr += info.cmdUsrInf + OhaOptions.delimiterTwo;

			_pageTableStr += info.cmdMsgFile + OhaOptions.delimiterTwo;
			_pageTableStr += info.longUrl + OhaOptions.delimiterTwo;
			_pageTableStr += (info.isMarked ? "1" : "0") + OhaOptions.delimiterOne;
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
		PageInfo pageInfo = pageList.get(_pageIdx);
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
				if (pageList.get(i).pageId == pageIdx)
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
	private PageInfo getPageHolder(int pageId)
	{
		PageInfo info;
		for (int i = 0; i < pageList.size(); i++)
		{
			info = pageList.get(i);
			if (info.pageId == pageId)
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

			curApiVer = verMgr.getCurrentUiInfo().apiVer;
		}
		catch (Exception e)
		{
			AppLog.logError("initPageTable Exception:" + e.toString());
			e.printStackTrace();
		}

		if (AppConfig.logEnabled) Log.i("TRACE", "OhaCtrl: initPageTable:" + 
				"curApiVer= " + curApiVer);

		pageList = new ArrayList<PageInfo>();

		String _pageTbl = pref.getString("OHAPageTable", null);
		// The do/while(false) lets break skip parsing when no table was stored.
		do
		{
			if (_pageTbl == null)
				break;
			if (AppConfig.logEnabled) Log.i("TRACE", "OhaCtrl: initPageTable: " + _pageTbl);

			String[] _pageItemList = _pageTbl.split(OhaOptions.delimiterOne);
			PageInfo pageInfo;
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
					pageInfo = new PageInfo();
					pageInfo.pageId = _pageId;
					pageInfo.groupName = _pageItemSubList[1];
					pageInfo.modelName = _pageItemSubList[2];
					pageInfo.name = _gidText;
					// With all three flags set, the stored URLs are ignored and replaced by the
					// configured ones.
					if(AppConfig.apiEnabled && AppConfig.baseUrlEnabled && AppConfig.localUrlEnabled)
					{
						pageInfo.cmdUrlRoot = AppConfig.baseUrl;
						pageInfo.cmdUrlDefault = AppConfig.localUrl;
					}
					else
					{
						pageInfo.cmdUrlRoot = _pageItemSubList[4];
						pageInfo.cmdUrlDefault = _pageItemSubList[5];
					}
					pageInfo.cmdUsrInf = _pageItemSubList[6];
					pageInfo.cmdMsgFile = _pageItemSubList[7];
					if(_pageItemSubList.length > 8)
					pageInfo.longUrl = _pageItemSubList[8];
					if(_pageItemSubList.length > 9)
					pageInfo.isMarked = _pageItemSubList[9].compareTo("1") == 0 ? true : false;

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
		PageInfo info = pageList.get(webCtrlLockPageIdx);
		String groupName = info.groupName;

		if (info.isLocked)
		{
			return;
		}

		for (int i = 0; i < ohaApi.getDevList().size(); i++)
		{
			ParamStore devData = (ParamStore) ohaApi.getDevList().get(i);
			if (devData.groupName.compareTo(groupName) == 0)
			{
				if (devData.needLock)
				{
					ohaWebInterface.onItemDone(webCtrlLockPageIdx, devData.devId);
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
}
