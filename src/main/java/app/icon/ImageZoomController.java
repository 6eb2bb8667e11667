/*
 * Positions an ImageView's bitmap with a matrix and keeps a set of overlay buttons pinned to
 * marked points on the image. The constructor hides everything and calls scheduleLayout. On the UI
 * thread, that fits the bitmap to the top three fifths of the screen, centers it, sizes the image
 * and list areas and reveals the views. Zoom buttons and drag or pinch touches edit imageMatrix.
 * centerImage then re-centers it and calls layoutPoints, which moves each button by the ratio of
 * the current image size to the size first measured after a reset. setBitmap and resetView swap
 * the bitmap and restart this cycle, and resetView also restores points from initialPoints.
 */
package app.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

public class ImageZoomController {

	private DisplayMetrics metrics;

	public int displayMode = 1;
	/**
	 * Matrix applied to the ImageView; zoom, drag and pinch all edit it, and it is re-centered
	 * before being applied.
	 */
	private Matrix imageMatrix = new Matrix();
	/**
	 * Snapshot of imageMatrix taken at touch-down or pinch start; each move rebuilds from it, so
	 * the total displacement is applied once rather than accumulating step by step.
	 */
	private Matrix savedMatrix = new Matrix();
	private Matrix baseMatrix = new Matrix();
	private ImageView imageView;
	private int frameCount = 0;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private Bitmap bitmap;
	private Button[] pageButtons;
	ListView listView;
	RelativeLayout container;
	/**
	 * Scale that fits the bitmap within the screen width and the top three fifths of the height
	 * minus 20 pixels; recomputed by fitToScreen and setBitmap.
	 */
	private float fitScale;
	/**
	 * When false, centerMatrix hides the point buttons and parks them at the screen bottom instead
	 * of laying them out.
	 */
	private boolean layoutReady = true;
	/**
	 * One row of x and y per overlay button, in image pixels until fitToScreen or setBitmap
	 * multiplies them by fitScale.
	 */
	float[][] points;
	// Copy of the original points, used to restore them in resetView
	float[][] initialPoints;
	/**
	 * Pinch zoom relative to the scale at touch-down, clamped so it never drops below 0.5;
	 * baseScale holds its value from ACTION_DOWN.
	 */
	private float currentScale = 1.f;
	private float baseScale;
	/**
	 * 0 is idle, 1 is dragging and 2 is pinching.
	 */
	private int touchMode = 0;
	private PointF touchStart = new PointF();
	private PointF pinchCenter = new PointF();
	private float startDistance = 1.f;
	/**
	 * Mapped image size captured by the first centerMatrix call while both are zero; later sizes
	 * are divided by these to get the zoom ratios.
	 */
	int baseWidth = 0;
	int baseHeight = 0;
	/**
	 * Button size in pixels at the base image size; fitToScreen sets it to 50, and centerMatrix
	 * scales it by the zoom ratio.
	 */
	int offsetX = 0;
	int offsetY = 0;
	/**
	 * Position of the first point; (0, 0) is treated as no point and keeps the buttons hidden.
	 */
	float posY;
	float posX;
	Context context;

	int selectedIndex = 0;

	public ImageZoomController(Context context, DisplayMetrics dm,
			ImageView imageView, Bitmap bitmap, ImageButton zoomInButton,
			ImageButton zoomOutButton, Button[] btnPoints, ListView listView,
			float[][] points, RelativeLayout container) {
		super();
		this.metrics = dm;
		this.imageView = imageView;
		this.zoomInButton = zoomInButton;
		this.zoomOutButton = zoomOutButton;
		this.bitmap = bitmap;
		this.pageButtons = btnPoints;
		this.listView = listView;
		this.container = container;
		this.context = context;
		// clone copies only the outer array, so the row arrays are shared with the caller and the
		// in-place scaling in fitToScreen is visible to it.
		this.points = points.clone();
		this.initialPoints = this.points.clone();

		// The fixed five-row copy holds the values rather than references, and the loop requires
		// points to have at most five rows.
		this.initialPoints = new float[5][2];
		for (int i = 0; i < this.points.length; i++) {
			this.initialPoints[i][0] = this.points[i][0];
			this.initialPoints[i][1] = this.points[i][1];
		}

		posY = 818;
		posX = 759;

		// Seeds the first-point position from the caller's array; fitToScreen later multiplies it
		// by fitScale.
		posX = points[0][0];
		posY = points[0][1];

		// The views stay hidden until the posted layout pass has sized and centered them.
		imageView.setVisibility(View.INVISIBLE);
		setPointsVisibility(View.INVISIBLE);
		setupListeners();

		setButtonsVisibility(View.INVISIBLE);
		if (this.posX == 0 && this.posY == 0) {
			setPointsVisibility(View.INVISIBLE);
		} else {
			setPointsVisibility(View.VISIBLE);
		}
		scheduleLayout();
	}

