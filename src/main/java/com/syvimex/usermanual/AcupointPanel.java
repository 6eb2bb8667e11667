/*
 * Shows a detail panel for a list of acupoints, a single point or a reflex unit inside a host
 * container. show3 opens the point database and favorites store, replaces the host action bar,
 * attaches the inflated layout and calls loadData. loadData fills names, descriptions, picPath and
 * picCoordinates according to pointType. loadImage then decodes the chosen asset picture into the
 * shared bitmap field, which goes to ImageZoomController together with picCoordinates. List clicks
 * and the image/text mode group later rewrite picPath, picCoordinates, mode and bitmap, and hide
 * detaches the view and closes both stores.
 */
package com.syvimex.usermanual;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import app.config.AppPrefs;
import app.icon.FavoriteStore;
import app.icon.ImageZoomController;
import app.icon.PointDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * Listens to the image/text mode radio group through onCheckedChanged(RadioGroup, int); the
 * CompoundButton callback is implemented with an empty body.
 */
public class AcupointPanel implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	ImageView favoriteIcon;
	/**
	 * 1 selects image mode and 0 selects text mode; onCheckedChanged sets it, and loadImage reads
	 * it to pick the "_1" picture variant or the base picture for types 1 and 3 to 9.
	 */
	public int mode = 1;
	public ViewGroup parentContainer;
	private ImageView pointImage;
	ImageView closeButton;
	private ImageButton preButton;
	private ImageButton nextButton;
	private TextView titleText;
	private TextView contentText;
	private ActionBar actionBar;
	/**
	 * Header text, and the lookup value for unit or point detail queries and for the favorite keys
	 * of types 1, 8 and 9.
	 */
	public String key = "";
	/**
	 * List rows; in the general branch of loadData, each entry found in the database is
	 * overwritten with its position_name.
	 */
	public String[] pointNames = null;
	/**
	 * For list types, indexed like pointNames. Type 8 fills slots 0 to 2 and type 9 fills slots 0
	 * and 1, and a row click shows the slot of the clicked position.
	 */
	String[] pointDescriptions = null;
	/**
	 * One x,y pair per row; only row 0 is passed to pointHelper.setBitmap when a list row is
	 * clicked.
	 */
	float[][] picCoordinates = null;
	/**
	 * Holds the animation backgrounds of the five part buttons; findViews starts them.
	 */
	AnimationDrawable[] drawableStrip = new AnimationDrawable[5];
	private DisplayMetrics dm;

	private Bitmap bitmap = null;
	int selectId = 0;
	/**
	 * Selects the query in loadData, the asset folder in loadImage and the favorite key kind; 8
	 * and 9 behave differently from the list types.
	 */
	public int pointType = 0;
	private PointDatabase database = null;
	private FavoriteStore favoriteStore = null;
	private Button[] buttons = new Button[5];
	/**
	 * Asset file name, relative to the folder that loadImage picks; loadImage lowercases it, and
	 * an empty value makes it load the default body picture.
	 */
	String picPath = "";
	/**
	 * True from show3 until hide; guards removeView and the close callback so they run once per
	 * show.
	 */
	public boolean attached = false;
	RelativeLayout CategoryLayout;

	Context context;
	private LayoutInflater inflater;
	private View rootView;
	TextView footerText;
	TextView headerText;
	ListView mListView;
	PointListAdapter adapter;
	private SegmentedRadioGroup rgMianMode;
	/**
	 * Stays false unless set from outside; when false, setupActionBar hides the favorite icon
	 * instead of calling updateFavoriteIcon.
	 */
	boolean favoriteEnabled = false;
	private CloseListener closeListener;
	ImageZoomController pointHelper = null;

	/**
	 * The layout is inflated once with no parent, and show3 attaches the same rootView each time.
	 * findViews must run here, because every later method uses the views it caches.
	 */
	protected AcupointPanel(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = this.inflater.inflate(R.layout.user_manual_point_details, null);

		this.dm = this.context.getResources().getDisplayMetrics();

		findViews();
	}

	/**
	 * The context must be a Home activity, since it is cast to Home here and in setupActionBar.
	 * The database and store are opened only when null, because hide closes them and sets them to
	 * null.
	 */
	public void show3(ViewGroup container, int pointid, String content, String[] namearray) {
		this.attached = true;
		if (this.database == null) {
			this.database = new PointDatabase(this.context);
			this.database.open();
		}
		if (this.favoriteStore == null) {
			this.favoriteStore = new FavoriteStore(this.context);
			this.favoriteStore.open();
		}
		this.pointType = pointid;
		this.pointNames = namearray;
		this.key = content;

		// Must come before headerText.setText, because setupActionBar looks up headerText from the
		// custom action bar view it installs.
		setupActionBar();
		this.headerText.setText(this.key);
		this.parentContainer = container;
		// rootView has no parent only after construction or hide, so a second show3 without hide
		// would add a view that already has a parent, which Android rejects.
		this.parentContainer.addView(this.rootView);
		// Sets picPath and picCoordinates, which loadImage and ImageZoomController read next.
		loadData();

		loadImage(this.selectId);
		this.pointImage.setImageBitmap(this.bitmap);

		this.dm = this.context.getResources().getDisplayMetrics();
		int nActionBarHeight = ((Home) this.context).getActionBarHeight();
		// The height below the action bar is split 3:5 for the picture and 2:5 for the list with
		// integer division, e.g. 1920 - 168 = 1752 gives 1051 and 700.
		int ViewHeight = this.dm.heightPixels - nActionBarHeight;
		this.pointImage.setBottom(ViewHeight * 3 / 5);
		if (AppConfig.logEnabled)
			Log.d("point view", "point view: dm.heightPixels" + this.dm.heightPixels + ";dm.widthPixels"
					+ this.dm.widthPixels);
		if (AppConfig.logEnabled)
			Log.d("point view", "point view: nActionBarHeight" + nActionBarHeight + ";ViewHeight=" + ViewHeight);
		this.pointImage.getLayoutParams().height = (ViewHeight * 3 / 5);
		this.mListView.getLayoutParams().height = (ViewHeight * 2 / 5);
		if (AppConfig.logEnabled)
			Log.d("point view",
					"point view: mListView.getHeight" + this.mListView.getHeight() + ";imageView="
							+ this.pointImage.getHeight());
		this.mListView.requestLayout();

		// Built only after loadData and loadImage, so the helper starts with the current bitmap
		// and coordinate table; the list click handler and relayoutViews depend on it existing.
		this.pointHelper = new ImageZoomController(this.context, this.dm, this.pointImage, this.bitmap, this.preButton,
				this.nextButton, this.buttons, this.mListView, this.picCoordinates, this.CategoryLayout);

		// Each bringToFront puts that view above its siblings, so the order of these calls decides
		// what ends up on top: the next button is last.
		this.mListView.bringToFront();
		this.contentText.bringToFront();
		((RelativeLayout) this.rootView.findViewById(R.id.layoutTitle)).bringToFront();
		this.nextButton.bringToFront();
		this.mListView.post(new Runnable() {
			public void run() {
			}
		});
		// The listener is set before check so that a change of checked id runs onCheckedChanged,
		// which sets mode and reloads the picture. Image mode is used unless AppPrefs.forYm is set
		// or mode is already 0.
		this.rgMianMode.setOnCheckedChangeListener(this);
		if ((!AppPrefs.forYm) && (this.mode != 0))
			this.rgMianMode.check(R.id.rb_acupoint_image_mode);
		else
		this.rgMianMode.check(R.id.rb_acupoint_text_mode);
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	/**
	 * When attached, closeListener must have been set, because it is called right after the view
	 * is removed. The stores are closed even when not attached, and pointNames is cleared so the
	 * adapter reports zero rows.
	 */
	public void hide() {
		if (this.attached) {
			this.parentContainer.removeView(this.rootView);
			this.attached = false;
			this.closeListener.close();
		}
		if (this.database != null) {
			this.database.close();
			this.database = null;
		}
		if (this.favoriteStore != null) {
			this.favoriteStore.close();
			this.favoriteStore = null;
		}
		this.pointNames = null;
	}

	/**
	 * Reads the outer pointNames on every call, so the row count follows whatever array loadData
	 * or hide leaves there.
	 */
	private class PointListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private String tag = "MyListViewAdapter";
		/**
		 * -1 leaves every row unhighlighted until setSelected is called; loadData selects row 0.
		 */
		private int selectPosition = -1;

		public PointListAdapter(Context context) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSelected(int position) {
			this.selectPosition = position;
		}

		public int getCount() {
			if (AcupointPanel.this.pointNames != null) {
				return AcupointPanel.this.pointNames.length;
			}
			Log.d("test", String.format("getcount=0"));
			return 0;
		}

		/**
		 * Returns the boxed position, not the name.
		 */
		public Object getItem(int position) {
			return Integer.valueOf(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are inflated only when convertView is null, and recycled rows reuse the holder
		 * stored in their tag. A new row for a position past pointNames returns null, as does any
		 * exception.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				AcupointPanel.ViewHolder holder;
				View view;
				if (convertView == null) {
					if (position >= AcupointPanel.this.pointNames.length) {
						// error
						return null;
					}
					holder = new AcupointPanel.ViewHolder();
					if (AppConfig.logEnabled)
						Log.i(this.tag, String.format("getView...%d", new Object[] { Integer.valueOf(position) }));
					view = this.inflater.inflate(R.layout.user_manual_point_item, null);
					holder.titleView = ((TextView) view.findViewById(R.id.place_name));

					view.setTag(holder);
				} else {
					holder = (AcupointPanel.ViewHolder) convertView.getTag();
					view = convertView;
				}
				// Types 8 and 9 show plain names. Other types number the rows from 1, e.g.
				// position 0 "Hegu" becomes "1.Hegu", and the click handler strips this prefix
				// back off.
				if ((AcupointPanel.this.pointType == 8) || (AcupointPanel.this.pointType == 9))
					holder.titleView.setText(AcupointPanel.this.pointNames[position]);
				else {
					holder.titleView.setText(String.format("%d.%s", new Object[] { Integer.valueOf(position + 1),
							AcupointPanel.this.pointNames[position] }));
				}

				// The selected row gets the pink background and all others the blue one; a
				// recycled row is always repainted here.
				if (position == this.selectPosition)
					view.setBackgroundResource(R.drawable.acupoint_item_bg_pink);
				else {
					view.setBackgroundResource(R.drawable.acupoint_item_bg_blue);
				}

				return view;
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("view_user_manual_points", "listview get view error :" + ex.toString());
			}
			return null;
		}
	}

	/**
	 * Caches the row title view in the row tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView titleView = null;
		TextView detailView = null;

		ViewHolder() {
		}
	}

	/**
	 * Fills the description and coordinate tables from the database for the current pointType and
	 * key, sets picPath and the title and content texts, then installs a fresh adapter and the row
	 * click handler.
	 */
	private void loadData() {
		if (this.pointDescriptions != null) {
			this.pointDescriptions = null;
		}
		// With no names, the coordinate table is a single 0,0 pair and the method returns before
		// any adapter or click listener is installed.
		if (this.pointNames == null) {
			this.picCoordinates = ((float[][]) Array.newInstance(Float.TYPE, new int[] { 1, 2 }));
			this.picCoordinates[0][0] = 0.0F;
			this.picCoordinates[0][1] = 0.0F;
			return;
		}
		// The type 8 branch writes slots 0 to 2 and the type 9 branch writes slots 0 and 1, so
		// those types need at least three and two names.
		this.pointDescriptions = new String[this.pointNames.length];

		if (this.pointType == 8) {
			String sSickCureID = "";
			String sSickCureName = "";
			String sUnitID = "";
			String sPointName = "";
			String sPicCoordinate = "";
			// Type 8 reads the unit row for key, then all sick cures linked to its unit_id, and
			// joins their names with a trailing space each, e.g. "A B ".
			Cursor cursorUnit = this.database.getUnitPoint(this.key);
			if ((cursorUnit != null) && (cursorUnit.getCount() > 0) && (cursorUnit.moveToFirst())) {
				int nUnitID = cursorUnit.getColumnIndex("unit_id");
				sUnitID = cursorUnit.getString(nUnitID);

				Cursor cursorSick = this.database.getSickCuresByUnit(sUnitID);
				if ((cursorSick != null) && (cursorSick.getCount() > 0) && (cursorSick.moveToFirst())) {
					int nSickCureID = cursorSick.getColumnIndex("sick_cure_id");

					// moveToFirst already put the cursor on the first row, so that row is read
					// here and the loop continues with moveToNext.
					sSickCureID = cursorSick.getString(nSickCureID);
					sSickCureName = sSickCureName + this.database.getSickCureName(sSickCureID);
					sSickCureName = sSickCureName + " ";
					while (cursorSick.moveToNext()) {
						sSickCureID = cursorSick.getString(nSickCureID);
						sSickCureName = sSickCureName + this.database.getSickCureName(sSickCureID);
						sSickCureName = sSickCureName + " ";
					}
					cursorSick.close();
					cursorSick = null;
				} else if (cursorSick != null) {
					cursorSick.close();
				}
				this.contentText.setText(sSickCureName);
				String str1 = sSickCureName;
				this.pointDescriptions[0] = str1;

				int nPointName = cursorUnit.getColumnIndex("position_description");
				sPointName = cursorUnit.getString(nPointName);
				this.pointDescriptions[1] = sPointName;

				int nMassageMethod = cursorUnit.getColumnIndex("massage_method_1");
				this.pointDescriptions[2] = cursorUnit.getString(nMassageMethod);

				int nPictureCoordinate = cursorUnit.getColumnIndex("picture_coordinate");
				sPicCoordinate = cursorUnit.getString(nPictureCoordinate);
				String[] arrPicture = null;
				// picture_coordinate holds "x,y" pairs separated by ":", and each pair becomes one
				// table row.
				arrPicture = sPicCoordinate.split(":");
				if (arrPicture != null) {
					int nPictureCount = arrPicture.length;
					this.picCoordinates = ((float[][]) Array.newInstance(Float.TYPE, new int[] { nPictureCount, 2 }));
					for (int i = 0; i < arrPicture.length; i++) {
						String[] arrPoint = null;
						arrPoint = arrPicture[i].split(",");
						if (this.pointType == 8) {
							// Type 8 scales x by 2970/320 and y by 2962/320, e.g. 160,160 becomes
							// 1485.0,1481.0.
							this.picCoordinates[i][0] = (Float.parseFloat(arrPoint[0]) * 2970.0F / 320.0F);
							this.picCoordinates[i][1] = (Float.parseFloat(arrPoint[1]) * 2962.0F / 320.0F);
						} else {
							this.picCoordinates[i][0] = Float.parseFloat(arrPoint[0]);
							this.picCoordinates[i][1] = Float.parseFloat(arrPoint[1]);
						}
					}
				} else {
					this.picCoordinates = ((float[][]) Array.newInstance(Float.TYPE, new int[] { 1, 2 }));
					this.picCoordinates[0][0] = 0.0F;
					this.picCoordinates[0][1] = 0.0F;
				}
				// Type 8 keeps picture_path whole, and loadImage opens it from the img_reflect
				// folder.
				this.picPath = cursorUnit.getString(cursorUnit.getColumnIndex("picture_path"));
				cursorUnit.close();
				cursorUnit = null;
			} else if (cursorUnit != null) {
				cursorUnit.close();
			}
		} else if (this.pointType == 9) {
			String sSickCureLabel = "";
			String sInternationalCode = "";
			String sPicPath = "";
			String sPointLabel = "";
			String sPicCoordinate = "";
			// Type 9 reads the single point row for key; the position description goes to slot 0
			// and the content text, and the deduplicated sick cure names go to slot 1.
			Cursor cursorPoint = this.database.getPointDetail(this.key);
			this.titleText.setText(this.key);
			if ((cursorPoint != null) && (cursorPoint.getCount() > 0) && (cursorPoint.moveToFirst())) {
				int nPointDescription = cursorPoint.getColumnIndex("position_description");
				sPointLabel = cursorPoint.getString(nPointDescription);
				this.pointDescriptions[0] = sPointLabel;
				this.contentText.setText(sPointLabel);

				int nInterCode = cursorPoint.getColumnIndex("international_code");
				sInternationalCode = cursorPoint.getString(nInterCode);

				Cursor cursorSick = this.database.getSickCuresByCode(sInternationalCode);
				if ((cursorSick != null) && (cursorSick.getCount() > 0) && (cursorSick.moveToFirst())) {
					int nSickCureID = cursorSick.getColumnIndex("sick_cure_id");

					String sTemp = cursorSick.getString(nSickCureID);
					// The contains test is a substring match, so a name that already appears
					// inside the label, even as part of a longer name, is not added again.
					if (!sSickCureLabel.contains(this.database.getSickCureName(sTemp))) {
						sSickCureLabel = sSickCureLabel + this.database.getSickCureName(sTemp);
						sSickCureLabel = sSickCureLabel + " ";
					}
					while (cursorSick.moveToNext()) {
						sTemp = cursorSick.getString(nSickCureID);
						if (!sSickCureLabel.contains(this.database.getSickCureName(sTemp))) {
							sSickCureLabel = sSickCureLabel + this.database.getSickCureName(sTemp);
							sSickCureLabel = sSickCureLabel + " ";
						}
					}
					cursorSick.close();
					cursorSick = null;
				} else if (cursorSick != null) {
					cursorSick.close();
				}
				this.pointDescriptions[1] = sSickCureLabel;

				int nPicPath = cursorPoint.getColumnIndex("picture_path");
				sPicPath = cursorPoint.getString(nPicPath);
				// "a.png:b.png" keeps "b.png"; a path with no ":" stays as it is.
				String arr[]=sPicPath.split(":");
				if(arr.length>=2)
					sPicPath=arr[1];
				this.picPath = sPicPath;
				int nPictureCoordinate = cursorPoint.getColumnIndex("picture_coordinate");
				sPicCoordinate = cursorPoint.getString(nPictureCoordinate);
				String[] arrPicture = sPicCoordinate.split(":");
				if (arrPicture != null) {
					// The new table starts at 0,0, and only the second pair (i == 1) is copied,
					// e.g. "10,20:300,400" gives 300,400; with a single pair the point stays at
					// 0,0.
					this.picCoordinates = ((float[][]) Array.newInstance(Float.TYPE, new int[] { 1, 2 }));
					for (int i = 0; i < arrPicture.length; i++) {
						String[] arrPoint = null;
						arrPoint = arrPicture[i].split(",");

						if (i == 1) {
							this.picCoordinates[0][0] = (Float.parseFloat(arrPoint[0]) * 2000.0F / 2000.0F);
							this.picCoordinates[0][1] = (Float.parseFloat(arrPoint[1]) * 2000.0F / 2000.0F);
						}

					}
				} else {
					this.picCoordinates = ((float[][]) Array.newInstance(Float.TYPE, new int[] { 1, 2 }));
					this.picCoordinates[0][0] = 0.0F;
					this.picCoordinates[0][1] = 0.0F;
				}
				cursorPoint.close();
				cursorPoint = null;
			} else if (cursorPoint != null) {
				cursorPoint.close();
			}
		} else {
			// Every name is looked up. A name with no row keeps its text and leaves its
			// description null, and only index 0 also sets title, content, picPath and
			// coordinates.
			int nNameCount = this.pointNames.length;
			String[] arrPicture = null;
			for (int i = 0; i < nNameCount; i++) {
				Cursor cursor = this.database.getPointByName(this.pointNames[i]);
				if ((cursor == null) || (cursor.getCount() <= 0) || (!cursor.moveToFirst())) {
					if (cursor != null)
						cursor.close();
					continue;
				}
				int nPointDescription = cursor.getColumnIndex("position_description");
				String sPointLabel = cursor.getString(nPointDescription);
				this.pointDescriptions[i] = sPointLabel;
				nPointDescription = cursor.getColumnIndex("position_name");
				this.pointNames[i] = cursor.getString(nPointDescription);
				if (i == 0) {
					this.titleText.setText(this.pointNames[i]);
					this.contentText.setText(this.pointDescriptions[i]);
					int nPicPath = cursor.getColumnIndex("picture_path");
					String sPicPath = cursor.getString(nPicPath);
					// Types 1 and 3 to 7 take the second ":" segment and other types the first,
					// e.g. type 2 with "x.png:y.png" takes "x.png".
					String arrPic[]=sPicPath.split(":");
					if(arrPic.length>=2){
						if(this.pointType==1){
							sPicPath=arrPic[1];	
						}else if((this.pointType==4)||(this.pointType==3)||(this.pointType==5)||(this.pointType==6)||(this.pointType==7))
							sPicPath=arrPic[1];
						else
							sPicPath=arrPic[0];
					}	
					this.picPath = sPicPath;
					int nPictureCoordinate = cursor.getColumnIndex("picture_coordinate");
					String sPicCoordinate = cursor.getString(nPictureCoordinate);
					arrPicture = sPicCoordinate.split(":");
					if (arrPicture != null) {
						this.picCoordinates = ((float[][]) Array.newInstance(Float.TYPE, new int[] { 1, 2 }));
						for (int i2 = 0; i2 < arrPicture.length; i2++) {
							String[] arrPoint = null;
							arrPoint = arrPicture[i2].split(",");
							// Type 1 copies only the second pair. Types 3 to 7 copy every pair in
							// turn, so the last pair wins. Type 2 copies only the first pair, and
							// other types leave 0,0.
							if(this.pointType == 1&&i2==1){
								this.picCoordinates[0][0] = (Float.parseFloat(arrPoint[0]) * 2000.0F / 2000.0F);
								this.picCoordinates[0][1] = (Float.parseFloat(arrPoint[1]) * 2000.0F / 2000.0F);
							}else if((this.pointType == 4)||(this.pointType ==3)||(this.pointType ==5)||(this.pointType ==6)||(this.pointType ==7)){
								this.picCoordinates[0][0] = (Float.parseFloat(arrPoint[0]) * 2000.0F / 2000.0F);
								this.picCoordinates[0][1] = (Float.parseFloat(arrPoint[1]) * 2000.0F / 2000.0F);
							}
							else if(i2==0&&this.pointType==2){
								this.picCoordinates[0][0] = Float.parseFloat(arrPoint[0]);
								this.picCoordinates[0][1] = Float.parseFloat(arrPoint[1]);
							}
						}
					} else {
						this.picCoordinates = ((float[][]) Array.newInstance(Float.TYPE, new int[] { 1, 2 }));
						this.picCoordinates[0][0] = 0.0F;
						this.picCoordinates[0][1] = 0.0F;
					}
				}
				cursor.close();
				cursor = null;
			}

		}

		// A new adapter is built on each call, with row 0 highlighted; the title line is shown
		// only for the numbered list types.
		this.adapter = new PointListAdapter(this.context);
		this.adapter.setSelected(0);
		if ((this.pointType != 8) && (this.pointType != 9))
			this.titleText.setVisibility(View.VISIBLE);
		this.mListView.setAdapter(this.adapter);
		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				// Switching the radio group can run onCheckedChanged, which reloads the picture
				// for the current picPath and mode.
				if(AppPrefs.forYm)
					AcupointPanel.this.rgMianMode.check(R.id.rb_acupoint_text_mode);
				else
					AcupointPanel.this.rgMianMode.check(R.id.rb_acupoint_image_mode);
				AcupointPanel.this.adapter.setSelected(arg2);
				// Types 8 and 9 only swap the content text for the clicked slot and repaint the
				// rows; the picture is not changed.
				if ((AcupointPanel.this.pointType == 8) || (AcupointPanel.this.pointType == 9)) {
					AcupointPanel.this.contentText.setText(AcupointPanel.this.pointDescriptions[arg2]);
					// Invalidation redraws every row, so the highlight moves to the clicked
					// position.
					AcupointPanel.this.adapter.notifyDataSetInvalidated();
					return;
				}
				TextView name = (TextView) arg1.findViewById(R.id.place_name);
				String sCurrentName = name.getText().toString();
				// Drops the number prefix, e.g. "3.Zusanli" becomes "Zusanli"; text with no "." is
				// kept whole, since indexOf returns -1.
				sCurrentName = sCurrentName.substring(sCurrentName.indexOf(".") + 1, sCurrentName.length());
				AcupointPanel.this.titleText.setText(sCurrentName);
				AcupointPanel.this.contentText.setText(AcupointPanel.this.pointDescriptions[arg2]);
				AcupointPanel.this.adapter.notifyDataSetInvalidated();
				// loadCoordinates must run before loadImage, because it sets the picPath and
				// coordinate row 0 that loadImage and setBitmap read.
				AcupointPanel.this.loadCoordinates(sCurrentName);

				AcupointPanel.this.loadImage(0);
				AcupointPanel.this.pointImage.setImageBitmap(AcupointPanel.this.bitmap);
				AcupointPanel.this.pointHelper.setBitmap(AcupointPanel.this.bitmap, AcupointPanel.this.picCoordinates[0][0], AcupointPanel.this.picCoordinates[0][1]);
				AcupointPanel.this.database.selectPoint(sCurrentName);
				AcupointPanel.this.contentText.bringToFront();
			}
		});
	}

	/**
	 * Returns null when the asset cannot be opened, after printing the stack trace, so callers
	 * check for null.
	 */
	private InputStream openImageStream(String id) {
		InputStream ins = null;
		try {
			ins = this.context.getResources().getAssets().open("Acupuncture/img/del/" + id + ".png");

		} catch (IOException e) {
			e.printStackTrace();
		}
		return ins;
	}

	private void showToast(String text) {
		Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Types 1, 9 and 8 each map key to a favorite key through their own database lookup and show
	 * the highlighted icon when it is stored; any other type hides the icon. Both stores must be
	 * open.
	 */
	void updateFavoriteIcon() {
		if (this.pointType == 1) {
			this.favoriteIcon.setVisibility(View.VISIBLE);
			String key = this.database.getPointKeyType1(this.key);
			if (this.favoriteStore.isFavoriteType1(key)) {
				this.favoriteIcon.setImageResource(R.drawable.list_favorites_hl);
			} else {
				this.favoriteIcon.setImageResource(R.drawable.list_favorites);
			}
		} else if (this.pointType == 9) {
			this.favoriteIcon.setVisibility(View.VISIBLE);
			String key = this.database.getPointKeyType9(this.key);
			if (this.favoriteStore.isFavoriteType9(key)) {
				this.favoriteIcon.setImageResource(R.drawable.list_favorites_hl);
			} else {
				this.favoriteIcon.setImageResource(R.drawable.list_favorites);
			}
		}else if(this.pointType == 8){
			this.favoriteIcon.setVisibility(View.VISIBLE);
			String key = this.database.getPointKeyType8(this.key);
			if(this.favoriteStore.isFavoriteType8(key)){
				this.favoriteIcon.setImageResource(R.drawable.list_favorites_hl);
			}else{
				this.favoriteIcon.setImageResource(R.drawable.list_favorites);
			}
		}else {
			this.favoriteIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Does nothing before the first show3, since pointHelper is still null. After 500 ms it
	 * repeats the 3:5 and 2:5 height split, reloads the picture, refetches the five part buttons
	 * and hands them to pointHelper.resetView.
	 */
	public void relayoutViews() {
		if (this.pointHelper == null)
			return;
		this.mListView.postDelayed(new Runnable() {
			public void run() {
				AcupointPanel.this.dm = AcupointPanel.this.context.getResources().getDisplayMetrics();
				int nActionBarHeight = ((Home) AcupointPanel.this.context).getActionBarHeight();
				int ViewHeight = AcupointPanel.this.dm.heightPixels - nActionBarHeight;
				AcupointPanel.this.pointImage.setBottom(ViewHeight * 3 / 5);
				if (AppConfig.logEnabled)
					Log.d("point view", "point view: dm.heightPixels" + AcupointPanel.this.dm.heightPixels
							+ ";dm.widthPixels" + AcupointPanel.this.dm.widthPixels);
				if (AppConfig.logEnabled)
					Log.d("point view",
							"point view: nActionBarHeight" + nActionBarHeight + ";ViewHeight=" + ViewHeight);
				AcupointPanel.this.pointImage.getLayoutParams().height = (ViewHeight * 3 / 5);
				AcupointPanel.this.mListView.getLayoutParams().height = (ViewHeight * 2 / 5);
				if (AppConfig.logEnabled)
					Log.d("point view",
							"point view: mListView.getHeight" + AcupointPanel.this.mListView.getHeight() + ";imageView="
									+ AcupointPanel.this.pointImage.getHeight());
				AcupointPanel.this.mListView.requestLayout();

				AcupointPanel.this.loadImage(AcupointPanel.this.selectId);
				AcupointPanel.this.pointImage.setImageBitmap(AcupointPanel.this.bitmap);
				AcupointPanel.this.buttons = null;
				AcupointPanel.this.buttons = new Button[5];
				AcupointPanel.this.buttons[0] = ((Button) AcupointPanel.this.rootView.findViewById(R.id.part_a));
				AcupointPanel.this.buttons[1] = ((Button) AcupointPanel.this.rootView.findViewById(R.id.part_b));
				AcupointPanel.this.buttons[2] = ((Button) AcupointPanel.this.rootView.findViewById(R.id.part_c));
				AcupointPanel.this.buttons[3] = ((Button) AcupointPanel.this.rootView.findViewById(R.id.part_d));
				AcupointPanel.this.buttons[4] = ((Button) AcupointPanel.this.rootView.findViewById(R.id.part_e));
				AcupointPanel.this.pointHelper.resetView(AcupointPanel.this.pointImage, AcupointPanel.this.bitmap,
						AcupointPanel.this.buttons);
				// The listener is registered again before check, so a change of checked id reloads
				// the picture in the chosen mode.
				AcupointPanel.this.rgMianMode.setOnCheckedChangeListener(AcupointPanel.this);
				if ((!AppPrefs.forYm) && (AcupointPanel.this.mode != 0))
					AcupointPanel.this.rgMianMode.check(R.id.rb_acupoint_image_mode);
				else
					AcupointPanel.this.rgMianMode.check(R.id.rb_acupoint_text_mode);
			}
		}, 500L);
	}

	/**
	 * Caches every view that later methods use; the previous and next buttons start hidden.
	 */
	public void findViews() {
		this.pointImage = ((ImageView) this.rootView.findViewById(R.id.image_text));
		this.preButton = ((ImageButton) this.rootView.findViewById(R.id.prev_button));
		this.nextButton = ((ImageButton) this.rootView.findViewById(R.id.next_button));
		this.titleText = ((TextView) this.rootView.findViewById(R.id.name_text));
		this.contentText = ((TextView) this.rootView.findViewById(R.id.content_text));
		this.contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
		this.rgMianMode = ((SegmentedRadioGroup) this.rootView.findViewById(R.id.rg_acupoint_main_mode));
		this.buttons[0] = ((Button) this.rootView.findViewById(R.id.part_a));
		this.buttons[1] = ((Button) this.rootView.findViewById(R.id.part_b));
		this.buttons[2] = ((Button) this.rootView.findViewById(R.id.part_c));
		this.buttons[3] = ((Button) this.rootView.findViewById(R.id.part_d));
		this.buttons[4] = ((Button) this.rootView.findViewById(R.id.part_e));
		this.CategoryLayout = ((RelativeLayout) this.rootView.findViewById(R.id.acupoint_category_container));
		this.mListView = ((ListView) this.rootView.findViewById(R.id.acupoint_category));

		this.preButton.setVisibility(View.INVISIBLE);
		this.nextButton.setVisibility(View.INVISIBLE);

		this.mListView.setVisibility(View.VISIBLE);

		int i = 0;
		for (; i < 5; i++) {
			// The animation_red drawable must be an AnimationDrawable, because each background is
			// cast to one before being started.
			this.buttons[i].setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.animation_red));
			this.drawableStrip[i] = ((AnimationDrawable) this.buttons[i].getBackground());
			this.drawableStrip[i].start();
		}
	}

	/**
	 * The selectId parameter does not affect the result: the picture comes from picPath, pointType
	 * and mode. The decoded picture replaces the bitmap field; if the asset cannot be opened,
	 * bitmap keeps its previous value.
	 */
	void loadImage(int selectId) {
		InputStream ins = null;
		// An empty picPath loads the default body picture, and returns leaving bitmap unchanged
		// when that asset is missing.
		boolean fallback = (this.picPath == null) || (this.picPath.length() == 0);
		if (fallback) {
			ins = openImageStream("omassage_body01");
		} else {
			// Asset names are built from the lowercased path, so the stored lowercase form is also
			// what mode 0 and mode 1 rewrite.
			this.picPath = this.picPath.toLowerCase();
		}
		try {
			if (fallback) {
				if (ins == null)
					return;
			} else if (this.pointType == 8) {
				ins = this.context.getResources().getAssets().open("Acupuncture/img_reflect/" + this.picPath);
				// Type 8 pictures come from img_reflect, and the mode selector is hidden.
				this.rgMianMode.setVisibility(View.INVISIBLE);
			} else {
				if ((this.pointType == 9)||(this.pointType == 1)) {
					if(AppPrefs.forYm){
						this.rgMianMode.setVisibility(View.INVISIBLE);
					}else{
						this.rgMianMode.setVisibility(View.VISIBLE);						
					}
					// Mode 0 turns a variant name back into its base name. For example,
					// "body_03_1.png" leaves "03_1.png" after the first underscore; that text
					// still has an underscore, so the last two characters before ".png" are
					// dropped, giving "body_03.png". Mode 1 adds "_1" to a base name only, as a
					// picture is loaded again in the same mode (RadioGroup.check reports twice).
					if(this.mode==0){
						String arr=this.picPath.substring(this.picPath.indexOf("_")+1,this.picPath.length());
						if(arr.indexOf("_")>0){						
							this.picPath=this.picPath.substring(0,this.picPath.indexOf(".png"));
							this.picPath=this.picPath.substring(0,this.picPath.length()-2) + ".png";
						}
					}else if(this.picPath.substring(this.picPath.indexOf("_")+1).indexOf("_")<0){
						this.picPath=this.picPath.substring(0,this.picPath.indexOf(".png"));
						this.picPath=this.picPath+"_1.png";
					}
					ins = this.context.getResources().getAssets().open("Acupuncture/img/del/" + this.picPath);
				}
				else if((this.pointType == 4)||(this.pointType == 3)||(this.pointType ==5)||(this.pointType ==6)||(this.pointType ==7)){
					if(AppPrefs.forYm){
						this.rgMianMode.setVisibility(View.INVISIBLE);
					}else{
						this.rgMianMode.setVisibility(View.VISIBLE);						
					}
					if(this.mode==0){
						String arr=this.picPath.substring(this.picPath.indexOf("_")+1,this.picPath.length());
						if(arr.indexOf("_")>0){						
							this.picPath=this.picPath.substring(0,this.picPath.indexOf(".png"));
							this.picPath=this.picPath.substring(0,this.picPath.length()-2) + ".png";
						}
					}else if(this.picPath.substring(this.picPath.indexOf("_")+1).indexOf("_")<0){
						this.picPath=this.picPath.substring(0,this.picPath.indexOf(".png"));
						this.picPath=this.picPath+"_1.png";
					}
					ins = this.context.getResources().getAssets().open("Acupuncture/img/del/" + this.picPath);
				}else {
					// Any other type opens the path from the img folder with no variant rewrite
					// and hides the mode selector.
					this.rgMianMode.setVisibility(View.INVISIBLE);
					ins = this.context.getResources().getAssets().open("Acupuncture/img/" + this.picPath);
				}
			}

			// The buffer size comes from available(); the loop stops at that size or at end of
			// stream, and only the bytes read are decoded.
			int size = ins.available();

			byte[] buffer = new byte[size];
			int total = 0;
			int read;
			while (total < size && (read = ins.read(buffer, total, size - total)) > 0) {
				total += read;
			}

			this.bitmap = BitmapFactory.decodeByteArray(buffer, 0, total);
		} catch (IOException e) {
			Log.e("test", "write file", e);
		} finally {
			// The stream is closed on every path, and errors from close are ignored.
			if (ins != null)
				try {
					ins.close();
				} catch (IOException localIOException3) {
				}
		}
	}

	/**
	 * Looks up the clicked point by name and applies the same ":" segment rule as loadData to
	 * picPath. Only row 0 of the existing picCoordinates is written, so loadData must have created
	 * the table first.
	 */
	void loadCoordinates(String sCurrentName) {
		Cursor cursor = this.database.getPointDetail(sCurrentName);
		if ((cursor != null) && (cursor.moveToFirst())) {
			int nPicPath = cursor.getColumnIndex("picture_path");
			String sPicPath = cursor.getString(nPicPath);
			String arrPic[] =sPicPath.split(":");
			if(arrPic.length>=2){
				if(this.pointType==1){
					sPicPath=arrPic[1];	
				}else if((this.pointType==4)||(this.pointType==3)||(this.pointType==5)||(this.pointType==6)||(this.pointType==7))
					sPicPath=arrPic[1];
				else
					sPicPath=arrPic[0];
			}			
			this.picPath = sPicPath;
			
			int nPictureCoordinate = cursor.getColumnIndex("picture_coordinate");
			String sPicCoordinate = cursor.getString(nPictureCoordinate);
			String arrPicture[] = sPicCoordinate.split(":");
			String arrPoint[] = arrPicture[0].split(",");
			// Types 1 and 3 to 7 need a second coordinate pair and take it, e.g. "10,20:300,400"
			// gives 300,400. Other types take the first pair, giving 10,20.
			if(this.pointType==1){
				arrPoint=arrPicture[1].split(",");
				this.picCoordinates[0][0] = (Float.parseFloat(arrPoint[0]) * 2000.0F / 2000.0F);
				this.picCoordinates[0][1] = (Float.parseFloat(arrPoint[1]) * 2000.0F / 2000.0F);				
			}else if((this.pointType==4)||(this.pointType==3)||(this.pointType==5)||(this.pointType==6)||(this.pointType==7)){
				arrPoint=arrPicture[1].split(",");
				this.picCoordinates[0][0] = (Float.parseFloat(arrPoint[0]) * 2000.0F / 2000.0F);
				this.picCoordinates[0][1] = (Float.parseFloat(arrPoint[1]) * 2000.0F / 2000.0F);
			}else {
				this.picCoordinates[0][0] = Float.parseFloat(arrPoint[0]);
				this.picCoordinates[0][1] = Float.parseFloat(arrPoint[1]);
			}			
			
			cursor.close();
			cursor = null;
		} else if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * hide calls it after the panel view has been removed from its container.
	 */
	public interface CloseListener {
		public abstract void close();
	}

	public void setCloseListener(CloseListener listener) {
		this.closeListener = listener;
	}

	/**
	 * Replaces the host action bar with the panel's custom view; the favorite, title, subtitle and
	 * close views are found in the activity only after setCustomView has added them.
	 */
	public void setupActionBar() {
		Home home = (Home) this.context;
		home.hideNavigation();

		this.actionBar = home.getActionBar();
		// A mask of -1 clears every display option flag; the calls below then set each flag
		// explicitly.
		this.actionBar.setDisplayOptions(0, -1);
		this.actionBar.setTitle("");
		this.actionBar.setDisplayHomeAsUpEnabled(false);
		this.actionBar.setDisplayShowCustomEnabled(true);
		this.actionBar.setDisplayShowHomeEnabled(false);
		this.actionBar.setDisplayShowTitleEnabled(false);
		this.actionBar.setDisplayUseLogoEnabled(false);
		this.actionBar.setHomeButtonEnabled(false);

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.user_manual_point_details_actionbar, null, false);

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		this.actionBar.setCustomView(view, layout);
		this.actionBar.show();

		this.favoriteIcon = ((ImageView) home.findViewById(R.id.favorite_icon));
		this.headerText = ((TextView) home.findViewById(R.id.acupoint_title));
		this.footerText = ((TextView) home.findViewById(R.id.acupoint_subtitle));
		this.closeButton = ((ImageView) home.findViewById(R.id.close));

		if (this.favoriteEnabled)
			updateFavoriteIcon();
		else {
			this.favoriteIcon.setVisibility(View.INVISIBLE);
		}
		this.headerText.setText(this.key);
		ColorDrawable colorDrawable = new ColorDrawable();

		colorDrawable.setColor(-65794);
		this.actionBar.setBackgroundDrawable(colorDrawable);

		// A click toggles the favorite for types 1, 9 and 8, switching the icon and showing a
		// toast; any other type does nothing.
		this.favoriteIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (AcupointPanel.this.pointType == 1) {
					String key = AcupointPanel.this.database.getPointKeyType1(AcupointPanel.this.key);
					if (AcupointPanel.this.favoriteStore.isFavoriteType1(key)) {
						AcupointPanel.this.favoriteStore.removeFavoriteType1(key);
						AcupointPanel.this.favoriteIcon.setImageResource(R.drawable.list_favorites);
						AcupointPanel.this.showToast(AcupointPanel.this.context.getString(R.string.favorite_removed));
					} else {
						AcupointPanel.this.favoriteStore.addFavoriteType1(key);
						AcupointPanel.this.favoriteIcon.setImageResource(R.drawable.list_favorites_hl);
						AcupointPanel.this.showToast(AcupointPanel.this.context.getString(R.string.favorite_added));
					}
				} else if (AcupointPanel.this.pointType == 9) {
					String key = AcupointPanel.this.database.getPointKeyType9(AcupointPanel.this.key);
					if (AcupointPanel.this.favoriteStore.isFavoriteType9(key)) {
						AcupointPanel.this.favoriteStore.removeFavoriteType9(key);
						AcupointPanel.this.favoriteIcon.setImageResource(R.drawable.list_favorites);
						AcupointPanel.this.showToast(AcupointPanel.this.context.getString(R.string.favorite_removed));
					} else {
						AcupointPanel.this.favoriteStore.addFavoriteType9(key);
						AcupointPanel.this.favoriteIcon.setImageResource(R.drawable.list_favorites_hl);
						AcupointPanel.this.showToast(AcupointPanel.this.context.getString(R.string.favorite_added));
					}
				} else if (AcupointPanel.this.pointType == 8) {
					String key = AcupointPanel.this.database.getPointKeyType8(AcupointPanel.this.key);
					if (AcupointPanel.this.favoriteStore.isFavoriteType8(key)) {
						AcupointPanel.this.favoriteStore.removeFavoriteType8(key);
						AcupointPanel.this.favoriteIcon.setImageResource(R.drawable.list_favorites);
						AcupointPanel.this.showToast(AcupointPanel.this.context.getString(R.string.favorite_removed));
					} else {
						AcupointPanel.this.favoriteStore.addFavoriteType8(key);
						AcupointPanel.this.favoriteIcon.setImageResource(R.drawable.list_favorites_hl);
						AcupointPanel.this.showToast(AcupointPanel.this.context.getString(R.string.favorite_added));
					}
				}
			}
		});
		this.closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AcupointPanel.this.hide();
			}
		});
	}

	/**
	 * Reacts only to the mode group. An unknown id leaves mode unchanged, but the picture is still
	 * reloaded with row 0 and shown.
	 */
	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		if (arg0 == this.rgMianMode) {
			if (arg1 == R.id.rb_acupoint_image_mode)
				this.mode = 1;
			else if (arg1 == R.id.rb_acupoint_text_mode) {
				this.mode = 0;
			}
			loadImage(0);
			this.pointImage.setImageBitmap(this.bitmap);
		}
	}
}
