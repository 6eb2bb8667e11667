/*
 * Delayed recheck posted by MiniAppWebClient: if exactly one page load is still pending and the
 * network is available, it starts a background download of the URL.
 */
package com.syvimex.OHA.WebCtrl;

import android.webkit.WebView;

import app.util.AppLog;

class PageFinishedTask extends MiniAppLoader.PageRunnable {

	final private MiniAppWebClient w;

	public PageFinishedTask(MiniAppWebClient _w, String _url, WebView _view) {
		// This qualified superclass call supplies the enclosing loader that the inner PageRunnable
		// needs.
		_w.loader.super(_url, _view);
		w = _w;
	}

	@Override
	public void run() {

		AppLog.logInfo("OhaLoadMiniWebAppBg.onPageFinished cp1 pageLoadCntr(" + w.pageLoadCount + ";net:"+NetworkManager.isNetworkAvailable(w.loader.context));
		if ((w.pageLoadCount == 1)
				&& NetworkManager.isNetworkAvailable(w.loader.context)) {
			AppLog.logInfo("OhaLoadMiniWebAppBg.onPageFinished cp2 pageLoadCntr(" + w.pageLoadCount + ";net:"+NetworkManager.isNetworkAvailable(w.loader.context));
			w.loader.client.startBackgroundDownload(url);
		}
	}

}
