/*
 * Shows a popup that lists the Bluetooth devices held by a BluetoothDriver, strongest signal
 * first. Each row has controls to connect, toggle an LED, run, and step three settings up or down.
 * The first showAtLocation creates the DeviceAdapter, and every show calls updateDeviceList, which
 * takes the scanner's own device list, sorts it in place and posts a refresh to the main thread.
 * Rows get new listener objects on every bind; each one captures the row position, writes changes
 * straight into the shared DeviceHolder and then reports them through DialogListener. setListener
 * must be called before the popup is shown, because showing it and every control call the listener
 * directly.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrlBase.DeviceHolder;

import app.bluetooth.control.DrawableRes;
import app.bluetooth.control.IdRes;
import app.bluetooth.control.StringRes;
import app.bluetooth.control.ViewIds;

import app.config.AppPrefs;

import app.datalog.Logger;

import app.bratalia.core.AppConstants;

import tables.BluetoothTables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * editMode decides whether rows show the run button and the setting buttons. It starts false, so
 * by default a row shows its name, address and connect icon, plus the LED toggle when the device
 * is connected.
 */
public class DeviceListPopup extends PopupWindow {
	long lastUpdateTime = 0;
	private Calendar calendar = Calendar.getInstance(Locale.CHINA);
	/**
	 * Holds a row's child views so a recycled row can be rebound without looking them up again;
	 * getView stores it as the row view's tag.
	 */
	static class	ViewHolder{
		TextView nameText;//name
		TextView addressText;
		ImageView connectIcon;// connect button
		ImageView runButton; 							// run
		ImageView frequencyUpButton;				// Hz+
		ImageView frequencyDownButton; 				// Hz-
		ImageView widthUpButton; 						// us+
		ImageView widthDownButton; 					// us-
		ImageView strengthUpButton; 					// %+
		ImageView strengthDownButton; 				// %-
		ImageView ledToggleIcon; 						// LED on/off
		TextView	frequencyText;// frequency
		TextView	widthText;// pulse width
		TextView  strengthText;// strength
		ImageView expandIcon; 					// expand/collapse item details
		RelativeLayout detailsRow; 					// item details
		RelativeLayout actionRow; 
		
	}
	
	/**
	 * Expands or collapses one row's detail rows. The size check drops clicks on a position that
	 * is past the end of the current list.
	 */
	class ToggleDetailsListener implements View.OnClickListener{
		private int mPosition;
		ToggleDetailsListener(int pos){
			mPosition = pos;
		}
		@Override
		public void onClick(View v) {
			if(devices.size()<mPosition+1)return;
			toggleDetails(null,mPosition);
		}
	}
	class LedToggleListener implements View.OnClickListener{
		 private int mPosition;
		 LedToggleListener(int pos){ mPosition = pos; }  
		@Override
		public void onClick(View v) {
			// Each device keeps its own LED state, keyed by address; ledEnabled holds the state
			// just toggled.
			if(devices.size() < mPosition+1) return;
			String ledKey = (devices.get(mPosition)).device.getAddress();
			Boolean ledPrev = ledStates.get(ledKey);
			// A device with no entry counts as off, so the first click on it turns its LED on; the
			// new state is then stored back under the same address.
			ledEnabled = !(ledPrev != null && ledPrev);
			ledStates.put(ledKey, ledEnabled);
			ImageView iv = (ImageView)v;

			// The listener is told about the change before the icon is swapped to match the new
			// state.
			listener.onLedToggle((devices.get(mPosition)).device,ledEnabled);
			if(AppConstants.isDebugLogging){
				if(ledEnabled){
					Log.d("test","onClick+" + "holder.mbLedStatus" + ":on");
				}else{
					Log.d("test","onClick+" + "holder.mbLedStatus" + ":off");
				}
			}
			if(ledEnabled){
				iv.setImageResource(DrawableRes.ledOn);
			}else{
				iv.setImageResource(DrawableRes.ledOff);
			}
			
		}
		
	}
	/**
	 * Steps the strength level up by one and reports the changed holder; the level is capped at
	 * 15.
	 */
	class StrengthUpListener implements View.OnClickListener{
		private int mPosition;
		StrengthUpListener(int pos){ mPosition = pos; }
		@Override
		public void onClick(View v) {
			//writeWindow ranges between 0 to 15		
			int newValue = devices.get(mPosition).writeWindow + 1;
			if(newValue > 15) newValue = 15;
			devices.get(mPosition).writeWindow = (byte)newValue;
			// readWindow is looked up in strengthTable at the new level, so the table must hold at
			// least 16 entries. getView's label instead shows 25 + 5 × writeWindow percent, so
			// level 15 reads 100%.
			devices.get(mPosition).readWindow = (byte)BluetoothTables.strengthTable[newValue];			
			listener.onSettingsChanged(devices.get(mPosition));
			if(AppConstants.isDebugLogging){
				Log.d("test","onClick+" + "holder.nPluseStrength" +
						String.format("%d:%d",mPosition, newValue));
			}
		}
		
	}	
	/**
	 * Steps the strength level down, clamped at 0, which getView labels as 25%. The table lookup
	 * matches StrengthUpListener.
	 */
	class StrengthDownListener implements View.OnClickListener{
		 private int mPosition;
		 StrengthDownListener(int pos){ mPosition = pos; }
		public void onClick(View v) {
			// writeWindow ranges between 0 to 15		
			int newValue = devices.get(mPosition).writeWindow-1;
			if(newValue<0)newValue = 0;
			devices.get(mPosition).writeWindow = (byte)newValue;
			devices.get(mPosition).readWindow = (byte)BluetoothTables.strengthTable[newValue];			
			listener.onSettingsChanged(devices.get(mPosition));
			if(AppConstants.isDebugLogging){
				Log.d("test","onClick+" + "holder.nPluseStrength" +
						String.format("%d:%d",mPosition, newValue));
			}
		}
	}
	
