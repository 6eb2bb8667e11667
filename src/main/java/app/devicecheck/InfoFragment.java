/*
 * Shows a settings and info list whose rows depend on the extended, compact and network flags, and
 * opens a dialog or popup for the row the user taps. refreshList loads a title array and a
 * matching icon array and attaches a new InfoAdapter. The adapter builds each row, and its getView
 * also has a branch that builds a version row for any position at or past the title count. An
 * ItemClickListener turns each row's position into an action, and most actions write AppPrefs or
 * re-acquire the shared wake lock held in Home. onCreateView must run before refreshList, because
 * both the adapter and the popup code use the inflater and context it stores; onPause clears
 * listview and resets extended.
 */
package app.devicecheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DialogHelper;
import app.util.LanguageSwitcher;
import app.util.PopupHelper;
import app.datalog.AppUtils;
import app.config.AppPrefs;

import com.syvimex.home.DataMainList;
import com.syvimex.home.AppConfig;
import com.syvimex.home.OhaSettings;
import com.syvimex.home.Home;
import com.syvimex.home.used_times;
import com.syvimex.home.HomeManager;

import java.util.Arrays;
import java.util.HashMap;

public class InfoFragment extends Fragment {
	/**
	 * Taken from the inflater in onCreateView. Every dialog, resource lookup and package query in
	 * this class goes through it.
	 */
	Context _context;
	
	RelativeLayout banner;
	ListView listview;
	private AlertDialog dialog;
	
	/**
	 * Together with compact, this picks which title and icon arrays refreshList loads and which
	 * position table ItemClickListener uses. onPause sets it back to false, so it must be set
	 * again before each resume that should show the extended list.
	 */
	public boolean extended = false;
	public boolean compact = false;
	
	// store arrays
	int []icons;
	/**
	 * Parallel to icons. getView reads icons[position] for every position below titles.length, so
	 * each icon array must be at least as long as the title array refreshList pairs it with.
	 */
	String []titles;
	
	/**
	 * Shared with InfoAdapter and showVersionInfo; null until onCreateView has run.
	 */
	private LayoutInflater inflater = null;
	
	/**
	 * Receives font size and sound changes. The font size and sound dialogs call it directly, so
	 * setListener must have been called before those dialogs are used.
	 */
	InfoListener listener;
	
	/**
	 * Three icons, paired in refreshList with the tab_info_extended titles.
	 */
	int []iconsShort = new int[] {
			R.drawable.page01_28,
			R.drawable.page01_25,
			R.drawable.page01_17
	};
	
	/**
	 * Five icons, paired with the tab_info_compact titles.
	 */
	int []iconsLong = new int [] {
			R.drawable.page01_30,
			R.drawable.page01_23,
			R.drawable.page01_28,
			R.drawable.page01_25,
			R.drawable.page01_17
	};
	/**
	 * Five icons, paired with tab_info_default when networking is off.
	 */
	int []iconsPlain = new int [] {
			R.drawable.page01_21,
			R.drawable.page01_24,
			R.drawable.page01_27,
			R.drawable.page01_28,
			R.drawable.page01_17
	};
	
	/**
	 * Five icons, paired with tab_info_default_net when networking is on.
	 */
	int []iconsNet = new int [] {
			R.drawable.page01_24,
			R.drawable.page01_27,
			R.drawable.page01_28,
			R.drawable.page01_17,
			R.drawable.page01_18
	};
	
	/**
	 * Nine sound files in dialog order. Row i + 1 of the choose_end_sound list selects
	 * soundFiles[i], and row 0 turns the end sound off.
	 */
	public static final String[] soundFiles = new String[] {
		"button01a.ogg",
		"crrect_answer3.ogg",
		"powerdown01.ogg",
		"powerup10.ogg",
		"select01.ogg",
		"jump01.ogg",
		"magic6.ogg",
		"cat_like1a.ogg",
		"drum1.ogg",
	};
	
