/*
 * Builds and shows a translucent alert dialog from the dialog_simple2 layout and forwards each
 * user interaction to a CheckCallback. The dialog has a title, a body, an optional icon, an
 * optional checkbox and an optional extra button. open stores the callback and texts, then calls
 * show unless the Home activity is finishing. show inflates fresh views and replaces the dialog
 * field every time it runs. The cancel and dismiss listeners, the close button and dismiss() all
 * report onClose, and the action button reports onAction with false for a tap or true on the third
 * long press.
 */
package app.devicecheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppPrefs;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.R;
import com.syvimex.home.oMassageApp;

 public class CheckDialog {

    private Button closeButton;
    private CheckBox checkBox;
    private Button actionButton;
    private TextView bodyView;
    private Button extraButton;

    Context context;
    private LayoutInflater inflater;
    ImageView iconView;
    AlertDialog dialog = null;

    boolean cancelable;
    oMassageApp app;
    /**
     * Long presses on the action button since the last show or tap; both reset it to 0.
     */
    private int pressCount = 0;

    private TextView titleView;
    private CheckCallback listener;

    private String title = "";
    private String body = "";
    private String checkLabel = "";
    /**
     * -1 means no icon; any other value is used as a drawable resource id.
     */
    int iconResId = -1;
    boolean showExtra = true;


    /**
     * enabled only decides whether the close button is shown. The application context must be an
     * oMassageApp or the cast throws ClassCastException.
     */
    public CheckDialog(Context context, boolean enabled, int resId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cancelable = enabled;
        this.app = (oMassageApp) context.getApplicationContext();
        iconResId = resId;
    }

    /**
     * Reads the fields stored by open, and every handler below calls listener without a null
     * check, so open must set the callback before these handlers fire.
     */
    public void show() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;

        v = inflater.inflate(R.layout.dialog_simple2, null);

        bodyView = (TextView) v.findViewById(R.id.body);
        titleView = (TextView) v.findViewById(R.id.title);
        extraButton = (Button) v.findViewById(R.id.extra);
        actionButton = (Button) v.findViewById(R.id.action);
        closeButton = (Button) v.findViewById(R.id.close);
        checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        iconView = (ImageView) v.findViewById(R.id.icon);

        titleView.setText(title);
        bodyView.setText(body);

        if (showExtra) {
            extraButton.setVisibility(View.VISIBLE);
        } else {
            extraButton.setVisibility(View.GONE);
        }


        if (!checkLabel.equals("")) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkLabel);
            // The box starts as the negation of AppPrefs.showOtgErrorDialogOnInit; with an empty
            // label it keeps the visibility the layout gives it.
            checkBox.setChecked(!AppPrefs.showOtgErrorDialogOnInit);
        }

        if (!cancelable) {
            closeButton.setVisibility(View.GONE);
        }

        if (iconResId == -1) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(context.getResources().getDrawable(iconResId));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TranslucentTheme);

        builder.setView(v);
        dialog = builder.create();
        // Sets the same view again with zero spacing on all four sides, so the dialog frame adds
        // no padding around the inflated layout.
        dialog.setView(v, 0, 0, 0, 0);

        dialog.show();

        pressCount = 0;


        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {

                listener.onClose();
            }

        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {

                listener.onClose();
            }

        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressCount = 0;
                dialog.dismiss();
                listener.onAction(false);
            }
        });

        // the third long press triggers the alternate action
        actionButton.setLongClickable(true);
        actionButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Trace: the first long press sees 0 and leaves 1, and the second sees 1 and
                // leaves 2. The third sees 2, dismisses and calls onAction(true), then leaves 3,
                // so later long presses on this dialog do nothing. Returning true consumes the
                // event.
                if (pressCount == 2) {
                    dialog.dismiss();
                    listener.onAction(true);
                }
                pressCount++;
                return true;
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onClose();
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCheckChanged(checkBox.isChecked());
            }
        });


        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onExtra();
            }
        });
    }

    public boolean isShowing() {
        if (dialog != null && dialog.isShowing())
            return true;
        else
            return false;
    }

    public void dismiss() {
        // Setting dialog to null after dismissing makes repeated calls skip everything and makes
        // isShowing return false.
        if (dialog != null && dialog.isShowing()) {
            if (AppConfig.logEnabled) {
                Log.d("test", String.format("sn dialog close"));
            }
            dialog.dismiss();
            dialog = null;
            listener.onClose();
        }
    }

    public void open(CheckCallback callback, String title, String body, String chkLabel, boolean hasExtra) {

        this.listener = callback;
        this.title = title;
        this.body = body;
        this.checkLabel = chkLabel;
        this.showExtra = hasExtra;

        // A context that is not a Home activity throws ClassCastException here. While the activity
        // is finishing, the callback and texts are stored but no dialog is built.
        if (!((Home) context).isFinishing()) {
            show();
        }
    }

    public interface CheckCallback {
        public void onClose();

        public void onAction(boolean longPress);

        public void onCheckChanged(boolean checked);

        public void onExtra();
    }
}
