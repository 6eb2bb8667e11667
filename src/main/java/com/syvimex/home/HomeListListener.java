/*
 * Receives the device-manager list's callbacks and turns them into actions on Home: selecting a
 * page, showing or copying its URL, adding, deleting, renaming and moving pages, and stepping a
 * page's software back or forward. Selection and page-info requests are posted to mainHandler as
 * task objects. Software reloads run on new threads that post their toast back when done. Delete,
 * check-select and the previous and next steps return early while homeManager reports the list as
 * locked; delete does so only when AppConfig.allowDeleteWhenLocked is off.
 */
package com.syvimex.home;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import app.util.CopyDialog;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.home.DataMainList.PageInfo;
import devicemanager.DevManagerWebView2;

import static app.util.AppLog.logInfo;

class HomeListListener implements DevManagerWebView2.ListCallback {
    final Home home;
    
    HomeListListener(Home home) {
        this.home = home;
    }
    
    @Override
    public void onSelect(int index) {
        // Posting defers the page switch to mainHandler's queue, where SelectListItemTask also
        // handles the -1 and -2 special positions.
        home.mainHandler.post(new SelectListItemTask(this, index));
    }

    @Override
    public void onIdle(int index) {
    }

    @Override
    public void onLongPress(int inObject) {
    }

    @Override
    public void onModifyTitle(int nOhaIndex, String StrTitle, String StrSubTitle) {
        // 修改设备显示名称
        logInfo("onModifyTitle : nOhaIndex=" + nOhaIndex + ";StrTitle=" + StrTitle + ";StrSubTitle=" + StrSubTitle);
        
        // With the map in use, the list position is not the page id, so getPageIdAt translates it
        // first; otherwise the position itself is passed as the id.
        if (AppConfig.useDevManagerMap) {
            logInfo("onModifyTitle : nOhaIndex=" + nOhaIndex + ";nIndex=" + nOhaIndex);
            int pageId = home.homeManager.getPageIdAt(nOhaIndex);
            logInfo("onModifyTitle : _nOhaID=" + pageId);
            home.applyPageSetting(pageId, StrTitle, StrSubTitle);
        } else {
            home.applyPageSetting(nOhaIndex, StrTitle, StrSubTitle);
        }
    }

