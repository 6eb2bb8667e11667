/*
 * Checks the controller page as one of Home's tabs: it is placed at the tab index stored in
 * AppPrefs, its strength steps reach HomeManager and OhaSettings and stay within 0..15, and while
 * it is locked it ignores a step and shows a toast. The @After step clears the prefs so later
 * tests start without the tab.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.config.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The brataLia controller page as Home's tab: its levels go to HomeManager and stay within 0..15.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerPageTest {

    @After
    public void noControllerTab() {
        // AppPrefs values outlast a test, so the tab is switched off again for the tests that
        // follow.
        AppPrefs.setHaveBrataliaPro(false);
        AppPrefs.setTabBrataliaProIndex(-1);
    }

    @Test
    public void theControllerTabKeepsItsLevelsWithinBounds() {
        // AppPrefs is initialised before its setters are used, and before Home reads them in
        // start().
        AppPrefs.init(RuntimeEnvironment.getApplication());
        AppPrefs.setHaveBrataliaPro(true);
        AppPrefs.setTabBrataliaProIndex(2);
        Home home = HomeStarter.start(false);
        fraHome_Pro page = home.homeManager.homeFragment;
        // The stored tab index 2 puts the page at position 2 of Home's fragment list.
        assertSame(page, home.fragmentList.get(2));
        home.switchPage(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page measures itself 800 ms after its first resume

        // Twenty steps are more than the range holds, so the level stops at 15 on the way up and
        // at 0 on the way down.
        for (int i = 0; i < 20; i++) page.increaseStrength();
        assertEquals(15, home.homeManager.strengthLevel);
        assertEquals(15, OhaSettings.intensity);
        for (int i = 0; i < 20; i++) page.decreaseStrength();
        assertEquals(0, OhaSettings.intensity);

        // A locked page leaves the level at 0 and shows the pro_locked text as a toast.
        page.locked = true;
        page.increaseStrength();
        assertEquals(0, OhaSettings.intensity);
        assertEquals(home.getString(R.string.pro_locked), ShadowToast.getTextOfLatestToast());
    }
}
