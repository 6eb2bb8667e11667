/*
 * Shows a full-screen, semi-transparent popup over the host Activity's content view, with a
 * spinning image, an optional message and an optional cancel button. init builds the views,
 * animation and PopupWindow once. After that, show starts the spin and displays the window,
 * dismiss stops both, and setMessage posts a MessageTextTask to update the text. Popup events go
 * to a DismissListener that does nothing until setDismissListener replaces it.
 */
package com.syvimex.OHA.WebCtrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class LoadingPopup {
    /**
     * Inner (non-static) runnable carrying a string, so a subclass in another file needs an
     * enclosing LoadingPopup instance to construct it.
     */
    abstract class TextTask implements Runnable{
        protected String text;
        public TextTask(String str){
            text=str;
        }
    }
    private ViewGroup decorParent;
    private  Context context = null;
    private  View decorView = null;
    private  PopupWindow popup = null;
    private  Button buttonCancel = null;
    private  ImageView imageSpin = null;
    private  AnimationSet animationSpin = null;
    private  RotateAnimation rotateAnimation = null;
    private  Handler handler = null;
    /**
     * Package-visible so MessageTextTask can set its text and visibility.
     */
    TextView textMessage;

    /**
     * No-op default so the button and dismiss callbacks have a listener to call before
     * setDismissListener is used.
     */
    private DismissListener mDismissListener = new DismissListener() {

        @Override
        public void onShow() {
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * context must be an Activity: init casts it to reach the window's decor view.
     */
    public LoadingPopup(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        handler = new Handler(Looper.getMainLooper());
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        decorView = ((Activity) context).getWindow().getDecorView();
        decorParent = (ViewGroup) decorView.findViewById(android.R.id.content);
        Point outSize = new Point();
        // The popup is sized to the full display.
        wm.getDefaultDisplay().getSize(outSize);
        int width = outSize.x;
        int height = outSize.y;
        View contentView = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.ifw_ex_dismal_view, null);
        animationSpin = new AnimationSet(true);
        // One full turn around the image centre, repeated forever at a linear rate; the duration
        // is the time for each turn.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(false);
        rotateAnimation.setInterpolator(context,
                android.R.anim.linear_interpolator);
        animationSpin.addAnimation(rotateAnimation);
        imageSpin = (ImageView) contentView.findViewById(R.id.imageSpin);
        textMessage = (TextView) contentView
                .findViewById(R.id.activity_edittext_tv_title);
        textMessage.setVisibility(View.GONE);
        buttonCancel = (Button) contentView.findViewById(R.id.buttonCancel);
        // The cancel button reports through the listener's onShow; nothing here dismisses the
        // popup on cancel.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDismissListener.onShow();
            }
        });
        buttonCancel.setVisibility(View.GONE);
        popup = new PopupWindow(context);
        popup.setContentView(contentView);
        popup.setWidth(width);
        popup.setHeight(height);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mDismissListener.onDismiss();
            }
        });
        // Alpha 64 of 255 makes the background about one quarter opaque.
        popup.getBackground().setAlpha(64);
        // Focusable so the popup takes input, while touches outside it are not passed through.
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
    }
    public void dismiss() {
        // Posted to the main looper so dismiss can be called from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                imageSpin.clearAnimation();
                if (popup != null && popup.isShowing()){
                    popup.dismiss();
                }
            }
        });
    }
    public void setCancelVisible(boolean isVisible) {
        if (isVisible) {
            buttonCancel.setVisibility(View.VISIBLE);
        } else {
            buttonCancel.setVisibility(View.GONE);
        }
    }
    /**
     * show(int) sets the duration again, so a value set here is replaced at the next show call.
     */
    public void setDuration(int milus) {
        rotateAnimation.setDuration(milus);
    }
    public void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }
    /**
     * A null string hides the message view; any other string shows it.
     */
    public void setMessage(String str){
        handler.post(new MessageTextTask(this, str));
    }
    public void show() {
        show(2000);
    }
    /**
     * Restarts the spin even when the popup is already up, then returns early so the window is not
     * shown twice. Off the main thread the show is posted to the content view; on the main thread
     * any exception from showAtLocation is printed and ignored.
     */
    public void show(int milus) {
        rotateAnimation.setDuration(milus);
        rotateAnimation.setInterpolator(context,
                android.R.anim.linear_interpolator);
        imageSpin.startAnimation(rotateAnimation);
        if (popup.isShowing()) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                popup.showAtLocation(decorParent, Gravity.CENTER, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            decorParent.post(new Runnable() {
                public void run() {
                    popup.showAtLocation(decorParent, Gravity.CENTER, 0, 0);
                }
            });
        }
    }
}
