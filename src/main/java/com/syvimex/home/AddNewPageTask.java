/*
 * Runs as a menu entry that adds one web page: it fills a PageInfo from the entry's fields and
 * device-manager lookups, passes it to the active web fragment, moves Home to the new tab and
 * saves the resulting tab index in preferences. It then refreshes Home's page data and finishes by
 * setting addPageDone, even when that refresh throws.
 */
package com.syvimex.home;

import android.graphics.drawable.Drawable;

import app.config.AppPrefs;
import app.util.AppLog;

class AddNewPageTask extends Home.MenuEntry {
    final Home outer;

    AddNewPageTask(Home home, int num, String text, String subtext, String user, String text2, Drawable icon, Drawable icon2, Drawable icon3, boolean state, String aid) {
        // Home.MenuEntry is an inner class, so home.super binds home as the enclosing instance;
        // outer keeps the same reference for run.
        home.super(num, text,subtext,user, text2, icon, icon2, icon3, state,aid);
        outer = home;
    }
    @Override
    public void run() {
        {
            DataMainList.PageInfo DeviceInfoTemp = new DataMainList.PageInfo();
            // The new tab goes after the existing fragments: with 3 fragments it gets tabIndex 3.
            DeviceInfoTemp.tabIndex = outer.fragmentList.size();
            DeviceInfoTemp.state = 2;
            DeviceInfoTemp.ohaPageId = index;
            DeviceInfoTemp.modelName = text;
            DeviceInfoTemp.pageName = subtext;
            DeviceInfoTemp.title = user;
            DeviceInfoTemp.subtitle = text2;
            DeviceInfoTemp.softwareUrl = aid;
            DeviceInfoTemp.configUrl = outer.homeManager.deviceManager.getConfigUrl(index);

            // indexOf("&") == 0 means the text starts with an ampersand; only then is a long URL
            // fetched.
            if (text != null && text.indexOf("&") == 0) {
                DeviceInfoTemp.longUrl = outer.homeManager.deviceManager.getLongUrl(index);
            }
            DeviceInfoTemp.updatedTime = outer.homeManager.getIconPath(index);

            if (DeviceInfoTemp.isSelected == false && outer.activeWebFragment != null) {
                outer.activeWebFragment.addPage(DeviceInfoTemp.title, DeviceInfoTemp.softwareUrl, user, text2,
                        outer.homeManager.deviceManager.getPageVersion(index), DeviceInfoTemp.updatedTime, DeviceInfoTemp.createdTime);
            }

            AppLog.logInfo("Home.AddNewWebPage CP2.0 nNewPageIndex=");

            // The returned tab index is what gets saved next, keyed by text, aid and the entry
            // index.
            int nNewPageIndex2 = outer.moveToNewPage(DeviceInfoTemp, outer.isProAddPage);

            AppLog.logInfo("Home.AddNewWebPage CP2 nNewPageIndex="+nNewPageIndex2);
            AppPrefs.savePageIndexForPair(text, aid, index, nNewPageIndex2);

            if (DeviceInfoTemp.softwareUrl.equals("api://bg/DM.html")){// new DM page
                if(AppPrefs.getDevOrgUrl(index).equals("null") ){
                    AppPrefs.saveDevOrgUrl(index, "api://bg/DM.html");
                }
            }

            // An exception from these refresh calls is printed and swallowed, so run still reaches
            // the final flag.
            try {
                outer.findPageIndexById(index);
                outer.homeManager.reloadData();
                outer.resetFragmentPageIds();
            } catch (Exception e) {
                e.printStackTrace();
                outer.addPageDone = true;
            }
        }
        outer.addPageDone = true;
    }
}
