/*
 * Builds one of two dialogs from the dialog_input_page layout. showInput builds an input dialog
 * that reports the typed text to an InputListener. showCopy builds a copy dialog that puts the
 * message text on the clipboard. The show methods store the listener before building, because the
 * button and key handlers call it later. Each build re-inflates the layout and overwrites the view
 * fields and the dialog field, so the handlers act on the most recently built dialog. In both
 * variants the remind checkbox shows the inverse of AppPrefs.showEndMessage.
 */
package app.util;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.config.AppPrefs;
import com.syvimex.home.Home;
import com.syvimex.home.R;
import com.syvimex.home.oMassageApp;

	public class CopyDialog {
		Context context;//上下文
		private InputListener listener;
		private TextView titleView;
		private TextView messageView;
		private EditText inputField;
		private CheckBox remindCheckBox;
		private LayoutInflater inflater;
		private Button negativeButton;
		private Button positiveButton;
		boolean flag = false;

		AlertDialog dialog = null;
		View rootView;
		
		oMassageApp app;
		Home home;
		String title;
		String message;
		
		/**
		 * The context must be a Home activity whose application is an oMassageApp; otherwise these
		 * casts throw ClassCastException.
		 */
		public CopyDialog(Context context, View rootView, String title, String message) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.rootView = rootView;
			app = (oMassageApp) (this.context.getApplicationContext());
			home = (Home) this.context;
			this.title = title;
			this.message = message;
		}

		/**
		 * Replaces whatever the system clipboard held with the given text as a plain-text clip.
		 */
		private void copyToClipboard(String url) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text label", url);
			clipboard.setPrimaryClip(clip);
			Log.e("version", "2 version");
		}

		/**
		 * The listener must already be set, as showInput does, because Enter and both buttons call
		 * listener.onResult; a null listener fails only when the user acts.
		 */
		public void buildInputDialog() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView = inflater.inflate(R.layout.dialog_input_page, null);
			titleView = (TextView) contentView.findViewById(R.id.dialog_title);
			messageView = (TextView) contentView.findViewById(R.id.dialog_message);
			inputField = (EditText) contentView.findViewById(R.id.dialog_input);
			inputField.setFocusable(true);
			inputField.requestFocus();
			titleView.setText(title);
			messageView.setText(message);
			positiveButton = (Button) contentView.findViewById(R.id.btn_positive);
			negativeButton = (Button) contentView.findViewById(R.id.btn_negative);
			remindCheckBox = (CheckBox) contentView.findViewById(R.id.checkbox_remind);
			// A checked box means the end message should not be shown, so it starts as the inverse
			// of the stored preference.
			remindCheckBox.setChecked(!AppPrefs.showEndMessage);
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.transparent_dialog_style);
			builder.setView(contentView);
			dialog = builder.create();


			// A blank BitmapDrawable clears the default window background, and the zero spacing
			// removes the dialog's own padding, so only the layout's appearance shows.
			dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
			dialog.setView(contentView, 0, 0, 0, 0);
			dialog.show();

			// Requesting the keyboard 50 ms later lets the dialog finish showing, so the field is
			// attached to a window when showSoftInput runs.
			inputField.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager inputMethodManager =
							(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(inputField, 0);
				}

			}, 50);

			inputField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					String message = inputField.getText().toString();
					switch (keyCode) {

						case KeyEvent.KEYCODE_ENTER: {
							// Enter produces both a down and an up event; acting only on
							// ACTION_DOWN reports the result once.
							if (event.getAction() != KeyEvent.ACTION_DOWN) {
								return false;
							}
							InputMethodManager inputMethodManager =
									(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
							dialog.dismiss();
							// Unlike the positive button, this Enter path does not save the
							// checkbox state to AppPrefs.
							listener.onResult(true, message);
							return false;
						}

					}
					return false;
				}
			});

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String message = inputField.getText().toString();
					// The listener runs before the dismiss. Afterwards the preference is saved as
					// the inverse of the box, so checking it stores showEndMessage = false.
					listener.onResult(true, message);
					dialog.dismiss();
					AppPrefs.setShowEndMessage(!remindCheckBox.isChecked());
				}
			});

			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel always reports false with an empty string, whatever was typed.
					listener.onResult(false, "");
					InputMethodManager inputMethodManager =
							(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
					dialog.dismiss();
				}
			});
		}

		/**
		 * Reuses the input layout but hides the input field, the checkbox and the notify text, and
		 * relabels the positive button as COPY.
		 */
		public void buildCopyDialog() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView = inflater.inflate(R.layout.dialog_input_page, null);
			titleView = (TextView) contentView.findViewById(R.id.dialog_title);
			messageView = (TextView) contentView.findViewById(R.id.dialog_message);
			inputField = (EditText) contentView.findViewById(R.id.dialog_input);
			titleView.setText(title);
			messageView.setText(message);
			positiveButton = (Button) contentView.findViewById(R.id.btn_positive);
			negativeButton = (Button) contentView.findViewById(R.id.btn_negative);
			TextView notify = (TextView) contentView.findViewById(R.id.dialog_notify);
			// INVISIBLE keeps each hidden view's space in the layout, so the dialog keeps its
			// size; GONE would collapse it.
			notify.setVisibility(View.INVISIBLE);
			positiveButton.setText("COPY");
			remindCheckBox = (CheckBox) contentView.findViewById(R.id.checkbox_remind);
			remindCheckBox.setChecked(!AppPrefs.showEndMessage);
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.transparent_dialog_style);


			builder.setView(contentView);
			dialog = builder.create();

			inputField.setVisibility(View.INVISIBLE);
			remindCheckBox.setVisibility(View.INVISIBLE);

			dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
			dialog.setView(contentView, 0, 0, 0, 0);
			dialog.show();

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The copied text is the displayed message with every "URL : " occurrence
					// removed. For example, "URL : abc" copies "abc", and a message without that
					// prefix is copied unchanged.
					String message = messageView.getText().toString();
					String url = message;
					if (message != null && message.indexOf("URL : ") >= 0) {
						url = message.replace("URL : ", "");
					}

					// The positive button here never calls the listener, so in the copy dialog
					// only cancel reports back.
					copyToClipboard(url);
					dialog.dismiss();

				}
			});

			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onResult(false, "");
					InputMethodManager inputMethodManager =
							(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					// inputField is the hidden field of this dialog, so its window token is still
					// valid for hiding the keyboard.
					inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
					dialog.dismiss();
				}
			});
		}

		public void showInput(InputListener lis) {
			listener = lis;
			showDefaultInput();
		}

		public void showCopy(InputListener lis) {
			listener = lis;
			buildCopyDialog();
		}

		/**
		 * Does not set a listener itself; it relies on one stored by an earlier showInput or
		 * showCopy call.
		 */
		public void showDefaultInput() {
			buildInputDialog();
		}

		public interface InputListener {
			void onResult(boolean isOK, String value);
		}
	}
