/*
 * Coordinates a plugged device, its pages and a timed output run for the Home activity. Plug-in
 * and plug-out callbacks registered in setupOhaListeners record the device id, URLs and connection
 * flags, then post page switching and UI work to the main thread through mainHandler. Load
 * callbacks feed page titles, icons and pending updates back from a page-update database. A run
 * starts in startPollingRun, reached through onStartClicked and startPlugin: the device gets
 * strength, frequency and width, and a bound service's ticks reach the fragment through
 * pluginCallback. stopBrataliaRun ends the run and releases those bindings, and saveRecord stores
 * each session and deducts its time from the remaining-time budget. Static fields share device
 * details and the run state across instances.
 */
package com.syvimex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.OHA.OhaCallback;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.OhaUrlDownloader;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.ShareCtrl;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.API.PollingService;
import com.syvimex.oha_api.brataLia.BrataliaCtrl;
import com.syvimex.oha_api.osc.othe.CloudFileWriter;
import com.syvimex.oha_api.utility.ToastRunnable;

import app.config.AppPrefs;
import app.config.BluetoothScanListener;
import app.bluetooth.control.ListCallback;
import listener.PluginCallback;
import app.bratalia.usb.UsbEventListener;
import app.bratalia.core.AppConstants;
import app.bratalia.core.BrightnessDialog;
import app.bratalia.core.CommandCallback;
import app.bratalia.core.ConnectionConfig;
import app.bratalia.core.StateListener;
import app.datalog.Logger;
import app.util.AppLog;
import app.util.DialogHelper;
import app.datalog.IpLocator;
import app.util.CopyDialog;
import app.util.PopupHelper;
import app.util.WebLoader;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HomeManager extends DataMainList
{
    /**
     * Static, so every instance and other classes read the same value. It stays "N/A" until
     * flushBrataliaInfo or setupBrataliaDevice reads the controller's version.
     */
    public static String brataliaVersion = "N/A";
    /**
     * Filled from deviceManager.getUUID on each plug-in and reset to empty on plug-out. The reset
     * is skipped when the tab state hands the plug-out to the web control, because that path
     * returns first.
     */
    public static String plugInDeviceUuid = "";
    /**
     * Copied from the controller's serialName in flushBrataliaInfo, together with the extra info
     * below, and only while a brataLia page is connected.
     */
    public static String brataliaSerialName = "";
    public static String brataliaExtraInfo = "";
    /**
     * One shared run state: running is the flag most methods test before starting or stopping, and
     * paused is set by onPauseHome. The constructor clears running, so creating a second manager
     * also clears the flag the first one sees.
     */
    public static RunState runState = new RunState();
    /**
     * Kept in a field so the runnable posted by showNotifyDialog reads the version after the
     * method has returned.
     */
    float dialogVersion;
    /**
     * Written by the update threads (notifyUpdateAsync, notifyItemUpdate) with the list position
     * that updatePage returns. It is then used at once to clear that entry's needsUpdate flag.
     */
    int updatedPageIndex;
    PluginResultListener pluginResultListener;
    /**
     * Binder of the polling service, obtained only when a run starts with usePluginService off and
     * no USB brataLia page.
     */
    PollingService.PollingBinder pollingConnection;
    /**
     * Called on each tick of either service. startPlugin installs one that ticks the fragment, and
     * setPluginCallback2Dummy sets it to null so later ticks do nothing.
     */
    private PluginCallback pluginCallback;
    /**
     * Binder of the plug-in service, stored by every connection that binds it, so the binder of
     * the latest connection is kept.
     */
    ProViewPluginService.LocalBinder proViewService;
    /**
     * Obtained from the device manager in initUsbAndBratalia. Calls made through it before that
     * method has run meet null.
     */
    BrataliaCtrl brataliaCtrl = null;
    /**
     * Created on first use by initFraHome and kept afterwards. Many calls check it for null
     * because a run can be stopped before any page has created it.
     */
    fraHome_Pro homeFragment = null;
    int pageCount = 0;
    /**
     * Stamped by ohaCmdRead, ohaCmdWrite and runBrataliaUrlCmd. The plug-out callback logs the
     * time between this and lastPlugOutTime.
     */
    Date lastActionTime = new Date(System.currentTimeMillis());
    Date lastPlugOutTime = new Date(System.currentTimeMillis());
    /**
     * Produces fourteen digits, year down to second, for the non-device log file name built in
     * logNonDevice.
     */
    final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Pending lines of the non-device log. logNonDevice adds to it on the caller's thread while
     * writeNonDevLog drains it on a worker thread, so each change, and each read made together
     * with the header, is synchronized on the list itself.
     */
    ArrayList<String> nonDevLogLines = new ArrayList<>();
    /**
     * Connection of the current run, created by startPollingRun. Non-null means a run binding is
     * held; each stop path unbinds it and sets it back to null, so it is not unbound twice.
     */
    ServiceConnection bindConnection = null;
    /**
     * Connection of the long-lived plug-in service; non-null means the service was started and
     * bound. onAppStart returns early on it, the plug-in callback re-binds with it, and the stop
     * paths stop the service before unbinding and clearing it.
     */
    ServiceConnection pluginServiceConnection = null;
    /**
     * One intent is reused for start, bind and stop, so stopService names the same service
     * component that was started.
     */
    Intent pluginServiceIntent = new Intent();
    boolean wasUsbSetOn = false;
    /**
     * Runs on the main thread. It asks Home whether the current page belongs to the plugged
     * device, then posts itself again, so it repeats every 10 s until the plug-out callback
     * removes it or the context is null.
     */
    Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AppLog.logInfo("HomeManager _CheckPageWorkStatus");
            Context context = HomeManager.this.context;
            if (context != null)
            {
                ((Home) context).chkIsCurPageWasPlugInDev(true);
                // The repeat comes from this self-post; once the context is null nothing is posted
                // and the chain ends.
                mainHandler.postDelayed(HomeManager.this.pollRunnable, 10000L);
            }
        }
    };

    /**
     * Logs the battery extras of each broadcast it receives, and the charge as a percentage when a
     * battery is present.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The defaults of 0 and 100 make a missing level read as 0 % instead of failing.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            boolean isPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            Bundle bundle = intent.getExtras();
            Log.i("Battery Info", bundle.toString());
            // The percentage uses integer division, so it truncates: level 7 of scale 9 gives 700
            // / 9 = 77.
            if (isPresent) {
                //电池百分比
                int percentage = (level * 100) / scale;

                /***********电池相关参数***********/
                Log.i("Battery Info", "Technology: " + bundle.getString(BatteryManager.EXTRA_TECHNOLOGY));
                Log.i("Battery Info", "Voltage: " + bundle.getInt(BatteryManager.EXTRA_VOLTAGE) + "mV");
                Log.i("Battery Info", "Temperature: " + bundle.getInt(BatteryManager.EXTRA_TEMPERATURE));
                Log.i("Battery Info", "Current: " + bundle.getInt("current_avg"));
                /***********电池相关参数***********/
                Log.i("Battery Info", percentage + "%");
            } else {
                Log.i("Battery Info", "Battery not present!!!");
            }
        }
    };

    /**
     * Volatile because the plug-in callback's thread spins on it while the picker dialog, on the
     * main thread, sets it.
     */
    volatile boolean isWaitingAggGen = false;
    /**
     * The dialog's handler writes this before isWaitingAggGen, so once the waiting thread sees the
     * volatile flag it also sees this value.
     */
    boolean isAggGenCancelled = false;
    /**
     * Installed on the plug-in service binder by every connection. onAction forwards service ticks
     * to pluginCallback; onEvent answers whether a connected device makes the app busy.
     */
    private ActionCallback pluginEventCallback = new ActionCallback()
    {
        @Override
        public void onAction()
        {
            String tag = DebugConfig.appTag;
            if (pluginCallback != null)
            {
                pluginCallback.onUpdate();
            }
        }

        @Override
        public boolean onEvent(int cmdType)
        {
            if (DebugConfig.runPollingOnCommand)
            {
                deviceManager.runPolling(true);
            }
            // Asks the manager held by Home, with no toasts. The answer depends only on the two
            // connection flags, not on the run state.
            return ((Home) HomeManager.this.context).homeManager.checkBusy(false);
        }
    };
    /**
     * Listener for the polling service. onStart forwards ticks to pluginCallback like onAction
     * above, and onStop does nothing.
     */
    private StateListener pollingEventCallback = new StateListener()
    {
        @Override
        public void onStart()
        {
            String tag = DebugConfig.appTag;
            if (pluginCallback != null)
            {
                pluginCallback.onUpdate();
            }
        }

        @Override
        public void onStop()
        {
        }
    };
    /**
     * With this true, startPollingRun binds the plug-in service for the run's ticks. When it is
     * false, the run binds the polling service, unless a USB brataLia page is connected, in which
     * case nothing is bound.
     */
    boolean usePluginService = true;
    /**
     * With this true, every strength, frequency, width, start and stop goes out as a bratalia
     * command through runBrataliaUrlCmd. When it is false, the setters call brataliaCtrl directly
     * with brataliaDeviceId.
     */
    boolean brataliaUrlMode = true;
    /**
     * Op mode in effect before a URL-mode run. stopBrataliaRun restores it.
     */
    int savedOpMode = 0;
    /**
     * Holds the current page's version, captured when logNonDevice first starts a header.
     */
    String pageCounterInfo = null;
    public String lastMessage = "";
    /**
     * Empty until the header thread of logNonDevice fills it. writeNonDevLog clears it, so the
     * next logged line starts a new header and file name.
     */
    String nonDevLogHeader = "";
    String nonDevLogFileName = "";
    /**
     * Bound to the main looper, so everything posted here can touch views and dialogs whatever
     * thread posts it.
     */
    Handler mainHandler;
    /** The plugged device's id, which the logs and the direct controller calls use; -1 after plug-out. */
    int brataliaDeviceId = -1;
    /** 0 while the plugged device is a brataLia (its runs can start), 2 for another device. */
    int brataliaDeviceState = 2;
    /** 0 while a run started from the controller waits for its stop, so the page is told once; else 2. */
    int runPageState = 2;
    /**
     * The page picked by selection or by a load callback; loadPageByApp and showNotifyDialog act
     * on it.
     */
    int currentPageId = -1;
    /**
     * The last strength sent. applyStrengthLevel keeps it in 0..16, while setStrengthLevel stores
     * any value while unlocked. It is resent before each run and written into every saved record.
     */
    int strengthLevel;
    /**
     * The last frequency sent, with the same rules as strengthLevel through applyFrequencyLevel
     * and setFrequency.
     */
    int frequencyLevel;
    /** A page's device holds the run (oha://lock_). */
    boolean isLocked = false;
    /**
     * Named in the toast that refuses a page change while a run is active.
     */
    String pageTitle = "";
    String pageSubtitle = "";
    /** The USB device's last power reading. */
    float plugInVersionFloat;
    /** The plugged device's page is being handled (set at plug-in, cleared at plug-out and pause). */
    boolean pluginLoaded = false;
    /** The usage limit: the remaining time in seconds, counted down by each run while tracked. */
    int remainTime;
    /** The run's elapsed seconds already taken from the remaining time (saveRecord). */
    int deductedTime;
    /**
     * When true, initOhaCtrl, startPlugin and saveRecord read and write the remaining-time budget
     * in the behavior database.
     */
    boolean trackRemainTime = DebugConfig.L1;

    /**
     * Needs a Home activity as context, because it is cast to Home here and in most callbacks. The
     * handler is made first because later steps and callbacks post to it, and initOhaCtrl opens
     * the databases before the share controller is created.
     */
    HomeManager(Context context)
    {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        // Resets the static run flag that every instance shares.
        runState.running = false;
        isOnline = AppPrefs.isForGmp;
        OhaSettings.init(context);
        // The shared default location is changed in place with the saved coordinates, so
        // saveRecord and logNonDevice see them before any fresh location arrives.
        IpLocator.LocationInfo location = defaultState;
        location.latitude = AppPrefs.latitude;
        location.longitude = AppPrefs.longitude;
        // The context is cast to Home once and kept, for the Bluetooth scan callback and the
        // picker dialog's anchor.
        home = (Home) this.context;
        initOhaCtrl();
        webCtrl = new ShareCtrl(this.context);
    }

    public interface PluginResultListener {
        void onPluginResult(boolean usbOk, String arg1, String arg2, String[] labels);
    }

    public boolean hasGlobalCache()
    {
        return deviceManager.globalCacheExists();
    }

    /**
     * Stops only an active run, because stopRunSilently passes no force, then writes the session
     * record. saveRecord reads the fragment's counters, so the fragment must exist. runPageState
     * guards the page's stop handler so it runs once, and after the stop the returned running flag
     * is normally false.
     */
    public boolean stopAndSave(boolean force)
    {
        stopRunSilently();
        saveRecord(force);
        // Captured after saveRecord, while the session key is still set, so the page learns
        // whether a session was being recorded.
        boolean hasSelection = !urlSuffix.equals("");
        if (brataliaDeviceState == 0 && runPageState == 0)
        {
            if (homeFragment != null)
            {
                homeFragment.stopRun(hasSelection);
            }
            runPageState = 2;
        }

        return runState.running;
    }

    /**
     * Passes isRefresh false, which stopBrataliaRun takes as force false, so nothing happens when
     * no run is active.
     */
    public void stopRunSilently()
    {
        stopRunMode2(false);
    }

    void startBtScan(boolean enable)
    {
        deviceManager.startBtScan(enable);
    }

    protected String getUiConfigUrl(int index)
    {
        return deviceManager.getUiConfigUrl(index);
    }

    public boolean hasDevice()
    {
        return deviceManager.bIsHaveDevice();
    }

    public String getFwVersion(int index)
    {
        return deviceManager.getFwVersion(index);
    }

    public boolean hasPage()
    {
        return deviceManager.bIsHavePage();
    }

    /**
     * The time is stamped before the command, so a command that hangs or throws still counts as
     * the last action in the plug-out gap log.
     */
    public String ohaCmdRead(int nOhaID, byte cmdSet, byte cmd, int bufSize) throws Exception
    {
        lastActionTime = new Date(System.currentTimeMillis());

        return deviceManager.OHA_CMDR(nOhaID, cmdSet, cmd, bufSize);
    }

    protected String getModelName(int nOhaID)
    {
        return deviceManager.getModelName(nOhaID);
    }

    /**
     * Busy means a USB brataLia page or Bluetooth mode is connected, whatever the run state. Toasts
     * appear only with both toast and debugLog set, and are posted to the main thread.
     */
    public boolean checkBusy(boolean toast)
    {
        if (isMassMode || hasBrataLiaPage)
        {
            if (toast)
            {
                if (DebugConfig.debugLog)
                {
                    // The toasts are posted so this can be called from any thread. Each toast
                    // checks its condition when it runs, not when it was posted.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (runState.running)
                            {
                                Toast.makeText(context, "_af._isRunning", Toast.LENGTH_SHORT).show();
                            }

                            if (runState.running)
                            {
                                Toast.makeText(context, "mbIsLock", Toast.LENGTH_SHORT).show();
                            }

                            if (hasBrataLiaPage)
                            {
                                Toast.makeText(context, "_isUSBConnect", Toast.LENGTH_SHORT).show();
                            }
                            if (isMassMode)
                            {
                                Toast.makeText(context, "_isBluetoothConnect", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
            }
            // Busy is reported whether or not any toast was shown.
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Forwards to the device manager's WirteUUID with the same arguments and returns its result
     * unchanged.
     */
    public int writeUuid(int nOhaId, String masterKey, String rwKey, String sn) {

        return deviceManager.WirteUUID(nOhaId, masterKey, rwKey, sn);
    }

    /**
     * The order matters. The page database is opened before judgeDbUpdate, which copies the legacy
     * rows into it, and the behavior database is opened before its remaining time is read.
     */
    void initOhaCtrl()
    {
        homeCtrl = new PageUpdateDatabase(context);
        homeCtrl.open();
        pathResolver = new OhaUrlDownloader(context);
        judgeDbUpdate();
        tabManager = new UserBehaviorDb(context);
        tabManager.open();
        if (trackRemainTime)
        {
            // A new budget of 4800 s (80 min) is inserted only when the database reports at most
            // one remaining-time row. The stored value is then loaded into remainTime.
            if (tabManager.hasAtMostOneRemain())
            {
                tabManager.insertRemainTimes(4800L);
            }
            remainTime = tabManager.getRemainTimes();
        }
    }

    /**
     * The run is stopped first, while the connection flags are still set, so stopBrataliaRun still
     * stops a USB device.
     */
    private void handleUsbDetach(boolean isBluetooth)
    {
        AppLog.logInfo("HomeManager.UsbDetach cp0");
        if (runState.running)
        {
            // stopRunMode2(true) forces the stop, so stopBrataliaRun does not skip it even if the
            // flag changes in between.
            stopRunMode2(true);
        }
        AppLog.logInfo("HomeManager.UsbDetach cp1");
        if (isBluetooth)
        {
            isMassMode = false;
        } else
        {
            hasBrataLiaPage = false;
        }
        // Tells the fragment the run state after the flag change; the refresh does not use its
        // parameter.
        refreshFraHomeState(isBluetooth);
    }

    public boolean bIsBdDevice(int nOhaID)
    {
        return deviceManager.bIsBdDevice(nOhaID);
    }

    public String getApiConfigUrl(String key)
    {
        return deviceManager.getApiConfigUrl(key);
    }

    /**
     * Sends only the stop command and clears the run flag. Unlike stopBrataliaRun, it leaves the
     * service bindings, the wake lock and the op mode as they are, and with brataliaUrlMode off
     * nothing reaches the device.
     */
    public void onDeviceOff(boolean isRefresh)
    {
        if (brataliaUrlMode)
        {
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://stop"));
        }
        runState.running = false;
    }

    /**
     * Bluetooth resets brataliaDeviceState to 0 (brataLia). For USB, an active run bound to a service is
     * marked stopped and its binding released.
     */
    private void setUsbOrBtConnected(boolean bIsBt)
    {
        try
        {
            // Bluetooth sets both flags at once. USB only marks the page connected and, if a bound
            // run is still active, ends it.
            if (bIsBt)
            {
                isMassMode = true;
                brataliaDeviceState = 0;
            } else
            {
                hasBrataLiaPage = true;
                RunState state = runState;
                if (state.running)
                {
                    ServiceConnection connection = bindConnection;
                    if (connection != null)
                    {
                        // The flag is cleared and the binding dropped before the page is told, so
                        // the page sees a stopped run when onStopped runs.
                        state.running = false;
                        context.unbindService(connection);
                        bindConnection = null;
                        // The same once-only notification as in stopBrataliaRun: the page hears of
                        // the stop only when the run was started from the controller.
                        if (brataliaDeviceState == 0 && runPageState == 0)
                        {
                            if (homeFragment != null)
                            {
                                homeFragment.onStopped(hasBrataLiaPage);
                            }
                            runPageState = 2;
                        }
                    }
                }
            }

            // "brataLia" at the start matches "brataLiaPro" and "brataLiaOld" too; "&brataLia" matches only
            // exactly.
            if ((urlPrefix.indexOf("brataLia") == 0) || (urlPrefix.equals("&brataLia")))
            {

                // A connected brataLia device shows the ready state; other prefixes leave the
                // fragment as it is.
                if (homeFragment != null)
                {
                    homeFragment.showReady(wasUsbSetOn);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The fragment receives the current run flag; with no fragment yet, nothing happens.
     */
    private void refreshFraHomeState(boolean isBluetooth)
    {
        if(homeFragment!=null)
        {
            homeFragment.onDeviceDisabled(runState.running);
        }
    }

    /**
     * Returns "OK", "Fail", the share result or the device manager's answer. Special commands are
     * tried in this order: page lock and title commands, intent calls, update checks, the
     * pending-warning gate, share data and Bluetooth scan. Everything else is parsed for a device
     * id and sent through deviceManager.runUrlCmd, and each parsed command logs its result as
     * J_RE.
     */
    public String runBrataliaUrlCmd(int nTimeout, int nOhaID, String urlClickInfo)
    {

        AppLog.logInfo("HomeManager strUrlClickInfo =" + urlClickInfo);
        // Every command, including the internal bratalia ones, refreshes the last-action time used
        // by the plug-out gap log.
        lastActionTime = new Date(System.currentTimeMillis());
        // handleWebCmd acts only on brataLia pages. It runs before any other check, so lock, unlock
        // and title commands take effect even when a warning is pending.
        String strRet = handleWebCmd(nOhaID, urlClickInfo);
        if (strRet == null)
        {
            return null;
        }
        // call java method
        if ((urlClickInfo.indexOf("oha://intent_") >= 0) && DebugConfig.allowIntentCmd)
        {
            Intent i = new Intent();
            if (urlClickInfo.split("_").length >= 2)
            {
                // All of this runs later on the main thread, so the method answers "OK" at once,
                // before the result is set.
                mainHandler.post(new OhaBaseTask(urlClickInfo){
                    @Override
                    public void run()
                    {

                        String[] _plist = key.split("_");
                        if (_plist.length == 4)
                        {
                            AppLog.logInfo("HomeManager _plist[2].length() =" + _plist[2].length());
                            AppLog.logInfo("HomeManager _plist[2]=" + _plist[2]);
                            i.setClassName(_plist[1], _plist[2]);
                            i.putExtra("data", _plist[3]);
                        } else if (_plist.length == 2)
                        {
                            i.putExtra("data", _plist[1]);
                        }
                        String strReturn;
                        if (_plist.length == 4)
                        {
                            AppLog.logInfo("HomeManager getData=" + _plist[3]);
                            strReturn = "getData=" + _plist[3];
                        } else if (_plist.length == 2)
                        {
                            AppLog.logInfo("HomeManager getData=" + _plist[1]);
                            strReturn = "getData=" + _plist[1];
                        } else
                        {
                            strReturn = "";
                        }

                        // The result is a fresh intent whose "resultValue" extra carries
                        // "getData=" plus the data. It is set as Home's activity result with
                        // RESULT_OK.
                        Intent intent = new Intent();
                        Bundle b_ = new Bundle();
                        b_.putString("resultValue", strReturn);
                        intent.putExtras(b_);
                        ((Home) HomeManager.this.context).setResult(Activity.RESULT_OK, intent);

                        // Two back presses are posted right away and a third 100 ms later, each on
                        // the main thread after the result has been set.
                        mainHandler.post(new Runnable(){
                            @Override
                            public void run(){
                                ((Home) HomeManager.this.context).onBackPressed();
                                ((Home) HomeManager.this.context).onBackPressed();
                            }
                        });
                        mainHandler.postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                ((Home) HomeManager.this.context).onBackPressed();
                            }
                        }, 100);
                    }
                });
                return "OK";
            }
        }
        // call CheckUpdate method
        if ((urlClickInfo.indexOf("Android_Chk_Update") >= 0) || (urlClickInfo.indexOf("Android-Chk-Update") >= 0))
        {
            // Both spellings match anywhere in the command. The update check runs even while a
            // warning is pending, because the gate comes below.
            AppLog.logInfo("CheckUpdate begine :+strId");
            ((Home) context).checkUpdate();

            return "OK";
        }

        // From here on, every command fails while Home has a warning pending.
        if(((Home) context).hasPendingWarning())
            return "Fail";

        if (urlClickInfo.indexOf(ShareCtrl.sharePrefix) >= 0)
        {
            return webCtrl.parseShareData(urlClickInfo);
        }

        if (urlClickInfo.indexOf("oha://BleCtrl") >= 0)
        {
            ((Home) context).startBtScan(true);
            return "OK";
        }

        String strRetTemp = "Fail";
        try
        {
            // The command is split two ways, on '?' for the query form and on ':' for the colon
            // form; only one of them is used below.
            String strT[] = urlClickInfo.split("\\?");
            String strP[] = urlClickInfo.split(":");
            AppLog.logInfo("onWebClick cp0:" + urlClickInfo);
            int nDevId = -1;

            // Query form: when the query contains "devId=", the id is the text after the query's
            // first '='. For example "cmd?devId=3" sends "cmd" to device 3. A number that does not
            // parse leaves the id at -1, and the command is still sent.
            if (strT.length >= 2)
            {
                AppLog.logInfo("onWebClick cp1:" + strT.length);
                String strTemp = strT[1];
                AppLog.logInfo("onWebClick cp2:strTemp=" + strTemp);
                if (strTemp.indexOf("devId=") >= 0)
                {
                    AppLog.logInfo("onWebClick cp3:strTemp=" + strTemp);

                    try
                    {
                        String StrId = strTemp.substring(strTemp.indexOf("=") + 1);
                        AppLog.logInfo("onWebClick cp4:StrId=" + StrId);
                        nDevId = Integer.parseInt(StrId);


                    } catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }

                strRetTemp = deviceManager.runUrlCmd(nDevId, nOhaID, strT[0]);
            } else if ((urlClickInfo.indexOf("oha://") < 0) && (strP.length > 2))
            {
                AppLog.logInfo("onWebClick cp1:" + urlClickInfo);
                try
                {
                    nDevId = Integer.parseInt(strP[2]);

                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                strRetTemp = deviceManager.runUrlCmd(nDevId, nOhaID, strP[0] + ":" + strP[1]);
            } else
            {
                // The bratalia commands built in this class contain a single ':', so they land here
                // and go to device -1.
                AppLog.logInfo("onWebClick cp2:" + urlClickInfo);
                strRetTemp = deviceManager.runUrlCmd(-1, nOhaID, urlClickInfo);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            // A failure is logged twice, to the app log and as a J_EX event, and the result stays
            // "Fail".
            AppLog.logError("onWebClick cp:" + urlClickInfo + ";Exception=" + e.toString());
            logEvent("J_EX", e.toString(), false);
        } finally
        {
            // The finally block logs the result even after an exception, so each parsed command
            // leaves one J_RE entry.
            logEvent("J_RE", strRetTemp, false);
        }


        return strRetTemp;
    }

    /**
     * Starts LockPluginTask on a new thread for every call. The start, stop and plug-out paths
     * pass nDeviceID -1, and for -1 nothing else happens: isLocked and the UI stay as they are, so
     * the plug-out callback clears isLocked itself.
     */
    void updateLockStatus(int nDeviceID, boolean mbIsLock, int nOhaID)
    {
        new Thread(new LockPluginTask(this, nDeviceID, mbIsLock, nOhaID)).start();
        if(nDeviceID != -1)
        {
            isLocked = mbIsLock;
            if(DebugConfig.debugLog)
            {
                if(mbIsLock)
                {
                    Log.d("TENS_HomeOhaDeviceCtrl", String.format("UpdateStatus :_devId( %d )lock", Integer.valueOf(nOhaID)));
                }
                else
                {
                    Log.d("TENS_HomeOhaDeviceCtrl", String.format("UpdateStatus :_devId( %d ) unlock", Integer.valueOf(nOhaID)));
                }
            }

            // Logs a warning when called on the main thread; the method still proceeds.
            if(Looper.getMainLooper() == Looper.myLooper())
                AppLog.logWarn("runUpdateLock. at main thread!!");

            // The UI update is posted to the main thread and reads isLocked when it runs, not the
            // value captured here.
            mainHandler.post(new OhaBaseTask(mbIsLock)
            {
                @Override
                public void run()
                {
                    // A lock while a device is connected marks the run active and sets
                    // runPageState to 2, so a later stop does not call the page's onStopped. The
                    // wake lock is taken again and the fragment is shown busy.
                    if((hasBrataLiaPage || isMassMode) && isLocked)
                    {
                        runState.running = true;
                        runPageState = 2;
                        ((Home) HomeManager.this.context).reacquireWakeLock();
                        if (urlPrefix.equals("brataLia"))
                        {

                            if (homeFragment != null)
                            {
                                homeFragment.onDeviceDisabled(false);
                            }
                        }

                        if ((urlPrefix.equals("&brataLia")))
                        {

                            if (homeFragment != null)
                            {
                                homeFragment.onDeviceDisabled(false);
                            }
                        }
                    }
                    else
                    {
                        // Every other case, unlock or no device, clears the run flag and releases
                        // the wake lock. The ready state is shown only while a device is still
                        // connected on a brataLia prefix.
                        runState.running = false;
                        ((Home) HomeManager.this.context).releaseWakeLock();

                        if (hasBrataLiaPage || isMassMode)
                        {

                            if (urlPrefix.equals("brataLia"))
                            {
                                if (homeFragment != null)
                                {
                                    homeFragment.showReady(wasUsbSetOn);
                                }
                            }

                            if ((urlPrefix.equals("&brataLia")))
                            {
                                if (homeFragment != null)
                                {
                                    homeFragment.showReady(wasUsbSetOn);
                                }
                            }
                        }
                    }
                    if (homeFragment != null)
                    {
                        // After every posted update, the fragment's own lock flag follows
                        // isLocked.
                        homeFragment.locked = isLocked;
                    }
                }
            });
        }
    }

    /**
     * isDeviceExist gives a list position, which getPageIdByList turns into the page id. The
     * result is -1 when the device's page is not in the list.
     */
    public int findOhaId(String modeName, String configUrl, String softwareUrl)
    {
        int pageId = deviceManager.isDeviceExist(modeName, configUrl, softwareUrl);
        if (pageId != -1)
        {
            return deviceManager.getPageIdByList(pageId);
        }
        return -1;
    }

    public void setPulseWidth(int pulseWidth)
    {
        // The width is stored in iconWidth before it is sent, so startPollingRun and saveRecord
        // use it even when the command fails.
        iconWidth = pulseWidth;
        if (brataliaUrlMode)
        {
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://width_%d", Integer.valueOf(pulseWidth)));
        } else
        {
            brataliaCtrl.setWidth(brataliaDeviceId, pulseWidth, false);
        }
    }

    /**
     * The onPause script command runs on its own thread so the pause does not wait for the page,
     * and it goes to USB and Bluetooth pages alike. Then both controllers pause, the run is marked
     * paused and the non-device log is flushed.
     */
    void onPauseHome()
    {
        if (hasBrataLiaPage || isMassMode)
        {

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ((Home) context).runJavaCmd(currentOhaId, "onPause", new String[0]);
                    } catch (Exception e)
                    {

                        e.printStackTrace();
                    }
                }
            }).start();
        }
        brataliaCtrl.onPause();
        deviceManager.onPause();
        runState.paused = true;
        // Cleared so the device's page is no longer marked as handled after the pause.
        pluginLoaded = false;
        writeNonDevLog();

    }

    public void applyStrengthLevel(int strength, boolean save)
    {
        // Values outside 0..16 are dropped without a message or any change; for example 17 leaves
        // strengthLevel as it was.
        if (strength <= 16 && strength >= 0)
        {
            strengthLevel = strength;
            if (brataliaUrlMode)
            {
                runBrataliaUrlCmd(-1, -1, String.format("bratalia://str_%d", Integer.valueOf(strength)));
            } else
            {
                brataliaCtrl.setStrength(brataliaDeviceId, strength, false);
            }
            // With save off, as on the run start path, only the device receives the level; the
            // saved intensity and the fragment are left alone.
            if (save)
            {
                OhaSettings.setIntensity(strengthLevel);
            }
            if (homeFragment != null && save)
            {
                homeFragment.setStrength(strengthLevel);
            }
        }
    }

    /**
     * Moves a page to a new software URL. It finds the first list entry matching the original
     * config URL and writes the new URLs through setBurnData. It then either replaces the page,
     * when the new URL belongs to another tab, or refreshes the same page, and posts a reload 100
     * ms later. Returns the resulting tab index, or -1 when no entry matched.
     */
    int updatePageBySoftUrl(String strOrgConfigUrl, String _softwareUrl, String _configUrl, String _pageName, int pageIndex, String mode, boolean isUpdateFromLocal)
    {
        String strNewUrl = _softwareUrl;
        int listSize = deviceInfoList.size();
        if(DebugConfig.debugLog)
            Log.d("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.1");
        int index;
        // The loop body is empty: index stops at the first matching entry, or at listSize when
        // none matches.
        for (index = 0; index < listSize && !matchesPageOrFallback(
                deviceInfoList.get(index).softwareUrl,
                deviceInfoList.get(index).configUrl,
                deviceInfoList.get(index).modelName,
                strOrgConfigUrl, mode,
                urlPrefix); index++)
        {
        }
        if(DebugConfig.debugLog)
            Log.d("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.2");
        if (index >= listSize)
            return -1;
        if(DebugConfig.debugLog)
            Log.d("TENS_HomeOhaDeviceCtrl",
                    "HOME : UpdatePageBySoftUrl cp1.3;strNewUrl=" + _softwareUrl);

        // The page id comes from the pageIndex argument, while the tab index and the model name
        // come from the matched entry, so both should describe the same page.
        int pageId = deviceManager.getPageIdByList(pageIndex);
        int index_ = deviceInfoList.get(index).tabIndex;
        String strConfigUrl = deviceInfoList.get(index).modelName;

        // A blank or whitespace-only URL is replaced with the default device-manager page.
        if (_softwareUrl.trim().isEmpty())
        {
            if(DebugConfig.debugLog)
                Log.d("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.3.1;strNewUrl=" + _softwareUrl);
            strNewUrl = "api://bg/DM.html";
        }

        deviceManager.setBurnData(pageId, strNewUrl, _configUrl, _pageName, isUpdateFromLocal);

        int newIndex = findPageIndex(strConfigUrl, strNewUrl, mode);
        // The new URL already has a tab at a different index, so the old tab is removed and the
        // current page id is looked up again under the new URL.
        if (newIndex != -1)
        {
            if (index_ != newIndex)
            {
                ((Home) context).removePageByListIndex(index, true);
                try
                {
                    // The calling thread waits 100 ms after the removal before the state is
                    // rewritten; an interruption is only logged.
                    Thread.sleep(100);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                softwareUrl = strNewUrl;
                lastConfig = strNewUrl;

                int pageExistIndex = deviceManager.isDeviceExist(urlPrefix, strNewUrl, mode);
                if(pageExistIndex!=-1)
                {
                    currentOhaId = deviceManager.getPageIdByList(pageExistIndex);
                }
                index_ = newIndex;
            } else
            {
                // The tab is the same, so only the cache is cleared, and only when
                // clearCacheOnUpdate is set.
                if (DebugConfig.clearCacheOnUpdate)
                {
                    clearPageCache(pageId);
                }
            }
        } else
        {
            // There is no tab for the new URL. The new page name is saved as the subtitle, and the
            // long URL is dropped so it is rebuilt for the new address.
            AppPrefs.savePageSubtitle(urlPrefix, pageId, _pageName);

            softwareUrl = strNewUrl;
            lastConfig = strNewUrl;

            invalidateLongUrl(pageId);
            if (DebugConfig.clearCacheOnUpdate)
            {
                clearPageCache(pageId);
            }
        }
        if(DebugConfig.debugLog)
            Log.d("TENS_HomeOhaDeviceCtrl",
                    "HOME : UpdatePageBySoftUrl cp1.4;strNewUrl" + strNewUrl);

        // key carries the mode and value carries the config URL. The reload, reset and page load
        // run 100 ms later on the main thread, after this method has returned the tab index.
        mainHandler.postDelayed(new OhaBaseTask(mode, _configUrl)
        {
            @Override
            public void run()
            {
                reloadData();

                onReset();

                String strModeName = key;
                String strConfigUrl = value;
                if (!DebugConfig.skipLoadAfterUpdate)
                {
                    try
                    {
                        deviceManager.loadPageByPlugIn(urlPrefix, strModeName, softwareUrl);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        if(DebugConfig.debugLog)
                            Log.e("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.4;Exception" + e.toString());
                    }
                }

                logEvent("BUB", strConfigUrl, true);
            }
        }, 100);
        return index_;
    }

    protected String getSoftwareUrl(int nOhaID)
    {
        return deviceManager.getSoftwareUrl(nOhaID);
    }

    protected String getConfigUrl(int nOhaID)
    {
        return deviceManager.getConfigUrl(nOhaID);
    }

    // The config URL of the page of a model (OhaWebPanel's default page), else the current one.
    public String getConfigUrl(String model)
    {
        for (PageInfo page : deviceInfoList)
        {
            if (page.modelName.equals(model))
                return page.configUrl;
        }
        return configUrl;
    }

    /**
     * This is the tick that startPlugin installs: each service tick advances the fragment's timer,
     * except while a page holds the lock or the fragment is not resumed.
     */
    private void resumeFraHomeIfReady()
    {
        if(homeFragment!=null && !isLocked)
        {
            if(homeFragment.resumed)
            {
                homeFragment.tick();
            }
        }
    }

    /**
     * Runs on a new thread. An API model with its API view enabled is updated to the integrated
     * version. Any other model is looked up in the page database, first with the exact match and
     * then with the fallback match; the first matching row is applied and the thread returns.
     * Progress is shown around each update and dismissed on success and on failure.
     */
    public void notifyUpdateAsync(String modelName, String softwareUrl, String configUrl)
    {
        new Thread(new OhaBaseTask(modelName, softwareUrl, configUrl)
        {
            @Override
            public void run()
            {
                // The task's key, value and extra carry the model, the software URL and the config
                // URL, in that order.
                String _softwareUrl = value;
                String _model = key;
                String _configUrl = extra;

                if (DebugConfig.debugLog)
                {
                    Log.d("TENS_HomeOhaDeviceCtrl", "OnItemUpdate index: thread run " + _model + ":" + _softwareUrl + ":" + _configUrl);
                }
                int nPageIdex = deviceManager.isDeviceExist(_model, _softwareUrl, _configUrl);
                int nOhaID = -1;
                if (nPageIdex != -1)
                {
                    nOhaID = deviceManager.getPageId(nPageIdex);

                }

                // The leading '&' marks an API model. The integrated-version path runs only when
                // its page exists and has the API view enabled.
                if (_model.indexOf("&") == 0 && nOhaID != -1 && deviceManager.getIsEnableApiUi(nOhaID))
                {
                    String strVer = OhaSettings.apiUiIntegratedVersion;
                    PopupHelper.showProgress(HomeManager.this.context);
                    try
                    {
                        if (DebugConfig.debugLog)
                        {
                            Log.d("TENS_HomeOhaDeviceCtrl", "OnItemUpdate : start " + _model + ":" + _softwareUrl + ":" + _configUrl);
                        }

                        updatedPageIndex = updatePage(_model, null, _configUrl, _softwareUrl, strVer, null, null);
                        // A negative list position from updatePage ends the thread without
                        // touching the list.
                        if(updatedPageIndex<0) {
                            PopupHelper.dismissProgress();
                            return;
                        }
                        deviceInfoList.get(updatedPageIndex).needsUpdate = false;
                        if (DebugConfig.debugLog)
                        {
                            Log.d("TENS_HomeOhaDeviceCtrl", "OnItemUpdate : end " + _model + ":" + _softwareUrl + ":" + _configUrl);
                        }

                        PopupHelper.dismissProgress();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        PopupHelper.dismissProgress();
                    }

                } else
                {
                    Cursor mCursor = homeCtrl.queryAll();
                    // The first pass uses the exact match, with the database row in the first
                    // three arguments and the request in the last three.
                    if (mCursor.moveToFirst())
                    {
                        if(DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                        do
                        {

                            String modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                            String configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                            String softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                            String pageName_db = mCursor.getString(mCursor.getColumnIndex("_pageName"));
                            String title_db = mCursor.getString(mCursor.getColumnIndex("_title"));
                            String subtitle_db = mCursor.getString(mCursor.getColumnIndex("_subTitle"));
                            String newVer_db = mCursor.getString(mCursor.getColumnIndex("_newVer"));
                            int index_db = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                            if (matchesPage(softUrl_db, configUrl_db, modelName_db, _softwareUrl, _configUrl, _model, false))
                            {


                                PopupHelper.showProgress(HomeManager.this.context);
                                try
                                {


                                    // The row's own model, page name, URLs, version, title and
                                    // subtitle are applied. After success the list is told, and
                                    // the row's item_index is handed to removeTabAt when it is not
                                    // -1.
                                    updatedPageIndex = updatePage(
                                            modelName_db,
                                            pageName_db,
                                            configUrl_db,
                                            softUrl_db,
                                            newVer_db, title_db, subtitle_db);

                                    deviceInfoList.get(updatedPageIndex).needsUpdate = false;
                                    listener.onPageChanged();
                                    if (index_db != -1)
                                        removeTabAt(index_db);

                                    PopupHelper.dismissProgress();

                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    PopupHelper.dismissProgress();

                                }
                                // The cursor is closed before the early return, so the loop ends
                                // after the first match.
                                mCursor.close();
                                return;
                            }
                        } while (mCursor.moveToNext());
                    }
                    mCursor.close();


                    // The second pass is reached only when no row matched exactly, and repeats the
                    // search with the fallback match.
                    mCursor = homeCtrl.queryAll();
                    if (mCursor.moveToFirst())
                    {
                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                        do
                        {

                            String modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                            String configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                            String softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                            String pageName_db = mCursor.getString(mCursor.getColumnIndex("_pageName"));
                            String title_db = mCursor.getString(mCursor.getColumnIndex("_title"));
                            String subtitle_db = mCursor.getString(mCursor.getColumnIndex("_subTitle"));
                            String newVer_db = mCursor.getString(mCursor.getColumnIndex("_newVer"));
                            int index_db = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                            if (matchesPageOrFallback(softUrl_db, configUrl_db, modelName_db, _softwareUrl, _configUrl, _model))
                            {
                                PopupHelper.showProgress(HomeManager.this.context);
                                try
                                {
                                    updatedPageIndex = updatePage(
                                            modelName_db,
                                            pageName_db,
                                            configUrl_db,
                                            softUrl_db,
                                            newVer_db, title_db, subtitle_db);

                                    deviceInfoList.get(updatedPageIndex).needsUpdate = false;
                                    listener.onPageChanged();
                                    if (index_db != -1)
                                        removeTabAt(index_db);

                                    PopupHelper.dismissProgress();

                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    PopupHelper.dismissProgress();

                                }
                                mCursor.close();
                                return;

                            }
                        } while (mCursor.moveToNext());
                    }
                    mCursor.close();
                }
            }
        }).start();
    }

    /**
     * With a device present, the event is recorded with id -1 and uploaded; otherwise it goes to
     * the non-device record.
     */
    void recordSbte(String sbtDeviceId)
    {
        if (deviceManager.bIsHaveDevice())
        {
            deviceManager.RecordDevInfo(-1, "SBTE", sbtDeviceId, true);
        } else
        {
            deviceManager.RecordNonDevInfo("SBTE", sbtDeviceId);
        }
    }

    /**
     * Compares two URLs and also accepts a match after "/default.html" is removed from either
     * side, so "h/x/default.html" equals "h/x". The stripped source stays stripped for the target
     * check, so both sides can lose the suffix. Null on either side is no match.
     */
    boolean isSameUrl(String src, String target)
    {
        if(src==null || target==null)
        {
            return false;
        }
        if (src.compareTo(target) == 0)
        {
            return true;
        }
        if (src.indexOf("default.html") != -1)
        {
            src = src.replace("/default.html", "");
            if (src.compareTo(target) == 0)
            {
                return true;
            }
        }
        if (target.indexOf("default.html") != -1)
        {
            target = target.replace("/default.html", "");
            if (src.compareTo(target) == 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles or selects the list entry at index and returns the tab index to show. It returns -1
     * when the change is refused or when a built-in entry's tab was removed, and webPageCount
     * unchanged when index is out of range. State 0 entries are built-in pages handled with the
     * home fragment; state 2 entries are device pages handled through saved page indexes.
     */
    int selectListItem(int index, boolean isUiButtonPressed, int webPageCount)
    {
        if (index >= deviceInfoList.size())
        {
            return webPageCount;
        }
        PageInfo item = deviceInfoList.get(index);
        if (item.state.byteValue() == 0)
        {
            if (item.flag.byteValue() == 0)
            {
                // A tab index of -1 or less means the entry is not shown as a tab yet, so this
                // branch adds it.
                if (item.tabIndex <= -1)
                {
                    // Adding a tab is refused while a run is active, with a toast naming the
                    // current page.
                    if (runState.running)
                    {
                        Toast.makeText(context, "\"" + pageTitle + "\"" + context.getString(R.string.M_isStartRun), Toast.LENGTH_SHORT).show();
                        return -1;
                    }
                    if (DebugConfig.singlePageMode)
                    {
                        return -1;
                    }

                    AppLog.logInfo("HomeManager.SelectListItem  newFraHome_Pro start Home.AddNewWebPage");

                    // The fragment is created or refreshed and the width resent before the tab
                    // index is fixed.
                    initFraHome(context);

                    updateWidth();

                    // The new tab sits after the optional tabs: with both shown it gets 2, with
                    // one shown 1, with none 0.
                    int nCatPage = AppConfig.showHomeTab ? 1 : 0;
                    webPageCount = AppConfig.showExtraTab ? nCatPage + 1 : nCatPage;
                    item.tabIndex = (byte) webPageCount;
                    AppPrefs.setTabBrataliaProIndex(webPageCount);
                    // Shifts the other pages' indexes up to make room; the removal below shifts
                    // them back with false.
                    shiftPageIndexes(true);

                    AppLog.logInfo("HomeManager.SelectListItem Home.AddNewWebPage");
                    ((Home) context).resetFragments();

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (urlPrefix.equals("brataLia") || urlPrefix.equals("&brataLia"))
                            {
                                ((Home) context).updateRunPanel(false);
                            }
                        }
                    });
                } else
                {
                    // A button press on a shown tab removes it; without a press, the existing tab
                    // index is only returned.
                    if (isUiButtonPressed && item.tabIndex != -1)
                    {

                        // The current page id is cleared here for a brataLia prefix, and again for
                        // every prefix after the fragments reset below.
                        if (urlPrefix.equals("brataLia") || urlPrefix.equals("&brataLia"))
                        {
                            currentOhaId = -1;
                        }
                        item.tabIndex = -1;
                        AppPrefs.setTabBrataliaProIndex(-1);

                        shiftPageIndexes(false);
                        reloadData();
                        ((Home) context).resetFragments();
                        currentOhaId = -1;
                    } else
                    {
                        webPageCount = item.tabIndex;
                    }
                }
            }
        } else if (item.state.byteValue() == 2)
        {
            // A device page without a tab is added unless a run is active. When the run is active,
            // the toast names the prefix if the run came from the controller, and the page title
            // otherwise.
            if (item.tabIndex <= -1)
            {

                if (runState.running)
                {

                    if (runPageState == 0)
                    {
                        Toast.makeText(context, "\"" + urlPrefix + "\"" + context.getString(R.string.M_isStartRun), Toast.LENGTH_SHORT).show();
                    } else
                    {
                        Toast.makeText(context, "\"" + pageTitle + "\"" + context.getString(R.string.M_isStartRun), Toast.LENGTH_SHORT).show();
                    }
                    return -1;
                }
                currentPageId = item.ohaPageId;

                // Index 0 saved for the model and URL pair marks the page as shown; -1 below marks
                // it hidden.
                AppPrefs.savePageIndexForPair(item.modelName, item.softwareUrl, currentPageId, 0);
                reloadData();
                webPageCount = item.tabIndex;

                ((Home) context).resetFragments();


                // The app loads the page only on a button press, and only when Home is not already
                // posting it.
                if (isUiButtonPressed && !((Home) context).isPagePosting(currentPageId))
                {
                    loadPageByApp();

                }
            } else
            {
                if (isUiButtonPressed && item.tabIndex != -1)
                {
                    int tempId = item.ohaPageId;
                    // The current page id is dropped only when it is the page being hidden.
                    if (this.currentOhaId == tempId)
                    {
                        this.currentOhaId = -1;
                    }
                    item.tabIndex = -1;
                    AppPrefs.savePageIndexForPair(item.modelName, item.softwareUrl, tempId, -1);
                    reloadData();
                    ((Home) context).resetFragments();
                } else
                {

                    currentPageId = item.ohaPageId;
                    webPageCount = item.tabIndex;
                    // Re-selecting a shown page loads it only when no run is active, on a button
                    // press, and when the page has not finished loading.
                    if (!runState.running)
                    {
                        if (isUiButtonPressed && !((Home) context).isPageCompleted(currentPageId))
                        {
                            loadPageByApp();
                        }
                    }
                }
            }
        }

        return webPageCount;
    }

    protected String getLongUrl(int nOhaID)
    {
        return deviceManager.getLongUrl(nOhaID);
    }

    /**
     * Errors from the load are printed and swallowed, so callers continue even when the page did
     * not load.
     */
    public void loadPageByApp()
    {
        try
        {
            deviceManager.LoadPageByApp(currentPageId);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the selection, the current ids and every stored URL and title.
     */
    public void resetState()
    {
        selectedIndex = -1;
        currentOhaId = -1;
        lastIndex = -1;
        urlPrefix = "";
        lastName = "";
        softwareUrl = "";
        configUrl = "";
        pageTitle = "";
        pageSubtitle = "";
    }

    /**
     * Builds the device manager and its controller, then registers the USB listener, the web view
     * bridge and the app event handler. setupOhaListeners must run after this, because it uses the
     * same device manager.
     */
    protected void initUsbAndBratalia()
    {
        try
        {
            deviceManager = new OhaCtrl(context);

        } catch (Exception e2)
        {
            e2.printStackTrace();
            Log.d("TENS_HomeOhaDeviceCtrl", "hello HOME :mOhaCtrl: init fail");
        }

        // The controller comes from the device manager just built.
        brataliaCtrl = deviceManager.getOhaApi().getBrataliaCtrl();
        brataliaCtrl.setUsbListener(new UsbEventListener()
        {

            // The USB permission result goes straight to Home.
            @Override
            public void onConnectionChanged(boolean usbOk)
            {
                ((Home) context).onUsbPermission(usbOk);
            }

            @Override
            public void onAttached(UsbDevice usbDevice)
            {
            }

            @Override
            public void onTransfer(UsbDevice usbDevice, UsbInterface writeInterface, UsbEndpoint readEndpoint, byte[] dataBuffer)
            {
            }

            // After the device passes certification, Home restores its saved state and refreshes
            // the device UI.
            @Override
            public void onCertified(UsbDevice usbDevice, String serialNumber)
            {
                ((Home) context).resumeState();
                ((Home) context).updateOhaUi();

            }

            // The detach is handled while hasBrataLiaPage is still true, so a running run stops the
            // device before the flag is cleared. Only then does the app terminate.
            @Override
            public void onDetached(int nErrorCode)
            {
                AppLog.logInfo("HomeManager.UsbDetach");
                handleUsbDetach(false);
                ((Home) context).terminate();

                // Cleared after Home terminates; handleUsbDetach has already forced the run to
                // stop.
                isLocked = false;
                runState.running = false;
            }

            // Certification failure clears the USB flag and asks to exit. It does not stop the run
            // through stopBrataliaRun.
            @Override
            public void onFailed(UsbDevice usbDevice, String serialNumber)
            {
                // The log entry names the USB device id and the serial number, and is uploaded as
                // F_EX.
                String strMsg = String.format("UsbCertificationError(%d,%s)", Integer.valueOf(usbDevice.getDeviceId()), serialNumber);
                logEvent("F_EX", strMsg, true);


                hasBrataLiaPage = false;


                ((Home) context).showExitDialog();
                runState.running = false;
            }
        });
        // The listener is set before open, so events raised while opening already reach it.
        brataliaCtrl.open();

        deviceManager.setOhaWebViewInterface(new HomeManagerCallback(this));

        deviceManager.setOhaAppIntf(new ListCallback()
        {

            @Override
            public void onArrayValue(int nEventId, String[] _plist)
            {
                // The argument is logged only in debug mode, and only when the list has more than
                // two entries.
                if (DebugConfig.debugLog && (_plist != null) && (_plist.length > 2))
                {
                    AppLog.logInfo("sendAppEvent (" + _plist[1] + ")");
                }
                // Event ids handled: 1 plays a sound (only with USB or Bluetooth connected), 3
                // refreshes the run panel, 4 (settings) shows the notification and the brightness
                // dialog, 5 sets volume, 6 sets brightness, 7 sets the end sound, 8 checks an alpha
                // value. Events 5–8 need an argument in _plist[1], and without one they return with
                // no effect.
                switch (nEventId)
                {
                    case 1 :
                    {
                        AppLog.logInfo("sendAppEvent _isUSBConnect(" + hasBrataLiaPage + "),_isBluetoothConnect=" + isMassMode);
                        // Sound events are ignored unless a USB page or a Bluetooth device is
                        // connected.
                        if (!hasBrataLiaPage && !isMassMode)
                        {
                            break;
                        }
                        Log.i("TENS", "sendAppEvent OhaAppInterface.EventSound begin");
                        Context context = HomeManager.this.context;
                        if (((Home) context).infoListener != null)
                        {
                            ((Home) context).infoListener.playSound();
                        }
                        Log.i("TENS", "sendAppEvent OhaAppInterface.EventSound end ");
                        break;
                    }
                    case 3 :
                    {
                        ((Home) context).updateRunPanel(false);
                        break;
                    }
                    case 4 :
                    {
                        ((Home) context).showNotification(true, false);
                        // The page's settings (bratalia://settings): screen brightness and ring volume.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                BrightnessDialog.showBrightnessDialog(context);
                            }
                        });
                        break;
                    }
                    case 5 :
                    {
                        if (_plist != null && _plist.length >= 2)
                        {
                            if (DebugConfig.debugLog)
                            {
                                Log.i("TENS", "sendAppEvent EventLoudness(" + _plist[1] + ")");
                            }
                            try
                            {
                                // The volume is parsed here, so a value that is not a number
                                // throws before anything is posted and is only printed. The parsed
                                // value travels in the task's mode field.
                                mainHandler.post(new OhaBaseTask(Integer.parseInt(_plist[1])){
                                    @Override
                                    public void run()
                                    {
                                        Context context = HomeManager.this.context;
                                        if (((Home) context).infoListener != null)
                                        {
                                            ((Home) context).infoListener.setVolumePercent(mode);
                                        }
                                    }
                                });
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Without an argument the handler returns at once instead of breaking,
                        // with the same effect.
                        return;
                    }
                    case 6 :
                    {
                        if (_plist != null && _plist.length >= 2)
                        {
                            if (DebugConfig.debugLog)
                            {
                                Log.i("TENS", "sendAppEvent EventLightness(" + _plist[1] + ")");
                            }
                            try
                            {
                                ((Home) context).brightnessController.onIndex(Integer.parseInt(_plist[1]));
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            break;
                        }
                        return;
                    }
                    case 7 :
                    {
                        if (_plist != null && _plist.length >= 2)
                        {
                            if (DebugConfig.debugLog)
                            {
                                Log.i("TENS", "sendAppEvent EventSetAudioFile(" + _plist[1] + ")");
                            }
                            String strFile = _plist[1];

                            // "&" turns the end sound off and returns without replaying anything.
                            if (strFile.equals("&"))
                            {
                                AppPrefs.setEndSoundEnabled(false);
                                return;
                            }
                            // Any other argument turns the end sound on, saves the file name, and
                            // toggles playback off on the main thread.
                            AppPrefs.setEndSoundEnabled(true);
                            AppPrefs.setSounds(strFile);

                            mainHandler.post(new OhaBaseTask(false){
                                @Override
                                public void run()
                                {
                                    Context context = HomeManager.this.context;
                                    if (((Home) context).infoListener != null)
                                    {
                                        ((Home) context).infoListener.playOnToggle(enabled);
                                    }
                                }
                            });
                            break;
                        }
                        return;
                    }
                    case 8 :
                    {
                        if (_plist != null && _plist.length >= 2)
                        {
                            Float.parseFloat(_plist[1]);
                            if (DebugConfig.debugLog)
                            {
                                Log.i("TENS", "sendAppEvent EventSetAlpha(" + _plist[1] + ")");
                            }
                            break;
                        }
                        return;
                    }
                    default :
                    {
                        break;
                    }

                }
            }
        });
    }

    /**
     * The same two-pass database search as notifyUpdateAsync, driven by the list entry at index:
     * the entry's URLs and model are compared with each row. The update keeps the entry's own
     * model name, unlike the row-driven path, and takes the page name, URLs, version and titles
     * from the row.
     */
    void notifyItemUpdate(int index)
    {
        new Thread(new OhaBaseTask(index){
            @Override
            public void run()
            {
                // The task carries the index in its mode field.
                int index_ = mode;
                if (DebugConfig.debugLog)
                {
                    Log.d("TENS_HomeOhaDeviceCtrl", "OnItemUpdate index: thread run " + deviceInfoList.get(index_).tabIndex);
                }
                String newUrl = deviceInfoList.get(index_).configUrl;
                String softwareUrl_old = deviceInfoList.get(index_).softwareUrl;
                String modelName = deviceInfoList.get(index_).modelName;

                Cursor mCursor = homeCtrl.queryAll();
                if (mCursor.moveToFirst())
                {
                    if (DebugConfig.debugLog)
                        Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                    do
                    {
                        String modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                        String configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                        String softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                        String pageName_db = mCursor.getString(mCursor.getColumnIndex("_pageName"));
                        String title_db = mCursor.getString(mCursor.getColumnIndex("_title"));
                        String subtitle_db = mCursor.getString(mCursor.getColumnIndex("_subTitle"));
                        String newVer_db = mCursor.getString(mCursor.getColumnIndex("_newVer"));
                        int index_db = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                        // The arguments are swapped compared with notifyUpdateAsync: the list
                        // entry comes first and the database row second.
                        if (matchesPage(softwareUrl_old, newUrl, modelName, softUrl_db, configUrl_db, modelName_db, false))
                        {

                            PopupHelper.showProgress(HomeManager.this.context);
                            try
                            {
                                updatedPageIndex = updatePage(
                                        modelName,
                                        pageName_db,
                                        configUrl_db,
                                        softUrl_db,
                                        newVer_db, title_db, subtitle_db);

                                deviceInfoList.get(updatedPageIndex).needsUpdate = false;
                                listener.onPageChanged();
                                if (index_db != -1)
                                    removeTabAt(index_db);

                                PopupHelper.dismissProgress();

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                PopupHelper.dismissProgress();

                            }
                            mCursor.close();
                            return;

                        }
                    } while (mCursor.moveToNext());
                }
                mCursor.close();


                mCursor = homeCtrl.queryAll();
                if (mCursor.moveToFirst())
                {
                    if (DebugConfig.debugLog)
                        Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                    do
                    {

                        String modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                        String configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                        String softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                        String pageName_db = mCursor.getString(mCursor.getColumnIndex("_pageName"));
                        String title_db = mCursor.getString(mCursor.getColumnIndex("_title"));
                        String subtitle_db = mCursor.getString(mCursor.getColumnIndex("_subTitle"));
                        String newVer_db = mCursor.getString(mCursor.getColumnIndex("_newVer"));
                        int index_db = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                        if (matchesPageOrFallback(softwareUrl_old, newUrl, modelName, softUrl_db, configUrl_db, modelName_db))
                        {

                            PopupHelper.showProgress(HomeManager.this.context);
                            try
                            {
                                updatedPageIndex = updatePage(
                                        modelName,
                                        pageName_db,
                                        configUrl_db,
                                        softUrl_db,
                                        newVer_db, title_db, subtitle_db);

                                deviceInfoList.get(updatedPageIndex).needsUpdate = false;
                                listener.onPageChanged();
                                if (index_db != -1)
                                    removeTabAt(index_db);
                                PopupHelper.dismissProgress();

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                PopupHelper.dismissProgress();

                            }
                            mCursor.close();
                            return;

                        }
                    } while (mCursor.moveToNext());
                }
                mCursor.close();
            }
        }).start();
    }


    /**
     * Acts only on a connected device with a brataLia prefix. The ready state and the power
     * reading are posted to the main thread, while the version, serial name and extra info are
     * read here on the calling thread.
     */
    public void flushBrataliaInfo()
    {
        if ((hasBrataLiaPage || isMassMode) && (urlPrefix.equals("brataLia") || urlPrefix.equals("&brataLia")))
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (homeFragment != null)
                    {
                        homeFragment.showReady(false);
                        refreshPowerInfo();
                    }
                }
            });

            // These static copies are read elsewhere; they keep their old values when the prefix
            // or the connection does not qualify.
            brataliaVersion = brataliaCtrl.getVersion();
            brataliaSerialName = brataliaCtrl.serialName;
            brataliaExtraInfo = brataliaCtrl.extraInfo;
        }
    }

    /**
     * Power is read only for USB devices; the value is kept in plugInVersionFloat.
     */
    public void refreshPowerInfo()
    {
        if(!hasBrataLiaPage)
        {
            return;
        }
        try
        {
            if (brataliaCtrl != null)
                plugInVersionFloat = brataliaCtrl.getPowerValue(brataliaDeviceId);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void setPluginCallback(PluginCallback l)
    {
        pluginCallback = l;
    }

    public String getSerialId(int nOhaID)
    {
        return deviceManager.getSerialId(nOhaID);
    }

    /**
     * Passes every flag unchanged to the device manager's RecordDevInfo.
     */
    public void recordDevInfo(int nOhaID, String mode, String strMsg, boolean isUpload, boolean isDelUpload, boolean isTimeout)
    {
        deviceManager.RecordDevInfo(nOhaID, mode, strMsg, isUpload, isDelUpload, isTimeout);
    }

    /**
     * Registers the plug listener, the page-load interface and the Bluetooth scan interface on the
     * device manager, which initUsbAndBratalia must already have created.
     */
    void setupOhaListeners()
    {
        deviceManager.setOhaPlugListener(new CommandCallback()
        {
            // Plug-out. It stamps the time, clears the page flag, resets brightness, runs the lock
            // task and releases the wake lock. It also drops the Bluetooth mode for the last
            // Bluetooth device and resets the web pages. Unless the tab state takes over, it then
            // logs the event, clears the device id, closes the plug-in service and stops the page
            // poll.
            @Override
            public void onStatus(int nOhaID) {
                lastPlugOutTime = new Date(System.currentTimeMillis());
                // The gap is the time in milliseconds since the last ohaCmdRead, ohaCmdWrite or
                // runBrataliaUrlCmd.
                AppLog.logInfo("onDevPlugOut gap time =" + (lastPlugOutTime.getTime() - lastActionTime.getTime()));

                // Cleared first, so during the plug-out nothing treats the device's page as
                // handled.
                pluginLoaded = false;
                if(DebugConfig.debugLog)
                    Log.i("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: onDevPlugOut mbIsHavePlugInNoLoadPage=" + pluginLoaded);

                try
                {
                    ((Home) context).brightnessController.onIndex(-2);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Passing -1 only starts the lock task; isLocked is cleared further down.
                updateLockStatus(-1, false, nOhaID);

                // The Bluetooth checks are made before anything is reset, while the device manager
                // still knows the device.
                boolean bIsBt = deviceManager.bIsBdDevice(nOhaID);
                int nBtDevSize = deviceManager.GetHaveBdDeviceSize();
                boolean bIsHaveBtConnect = deviceManager.GetIsHaveConnectBluetoothDev();
                AppLog.logInfo("HomeManager.onDevPlugOut bIsHaveBtConnect=" + bIsHaveBtConnect + ";bIsBt=" + bIsBt + ";nBtDevSize=" + nBtDevSize);
                // Cleared so the next plug-in's software URL is not taken for the old one.
                lastConfig = "";
                ((Home) context).releaseWakeLock();
                if (bIsBt)
                {
                    AppLog.logInfo("HomeManager.onDevPlugOut cp0 bIsHaveBtConnect=" + bIsHaveBtConnect + ";bIsBt=" + bIsBt + ";nBtDevSize=" + nBtDevSize);
                    // Only when this was the last Bluetooth device (one or none left) is the
                    // Bluetooth mode dropped and a running run stopped. USB plug-outs do not pass
                    // through here.
                    if(nBtDevSize<=1)
                    {
                        handleUsbDetach(true);
                    }
                }

                // The task's enabled and checked fields carry the Bluetooth flag and whether a
                // Bluetooth connection remains.
                mainHandler.post(new OhaBaseTask(bIsBt, bIsHaveBtConnect) {
                                     @Override
                                     public void run() {
                                         Context context = HomeManager.this.context;
                                         if (context == null)
                                             return;

                                         try {
                                             ((Home) context).resetOhaWebPages(enabled, checked);
                                         } catch (Exception e) {
                                             e.printStackTrace();
                                         }
                                     }
                                 }
                );
                // Cleared here because the updateLockStatus call above passed -1 and left isLocked
                // alone.
                isLocked = false;
                if (homeFragment != null)
                {
                    homeFragment.locked = false;
                }

                // With the tab state active, the plug-out goes to the web control and returns
                // here. The event log, the brataliaDeviceId reset, the service close and the poll
                // removal are all skipped.
                TabFlags state = tabState;
                if (state.enabled)
                {
                    ((Home) context).dispatchToWebCtrl(state.isBluetooth, false, "null", "", -1);

                    return;
                }
                String strMsg = String.format("DevPlugOut(%d)", Integer.valueOf(nOhaID));
                recordDevInfo(nOhaID, "F_EVEN", strMsg, true, true, true);

                // From here on, logMsg records against -1.
                brataliaDeviceId = -1;
                AppLog.logInfo("HomeManager Devplugout cp1");
                // Stops the plug-in service only when it is scoped to plug-ins and no device keeps
                // the app busy; the notification is cancelled either way.
                closePluginService();
                plugInDeviceUuid = "";
                AppLog.logInfo("HomeManager Devplugout cp2");

                // Ends the 10-s page poll that the plug-in started.
                mainHandler.removeCallbacks(pollRunnable);

            }

            // Certification failure: the error code is recorded in the device-id position, and the
            // run panel refreshes on the main thread. An exit dialog then shows the message, and
            // the run flag is cleared.
            @Override
            public void onMessage(int nError, String strMsg)
            {
                String log = String.format("DevCertificationError(%d)", Integer.valueOf(nError));
                recordDevInfo(nError, "F_EX", log, true, true, true);


                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((Home) context).updateRunPanel(false);
                    }
                });

                DialogHelper.showDialog(mainHandler, context, "", strMsg, context.getString(R.string.exit));
                runState.running = false;
            }

            @Override
            public void onToggle(int nOhaID, boolean isReady)
            {

            }

            // Plug-in. It stores the reported URLs, records the device id and UUID, and marks a
            // USB page connected. It then settles the model and URLs (app-gen mode can replace
            // them or ask the user) and posts the page switch and UI work to the main thread. Last
            // it starts and binds the plug-in service, schedules the page poll, takes the wake
            // lock and dismisses any dialog.
            @Override
            public void onDataReceived(int nOhaID, String _strPlugInModeName, String _strPlugInDevConfigURL, String _softwareUrl)
            {
                AppLog.logInfo("HomeManager :mOhaCtrl: onDevPlugIn start :");
                if(DebugConfig.debugLog)
                    Log.i("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: onDevPlugIn start :" + _strPlugInModeName + ":" + _strPlugInDevConfigURL + ":" + _softwareUrl);
                softwareUrl = _softwareUrl;
                configUrl = _strPlugInDevConfigURL;
                lastName = _strPlugInDevConfigURL;
                lastConfig = _softwareUrl;
                if (_softwareUrl.indexOf("http") == -1 && _softwareUrl.indexOf("api://") == -1 && _softwareUrl.indexOf("othe://") == -1)
                {
                    AppLog.logInfo("HomeManager :mOhaCtrl: onDevPlugIn url format fail :_softwareUrl org =" + _softwareUrl);
                    String msg = "HomeManager.onDevPlugIn url format fail=" + urlPrefix + "," + configUrl + "," + softwareUrl;
                    logEvent("A_EX", msg, true);
                    AppLog.logInfo("HomeManager :mOhaCtrl: onDevPlugIn url format fail :_softwareUrl modify =" + "api://bg/DM.html");
                    _softwareUrl = "api://bg/DM.html";
                }
                // brataliaDeviceId is the id later used by logMsg and all direct brataliaCtrl calls. It
                // is reset to -1 on plug-out.
                brataliaDeviceId = nOhaID;
                // Read once per plug-in and cleared on plug-out.
                plugInDeviceUuid = deviceManager.getUUID(nOhaID);

                if (DebugConfig.debugLog)
                {
                    Log.i("TENS_HomeOhaDeviceCtrl", "modename :" + _strPlugInModeName);
                    Log.i("TENS_HomeOhaDeviceCtrl", "BrataliaDeviceId :" + brataliaDeviceId);
                }


                // lastIndex also carries the device id into the main-thread task below, which
                // reads it there rather than this local.
                lastIndex = nOhaID;
                boolean bIsBt = deviceManager.bIsBdDevice(nOhaID);


                AppLog.logInfo("HomeManager :mOhaCtrl: onDevPlugIn _isUSBConnect cp0 =" + hasBrataLiaPage);
                // Only USB devices set hasBrataLiaPage here. Bluetooth devices set isMassMode later,
                // on the main thread.
                if(!bIsBt)
                {
                    hasBrataLiaPage = true;
                }
                AppLog.logInfo("HomeManager :mOhaCtrl: onDevPlugIn _isUSBConnect cp1 =" + hasBrataLiaPage);
                String msg = "onDevPlugIn(" + brataliaDeviceId + "," + _strPlugInModeName + ")";
                logEvent("F_EVEN", msg, true);
                AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn start");


                // App-gen mode takes the prefix from the device before any URLs are settled.
                if(DebugConfig.appGenMode)
                {
                    urlPrefix = _strPlugInModeName;
                    if (DebugConfig.appGenEnabled)
                    {
                        // Ask mode: with a page table and both URLs of page 0, those URLs are
                        // used. Otherwise a dialog asks for a location, and this thread waits
                        // further down.
                        if (DebugConfig.appGenAsk)
                        {
                            isAggGenCancelled = false;
                            isWaitingAggGen = false;
                            DebugConfig.appGenModelName = _strPlugInModeName;
                            AppLog.logInfo("HomeManager..mOhaCtrl.setOhaPlugListener show _dialog_app_gen");

                            boolean bIsUrlValid = deviceManager.getConfigUrl(0) != null && deviceManager.getSoftwareUrl(0) != null;
                            if (deviceManager.GetPageTable() != null && bIsUrlValid)
                            {
                                _strPlugInDevConfigURL = deviceManager.getConfigUrl(0);
                                _softwareUrl = deviceManager.getSoftwareUrl(0);
                                // A second null check on the URLs just read ends the plug-in
                                // without further work.
                                if (_strPlugInDevConfigURL == null || _softwareUrl == null)
                                {
                                    return;
                                }
                                softwareUrl = _softwareUrl;
                                configUrl = _strPlugInDevConfigURL;
                                lastName = _strPlugInDevConfigURL;
                                lastConfig = _softwareUrl;
                            } else
                            {
                                AppLog.logInfo("HomeManager..mOhaCtrl.setOhaPlugListener show _dialog_app_gen mOhaCtrl.GetPageTable()==null");
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The dialog is anchored on the parent of Home's pager.
                                        CopyDialog lp = new CopyDialog(context, (View) home.pager.getParent(), "", "");
                                        lp.showInput(new CopyDialog.InputListener() {
                                            @Override
                                            public void onResult(boolean isOk, String locationUrl) {
                                                // An accepted, non-empty location becomes the
                                                // app-gen config URL. When WebLoader reports no file
                                                // name, "Config.html" and "default.html" are
                                                // appended, with a '/' added when the location does
                                                // not end in one: "a/b" gives "a/b/Config.html" and
                                                // "a/b/default.html".
                                                if (isOk && !locationUrl.equals(""))
                                                {
                                                    DebugConfig.appGenConfigUrl = locationUrl;
                                                    String pickedSoftwareUrl;

                                                    if (!WebLoader.hasFileName(locationUrl))
                                                    {
                                                        String pickedConfigUrl = locationUrl.lastIndexOf("/") + 1 == locationUrl.length()
                                                                ? locationUrl + "Config.html" : locationUrl + "/Config.html";
                                                        pickedSoftwareUrl = locationUrl.lastIndexOf("/") + 1 == locationUrl.length()
                                                                ? locationUrl + "default.html" : locationUrl + "/default.html";
                                                        locationUrl = pickedConfigUrl;
                                                    } else
                                                    {
                                                        pickedSoftwareUrl = locationUrl;
                                                    }
                                                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP0 _configUrl=" + "");
                                                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP0 _softwareUrl=" + "");
                                                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP1 _configUrl=" + locationUrl);
                                                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP1 _softwareUrl=" + pickedSoftwareUrl);
                                                    softwareUrl = pickedSoftwareUrl;
                                                    configUrl = locationUrl;
                                                    lastName = locationUrl;
                                                    lastConfig = pickedSoftwareUrl;
                                                    // Setting this releases the waiting plug-in thread
                                                    // with the picked URLs already stored.
                                                    isWaitingAggGen = true;
                                                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP0.0  mstrPlugInDevConfigURL=" + lastName);
                                                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP0.0  mstrPlugInDevURL=" + lastConfig);
                                                    return;
                                                }
                                                // A cancelled or empty entry also releases the
                                                // thread, but marks the plug-in as cancelled.
                                                isAggGenCancelled = true;
                                                isWaitingAggGen = true;
                                                AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn mbIsWaitAggGenCancel=" + isAggGenCancelled);
                                            }
                                        });

                                    }
                                });
                            }
                        } else
                        {
                            // No dialog is shown, so the wait below is released at once.
                            isWaitingAggGen = true;

                            // Either the device's model becomes the app-gen model, or the
                            // configured model replaces the device's.
                            if(DebugConfig.useDeviceModelName)
                            {
                                DebugConfig.appGenModelName = _strPlugInModeName;
                            }
                            else
                            {
                                _strPlugInModeName = DebugConfig.appGenModelName;
                            }
                            // The two models must match after every '&' is removed, so "&abc" and
                            // "abc" match. Any other device is ignored and the plug-in stops here.
                            if (!_strPlugInModeName.replace("&","").equals(DebugConfig.appGenModelName.replace("&","")))
                            {
                                return;
                            }

                            String strDefaultConfigUrl = DebugConfig.appGenConfigUrl;
                            String strDefaultSoftwareUrl = DebugConfig.appGenSoftwareUrl;
                            // API models (leading '&') whose default software URL is not a file
                            // URL take their config page from the fixed server folder. That folder
                            // is the shared brataLia folder when enabled and the model contains
                            // "brataLia"; otherwise it is the model name without its '&'. With
                            // stripModelSuffix, everything from the first ':' is dropped as well,
                            // so "&abc:2" gives folder "abc" instead of "abc:2". In URL test mode
                            // testFolder is inserted before "Config.html".
                            if (_strPlugInModeName.startsWith("&") && !AppSettings.isFileUrl(strDefaultSoftwareUrl))
                            {
                                String strServerPage;
                                if (OhaOptions.IsBrataLiaSw && _strPlugInModeName.contains("brataLia"))
                                {
                                    strServerPage = NetworkManager.getApiUrl() + "/brataLia" + File.separator;
                                } else
                                {
                                    strServerPage = NetworkManager.getApiUrl() + File.separator + _strPlugInModeName.substring(1) + File.separator;
                                    if (OhaOptions.multiModel)
                                    {
                                        strServerPage = NetworkManager.getApiUrl() + File.separator + _strPlugInModeName.split(":")[0].substring(1) + File.separator;
                                    }
                                }

                                AppLog.logInfo("IsUrlTestMode cp3=" + OhaOptions.isUrlTestMode);
                                _strPlugInDevConfigURL = (OhaOptions.isUrlTestMode ? strServerPage + OhaOptions.testUrlPath + "/" : strServerPage) + "Config.html";
                            } else
                            {
                                // A default software URL without ".html" is treated as a folder:
                                // "Config.html" and "default.html" are appended with the same
                                // slash rule as in the dialog.
                                if (strDefaultSoftwareUrl.indexOf(".html") == -1)
                                {
                                    if (strDefaultConfigUrl.lastIndexOf("/") + 1 == strDefaultConfigUrl.length())
                                    {
                                        strDefaultConfigUrl = strDefaultConfigUrl + "Config.html";
                                    } else
                                    {
                                        strDefaultConfigUrl = strDefaultConfigUrl + "/Config.html";
                                    }
                                    if (strDefaultSoftwareUrl.lastIndexOf("/") + 1 == strDefaultSoftwareUrl.length())
                                    {
                                        strDefaultSoftwareUrl = strDefaultSoftwareUrl + "default.html";
                                    } else
                                    {
                                        strDefaultSoftwareUrl = strDefaultSoftwareUrl + "/default.html";
                                    }
                                }

                                AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP0 mstrConfigUrl=" + configUrl);
                                AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP0 mstrSoftwareUrl=" + softwareUrl);
                                _strPlugInDevConfigURL = strDefaultConfigUrl;
                            }
                            _softwareUrl = strDefaultSoftwareUrl;
                            AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP1 _configUrl=" + _strPlugInDevConfigURL);
                            AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP1 _softwareUrl=" + _softwareUrl);
                        }

                    } else
                    {
                        // App-gen mode with generation off keeps the device's URLs.
                        softwareUrl = _softwareUrl;
                        configUrl = _strPlugInDevConfigURL;
                        lastName = _strPlugInDevConfigURL;
                        lastConfig = _softwareUrl;
                    }
                }

                boolean bIsUrlValid = deviceManager.getConfigUrl(0) != null && deviceManager.getSoftwareUrl(0) != null;
                // Ask mode without a usable page table is the only case that waits for the dialog.
                // The dialog has already filled the fields, so only the prefix and the id are set
                // here.
                if (DebugConfig.appGenMode && DebugConfig.appGenAsk && (deviceManager.GetPageTable() == null || !bIsUrlValid))
                {

                    lastIndex = nOhaID;
                    urlPrefix = _strPlugInModeName;
                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn wait mbIsWaitAggGenDone start mstrPlugInModeName=" + urlPrefix);
                    if(DebugConfig.appGenMode)
                    {
                        // wait until the picker dialog has been answered
                        while (!isWaitingAggGen)
                        {
                            // This callback thread polls every 100 ms until the dialog sets
                            // isWaitingAggGen.
                            try
                            {
                                Thread.sleep(100);
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        // A cancelled dialog drops the plug-in: no page switch, no service and no
                        // poll.
                        if (isAggGenCancelled)
                        {
                            return;
                        }
                    }
                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP0 mbIsWaitAggGenDone mstrPlugInDevConfigURL=" + lastName);
                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP0 mbIsWaitAggGenDone mstrPlugInDevURL=" + lastConfig);
                }
                else
                {

                    // Every other case copies the settled local values into the fields used from
                    // here on.
                    lastIndex = nOhaID;
                    urlPrefix = _strPlugInModeName;
                    softwareUrl = _softwareUrl;
                    configUrl = _strPlugInDevConfigURL;
                    lastName = _strPlugInDevConfigURL;
                    lastConfig = _softwareUrl;
                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP2 _configUrl=" + _strPlugInDevConfigURL);
                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn CP2 _softwareUrl=" + _softwareUrl);
                }

                TabFlags state = tabState;
                // With the tab state active, the web control gets the plug-in and the method
                // returns, so no page switch, service start, poll or wake lock follows.
                if (state.enabled)
                {
                    ((Home) context).dispatchToWebCtrl(state.isBluetooth, true, softwareUrl, urlPrefix, nOhaID);

                    return;
                }


                // Page switching and every UI step run on the main thread, in this order.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reads lastIndex when the task runs; the plug-in set it to this device's
                        // id.
                        boolean bIsBt = deviceManager.bIsBdDevice(lastIndex);
                        AppLog.logInfo("HomeManager.mOhaCtrl bIsBt=" + bIsBt);

                        // The connection flag is set again on the main thread; for Bluetooth this
                        // is the first time isMassMode is set during the plug-in.
                        if (bIsBt)
                        {
                            isMassMode = true;
                        } else
                        {
                            hasBrataLiaPage = true;
                        }
                        // Sets brataliaDeviceState from the prefix before Home is told of the
                        // plug-in.
                        setupBrataliaDevice(bIsBt);
                        // notifyPluginLate moves onDevPluginSelected to the end, after page
                        // switching. It also disables both brataLia Pro checks below.
                        if (!DebugConfig.notifyPluginLate)
                        {
                            ((Home) context).onDevPluginSelected(bIsBt, softwareUrl, urlPrefix, pageCounter);
                        }
                        // Online mode follows the software URL. It is forced on when the URL
                        // starts with the fixed partner host prefix, and forced off for a plain
                        // "brataLia" page on any other URL. Other models leave isOnline unchanged.
                        if (softwareUrl.indexOf("http://www.partner.example/") == 0)
                        {
                            isOnline = true;
                            AppPrefs.setForGmp(true);
                        } else if (urlPrefix.equals("brataLia") &&
                                softwareUrl.indexOf("http://www.partner.example/") != 0)
                        {
                            isOnline = false;
                            AppPrefs.setForGmp(false);
                        }


                        // An "brataLiaOld" device whose software URL starts with "NA", or any
                        // "brataLiaPro" device, marks Pro as available. It then reloads the list and
                        // selects page 0.
                        if (!DebugConfig.notifyPluginLate &&
                                ((urlPrefix.equals("brataLiaOld") && softwareUrl.indexOf("NA") == 0) || (urlPrefix.equals("brataLiaPro")))
                        )
                        {
                            // Marking Pro available reloads the list, selects page 0 and runs the
                            // USB connection setup.
                            AppPrefs.setHaveBrataliaPro(true);
                            reloadData();
                            ((Home) context).selectPage(0, false);
                            setUsbOrBtConnected(false);
                        }


                        AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn cp1");
                        // Set before the page switch, marking the plugged device's page as
                        // handled.
                        pluginLoaded = true;
                        boolean bIsHavePage;
                        // The page switch runs only while the screen is interactive; otherwise the
                        // device is treated as having no page.
                        if(((Home) context).isScreenInteractive())
                        {

                            if(DebugConfig.debugLog)
                                Log.i("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: onDevPlugIn start AutoSwitchPluginPage start:" + softwareUrl);
                            if(DebugConfig.debugLog)
                                logEvent("A_Debug", "HomeManager.AutoSwitchPluginPage=" + urlPrefix + "," + configUrl + "," + softwareUrl, true);
                            try
                            {
                                AppLog.logInfo("HOME :   AutoSwitchPluginPage cp2");
                                bIsHavePage = ((Home) context).autoSwitchPluginPage(true, urlPrefix, configUrl, softwareUrl);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                if (DebugConfig.debugLog)
                                    Log.e("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: onDevPlugIn start AutoSwitchPluginPage Exception:" + e.toString());
                                bIsHavePage = false;
                            }
                            if(DebugConfig.debugLog)
                            {
                                if (bIsHavePage)
                                {
                                    logEvent("A_Debug", "HomeManager.AutoSwitchPluginPage=bIsHavePage = true", true);
                                } else
                                {
                                    logEvent("A_Debug", "HomeManager.AutoSwitchPluginPage=bIsHavePage = false", true);
                                }
                            }
                            if(DebugConfig.debugLog)
                                Log.i("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: onDevPlugIn start AutoSwitchPluginPage done:");
                        }
                        else
                        {
                            bIsHavePage = false;
                        }

                        if (currentOhaId != -1 && bIsHavePage)
                        {
                            // The page name is refreshed from the current page id, so the
                            // "Official" check below uses the page just switched to.
                            pageName = deviceManager.getPageName(currentOhaId);
                            // A USB or Bluetooth brataLia page named "Official" also marks Pro as
                            // available, but only the first time, while haveBrataliaPro is still
                            // false.
                            if (!DebugConfig.notifyPluginLate && (urlPrefix.equals("brataLia") || urlPrefix.equals("&brataLia")) && pageName.equals("Official") && !AppPrefs.haveBrataliaPro)
                            {
                                AppPrefs.setHaveBrataliaPro(true);
                                reloadData();
                                ((Home) context).selectPage(0, false);
                            }
                        }

                        // With the terms agreed, no page found, the screen on and checkNetwork
                        // reporting false, a warning is scheduled for 5 s later.
                        if (AppPrefs.isInitialTermsAgreed && !bIsHavePage && ((Home) context).isScreenInteractive() && !deviceManager.checkNetwork())
                        {
                            mainHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The conditions are checked again when the warning fires: USB
                                    // still connected and checkNetwork still false. The page's
                                    // index must also be known, and the prefix must not be an API
                                    // model (leading '&').
                                    if (hasBrataLiaPage && !deviceManager.checkNetwork())
                                    {
                                        if (findPageIndex(urlPrefix, softwareUrl, configUrl) != -1 && !urlPrefix.startsWith("&"))
                                        {
                                            // The positive button opens the system settings; the
                                            // negative button only closes the dialog.
                                            new AlertDialog.Builder(context)
                                                    .setCancelable(true)
                                                    .setIcon(R.drawable.ic_launcher)
                                                    .setTitle(context.getString(R.string.M_NoNetwork))
                                                    .setMessage(context.getString(R.string.M_CheckNetwork))
                                                    .setPositiveButton(context.getString(R.string.exit), new DialogInterface.OnClickListener()
                                                    {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            ((Home) context).startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);

                                                        }

                                                    }).setNegativeButton(context.getString(2131558426), new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                }
                                            }).create().show();
                                        }
                                    }
                                }
                            }, 5000);
                        }
                        // In late mode, Home hears of the plug-in only now, after the page switch
                        // and the network check were set up.
                        if(DebugConfig.notifyPluginLate)
                        {
                            ((Home) context).onDevPluginSelected(bIsBt, softwareUrl, urlPrefix, pageCounter);
                        }
                    }
                });
                AppLog.logInfo("HomeManager.mOhaCtrl.setOhaPlugListener.onDevPlugIn end");
                // An existing connection is reused, and the service is started and bound again
                // with it. The method then returns here, skipping the page poll, the wake lock and
                // the dialog dismissal below.
                if (pluginServiceConnection != null)
                {
                    AppLog.logInfo("AppOnStart servConnection_oha!=null");
                    try
                    {
                        pluginServiceIntent.setClass(context, ProViewPluginService.class);
                        // startService is used when useStartService is set and the platform level
                        // is 31 or higher. Otherwise level 28 (P) or higher uses
                        // startForegroundService, and older levels use startService.
                        if(DebugConfig.useStartService && Build.VERSION.SDK_INT>=31)
                        {
                            context.startService(pluginServiceIntent);
                        }
                        else
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            {
                                context.startForegroundService(pluginServiceIntent);
                            }
                            else
                            {
                                context.startService(pluginServiceIntent);
                            }
                        }
                        // Binding hands the LocalBinder to the connection, which installs
                        // pluginEventCallback. The explicit start keeps the service alive until a
                        // matching stopService in terminateTens, stopBrataliaRun, closePluginService
                        // or closeUsbAndDestroy.
                        context.bindService(pluginServiceIntent, pluginServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        // Start or bind failures are printed, logged and, when enabled, toasted;
                        // the plug-in continues.
                        if(AppConstants.showErrorToast)
                        {
                            mainHandler.post(new ToastRunnable(e.toString())
                            {
                            });
                        }
                        Logger.error("HomeManager.startPolling cp1 Exception:" + e.toString());

                    }
                    return;
                }
                // The connection is made here only when the service is scoped to plug-ins;
                // otherwise onAppStart made it.
                if(DebugConfig.startServiceOnPlugIn)
                {
                    pluginServiceConnection = new ServiceConnection()
                    {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service)
                        {
                            AppLog.logInfo("AppOnStart onServiceConnected");
                            proViewService = (ProViewPluginService.LocalBinder) service;
                            proViewService.setListener(pluginEventCallback);
                        }
                        @Override
                        public void onServiceDisconnected(ComponentName name)
                        {

                        }
                    };
                    try
                    {
                        pluginServiceIntent.setClass(context, ProViewPluginService.class);
                        if((DebugConfig.useStartService && Build.VERSION.SDK_INT>=31))
                        {
                            context.startService(pluginServiceIntent);
                        }
                        else
                        {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            {
                                context.startForegroundService(pluginServiceIntent);
                            }
                            else
                            {
                                context.startService(pluginServiceIntent);
                            }
                        }
                        context.bindService(pluginServiceIntent, pluginServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        if(AppConstants.showErrorToast)
                        {
                            mainHandler.post(new ToastRunnable(e.toString())
                            {
                            });
                        }
                        Logger.error("HomeManager.startPolling cp2 Exception:" + e.toString());
                    }

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(DebugConfig.debugLog)
                            {
                                Toast.makeText(context, "HomeManager.startPolling cp2 ok:", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                // removeCallbacks runs first, so repeated plug-ins keep a single poll chain; the
                // first check runs 10 s later.
                if (DebugConfig.checkPageStatus)
                {
                    mainHandler.removeCallbacks(pollRunnable);
                    mainHandler.postDelayed(pollRunnable, 10000);
                }

                // The wake lock is taken on the main thread, after the rest of the plug-in was
                // posted.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((Home) context).reacquireWakeLock();
                    }
                });
                DialogHelper.dismissDialog(mainHandler, context);

            }

            // A sub-device plug-in. The three device values go to subDevicePlugIn as the
            // sub-device's model, config URL and software URL, and its exception leaves this
            // callback.
            @Override
            public void onBatchReceived(String _strPlugInModeName, String _strPlugInDevConfigURL, String _strPlugInDevURL, String deviceUid, String deviceMac, String serialNumber) throws Exception
            {
                if(DebugConfig.debugLog)
                    Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: SubDevPlugIn _subModelName" + deviceUid);

                // wait while the terms dialog is still open
                while(!AppPrefs.isInitialTermsAgreed && PopupHelper.isTermsShowing())
                {
                    try
                    {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs only after the terms dialog has closed or the terms were agreed.
                subDevicePlugIn(_strPlugInModeName, _strPlugInDevConfigURL, _strPlugInDevURL, deviceUid, deviceMac, serialNumber);
            }

            // A sub-device plug-out: a running run is stopped first with force and keepDevice set,
            // then the sub-device is removed and the brightness reset.
            @Override
            public void onRecordReceived(String _modelName, String _configUrl, String _softwareUrl) throws Exception
            {
                if(DebugConfig.debugLog)
                    Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: SubDevPlugIn _modelName" + _modelName);

                if(runState.running)
                {
                    stopBrataliaRun(true, true);
                }
                subDevicePlugOut(_modelName, _configUrl, _softwareUrl);

                try{
                    ((Home) context).brightnessController.onIndex(-2);
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });

        deviceManager.setOhaLoadIntf(new OhaCallback()
        {


            @Override
            public void onStart()
            {
                if(DebugConfig.debugLog)
                    Log.i("TENS", "NotifyUpdateTitleList");
                // Refreshes the page titles whenever the device manager starts a load.
                refreshTitles();
            }

            // A page was updated. Its id, model, icons and titles are read from the device manager
            // and logged, then passed to applyPageInfo, which sets the shared fields and tells
            // Home.
            @Override
            public void onProgressChanged(int nPageIndex, boolean isUpdateFromLocal, boolean isNew)
            {

                currentPageId = deviceManager.getPageIdByList(nPageIndex);

                // App-gen single-page mode always uses page id 0, and takes the model from the
                // prefix or from the configured app-gen model.
                if (DebugConfig.appGenMode && DebugConfig.singlePageMode)
                {
                    currentPageId = 0;
                    if(DebugConfig.useDeviceModelName)
                    {
                        modelName = urlPrefix;
                    }
                    else
                    {
                        modelName = DebugConfig.appGenModelName;
                    }
                } else
                {
                    modelName = deviceManager.getModelName(currentPageId);
                }

                Drawable iconDrawable = deviceManager.getIconDrawable(currentPageId);
                Drawable dwcTwdIconActDrawable = deviceManager.getTabIconActDrawable(currentPageId);
                Drawable dwcTwdIconInactDrawable = deviceManager.getTabIconInactDrawable(currentPageId);

                String title = deviceManager.getTitle(currentPageId);
                String subtitle = deviceManager.getSubtitle(currentPageId);
                String strMsg = "UpdatePage star," + title + "," + subtitle + "," + deviceManager.getPageVersion(currentPageId) + "_isUpdateFromLocal=" + isUpdateFromLocal;
                if(DebugConfig.debugLog)
                    Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager." + strMsg);
                logMsg("A_EVEN", strMsg, true, false);
                applyPageInfo(
                        currentPageId,
                        title, subtitle,
                        iconDrawable,
                        dwcTwdIconActDrawable, dwcTwdIconInactDrawable,
                        isUpdateFromLocal,
                        isNew );
            }

            // Load failures go straight to Home with the config URL and the local-update flag.
            @Override
            public void onFinished(String _configUrl, boolean _isUpdateFromLocal, Exception ex)
            {
                ((Home) context).onLoadError(_configUrl, _isUpdateFromLocal, ex);
            }

            // Returns the details of a pending update for one page, or null when there is none.
            // API pages with the API view use the integrated version. Other API pages and all
            // other models read the page database, deleting or dropping entries whose page is no
            // longer in the list.
            @Override
            public ConnectionConfig createSession(String _modelName, String _configUrl, String _softwareUrl)
            {
                int nPageIdex = deviceManager.isDeviceExist(_modelName, _softwareUrl, _configUrl);
                int nOhaID = -1;
                if (nPageIdex != -1)
                {
                    nOhaID = deviceManager.getPageId(nPageIdex);
                }

                if (DebugConfig.debugLog)
                {
                    Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : _model:" + _modelName + ",_configUrl:" + _configUrl + ";_softUrl:" + _softwareUrl);
                }

                String strOnlineVersion = OhaSettings.apiUiIntegratedVersion;
                Cursor mCursor;
                // The leading '&' marks an API model; only an existing page with its API view
                // shown enters this branch.
                if (_modelName.startsWith("&") && (nOhaID != -1) && deviceManager.getbIsShowApiView(nOhaID))
                {
                    // When an integrated version is set, the update applies only if it differs
                    // from the page's version. An equal version drops the cached page and returns
                    // null.
                    if (strOnlineVersion.length() > 0)
                    {
                        if (nPageIdex == -1)
                        {
                            logEvent("A_EX", "homemanager.GetUpdateHolder=GetUpdateHolder : _nPageIndex=-1,", true);
                            return null;
                        }

                        String strNewVersion = OhaSettings.apiUiIntegratedVersion;
                        OhaCtrl ctrl = deviceManager;
                        String strCurVersion = ctrl.getPageVersion(ctrl.getPageId(nPageIdex));
                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : cur ver=" + strCurVersion + " ,new ver=" + strNewVersion);
                        if (strCurVersion.compareTo(strNewVersion) == 0)
                        {
                            logEvent("A_EX", "GetUpdateHolder : cur ver=" + strCurVersion + " ,new ver=" + strNewVersion + " return", true);
                            if (DebugConfig.debugLog)
                            {
                                Log.i("TENS", "GetUpdateHolder.same version DelUpdateHolder cp0");
                            }
                            removeCachedPage(_modelName, _configUrl, _softwareUrl);
                            return null;
                        }
                        // A holder built from the integrated version has no page name or titles:
                        // prefix and suffix are null, and title carries the new version.
                        ConnectionConfig holder = new ConnectionConfig();
                        holder.groupName = _modelName;
                        holder.imagePath = _configUrl;
                        holder.audioFile = _softwareUrl;
                        holder.prefix = null;
                        holder.suffix = null;
                        holder.title = OhaSettings.apiUiIntegratedVersion;
                        logEvent("A_EVEN", "homemanager.GetUpdateHolder ok =New Version :" + holder.title, true);
                        return holder;

                    }

                    boolean bIsUsbOnlineMode = OhaOptions.usbOnlineMode;
                    // The database is reopened if something closed it.
                    if (homeCtrl.isClosed())
                    {
                        homeCtrl.open();
                    }

                    Cursor mCursor1 = homeCtrl.queryAll();
                    if (mCursor1.moveToFirst())
                    {

                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : movetofirst 1_1"));
                        // The first row is read here only for the debug log; the loop below reads
                        // every row again from the start.
                        String modelName_db = mCursor1.getString(mCursor1.getColumnIndex("_modelName"));
                        String configUrl_db = mCursor1.getString(mCursor1.getColumnIndex("_configUrl"));
                        String softUrl_db = mCursor1.getString(mCursor1.getColumnIndex("_softUrl"));
                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : movetofirst 1" + modelName_db + ";" + configUrl_db + ";" + softUrl_db);
                        boolean bIsNeedDelete = false;

                        // When the page is not in the list, the first matching row is deleted
                        // instead of returned.
                        if (nPageIdex < 0)
                        {
                            if (DebugConfig.debugLog)
                                Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : nPageIdex<0 "));
                            logEvent("A_EX", "homemanager.GetUpdateHolder=GetUpdateHolder : _nPageIndex=-1,", true);
                            bIsNeedDelete = true;
                        }

                        do
                        {
                            modelName_db = mCursor1.getString(mCursor1.getColumnIndex("_modelName"));
                            configUrl_db = mCursor1.getString(mCursor1.getColumnIndex("_configUrl"));
                            softUrl_db = mCursor1.getString(mCursor1.getColumnIndex("_softUrl"));
                            if (matchesPage(softUrl_db, configUrl_db, modelName_db, _softwareUrl, _configUrl, _modelName, false))
                            {

                                if (bIsNeedDelete)
                                {
                                    int index_db = mCursor1.getInt(mCursor1.getColumnIndex("item_index"));
                                    if (DebugConfig.debugLog)
                                        Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : nPageIdex<0  del db " + modelName_db + "," + softUrl_db + "," + configUrl_db);
                                    homeCtrl.deleteById(index_db);
                                    mCursor1.close();
                                    return null;
                                }
                                // The holder field mapping used in every branch: groupName is the
                                // model, sortKey the page name, audioFile the software URL,
                                // imagePath the config URL, prefix the title, suffix the subtitle
                                // and title the new version.
                                ConnectionConfig holder = new ConnectionConfig();
                                holder.groupName = _modelName;
                                holder.sortKey = mCursor1.getString(mCursor1.getColumnIndex("_pageName"));
                                holder.audioFile = _softwareUrl;
                                holder.imagePath = mCursor1.getString(mCursor1.getColumnIndex("_configUrl"));
                                holder.prefix = mCursor1.getString(mCursor1.getColumnIndex("_title"));
                                holder.suffix = mCursor1.getString(mCursor1.getColumnIndex("_subTitle"));

                                holder.title = mCursor1.getString(mCursor1.getColumnIndex("_newVer"));
                                mCursor1.close();
                                String strMsg = "homemanager.GetUpdateHolder=GetUpdateHolder_1 : return :" + holder.title + "," + modelName_db + "," + softUrl_db + "," + configUrl_db;
                                if (DebugConfig.debugLog)
                                    Log.i("TENS_HomeOhaDeviceCtrl", strMsg);
                                logEvent("A_EVEN", strMsg, true);
                                return holder;
                            }


                        } while (mCursor1.moveToNext());
                    }
                    mCursor1.close();

                    // The second pass, with the fallback match, is reached only when the exact
                    // pass found nothing.
                    mCursor = homeCtrl.queryAll();
                    if (mCursor.moveToFirst())
                    {
                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : movetofirst 1_1"));
                        String modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                        String configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                        String softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : movetofirst 1" + modelName_db + ";" + configUrl_db + ";" + softUrl_db);
                        boolean bIsNeedDelete = false;

                        if (nPageIdex < 0)
                        {
                            if (DebugConfig.debugLog)
                                Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : nPageIdex<0 "));
                            logEvent("A_EX", "homemanager.GetUpdateHolder=GetUpdateHolder : _nPageIndex=-1,", true);
                            bIsNeedDelete = true;
                        }

                        do
                        {
                            modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                            configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                            softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                            if (matchesPageOrFallback(softUrl_db, configUrl_db, modelName_db, _softwareUrl, _configUrl, _modelName))
                            {
                                if (bIsNeedDelete)
                                {
                                    int index_db = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                                    if (DebugConfig.debugLog)
                                        Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : nPageIdex<0  del db " + modelName_db + "," + softUrl_db + "," + configUrl_db);
                                    homeCtrl.deleteById(index_db);
                                    mCursor.close();
                                    return null;
                                }
                                ConnectionConfig holder = new ConnectionConfig();
                                holder.groupName = _modelName;
                                holder.sortKey = mCursor.getString(mCursor.getColumnIndex("_pageName"));
                                holder.audioFile = _softwareUrl;
                                holder.imagePath = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                                holder.prefix = mCursor.getString(mCursor.getColumnIndex("_title"));
                                holder.suffix = mCursor.getString(mCursor.getColumnIndex("_subTitle"));

                                holder.title = mCursor.getString(mCursor.getColumnIndex("_newVer"));
                                mCursor.close();
                                String strMsg = "homemanager.GetUpdateHolder=GetUpdateHolder_1 : return :" + holder.title + "," + modelName_db + "," + softUrl_db + "," + configUrl_db;
                                if (DebugConfig.debugLog)
                                    Log.i("TENS_HomeOhaDeviceCtrl", strMsg);
                                logEvent("A_EVEN", strMsg, true);
                                return holder;
                            }


                        } while (mCursor.moveToNext());
                    }
                } else
                {
                    Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : cp0 _configUrl=" + _configUrl);
                    // Non-API models are looked up by config URL, and the first row found decides.
                    mCursor = homeCtrl.queryByConfigUrl(_configUrl);
                    if (mCursor.moveToFirst())
                    {
                        Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : movetofirst 1_0"));
                        // Without a page in the list, the row is kept but the cached page is
                        // dropped and null returned.
                        if (nPageIdex < 0)
                        {
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : nPageIdex<0 return null"));
                            mCursor.close();
                            removeCachedPage(_modelName, _configUrl, _softwareUrl);
                            logEvent("A_EX", "homemanager.GetUpdateHolder=GetUpdateHolder : _nPageIndex=-1,", true);
                            return null;
                        }

                        ConnectionConfig holder = new ConnectionConfig();
                        holder.groupName = _modelName;
                        holder.sortKey = mCursor.getString(mCursor.getColumnIndex("_pageName"));
                        holder.audioFile = _softwareUrl;
                        holder.imagePath = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                        holder.prefix = mCursor.getString(mCursor.getColumnIndex("_title"));
                        holder.suffix = mCursor.getString(mCursor.getColumnIndex("_subTitle"));

                        holder.title = mCursor.getString(mCursor.getColumnIndex("_newVer"));
                        mCursor.close();

                        if (DebugConfig.debugLog)
                        {
                            Log.i("TENS_HomeOhaDeviceCtrl", "homemanager.GetUpdateHolder3 : return :" + holder.title + "," + holder.groupName + "," + holder.audioFile + "," + holder.imagePath);
                            logEvent("A_Debug", "homemanager.GetUpdateHolder3= : return :;" + holder.title + ";" + holder.groupName + ";" + holder.audioFile + ";" + holder.imagePath, true);
                        }
                        logEvent("A_EVEN", "homemanager.GetUpdateHolder ok =New Version :" + holder.title, true);
                        return holder;

                    }
                    // Only with searchAllOnUpdate set is a full scan with the fallback match tried
                    // after the config-URL lookup failed.
                    if (DebugConfig.searchAllOnUpdate)
                    {
                        mCursor.close();
                        mCursor = homeCtrl.queryAll();
                        if (mCursor.moveToFirst())
                        {
                            if (DebugConfig.debugLog)
                                Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : movetofirst 1_1"));
                            String modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                            String configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                            String softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                            if (DebugConfig.debugLog)
                                Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : movetofirst 1" + modelName_db + ";" + configUrl_db + ";" + softUrl_db);
                            boolean bIsNeedDelete = false;

                            if (nPageIdex < 0)
                            {
                                if (DebugConfig.debugLog)
                                    Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : nPageIdex<0 "));
                                logEvent("A_EX", "homemanager.GetUpdateHolder=GetUpdateHolder : _nPageIndex=-1,", true);
                                bIsNeedDelete = true;
                            }

                            do
                            {
                                modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                                configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                                softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                                if (matchesPageOrFallback(softUrl_db, configUrl_db, modelName_db, _softwareUrl, _configUrl, _modelName))
                                {
                                    if (bIsNeedDelete)
                                    {
                                        int index_db = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                                        if (DebugConfig.debugLog)
                                            Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : nPageIdex<0  del db " + modelName_db + "," + softUrl_db + "," + configUrl_db);
                                        homeCtrl.deleteById(index_db);
                                        mCursor.close();
                                        return null;
                                    }
                                    ConnectionConfig holder = new ConnectionConfig();
                                    holder.groupName = _modelName;
                                    holder.sortKey = mCursor.getString(mCursor.getColumnIndex("_pageName"));
                                    holder.audioFile = _softwareUrl;
                                    holder.imagePath = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                                    holder.prefix = mCursor.getString(mCursor.getColumnIndex("_title"));
                                    holder.suffix = mCursor.getString(mCursor.getColumnIndex("_subTitle"));

                                    holder.title = mCursor.getString(mCursor.getColumnIndex("_newVer"));
                                    mCursor.close();
                                    String strMsg = "homemanager.GetUpdateHolder=GetUpdateHolder_1 : return :" + holder.title + "," + modelName_db + "," + softUrl_db + "," + configUrl_db;
                                    if (DebugConfig.debugLog)
                                        Log.i("TENS_HomeOhaDeviceCtrl", strMsg);
                                    logEvent("A_EVEN", strMsg, true);
                                    return holder;
                                }


                            } while (mCursor.moveToNext());
                        }
                    }
                }
                // Closes whichever cursor was last opened on the paths that reach this point.
                mCursor.close();
                Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : is not find , return null 3"));
                return null;
            }

            // Records an available update for one page. It returns when the page is unknown or
            // already at newVer, and for API pages with the API view it only stores the integrated
            // version. Other pages get their database row updated by id or by model, or a new row
            // inserted; then the cached page is updated and the event logged.
            @Override
            public void onConfigure(String _strOHAId, String modelName, String deviceId, String _configUrl, String oldVer, String newVer, String title, String subTitle)
            {
                AppLog.logInfo("frl=" + _configUrl);

                // deviceId is passed in the software-URL position, here and in the matches below.
                int nPageIdex = deviceManager.isDeviceExist(_strOHAId, deviceId, _configUrl);
                if (nPageIdex == -1)
                {
                    String strMsg = String.format("NotifyUpdate nPageIdex=(%d) return", Integer.valueOf(nPageIdex));
                    logMsg("A_EX", strMsg, true, true);
                    return;
                }
                int nOhaID = deviceManager.getPageId(nPageIdex);
                if (nOhaID == -1)
                {
                    String strMsg = String.format("NotifyUpdate nOhaID = (%d) return", Integer.valueOf(nOhaID));
                    logMsg("A_EX", strMsg, true, true);
                    return;
                }

                String strCurVersion = deviceManager.getPageVersion(nOhaID);
                if (DebugConfig.debugLog)
                    Log.e("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : cur ver=" + strCurVersion + " ,new ver=" + newVer + ",_oldVer=" + oldVer);
                // Versions are compared as strings, so only identical text counts as current;
                // "1.0" and "1.00" differ and the update goes ahead.
                if (strCurVersion.compareTo(newVer) == 0)
                {
                    Log.e("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : cur ver=%s ,new ver=%s return", strCurVersion, newVer));
                    return;
                }

                if ((_strOHAId.indexOf("&") == 0) && (deviceManager.getbIsShowApiView(nOhaID)))
                {
                    OhaSettings.setApiUiIntegratedVersion(newVer);
                    updateCachedPage(_strOHAId, deviceId, _configUrl);
                    return;
                }
                // index stays -1 until the exact match, or failing that the fallback match, finds
                // a row's item_index.
                int index = -1;
                Cursor mCursor = homeCtrl.queryAll();
                if (mCursor.moveToFirst())
                {
                    if (DebugConfig.debugLog)
                        Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                    do
                    {
                        String modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                        String configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                        String softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                        if (matchesPage(softUrl_db, configUrl_db, modelName_db, deviceId, _configUrl, _strOHAId, false))
                        {
                            index = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                            break;
                        }
                    } while (mCursor.moveToNext());
                }
                mCursor.close();

                if (index == -1)
                {

                    mCursor = homeCtrl.queryAll();
                    if (mCursor.moveToFirst())
                    {
                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                        do
                        {
                            String modelName_db = mCursor.getString(mCursor.getColumnIndex("_modelName"));
                            String configUrl_db = mCursor.getString(mCursor.getColumnIndex("_configUrl"));
                            String softUrl_db = mCursor.getString(mCursor.getColumnIndex("_softUrl"));
                            if (matchesPageOrFallback(softUrl_db, configUrl_db, modelName_db, deviceId, _configUrl, _strOHAId))
                            {
                                index = mCursor.getInt(mCursor.getColumnIndex("item_index"));
                                break;
                            }
                        } while (mCursor.moveToNext());
                    }
                    mCursor.close();

                }
                if (index != -1)
                {
                    if (DebugConfig.debugLog)
                        Log.i("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : update_data_1:" + strCurVersion + ";" + newVer + ";" + deviceId + ";" + _configUrl);
                    homeCtrl.updatePageById(index,
                            _strOHAId, modelName,
                            deviceId,

                            oldVer,
                            newVer, title, subTitle, _configUrl);
                } else
                {
                    // Without a row index, a row for the model and deviceId is updated by model,
                    // and for non-API models a known config URL also updates by model. Otherwise a
                    // new row is inserted.
                    if (homeCtrl.hasPageUpdate(_strOHAId, deviceId))
                    {
                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : update_data_2:" + strCurVersion + ";" + newVer + ";" + deviceId + ";" + _configUrl);
                        homeCtrl.updatePageByModel(_strOHAId, modelName, deviceId, oldVer, newVer, title, subTitle);
                    } else if (!_strOHAId.startsWith("&") && homeCtrl.hasConfigUrl(_configUrl))
                    {
                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : update_data_3:" + strCurVersion + ";" + newVer + ";" + deviceId + ";" + _configUrl);
                        homeCtrl.updatePageByModel(_strOHAId, modelName, deviceId, oldVer, newVer, title, subTitle);
                    } else
                    {

                        if (DebugConfig.debugLog)
                            Log.i("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : create_data:" + strCurVersion + ";" + newVer + ";" + deviceId + ";" + _configUrl);
                        homeCtrl.insertPage(_strOHAId, modelName, _configUrl, deviceId, oldVer, newVer, title, subTitle);
                    }
                }

                // The cached page is updated on every path that reached the database step.
                updateCachedPage(_strOHAId, deviceId,
                        _configUrl);


                String strMsg = _strOHAId + "NotifyUpdate : cur ver=" + strCurVersion + " ,new ver=" + newVer + ",_oldVer=" + oldVer+";Url="+deviceId;
                logMsg("A_EX", strMsg, true, true);

            }

            @Override
            public void onStateChanged(int nPageIndex, boolean isUpdateFromLocal)
            {
                AppLog.logInfo("HomeManager.mOhaCtrl.setOhaLoadIntf OhaLoadIntf.LoadPage start");
                // The page is loaded through Home, then its title, model and version are logged. A
                // load failure is logged too, and the log entry is still written.
                currentPageId = deviceManager.getPageIdByList(nPageIndex);
                Context context = HomeManager.this.context;
                // Without a context there is nothing to load into, so the method ends before the
                // log entry.
                if (context == null)
                {
                    return;
                }

                try
                {
                    ((Home) context).loadPage(currentPageId, isUpdateFromLocal);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    AppLog.logInfo("HomeManager.mOhaCtrl.setOhaLoadIntf OhaLoadIntf.LoadPage exception:" + e.toString());
                }

                AppLog.logInfo("HomeManager.mOhaCtrl.setOhaLoadIntf OhaLoadIntf.LoadPage end");

                String strTitle = deviceManager.getTitle(currentPageId);
                String strSubTitle = deviceManager.getModelName(currentPageId);
                String strCurVersion = deviceManager.getPageVersion(currentPageId);
                String msg = String.format("LoadPage (%s,%s,%s)", strTitle, strSubTitle, strCurVersion);
                logMsg("A_EVEN", msg, true, false);

            }

            @Override
            public void onDeviceReady(String a, String b, String c)
            {
                if (DebugConfig.debugLog)
                {
                    Log.i("TENS", "DelUpdateHolder");
                }
                // The device manager reports the three values in the order removeCachedPage takes
                // them.
                removeCachedPage(a, b, c);
            }

            // A page was added to the list, and its details go to showPage, which adds the tab
            // only while the screen is interactive. Errors while adding are logged, and the log
            // entry is still written.
            @Override
            public void onModeChanged(int nPageIndex, boolean _isNewPage)
            {
                AppLog.logInfo("HomeManager AddNewPage start");
                currentPageId = deviceManager.getPageIdByList(nPageIndex);

                String modelName;
                if (DebugConfig.appGenMode && DebugConfig.singlePageMode)
                {
                    modelName = DebugConfig.useDeviceModelName ? urlPrefix : DebugConfig.appGenModelName;
                } else
                {
                    modelName = deviceManager.getModelName(currentPageId);
                }
                Drawable dwcIconDrawable = deviceManager.getIconDrawable(currentPageId);

                Drawable dwcTwdIconActDrawable = deviceManager.getTabIconActDrawable(currentPageId);
                Drawable dwcTwdIconInactDrawable = deviceManager.getTabIconInactDrawable(currentPageId);

                String title = deviceManager.getTitle(currentPageId);
                String subtitle = deviceManager.getSubtitle(currentPageId);
                String pageName = deviceManager.getPageName(currentPageId);
                try
                {
                    showPage(
                            currentPageId,
                            modelName, pageName, title, subtitle,
                            dwcIconDrawable,
                            dwcTwdIconActDrawable, dwcTwdIconInactDrawable,
                            _isNewPage
                    );
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    AppLog.logError("AddNewPage fail Exception=" + e.toString());
                }
                // For brataLia prefixes with API version 0, the run panel is refreshed on the main
                // thread after the page was added.
                if ((urlPrefix.equals("brataLia") || urlPrefix.equals("&brataLia"))
                        &&
                        OhaCtrl.OhaApiVersion == 0)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((Home) context).updateRunPanel(false);
                        }
                    });
                }

                String strMsg = "AddNewPage" + title + "," + subtitle + "," + deviceManager.getPageVersion(currentPageId);
                logMsg("A_EVEN", strMsg, true, false);
            }
        });

        deviceManager.SetOhaBleInterface(new BluetoothScanListener()
        {
            @Override
            public void onDeviceFound(BluetoothDevice _BluetoothDevice)
            {
                AppLog.logInfo("HomeManager onScanResult :" + _BluetoothDevice.getName());

                // Each found device only marks that a Bluetooth scan saw something; the device
                // itself is logged by name.
                home.markBtDevScan();
            }

            @Override
            public void onScanStateChanged(boolean _bIsShow)
            {
                AppLog.logInfo("HomeManager ClosePluginService _bIsShow= " + _bIsShow);
                // The floating Bluetooth button is hidden while the scan view shows and comes back
                // when the view closes. Home then handles the device-manager click.
                if (_bIsShow)
                {
                    OhaSettings.setShowBlueFloatingBtn(View.GONE);
                } else
                {
                    OhaSettings.setShowBlueFloatingBtn(View.VISIBLE);
                }

                ((Home) context).handleDevManagerClick();
            }
        });
    }

    /**
     * True only for an "brataLia" model on a known brataLia software URL, on "NA" (ignoring case), or on
     * a page named "Official". An "&brataLia" model is also accepted on the default device-manager
     * page.
     */
    public boolean isBrataliaMode()
    {
        int result = modelName.compareTo("brataLia");
        boolean result_url = true;
        if (result == 0)
        {
            if ((softwareUrl.equals(null) || (isSameUrl(softwareUrl, "http://www.vendor.example/OHA/brataLia/New/default.html")) || (isSameUrl(softwareUrl, "http://www.vendor.example/OHA/brataLia/default.html"))) || (softwareUrl.compareToIgnoreCase(
                    "NA") == 0) || (pageName.compareToIgnoreCase("Official") == 0))
            {
                result_url = true;
            } else
            {
                result_url = false;
            }

            if (result_url)
            {
                return true;
            }
        }

        result = modelName.compareTo("&brataLia");
        if (result == 0)
        {
            if (softwareUrl.equals(null) || (isSameUrl(softwareUrl, "http://www.vendor.example/OHA/brataLia/New/default.html")) || (isSameUrl(softwareUrl, "http://www.vendor.example/OHA/brataLia/default.html") || (isSameUrl(softwareUrl, "api://bg/DM.html"))))
            {
                result_url = true;
            } else
            {
                result_url = false;
            }

            if (result_url)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Shown only after terms are accepted and only for brataLia pages. The version and online flag
     * are stored even when nothing is shown.
     */
    public void showNotifyDialog(boolean isNew, float ver, boolean isOnline)
    {
        // Stored before any check, so the posted runnable and later calls see these values even
        // when no dialog appears.
        dialogVersion = ver;
        this.isOnline = isOnline;
        try
        {
            if (!AppPrefs.isInitialTermsAgreed)
            {
                return;
            }
            if (urlPrefix.equals("brataLia") ||
                    urlPrefix.equals("&brataLia"))
            {
                String modeName = deviceManager.getModelName(currentPageId);

                // A null model name counts as brataLia and lets the dialog through.
                boolean isNotBrataLia = ((modeName != null) &&
                        (!modeName.equals("brataLia") &&
                                !modeName.equals("&brataLia")));
                if(isNotBrataLia)
                {
                    return;
                }

            } else
            {
                return;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // The dialog appears for a new notice, or when the user has not turned the alert
                // off; the check box saves that choice.
                if (isNew || !OhaSettings.alertMsgShow)
                {
                    Context context = HomeManager.this.context;
                    CompoundButton cbx = PopupHelper.showTermsDialog(context,
                            context.getString(2131558617), dialogVersion, true,
                            HomeManager.this.isOnline);

                    if (cbx != null)
                    {
                        cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked)
                            {

                                OhaSettings.setAlertMsgShow(isChecked);
                            }
                        });

                    }
                }

            }

        });
    }

    /**
     * isRefresh becomes the force flag. true stops even when the run flag is already false, and
     * false stops only an active run.
     */
    public void stopRunMode2(boolean isRefresh)
    {
        stopBrataliaRun(isRefresh, false);
    }

    /**
     * Callers pass the model name first. The arguments go to the device manager unchanged, and its
     * list position is returned.
     */
    public int updatePage(String strCardUID, String modName, String configUrl,
                          String softwareUrl, String _newVer, String _title, String _subtitle) throws Exception
    {
        return deviceManager.UpdatePage(strCardUID, modName, configUrl, softwareUrl, _newVer, _title, _subtitle);
    }

    void onResumeHome()
    {
        // Only a USB page gets the onResume script command, while onPauseHome also sends onPause
        // to Bluetooth pages.
        if (hasBrataLiaPage)
        {

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ((Home) context).runJavaCmd(currentOhaId, "onResume", new String[0]);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        brataliaCtrl.onResume();

        deviceManager.onResume();
    }

    public void setFrequency(int frequency)
    {
        // Ignored while a page holds the lock. Unlike applyFrequencyLevel, it makes no range
        // check.
        if(isLocked)
            return;
        frequencyLevel = frequency;
        if (brataliaUrlMode)
        {
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://freq_%d", Integer.valueOf(frequency)));
        } else
        {
            brataliaCtrl.setFrequency(brataliaDeviceId, frequency, false);
        }
    }

    public void setDeviceReady() throws Exception
    {
        deviceManager.setDeviceReady(-2);
    }

    /**
     * Always uploads; logMsg lets callers choose.
     */
    public void logEvent(String broadcastType, String msg, boolean isPlugInEvent)
    {
        logMsg(broadcastType, msg, isPlugInEvent, true);
    }

    protected void loadPageByPlugIn(String _mode, String _strPlugInDevConfigURL, String _strPlugInDevURL)
    {
        AppLog.logInfo("HomeManager.loadPageByPlugIn start");
        // Cleared before loading, since the device's page is not handled until the plug-in flow
        // sets it again.
        pluginLoaded = false;
        if (DebugConfig.debugLog)
        {
            String msg = "HomeManager.loadPageByPlugIn=" + _mode + "," + _strPlugInDevConfigURL + "," + _strPlugInDevURL;
            logEvent("A_Debug", msg, true);
        }
        if(DebugConfig.debugLog)
            Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager loadPageByPlugIn() start");
        deviceManager.loadPageByPlugIn(_mode, _strPlugInDevConfigURL, _strPlugInDevURL);
        if(DebugConfig.debugLog)
            Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager loadPageByPlugIn() end");
        AppLog.logInfo("HomeManager.loadPageByPlugIn end");

    }

    public void setDeviceRange(int nDevID, int nOtherID)
    {
        // The counters are shown only for a brataLia device. The session key is cleared in every
        // case, so the next run starts a new record.
        if (brataliaDeviceState == 0)
        {
            if (homeFragment != null)
            {
                homeFragment.setCounters(nDevID, nOtherID);

            }
        }
        urlSuffix = "";
    }

    /**
     * Installs the tick callback and refreshes the remaining time. It then starts a run when none
     * is active and this is not a refresh, and otherwise stops and saves. For example, stopRun
     * calls this with true while running, which stops the run and forces the record update.
     */
    public void startPlugin(boolean isRefresh)
    {
        setPluginCallback(new PluginCallback()
        {
            @Override
            public void onUpdate()
            {
                resumeFraHomeIfReady();
            }
        });

        if (trackRemainTime)
        {
            remainTime = tabManager.getRemainTimes();
        }

        if (!runState.running && (!isRefresh))
        {
            try
            {
                // -1 only starts the lock task; failures are printed, and the run still starts.
                updateLockStatus(-1,true, lastIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }

            startPollingRun();
        } else
        {

            stopAndSave(isRefresh);
        }

    }

    /**
     * The same busy test, with toasts.
     */
    public boolean checkRunningLock()
    {
        return checkBusy(true);
    }


    /**
     * The running flag is cleared first, and the plug-in service's ticks no longer reach the page's
     * timer (setPluginCallback2Dummy). The fragment is cleared on the main thread when
     * postToMainThread is set. Then the device is stopped, both services are unbound and stopped,
     * and the session key cleared.
     */
    public void terminateTens()
    {
        if (DebugConfig.debugLog)
        {
            Log.i("TENS_HomeOhaDeviceCtrl", "Terminate_TENS");
        }
        // Cleared before the fragment or the device is touched, so ticks and posted lock updates
        // already see a stopped run.
        runState.running = false;
        setPluginCallback2Dummy();
        if(homeFragment!=null)
        {
            if(DebugConfig.postToMainThread)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        homeFragment.clearCounters();
                        ((Home) context).releaseWakeLock();

                    }
                });
            }
            else
            {
                homeFragment.clearCounters();
                ((Home) context).releaseWakeLock();
            }
        }

        if (DebugConfig.debugLog)
        {
            Log.d("TENS_HomeOhaDeviceCtrl", "Terminate_TENS CP1 ");
        }
        // Set to 2 without calling the page's onStopped, unlike stopBrataliaRun.
        runPageState = 2;

        updateLockStatus(-1, false, lastIndex);
        // The direct stop reaches only a USB device.
        if(hasBrataLiaPage)
        {
            if (DebugConfig.debugLog)
            {
                Log.d("TENS_HomeOhaDeviceCtrl", "Terminate_TENS BrataliaDeviceId :" + brataliaDeviceId);
            }
            brataliaCtrl.stopLaser(brataliaDeviceId, false);
        }

        if (DebugConfig.debugLog)
        {
            Log.d("TENS_HomeOhaDeviceCtrl", "Terminate_TENS CP2 ");
        }

        if (bindConnection != null)
        {
            context.unbindService(bindConnection);
            bindConnection = null;
        }
        if (DebugConfig.debugLog)
        {
            Log.d("TENS_HomeOhaDeviceCtrl", "Terminate_TENS CP3 ");
        }
        if(pluginServiceConnection!=null)
        {
            context.stopService(pluginServiceIntent);
            context.unbindService(pluginServiceConnection);
            pluginServiceConnection = null;
        }
        // The URL stop command goes out after both services are released.
        if (brataliaUrlMode)
        {
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://stop"));
        }

        urlSuffix = "";
    }

    public void setStrengthLevel(int nLevelValue)
    {
        // Ignored while a page holds the lock; no range check is made here.
        if (isLocked)
            return;
        strengthLevel = nLevelValue;

        if (brataliaUrlMode)
        {
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://str_%d", Integer.valueOf(nLevelValue)));
        } else
        {
            brataliaCtrl.setStrength(brataliaDeviceId, nLevelValue, false);
        }
    }

    /**
     * Replaces the stored context and creates the fragment once, with the saved frequency and
     * intensity. The position listener is set on every call, and the width is sent at the end.
     */
    void initFraHome(Context context)
    {
        // Stored before anything else, so the listener and the Home casts below use the new
        // context.
        this.context = context;

        if (homeFragment == null && context != null)
        {
            homeFragment = fraHome_Pro.create(context);
            frequencyLevel = OhaSettings.frequency;
            strengthLevel = OhaSettings.intensity;
        }

        // The listener is replaced on every call, so only the latest one receives position events.
        homeFragment.setListener(new fraHome_Pro.PositionListener()
        {
            @Override
            public void onPositionReady(boolean bIsContextNull)
            {

                if(DebugConfig.debugLog)
                    Log.d("TENS_HomeOhaDeviceCtrl", "Home.AddNewWebPage onFraResume cp0 bIsContextNull=" + bIsContextNull);
                // When a connected device is idle as the fragment resumes, the power reading and
                // the connection setup run again, so the fragment shows the ready state.
                if((isMassMode || hasBrataLiaPage) && !runState.running)
                {
                    refreshPowerInfo();
                    if (isMassMode)
                    {
                        setUsbOrBtConnected(true);
                    } else
                    {
                        setUsbOrBtConnected(false);
                    }
                }
                if(DebugConfig.debugLog)
                    Log.d("TENS_HomeOhaDeviceCtrl", "Home.AddNewWebPage onFraResume cp1");
                ((Home) HomeManager.this.context).onProViewResume();
            }
        });

        updateWidth();
    }


    public void logNonDevice(String msg_, String devid_)
    {
        // With a device present nothing is logged here; those events go through logEvent instead.
        if (deviceManager.bIsHaveDevice())
        {
            return;
        }

        // One line per event, as "name=value" followed by a newline.
        String strMsg = String.format("%s=%s\n", msg_, devid_);
        synchronized (nonDevLogLines)
        {
            nonDevLogLines.add(strMsg);
        }
        // Without a location the line is kept but no header is built; writeNonDevLog likewise
        // waits for a location.
        if(defaultState==null)
        {
            return;
        }
        // The first line after a flush starts the header. The brataLia info is refreshed and the
        // page version captured, then the header and the file name are built on a new thread and
        // stored under the list's lock.
        if (nonDevLogHeader.length() == 0)
        {
            flushBrataliaInfo();
            pageCounterInfo = deviceManager.getPageVersion(currentOhaId);
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    IpLocator.LocationInfo info = defaultState;
                    String lon = info.longitude;
                    String lat = info.latitude;
                    Integer versionCode = AppPrefs.appVersionCode;

                    // The header fields, one per line, are longitude, latitude, manufacturer,
                    // model, OS release, and the app version with its code in parentheses.
                    String header = String.format("LON=%s\nLAT=%s\nPM=%s\nPPM=%s\nPO=%s\nAV=%s(%d)\n",
                            lon, lat,
                            Build.MANUFACTURER,
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            AppPrefs.appVersion,
                            versionCode);
                    Calendar calendar = Calendar.getInstance();

                    String serial = Build.SERIAL;
                    // The file name joins "android_", the device serial, the fourteen-digit time
                    // and ".txt".
                    String fileName = "android_" + serial + "_" + logDateFormat.format(calendar.getTime()) + ".txt";
                    synchronized (nonDevLogLines)
                    {
                        nonDevLogHeader = header;
                        nonDevLogFileName = fileName;
                    }
                }
            };

            Thread t = new Thread(r);
            t.start();

        }

    }

    /**
     * Copies the updated page's title, subtitle and icons into the shared fields, makes it the
     * current page and tells Home to refresh the old page.
     */
    private void applyPageInfo(int index,
                       String _title, String _subtitle,
                       Drawable dwcIconDrawable, Drawable dwcTwdIconActDrawable, Drawable dwcTwdIconInactDrawable,
                       boolean isUpdateFromLocal,
                       boolean isNew
    )
    {
        title = _title;
        subtitle = _subtitle;
        normalIcon = dwcIconDrawable;
        activeIcon = dwcTwdIconActDrawable;
        inactiveIcon = dwcTwdIconInactDrawable;
        currentPageId = index;
        ((Home) context).updateOldPage(index, isNew, isUpdateFromLocal);
    }

    private void showPage(int nOhaID, String modelName, String pageName, String title, String subtitle,
                  Drawable normalIcon, Drawable activeIcon, Drawable inactiveIcon,
                  boolean isNewPage
    )
    {
        this.title = title;
        this.subtitle = subtitle;
        this.normalIcon = normalIcon;
        this.activeIcon = activeIcon;
        this.inactiveIcon = inactiveIcon;
        this.modelName = modelName;
        this.pageName = pageName;
        this.isDirty = isNewPage;

        // With the screen off the page is not added, and isEnabled is set instead.
        if (((Home) context).isScreenInteractive())
        {
            ((Home) context).addNewWebPage(nOhaID, modelName, pageName, title, subtitle,
                    normalIcon, activeIcon, inactiveIcon,
                    isNewPage);
        }
        else
        {
            isEnabled = true;
        }

    }

    /**
     * Icon download errors are logged and swallowed.
     */
    public void downloadIcon(int nPageIndex, String strIconName, boolean isUpdate)
    {
        try {
            deviceManager.DownloadIconNew(nPageIndex, strIconName, isUpdate);
        } catch (Exception e) {
            AppLog.logInfo("DownloadIconNew Exception:" + e.toString());
            e.printStackTrace();
        }

    }

    void notifyBusPage(int nOhaID, String _modelName)
    {
        if (deviceManager.bIsHaveDevice())
        {
            // With a device present, only the current page's event is logged; without one, the
            // event goes to the non-device log.
            if (nOhaID == currentOhaId)
            {
                logEvent("BUS", _modelName, true);
            }
        } else
        {
            logNonDevice("BUS", _modelName);
        }

    }

    /**
     * Always returns true. A locked run is refused with a toast, and an active run is stopped and
     * saved by startPlugin(true). A session key that was set triggers a page-change toast; the key
     * is then cleared and a brataLia fragment reset.
     */
    public boolean stopRun()
    {
        boolean isRunning = runState.running;

        if (isRunning && isLocked)
        {
            Toast.makeText(context, context.getString(R.string.M_nofirst), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (isRunning)
        {
            startPlugin(true);
        }

        if (!urlSuffix.equals(""))
        {
            Toast.makeText(context, context.getString(R.string.M_chpage), Toast.LENGTH_LONG).show();
        }
        urlSuffix = "";
        if (brataliaDeviceState == 0)
        {
            if (homeFragment != null)
                homeFragment.resetUi();
        }

        return true;
    }


    /**
     * Starts a run and returns true. The device gets its parameters and the start, then come a
     * service binding for ticks or a direct start, the wake lock, a session key, the date fields
     * for the record and the fragment's run state. The run flag is set last.
     */
    public boolean startPollingRun()
    {
        Calendar calendar = Calendar.getInstance();

        DateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        if (brataliaUrlMode)
        {
            // The current op mode is saved so stopBrataliaRun can restore it after the run.
            savedOpMode = brataliaCtrl.opMode;


            // Op mode 0 goes first, then strength, frequency and width, and the start last, so the
            // device starts with the current values.
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://opmode_0"));
            runBrataliaUrlCmd(-1,  -1, String.format("bratalia://str_%d", Integer.valueOf(strengthLevel)));
            runBrataliaUrlCmd(-1,  -1, String.format("bratalia://freq_%d", Integer.valueOf(frequencyLevel)));
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://width_%d", Integer.valueOf(iconWidth)));
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://start"));
        }

        if(usePluginService)
        {

            // In non-URL mode a USB device is started directly, before the service is bound.
            if (hasBrataLiaPage && !brataliaUrlMode)
            {
                brataliaCtrl.startLaser(brataliaDeviceId, false);
            }

            // Each run makes a new connection; the stop paths unbind it and set the field to null.
            bindConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {

                    proViewService = (ProViewPluginService.LocalBinder) service;
                    proViewService.setListener(pluginEventCallback);
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {

                }
            };

            Intent intent = new Intent();
            intent.setClass(context, ProViewPluginService.class);
            context.bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);

        }
        else if (hasBrataLiaPage)
        {
            if (!brataliaUrlMode)
            {
                brataliaCtrl.startLaser(brataliaDeviceId, false);
            }
        }
        else
        {
            // Without the plug-in service and without a USB page, the polling service supplies the
            // ticks.
            bindConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    pollingConnection = (PollingService.PollingBinder) service;
                    pollingConnection.setListener(pollingEventCallback);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };

            Intent intent = new Intent();
            intent.setClass(context, PollingService.class);
            context.bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);
        }

        ((Home) context).reacquireWakeLock();

        if (urlSuffix == "")
        {
            urlSuffix = df3.format(calendar.getTime());
        }


        // The inherited fields receive these Calendar values: startTime the year, endTime the
        // month (0-based), createTime the day of the month, updateTime the week of the month and
        // lastTime the day of the week (1 is Sunday).
        startTime = calendar.get(Calendar.YEAR);
        endTime = calendar.get(Calendar.MONTH);
        createTime = calendar.get(Calendar.DAY_OF_MONTH);
        updateTime = calendar.get(Calendar.WEEK_OF_MONTH);
        lastTime = calendar.get(Calendar.DAY_OF_WEEK);
        if (homeFragment != null)
        {
            // The counters at start count as already deducted, so time on the counters before this
            // run is not charged again.
            deductedTime = homeFragment.hourCounter * 3600 + homeFragment.minuteCounter * 60 + homeFragment.secondCounter;
            homeFragment.startRun(deviceManager.bIsHaveDevice());
        }
        runState.running = true;

        return true;
    }

    /**
     * duration is the fragment's elapsed time in seconds (its run counters, not the countdown
     * target); for example 1 h 2 min 3 s gives 3723.
     * homeFragment must be non-null. Records are keyed by urlSuffix, the session key set in
     * startPollingRun.
     */
    public void saveRecord(boolean isForce) {
        int duration = homeFragment.hourCounter * 3600 + homeFragment.minuteCounter * 60 + homeFragment.secondCounter;

        // A forced save, as on the stop path, updates the session's row and sets pageState to 1.
        // When there is no row, it inserts one with the location instead, and a missing location
        // skips the insert.
        if (isForce)
        {
            int id = tabManager.getItemIndexByDate(urlSuffix);
            if (id != -1)
            {
                tabManager.updateUserBehavior(
                        id,
                        urlSuffix,
                        0L, 0L,
                        frequencyLevel, strengthLevel, iconWidth, duration, startTime, endTime, updateTime, lastTime, createTime, "", 0L
                );
                pageState = 1;
            } else
            {
                IpLocator.LocationInfo info = defaultState;
                if (info != null)
                {
                    tabManager.insertUserBehavior(urlSuffix,
                            0L, 0L,
                            frequencyLevel, strengthLevel, iconWidth, duration, startTime, endTime, updateTime, lastTime, createTime, "", "", "", "",
                            info.country, info.city, info.latitude, info.longitude, 0L
                    );
                }
            }
        } else if (duration >= pageState * 60)
        {
            // A periodic save that has reached pageState minutes is flagged 1 and raises
            // pageState. After a forced save pageState is 1, so the first flagged save comes at 60
            // s and the next at 120 s; other saves are flagged 0.
            int id = tabManager.getItemIndexByDate(urlSuffix);
            if (id == -1)
            {
                IpLocator.LocationInfo info = defaultState;
                if (info != null)
                {
                    tabManager.insertUserBehavior(urlSuffix, 0L, 0L, frequencyLevel, strengthLevel, iconWidth, duration, startTime, endTime, updateTime, lastTime, createTime,
                            "", "", "", "", info.country, info.city, info.latitude, info.longitude, 1L);
                }
            } else
            {
                tabManager.updateUserBehavior(id, urlSuffix, 0L, 0L, frequencyLevel, strengthLevel, iconWidth, duration, startTime, endTime, updateTime, lastTime, createTime, "", 1L);
            }
            pageState++;
        } else
            {
                // An unflagged save inserts a row only when none exists and a location is known;
                // otherwise it updates by the id found.
                int id = tabManager.getItemIndexByDate(urlSuffix);
                IpLocator.LocationInfo info;
                if ((id == -1) && ((info = defaultState) != null))
                {
                    if (info != null)
                        tabManager.insertUserBehavior(urlSuffix, 0L, 0L, frequencyLevel, strengthLevel, iconWidth, duration, startTime, endTime, updateTime, lastTime, createTime, "", "", "", "",
                                info.country, info.city, info.latitude, info.longitude, 0L);
                } else
                    {
                        tabManager.updateUserBehavior(id, urlSuffix, 0L, 0L, frequencyLevel, strengthLevel, iconWidth, duration, startTime, endTime, updateTime, lastTime, createTime, "", 0L);
                    }
            }
        // The seconds run since the last save (all of them when the counters started again) are
        // deducted from the stored remaining time, so each second once; for example 4800 after a
        // 60-s run leaves 4740. A negative result becomes 4800 when resetRemainTime is set, else 0.
        int seconds = duration < deductedTime ? duration : duration - deductedTime;
        // Remembered so that the next save deducts only the seconds added since this one.
        deductedTime = duration;
        if (trackRemainTime)
        {
            // The stored value is read each time, so the deduction applies to what the database
            // holds rather than to the field. The result is written back with updateRemainTimes.
            if ((remainTime = tabManager.getRemainTimes() - seconds) < 0)
            {
                if (DebugConfig.resetRemainTime)
                {
                    remainTime = 4800;
                } else
                    {
                        remainTime = 0;
                    }
            }
            tabManager.updateRemainTimes(1L, remainTime);
        }
    }

    /**
     * The non-URL path sets op mode 0 directly on the controller; onStartClicked calls this after
     * enabling it.
     */
    public void startBrataliaRun()
    {
        int mode = 0;
        brataliaCtrl.setOpMode(mode);
    }

    /**
     * Returns at once without a location or with no lines. The worker thread takes the header, the
     * lines and the file name under the lock and clears them, then appends the text to the
     * "non_device_info" file outside the lock.
     */
    public void writeNonDevLog()
    {
        if(defaultState==null)
        {
            return;
        }
        if (nonDevLogLines.size() == 0)
        {
            return;
        }

        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                String strMsg;
                String fileName;
                synchronized (nonDevLogLines)
                {
                    fileName = nonDevLogFileName;
                    // An empty file name means the header thread has not finished, so the lines
                    // stay queued for a later flush.
                    if (fileName.length() == 0)
                    {
                        return;
                    }
                    strMsg = nonDevLogHeader;
                    int size = nonDevLogLines.size();
                    for (int i = 0; i < size; i++)
                    {
                        strMsg += nonDevLogLines.get(i);
                    }
                    nonDevLogLines.clear();
                    nonDevLogHeader = "";
                    nonDevLogFileName = "";
                }

                CloudFileWriter.appendTextFileCatchAll(context, "non_device_info", fileName, strMsg, true);
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Shutdown order: stop the device (unless keepDeviceOnDestroy), unbind both services, destroy
     * the device manager, close then release brataliaCtrl, close the tab database.
     */
    void closeUsbAndDestroy()
    {
        // The device is stopped only when a device or a USB page is present.
        if (!AppConstants.keepDeviceOnDestroy && (deviceManager.bIsHaveDevice() || hasBrataLiaPage))
        {
            if (DebugConfig.debugLog)
            {
                Log.d("TENS_HomeOhaDeviceCtrl", "onDestroy BrataliaDeviceId :" + brataliaDeviceId);
            }
            brataliaCtrl.stopLaser(brataliaDeviceId, false);
        }

        if (bindConnection != null)
        {
            context.unbindService(bindConnection);
            bindConnection = null;
        }

        if (pluginServiceConnection != null)
        {
            context.stopService(pluginServiceIntent);
            context.unbindService(pluginServiceConnection);
            pluginServiceConnection = null;
        }


        // The device manager is destroyed before the controller is closed and released.
        deviceManager.onDestroy();

        brataliaCtrl.close();
        if (DebugConfig.debugLog)
        {
            Log.i("TENS", "ApponDestroy :1");
        }
        brataliaCtrl.release();
        if (DebugConfig.debugLog)
        {
            Log.i("TENS", "ApponDestroy :2");
        }
        tabManager.close();
        // The base class's destroy runs last, after every resource here is closed.
        destroy();

    }

    /**
     * Stops a run; without force it returns when no run is active. The order is wake lock, lock
     * task, device stop (URL command with the saved op mode restored, or direct USB stop), run
     * binding, and the plug-in service when it is not plug-in scoped. The page notification
     * follows, then the run flag and the tick callback.
     */
    public void stopBrataliaRun(boolean force, boolean keepDevice)
    {
        if (!runState.running && !force)
        {
            return;
        }
        ((Home) context).releaseWakeLock();
        try
        {
            updateLockStatus(-1, false, lastIndex);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        if (brataliaUrlMode)
        {
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://stop"));
            // Restores the op mode saved by startPollingRun; without an earlier start this is the
            // initial 0.
            brataliaCtrl.setOpMode(savedOpMode);
        }
        if (hasBrataLiaPage && !brataliaUrlMode)
        {
            // keepDevice is passed on to the controller; the sub-device plug-out path sets it.
            brataliaCtrl.stopLaser(brataliaDeviceId, keepDevice);
        }
        if (bindConnection != null)
        {
            context.unbindService(bindConnection);
            bindConnection = null;
        }
        // A plug-in scoped service stays until the plug-out closes it.
        if (!DebugConfig.startServiceOnPlugIn && pluginServiceConnection != null)
        {
            context.stopService(pluginServiceIntent);
            context.unbindService(pluginServiceConnection);
            pluginServiceConnection = null;
        }
        if (brataliaDeviceState == 0 && runPageState == 0)
        {
            if (homeFragment != null)
            {
                homeFragment.onStopped(hasBrataLiaPage);
            }
            runPageState = 2;
        }
        // The flag is cleared near the end, so every step above still sees an active run.
        runState.running = false;
        setPluginCallback2Dummy();
    }

    public void setPluginResultListener(PluginResultListener listener)
    {
        pluginResultListener = listener;
    }

    /**
     * Finds the bridge page, retrying, then hands the sub-device to Home. The model is cut at its
     * first ':' unless the colon is at the start, so "abc:2" gives "abc". Throws when the page is
     * never found, and rethrows Home's exception after logging it.
     */
    void subDevicePlugIn(String _modelName, String _configUrl, String _softwareUrl, String subModelName, String subConfigUrl, String subSoftwareUrl) throws Exception
    {
        String modelName = _modelName;
        int nOhaID = findOhaId(_modelName, _configUrl, _softwareUrl);
        AppLog.logInfo("HomeManager.SubDevicePlugIn, nOhaID=" + nOhaID);
        AppLog.logInfo("HomeManager.SubDevicePlugIn, bridge  :" + _modelName + "," + _configUrl + "," + _softwareUrl);
        AppLog.logInfo("HomeManager.SubDevicePlugIn, subdev  :" + subModelName + "," + subConfigUrl + "," + subSoftwareUrl);
        // the bridge device may not be registered yet, retry for up to 5 seconds
        int retry = 0;
        // Up to 50 retries 100 ms apart follow the first lookup, about 5 s in all.
        while (nOhaID == -1 && retry < 50)
        {
            retry++;
            nOhaID = findOhaId(_modelName, _configUrl, _softwareUrl);
            AppLog.logInfo("HomeManager.SubDevicePlugIn, wait nOhaID=" + nOhaID);
            try
            {
                Thread.sleep(100L);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        AppLog.logInfo("HomeManager.SubDevicePlugIn, nOhaID=" + nOhaID);
        if (nOhaID == -1)
        {
            AppLog.logError("HomeManager.SubDevicePlugIn, OHA ID not found :" + _modelName + "," + _configUrl + "," + _softwareUrl);
            throw new Exception("OHA ID not found!!");
        }
        String name = _modelName.indexOf(":") > 0 ? _modelName.split(":")[0] : modelName;
        try
        {
            ((Home) context).subDevicePlugIn(name, _configUrl, _softwareUrl, subModelName, subConfigUrl, subSoftwareUrl, nOhaID);
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e("TENS_HomeOhaDeviceCtrl", "SubDevicePlugIn execption:" + e.toString());
            throw e;
        }
    }

    /**
     * Null rather than an empty callback; the service listeners check for null before calling it.
     */
    public void setPluginCallback2Dummy()
    {
        pluginCallback = null;
    }

    /**
     * The same lookup and name rule as subDevicePlugIn, but without retries, so an unknown page
     * throws at once.
     */
    void subDevicePlugOut(String _modelName, String _configUrl, String _softwareUrl) throws Exception
    {
        int nOhaID = findOhaId(_modelName, _configUrl, _softwareUrl);
        AppLog.logInfo("HomeManager.SubDevicePlugOut, nOhaID=" + nOhaID);
        if (nOhaID == -1)
        {
            AppLog.logError("HomeManager.SubDevicePlugOut, OHA ID not found :" + _modelName + "," + _configUrl + "," + _softwareUrl);
            throw new Exception("OHA ID not found!!");
        }
        String name = _modelName.indexOf(":") > 0 ? _modelName.split(":")[0] : _modelName;
        try
        {
            ((Home) context).subDevicePlugOut(name, _configUrl, _softwareUrl, nOhaID);
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e("TENS_HomeOhaDeviceCtrl", "SubDevicePlugOut execption:" + e.toString());
            throw e;
        }
    }

    public void applyFrequencyLevel(int frequency, boolean save)
    {
        // The same 0..16 rule as applyStrengthLevel. Out-of-range values are logged in debug mode
        // and otherwise ignored.
        if (frequency <= 16 && frequency >= 0)
        {
            frequencyLevel = frequency;
            if (brataliaUrlMode)
            {
                runBrataliaUrlCmd(-1, -1, String.format("bratalia://freq_%d", Integer.valueOf(frequency)));
            } else
            {
                brataliaCtrl.setFrequency(brataliaDeviceId, frequency, false);
            }
            if (save)
            {
                OhaSettings.setFrequency(frequencyLevel);
            }
            if (homeFragment != null && save)
            {
                homeFragment.setFrequency(frequencyLevel);
            }
            return;
        }
        if (DebugConfig.debugLog)
        {
            Log.i("TENS_HomeOhaDeviceCtrl", String.format("set Freq over value = %d", Integer.valueOf(frequency)));
        }
    }

    /**
     * Starts and binds the plug-in service once, at app start. A connection that already exists,
     * or a service scoped to plug-ins, leaves the work to the other paths.
     */
    public void onAppStart()
    {
        if (pluginServiceConnection != null)
        {
            return;
        }
        AppLog.logInfo("AppOnStart cp0");
        if (!DebugConfig.startServiceOnPlugIn)
        {
            pluginServiceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    AppLog.logInfo("AppOnStart onServiceConnected");
                    proViewService = (ProViewPluginService.LocalBinder) service;
                    proViewService.setListener(pluginEventCallback);
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                }
            };
            try
            {
                pluginServiceIntent.setClass(context, ProViewPluginService.class);
                // The same start rule as on plug-in: startService when useStartService is set on
                // level 31 or higher, startForegroundService from level 28, and startService below
                // that.
                if (DebugConfig.useStartService && Build.VERSION.SDK_INT >= 31)
                {
                    context.startService(pluginServiceIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    context.startForegroundService(pluginServiceIntent);
                } else
                {
                    context.startService(pluginServiceIntent);
                }
                context.bindService(pluginServiceIntent, pluginServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e)
            {
                e.printStackTrace();
                if (AppConstants.showErrorToast)
                {
                    mainHandler.post(new ToastRunnable(e.toString())
                    {
                    });
                }
                Logger.error("HomeManager.startPolling cp0 Exception:" + e.toString());
            }
        }
    }

    public void closePluginService()
    {
        AppLog.logInfo("HomeManager ClosePluginService cp0 ");
        // Only a plug-in scoped service is stopped, and only while no device keeps the app busy;
        // checkBusy shows no toasts here.
        if (DebugConfig.startServiceOnPlugIn && pluginServiceConnection != null && !checkBusy(false))
        {
            AppLog.logInfo("HomeManager ClosePluginService cp1 ");
            context.stopService(pluginServiceIntent);
            context.unbindService(pluginServiceConnection);
            pluginServiceConnection = null;
            AppLog.logInfo("HomeManager ClosePluginService cp2 ");
        }
        // The service notification with id 101 is cancelled on every call.
        ProViewPluginService.cancelNotification(context, 101);
    }

    /**
     * Moves every row of the legacy page database into the current one, and deletes each row from
     * the legacy database even when its insert failed.
     */
    void judgeDbUpdate()
    {
        LegacyPageUpdateDatabase oldDb = new LegacyPageUpdateDatabase(context);
        oldDb.open();
        Cursor cursor = oldDb.queryAll();
        if (cursor.moveToFirst())
        {
            if (DebugConfig.debugLog)
            {
                Log.i("TENS_HomeOhaDeviceCtrl", String.format("JudgeDP_db_update : movetofirst 1"));
            }
            do
            {
                String modelName_db = cursor.getString(cursor.getColumnIndex("_modelName"));
                String configUrl_db = cursor.getString(cursor.getColumnIndex("_configUrl"));
                String softUrl_db = cursor.getString(cursor.getColumnIndex("_softUrl"));
                String pageName_db = cursor.getString(cursor.getColumnIndex("_pageName"));
                String title_db = cursor.getString(cursor.getColumnIndex("_title"));
                String subtitle_db = cursor.getString(cursor.getColumnIndex("_subTitle"));
                int type = cursor.getType(cursor.getColumnIndex("_newVer"));
                if (DebugConfig.debugLog)
                {
                    Log.i("TENS_HomeOhaDeviceCtrl", "JudgeDP_db_update : KEY_newVer nType:" + type);
                }
                String oldVer;
                String newVer;
                // Float versions become text with three decimals, so 1.5 becomes "1.500"; text
                // versions are copied as they are.
                if (type == Cursor.FIELD_TYPE_FLOAT)
                {
                    newVer = String.format("%.3f", Float.valueOf(cursor.getFloat(cursor.getColumnIndex("_newVer"))));
                    oldVer = String.format("%.3f", Float.valueOf(cursor.getFloat(cursor.getColumnIndex("_oldVer"))));
                } else
                {
                    newVer = cursor.getString(cursor.getColumnIndex("_newVer"));
                    oldVer = cursor.getString(cursor.getColumnIndex("_oldVer"));
                }
                int index_db = cursor.getInt(cursor.getColumnIndex("item_index"));
                try
                {
                    if (DebugConfig.debugLog)
                    {
                        Log.i("TENS_HomeOhaDeviceCtrl",
                                "JudgeDP_db_update : create_data:" + modelName_db + "," + oldVer + "," + newVer + "," + softUrl_db + ","
                                + configUrl_db);
                    }
                    // The model, page name, config URL, software URL, versions and titles are
                    // inserted in the legacy row's order.
                    homeCtrl.insertPage(modelName_db, pageName_db, configUrl_db, softUrl_db, oldVer, newVer, title_db, subtitle_db);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    PopupHelper.dismissProgress();
                }
                oldDb.deleteById(index_db);
            } while (cursor.moveToNext());
        }
        cursor.close();
        oldDb.close();
    }

    /**
     * A prefix not starting with "brataLia" or "&brataLia" sets brataliaDeviceState 2, which makes
     * onStartClicked refuse USB runs and hides power info.
     */
    void setupBrataliaDevice(boolean bIsBt)
    {
        try
        {
            if (urlPrefix.indexOf("brataLia") != 0 && urlPrefix.indexOf("&brataLia") != 0)
            {
                brataliaDeviceState = 2;
                return;
            }
            brataliaDeviceState = 0;
            // Only USB reads the version and the power. Bluetooth goes straight to the connection
            // setup, which sets isMassMode and state 0 again.
            if (!bIsBt)
            {
                brataliaVersion = brataliaCtrl.getVersion();
                refreshPowerInfo();
            }
            setUsbOrBtConnected(bIsBt);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * All errors, including Errors, are swallowed, and "OK" is always returned, so runBrataliaUrlCmd
     * never stops here.
     */
    String handleWebCmd(int nOhaID, String cmd)
    {
        try
        {
            // Commands take effect only while the prefix starts with "brataLia" or "&brataLia".
            // The checks run in the order title, lock, unlock.
            if (urlPrefix.indexOf("brataLia") == 0 || urlPrefix.indexOf("&brataLia") == 0)
            {
                if (cmd.contains("//updateTitle"))
                {
                    String[] parts = cmd.replace("\\", "").split("_");
                    if (parts.length >= 2)
                    {
                        setTitle(nOhaID, parts[1]);
                    }
                } else if (cmd.contains("oha://lock"))
                {
                    String[] parts = cmd.split("_");
                    if (parts.length >= 2)
                    {
                        updateLockStatus(nOhaID, true, Integer.parseInt(parts[1]));
                    }
                } else if (cmd.contains("oha://unlock"))
                {
                    String[] parts = cmd.split("_");
                    if (parts.length >= 2)
                    {
                        updateLockStatus(nOhaID, false, Integer.parseInt(parts[1]));
                    }
                }
            }
            return "OK";
        } catch (Exception e)
        {
            e.printStackTrace();
            return "OK";
        } catch (Throwable e)
        {
        }
        return "OK";
    }

    public void reloadHomeFragment()
    {
        // Recreates or refreshes the fragment, resends the width, shifts the page indexes up and
        // has Home rebuild its fragments.
        initFraHome(context);
        updateWidth();
        shiftPageIndexes(true);
        AppLog.logInfo("NewProView.ReSetFra");
        ((Home) context).resetFragments();
    }

    public String getStatus(int nOhaID)
    {
        return deviceManager.getStatus(nOhaID);
    }

    /**
     * Falls back to the serial id when the lookup returns null or throws.
     */
    public String getUuid(int nOhaID)
    {
        if (DebugConfig.debugLog)
        {
            Log.i("TENS_HomeOhaDeviceCtrl", "getUUID start ");
        }
        String uuid;
        try
        {
            uuid = deviceManager.getUuid(nOhaID);
        } catch (Exception e)
        {
            e.printStackTrace();
            uuid = null;
        }
        AppLog.logInfo("getUUID strUUid cp0=" + uuid);
        if (uuid == null)
        {
            uuid = getSerialId(nOhaID);
        }
        AppLog.logInfo("getUUID strUUid cp1=" + uuid);
        return uuid;
    }

    public void ohaCmdWrite(int nOhaID, byte[] data) throws Exception
    {
        // Stamped before the write, as in ohaCmdRead.
        lastActionTime = new Date(System.currentTimeMillis());
        deviceManager.OHA_CMDW(nOhaID, data);
    }

    /**
     * Records against brataliaDeviceId, which is -1 after plug-out.
     */
    public void logMsg(String broadcastType, String msg, boolean isPlugInEvent, boolean isUpload)
    {
        recordDevInfo(brataliaDeviceId, broadcastType, msg, isPlugInEvent, isUpload, false);
    }

    public void updateWidth()
    {
        // The saved pulse width is reloaded each time and sent to the device before the fragment
        // shows it.
        int width = OhaSettings.pulseWidth;
        iconWidth = width;
        if (brataliaUrlMode)
        {
            runBrataliaUrlCmd(-1, -1, String.format("bratalia://width_%d", Integer.valueOf(width)));
        } else
        {
            brataliaCtrl.setWidth(brataliaDeviceId, width, false);
        }
        if (homeFragment != null)
        {
            homeFragment.setPulseWidth(iconWidth);
        }
    }

    /**
     * A USB device that is not brataLia (state other than 0) cannot start a run. A locked run cannot
     * be restarted.
     */
    public void onStartClicked()
    {
        if (hasBrataLiaPage && brataliaDeviceState != 0)
        {
            Toast.makeText(context, "Device type was not brataLia, cannot start run!", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isRunning = runState.running;
        if (isRunning && isLocked)
        {
            Toast.makeText(context, context.getString(R.string.M_nofirst), Toast.LENGTH_SHORT).show();
            return;
        }
        // Before a new run, the saved levels and width are sent again without saving, so the
        // device matches the fragment.
        if (!isRunning)
        {
            applyStrengthLevel(strengthLevel, false);
            applyFrequencyLevel(frequencyLevel, false);
            setPulseWidth(iconWidth);
        }
        // In non-URL mode the controller is enabled and put in op mode 0; URL mode does this
        // through the start commands.
        if (!brataliaUrlMode)
        {
            brataliaCtrl.setEnabled(true);
            startBrataliaRun();
        }
        // 0 marks a run started from the controller, so the stop paths call the page's onStopped
        // once.
        runPageState = 0;
        // When a run is already active and unlocked, startPlugin stops and saves it instead, so
        // the button acts as a toggle.
        startPlugin(false);
    }

    public void setTitle(int nOhaID, String title)
    {
        deviceManager.setTitle(nOhaID, title);
        // The titles are refreshed so the list shows the new title; setTitleAndSubtitle below does
        // not refresh.
        refreshTitles();
    }

    public void setTitleAndSubtitle(int nOhaID, String title, String subtitle)
    {
        AppLog.logInfo("SetTitle:" + nOhaID + ";" + title + ";" + subtitle);
        deviceManager.setTitle(nOhaID, title);
        deviceManager.setSubtitle(nOhaID, subtitle);
    }

    public boolean isLocked()
    {
        return isLocked;
    }

    /** The controller page's run flag as the page restored it. */
    public void setState(boolean running)
    {
        runState.running = running;
    }

    /** The list entry's selection (the device list's check box). */
    public void toggleSelect(int index)
    {
        PageInfo info = deviceInfoList.get(index);
        info.isSelected = !info.isSelected;
        // The count changes by one with each toggle, so it equals the number of selected entries
        // as long as it started in step.
        selectedCount += info.isSelected ? 1 : -1;
    }

    /** A page's entry changed: the page list's listener is told. */
    public void notifyPageChanged(int pageId)
    {
        listener.onPageChanged();
    }

    /** The page's expanded short URL is out of date once its URL changed. */
    void invalidateLongUrl(int pageId)
    {
        PageInfo info = getDeviceInfoByOhaId(pageId);
        if (info != null)
        {
            info.longUrl = null;
        }
    }

    /**
     * Base for runnables that carry a device id, a lock flag and an id. The constructor takes them
     * in the order updateLockStatus passes them.
     */
    public abstract class LockTask implements Runnable
    {
        protected int deviceId;
        protected int ohaId;
        protected boolean isLock;

        public LockTask(int deviceId, boolean isLock, int ohaId)
        {
            this.deviceId = deviceId;
            this.ohaId = ohaId;
            this.isLock = isLock;
        }
    }
}
