package com.syvimex.home;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.config.AppPrefs;
import app.util.AppLog;
import app.util.PopupHelper;
import app.util.SoundPlayer;

import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.webctrl.WebCameraActivity;

/**
 * The app's main Activity and launcher: loads the settings, then shows the page pager.
 */
public class Home extends FragmentActivity {

    public Context context;
    public Handler mainHandler;
    public OHAViewPager pager;
    /** The orientation the pages ask for; the controller page reapplies it when it resumes. */
    public int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private SoundPlayer soundPlayer;
    public BrightnessController brightnessController;
    DialogHelper dialogHelper;
    /** Text scale of the terms and policy popups. */
    public float dialogScale = 1f;
    /** Polled by LanguageSwitcher before it starts Home again. */
    public volatile boolean draggingFloat;
    private NetworkManager ohaWebCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mainHandler = new Handler(Looper.getMainLooper());
        AppPrefs.init(this);
        OhaSettings.init(this);
        AppConfig.applySettings();
        ohaWebCtrl = new NetworkManager(this);
        setContentView(R.layout.home);
        pager = (OHAViewPager) findViewById(R.id.pager);
        brightnessController = new BrightnessController(this, mainHandler);
        dialogHelper = new DialogHelper(this);
        if (!AppPrefs.isInitialTermsAgreed) {
            PopupHelper.showTermsView(pager, this, getString(R.string.agreement), dialogScale, true);
        }
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus == null) focus = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public void checkUsbHostAndDevice(boolean checkHost, boolean afterTerms) {
        // GAP(home): the USB host and device check that opens DialogHelper's OTG dialogs
    }

    public void updateFloatIcon() {
        // GAP(home): posts SetDeviceIconVisibility
    }

    public void startBtScan(boolean allowBack) {
        // GAP(home): posts StartBluetoothScan
    }

    public void markBtDevScan() {
        // GAP(home)
    }

    public void handleBack() {
        // GAP(home): the back-key logic
    }

    public void showLoadingMessage() {
        // GAP(home)
    }

    public void hidePluginPage(boolean hide) {
        // GAP(home)
    }

    /**
     * Hides the system navigation bar until the user swipes it back (the manual's panels call it
     * when they take over the screen).
     */
    public void hideNavigation() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The theme's action bar height in pixels.
     */
    public int getActionBarHeight() {
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /** A countdown run reached 0:00:00: the end sound, vibration and message, as the settings allow. */
    public void onCountdownFinished() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(this);
        }
        soundPlayer.playVocalization();
        if (AppPrefs.endVibrateEnabled) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
        }
        if (AppPrefs.showEndMessage) {
            Toast.makeText(this, R.string.pro_countdown_finished, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows Home's own action bar again after a panel's custom bar; keepCustomView leaves that
     * custom view in place.
     */
    public void showActionBar(boolean keepCustomView) {
        ActionBar actionBar = getActionBar();
        if (!keepCustomView) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        actionBar.show();
    }

    /** The web layer's server access: host choice, HTTP and the JSON cache fallback. */
    public NetworkManager getOhaWebCtrl() {
        return ohaWebCtrl;
    }

    public void logEvent(String broadcastType, String msg, boolean isPlugInEvent) {
        // GAP(home): homeManager.logEvent(broadcastType, msg, isPlugInEvent)
        AppLog.logInfo(broadcastType + ": " + msg);
    }

    public boolean deleteUpdateData(String appId, String appVersion, String appPath) {
        return false; // GAP(home): homeManager.deleteUpdateData(appId, appVersion, appPath)
    }

    public void setAppConfig(boolean reset, String dbFileName, OhaConfig config) {
        // GAP(home): applies a page's config to the app once HomeManager is in the build
    }

    /** Shows url in the page that serves it; false leaves it to the calling WebView. */
    public boolean switchUrlPage(String model, String configUrl, String url) {
        return false; // GAP(home): needs HomeManager's page list
    }

    // [webpages] what the device pages ask of Home

    /** oha://qrcode from the page at pageIndex: the QR code scanner page. */
    public void showTipDialog(int pageIndex) {
        startActivity(new Intent(this, WebCameraActivity.class));
    }

    /** Shows (View.VISIBLE) or hides Home's action bar. */
    public void setActionBarShown(int visibility) {
        if (visibility == View.VISIBLE) {
            getActionBar().show();
        } else {
            getActionBar().hide();
        }
    }

    public void setOhaPagerState(boolean minimized, int pageIndex) {
        // GAP(home): the pager's state while a page's controller is minimized
    }

    // The plugged device, as homeManager (the pages' plugInMgr) knows it.
    public int getPlugInDevId() {
        return -1; // GAP(home): homeManager.plugInDevId
    }

    public String getPlugInSoftUrl() {
        return ""; // GAP(home): homeManager.softUrl
    }

    public String getDeviceUuid(int devId) {
        return ""; // GAP(home): homeManager.getDeviceUuid(devId)
    }

    public String getFwVersion(int devId) {
        return ""; // GAP(home): homeManager.getFwVersion(devId)
    }

    public String getSerialId(int devId) {
        return ""; // GAP(home): homeManager.getSerialId(devId)
    }

    public boolean isBluetooth(int devId) {
        return false; // GAP(home): homeManager.isBluetooth(devId)
    }
}
