/*
 * Builds a translucent notice dialog from the dialog_simple_notice layout and forwards
 * interactions to a NoticeCallback. The dialog has a title, a body, an optional icon, an optional
 * checkbox, a confirm button and a support row. open stores the callback and texts, then calls
 * show unless the Home activity is finishing; show inflates fresh views each time and wires all
 * handlers. The support row takes its text from DialogHelper.getSupportTitle, and it stays visible
 * only on a device DialogHelper reports as Oppo or Vivo with the matching AppConfig flag set.
 * Confirm, info and link taps only notify the callback and leave the dialog open.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppPrefs;
import app.util.AppLog;
import app.util.DialogHelper;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.R;
import com.syvimex.home.oMassageApp;

 public class NoticeDialog {

    private TextView messageView;
    private Button closeButton;
    private CheckBox checkBox;
    private Button confirmButton;
    private Button actionButton;
    private TextView bodyView;
    private Button extraButton;

    Context context;
    private LayoutInflater inflater;
    ImageView iconView;
    ImageView infoView;
     ImageView linkView;
    RelativeLayout container;
    AlertDialog dialog = null;
    boolean closeEnabled;
    oMassageApp app;
    /**
     * Long presses on the action button since the last show or tap; both reset it to 0.
     */
    private int pressCount = 0;

    private TextView titleView;
    /**
     * Assigned by open; every handler wired in show calls it without a null check.
     */
    private NoticeCallback listener;

    private String title = "";
    private String body = "";
    private String checkLabel = "";
    int iconResId = -1;
    /**
     * true forces the confirm button visible; false changes nothing, so the layout's own
     * visibility applies.
     */
    boolean showConfirm = true;

    /**
     * enabled only decides whether the close button is shown; resId is a drawable id or -1 for no
     * icon. The application context must be an oMassageApp.
     */
    public NoticeDialog(Context context, boolean enabled, int resId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.closeEnabled = enabled;
        this.app = (oMassageApp) context.getApplicationContext();
        iconResId = resId;
    }

    public void show() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;

        v = inflater.inflate(R.layout.dialog_simple_notice, null);

        container = (RelativeLayout) v.findViewById(R.id.container);
        messageView = (TextView) v.findViewById(R.id.label);
        bodyView = (TextView) v.findViewById(R.id.body);
        titleView = (TextView) v.findViewById(R.id.title);
        confirmButton = (Button) v.findViewById(R.id.confirm);
        actionButton = (Button) v.findViewById(R.id.action);
        closeButton = (Button) v.findViewById(R.id.close);
        checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        iconView = (ImageView) v.findViewById(R.id.icon);
        infoView = (ImageView) v.findViewById(R.id.infoicon);
        linkView = (ImageView) v.findViewById(R.id.linkicon);

        extraButton = (Button) v.findViewById(R.id.support);

        titleView.setText(title);
        bodyView.setText(body);
        if(showConfirm)
            confirmButton.setVisibility(View.VISIBLE);

        // The length is read straight away, so getSupportTitle must return a non-null string; an
        // empty string hides the whole support row.
        String supportUrl = DialogHelper.getSupportTitle(context);
        AppLog.logInfo("ShowDialog:" + supportUrl +";size=" + supportUrl.length());
        if (supportUrl.length() > 0){
            container.setVisibility(View.VISIBLE);
            messageView.setText(supportUrl);
            String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
            String model = android.os.Build.MODEL.toLowerCase();

            // The Oppo test runs first, so a device matching both tests takes the Oppo branch.
            // Both branches attach the same handler, which dismisses the dialog and passes
            // DialogHelper.getSupportUrl() to onExtra.
            if(AppConfig.oppoEnabled && DialogHelper.isOppo()){
                extraButton.setVisibility(View.VISIBLE);
                extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        listener.onExtra(DialogHelper.getSupportUrl());
                    }
                });
            }else if(AppConfig.vivoEnabled && DialogHelper.isVivo()){
                extraButton.setVisibility(View.VISIBLE);
                extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        listener.onExtra(DialogHelper.getSupportUrl());
                    }
                });
            }else{
                // With a support title but no vendor match, the row is hidden again, so the text
                // set above is not seen.
                container.setVisibility(View.GONE);
                extraButton.setVisibility(View.GONE);
            }
        }else {
            container.setVisibility(View.GONE);
        }

        if (!checkLabel.equals("")) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkLabel);
            // The box starts as the negation of AppPrefs.showOtgErrorDialogOnInit; with an empty
            // label it keeps the layout's visibility.
            checkBox.setChecked(!AppPrefs.showOtgErrorDialogOnInit);
        }

        if (!closeEnabled) {
            closeButton.setVisibility(View.GONE);
        }

        if (iconResId == -1) {
            // INVISIBLE keeps the icon's space in the layout.
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(context.getResources().getDrawable(iconResId));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TranslucentTheme);

        builder.setView(v);
        dialog = builder.create();
        // Sets the same view again with zero spacing so the dialog frame adds no padding.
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
                // Trace: the first and second long presses only raise the count to 1 and 2. The
                // third sees 2, dismisses and calls onAction(true), then the count reaches 3 and
                // further long presses do nothing. Returning true consumes the event.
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

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays up; the callback decides whether to close it.
                listener.onConfirm();
            }
        });
        // Both icons forward the tap and keep the dialog open.
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onInfoClick();
            }
        });

        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLinkClick();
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
        // Setting dialog to null makes repeated calls no-ops and makes isShowing return false.
        if (dialog != null && dialog.isShowing()) {
            if (AppConfig.logEnabled) {
                Log.d("test", String.format("sn dialog close"));
            }
            dialog.dismiss();
            dialog = null;
            listener.onClose();
        }
    }

    public void open(NoticeCallback callback, String title, String body, String chkLabel, boolean confirm) {

        this.listener = callback;
        this.title = title;
        this.body = body;
        this.checkLabel = chkLabel;
        this.showConfirm = confirm;

        // A context that is not a Home activity throws ClassCastException here; a finishing
        // activity gets no dialog, though the fields are still updated.
        if (!((Home) context).isFinishing()) {
            show();
        }
    }

    public interface NoticeCallback {
        public void onClose();

        public void onConfirm();

        public void onAction(boolean longPress);

        public void onCheckChanged(boolean checked);

        public void onExtra(String url);

        public void onInfoClick();

        public void onLinkClick();
    }
}
