/*
 * Keeps the app's persistent settings in one private SharedPreferences store named SETTING and
 * mirrors most of them in public static fields. init must run first: it opens the store once and
 * loads the stored fields with their defaults, and each store-backed method afterwards goes
 * through that single store. Simple setters commit one key and then update the matching field,
 * while the keyed helpers store per-index or per-URL values without touching any field. Cookies
 * are kept per index in foreground and background sets, with an underscore-joined key list beside
 * them so they can be cleared in bulk. Sub-device cookies add a position taken from a
 * separator-joined list of model name and software URL. URLs pass through toNonFileNameUrl before
 * becoming keys, so pages under one directory share the same flags.
 */
package com.syvimex.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.AppLog;

import com.syvimex.oha_api.API.OhaOptions;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds only static members, so all state here is process-wide and shared by every caller.
 */
public abstract class OhaSettings {
	/**
	 * Assigned once by init and never reset; every method that touches the store dereferences it,
	 * so calling one before init throws a NullPointerException.
	 */
	private static SharedPreferences preferences;

	public static boolean initialized = false;

	public static boolean alertMsgShow = false;

	/** The info page shows the phone maker's OTG help text over its list. */
	public static boolean showBanner = true;

	/**
	 * init loads -1 here when the DestroyTime key is missing; it stays null until init runs.
	 */
	public static Long destroyTime;

	public static int prevMinCntr = 0;

	public static int prevSecCntr = 0;


	/**
	 * init loads 6, 4 and 4 into these three when their keys are missing.
	 */
	public static int intensity;
	public static int frequency;
	public static int pulseWidth;

	/**
	 * hour and second start at 0 here and minute has no initializer; init replaces all three from
	 * the hour, min and sec keys, with defaults 0, 20 and 0.
	 */
	public static int hour = 0;
	public static int minute;
	public static int second = 0;

    public static boolean burnChkMsgShow;

    public static boolean testUrlApp;

    public static boolean initUiFail = false;

    /**
     * init fills this from the control-option key with an empty URL part; setOhaCtrlOption does
     * not refresh it.
     */
    public static String ohaCtrlOption;

    public static String apiUiIntegratedVersion;

    /**
     * An int rather than a boolean; init defaults it to 0.
     */
    public static int showBlueFloatingBtn = 0;

	public static boolean autoGo2Foreground = false;

	public static boolean showPowerSavingMsg;

	// 用于OTG总开关检查
	public static boolean showOtgSwitchChkMsg;

	//用于记录用户是否有点击过蓝色按钮
	public static boolean clickBlueBtnOnce = false;

	public static String devManagerMapData;

	/**
	 * Both counts load as -1 when never stored, which keeps a missing value distinct from a stored
	 * zero.
	 */
	public static int availDevCount;

	public static int devUsageCount;

	/**
	 * Text flags; init defaults singlePageApp to OFF and showBluetoothCtrl to ON.
	 */
	public static String singlePageApp;
	public static String showBluetoothCtrl;
	public static String singlePageSoftwareUrl = "";
	public static String singlePageConfigUrl = "";
	public static String singlePageModelName = "";
    /**
     * Holds the last-use stamp in yyyy-MM-dd_HH:mm:ss form, or stays empty until a stamp is
     * stored.
     */
    public static String lateUseDate = "";

	/**
	 * Separates the model name from the software URL inside one sub-device record, and
	 * recordSeparator ends each record, so a list with two entries reads model1 F url1 R model2 F
	 * url2 R, where F and R are these characters.
	 */
	public final static String fieldSeparator = String.valueOf((char) 0x3);
	public final static String recordSeparator = String.valueOf((char) 0x4);


	/**
	 * Cookie values are stored under prefix_ohaIndex_key: for index 2 and key sid this gives
	 * strCookie_flag_2_sid, or strCookie_flag_bg_2_sid with the background prefix.
	 */
	static String cookieFlagPrefix = "strCookie_flag";

	/**
	 * The key list for index 2 lives under strCookieKey_list_2 and reads like sid_token_, with
	 * each key followed by an underscore.
	 */
	static String cookieKeyListPrefix = "strCookieKey_list";

	static String cookieFlagBgPrefix = "strCookie_flag_bg";

	static String cookieKeyListBgPrefix = "strCookieKey_list_bg";

	/**
	 * The sub-device list for index 2 lives under SubDevList_2; a record's position in it is the
	 * sub-device index that goes into cookie keys.
	 */
	static String subDevListPrefix = "SubDevList";

	static String ohaConfigPrefix = "OhaConfig_";

	/**
	 * Joined directly to a URL reduced by toNonFileNameUrl; the Bluetooth, mini-app,
	 * background-URL, save-cache and load-on-plug keys below are built the same way.
	 */
	static String urlCacheSavePrefix = "UrlCacheSave_";

	static String showBluetoothCtrlPrefix = "ShowBluetoothCtrl_";

	static String miniAppSaveKeyPrefix = "rMiniAppSaveKeye_";

	static String miniAppBgUrlSavePrefix = "rMiniAppBgUrlSaveKeye_";

	/**
	 * setSaveCache and isSaveCache place this string in front of the reduced URL.
	 */
	static String saveCacheSuffix = "_bIsSaveCache";

	static String loadUiOnPlugPrefix = "LoadUiOnPlug";

	static String ohaSearchBarPrefix = "OhaSearchBar_";

	/**
	 * Holds one SimpleDateFormat per thread, created lazily on first use, because SimpleDateFormat
	 * keeps mutable state and cannot be shared between threads.
	 */
	private static ThreadLocal dateFormatHolder = new ThreadLocal();

	static String ohaUpdateDatePrefix = "OhaUpdateDate_";


