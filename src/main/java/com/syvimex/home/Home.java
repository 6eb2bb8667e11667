package com.syvimex.home;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.config.AppPrefs;
import tables.BluetoothTables;
import app.devicecheck.DeviceCheckPanel;
import app.devicecheck.InfoFragment;
import app.update.UpdateChecker;
import app.util.AppLog;
import app.util.PopupHelper;
import app.util.SoundPlayer;

import com.syvimex.OHA.OhaBurnDialog;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.utility.DragFloatActionButton;
import com.syvimex.usermanual.fra_user_manual_main;
import com.syvimex.webctrl.WebCameraActivity;

import devicemanager.DevManagerListView;
import devicemanager.DevManagerWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's main Activity and launcher: loads the settings, then shows the page tabs (the info
 * page, the user manual, the brataLia controller and one web page per device page) and follows the
 * devices that are plugged in through HomeManager.
 */
public class Home extends FragmentActivity {

    /** Held while a device run is on (InfoFragment makes it per the sleep mode setting). */
    public static PowerManager.WakeLock wakeLock;

    public Context context;
    public Handler mainHandler;
    public OHAViewPager pager;
    /** The orientation the pages ask for; the controller page reapplies it when it resumes. */
    public int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /** The app's sounds: the end sound, the pages' sound events and their volume. */
    public SoundPlayer infoListener;
    public BrightnessController brightnessController;
    DialogHelper dialogHelper;
    /** Text scale of the terms and policy popups. */
    public float dialogScale = 1f;
    /** Polled by LanguageSwitcher before it starts Home again. */
    public volatile boolean draggingFloat;
    private NetworkManager ohaWebCtrl;

