/*
 * Activity form of the picture viewer: it shows the bitmap, base name and index held by the
 * oMassageApp application object and lets ZoomHelper handle zoom, pan and swipe. currentName is
 * the shared state: the next button, the swipe listener and the color/gray toggle each rewrite it,
 * and loadBitmap opens the asset it names. The toggle switches pictures by editing the "_1" suffix
 * of that name.
 */
package com.syvimex.usermanual;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.massage.PositionNames;
import app.massage.PositionPanel;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.syvimex.home.oMassageApp;

import java.io.IOException;
import java.io.InputStream;

public class PictureDisplay extends Activity implements CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener {
	private ImageView imageView;
	private Bitmap bitmap;
	private DisplayMetrics metrics;
	ImageView nextButton;
	ImageView prevButton;
	private SegmentedRadioGroup modeGroup;
	/**
	 * 0 makes the next button load the plain picture; any other value loads the "_1" variant.
	 */
	public int imageMode = 1;
	private int index = 0;
	String cachedName = "";
	/**
	 * Asset file name, with ".png", of the picture shown.
	 */
	String currentName = "";

	/**
	 * Opens Acupuncture/img/del/<name>.png from the assets, printing the error and returning null
	 * if it cannot be opened.
	 */
	private InputStream openAsset(String name) {
		InputStream stream = null;
		try {
			stream = getResources().getAssets().open("Acupuncture/img/del/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stream;
	}

	/**
	 * Decodes the asset named by currentName, lower-cased, into bitmap and makes the toggle
	 * visible; on IOException bitmap keeps its old value.
	 */
	void loadBitmap(int index) {
		String label = currentName;
		InputStream stream = null;
		if (label == "" || label == null) {
			stream = openAsset("omassage_body01");
		}
		else {
			currentName = label.toLowerCase();
		}

		try {
			modeGroup.setVisibility(View.VISIBLE);

			Resources resources = getResources();
			stream = resources.getAssets().open("Acupuncture/img/del/" + currentName);
			// available() is taken as the whole asset size; only the bytes actually read are
			// decoded.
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

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_bitmap_display);

		// Actual window metrics, used by ZoomHelper for fitting and for the three-fifths height
		// below.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		imageView = (ImageView) this.findViewById(R.id.img_display);

		nextButton = (ImageView) findViewById(R.id.btnPrev);
		prevButton = (ImageView) findViewById(R.id.btnNext);
		modeGroup = (SegmentedRadioGroup) findViewById(R.id.segmented_fixed);

		modeGroup.setOnCheckedChangeListener(this);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				index++;
				if (index < 0) {
					index = PositionNames.POSITION_IMAGE_NAMES.length - 1;
				}
				else if (index >= PositionNames.POSITION_IMAGE_NAMES.length) {
					index = 0;
				}
				try {
					bitmap = PositionPanel.loadPositionBitmapVariant(PictureDisplay.this, index, imageMode);
					// the toggle works on the picture shown: the "_1" variant unless imageMode is 0
					currentName = PositionNames.POSITION_IMAGE_NAMES[index] + (imageMode == 0 ? ".png" : "_1.png");
				} catch (IOException e) {
					e.printStackTrace();
					// On failure it falls back to the plain picture's name so that loadBitmap can
					// open it from the assets.
					currentName = PositionNames.POSITION_IMAGE_NAMES[index] + ".png";
					loadBitmap(index);
				}
				imageView.setImageBitmap(bitmap);
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				index--;
				if (index < 0) {
					index = PositionNames.POSITION_IMAGE_NAMES.length - 1;
				}
				else if (index >= PositionNames.POSITION_IMAGE_NAMES.length) {
					index = 0;
				}
				try {
					bitmap = PositionPanel.loadPositionBitmap(PictureDisplay.this, index);
				} catch (IOException e) {
					e.printStackTrace();
					loadBitmap(index);
				}
				imageView.setImageBitmap(bitmap);
			}
		});

		// The picture arrives through the application object; e.g. text "abc" makes currentName
		// "abc.png". ZoomHelper is built after this because it sizes its matrix from this bitmap.
		bitmap = ((oMassageApp) this.getApplication()).getBitmap();
		currentName = ((oMassageApp) this.getApplication()).getText() + ".png";
		index = ((oMassageApp) this.getApplication()).value;
		imageView.setImageBitmap(bitmap);

		zoomHelper = new ZoomHelper(this, metrics, imageView, bitmap, index);
		zoomHelper.setListener(new ZoomHelper.ZoomListener() {

			@Override
			public void onImageChanged(String imageName) {
				// The listener is detached around check so that selecting color here does not
				// rewrite currentName through onCheckedChanged; the new name ends in ".png"
				// without "_1".
				modeGroup.setOnCheckedChangeListener(null);
				modeGroup.check(R.id.btn_color);
				modeGroup.setOnCheckedChangeListener(PictureDisplay.this);
				currentName = imageName;
			}
		});
		// Tapping this button closes the activity, since setOnClickListener keeps only the last
		// listener set.
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Three fifths of the screen height, e.g. 1920 px gives 1152 px.
		imageView.getLayoutParams().height = 3 * metrics.heightPixels / 5;

	}

	ZoomHelper zoomHelper;

	/**
	 * Requires currentName to contain ".png", or substring gets a negative index and throws. Color
	 * drops the two characters before ".png" and gray appends "_1", e.g. "abc_1.png" becomes
	 * "abc.png" and "abc.png" becomes "abc_1.png"; loadBitmap then opens that name.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// initial cut off '.png'
		if (group == modeGroup) {
			if (checkedId == R.id.btn_color) {
				currentName = currentName.substring(0, currentName.indexOf(".png"));
				currentName = currentName.substring(0, currentName.length() - 2) + ".png";
				loadBitmap(0);
				imageView.setImageBitmap(bitmap);
			}
			else if (checkedId == R.id.btn_gray) {
				currentName = currentName.substring(0, currentName.indexOf(".png"));
				currentName = currentName + "_1.png";
				loadBitmap(0);
				imageView.setImageBitmap(bitmap);
			}

		}

	}
}
