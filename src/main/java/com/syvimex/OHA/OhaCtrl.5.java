/*
 * Keeps a list of PageInfo pages alongside the device list held by OhaApi, and answers per-page
 * questions by index: config URLs, names, versions, icons and device ids. initView prepares the
 * view, preferences and a BackgroundPageLoader whose callbacks pass finished downloads to
 * ohaLoadIntf and wake any thread waiting on UpdateObject, then calls initOhaApi last. initOhaApi
 * builds the OhaApi and sends its plug, sub-device and script events on to ohaPlugListener and
 * ohaWebInterface. The callbacks record the current plug state in fields that the lookups read
 * later, so every interface field must be assigned before initView runs.
 */
package com.syvimex.OHA;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import com.syvimex.OHA.WebCtrl.BackgroundPageLoader;
import com.syvimex.OHA.WebCtrl.DownloadCallback;
import com.syvimex.OHA.WebCtrl.LoadCallback2;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;
import app.bluetooth.control.BooleanCallback;
import app.bluetooth.control.DeviceCallback;
import app.bluetooth.control.ListCallback;
import api.OhaApi;
import app.config.AppPrefs;
import app.config.BluetoothScanListener;
import log.Logger;
import app.bratalia.core.CommandCallback;
import app.bratalia.core.ExecCallback;
import model.PageInfo;
import app.bratalia.core.ParamStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.Semaphore;

public class OhaCtrl {

	/**
	 * Static and shared by all instances; initView sets it back to 1 each time it runs.
	 */
	public static int OhaApiVersion = 1;

	private Context context;
	private LayoutInflater _inflater;
	private OhaApi ohaApi;
	private UiVersionManager verMgr;
	/**
	 * ApiIntf
	 */
	private BooleanCallback brataliaApiIntf;
	private DeviceCallback ohaApiIntf;
	private ListCallback ohaAppIntf;

	/**
	 * WebIntf
	 */
	private OhaCallback ohaLoadIntf;
	private DownloadCallback ohaWebInterface;
	private BackgroundPageLoader ohaLoadPageBg;
	/**
	 * OhaPlugListener
	 */
	private CommandCallback ohaPlugListener;

	private BurnDevice ohaBurnInterface;

	/**
	 * Id of the device from the latest plug-out event, set in onStatus and read later by the
	 * detach thread.
	 */
	private int curPlugOutDevId;
	/**
	 * Id from the latest plug-in event; the sub-device callbacks use it to tag their log records
	 * because their own arguments carry no id.
	 */
	private int curPlugInDevId;
	/**
	 * getPageVersion returns this for enabled pages whose groupName starts with "&"; onDownloadOk
	 * replaces it unless AppConfig.keepApiVersion is set.
	 */
	private String curApiVer;
	private String SoftwareUrl;
	private String HW_ModelName;
	private boolean isDevPlugged = false;
	private View progContentView = null;
	private View rootView = null;
	private Handler _h = null;
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_edit;

	/**
	 * On a device plug-in, if this timer is non-null, webSemaphore is released and the timer is
	 * cancelled and purged, which ends a pending page-load wait.
	 */
	private Timer webLoadTimer;
	private Semaphore webSemaphore;
	BluetoothScanListener mOhaBleInterface;
	private OhaUrlDownloader _ohaUrlDownload;
	private int currentPageIndex;
	private ArrayList<PageInfo> pageList;
	/**
	 * Used as a monitor by both download callbacks, which call notify on it, so it must be
	 * assigned before any page download finishes or fails.
	 */
	Object UpdateObject;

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
		for (int i = 0; i < ohaApi.getDevList().size(); i++) {
			ParamStore item = (ParamStore) ohaApi.getDevList().get(i);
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
		PageInfo curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return false;
		return curItem.enabled;
	}

	public String getLongUrl(int pageIndex) {
		PageInfo curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.category;
	}

