/*
 * Receives download and device-status callbacks and turns them into actions on the HomeManager and
 * its Home context. onFilesReady and onDownloadDetails forward plugin text, reset state on a
 * device-off marker and may send a ready command on a device-ready marker. onProgress and
 * onItemDone record page, device and lock values, then give a copy to a new thread that sets the
 * fragment lock. onProgress also switches the shared run flag and the wake lock and updates the
 * home fragment's display and lock flag.
 */
package com.syvimex.home;

import android.util.Log;

import com.syvimex.OHA.WebCtrl.DownloadCallback;

/**
 * pageIndex, devId and locked are written before each thread starts, and each runnable reads them
 * from its own copy.
 */
class HomeManagerCallback implements DownloadCallback{

    int pageIndex;
    int devId;
    boolean locked;

    /**
     * Several callbacks cast its context to Home, so a context of another type throws
     * ClassCastException there.
     */
    final HomeManager homeManager;

    HomeManagerCallback(HomeManager m1){homeManager = m1;}

    /**
     * The copy shares the same HomeManager, so a later call that overwrites these three fields
     * cannot change what an already started thread reads.
     */
    private HomeManagerCallback snapshot() {
        HomeManagerCallback copy = new HomeManagerCallback(homeManager);
        copy.pageIndex = pageIndex;
        copy.devId = devId;
        copy.locked = locked;
        return copy;
    }

    /**
     * The listener is told first, then plugin_data is matched by substring, so a text holding both
     * markers triggers both the reset and the ready handling; files[0] is read only after the null
     * and length checks.
     */
    @Override
    public void onFilesReady(final String plugin_data, final String[] files) {
        if(AppConfig.isDebug) {
            Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: runJavaCmd(" + plugin_data + ")");
        }

        homeManager.pluginResultListener.onPluginResult(homeManager.isFirst,
            homeManager.urlPrefix, plugin_data, files);

        if(plugin_data.contains("OHA_DevOff")) {
            homeManager.resetState();
        }

        // A device that ended its program on its own (DEV:TIMEOUT) ends the app's run.
        if(HomeManager.runState.running && files != null && files.length > 0 && "SDEV:TIMEOUT".equals(files[0])) {
            ((Home)homeManager.context).terminate();
        }

        if(plugin_data.contains("OHA_DevReady")) {
            homeManager.logEvent("J_CMD", plugin_data, true);
            if(AppConfig.SEND_READY_COMMAND == true) {
                homeManager.pluginResultListener.onPluginResult (homeManager.isFirst,
                    homeManager.urlPrefix, AppConfig.READY_COMMAND, files);
            }
        }

    }

    /**
     * Fields are stored before the snapshot is taken, so the lock thread gets this call's values
     * even if another callback arrives before it runs.
     */
    @Override
    public void onProgress(int pageIndex, boolean locked, int devId){
        this.pageIndex = pageIndex;
        this.locked = locked;
        this.devId = devId;

        // The lock update runs on a new thread with a copy of the fields of this call.
        new Thread(new HomeCallbackLockRunnable(snapshot())).start();

        // isFirst follows the latest lock value and becomes the first argument of later
        // onPluginResult calls in onFilesReady.
        homeManager.isFirst = locked;

        if(AppConfig.isDebug) {
            if(locked) {
                Log.d("TENS_HomeOhaDeviceCtrl", String.format("UpdateStatus :_devId( %d )lock", devId));
            }
            else {
                Log.d("TENS_HomeOhaDeviceCtrl", String.format("UpdateStatus :_devId( %d ) unlock", devId));
            }
        }

        // Only a locked device with checkBusy(false) true counts as running; every other case
        // clears the static run flag and releases the wake lock.
        if(homeManager.checkBusy(false)
                && locked) {
            HomeManager.runState.running = true;
            homeManager.defaultLevel = 2;
            ((Home)homeManager.context).reacquireWakeLock();

            // "brataLia" and "&brataLia" get the same handling. Any other prefix skips the fragment
            // callbacks.
            if (homeManager.urlPrefix.equals("brataLia")) {
                if (homeManager.homeFragment != null) {
                    homeManager.homeFragment.onDeviceDisabled(false);
                }
            }
            else if (homeManager.urlPrefix.equals("&brataLia")) {
                if (homeManager.homeFragment != null) {
                    homeManager.homeFragment.onDeviceDisabled(false);
                }
            }
        }
        else {
            HomeManager.runState.running = false;
            ((Home)homeManager.context).releaseWakeLock();

            if (homeManager.urlPrefix.equals("brataLia")) {

                if (homeManager.homeFragment != null) {
                    homeManager.homeFragment.showReady(homeManager.wasUsbSetOn);
                }
            }
            else if (homeManager.urlPrefix.equals("&brataLia")) {
                if (homeManager.homeFragment != null) {
                    homeManager.homeFragment.showReady(homeManager.wasUsbSetOn);
                }
            }
        }

        {
            if (homeManager.homeFragment != null) {
                homeManager.homeFragment.locked = locked;
            }
        }
    }


    /**
     * Only page and device are refreshed; the unlock runnable passes true itself, so the locked
     * field left by onProgress is not used.
     */
    @Override
    public void onItemDone(int pageIndex, int devId) {
        this.pageIndex = pageIndex;
        this.devId = devId;
        new Thread(new HomeCallbackUnlockRunnable(snapshot())).start();
    }

    /**
     * Unlike onFilesReady, the markers here must match the whole text, and commands go through
     * runJavaCmd2 with the page index; failures are left to the caller through the declared throws
     * Exception.
     */
    @Override
    public void onDownloadDetails(int pageIndex, String text, String[] details) throws Exception {
        if(AppConfig.isDebug) {
            Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager :mOhaCtrl: runJavaCmd cp0(" + text + ")");
        }
        ((Home)homeManager.context).runJavaCmd2(pageIndex, text, details);

        if(text.compareTo("OHA_DevOff") == 0) {
            homeManager.resetState();
        }

        if(text.compareTo("OHA_DevReady") == 0) {
            homeManager.logEvent( "J_CMD", text , true );
            if(AppConfig.SEND_READY_COMMAND == true) {
                ((Home)homeManager.context).runJavaCmd2(pageIndex, AppConfig.READY_COMMAND, details );
            }
        }
    }

}
