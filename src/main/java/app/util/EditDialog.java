/*
 * Builds and immediately shows an alert dialog with two stacked text fields, filled with the given
 * title and version, and reports which button closed it together with both fields' texts at that
 * moment. Both buttons share one click handler, and that handler reads the listener field only
 * when a button is pressed.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvimex.home.R;

/**
 * Edits a page's title and version (its subtitle). The dialog shows as soon as it is built; the
 * result listener, set right after, hears OK or Cancel with the fields' texts.
 */
public class EditDialog {

    /**
     * Must be set before either button is pressed, because the shared click handler calls it
     * without a null check.
     */
    private EditResultListener listener;

    public EditDialog(Context context, String title, String version) {
        // Final so the click handler below can read whatever the user has typed by the time a
        // button is pressed.
        final EditText titleField = new EditText(context);
        titleField.setHint(R.string.label_title);
        titleField.setText(title);
        final EditText versionField = new EditText(context);
        versionField.setHint(R.string.label_version);
        versionField.setText(version);
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(titleField);
        fields.addView(versionField);

        // One handler serves both buttons. Only OK gives which == BUTTON_POSITIVE, so Cancel
        // reports ok as false but still passes the edited texts.
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                listener.onResult(which == DialogInterface.BUTTON_POSITIVE,
                        titleField.getText().toString(), versionField.getText().toString());
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(R.string.edit_title)
                .setView(fields)
                .setPositiveButton(R.string.button_ok, buttons)
                .setNegativeButton(R.string.button_cancel, buttons)
                .show();
    }

    public void setResultListener(EditResultListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the OK flag with the title and version texts exactly as typed, with no trimming.
     */
    public interface EditResultListener {
        void onResult(boolean ok, String title, String ver);
    }
}
