/*
 * Keeps the home screen's list of pages, one PageInfo per page from the offline controller plus an
 * optional brataLia entry, in step with the controller, the update database, saved preferences and
 * icon files on disk. initData builds the list, giving each page its titles, icons, tab slot,
 * version and update flag; reloadData clears and rebuilds it, and the add, remove and delete
 * methods change the controller and stored state before rebuilding or notifying the listener.
 * matchesPage and matchesPageOrFallback decide when two model and URL sets name the same page, and
 * findPageIndex and updateCachedPage search the list with them, strict test first. Icons live at
 * one fixed path under each page's resolved folder, so loadPageIcon, hasCustomIcon, saveIcon,
 * removePageIcon and getIconPath must agree on it. The context must be a Home, and setListener
 * must be called before any method that notifies.
 */
package com.syvimex.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.OhaUrlDownloader;
import com.syvimex.OHA.WebCtrl.ShareCtrl;
import com.syvimex.oha_api.API.OhaOptions;
import app.config.AppPrefs;
import app.bratalia.core.ConnectionConfig;
import app.util.AppLog;
import app.util.ImageUtils;
import app.datalog.IpLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class reads context, deviceManager, pathResolver, homeCtrl and tabManager but never assigns
 * them itself, so whatever creates an instance must set them before use.
 */
public abstract class DataMainList
{
	public static int pageCounter;
	public  static boolean  isMassMode;
	static public boolean hasBrataLiaPage = false ;
	protected int iconWidth;
    protected int iconHeight;
	public Drawable normalIcon  ;
	public String firstLabel = "" ;
	public String secondLabel = "" ;
	public String subtitle;
	public String title;
	public Drawable activeIcon  ;
	public Drawable inactiveIcon  ;
	public TabFlags tabState = new TabFlags() ;
	ShareCtrl webCtrl;
	/**
	 * Working list of pages; its positions are what removeTab, deletePageByOhaIndex, getPageIdAt,
	 * updateSameUrlPages and getPageUrlByIndex take, which differ both from each entry's tabIndex
	 * and from its ohaPageId.
	 */
	public List<PageInfo> deviceInfoList = new ArrayList<>() ;
	public List pageInfoList = new ArrayList<>() ;
	OhaCtrl deviceManager  ;
	UserBehaviorDb tabManager   ;
	/**
	 * Maps a page folder name such as OhaPage_5 to its root path; every icon path in this class is
	 * built on its result.
	 */
	protected OhaUrlDownloader pathResolver  ;
	protected String pageTitleKey= "" ;
	boolean isRefreshing = false ;
	Context context;
	byte  pageState = 1;
	Home home = null ;
	IpLocator.LocationInfo defaultState = new IpLocator.LocationInfo() ;
	int selectedCount = 0;
	
	public boolean isLoaded = false;
	public int selectedIndex = -1;
	public int currentOhaId = -1;
	public int lastIndex = -1;
	public String urlPrefix = "";
	public String urlSuffix = "";
	public String configUrl = "";
	public String softwareUrl = "";
	public String lastUrl = "";
	public String lastConfig = "";
	public String lastName = "";
	public int tabIndex = -1;
	PageListListener	listener;
	PageInfo pageInfo = new PageInfo();
	PageInfo tempPageInfo = new PageInfo();
	public String modelName = "";
	public String pageName = "";
	
	public boolean isEnabled = false;
	public boolean isSynced = false;
	public boolean isDirty = false;
	public int pageIndexValue = -1;
	public boolean isFirst = false;
	public int countValue = 0;
	public int defaultLevel = 2;
	protected int minIndex = -1;
	protected int maxIndex = -1;
	/**
	 * Update database holding pending page updates and title-bar marks; destroy closes and clears
	 * it, after which initData does nothing.
	 */
	protected PageUpdateDatabase homeCtrl;

	public boolean isOnline = false ;
	long startTime;
	long endTime;
	long createTime;
	long updateTime;
	long lastTime;
	
	String pageTableNamePrefix = "OhaWebPageTable_";
	String pageTableSuffix = "/PageTable";
	
	/**
	 * Folder name for a page id: id 5 gives OhaPage_5 and the brataLia id -2 gives OhaPage_-2.
	 */
	private String pageDirName(int nbyOhaIndex) {
		String strTemp = "OhaPage_"+nbyOhaIndex;
		return strTemp;
	}

	/**
	 * Deletes children depth first because a directory must be empty before File.delete removes
	 * it; a path that does not exist is left alone.
	 */
	private void deleteRecursively(File fileOrDir) {
	    if (!fileOrDir.exists()) {
	      return;
	    }
	    if (fileOrDir.isDirectory()) {
	        for (File child : fileOrDir.listFiles()) {
				deleteRecursively(child);
			}
		}
		fileOrDir.delete();
	}
		

	/**
	 * state 2 / flag 0 marks pages from the controller, state 0 / flag 0 the brataLia entry.
	 * ohaPageId -1 means no controller page and -2 the brataLia page.
	 */
	public static class PageInfo {
		/**
		 * Together with flag this tells the entry's source: controller pages keep 2,
		 * addBrataLiaPage sets 0, and addBrataLiaPage finds an existing brataLia entry by the pair
		 * 0 and 0.
		 */
		public Byte state = (byte) 2 ;
		public Byte flag = 0 ;
		public String title = "" ;
		public String subtitle = "";
		public String modelName = "";
		public String pageName = "";
		public String softwareUrl = "" ;
		/**
		 * Only filled in initData when the titles come from saved preferences; otherwise it stays
		 * null.
		 */
		public String longUrl = null ;
		public String configUrl = "" ;
		public Drawable icon = null ;
		public Drawable tabActiveIcon = null ;
		public Drawable tabInactiveIcon = null ;
		/**
		 * Position among the tabs; -1 means no tab slot, and shiftPageIndexes leaves -1 entries
		 * unchanged.
		 */
		public int tabIndex = -1 ;
		public int ohaPageId = -1 ;
		public boolean isMini = false ;
		public boolean isHidden = false ;
		/**
		 * True for the page chosen as its model's favourite, whose saved key is the model name,
		 * then _and_, then the software URL.
		 */
		public boolean isSameUrl = false ;
		public boolean isNew = false ;
		public boolean isActive	 = true ;
		/**
		 * Set when the update database holds a newer page; cleared once the installed version
		 * equals the new one or when updatePageInternal runs.
		 */
		public boolean needsUpdate = false;
		public String pageVersion =  null;
		public String newPageVersion = null;
		public boolean isEnabledApi = true;
		/**
		 * createdTime holds the yyyyMMddHHmm stamp of install or update, while updatedTime is
		 * filled with the icon path from getIconPath.
		 */
		public String createdTime = "";
		public String updatedTime = "";
		public boolean isSelected = false;
	}

	/**
	 * Holder for a tab's enabled flag and level, the level starting at 2 like defaultLevel.
	 */
	public class TabFlags {
		public boolean enabled = false ;
		public int level = 2 ;
		/** The device the tab state took over is a Bluetooth one. */
		public boolean isBluetooth = false ;
	}
	