    /**
     * The native list's add icon: a page's URL, asked as the app-generated page's picker asks it,
     * loads as the plugged device's page (HomeManager.urlPrefix, its model); with no URL a file is
     * chosen in file_browser_view, which opens in the current page (Home.onActivityResult).
     */
    void onAdd() {
        new CopyDialog(home, (View) home.pager.getParent(), home.getString(R.string.home_dialog_nic_info), "")
                .showInput(new CopyDialog.InputListener() {
                    @Override
                    public void onResult(boolean isOk, final String url) {
                        // An accepted non-empty input loads on a new thread, passing the URL twice
                        // after the prefix. An accepted empty input hides the info view and opens
                        // the file browser at the external storage root with request code 0. A
                        // cancel does nothing.
                        if (isOk && url.length() > 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    home.homeManager.loadPageByPlugIn(home.homeManager.urlPrefix, url, url);
                                }
                            }).start();
                        } else if (isOk) {
                            home.setInfoView(false);
                            home.startActivityForResult(new Intent(home, file_browser_view.class).putExtra("rootPath",
                                    Environment.getExternalStorageDirectory().getPath()).putExtra("case", 0), 0);
                        }
                    }
                });
    }

    /** The native list's Copy: the page's URL in the copy dialog, whose COPY puts it on the clipboard. */
    void onCopy(int index) {
        // The dialog result is ignored, because NoOpCallback does nothing with it, so its null
        // parent is never read.
        new CopyDialog(home, (View) home.pager.getParent(), home.getString(R.string.home_dialog_nic_info),
                "URL : " + home.homeManager.getPageUrlByIndex(index)).showCopy(new NoOpCallback(null));
    }

    /** The native list's Move: the page goes first in the device manager's order (its map). */
    void onMove(int index) {
        // The adapter is first given the active fragment's current map data, so pluginChangeMapId
        // works on the map that page holds now.
        home.fragmentAdapter2.setMapDataList(home.activeWebFragment.getMapData());
        home.fragmentAdapter2.pluginChangeMapId(index);
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onBackPressed() {
        // While an BrataLia page exists, back restores the pager state instead of the normal back
        // handling.
        if (DataMainList.hasBrataLiaPage) {
            home.setOhaPagerState(true, true);
            return;
        }
        home.handleBack();
    }

    @Override
    public void onBluetoothScan() {
        home.startBtScan(true);
    }

    @Override
    public void onDelete(int nSelIndex) {
        if (!AppConfig.allowDeleteWhenLocked && home.homeManager.isLocked()) {
            return;
        }

        // Both branches remove by list index with the same arguments; the mapped branch only adds
        // a log line.
        if (AppConfig.useDevManagerMap) {
            logInfo("Home OnSelect OnDelSelect GetMapIndex org index =" + nSelIndex + ";nSelIndex=" + nSelIndex);
            home.removePageByListIndex(nSelIndex, true);
        } else {
            home.removePageByListIndex(nSelIndex, true);
        }
    }

    @Override
    public void onToggle(int nIndex) {
        home.homeManager.toggleSelect(nIndex);
    }

    @Override
    public void onPrev(int nIndex) {
        if (home.homeManager.isLocked()) return;
        // deviceInfoList is indexed by list position; the entry supplies the title for the toast
        // and the page id used to find the matching web fragment.
        PageInfo pi = home.homeManager.deviceInfoList.get(nIndex);
        String itemTitle = pi.title;
        int pageId = pi.ohaPageId;
        // Nothing to step back to (false, or no kept version step: an exception) shows a toast and stops.
        boolean stepped = false;
        try {
            stepped = home.homeManager.deviceManager.backToPrev(pageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both a false result and a thrown exception leave stepped false, so either case ends with
        // the "not selected" toast and no reload.
        if (!stepped) {
            Toast.makeText(home, "\"" + itemTitle + "\""
                    + " " + home.getString(R.string.home_info_software_not_selected_prev), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        home.homeManager.refreshTitles();

        Fragment home_f = null;
        int pageCount = home.fragmentList.size();
        // Takes the first fragment of exactly the FragmentOhaWebCtrl class (subclasses fail the
        // name check) whose ohaId equals the page id. If none matches, nothing reloads and no
        // success toast appears.
        for (int i = 0; i < pageCount; i++) {
            home_f = (Fragment) home.fragmentList.get(i);
            if (home_f.getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                FragmentOhaWebCtrl ctrl = (FragmentOhaWebCtrl) home_f;
                if (ctrl.ohaId == pageId) {
                    new Thread(new GoBackPage(this, i, pageId, nIndex)).start();
                    break;
                }
            }
        }
    }

    @Override
    public void onShowPageInfo(int index) {
        // A zero delay still queues the task behind anything already posted to mainHandler, rather
        // than running it inline.
        home.mainHandler.postDelayed(new SelectPageOrDialog(this, index), 0);
    }

    @Override
    public void onUpdateMapList(String jsonData) {
        // Without an adapter yet, the JSON is posted to mainHandler, where RefreshMapList checks
        // again and can defer once more through the pager.
        if (home.fragmentAdapter2 == null) {
            home.mainHandler.post(new RefreshMapList(this, jsonData));
        } else {
        	logInfo("Hoem.onUpdateMapList:SetDevManagerMapDataList before notifyDataSetChanged cp4:" + jsonData);
            home.fragmentAdapter2.setMapDataList(jsonData);
        }
    }

    @Override
    public boolean canSelect() {
        return true;
    }

    @Override
    public void onCheckSelect(int idx) {
        logInfo("Home OnCheckSelect nSelIndex=" + idx);
        if (home.homeManager.isLocked()) return;
        logInfo("Home.SelectListItem CP3 ");
        // Unlike onSelect, this runs inline and passes true to selectPage, then also updates the
        // tab selection.
        home.selectPage(idx, true);
        home.setTabsVisible(true);
        home.updateTabSelection();
    }

    @Override
    public void onNext(int nIndex) {
        if (home.homeManager.isLocked()) {
            return;
        }
        PageInfo pi = home.homeManager.deviceInfoList.get(nIndex);
        String itemTitle = pi.title;
        int pageId = pi.ohaPageId;
        // As in onPrev, a false result or an exception from forwordToNext leaves stepped false and
        // ends with a toast.
        boolean stepped = false;
        try {
            stepped = home.homeManager.deviceManager.forwordToNext(pageId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!stepped) {
            Toast.makeText(home, "\"" + itemTitle + "\""
                    + home.getString(R.string.home_info_software_not_selected_next), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        home.homeManager.refreshTitles();

        Fragment home_f = null;
        int pageCount = home.fragmentList.size();
        // Same fragment search as onPrev, but the reload runs in SwitchToNextPage, which posts the
        // "selected" toast instead.
        for (int i = 0; i < pageCount; i++) {
            home_f = (Fragment) home.fragmentList.get(i);
            if (home_f.getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                FragmentOhaWebCtrl ctrl = (FragmentOhaWebCtrl) home.fragmentList.get(i);
                if (ctrl.ohaId == pageId) {
                    new Thread(new SwitchToNextPage(this, i, pageId, nIndex)).start();
                    break;
                }
            }
        }
    }
}
