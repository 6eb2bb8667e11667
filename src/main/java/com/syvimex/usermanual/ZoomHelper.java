/*
 * Gives an ImageView touch zooming and panning through its image matrix, and turns a long
 * horizontal drag at normal zoom into a switch to the neighbouring position picture. The
 * constructor fits the bitmap to the screen and centres it. The touch listener then keeps matrix,
 * savedMatrix, scale and prevScale in step across a gesture and re-centres after most events.
 * touchMode is 0 when idle, 1 while dragging with one finger and 2 while pinching. A swipe reports
 * the new name through ZoomListener, then loads, animates and re-fits the new bitmap.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.massage.PositionNames;
import app.massage.PositionPanel;

import java.io.IOException;
import java.io.InputStream;

public class ZoomHelper {
	/**
	 * Matrix applied to the view; savedMatrix holds its value at the start of a gesture, so each
	 * move is applied to that snapshot instead of accumulating.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int index = 0;

	/**
	 * Zoom relative to the fitted size; prevScale is its value when the gesture began.
	 */
	private float scale = 1f;
	private float prevScale;

	private int touchMode = 0;

	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();

	/**
	 * Distance between the two fingers when the pinch started; pinch ratios are measured against
	 * it.
	 */
	private float startDistance = 1f;

	int x1 = 0;
	int y1 = 0;
	int x2 = 0;
	int y2 = 0;
	private Bitmap bitmap;
	Context context;
	private ImageView imageView;
	float offsetX;
	float offsetY;
	/**
	 * Screen-fit factor from fitToScreen; the pinch floor uses half of it.
	 */
	private float baseScale;
	private DisplayMetrics metrics;

	/**
	 * With a null bitmap only the fields are stored: no touch handler or matrix is installed.
	 */
	public ZoomHelper(Context c, DisplayMetrics metrics, ImageView imageView, Bitmap bitmap, int index) {
		this.metrics = metrics;
		this.imageView = imageView;
		this.bitmap = bitmap;
		this.index = index;
		this.context = c;
		if (bitmap == null) {
			return;
		}
		Log.d("test", String.format("picture: x %d", bitmap.getWidth()));
		Log.d("test", String.format("picture: y %d", bitmap.getHeight()));
		setTouchHandler();
		fitToScreen();
		fitImage();
		imageView.setImageMatrix(matrix);
	}

	private InputStream openAsset(String name) {
		InputStream stream = null;
		try {
			stream = context.getResources().getAssets().open("Acupuncture/img/del/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stream;
	}

	/**
	 * Fallback decoder for the plain asset of POSITION_IMAGE_NAMES[index]; it returns quietly if
	 * the asset cannot be opened, leaving bitmap unchanged.
	 */
	void loadBitmap(int index) {
		Resources resources = context.getResources();

		InputStream stream = null;

		try {
			stream = openAsset(PositionNames.POSITION_IMAGE_NAMES[index]);
			if (stream == null) {
				return;
			}

			int expectedSize = stream.available();
			byte[] buffer = new byte[expectedSize];
			int total = 0;
			int read;
			while (total < expectedSize && (read = stream.read(buffer, total, expectedSize - total)) > 0) {
				total += read;
			}

			bitmap = BitmapFactory.decodeByteArray(buffer, 0, total);

		} catch (IOException e) {
			Log.e("test", "write file", e);
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}

	public void setTouchHandler() {
		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("TENS", String.format("(scaleFactor,scaleFactorPre)=(%f,%f)", scale, prevScale));
				// ACTION_MASK strips the pointer-index bits so that second-finger down and up
				// events match the cases below.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					prevScale = scale;
					lastPoint.set(event.getX(), event.getY());
					touchMode = 1;
					break;
				case MotionEvent.ACTION_UP:
					touchMode = 0;
					break;
				// Lifting any finger returns to idle, so after a pinch no drag happens until the
				// next first-finger down.
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = 0;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// A pinch starts only with the fingers more than 10 px apart; a tiny
					// startDistance would make the ratio in the move handler jump.
					startDistance = spacing(event);
					if (spacing(event) > 10f) {
						savedMatrix.set(matrix);
						computeMidpoint(midPoint, event);
						touchMode = 2;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == 1) {

						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);

						Log.d("test", String.format("event.getX(%f)getY(%f)prev.x(%f)y(%f)", event.getX(), event.getY(),
								lastPoint.x, lastPoint.y));

						// Swiping is only considered when the gesture began at or below fitted
						// size, so panning a zoomed picture does not switch it.
						if (prevScale <= 1.0f) {

							// Positive when the finger moved left; e.g. x from 900 to 300 on a
							// 1080-px screen gives 600 > 540, so index++ and the next picture.
							float moveOffset = lastPoint.x - event.getX();

							// a drag over half the screen width switches to the neighbouring image
							if (Math.abs(moveOffset) > metrics.widthPixels / 2) {
								if (moveOffset > 0) {
									index++;
								}
								else {
									index--;
								}

								// Resets the reference point so that another switch needs a
								// further half-screen drag.
								lastPoint.set(event.getX(), event.getY());

								if (index < 0) {
									index = PositionNames.POSITION_IMAGE_NAMES.length - 1;
								}
								else if (index >= PositionNames.POSITION_IMAGE_NAMES.length) {
									index = 0;
								}

								// Called before the new bitmap loads, so setListener must have
								// been called before any swipe.
								listener.onImageChanged(PositionNames.POSITION_IMAGE_NAMES[index] + ".png");

								try {
									// PositionPanel is tried first; on IOException the plain asset
									// is decoded instead.
									bitmap = PositionPanel.loadPositionBitmap(context, index);
								} catch (IOException e) {
									e.printStackTrace();
									loadBitmap(index);
								}
								// If neither source yields a bitmap, the old picture and matrix
								// stay and no re-centring runs.
								if (bitmap == null) {
									return true;
								}
								// A leftward drag slides the old picture out left and the new one
								// in from the right; a rightward drag does the opposite.
								if (moveOffset > 0) {
									imageView.startAnimation(AnimationUtils.loadAnimation(context,
											R.anim.slide_out_left));
									imageView.setImageBitmap(bitmap);
									imageView.startAnimation(AnimationUtils.loadAnimation(context,
											R.anim.slide_in_right));
								}
								else {

									imageView.startAnimation(AnimationUtils.loadAnimation(context,
											android.R.anim.slide_out_right));
									imageView.setImageBitmap(bitmap);
									imageView.startAnimation(AnimationUtils.loadAnimation(context,
											android.R.anim.slide_in_left));
								}

								// Fresh fit for the new bitmap: the matrix is reset before
								// fitToScreen post-scales it, and scale is reset so the next
								// gesture starts unzoomed.
								matrix.reset();
								setTouchHandler();
								fitToScreen();
								fitImage();
								savedMatrix.set(matrix);
								imageView.setImageMatrix(matrix);
								scale = 1;
								prevScale = 1;
								return true;
							}
						}
					}
					else if (touchMode == 2) {
						float newDistance = spacing(event);
						if (newDistance > 10f) {
							matrix.set(savedMatrix);

							// nScale is applied to the snapshot and scale tracks the total, e.g.
							// prevScale 2 and fingers going from 200 to 100 px give nScale 0.5 and
							// scale 1.0.
							float nScale = newDistance / startDistance;
							scale = nScale * prevScale;
							if (scale > 0.5f) {
								matrix.postScale(nScale, nScale, midPoint.x, midPoint.y);
							}
							else {
								// Below half the fitted size the matrix is replaced by an absolute
								// scale of baseScale * 0.5 about the midpoint, discarding any pan.
								scale = 0.5f;
								matrix.setScale(baseScale * 0.5f, baseScale * 0.5f, midPoint.x, midPoint.y);
							}

						}
					}
					break;
				}
				// Each event that gets here ends by re-centring and applying the matrix.
				ZoomHelper.this.fitImage();
				imageView.setImageMatrix(matrix);

				return true;
			}
		});
	}

	ZoomListener listener;

	public void setListener(ZoomListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the new picture's file name on a swipe, built as the base name plus ".png".
	 */
	public static interface ZoomListener {
		public void onImageChanged(String imageName);
	}

	/**
	 * Distance between the first two pointers, e.g. (0,0) and (30,40) give 50; it is only called
	 * while a second pointer is down.
	 */
	public float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public void fitImage() {
		centerImage(true, true);
	}

	/**
	 * Maps the bitmap bounds through the matrix and post-translates: on each requested axis the
	 * picture is centred if smaller than the screen, otherwise a gap at an edge is closed. E.g.
	 * height 600 with top 100 on a 1920-px screen gives deltaY = 660 - 100 = 560.
	 */
	public void centerImage(boolean horizontal, boolean vertical) {
		if (bitmap == null) {
			return;
		}
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			int screenHeight = metrics.heightPixels;
			if (height < screenHeight) {
				deltaY = ((screenHeight - height) / 2) - rect.top;
				Log.d("test", "vertical: height < screenHeight");
			}
			else if (rect.top > 0) {
				deltaY = -rect.top;
				Log.d("test", "vertical: (rect.top > 0)");
			}
			else if (rect.bottom < screenHeight) {
				deltaY = imageView.getHeight() - rect.bottom;
				Log.d("test", "vertical: rect.bottom < screenHeight");
			}
		}

		if (horizontal) {
			int screenWidth = metrics.widthPixels;
			if (width < screenWidth) {
				deltaX = ((screenWidth - width) / 2) - rect.left;
			}
			else if (rect.left > 0) {
				deltaX = -rect.left;
			}
			else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}

		matrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * Halfway point between the first two pointers, used as the pivot for pinch scaling.
	 */
	public void computeMidpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * baseScale is the smaller of the width and height ratios, so the whole bitmap fits, e.g.
	 * 2160×3840 on a 1080×1920 screen gives 0.5. It post-multiplies onto matrix, so the matrix
	 * must be fresh or reset first.
	 */
	public void fitToScreen() {
		if (bitmap == null) {
			return;
		}

		float scaleX = metrics.widthPixels / (float) bitmap.getWidth();
		float scaleY = metrics.heightPixels / (float) bitmap.getHeight();
		baseScale = Math.min(scaleX, scaleY);

		offsetX *= baseScale;
		offsetY *= baseScale;

		// A picture smaller than the screen (baseScale > 1) is scaled by a fixed 1.5 instead of
		// the fit factor.
		if (baseScale <= 1.0) {
			matrix.postScale(baseScale, baseScale);
		}
		else {
			matrix.postScale(1.5f, 1.5f);
		}
	}
}
