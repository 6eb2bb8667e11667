package com.syvimex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.AppPrefs;

import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.BlePeripheral;
import standin.BrataliaUsbDevice;
import standin.ShadowHidConnection;
import standin.ShadowHidRequest;

/**
 * The start: plays the host's part (Robolectric stands for the phone), launches the app the way
 * the launcher does, prints what Home shows and writes a screenshot to target/home.png.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowHidConnection.class, ShadowHidRequest.class})
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        VendorServer.get().pointAppHere(); // the vendor's server, on this machine
        // Bluetooth is on and a device is on air (standin.BlePeripheral) for the app's scans
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral.hostService(RuntimeEnvironment.getApplication());
        new BlePeripheral("00:11:22:33:44:55", "oMassage-1").advertise(-60);
        // a returning user on a phone with USB host support, the plug-in service at hand
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.init(app);
        AppPrefs.setInitialTermsAgreed(true);
        AppPrefs.setShowUserInfoOnInit(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        HomeStarter.servePluginService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Home home = Robolectric.buildActivity(Home.class, launch).setup().visible().get();
        // a brataLia device plugs in on the USB stand-in: its page (from the vendor's server
        // stand-in) becomes Home's current tab
        BrataliaUsbDevice device = new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef");
        device.url = NetworkManager.getApiUrl() + "/DemoTens/default.html";
        device.plugIn(true);
        HomeStarter.runUntil(() -> home.findCurrentWebFragment() != null, new ArrayList<>());
        System.out.println("Tabs: " + home.fragmentList);
        System.out.println("Title: " + home.getTitle());
        View root = home.getWindow().getDecorView();
        print(root, "");
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