	/**
	 * priority is stepped within 0..15 here and shown in getView as priority × 50 us, so level 3
	 * reads 150us and the cap of 15 reads 750us.
	 */
	class WidthUpListener implements View.OnClickListener{
		 private int mPosition;
		 WidthUpListener(int pos){ mPosition = pos; }
		@Override
		public void onClick(View v) {
			int newval = devices.get(mPosition).priority+1;
			if(newval>15)newval = 15;
			devices.get(mPosition).priority = (byte)newval;
			listener.onSettingsChanged(devices.get(mPosition));	
			if(AppConstants.isDebugLogging){
				Log.d("test","onClick+" + "holder.Iv_plus_PluseWidth" +
						String.format("%d:%d",mPosition, newval));
			}
		}
	}
	
	/**
	 * Lowers priority by one, clamped at 0, which getView shows as 0us.
	 */
	class WidthDownListener implements View.OnClickListener{
		 private int mPosition;
		 WidthDownListener(int pos){ mPosition = pos; }   
		@Override
		public void onClick(View v) {
			int newval = devices.get(mPosition).priority-1;
			if(newval<0)newval = 0;
			devices.get(mPosition).priority = (byte)newval;
			listener.onSettingsChanged(devices.get(mPosition));	
			if(AppConstants.isDebugLogging){
				Log.d("test","onClick+" + "holder.PluseWidth" +
						String.format("%d:%d",mPosition, newval));
			}
		}
	}
	/**
	 * maxRetries is the frequency level, kept within 0..15. getView uses it as an index into
	 * frequencyTable for the label, and here it picks a pair of entries from frequencyCodes.
	 */
	class FrequencyUpListener implements View.OnClickListener{
		 private int mPosition;
		 FrequencyUpListener(int pos){ mPosition = pos; }   
		@Override
		public void onClick(View v) {
			int newval = devices.get(mPosition).maxRetries + 1;
			if(newval > 15)newval = 15;
			devices.get(mPosition).maxRetries = (byte)newval;
			//compute frequency using newval
			int[] frequencyCodes = BluetoothTables.frequencyCodes;
			// The two codes for level n sit at 2n and 2n+1. Each is printed in hex without padding
			// and the two strings are joined, so codes 0x1 and 0x2C give "12c", which parses to
			// 300 and becomes pollCount.
			String frequencyString = String.format("%x%x",
					frequencyCodes[2*newval],frequencyCodes[2*newval+1]);

			int intFrequency = Integer.parseInt(frequencyString, 16);
			devices.get(mPosition).pollCount  = intFrequency ;
			listener.onSettingsChanged(devices.get(mPosition));	
			if(AppConstants.isDebugLogging){
				Log.d("test","onClick+" + "holder.iv_plus_freq" +
						String.format("%d:%d",mPosition, newval));
			}
		}
	}
	
