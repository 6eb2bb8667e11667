/*
 * Fetches two counts from a server and hands them to a UsageCallback. The first is an overall
 * available-device count and the second is a usage count for this device's manufacturer and model.
 * checkOnline starts a worker thread that runs checkAvailableCount and then checkUsageCount. Each
 * method first takes the cached OhaSettings value and saves a new value back only when the server
 * returns a number. With waitForResult false the worker reports; with it true the calling thread
 * waits up to ten seconds and reports whatever the fields then hold.
 */
package app.devicecheck;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.config.AppPrefs;
import app.util.PopupHelper;
import app.util.WebLoader;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.NumericUtils;
import com.syvimex.home.OhaSettings;
import com.syvimex.home.R;

import java.net.URLEncoder;
import java.util.Locale;

public class OnlineChecker {

    Context context;

    public boolean busy = false;
    /**
     * Set when the configured locale equals Locale.CHINA or AppPrefs.inChina is true.
     */
    boolean useAltServer = false;
    Thread checkThread = null;
    String manufacturer;
    String model;
    String brand;
    String bootloader;
    String deviceInfo;

    /**
     * Must be set through setCallback before checkOnline, since both reporting paths call it.
     */
    UsageCallback callback;

    int availableDevCount = 0;
    int usageCount = 0;
    /**
     * false lets the worker thread call the callback; true makes checkOnline block on join and
     * call it itself.
     */
    boolean waitForResult = false;

    public OnlineChecker(Context context) {
        this.context = context;

        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        brand = Build.BRAND;
        bootloader = Build.BOOTLOADER;
        // The context must be a Home activity for this cast. The message is the localized
        // not-supported string, a blank line, then manufacturer, model and Android release.
        deviceInfo = ((Home) context).getString(R.string.str_not_support_in_device) + "\n\n"
                + "Manufacturer: " + manufacturer + "\n"
                + "Product Model: " + model + "\n"
                + "Ver: " + Build.VERSION.RELEASE;

        Locale defLocale = context.getResources().getConfiguration().locale;
        if (defLocale.equals(Locale.CHINA) || AppPrefs.inChina)
            useAltServer = true;
        setup();
    }

    public void setup() {

    }

    public void checkOnline(final boolean showDialog) {
        checkThread = new Thread(new OhaBaseTask(showDialog) {
            @Override
            public void run() {
                try {
                    if (showDialog) {
                        PopupHelper.showProgress(context);
                    } else {
                        // Without a progress popup, the requests start only after a ten-second
                        // delay.
                        Thread.sleep(10000);
                    }
                    if (AppConfig.logEnabled) {
                        Log.d("encodedURL", "CheckOnLineData.CheckOnlineStatus  start");
                    }
                    // Each check catches its own exceptions, so a failed first request does not
                    // stop the second.
                    checkAvailableCount();
                    checkUsageCount();
                    if (!waitForResult) {
                        try {
                            if (AppConfig.logEnabled) {
                                Log.d("encodedURL", "CheckOnLineData.CheckOnlineStatus mnAvaildevCount=" + availableDevCount + "mnDevUsageCount=" + usageCount);
                            }

                            // This runs on the worker thread, so a callback that touches views
                            // must move that work to the UI thread. dismissProgress runs
                            // afterwards whether or not the callback throws.
                            callback.onResult(availableDevCount, usageCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                            PopupHelper.dismissProgress();
                        }
                        PopupHelper.dismissProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PopupHelper.dismissProgress();
                }
            }
        });
        checkThread.start();
        if (waitForResult) {
            try {
                if (AppConfig.logEnabled) {
                    Log.d("encodedURL", "CheckOnLineData.CheckOnlineStatus wait start");
                }
                // join returns after at most 10000 ms even if the worker is still loading. The
                // reported counts may then be the initial zeros or the cached values.
                checkThread.join(10000);
                if (AppConfig.logEnabled) {
                    Log.d("encodedURL", "CheckOnLineData.CheckOnlineStatus mnAvaildevCount=" + availableDevCount + "mnDevUsageCount=" + usageCount);
                }
                callback.onResult(availableDevCount, usageCount);
            } catch (Exception e) {
                e.printStackTrace();
                PopupHelper.dismissProgress();
            }
            PopupHelper.dismissProgress();
        }
    }

    public void checkUsageCount() {
        try {
            // URLEncoder uses form encoding, so a manufacturer of "LG Electronics" is sent as
            // LG+Electronics.
            String strPlatformArray = "http://" + AppConfig.primaryHost + "/ip/app/AndroidDeviceOKList.php?" + "Manufacturer=" + URLEncoder.encode(manufacturer, "UTF-8") +
                    "&ModelName=" + URLEncoder.encode(model, "UTF-8") +
                    "&GetCount=1";

            String urlString = strPlatformArray;

            if (AppConfig.logEnabled) {
                Log.d("encodedURL", "CheckOnLineData strChkURL" + urlString);
            }

            WebLoader loader;
            // Seeding with the cached value means an empty, rejected or failed response reports
            // the last saved count.
            usageCount = OhaSettings.devUsageCount;
            loader = new WebLoader(context, urlString,"");
            String strResult = loader.load();

            if (AppConfig.logEnabled) {
                Log.d("encodedURL", "CheckOnLineData.CheckOtgDevUsageCount=" + strResult);
            }
            if (strResult.length() > 0) {
                if (NumericUtils.isNumeric(strResult)) {
                    // If parseInt throws, the catch below runs before the assignment, so the
                    // cached value stays in usageCount and in OhaSettings.
                    usageCount = Integer.parseInt(strResult);
                    OhaSettings.setDevUsageCount(usageCount);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkAvailableCount() {
        try {
            // Seeded from the cache for the same reason as the usage count: a failed or rejected
            // reply keeps the last saved value.
            availableDevCount = OhaSettings.availDevCount;

            String strPlatformArray = "http://" + AppConfig.primaryHost + "/ip/app/AndroidDeviceOKList.php?" +
                    "GetDeviceCount=1";

            String strChkURL = strPlatformArray;
            if (AppConfig.logEnabled) {
                Log.d("encodedURL", "strChkURL" + strChkURL);
            }
            WebLoader loader;
            loader = new WebLoader(context, strChkURL,"");
            String strDeviceCountData = loader.load();

            if (AppConfig.logEnabled) {
                Log.d("encodedURL", "CheckOnLineData.CheckavaildevCount=" + strDeviceCountData);
            }
            if (strDeviceCountData.length() > 0) {
                // the server answers with a small script object wrapping the count
                String str = "var data = { \"count\":";
                // A body of var data = { "count":42} becomes "42" after both replacements and is
                // stored as 42. Any other shape is left to NumericUtils.isNumeric and keeps the
                // cached value if rejected.
                strDeviceCountData = strDeviceCountData.replace(str, "");
                // Removes every closing brace in the body, not just the last one.
                strDeviceCountData = strDeviceCountData.replace("}", "");
                if (NumericUtils.isNumeric(strDeviceCountData)) {
                    availableDevCount = Integer.parseInt(strDeviceCountData);
                    OhaSettings.setAvailDevCount(availableDevCount);
                }
            }
        } catch (Exception e) {
            // Reached on a load or parse failure; availableDevCount then still holds the cached
            // value.
            if (AppConfig.logEnabled) {
                Log.e("encodedURL", "CheckOnLineData.CheckavaildevCount Exception=" + e.toString());
            }
            e.printStackTrace();
        }
    }

    public void setCallback(UsageCallback callback) {
        this.callback = callback;
    }

    public interface UsageCallback {
        public void onResult(int availDevCount, int usageCount);
    }

}
