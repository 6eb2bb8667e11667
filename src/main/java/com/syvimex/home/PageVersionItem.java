/*
 * Supplies a ViewPager with pages from a list of fragments, adding each fragment to the
 * FragmentManager when first needed and placing its view in the pager. With the DevManager map
 * setting on, pager positions pass through getMapId: positions 0 and 1 stay fixed and later ones
 * are looked up in mapIds, parsed from a colon-separated string kept in OhaSettings. updateMapData
 * and pluginChangeMapId rewrite that string and feed it back through setMapDataList, which may
 * schedule a page rebuild. As its own page-change listener, the adapter pauses the old fragment,
 * resumes the new one, installs swipe handlers and forwards events to an optional listener.
 */
package com.syvimex.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.usermanual.fra_user_manual_main;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：ViewPager 的主要适配器。
 * <p>
 * 启用 DevManager map 时，页面序号通过 map 数据换算成实际的 Fragment 序号。
 */
public class PageVersionItem extends PagerAdapter implements ViewPager.OnPageChangeListener {
	/* FragmentManager */
	private FragmentManager fragmentManager;
	/** 所属的 ViewPager */
	private OHAViewPager viewPager;
	/** Pager's Fragment list */
	private List fragments = null;
	/** 当前Page的序号 */
	private int currentIndex = 0;
	/** 最后显示Page的 Map ID */
	private int lastPageId = 0;
	
	/**
	 * Set by instantiateItem to the last container it received; destroyItem works on its own
	 * container parameter.
	 */
	ViewGroup container = null;
	/** DevManager Page対応 MapList */
	public ArrayList mapIds = new ArrayList();
	/**
	 * Last string accepted by setMapDataList; an equal string is ignored, so mapIds is rebuilt
	 * only when the text changes.
	 */
	String mapData = "";
	
    /**
     * Optional; each forwarding call checks it for null.
     */
    private PageChangeListener pageChangeListener;
    
    private PageErrorListener pageErrorListener ;

	
	/**
	 * Fragment清空销毁方法
	 */
	public void destroyFragments()
	{
		// 清空Fragment
		if(fragments != null){
			// Each fragment is removed in its own transaction, and commit only schedules the
			// removal for the main thread.
			for (Fragment f : (List<Fragment>) fragments) {
				fragmentManager.beginTransaction()
					.remove(f)
					.commit();
			}
			// clear empties the very list passed to the constructor or setFragments, so any other
			// holder of it sees it emptied; afterwards getCount returns 0.
			fragments.clear();
			// 清除链接
			fragments = null;
		}
	}

	/**
	 * Only the reference changes; nothing here calls notifyDataSetChanged, so the pager keeps its
	 * pages until someone does.
	 */
	public void setFragments(List fragments) {
		// 暂时换成新的 Fragment
		this.fragments = fragments;
	}
	/**
	 * 构造器.
	 * @param fm Activity 的 FragmentManager
     */
	public PageVersionItem(FragmentManager fm, OHAViewPager viewPager, List fragmentList) {
		super();
		this.fragments = fragmentList;

		fragmentManager = fm; 
//		 attach current viewpager
		this.viewPager = viewPager;
		// Registering itself as listener is what drives onPageSelected and the scroll callbacks
		// below.
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);

