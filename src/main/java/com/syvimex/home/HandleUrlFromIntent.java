/*
 * Handles a URL delivered by an intent by storing it as Home's search query. It then either defers
 * the search to a polling thread or submits it at once.
 */
package com.syvimex.home;

import android.util.Log;
import android.widget.Toast;

class HandleUrlFromIntent extends Home.PageLoadTask {
    final Home home;

    HandleUrlFromIntent(Home home, String url, String text) {
        home.super(url, text);
        this.home = home;
    }

    @Override
    public void run() {
        Toast.makeText(home, "Get URL:" + url, Toast.LENGTH_LONG).show();
        if (AppConfig.logEnabled) {
            Toast.makeText(home, "Get class:" + pageTitle, Toast.LENGTH_LONG)
                    .show();
            Log.i("home", "home App onStart:Get URL:" + url);
        }
        home.searchQuery = url;
        // A true result hands the search to WaitForWebSearch on a separate thread, which polls the
        // page state before searching. Otherwise the search is submitted here, and only if
        // switchUrlPage succeeds.
        if (home.autoSwitchPluginPage(true)) {
            if (AppConfig.logEnabled)
                Log.i("home", "home App onStart:AutoSwitchPluginPage webSearch start " + url);
            new Thread(new WaitForWebSearch(this, url)).start();
        }
        else {
            if (AppConfig.logEnabled)
                Log.i("home", "home App onStart:AutoSwitchPluginPage webSearch cp1:" + url);
            if (home.switchUrlPage("", "", url)) {
                if (AppConfig.logEnabled)
                    Log.i("home", "home App onStart:SwitchUrlPage webSearch cp2:" + url);
                home.submitSearch(url);
            }
        }
    }
}