	/**
	 * Runs the strict comparison first and, only if it fails, runs it again with model names cut
	 * at the first colon when AppConfig.colonMatch is set; with colonMatch false the second call
	 * repeats the first and cannot change the result.
	 */
	public static boolean matchesPageOrFallback(String orgSoftUrl,
			String orgConfigUrl,
			String orgModel,
			String targetSoftUrl,
			String targetConfigUrl,
			String targetModel) {
	
		boolean bEquals = matchesPage(orgSoftUrl,
				orgConfigUrl,
				orgModel,
				targetSoftUrl,
				targetConfigUrl,
				targetModel,
				false);
		if (bEquals)
			return true;
	
		return matchesPage(orgSoftUrl,
				orgConfigUrl,
				orgModel,
				targetSoftUrl,
				targetConfigUrl,
				targetModel,
				AppConfig.colonMatch);
	}
		
	/**
	 * Compares by software URL and model after all four URLs pass through
	 * OhaSettings.toNonFileNameUrl; the config URLs only take part in the null check. Any
	 * exception, for example from a null org URL, is logged and gives false.
	 */
	static public boolean matchesPage(String strSoftURL_org,
			String strConfigURL_org,
			String strModel_org,
			String strSoftURL_target,
			String strConfigURL_target,
			String strModel_target,
			boolean bSplitColon) {
		boolean ret = false;
	try {
		if (AppConfig.logEnabled) {
			AppLog.logInfo("CompareDev cp0  strSoftURL_org="+strSoftURL_org);
			AppLog.logInfo("CompareDev cp0  strConfigURL_org="+strConfigURL_org);
			AppLog.logInfo("CompareDev cp0  strSoftURL_target="+strSoftURL_target);
			AppLog.logInfo("CompareDev cp0  strConfigURL_target="+strConfigURL_target);
		}
		strSoftURL_org = OhaSettings.toNonFileNameUrl(strSoftURL_org);		
		strConfigURL_org = OhaSettings.toNonFileNameUrl(strConfigURL_org);
		strSoftURL_target = OhaSettings.toNonFileNameUrl(strSoftURL_target);		
		strConfigURL_target = OhaSettings.toNonFileNameUrl(strConfigURL_target);
		
		String srcModel = strModel_org;
		String destModel = strModel_target;
		if ( (strSoftURL_org.length()>0 && !strSoftURL_org.startsWith("api")) ) {
			// non-api pages are compared by URL only
			srcModel = destModel;
		}
		else if (bSplitColon) {
			// With bSplitColon only the part before the first colon counts, so models ab:1 and
			// ab:2 both become ab and compare equal.
			srcModel = srcModel.split(":")[0];
			destModel = destModel.split(":")[0];
		}
		
		int nSoftURL_target = 0;
		if (strConfigURL_org != null && srcModel != null
				&& strSoftURL_target != null && strConfigURL_target != null && destModel != null)
		{
			// An exact URL and model match is enough; otherwise, with equal models, a trailing
			// /default.html is stripped from each side in turn and the URLs compared again.
			if ((strSoftURL_org.compareTo(strSoftURL_target) == 0) && (srcModel.compareTo(destModel) == 0)) {
				ret = true;
			}
			else if (srcModel.compareTo(destModel) == 0) {
				// Example: org a/b/default.html and target a/b become a/b and a/b and match; the
				// org stays stripped when the target is checked next, so both sides ending in
				// /default.html also end up equal.
				int nIndex_org = strSoftURL_org.indexOf("default.html");
				if( -1 != nIndex_org){
					strSoftURL_org = strSoftURL_org.replace("/default.html", "");
					int nSoftURL_tre = strSoftURL_org.compareTo(strSoftURL_target);
					if (nSoftURL_tre == 0) {
						ret = true;
					}
				}
				
				nSoftURL_target = strSoftURL_target.indexOf("default.html");
				if( -1 != nSoftURL_target){
					strSoftURL_target = strSoftURL_target.replace("/default.html", "");
					int nSoftURL_tre = strSoftURL_org.compareTo(strSoftURL_target);
					if (nSoftURL_tre == 0) {
						ret = true;
					}
				}
			}
		}
	}
	catch (Exception e) {
		e.printStackTrace();
		AppLog.logError("CompareDev Exception:" + e.toString() );
	}
		return ret;
	}	
	
	/**
	 * Passes the number straight to the update database's deleteById; deviceInfoList is left as it
	 * is.
	 */
	public void removeTabAt(int n) {
		homeCtrl.deleteById(n);
	}
	
	
	public void onReset()
	{
		
	}


