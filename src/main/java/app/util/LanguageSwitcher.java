/*
 * Lets the user pick the app language and applies it by overwriting the locale in the app's
 * Resources configuration. The choice is kept as an int code in the TENS_Lang preferences: 0
 * system default, 1 English, 2 China, 3 Taiwan, 4 Korea, 6 Japan. The one-argument constructor
 * shows a selection dialog; choosing an item opens a restart confirmation that saves the code,
 * applies it, finishes the Home activity and relaunches it. The two-argument constructor only
 * reapplies the saved code, and the static getters derive country and language tags from the same
 * stored code.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.syvimex.home.Home;
import com.syvimex.home.R;

import java.util.Locale;

public class LanguageSwitcher{

	private Context context;
	private AlertDialog dialog;
	private Resources resources;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Code picked in the list but not yet saved; only the restart dialog's OK button persists it.
	 */
	private int pendingLang = 0;


	public LanguageSwitcher(Context c){
		this.context = c;

		prefs = context.getSharedPreferences("TENS_Lang", 0);
		prefsEditor = prefs.edit();
		this.resources = context.getResources();

		showLanguageDialog(c);

	}

	/**
	 * isOnlyApply is not read; choosing this overload is what skips the dialog.
	 */
	public LanguageSwitcher(Context c, boolean isOnlyApply){
		this.context = c;
		prefs = context.getSharedPreferences("TENS_Lang", 0);
		prefsEditor = prefs.edit();
		this.resources = context.getResources();

		applySavedLocale();
	}


	/**
	 * Mutates the Configuration returned by res in place and then pushes it with
	 * updateConfiguration. A code with no case, such as 5, leaves the current locale unchanged but
	 * still triggers the update.
	 */
	public static void applyLocale(Resources res, int lang){
		Configuration config = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();

		switch(lang){
			case 0:
				config.locale = Locale.getDefault();
				break;
			case 1:
				config.locale = Locale.ENGLISH;
				break;
			case 2:
				config.locale = Locale.CHINA;
				break;
			case 3:
				config.locale = Locale.TAIWAN;
				break;
			case 4:
				config.locale = Locale.KOREA;
				break;
			case 6:
				config.locale = Locale.JAPAN;
				break;
		}

		res.updateConfiguration(config, dm);
	}

	private void showLanguageDialog(final Context c){

		final String[] languages = resources.getStringArray(R.array.languages);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(c);	
		ad.setTitle(c.getString(R.string.choose_lang));
		
		// Preselects the item for the saved code; for example saved code 6 (Japan) highlights item
		// 4.
		ad.setSingleChoiceItems(languages, toDialogIndex(getSavedLang()), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// list item index to language selection
				switch(which){
				case 0:
					pendingLang = 1;
					break;

				case 1:
					pendingLang = 2;
					break;

				case 2:
					pendingLang = 3;
					break;
					
				case 3:
					pendingLang = 4;
					break;
					
				case 4:
					pendingLang = 6;
					break;
					
				// Item 5, and any other index, maps to 0, the system default.
				default: pendingLang = 0; break;
				}			

				// Cancelling the restart dialog leaves the saved code unchanged; pendingLang just
				// stays in memory.
				showRestartDialog();
				LanguageSwitcher.this.dialog.dismiss();
				
			}
		});



		dialog = ad.create();
		dialog.show();

	}
	
	/**
	 * Country of the stored code; English maps to Locale.US so it yields US, whereas applyLocale
	 * uses Locale.ENGLISH, which has no country. Code 0 or an unknown code reads the current
	 * configuration's country.
	 */
	public static String getCountryCode(Context c){

		String country = "";
		
		SharedPreferences prefs = c.getSharedPreferences("TENS_Lang", 0);

		int lang = prefs.getInt("TENS_LangKey", 0);

		switch(lang){
			case 0:	//System Default
				country = c.getResources().getConfiguration().locale.getCountry();
				break;

			case 1:	//English
				country = Locale.US.getCountry();
				break;

			case 2:	//Chinese
				country = Locale.CHINA.getCountry();
				break;

			case 3:	//Taiwanese
				country = Locale.TAIWAN.getCountry();
				break;

			case 4:
				country = Locale.KOREA.getCountry();
				break;

			case 6:
				country = Locale.JAPAN.getCountry();
				break;

			default:country = c.getResources().getConfiguration().locale.getCountry();
		}
		
		return country;	
		
	}
	
	/**
	 * Inverse of the list-selection switch: the system default sits at item 5, and an unknown code
	 * falls back to item 0, English.
	 */
	private int toDialogIndex(int lang){	//from language selection to list item index
		int index = 0;
		
		switch(lang){
		case 0:	//System Default
			index = 5;
			break;

		case 1:	//English
			index = 0;
			break;

		case 2:	//Chinese
			index = 1;
			break;

		case 3:	//Taiwanese
			index = 2;
			break;

		case 4:
			index = 3;
			break;

		case 6:
			index = 4;
			break;

		default: index = 0; break;
		}
		
		return index;
	}
	
	/**
	 * Joins language and country with a hyphen, e.g. code 3 gives zh-TW and code 4 gives ko-KR.
	 */
	public static String getLocaleTag(Context c){

		String locale = "";
		
		SharedPreferences prefs = c.getSharedPreferences("TENS_Lang", 0);

		int lang = prefs.getInt("TENS_LangKey", 0);

		switch(lang){
			case 0:	//System Default
				locale = c.getResources().getConfiguration().locale.getLanguage() + "-"  +
						c.getResources().getConfiguration().locale.getCountry();
				break;

			case 1:	//English
				locale = Locale.US.getLanguage() + "-" + Locale.US.getCountry();
				break;

			case 2:	//Chinese
				locale = Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry();
				break;
			case 3:	//Taiwanese
				locale = Locale.TAIWAN.getLanguage() + "-" + Locale.TAIWAN.getCountry();
				break;
			case 4:
				locale = Locale.KOREA.getLanguage() + "-" + Locale.KOREA.getCountry();
				break;
			case 6:
				locale = Locale.JAPAN.getLanguage() + "-" + Locale.JAPAN.getCountry();
				break;

			default:locale = c.getResources().getConfiguration().locale.getLanguage() + "-"  +
					c.getResources().getConfiguration().locale.getCountry();
		}

		return locale;
	}
	
	/**
	 * The context has to be a Home activity, since the OK handler casts it to Home to finish and
	 * relaunch it.
	 */
	private void showRestartDialog(){
		
		Context c = this.context;
		
		AlertDialog.Builder ad = new AlertDialog.Builder(c)
		.setCancelable(false)
		.setIcon(R.mipmap.icon_restartdrawable)
		.setTitle(c.getString(R.string.warning))
		.setMessage(c.getString(R.string.sys_lang_restart_warning))
		.setPositiveButton(c.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Saved first with a synchronous commit so the relaunched activity reads the new
				// code.
				saveLang(pendingLang);

				applySavedLocale();
				applyLocale(resources, pendingLang);

				Context c = context;
				((Home) c).getIntent();

				((Home) c).finish();

				// wait for the activity to close, then start it again
				new Thread(new Runnable(){
					@Override
					public void run() {


						int nWaitCount = 0;

						// Polls every 100 ms until the activity's draggingFloat field becomes true
						// or 50 polls pass, about five seconds, then relaunches with the
						// activity's own intent.
						while (!((Home) context).draggingFloat && nWaitCount < 50) {
							try {
								Thread.sleep(100);
							}
							catch (Exception e) {
								e.printStackTrace();
							}

							nWaitCount = nWaitCount + 1;
							Log.d("TEST", "CLOSE APP : " + nWaitCount);
						}

						final Intent i2 = ((Home) context).getIntent();

						context.startActivity(i2);

					}
				}).start();
			}
		})
		.setNegativeButton(c.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		})
		
		;
		
		Dialog d = ad.create();
		d.show();
		
		
	}
	
	public int getSavedLang(){
		return prefs.getInt("TENS_LangKey", 0);		
	}
	
	public void saveLang(int lang){
		prefsEditor.putInt("TENS_LangKey", lang);
		prefsEditor.commit();
	}
	
	public void applySavedLocale(){
		int lang = getSavedLang();
		applyLocale(this.resources, lang);
	}
	


}
