/*
 * Checks that the notification broadcast receiver passes on only some actions. The test registers
 * its own receiver for "android.intent.NotifycationReceiver" and sends four notification actions.
 * It idles the main looper after each one, so every broadcast and any relay it triggers are
 * delivered before the next. Only the checkbox and ex actions should come through, in the order
 * sent, each carrying its action in the "data" extra.
 */
package com.syvimex.Notifaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifycationBroadcastReceiverTest {

    @Test
    public void checkboxAndExActionsArePassedOnToListeners() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> passedOn = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The relayed intent carries the original action string in its "data" extra.
                passedOn.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("android.intent.NotifycationReceiver"));

        for (String action : new String[] {"com.Notifycation_ok", "com.Notifycation_checkbox",
                "com.Notifycation_cancel", "com.Notifycation_ex"}) {
            app.sendBroadcast(new Intent(action));
            // Idling here keeps the relayed broadcasts in the same order as the actions sent.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The ok and cancel actions produce no relay.
        assertEquals(2, passedOn.size());
        assertEquals("com.Notifycation_checkbox", passedOn.get(0));
        assertEquals("com.Notifycation_ex", passedOn.get(1));
    }
}