	/**
	 * Same as FrequencyUpListener but clamped at 0, where the codes at indexes 0 and 1 are used.
	 */
	class FrequencyDownListener implements View.OnClickListener{
		 private int mPosition;
		 FrequencyDownListener(int pos){ mPosition = pos; }   
		@Override
		public void onClick(View v) {
			int newval = devices.get(mPosition).maxRetries - 1;
			if(newval<0)newval = 0;
			devices.get(mPosition).maxRetries = (byte)newval;
			//compute frequency using newval
			int[] frequencyCodes = BluetoothTables.frequencyCodes;
			String frequencyString = String.format("%x%x",
					frequencyCodes[2*newval],frequencyCodes[2*newval+1]);

			int intFrequency = Integer.parseInt(frequencyString, 16);
			devices.get(mPosition).pollCount  = intFrequency ;
			listener.onSettingsChanged(devices.get(mPosition));	
			if(AppConstants.isDebugLogging){
				Log.d("test","onClick+" + "holder.iv_minusn_freq" +
						String.format("%d:%d",mPosition, newval));
			}
		}
	}
	
	class RunListener implements View.OnClickListener{
		 private int mPosition;
		 RunListener(int pos){ mPosition = pos; }   
		@Override
		public void onClick(View v) {
			//remember the selected device and ask the listener to run it
			if(AppConstants.isDebugLogging){
				Log.d("test","onClick+" + " ibRun" +
				String.format("%d",mPosition));	
			}
			// selectedIndex is set before onRunRequest is called, so any code that reads it during
			// that call already sees this row.
			DeviceListPopup.this.selectedIndex = mPosition;
			listener.onRunRequest(devices.get(mPosition));			
		}
	}
	/**
	 * Stays null until the first showAtLocation; updateDeviceList skips the refresh while it is
	 * null.
	 */
	DeviceAdapter adapter =  null;
	//global variables
	List pendingDevices = new ArrayList();
	// UI and components
	private Context context;
	View contentView;
	private int width;
	private int height;		

	ListView deviceList;

	// Status and Title, Log 
	TextView titleView;
	/**
	 * Stays null until the first appendLog call, which looks up the log field and makes it
	 * visible.
	 */
	EditText logView = null;
	/**
	 * Holds the whole log, with each entry followed by a newline; the log field is reset to this
	 * full text on every append.
	 */
	String logText = "";
	RelativeLayout cancelArea;
	CheckBox selectAllBox;

	String statusText = "";
	/**
	 * The main-looper Handler lets updateDeviceList be called from any thread while the adapter
	 * refresh still runs on the UI thread.
	 */
	public DeviceListPopup(Context context, int width, int height, BluetoothDriver scanner){
		super(context);
		this.context = context;
		this.height = height;
		this.width = width;
		this.scanner = scanner;
		this.mainHandler = new Handler(Looper.getMainLooper());
		initView();
	}
	int selectedIndex = 0;
	boolean autoRefresh = true;
	boolean editMode = false;
	boolean ledEnabled = false;
	/**
	 * The key is the device address rather than the row position, because ConnectListener and
	 * updateDeviceList re-sort the list and positions shift.
	 */
	private HashMap<String, Boolean> ledStates = new HashMap<String, Boolean>();
	/**
	 * Starts null. DeviceAdapter's constructor sets an empty list, and updateDeviceList then
	 * points it at the scanner's own list, which this class sorts in place.
	 */
	private List<DeviceHolder> devices;
	private DialogListener listener;
	BluetoothDriver scanner;