	/**
	 * Returns the stored last-use stamp and stamps the current time only when none exists yet, so
	 * repeated calls keep returning the first stamp until updateLateUseDate replaces it.
	 */
	public static String setLateUseDate(){
		preferences.edit();

		OhaSettings.lateUseDate = preferences.getString("PREFS_mLateUseDate", "");
		// An empty value means nothing is stored yet; updateLateUseDate writes the key and sets
		// lateUseDate, which is the value returned here.
		if(lateUseDate.length() == 0){
			SimpleDateFormat df = (SimpleDateFormat) dateFormatHolder.get();
			if (df == null) {
				df= new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
				dateFormatHolder.set(df);
			}
			String _strDate = df.format(new Date());
			updateLateUseDate();
			if (AppConfig.logEnabled) Log.i("TAG", String.format("setLateUseDate: " + _strDate));
			return lateUseDate;
		}
		else {
			return  lateUseDate;
		}
	}

	/**
	 * Overwrites the stored stamp with the current time on every call, then updates the field.
	 */
	public static void updateLateUseDate(){

		SimpleDateFormat df = (SimpleDateFormat) dateFormatHolder.get();
		if (df == null) {
			df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
			dateFormatHolder.set(df);
		}
		String _strDate = df.format(new Date());

		// commit writes synchronously on the calling thread, and every write in this class uses it
		// rather than apply.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("PREFS_mLateUseDate", _strDate);
		editor.commit();
		OhaSettings.lateUseDate = _strDate;
		if (AppConfig.logEnabled) Log.i("TAG", String.format("setLateUseDate: " + _strDate));
	}


	/**
	 * Each simple setter commits the key first and then assigns the static field, so the field
	 * mirrors the stored value that init reads back after a restart.
	 */
	public static void setSinglePageSoftwareUrl(String value){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_mSinglePageSoftwareUrl", value);
        editor.commit();
		OhaSettings.singlePageSoftwareUrl = value;
	}

	public static void setSinglePageConfigUrl(String value){
		SharedPreferences.Editor editor = preferences.edit();
        // This key spelling, with a lower-case c, has to match the one init reads, or stored
        // values would no longer load.
        editor.putString("PREFS_mSinglePageconfigUrl", value);
        editor.commit();
		OhaSettings.singlePageConfigUrl = value;
	}

	public static void setSinglePageModelName(String value){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_mSinglePageModelName", value);
        editor.commit();
		OhaSettings.singlePageModelName = value;
	}

	public static void setSinglePageApp(String value){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mIsSinglePageApp", value);
        editor.commit();
		OhaSettings.singlePageApp = value;
	}

	public static void setDevUsageCount(int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("mnDevUsageCount", value);
		editor.commit();
		OhaSettings.devUsageCount = value;
	}

	public static void setAvailDevCount(int value) {
		SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mnAvaildevCount", value);
        editor.commit();
		OhaSettings.availDevCount = value;
	}

	public static void setDevManagerMapData(String value){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mstrDevManagerMapData", value);
        editor.commit();
		OhaSettings.devManagerMapData = value;

		if (AppConfig.logEnabled) Log.i("TAG", String.format("setDevManagerMapData: " + value));
	}


	public static void setClickBlueBtnOnce(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("mnClickBlueBtnOnce", value);
        editor.commit();
		OhaSettings.clickBlueBtnOnce = value;
	}


	public static void setShowPowerSavingMsg(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		// init reads this exact spelling, so renaming the key would lose values already stored.
		editor.putBoolean("mShowPowerSaveingMsg", value);
		editor.commit();
		OhaSettings.showPowerSavingMsg = value;
	}


	public static void setShowOtgSwitchChkMsg(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("mShowOtgSwitchChkMsg", value);
		editor.commit();
		OhaSettings.showOtgSwitchChkMsg = value;
	}


	
	public static void setAutoGo2Foreground(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        // init reads the same key with its suffix, so both places must change together.
        editor.putBoolean("mAutoGo2Foreground_new", value);
        editor.commit();
        OhaSettings.autoGo2Foreground = value;
    }

	public static void setShowBlueFloatingBtn(int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("mbIsShowBlueFloatingBtn", value);
		editor.commit();
		if (AppConfig.logEnabled) Log.d("TAG", String.format("setsShowBlueFloatingBtn: ") + value);
        OhaSettings.showBlueFloatingBtn = value;
	}

	public static void setApiUiIntegratedVersion(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mstrApiUiIntegratedVersion", value);
        editor.commit();
        OhaSettings.apiUiIntegratedVersion = value;
		if (AppConfig.logEnabled) Log.d("TAG", String.format("setApiUiIntegratedVersion: " + value));
    }


    public static void setInitUiFail(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("mbIsInitUiFail", value);
        editor.commit();

		// With no braces, this if governs the whole if/else below, so neither message is logged
		// when logging is off.
		if (AppConfig.logEnabled)
	        if (value) {
	            Log.d("TAG", String.format("setIsInitProUiFail: true"));
	        } else {
	            Log.d("TAG", String.format("setIsInitProUiFail: false"));
	        }

        OhaSettings.initUiFail = value;
    }

