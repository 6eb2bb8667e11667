/*
 * Decides, for each touch gesture, whether the pager intercepts it for page swiping or leaves it
 * to the web view inside. While fixView is on, a touch whose screen Y is above bottomViewHeight is
 * never intercepted. On moves, touches in the side margins go to the pager, while middle touches
 * go to the web view either always or after a press-time check. State set on ACTION_DOWN carries
 * through the moves to ACTION_UP, and startSwift arms a one-shot hand-off to the web view.
 */
package com.syvimex.home;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import app.util.AppLog;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

/**
 * 判断在点击屏幕时，判断用户要滑动Viewpager还是滑动WebView
 * <p/>
 */
public class OHAViewPager extends ViewPager {
    long touchDownTime = 0;
    /**
     * Time of the first move at least 3 px from the down point; 0 means not yet seen, so the
     * press-time check runs once per gesture.
     */
    long firstMoveTime = 0;
    int touchDownX, touchDownY;
    /**
     * True once the gesture belongs to the web view; the pager then asks not to intercept.
     */
    boolean movedByWebView = false;
    /**
     * When true, every middle-band move goes to the web view without the press-time check.
     */
    boolean webViewSwipeAllowed = true;
    private FragmentOhaWebCtrl currentPageWebView;
    /**
     * Set by startSwift and consumed by the next ACTION_MOVE.
     */
    private boolean swiping = false;
    private MotionEvent lastTouchEvent = null;
    /**
     * Minimum ms between touch-down and the first real move for a middle-band gesture to go to the
     * web view when webViewSwipeAllowed is false.
     */
    int pressTimeThreshold = 40;
    int swipeTimeout = 100;
    int bottomViewHeight = 200;
    private boolean touchHandled = false;
    boolean bottomViewFixed = false;