	/**
	 * When v is null, the row is found from its adapter position. getChildAt counts only visible
	 * children, so position 6 with first visible position 4 gives child 2. The row must therefore
	 * be on screen.
	 */
	private void toggleDetails(View v,int holderIndex){
		int first = deviceList.getFirstVisiblePosition();	
		if(v == null){
			v = deviceList.getChildAt(holderIndex-first);
		}	  		
		ImageView iv = ((ImageView)v.findViewById(IdRes.expandIcon));
		RelativeLayout rl1 = ((RelativeLayout)v.findViewById(IdRes.detailsRow));
		RelativeLayout rl2 = ((RelativeLayout)v.findViewById(IdRes.secondDetailsRow));
		RelativeLayout rl3 = ((RelativeLayout)v.findViewById(IdRes.thirdDetailsRow));
	
		// The first detail row decides the direction. All three rows are then set to match it, and
		// the icon shows the new state.
		if(rl1.getVisibility() == View.VISIBLE){
			rl1.setVisibility(View.GONE);
			rl2.setVisibility(View.GONE);
			rl3.setVisibility(View.GONE);	
			iv.setImageResource(DrawableRes.collapsedIcon);			
			}else{
				iv.setImageResource(DrawableRes.expandedIcon);
				rl1.setVisibility(View.VISIBLE);
				rl2.setVisibility(View.VISIBLE);
				rl3.setVisibility(View.VISIBLE);
			}
	}

	/**
	 * Inflates the dialog layout, sizes the window and wires its controls. Outside touch together
	 * with a background drawable lets a tap outside the popup close it.
	 */
	private void initView(){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(ViewIds.layoutDialog, null);
		setContentView(contentView);
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		bindViews();		
	}
	
	public void updateDeviceList(){
		// Adopts the scanner's list object itself, so the sort below also reorders the scanner's
		// list.
		devices = scanner.devices;	
		Logger.info("Bluetooth : UpdateDeviceList "+ devices.size());
		// Subtracting arg0's rssi from arg1's sorts descending: a device at -40 comes before one
		// at -70, because -70 - (-40) = -30 is negative.
		Collections.sort(devices, new Comparator(){
			@Override
			public int compare(Object arg0,Object arg1) {
				return ((DeviceHolder)arg1).rssi - ((DeviceHolder)arg0).rssi;
			}								
		});
		Logger.info("Bluetooth : UpdateDeviceList cp1");
		// notifyDataSetChanged is posted to the main looper so the ListView is told about the
		// change on the UI thread, whichever thread called this method.
		if(adapter != null)
			mainHandler.post(new Runnable(){
				public void run(){
					adapter.notifyDataSetChanged();
				}
			});
		
	}
	
	@Override
	public void dismiss(){
		super.dismiss();	
	}

	public void setListener(DialogListener listener){
		this.listener = listener;
	}
	
	public Handler mainHandler = null;
	/**
	 * Appends one line to the on-screen log, showing the log field the first time it is called.
	 */
	public void appendLog(String eStr){
		if(logView == null){
			logView = (EditText) contentView.findViewById(IdRes.logEdit);
			logView.setVisibility(View.VISIBLE);
			logView.setMovementMethod(ScrollingMovementMethod.getInstance());		
		}
		logText += eStr;
		logText += "\n";
		
		logView.setText(logText);
		// Putting the selection at length - 1 places the cursor just before the final newline,
		// which scrolls the field to the latest entry.
		logView.setSelection(logText.length() - 1);
	}


