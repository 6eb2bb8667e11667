/*
 * Mirrors one private SharedPreferences file into public static fields, so the rest of the app can
 * read settings without touching storage. init must run before anything else: it opens the file
 * once and loads every mirrored field with its default, and all other methods use prefs. Setters
 * write their keys, commit synchronously and then update the matching field. The get and save
 * methods instead build per-device keys from a fixed prefix, a serial number or device index, and
 * an optional title, subtitle or classification part, and read or write them with no field copy.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import app.datalog.Logger;
import app.bratalia.core.AppConstants;

/**
 * App settings
 */
public abstract class AppPrefs {

/**
 * These are static mirrors of stored settings. They hold Java defaults (false, 0, null) until init
 * loads them, and a setter changes one only after its commit, so assigning a field directly is
 * never persisted.
 */
public static boolean isSleepMode;


public static boolean isInitialDone;
public static boolean isHomePageNetLoadDone;
public static boolean isInitialTermsAgreed;
public static boolean showEndMessage;
public static boolean isSleepModeChecked;
public static String sounds;
public static boolean endSoundEnabled;
public static boolean endVibrateEnabled;
public static boolean usbOtgHostOk;
public static int usbOtgStatus;
public static String sentOkDeviceInfo;
public static int lastTab;
public static boolean haveBrataliaPro;
public static int tabBrataliaProIndex;
public static int gridViewWidth;
public static int homeWebViewHeight;
public static boolean inChina;
public static boolean forYm;
public static boolean autoUpdateMode;
public static int donotUpdateVersionCode;
public static String donotUpdateDate;
public static String appVersion;
public static int appVersionCode;
public static String lastCheckUpdateDate;
public static boolean showOtgErrorDialogOnInit;
public static boolean showUserInfo;
public static boolean isForGmp;
public static String longitude;
public static String latitude;
public static int batteryAlarmLevel;
public static int batteryTemperatureAlarmLevel;
public static boolean showBleFloatButton;
public static boolean showFixViewMessage;
/**
 * Null until init runs. The prefs == null test in init makes later init calls do nothing, so a
 * different context passed later is ignored.
 */
private static SharedPreferences prefs;
/**
 * loadPageIndexes reads this prefix as <prefix>_size and <prefix>_<i>. The other key names below
 * build the per-device keys of the get and save methods.
 */
static String pageIndexKeyPrefix = "strOhaIndexName1";
static String favoritePageKey = "FaroritePage";
static String devOrgUrlKey = "DevOrgUrl";
static String devLastUrlKey = "DevLasterUrl";
static String bluetoothAddressKey = "BluetoothAdd";
/**
 * These two strings are the values saveBluetoothState stores. getBluetoothState returns the
 * disconnect string for any serial that was never saved.
 */
public static String bluetoothConnectValue = "Bluetooth_connect";
static String bluetoothDisconnectValue = "Bluetooth_disconnect";
static String pageIndexKey = "OhaPageIndex";
static String titleKey = "Title";
static String subTitleKey = "SubTitle";

/**
 * Setter pattern used throughout: put the key, commit synchronously, then update the field. The
 * commit result is not checked, so the field changes even if the write failed.
 */
public static void setInitialTermsAgreed(boolean mbIsInitialTermsAgree) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsInitialTermsAgree", mbIsInitialTermsAgree);
  editor.commit();
  isInitialTermsAgreed = mbIsInitialTermsAgree;
}

public static void setSleepMode(boolean mbIsSleepMode) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("IsSleepMode", mbIsSleepMode);
  editor.commit();
  isSleepMode = mbIsSleepMode;
}

public static void setDonotUpdateDate(String mStrDonotUpdateDate) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString("mStrDonotUpdateDate", mStrDonotUpdateDate);
  editor.commit();
  donotUpdateDate = mStrDonotUpdateDate;
}

public static void setLatitude(String mStrLAT) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString("mStrLAT", mStrLAT);
  editor.commit();
  latitude = mStrLAT;
}

public static void setLongitude(String mStrLON) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString("mStrLON", mStrLON);
  editor.commit();
  Logger.info("setStrLON :  " + mStrLON);
  longitude = mStrLON;
}

