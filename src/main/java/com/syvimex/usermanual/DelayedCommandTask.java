/*
 * Waits until the fragment's web page reports that loading has finished, then runs "ShowAcc" and
 * then the stored command on its web view controller.
 */
package com.syvimex.usermanual;

import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;

class DelayedCommandTask extends fra_user_manual_main.UrlTask {
	final fra_user_manual_main fragment;

	DelayedCommandTask(fra_user_manual_main fragment, String command, String[] args) {
		fragment.super(command, args);
		this.fragment = fragment;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(2000);
			// Each read of webViewCtrl may see a different controller, so each command gets its
			// own null check, and a null controller during polling ends the task through the
			// catch.
			while (!fragment.webViewCtrl.isPageFinished()) {
				Thread.sleep(200);
			}
			OhaWebViewCtrl webView = fragment.webViewCtrl;
			if (webView != null)
				webView.runJavaCmd("ShowAcc", null);
			OhaWebViewCtrl currentWebView = fragment.webViewCtrl;
			if (currentWebView != null)
				currentWebView.runJavaCmd(command, args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