	/**
	 * Scales about the origin, not the view center, so callers follow with centerImage; one zoomIn
	 * and then one zoomOut leave a net scale of 0.99, not 1.
	 */
	public void zoomIn() {
		imageMatrix.postScale(1.1f, 1.1f);
	}

	public void zoomOut() {
		imageMatrix.postScale(0.9f, 0.9f);
	}

	/**
	 * Euclidean distance between the first two pointers; the event must carry at least two
	 * pointers.
	 */
	public float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Unlike fitToScreen, this replaces the matrix with a pure fit scale, discarding zoom and pan,
	 * and moves every point to the same (x, y) scaled by fitScale. baseWidth and baseHeight are
	 * not cleared, so zoom ratios stay relative to the size measured earlier. The context must be
	 * a Home, or the cast below fails.
	 */
	public void setBitmap(Bitmap bitmap, float x, float y) {
		if ((x == 0 && y == 0)) {
			setPointsVisibility(View.INVISIBLE);
		} else {
			setPointsVisibility(View.VISIBLE);
		}
		int nWidth = 0;
		int nHeight = 0;
		if (bitmap == null) {
			// With no bitmap the size is taken as 2000 by 2000, so the scale stays finite.
			nWidth = 2000;
			nHeight = 2000;
		} else {
			nWidth = bitmap.getWidth();
			nHeight = bitmap.getHeight();
		}
		this.bitmap = bitmap;
		layoutReady = true;
		metrics = context.getResources().getDisplayMetrics();
		// For example, a 1080 by 1920 screen and a 2000 by 2000 bitmap give a width ratio of 0.54
		// and a height ratio of (1152 - 20) / 2000 = 0.566, so fitScale is 0.54; heightPixels * 3
		// / 5 is truncated by integer division first.
		float fArea = this.metrics.widthPixels * 1.0f / nWidth;
		float fArea2 = (this.metrics.heightPixels * 3 / 5 - 20) * 1.0f
				/ nHeight;
		this.fitScale = Math.min(fArea, fArea2);
		this.posY = y * this.fitScale;
		this.posX = x * this.fitScale;
		for (int i = 0; i < this.points.length; i++) {
			this.points[i][0] = this.posX;
			this.points[i][1] = this.posY;
		}
		// The base matrix is rebuilt from the new fit scale and kept as a separate copy.
		imageMatrix.setScale(this.fitScale, this.fitScale);
		baseMatrix.set(imageMatrix);
		// Centering runs twice, and the second pass acts on the already shifted matrix, which
		// matters for the halved vertical correction in centerMatrix.
		centerImage();
		imageView.setImageMatrix(imageMatrix);
		centerImage();
		imageView.setImageMatrix(imageMatrix);
		if (AppConfig.logEnabled) {
			Log.d("point view", "point view:2 dm.heightPixels"
					+ metrics.heightPixels + ";dm.widthPixels"
					+ metrics.widthPixels);
		}
		int nActionbarHeight = ((Home) context).getActionBarHeight();
		// With a 1920-pixel height and a 168-pixel action bar, nMaxHeight is 1752, the image gets
		// 1051 pixels and the list 690.
		int nMaxHeight = metrics.heightPixels - nActionbarHeight;
		// setBottom uses the full screen height, while the layout height below subtracts the
		// action bar.
		imageView.setBottom(metrics.heightPixels * 3 / 5);
		imageView.getLayoutParams().height = nMaxHeight * 3 / 5;
		listView.getLayoutParams().height = nMaxHeight * 2 / 5 - 10;

	}

	void setButtonsVisibility(int mode) {
		for (int i = 0; i < this.pageButtons.length; i++) {
			this.pageButtons[i].setVisibility(mode);
		}
	}

