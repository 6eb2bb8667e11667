/*
 * Runs the stored command with its arguments on the fragment's web view controller, printing and
 * swallowing any exception it throws.
 */
package com.syvimex.usermanual;

class CommandTask extends fra_user_manual_main.UrlTask {
	final fra_user_manual_main fragment;

	CommandTask(fra_user_manual_main fragment, String command, String[] args) {
		fragment.super(command, args);
		this.fragment = fragment;
	}

	@Override
	public void run() {
		try {
			fragment.webViewCtrl.runJavaCmd(command, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
