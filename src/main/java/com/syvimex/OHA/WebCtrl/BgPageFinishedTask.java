/*
 * WebPageClient posts this recheck 10 seconds after a page finish leaves one load outstanding. If
 * the counter is still 1 and the network is available, it starts the client's background download
 * for the stored URL, which is held in pageId.
 */
package com.syvimex.OHA.WebCtrl;

import android.webkit.WebView;

import app.util.AppLog;

class BgPageFinishedTask extends BackgroundPageLoader.PageTask {
	final WebPageClient owner;
	BgPageFinishedTask(WebPageClient owner, String albumId, WebView view) {
		// PageTask is an inner class of BackgroundPageLoader, so this qualified super call passes
		// the owner's loader as its enclosing instance.
		owner.loader.super(albumId, view);
		this.owner = owner;
	}

	@Override
	public void run() {
		int _t2 = owner.pageLoadCount;
		NetworkManager ossCtrl = owner.cache.host;
		boolean isNetAvail = NetworkManager.isNetworkAvailable(owner.loader.context);
		AppLog.logInfo( "OhaLoadPageBg.onPageFinished cp1 pageLoadCntr(" + _t2 + ";net:" + isNetAvail);							

		if ( owner.pageLoadCount == 1 ) {
			NetworkManager ossCtrl2 = owner.cache.host;
			boolean bIsNetAvailOnPageFinish2 = NetworkManager.isNetworkAvailable(owner.loader.context);
			if( bIsNetAvailOnPageFinish2 ) {  // Get the latest net status and check again
				// Get the latest page loading counter  
				int _t = owner.pageLoadCount;
				NetworkManager ossCtrl1 = owner.cache.host;
				boolean bIsNetAvailOnPageFinish = NetworkManager.isNetworkAvailable(owner.loader.context);					
				AppLog.logInfo( "OhaLoadPageBg.onPageFinished cp2 pageLoadCntr(" + _t + ";net:" + bIsNetAvailOnPageFinish);							
				owner.loader.pageClient.startBackgroundDownload(pageId);
			}
		}
	}
}