		// The map is parsed after setAdapter, so until then getMapId finds mapIds empty and
		// returns positions unchanged.
		if (AppConfig.useDevManagerMap) {
			if (OhaSettings.devManagerMapData.length() > 0) {
				AppLog.logInfo("fraViewPager:SetDevManagerMapDataList before cp 0:" + OhaSettings.devManagerMapData);
				setMapDataList(OhaSettings.devManagerMapData);
			}
		}


	}

	/** 当前页对应的 Map ID */
	public int getCurrentMapId() {
		// currentIndex holds the raw pager position, so it is mapped on each call.
		return getMapId(currentIndex);
	}

	/** 当前页为 FragmentOhaWebCtrl 时返回该 Fragment，否则返回 null */
	public FragmentOhaWebCtrl getCurrentPageWebView() {
		// The range check applies to the raw page index and to the mapped id.
		if (currentIndex >= fragments.size()) {
			return null;
		}
		int nPageId = currentIndex;
		if (AppConfig.useDevManagerMap) {
			nPageId = getMapId(nPageId);
		}
		if (nPageId >= fragments.size()) {
			return null;
		}
		AppLog.logInfo("fraViewPager:getCurrentPageWebView" + nPageId);
		// The exact class-name match means a subclass of FragmentOhaWebCtrl gives null.
		if (fragments.get(nPageId).getClass().getName()
				.equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
			return (FragmentOhaWebCtrl) fragments.get(nPageId);
		}
		return null;
	}
	
	public void setPageChangeListener(PageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	public void setPageErrorListener(PageErrorListener pageErrorListener) {
		this.pageErrorListener = pageErrorListener;
	}
	
	/**
	 * PageChanger 
	 *
	 */
	abstract static class PageChangeListener{
		
		/**
		 * These callbacks receive the pager's raw arguments; onScrollStateChanged has an empty
		 * default so subclasses may skip it.
		 */
		public abstract void onScrolled(int arg0, float arg1, int arg2);
		/** 滑动状态变化后的 callback */
        public  void onScrollStateChanged(int i) { };
        /** 选择状态变化后的 callback */
        public abstract void onSelected(int index);

    }
	
	/**
	 * Page error listener
	 *
	 */
	abstract static class PageErrorListener{

		/** エラーステータス callback */
		public abstract void onError(int index);

	}
	/**
	 * ViewPager.OnPageChangeListener
     */
	@Override
	public void onPageSelected(int arg0) {
		// Both outgoing and incoming pages are mapped; if the incoming one is out of range the
		// method returns early and currentIndex keeps its old value.
		AppLog.logInfo("fraViewPager:onPageSelected :"+arg0 +";currentPageIndex="+ currentIndex);

		int nOnPauseId = getMapId(currentIndex);
		int nSelPageId = getMapId(arg0);
		if (AppConfig.useDevManagerMap) {
			if (fragments.size() < nSelPageId+1){
				return;
			}
		} else {
			if (fragments.size() < arg0+1){
				return;
			}
		}
		AppLog.logInfo("fraViewPager:onPageSelected onPause:"+nOnPauseId );
		// The outgoing fragment is paused by a direct onPause call rather than through the
		// FragmentManager, and only when its mapped id is in range.
		if ( nOnPauseId < fragments.size() ) {
			((Fragment)fragments.get(nOnPauseId)).onPause();
		}

		AppLog.logInfo("fraViewPager:onPageSelected:"+arg0 + ":"+ nSelPageId );
		final Fragment f =(Fragment)fragments.get(nSelPageId);

		// [Function]Restart the new page, if needed
		if (f.isAdded()) {
			f.onResume();
		}

		String classname = f.getClass().getSimpleName();
		// A new handler is set on each selection; only onSwift acts, calling viewPager.startSwift,
		// while the other methods do nothing or return null.
		if (classname.compareTo("FragmentOhaWebCtrl") == 0)
		{	
			FragmentOhaWebCtrl foc = (FragmentOhaWebCtrl)f;
			foc.setListener(new CommandHandler(){
			

	     	   @Override
	     	   public void writeData(int addr, byte[] data){}
	     	   @Override
	     	   public String readData(int addr, byte cmd1, byte cmd2, int iReadLen) { return null; }

	     	   @Override
	     	   public void onStopPolling() {}
	     	   
	     	    @Override
	     	    public void onTest (String testcmd) {  }
	     	   
	     		 @Override
	     		 public String  runCommand(String command){return null;}

	     	    @Override
	     	    public void onSwift(){
	     			if(AppConfig.isDebug) {
	     				Log.i(AppConfig.logTag,"FragmentViewPagerAdapter.onSwift()");
	     			}
	     			viewPager.startSwift();
	     		}
	     		
				
			});
		}
		if (classname.compareTo("fra_user_manual_main") == 0)
		{	
			fra_user_manual_main foc = (fra_user_manual_main)f;
			foc.setJsInterface2(new CommandHandler() {

				@Override
				public void writeData(int addr, byte[] data) {}
				@Override
				public String readData(int addr, byte cmd1, byte cmd2, int iReadLen) { return null; }

				@Override
				public void onStopPolling() {}

				@Override
				public void onTest (String testcmd) {  }

				@Override
				public String  runCommand(String command){return null;}

				@Override
				public void onSwift(){
					if(AppConfig.isDebug) {
						Log.i(AppConfig.logTag,"FragmentViewPagerAdapter.onSwift()");
					}
					viewPager.startSwift();
				}


			});
		}
	
		// [Function]回调
		if (pageChangeListener != null) {
		     // The listener gets the raw position arg0, not the mapped id.
		     pageChangeListener.onSelected(arg0);
		     }
		if (AppConfig.useDevManagerMap) {
			if (!AppConfig.NOTIFY_ON_MAP_CHANGE) {
				// 记录
				AppLog.logInfo("fraViewPager:onPageSelected notifyDataSetChanged:cp1:" +
						lastPageId + ";nSelPageId=" + nSelPageId +
						"currentPageIndex=" + currentIndex + "i=" + arg0);

				// 2.上一次工作页与本次工作页不一样； 同时，滑动的是第3页。
				if (arg0 == 2){
					// currentIndex still holds the previous position here, so currentIndex != arg0
					// means the pager arrived from another position; the rebuild is posted 200 ms
					// later, not run inside this callback.
					if (lastPageId != nSelPageId || currentIndex != arg0) {

						AppLog.logInfo("fraViewPager:onPageSelected notifyDataSetChanged:" +
								lastPageId + ";nSelPageId=" + nSelPageId +
								"currentPageIndex=" + currentIndex + "i=" + arg0);
						viewPager.postDelayed(new Runnable() {
							@Override
							public void run() {
							AppLog.logInfo("fraViewPager:onPageSelected notifyDataSetChanged: post");
							notifyDataSetChanged();
							}
							}, 200L);
					}
				}
			}

			// lastPageId keeps the mapped id and changes only with the map on, unlike
			// currentIndex, which is raw.
			lastPageId = nSelPageId;
		}
		currentIndex = arg0;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// [Function]回调
		if (pageChangeListener != null) {
			pageChangeListener.onScrolled(arg0, arg1, arg2);
	     }
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		// [Function]回调
		if (pageChangeListener != null) {
			pageChangeListener.onScrollStateChanged(arg0);
	     }
		
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view leaves the container; the fragment stays added, so instantiateItem later
		// reuses it without a new transaction.
		if (fragments != null){
			AppLog.logInfo("fraViewPager:destroyItem:" + position);
			if (AppConfig.useDevManagerMap) {
				int nMapId = getMapId(position);
				AppLog.logInfo("fraViewPager:destroyItem cp2:" + nMapId);
				position = nMapId;
			}

			// 删除
			if (fragments.size() > position){
				container.removeView(((Fragment)fragments.get(position)).getView());
			}
		}
	}

    @Override
	public int getCount() {
		return fragments != null?  fragments.size(): 0;
	}
	
	
	@Override
	public int getItemPosition(Object object) {
		// 返回 POSITION_NONE，notifyDataSetChanged 时重建所有页面
		AppLog.logInfo("fraViewPager:getItemPosition-2");
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		AppLog.logInfo("fraViewPager:instantiateItem cp1 :"+position);
		// After mapping, pager position and list index can differ, so the view returned may belong
		// to a fragment further down the list.
		if (AppConfig.useDevManagerMap) {
			int nMapId = getMapId(position);
			AppLog.logInfo("fraViewPager:instantiateItem cp2 :" + position + ":" + nMapId );
			position = nMapId;
		}

		// Out-of-range positions are logged and fall back to index 0.
		if(position >= fragments.size())
		{
			Log.e("fragment", "FragmentViewPagerAdapter instantiateItem Exception position=" +position+" ;fragments.size():" + fragments.size());
			position = 0;
			return fragments.get(position);
		}

		/* 保存 container */
		this.container = container;

		// [Function]新的 fragment 得到保存
		Fragment fragment = (Fragment)fragments.get(position);
		if (fragment != null) {
			if (fragment.isAdded() == false){
				try{	
					FragmentTransaction trans   = fragmentManager.beginTransaction();
					// The fragment is added with no container id and its simple class name as tag;
					// its view is placed into the pager by hand below.
					trans.add(fragment, fragment.getClass().getSimpleName() );

					// commit only schedules the add; executePendingTransactions right after runs
					// it now, so the fragment is attached before its view is checked below.
					trans.commit();
					
					// 提交保存，以供下次调用
					fragmentManager.executePendingTransactions();
				}catch(Exception e){
					Log.e("fragment", "FragmentViewPagerAdapter instantiateItem Exception"+e.toString() +" page:" + position);
					pageErrorListener.onError(position);
					try{
						throw e;
					}catch(Exception e2){
						e2.printStackTrace();
					}

				}
			}
		}
		/* 将 fragment 的 view add 至 container */
		if (fragment != null && fragment.getView() != null && fragment.getView().getParent() == null) {
				// A view that already has a parent is skipped, since a ViewGroup refuses a child
				// that still belongs to another parent.
				container.addView(fragment.getView());
		}
		// The returned view is the page key that isViewFromObject compares by identity.
		return fragment.getView();

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}


	// DevManager Page対応

	public void updateMapData(int nSize){
		// mapdata 更新
		String strOrgMapData = OhaSettings.devManagerMapData;
		// Builds a map string with nSize - 2 in front and every current id moved back one place:
		// mapIds [0, 1] with nSize 5 gives "3:0:1". nNewSize and the original string are only
		// logged.
		int nOrgSize = mapIds.size();
		AppLog.logInfo("fraViewPager:ChangeMapData nOrgSize:" +  nOrgSize+ ";strOrgMapData=" +strOrgMapData );


		int nNewSize = mapIds.size()+1;
		String strNewMapData = "";
		strNewMapData = strNewMapData + (nSize - 2);
		AppLog.logInfo("fraViewPager:ChangeMapData nNewSize:" +  nNewSize);


		for (int i = 0; i < nOrgSize; i++) {
			String strIndex = ":"+mapIds.get(i);
			strNewMapData = strNewMapData+strIndex;
		}
		AppLog.logInfo("fraViewPager:ChangeMapData nNewSize:" +  nNewSize + "strNewMapData="+ strNewMapData);

		// The string is saved to OhaSettings and then parsed, so the stored setting and mapIds
		// agree.
		OhaSettings.setDevManagerMapData(strNewMapData);

		AppLog.logInfo("fraViewPager:SetDevManagerMapDataList before cp1:" +  strNewMapData);
		setMapDataList(strNewMapData);


	}

	/**
	 * With the map off, or an empty mapIds, nIndex comes back unchanged, and positions 0 and 1 are
	 * never mapped. Otherwise nIndex minus MAP_PAGE_OFFSET indexes mapIds and the offset is added
	 * back: were the offset 2 and mapIds [1, 0], position 2 gives 3, position 3 gives 2 and
	 * position 4, past the end, stays 4.
	 */
	public int getMapId(int nIndex) {

		AppLog.logInfo("fraViewPager:GetMapID start:" + nIndex );
		if (AppConfig.useDevManagerMap) {
			if (nIndex <= 1){
				AppLog.logInfo("fraViewPager:GetMapID return:" +  nIndex);
				return nIndex;

			}
			if (AppConfig.isDebug) {
				String strMap = "";
				for (int i = 0 ; i < mapIds.size() ; i++) {
					strMap = strMap + mapIds.get(i) + ":";

				}
				AppLog.logInfo("fraViewPager:GetMapID strMap:" + strMap);
			}

			if(mapIds.size() > 0) {

				int _nIndex = nIndex - AppConfig.MAP_PAGE_OFFSET;
				AppLog.logInfo("fraViewPager:GetMapID _nIndex:" + _nIndex + ";size=" + mapIds.size());

				if (_nIndex >= mapIds.size()){
					return _nIndex + AppConfig.MAP_PAGE_OFFSET;
				}
				nIndex = ((int) mapIds.get(_nIndex)) + AppConfig.MAP_PAGE_OFFSET;
				AppLog.logInfo("fraViewPager:GetMapID return:" + nIndex);
			}
		}
		return nIndex;
	}


	/**
	 * Returns the first position of nMapId in mapIds, with no offset applied. A missing id also
	 * returns 0, so "not found" cannot be told apart from position 0. Without a map (off, or none
	 * stored yet) positions are not mapped, as in getMapId.
	 */
	public int getMapIndex(int nMapId) {
		AppLog.logInfo("fraViewPager:GetMapIndex start:" +  nMapId);
		if (!AppConfig.useDevManagerMap || mapIds.size() == 0) {
			return nMapId;
		}
		int nIndex = 0;
		for (int i = 0 ; i < mapIds.size() ; i++) {

			AppLog.logInfo("fraViewPager:GetMapIndex  :" + i + "="+mapIds.get(i));
			if (nMapId == ( (int)mapIds.get(i)))
			{
				nIndex = i;
				break;
			}
		}
		AppLog.logInfo("fraViewPager:GetMapIndex return :" +  nIndex);
		return nIndex;
	}

	/**
	 * map 変更
	 */
	public int pluginChangeMapId(int nCustPage) {
		// Makes nCustPage the head of the stored map and moves the old head into the slot
		// nCustPage held, returning nCustPage in every case. Stored "2:0:1" with nCustPage 1 gives
		// "1:0:2"; if nCustPage is absent the old head is dropped, so 5 gives "5:0:1".
		AppLog.logInfo("fraViewPager:PluginChangeMapID start:" +  nCustPage);
		int nOrgSize = mapIds.size();

		// mapdata 更新
		String strOrgMapData = OhaSettings.devManagerMapData;
		AppLog.logInfo("fraViewPager:PluginChangeMapID strOrgMapData:" +  strOrgMapData);

		String strTemp;
		// A string without a colon is the head by itself. Otherwise the head is the text before the
		// first colon.
		if (strOrgMapData.indexOf(":") < 0){
			strTemp = strOrgMapData;
		}else{
			strTemp = strOrgMapData.substring(0, strOrgMapData.indexOf(":"));
		}

		AppLog.logInfo("fraViewPager:PluginChangeMapID strTemp:" +  strTemp+ ";Result="+ nCustPage);

		// The head is compared as text with nCustPage's decimal form; on a match nothing is
		// written.
		if (strTemp.equals(String.format("%d",nCustPage))) {
			AppLog.logInfo("fraViewPager:PluginChangeMapID do not same return:" +  nCustPage);
			return nCustPage;
		}else{
			String strNewMapData = "";
			strNewMapData = strNewMapData + nCustPage;


			// The tail comes from mapIds, not the stored string, so it relies on setMapDataList
			// having parsed that same string.
			for (int i = 1; i < mapIds.size(); i++) {
				strNewMapData = strNewMapData + ":";
				int nIndex = (int) mapIds.get(i);

				if (nIndex == nCustPage)
					strNewMapData = strNewMapData + strTemp;
				else
					strNewMapData = strNewMapData + nIndex;
			}

			AppLog.logInfo("fraViewPager:PluginChangeMapID strOrgMapData:" +  strOrgMapData);
			AppLog.logInfo("fraViewPager:PluginChangeMapID nOrgSize:" +  nOrgSize+ "strNewMapData="+ strNewMapData);

			OhaSettings.setDevManagerMapData(strNewMapData);

			AppLog.logInfo("fraViewPager:PluginChangeMapID before cp1:" +  strNewMapData);
			setMapDataList(strNewMapData);


			return nCustPage;
		}



	}

	/**
	 * Each colon-separated part loses every non-digit before parsing, so "x3" reads as 3 and a
	 * minus sign is dropped; a part with no digits makes Integer.parseInt throw
	 * NumberFormatException. An empty string leaves mapIds empty, which stops mapping in getMapId.
	 */
	public void setMapDataList(String strMapData){
		AppLog.logInfo("fraViewPager:SetDevManagerMapDataList start:notifyDataSetChanged new mapdata ="
				+ strMapData + ";org mapdata = " + mapData );
		if (mapData.equals(strMapData)){
			AppLog.logError("fraViewPager:SetDevManagerMapDataList return:notifyDataSetChanged MapData is same" + strMapData);
			return ;
		}else{
			// mapData is updated and mapIds cleared before parsing, so a parse failure leaves the
			// new string recorded with only the ids read so far.
			mapData = strMapData;
			mapIds.clear();
			if (strMapData.length() == 0){
				AppLog.logError("fraViewPager:SetDevManagerMapDataList length=0");
			}else {
				String[] temp = strMapData.split(":");
				int nLength = temp.length;
				for (int i = 0; i < nLength; i++) {
					int iMapId = Integer.parseInt(temp[i].replaceAll("[\\D]", ""));

					mapIds.add(iMapId);
					AppLog.logInfo("fraViewPager:SetDevManagerMapDataList notifyDataSetChanged:" + i + ":" + temp[i]);
				}
				// With this setting on, the rebuild is posted here; with it off, onPageSelected
				// schedules rebuilds instead.
				if (AppConfig.NOTIFY_ON_MAP_CHANGE) {
					// 异步发送
					viewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							AppLog.logInfo("fraViewPager:SetDevManagerMapDataList notifyDataSetChanged: post");
							notifyDataSetChanged();
						}
					}, 200L);

				}
			}
		}

	}


	
}
