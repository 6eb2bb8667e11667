package com.syvimex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.config.AppPrefs;
import app.util.PopupHelper;

import com.syvimex.OHA.OhaDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts Home for a test, with the terms agreed or not. The app's static state outlives a test,
 * so the terms popup is cleared first.
 */
public final class HomeStarter {

    public static Home start(boolean termsAgreed) {
        return start(Home.class, termsAgreed);
    }

    public static <T extends Home> T start(Class<T> type, boolean termsAgreed) {
        AppPrefs.init(RuntimeEnvironment.getApplication());
        AppPrefs.isInitialTermsAgreed = termsAgreed;
        PopupHelper.termsPopup = null;
        T home = Robolectric.buildActivity(type).setup().get();
        idle();
        return home;
    }

    /** The device manager Home built, and the panel that shows it. */
    public static devicemanager.DevManagerWebView devManager(Home home) {
        return home.activeWebFragment;
    }

    public static android.view.View devManagerPanel(Home home) {
        return home.devManagerPanel;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done (at most 20 s), and the download service that a page's files
     * go through, as the phone would start it. Other services started meanwhile are kept in started.
     */
    public static boolean runUntil(BooleanSupplier done, List<Intent> started) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(OhaDownloadService.class.getName())) {
                    Robolectric.buildService(OhaDownloadService.class, intent).create().get().onStartCommand(intent, 0, 1);
                } else {
                    started.add(intent);
                }
            }
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /**
     * The plug-in service answers Home's bind with its binder, as the phone does (Robolectric hands
     * a bound connection no binder of its own). It is served for its own intent, so the other
     * services' binds (the Bluetooth service's) keep theirs.
     */
    public static ProViewPluginService servePluginService() {
        Application app = RuntimeEnvironment.getApplication();
        ProViewPluginService service = Robolectric.setupService(ProViewPluginService.class);
        Intent intent = new Intent(app, ProViewPluginService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ProViewPluginService.class), service.onBind(intent));
        return service;
    }
}