    public HomeManager homeManager;
    /** The pager's pages: the fixed tabs, then the device pages in tab order. */
    public ArrayList fragmentList = new ArrayList();
    public PageVersionItem fragmentAdapter2;
    public fra_user_manual_main userManualFragment;
    InfoFragment infoFragment;
    /** The device manager's page, which lists the pages and the plugged device. */
    DevManagerWebView activeWebFragment;
    /** The device button (OhaSettings.showBlueFloatingBtn): it opens the device manager. */
    public DragFloatActionButton deviceFloatButton;
    View searchLayout;
    View fourthPanel;
    View leftPanel;
    ViewGroup searchLayout2;
    ViewGroup bottomBarLayout;
    /** The pager's current page, and the last page to return to after a reload. */
    int currentIndex = 0;
    int lastPageIndex = 0;
    int currentPage = -1;
    int columnCount = 0;
    /** The current web page's load progress, 0..100. */
    volatile int progressStatus = 0;
    String searchQuery = "";
    /** The Bluetooth scan may be left with back. */
    boolean allowBack = false;
    volatile boolean addPageDone = true;
    /** The next page added is the brataLia controller's (its device uuid goes to the device list). */
    boolean isProAddPage = false;
    /** initData has run. */
    boolean flagC = false;
    /** A battery warning is showing: device commands are refused until it is closed. */
    AlertDialog batteryWarning;
    PowerChangedReceiver powerReceiver;
    BatteryChangedReceiver batteryReceiver;
    UpdateChecker updateChecker;
    /** The OTG check that the OTG dialogs' "more" opens. */
    public DeviceCheckPanel deviceCheckPanel;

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
        searchLayout = findViewById(R.id.searchLayout);
        searchLayout2 = (ViewGroup) findViewById(R.id.searchLayout2);
        bottomBarLayout = (ViewGroup) findViewById(R.id.bottomBarLayout);
        fourthPanel = findViewById(R.id.fourthPanel);
        leftPanel = findViewById(R.id.leftPanel);
        deviceFloatButton = (DragFloatActionButton) findViewById(R.id.deviceFloatButton);
        deviceFloatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDevManagerClick();
            }
        });
        infoListener = new SoundPlayer(this);
        brightnessController = new BrightnessController(this, mainHandler);
        dialogHelper = new DialogHelper(this);
        fragmentAdapter2 = new PageVersionItem(getSupportFragmentManager(), pager, fragmentList);
        fragmentAdapter2.setPageChangeListener(new PageVersionItem.PageChangeListener() {
            @Override
            public void onScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onSelected(int index) {
                // the pager's position is the manager's order (its map); currentIndex is the tab's list index
                currentIndex = fragmentAdapter2.getMapId(index);
                extendInfoList();
                pager.setCurrentPageWebView(findCurrentWebFragment());
                updateTabSelection();
            }
        });
        fragmentAdapter2.setPageErrorListener(new PageVersionItem.PageErrorListener() {
            @Override
            public void onError(int index) {
                logEvent("A_EX", "Home page " + index + " could not be shown", false);
            }
        });
        homeManager = new HomeManager(this);
        homeManager.setListener(new DataMainList.PageListListener() {
            @Override
            public void onPagesRefreshed() {
            }

            @Override
            public void onPageChanged() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragmentAdapter2.notifyDataSetChanged();
                    }
                });
            }
        });
        homeManager.initUsbAndBratalia();
        homeManager.setupOhaListeners();
        // The device layer's page events (OHA_DevReady, OHA_DevOff, ...) go to every device page.
        homeManager.setPluginResultListener(new HomeManager.PluginResultListener() {
            @Override
            public void onPluginResult(boolean usbOk, String model, String cmd, String[] args) {
                for (Object f : fragmentList.toArray()) {
                    if (f instanceof FragmentOhaWebCtrl) {
                        runJavaCmd(((FragmentOhaWebCtrl) f).ohaId, cmd, args);
                    }
                }
            }
        });
        registerReceivers();
        homeManager.onAppStart();
        initData(false);
        if (!AppPrefs.isInitialTermsAgreed) {
            PopupHelper.showTermsView(pager, this, getString(R.string.agreement), dialogScale, true);
        }
        handleLaunchExtras(getIntent());
        if (AppConfig.floatingEnabled) {
            FloatingWindowManager.show(this);
        }
        // The delayed update check: at most once a day, unless "not today" was chosen today.
        updateChecker = new UpdateChecker(this);
        try {
            updateChecker.checkUpdateAfterDelay(AppPrefs.inChina, mainHandler);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchExtras(intent);
    }

    /**
     * The launch's extras: started by the plug-in service's timer while the screen was off, Home
     * goes back behind the other apps; a URL (a link to a page) opens in the page that serves it.
     */
    void handleLaunchExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("bIsPowerOnNeedMoveTaskToBack", false)) {
            moveTaskToBack(true);
        }
        if (intent.getBooleanExtra("IsCallByService", false)) {
            AppLog.logInfo("Home started by the plug-in service");
        }
        if (intent.getData() != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            mainHandler.post(new HandleUrlFromIntent(this, intent.getDataString(), getClass().getName()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        extendInfoList();
        homeManager.onResumeHome();
        resumeDevManager(true);
    }

    @Override
    protected void onPause() {
        homeManager.onPauseHome();
        resumeDevManager(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(powerReceiver);
        unregisterReceiver(batteryReceiver);
        homeManager.closeUsbAndDestroy();
        releaseWakeLock();
        super.onDestroy();
    }

    /** file_browser_view's result (code 1): the chosen file opens as a page. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1 && data != null && data.getStringExtra("rootPath") != null) {
            String url = "file://" + data.getStringExtra("rootPath");
            if (!switchUrlPage("", "", url)) {
                submitSearch(url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    // ------------------------------------------------------------------ system state

    /**
     * The screen and battery broadcasts reach only receivers registered at run time. Screen on
     * brings a page left pending while the screen was off; a low battery or a hot one shows a
     * warning while a device is plugged in.
     */
    void registerReceivers() {
        powerReceiver = new PowerChangedReceiver();
        powerReceiver.setonPowerStatus(new PowerChangedReceiver.onPowerStatus() {
            @Override
            public void onPowerStatus(boolean screenOn) {
                if (!screenOn) {
                    return;
                }
                if (homeManager.isEnabled) {
                    homeManager.isEnabled = false;
                    addNewWebPage(homeManager.currentPageId, homeManager.modelName, homeManager.pageName,
                            homeManager.title, homeManager.subtitle, homeManager.normalIcon,
                            homeManager.activeIcon, homeManager.inactiveIcon, homeManager.isDirty);
                }
                if (homeManager.checkBusy(false) && !isAppInForeground(Home.this)) {
                    powerReceiver.CallAppToForeground(500);
                }
            }
        });
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(powerReceiver, screen);
        batteryReceiver = new BatteryChangedReceiver();
        batteryReceiver.setListener(new BatteryChangedReceiver.BatteryListener() {
            @Override
            public void onBatteryChanged(int charge, float temperature) {
                boolean low = charge <= AppPrefs.batteryAlarmLevel;
                boolean hot = temperature >= AppPrefs.batteryTemperatureAlarmLevel;
                if ((low || hot) && homeManager.checkBusy(false) && !hasPendingWarning()) {
                    batteryWarning = new AlertDialog.Builder(Home.this)
                            .setMessage(getString(low ? R.string.home_battery_low : R.string.home_battery_hot))
                            .setPositiveButton(R.string.home_btn_ok, null)
                            .create();
                    batteryWarning.show();
                }
            }
        });
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** A warning the user has not closed yet: device commands are refused meanwhile. */
    public boolean hasPendingWarning() {
        return batteryWarning != null && batteryWarning.isShowing();
    }

    /** Home (or its process) is the app the user sees. */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isScreenInteractive() {
        return ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /** The run's wake lock, as the sleep mode setting asks: the screen dims, or only the CPU stays on. */
    public void reacquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(AppPrefs.isSleepMode ? PowerManager.PARTIAL_WAKE_LOCK
                    : PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakeLock");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus == null) focus = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * A phone without USB host support gets the OTG help dialog; otherwise the first-start notice.
     * Both wait for the terms.
     */
    public void checkUsbHostAndDevice(boolean checkHost, boolean afterTerms) {
        if (!AppPrefs.isInitialTermsAgreed) {
            return;
        }
        if (checkHost && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            AppPrefs.setUsbOtgHostOk(false);
            dialogHelper.showUpdate(true, false);
            return;
        }
        dialogHelper.showTrialDialog();
    }

    /** The USB host is usable (or not): the OTG status the device manager and the retry read. */
    public void onUsbPermission(boolean usbOk) {
        AppPrefs.setUsbOtgHostOk(usbOk);
    }

    /** A USB device is connected: its page's controller goes back to the ready state. */
    public void resumeState() {
        AppPrefs.setUsbOtgHostOk(true);
        dialogHelper.hideCurrentDialog();
    }

    /** A USB device passed its check (told on the USB thread): the run panel is refreshed on the main thread. */
    public void updateOhaUi() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateRunPanel(false);
            }
        });
    }

    /** The USB device failed its check: the app cannot use it. */
    public void showExitDialog() {
        mainHandler.post(new ShowMessageDialog(this, getString(R.string.string_otg_host_init_err)));
    }

    /** The run panel (the controller page) shows the run state again. */
    public void updateRunPanel(boolean running) {
        if (homeManager.homeFragment != null) {
            homeManager.homeFragment.refreshState();
        }
    }

    /** A page asked for the run notification (app event 4): the plug-in service's notification. */
    public void showNotification(boolean show, boolean sound) {
        if (show) {
            startService(new Intent(this, ProViewPluginService.class));
        } else {
            ProViewPluginService.cancelNotification(this, 101);
        }
    }

    /** The device run ended (the device went away, or the controller page's time is over). */
    public void terminate() {
        homeManager.terminateTens();
    }

    /** A countdown run reached 0:00:00: the end sound, vibration and message, as the settings allow. */
    public void onCountdownFinished() {
        infoListener.playVocalization();
        if (AppPrefs.endVibrateEnabled) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
        }
        if (AppPrefs.showEndMessage) {
            Toast.makeText(this, R.string.pro_countdown_finished, Toast.LENGTH_LONG).show();
        }
    }

    /** The controller page resumed: the pages keep their places. */
    public void onProViewResume() {
        setRequestedOrientation(requestedOrientation);
    }

    /** Frequency in Hz of a controller level. */
    public float getDimension(int level) {
        return BluetoothTables.frequencyTable[level];
    }

    /** The controller's mode button: the tabs and the action bar hide while it is set. */
    public void setDisplayFlags(boolean hideTabs, boolean hideBar) {
        setTabsVisible(!hideTabs);
        setActionBarShown(hideBar ? View.GONE : View.VISIBLE);
    }

    /** The manual update check (the settings page, a page's Android_Chk_Update). */
    public void checkUpdate() {
        if (updateChecker == null) {
            updateChecker = new UpdateChecker(this);
        }
        try {
            updateChecker.checkUpdate(AppPrefs.inChina, mainHandler);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void updateFloatIcon() {
        updateFloatButtonVisibility();
    }

    /** The device button shows as the settings say (OhaSettings.showBlueFloatingBtn). */
    public void updateFloatButtonVisibility() {
        mainHandler.post(new SetDeviceIconVisibility(this, OhaSettings.showBlueFloatingBtn));
    }

    public void startBtScan(boolean allowBack) {
        this.allowBack = allowBack;
        mainHandler.post(new StartBluetoothScan(this, allowBack));
    }

    public void markBtDevScan() {
        OhaSettings.setClickBlueBtnOnce(true);
    }

    /** Location is off: Bluetooth scans need it, so its settings are offered. */
    public void showLocationDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.home_location_off)
                .setPositiveButton(R.string.home_btn_ok, (d, w) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .show();
    }

    /**
     * Back: the OTG check, the device manager, the manual's lists and browser, the previous page,
     * then the app leaves (a run keeps going behind).
     */
    public void handleBack() {
        if (deviceCheckPanel != null && deviceCheckPanel.shown) {
            deviceCheckPanel.handleBack();
            return;
        }
        if (devManagerBack()) {
            return;
        }
        if (getCurDisplayMainListPage() == userManualFragment && userManualFragment.handleBack()) {
            return;
        }
        if (currentIndex > 0) {
            switchPage(currentIndex - 1);
        } else {
            moveTaskToBack(true);
        }
    }

    /** The OTG dialogs' "more": the OTG check (DeviceCheckPanel) over the pages. */
    public void showLoadingMessage() {
        if (deviceCheckPanel == null) {
            deviceCheckPanel = new DeviceCheckPanel(this);
            deviceCheckPanel.setListener(new DeviceCheckPanel.Listener() {
                public void onClose() {}
                public void onConfirm() { deviceCheckPanel.hide(); }
            });
        }
        deviceCheckPanel.show((ViewGroup) findViewById(android.R.id.content), getString(R.string.string_dialog_tip));
    }

    /** The OTG dialogs cover the device pages: the current web page hides while one shows. */
    public void hidePluginPage(boolean hide) {
        FragmentOhaWebCtrl page = findCurrentWebFragment();
        if (page != null && page.getView() != null) {
            page.getView().setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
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

    public void setActionBarShown(int visibility) {
        if (visibility == View.VISIBLE) {
            getActionBar().show();
        } else {
            getActionBar().hide();
        }
    }

    /** The page tabs (the action bar's title shows the current page's). */
    public void setTabsVisible(boolean visible) {
        pager.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateTabSelection() {
        setTitle(pageTitle(currentIndex));
    }

    /** The device list's back: the pager takes the swipes again. */
    public void setOhaPagerState(boolean enabled, boolean fixBottom) {
        pager.fixView(fixBottom, -1);
        pager.setEnabled(enabled);
    }

    /** A page's controller was minimized (or shown): the pager takes the swipes while it is. */
    public void setOhaPagerState(boolean minimized, int pageIndex) {
        pager.fixView(!minimized, -1);
    }

    /** oha://qrcode from the page at pageIndex: the QR code scanner page. */
    public void showTipDialog(int pageIndex) {
        startActivity(new Intent(this, WebCameraActivity.class));
    }

    // The plugged device, as homeManager (the pages' plugInMgr) knows it.
    public int getPlugInDevId() {
        return homeManager.brataliaDeviceId;
    }

    /** The plugged device's model (urlPrefix; "&model" marks one with a controller page), not its page's URL. */
    public String getPlugInSoftUrl() {
        return homeManager.urlPrefix;
    }

    public String getDeviceUuid(int devId) {
        return homeManager.getUuid(devId);
    }

    public String getFwVersion(int devId) {
        return homeManager.getFwVersion(devId);
    }

    public String getSerialId(int devId) {
        return homeManager.getSerialId(devId);
    }

    public boolean isBluetooth(int devId) {
        return homeManager.bIsBdDevice(devId);
    }

    // ------------------------------------------------------------------ pages

    /** Loads the page list and shows it (on the main thread, as InitDataTask). */
    void initData(boolean reload) {
        mainHandler.post(new InitDataTask(this, reload));
    }

    /** The info (settings) page. */
    void initInfoList() {
        if (infoFragment == null) {
            infoFragment = new InfoFragment();
            infoFragment.setListener(new InfoFragment.InfoListener() {
                @Override
                public void onChanged() {
                    infoListener.playOnToggle(false);
                }

                @Override
                public void setFontSize(int size) {
                    DataMainList.pageCounter = size;
                    for (Object page : fragmentList) {
                        if (page instanceof FragmentOhaWebCtrl) {
                            ((FragmentOhaWebCtrl) page).applyFontSize();
                        }
                    }
                }
            });
            infoFragment.compact = AppConfig.compactLayout;
        }
    }

    /**
     * While the controller page is a tab, the settings page lists its rows too (usage history and
     * font size first, when compact). Set before each of the page's resumes: its onPause clears it.
     */
    void extendInfoList() {
        if (infoFragment != null) {
            infoFragment.extended = fragmentList.contains(homeManager.homeFragment);
        }
    }

    void initSideMenu() {
        initDevManager();
    }

    /** The user manual, the home page. */
    void initWebCtrl() {
        if (userManualFragment == null) {
            userManualFragment = new fra_user_manual_main();
        }
    }

    void initSearchPreview() {
    }

    void setupPageListener() {
        homeManager.reloadData();
    }

    void setupPageListeners() {
        pager.setOffscreenPageLimit(Math.max(1, columnCount));
    }

    void adjustSplashWidth() {
    }

    void refreshDevManager() {
        activeWebFragment.refreshList();
        deviceListAdapter.refreshList();
    }

    /** The device button: the web manager in map mode (AppConfig.useDevManagerMap), else the list. */
    public void handleDevManagerClick() {
        if (AppConfig.useDevManagerMap) {
            showDevManager(true);
        } else {
            setInfoView(true);
        }
    }

    /** Shows the device list in the left panel instead of the tabs (false: the tabs again). */
    public void setInfoView(boolean show) {
        mainHandler.post(new UpdateInfoView(this, show));
    }

    public void refreshFragmentList(boolean refreshDevManager) {
        mainHandler.post(new RefreshFragListTask(this, refreshDevManager));
    }

    /**
     * Rebuilds the pager's pages from the page list: the fixed tabs, then each page that has a tab
     * (tabIndex 0 and up), in tab order. A device page keeps its fragment while it stays.
     */
    public void resetFragments() {
        List<DataMainList.PageInfo> shown = new ArrayList<>();
        for (DataMainList.PageInfo info : homeManager.deviceInfoList) {
            if (info.tabIndex >= 0) {
                shown.add(info);
            }
        }
        Collections.sort(shown, new Comparator<DataMainList.PageInfo>() {
            @Override
            public int compare(DataMainList.PageInfo a, DataMainList.PageInfo b) {
                return a.tabIndex - b.tabIndex;
            }
        });
        ArrayList pages = new ArrayList();
        if (AppConfig.showExtraTab) {
            pages.add(infoFragment);
        }
        if (AppConfig.showHomeTab) {
            pages.add(userManualFragment);
        }
        for (DataMainList.PageInfo info : shown) {
            if (info.ohaPageId == -2) {
                if (homeManager.homeFragment == null) {
                    homeManager.initFraHome(this);
                }
                pages.add(homeManager.homeFragment);
            } else {
                FragmentOhaWebCtrl page = findWebFragment(info.ohaPageId);
                if (page == null) {
                    page = new FragmentOhaWebCtrl();
                    page.setWebCallback(webCallback);
                }
                page.pageId = info.ohaPageId;
                page.ohaId = info.ohaPageId;
                page.pageIdx = pages.size();
                page.softUrl = info.softwareUrl;
                page.baseUrl = info.modelName;
                pages.add(page);
            }
        }
        for (Object old : fragmentList) {
            if (!pages.contains(old) && ((Fragment) old).isAdded()) {
                // its view leaves the pager here: the adapter's destroyItem finds views in the new list
                pager.removeView(((Fragment) old).getView());
                getSupportFragmentManager().beginTransaction().remove((Fragment) old).commitAllowingStateLoss();
            }
        }
        synchronized (fragmentList) {
            fragmentList.clear();
            fragmentList.addAll(pages);
        }
        extendInfoList();
        fragmentAdapter2.notifyDataSetChanged();
    }

    FragmentOhaWebCtrl findWebFragment(int pageId) {
        synchronized (fragmentList) {
            for (Object f : fragmentList) {
                if (f instanceof FragmentOhaWebCtrl && ((FragmentOhaWebCtrl) f).pageId == pageId) {
                    return (FragmentOhaWebCtrl) f;
                }
            }
        }
        return null;
    }

    /** Each page's tab position again after the list changed. */
    void resetFragmentPageIds() {
        for (int i = 0; i < fragmentList.size(); i++) {
            if (fragmentList.get(i) instanceof FragmentOhaWebCtrl) {
                ((FragmentOhaWebCtrl) fragmentList.get(i)).pageIdx = i;
            }
        }
    }

    /** The tab position of the page with this id, or -1. */
    int findPageIndexById(int pageId) {
        DataMainList.PageInfo info = homeManager.getDeviceInfoByOhaId(pageId);
        return info == null ? -1 : info.tabIndex;
    }

    String pageTitle(int index) {
        if (index >= 0 && index < fragmentList.size() && fragmentList.get(index) instanceof FragmentOhaWebCtrl) {
            DataMainList.PageInfo info = homeManager.getDeviceInfoByOhaId(((FragmentOhaWebCtrl) fragmentList.get(index)).pageId);
            if (info != null) {
                return info.title;
            }
        }
        return getString(R.string.app_name);
    }

    public void switchPage(int index) {
        if (index < 0 || index >= fragmentList.size()) {
            return;
        }
        currentIndex = index;
        // The pager's position of the tab: past the two fixed tabs, 2 + where the map has index - 2
        // (a tab the map does not hold keeps its own position, as getMapId gives it back).
        int position = index < 2 ? index : fragmentAdapter2.getMapIndex(index - 2) + 2;
        pager.setCurrentItem(fragmentAdapter2.getMapId(position) == index ? position : index, false);
        pager.setCurrentPageWebView(findCurrentWebFragment());
        updateTabSelection();
    }

    /** The page list entry idx was chosen (in the device list or by the app): its tab is shown. */
    public void selectPage(int idx, boolean uiPressed) {
        int tab = homeManager.selectListItem(idx, uiPressed, fragmentList.size());
        if (tab >= 0) {
            lastPageIndex = tab;
            switchPage(tab);
        }
    }

    /** Deletes the page at the list index, and its tab. */
    public void removePageByListIndex(int index, boolean refresh) {
        if (index < 0 || index >= homeManager.deviceInfoList.size()) {
            return;
        }
        homeManager.deletePageByOhaIndex(index, homeManager.deviceInfoList.get(index).ohaPageId);
        if (refresh) {
            // the manager's order of the pages left (getMapData starts it anew for the new count), and its page
            fragmentAdapter2.setMapDataList(activeWebFragment.getMapData());
            resetFragments();
            switchPage(Math.min(currentIndex, fragmentList.size() - 1));
            refreshDevManager();
        }
    }

    /** The device list renamed a page. */
    public void applyPageSetting(int ohaId, String title, String subtitle) {
        homeManager.setTitleAndSubtitle(ohaId, title, subtitle);
        DataMainList.PageInfo info = homeManager.getDeviceInfoByOhaId(ohaId);
        if (info != null) {
            info.title = title;
            info.subtitle = subtitle;
        }
        updateTabSelection();
    }

    /**
     * A page of the device layer was added (or updated as new): its list entry and tab. The page's
     * software URL is the controller's.
     */
    public void addNewWebPage(int pageId, String model, String pageName, String title, String subtitle,
                              Drawable icon, Drawable activeIcon, Drawable inactiveIcon, boolean isNew) {
        addPageDone = false;
        mainHandler.post(new NewWebPageTask(this, pageId, model, pageName, title, subtitle, icon,
                activeIcon, inactiveIcon, isNew, homeManager.getSoftwareUrl(pageId)));
        mainHandler.post(new AddNewPageTask(this, pageId, model, pageName, title, subtitle, icon,
                activeIcon, inactiveIcon, isNew, homeManager.getSoftwareUrl(pageId)));
        mainHandler.post(new LogNewPageTask(this, pageId));
        new Thread(new WaitWebReadyTask(this, pageId)).start();
    }

    /** The new page gets its tab: the tab index, after the switch to it (MoveToNewPageTask) and its load. */
    int moveToNewPage(DataMainList.PageInfo info, boolean isProAdd) {
        homeManager.reloadData();
        resetFragments();
        int tab = findPageIndexById(info.ohaPageId);
        if (tab < 0) {
            tab = fragmentList.size() - 1;
        }
        mainHandler.post(new MoveToNewPageTask(this, tab));
        mainHandler.post(new ResumePluginPage(this, tab));
        return tab;
    }

    /** A page's new UI was loaded: the list and the tab show it. */
    public void updateOldPage(int pageId, boolean isNew, boolean fromLocal) {
        mainHandler.post(new ClearWebPageFlagTask(this, pageId));
        loadPage(pageId, fromLocal);
    }

    /** The page's tab loads its page again. */
    public void loadPage(int pageId, boolean fromLocal) {
        final FragmentOhaWebCtrl page = findWebFragment(pageId);
        if (page != null) {
            final String url = homeManager.getSoftwareUrl(pageId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (page.isReady()) {
                        page.loadSubDevPage(url, true);
                    }
                }
            });
        }
    }

    /** The page (its tab position) is being loaded now. */
    public boolean isPagePosting(int pageId) {
        FragmentOhaWebCtrl page = findWebFragment(pageId);
        return page != null && page.isLoading;
    }

    public boolean isPageCompleted(int pageId) {
        FragmentOhaWebCtrl page = findWebFragment(pageId);
        return page != null && page.isBgPageFinished();
    }

    public FragmentOhaWebCtrl findCurrentWebFragment() {
        if (currentIndex >= 0 && currentIndex < fragmentList.size()
                && fragmentList.get(currentIndex) instanceof FragmentOhaWebCtrl) {
            return (FragmentOhaWebCtrl) fragmentList.get(currentIndex);
        }
        return null;
    }

    public boolean isOhaWebFragShown() {
        return findCurrentWebFragment() != null;
    }

    public Object getCurDisplayMainListPage() {
        return currentIndex < fragmentList.size() ? fragmentList.get(currentIndex) : null;
    }

    /** A page shown in a tab starts (or goes on with) its page load. */
    public void activateOhaPage(boolean active, int pageId) {
        if (active) {
            homeManager.currentOhaId = pageId;
        }
    }

    /** A device page's commands are locked (or unlocked) while its device runs. */
    public void setFragmentLock(int pageIndex, boolean locked, int devId, boolean notify) {
        FragmentOhaWebCtrl page = findWebFragment(pageIndex);
        if (page != null) {
            page.setDeviceId(devId);
            runJavaCmd(pageIndex, locked ? "OHA_Lock" : "OHA_Unlock", new String[0]);
        }
    }

    // ------------------------------------------------------------------ devices

    /** The page of the device plugged in (HomeManager's), switched to and loaded when it has a tab. */
    public boolean autoSwitchPluginPage(boolean plugIn) {
        return autoSwitchPluginPage(plugIn, homeManager.urlPrefix, homeManager.configUrl, homeManager.softwareUrl);
    }

    public boolean autoSwitchPluginPage(boolean plugIn, String prefix, String configUrl, String softUrl) {
        int tab = homeManager.findPageIndex(prefix, softUrl, configUrl);
        if (tab < 0 || tab >= fragmentList.size()) {
            return false;
        }
        homeManager.currentOhaId = homeManager.findOhaId(prefix, configUrl, softUrl);
        mainHandler.post(new SwitchToPluginPage(this, tab));
        mainHandler.post(new ResumePluginPage(this, tab));
        return true;
    }

    /**
     * A device was plugged in and its page chosen: the device layer loads (or checks) its page on a
     * worker thread, its config beside the page's URL; a new page comes back through addNewWebPage.
     * The device manager's page marks the device's page and shows the USB or BLE link.
     */
    public void onDevPluginSelected(boolean isBt, final String softUrl, final String prefix, int pageCounter) {
        if (isBt) activeWebFragment.setBleConnected(true); else activeWebFragment.setOtgConnected(true);
        activeWebFragment.plugIn(homeManager.deviceInfoList.indexOf(homeManager.getDeviceInfoByOhaId(
                homeManager.findOhaId(prefix, softUrl, softUrl))), HomeManager.plugInDeviceUuid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                homeManager.loadPageByPlugIn(prefix, softUrl, softUrl);
            }
        }).start();
    }

    /** The plugged device's page is the current page (or becomes it). */
    public void chkIsCurPageWasPlugInDev(boolean switchToIt) {
        if (homeManager.lastIndex < 0 || homeManager.urlPrefix.length() == 0) {
            return;
        }
        // The controller tab is a page of the plugged device too: the check leaves it shown.
        if (homeManager.homeFragment != null && getCurDisplayMainListPage() == homeManager.homeFragment) {
            return;
        }
        if (switchToIt) {
            autoSwitchPluginPage(true);
        }
    }

    /** The tab state took over a plug-in or plug-out: the device pages are told. */
    public void dispatchToWebCtrl(boolean isBt, boolean plugIn, String softUrl, String prefix, int ohaId) {
        if (plugIn) {
            autoSwitchPluginPage(true, prefix, homeManager.configUrl, softUrl);
        } else {
            resetOhaWebPages(isBt, false);
        }
    }

    /** A device went away: the pages lose their device, the device manager's page its link. */
    public void resetOhaWebPages(boolean isBt, boolean hasBtConnected) {
        activeWebFragment.plugOut();
        if (isBt) activeWebFragment.setBleConnected(hasBtConnected); else activeWebFragment.setOtgConnected(false);
        if (hasBtConnected) {
            return;
        }
        synchronized (fragmentList) {
            for (Object f : fragmentList) {
                if (f instanceof FragmentOhaWebCtrl) {
                    ((FragmentOhaWebCtrl) f).setDeviceId(-1);
                }
            }
        }
        updateRunPanel(false);
    }

    public void subDevicePlugIn(String model, String configUrl, String softUrl, String subModel,
                                String subConfigUrl, String subSoftUrl, int ohaId) throws Exception {
        FragmentOhaWebCtrl page = findWebFragment(ohaId);
        if (page != null) {
            page.subDevPlugIn(subModel, subSoftUrl, subConfigUrl);
        }
    }

    public void subDevicePlugOut(String model, String configUrl, String softUrl, int ohaId) throws Exception {
        FragmentOhaWebCtrl page = findWebFragment(ohaId);
        if (page != null) {
            page.loadSubDevPage(homeManager.getSoftwareUrl(ohaId), true);
        }
    }

    /** A command to the device page of ohaId (its controller page's script), off the main thread. */
    public void runJavaCmd(final int ohaId, final String cmd, final String[] args) {
        final FragmentOhaWebCtrl page = findWebFragment(ohaId);
        if (page == null) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    page.runCommand(cmd, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(run).start();
        } else {
            run.run();
        }
    }

    /** The same for the page at a tab position. */
    public void runJavaCmd2(int pageIndex, String cmd, String[] args) {
        Object page;
        synchronized (fragmentList) {
            page = pageIndex >= 0 && pageIndex < fragmentList.size() ? fragmentList.get(pageIndex) : null;
        }
        if (page instanceof FragmentOhaWebCtrl) {
            runJavaCmd(((FragmentOhaWebCtrl) page).ohaId, cmd, args);
        }
    }

    /** A page has a newer version: each page of that model and URL is told. */
    public void sendEventToPages(String model, String softUrl, boolean needsUpdate, String newVersion, String configUrl) {
        for (Object f : fragmentList.toArray()) {
            if (f instanceof FragmentOhaWebCtrl && DataMainList.matchesPage(((FragmentOhaWebCtrl) f).softUrl, configUrl,
                    ((FragmentOhaWebCtrl) f).baseUrl, softUrl, configUrl, model, false)) {
                runJavaCmd(((FragmentOhaWebCtrl) f).ohaId, "OHA_UpdateAlert",
                        new String[]{"D" + needsUpdate, "S" + newVersion});
            }
        }
    }

    /** A page's config could not be loaded. */
    public void onLoadError(String configUrl, boolean fromLocal, Exception e) {
        logEvent("A_EX", "LoadError " + configUrl + ": " + e, true);
        if (!fromLocal) {
            mainHandler.post(new ShowMessageDialog(this, getString(R.string.M_CheckNetwork)));
        }
    }

    /** The page id of a device model and URLs, or -1. */
    public int getUsbDeviceId(String model, String softUrl, String configUrl) {
        return homeManager.findOhaId(model, configUrl, softUrl);
    }

    /** The page whose software URL is url gets the tab; false when no page serves it. */
    public boolean switchUrlPage(String model, String configUrl, String url) {
        int tab = homeManager.findPageIndex(model, url, configUrl);
        if (tab < 0 || tab >= fragmentList.size()) {
            return false;
        }
        switchPage(tab);
        return true;
    }

    /** url opens in the current device page, else in the manual's search. */
    public void submitSearch(String url) {
        FragmentOhaWebCtrl page = findCurrentWebFragment();
        if (page != null) {
            page.updateUrl(false, url);
        } else if (userManualFragment != null) {
            userManualFragment.searchTarget.onQuerySubmit(url);
        }
    }

    /**
     * A search box's "@adm:<name>": the admin config adm_<name>.js is read for the plugged device's
     * model and URL; when it passes, its URL and model are written to the device (OhaBurnDialog),
     * else its error shows.
     */
    public void runAdminCommand(final String command) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdminConfigLoader admin = new AdminConfigLoader(Home.this, command);
                    if (admin.judgeAdmin(homeManager.urlPrefix, homeManager.softwareUrl)) {
                        OhaBurnDialog burn = new OhaBurnDialog(Home.this);
                        burn.setDeviceAccess(homeManager.deviceManager.getOhaBurnIntf());
                        burn.setBurnTarget(new OhaBurnDialog.BurnListener() {
                            public void onBurnResult(boolean ok, String doneUrl, String reqUrl, String readModel, String model) {
                                homeManager.logEvent("A_EVEN", "burn " + ok + " " + doneUrl + " " + readModel, true);
                            }
                        }, homeManager.urlPrefix, getFwVersion(getPlugInDevId()));
                        burn.updateDevice(admin.wrModel, admin.wrUrl);
                        return;
                    }
                    mainHandler.post(new ShowMessageDialog(Home.this, admin.errorMessage));
                } catch (Exception e) {
                    mainHandler.post(new ShowMessageDialog(Home.this, e.getMessage()));
                }
            }
        }).start();
    }

    // ------------------------------------------------------------------ the web layer

    /** The web layer's server access: host choice, HTTP and the JSON cache fallback. */
    public NetworkManager getOhaWebCtrl() {
        return ohaWebCtrl;
    }

    public void logEvent(String broadcastType, String msg, boolean isPlugInEvent) {
        homeManager.logEvent(broadcastType, msg, isPlugInEvent);
    }

    /** A page's config asked the app to reset (its single-page setting changed): the pages load again. */
    public void setAppConfig(boolean reset, String dbFileName, OhaConfig config) {
        if (reset) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    homeManager.reloadData();
                    resetFragments();
                }
            });
        }
    }

    /** What the device pages ask of the device layer. */
    final FragmentOhaWebCtrl.WebCallback webCallback = new FragmentOhaWebCtrl.WebCallback() {
        @Override
        public String computeCode(int devId, byte head, byte cmd, int regAddress) throws Exception {
            return homeManager.ohaCmdRead(devId, head, cmd, regAddress);
        }

        @Override
        public String queryValue(int index, int pageId, String cmd) {
            return homeManager.runBrataliaUrlCmd(-1, pageId, cmd);
        }

        @Override
        public void onCapture(int index, Bitmap bitmap) {
        }

        @Override
        public void onProgress(int pageId) {
            homeManager.currentPageId = pageId;
            homeManager.loadPageByApp();
        }

        @Override
        public void onMessage(int index, String message) {
        }

        @Override
        public void onNavigate(String tag, String msg, boolean isInfo) {
            homeManager.logEvent(tag, msg, true);
        }

        @Override
        public void onSizeChanged(int width, int height) {
        }

        @Override
        public void onUrlChanged(String url) {
            progressStatus = 0;
        }

        @Override
        public void onEvent(int index, String category, String data) {
        }

        @Override
        public void onBinaryOut(int devId, byte[] data) {
            try {
                homeManager.ohaCmdWrite(devId, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWebFinish(String url) {
            progressStatus = 100;
        }

        @Override
        public void onPageReady() {
        }
    };

    // ------------------------------------------------------------------ the device manager

    /**
     * The device manager's native list, beside its web page (activeWebFragment): Home's info view
     * (UpdateInfoView) shows it in the left panel when the manager keeps no map.
     */
    DevManagerListView deviceListAdapter;
    /** Holds the device manager's web page over the pager while it shows. */
    FrameLayout devManagerPanel;
    HomeListListener listListener;

    /**
     * Builds both device manager views on the page list. Their commands reach Home through its
     * list listener; the page's OTG info is Home's own check.
     */
    void initDevManager() {
        if (activeWebFragment != null) {
            return;
        }
        listListener = new HomeListListener(this);
        devManagerPanel = new FrameLayout(this);
        devManagerPanel.setVisibility(View.GONE);
        addContentView(devManagerPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activeWebFragment = new DevManagerWebView(this, homeManager);
        activeWebFragment.setPageActions(new DevManagerWebView.PageActions() {
            // the page calls these on its WebView's thread: their views, dialogs and toasts go to the main thread
            public void jumpToPage(int index) { mainHandler.post(() -> { showDevManager(false); listListener.onSelect(index); }); }
            public void updateTitle(int index, String title, String subtitle) { mainHandler.post(() -> listListener.onModifyTitle(index, title, subtitle)); }
            public void infoOtg() { mainHandler.post(() -> checkUsbHostAndDevice(true, false)); }
            public void infoBle() { listListener.onBluetoothScan(); }
            public void deletePage(int index) { mainHandler.post(() -> listListener.onDelete(index)); }
            public void updateUrl(int index) { listListener.onShowPageInfo(index); }
            public void updateMap(String mapData) { listListener.onUpdateMapList(mapData); }
            public void prevVersion(int index) { mainHandler.post(() -> listListener.onPrev(index)); }
            public void nextVersion(int index) { mainHandler.post(() -> listListener.onNext(index)); }
        });
        activeWebFragment.setCallback(new DevManagerWebView.WebViewCallback() {
            public void onWebStart(String url) {}
            public void onSwift() {}
            public void onBinaryData(int index, byte[] data) { webCallback.onBinaryOut(index, data); }
            public String onWebQuery(int index, byte code, byte subCode, int value) { return null; }
            public String onPageCommand(int index, int pageIndex, String command) { return homeManager.runBrataliaUrlCmd(index, pageIndex, command); }
            // the page (loaded again) is told whether the phone has a USB host
            public void onWebFinish(String url) { activeWebFragment.setOtgEnabled(getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)); }
        });
        activeWebFragment.attachTo(devManagerPanel);
        deviceListAdapter = new DevManagerListView(this, homeManager);
        deviceListAdapter.setListener(new DevManagerListView.DevManagerListener() {
            public void onItemSelected(int idx) { setInfoView(false); listListener.onSelect(idx); }
            public void onItemUpdated(int ohaIndex, String title, String ver) { listListener.onModifyTitle(ohaIndex, title, ver); }
            public void onRefresh() { refreshFragmentList(true); }
            public void onSettingsClick() { setInfoView(false); switchPage(fragmentList.indexOf(infoFragment)); }
            public void onHomeClick() { setInfoView(false); switchPage(1); }
            public void onDeleteItem(int position) { listListener.onDelete(position); }
            public void onUpdateItem(int position) { listListener.onShowPageInfo(position); }
            public void onItemHide(int position) { listListener.onToggle(position); }
            public boolean onSettingsLongClick() { return false; }
            public void onItemIconClick(int position) { listListener.onCheckSelect(position); }
            public void onItemMove(int position) { listListener.onMove(position); }
            public void onItemCopy(int position) { listListener.onCopy(position); }
            public void onItemFavorite(int position) {}
            public void onAddClick() { listListener.onAdd(); }
        });
    }

    /** Shows (or hides) the device manager's page over the pager; it loads while it shows. */
    void showDevManager(boolean show) {
        devManagerPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            devManagerPanel.bringToFront();
        }
        resumeDevManager(show);
    }

    void resumeDevManager(boolean resume) {
        if (activeWebFragment == null) {
            return;
        }
        if (resume && devManagerPanel.getVisibility() == View.VISIBLE) {
            activeWebFragment.onResume();
        } else {
            activeWebFragment.onPause();
        }
    }

    /**
     * Back inside the device manager: the native list's browser, then the list closes; the web
     * manager's guestbook (its history, then it closes), its page's history, then the manager closes.
     */
    boolean devManagerBack() {
        if (deviceListAdapter != null && leftPanel.getVisibility() == View.VISIBLE) {
            if (!deviceListAdapter.handleBack()) {
                setInfoView(false);
            }
            return true;
        }
        if (activeWebFragment == null || devManagerPanel.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (!deviceListAdapter.handleBack() && !activeWebFragment.goBack()) {
            showDevManager(false);
        }
        return true;
    }

    /** A page's load progress; -1 is the device manager's page. */
    public void onDefaultPageChange(int pageIndex, int progress) {
        progressStatus = progress;
    }

    /**
     * A task posted (or threaded) by Home with the values it needs; the inner-class form keeps the
     * task bound to its Home.
     */
    abstract class PageLoadTask implements Runnable {
        int pageId;
        String url;
        boolean curFrag;
        boolean enabled;
        String pageTitle;
        ArrayList pageList;

        PageLoadTask(int pageId) {
            this.pageId = pageId;
        }

        PageLoadTask(String url) {
            this.url = url;
        }

        PageLoadTask(boolean flag) {
            this.curFrag = flag;
            this.enabled = flag;
        }

        PageLoadTask(String url, String pageTitle) {
            this.url = url;
            this.pageTitle = pageTitle;
        }

        PageLoadTask(ArrayList pageList, int pageId) {
            this.pageList = pageList;
            this.pageId = pageId;
        }

        PageLoadTask(boolean curFrag, String url, String pageTitle, int pageId) {
            this.curFrag = curFrag;
            this.url = url;
            this.pageTitle = pageTitle;
            this.pageId = pageId;
        }
    }

    /**
     * A page of the device layer to add: index its page id, text its model, subtext its page name,
     * user and text2 its title and subtitle, aid its software URL.
     */
    abstract class MenuEntry implements Runnable {
        int index;
        String text;
        String subtext;
        String user;
        String text2;
        Drawable icon;
        Drawable icon2;
        Drawable icon3;
        boolean state;
        String aid;

        MenuEntry(int num, String text, String subtext, String user, String text2, Drawable icon,
                  Drawable icon2, Drawable icon3, boolean state, String aid) {
            this.index = num;
            this.text = text;
            this.subtext = subtext;
            this.user = user;
            this.text2 = text2;
            this.icon = icon;
            this.icon2 = icon2;
            this.icon3 = icon3;
            this.state = state;
            this.aid = aid;
        }
    }
}
