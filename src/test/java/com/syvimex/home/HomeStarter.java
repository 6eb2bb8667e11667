package com.syvimex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.config.AppPrefs;
import app.util.PopupHelper;

import com.syvimex.OHA.OhaDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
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
     * Closes the dialogs the start showed: its notice, and its OTG dialog when no progress popup
     * was up at its check. Their dismiss listeners run, so the next dialog may open.
     */
    public static void dismissShownDialogs() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            shown.dismiss();
        }
        idle();
    }

    /**
     * Runs off the main thread, as a phone's WebView calls a page's commands (on its "JavaBridge"
     * thread) and the app's network code must, while the main looper keeps running; then what it
     * posted. The screen is laid out first, as on an idle phone, so a view touched from that thread
     * throws as it does there.
     */
    public static <T> T offMain(Activity screen, Callable<T> job) throws Exception {
        View decor = screen.getWindow().getDecorView();
        decor.requestLayout();
        for (int i = 0; i < 50 && decor.isLayoutRequested(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        FutureTask<T> result = new FutureTask<>(job);
        new Thread(result, "JavaBridge").start();
        long end = System.currentTimeMillis() + 20000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
        return result.get(1, TimeUnit.SECONDS);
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