	/**
	 * Returns the icon from the OhaOptions.curDir path under the page table. An icon lying
	 * directly under img is moved there first, replacing any icon already present, so later calls
	 * load the moved file.
	 */
	public Drawable loadPageIcon(int nbyOhaIndex)
	{
		String pageid = pageDirName(nbyOhaIndex) ;
		String strRoot = pathResolver.resolvePath(pageid);
        String path = strRoot+pageTableSuffix + "/img/icon.png"  ;
        String path2 = strRoot+pageTableSuffix + OhaOptions.curDir + "/img/icon.png"  ;
        File file = new File(path);
        if (file.exists()) {
        	file = new File(path2);
        	if (file.exists()){
                deleteRecursively(file);
        	}
          	// The target folder may not exist yet, and renameTo does not create it.
          	file.getParentFile().mkdirs();
        	File file2 = new File(path);
        	file2.renameTo(file);
        }
        return Drawable.createFromPath(path2) ;
	}
	
	
    /**
     * Takes a list position, not a tab index; a position at or past the end gives -1.
     */
    public int getPageIdAt(int nSelIndex) {
        if(nSelIndex < deviceInfoList.size()){
        	return deviceInfoList.get(nSelIndex).ohaPageId ;
        }
        
        return -1;
    }

	
	/**
	 * Fills deviceInfoList from the controller, adding the brataLia entry first when it is enabled
	 * and owned. Nothing happens without an open update database, and with bNeedReset false
	 * existing entries stay and new ones are appended after them.
	 */
	void initData(boolean bNeedReset)
	{
		AppLog.logInfo("DataMainList.initData START  bNeedReset="+bNeedReset);
		Home pContext = (Home) context ;

		PageUpdateDatabase pHomeCtrl = homeCtrl;
		
		if (pHomeCtrl == null) return;
		if (pHomeCtrl.isClosed()) return;	

		if (bNeedReset){
			deviceInfoList.clear();
		}
		
		PageInfo DeviceInfoTemp ;
		
		List PageList = null;

		// Tab numbering starts after the fixed tabs: with both the home and extra tabs shown the
		// first page gets index 2, and 3 when the brataLia tab is counted as well.
		int nTabIndex = 0;
		if (AppConfig.showHomeTab) {
			nTabIndex++;
		}
		if (AppConfig.showExtraTab) {
			nTabIndex++;
		}

		// Renumbering is forced on reset, whenever any page indexes are saved, or for one specific
		// stored app version; otherwise only pages that already have a saved index are renumbered.
		boolean bNeedSaveIndex = false;
		int[] iPageIndex = AppPrefs.loadPageIndexes();
		if (bNeedReset || iPageIndex.length > 0 || AppPrefs.appVersion.equals("Beta_1.0.70"))
			bNeedSaveIndex = true;

		if (!AppConfig.brataliaDisabled)
		{
			// The brataLia entry goes into the list before the controller pages and takes one tab
			// slot when it has a saved tab index or legacy mode is on.
			if (AppPrefs.haveBrataliaPro) {
				AppLog.logInfo("DataMainList.initData addoMassProPage  ");
				addBrataLiaPage();
				if ( (AppPrefs.tabBrataliaProIndex != -1) || (AppConfig.legacyMode) ) {
					nTabIndex++;
				}
			}
		}
		
		OhaCtrl offlineCtrl = this.deviceManager;
		if (offlineCtrl != null) {
			
			//add all pages in ohacontroller
			PageList = offlineCtrl.getPageList();
			int nSize = PageList.size();
			
			for (int j=0; j<nSize ; j++)
			{
				DeviceInfoTemp = new PageInfo();
				DeviceInfoTemp.state = (byte) 2 ;
				DeviceInfoTemp.flag = 0 ;
				// The controller's list position j is turned into the page id that keys every
				// other controller call below.
				int nPageId = offlineCtrl.getPageIdByList(j);
				
				DeviceInfoTemp.softwareUrl =  offlineCtrl.getSoftwareUrl(nPageId);
				DeviceInfoTemp.configUrl =  offlineCtrl.getConfigUrl(nPageId);
				
				
				AppLog.logInfo("DataMainList.initData DeviceInfoTemp.strSoftwareUrl=  "+DeviceInfoTemp.softwareUrl);
				AppLog.logInfo("DataMainList.initData AppGenWebPagePath=  "+AppConfig.baseUrl);
				// Both URLs are normalised so the generated-page filter compares like with like;
				// the filter only applies when brataLia is disabled and filterGenPages is on.
				String strTargetUrl = OhaSettings.toNonFileNameUrl(DeviceInfoTemp.softwareUrl);
				
				String strRealApiUrl = OhaSettings.toNonFileNameUrl(AppConfig.baseUrl);
				if ((AppConfig.brataliaDisabled) && (AppConfig.filterGenPages) && strTargetUrl.indexOf(strRealApiUrl)<0){
					// skip pages outside the generated page path
				}
				else{
					// The id is passed through byte, so it keeps its value only within -128 to
					// 127.
					DeviceInfoTemp.ohaPageId =  (byte) nPageId;
					DeviceInfoTemp.isEnabledApi = offlineCtrl.getIsEnableApiUi(nPageId);
					
					// A custom icon file wins; otherwise the controller's icon is used, and a
					// fixed app drawable when the controller has none.
					if (hasCustomIcon(nPageId)) {
						DeviceInfoTemp.icon = loadPageIcon(nPageId);
					}
					else {
						DeviceInfoTemp.icon = offlineCtrl.getIconDrawable(nPageId);
						if (DeviceInfoTemp.icon==null){
							DeviceInfoTemp.icon = context.getResources().getDrawable(2131099770);
						}
					}
						
					DeviceInfoTemp.tabActiveIcon = offlineCtrl.getTabIconActDrawable(nPageId);
					DeviceInfoTemp.tabInactiveIcon = offlineCtrl.getTabIconInactDrawable(nPageId);
					
					DeviceInfoTemp.modelName = offlineCtrl.getModelName(nPageId);
					DeviceInfoTemp.pageName = offlineCtrl.getPageName(nPageId);
					
					// Controller titles are used when the model does not start with & and the
					// ampersand rule is not ignored, or for page id -1; otherwise titles saved in
					// preferences are used, where the string null means none was saved.
					if ((DeviceInfoTemp.modelName.indexOf("&")!=0 && !AppConfig.ignoreAmpersandRule) || nPageId == -1){
						DeviceInfoTemp.title = offlineCtrl.getTitle(nPageId);
						DeviceInfoTemp.subtitle = offlineCtrl.getSubtitle(nPageId);
						
					}
					else{
						String strName = AppPrefs.getPageTitle(DeviceInfoTemp.modelName,nPageId);
						String strTabName = AppPrefs.getPageSubtitle(DeviceInfoTemp.modelName,nPageId);
						if (!strName.equals("null")){
							DeviceInfoTemp.title = strName;
						}
						else{
							DeviceInfoTemp.title = offlineCtrl.getTitle(nPageId);
						}
						if (!strTabName.equals("null")){
							DeviceInfoTemp.subtitle = AppPrefs.getPageSubtitle(DeviceInfoTemp.modelName,nPageId);
							if (DeviceInfoTemp.subtitle==null)
								DeviceInfoTemp.subtitle = offlineCtrl.getSubtitle(nPageId);
						}
						else{
							DeviceInfoTemp.subtitle = offlineCtrl.getSubtitle(nPageId);
						}
						DeviceInfoTemp.longUrl = offlineCtrl.getLongUrl(nPageId);
					}
					
					if (AppConfig.logEnabled) Log.d("test", "DataMainList init:"+DeviceInfoTemp.ohaPageId+";"+DeviceInfoTemp.tabIndex+";"+DeviceInfoTemp.modelName+";"+DeviceInfoTemp.softwareUrl+";"+DeviceInfoTemp.configUrl);
					// When the update database lists a newer page the entry is flagged; if the
					// installed version already equals the new one the stale row is deleted and
					// the flag cleared. An exception here, such as a null installed version,
					// leaves the flag set, and the pages are told the result either way.
					if (homeCtrl!=null){
						if (homeCtrl.hasPageUpdate(DeviceInfoTemp.modelName,DeviceInfoTemp.softwareUrl) )
						{
							DeviceInfoTemp.needsUpdate = true;
							try{		
								String strOldVersion = offlineCtrl.getPageVersion(nPageId);
								DeviceInfoTemp.newPageVersion = homeCtrl.getNewVersion(DeviceInfoTemp.modelName,DeviceInfoTemp.softwareUrl);
								AppLog.logInfo("DataMainList PageVersion :strOldVersion"+strOldVersion+ "DeviceInfoTemp.strNewPageVersion="+DeviceInfoTemp.newPageVersion);					
								if (strOldVersion.equals(DeviceInfoTemp.newPageVersion)){
									homeCtrl.deletePage(DeviceInfoTemp.modelName,DeviceInfoTemp.configUrl,DeviceInfoTemp.softwareUrl);
									DeviceInfoTemp.needsUpdate  = false;
								}
							}catch(Exception e){
								e.printStackTrace();
							}	
							((Home) this.context).sendEventToPages(DeviceInfoTemp.modelName,DeviceInfoTemp.softwareUrl,DeviceInfoTemp.needsUpdate,DeviceInfoTemp.newPageVersion,DeviceInfoTemp.configUrl);
						}
					}

					DeviceInfoTemp.pageVersion = offlineCtrl.getPageVersion(nPageId);
					// The index saved for the model and URL pair is tried first, then the one
					// saved for the model alone.
					int nPageIndex = AppPrefs.getPageIndexForPair(DeviceInfoTemp.modelName,DeviceInfoTemp.softwareUrl,nPageId);
					AppLog.logInfo("DataMainList :nPageIndex cp0 ="+nPageIndex);
					if (nPageIndex == -1) {
						nPageIndex = AppPrefs.getPageIndex(DeviceInfoTemp.modelName,nPageId);
					}
					AppLog.logInfo("DataMainList :nPageIndex cp1 ="+nPageIndex);
					
					// Example: with nTabIndex at 2 and three pages, forced renumbering gives them
					// 2, 3 and 4 and saves each. Without it, a page with no saved index keeps -1
					// and takes no slot, and the others are packed from nTabIndex in controller
					// order.
					if (bNeedSaveIndex) {
						AppLog.logInfo("DataMainList :nPageIndex cp2 ="+nTabIndex);
						nPageIndex = nTabIndex;
						AppPrefs.savePageIndexForPair(DeviceInfoTemp.modelName,DeviceInfoTemp.softwareUrl,nPageId,nTabIndex);
						nTabIndex++;
					}
					else if (nPageIndex!=-1){
						nPageIndex = nTabIndex;
						AppPrefs.savePageIndexForPair(DeviceInfoTemp.modelName,DeviceInfoTemp.softwareUrl,nPageId,nPageIndex);
						nTabIndex++;
					}
					DeviceInfoTemp.tabIndex = (byte) nPageIndex;
					if (AppConfig.logEnabled) Log.d("test", String.format("DataMainList :%d_%d_%d_%s_%s", nTabIndex, DeviceInfoTemp.ohaPageId, DeviceInfoTemp.tabIndex, DeviceInfoTemp.title, DeviceInfoTemp.modelName));
					DeviceInfoTemp.createdTime = OhaSettings.getOhaUpdateDate(nPageId);
					DeviceInfoTemp.updatedTime = getIconPath(nPageId); 
					
				
					DeviceInfoTemp.isNew  = false ;
					

					// The first page seen for a model with no saved favourite, stored as the
					// string null, becomes the favourite and is saved, so later pages of that
					// model are not marked.
					String strSameUrlPage = AppPrefs.getFavoritePage(DeviceInfoTemp.modelName);
					if (strSameUrlPage.equals(DeviceInfoTemp.modelName+"_and_"+DeviceInfoTemp.softwareUrl) ||  strSameUrlPage.equals("null"))
					{
						DeviceInfoTemp.isSameUrl = true;
						
						if (strSameUrlPage.equals("null"))
							AppPrefs.saveFavoritePage(DeviceInfoTemp.modelName,DeviceInfoTemp.modelName + "_and_" + DeviceInfoTemp.softwareUrl);
					}
					else
						DeviceInfoTemp.isSameUrl = false;
													
					AppLog.logInfo( "mListDeviceInfo.add cp2 DeviceInfoTempn OhaPageIndex = " + DeviceInfoTemp.ohaPageId);
					deviceInfoList.add(DeviceInfoTemp);
				}
			}
		}
		
		return;		
	}
	
	
	