	/**
	 * Reloaded from AppConfig.networkEnabled on each non-extended refreshList; it stays true until
	 * then.
	 */
	boolean netEnabled = true;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceSstate) {
		super.onActivityCreated(savedInstanceSstate);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		_context = inflater.getContext();
		View rootView = inflater.inflate(R.layout.fragment_info_main, container, false);
		return rootView;
	}
	
	/**
	 * Shows the banner only when OhaSettings.showBanner is set and the help text is not empty;
	 * otherwise its visibility is left as the layout defines it. It needs the fragment view to
	 * exist.
	 */
	public void setupBanner() {
		banner = (RelativeLayout) getView().findViewById(R.id.infoBanner);
		if (OhaSettings.showBanner) {
			String text = DialogHelper.getHelpText(_context);
			
			if (text.length() > 0) {
				TextView tw = (TextView) getView().findViewById(R.id.infoBannerText);
				tw.setText(text);
				
				banner.bringToFront();
				banner.setVisibility(ViewGroup.VISIBLE);
    		}
		}
	}
	
	/**
	 * Detaches the adapter and drops the list reference, so showVersionInfo cannot anchor on the
	 * list until the next refreshList.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
	    if(listview != null) {
	        listview.setAdapter(null);
	        listview = null;
	    }
	    
	    extended = false;
	}
	
	@Override
	public void onResume() {
		// _context is assigned only in onCreateView. Until then nothing can be built, so the method returns
		// before any other step.
		if (_context == null) {
			if (AppConfig.logEnabled) Log.v("_context null", "_context null (fragment_info_main)" + "onResume");
			return;
		}
		
		super.onResume();
		
		// Rebuilds the arrays and adapter on every resume, so flag changes made while paused take
		// effect here.
		refreshList();
		
		Log.d(getTag(), "webviw info : onResume");
	}
	
	/**
	 * Row count comes from titles. getView also has a branch that builds a version row for any
	 * position at or past that count.
	 */
	class InfoAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		HashMap<Integer, Object> cache = new HashMap<Integer, Object>();
		
		public InfoAdapter(Context context) {
			// The inflater captured in onCreateView is used, and the constructor argument is ignored, so it
			// must have run first.
			inflater = InfoFragment.this.inflater;
		}

		@Override
		public int getCount() {
			// Reads titles on each call, so its value follows whatever refreshList last stored.
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			return titles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			ViewHolder holder;
			View view;
			
			// A fresh row: a position below the title count gets an entry layout, and any other
			// position gets the version layout.
			if (convertView == null) {
				if (AppConfig.logEnabled) Log.d("MainActivity", "position1 = " + position);
				if (position < getCount()) {
					view = inflater.inflate(R.layout.tab_info_entry, null);
					holder = new ViewHolder();
					
					holder.container = (RelativeLayout) view.findViewById(R.id.itemRow);
					holder.title = (TextView)view.findViewById(R.id.itemText);
					holder.icon = (ImageView)view.findViewById(R.id.itemIcon);
					
					if (AppConfig.logEnabled) Log.d("MainActivity", String.format("InfoView getview:[%d]", position) + titles[position]);
					
				holder.title.setText(titles[position]);
					holder.icon.setImageResource(icons[position]);
				} else {
					// The version row leaves container null, which later keeps the click listener
					// off this row.
					view = inflater.inflate(R.layout.tab_info_version, null);
					holder = new ViewHolder();
					holder.container = null;
					holder.versionText = (TextView)view.findViewById(R.id.content_version);
					
					holder.feedbackText = (TextView)view.findViewById(R.id.feedback);
					holder.supportText = (TextView)view.findViewById(R.id.support);
					holder.mailText = (TextView)view.findViewById(R.id.mail);
					
					String ver = "";
					PackageInfo packageInfo = null;
					// If the package lookup fails, the text shows "ver.." in place of the version
					// name.
					try {
						packageInfo = _context.getPackageManager().getPackageInfo( _context.getPackageName(), 0);
						ver = packageInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						ver = "ver..";
					}
					
					String serial = AppUtils.getSerial(_context);
					
					// The text is chosen by three checks: the page flag, showSerialInfo and
					// whether a serial exists. For example, with the page flag off and no serial,
					// the result is the version line, a blank line and then the agreement text.
					String verNum = null;
					if (DataMainList.hasBrataLiaPage) {
						if (AppConfig.showSerialInfo) {
							if (serial != null) {
								// The UUID is the selected index, serial name and extra info
								// joined by underscores; index 3 gives "3_" followed by the two
								// names. This cast requires the host activity to be Home.
								verNum = String.format("%s : %s \n\n%s : %s\n\n%s : %s\n%s : %s\n\n%s", getString(R.string.version), ver, getString(R.string.brataliaVersion), HomeManager.brataliaVersion, "Serial:", serial, "UUID", ((Home) getActivity()).homeManager.getSelectedIndex() + "_" + HomeManager.brataliaSerialName + "_" + HomeManager.brataliaExtraInfo, getString(R.string.agreement));
							} else {
								verNum = String.format("%s : %s \n\n%s : %s\n\n%s", getString(R.string.version), ver, getString(R.string.brataliaVersion), HomeManager.brataliaVersion, getString(R.string.agreement));
							}
						} else {
							verNum = String.format("%s : %s \n\n%s : %s\n\n%s : %s\n\n%s", getString(R.string.version), ver, getString(R.string.brataliaVersion), HomeManager.brataliaVersion, "UUID", ((Home) getActivity()).homeManager.getSelectedIndex() + "_" + HomeManager.brataliaSerialName + "_" + HomeManager.brataliaExtraInfo, getString(R.string.agreement));
						}
					} else {
						if (serial != null) {
							verNum = String.format("%s : %s \n\n%s : %s\n\n%s", getString(R.string.version), ver, "Serial:", serial, getString(R.string.agreement));
						} else {
							verNum = String.format("%s : %s \n\n%s", getString(R.string.version), ver, getString(R.string.agreement));
						}
					}
					
					holder.versionText.setText(verNum);
					holder.feedbackText.setText(getText(R.string.recommendedMonitor));
					holder.supportText.setText(getText(R.string.device_info_list));
					holder.mailText.setText(getText(R.string.sendmail));
				}
				
				view.setTag(holder);
			} else {
				if (AppConfig.logEnabled) Log.d("MainActivity", "position2 = " + 1);
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
				if (holder.title != null) {
					holder.title.setText(titles[position]);
					holder.icon.setImageResource(icons[position]);
				}
			}
			
			// A new listener is attached on every bind, so a recycled row reports its current
			// position and not the one it was first built for.
			if (holder.container != null)
				holder.container.setOnClickListener(new ItemClickListener(position));
			
			return view;
		}
	}
	
	/**
	 * One holder type serves both row kinds: entry rows fill container, title and icon, and the
	 * version row fills the four text fields.
	 */
	static class ViewHolder {
		RelativeLayout container = null;
		
		TextView title;
		ImageView icon;
		
		TextView versionText;
		TextView feedbackText;
		TextView supportText;
		TextView mailText;
	}
	
	/**
	 * Builds the same version and serial text as the adapter's version row, then shows it in a
	 * full-screen popup whose text fields link to policy dialogs, the update check and a support
	 * email.
	 */
	void showVersionInfo() {
		String ver = "ver..";
		String sn;
		PackageInfo packageInfo = null;
		try {
			packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			ver = packageInfo.versionName;
			
			// 序列号
			if (AppConfig.useCustomSerial) {
				sn = AppUtils.getSerial(_context);
			} else {
				sn = Build.SERIAL;
			}
		} catch (Exception e) {
			e.printStackTrace();
			sn = "";
		}
		
		String s_version;
		
		String deviceInfo;
		
		// Custom builds drop the agreement text from the end of every layout below.
		String infoStr = getString(R.string.agreement);
		if (AppConfig.customBuild) {
			infoStr = "";
		}
		
		String ver_service = "";
		if (DataMainList.hasBrataLiaPage) {
			if (AppConfig.showSerialInfo) {
				if (sn != null) {
					s_version = getString(R.string.version);
					ver_service = getString(R.string.brataliaVersion);
					String inst_code = ((Home) getActivity()).homeManager.getSelectedIndex() + "_" + HomeManager.brataliaSerialName + "_" + HomeManager.brataliaExtraInfo;
					deviceInfo = String.format("%s : %s \n\n%s : %s\n\n%s : %s\n%s : %s\n\n%s", s_version, ver, ver_service, HomeManager.brataliaVersion, "Serial:", sn, "UUID", inst_code, infoStr);
				} else {
		    		s_version = getString(R.string.version);
		    		ver_service = getString(R.string.brataliaVersion);
		    		deviceInfo = String.format("%s : %s \n\n%s : %s\n\n%s", s_version, ver, ver_service, HomeManager.brataliaVersion, infoStr);
				}
			} else {
				s_version = getString(R.string.version);
				ver_service = getString(R.string.brataliaVersion);
				String inst_code = ((Home) getActivity()).homeManager.getSelectedIndex() + "_" + HomeManager.brataliaSerialName + "_" + HomeManager.brataliaExtraInfo;
				deviceInfo = String.format("%s : %s \n\n%s : %s\n\n%s : %s\n\n%s", s_version, ver, ver_service, HomeManager.brataliaVersion, "UUID", inst_code, infoStr);
			}
		} else {
		    if (sn != null) {
		    	s_version = getString(R.string.version);
				deviceInfo = String.format("%s : %s \n\n%s : %s\n\n%s", s_version, ver, "Serial:", sn, infoStr);
		    } else {
		    	s_version = getString(R.string.version);
				deviceInfo = String.format("%s : %s \n\n%s", s_version, ver, infoStr);
		    }
		}
		
		View popupView = inflater.inflate(R.layout.fragment_info_version, null);

		final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);

		((TextView)popupView.findViewById(R.id.content_version)).setText(deviceInfo);
		
		TextView v_feedback = (TextView) popupView.findViewById(R.id.feedback);
		v_feedback.setText(getText(R.string.rules));
		
		final TextView v_releasenote = (TextView) popupView.findViewById(R.id.releasenote);
		final TextView v_support = (TextView) popupView.findViewById(R.id.support);
		final TextView v_url = (TextView) popupView.findViewById(R.id.url);
		final TextView v_check = (TextView) popupView.findViewById(R.id.update);
		final TextView v_mail = (TextView) popupView.findViewById(R.id.mail);
		
		// On custom builds, feedback, release notes, support and URL are hidden, while the update
		// and mail links are hidden only when their config string is empty.
		if (AppConfig.customBuild) {
			v_feedback.setVisibility(View.INVISIBLE);
			v_releasenote.setVisibility(View.INVISIBLE);
			v_support.setVisibility(View.INVISIBLE);
			v_url.setVisibility(View.INVISIBLE);
			
			if (AppConfig.updateUrl.length() == 0) {
				v_check.setVisibility(View.INVISIBLE);
			}
			
			if (AppConfig.supportEmail.length() == 0) {
				v_mail.setVisibility(View.INVISIBLE);
			}
		}
		
		// Only the second text remains, and the row is then set GONE, so it takes no space
		// whatever customBuild is.
		v_support.setText(getText(R.string.device_info_list));
		v_support.setText(getText(R.string.device_support_list));
		v_support.setVisibility(View.GONE);
		v_url.setText("getText(R.string.device_support_list)");
		
		v_mail.setText(getText(R.string.sendmail));
		
		final Button btn_close = (Button) popupView.findViewById(R.id.btn_close);
		
		// デバイスサポート　未使用
		v_url.setVisibility(View.GONE);
	    
		// PopupWindow needs a background drawable for outside touches to dismiss it, which is why
		// it is set before setOutsideTouchable.
		popup.setBackgroundDrawable(new BitmapDrawable()); 
		
		// Width and height are set again from the default display to fill the whole screen.
		popup.setWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		popup.setHeight(getActivity().getWindowManager().getDefaultDisplay().getHeight());
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
 
		// The popup is anchored on the list's parent, so refreshList must have run since the last
		// onPause, which clears listview.
		popup.showAtLocation((View) listview.getParent(), Gravity.CENTER, 0, 0);
		
    	btn_close.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
			}
		});
    	
    	// Opens the rules text in a dialog scaled by the host's dialogScale.
    	v_feedback.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View view) {
				Context context = _context;

				PopupHelper.showPrivacyPolicyDialog(context, context.getString(R.string.rules), ((Home) getActivity()).dialogScale);
			}
		});
    	
    	v_releasenote.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View view) {
				Context context = _context;
				
				PopupHelper.showPolicyDialog(context, context.getString(R.string.recommendedMonitor), ((Home) getActivity()).dialogScale, true);
			}
		});
    	
    	v_support.setOnClickListener(new OnClickListener() {			    	
			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse(getString(R.string.link_to_manual));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
    	
    	v_url.setOnClickListener(new OnClickListener() {			    	
			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse(getString(R.string.device_support_url));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
    	
    	v_check.setOnClickListener(new OnClickListener() {			    	
			@Override
			public void onClick(View view) {
				((Home) getActivity()).checkUpdate();
			}
		});
    	
    	// Builds a mailto intent to AppConfig.supportEmail, with device details in the body.
    	v_mail.setOnClickListener(new OnClickListener() {			    	
			@Override
			public void onClick(View view) {
				String appVer = "ver..";
				PackageInfo packageInfo = null;
				try {
					packageInfo = _context.getPackageManager().getPackageInfo( _context.getPackageName(), 0);
					appVer = packageInfo.versionName;				
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();				
				}
				
				String serial = AppUtils.getSerial(_context);
				
				// Manufacturer, model, SDK and release come from Build. A Serial line is added
				// only when AppUtils returns one.
				String verInfo = "Manufacturer: " + Build.MANUFACTURER + "\nProduct Model: " + Build.MODEL + "\nSDK: " + Build.VERSION.SDK + "\nVer: " + Build.VERSION.RELEASE + "\n";
				
				if (serial != null) {
					verInfo += "Serial: " + serial;
				}
				
				Uri uri = Uri.parse("mailto:" + AppConfig.supportEmail);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra(Intent.EXTRA_TEXT, "System: Android" + "\n" + verInfo + "\n" + getString(R.string.version) + appVer + "\n");
				// The subject is the app name, a space, and then a string found by a fixed
				// resource id.
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appname) + " " + getString(2131558597));
				
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Callbacks that the host gives through setListener: onChanged after a sound is picked, and
	 * setFontSize with the value from the font size dialog.
	 */
	public interface InfoListener {
		public void onChanged();
		public void setFontSize(int size);
	}
	
	// Replaces the current wake lock with one matching the sleep mode setting
	private void acquireWakeLock() {
		// Releasing the old lock first means only one lock built here is held at a time.
		if (Home.wakeLock != null) {
			( (Home) getActivity()).releaseWakeLock();
		}
		
		PowerManager pm = (PowerManager) _context.getSystemService(_context.POWER_SERVICE);
		
		// Sleep mode keeps only the CPU running through a partial lock; otherwise a screen-dim
		// lock keeps the screen on.
		if (AppPrefs.isSleepMode) {
			Home.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		} else {
			Home.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakeLock");
		}
		
	    // Acquired with no timeout, so it is held until Home releases it.
	    Home.wakeLock.acquire();
	}
	
	public void setListener(InfoListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Turns a row position into an action. The position is fixed when the listener is built during
	 * getView.
	 */
	class ItemClickListener implements OnClickListener {
		private int position;
		
		ItemClickListener(int pos) {
			position = pos;			
			// In compact extended mode the list has two extra leading rows, so rows 0 and 1 become
			// -2 and -1; row 4, for example, becomes 2. In plain extended mode rows 0 to 2 keep
			// their numbers.
			if (extended && compact) {
				position = pos - 2;
			}
			if (AppConfig.logEnabled) Log.d("MainActivity", "position2 = " + position);
		}
		
		@Override
		public void onClick(View view) {
			if (AppConfig.logEnabled) Log.d("test", "onClick+ ibRun" + String.format("%d",position));
			// Extended mapping: -2 opens the usage screen, -1 the font size dialog (blocked while
			// running), 0 sound, 1 the flag dialog, and 2 the terms dialog.
			if (extended) {
				if (position == -2) {
					Intent intent = new Intent(getActivity(), used_times.class);
					
					Bundle mbundle = new Bundle();
					mbundle.putBoolean("bIsUserTimmeCharge", false);
					intent.putExtras(mbundle);
					
					startActivity(intent);
				}				
				if (position == -1) {
					if (HomeManager.runState.running) {
						Toast.makeText(_context, _context.getText(R.string.change_tabs_while_running), Toast.LENGTH_LONG).show();
					} else {
						showFontSizeDialog();
					}
				}
				else if (position == 0) {
					showSoundDialog();
				}
				else if (position == 1) {
					DisplayMetrics dm1 = new DisplayMetrics();
					dm1 = getResources().getDisplayMetrics();
					// The scale is screen width over 480 density-independent pixels; a 1080 px
					// screen at density 2.25 gives 1080 / 1080 = 1.0.
					float density1 = dm1.widthPixels / (480 * dm1.density);
					
					PopupHelper.showFlagDialog(_context, getString(R.string.recommendedMonitor), density1, ((Home) getActivity()).homeManager.isOnline);
				}
				else if (position == 2) {
					DisplayMetrics dm2 = new DisplayMetrics();
					dm2 = getResources().getDisplayMetrics();
					float density2 = dm2.widthPixels / (480 * dm2.density);
					
					CompoundButton cb = PopupHelper.showTermsDialog(_context, getString(R.string.recommendedMonitor), density2, true, ((Home) getActivity()).homeManager.isOnline);
					
					// The checkbox starts from the saved alert setting and writes back each change
					// at once.
					cb.setChecked(OhaSettings.alertMsgShow);
    	    		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							OhaSettings.setAlertMsgShow(isChecked);
						}    	    			
    	    		});
				}
			} else {
				// Default mapping: 0 updates the float button, 1 the language (blocked while
				// running), 2 sleep mode, 3 sound, 4 version info, and any higher position the
				// auto-update dialog.
				if (position == 0) {
					( (Home) _context).updateFloatButtonVisibility();
				} else if (position == 1) {
					if (HomeManager.runState.running) {
						Toast.makeText(_context, _context.getText(R.string.change_language_while_running), Toast.LENGTH_LONG).show();
					} else {
						new LanguageSwitcher(_context);
					}
				}
				else if (position == 2) {
					showSleepModeDialog();
				}
				else if (position == 3) {
					showSoundDialog();
				}
				// version info
				else if (position == 4) {
					showVersionInfo();
				}
				else {
					showAutoUpdateDialog();
				}
			}
		}
	}
	
	/**
	 * Picks the titles and icons from the extended, compact and network flags. It copies the icon
	 * array so the field arrays are not shared, attaches a new adapter, and then sets up the
	 * banner. It needs the fragment view.
	 */
	protected void refreshList() {
		if (extended) {
			if (compact) {
				titles = getResources().getStringArray(R.array.tab_info_compact);
				icons = Arrays.copyOf(iconsLong, iconsLong.length);
			} else {
				titles = getResources().getStringArray(R.array.tab_info_extended);
				icons = Arrays.copyOf(iconsShort, iconsShort.length);
			}
		} else {
			netEnabled = AppConfig.networkEnabled;
			
			if (netEnabled) {
				titles = getResources().getStringArray(R.array.tab_info_default_net);
				icons = Arrays.copyOf(iconsNet, iconsNet.length);				
			} else {
				titles = getResources().getStringArray(R.array.tab_info_default);
				icons = Arrays.copyOf(iconsPlain, iconsPlain.length);
			}
		}
		
		listview = (ListView) getView().findViewById(R.id.info_list);
		listview.setAdapter(new InfoAdapter(_context));
		
		setupBanner();
	}
	
	private void showFontSizeDialog() {
		int position = 0;
		
		// pageCounter carries a flag in bit 8 and a size in its low byte. For example, 268 (0x10C)
		// preselects row 0 with a base size of 12. Choosing row 0 sends 268, and choosing row 1
		// sends 12.
		if (DataMainList.pageCounter >= 256) {
			position = 0;
		} else {
			position = 1;
		}
		
		String[] FontSize = _context.getResources().getStringArray(R.array.font_size_info);
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(_context.getString(R.string.font_size));
		
		builder.setSingleChoiceItems(FontSize, position, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	int defaultSize = DataMainList.pageCounter & 0xff;
	        	
	        	switch (item) {
	        	case 0:
	        		listener.setFontSize(0x100 + defaultSize);
	        		break;
	        	case 1:
	        		listener.setFontSize(defaultSize);
	        		break;
	        	default:
	        		listener.setFontSize(defaultSize);
	            	break;
	            }
	        }
		});
		builder.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Uses the dialog field, which each show method overwrites, so this closes the
				// most recently shown dialog.
				InfoFragment.this.dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.show();		
	}
	
	/**
	 * Row 1 means auto update is on. Each choice is saved at once and the dialog stays open;
	 * Cancel also replaces the wake lock.
	 */
	private void showAutoUpdateDialog() {
		String[] Sound = _context.getResources().getStringArray(R.array.autoupdate);
		
		int position = 0;
		if (AppPrefs.autoUpdateMode) {
			position = 1;
		} else {
			position = 0;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(_context.getString(R.string.check_auto_update));
		
		builder.setSingleChoiceItems(Sound, position, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					AppPrefs.setAutoUpdateMode(false);
		        break;
				case 1:
					AppPrefs.setAutoUpdateMode(true);
		        break;
				default:
		        break;
				}
	        }
		});
		
		builder.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				acquireWakeLock();
				InfoFragment.this.dialog.dismiss();
			}
		});
	
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Row 0 means sleep mode. Each choice saves the mode and replaces the wake lock right away, so
	 * the lock type follows the selection without waiting for Cancel.
	 */
	private void showSleepModeDialog() {
		String[] Update = _context.getResources().getStringArray(R.array.awake);
		
		int position = 0;
		if (AppPrefs.isSleepMode) {
			position = 0;
		} else {
			position = 1;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(_context.getString(R.string.awake));
		builder.setSingleChoiceItems(Update, position, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:					
					AppPrefs.setSleepMode(true);
					acquireWakeLock();
					break;
				case 1:
					AppPrefs.setSleepMode(false);
					acquireWakeLock();
					break;
				default:
					break;
				}
	        }
		});
		builder.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				acquireWakeLock();
				InfoFragment.this.dialog.dismiss();
			}
		});
	    
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The current file's index plus one is preselected. A file that is not in the list, or a null
	 * value, leaves row 0 selected; "powerdown01.ogg", for example, preselects row 3.
	 */
	private void showSoundDialog() {
		String currentSound = AppPrefs.sounds;
		int position = 0;
		
		for (int i = 0; i < soundFiles.length; ++i) {
			if (soundFiles[i].equals(currentSound)) {
				position = i + 1;
				break;
			}
		}
		
		String[] Sound = _context.getResources().getStringArray(R.array.choose_end_sound);
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(_context.getString(R.string.choose_sound));
		builder.setSingleChoiceItems(Sound, position, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Row 0 only turns the end sound off and does not notify the listener. Other rows
				// save the file and call onChanged.
				if (item == 0) {
					AppPrefs.setEndSoundEnabled(false);
				} else {
					AppPrefs.setEndSoundEnabled(true);
					AppPrefs.setSounds(soundFiles[item - 1]);
					if (AppConfig.logEnabled) Log.d(getTag(),"selsound:" + AppPrefs.sounds);
					listener.onChanged();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				acquireWakeLock();
				InfoFragment.this.dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.show();
	}
}
