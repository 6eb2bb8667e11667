/*
 * Checks the brightness controller and the settings dialog. The controller sets the window's own
 * screenBrightness, either to a custom level out of 255 or back to the system's default. A page's
 * settings command opens a dialog whose seek bars and auto box write system brightness, brightness
 * mode and ring volume. Each change is followed by idle() so that work posted to the main looper
 * has run before the asserts.
 */
package com.syvimex.home;

import static com.syvimex.home.HomeStarter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.BrataliaUsbDevice;
import standin.ShadowHidConnection;
import standin.ShadowHidRequest;

@RunWith(RobolectricTestRunner.class)
public class BrightnessControllerTest {

    private static float windowBrightness(Home home) {
        // Reads the window override, where -1 means the window follows the system brightness.
        return home.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void customBrightnessDimsTheWindowAndDefaultGivesItBack() {
        Home home = HomeStarter.start(true);
        // Index -1 picks custom brightness, starting here at level 1, so the window gets 1/255.
        assertTrue(home.brightnessController.onIndex(-1));
        idle();
        assertEquals(1 / 255f, windowBrightness(home), 1e-6);

        assertTrue(home.brightnessController.setValue(128));
        idle();
        assertEquals(128 / 255f, windowBrightness(home), 1e-6);
        // Level 257 is refused and setValue returns false.
        assertFalse(home.brightnessController.setValue(257));

        // Index -2 returns to the default, which clears the override back to -1.
        assertTrue(home.brightnessController.onIndex(-2));
        idle();
        assertEquals(-1f, windowBrightness(home), 0f);
    }

    @Test
    @Config(shadows = {ShadowHidConnection.class, ShadowHidRequest.class})
    public void aPagesSettingsCommandOpensTheBrightnessAndVolumeDialog() throws Exception {
        // The USB host feature must be on for the plugged-in device to be taken up.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        HomeStarter.servePluginService();
        Home home = HomeStarter.start(true);
        new BrataliaUsbDevice("brataLia:B-0042", "1.06", "0123456789abcdef").plugIn(true);
        // runUntil keeps the looper running until the device state reaches 0, that is until the
        // plug-in has finished.
        assertTrue(HomeStarter.runUntil(() -> home.homeManager.brataliaDeviceState == 0, new ArrayList<>()));
        // Manual mode at 100 is set before the dialog opens, so its seek bar starts from that
        // stored value.
        Settings.System.putInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        home.homeManager.runBrataliaUrlCmd(-1, -1, "bratalia://settings");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar brightness = (SeekBar) dialog.findViewById(R.id.brightness_bar);
        assertEquals(100, brightness.getProgress());

        // Moving the bar writes the system brightness straight away, with no confirm step.
        brightness.setProgress(200);
        assertEquals(200, Settings.System.getInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        ((SeekBar) dialog.findViewById(R.id.ring_volume_bar)).setProgress(3);
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Turning on auto brightness disables the manual bar and stores the automatic mode.
        dialog.findViewById(R.id.auto_brightness_box).performClick();
        assertFalse(brightness.isEnabled());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }
}