	/**
	 * Clears all three matrices and the base size so the next centerMatrix measures it again. It
	 * restores points from initialPoints so that fitToScreen starts from image pixels again, then
	 * reschedules the layout.
	 */
	public void resetView(ImageView imageView, Bitmap bitmap,
			Button[] btnPoints) {
		if (AppConfig.logEnabled) {
			Log.d("point view", "point view:ResetView");
		}
		this.bitmap = bitmap;
		this.pageButtons = btnPoints;
		imageMatrix.reset();
		savedMatrix.reset();
		baseMatrix.reset();
		this.imageView = imageView;
		this.baseWidth = 0;
		this.baseHeight = 0;
		if (AppConfig.logEnabled) {
			Log.d("test", "ResetView 1 mnPointsArray[n][0]="
					+ this.points[0][0] + ";mnPointsArray[n][1]="
					+ this.points[0][1]);
		}
		for (int i = 0; i < this.points.length; i++) {
			this.points[i][0] = this.initialPoints[i][0];
			this.points[i][1] = this.initialPoints[i][1];
		}
		posX = points[0][0];
		posY = points[0][1];
		if (AppConfig.logEnabled) {
			Log.d("test", "ResetView 2 mnPointsArray[n][0]="
					+ this.points[0][0] + ";mnPointsArray[n][1]="
					+ this.points[0][1]);
		}
		scheduleLayout();
	}

	/**
	 * Loops over points.length, so pageButtons must hold at least as many buttons as points has
	 * rows.
	 */
	void setPointsVisibility(int mode) {
		for (int i = 0; i < this.points.length; i++) {
			pageButtons[i].setVisibility(mode);
		}
	}

