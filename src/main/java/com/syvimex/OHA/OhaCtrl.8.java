package com.syvimex.OHA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;
import control.OhaApi;
import core.PageInfo;
import util.AssetUtils;
import util.Logger;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class OhaCtrl
{
	private WebView		configWebView;
	private String SoftwareUrl;
	private String ConfigUrl;
	private com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo _configHolder;

	private Context context;

	private OhaCallback ohaLoadIntf;
	protected boolean isReturnYes;
	AlertDialog.Builder	_dialogBuilder;

	private Timer webLoadTimer;
	private boolean isLoadUrlTimeOut;
	private Semaphore webSemaphore;

	private Handler _h;
	private Object _syncObj;

	private Runnable rLoadConfigByZipFile;

	private OhaApi ohaApi;
	private String ConfigUrlTmp;
	private ArrayList<PageInfo> pageList;

	private WebSettings	webSettings;
	private UiVersionManager verMgr;
	private UrlDownloader _ohaUrlDownload;

	private SharedPreferences.Editor pref_edit;


	private synchronized com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo LoadConfigUrl(String strConfigUrl) {
		if (OhaOptions.debugLog)
		{
			Log.i(OhaOptions.logTag, "OhaCtrl.LoadConfigUrl(" + strConfigUrl + ")");
		}
		boolean _bLoadSuccess = false;

		ConfigUrlTmp = strConfigUrl;
		if (AppConfig.FORCE_DEV_UI)
		{
			if (ConfigUrlTmp.indexOf("android_asset") == -1
					&& ConfigUrlTmp.indexOf(AppConfig.g_strDefaultHost) == -1
					&& ConfigUrlTmp.indexOf(AppConfig.g_strDefaultHost2) == -1)
			{
				ConfigUrlTmp += AppConfig.g_strDefaultHostTail2 + System.currentTimeMillis();
			}
		}
		com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo _ret = new com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo();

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
				_ret.loadedTitles = _ret.titles = GetTitle();
				_ret.description = "";
				if (titles[0] != null && !titles[0].equals("") && titles[0].length() > 1)
					_ret.titles = titles;
				if (AppConfig.logEnabled)
				{
					Log.i("TENS", "LoadConfig CP0 (" + titles[0] + ":" + titles[1] + ")");
					Log.i("TENS", "LoadConfig CP1 (" + _ret.titles[0] + ":" + _ret.titles[1] + ")");
				}


				if (AppConfig.logEnabled)
				{
					_h.post(new Runnable()
					{

						@Override
						public void run()
						{

							Log.i("TENS", "LoadConfig CP3.0 (" + _configHolder.titles[0] + ":" + _configHolder.titles[1] + ")");
							Toast.makeText(context, "LoadConfig, title_cur=(" + _configHolder.titles[0] + "), title_newly=(" + titles[0]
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

		Logger.logInfo("OhaCtrl.checkUpdate(_oldVersion=" + _oldVersion + ", _newVersion=" + _newVersion);
		if (_oldVersion == null)
			return true;
		final int _compare = _oldVersion.compareTo(_newVersion);

		Logger.logInfo("OhaCtrl.checkUpdate cp1(_compare=" + _compare + ", _bIsShowAlert=" + _bIsShowAlert);
		isReturnYes = false;

		if (_oldTitles != null && _newTitles != null && !(_oldTitles[0].compareTo(_newTitles[0]) == 0 &&
				_oldTitles[1].compareTo(_newTitles[1]) == 0) )
		{
			Logger.logInfo("OhaCtrl.checkUpdate cp1.0(_compare=" + _compare + ", _bIsShowAlert=" + _bIsShowAlert);
			return true;
		}
		else
		{
			Logger.logInfo("OhaCtrl.checkUpdate cp1.1(_bIsShowAlert=" + _bIsShowAlert + ", isPageUpdateAlert()="
					+ isPageUpdateAlert());
			if (_bIsShowAlert || isPageUpdateAlert())
			{
				Logger.logInfo("OhaCtrl.checkUpdate cp2(_compare=" + _compare + ", _newVersion=" + _newVersion);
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
						Logger.logError("OhaCtrl.checkUpdate Exception=" + e.toString());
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

	private com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo loadApiConfig(String model, boolean bIsTestMode, String _strUrlParam)
	{
		return loadApiConfig(model, bIsTestMode, _strUrlParam, false, true);
	}

	private com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo loadConfigNew(String _urlParam) {
		return loadConfigNew(_urlParam, false);
	}

	private void loadPageByAsset(String folder, String sofwareUrl, String ConfigUrl)
	{
		new Thread(new LoadPageByAssetRunnable(folder, sofwareUrl, ConfigUrl, false)).start();
	}

	public void LoadPageByZipFile(String ZipFilePath, String HttpSwUrl)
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

	private com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo loadApiConfig(String model, boolean bIsTestMode, String _strUrlParam,
			boolean reload)
	{
		return loadApiConfig(model, bIsTestMode, _strUrlParam, false, reload);
	}
	
	private com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo loadConfigNew(String _urlParam, boolean reload) {

		Logger.logInfo("OhaCtrl.loadConfigNew(" + _urlParam + ")");
		if (AppConfig.ENABLE_UI_UPDATE_PROCESS_FULLTIME)
		{
			Logger.logInfo("OhaCtrl.loadConfigNew(cp0)");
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

	private com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo loadApiConfig(String model, boolean bIsTestMode, String _strUrlParam,
			boolean reload, boolean bLoadByWebView)
	{
		String _path = _strUrlParam;
		Logger.logInfo("OhaCtrl.loadApiConfig(" + model + ", " + bIsTestMode + ", " + _strUrlParam + ")");
		if (_strUrlParam == null)
		{
			String _strBaseUrl;
			if (model.startsWith("&"))
			{
				if (bIsTestMode)
				{
					_strBaseUrl = "http://www.vendor.example/OHA/OHA_API" + File.separator;
				}
				else
				{
					String separator = File.separator;
					_strBaseUrl = "file:///android_asset/ohaApi" + separator;
					String _strConfigHtml = _strBaseUrl.replace("file:///android_asset/", "") + "Config.html";
					String _strConfigJs = _strBaseUrl.replace("file:///android_asset/", "") + "config.js";
					// fall back to the server when the assets hold no config
					if (!AssetUtils.assetExists(context, _strConfigHtml) && !AssetUtils.assetExists(context, _strConfigJs))
					{
						if (OhaOptions.enableBrataLia && model.contains("brataLia"))
						{
							_strBaseUrl = "http://www.vendor.example/OHA/OHA_API/brataLia" + separator;
						}
						else
						{
							_strBaseUrl = "http://www.vendor.example/OHA/OHA_API/" + model.substring(1) + "/";
							if (OhaOptions.isUrlTestMode)
							{
								_strBaseUrl = "http://www.vendor.example/OHA/OHA_API/Test/" + model.substring(1) + "/";
							}
						}
					}
				}
			}
			else if (bIsTestMode)
			{
				if (OhaOptions.enableBrataLia && model.contains("brataLia"))
				{
					_strBaseUrl = "http://www.vendor.example/OHA/OHA_API/brataLia" + File.separator;
				}
				else
				{
					_strBaseUrl = "http://www.vendor.example/OHA/OHA_API/" + model + "/";
				}
			}
			else
			{
				if (OhaOptions.enableBrataLia && model.contains("brataLia"))
				{
					_strBaseUrl = "file:///android_asset/ohaApi/brataLia" + File.separator;
				}
				else
				{
					_strBaseUrl = "file:///android_asset/ohaApi/" + model + "/";
				}
				String _strConfigHtml = _strBaseUrl.replace("file:///android_asset/", "") + "Config.html";
				if (!AssetUtils.assetExists(context, _strConfigHtml))
				{
					if (OhaOptions.enableBrataLia && model.contains("brataLia"))
					{
						_strBaseUrl = "http://www.vendor.example/OHA/OHA_API/brataLia" + File.separator;
					}
					else
					{
						_strBaseUrl = "http://www.vendor.example/OHA/OHA_API/" + model + "/";
					}
				}
			}
			Logger.logInfo("IsUrlTestMode cp5=" + OhaOptions.isUrlTestMode);
			_path = (OhaOptions.isUrlTestMode && bIsTestMode ? _strBaseUrl + OhaOptions.urlTestFolder + "/" : _strBaseUrl)
					+ "Config.html";
		}
		Logger.logInfo("OhaCtrl.loadApiConfig: before loadConfigNew, _path=" + _path + ")");
		com.syvimex.OHA.WebCtrl.OhaConfig.ConfigInfo _ret = loadConfigNew(_path, reload);
		if (_ret == null && bLoadByWebView)
		{
			Logger.logWarn("OhaCtrl.loadApiConfig: loadConfigNew return null(404 error), run LoadConfigUrl(" + _path + ")");
			return LoadConfigUrl(_path);
		}
		if (_ret == null)
		{
			Logger.logInfo("OhaCtrl.loadApiConfig:  loadConfigNew, UiUpdateMode _ret =null)");
		}
		else
		{
			Logger.logInfo("OhaCtrl.loadApiConfig:  loadConfigNew, UiUpdateMode=" + _ret.uiUpdateMode + ")");
		}
		return _ret;
	}

	public int isDeviceExist(String modelName, String urlTarget, String urlLink)
	{
		PageInfo page = null;

		for (int i = 0; i < pageList.size(); i++)
		{
			page = pageList.get(i);
			if (AppConfig.g_bForceUi && AppConfig.g_bForcePageMode && AppConfig.g_bForceUiMode)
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

			if (DataMainList.dCheckUrl(strHolderSoftUrl, strHolderDir, strHolderModelName, urlTarget, urlLink, modelName, false))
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
			if (AppConfig.g_bForceUi && AppConfig.g_bForcePageMode && AppConfig.g_bForceUiMode)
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


			if (DataMainList.checkUrl(strHolderSoftUrl, strHolderDir, strHolderModelName, urlTarget, urlLink, modelName))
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
	
	public int UpdatePage(PageInfo info) throws Exception {
		String title = info.title;
		String modelName = info.groupName;
		String SoftwareUrl = info.audioFile;
		String ConfigUrl = info.imagePath;
		int index = -1;
		Logger.logInfo("OhaCtrl.UpdatePage start, version="+title+modelName+";_softUrl="+SoftwareUrl+";_configUrl="+ConfigUrl);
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
				Logger.logInfo("UpdatePage cp(1)");
				SavePageTable();
				Logger.logInfo("UpdatePage cp(2)");
				setDeviceReady(index);
				setPageLock(index);
				return index;

			}catch (Exception e){
				Log.e(AppConfig.TAG, "UpdatePage exception("+e.getMessage()+")");
				throw e;
			}

		}
		if(OhaOptions.debugLog){
			Log.i(OhaOptions.logTag, "Update a page that cannot be found in pageList"+modelName+"_softUrl"+SoftwareUrl+"_configUrl"+ConfigUrl);
		}
		throw new Exception("Update a page that cannot be found in pageList");

	}

	public int isDeviceExist(String modelName, String SoftwareUrl) {
		PageInfo page = null;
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

	public int UpdatePageCache(PageInfo info) throws Exception {
		String title = info.title;
		String modelName = info.groupName;
		String SoftwareUrl = info.audioFile;
		String ConfigUrl = info.imagePath;
		String prefix = info.prefix;
		String suffix = info.suffix;
		int index = -1;
		Logger.logInfo("OhaCtrl.UpdatePageCache start, version="+title+modelName+";_softUrl="+SoftwareUrl+";_configUrl="+ConfigUrl);
		if(isNewApi(modelName)){
			index = isDeviceExist(modelName, SoftwareUrl, ConfigUrl);
		}
		else{
			index = GetIdxByConfigUrl(ConfigUrl);
		}
		if(index >= 0){
			PageInfo page = pageList.get(index);
			Logger.logInfo("OhaCtrl.UpdatePageCache cp0, _page.Version="+page.title);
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
					_newFile = new File(context.getFilesDir(), OhaOptions.apiPageName+ OhaOptions.newPageSuffix);
					_pageCurFile = new File(context.getFilesDir(), OhaOptions.apiPageName+OhaOptions.curPageSuffix);
				}
				else{
					_newFile = new File(context.getFilesDir(), "OhaPage_"+page.status+OhaOptions.newPageSuffix);
					_pageCurFile = new File(context.getFilesDir(), "OhaPage_"+page.status+OhaOptions.curPageSuffix);
				}
				getPageId(index);
				OhaState ohaState = verMgr.getUiInfo(pageList.get(index));
				File _pagePreFile = new File(verMgr.getBaseDir(page), OhaOptions.pagePrevPrefix+"_"+ohaState.version);
				// keep the current page as the previous version, then move the new page in
				if(_newFile.exists()){
					if(_pagePreFile.exists()){
						removeDir(_pagePreFile);
					}
					_pageCurFile.renameTo(_pagePreFile);
					Logger.logInfo("OhaCtrl.UpdatePageCache cp3, _pagePreFile exist?"+_pagePreFile.exists()+", _pageCurFile exist?"+_pageCurFile.exists());
					Logger.logInfo("_pagePrevFile="+_pagePreFile.getAbsolutePath());
					_newFile.renameTo(_pageCurFile);
					Logger.logInfo("OhaCtrl.UpdatePageCache, after rename, _newFile exist?"+_newFile.exists());
				}
				SavePageTable();
				Logger.logInfo("OhaCtrl.UpdatePageCache  cp(2)");
				return index;

			}catch (Exception e){
				Log.e(AppConfig.TAG, "UpdatePageCache exception("+e.getMessage()+")");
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


}
