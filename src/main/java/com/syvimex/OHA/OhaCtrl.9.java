/*
 * Loads or refreshes one device's web UI page on a worker thread, keeping a shared list of
 * ConnectionConfig pages up to date. For a device already in the list, run() compares the current,
 * cached-update and network versions. It may apply a cached update, or queue a download with
 * ohaLoadPageBg and block on UpdateObject while an UpdateDialog is shown. For a new device it
 * builds a ConnectionConfig from the loaded API config, picks an icon base URL, then adds or
 * replaces the entry. Either way it saves the page table, loads the background web view and starts
 * a CheckNewApiRunnable thread.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;
import app.config.AppPrefs;
import app.bratalia.core.ConnectionConfig;
import util.AppUtils;
import util.Logger;
import util.UpdateDialog;

import java.io.File;
import java.util.ArrayList;

public class OhaCtrl {

	/**
	 * Handler passed to UpdateDialog and used to post the toast back from the worker thread.
	 */
	private Handler _h;
	/**
	 * Pages indexed by the value isDeviceExist returns; new pages are appended, so the last index
	 * is the page just stored.
	 */
	private ArrayList<ConnectionConfig> pageList;
	/**
	 * Taken as the installed version of an existing page and copied into its version before any
	 * comparison.
	 */
	private String curApiVer;
	/**
	 * Device id passed as the first argument to every RecordDevInfo call.
	 */
	private int curPlugInDevId;
	/**
	 * Monitor shared between the worker thread, which waits on it during an update, and the
	 * dialog's cancel listener, which notifies it.
	 */
	Object UpdateObject;
	private OhaLoadIntf ohaLoadIntf;
	private BackgroundPageLoader ohaLoadPageBg;
	/**
	 * Created on the first update only and reused afterwards, so its constructor versions come
	 * from that first update; show() is given the current pair each time.
	 */
	UpdateDialog _dialog_update_page;
	/**
	 * Records the version of newly added pages only; replaced or updated pages are not saved here.
	 */
	private UiVersionManager verMgr;
	private Context context;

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
			Logger.logInfo("OhaCtrl.loadPageByAssetRunnable start, configUrl=" + configUrl + ";modelName=" + modelName + ";softUrl=" + softUrl);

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

					// Pending update, if any, already stored for this model.
					ConnectionConfig _newHolder = ohaLoadIntf.GetUpdateHolder(modelName, configUrl, softUrl);

					if (_newHolder == null) {
						Logger.logError("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null");
					}
					else {
						// Carries the slot index so that applying the holder overwrites the
						// existing page rather than a new one.
						_newHolder.pageIdx = _page.pageIdx;
						Logger.logInfo("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.configUrl);
						Logger.logInfo("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, modelName=" + _newHolder.modelName + "," + modelName);
						Logger.logInfo("OhaCtrl.loadPageByAssetRunnable curApiVer=" + curApiVer + ";new = " + _newHolder.version);
					}

					// With update checks off, the else branch just reloads the current page and
					// marks it ready.
					if (AppPrefs.checkUpdateEnabled) {

						String curVer = curApiVer;
						_page.version = curApiVer;

						boolean bIsNeedLoadByNetWork = false;

						if (AppConfig.checkNetVersion) {

							// With no pending holder the current page is loaded before the network
							// check; this is why the no-update path further down only calls
							// LoadPage when checkNetVersion is off.
							if (_newHolder == null) {
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
								try {
									ohaLoadIntf.LoadPage(deviceExist, false);
								} catch (Exception e) {
									e.printStackTrace();
									Logger.logError("OhaCtrl.loadPageByAssetRunnable Exception=" + e.toString());
								}
							}

							OhaConfig.ConfigInfo _cNetConifgHolder = null;

							try {
								Logger.logInfo("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, ConfigUrl=" + _page.configUrl);
								// Rewrites the page's configUrl before fetching the network
								// config. Any failure in this block leaves _cNetConifgHolder null,
								// so no update is attempted.
								String netConfigUrl = strGetConfigURL(isHttp, _page, modelName);
								Logger.logInfo("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, ConfigUrl=" + netConfigUrl);
								_page.configUrl = netConfigUrl;
								_cNetConifgHolder = GetNetVersion(deviceExist, _page.modelName, netConfigUrl, _page.isHttp);
								Logger.logInfo("OhaCtrl.loadPageByAssetRunnable strGetConfigURL, net version=" + _cNetConifgHolder.version);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// In "background" mode nothing here sets bIsNeedLoadByNetWork, so the
							// page is handled by the no-update branches.
							if (_cNetConifgHolder != null && !_cNetConifgHolder.uiUpdateMode.equals("background")) {

								_version = _cNetConifgHolder.version;

								if (_newHolder == null) {
									Logger.logError("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder is null ;_cNetConifgHolder.UiUpdateMode=" + _cNetConifgHolder.uiUpdateMode);

									// True only when the mode is exactly "UserOption".
									boolean bUserOption = !_cNetConifgHolder.uiUpdateMode.equals("direct") && _cNetConifgHolder.uiUpdateMode.equals("UserOption");

									// checkUpdate decides from the two versions and the
									// user-option flag whether an update should proceed.
									if (!checkUpdate(curVer, _version, bUserOption)) {
										Logger.logInfo("OhaCtrl.LoadPageByAppR version is same bIsNeedLoadByNetWork = false");
									}
									else if (!_cNetConifgHolder.uiUpdateMode.equals("background")) {
										bIsNeedLoadByNetWork = true;
									}
								}
								else if (curVer.equals(_version)) {
									if (AppConfig.delSameVersionHolder) {
										Logger.logInfo("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.DelUpdateHolder, ConfigUrl=" + _newHolder.configUrl);
										ohaLoadIntf.DelUpdateHolder(modelName, configUrl, softUrl);
									}
								}
								else {
									Logger.logInfo("OhaCtrl.loadPageByAssetRunnable ohaLoadIntf.GetUpdateHolder, ConfigUrl=" + _newHolder.configUrl);

									boolean bUserOption = _cNetConifgHolder.uiUpdateMode.equals("UserOption");

									if (checkUpdate(_newHolder.version, _version, bUserOption)) {
										Logger.logInfo("OhaCtrl.loadPageByAssetRunnable Move new cache to cur cache");
										UpdatePage(_newHolder.modelName, _newHolder.configEntry, _newHolder.configUrl, _newHolder.softUrl, _newHolder.version, _newHolder.apiEntry, _newHolder.apiExtra);
										_page.version = _newHolder.version;
										curVer = _newHolder.version;
										bIsNeedLoadByNetWork = true;
									}
									else {
										Logger.logInfo("OhaCtrl.loadPageByAssetRunnable update to new cache");
									}
								}
							}
						}

						// Queues the page under the network version with the background loader,
						// shows the dialog, then parks this thread until it is notified.
						if (bIsNeedLoadByNetWork) {

							RecordDevInfo(curPlugInDevId, "A_EVEN", "LoadPageByUrlRunnable;bIsNeedLoadByNetWork=true", true);

							if (AppConfig.logEnabled) Log.i("TENS", "loadPageByAssetRunnable:ohaLoadPageBg.addPage(" + _version + ");cur version:" + _page.version);

							_page.version = _version;
							ohaLoadPageBg.addPage(_version, _page);

							if (_dialog_update_page == null) {
								_dialog_update_page = new UpdateDialog(_h, context, curVer, _version);
							}

							if (AppConfig.logEnabled) Log.i("TENS", "loadPageByAssetRunnable:_dialog_update_page.show(" + _page.version + "," + _version + ")");

							// Cancelling wakes the waiting thread through UpdateObject; the result
							// is then read from whatever holder exists.
							_dialog_update_page.show(new UpdateDialog.OnCancelListener() {
								@Override
								public void onCancel() {
									Logger.logInfo("OhaCtrl.loadPageByAssetRunnable cancel");
									synchronized (UpdateObject) {
										UpdateObject.notify();
										return;
									}
								}
							}, curVer, _version);

							// block until the update dialog wakes this thread
							synchronized (UpdateObject) {
								try {
									Logger.logInfo("OhaCtrl.loadPageByAssetRunnable waiting");
									// Only a notify on UpdateObject wakes this thread; an
									// interrupt is logged and the code continues as if woken.
									UpdateObject.wait();
									Logger.logInfo("OhaCtrl.loadPageByAssetRunnable done");
								} catch (InterruptedException e) {
									e.printStackTrace();
									Logger.logError("OhaCtrl.loadPageByAssetRunnable Exception:" + e.toString());
								}
							}

							// Looks again for a holder after waking. If the download produced one,
							// it is applied; otherwise the old page is marked ready and a toast is
							// posted through _h, because this thread is not the UI thread.
							ConnectionConfig _updatedHolder = ohaLoadIntf.GetUpdateHolder(modelName, configUrl, softUrl);
							Logger.logInfo("OhaCtrl.loadPageByAssetRunnable check new holder");

							if (_updatedHolder != null) {
								Logger.logInfo("OhaCtrl.loadPageByAssetRunnable check _newHolder!=null");
								_updatedHolder.pageIdx = _page.pageIdx;
								UpdatePage(_updatedHolder.modelName, _updatedHolder.configEntry, _updatedHolder.configUrl, _updatedHolder.softUrl, _updatedHolder.version, _updatedHolder.apiEntry, _updatedHolder.apiExtra);
								_page.version = _updatedHolder.version;
							}
							else {
								Logger.logInfo("OhaCtrl.loadPageByAssetRunnable check new holder=null");
								setDeviceReady(deviceExist);
								_h.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, 2131558480, 0).show();
									}
								});
							}

							// The dialog is closed and the update ended whether or not a new
							// holder arrived.
							if (_dialog_update_page != null) {
								_dialog_update_page.dismiss();
							}
							AppUtils.endUpdate();
						}
						else if (_newHolder == null) {
							if (!AppConfig.checkNetVersion) {
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage _newHolder=null,,", true);
								ohaLoadIntf.LoadPage(deviceExist, false);
							}
							setDeviceReady(deviceExist);
						}
						else {
							// Applies the pending holder; if that throws, the current page is
							// loaded instead.
							try {
								Logger.logInfo("ohactrl.loadPageByAssetRunnable.UpdatePage cp0");
								RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.UpdatePage=," + _newHolder.modelName + "," + _newHolder.configUrl, true);
								UpdatePage(_newHolder.modelName, _newHolder.configEntry, _newHolder.configUrl, _newHolder.softUrl, _newHolder.version, _newHolder.apiEntry, _newHolder.apiExtra);
							} catch (Exception e) {
								e.printStackTrace();
								Logger.logError("ohactrl.loadPageByAssetRunnable.UpdatePage cp0 Exception :" + e.toString());
								RecordDevInfo(curPlugInDevId, "A_EX", "ohactrl.loadPageByAssetRunnable.UpdatePage=Exception" + e.toString() + ",,", true);
								ohaLoadIntf.LoadPage(deviceExist, false);
							}
						}
					}
					else {
						RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.loadPageByAssetRunnable.LoadPage=,,", true);
						ohaLoadIntf.LoadPage(deviceExist, false);
						setDeviceReady(deviceExist);
					}

					// Marks that no page was added; the later branches use deviceExist instead.
					newPageIdx = -1;
				}
				else {
					Logger.logInfo("ohactrl.loadPageByAssetRunnable.add page cp0");

					OhaConfig.ConfigInfo _configInfo;

					// An HTTP config outside the server's API folder is read from configUrl.
					// Otherwise the global cache is tried first and the local config is used as a
					// fallback.
					if (isHttp && !configUrl.startsWith("http://www.vendor.example/OHA/OHA_API")) {
						if (OhaOptions.multiModel) {
							_configInfo = loadApiConfig(cacheModelName, false, configUrl);
						}
						else {
							_configInfo = loadApiConfig(modelName, false, configUrl);
						}
					}
					else if (globalCacheExists()) {
						_configInfo = loadApiConfig(cacheModelName, true, null, true);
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
					_page.softUrl = softUrl;
					_page.configUrl = configUrl;
					// strGetConfigURL reads the page just filled with softUrl and the raw
					// configUrl, so those must be set first.
					_page.configUrl = strGetConfigURL(isHttp, _page, modelName);
					_page.isHttp = isHttp;

					try {
						// Expects at least two API entries and two config entries; any missing
						// element throws, and all three fields become empty strings.
						String[] apiEntries = _configInfo.apiEntries;
						_page.apiEntry = apiEntries[0];
						_page.apiExtra = apiEntries[1];
						_page.configEntry = _configInfo.configEntries[1];
					} catch (Exception e) {
						e.printStackTrace();
						_page.apiEntry = "";
						_page.apiExtra = "";
						_page.configEntry = "";
					}

					Logger.logInfo("ohactrl.loadPageByAssetRunnable.write page modelname = " + modelName);
					_page.modelName = modelName;
					_page.version = _configInfo.version;

					boolean bReplacePage;

					// Once the limit is reached the page is flagged for replacement: later it is
					// reloaded with LoadPage rather than added, and its version is not saved.
					if (AppConfig.limitPageCount && pageList.size() >= AppConfig.maxPageCount) {
						_page.pageIdx = pageList.size();
						_page.version = _configInfo.version;
						pageList.set(_page.pageIdx, _page);
						bReplacePage = true;
					}
					else {
						_page.pageIdx = getNewPageIdx();
						if (AppConfig.logEnabled) Log.d("TENS", "OhaCtrl.loadPageByAssetRunnable _page.PageIdx = " + _page.pageIdx);
						pageList.add(_page);
						Logger.logInfo("OhaCtrl.loadPageByAssetRunnable, pageList.add(), _page.ConfigUrl=" + _page.configUrl);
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
								if (OhaOptions.brataLiaEnabled && modelName.contains("brataLia")) {
									_version = "file:///android_asset/ohaApi/brataLia" + File.separator;
								}
								else {
									_version = "file:///android_asset/ohaApi/" + cacheModelName.substring(1) + "/";
								}
								String assetPath = _version.replace("file:///android_asset/", "") + "Config.html";
								if (!AppUtils.assetExists(context, assetPath)) {
									if (OhaOptions.brataLiaEnabled && modelName.contains("brataLia")) {
										_version = "http://www.vendor.example/OHA/OHA_API/brataLia/";
									}
									else if (OhaOptions.useTestServer) {
										if (globalCacheExists() && modelName.startsWith("&")) {
											_version = "http://www.vendor.example/OHA/OHA_API" + cacheModelName.substring(1) + "/";
										}
										else {
											_version = "http://www.vendor.example/OHA/OHA_API/Test/" + cacheModelName.substring(1) + "/";
										}
									}
									else {
										_version = "http://www.vendor.example/OHA/OHA_API/" + cacheModelName.substring(1) + "/";
									}
								}
							}
							else {
								if (OhaOptions.brataLiaEnabled && modelName.contains("brataLia")) {
									// In this branch an brataLia model also has its configUrl pointed
									// at the bundled Config.html.
									_page.configUrl = "file:///android_asset/ohaApi/brataLia" + File.separator + "Config.html";
									_version = "file:///android_asset/ohaApi/brataLia" + File.separator;
								}
								else {
									_version = "file:///android_asset/ohaApi/" + cacheModelName + "/";
								}
								String assetPath = _version.replace("file:///android_asset/", "") + "Config.html";
								if (!AppUtils.assetExists(context, assetPath)) {
									if (OhaOptions.brataLiaEnabled && modelName.contains("brataLia")) {
										_version = "http://www.vendor.example/OHA/OHA_API/brataLia/";
									}
									else {
										_version = "http://www.vendor.example/OHA/OHA_API/" + cacheModelName.substring(1) + "/";
									}
								}
							}
						}
						else if (modelName.startsWith("&")) {
							if (OhaOptions.brataLiaEnabled && modelName.contains("brataLia")) {
								_version = "file:///android_asset/ohaApi/brataLia/";
							}
							else {
								_version = "file:///android_asset/ohaApi/" + modelName.substring(1) + "/";
							}
							String assetPath = _version.replace("file:///android_asset/", "") + "Config.html";
							if (!AppUtils.assetExists(context, assetPath)) {
								if (OhaOptions.brataLiaEnabled && modelName.contains("brataLia")) {
									_version = "http://www.vendor.example/OHA/OHA_API/brataLia/";
								}
								else {
									_version = "http://www.vendor.example/OHA/OHA_API/" + modelName.substring(1) + "/";
								}
							}
						}
						else {
							if (OhaOptions.brataLiaEnabled && modelName.contains("brataLia")) {
								_version = "file:///android_asset/ohaApi/brataLia/";
							}
							else {
								_version = "file:///android_asset/ohaApi/" + modelName + "/";
							}
							String assetPath = _version.replace("file:///android_asset/", "") + "Config.html";
							if (!AppUtils.assetExists(context, assetPath)) {
								if (OhaOptions.brataLiaEnabled && modelName.contains("brataLia")) {
									_version = "http://www.vendor.example/OHA/OHA_API/brataLia/";
								}
								else {
									_version = "http://www.vendor.example/OHA/OHA_API/" + modelName.substring(1) + "/";
								}
							}
						}

						try {
							// A failed icon download is only logged and does not abort the page
							// load.
							DownloadIconNew(_page.pageIdx, _version, false);
						} catch (Exception e) {
							e.printStackTrace();
							if (AppConfig.logEnabled) Log.e(AppConfig.logTag, "loadPageByAssetRunnable DownloadIconNew:Exception:" + e.toString());
						}

						if (bReplacePage) {
							ohaLoadIntf.LoadPage(lastIdx, false);
						}
						else {
							ohaLoadIntf.AddPage(lastIdx, false);
							verMgr.savePageVersion(_page, Boolean.TRUE);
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
						Logger.logInfo("Before LoadBgWebViewR case0, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(deviceExist, cacheModelName, configUrl, softUrl, false);
						Logger.logInfo("After LoadBgWebViewR case0");
						// Skips the API check entirely; the table is already saved at this point.
						if (AppConfig.skipNewApiCheck) {
							return;
						}
						if (!AppConfig.limitNewApiCheck || AppConfig.forceNewApiCheck) {
							Logger.logInfo("After LoadBgWebViewR case0.1");
							new Thread(new CheckNewApiRunnable(deviceExist, modelName, configUrl, softUrl, false, isHttp)).start();
						}
					}
					else {
						Logger.logInfo("Before LoadBgWebViewR case1, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
						LoadBgWebViewFunction(newPageIdx, cacheModelName, configUrl, softUrl, true);
						Logger.logInfo("After LoadBgWebViewR case1 softUrl=" + softUrl);
						if (AppConfig.skipNewApiCheck) {
							return;
						}
						if (!AppConfig.limitNewApiCheck || AppConfig.forceNewApiCheck) {
							new Thread(new CheckNewApiRunnable(newPageIdx, modelName, configUrl, softUrl, true, isHttp)).start();
						}
					}
				}
				else if (deviceExist >= 0) {
					Logger.logInfo("Before LoadBgWebViewR case2, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
					LoadBgWebViewFunction(deviceExist, modelName, configUrl, softUrl, false);
					Logger.logInfo("After LoadBgWebViewR case2");
					new Thread(new CheckNewApiRunnable(deviceExist, modelName, configUrl, softUrl, false, isHttp)).start();
				}
				else {
					Logger.logInfo("Before LoadBgWebViewR case3, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
					LoadBgWebViewFunction(newPageIdx, modelName, configUrl, softUrl, true);
					Logger.logInfo("After LoadBgWebViewR case3");
					new Thread(new CheckNewApiRunnable(newPageIdx, modelName, configUrl, softUrl, true, isHttp)).start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (_dialog_update_page != null) {
					_dialog_update_page.dismiss();
				}
				AppUtils.endUpdate();
			}

			Logger.logInfo("OhaCtrl.loadPageByAssetRunnable end, globalCacheExists=" + globalCacheExists());
		}

	}
}
