/*
 * A WebView that passes scroll changes on to a listener and decides, touch by touch, whether its
 * parent may take over the gesture. onScrollChanged stores the current and previous vertical
 * offsets, and onTouchEvent reads them. The static fra_user_manual_main.fullHeightWebView flag
 * picks one of two touch modes. In full-height mode, vertical drags report visibility changes, and
 * horizontal drags are handed to the parent. Otherwise, repeated presses that come quickly are
 * swallowed. resetScrollState clears the touch count and the no-scroll flag so that detection
 * starts over.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.syvimex.home.AppConfig;
import com.syvimex.usermanual.fra_user_manual_main;

public class ohaScrollWebView extends WebView {
    private FragmentOhaWebCtrl.ScrollListener callback;
    public final boolean defaultEnabled=false;
    public int scrollBase =0;
    /**
     * Position of the last ACTION_DOWN, which later ACTION_MOVE events are measured against.
     */
    private int downX =0, downY=0;
    /**水平滑动的阈值*/
	public int horizontalThreshold=100;
    /**
     * When true, a vertical drag upward of more than 50 px goes to the parent in place of the
     * top-of-page rule.
     */
    public boolean nestedScroll =false;
    public ohaScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**当前滚动值（Y轴）*/
    int scrollTopCurrent=0;
    /**之前滚动值（Y轴）*/
    int scrollTopOld=0;
    /**
     * Set once the page shows it barely scrolls after several touches; every scroll change and
     * resetScrollState clear it again.
     */
    public boolean bIsNoScrollChangeWeb =false;
    public void resetScrollState() {
    	bIsNoScrollChangeWeb = false;
    	touchCount =0;
    }
    @Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
    public  FragmentOhaWebCtrl.ScrollListener getOnScrollChangedCallback() {
		return callback;
	}
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (AppConfig.logEnabled) Log.d("scrobar", String.format("ScrollWebView.onScrollChanged :%d, %d , %d ,%d ",
        	l , t, oldl , oldt)); 
        
        // Kept for onTouchEvent, which uses both offsets to spot a page that just returned to the
        // top.
        scrollTopCurrent = t;
        scrollTopOld = oldt;
        bIsNoScrollChangeWeb = false;
        if(callback!=null) {
        	callback.onScrollChanged(l,t,oldl,oldt);
        }
    }

    public void setOnScrollChangedCallback(
            final FragmentOhaWebCtrl.ScrollListener onScrollChangedCallback) {
        this.callback = onScrollChangedCallback;
    }

    int touchCount=0;
    private long lastTouchTime = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (AppConfig.logEnabled) Log.d("scrobar", "ScrollWebView.onTouchEvent :"+getRootView().getWidth()+";getX()"+(int)event.getX());
        int  sax = (int) event.getX();
        int  saY = (int) event.getY();
        
        if(fra_user_manual_main.fullHeightWebView){
        
        // Touches are only counted in full-height mode, so the no-scroll detection applies only
        // there.
        touchCount++;
        // after the first 5 touches, a page that has barely scrolled is treated as not scrolling
        if (touchCount > 5 && (scrollTopCurrent == 0
                || scrollTopCurrent < 20 && scrollTopOld < 20)){
        	if (AppConfig.logEnabled) Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :mbIsNoScrollChangeWeb = true;%d,%d,%d", touchCount,scrollTopCurrent,scrollTopOld));
        	bIsNoScrollChangeWeb = true;
        }
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (AppConfig.logEnabled) Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :%d,%d, %f ; %f ", 
                		downX,downY,event.getX(),event.getY())); 
                // Example: down at x=200 and now at x=260 gives 60, which is below 100, so this is
                // treated as vertical; x=350 gives 150 and goes to the horizontal branch.
                if (Math.abs(sax - downX) < horizontalThreshold ) {
                	// A finger moving down the screen reports true, and one moving up reports
                	// false.
                	if(downY<saY){
						if(callback!=null)callback.onVisibilityChanged(true);
						
					}else{
						if(callback!=null)callback.onVisibilityChanged(false);
						
					}
                	requestDisallowInterceptTouchEvent(true);
                	if (AppConfig.logEnabled) Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(true);%d ", horizontalThreshold)); 
                    if (nestedScroll) {
                    	// Example: down at y=500 and now at y=430 is a 70 px upward drag, so the
                    	// parent may intercept; at y=470 the view keeps the gesture.
                    	if(downY-saY>50){
                    		// let the parent take over the upward drag
                    		requestDisallowInterceptTouchEvent(false);
                        	if (AppConfig.logEnabled) Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d ", horizontalThreshold)); 
                    	}else {
                        	requestDisallowInterceptTouchEvent(true);
                		}
                    	
                    }else{
                        // The offset has dropped to 0 from a larger value while the finger moves
                        // down, so the page is at its top and the parent may act on the drag.
                        if (!bIsNoScrollChangeWeb && scrollTopCurrent == 0
                                && scrollTopCurrent<scrollTopOld
                        		&&downY<saY//手动下滑
                        		){
                        	requestDisallowInterceptTouchEvent(false);
                        	if (AppConfig.logEnabled) Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d(mnScrollTopCurt<mnScrollTopOld) ", horizontalThreshold)); 
                        }
                    }
                } else {
                	// mostly horizontal move: let the parent intercept
                	requestDisallowInterceptTouchEvent(false);
                	if (AppConfig.logEnabled) Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d ", horizontalThreshold)); 
                }
                break;
            case MotionEvent.ACTION_UP:
            	// UP and CANCEL both release the hold so that the next gesture starts with the
            	// parent free to intercept.
            	requestDisallowInterceptTouchEvent(false);
            	break;
            case MotionEvent.ACTION_CANCEL:
            	requestDisallowInterceptTouchEvent(false);
            	break;
        }
        }else{
        if (event.getAction() == MotionEvent.ACTION_DOWN){
        	long currentTime = System.currentTimeMillis();
            // lastTouchTime is updated even when a press is swallowed, so a steady run of presses
            // 300 ms apart or less keeps being consumed.
            if(currentTime - lastTouchTime<300) {
                // 300毫秒内的重复按下直接消费掉
            	lastTouchTime = currentTime;
                return true;
            }
            lastTouchTime = currentTime;
        	// 让父view不要拦截事件
        	requestDisallowInterceptTouchEvent(true);
        }
        }
        // Any event that was not swallowed still reaches the WebView's own handling.
        return super.onTouchEvent(event);
    }

}
