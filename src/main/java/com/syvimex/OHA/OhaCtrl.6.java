/*
 * Turns a plug-in request (model name, config URL, software URL) into a page loaded either from
 * assets or from a URL, keeping the shared pageList and the OhaSettings store in step.
 * loadPageByPlugIn looks up the page entry and reads the controller options for the software URL,
 * falling back to the stored copy. It then applies the mini-app and single-page rules and hands
 * off to loadPageByAsset or loadPageByUrl, and it may ask the Home activity to reset its app
 * config. Both load methods lock the instance, but loadPageByUrl does its real work on a new
 * thread that outlives the lock.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;
import java.util.ArrayList;
import page.PageInfo;

public class OhaCtrl {
	/**
	 * Posts toasts back to the handler's own thread, so the caller's thread never shows UI
	 * directly.
	 */
	private Handler _h;
	/**
	 * Page entries shared by every lookup here; an index found once is reused later to read and
	 * update the same entry.
	 */
	private ArrayList<PageInfo> pageList;
	private SharedPreferences pref;
	/**
	 * Last config URL passed to loadPageByUrl that was not "NA".
	 */
	private String ConfigUrl;
	private int curPlugInDevId;
	/**
	 * Replaced on each loadPageByUrl call; earlier threads keep running unreferenced.
	 */
	private Thread loadPageThread;
	/**
	 * Must be a Home activity whenever the reset step in loadPageByPlugIn runs, because it is cast
	 * to Home there.
	 */
	private Context context;
	
	/**
	 * Linear scan matching searchId against each entry's status field; returns the first matching
	 * index or -1. An empty list gives -1.
	 */
	public int isDeviceExist (int searchId) {
		int index;
		for (index=0; index<pageList.size(); index++) {
			final PageInfo currentPage = pageList.get(index);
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
		LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn start, model=" + _modelName + ";_softUrl=" + _softUrl + ";_configUrl=" +_configUrl);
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


		LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.1 bIsoha_controller_on=" + bIsoha_controller_on);
		_pageIdx = isDeviceExist(modelName, softUrl, configUrl);
		LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx=" + _pageIdx);

			// Options are read only when reset is enabled, the software URL is not the DM page,
			// and the URL is not under the portal prefix unless gen-app is off. The DM page
			// instead takes the single-page shutdown branch at the matching else-if.
			if(AppConfig.resetEnabled && _softUrl.indexOf("api://bg/DM.html") == -1&&(_softUrl.indexOf("https://portal.example")!=0||AppConfig.isAppGenApp==false)){
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.0");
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
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.0");
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.1, _ohaConfig.jStr=" + _ohaConfig.configText);
			// Fallback for a page already listed whose options could not be read: reuse the option
			// text stored earlier under the same options URL.
			if(bIsConfigLoad == false&&_pageIdx!=-1){
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp2.0, strRecordData urlStr=" + _ohaConfig.configUrl);
				String strRecordData = OhaSettings.getOhaCtrlOption(_ohaConfig.configUrl);
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp2, strRecordData=" + strRecordData);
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
						LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp3 bIsoha_controller_on=" + bIsoha_controller_on);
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
	  			LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist _pageIdx=" + _pageIdx);
				if (_pageIdx != -1) {
					final PageInfo isDeviceExist_currentPage = pageList.get(_pageIdx);
					bIsoha_controller_on = isDeviceExist_currentPage.enabled;
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist bIsoha_controller_on=" + bIsoha_controller_on);
				}
			  }
				}
			}
			LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.1 bIsoha_controller_on=" + bIsoha_controller_on);
			LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.1 _modelName=" + _modelName+";_softUrl="+_softUrl);
			if(AppConfig.isMiniAppMode) {
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.2 _modelName=" + _modelName+";_softUrl="+_softUrl);
				if(_softUrl.indexOf("api://bg/DM.html")==-1) {
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.3 _modelName=" + _modelName+";_softUrl="+_softUrl);
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.1 bIsMiniApp=" + bIsMiniApp + ";bIsoha_controller_on=" + bIsoha_controller_on);
					// The hide-info judgement is asked for only when the page is not yet listed.
					boolean bIsNeedJudgeOhaInfoHide = (_pageIdx==-1);
				try {
					_ohaConfig.miniAppId = _modelName;
					_ohaConfig.miniAppVersion = _configUrl;
					_ohaConfig.miniAppPath = _softUrl;
					bIsMiniApp = _ohaConfig.judgeIsMiniApp(bIsNeedJudgeOhaInfoHide);
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn bIsMiniApp="+bIsMiniApp);
					if(_softUrl.indexOf("https://www.shop.example/api/index/default.html")>=0||_softUrl.indexOf("https://www.shop.example/api/index/default.html")>=0){
						bIsMiniApp = true;
					}
					// A version code replaces an existing page's title, then is cleared so the
					// same code is not applied twice.
					if(_ohaConfig.dateCode.length()>0){
						if(_pageIdx!=-1) {
							final PageInfo currentPage = pageList.get(_pageIdx);
							LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.2 change version data code old="+currentPage.title+";new version="+_ohaConfig.dateCode);
							currentPage.title = _ohaConfig.dateCode;
						}
						_ohaConfig.dateCode = "";
					}
					// Gen-app builds skip all single-page changes.
					if(AppConfig.isAppGenApp && AppConfig.isGenAppOnly &&AppConfig.isGenAppFlag){
						LogHolder.Logger.logInfo("SetAppConfig retrun the app is app gen app already bIsNeedJudgeOhaInfoHide="+false);
					} else if(_ohaConfig.hideOhaInfo.length()>0){
						stHideOhaInfo = _ohaConfig.hideOhaInfo;
						LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.....");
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
							LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn stHideOhaInfo =" + stHideOhaInfo);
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
						LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn strShowBluetoothCtrl....."+strShowBluetoothCtrl);
						// Keyed by miniAppPath, which was set to the software URL just above.
						OhaSettings.setShowBluetoothCtrl(_ohaConfig.miniAppPath,strShowBluetoothCtrl);
					}else{
						LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn ClearIsShowBluetoothCtrlFlag.....strShowBluetoothCtrl.."+strShowBluetoothCtrl);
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
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.1.1 bIsMiniApp=" + bIsMiniApp + ";bIsoha_controller_on=" + bIsoha_controller_on);
				}
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp0.2 bIsoha_controller_on=" + bIsoha_controller_on);

			}
		if (_pageIdx != -1) {
			final PageInfo currentPage = pageList.get(_pageIdx);
			
				// An existing entry changes only when options were loaded, or in mini-app mode.
				// Its imagePath changes only when a config HTML URL was produced.
				if(bIsConfigLoad == true) {
					currentPage.enabled = bIsoha_controller_on;
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist cp1 bIsoha_controller_on=" + bIsoha_controller_on);
					if(_strConfigHtmlUrl.length()>0)
						currentPage.imagePath = _configUrl;
				}else{
					if(AppConfig.isMiniAppMode) {
						currentPage.enabled = bIsoha_controller_on;
						LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn isDeviceExist cp2 bIsoha_controller_on=" + bIsoha_controller_on);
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
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn stHideOhaInfo CP1");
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
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1: "+bIsoha_controller_on+";softUrl="+_softUrl);
				if(_softUrl.indexOf("api://bg/DM.html")==-1) {
				boolean _bMiniAppUrlCacheSaveFlag = false;
				if(!AppConfig.isMiniAppMode)
					_bMiniAppUrlCacheSaveFlag = OhaSettings.getUrlCacheSaveFlag(_softUrl);
				LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1: _bMiniAppUrlCacheSaveFlag:"+_bMiniAppUrlCacheSaveFlag+";softUrl="+_softUrl);
				if (bIsoha_controller_on || _bMiniAppUrlCacheSaveFlag ||
						(bIsNewPage && (!bIsMiniApp))) {
					if(logEnabled)
					{
						LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.0: _softUrl="+_softUrl);
						RecordDevInfo(curPlugInDevId, "A_Debug", "HomeManager.loadPageByPlugIn=" + _modelName + "," + _configUrl + "," + _softUrl, true);
					}
					loadPageByAsset(_modelName,_configUrl, _softUrl,bIsoha_controller_on);
				}else
				{
					// Calls getUrlCacheSaveFlag again in mini-app mode only to build this log
					// text.
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.1:_bMiniAppUrlCacheSaveFlag="+((AppConfig.isMiniAppMode&&OhaSettings.getUrlCacheSaveFlag(_softUrl))||_bMiniAppUrlCacheSaveFlag)+"; _softUrl="+_softUrl);
					if(AppConfig.isMiniAppMode){
						LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.2.0:_configUrl="+_configUrl);
						LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.2.1:_configUrl="+_softUrl);
						// In mini-app mode the URL loader receives the software URL in place of
						// the config URL.
						_configUrl = _softUrl;
					}
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.3: _softUrl="+_softUrl);
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.3: _configUrl="+_configUrl);
					loadPageByUrl(_modelName,_configUrl, _softUrl,bIsoha_controller_on,strBackGroundUrl);
					if(strBackGroundUrl.length()>0)
					LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn cp1.4: _strBackGroundUrl="+strBackGroundUrl);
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
		LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn bIsNeedReset="+bIsNeedReset);
		// Gen-app builds never reset, even after a single-page change.
		if(bIsNeedReset&&AppConfig.isAppGenApp && AppConfig.isGenAppOnly &&AppConfig.isGenAppFlag)
		{
			LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn is app gen app ,bIsNeedReset="+false);
			bIsNeedReset = false;
		}


		if(bIsNeedReset){

			((Home)context).setAppConfig(bIsNeedReset,
					_dbFileNam,
					  _ohaConfig);

		}
		}

		LogHolder.Logger.logInfo("OhaCtrl.loadPageByPlugIn end");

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

		LogHolder.Logger.logInfo("OhaCtrl.loadPageByUrl start");
		loadPageThread = new Thread(new LoadPageByUrlRunnable(modelName,configUrl,softUrl,bIsoha_controller_on,strBackGroundUrl));
		loadPageThread.start();
		LogHolder.Logger.logInfo("Ofnd");
	}
}
