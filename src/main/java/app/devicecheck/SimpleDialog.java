/*
 * Shows a translucent dialog from the dialog_simple layout and forwards taps to a SimpleCallback.
 * The dialog has a title, a body, an optional icon and an optional checkbox. open stores the
 * callback and texts and calls show at once, with no check on the activity state. The cancelable
 * flag hides the close button and, through setCancelable, blocks back-key cancellation, so a
 * non-cancelable dialog can then be closed by the user only with the action button.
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

import com.syvimex.home.R;
import com.syvimex.home.oMassageApp;

 public class SimpleDialog {

    private Button closeButton;
    private CheckBox checkBox;
    private Button actionButton;
    private TextView bodyView;

    Context context;
    private LayoutInflater inflater;
    ImageView iconView;
    AlertDialog dialog = null;

    boolean cancelable;
    oMassageApp app;
    /**
     * Long presses on the action button since the last show or tap.
     */
    private int pressCount = 0;

    private TextView titleView;

    private SimpleCallback listener;

    private String title = "";
    private String body = "";
    private String checkLabel = "";
    int iconResId = -1;


    /**
     * The application context must be an oMassageApp or the cast throws ClassCastException; resId
     * is a drawable id or -1 for no icon.
     */
    public SimpleDialog(Context context, boolean enabled, int resId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cancelable = enabled;
        this.app = (oMassageApp) context.getApplicationContext();
        iconResId = resId;
    }

    public void show() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;

        v = inflater.inflate(R.layout.dialog_simple, null);

        bodyView = (TextView) v.findViewById(R.id.body);
        titleView = (TextView) v.findViewById(R.id.title);
        actionButton = (Button) v.findViewById(R.id.action);
        closeButton = (Button) v.findViewById(R.id.close);
        checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        iconView = (ImageView) v.findViewById(R.id.icon);

        titleView.setText(title);
        bodyView.setText(body);

        if (!checkLabel.equals("")) {
            checkBox.setVisibility(View.VISIBLE);
            // The box is not pre-ticked here, so its checked state is whatever the layout sets;
            // with an empty label the layout's visibility is kept.
            checkBox.setText(checkLabel);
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

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TranslucentTheme);

        builder.setView(v);
        dialog = builder.create();
        dialog.setCancelable(cancelable);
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
                // Trace: the first two long presses raise the count to 1 and 2. The third sees 2,
                // dismisses and calls onAction(true), then the count becomes 3, so later long
                // presses do nothing. Returning true consumes the event.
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
    }

    public void open(SimpleCallback callback, String title, String body, String chkLabel) {

        this.listener = callback;
        this.title = title;
        this.body = body;
        this.checkLabel = chkLabel;

        // show runs unconditionally, so the context must still be able to host a window when open
        // is called.
        show();
    }

    public interface SimpleCallback {
        public void onClose();

        public void onAction(boolean longPress);

        public void onCheckChanged(boolean checked);
    }
}
