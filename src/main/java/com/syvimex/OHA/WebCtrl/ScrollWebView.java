/*
 * Extends WebView to pass scroll changes to an optional listener and to drop a touch-down that
 * comes within 300 ms of the previous one. The listener is set and read through the accessor pair.
 * Touch filtering depends only on the timestamp kept in lastTouchTime.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.util.AppLog;

public  class ScrollWebView extends WebView{
    private FragmentOhaWebCtrl.ScrollListener onScrollChangedCallback;

    public final boolean scrollLocked=false;
    public int scrollCount=0;

    private  int scrollX=0;
    private  int scrollY=0;

    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas)   // update the Canvas
    {
        super.draw(canvas);
    }

    public FragmentOhaWebCtrl.ScrollListener getOnScrollChangedCallback(){
        return onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        AppLog.logInfo("ScrollWebView.onScrollChanged.onScroll");
        // When no listener has been set, only the base WebView scroll handling runs.
        if (onScrollChangedCallback != null) onScrollChangedCallback.onScrollChanged(l, t, oldl, oldt);
    }

    public  boolean  touchFlag=false;
    public int scrollThreshold=100;
    int startX=0;
    int  startY=0;
    public boolean  pressedFlag=false;
    int pendingOffset=0;
    private long lastTouchTime=0;

    /*
    * A touch-down within 300 ms of the previous one is swallowed
    * */
    @Override
    public  boolean   onTouchEvent(MotionEvent event) {
        if(event.getAction()==MotionEvent.ACTION_DOWN) {
            long currentTimestamp=System.currentTimeMillis();
            // The timestamp is updated even when a touch is swallowed, so the window slides. With
            // downs at 0, 200 and 400 ms, the first passes and the other two are dropped, because
            // each is within 300 ms of the one before. Since lastTouchTime starts at 0, the first
            // touch always passes.
            if(currentTimestamp-lastTouchTime<300){
                lastTouchTime=currentTimestamp;
                // Returning true consumes the down before WebView sees it. Later move and up
                // events of the same gesture still reach super.
                return  true;
            }
            lastTouchTime=currentTimestamp;
        }
        return super.onTouchEvent(event);
    }

     /**
      * Replaces any earlier listener. Passing null stops forwarding.
      */
     public void  setOnScrollChangedCallback(FragmentOhaWebCtrl.ScrollListener  listener){
            onScrollChangedCallback=listener;
     }

}
