/*
 * Checks that Home's countdown-finished handler alerts only as AppPrefs allow. With the vibrate
 * and end-message settings both off it neither vibrates nor shows a toast; with both on, the
 * vibrator runs and the toast shows the countdown-finished text.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.config.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class CountdownEndTest {

    @Test
    public void countdownEndAlertsAsTheSettingsAllow() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);

        AppPrefs.setEndVibrateEnabled(false);
        AppPrefs.setShowEndMessage(false);
        // The handler is called directly rather than by running a real countdown, so only the
        // alerting step is under test; it must see the two settings set just above.
        home.onCountdownFinished();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(ShadowToast.getLatestToast());

        AppPrefs.setEndVibrateEnabled(true);
        AppPrefs.setShowEndMessage(true);
        home.onCountdownFinished();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(home.getString(R.string.pro_countdown_finished), ShadowToast.getTextOfLatestToast());
    }
}
