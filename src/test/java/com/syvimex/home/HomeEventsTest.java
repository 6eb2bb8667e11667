/*
 * Robolectric tests that start Home with one stored page and a brataLia device marked as plugged
 * in. They drive Home through system broadcasts, page URL commands and the device layer's app
 * callback, then check the battery warning, the tab chosen when the screen comes on, the wake lock
 * and the sound and brightness state. Each test starts from `start` and ends with `unplug`,
 * because both the plug flag and the wake lock are static and would otherwise carry into later
 * tests.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import app.bluetooth.control.ListCallback;
import app.config.AppPrefs;
import app.util.SoundPlayer;

import com.syvimex.OHA.OhaCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Home's answers to the phone (battery, screen) and to the pages (lock, sounds, brightness), with a
 * brataLia device taken as plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeEventsTest {

    Home home;

    @Before
    public void start() {
        // A single page, id 0, is written in the table format `HomePagesTest.storePages` builds,
        // before Home starts.
        HomePagesTest.storePages(new String[] {"0", "DemoTens", HomePagesTest.URL_A, "Tens"});
        home = HomeStarter.start(false);
        // Both plug-in values are set only after Home has started.
        DataMainList.hasBrataLiaPage = true;
        home.homeManager.urlPrefix = "brataLia";
    }

    @After
    public void unplug() {
        DataMainList.hasBrataLiaPage = false;
        // The static wake lock is cleared so the lock test cannot see a lock left over from an
        // earlier test.
        Home.wakeLock = null;
    }

    /**
     * `getDeclaredField` looks only at fields declared on `type` itself, so callers pass the
     * declaring class (`OhaCtrl`, `SoundPlayer`) rather than the runtime class. An unknown name
     * throws `NoSuchFieldException`.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aLowBatteryWarnsAndDeviceCommandsWaitUntilTheWarningIsClosed() {
        // Level 10 of scale 100 is 10 %. `EXTRA_TEMPERATURE` is in tenths of a degree, so 300 is
        // 30.0 °C.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        HomeStarter.idle();
        assertTrue(home.hasPendingWarning());
        // While the warning is pending, a device command is refused with "Fail" instead of being
        // run.
        assertEquals("Fail", home.homeManager.runBrataliaUrlCmd(-1, -1, "bratalia://str_3"));

        home.batteryWarning.dismiss();
        assertFalse(home.hasPendingWarning());
    }

    @Test
    public void aPageLeftPendingWhileTheScreenWasOffComesWithTheScreen() {
        HomeManager manager = home.homeManager;
        // Page 0 is left enabled as a pending page while Home still shows tab 0.
        manager.currentPageId = 0;
        manager.modelName = "DemoTens";
        manager.pageName = "DemoTens";
        manager.title = "Tens";
        manager.isEnabled = true;
        assertEquals(0, home.currentIndex);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        HomeStarter.idle();
        assertFalse(manager.isEnabled);
        // Tab 2 is the first device tab, after the two fixed tabs. The pending page is opened
        // there and its enabled flag is cleared.
        assertEquals(2, home.currentIndex);
        assertEquals(0, home.findCurrentWebFragment().pageId);
    }

    @Test
    public void aPageLockHoldsTheWakeLockUntilItsUnlock() {
        // The lock and unlock commands carry the same suffix.
        home.homeManager.runBrataliaUrlCmd(-1, 0, "oha://lock_7");
        HomeStarter.idle();
        assertTrue(home.homeManager.isLocked());
        assertTrue(Home.wakeLock.isHeld());

        home.homeManager.runBrataliaUrlCmd(-1, 0, "oha://unlock_7");
        HomeStarter.idle();
        assertFalse(home.homeManager.isLocked());
        assertFalse(Home.wakeLock.isHeld());
    }

    @Test
    public void pagesSetTheVolumeThePlayedSoundAndTheBrightness() throws Exception {
        // The device layer's private app callback is read from `OhaCtrl` so the test can raise its
        // events directly.
        ListCallback appEvents = (ListCallback) field(home.homeManager.deviceManager, OhaCtrl.class, "ohaAppIntf1");
        appEvents.onArrayValue(5, new String[] {"", "-1"});
        HomeStarter.idle();
        // Event 5 with "-1" is expected to leave the sound player muted.
        assertTrue((Boolean) field(home.infoListener, SoundPlayer.class, "muted"));

        // The end sound is enabled before event 1, so the event is expected to create a media
        // player.
        AppPrefs.setEndSoundEnabled(true);
        appEvents.onArrayValue(1, null);
        assertNotNull(field(home.infoListener, SoundPlayer.class, "mediaPlayer"));

        appEvents.onArrayValue(6, new String[] {"", "-1"});
        HomeStarter.idle();
        // "-1" gives 1/255 ≈ 0.0039 of full brightness.
        assertEquals(1 / 255f, home.getWindow().getAttributes().screenBrightness, 0.0001f);
        appEvents.onArrayValue(6, new String[] {"", "-2"});
        HomeStarter.idle();
        // "-2" gives -1, the window value that leaves brightness to the system setting.
        assertEquals(-1f, home.getWindow().getAttributes().screenBrightness, 0f);
    }
}