	/**
	 * Looks up the dialog's controls and attaches their handlers; initView calls it once, after
	 * the content view is set.
	 */
	public void bindViews(){
		selectAllBox = (CheckBox) contentView.findViewById(IdRes.selectAllCheck);
		titleView = (TextView) contentView.findViewById(IdRes.titleText);
		deviceList = (ListView) contentView.findViewById(IdRes.deviceList);
		cancelArea = ((RelativeLayout)contentView.findViewById(IdRes.cancelArea));

		// The empty handler still makes this area clickable, so taps on it are consumed there.
		cancelArea.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
			}
		});
		
		// Saves the choice to AppPrefs and forwards it. showAtLocation sets this box from the same
		// preference, which fires this callback whenever the value changes, so the listener must
		// already be set.
		selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					AppPrefs.setShowBleFloatButton(isChecked);
					listener.onSelectAllChanged(isChecked);
			}
		});
		deviceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}		
		});

		((ImageView) contentView.findViewById(IdRes.closeButton)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The listener is told first, then the popup closes.
				listener.onClose();
				DeviceListPopup.this.dismiss();
			}
		});
		
		((ImageView)contentView.findViewById(IdRes.refreshButton)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				listener.onRefresh(); 
			}			
		});
	}
	
	

	/**
	 * Binds the shared devices list to the ListView rows; the count and items are read from that
	 * list on every call.
	 */
	class DeviceAdapter extends BaseAdapter{
		
		HashMap viewCache = new HashMap();
		int maxVisible = 3;
		public DeviceAdapter(){
			// Replaces devices with an empty list. showAtLocation calls updateDeviceList right
			// after creating the adapter, which switches in the scanner's list.
			devices = new ArrayList<DeviceHolder>();
		}
		
		public int getCount(){
			return devices.size();
		}
		
		public Object getItem(int i){
			return devices.get(i);
		}
	
		public long getItemId(int i){
			return i;
		}

			
		/**
		 * Builds or recycles a row, then sets its labels, icons, visibility and listeners from the
		 * DeviceHolder at this position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			Logger.info("Bluetooth :dialog getview cp0");
			if (convertView == null) {
				Logger.info("Bluetooth :dialog getview cp0.1");
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(ViewIds.layoutItem, null);
				holder = new ViewHolder();
				
				holder.nameText  = ((TextView)convertView.findViewById(IdRes.deviceName));		
				holder.addressText =  ((TextView)convertView.findViewById(IdRes.deviceAddress));
				holder.connectIcon = ((ImageView)convertView.findViewById(IdRes.connectIcon));
				holder.runButton = ((ImageView)convertView.findViewById(IdRes.runButton));
				holder.frequencyDownButton = ((ImageView)convertView.findViewById(IdRes.frequencyDown));
				holder.frequencyUpButton = ((ImageView)convertView.findViewById(IdRes.frequencyUp));
				holder.widthDownButton = ((ImageView)convertView.findViewById(IdRes.widthDown));
				holder.widthUpButton = ((ImageView)convertView.findViewById(IdRes.widthUp));
				holder.strengthDownButton = ((ImageView)convertView.findViewById(IdRes.strengthDown));
				holder.strengthUpButton = ((ImageView)convertView.findViewById(IdRes.strengthUp));
				holder.ledToggleIcon = ((ImageView)convertView.findViewById(IdRes.ledToggle));
				holder.frequencyText = ((TextView)convertView.findViewById(IdRes.frequencyText));
				holder.widthText = ((TextView)convertView.findViewById(IdRes.widthText));
				holder.strengthText = ((TextView)convertView.findViewById(IdRes.strengthText));
				holder.expandIcon = ((ImageView)convertView.findViewById(IdRes.expandIcon));
				holder.detailsRow = ((RelativeLayout)convertView.findViewById(IdRes.detailsRow));
				holder.actionRow = ((RelativeLayout)convertView.findViewById(IdRes.actionRow));
				viewCache.put(position, convertView);
				convertView.setTag(holder);			
			}else{
				Logger.info("Bluetooth :dialog getview cp0.2");
				holder = (ViewHolder) convertView.getTag();
				}
			// A position past the end of the list returns the row without rebinding it.
			if(position >= devices.size()) {
				Logger.info("Bluetooth :dialog getview cp0.3");
				return convertView;	
			}
			
			final DeviceHolder dh = devices.get(position);
			String name = dh.name;
			// With debug logging the label adds rssi, and lastReceived is appended when it is not
			// empty; for example, name, -62 and a lastReceived value are joined with " , ".
			if(name!=null && name.length()>0){
				if(AppConstants.isDebugLogging){
					if(dh.lastReceived.equals("")){
						holder.nameText.setText(String.format("%s , %d", name, dh.rssi));
					} else {
						holder.nameText.setText(String.format("%s , %d , %s", name, dh.rssi,dh.lastReceived));
					}	
				} else {
					if(dh.lastReceived.equals("")){
						holder.nameText.setText(String.format("%s", name));
					} else {
						holder.nameText.setText(String.format("%s , %s", name, dh.lastReceived));
					}
				}
			} else{
				// A null or empty name falls back to the unknownDevice string.
				holder.nameText.setText(StringRes.unknownDevice);					
			}
			holder.addressText.setText(dh.device.getAddress());
			// update UI
			Logger.info("Bluetooth :dialog getview "+dh.device.getAddress());
			if(dh.connected) {
				holder.connectIcon.setImageResource(DrawableRes.connectedIcon);
				Logger.info("Bluetooth :dialog getview bIsConnected true");
				holder.ledToggleIcon.setVisibility(View.VISIBLE);
				if(editMode){
					holder.runButton.setVisibility(View.VISIBLE); 
					holder.frequencyDownButton.setVisibility(View.VISIBLE); 
					holder.frequencyUpButton.setVisibility(View.VISIBLE); 
					holder.widthDownButton.setVisibility(View.VISIBLE); 
					holder.widthUpButton.setVisibility(View.VISIBLE); 
					holder.strengthDownButton.setVisibility(View.VISIBLE); 
					holder.strengthUpButton.setVisibility(View.VISIBLE); 
					// Listeners are replaced on every bind because a recycled row would otherwise
					// keep the position of the row it showed before.
					holder.frequencyDownButton.setOnClickListener(new FrequencyDownListener(position));
					holder.frequencyUpButton.setOnClickListener(new FrequencyUpListener(position));
					holder.widthDownButton.setOnClickListener(new WidthDownListener(position));
					holder.widthUpButton.setOnClickListener(new WidthUpListener(position));
					holder.strengthDownButton.setOnClickListener(new StrengthDownListener(position));
					holder.strengthUpButton.setOnClickListener(new StrengthUpListener(position));
					// These labels are only refreshed while the row's details are expanded.
					if(holder.detailsRow.getVisibility() == View.VISIBLE){
						float fHz = BluetoothTables.frequencyTable[dh.maxRetries]; 					
						holder.frequencyText.setText(String.format("%.01fHz", fHz));
						// Masking with 0xFF reads the byte as 0..255 before it is multiplied by
						// 50.
						holder.widthText.setText(((dh.priority&0x00FF)*50) + "us");

						// Levels 0..15 map to 25%..100% in steps of 5, so level 7 shows 60%.
						int strength = 25+5*dh.writeWindow;
						holder.strengthText.setText(String.format("%d%%", strength));
					}
					holder.runButton.setOnClickListener(new RunListener(position));
				}			
			}else{// not connected
				holder.connectIcon.setImageResource(DrawableRes.disconnectedIcon);
				Logger.info("Bluetooth :dialog getview bIsConnected false");
				holder.ledToggleIcon.setVisibility(View.INVISIBLE);
				if(editMode){
					holder.runButton.setVisibility(View.INVISIBLE); 	
					holder.frequencyDownButton.setVisibility(View.INVISIBLE); 
					holder.frequencyUpButton.setVisibility(View.INVISIBLE); 
					holder.widthDownButton.setVisibility(View.INVISIBLE); 
					holder.widthUpButton.setVisibility(View.INVISIBLE); 
					holder.strengthDownButton.setVisibility(View.INVISIBLE); 
					holder.strengthUpButton.setVisibility(View.INVISIBLE); 
				}				
			}
			Logger.info("Bluetooth :dialog getview cp1");
			// In edit mode the expand icon toggles the details, and the run icon shows whether the
			// device is running.
			if(DeviceListPopup.this.editMode){
				holder.expandIcon.setOnClickListener(new ToggleDetailsListener(position));
				if(dh.running) 						//running task
					holder.runButton.setImageResource(DrawableRes.runActiveIcon);
				else 	holder.runButton.setImageResource(DrawableRes.runIdleIcon);
			
			}else{// not edit mode: hide most controls
				// Outside edit mode all setting buttons are hidden and every detail and extra row
				// is collapsed, even when connected.
				holder.runButton.setVisibility(View.INVISIBLE); 	
				holder.frequencyDownButton.setVisibility(View.INVISIBLE); 
				holder.frequencyUpButton.setVisibility(View.INVISIBLE); 
				holder.widthDownButton.setVisibility(View.INVISIBLE); 
				holder.widthUpButton.setVisibility(View.INVISIBLE); 
				holder.strengthDownButton.setVisibility(View.INVISIBLE); 
				holder.strengthUpButton.setVisibility(View.INVISIBLE); 

				((ImageView)convertView.findViewById(IdRes.expandIcon)).setVisibility(View.INVISIBLE);
				((RelativeLayout)convertView.findViewById(IdRes.detailsRow)).setVisibility(View.GONE);
				((RelativeLayout)convertView.findViewById(IdRes.secondDetailsRow)).setVisibility(View.GONE);
				((RelativeLayout)convertView.findViewById(IdRes.thirdDetailsRow)).setVisibility(View.GONE);
				((RelativeLayout)convertView.findViewById(IdRes.extraRow)).setVisibility(View.GONE);
				((RelativeLayout)convertView.findViewById(IdRes.secondExtraRow)).setVisibility(View.GONE);
				((RelativeLayout)convertView.findViewById(IdRes.thirdExtraRow)).setVisibility(View.GONE);
				
				
			} //non edit mode

			Logger.info("Bluetooth :dialog getview cp2");
			// The connect icon and the whole action row share the same connect handler; the LED
			// handler is set for every row but the icon is only visible when connected.
			holder.connectIcon.setOnClickListener(new ConnectListener(position));
			holder.ledToggleIcon.setOnClickListener(new LedToggleListener(position));
			holder.actionRow.setOnClickListener(new ConnectListener(position));
			Logger.info("Bluetooth :dialog getview cp3");
			return convertView;
		}
	}

	/**
	 * Asks the listener to connect or act on the device at the clicked position.
	 */
	class ConnectListener implements View.OnClickListener{
		 private int mPosition;
		 ConnectListener(int pos){ mPosition = pos; }   
		@Override
		public void onClick(View v) {
			// click to connect the selected device
			if( devices.size() <= mPosition ) 						return;
			// The device is looked up before the list is re-sorted by RSSI, so mPosition is taken
			// against the order the row was drawn in.
			final DeviceHolder dev = devices.get(mPosition);
			// The list is re-sorted strongest first before the request is sent; this is the same
			// ordering that updateDeviceList applies.
			Collections.sort(devices, new Comparator(){
						@Override
						public int compare(Object arg0, Object arg1) {
							return ((DeviceHolder)arg1).rssi - ((DeviceHolder)arg0).rssi;
						}								
			});
			listener.onConnectRequest(dev);
			
			if(AppConstants.isDebugLogging){
				Log.d("test","Bluetooth :onClick+" + "holder.pic_connect" +
						"--Index: "+mPosition+ " name:"+ dev.device.getName() + "--add:" + dev.device.getAddress());	
			}
			
		}
	}

	@Override
	public void showAtLocation(View p, int g, int x, int y){
		super.showAtLocation(p, g, x, y);
		if(adapter == null){
			adapter = new DeviceAdapter();
			deviceList.setAdapter(adapter);			
		}

		updateDeviceList();	
		selectAllBox.setChecked(AppPrefs.showBleFloatButton);
	}
	
	/**
	 * Receives every user action from the popup; the click handlers call it without a null check.
	 */
	public interface DialogListener{
		void onClose();
		void onSelectAllChanged(boolean isSelectAllStatus);
		void onRefresh();
		void onSettingsChanged(DeviceHolder device);
		void onConnectRequest(DeviceHolder device);
		void onLedToggle(BluetoothDevice device, boolean enabled);
		void onRunRequest(DeviceHolder device);
	}
}