    /**
     * Stores one option per URL under mstrOhaCtrlOption_ followed by the raw URL, which is not
     * reduced by toNonFileNameUrl, and leaves the ohaCtrlOption field unchanged.
     */
    public static void setOhaCtrlOption(String strURL, String ctrlOption) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mstrOhaCtrlOption_" + strURL, ctrlOption);
        editor.commit();
		if (AppConfig.logEnabled) Log.d("TAG", "setOhaCtrlOption: strURL=" + strURL);
		if (AppConfig.logEnabled) Log.d("TAG", "setOhaCtrlOption: " + ctrlOption);
    }

    /**
     * Gives an empty string when nothing was stored for this exact URL text.
     */
    public static String getOhaCtrlOption(String strURL) {
        return preferences.getString("mstrOhaCtrlOption_" + strURL, "");
    }

    /**
     * Returns the commit result for the removal.
     */
    public static boolean clearOhaCtrlOption(String strURL) {
        SharedPreferences.Editor editor = preferences.edit();
		if (AppConfig.logEnabled) Log.d("TAG", " ClearOhaCtrlOption strURL= " + strURL);
        editor.remove("mstrOhaCtrlOption_" + strURL);
        return editor.commit();
    }

    public static void setBurnChkMsgShow(boolean burnChkMsgShow) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("mbIsBurnChkMsgShow", burnChkMsgShow);
        editor.commit();
        OhaSettings.burnChkMsgShow = burnChkMsgShow;
    }

    public static void setTestUrlApp(boolean testUrlApp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("mbIsTestUrlApp", testUrlApp);
        editor.commit();
        OhaSettings.testUrlApp = testUrlApp;
    }

    public static void setHour(int hour) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("hour", hour);
        editor.commit();
        OhaSettings.hour = hour;
    }

    public static void setMinute(int minute) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("min", minute);
        editor.commit();
        OhaSettings.minute = minute;
    }

    public static void setSecond(int second) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sec", second);
        editor.commit();
        OhaSettings.second = second;
    }

	public static void setIntensity(int intensity){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("intensity", intensity);
        editor.commit();
        OhaSettings.intensity = intensity;
	}
	
	public static void setFrequency(int frequency){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Frequency", frequency);
        editor.commit();
        OhaSettings.frequency = frequency;
	}
	
	public static void setPulseWidth(int pulseWidth){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pulsewidth", pulseWidth);
        editor.commit();
        OhaSettings.pulseWidth = pulseWidth;
	}

	public static void setInitialized(boolean initialized) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("Initialized", initialized);
		editor.commit();
		OhaSettings.initialized = initialized;
	}

	public static void setAlertMsgShow(boolean alertMsgShow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("AlertMsgShow", alertMsgShow);
		editor.commit();
		OhaSettings.alertMsgShow = alertMsgShow;
	}

	public static void setDestroyTime(Long time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("DestroyTime", time);
		editor.commit();
		OhaSettings.destroyTime = time;
	}

	public static void setPrevMinCntr(int count) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("PrevMinCntr", count);
		editor.commit();
		OhaSettings.prevMinCntr = count;
	}

	public static void setPrevSecCntr(int count) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("PrevSecCntr", count);
		editor.commit();
		OhaSettings.prevSecCntr = count;
	}

	/**
	 * Gives the literal text null, not a null reference, when no config is stored for this index.
	 */
	public static String getOhaConfig(int ohaIndex) {
		String strOhaConfig = preferences.getString(ohaConfigPrefix + ohaIndex, "null");
		if (AppConfig.logEnabled) Log.d("TAG", "GetOhaConfig (ohaindex" + ohaIndex + ")strOhaConfig=" + strOhaConfig);
		return strOhaConfig;
	}
	
	/**
	 * The key is the prefix followed by the index, e.g. OhaConfig_3; the commit result is
	 * returned.
	 */
	public static boolean setOhaConfig(int ohaIndex, String strOhaConfig) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ohaConfigPrefix + ohaIndex, strOhaConfig);
		if (AppConfig.logEnabled) Log.d("TAG", "AddOhaConfig (ohaindex" +  ohaIndex + ")strOhaConfig=" + strOhaConfig);
		return editor.commit();
	}
	
	public static boolean clearOhaConfig(int ohaIndex) {
		SharedPreferences.Editor editor = preferences.edit();
		if (AppConfig.logEnabled) Log.d("TAG", String.format("ClearOhaConfig (ohaindex=%d): ", ohaIndex));
		editor.remove(ohaConfigPrefix + ohaIndex);
		return editor.commit();
	}

	/**
	 * Marks the reduced URL as cached; only true is written here, and clearUrlCacheSave removes
	 * the key.
	 */
	public static boolean setUrlCacheSave(String strUrl) {
		strUrl = toNonFileNameUrl(strUrl);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(urlCacheSavePrefix + strUrl, true);
		if (AppConfig.logEnabled) Log.d("TAG", "AddOhaUiUrl : " + strUrl);
		return editor.commit();
	}
	
	/**
	 * Tries the reduced URL, then the reduced URL with a slash appended, and gives false only when
	 * neither key is set.
	 */
	public static boolean getUrlCacheSaveFlag(String strUrl) {
		String _newPath = toNonFileNameUrl(strUrl);
		
        boolean bFlag = preferences.getBoolean(urlCacheSavePrefix + _newPath, false);
		if (AppConfig.logEnabled) Log.d("TAG", "GetUrlCacheSaveFlag_1=" + bFlag + ";URL=" + strUrl);
		
		if (bFlag == false) {
			bFlag = preferences.getBoolean(urlCacheSavePrefix + _newPath + "/", false);
			if (AppConfig.logEnabled) Log.d("TAG", "GetUrlCacheSaveFlag_2=" + bFlag + ";URL=" + strUrl);
		}
		return bFlag;
	}
	
	/**
	 * Removes only the key without the appended slash.
	 */
	public static boolean clearUrlCacheSave(String _strUrl) {
		String _newPath = toNonFileNameUrl(_strUrl);
		SharedPreferences.Editor editor = preferences.edit();
		if (AppConfig.logEnabled) Log.d("TAG", "ClearOhaUiFlag strUrl: " + _newPath);
		editor.remove(urlCacheSavePrefix + _newPath);
		return editor.commit();
	}

	/**
	 * Stores false only when strFlag equals off in any letter case; any other text stores true.
	 */
	public static boolean setShowBluetoothCtrl(String strUrl,String strFlag) {
        String strURL = toNonFileNameUrl(strUrl);
		SharedPreferences.Editor editor = preferences.edit();
		if (strFlag.equalsIgnoreCase("off"))
		{
            editor.putBoolean(showBluetoothCtrlPrefix + strURL, false);
        }
		else
		{
            editor.putBoolean(showBluetoothCtrlPrefix + strURL, true);
        }

		if (AppConfig.logEnabled) Log.d("TAG", "AddIsShowBluetoothCtrl : ShowBluetoothCtrl_=" + strURL +";strFlag="+strFlag);
		return editor.commit();
	}
	
	/**
	 * Defaults to true, so a URL never configured reads as on; this per-URL flag is separate from
	 * the showBluetoothCtrl string that init loads.
	 */
	public static boolean getShowBluetoothCtrlFlag(String strUrl) {
		String _newPath = toNonFileNameUrl(strUrl);
		boolean bFlag = preferences.getBoolean(showBluetoothCtrlPrefix + _newPath, true);
		if (AppConfig.logEnabled) Log.d("TAG", "GetUrlCacheSaveFlag_1: ShowBluetoothCtrl_=" + bFlag + ";URL=" + _newPath);
		return bFlag;
	}

	public static boolean clearShowBluetoothCtrl(String _strUrl) {
		String _newPath = toNonFileNameUrl(_strUrl);
		SharedPreferences.Editor editor = preferences.edit();
		if (AppConfig.logEnabled) Log.d("TAG", "ClearIsShowBluetoothCtrlFlag strUrl: " + _newPath);
		editor.remove(showBluetoothCtrlPrefix + _newPath);
		return editor.commit();
	}

	/**
	 * Picks the background or foreground prefix and reads prefix_ohaIndex_strKey, giving the
	 * literal text null when absent.
	 */
	public static String getCookie(boolean bIsBg, int ohaIndex, String strKey) {
		String sp_Key = cookieFlagPrefix;
		if (bIsBg)
			sp_Key = cookieFlagBgPrefix;

		String value = preferences.getString(sp_Key + "_" + ohaIndex + "_" + strKey,
				"null");
		if (AppConfig.logEnabled) Log.d("TAG", String.format("GetstrCookie (key=%s): %s", strKey, value));
		return value;
	}

	/**
	 * Stages the value in this editor, records the key in the index's key list, which addCookieKey
	 * commits through its own editor, and then commits the value, so the list is written before
	 * the value.
	 */
	public static boolean addCookie(boolean bIsBg, int ohaIndex, String strKey,
			String strValue) {
		SharedPreferences.Editor editor = preferences.edit();
		String sp_Key = cookieFlagPrefix;
		if (bIsBg)
			sp_Key = cookieFlagBgPrefix;
		editor.putString(sp_Key + "_" + ohaIndex + "_" + strKey, strValue);
		if (AppConfig.logEnabled) Log.d("TAG", String.format("AddCookie (key=%s): %s", strKey, strValue));

		addCookieKey(bIsBg, ohaIndex, strKey);
		return editor.commit();
	}

	/**
	 * Drops the value and removes the key from the key list; as in addCookie, the list change is
	 * committed before the value removal.
	 */
	public static boolean removeCookie(boolean bIsBg, int ohaIndex, String strKey) {
		String sp_Key = cookieFlagPrefix;
		if (bIsBg)
			sp_Key = cookieFlagBgPrefix;

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(sp_Key + "_"  + ohaIndex + "_" + strKey);

		removeCookieKey(bIsBg, ohaIndex, strKey);
		return editor.commit();
	}

	/**
	 * Clears background cookies and then foreground ones for one index, each pass including its
	 * sub-device cookies.
	 */
	public static void clearCookies(int ohaIndex) {
		clearCookieKeys(true, ohaIndex);
		clearCookieKeys(false, ohaIndex);
	}

	/**
	 * Reads the key list, removes each listed cookie, and then deletes the list key itself.
	 */
	public static void clearCookieKeys(boolean bIsBg, int ohaIndex) {
		String sp_Key = cookieKeyListPrefix;
		if (bIsBg)
			sp_Key = cookieKeyListBgPrefix;

		String[] keys = null;

		// Sub-device cookies are cleared first; they are found through the sub-device list, not
		// through this key list.
		clearSubDevCookies(bIsBg, ohaIndex);
		// split drops the trailing empty piece, so sid_token_ gives sid and token, while an empty
		// list gives one empty string.
		keys = preferences.getString(sp_Key + "_" + ohaIndex, "").split("_");

		// Each removeCookie call also rewrites the key list, so the list shrinks step by step
		// before the final removal below.
		for (String _str : keys)
			removeCookie(bIsBg, ohaIndex, _str);

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(sp_Key + "_" + ohaIndex);
		editor.commit();
	}

	public static void removeCookieKey(boolean bIsBg, int ohaIndex, String strKey) {
		String sp_Key = cookieKeyListPrefix;
		if (bIsBg)
			sp_Key = cookieKeyListBgPrefix;

		String value = preferences.getString(sp_Key + "_" + ohaIndex, "");

		if (AppConfig.logEnabled) Log.d("TAG", "RemoveCookieKey begin (key=" + strKey + "): " + value);

		// A leading underscore lets every key, including the first, match as _key_, and matching
		// whole segments keeps id from matching inside sid. For list sid_token_ and key sid,
		// _sid_token_ becomes _token_ and then token_ once the added underscore is dropped.
		if (("_" + value).indexOf("_" + strKey + "_") != -1) {
			value = ("_" + value).replace("_" + strKey + "_", "_").substring(1);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(sp_Key + "_" + ohaIndex, value);
			editor.commit();

			if (AppConfig.logEnabled) Log.d("TAG", "RemoveCookieKey done(key=" + strKey + "): " + value);
		}
	}

	/**
	 * Appends the key and an underscore only when the key is absent, so each key appears once:
	 * adding token to sid_ gives sid_token_.
	 */
	public static void addCookieKey(boolean bIsBg, int ohaIndex, String strKey) {
		String sp_Key = cookieKeyListPrefix;
		if (bIsBg)
			sp_Key = cookieKeyListBgPrefix;

		String value = preferences.getString(sp_Key + "_" + ohaIndex, "");
		if (("_" + value).indexOf("_" + strKey + "_") == -1) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(sp_Key + "_" + ohaIndex, value + strKey + "_");
			editor.commit();

			if (AppConfig.logEnabled) Log.d("TAG", "AddCookieKey done(key=" + strKey + "): " + value + strKey + "_");
		}
	}

	/**
	 * Returns the position of the first record whose model name and software URL both match
	 * exactly; when none matches, a new record is appended and its position returned.
	 */
	public static int findSubDevIndex(int ohaIndex, String strSubDevModelName, String strSubDevSoftUrl) {
		String value = preferences.getString(subDevListPrefix + "_" + ohaIndex,
				"");
		String[] subDeviceParam = value.split(recordSeparator);

		if (subDeviceParam == null)
			return addSubDevIndex(ohaIndex, strSubDevModelName, strSubDevSoftUrl);
		else {
			for (int i = 0, len = subDeviceParam.length; i < len; i++) {
				value = subDeviceParam[i];

				// The -1 limit keeps empty trailing fields, so a record with an empty URL still
				// splits into two entries.
				String[] params = value.split(fieldSeparator, -1);

				if (params[0].equals(strSubDevModelName) && params[1].equals(strSubDevSoftUrl))
					return i;
			}

			return addSubDevIndex(ohaIndex, strSubDevModelName, strSubDevSoftUrl);
		}
	}

	/**
	 * Appends the record only when this exact model and URL pair is not listed yet, then returns
	 * the last position in the list.
	 */
	public static int addSubDevIndex(int ohaIndex, String strSubDevModelName, String strSubDevSoftUrl) {
		String value = preferences.getString(subDevListPrefix + "_" + ohaIndex,
				"");

		// Prefixing recordSeparator lets the first record match the same separator-bounded pattern
		// as the records that follow one.
		if ((recordSeparator + value).indexOf(recordSeparator + strSubDevModelName + fieldSeparator + strSubDevSoftUrl + recordSeparator) == -1) {
			value = value + strSubDevModelName + fieldSeparator + strSubDevSoftUrl + recordSeparator;

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(subDevListPrefix + "_" + ohaIndex, value);
			editor.commit();
		}

		// Because each record ends with a separator, split drops the trailing empty piece; with
		// two records stored this yields two entries and returns 1.
		String[] subDeviceParam = value.split(recordSeparator);
		if (subDeviceParam == null)
			return -1;

		// index of the last entry, matching the indices returned by findSubDevIndex
		return subDeviceParam.length - 1;
	}

	/**
	 * A null model name or URL falls back to the plain per-index cookie; otherwise the key also
	 * carries the sub-device index, as in strCookie_flag_2_0_sid, and the lookup itself may add a
	 * record when the pair is new.
	 */
	public static String getSubDevCookie(boolean bIsBg, int ohaIndex, String strKey,
			String strSubDevModelName, String strSubDevSoftUrl) {
		if (strSubDevModelName == null || strSubDevSoftUrl == null ) {
			if (AppConfig.logEnabled) Log.d("TAG",
					String.format("GetstrCookie (key=%s) ", strKey)
						+ ";strSubDevModelName=" + strSubDevModelName
						+ ";strSubDevSoftUrl=" + strSubDevSoftUrl);

			return getCookie(bIsBg, ohaIndex, strKey);
		}

		String sp_Key = cookieFlagPrefix;
		if (bIsBg)
			sp_Key = cookieFlagBgPrefix;

		int subDevIndex = findSubDevIndex(ohaIndex, strSubDevModelName, strSubDevSoftUrl);

		String value = preferences.getString(sp_Key + "_" + ohaIndex + "_" + subDevIndex + "_" + strKey,
				"null");
		if (AppConfig.logEnabled) Log.d("TAG", String.format("GetstrCookie sub (key=%s): %s", strKey, value));
		return value;
	}

	/**
	 * Follows the same rule as getSubDevCookie: with both names present, the value goes under the
	 * sub-device index found or created by findSubDevIndex.
	 */
	public static boolean addSubDevCookie(boolean bIsBg, int ohaIndex, String strKey,
			String strValue, String strSubDevModelName, String strSubDevSoftUrl) {
		if (strSubDevModelName == null || strSubDevSoftUrl == null )  {
			if (AppConfig.logEnabled) Log.d("TAG",
							String.format("AddCookie (key=%s): %s ", strKey, strValue)
								+ ";strSubDevModelName=" + strSubDevModelName
								+ ";strSubDevSoftUrl=" + strSubDevSoftUrl);

			return addCookie(bIsBg, ohaIndex, strKey, strValue);
		}

		int subProjectIndex = findSubDevIndex(ohaIndex, strSubDevModelName, strSubDevSoftUrl);

		return addSubDevCookieValue(bIsBg, ohaIndex, subProjectIndex, strKey, strValue);
	}

	/**
	 * Writes prefix_ohaIndex_subProjectIndex_strKey and records the key in that sub-device's own
	 * list, for example strCookieKey_list_2_0.
	 */
	public static boolean addSubDevCookieValue(boolean bIsBg, int ohaIndex, int subProjectIndex, String strKey,
			String strValue) {
		SharedPreferences.Editor editor = preferences.edit();
		String sp_Key = cookieFlagPrefix;
		if (bIsBg)
			sp_Key = cookieFlagBgPrefix;
		editor.putString(sp_Key + "_" + ohaIndex + "_" + subProjectIndex + "_" + strKey, strValue);
		if (AppConfig.logEnabled) Log.d("TAG",
				String.format("AddCookie subdev (key=%s): %s ,subindex=" + subProjectIndex, strKey, strValue));

		addSubDevCookieKey(bIsBg, ohaIndex, subProjectIndex, strKey);
		return editor.commit();
	}

	/**
	 * Uses the same underscore matching as removeCookieKey, applied to the list of one sub-device.
	 */
	public static void removeSubDevCookieKey(boolean bIsBg, int ohaIndex, int subProjectIndex, String strKey) {
		String sp_Key = cookieKeyListPrefix;
		if (bIsBg)
			sp_Key = cookieKeyListBgPrefix;

		String value = preferences.getString(sp_Key + "_" + ohaIndex + "_" + subProjectIndex, "");

		if (AppConfig.logEnabled) Log.d("TAG", "RemoveCookieKey sub dev begin (key=" + strKey + "): " + value);

		if (("_" + value).indexOf("_" + strKey + "_") != -1) {
			value = ("_" + value).replace("_" + strKey + "_", "_").substring(1);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(sp_Key + "_" + ohaIndex + "_" + subProjectIndex, value);
			editor.commit();

			if (AppConfig.logEnabled) Log.d("TAG", "RemoveCookieKey sub dev done(key=" + strKey + "): " + value);
		}
	}

	public static void addSubDevCookieKey(boolean bIsBg, int ohaIndex, int subProjectIndex, String strKey) {
		String sp_Key = cookieKeyListPrefix;
		if (bIsBg)
			sp_Key = cookieKeyListBgPrefix;

		String value = preferences.getString(sp_Key + "_" + ohaIndex + "_" + subProjectIndex, "");
		if (AppConfig.logEnabled) Log.d("TAG", "AddCookieKey sub dev cp1 (key=" + strKey + "): " + value + strKey + "_" + ohaIndex);
		if (("_" + value).indexOf("_" + strKey + "_") == -1) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(sp_Key + "_" + ohaIndex + "_" + subProjectIndex, value + strKey + "_");
			editor.commit();

			if (AppConfig.logEnabled) Log.d("TAG", "AddCookieKey sub dev done(key=" + strKey + "): " + value + strKey + "_");

		}
	}

	/**
	 * Walks every position in the sub-device list, removing that sub-device's listed cookies and
	 * then its key list; the sub-device list itself stays, so positions keep their meaning for
	 * later lookups.
	 */
	public static void clearSubDevCookies(boolean bIsBg, int ohaIndex) {
		String sp_Key = cookieKeyListPrefix;
		if (bIsBg)
			sp_Key = cookieKeyListBgPrefix;

		String value = preferences.getString(subDevListPrefix + "_" + ohaIndex,
				"");
		String[] subDeviceParam = value.split(recordSeparator);
		// An empty stored list splits into one empty string, so the length test is what returns
		// early for an index that has no sub-devices.
		if (value.length() == 0 || subDeviceParam == null || subDeviceParam.length == 0)
			return;

		String[] keys = null;

		for (int i = 0, len = subDeviceParam.length; i < len; i++) {
			keys = preferences.getString(sp_Key + "_" + ohaIndex + "_" + i, "").split("_");

			for (String _str : keys)
				removeSubDevCookie(bIsBg, ohaIndex, i, _str);

			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(sp_Key + "_" + ohaIndex + "_" + i);
			editor.commit();
		}
	}

	/**
	 * Mirrors removeCookie with the sub-device index in the key; the key-list change is committed
	 * before the value removal.
	 */
	public static boolean removeSubDevCookie(boolean bIsBg, int ohaIndex, int subProjectIndex, String strKey) {
		String sp_Key = cookieFlagPrefix;
		if (bIsBg)
			sp_Key = cookieFlagBgPrefix;

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(sp_Key + "_"  + ohaIndex + "_" + subProjectIndex + "_" + strKey);

		removeSubDevCookieKey(bIsBg, ohaIndex, subProjectIndex, strKey);
		return editor.commit();
	}

	/**
	 * Gives on when no switch has been stored for this index.
	 */
	public static String getSearchBarSwitch(int ohaIndex) {
		String _strIsOnOff = preferences.getString(ohaSearchBarPrefix + ohaIndex, "on");
		if (AppConfig.logEnabled) Log.d("TAG", "SearchBarSwitch GetSearchBarSwitch (ohaindex" + ohaIndex + ")_strIsOnOff=" + _strIsOnOff);
		return _strIsOnOff;
	}

	public static boolean setSearchBarSwitch(int ohaIndex, String _strIsOnOff) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ohaSearchBarPrefix + ohaIndex, _strIsOnOff);
		if (AppConfig.logEnabled) Log.d("TAG", "SearchBarSwitch AddSearchBarSwitch (ohaindex" +  ohaIndex + ")_strIsOnOff=" + _strIsOnOff);
		return editor.commit();
	}

	public static boolean clearSearchBarSwitch(int ohaIndex) {
		SharedPreferences.Editor editor = preferences.edit();
		if (AppConfig.logEnabled) Log.d("TAG", String.format("SearchBarSwitch ClearSearchBarSwitch (ohaindex=%d): ", ohaIndex));
		editor.remove(ohaSearchBarPrefix + ohaIndex);
		return editor.commit();
	}

	/**
	 * Only the first call does anything: it opens the private SETTING store and loads the fields
	 * with the defaults shown, and later calls return at once, even with another Context.
	 */
	public static void init(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
			OhaSettings.initialized = preferences.getBoolean("Initialized", false);
			OhaSettings.alertMsgShow = preferences.getBoolean("AlertMsgShow", false);
			OhaSettings.destroyTime = preferences.getLong("DestroyTime", -1l);
			OhaSettings.prevMinCntr = preferences.getInt("PrevMinCntr", 0);
			OhaSettings.prevSecCntr = preferences.getInt("PrevSecCntr", 0);

			OhaSettings.intensity = preferences.getInt("intensity", 6);
			OhaSettings.frequency = preferences.getInt("Frequency", 4);
			OhaSettings.pulseWidth = preferences.getInt("pulsewidth", 4);
			
			OhaSettings.hour = preferences.getInt("hour", 0);
			OhaSettings.minute = preferences.getInt("min", 20);
			OhaSettings.second = preferences.getInt("sec", 0);

            OhaSettings.burnChkMsgShow = preferences.getBoolean("mbIsBurnChkMsgShow", true);

            // The default comes from OhaOptions.defaultTestUrlApp rather than a literal.
            OhaSettings.testUrlApp = preferences.getBoolean("mbIsTestUrlApp", OhaOptions.defaultTestUrlApp);

            OhaSettings.initUiFail = preferences.getBoolean("mbIsInitUiFail", false);

            // The empty URL part means this reads the same key that getOhaCtrlOption reads for an
            // empty string.
            OhaSettings.ohaCtrlOption = preferences.getString("mstrOhaCtrlOption_", "");

            OhaSettings.apiUiIntegratedVersion = preferences.getString("mstrApiUiIntegratedVersion", "");

            OhaSettings.showBlueFloatingBtn = preferences.getInt("mbIsShowBlueFloatingBtn", 0);

			OhaSettings.autoGo2Foreground = preferences.getBoolean("mAutoGo2Foreground_new", false);

			OhaSettings.showPowerSavingMsg = preferences.getBoolean("mShowPowerSaveingMsg", true);

			OhaSettings.showOtgSwitchChkMsg = preferences.getBoolean("mShowOtgSwitchChkMsg", true);

			OhaSettings.clickBlueBtnOnce = preferences.getBoolean("mnClickBlueBtnOnce", false);

			OhaSettings.devManagerMapData = preferences.getString("mstrDevManagerMapData", "");

			OhaSettings.availDevCount = preferences.getInt("mnAvaildevCount", -1);

			OhaSettings.devUsageCount = preferences.getInt("mnDevUsageCount", -1);

            OhaSettings.singlePageApp = preferences.getString("mIsSinglePageApp", "OFF");

            OhaSettings.showBluetoothCtrl = preferences.getString("mIsShowBluetoothCtrl", "ON");

            OhaSettings.singlePageSoftwareUrl = preferences.getString("PREFS_mSinglePageSoftwareUrl", "");
            OhaSettings.singlePageConfigUrl = preferences.getString("PREFS_mSinglePageconfigUrl", "");
            OhaSettings.singlePageModelName = preferences.getString("PREFS_mSinglePageModelName", "");
            OhaSettings.lateUseDate = preferences.getString("PREFS_mLateUseDate", "");


        }
	}

	/**
	 * Maps the reduced mini-app URL to a reduced background URL, which getMiniAppGbUrl reads back
	 * and clearMiniAppGbUrl removes.
	 */
	public static boolean setMiniAppGbUrl(String strMiniUrl, String strMoveOutUrl) {
		strMiniUrl = toNonFileNameUrl(strMiniUrl);
		strMoveOutUrl = toNonFileNameUrl(strMoveOutUrl);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(miniAppBgUrlSavePrefix + strMiniUrl, strMoveOutUrl);
		if (AppConfig.logEnabled) Log.d("TAG", "AddMiniAppGbUrlFlag : " + strMiniUrl + ";" + strMoveOutUrl);
		return editor.commit();
	}

	/**
	 * Only true is written here; clearMiniAppFlag removes the key.
	 */
	public static boolean addMiniAppFlag(String strMiniUrl) {
		strMiniUrl = toNonFileNameUrl(strMiniUrl);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(miniAppSaveKeyPrefix + strMiniUrl, true);
		if (AppConfig.logEnabled) Log.d("TAG", "AddMiniAppFlag : " + strMiniUrl);
		return editor.commit();
	}

    /**
     * isLoadUiOnPlug defaults to true, so storing false is what turns this off for a URL.
     */
    public static boolean setIsLoadUiOnPlug(String strMiniUrl, boolean bIsLoadUiOnPlug) {
        strMiniUrl = toNonFileNameUrl(strMiniUrl);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(loadUiOnPlugPrefix + strMiniUrl, bIsLoadUiOnPlug);
		AppLog.logInfo("AddIsLoadUiOnPlug : " + strMiniUrl + ";" + bIsLoadUiOnPlug);
        return editor.commit();
    }

    public static boolean isLoadUiOnPlug(String strMiniUrl) {
		AppLog.logInfo("GetMiniAppIsLoadUiOnPlug ;strMiniUrl=" + strMiniUrl + ";start");

        String _newPath = toNonFileNameUrl(strMiniUrl);

        boolean bIsLoadUiOnPlug = preferences.getBoolean(loadUiOnPlugPrefix + _newPath, true);
		AppLog.logInfo("GetMiniAppIsLoadUiOnPlug ;strMiniUrl=" + strMiniUrl + ";bIsLoadUiOnPlug=" + bIsLoadUiOnPlug);
        return bIsLoadUiOnPlug;
    }


    public static boolean setSaveCache(String strMiniUrl, boolean bIsSaveCache) {
        strMiniUrl = toNonFileNameUrl(strMiniUrl);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(saveCacheSuffix + strMiniUrl, bIsSaveCache);
        if (AppConfig.logEnabled) Log.d("TAG", "SaveCache : " + strMiniUrl + ";" + bIsSaveCache);
        return editor.commit();
    }

    /**
     * Defaults to true when nothing is stored for the reduced URL.
     */
    public static boolean isSaveCache(String strMiniUrl) {
        String _newPath = toNonFileNameUrl(strMiniUrl);
        boolean bIsSaveCache = preferences.getBoolean(saveCacheSuffix + _newPath, true);
		AppLog.logInfo("GetMiniAppIsSaveCache= SaveCache ;strMiniUrl=" + strMiniUrl + ";bIsSaveCache=" + bIsSaveCache);

        return bIsSaveCache;
    }

	/**
	 * True when either the cache-save flag or the mini-app flag is set for the URL; the cache-save
	 * flag is checked first, and both lookups also try the slash-suffixed form.
	 */
	public static boolean isMiniApp(String strMiniUrl) {
		boolean mbIsMiniApp = false;
		if (getUrlCacheSaveFlag(strMiniUrl) == true) {
			mbIsMiniApp = true;
			AppLog.logInfo("app_oha_Settings.GetIsMiniApp mbIsMiniApp cp0=true");
		}
		else if (isMiniAppFlag(strMiniUrl) == true) {
			mbIsMiniApp = true;
			AppLog.logInfo("app_oha_Settings.GetIsMiniApp mbIsMiniApp cp1=true");
		}

		return mbIsMiniApp;
	}

	public static boolean isMiniAppFlag(String strUrl) {
		String _newPath = toNonFileNameUrl(strUrl);
		
        boolean bFlag = preferences.getBoolean(miniAppSaveKeyPrefix + _newPath, false);
		if (AppConfig.logEnabled) Log.d("TAG", "GetMiniAppFlag_1=" + bFlag + ";URL=" + strUrl);
		
		if (bFlag == false) {
			bFlag = preferences.getBoolean(miniAppSaveKeyPrefix + _newPath + "/", false);
			if (AppConfig.logEnabled) Log.d("TAG", "GetMiniAppFlag_2=" + bFlag + ";URL=" + strUrl);
		}
		return bFlag;
	}

	public static String toNonFileNameUrl(String strUrl) {
		if (strUrl == null) return null;
		else if (strUrl.length() == 0 || strUrl.startsWith("api://") || strUrl.startsWith("NA") || strUrl.contains("othe://")) return strUrl;

		if (strUrl.length() == 0) {
			return strUrl;
		}
		
		String _newPath = "";
		
		try {
			AppLog.logInfo("GetNonFileNameUrl cp0.0  strUrl=" + strUrl);
			// Only protocol, host, port and path are carried into the rebuilt URL below, so the
			// query, fragment and user info are dropped.
			URL tUrl = new URL(strUrl);
			_newPath = tUrl.getPath();
			int intPort = tUrl.getPort();

			AppLog.logInfo("GetNonFileNameUrl cp0.0  _newPath=" + tUrl.getPort());



			if (AppConfig.logEnabled) Log.d("TAG", "GetNonFileNameUrl strUrl: " + strUrl + ";_path=" + _newPath);

			// Any dot in the path is treated as a file name, even one in a folder name, so
			// /app/index.html and /v1.2/app are both cut back to their last slash, giving /app/
			// and /v1.2/.
			if (_newPath.length() > 0 && _newPath.contains(".")) {
                _newPath = _newPath.substring(0, _newPath.lastIndexOf("/")+1);
			}


			// getPort returns -1 when the URL has no explicit port, and the three-argument
			// constructor then leaves the port out of the text.
			if(intPort == -1) {
				tUrl = new URL(tUrl.getProtocol(), tUrl.getHost(), _newPath);
			} else {
				tUrl = new URL(tUrl.getProtocol(), tUrl.getHost(), intPort, _newPath);
			}

			_newPath = tUrl.toString();

			if (AppConfig.logEnabled) {
				AppLog.logInfo("GetNonFileNameUrl cp0  _newPath=" + _newPath);
				AppLog.logInfo("GetNonFileNameUrl cp0  _newPath=" + tUrl.getPort());
				AppLog.logInfo("GetNonFileNameUrl cp0  _newPath=" + tUrl.getFile());
				AppLog.logInfo("GetNonFileNameUrl cp0  _newPath=" + tUrl.getProtocol());
				AppLog.logInfo("GetNonFileNameUrl cp0  _newPath=" + tUrl.getAuthority());
			}

			if (_newPath.substring(_newPath.length() - 1).equals("/")) {
				_newPath = _newPath.substring(0, _newPath.length() - 1);
				AppLog.logInfo("GetNonFileNameUrl  cp1 _newPath=" + _newPath);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			AppLog.logError("GetNonFileNameUrl  Exception, message=" + e.getMessage() + ";org url =" + strUrl);
			_newPath = strUrl;
		} 

		return _newPath;
	}

	/**
	 * Stores the date text as given under the prefix plus the index and returns the commit result.
	 */
	public static boolean setOhaUpdateDate(int index, String strDATE) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ohaUpdateDatePrefix + index, strDATE);
		if (AppConfig.logEnabled) Log.d("TAG", "SetOhaUpdateDate (OhaID=" + index + ")strDATE=" + strDATE);
        return editor.commit();
	}

	/**
	 * Gives an empty string when no date has been stored for this index.
	 */
	public static String getOhaUpdateDate(int ohaIndex) {
		String strOhaConfig = preferences.getString(ohaUpdateDatePrefix + ohaIndex, "");
		if (AppConfig.logEnabled) Log.d("TAG", "GetOhaUpdateDate (OhaID=" + ohaIndex + ")strOhaConfig=" + strOhaConfig);
		return strOhaConfig;
	}
	
	public static boolean clearOhaUpdateDate(int ohaIndex) {
		SharedPreferences.Editor editor = preferences.edit();
		if (AppConfig.logEnabled) Log.d("TAG", String.format("ClearOhaUpdateDate (OhaID=%d): ", ohaIndex));
		editor.remove(ohaUpdateDatePrefix + ohaIndex);
		return editor.commit();
	}

	/**
	 * Reduces the URL the same way the setter does, so the removal hits the key setMiniAppGbUrl
	 * wrote.
	 */
	public static boolean clearMiniAppGbUrl(String strMiniUrl) {
		strMiniUrl = toNonFileNameUrl(strMiniUrl);
        SharedPreferences.Editor editor = preferences.edit();
		if (AppConfig.logEnabled) Log.d("TAG", "ClearMiniAppGbUrlFlag strUrl: " + strMiniUrl);
        editor.remove(miniAppBgUrlSavePrefix + strMiniUrl);
        return editor.commit();
    }
	
	/**
	 * Returns an empty string when neither the reduced URL nor its slash-suffixed form has a
	 * stored background URL.
	 */
	public static String getMiniAppGbUrl(String strMiniUrl) {
		//轉化成標準url,這樣就不管是以index.xxx,還是以/結尾都是以標準的url進行存儲了
		strMiniUrl = toNonFileNameUrl(strMiniUrl);

		String strGbUrl = preferences.getString(miniAppBgUrlSavePrefix + strMiniUrl, "");
		AppLog.logInfo("GetMiniAppGbUrlFlag_1=;_newPath=" + strMiniUrl + ";URL=" + strGbUrl);

		if (strGbUrl.length() == 0) {
			strGbUrl = preferences.getString(miniAppBgUrlSavePrefix + strMiniUrl + "/", "");
			AppLog.logInfo("GetMiniAppGbUrlFlag_2=;URL=" + strGbUrl);
		}
		return strGbUrl;
	}

	/**
	 * Removes the background URL first and passes the raw URL, because clearMiniAppGbUrl reduces
	 * it on its own.
	 */
	public static boolean clearMiniAppFlag(String strMiniUrl) {
		OhaSettings.clearMiniAppGbUrl(strMiniUrl);

		strMiniUrl = toNonFileNameUrl(strMiniUrl);
        SharedPreferences.Editor editor = preferences.edit();
		if (AppConfig.logEnabled) Log.d("TAG", "mtrMiniAppSaveKey strUrl: " + strMiniUrl);
        editor.remove(miniAppSaveKeyPrefix + strMiniUrl);
        return editor.commit();
    }
}
