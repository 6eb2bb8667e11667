/*
 * A SwipeRefreshLayout that allows pull-to-refresh by checking registered child views and the
 * finger's position. canChildScrollUp blocks the refresh gesture unless a shown child from
 * setSwipeableChildren is already at its top. onInterceptTouchEvent disables the layout while a
 * move is below swipeThreshold pixels from its top and enables it otherwise, but only while
 * setEnable last passed true. setWebViewSize sets that threshold to a fifth of the given height.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppLog;

import com.syvimex.home.AppConfig;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

	/**
	 * Last value given to setEnable; while false, touch handling never turns the layout back on.
	 */
	boolean enabledFlag = true;
	int webViewWidth = 0;
	int webViewHeight = 0;
	int oneThirdWidth = 0;
	int twoThirdsWidth = 0;
	/**
	 * Y in pixels from the layout's top past which a move disables refresh; 200 until
	 * setWebViewSize runs.
	 */
	int swipeThreshold = 200;
	private int lastX;
	private int lastY;
	private View[] swipeableChildren;

	private static boolean canViewScrollUp(final View _view) {
		if(AppConfig.logEnabled) {
			AppLog.logInfo("MultiSwipe : canViewScrollUp start ");
		}
		// A negative direction asks whether the view can still scroll toward its top.
		return ViewCompat.canScrollVertically(_view, -1);

	}


	@Override
	public boolean canChildScrollUp() {

		if(AppConfig.logEnabled) {
			AppLog.logInfo("MultiSwipe : canChildScrollUp start ");
			if (swipeableChildren == null) {
				AppLog.logInfo("MultiSwipe : canChildScrollUp start mSwipeableChildren =null");
			} else {
				AppLog.logInfo("MultiSwipe : canChildScrollUp start mSwipeableChildren.length " + swipeableChildren.length);
			}
		}
		// With no registered children this falls through to true, so the refresh gesture never
		// starts.
		if (swipeableChildren != null && swipeableChildren.length > 0) {

			for (final View view : swipeableChildren) {

				// Hidden or missing children are skipped; the first shown child already at its top
				// lets the refresh begin.
				if (view != null && view.isShown()) {

					if (!canViewScrollUp(view)) {
						AppLog.logInfo("MultiSwipe : canChildScrollUp return false");
						return false;
					}

				}

			}
		}
		AppLog.logInfo("MultiSwipe : canChildScrollUp return true");
		return true;

	}

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {

		super(context, attrs);

	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		int x = (int) ev.getX();//獲得X坐標
		int y = (int) ev.getY();//獲得Y坐標
		switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				{
					AppLog.logInfo("MultiSwipe :SetWebViewSize:ACTION_MOVE : "+x+";"+y);
					// With height 1500 the threshold is 300: a move at y 420 disables refresh and
					// one at y 250 re-enables it.
					if (y > swipeThreshold) {
						if (enabledFlag){
							setEnabled(false);
						}
						AppLog.logInfo("MultiSwipe :setEnabled =false "+x+";"+y+";mbIsEnable="+enabledFlag);
					}
					else{
						AppLog.logInfo("MultiSwipe :setEnabled =true "+x+";"+y+";mbIsEnable="+enabledFlag);
						if (enabledFlag){setEnabled(true);}
					}
				}
				break;
			case MotionEvent.ACTION_UP:

				if (enabledFlag){setEnabled(true);}
				break;
			default:
				break;
		}
		lastX=x;
		lastY=y;
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Looks the ids up among this layout's descendants, so it must run after they exist; an id not
	 * found leaves a null entry, which canChildScrollUp skips.
	 */
	public void setSwipeableChildren(int ... _lIds) {
		swipeableChildren = new View[_lIds.length];
		for (int i = 0; i < _lIds.length; i++) {
			swipeableChildren[i] = findViewById(_lIds[i]);
		}
	}

	public void setEnable(boolean _bIsEnable){
		AppLog.logInfo("MultiSwipe :SetEnable: _bIsEnable : "+_bIsEnable);
		setEnabled(_bIsEnable);
		enabledFlag = _bIsEnable;
	}

	/**
	 * E.g. 1080 by 1500 gives thirds of 360 and 720 and a threshold of 300.
	 */
	public void setWebViewSize(int _nWidth, int _nHeight){
		AppLog.logInfo("MultiSwipe :SetWebViewSize:"+_nWidth+";"+_nHeight);
		webViewWidth = _nWidth;
		webViewHeight = _nHeight;
		oneThirdWidth = (webViewWidth/3);
		twoThirdsWidth = ((webViewWidth)*2 /3);
		swipeThreshold = webViewHeight/5;
		AppLog.logInfo("MultiSwipe :SetWebViewSize:"+oneThirdWidth + ";"+ twoThirdsWidth + ";" + swipeThreshold);
	}
}
