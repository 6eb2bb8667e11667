/*
 * A draggable ImageView that follows raw screen coordinates inside its parent and, on a tap, can
 * toggle a SearchView and notifies an ActionUpListener. onTouchEvent records the parent size and
 * down point on ACTION_DOWN, moves the view clamped to the parent on ACTION_MOVE once the finger
 * leaves a 20-pixel box, and treats ACTION_UP as a tap when isDrag is false. Every SearchView
 * method returns early while the final AppConfig.searchViewEnabled is false, and
 * getSearchViewVisibility then answers GONE.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;

import app.util.AppLog;

import com.syvimex.home.AppConfig;

public class DragFloatActionButton extends ImageView {

	public interface ActionUpListener {
		void onActionUp();
	}

	/**
	 * Raw coordinates of the previous accepted touch, the origin of each move step.
	 */
	private int lastX, lastY;

	/**
	 * Parent size taken on ACTION_DOWN; zero before the first touch, and ACTION_MOVE ignores
	 * motion while it is zero.
	 */
	private int parentWidth;

	private int parentHeight;

	/**
	 * True while the current gesture has moved the view; cleared on every ACTION_DOWN.
	 */
	private boolean isDrag;

	ActionUpListener onActionListener;

	private SearchView searchView = null;

	/**
	 * Raw coordinates of ACTION_DOWN, for the 20-pixel tap slop check.
	 */
	private int downX;

	private int downY;

	/**
	 * Time of the last listener call; a hidden SearchView is reopened only more than 2000 ms after
	 * it.
	 */
	long lastActionUpTime = 0L;

	boolean canShowSearchView = true;

	public DragFloatActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Not dragged means no move happened and the view touches the parent's left or right edge;
	 * only then does the base ImageView get the event.
	 */
	private boolean isNotDrag() {
		AppLog.logInfo("isNotDrag isDrag=" + isDrag + ";getX()=" + getX() + "parentWidth-getWidth()" + (parentWidth-getWidth()));
		return !isDrag && (getX() == 0 || getX() == parentWidth - getWidth());
	}

	public int getSearchViewVisibility(){
		if(!AppConfig.searchViewEnabled){return View.GONE;}
		return searchView.getVisibility();
	}
	public void setSearchView(SearchView _View){
		if(!AppConfig.searchViewEnabled){return;}
		if(_View==null){return;}
		searchView = _View;
		setSearchViewVisibility(View.GONE);
	}
	public void setSearchViewVisibility(int _nVisibility){
		if(!AppConfig.searchViewEnabled){return;}
		if(searchView==null){return;}
		searchView.setVisibility(_nVisibility);
	}

	/**
	 * Pins the button at x 0, y 5 and, through a zero-delay post that runs after the current
	 * event, puts the SearchView to its right at the button's width.
	 */
	public void setTopPosition(){
		if(!AppConfig.searchViewEnabled){return;}
		if(searchView.getVisibility() == View.VISIBLE){
			final int nWidth = getWidth();
			setX(0);
			setY(5);
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					int width = getWidth();
					searchView.setX(width);
					searchView.setY(5);
				}
			},0);
			AppLog.logInfo("SetTopPos:nWidth="+nWidth);

			lastX=0;
			lastY=0;
		}
	}

	public void setCanShowSearchView(boolean _bIsCanShowScearhView){
		AppLog.logInfo("bIsCanShowScearhView="+_bIsCanShowScearhView);
		canShowSearchView = _bIsCanShowScearhView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			isDrag = false;
			// Keeps ancestors such as scroll containers from taking over the gesture while the
			// button moves.
			getParent().requestDisallowInterceptTouchEvent(true);
			lastX = x;
			lastY = y;
			if (getParent() != null) {
				ViewGroup parent = (ViewGroup) getParent();
				parentHeight = parent.getHeight();
				parentWidth = parent.getWidth();
			}
			downX = (int) event.getRawX();
			downY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (parentHeight > 0 && parentWidth != 0) {
				isDrag = true;
				int dx = x - lastX;
				int dy = y - lastY;
				// A zero-length step means no motion since the last event and is not counted as a
				// drag.
				int distance = (int) Math.sqrt(dx * dx + dy * dy);
				if (distance == 0) {
					isDrag = false;
					AppLog.logInfo("DragFloatActionButton ACTION_MOVE isDrag isDrag=false");
				} else {
					// Moves within 20 pixels of the down point on both axes count as tap jitter,
					// e.g. an offset of 12, -8 leaves the view still; lastX is left at the down
					// point, so the first real move shifts the view by the whole offset.
					if (Math.abs(event.getRawX()-downX) < 20 && Math.abs(event.getRawY()-downY) < 20) {
						isDrag = false;
						break;
					}
					float left = getX() + dx;
					float top = getY() + dy;
					// Clamps the view fully inside the parent; e.g. parent width 1080 and view
					// width 120 cap left at 960.
					if (left < 0) {
						left = 0;
					} else if (left > (parentWidth - getWidth())) {
						left = parentWidth - getWidth();
					}
					if (top < 0) {
						top = 0;
					} else if (top + getHeight() > parentHeight) {
						top = parentHeight - getHeight();
					}
					int nWidth = getWidth();
					setX(left);
					setY(top);
					lastX = x;
					lastY = y;
					AppLog.logInfo("isDrag=" + isDrag + "getX=" + getX() + ";getY=" + getY() + ";parentWidth=" + parentWidth);
				}
			}
			else{
				isDrag=false;
			}
			break;
		case MotionEvent.ACTION_UP:
			AppLog.logInfo("DragFloatActionButton ACTION_UP");
			if (!isNotDrag()) {

				AppLog.logInfo("DragFloatActionButton ACTION_UP !isNotDrag");
				setPressed(false);
			}
			// A tap toggles the SearchView when one is set and allowed; opening it returns at
			// once, skipping the listener.
			if (!isDrag) {
				if(searchView!=null) {
					if(canShowSearchView) {
						if (this.getSearchViewVisibility() != View.VISIBLE) {
							long lSearchViewChekShowTime = System.currentTimeMillis();
							AppLog.logInfo("DragFloatActionButton lSearchViewChekShowTime=" + lSearchViewChekShowTime + ":" + (lSearchViewChekShowTime - lastActionUpTime));
							if (lSearchViewChekShowTime - lastActionUpTime > 2000) {
								setSearchViewVisibility(View.VISIBLE);
								setTopPosition();
								return isNotDrag() ? super.onTouchEvent(event) : true;
							}
						} else {
							setSearchViewVisibility(View.GONE);
						}
					}
				}
				if (onActionListener!=null) {
					// Stamped before the call so a tap within the next 2000 ms cannot reopen the
					// SearchView.
					lastActionUpTime = System.currentTimeMillis();
					AppLog.logInfo("DragFloatActionButton onActionUp mlActionUpLastTime="+lastActionUpTime);
					onActionListener.onActionUp();
				}
			}

			break;
		}
		// Dragged gestures are consumed here, so click handling in the base class sees only
		// non-dragged gestures at a side edge.
		return isNotDrag() ? super.onTouchEvent(event) : true;
	}

	public void setOnAction(ActionUpListener listener) {
		this.onActionListener = listener;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		super.setOnClickListener(listener);
		AppLog.logInfo("DragFloatActionButton OnClickListener");
	}
}
