/*
 * Shows the startup notice and the USB OTG host dialogs (error, retry, wait, notice) for the Home
 * activity, each gated on AppPrefs flags so nothing appears before the initial terms are agreed.
 * Two flags keep dialogs from stacking. dialogShowing guards the error dialog and is cleared by
 * that dialog's callbacks. busy guards the notice, wait and check dialogs: it is set right after
 * each opens and cleared in their close or action callbacks. The retry path polls on a worker
 * thread, then hands the result to the main looper, which opens either the wait dialog or the
 * error dialog again.
 */
package com.syvimex.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.config.AppPrefs;
import app.devicecheck.CheckDialog;
import app.devicecheck.NoticeDialog;
import app.devicecheck.OptionDialog;
import app.devicecheck.SimpleDialog;
import app.util.PopupHelper;

import com.syvimex.oha_api.osc.othe.CloudFileWriter;

public class DialogHelper {
	/**
	 * Activity context; every callback that reaches the activity casts it to Home.
	 */
	Context context;
	/**
	 * True from the moment showUpdateDialog opens its dialog until that dialog's onAction or
	 * onClose runs; while true, further calls return without showing anything.
	 */
	private boolean dialogShowing = false;
	boolean pending = false;
	/**
	 * Shared guard for the notice, wait and check dialogs; showWaitDialog and showNotice return
	 * early while it is set, and showTrialDialog only opens when it is false.
	 */
	boolean busy = false;
	