    public OHAViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * height becomes the screen-Y threshold for the check below; -1 blocks interception for every
     * touch while flag is true.
     */
    public void fixView(boolean flag, int height) {
        bottomViewFixed = flag;
        bottomViewHeight = height;
        if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "CustomViewPager FixView mnBottomViewHeight=(" + bottomViewHeight + ")");
    }

    public void startSwift() {
        AppLog.logInfo("CustomViewPager.onSwift()");
        swiping = true;
    }

    public FragmentOhaWebCtrl getCurrentPageWebView() {
        return currentPageWebView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "CustomViewPager onInterceptTouchEvent(" + ev.getActionMasked() + ")" + this.getHeight() + ";mnBottomViewHeight=" + bottomViewHeight);
        int nViewWedth = this.getRootView().getWidth();
        int nEvenX = (int) ev.getX();
        if (AppConfig.logEnabled) Log.d("scrobar", "CustomViewPager.onInterceptTouchEvent :ViewWedth=" + nViewWedth + "(nViewWedth/10)" + (nViewWedth / 10) + ";getX()" + nEvenX);

        try {
            if (bottomViewFixed) {
                touchDownY = (int) ev.getRawY();
                if (AppConfig.logEnabled) Log.i(AppConfig.logTag, "CustomViewPager nActionDoneY(" + touchDownY + ")" + this.getHeight() + ";mnBottomViewHeight=" + bottomViewHeight);
                // Example: with height 200, a touch at raw Y 150 returns false before any state
                // update, so the pager never intercepts it; touchDownY is overwritten here for
                // every action.
                if (touchDownY < bottomViewHeight || bottomViewHeight == -1) return false;
            }

            if (AppConfig.logEnabled) Log.v("ViewPager", "CustomViewPager - onInterceptTouchEvent");

            final int action = MotionEventCompat.getActionMasked(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (AppConfig.logEnabled) Log.v("ViewPager", "CustomViewPager - ACTION_DOWN");
                    movedByWebView = false;
                    firstMoveTime = 0;
                    touchDownTime = System.currentTimeMillis();
                    touchDownX = (int) ev.getRawX();
                    touchDownY = (int) ev.getRawY();
                    if (AppConfig.logEnabled) Log.v("ViewPager", String.format("CustomViewPager - Position : %d,%d", touchDownX, touchDownY));
                    touchHandled = false;

                    return super.onInterceptTouchEvent(ev);

                case MotionEvent.ACTION_MOVE:

                    if (AppConfig.logEnabled) Log.i("ViewPager", String.format("CustomViewPager - ACTION_MOVE start isSwifting=" + swiping));

                    lastTouchEvent = MotionEvent.obtain(ev);

                    // A pending startSwift hands this gesture to the web view at once;
                    // requestDisallowInterceptTouchEvent(true) on this ViewGroup also stops its
                    // own onInterceptTouchEvent being called until the next ACTION_DOWN.
                    if (swiping) {
                        swiping = false;
                        movedByWebView = true;
                        requestDisallowInterceptTouchEvent(true);
                        return super.onInterceptTouchEvent(ev);
                    }

                    int x = (int) ev.getRawX();
                    int y = (int) ev.getRawY();

                    if (AppConfig.logEnabled) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE  : %d,%d,%d", x, y, Math.abs(touchDownX - x)));
                    if (AppConfig.logEnabled) Log.i("ViewPager", "CustomViewPager.ACTION_MOVE  nActionFirstMoveTime=" + firstMoveTime + ";nActionDoneX-x_moved=" + Math.abs(touchDownX - x));

                    // Margins are one ninth of the root width: with 1080 px, x from 120 to 960
                    // counts as the middle band, and outside it the pager keeps the gesture.
                    // nEvenX is view-relative while the width is the root view's.
                    if (nEvenX >= (nViewWedth / 9) && nViewWedth - nEvenX >= (nViewWedth / 9)) {
                        if (webViewSwipeAllowed)
                            movedByWebView = true;
                        else {
                          // Example with threshold 40: down at t=1000 and a first 3+ px move at
                          // t=1030 gives 30 ms, so the pager keeps the gesture; at t=1050 the 50
                          // ms gap gives it to the web view. Smaller moves don't start the clock.
                          if (firstMoveTime == 0 && Math.abs(touchDownX - x) >= 3) {
                                firstMoveTime = System.currentTimeMillis();
                                if (AppConfig.logEnabled) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE - mnPressTime= %d,judgeTime=%d,Math.abs(nActionDoneX-x_moved)=%d",
                                        pressTimeThreshold, Math.abs(firstMoveTime - touchDownTime), Math.abs(touchDownX - x)));
                                if (Math.abs(firstMoveTime - touchDownTime) >= pressTimeThreshold) {
                                    movedByWebView = true;
                                }
                                if (AppConfig.logEnabled) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE - ACTION_MOVE%d,%d", touchDownTime, firstMoveTime));
                            }
                        }
                    } else {
                        if (AppConfig.logEnabled) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE -(nViewWedth/10)%d;nEvenX: %d,nViewWedth-nEvenX =%d", (nViewWedth / 10), nEvenX, nViewWedth - nEvenX));
                        movedByWebView = false;
                    }

                    if (movedByWebView) {
                        if (AppConfig.logEnabled) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE - ACTION_MOVE webview"));
                        requestDisallowInterceptTouchEvent(true);
                        // With disableSwipe, a web-view move returns false directly instead of
                        // asking ViewPager.
                        if (AppConfig.disableSwipe) return false;
                    }

                    if (AppConfig.logEnabled) Log.v("ViewPager", "CustomViewPager.ACTION_MOVE-  bIsMoveByWebView=" + movedByWebView);

                    return super.onInterceptTouchEvent(ev);

                case MotionEvent.ACTION_UP:
                    // A web-view gesture re-dispatches the up event through this pager and is not
                    // intercepted; its state stays set until the next ACTION_DOWN.
                    if (movedByWebView) {
                        if (AppConfig.logEnabled) Log.i("ViewPager", String.format("CustomViewPager.ACTION_MOVE - ACTION_MOVE webview"));
                        requestDisallowInterceptTouchEvent(true);
                        dispatchTouchEvent(ev);
                        return false;
                    } else {
                        touchDownTime = 0;
                        firstMoveTime = 0;
                        movedByWebView = false;
                        swiping = false;
                        requestDisallowInterceptTouchEvent(false);

                        if (AppConfig.logEnabled) Log.v("ViewPager", "CustomViewPager - ACTION_UP");

                        return super.onInterceptTouchEvent(ev);
                    }

                default:
                    if (AppConfig.logEnabled) Log.v("ViewPager", "CustomViewPager - default");
                    // Other actions, such as cancel, reset the timing and the web-view claim, then
                    // fall through to ViewPager's own decision.
                    touchDownTime = 0;
                    firstMoveTime = 0;
                    movedByWebView = false;
                    break;
            }
        } catch (Exception e) {
            // A thrown exception is printed and ViewPager's default decides.
            e.printStackTrace();
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setCurrentPageWebView(FragmentOhaWebCtrl pageWeb) {
        currentPageWebView = pageWeb;
    }
}
