package com.syvimex.home;

import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The toasts' shadow for every test (robolectric.properties). The app's worker threads outlive a
 * test, as they outlive a screen on the phone: a plug-in's check for a newer API still runs its
 * config loads, and one that fails posts a toast to the main looper. Posted after a test, that
 * toast runs while Robolectric sets up the next test, before its application exists, where
 * Robolectric's own shadow would throw and fail that test. Such a toast is dropped; any other is
 * recorded as before.
 */
@Implements(Toast.class)
public class BetweenTestsToast extends ShadowToast {

    @Implementation
    @Override
    protected void show() {
        if (RuntimeEnvironment.getApplication() != null) {
            super.show();
        }
    }
}
