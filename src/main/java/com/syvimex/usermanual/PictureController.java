/*
 * Shows position pictures named in PositionNames.POSITION_IMAGE_NAMES inside an inflated layout
 * that can be added to and removed from a parent view. The constructor inflates the layout and
 * wires the next/previous buttons and a two-choice segmented toggle. attach adds the view, loads
 * the picture for a given index and hands it to a new ZoomHelper for zooming, panning and swiping.
 * The shared index and useAltImage fields tie the buttons, the toggle and the loaders together,
 * and detach undoes attach.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.config.AppPrefs;
import app.massage.PositionNames;
import app.massage.PositionPanel;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.syvimex.home.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PictureController implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	private ImageView imageView;
	private Bitmap bitmap;
	private DisplayMetrics metrics;
	ImageView nextButton;
	ImageView prevButton;
	private SegmentedRadioGroup modeGroup;
	/**
	 * 1 selects the "_1" variant (the cached file in attach, variant 1 from PositionPanel) and 0
	 * the plain picture; the toggle sets it.
	 */
	public int useAltImage = 1;
	/**
	 * Position shown; the buttons wrap it so it stays within 0 to POSITION_IMAGE_NAMES.length - 1.
	 */
	private int index = 0;
	String cachedName = "";
	/**
	 * File name with extension of the picture shown, e.g. name + "_1.png" after attach with
	 * useAltImage 1; loadImage opens the asset by this name.
	 */
	String currentName = "";
	Context context;
	private LayoutInflater inflater;
	private View rootView;
	private ViewGroup parentView;
	/**
	 * True between attach and detach; detach only removes the view while it is set, so a second
	 * detach does nothing.
	 */
	public boolean attached = false;

	/**
	 * Opens Acupuncture/img/del/<name>.png from the app assets, printing the error and returning
	 * null if it cannot be opened.
	 */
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
	 * Fallback decoder for the plain asset of POSITION_IMAGE_NAMES[index]; on IOException bitmap
	 * keeps its previous value.
	 */
	void loadImage(int index) {
		String fileName = PositionNames.POSITION_IMAGE_NAMES[index] + ".png";

		InputStream stream = null;
		if (fileName == "" || fileName == null) {
			stream = openAsset("omassage_body01");
		}
		else {
			// Lower-cased before the lookup, e.g. "ABC.png" is opened as "abc.png".
			currentName = fileName.toLowerCase();
		}

		try {
			// Shows the toggle again unless forYm, which hides it in bindViews.
			if (!AppPrefs.forYm) {
				modeGroup.setVisibility(View.VISIBLE);
			}
			Resources resources = context.getResources();
			stream = resources.getAssets().open("Acupuncture/img/del/" + currentName);
			// available() is taken as the whole asset size; the loop stops once that many bytes
			// are in or read returns 0 or -1, and only the bytes actually read are decoded.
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

	/**
	 * The layout is inflated without a parent and only appears once attach adds it; bindViews runs
	 * after inflation because it finds its views in rootView.
	 */
	public PictureController(Context context) {

		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.layout_bitmap_display, null);

		// Kept for the picture-area height in attach and for ZoomHelper's screen fitting.
		metrics = this.context.getResources().getDisplayMetrics();

		int w = metrics.widthPixels;
		float d = metrics.density;
		bindViews();
	}

	/**
	 * Sets index, loads the picture and builds a fresh ZoomHelper for it, replacing any earlier
	 * one.
	 */
	public void attach(ViewGroup parent, int index) {

		parentView = parent;
		attached = true;

		parent.addView(rootView);

		this.index = index;

		String nameWithoutExtension = PositionNames.POSITION_IMAGE_NAMES[index];
		// Variant 1 is read from the cached path PositionPanel gives for name + "_1"; decodeFile
		// yields null if that file is missing, and ZoomHelper then skips its setup.
		if (useAltImage == 1) {
			nameWithoutExtension += "_1";
			if (AppConfig.logEnabled) {
				Log.d("test", "select bitmap name: " + nameWithoutExtension);
			}
			String path = PositionPanel.getCachedImagePath(context, nameWithoutExtension);
			File img = new File(path);
			if (AppConfig.logEnabled) {
				Log.d("test", "select bitmap name: " + img.getPath());
			}
			bitmap = BitmapFactory.decodeFile(img.getPath());

		}
		else {

			// Any other mode reads the plain picture from the asset folder.
			InputStream stream = null;
			try {
				Resources resources = context.getResources();
				stream = resources.getAssets().open("Acupuncture/img/del/" + nameWithoutExtension + ".png");
				int expectedSize = stream.available();
				byte[] buffer = new byte[expectedSize];
				int total = 0;
				int read;
				while (total < expectedSize && (read = stream.read(buffer, total, expectedSize - total)) > 0) {
					total += read;
				}
				bitmap = BitmapFactory.decodeByteArray(buffer, 0, total);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
				}
			}
		}
		currentName = nameWithoutExtension + ".png";
		imageView.setImageBitmap(bitmap);

		zoomHelper = new ZoomHelper(context, metrics, imageView, bitmap, this.index);
		// After a swipe inside ZoomHelper switches pictures, the toggle returns to its default
		// choice for the build and currentName follows the new picture.
		zoomHelper.setListener(new ZoomHelper.ZoomListener() {

			@Override
			public void onImageChanged(String imageName) {
				if (AppPrefs.forYm) {
					modeGroup.check(R.id.btn_gray);
				}
				else {
					modeGroup.check(R.id.btn_color);
				}
				currentName = imageName;

			}
		});

		// The picture area takes three fifths of the screen height, e.g. 1920 px gives 1152 px.
		imageView.getLayoutParams().height = 3 * metrics.heightPixels / 5;
	}

	public void detach() {
		if (attached) {
			parentView.removeView(rootView);
			attached = false;
		}
	}

	/**
	 * Finds the views in rootView and wires their listeners; the constructor calls it once, before
	 * any attach.
	 */
	protected void bindViews() {
		imageView = (ImageView) rootView.findViewById(R.id.img_display);

		modeGroup = (SegmentedRadioGroup) rootView.findViewById(R.id.segmented_fixed);
		nextButton = (ImageView) rootView.findViewById(R.id.btnPrev);
		prevButton = (ImageView) rootView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				index++;
				// Wraps past the end: with 10 names, index 9 becomes 10 and then 0.
				if (index < 0) {
					index = PositionNames.POSITION_IMAGE_NAMES.length - 1;
				}
				else if (index >= PositionNames.POSITION_IMAGE_NAMES.length) {
					index = 0;
				}
				try {
					// The PositionPanel variant is tried first; on IOException the plain asset is
					// decoded by loadImage instead.
					bitmap = PositionPanel.loadPositionBitmapVariant(context, index, useAltImage);
				} catch (IOException e) {
					e.printStackTrace();
					loadImage(index);
				}
				imageView.setImageBitmap(bitmap);
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				index--;
				// Wraps below zero: with 10 names, index 0 becomes -1 and then 9.
				if (index < 0) {
					index = PositionNames.POSITION_IMAGE_NAMES.length - 1;
				}
				else if (index >= PositionNames.POSITION_IMAGE_NAMES.length) {
					index = 0;
				}
				try {
					bitmap = PositionPanel.loadPositionBitmapVariant(context, index, useAltImage);
				} catch (IOException e) {
					e.printStackTrace();
					loadImage(index);
				}
				imageView.setImageBitmap(bitmap);
			}
		});

		// The listener is set before the initial check, so if that check changes the selection it
		// also runs onCheckedChanged.
		modeGroup.setOnCheckedChangeListener(this);
		// forYm selects gray and hides the toggle; otherwise color is selected.
		if (AppPrefs.forYm) {
			modeGroup.check(R.id.btn_gray);
			modeGroup.setVisibility(View.INVISIBLE);
		}
		else {
			modeGroup.check(R.id.btn_color);
		}
	}

	ZoomHelper zoomHelper;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * Color loads variant 1 and gray variant 0 for the current index and shows it; if loading
	 * fails, the previous bitmap is shown again.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (group == modeGroup) {
			if (checkedId == R.id.btn_color) {
				useAltImage = 1;
				try {
					bitmap = PositionPanel.loadPositionBitmapVariant(context, index, 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if (checkedId == R.id.btn_gray) {

				useAltImage = 0;
				try {
					bitmap = PositionPanel.loadPositionBitmapVariant(context, index, 0);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			imageView.setImageBitmap(bitmap);
		}

	}
}
