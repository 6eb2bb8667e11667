/*
 * Launches Home through the launch intent the package manager reports for the package. It then
 * checks that the app's Application subclass is in use, and that Home's pager field is the
 * layout's pager view and is on screen.
 */
package com.syvimex.home;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherStartsHomeWithItsPager() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syvimex.oMassage");
        assertNotNull(launch);
        FragmentActivity home = Robolectric.buildActivity(Home.class, launch).setup().visible().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof oMassageApp);
        // assertSame needs the very object found by id, so a pager built apart from the layout
        // would fail here.
        assertSame(home.findViewById(R.id.pager), ((Home) home).pager);
        assertTrue(((Home) home).pager.isShown());
    }
}
