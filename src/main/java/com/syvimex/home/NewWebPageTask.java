/*
 * Adds a page from a menu entry by one of two paths. The plain path asks HomeManager to add a
 * default page at a byte-cast tab index and stops early if that page already exists. The other
 * path records the pro preference, reloads data and handles NA, Official brataLia and &brataLia
 * entries differently. brataLia entries then pass a version gate, and any case that clears
 * bNewOhaPage ends by selecting page 0.
 */
package com.syvimex.home;

import android.graphics.drawable.Drawable;
import android.util.Log;

import app.config.AppPrefs;
import app.util.AppLog;

/**
 * Menu entry that adds a page when run. Which path it takes depends on the brataLia mode flag, the
 * app-gen flags and the pro flag.
 */
class NewWebPageTask extends Home.MenuEntry {
    final Home outer;

    /**
     * home.super binds home as the enclosing Home of the inner MenuEntry superclass.
     */
    NewWebPageTask(Home home, int num, String text, String subtext, String user, String text2, Drawable icon, Drawable icon2, Drawable icon3, boolean state, String aid) {
        home.super(num, text,subtext,user, text2, icon, icon2, icon3, state,aid);
        outer = home;
    }
    @Override
    public void run() {
        boolean flage = false;
        try {
            // If the mode check throws, flage stays false, which alone selects the plain path.
            flage = outer.homeManager.isBrataliaMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts true; the NA branch or the version gate sets it false, so page 0 is selected at
        // the end.
        boolean bNewOhaPage = true;

        boolean appGen = DebugConfig.appGenMode;
        // Any one of these conditions selects the plain add path. Only when all fail is brataLia mode
        // switched on in the else branch.
        if(appGen || AppConfig.appGenReady || AppPrefs.haveBrataliaPro || !flage){

            AppLog.logInfo("HOME AddNewWebPage CP0");

            if (AppConfig.multiPageMode) {
                // The cast keeps the low byte: 5 fragments give index 5, but 130 would wrap to
                // -126. A false result logs and returns, skipping the version gate and the page-0
                // selection.
                if (outer.homeManager.addDefaultPage((byte) outer.fragmentList.size()) == false) {
                    outer.homeManager.logEvent("A_EX", "mHomeManager.AddPage return already had this page", true);
                    if (AppConfig.logEnabled)
                        Log.e("TENS", "Home.AddNewWebPage return already had this pag");
                    return;
                }
            } else {

                AppLog.logInfo("HOME AddNewWebPage CP1 mnLastIndex="+outer.lastPageIndex);


                // With both app-gen flags set, the new page goes at index 0, or after the existing
                // fragments when singlePageApp is "ON"; otherwise lastPageIndex is used unchanged.
                if(appGen && AppConfig.appGenReady){
                    outer.lastPageIndex = 0;

                    if(OhaSettings.singlePageApp.equals("ON")){
                        outer.lastPageIndex = outer.fragmentList.size();
                    }

                    if (AppConfig.logEnabled)
                        Log.i(AppConfig.logTag,"app_gen : write cp2 currentIndex="+outer.currentIndex);
                }


                int nNewPageIndex = outer.lastPageIndex;



                AppLog.logInfo("HOME AddNewWebPage CP2 mnLastIndex="+outer.lastPageIndex);
                if (outer.homeManager.addDefaultPage((byte) nNewPageIndex) == false) {
                    outer.homeManager.logEvent("A_EX", "mHomeManager.AddPage return already had this page", true);
                    if (AppConfig.logEnabled)
                        Log.e("TENS", "Home.AddNewWebPage return already had this page");
                    return;
                }
            }
        } else {
            // Records the pro preference and reloads HomeManager data before branching on aid and
            // text; within this branch, an entry matching none of the three cases does only this
            // and the log dump.
            AppPrefs.setHaveBrataliaPro(true);
            outer.homeManager.reloadData();
            // An aid starting with NA adds no page: it sets isProAddPage and clears the map data
            // only when page -2 is missing or unselected, and forces page 0 at the end.
            if(aid.indexOf("NA") == 0) {

                DataMainList.PageInfo _PageInfo =  outer.homeManager.getDeviceInfoByOhaId(-2);

                if(_PageInfo == null || _PageInfo.isSelected == false) {
                    outer.isProAddPage = true;
                    OhaSettings.setDevManagerMapData("");
                }
                bNewOhaPage = false;
            }
            else if(subtext.compareTo("Official")==0 && text.equals("brataLia")) {
                // Official brataLia runs the same check, then multi-page mode reloads the home
                // fragment, while single-page mode selects page 0 first and adds a default page at
                // lastPageIndex, returning early on a duplicate.
                DataMainList.PageInfo DeviceInfoTemp = null;

                DeviceInfoTemp = outer.homeManager.getDeviceInfoByOhaId(-2);
                if(  DeviceInfoTemp == null  || DeviceInfoTemp.isSelected == false) {

                    outer.isProAddPage = true;
                    OhaSettings.setDevManagerMapData("");
                }
                if (AppConfig.multiPageMode) {
                    outer.homeManager.reloadHomeFragment();
                    outer.refreshFragmentList(false);
                }
                else{
                    AppLog.logInfo("Home.SelectListItem CP5 ");
                    outer.selectPage(0, false);

                    if (outer.homeManager.addDefaultPage((byte) outer.lastPageIndex) == false) {
                        if (AppConfig.logEnabled)
                            Log.d("TENS", "mHome.AddNewWebPage return already had this page??");
                        return;
                    }
                }
            }
            else if(text.equals("&brataLia")) {
                // &brataLia repeats the check and the refresh but adds no page in either mode.
                DataMainList.PageInfo DeviceInfoTemp = null;

                DeviceInfoTemp = outer.homeManager.getDeviceInfoByOhaId(-2);
                AppLog.logInfo("Home.AddNewWebPage CP0");
                if(  DeviceInfoTemp == null  || DeviceInfoTemp.isSelected == false) {
                    AppLog.logInfo("Home.AddNewWebPage CP1");
                    outer.isProAddPage = true;
                    OhaSettings.setDevManagerMapData("");
                }

                if (AppConfig.multiPageMode) {
                    outer.homeManager.reloadHomeFragment();
                    outer.refreshFragmentList(false);
                }
                else{
                    AppLog.logInfo("Home.SelectListItem CP6 ");
                    outer.selectPage(0, false);
                }
            }
            int nSize = outer.homeManager.deviceInfoList.size();
            if (AppConfig.logEnabled) {
                Log.i("getTag()", "Home.AddNewWebPage :before ResetMapData size=" + nSize);
                for (int nIndex = 0; nIndex < nSize; nIndex++) {
                    DataMainList.PageInfo DeviceTemp =  outer.homeManager.deviceInfoList.get(nIndex);
                    Log.i("getTag()", "Home.AddNewWebPage :before ResetMapData index=" + nIndex + DeviceTemp.modelName);
                }

            }
        }
        // Version gate for brataLia entries. When an brataLia page exists and the version is "N/A" or
        // below 0.95, page 0 is selected instead. Any other non-numeric version makes parseDouble
        // throw out of run.
        if(text != null && (text.equals("brataLia")|| text.equals("&brataLia"))){
            // The version is stored in the shared static HomeManager.brataliaVersion before it is
            // compared.
            HomeManager.brataliaVersion = outer.homeManager.brataliaCtrl.getVersion();
            if(DataMainList.hasBrataLiaPage  &&( (HomeManager.brataliaVersion.equals("N/A"))||
                    (Double.parseDouble(HomeManager.brataliaVersion) < 0.95))){
                bNewOhaPage = false;
            }
        }
        AppLog.logInfo("HOME AddNewWebPage bNewOhaPage="+bNewOhaPage);
        // Reached after both paths unless an early return fired.
        if(bNewOhaPage == false) {
            outer.selectPage(0, false);
        }
    }
}
