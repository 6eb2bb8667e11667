/*
 * Builds a draggable floating panel from an inflated layout and moves its window as the user drags
 * it. The constructor stores the layout's background width and height in static fields, which the
 * window-showing code reads when it sizes the window. It also fills the edit box with the
 * service's poll interval. Touch handling turns screen coordinates into window x and y and pushes
 * them through updateViewLayout, so setParams must get the same params the view was added with
 * before any drag. The other methods swap the content view and set the two title lines.
 */
package com.syvimex.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvimex.OHA.WebCtrl.ohaScrollWebView;

import java.lang.reflect.Field;

public class FloatingPageView extends LinearLayout {
    /**
     * Set from the inflated background's declared layout params each time a panel is constructed;
     * being static, the last panel built decides the values.
     */
    public static int width;
    public static int height;
    private WindowManager.LayoutParams layoutParams;
    private RelativeLayout container = null;
    private TextView titleView = null;
    private TextView subTitleView = null;
    private EditText editText = null;
    private ImageView imageView = null;
    public WebView webView = null;
    public ohaScrollWebView contentWebView = null;
    private WindowManager windowManager = null;
    /**
     * Latest finger position in screen coordinates, with the status bar height taken off y.
     */
    private float posX = 0.0f;
    private float posY = 0.0f;
    private float downX = 0.0f;
    private float downY = 0.0f;
    /**
     * Touch point inside this view at the down event, kept so the window's corner stays the same
     * distance from the finger during the drag.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    /**
     * Shared by all instances; zero means not read yet, so a failed lookup is tried again on the
     * next call.
     */
    private static int statusBarHeight = 0;
    /**
     * Counts taps on the icon; the count is shown in the subtitle.
     */
    int clickCount = 0;

    public FloatingPageView(Context context) {
        super(context);
        this.windowManager = (WindowManager) context.getSystemService("window");
        LayoutInflater.from(context).inflate(R.layout.floating_page_view, this);
        View view = findViewById(R.id.floating_page_background);
        // These are declared values, not measured ones, so a layout declaring match_parent or
        // wrap_content yields those negative constants here rather than pixel sizes.
        width = view.getLayoutParams().width;
        height = view.getLayoutParams().height;
        this.titleView = (TextView) findViewById(R.id.title);
        this.subTitleView = (TextView) findViewById(R.id.subTitle);
        this.container = (RelativeLayout) findViewById(R.id.container);
        this.editText = (EditText) findViewById(R.id.editText);
        this.editText.setText(String.valueOf(ProViewPluginService.pollInterval));
        this.titleView.setText("IM消息");
        this.imageView = (ImageView) findViewById(R.id.imgIcon);
        this.imageView.setOnClickListener(new View.OnClickListener() { // from class: com.syvimex.home.FloatingPageView.1
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                FloatingPageView.this.clickCount++;
                // The subtitle change is posted to the icon's queue and runs after this click
                // returns, while the edit box below is reset at once to the current poll interval.
                FloatingPageView.this.imageView.post(new Runnable() { // from class: com.syvimex.home.FloatingPageView.1.1
                    @Override // java.lang.Runnable
                    public void run() {
                        FloatingPageView.this.subTitleView.setText("Click : " + FloatingPageView.this.clickCount);
                    }
                });
                FloatingPageView.this.editText.setText(String.valueOf(ProViewPluginService.pollInterval));
            }
        });
        this.webView = (WebView) findViewById(R.id.webView);
        this.contentWebView = (ohaScrollWebView) findViewById(R.id.contentWebView);
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent event) {
        // Action 0 is a press and 2 a move; any other action, release included, is ignored, yet
        // true is returned so the view keeps getting the rest of the gesture.
        switch (event.getAction()) {
            case 0:
                this.offsetX = event.getX();
                this.offsetY = event.getY();
                this.downX = event.getRawX();
                this.downY = event.getRawY() - getStatusBarHeight();
                this.posX = event.getRawX();
                this.posY = event.getRawY() - getStatusBarHeight();
                break;
            case 2:
                this.posX = event.getRawX();
                this.posY = event.getRawY() - getStatusBarHeight();
                updatePosition();
                break;
        }
        return true;
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.layoutParams = params;
    }

    private void updatePosition() {
        // Example: a press at x 30 inside the view, then a move to raw x 230, sets the window x to
        // 200, so the point under the finger stays 30 pixels from the window's left edge.
        this.layoutParams.x = (int) (this.posX - this.offsetX);
        this.layoutParams.y = (int) (this.posY - this.offsetY);
        // Needs setParams to have been called with the params this view was added with; until then
        // layoutParams is null.
        this.windowManager.updateViewLayout(this, this.layoutParams);
    }

    // reads the hidden system dimension resource by reflection
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                // The field holds a resource id, which is then resolved to pixels for this view's
                // resources; on any exception the trace is printed and 0 is returned.
                int x = ((Integer) field.get(obj)).intValue();
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    public void setContent(ohaScrollWebView view) {
        this.container.removeAllViews();
        // The container is cleared first so it holds only the given view, and a view still
        // attached elsewhere is detached because a view can have only one parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        this.container.addView(view);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setSubTitle(String subTitle) {
        this.subTitleView.setText(subTitle);
    }

    /** A page's command (the web pages log them here): the window shows the latest one. */
    public void addMessage(String message) {
        // Writes the same subtitle field as setSubTitle and the icon's click counter, so whichever
        // runs last is what shows.
        this.subTitleView.setText(message);
    }
}
