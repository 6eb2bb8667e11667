/*
 * Switches the cache mode of the panel's background web view. It is posted to the main handler by
 * OhaWebPanel.runJavaCmd4 for commands that begin with "!". A set flag (the "!!" prefix) selects
 * LOAD_DEFAULT and a clear flag selects LOAD_CACHE_ELSE_NETWORK.
 */
package com.syvimex.webctrl;

import android.util.Log;
import android.webkit.WebSettings;

import com.syvimex.home.AppConfig;

class CacheModeTask extends OhaWebPanel.MessageTask {
    final OhaWebPanel panel;

    CacheModeTask(OhaWebPanel p,boolean b,final String url) {
        p.super(b,url);
        panel = p;
    }

    @Override
    public void run() {
        if(AppConfig.logEnabled)
            Log.i("TENS","FragmentOhaWebCtrl.runJavaCmd:"+cacheEnabled+";bgWebView.loadUrl("+text+")");
        // Nothing changes while the foreground controller is null, even though the setting applies
        // to bgWebView.
        if(panel.fgWebViewCtrl!=null) {
            if (cacheEnabled)
                panel.bgWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            else {
                panel.bgWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }
    }
}