	/**
	 * Posts to the container and, from there, to the image view, so the work runs on the UI thread
	 * after messages already queued for both. fitToScreen post-multiplies onto imageMatrix and
	 * scales points in place, so it expects a freshly reset matrix and unscaled points, as after
	 * construction or resetView.
	 */
	public void scheduleLayout() {
		container.post(new Runnable() {
			@Override
			public void run() {
				imageView.post(new Runnable() {
					@Override
					public void run() {
						metrics = context.getResources().getDisplayMetrics();
						if (AppConfig.logEnabled) {
							Log.d("point view", "point view:2 dm.heightPixels"
									+ metrics.heightPixels + ";dm.widthPixels"
									+ metrics.widthPixels);
						}
						fitToScreen();
						centerImage();
						imageView.setImageMatrix(imageMatrix);
						centerImage();
						imageView.setImageMatrix(imageMatrix);
						if (AppConfig.logEnabled) {
							Log.d("point view",
									"point view:2 dm.heightPixels"
											+ metrics.heightPixels
											+ ";dm.widthPixels"
											+ metrics.widthPixels);
						}
						int nActionbarHeight = ((Home) context)
								.getActionBarHeight();
						int nMaxHeight = metrics.heightPixels
								- nActionbarHeight;
						imageView.setBottom(metrics.heightPixels * 3 / 5);
						imageView.getLayoutParams().height = nMaxHeight * 3 / 5;
						listView.getLayoutParams().height = nMaxHeight * 2
								/ 5 - 10;
						if (AppConfig.logEnabled) {
							Log.d("point view",
									"point view:2 mListView.getHeight"
											+ listView.getHeight()
											+ "imageView.getHeight"
											+ imageView.getHeight());
						}
						imageView.setVisibility(View.VISIBLE);
						// The buttons are revealed only when a first point exists.
						if ((posX == 0 && posY == 0)) {
							setPointsVisibility(View.INVISIBLE);
						} else {
							setPointsVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
	}

	public void centerImage() {
		centerMatrix(true, true);
	}

	/**
	 * Maps the bitmap bounds through imageMatrix and translates the image to center it when it is
	 * smaller than the area, or to close edge gaps when it is larger; the vertical area is the top
	 * three fifths of the screen.
	 */
	public void centerMatrix(boolean horizontal, boolean vertical) {
		int nWidth = 0;
		int nHeight = 0;
		if (bitmap == null) {
			nWidth = 2000;
			nHeight = 2000;
		} else {
			nWidth = bitmap.getWidth();
			nHeight = bitmap.getHeight();
		}
		if (AppConfig.logEnabled) {
			Log.d("test", "center nWidth=" + nWidth + ";nHeight=" + nHeight);
		}
		Matrix m = new Matrix();
		m.set(imageMatrix);
		RectF rect = new RectF(0, 0, nWidth, nHeight);
		m.mapRect(rect);

		float height = 0;
		float width = 0;
		float deltaY = 0;
		float deltaX = 0;
		height = rect.height();
		width = rect.width();

		if (vertical) {
			int screenHeight = metrics.heightPixels * 3 / 5;
			if (height < screenHeight) {
				// For example, a mapped height of 1080 in a 1152-pixel area with top 0 gives
				// deltaY = 36, which centers it.
				deltaY = (screenHeight - height) / 2 - rect.top;
				if (AppConfig.logEnabled) {
					Log.d("test", String.format(
							"center vertical: height < screenHeight%f:%d:%f:%f",
							deltaY, screenHeight, height, rect.top));
				}
			} else if (rect.top > 0) {
				// A gap above a tall image is only halved on each call, while the horizontal
				// branch closes the whole gap.
				deltaY = -rect.top / 2;
				if (AppConfig.logEnabled) {
					Log.d("test",
							String.format("center vertical: (rect.top > 0)%f",
									rect.top));
				}
			} else if (rect.bottom < screenHeight) {
				deltaY = screenHeight - rect.bottom;
				if (AppConfig.logEnabled) {
					Log.d("test", "center vertical: rect.bottom < screenHeight");
				}
			}
		}

		if (horizontal) {
			int screenWidth = metrics.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		if (AppConfig.logEnabled) {
			Log.d("test", "center 1 deltaX=" + deltaX + ";deltaY=" + deltaY);
		}
		imageMatrix.postTranslate(deltaX, deltaY);

		if (AppConfig.logEnabled) {
			Log.d("test", "center 2 deltaX=" + deltaX + ";deltaY=" + deltaY);
		}
		float fYration = 0;
		float fXration = 0;
		// The first size seen after a reset becomes the base, so the ratios below start at 1.
		if (baseHeight == 0 && baseWidth == 0) {
			baseHeight = (int) height;
			baseWidth = (int) width;
		}
		// Point layout is skipped here and the buttons are parked below the screen.
		if (!layoutReady) {
			setPointsVisibility(View.INVISIBLE);
			for (int i = 0; i < this.points.length; i++) {
				this.pageButtons[i].setBottom(this.metrics.heightPixels);
				this.pageButtons[i].setTop(this.metrics.heightPixels
						+ this.offsetY);
			}
			return;
		}
		// After one zoomIn the mapped size is 1.1 times the base, so both ratios are 1.1 and
		// offsetHeight becomes (int)(50 * 1.1) = 55.
		fYration = height / baseHeight;
		fXration = width / baseWidth;
		if (AppConfig.logEnabled) {
			Log.d("test", "center 3 fYration=" + fYration + ";fXration="
					+ fXration);
		}
		if (AppConfig.logEnabled) {
			Log.d("test", "center 4 height=" + height + ";width=" + width);
		}
		int offsetHeight = (int) (this.offsetY * fYration);
		int offsetWidth = (int) (this.offsetX * fXration);
		// rect still holds the bounds computed before the translation above.
		layoutPoints(rect.top, rect.left, fYration, fXration, offsetHeight,
				offsetWidth);
	}

	/**
	 * Writes the midpoint of the first two pointers into dst; pinch scaling uses it as the fixed
	 * center.
	 */
	public void computeMidpoint(PointF dst, MotionEvent event) {
		dst.set(((event.getX(0) + event.getX(1)) / 2),
				(event.getY(0) + event.getY(1)) / 2);
	}

	/**
	 * posX, posY and points are scaled in place, so a second call without resetView compounds the
	 * scaling.
	 */
	public void fitToScreen() {
		int nWidth = 0;
		int nHeight = 0;
		if (bitmap == null) {
			nWidth = 2000;
			nHeight = 2000;
		} else {
			nWidth = bitmap.getWidth();
			nHeight = bitmap.getHeight();
		}
		fitScale = Math.min(metrics.widthPixels * 1.0f / nWidth,
				(metrics.heightPixels * 3 / 5 - 20) * 1.0f / nHeight);
		posY = posY * fitScale;
		posX = posX * fitScale;
		for (int i = 0; i < this.points.length; i++) {
			this.points[i][0] = this.points[i][0] * fitScale;
			this.points[i][1] = this.points[i][1] * fitScale;
		}
		{
			if (fitScale <= 1.0) {
				imageMatrix.postScale(fitScale, fitScale);
			} else {
				imageMatrix.postScale(fitScale, fitScale);
			}
		}
		// Takes a snapshot rather than aliasing the same object.
		baseMatrix.set(imageMatrix);
		// Base button size, which centerMatrix later multiplies by the zoom ratio.
		offsetY = 50;
		offsetX = 50;
	}

	/**
	 * Centers a button of size offsetWidth by offsetHeight on each point, with margin = ratio *
	 * point + image edge - half the size. For example, point (100, 200), ratios of 1, edge (0, 36)
	 * and size 50 give a left margin of 75 and a top margin of 211.
	 */
	void layoutPoints(float y, float x, float vScale, float hScale,
			int offsetHeight, int offsetWidth) {
		for (int i = 0; i < this.points.length; i++) {
			if (AppConfig.logEnabled) {
				Log.d("test", "center mnPointsArray[n][0]="
						+ this.points[i][0] + ";mnPointsArray[n][1]="
						+ this.points[i][1]);
			}
			int leftMargin = (int) (hScale * this.points[i][0] + x - offsetWidth / 2);
			int topMargin = (int) (vScale * this.points[i][1] + y - offsetHeight / 2);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = leftMargin;
			layoutParams.topMargin = topMargin;

			layoutParams.width = offsetWidth;
			layoutParams.height = offsetHeight;
			// A button is hidden when its bottom passes the list's top or its right edge passes
			// the screen width, but it still receives the new layout params.
			if (listView.getTop() < topMargin + offsetHeight
					|| metrics.widthPixels < leftMargin + offsetWidth) {
				pageButtons[i].setVisibility(View.INVISIBLE);
			} else {
				pageButtons[i].setVisibility(View.VISIBLE);
			}
			pageButtons[i].setLayoutParams(layoutParams);
		}
	}

	public void setupListeners() {
		zoomInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomIn();
				centerImage();
				imageView.setImageMatrix(imageMatrix);
			}
		});
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomOut();
				centerImage();
				imageView.setImageMatrix(imageMatrix);
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Masking drops the pointer index bits, so the pointer events of a second finger
				// match their cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// A drag starts here: the matrix and scale are snapshotted and the finger
					// position is recorded.
					savedMatrix.set(imageMatrix);
					baseScale = currentScale;
					touchStart.set(event.getX(), event.getY());
					touchMode = 1;
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture, and a remaining finger does not drag again
				// until a new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = 0;
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					// A pinch starts only when the fingers are more than 10 pixels apart, but
					// startDistance is stored either way.
					startDistance = spacing(event);
					if (spacing(event) > 10f) {
						savedMatrix.set(imageMatrix);
						computeMidpoint(pinchCenter, event);
						touchMode = 2;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (touchMode == 1) {
						// The matrix is rebuilt from the snapshot plus the total offset since
						// touch-down.
						imageMatrix.set(savedMatrix);
						imageMatrix.postTranslate(event.getX() - touchStart.x,
								event.getY() - touchStart.y);
						float newX = baseScale;
					} else if (touchMode == 2) {
						float newDistance = spacing(event);
						if (newDistance > 10f) {
							imageMatrix.set(savedMatrix);
							// For example, fingers moving from 200 to 300 pixels apart give
							// targetScale 1.5 and, with baseScale 1, a currentScale of 1.5.
							float targetScale = newDistance / startDistance;
							currentScale = baseScale * targetScale;
							if (currentScale > 0.5f) {
								imageMatrix.postScale(targetScale, targetScale,
										pinchCenter.x, pinchCenter.y);
							} else {
								// Below 0.5 the matrix is replaced rather than post-scaled,
								// becoming half the fit scale about the pinch center and dropping
								// any pan.
								currentScale = 0.5f;
								imageMatrix.setScale(fitScale * 0.5f, fitScale
										* 0.5f, pinchCenter.x, pinchCenter.y);
							}
						}
					}
					break;
				}
				// Every event re-centers and reapplies the matrix, even one that changed nothing;
				// returning true keeps the view receiving the gesture's later events.
				centerImage();
				imageView.setImageMatrix(imageMatrix);
				return true;
			}
		});
	}

}
