package com.syvimex.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import app.config.AppPrefs;
import app.util.AppLog;

import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.OhaConfig;

/**
 * The app's main Activity and launcher: loads the settings, then shows the page pager.
 */
public class Home extends FragmentActivity {

    public Context context;
    public Handler mainHandler;
    public OHAViewPager pager;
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
}