public static void setLastCheckUpdateDate(String mStrLastCheckUpdateDate) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString("mStrLastCheckUpdateDate", mStrLastCheckUpdateDate);
  editor.commit();
  lastCheckUpdateDate = mStrLastCheckUpdateDate;
}

public static void setSentOkDeviceInfo(String mStrSentOkDeviceInfo) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString("mStrSentOkDeviceInfo", mStrSentOkDeviceInfo);
  editor.commit();
  sentOkDeviceInfo = mStrSentOkDeviceInfo;
}

public static void setAutoUpdateMode(boolean mbIsAutoUpdateMode) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsAutoUpdateMode_ver3", mbIsAutoUpdateMode);
  editor.commit();
  autoUpdateMode = mbIsAutoUpdateMode;
}

public static void setEndSoundEnabled(boolean mbIsEnableEndSound) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsEnableEndSound", mbIsEnableEndSound);
  editor.commit();
  endSoundEnabled = mbIsEnableEndSound;
}

public static void setForGmp(boolean mbIsForGmp) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsForGmp", mbIsForGmp);
  editor.commit();
  isForGmp = mbIsForGmp;
}

public static void setForYm(boolean bIsForYm) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("bIsForYm", bIsForYm);
  editor.commit();
  forYm = bIsForYm;
}

/**
 * In demo mode this returns before touching storage or the field, so both keep their earlier
 * value.
 */
public static void setHaveBrataliaPro(boolean mbIsHaveBrataliaPro) {
  if (AppConstants.isDemoMode) {
    return;
  }

  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsHaveBrataliaPro", mbIsHaveBrataliaPro);
  editor.commit();
  haveBrataliaPro = mbIsHaveBrataliaPro;

}

public static void setInChina(boolean mbIsInChina) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsInChina", mbIsInChina);
  editor.commit();
  inChina = mbIsInChina;
}

public static void setShowOtgErrorDialogOnInit(boolean mbIsInitAppShowOtgErrorDlog) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsInitAppShowOtgErrorDlog", mbIsInitAppShowOtgErrorDlog);
  editor.commit();
  showOtgErrorDialogOnInit = mbIsInitAppShowOtgErrorDlog;
}

public static void setShowUserInfoOnInit(boolean mbIsInitAppShowUserInfo) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsInitAppShowUserInfo", mbIsInitAppShowUserInfo);
  editor.commit();
  showUserInfo = mbIsInitAppShowUserInfo;
}

/**
 * Derives usbOtgStatus from the flag, 1 for true and -1 for false, and commits both keys in one
 * write. The 0 that init falls back to therefore marks a status this method never set.
 */
public static void setUsbOtgHostOk(boolean mbIsUSB_OTG_HostOk) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsUSB_OTG_HostOk", mbIsUSB_OTG_HostOk);
  if (mbIsUSB_OTG_HostOk) {
    usbOtgStatus = 1;
  } else {
    usbOtgStatus = -1;
  }
  editor.putInt("mUsbOtgStatus", usbOtgStatus);
  editor.commit();
  usbOtgHostOk = mbIsUSB_OTG_HostOk;
}

public static void setDonotUpdateVersionCode(int mnDonotUpdateVersionCode) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putInt("mnDonotUpdateVersionCode", mnDonotUpdateVersionCode);
  editor.commit();
  donotUpdateVersionCode = mnDonotUpdateVersionCode;
}

public static void setTabBrataliaProIndex(int mnTabBrataliaProIndex) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putInt("mnTabBrataliaProIndex", mnTabBrataliaProIndex);
  editor.commit();
  tabBrataliaProIndex = mnTabBrataliaProIndex;
}

public static void setSounds(String mstrSounds) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString("mstrSounds", mstrSounds);
  editor.commit();
  sounds = mstrSounds;
}

/**
 * Reads the classification-specific page index. For serial A1, classification main and index 3 the
 * key is OhaPageIndex_A1_main_3, and -1 is returned when nothing was saved.
 */
public static int getPageIndexForPair(String serialNumber, String classification, int index) {
  String key = pageIndexKey + "_" + serialNumber + "_" + classification + "_" + String.format("%d", index);
  int result = prefs.getInt(key, -1);
  if (AppConstants.isDebugLogging) {
    Log.d("TAG", "oha_page_index (get): " + serialNumber + "_" + classification + "_" + String.format("%d", index) + ":" + result);
  }
  return result;
}