	public String getModelName(int pageIndex) {
		PageInfo curItem = getPageHolder(pageIndex);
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
			PageInfo page = pageList.get(i);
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
	 * The PageInfo status field serves as the page id throughout this class.
	 */
	public int getPageId(int pageIndex) {
		PageInfo item = null;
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

	public ArrayList<PageInfo> getPageList() {
		return pageList;
	}

	public String getPageName(int pageIndex) {
		PageInfo curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.sortKey;
	}

	/**
	 * For pages whose groupName starts with "&", an enabled page reports the shared curApiVer and
	 * a disabled one reports its own title.
	 */
	public String getPageVersion(int pageIndex) {
		PageInfo curItem = getPageHolder(pageIndex);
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
		for (int i = 0; i < ohaApi.getDevList().size(); i++) {
			ParamStore item = (ParamStore) ohaApi.getDevList().get(i);
			if (item.length == pageIndex) {
				return item.suffix;
			}
		}
		return "";
	}

	public String getSoftwareUrl(int pageIndex) {
		PageInfo curItem = getPageHolder(pageIndex);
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
		for (int i = 0; i < ohaApi.getDevList().size(); i++) {
			ParamStore item = (ParamStore) ohaApi.getDevList().get(i);
			if (item.length == pageIndex) {
				if (item.data == null) {
					return "";
				} else {
					for (int j = 0; j < item.data.length - 1; j++) {
						str += String.format("%02X:", item.data[j]);
					}
					str += String.format("%02X", item.data[item.data.length - 1]);
					Logger.logInfo("getStatus=" + str);
					return str;
				}
			}
		}
		return str;
	}

	public String getSubtitle(int pageIndex) {
		PageInfo curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.suffix;
	}

	public String getTitle(int pageIndex) {
		PageInfo curItem = getPageHolder(pageIndex);
		if (curItem == null)
			return null;
		return curItem.prefix;
	}

	public String[] getTitleArray(int pageIndex) {
		PageInfo curItem = getPageHolder(pageIndex);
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
		for (int i = 0; i < ohaApi.getDevList().size(); i++) {
			ParamStore item = (ParamStore) ohaApi.getDevList().get(i);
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
		PageInfo curItem = getPageHolder(pageIndex);
		if (curItem == null) {
			Logger.logError("OhaCtrl.getUiConfigUrl cp, getPageHolder= null");
			return null;
		}

		if (curItem.groupName.startsWith("&")) {
			if (globalCacheExists()) {// Global Data
				_configUrl = "http://api.vendor.example/OHA/OHA_API";
			} else {
				_configUrl = "file:///android_asset/ohaApi";
			}
			_configUrl += File.separator + curItem.groupName.split(":")[0].substring(1) + File.separator
					+ "Config.html";
			Logger.logInfo("OhaCtrl.getUiConfigUrl cp, _configUrl=" + _configUrl);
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
		PageInfo curItem = getPageHolder(pageIndex);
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
				for (int i = 0; i < ohaApi.getDevList().size(); i++) {
					ParamStore item = (ParamStore) ohaApi.getDevList().get(i);
					if (item.length == curPlugOutDevId) {
						// When OhaApi reports a duplicate of this device, the method returns
						// early, so neither the web events nor ohaPlugListener.onStatus are sent.
						if (ohaApi.hasDuplicateDev(item)) {
							Logger.logInfo("OhaCtrl.bIsHaveSameBdDevice true");
							return;
						}
						Logger.logInfo("OhaCtrl.bIsHaveSameBdDevice false");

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
				((ParamStore) ohaApi.getDevList().get(length)).hasData = bConnected;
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

					Logger.logInfo("OhaCtrl.initOhaApi.onDevPlugIn cp0");
					ohaPlugListener.onDataReceived(length, modelName, verName, softName);
				} catch (Exception e) {
					e.printStackTrace();
					RecordDevInfo(length, "F_EX", "OHA API onDevPlugIn Exception:" + e.toString(), true, false);
				}
			}

			@Override
			public void onBatchReceived(String modelName, String verName, String softName, String key, String iv,
					String data) throws Exception {
				Logger.logInfo("OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugIn(" + modelName + ", "
						+ verName + ", " + softName + ", " + key + ", " + iv + ", " + data + ")");
				String log1 = "API.OhaCtrl.OhaCtrl.SubDevPlugIn(+" + curPlugInDevId + "," + modelName + ")" + softName
						+ ";" + verName;
				RecordDevInfo(curPlugInDevId, "F_EVEN", log1, true, false);
				ohaPlugListener.onBatchReceived(modelName, verName, softName, key, iv, data);
			}

			@Override
			public void onRecordReceived(String modelName, String versionName, String softwareName) throws Exception {
				Logger.logInfo(
						"OhaCtrl.initOhaApi.OhaDeviceListener.SubDevPlugOut(" + modelName + ", " + versionName + ", " + softwareName + ")");
				String log1 = "API.OhaCtrl.SubDevPlugOut(+" + curPlugInDevId + "," + modelName + ")" + softwareName + ";"
						+ versionName;
				RecordDevInfo(curPlugInDevId, "F_EVEN", log1, true, false);
				// For "&" models, softwareName is replaced with the same Config.html URL that
				// getUiConfigUrl builds, before it is passed on.
				if (modelName.startsWith("&")) {
					String _configUrl;
					if (globalCacheExists()) {// Global Data
						_configUrl = "http://api.vendor.example/OHA/OHA_API";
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
				Logger.logInfo("OhaCtrl jsCmd:" + command);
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
				Logger.logInfo("OhaCtrl :" + device.getName());
				// Found devices are forwarded only when a scan listener has been set.
				if (mOhaBleInterface != null) {
					mOhaBleInterface.onDeviceFound(device);
				}
			}

			@Override
			public void onScanStateChanged(boolean scanning) {
				mOhaBleInterface.onScanStateChanged(scanning);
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
			public void onIconDownload(int pageId, String audioFile) throws Exception {
				DownloadIconNew(pageId, audioFile, true);
			}

			@Override
			public void onDownloadOk(String strNewVer, PageInfo holder) {
				try {
					try {
						Logger.logInfo("OhaCtrl downloadOK() Version=" + holder.title + ";ConfigUrl" + holder.imagePath);
						// A failure to build the UI is logged and the method goes on, so
						// ohaLoadIntf is still told of the new config.
						verMgr.createUi(holder);
					} catch (Exception ex) {
						ex.printStackTrace();
						Logger.logError("OhaCtrl downloadOK() Exception:" + ex.toString());
					}
					Logger.logInfo("OhaCtrl downloadOK() cp0 pageList.size()=" + pageList.size());

					for (int i = 0; i < pageList.size(); i++) {
						Logger.logInfo(
								"OhaCtrl downloadOK()  pageList.i=" + i + "pageList.get(i).PageId=" + pageList.get(i).status);
						Logger.logInfo("OhaCtrl downloadOK()  pageList.i=" + i + "_holder.PageId=" + holder.status);
						// Only the first page whose status equals the downloaded holder's status
						// is updated.
						if (pageList.get(i).status != holder.status) {
							continue;
						} else {
							Logger.logInfo("OhaCtrl downloadOK() before NotifyUpdate");
							RecordDevInfo(curPlugInDevId, "A_EVEN", "ohactrl.downLoadOK=" + holder.groupName + ","
									+ holder.audioFile + "," + holder.imagePath + ",_newVer" + strNewVer, true);

							String strConfigUrl = holder.imagePath;
							// When URL caching is on for this audioFile, the config URL comes from
							// OhaConfig instead of the holder's imagePath.
							if (OhaSettings.getUrlCacheSaveFlag(holder.audioFile)) {
								strConfigUrl = OhaConfig.getConfigHtmlUrl(holder.audioFile, holder.groupName, false);
								Logger.logInfo("OhaCtrl downloadOK() strConfigUrl = " + strConfigUrl);
							}
							// The version passed alongside the new one is the stored page's title.
							ohaLoadIntf.onConfigure(holder.groupName, holder.sortKey, holder.audioFile, strConfigUrl,
									pageList.get(i).title, strNewVer, holder.prefix, holder.suffix);

							// The shared API version follows the download only for enabled "&"
							// pages and only when AppConfig.keepApiVersion is false.
							if (!AppConfig.keepApiVersion && holder.groupName.startsWith("&")
									&& pageList.get(i).enabled) {
								Logger.logInfo("OhaCtrl.downLoadOK curApiVer=" + curApiVer + ";new = " + strNewVer);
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
						Logger.logInfo("OhaCtrl.downLoadOK done");
					} catch (Exception ex) {
						ex.printStackTrace();
						Logger.logError("OhaCtrl.downLoadOK Exception:" + ex.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onDownloadFail() {
				try {
					Logger.logInfo("OhaCtrl.downLoadFail waiting");
					synchronized (UpdateObject) {
						// A failed download also notifies, so a waiting thread is never left
						// blocked by a failure.
						UpdateObject.notify();
					}
					Logger.logInfo("OhaCtrl.downLoadFail done");
				} catch (Exception ex) {
					ex.printStackTrace();
					Logger.logError("OhaCtrl.downLoadFail Exception:" + ex.toString());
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

}
