/*
 * Background WebView client for MiniAppLoader that counts nested page loads in pageLoadCount, so
 * the base finish handling runs only once the outermost load completes. Each page start resets the
 * count to 1 and clears the loader's loading flag. Each followed navigation adds one and each
 * finish subtracts one. Errors go to the loader's listener.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvimex.home.AppConfig;

import app.util.AppLog;


class MiniAppWebClient extends OhaWebViewClient {
	final MiniAppLoader loader;
	
	MiniAppWebClient(MiniAppLoader _loader,Context ctx, WebView webview,WebSettings settings) {
		super(ctx,webview,settings);
		loader = _loader;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		String pageLoadStr = "OhaLoadMiniWebAppBg";
		Log.i(AppConfig.logTag, pageLoadStr + ".onPageFinished("
				+ pageLoadCount + "):" + url);

		// E.g. start gives 1, a followed redirect gives 2, the first finish gives 1, and the
		// second gives 0, which triggers super.onPageFinished.
		pageLoadCount -= 1;
		if (pageLoadCount == 0) {
			super.onPageFinished(view, url);
		}
		// When one load is still counted as pending, PageFinishedTask rechecks after 2000 ms.
		if (AppConfig.recheckPageFinish && pageLoadCount == 1) {
			AppLog.logInfo(
					"OhaLoadMiniWebAppBg.onPageFinished cp0 pageLoadCntr(" +
					pageLoadCount + ";net:" + NetworkManager.isNetworkAvailable(loader.context));
			
			mainHandler.postDelayed(new PageFinishedTask(this,url,view),2000);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		loader.loading = false;
		pageLoadCount = 1;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e(AppConfig.logTag, "OhaLoadMiniWebAppBg.onReceivedError(" + description
                + "), URL=" + failingUrl + ")");
		
		loader.listener.onWebError(description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i(AppConfig.logTag, "OhaLoadMiniWebAppBg.shouldOverrideUrlLoading("
				+ pageLoadCount + "), URL=" + url + ")");

		// Links with these two custom schemes are blocked and not counted.
		if (url.startsWith("bratalia://") || url.startsWith("oha://"))
			return true;
		else {
			pageLoadCount++;
			return false;
		}
	}
}