	/**
	 * Bound to the main looper so button clicks and the retry worker thread can post toasts and
	 * follow-up dialogs to the UI thread.
	 */
	Handler handler;
	/**
	 * Created on the first showNotice call and reused afterwards.
	 */
	CheckDialog secondDialog = null;
	NoticeDialog noticeDialog = null;
	
	
	/**
	 * Holds the most recent error dialog; showUpdateDialog replaces it each time it passes its
	 * guards.
	 */
	OptionDialog currentDialog;
	DialogHelper(Context context) {
		this.context = context;
		
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Does nothing if no error dialog has been created yet or the current one is already hidden.
	 */
	public void hideCurrentDialog() {
		if( currentDialog != null ) {
			if( currentDialog.isShowing() ) {
				currentDialog.dismiss();
			}
		}
	}
	
	/**
	 * Opens the first notice only when the terms are agreed, user info display is on, notices are
	 * enabled, the floating button setting is 0 and no busy-guarded dialog is open.
	 */
	void showTrialDialog() {
		if( AppPrefs.isInitialTermsAgreed == false) return;
		if( AppPrefs.showUserInfo == false) return;
		
		if( (AppConfig.noticeEnabled == true) && (OhaSettings.showBlueFloatingBtn == 0) && (busy == false)) {
			
			// Created once and reused, so later calls reopen the same dialog instance.
			if( noticeDialog == null ) noticeDialog = new NoticeDialog(context, true, -1);
			
			String content = context.getString(R.string.string_notice_dialog_first_context);
			 
			noticeDialog.open(new NoticeDialog.NoticeCallback() {
				
				@Override
				public void onClose() {
					busy = false;
				}
				
				@Override
				public void onCheckChanged(boolean isChecked) {
					// The checkbox is inverted into the preference: ticking it turns off showing
					// this info on init.
					AppPrefs.setShowUserInfoOnInit(!isChecked);
					
				}

				@Override
				public void onConfirm() {
					noticeDialog.dismiss();
					((Home)context).handleBack();
				}
				
				@Override
				public void onLinkClick() {
					// Dismisses first, then marks and starts a Bluetooth device scan on the
					// activity.
					noticeDialog.dismiss();
					((Home)context).markBtDevScan();
					((Home)context).startBtScan(true);
				}
				
				@Override
				public void onInfoClick() {
					noticeDialog.dismiss();
					((Home)context).handleBack();
				}
				
				@Override
				public void onAction(boolean link) {
					busy = false;
					
				}

				@Override
				public void onExtra( String noticeContent ) {
					// Finds the manual fragment's position in the page list, switches to that
					// page, then passes the notice text for it to display.
					Home home = (Home)context;
					home.switchPage(home.fragmentList.indexOf(home.userManualFragment));
					home.userManualFragment.showExtraText(noticeContent);
				}

			}, context.getString(R.string.string_dialog_tip)
					, content, context.getString(R.string.string_more), false);
			
			// Set only after open so the onClose and onAction callbacks can clear it again.
			busy = true;
			
		}		
	}

	/**
	 * Passing null text makes showUpdateDialog keep the default OTG host error message.
	 */
	void showUpdate(boolean showCheckbox, boolean bUSBDisconnect) {
		showUpdateWithTitle(showCheckbox, bUSBDisconnect, null);
	};
	
	void showUpdateWithTitle(boolean showCheckbox, boolean bUSBDisconnect, String customText) {
		showUpdateDialog(showCheckbox, bUSBDisconnect, customText, true);
	}
	
	void showUpdateDialog(boolean showCheckbox, boolean bUSBDisconnect, String customText, boolean isGeneral) {	
        // Resets the recorded OTG status before any guard, so even a suppressed call clears it.
        AppPrefs.usbOtgStatus = -1;

		if(AppPrefs.isInitialTermsAgreed == false) return;

		// Unless the call comes from a USB disconnect, the user's opt-out stored in
		// showOtgErrorDialogOnInit suppresses the dialog.
		if(bUSBDisconnect == false && AppPrefs.showOtgErrorDialogOnInit == false) return;

		String title = context.getString(R.string.string_dialog_tip);
		String content = context.getString(R.string.string_otg_host_init_err);
		
		if(customText!=null) content = customText;
		
		// The second button label stays empty unless isGeneral is true, in which case it reads
		// "more".
		String action2Label = "";
		if( isGeneral == true ) action2Label = context.getString(R.string.string_more);

		// Also skips while a progress popup is up, for example during the retry polling.
		if( dialogShowing == true || PopupHelper.isProgressShowing() ) {
			return;
		}
		else {
			dialogShowing = true;
		}
		
		((Home)context).hidePluginPage(false);
		
		currentDialog = new OptionDialog(context, true, R.drawable.blue_background_shadow_alpha);
		
		currentDialog.open(new OptionDialog.OptionCallback() {
			
			@Override
			public void onCheckChanged(boolean isChecked) {
				AppPrefs.setShowOtgErrorDialogOnInit(!isChecked);
			}

			@Override
			public void onAction(boolean action1) {
				
				 // The first action asks for confirmation. "Yes" clears the host-OK preference and
				 // sends the device info through CloudFileWriter. "No" only shows a toast.
				 if( action1 == true ) {

						
						new AlertDialog.Builder(context)						
								.setTitle(R.string.listener_title)
								.setMessage(R.string.listener_message)
								.setIcon(R.drawable.ic_dialog_alert)
								.setCancelable(true)
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// The preference is saved directly in the click handler;
										// the toast and the upload are posted to the main looper.
										AppPrefs.setUsbOtgHostOk(false);
										handler.post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(context, "Update to the black list!!", Toast.LENGTH_LONG).show();
												CloudFileWriter.SentNotgDeviceInfo(context, false);
												
											}
											
										});
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{ 
										handler.post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(context, "Job cancel!!", Toast.LENGTH_SHORT).show();
												
											}
											
										});
									}
								})
								.create()
								.show();				 
					}
				 
				// Cleared on either action, whatever the user answers in the confirmation box.
				dialogShowing = false;
			}

			@Override
			public void onClose() {
				dialogShowing = false;
			}

			@Override
			public void onExtra() {
				currentDialog.dismiss();

				((Home)context).showLoadingMessage();
			}
			
		},	title, content, action2Label, showCheckbox);
		
	}
	
	/**
	 * On confirm, a worker thread repeatedly calls brataliaCtrl.open() until usbOtgStatus becomes
	 * 1 or 50 attempts pass. It sleeps 200 ms after each failed attempt, so the wait lasts at most
	 * about 50 × 200 ms = 10 s. The result is then posted to the main looper: status 1 opens the
	 * wait dialog, and anything else reopens the error dialog.
	 */
	void showConfirmRetry() {
		new AlertDialog.Builder(context)						
		.setTitle(R.string.retry_title)
		.setMessage(R.string.retry_message)
		.setIcon(R.drawable.ic_dialog_alert)
		.setCancelable(true)
		.setPositiveButton(R.string.retry_comfirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				(new Thread(new Runnable() {
					
					@Override
					public void run() {
						PopupHelper.showProgressWithText(context, context.getString(R.string.init_wait));
						int timeout = 50;
						boolean bTimeout = false;

						while(bTimeout == false) {
							((Home)context).homeManager.brataliaCtrl.open();

							// Checked before the decrement and sleep, so success ends the loop
							// immediately.
							if( AppPrefs.usbOtgStatus == 1 ) break;

							--timeout;
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// After the 50th failed attempt timeout reaches 0 and the loop ends.
							if( timeout == 0 ) {
								bTimeout = true;
							}
						}

						// Dismissed before the result is posted, because showUpdateDialog returns
						// early while a progress popup is showing.
						PopupHelper.dismissProgress();

						handler.post(new Runnable() {
							@Override
							public void run() {
								if( AppPrefs.usbOtgStatus == 1 ) {
									showWaitDialog();
								}
								else {
									// No checkbox, and not a disconnect, so the user's opt-out
									// preference can still suppress it.
									showUpdate(false, false);
								}
							}

						});

					}
				})).start();

				// Cleared on the click thread right after starting the worker, before polling
				// finishes, so showWaitDialog's busy check can pass later.
				busy = false;
			}
		})
		.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, R.string.retry_cancel, Toast.LENGTH_SHORT).show();
					}

				});
			}
		})
		.create()
		.show();
	}	

	/**
	 * Returns without showing anything while another busy-guarded dialog is open; otherwise hides
	 * the plugin page and shows the first-init message with no second button.
	 */
	void showWaitDialog() {
		if( busy == true ) {
			return;
		}
		((Home)context).hidePluginPage(true);

		SimpleDialog dialog = new SimpleDialog(context, false, R.drawable.green_background_shadow_alpha);

		String title = context.getString(R.string.string_dialog_tip);
		String content = context.getString(R.string.string_otg_host_first_init_msg);
		String action2Label = "";

		dialog.open(new SimpleDialog.SimpleCallback() {

			@Override
			public void onCheckChanged(boolean isChecked) {

			}

			@Override
			public void onAction(boolean action1){

				busy = false;		
			}

			@Override
			public void onClose() {
				busy = false;
			}

		},	title, content, action2Label);

		// Set after open; the action or close callback clears it.
		busy = true;
	}	
	
	/**
	 * With showCheckbox true, the user's opt-out preference suppresses this notice; with it false,
	 * only the terms and busy checks apply.
	 */
	void showNotice(boolean showCheckbox) {
		
		if(AppPrefs.isInitialTermsAgreed == false) return;
		if( showCheckbox && AppPrefs.showOtgErrorDialogOnInit == false) return;
		
		if( busy == true ) return;
		
		if( secondDialog == null ) {
			secondDialog = new CheckDialog(context, true, R.drawable.green_background_shadow_alpha);
		}

		String title = context.getString(R.string.string_dialog_tip);
		String content = context.getString(R.string.string_otg_host_notice_msg);
		String action2Label = context.getString(R.string.string_more);
		
		secondDialog.open(new CheckDialog.CheckCallback() {
			
			@Override
			public void onCheckChanged(boolean isChecked) {
				// Ticking the checkbox stores false, turning off the OTG dialogs on init.
				AppPrefs.setShowOtgErrorDialogOnInit(!isChecked);
			}

			@Override
			public void onAction(boolean action1) {
				busy = false;
				
			}

			@Override
			public void onClose() {
				busy = false;
			}

			@Override
			public void onExtra() {
				// Dismisses the notice and asks the activity to show its loading message.
				secondDialog.dismiss();
				
				((Home)context).showLoadingMessage();
			}
			
		},	title, content, action2Label, true);
		
		busy = true;
	}	
}
