/*
 * Keeps the in-memory page table (pageList) in step with app file storage and with the one-step
 * undo/redo state held in SharedPreferences. UpdatePage calls UpdatePageCache, which saves the old
 * version, title and subtitle under the Prev* keys, writes the new values into the PageInfo and
 * rotates the page folders from new to current and from current to previous. It then notifies
 * ohaLoadIntf, saves the table and marks the device ready and locked. backToPrev and forwordToNext
 * swap folders and metadata through the Prev* and Next* keys. The remaining methods wrap OhaApi
 * device calls and check network access.
 */
package com.syvimex.OHA;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import bluetooth.OhaApi;
import app.config.BluetoothScanListener;
import page.PageInfo;
import util.Logger;
import app.util.PopupHelper;
import util.UpdateDialog;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class OhaCtrl {
	
	// ------- background of page -------
	private ArrayList<PageInfo> pageList;
	/**
	 * Holds the Prev* and Next* values for one undo/redo step; writes go through pref_edit and
	 * each group of writes ends with commit().
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_edit;
	private ConnectivityManager conMgr;
	
	private UrlDownloader _ohaUrlDownload;
	BluetoothScanListener mOhaBleInterface;

	// ------- BT Variable -------
	private OhaApi ohaApi = null;
	/**
	 * Device id that Test sends all of its commands to; it starts at 0.
	 */
	private int curPlugInDevId = 0;

	/**
	 * Used by checkNetwork to post its debug toasts.
	 */
	private Handler _h;
	private Context context;
	/**
	 * Changed only by UpdatePage, and only when API pages are on, the model name starts with "&"
	 * and the updated page is enabled.
	 */
	private String curApiVer;
	private OhaLoadInterface ohaLoadIntf;
	UpdateDialog _dialog_update_page;
	/**
	 * Supplies the base folder and the UI version used to name each page's versioned previous
	 * folder.
	 */
	private VersionManager verMgr;

	/**
	 * Writes the bitmap as a full-quality PNG to img/icon.png under the page's curDir folder,
	 * which is found by passing the page's directory name to _ohaUrlDownload.resolvePath. Any
	 * failure is only printed.
	 */
	public void SetIconDrawable(int in_nIndex,Bitmap in_bitmap) {
		String _strPageIconDir = _ohaUrlDownload.resolvePath(getDirName(in_nIndex)) ;
		String _strNewPageIconDir = _strPageIconDir +OhaOptions.curDir +"/img/icon.png";
		File _image_file = new File(_strPageIconDir +"/img/icon.png");
		// default icon resource
		Bitmap _default_icon = BitmapFactory.decodeResource(context.getResources(),2131099892 );

		FileOutputStream out =null;
        try {
			// FileOutputStream throws FileNotFoundException when the img folder is missing; the
			// catch below only prints it, and finally still closes any stream that was opened.
			out = new FileOutputStream(_strNewPageIconDir);
			in_bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			try {
				if(out!=null)
					out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}	
	
	public void SetOhaBleInterface(BluetoothScanListener in_BluetoothScanListener){
		mOhaBleInterface = in_BluetoothScanListener;
	}

	/**
	 * Passes the id and UUID unchanged to ohaApi.onHelloDevice.
	 */
	public void SimOhaPlug(int nId,String strUuid){
		ohaApi.onHelloDevice(nId, strUuid);
			
		}

	/**
	 * Sends five fixed command strings to curPlugInDevId in order. Each command is retried while
	 * runOhaApiCmd returns -1, up to three attempts. The counters are reset between commands, so
	 * every command gets its own three tries. An exception skips the remaining commands and is
	 * only printed.
	 */
	public void Test() {
		Logger.logInfo("BtTest start");
		int nCount = 0;
		int nRet = -1;
		try {
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "04:00:01");
				Logger.logInfo("BtTest nCount=" + nCount);
			}
			
			// Logs an error whenever the counter has reached three.
			if(nCount >=3){
				Logger.logError("BtTest fail=" + nCount);
			}
			
			nCount = 0;
			nRet = -1;
			
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "02:00:00:05:00:00:AA:AA");
				Logger.logInfo("BtTest nCount=" + nCount);
			}
			if(nCount >=3){
				Logger.logError("BtTest fail=" + nCount);
			}

			nCount = 0;
			nRet = -1;
			
			
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "02:01:00:05:00:00:AA");
				Logger.logInfo("BtTest nCount=" + nCount);
			}
			if(nCount >=3){
				Logger.logError("BtTest fail=" + nCount);
			}

			nCount = 0;
			nRet = -1;
			
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "04:01:08:53:54:02:06:00:45:00:06");
				Logger.logInfo("BtTest nCount=" + nCount);
			}
			
			if(nCount >=3){
				Logger.logError("BtTest fail=" + nCount);
			}

			nCount = 0;
			nRet = -1;
			
			while(nRet == -1  && nCount < 3 ) {
				nCount++;
				nRet = ohaApi.runOhaApiCmd(curPlugInDevId, "04:01:08:53:54:02:06:01:45:00:07");
				Logger.logInfo("BtTest nCount=" + nCount);
			}
			
			if(nCount >=3){
				Logger.logError("BtTest fail=" + nCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * An unknown id is logged and nothing changes. Only a change from enabled to disabled rebuilds
	 * the page's URLs; every other call just stores the new flag.
	 */
	public void UpdateConfigOptions(int in_nId,boolean in_bEnable){

		PageInfo _holder = getPageHolder(in_nId);
		if(_holder == null)
		{
			Logger.logInfo("OhaCtrl.UpdateConfigOptions _holder = null return");
			return ;
		}

		if(_holder.enabled == true && in_bEnable ==false)
		{
			Logger.logInfo("OhaCtrl.UpdateConfigOptions org ConfigUrl" + _holder.imagePath);
			Logger.logInfo("OhaCtrl.UpdateConfigOptions org SoftwareUrl" + _holder.audioFile );
			// imagePath is computed first because both OhaConfig calls need the old audioFile, and
			// the next line overwrites it.
			_holder.imagePath  = OhaConfig.getConfigHtmlUrl(_holder.audioFile,_holder.groupName, false);
			_holder.audioFile = OhaConfig.getDefaultHtmlUrl(_holder.audioFile,_holder.groupName, false);
			Logger.logInfo("OhaCtrl.UpdateConfigOptions updatedone ConfigUrl" + _holder.imagePath);
			Logger.logInfo("OhaCtrl.UpdateConfigOptions updatedone SoftwareUrl" + _holder.audioFile );
		}
		_holder.enabled = in_bEnable;


		return ;
	}


	/**
	 * Finds the page by model name and both URLs when isNewApi says the model is new, and by
	 * config URL otherwise. A negative index throws before anything is changed. UpdatePageCache
	 * then repeats the same lookup and does the metadata and folder update.
	 */
	public int UpdatePage(String _modelName, String ohaApiFile, String _configUrl,String _softUrl,String _version,String _title, String _subTitle) throws Exception
	{
	
		Logger.logInfo("OhaCtrl.UpdatePage start, version="+_version+_modelName+";_softUrl="+_softUrl+";_configUrl="+_configUrl);
		Logger.logInfo("OhaCtrl.UpdatePage start, _title="+_title+";_subTitle="+_subTitle);
	
		int _nId = -1;
		int nTempID = -1;
		if(isNewApi(_modelName) ==  true)
		{
			_nId = isDeviceExist(_modelName,_softUrl,_configUrl);
		}
		else
		{
			_nId = GetIdxByConfigUrl(_configUrl);
		}

		if(_nId < 0){
			if(OhaOptions.debugLog)
				Log.i(OhaOptions.logTag,"Update a page that cannot be found in pageList"+_modelName+ "_softUrl"+_softUrl+"_configUrl"+_configUrl);
			throw new Exception("Update a page that cannot be found in pageList");
		}

		try{
			UpdatePageCache(_modelName, ohaApiFile, _configUrl,_softUrl,_version,_title, _subTitle);
			ohaLoadIntf.onProgressChanged(_nId, true, false);
				Logger.logInfo("UpdatePage cp(1)");
			// _nId is a list index; getPageIdByList turns it into the value passed to setTitle,
			// setSubtitle and getPageHolder, while setDeviceReady and setPageLock receive the
			// index itself.
			nTempID = getPageIdByList(_nId);
			Logger.logInfo("UpdatePage nId="+nTempID);
			setTitle(nTempID,_title);
			setSubtitle(nTempID,_subTitle);

			PageInfo _temp_holder = getPageHolder(nTempID);
			// curApiVer follows the new version only for enabled "&" pages, and only when API
			// pages are on.
			if(AppConfig.apiPageEnabled && _modelName.startsWith("&")){
				if(_temp_holder != null && _temp_holder.enabled)
				{
					Logger.logInfo("OhaCtrl.UpdatePage curApiVer="+curApiVer+";new = "+_version);
					curApiVer = _version;
				}
			}

			SavePageTable();
			
			Logger.logInfo("UpdatePage cp(2)");
			setDeviceReady(_nId);
			setPageLock(_nId);
		}
		catch (Exception e)
    	{
    		Log.e(AppConfig.TAG,"UpdatePage exception("+e.getMessage()+")");
    		// Rethrown after logging so the caller sees the failure; changes already made to
    		// pageList and the prefs are kept.
    		throw e;
    	}

		return _nId;
	}


	/**
	 * Works like UpdatePageCache but takes its inputs from a PageInfo and a ConfigInfo.
	 * configInfo.titles needs at least two entries, otherwise reading name[1] throws before the
	 * lookup. Unlike UpdatePageCache, the current folder is moved to the previous one even when no
	 * new folder exists. Progress is reported and the device is marked ready and locked
	 * afterwards.
	 */
	public int UpdatePageByeNet(PageInfo GetPageInfo,OhaConfig.ConfigInfo configInfo) throws Exception
	{ 
		 String _modelName = GetPageInfo.groupName;
		 String _configUrl = GetPageInfo.imagePath;
		 String _softUrl   = GetPageInfo.audioFile;
		 String _version   = configInfo.version;
		 String name[] = configInfo.titles;
		 String _title = name[0];
		 String _subTitle = name[1];
		
		 Logger.logInfo("OhaCtrl.UpdatePage start, version="+configInfo.version+";_softUrl="+_softUrl+";_configUrl="+_configUrl);
		 int _nId = -1;
			if(isNewApi(_modelName) ==  true)
			{
				_nId = isDeviceExist(_modelName,_softUrl,_configUrl);
			}
			else
			{
				_nId = GetIdxByConfigUrl(_configUrl);
			}
			
			if(_nId < 0){
				if(OhaOptions.debugLog)
					Log.i(OhaOptions.logTag,"Update a page that cannot be found in pageList"+_modelName+ "_softUrl"+_softUrl+"_configUrl"+_configUrl);
				throw new Exception("Update a page that cannot be found in pageList");
			}
			
			PageInfo _page = pageList.get(_nId);
			Logger.logInfo("OhaCtrl.UpdatePage cp0, _page.Version="+_page.title);
			
			// remember the current version so it can be restored
			pref_edit.putString("PrevVer", _page.title);
			pref_edit.putString("PrevTitle", _page.prefix);
			pref_edit.putString("PrevSubtitle", _page.suffix);
			pref_edit.commit();
			
			File _newFile;
			File _curFile;
			try{		
				// The version is stored in the title field, the title in prefix and the subtitle
				// in suffix; a null title, subtitle or config URL keeps the old value.
				_page.title = _version;
				if(_title != null)
					_page.prefix = _title;
				if(_subTitle != null)
					_page.suffix = _subTitle;
				if(_configUrl != null)
					_page.imagePath = _configUrl;
		
				pageList.set(_nId, _page);
				
				// Enabled "&" pages use the shared cacheDir folders; all other pages use folders
				// named after their id, e.g. id 7 gives "OhaPage_7" + newDir and "OhaPage_7" +
				// curDir.
				if(_modelName.startsWith("&") && _page.enabled){
					_newFile = new File(context.getFilesDir(),OhaOptions.cacheDir+OhaOptions.newDir);
					_curFile = new File(context.getFilesDir(),OhaOptions.cacheDir+OhaOptions.curDir);
				}else{
					
					_newFile = new File(context.getFilesDir(),"OhaPage_"+_page.id+OhaOptions.newDir);
					_curFile = new File(context.getFilesDir(),"OhaPage_"+_page.id+OhaOptions.curDir);
				}
				


				getPageId(_nId);
				PageVersionItem page = verMgr.getUiInfo(pageList.get(_nId));
				// The previous folder is named prevDir + "_" + the UI version under verMgr's base
				// folder. Any existing folder of that name is removed first so the current folder
				// can be renamed onto a free target.
				File _pagePreFile = new File(verMgr.getBaseDir(_page),OhaOptions.prevDir+"_"+page.version);
				if(_pagePreFile.exists()) removeDir(_pagePreFile);
				_curFile.renameTo(_pagePreFile);
				Logger.logInfo("OhaCtrl.UpdatePage cp3, _pagePreFile exist?"+_pagePreFile.exists()+", _pageCurFile exist?"+_curFile.exists());
				Logger.logInfo("_pagePrevFile="+_pagePreFile.getAbsolutePath());
				
				// A missing new folder leaves the current-folder slot empty after the move above.
				if(_newFile.exists()){
					_newFile.renameTo(_curFile);
					Logger.logInfo("OhaCtrl.UpdatePage, after rename, _newFile exist?"+_newFile.exists());
				}
				
				ohaLoadIntf.onProgressChanged(_nId, false, false);
				
					Logger.logInfo("UpdatePage cp(1)");
				SavePageTable();
					Logger.logInfo("UpdatePage cp(2)");
	            
				setDeviceReady(_nId);
				setPageLock(_nId);
			}
			catch (Exception e)
	    	{
	    		Log.e(AppConfig.TAG,"UpdatePage exception("+e.getMessage()+")");
	    		// Before rethrowing, closes the update dialog (if there is one) and the progress
	    		// popup, so no UI is left waiting.
	    		if(_dialog_update_page!=null)
	    		_dialog_update_page.close();
	    		PopupHelper.dismissProgress();
	    		throw e;
	    	}

		return _nId;
	}

	/**
	 * Same lookup and metadata update as UpdatePageByeNet, but the folders rotate only when the
	 * new folder exists. Without it, only the page fields, the Prev* keys and the saved table
	 * change. An unknown page throws before the prefs are touched.
	 */
	public int UpdatePageCache(String _modelName, String ohaApiFile, String _configUrl,String _softUrl,String _version,String _title, String _subTitle) throws Exception
	{ 
		Logger.logInfo("OhaCtrl.UpdatePageCache start, version="+_version+_modelName+";_softUrl="+_softUrl+";_configUrl="+_configUrl);
		int _nId = -1;
		if(isNewApi(_modelName) ==  true)
		{
			_nId = isDeviceExist(_modelName,_softUrl,_configUrl);
		}
		else
		{
			_nId = GetIdxByConfigUrl(_configUrl);
		}
		
		if(_nId < 0){
			if(OhaOptions.debugLog)
				Log.i(OhaOptions.logTag,"UpdatePageCache a page that cannot be found in pageList"+_modelName+ "_softUrl"+_softUrl+"_configUrl"+_configUrl);
			throw new Exception("UpdatePageCache a page that cannot be found in pageList");
		}
		
		PageInfo _page = pageList.get(_nId);
		Logger.logInfo("OhaCtrl.UpdatePageCache cp0, _page.Version="+_page.title);
		Logger.logInfo("OhaCtrl.UpdatePageCache cp0, _page.Title="+_page.prefix);


		// The old version, title and subtitle are saved before they are overwritten, so backToPrev
		// can restore them.
		pref_edit.putString("PrevVer", _page.title);
		pref_edit.putString("PrevTitle", _page.prefix);
		pref_edit.putString("PrevSubtitle", _page.suffix);
		pref_edit.commit();

		try{		
		    _page.title = _version;
			if(_title != null)
				_page.prefix = _title;
			if(_subTitle != null)
				_page.suffix = _subTitle;
			if(_configUrl != null)
				_page.imagePath = _configUrl;
	
			pageList.set(_nId, _page);
			
			File _newFile;
			File _curFile;
			if(_modelName.startsWith("&") && _page.enabled){
				_newFile = new File(context.getFilesDir(),OhaOptions.cacheDir+OhaOptions.newDir);
				_curFile = new File(context.getFilesDir(),OhaOptions.cacheDir+OhaOptions.curDir);
			}else{
				
				_newFile = new File(context.getFilesDir(),"OhaPage_"+_page.id+OhaOptions.newDir);
				_curFile = new File(context.getFilesDir(),"OhaPage_"+_page.id+OhaOptions.curDir);
			}

			getPageId(_nId);
			PageVersionItem page = verMgr.getUiInfo(pageList.get(_nId));
			
			File _pagePreFile = new File(verMgr.getBaseDir(_page),OhaOptions.prevDir+"_"+page.version);
			// Order matters: the current folder must move to the previous folder before the new
			// folder can take its name.
			if(_newFile.exists() ){
				if(_pagePreFile.exists()) removeDir(_pagePreFile);
				_curFile.renameTo(_pagePreFile);
				Logger.logInfo("OhaCtrl.UpdatePageCache cp3, _pagePreFile exist?"+_pagePreFile.exists()+", _pageCurFile exist?"+_curFile.exists());
				Logger.logInfo("_pagePrevFile="+_pagePreFile.getAbsolutePath());
			
				_newFile.renameTo(_curFile);
				Logger.logInfo("OhaCtrl.UpdatePageCache, after rename, _newFile exist?"+_newFile.exists());
			}
			
			SavePageTable();
			Logger.logInfo("OhaCtrl.UpdatePageCache  cp(2)");
		}
		catch (Exception e)
    	{
    		Log.e(AppConfig.TAG,"UpdatePageCache exception("+e.getMessage()+")");
    		throw e;
    	}

		return _nId;
	}


	/**
	 * Builds the UUID as country + two-digit year + two-digit week + in_year, writes it with
	 * writeUuidNew and reads it back for a case-insensitive comparison. Example: 2024, week 5,
	 * country "TW", in_year "A" gives "TW2405A". _nError starts at 0 and becomes 9 if any step
	 * throws.
	 */
	public int WirteUUID(int in_nId, String in_str, String in_country, String in_year) {

		int _nError =0;

		try {
			Calendar cal = Calendar.getInstance(); 
			
			// two-digit year followed by the two-digit week of the year
			String _quarter = String.format("%d", cal.get(Calendar.YEAR));
			// Keeps the last two digits of a four-digit year, e.g. "2024" becomes "24".
			_quarter = _quarter.substring(2, 4);
			// WEEK_OF_YEAR follows the week rules of the default locale from
			// Calendar.getInstance().
			_quarter += String.format("%02d", cal.get(Calendar.WEEK_OF_YEAR));



			String _strUUID = in_country + _quarter + in_year;

			ohaApi.writeUuidNew(in_nId, _strUUID);

			String _strReadUUID = ohaApi.readUuid(in_nId);

			if (_strReadUUID.equalsIgnoreCase(_strUUID)) {
				_nError = 0; // Success.
			}

		}
		catch (Exception e) {
			_nError = 9;
			e.printStackTrace();
		}




		return _nError;
	}

	public boolean bIsBdDevice(int in_nIndex) {
		boolean _bIsBdDevice = false;
		
		// Returns whatever ohaApi reports for this index.
		_bIsBdDevice = ohaApi.isBluetoothDevice(in_nIndex);
		
		return _bIsBdDevice;
	}
	
	public boolean bIsHaveBdDevice() {
		boolean bExist = false;

		// The result is exactly what devCallback returns.
		bExist =ohaApi.devCallback();
		return bExist;
	}	

	public boolean bIsHaveDevice() {
		boolean bExist = false;

		// The result is exactly what feedbackCallback returns.
		bExist =ohaApi.feedbackCallback();
		return bExist;
	}	

	public boolean bIsHavePage() {
		boolean bExist = false;

		// Checks only that the table is non-empty; it does not look at any page's files.
		if(pageList.size()>0) bExist = true;
			
		return bExist;
	}

	/**
	 * Backs to the previous version.
	 * 
	 * @param id The id of the page
	 * @return {@code false} The prev dir does not exist
	 * @throws Exception Page Id is incorrect <LI> Previous Version, previous Title or previous Subtitle do not exist </LI>
	 */
	public boolean backToPrev(int id) throws Exception{
		// Test whether the prev file exists
		File _prevFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.prevDir);
		// Returns false before any state changes when there is no per-page previous folder.
		if(!_prevFile.exists()) return false;
		
		// Get the PageInfo
		PageInfo _page = null;
		int _nIndex = -1;
		// Linear search for the list index that holds this page id; the first match wins.
		for(int i=0;i<pageList.size();i++){
			if(pageList.get(i).id==id){
				_nIndex= i;break;
			}
		}
		
		if(_nIndex==-1)throw new Exception("Page Id is in-correct");
		else{
			_page = pageList.get(_nIndex);
		}
		
		// Get the prev version, title and subtitle
		String _prevVer = null;
		
		// These keys are written by UpdatePage*, and by forwordToNext when it moves forward.
		_prevVer = pref.getString("PrevVer", null);
		String _prevTitle = pref.getString("PrevTitle", null);
		String _prevSubtitle = pref.getString("PrevSubtitle", null);
		
		if(_prevVer==null)
			throw new Exception("Previous Version does not exist");
		else if(_prevTitle==null || _prevSubtitle==null)
			throw new Exception("Previous Title/Subtitle does not exist");
		else{
			// Clears the undo entries and stores the current values under the Next* keys, so
			// forwordToNext can redo this step.
			pref_edit.putFloat("PrevVer", -1);
			pref_edit.putString("PrevTitle", null);
	        pref_edit.putString("PrevSubtitle", null);
	        //	NextVer & Title & Subtitle
	        
	        pref_edit.putString("NextVer", _page.title);
	        pref_edit.putString("NextTitle", _page.prefix);
	        pref_edit.putString("NextSubtitle", _page.suffix);
	        pref_edit.commit();
		}
		
		
		
		// Change the system info by _prevVer
		_page.title = _prevVer;
		_page.prefix = _prevTitle;
		_page.suffix = _prevSubtitle;
		pageList.set(_nIndex, _page);
		
		// Change the cur/prev file.
		File _curFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.curDir);
		File _nextFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.nextDir);
		// Clears the next slot and makes sure its parent folder exists. The current folder then
		// becomes next, and previous becomes current; this order keeps each rename target free.
		if(_nextFile.exists())removeDir(_nextFile);
		_nextFile.getParentFile().mkdirs();

		_curFile.renameTo(_nextFile);
		_prevFile.renameTo(_curFile);
		return true;
	}

	/**
	 * Returns the status of network access.
	 * 
	 * @return {@code true} If network connection is avaliable<br>
	 * 			{@code false} If network connection is unavaliable. 
	 */
	public boolean checkNetwork(){
		// Offline mode reports no network without asking the system.
		if(AppConfig.offlineMode)return false;
		if (AppConfig.logEnabled)Log.i("TENS","checkNetwork start");
		// Counts as online only when there is an active network and it is connected; a null result
		// means no active network.
		NetworkInfo _info = conMgr.getActiveNetworkInfo();
		if ((_info != null)	&& (_info.isConnected())) {
			// Toasts are posted through _h so they run on that handler's thread; they appear only
			// when logging is on.
			if(AppConfig.logEnabled)
			_h.post(new Runnable(){
				@Override
				public void run() {
				Toast.makeText(context, "checkNetwork(true)", Toast.LENGTH_SHORT).show();
				}});
			return true;
		}
		else
		{
			if(AppConfig.logEnabled)
			_h.post(new Runnable(){
				@Override
				public void run() {
				Toast.makeText(context, "checkNetwork(false0)", Toast.LENGTH_SHORT).show();		
				}});
			return false;
		}
	}

	/**
	 * Forwards to the next version.
	 * 
	 * @param id The id of the page
	 * @return {@code false} The next dir does not exist
	 * @throws Exception Page Id is incorrect <LI> Next Version, next Title or next Subtitle do not exist </LI>
	 */
	public boolean forwordToNext(int id) throws Exception{
		// Test whether the next file exists
		File _nextFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.nextDir);
		// Returns false before any state changes when there is no per-page next folder.
		if(!_nextFile.exists()) return false;
		
		// Get the PageInfo
		PageInfo _page = null;
		int _nIndex = -1;
		for(int i=0;i<pageList.size();i++){
			// Same first-match search by page id as in backToPrev.
			if(pageList.get(i).id==id){
				_nIndex= i;break;
			}
		}
		
		if(_nIndex==-1)throw new Exception("Page Id is in-correct");
		else{
			_page = pageList.get(_nIndex);
		}
		
		// Get the next version, title and subtitle
		String _nextVer = null;
		
		// Written by backToPrev when it steps back.
		_nextVer = pref.getString("NextVer", null);
		String _nextTitle = pref.getString("NextTitle", null);
		String _nextSubtitle = pref.getString("NextSubtitle", null);
		
		if(_nextVer==null)
			throw new Exception("Next Version does not exist");
		else if(_nextTitle==null || _nextSubtitle==null)
			throw new Exception("Next Title/Subtitle does not exist");
		else{
			// Clears the redo entries and saves the current values as the new undo step.
			pref_edit.putFloat("NextVer", -1);
			pref_edit.putString("NextTitle", null);
	        pref_edit.putString("NextSubtitle", null);
	        
	        pref_edit.putString("PrevVer", _page.title);
	        pref_edit.putString("PrevTitle", _page.prefix);
	        pref_edit.putString("PrevSubtitle", _page.suffix);
	        pref_edit.commit();
			
		}
		
		
		
		// Change the system info by _nextVer
		_page.title = _nextVer;
		_page.prefix = _nextTitle;
		_page.suffix = _nextSubtitle;
		pageList.set(_nIndex, _page);
		
		// Change the cur/prev file.
		File _curFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.curDir);
		File _prevFile = new File(context.getFilesDir(),"OhaPage_"+id+OhaOptions.prevDir);
		// Clears the previous slot first so the current folder can be renamed into it, then next
		// becomes current.
		if(_prevFile.exists())removeDir(_prevFile);
		_prevFile.getParentFile().mkdirs();

		_curFile.renameTo(_prevFile);
		_nextFile.renameTo(_curFile);
		
		return true;
	}
	
	
	
	/**
	 * The base is the bundled asset folder; when globalCacheExists() is true, the remote base is
	 * used instead.
	 */
	public String getApiConfigUrl(String name){
			
		String ret = "file:///android_asset/ohaApi";

		if (globalCacheExists()){
			ret = "http://www.vendor.example/OHA/OHA_API";
		}
	
		// Takes the text before the first ":" and drops its first character, e.g. "&Foo:1" gives
		// "Foo" and ".../Foo/Config.html". The name needs at least one character before any colon,
		// or substring throws.
		String dirName = name.split(":")[0].substring(1);
	    ret+=File.separator+dirName +  File.separator + "Config.html";
		
		Logger.logInfo("OhaCtrl.getApiConfigUrl cp, _configUrl="+ret);
		return ret;
	}

	/**
	 * Returns null for an unknown id; otherwise imagePath, which the update methods fill with the
	 * config URL.
	 */
	public String getConfigUrl(int id){
		PageInfo info = getPageHolder(id);;
		if(info == null)return null;
		else{return info.imagePath;}
	}

}