	/**
	 * Clears both lists and rebuilds with forced renumbering, so tab indexes come out consecutive
	 * in controller order.
	 */
	public void reloadData() {
		pageInfoList.clear() ;
		deviceInfoList.clear() ;
		
		this.initData(true);
	}
	
	/**
	 * Deletes the folder OhaPage_<id> directly under the app's private files directory, with
	 * everything inside it.
	 */
	public void clearPageCache(int nOhaIndex)
	{
		Context crrCtx = context;
	
		String strRootPath = crrCtx.getFilesDir().getPath();
		String strPageId = pageDirName(nOhaIndex);
		
		strRootPath += File.separator + strPageId;		
		AppLog.logInfo("rmPageCurCache start:" + strRootPath);
		File file = new File(strRootPath);
		deleteRecursively(file);
		
		AppLog.logInfo("rmPageCurCache done:" + strRootPath);		
		return;
	}
	
	/**
	 * Flags the listed page matching the given model and URLs as needing an update, trying the
	 * strict comparison over the whole list before the looser one. If the installed version equals
	 * the new one, ignoring case, the stale row is deleted and the flag cleared. On a match the
	 * listener and the pages are told once; with no match nothing happens.
	 */
	public void updateCachedPage(String strModel, String strSoftwareUrl,String strConfigUrl) {
		boolean isOK = false;
		PageInfo deviceInfoTemp = new PageInfo();
		for (int i=0; i < deviceInfoList.size();i++) {
			deviceInfoTemp = deviceInfoList.get(i);
			isOK = DataMainList.matchesPage(deviceInfoTemp.softwareUrl,
					deviceInfoTemp.configUrl,
					deviceInfoTemp.modelName,
					strSoftwareUrl,
					strConfigUrl,
					strModel,
					false);
			if (isOK){
				
				deviceInfoTemp.needsUpdate = true ;
				try{
					deviceInfoTemp.newPageVersion =  homeCtrl.getNewVersion(strModel,strSoftwareUrl);
					String strOldVersion = deviceManager.getPageVersion(deviceInfoTemp.ohaPageId);
					if (strOldVersion.equalsIgnoreCase(deviceInfoTemp.newPageVersion))
					{
						homeCtrl.deletePage(deviceInfoTemp.modelName,deviceInfoTemp.configUrl,deviceInfoTemp.softwareUrl);
						deviceInfoTemp.needsUpdate = false ;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				isOK = true;
				break;
			}
		}

		
		if (!isOK) {// retry with the looser comparison
			for (int i=0; i < deviceInfoList.size();i++) {
				deviceInfoTemp = deviceInfoList.get(i);
				if (DataMainList.matchesPageOrFallback(deviceInfoTemp.softwareUrl,
						deviceInfoTemp.configUrl,
						deviceInfoTemp.modelName,
						strSoftwareUrl,
						strConfigUrl,
						strModel)){
					
					deviceInfoTemp.needsUpdate = true ;
					try{
						deviceInfoTemp.newPageVersion =  homeCtrl.getNewVersion(strModel,strSoftwareUrl);
						String strOldVersion = deviceManager.getPageVersion(deviceInfoTemp.ohaPageId);
						if (strOldVersion.equalsIgnoreCase(deviceInfoTemp.newPageVersion))
						{
							homeCtrl.deletePage(deviceInfoTemp.modelName,deviceInfoTemp.configUrl,deviceInfoTemp.softwareUrl);
							deviceInfoTemp.needsUpdate = false ;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					isOK = true;
					break;
				}
			}
		}
	
		// deviceInfoTemp still holds the matched entry here, because both loops break as soon as
		// they find it.
		if (isOK) {
			listener.onPageChanged() ;
			
			((Home) context).sendEventToPages(deviceInfoTemp.modelName,deviceInfoTemp.softwareUrl,deviceInfoTemp.needsUpdate,deviceInfoTemp.newPageVersion,strConfigUrl);
		}
	}
	
	
	public void setListener(PageListListener aListener)	{
		listener = aListener;
	}

	/**
	 * Records a title-bar click for the page; any database error is printed and ignored.
	 */
	public void setPageOptions(String strModel_org,String strSoftware_org, String strConfig_org){
		try {
			homeCtrl.markTitleBarClicked(strModel_org,strSoftware_org, strConfig_org);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Finds the tab-manager item by its update-date string and sets its description; an unknown
	 * date gives -1 and changes nothing.
	 */
	public void setTabTitle(String strUpdateDate, String strTitle) {
		int n = tabManager.getItemIndexByDate(strUpdateDate);
		if (n != -1){
			tabManager.updateDescription(n, strTitle);
		}
	}
	

	/**
	 * onPagesRefreshed follows addPage; onPageChanged follows updates, title refreshes and
	 * cache-update matches.
	 */
	public interface PageListListener {
		void onPagesRefreshed();
		public void onPageChanged() ;
	}
	
	/**
	 * Adds a page built from this object's own fields, with urlSuffix used as the software URL,
	 * state 2, flag 0, and pageIndexValue narrowed to a byte as the page id.
	 */
	public boolean addDefaultPage(byte nTabIndex) {
    	return addPage(nTabIndex,(byte) 2,(byte) 0,
    			modelName,pageName,title,
    			subtitle,configUrl,urlSuffix,
    			(byte)pageIndexValue,normalIcon,inactiveIcon,activeIcon);
    }

	/**
	 * Appends a page unless findPageIndex already finds it, returning false for a known page and
	 * true after adding. The icon is written only if no icon file exists yet, and a failure there
	 * is printed without stopping the add.
	 */
	public boolean addPage(byte nTabIndex,byte nPageState,byte nPageCreation, String strModel,String strPageName,String strShortDesc,String strLongDesc,String strConfigUrl,String strSoftwareUrl,
    		byte nbyOhaIndex,Drawable icon,Drawable inactiveIcon,Drawable activeIcon) {
		boolean isOK = true;
		
		

		int nIndex = findPageIndex(strModel, strSoftwareUrl, strConfigUrl);
  		if (nIndex != -1) {
  			isOK = false;
  		}
  		else {
  			if (AppConfig.logEnabled) Log.d("tag", String.format("DataMainList AddPage  %s_%s", strShortDesc,strLongDesc));
  			PageInfo DeviceInfoTemp = new PageInfo();
  			DeviceInfoTemp.tabIndex = nTabIndex;
			DeviceInfoTemp.state = nPageState ;
			DeviceInfoTemp.flag = nPageCreation ;
			DeviceInfoTemp.modelName = strModel ;
			DeviceInfoTemp.pageName = strPageName;
			DeviceInfoTemp.softwareUrl = strSoftwareUrl ;
			DeviceInfoTemp.title = strShortDesc ;
			DeviceInfoTemp.subtitle = strLongDesc ;
			DeviceInfoTemp.ohaPageId = nbyOhaIndex ;
			DeviceInfoTemp.configUrl = strConfigUrl ;	
			DeviceInfoTemp.pageVersion = deviceManager.getPageVersion(nbyOhaIndex);
            DeviceInfoTemp.isNew  = true ;
            DeviceInfoTemp.icon = icon;
            DeviceInfoTemp.tabActiveIcon = activeIcon;
            DeviceInfoTemp.tabInactiveIcon = inactiveIcon;
            // The same yyyyMMddHHmm stamp is kept on the entry and saved through OhaSettings for
            // the page id, where initData reads it back on the next rebuild.
            DeviceInfoTemp.createdTime = currentTimestamp();
    		
    		try {
    			saveIcon(nbyOhaIndex,ImageUtils.toBitmap(icon));
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		DeviceInfoTemp.updatedTime = getIconPath(nbyOhaIndex); 
  			
  			AppLog.logInfo( "mListDeviceInfo.add cp4 DeviceInfoTempn OhaPageIndex = " + DeviceInfoTemp.ohaPageId);
            deviceInfoList.add(DeviceInfoTemp) ;
            listener.onPagesRefreshed() ;

    		OhaSettings.setOhaUpdateDate(nbyOhaIndex,DeviceInfoTemp.createdTime);
    		
    		isOK = true;
  		}
  		
  		return isOK;
  	}
	

	/**
	 * Returns the tabIndex, not the list position, of the first entry matching the given model and
	 * URLs, strict test over the whole list before the looser one, or -1 when none matches. The
	 * given page is passed as org, so its URL decides whether models are compared.
	 */
	public int findPageIndex(String strModel, String strSoftware, String strConfig) {
  		int nResult = -1;

  		PageInfo DeviceInfoTemp = new PageInfo();
  		String strSoftwareUrl;
  		String strConfigUrl;
  		String strModelName;
  		boolean bFound = false;

  		int nSize = 	deviceInfoList.size();
  		for (int i=0; i < nSize; i++) {
  			DeviceInfoTemp = deviceInfoList.get(i);
  			strSoftwareUrl = DeviceInfoTemp.softwareUrl;
  			strConfigUrl = DeviceInfoTemp.configUrl;
  			strModelName = DeviceInfoTemp.modelName;
			bFound = DataMainList.matchesPage(strSoftware, 
					strConfig,
					strModel,
					strSoftwareUrl,
					strConfigUrl,
					strModelName,
					false);
  			if (bFound) {
  				nResult = DeviceInfoTemp.tabIndex;
  				break;
  			}
  		}
  		
  		if (bFound == false) {// retry with the looser comparison
  	  		for (int i=0; i < nSize; i++) {
  	  			DeviceInfoTemp = deviceInfoList.get(i);
  	  			strSoftwareUrl = DeviceInfoTemp.softwareUrl;
  	  			strConfigUrl = DeviceInfoTemp.configUrl;
  	  			strModelName = DeviceInfoTemp.modelName;
  	  			
  	  			bFound = DataMainList.matchesPageOrFallback(strSoftware, 
						strConfig,
						strModel,
						strSoftwareUrl,
						strConfigUrl,
						strModelName
  						);
  	  			if (bFound) {
  	  				nResult = DeviceInfoTemp.tabIndex;
  	  				break;
  	  			}
  	  		}
  		}

  		return nResult;
  	}	

    /**
     * True when an icon file exists at the same OhaOptions.curDir path that getIconPath builds.
     */
    public boolean hasCustomIcon(int nbyOhaIndex)
    {
        boolean ret = false;
        String pathname = pageDirName(nbyOhaIndex) ;
        String path = pathResolver.resolvePath(pathname)+pageTableSuffix + OhaOptions.curDir + "/img/icon.png"  ;
        File file = new File(path);
    	if (file.exists()){
    		ret = true;
    	}
        return ret;
    }	  	
	
    /**
     * Removes the entry at list position nSelIndex. Controller pages, id 0 or more, are removed
     * from the controller with their icon, and their saved tab index becomes -1; the brataLia
     * entry clears its ownership flags and shifts the remaining indexes down by one. Other entries
     * are untouched before the list is rebuilt.
     */
    public void removeTab(int nSelIndex){
    	currentOhaId = -1 ;
    	
    	int nbyOhaIndex = deviceInfoList.get(nSelIndex).ohaPageId;
    	String strModel = deviceInfoList.get(nSelIndex).modelName;
    	String strSoftwareUrl = deviceInfoList.get(nSelIndex).softwareUrl;
    	if(nbyOhaIndex >= 0){
        	OhaCtrl offlineCtrl = this.deviceManager;
        	if (offlineCtrl != null) 
        	{
        		offlineCtrl.removePage(nbyOhaIndex);
        	}
        	
        	removePageIcon(nbyOhaIndex);
        	deviceInfoList.remove(nSelIndex) ;

			AppPrefs.savePageIndexForPair(strModel,strSoftwareUrl,nbyOhaIndex,-1);
    	}
    	else if(strModel.equals("brataLia")){
    		
    		deviceInfoList.remove(nSelIndex) ;
    		AppPrefs.setHaveBrataliaPro(false);
    		AppPrefs.setTabBrataliaProIndex(-1);

			shiftPageIndexes(false);
    	
    	}

        reloadData() ;

        if (AppConfig.logEnabled) Log.d("tag", String.format("DataMainList remove TAB %d oha page:%d", nSelIndex, nbyOhaIndex));
    }
    
    /**
     * Like removeTab, but first unregisters the page while the controller still lists it, since
     * unregisterPage looks its settings up there; a failure there is printed and the removal goes
     * on. The brataLia entry is also recognised by id -2, and its saved titles are reset to the
     * string null.
     */
    public void deletePageByOhaIndex(int nSelIndex,int nbyOhaIndex){
    	AppLog.logInfo("DeletePageByOhAIndex start nSelIndex="+nSelIndex+ ";nbyOhaIndex="+nbyOhaIndex);
    	try {
    		unregisterPage(nbyOhaIndex);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    				
    	
    	if (currentOhaId == nbyOhaIndex)
    		currentOhaId = -1 ;
    	
    	String strModel = deviceInfoList.get(nSelIndex).modelName;
    	String strSoftwareUrl = deviceInfoList.get(nSelIndex).softwareUrl;

    	if(nbyOhaIndex >= 0){
        	OhaCtrl offlineCtrl = this.deviceManager;
        	if (offlineCtrl != null) 
        	{
        		offlineCtrl.removePage(nbyOhaIndex);
        	}
        	removePageIcon(nbyOhaIndex);
        	deviceInfoList.remove(nSelIndex) ;
        	AppPrefs.savePageIndexForPair(strModel,strSoftwareUrl,nbyOhaIndex,-1);
    	}
    	else if((strModel.equals("brataLia")) || (nbyOhaIndex == -2)){
    		
    		deviceInfoList.remove(nSelIndex) ;
    		AppPrefs.setHaveBrataliaPro(false);
    		AppPrefs.setTabBrataliaProIndex(-1);
    		AppPrefs.savePageTitle(strModel,nbyOhaIndex,"null");
    		AppPrefs.savePageSubtitle(strModel,nbyOhaIndex,"null");
			shiftPageIndexes(false);
    	
    	}

        reloadData() ;

        if (AppConfig.logEnabled) Log.d("tag", String.format("DataMainList remove TAB %d oha page:%d", nSelIndex, nbyOhaIndex));
    }

    /**
     * Current local time as twelve digits from year to minute, the stamp format used for
     * createdTime and the saved update dates.
     */
    String currentTimestamp() {
	    Calendar calendar  = Calendar.getInstance();
	    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		String dateStr = df.format(calendar.getTime());
	    return dateStr;
	}
	
    public int getSelectedIndex() {
    	return maxIndex;
    }
	
	
    /**
     * Returns the first entry with this page id, or null; -2 finds the brataLia entry.
     */
    public PageInfo getDeviceInfoByOhaId(int _nOhaID) {
		int nSize = deviceInfoList.size();
		PageInfo _DeviceInfoTemp = new PageInfo();		
		AppLog.logInfo("GetDevInfo _nOhaID=" + _nOhaID + ";nSize=" + nSize + ";DevManagerWebView");
		for (int i=0; i < nSize; i++) {
			_DeviceInfoTemp = deviceInfoList.get(i);			
			AppLog.logInfo("GetDevInfo _nOhaID=" + _nOhaID + "; _DeviceInfoTemp.nOhaPageIndex=" + _DeviceInfoTemp.ohaPageId + ";DevManagerWebView");
			if (_nOhaID == _DeviceInfoTemp.ohaPageId) {
				return _DeviceInfoTemp;				
			}
		}
		
    	return null;
    }
    
    /**
     * Returns the software URL at list position _nIndex, or null when the position is outside the
     * list.
     */
    public String getPageUrlByIndex(int _nIndex) {
    	
    	int nSize = deviceInfoList.size();
		PageInfo _DeviceInfoTemp = new PageInfo();
		
		AppLog.logInfo("GetPageUrlByIndex _nIndex=" + _nIndex + ";nSize=" + nSize + ";DevManagerWebView");
		
		for (int i=0; i < nSize; i++) {
			_DeviceInfoTemp = deviceInfoList.get(i);			
			AppLog.logInfo("GetPageUrlByIndex _nIndex=" + _nIndex + "; _DeviceInfoTemp.nOhaPageIndex=" + _DeviceInfoTemp.ohaPageId + ";DevManagerWebView");
			if (_nIndex == i) {
				AppLog.logInfo("GetPageUrlByIndex check ok _nIndex=" + _nIndex + "; _DeviceInfoTemp.strSoftwareUrl=" + _DeviceInfoTemp.softwareUrl + ";DevManagerWebView");
				return _DeviceInfoTemp.softwareUrl;
			}
		}
		
    	return null;    	
    }
    
        /**
         * Example: page 5 gives resolvePath("OhaPage_5") + "/PageTable" + OhaOptions.curDir +
         * "/img/icon.png".
         */
        public String getIconPath(int nbyOhaIndex)
        {
            String path = pathResolver.resolvePath(pageDirName(nbyOhaIndex))+pageTableSuffix + OhaOptions.curDir + "/img/icon.png"  ;
            return path ;
        }

        	/**
        	 * With nState true every entry but position 0 moves up one slot; with false all move
        	 * down one, so after the brataLia tab goes, indexes 3 and 4 become 2 and 3. Entries at
        	 * -1 stay -1, but every visited entry's index is saved again.
        	 */
        	public void shiftPageIndexes(boolean nState){
        		int nSize = deviceInfoList.size();
        		if(nState){
        			for(int i = 1;i < nSize;i++){
        				if(deviceInfoList.get(i).tabIndex != -1){
        					deviceInfoList.get(i).tabIndex++;
        				}
            			AppPrefs.savePageIndexForPair(deviceInfoList.get(i).modelName,deviceInfoList.get(i).softwareUrl,deviceInfoList.get(i).ohaPageId,deviceInfoList.get(i).tabIndex);        			}
        		}
        		else{
        			for(int i = 0;i < nSize;i++){
        				if(deviceInfoList.get(i).tabIndex != -1){
        					deviceInfoList.get(i).tabIndex--;
        				}
            			AppPrefs.savePageIndexForPair(deviceInfoList.get(i).modelName,deviceInfoList.get(i).softwareUrl,deviceInfoList.get(i).ohaPageId,deviceInfoList.get(i).tabIndex);
        			}
        		}
        	}

        	/**
        	 * Reloads titles, subtitles and custom icons on a background thread. The loop walks a
        	 * copy of the list, so later adds or removes do not disturb it, but it changes the
        	 * shared PageInfo objects in place and calls the listener from that thread, not the UI
        	 * thread.
        	 */
        	public void refreshTitles()
            {
            	final List<PageInfo> pageSnapshot = new ArrayList<>(deviceInfoList);
            	Thread thread = new Thread(new Runnable(){
            		
            		
                    @Override
                    public void run() {
                    	
                    	int nSize = pageSnapshot.size();
                    	AppLog.logInfo("RefreshTitle start size="+nSize);
                    	
                    	for (int i=0; i < nSize;i++) {
                    		PageInfo dtemp = pageSnapshot.get(i);
                    		int nbyOhaIndex = dtemp.ohaPageId;
                    		
                    		if (nbyOhaIndex >= 0){
                    		
    	                
    	                		boolean bIsMiniApp = OhaSettings.isMiniApp(dtemp.softwareUrl);
    	                		AppLog.logInfo("RefreshTitle bIsMiniApp="+bIsMiniApp);
        	                	// Saved titles are used for & models that are not mini apps, or
        	                	// for every page when the ampersand rule is ignored; the string
        	                	// null means none was saved, so the controller's value is used
        	                	// instead.
        	                	if ((dtemp.modelName.indexOf("&")==0 && !bIsMiniApp) || AppConfig.ignoreAmpersandRule){
        	                		String strName = AppPrefs.getPageTitle(dtemp.modelName,nbyOhaIndex);
        	    					String strTabName = AppPrefs.getPageSubtitle(dtemp.modelName,nbyOhaIndex);
        	    					if (!strName.equals("null")){
        	    						dtemp.title = strName;
        	    					}
        	    					else{
        	    						dtemp.title = deviceManager.getTitle(nbyOhaIndex);
        	    					}
        	    					if (!strTabName.equals("null")){
        	    						dtemp.subtitle = strTabName;
        	    					}
        	    					else{
        	    						dtemp.subtitle = deviceManager.getSubtitle(nbyOhaIndex);
        	    					}
        	    					if (hasCustomIcon(nbyOhaIndex))
        	    						dtemp.icon = loadPageIcon(nbyOhaIndex);
        	                	}
        	                	else{
        	                		dtemp.title = deviceManager.getTitle(nbyOhaIndex);
        	                		dtemp.subtitle = deviceManager.getSubtitle(nbyOhaIndex);
        	                		
        	                	}
        	                	AppLog.logInfo("RefreshTitle strName="+dtemp.title+"strName="+dtemp.subtitle);	
                    		}
                    		
    	                	
                    		
                    	}
                    	
                    	// In legacy mode the listener is not told about the refresh.
                    	if (!AppConfig.legacyMode)
                    		listener.onPageChanged() ;
                    	
                    }
                    });

            	thread.start();
            	}
    
    
    
    /**
     * Deletes only the icon file at the getIconPath location; the page folder itself stays.
     */
    public void removePageIcon(int nbyOhaIndex)
    {
        String pageid = pageDirName(nbyOhaIndex) ;
        String path = pathResolver.resolvePath(pageid)+pageTableSuffix + OhaOptions.curDir + "/img/icon.png"  ;
        File file = new File(path);
        
    	if (file.exists()){
    		deleteRecursively(file);
    	}
    }    	
    	
    /**
     * For a controller page, id 0 or more, clears its saved titles, update row, URL cache,
     * mini-app flag and controller options file, all keyed by its connection config; negative ids
     * do nothing. The page must still be in the controller, since its config is looked up there by
     * position.
     */
    public void unregisterPage(int nbyOhaIndex)
    {
    	if ( nbyOhaIndex>-1) {
    		int nPageIndex = deviceManager.getPageIdxByPageId(nbyOhaIndex);
    		ConnectionConfig cfg = deviceManager.getPageList().get(nPageIndex);

			String imagePath = cfg.imagePath;
			
			String ModelName= deviceManager.getModelName(nbyOhaIndex);
			AppPrefs.savePageTitle(ModelName,nbyOhaIndex,"null");
			AppPrefs.savePageSubtitle(ModelName,nbyOhaIndex,"null");
			// Pages whose audioFile starts with one fixed vendor URL also switch isOnline and the
			// saved ForGmp setting off.
			if (cfg.audioFile.indexOf("http://www.vendor.example/") == 0) {
				isOnline = false;
    			AppPrefs.setForGmp(false);
			}
			
			
			// The config's group name, image path and audioFile fill the model, software and
			// config slots of removeCachedPage.
			removeCachedPage(cfg.groupName,imagePath,cfg.audioFile);
    			

			OhaSettings.clearUrlCacheSave(cfg.audioFile);
    		OhaSettings.clearMiniAppFlag(cfg.audioFile);
    		String strSettingFileName = cfg.audioFile+"/oha_controller_options.txt";
    		OhaSettings.clearOhaCtrlOption(strSettingFileName);
    		
    	}
    }
    	
    
    /**
     * Writes the bitmap as a PNG at the getIconPath location, creating folders as needed. An
     * existing file is never overwritten and gives false; a write error is logged and also gives
     * false. The quality 100 has no effect for PNG, which is lossless.
     */
    public boolean saveIcon(int nbyOhaIndex,Bitmap bitmap){
    	boolean isOK = false;
    	String pageid = pageDirName(nbyOhaIndex) ;
        String path = pathResolver.resolvePath(pageid)+pageTableSuffix + OhaOptions.curDir + "/img/icon.png"  ;
        File file = new File(path);
        if (file.exists())
        {
        	return false;
        }
        file.getParentFile().mkdirs();
    	FileOutputStream fos = null;
    	try{
    		fos = new FileOutputStream(path);
    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    		isOK = true;
    	}catch(Exception e){
    		AppLog.logError("SetIconDrawable Exception:" + e.toString() );
    		e.printStackTrace();
    	}finally{
    		if(fos!=null){
    			try {
    				fos.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}	
    		}
    	}
    	
    	return isOK;
    }
    
    /**
     * Marks the page as freshly updated and also deletes its pending update row.
     */
    public void updatePage(int nbyOhaIndex) {
    	updatePageInternal(nbyOhaIndex,true);
	}    
    
    /**
     * Every entry with this page id, not just the first, is marked new, gets this object's tab
     * icons and a fresh timestamp, and loses its update flag; with bDel its update row is deleted
     * too, errors printed and ignored. The listener hears once, and only if something matched.
     */
    public void updatePageInternal(int nbyOhaIndex,boolean bDel) {
		boolean isOK = false;
    	
    	for (int i=0; i < deviceInfoList.size();i++) {
    		if (deviceInfoList.get(i).ohaPageId == nbyOhaIndex) {
    			deviceInfoList.get(i).state = (byte) 2 ;
    			deviceInfoList.get(i).flag = 0 ;
    			deviceInfoList.get(i).isNew  = true ;
    			deviceInfoList.get(i).tabActiveIcon = activeIcon ;
    			deviceInfoList.get(i).tabInactiveIcon = inactiveIcon ; 
    			
    			deviceInfoList.get(i).needsUpdate =  false ;
    			
    			String strUpdateDate = currentTimestamp();
    			deviceInfoList.get(i).createdTime = strUpdateDate;
    			OhaSettings.setOhaUpdateDate(nbyOhaIndex,strUpdateDate);
    			
    			if (bDel)
    			{
					try{
			    		homeCtrl.deletePage(deviceInfoList.get(i).modelName,deviceInfoList.get(i).configUrl,deviceInfoList.get(i).softwareUrl);
    	            }catch(Exception e){
			        	e.printStackTrace();
    	            }
    			}
    			
    			isOK = true;
    		}
    	}

    	if (isOK) {
			if (AppConfig.logEnabled) Log.d("test", String.format("DataMainList UpdatePage:%d_%s", nbyOhaIndex, this.title));
    		listener.onPageChanged() ;
    	}
    }
    
    /**
     * Makes the entry at nSelIndex its model's favourite: entries of that model with the same
     * software URL are marked and the favourite key saved, while others of that model are unmarked
     * and other models are untouched.
     */
    public void updateSameUrlPages(int nSelIndex){
    	String strModelId = deviceInfoList.get(nSelIndex).modelName;
    	String strSoftwareUrl = deviceInfoList.get(nSelIndex).softwareUrl;

    	int nSize = deviceInfoList.size();
    	    	
    	for(int i = 0;i < nSize;i++){
    		if(deviceInfoList.get(i).modelName.equals(strModelId)){
    			if(deviceInfoList.get(i).softwareUrl.equals(strSoftwareUrl)){
    				deviceInfoList.get(i).isSameUrl = true;
    				AppPrefs.saveFavoritePage(strModelId, deviceInfoList.get(i).modelName + "_and_" + deviceInfoList.get(i).softwareUrl);
    			}
    			else{
    				deviceInfoList.get(i).isSameUrl = false;
    			}
    		}
    	}

    }
    
  /**
   * The entry with state 0 and flag 0 is the brataLia page, so a second call while one is listed adds
   * nothing. It always uses page id -2, which keys its saved titles, update date and icon folder
   * "OhaPage_-2".
   */
  public void addBrataLiaPage()
  {
	  // Nothing is added while brataLia is turned off, and the loop below stops a second brataLia
	  // entry being listed.
	  if (AppConfig.brataliaDisabled)
		  return;
	  
	  int nSize = deviceInfoList.size();
	  for(int i = 0;i < nSize;i++){
		  if(deviceInfoList.get(i).state == (0) && 
				  deviceInfoList.get(i).flag == (0)){
			  return;
		  }
	  }
      PageInfo DeviceInfoTemp = new PageInfo() ;
      Drawable obj1 = context.getResources().getDrawable(2131099892);
      Drawable obj2 = context.getResources().getDrawable(2131099756);
      Drawable obj3 = context.getResources().getDrawable(2131099755);
      DeviceInfoTemp.icon = obj1;
      DeviceInfoTemp.tabActiveIcon = obj3;
      DeviceInfoTemp.tabInactiveIcon = obj2;	                    
      DeviceInfoTemp.state = 0 ;
      DeviceInfoTemp.flag = 0 ;
      DeviceInfoTemp.title = context.getResources().getString(2131558609);
      DeviceInfoTemp.subtitle = context.getResources().getString(2131558608);
      DeviceInfoTemp.modelName = "brataLia";
      
      // Saved titles override the resource strings only in legacy mode; the string null means
      // nothing was saved.
      if (AppConfig.legacyMode) {
    	  String strName = AppPrefs.getPageTitle(DeviceInfoTemp.modelName,-2);
          String strTabName = AppPrefs.getPageSubtitle(DeviceInfoTemp.modelName,-2);
          
          if (!strName.equals("null")){
              if (AppConfig.legacyMode)
            	  DeviceInfoTemp.title = strName;
          }


          if (!strTabName.equals("null")){
              DeviceInfoTemp.subtitle = AppPrefs.getPageSubtitle(DeviceInfoTemp.modelName,-2);
              if (DeviceInfoTemp.subtitle==null)
                  DeviceInfoTemp.subtitle = context.getResources().getString(2131558608);
              
          }
      }

      // Legacy mode forces the configured default tab slot and saves it; otherwise the slot saved
      // in preferences is used, narrowed to a byte.
      if (AppConfig.legacyMode){
    	  DeviceInfoTemp.tabIndex = AppConfig.brataliaDefaultIndex;
    	  AppPrefs.setTabBrataliaProIndex(DeviceInfoTemp.tabIndex);
      }
      else{
    	  DeviceInfoTemp.tabIndex =  (byte) AppPrefs.tabBrataliaProIndex;
      }
      
      DeviceInfoTemp.isMini = false ;
      DeviceInfoTemp.isHidden = false ;
      
      DeviceInfoTemp.pageName = "old_bratalia";
      DeviceInfoTemp.pageVersion = "1.0";
      DeviceInfoTemp.isNew  = false ;
	  DeviceInfoTemp.isActive = true ;	      
	  DeviceInfoTemp.ohaPageId = -2;
	  
	  String strUpdateDate;
	  // An empty stored date is what triggers writing one, so the date is set on the first add and
	  // kept afterwards.
	  strUpdateDate = OhaSettings.getOhaUpdateDate(-2);
	  if (strUpdateDate.length()==0){
		  strUpdateDate = currentTimestamp();
		  OhaSettings.setOhaUpdateDate(-2,strUpdateDate);
	  }
	  
	  DeviceInfoTemp.createdTime = strUpdateDate;
	  
	  try{
		  // saveIcon writes only when no icon file exists, so the legacy icon is placed once.
		  if (AppConfig.legacyMode) {
			  Drawable obj4 = context.getResources().getDrawable(2131099910);
			  saveIcon(-2,ImageUtils.toBitmap(obj4));
		  }
	  }catch(Exception e){
	  	  e.printStackTrace();
	  }
	  DeviceInfoTemp.updatedTime = getIconPath(-2);
	  
		String strSameUrlPage = AppPrefs.getFavoritePage(DeviceInfoTemp.modelName);
		// The brataLia favourite key uses pageName instead of a URL: "brataLia_and_old_bratalia".
		if (strSameUrlPage.equals(DeviceInfoTemp.modelName+"_and_"+DeviceInfoTemp.pageName) ||  strSameUrlPage.equals("null"))
		{
			DeviceInfoTemp.isSameUrl = true;
			
			if (strSameUrlPage.equals("null"))
				AppPrefs.saveFavoritePage(DeviceInfoTemp.modelName,DeviceInfoTemp.modelName + "_and_" + DeviceInfoTemp.pageName);
		}
		else
			DeviceInfoTemp.isSameUrl = false;
	  
	  
	  AppLog.logInfo( "mListDeviceInfo.add cp0 DeviceInfoTempn OhaPageIndex = " + DeviceInfoTemp.ohaPageId);
      deviceInfoList.add(DeviceInfoTemp) ;
      
      // Marks brataLia as owned, which initData checks before it calls this method.
      AppPrefs.setHaveBrataliaPro(true);
      
      if (AppConfig.logEnabled) Log.d("test", "DataMainList addoMassProPage:"+DeviceInfoTemp.ohaPageId+";"+DeviceInfoTemp.tabIndex+";"+DeviceInfoTemp.title+";"+DeviceInfoTemp.softwareUrl+";"+DeviceInfoTemp.configUrl);	  
  }  

  /**
   * Asks the update database whether the title bar was clicked for this URL, page and app; without
   * a database the answer is true.
   */
  protected boolean canAddPage(String strUrl, String strPageName, String strAppName) {
	  if (homeCtrl != null){
          return homeCtrl.isTitleBarClicked(strUrl,strPageName,strAppName);
	  }
	  
      return true;
	}
  
  
  /**
   * Closes the update database and drops it; initData then returns early, while other methods that
   * use homeCtrl directly expect it to be non-null.
   */
  public void destroy()
  {
      homeCtrl.close() ;
      homeCtrl = null ;
  }
  
    /**
     * Returns the database's deletePage result; unregisterPage calls this with config values in
     * the model, software and config slots.
     */
    public boolean  removeCachedPage(String strModelId,String strSoftwareUrl,String strConfigUrl) {

    	boolean bOK;
        bOK = homeCtrl.deletePage(strModelId,strSoftwareUrl,strConfigUrl) ;
        
      return bOK ;
  }
}
