/*
 * Runs Robolectric checks on three utility classes. NotificationActivity shows the MSG extra and
 * clears the notification named by NOTIFICATION_ID. MultiSwipeRefreshLayout reports whether a
 * child registered by id can still scroll up. DownloadService sends no progress for a URL it
 * cannot read.
 */
package com.syvimex.OHA.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvimex.oMassage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void theNotificationScreenShowsTheMessageAndClearsTheNotification() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created first so that the notification is posted under it and the manager
        // holds one entry before the activity starts.
        nm.createNotificationChannel(new NotificationChannel("oha", "oha", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(7, new Notification.Builder(app, "oha").setContentText("Page UI updated").build());

        // The id 7 in the extra matches the notify call above, so the activity clears that very
        // notification.
        Intent intent = new Intent(app, NotificationActivity.class).putExtra("MSG", "Page UI updated").putExtra("NOTIFICATION_ID", 7);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();

        assertEquals("Page UI updated", ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());
        // A count of zero shows the activity cancelled notification 7 once its screen was set up.
        assertEquals(0, shadowOf(nm).size());
        assertTrue(NotificationActivity.notified);
    }

    @Test
    public void pullToRefreshWaitsUntilTheSwipeableChildIsAtItsTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiSwipeRefreshLayout layout = new MultiSwipeRefreshLayout(activity, Robolectric.buildAttributeSet().build());
        ScrollView page = new ScrollView(activity);
        // The id lets setSwipeableChildren(42) find this ScrollView among the layout's children.
        page.setId(42);
        TextView tall = new TextView(activity);
        // A child of 5000 pixels in a 1000-pixel viewport gives the page room to scroll to 300.
        tall.setHeight(5000);
        page.addView(tall);
        // the page sits under a header, so only the swipeable-children rule looks at it
        layout.addView(new View(activity));
        layout.addView(page);
        activity.setContentView(layout);
        layout.setSwipeableChildren(42);
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        layout.measure(size, size);
        layout.layout(0, 0, 1000, 1000);
        // The page is measured and laid out itself as well, so scrollTo works against a known
        // viewport and child height.
        page.measure(size, size);
        page.layout(0, 0, 1000, 1000);

        page.scrollTo(0, 300);
        // Scrolled down 300 pixels, the child can still scroll up, so a pull must not start a
        // refresh; at 0 it cannot.
        assertTrue(layout.canChildScrollUp());
        page.scrollTo(0, 0);
        assertFalse(layout.canChildScrollUp());
    }

    @Test
    public void aFailedDownloadIsNotReportedAsDone() {
        final List<Integer> progress = new ArrayList<>();
        Intent intent = new Intent().putExtra("url", "file:///no/such/file.zip")
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        progress.add(data.getInt("progress"));
                    }
                });
        // onHandleIntent is called directly on the created service, so the download runs on the
        // test thread.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        // An empty list means not even a final progress value was sent for the unreadable file.
        assertEquals("[]", progress.toString());
    }
}