/**
 * Same lookup without the classification part; for serial A1 and index 3 the key is
 * OhaPageIndex_A1_3. savePageIndexForPair also writes this key, so the result is the last index
 * saved by either save method.
 */
public static int getPageIndex(String serialNumber, int index) {
  String key = pageIndexKey + "_" + serialNumber + "_" + String.format("%d", index);
  int result = prefs.getInt(key, -1);
  if (AppConstants.isDebugLogging) {
    Log.d("TAG", "oha_page_index (get): " + serialNumber + "_" + String.format("%d", index) + ":" + result);
  }
  return result;
}

/**
 * The key is OhaPageIndex_A1_SubTitle_3 for serial A1 and index 3. A missing entry comes back as
 * the four-letter text null rather than a null reference, so it looks the same as a stored text
 * null.
 */
public static String getPageSubtitle(String serialNumber, int index) {
  String key = pageIndexKey + "_" + serialNumber + "_" + subTitleKey + "_" + String.format("%d", index);
  String result = prefs.getString(key, "null");
  if (AppConstants.isDebugLogging) {
    Log.d("TAG", "oha_page_index (get): " + serialNumber + "_" + String.format("%d", index) + ":" + result);
  }
  return result;
}

/**
 * The key is OhaPageIndex_A1_Title_3 for serial A1 and index 3, and the text null is returned when
 * the title is missing.
 */
public static String getPageTitle(String serialNumber, int index) {
  String key = pageIndexKey + "_" + serialNumber + "_" + titleKey + "_" + String.format("%d", index);
  String title = prefs.getString(key, "null");
  if (AppConstants.isDebugLogging) {
    Log.d("TAG", "oha_page_index (get): " + serialNumber + "_" + String.format("%d", index) + ":" + title);
  }
  return title;
}

/**
 * The key is DevLasterUrl_2 for device index 2, written by saveDevLastUrl. Like getDevOrgUrl, it
 * falls back to the text null.
 */
public static String getDevLastUrl(int nDevIndex) {
  String key = String.format("%s_%d", devLastUrlKey, nDevIndex);
  return prefs.getString(key, "null");
}

public static String getDevOrgUrl(int nDevIndex) {
  String key = String.format("%s_%d", devOrgUrlKey, nDevIndex);
  return prefs.getString(key, "null");
}

/**
 * The key is BluetoothAdd_A1 for serial A1, and the value is one of the two state strings.
 */
public static String getBluetoothState(String serialNumber) {
  return prefs.getString(bluetoothAddressKey + "_" + serialNumber, bluetoothDisconnectValue);
}

/**
 * The key is FaroritePage_A1 for serial A1, and the text null is returned when no favorite is
 * stored.
 */
public static String getFavoritePage(String serialNumber) {
  return prefs.getString(favoritePageKey + "_" + serialNumber, "null");
}

/**
 * Unlike the setters, the save methods return commit's result, so a caller can see a failed write.
 */
public static boolean saveDevLastUrl(int nDevIndex, String strUrl) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString(String.format("%s_%d", devLastUrlKey, nDevIndex), strUrl);
  return editor.commit();
}

public static boolean saveDevOrgUrl(int nDevIndex, String strUrl) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString(String.format("%s_%d", devOrgUrlKey, nDevIndex), strUrl);
  return editor.commit();
}

/**
 * Loads each field once with its default. Each key must match its setter's key exactly, including
 * suffixes such as _ver3 on the auto-update key, or the saved value is not found and the default
 * is used. Notable defaults: sounds falls back to crrect_answer3.ogg, inChina and autoUpdateMode
 * to true, the two battery alarm levels to 20 and 50, and the date and device-info strings to the
 * text null.
 */
