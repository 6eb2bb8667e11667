package com.syvimex.home;

import static org.robolectric.Shadows.shadowOf;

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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
