/*
 * WebView client for BackgroundPageLoader that counts nested loads, so a page completes only after
 * its redirects have finished. onPageStarted sets pageLoadCount to 1, each URL the WebView is
 * allowed to follow adds one, and each onPageFinished subtracts one. The base onPageFinished runs
 * only when the count reaches zero. Example: a start gives 1 and a redirect 2. The first finish
 * drops it to 1 and, if recheckPageFinish is on, schedules a recheck; the second finish drops it
 * to 0 and completes.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.util.AppLog;
import com.syvimex.home.AppConfig;

class WebPageClient extends OhaWebViewClient {
	final BackgroundPageLoader loader;

	WebPageClient(BackgroundPageLoader loader, Context context, WebView webView, WebSettings webSettings) {
		super(context, webView, webSettings);
		this.loader = loader;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i(AppConfig.logTag,"OhaLoadPageBg.onPageFinished(" + pageLoadCount + "):" + url);

		pageLoadCount--;						
		if(pageLoadCount == 0) {
			super.onPageFinished(view, url);
		}
		
		if ( (AppConfig.recheckPageFinish == true)					
					&& (pageLoadCount == 1) ) {
			int t = pageLoadCount;
			NetworkManager ossCtrl = cache.host;
			boolean bIsNetAvailOnPageFinish = NetworkManager.isNetworkAvailable(loader.context);
			AppLog.logInfo( "OhaLoadPageBg.onPageFinished cp0 pageLoadCntr(" + t + ";net:" + bIsNetAvailOnPageFinish);							

			// Check again after 10 seconds
			mainHandler.postDelayed(new BgPageFinishedTask(this, url, view), 10000L);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		AppLog.logInfo("OhaLoadPageBg.onPageStarted("+ url +")");
		super.onPageStarted(view, url, favicon);
		
		// Clearing the loader's flag marks any earlier completion as stale once a new page starts.
		loader.pageFinished = false;
		// onPageStarted - Invoked after the host receives the first byte of document data from 
		// which the page's top-level security origin can be established.
		pageLoadCount = 1;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.e(AppConfig.logTag,"OhaLoadPageBg.onReceivedError("+ description+"), URL="+failingUrl + ")");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AppLog.logInfo("OhaLoadPageBg.shouldOverrideUrlLoading("+ pageLoadCount+"), URL="+url + ")");
		if(url.startsWith("bratalia://") || (url.startsWith("oha://"))){
			// This will terminate onPageStarted() vs onPageFinished() pair
			return true;
		}
		pageLoadCount++;
		return false;
	}

}