public static void init(Context context) {
  if (prefs == null) {
    prefs = context.getSharedPreferences("omassage", Context.MODE_PRIVATE);
    isSleepMode = prefs.getBoolean("IsSleepMode", false);
    isSleepModeChecked = prefs.getBoolean("mbIsChkDoneSleepMode", false);
    appVersion = prefs.getString("mstrAppVersion", "1.0");
    appVersionCode = prefs.getInt("mnAppVersionCode", 0);
    isInitialDone = prefs.getBoolean("IsInitialDone", false);
    isHomePageNetLoadDone = prefs.getBoolean("mbIsHomePageNetLoadDone3", false);
    isInitialTermsAgreed = prefs.getBoolean("mbIsInitialTermsAgree", false);
    showEndMessage = prefs.getBoolean("mbIsShowEndMdssage", true);
    sounds = prefs.getString("mstrSounds", "crrect_answer3.ogg");
    endSoundEnabled = prefs.getBoolean("mbIsEnableEndSound", true);
    endVibrateEnabled = prefs.getBoolean("mbIsEnableEndVibrate", true);
    usbOtgHostOk = prefs.getBoolean("mbIsUSB_OTG_HostOk", true);
    usbOtgStatus = prefs.getInt("mUsbOtgStatus", 0);
    sentOkDeviceInfo = prefs.getString("mStrSentOkDeviceInfo", "null");
    lastTab = prefs.getInt("mnLastTab", 0);
    tabBrataliaProIndex = prefs.getInt("mnTabBrataliaProIndex", -1);
    gridViewWidth = prefs.getInt("mnGridViewWidth2", 0);
    homeWebViewHeight = prefs.getInt("nHomeWebViewHieght", 0);
    haveBrataliaPro = prefs.getBoolean("mbIsHaveBrataliaPro", false);
    inChina = prefs.getBoolean("mbIsInChina", true);
    forYm = prefs.getBoolean("bIsForYm", false);
    autoUpdateMode = prefs.getBoolean("mbIsAutoUpdateMode_ver3", true);
    donotUpdateVersionCode = prefs.getInt("mnDonotUpdateVersionCode", 0);
    donotUpdateDate = prefs.getString("mStrDonotUpdateDate", "null");
    lastCheckUpdateDate = prefs.getString("mStrLastCheckUpdateDate", "null");
    showOtgErrorDialogOnInit = prefs.getBoolean("mbIsInitAppShowOtgErrorDlog", true);
    showUserInfo = prefs.getBoolean("mbIsInitAppShowUserInfo", true);
    isForGmp = prefs.getBoolean("mbIsForGmp", false);
    longitude = prefs.getString("mStrLON", "0");
    latitude = prefs.getString("mStrLAT", "0");
    batteryAlarmLevel = prefs.getInt("mnBatteryAlarm", 20);
    batteryTemperatureAlarmLevel = prefs.getInt("mnBatteryTemperatureAlarm", 50);
    showBleFloatButton = prefs.getBoolean("mbIsShowBleFloatBtn", true);
    showFixViewMessage = prefs.getBoolean("mbIsShowFixViewMessage", true);
  }
}

/**
 * Rebuilds an int array from <prefix>_size and the string entries <prefix>_0 to <prefix>_(size-1);
 * with a size of 2 it reads strOhaIndexName1_0 and strOhaIndexName1_1. A size of 0, the default,
 * gives an empty array. A missing or non-numeric entry makes Integer.parseInt throw
 * NumberFormatException.
 */
public static int[] loadPageIndexes() {
  int size = prefs.getInt(AppPrefs.pageIndexKeyPrefix + "_size", 0);
  String[] array = new String[size];
  int[] array2 = new int[size];
  for (int i = 0; i < size; i++) {
    array[i] = prefs.getString(AppPrefs.pageIndexKeyPrefix + "_" + i, null);
    array2[i] = Integer.parseInt(array[i]);
    if (AppConstants.isDebugLogging)
      Log.d("TAG", "oha_page_index (load): " + AppPrefs.pageIndexKeyPrefix + "_" + i + ":" + array2[i]);
  }
  return array2;
}

/**
 * First writes the plain key through savePageIndex in its own commit, then the classification key.
 * Only the second commit's result is returned, so a true result does not show that the first write
 * succeeded.
 */
public static boolean savePageIndexForPair(String serialNumber, String classification, int index, int result) {
  savePageIndex(serialNumber, index, result);
  SharedPreferences.Editor editor = prefs.edit();
  editor.putInt(pageIndexKey + "_" + serialNumber + "_" + classification + "_" + String.format("%d", index), result);
  if (AppConstants.isDebugLogging) {
    Log.d("TAG", "oha_page_index (save): " + serialNumber + "_" + classification + "_" + String.format("%d", index) + ":" + result);
  }
  return editor.commit();
}

