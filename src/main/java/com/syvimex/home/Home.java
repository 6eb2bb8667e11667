package com.syvimex.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import app.config.AppPrefs;

/**
 * The app's main Activity and launcher: loads the settings, then shows the page pager.
 */
public class Home extends FragmentActivity {

    public Context context;
    public Handler mainHandler;
    public OHAViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mainHandler = new Handler(Looper.getMainLooper());
        AppPrefs.init(this);
        OhaSettings.init(this);
        AppConfig.applySettings();
        setContentView(R.layout.home);
        pager = (OHAViewPager) findViewById(R.id.pager);
    }
}
