/*
 * Creates PollingService and checks that its foreground notification is ongoing. It then counts
 * the bound listener's onStart and onStop calls as the main looper's clock advances, at the
 * default ratio, after a ratio change and restart, and after stopping.
 */
package com.syvimex.oha_api.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import app.bratalia.core.StateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The polling service as HomeManager binds it: in the foreground, it ticks the listener it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {

    /**
     * fastTicks counts onStart calls and slowTicks counts onStop calls; only the anonymous
     * listener writes them.
     */
    private int fastTicks;
    private int slowTicks;

    @Test
    public void boundServiceTicksItsListener() {
        ServiceController<PollingService> controller = Robolectric.buildService(PollingService.class).create();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        PollingService.PollingBinder binder = (PollingService.PollingBinder) controller.get().onBind(new Intent());
        binder.setListener(new StateListener() {
            public void onStart() {
                fastTicks++;
            }

            public void onStop() {
                slowTicks++;
            }
        });
        // Five seconds give five onStart and two onStop calls at the default ratio; idleFor moves
        // the looper's clock forward without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(5, fastTicks);
        assertEquals(2, slowTicks);

        // After setting ratio 0.5 and restarting, three seconds add three calls of each kind (5+3
        // and 2+3).
        binder.setProgressRatio(0.5f);
        binder.restartPolling();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(8, fastTicks);
        assertEquals(5, slowTicks);

        // Once polling is stopped and the service destroyed, five more seconds leave both counts
        // unchanged.
        binder.stopPolling();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(8, fastTicks);
        assertEquals(5, slowTicks);
    }
}
