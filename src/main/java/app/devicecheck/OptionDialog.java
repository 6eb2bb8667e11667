/*
 * Shows a translucent option dialog from the dialog_simple2 layout and forwards each interaction
 * to an OptionCallback. The dialog has a title, a body, an optional icon, an optional checkbox and
 * an optional extra button. open stores the callback and texts and runs show unless the Home
 * activity is finishing; any exception thrown while building or showing is printed and dropped.
 * The close button detaches the dismiss listener before dismissing. dismiss() closes through
 * cancel, so the cancel listener reports onClose.
 */
package app.devicecheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppPrefs;

import com.syvimex.home.Home;
import com.syvimex.home.R;
import com.syvimex.home.oMassageApp;

 public class OptionDialog {

    private Button closeButton;
    private CheckBox checkBox;
    private Button actionButton;
    private TextView bodyView;

    Context context;
    private LayoutInflater inflater;
    ImageView iconView;
    AlertDialog dialog = null;
    /**
     * Holds the builder from the latest show.
     */
    AlertDialog.Builder builder;
    private Button extraButton;

    boolean cancelable;
    oMassageApp app;
    /**
     * Long presses on the action button since the last show or tap.
     */
    private int pressCount = 0;

    private TextView titleView;

    private OptionCallback listener;

    private String title = "";
    private String body = "";
    private String checkLabel = "";
    int iconResId = -1;
    boolean showExtra = true;

    /**
     * enabled only controls the close button's visibility; resId is a drawable id or -1. The
     * application context must be an oMassageApp.
     */
    public OptionDialog(Context context, boolean enabled, int resId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cancelable = enabled;
        this.app = (oMassageApp) context.getApplicationContext();
        iconResId = resId;
    }

    public void show() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;

        v = inflater.inflate(R.layout.dialog_simple2, null);

        bodyView = (TextView) v.findViewById(R.id.body);
        titleView = (TextView) v.findViewById(R.id.title);
        actionButton = (Button) v.findViewById(R.id.action);
        closeButton = (Button) v.findViewById(R.id.close);
        extraButton = (Button) v.findViewById(R.id.extra);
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
            // label the layout's visibility is kept.
            checkBox.setChecked(!AppPrefs.showOtgErrorDialogOnInit);
        }

        if (!cancelable) {
            closeButton.setVisibility(View.GONE);
        }

        if (iconResId == -1) {
            // INVISIBLE keeps the icon's space in the layout.
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(context.getResources().getDrawable(iconResId));
        }

        builder = new AlertDialog.Builder(context, R.style.TranslucentTheme);

        builder.setView(v);
        dialog = builder.create();
        // Sets the same view again with zero spacing so the frame adds no padding.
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
                // Trace: long presses one and two move the count to 1 and 2. The third sees 2,
                // dismisses and calls onAction(true), then the count becomes 3, so further long
                // presses do nothing.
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
                // Clearing the dismiss listener first means this tap delivers onClose only from
                // this handler.
                dialog.setOnDismissListener(null);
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
        // dialog is assigned only in show, so show must have run. cancel runs the cancel listener
        // and dismisses; the field is not cleared, so isShowing keeps answering from this dialog.
        dialog.cancel();
    }

    public void open(OptionCallback callback, String title, String body, String chkLabel, boolean hasExtra) {

        this.listener = callback;
        this.title = title;
        this.body = body;
        this.checkLabel = chkLabel;
        this.showExtra = hasExtra;

        if (!((Home) context).isFinishing()) {
            // A failure here gives the caller no signal, and the dialog may not appear.
            try {
                show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public interface OptionCallback {
        public void onClose();

        public void onAction(boolean longPress);

        public void onCheckChanged(boolean checked);

        public void onExtra();
    }
}
