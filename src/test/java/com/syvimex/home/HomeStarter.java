package com.syvimex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.config.AppPrefs;
import app.util.PopupHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
     * The plug-in service answers Home's bind with its binder, as the phone does (Robolectric hands
     * a bound connection no binder of its own).
     */
    public static ProViewPluginService servePluginService() {
        Application app = RuntimeEnvironment.getApplication();
        ProViewPluginService service = Robolectric.setupService(ProViewPluginService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProViewPluginService.class),
                service.onBind(new Intent(app, ProViewPluginService.class)));
        return service;
    }
}
