/*
 * Posted by InitDataTask; switches Home to lastPageIndex unless HomeManager reports busy, in which
 * case the switch is skipped and this task does not post itself again.
 */
package com.syvimex.home;

import app.util.AppLog;

class NotifyDataChangedTask implements Runnable {
    final InitDataTask parent;

    NotifyDataChangedTask(InitDataTask parent1) {
        parent = parent1;
    }
    @Override
    public void run() {
        AppLog.logInfo("Home.initData() SwitchPage cp1 notifyDataSetChanged before :" + parent.outer.homeManager.checkBusy(false));

        if(parent.outer.homeManager.checkBusy(false) == false)
            parent.outer.switchPage(parent.outer.lastPageIndex);
    }
}
