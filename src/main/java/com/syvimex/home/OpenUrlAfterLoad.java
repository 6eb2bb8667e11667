/*
 * Last step of the intent URL flow: posted by WaitForWebSearch after its waits, it submits the URL
 * held in the task as Home's search.
 */
package com.syvimex.home;

import android.util.Log;

class OpenUrlAfterLoad extends Home.PageLoadTask {
    final WaitForWebSearch parent;
    
    OpenUrlAfterLoad(WaitForWebSearch parent, String url) {
        parent.parent.home.super(url);
        this.parent = parent;
    }

    @Override
    public void run() {
        if (AppConfig.logEnabled) Log.i("home","home App onStart:webSearch start");
        parent.parent.home.submitSearch(url);
    }
}
