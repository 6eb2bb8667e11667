package com.syvimex.OHA.WebCtrl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.syvimex.home.Home;
import com.syvimex.stubs.VendorServer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Home started as the launcher does, with the app's server settings pointed at the stand-in. */
abstract class WebTestBase {
    static final ExecutorService worker = Executors.newCachedThreadPool();
    private static boolean warm;
    VendorServer server;
    Home home;
    /** The stand-in's example model folder, as the app addresses it. */
    String demoUrl;

    @Before
    public void startHome() throws Exception {
        server = VendorServer.get();
        server.pointAppHere();
        home = Robolectric.buildActivity(Home.class).setup().get();
        demoUrl = NetworkManager.getApiUrl() + "/DemoTens/";
        if (!warm) {
            // the sandbox loads HttpClient on its first use, slower than the code's 1 s waits
            EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(demoUrl + "config.js")).getEntity());
            warm = true;
        }
    }

    /** Runs on a worker thread, as the app's network code must, while the main looper keeps running. */
    static <T> T offMain(Callable<T> job) throws Exception {
        Future<T> result = worker.submit(job);
        long end = System.currentTimeMillis() + 20000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** A host that answers the panels' queries with "OK" and notes each as "pageId cmd". */
    static FragmentOhaWebCtrl.WebCallback hostCallback(java.util.List<String> host) {
        return new FragmentOhaWebCtrl.WebCallback() {
            @Override public String computeCode(int devId, byte head, byte cmd, int reg) { return null; }
            @Override public String queryValue(int index, int pageId, String cmd) { host.add(pageId + " " + cmd); return "OK"; }
            @Override public void onCapture(int index, android.graphics.Bitmap bitmap) {}
            @Override public void onProgress(int value) {}
            @Override public void onMessage(int index, String message) {}
            @Override public void onNavigate(String tag, String msg, boolean isInfo) {}
            @Override public void onSizeChanged(int width, int height) {}
            @Override public void onUrlChanged(String url) {}
            @Override public void onEvent(int index, String category, String data) {}
            @Override public void onBinaryOut(int devId, byte[] data) {}
            @Override public void onWebFinish(String url) {}
            @Override public void onPageReady() {}
        };
    }
}
