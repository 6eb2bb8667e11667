/*
 * Shows a non-cancelable update prompt from the dialog_update_page layout, with a message line and
 * a version line. showUpdate stores the listener, title and version, then goes through reshow to
 * show. show re-inflates the views with initViews, fills them, wires both buttons and builds the
 * AlertDialog. It does this directly on the main thread, or through the handler passed to the
 * constructor when called from another thread. close dismisses the current dialog, posting to a
 * main-looper handler when it is called off the main thread.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvimex.home.Home;
import com.syvimex.home.R;
import com.syvimex.home.oMassageApp;

	public class UpdateDialog {
		Context context;//上下文
		private UpdateListener listener;

		private TextView titleView;
		private TextView detailView;
		private TextView messageView;
		private TextView versionView = null;

		Button confirmButton;
		private ImageView closeButton;
		private View contentView;
		AlertDialog dialog = null;
		boolean isShowing = false;
		/**
		 * Always bound to the main looper and used only by close. show posts to the constructor's
		 * handler instead, so that handler must run on a thread that can show UI.
		 */
		private Handler mainHandler = new Handler(Looper.getMainLooper());

		oMassageApp app;
		Home home;
		String title;
		String version;
		Handler handler;

		/**
		 * As in the cast below, the context must be a Home activity; the handler is kept for
		 * posting show work from background threads.
		 */
		public UpdateDialog(Handler hand, Context context,String title,String version) {
			this.context = context;
			app = (oMassageApp) (context.getApplicationContext());
			home = (Home) this.context;
			this.title = title;
			this.version = version;
			handler = hand;
		}

		/**
		 * Both the update button and the close icon call onConfirm, so the listener cannot tell
		 * them apart. initViews must run first, and a listener must be set, or a click throws
		 * NullPointerException.
		 */
		public void bindButtons() {
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onConfirm();
					dialog.dismiss();
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onConfirm();
					dialog.dismiss();
				}
			});
		}

		/**
		 * Each call inflates a fresh view and builds a new dialog. The title string goes into the
		 * newversion_info view, and the version goes into the new_version_id view.
		 */
		public void show() {
			initViews();
			detailView.setVisibility(View.INVISIBLE);
			AppLog.logInfo("ShowDialog .mstrNewVersion=" + version);
			messageView.setText(title);
			versionView.setText(version);
			bindButtons();

			// Dialogs must be created and shown on the UI thread, so calls from other threads hand
			// the work to the handler.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				try {


					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.transparent_dialog_style);
					builder.setView(contentView);
					dialog = builder.create();
					// With cancel disabled, neither the back key nor an outside touch closes the
					// dialog; only the buttons or close() dismiss it.
					dialog.setCancelable(false);
					dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
					dialog.setView(contentView, 0, 0, 0, 0);

					dialog.show();
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});

				} catch (Exception ex) {
					// Failures on the main-thread path are logged and swallowed. The posted path
					// has no such catch.
					Log.e("showProgressing", "showAtLocation", ex);
				}
			} else {

				handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.transparent_dialog_style);
						builder.setView(contentView);
						dialog = builder.create();
						dialog.setCancelable(false);
						dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
						dialog.setView(contentView, 0, 0, 0, 0);

						dialog.show();
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
					}
				});
			}
		}

		/**
		 * Does nothing if no dialog was built or it is not showing; isShowing is reset only when a
		 * dismiss actually happens.
		 */
		public void close() {
			AppLog.logInfo("dialog_update_page close");
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if (dialog != null && dialog.isShowing()) {
					isShowing = false;
					dialog.dismiss();
				}
			} else {

				mainHandler.post(new Runnable() {
					public void run() {
						// The check runs inside the posted task, so it sees the dialog state at
						// the moment the main thread runs it, not when close was called.
						if (dialog != null && dialog.isShowing()) {
							isShowing = false;
							dialog.dismiss();
						}
					}
				});
			}

		}

		public void initViews() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.dialog_update_page, null);
			titleView = (TextView) contentView.findViewById(R.id.dialog_title);
			detailView = (TextView) contentView.findViewById(R.id.dialog_message);
			detailView.setVisibility(View.INVISIBLE);
			messageView = (TextView) contentView.findViewById(R.id.newversion_info);
			versionView = (TextView) contentView.findViewById(R.id.new_version_id);
			closeButton = (ImageView) contentView.findViewById(R.id.dialog_btn_cancel);
			confirmButton = (Button) contentView.findViewById(R.id.btn_update);
		}

		/**
		 * Overrides the title and version given to the constructor before showing.
		 */
		public void	showUpdate(UpdateListener lis,String title,String version){
			listener = lis;

			this.title = title;
			this.version = version;

			reshow();
		}

		public void	reshow(){
			show();
		}
		public interface UpdateListener {
			void onConfirm();
		}
	}