public static boolean savePageIndex(String serialNumber, int index, int result) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putInt(pageIndexKey + "_" + serialNumber + "_" + String.format("%d", index), result);
  if (AppConstants.isDebugLogging) {
    Log.d("TAG", "oha_page_index (save): " + serialNumber + "_" + String.format("%d", index) + ":" + result);
  }
  return editor.commit();
}

/**
 * Stores under OhaPageIndex_<serial>_SubTitle_<index>, the key that getPageSubtitle reads.
 */
public static boolean savePageSubtitle(String serialNumber, int index, String result) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString(pageIndexKey + "_" + serialNumber + "_" + subTitleKey + "_" + String.format("%d", index), result);
  if (AppConstants.isDebugLogging) {
    Log.d("TAG", "oha_page_index (save): " + serialNumber + "_" + result + "_" + String.format("%d", index) + ":" + result);
  }
  return editor.commit();
}

/**
 * Stores under OhaPageIndex_<serial>_Title_<index>, the key that getPageTitle reads.
 */
public static boolean savePageTitle(String serialNumber, int index, String result) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString(pageIndexKey + "_" + serialNumber + "_" + titleKey + "_" + String.format("%d", index), result);
  if (AppConstants.isDebugLogging) {
    Log.d("TAG", "savePageTitleByOnaIndex (save): " + serialNumber + "_" + result + "_" + String.format("%d", index) + ":" + result);
  }
  return editor.commit();
}

/**
 * Stores a fixed string rather than a boolean, so getBluetoothState returns one of the two state
 * strings for any serial saved here.
 */
public static boolean saveBluetoothState(String serialNumber, boolean isConnected) {
  SharedPreferences.Editor editor = prefs.edit();

  if (isConnected) {
    editor.putString(bluetoothAddressKey + "_" + serialNumber, bluetoothConnectValue);
  } else {
    editor.putString(bluetoothAddressKey + "_" + serialNumber, bluetoothDisconnectValue);
  }

  return editor.commit();
}

/**
 * Overwrites the single favorite for the serial, which getFavoritePage reads back.
 */
public static boolean saveFavoritePage(String serialNumber, String strUrl) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString(favoritePageKey + "_" + serialNumber, strUrl);
  return editor.commit();
}

/**
 * The version setters follow the same commit-then-field pattern; init falls back to 1.0 and 0 when
 * nothing has been stored.
 */
public static void setAppVersion(String mstrAppVersion) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString("mstrAppVersion", mstrAppVersion);
  editor.commit();
  appVersion = mstrAppVersion;
}

public static void setAppVersionCode(int mnAppVersionCode) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putInt("mnAppVersionCode", mnAppVersionCode);
  editor.commit();
  appVersionCode = mnAppVersionCode;
}

public static void setChkDoneSleepMode(boolean mbIsChkDoneSleepMode) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsChkDoneSleepMode", mbIsChkDoneSleepMode);
  editor.commit();
  isSleepModeChecked = mbIsChkDoneSleepMode;
}

public static void setEndVibrateEnabled(boolean mbIsEnableEndVibrate) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsEnableEndVibrate", mbIsEnableEndVibrate);
  editor.commit();
  endVibrateEnabled = mbIsEnableEndVibrate;
}

public static void setHomePageNetLoadDone(boolean mbIsHomePageNetLoadDone) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsHomePageNetLoadDone3", mbIsHomePageNetLoadDone);
  editor.commit();
  isHomePageNetLoadDone = mbIsHomePageNetLoadDone;
}

public static void setInitialDone(boolean mbIsInitialDone) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("IsInitialDone", mbIsInitialDone);
  editor.commit();
  isInitialDone = mbIsInitialDone;
}

public static void setShowBleFloatButton(boolean mbIsShowBleFloatBtn) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsShowBleFloatBtn", mbIsShowBleFloatBtn);
  editor.commit();
  showBleFloatButton = mbIsShowBleFloatBtn;
}

public static void setShowEndMessage(boolean mbIsShowEndMdssage) {
  SharedPreferences.Editor editor = prefs.edit();
  editor.putBoolean("mbIsShowEndMdssage", mbIsShowEndMdssage);
  editor.commit();
  showEndMessage = mbIsShowEndMdssage;
}

}
