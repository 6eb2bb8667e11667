/*
 * Exercises the parts a page uses outside its device link. The app timer manager is wired to a
 * sender that is always ready and records bytes and commands in two lists. The share control is
 * fed share URLs, and two scroll-aware WebViews are fed scrolls and touches. The timer tests poll
 * the lists while idling the main looper, because timers fire later and post their work.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syvimex.usermanual.fra_user_manual_main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What a page asks of the app besides its device: timers, sharing, and its scroll-aware views. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest extends WebTestBase {
    final List<String> sent = new CopyOnWriteArrayList<>();
    final List<byte[]> synced = new CopyOnWriteArrayList<>();

    /**
     * Each test gets a fresh manager. Since isReady returns true, every send goes through to the
     * two lists.
     */
    AppTimerManager timers() {
        AppTimerManager timers = new AppTimerManager();
        timers.setSender(new AppTimerManager.CommandSender() {
            @Override public boolean isReady() { return true; }
            @Override public void sendBytes(byte[] bytes) { synced.add(bytes); }
            @Override public void sendCommand(String cmd) { sent.add(cmd); }
        });
        return timers;
    }

    /**
     * Returns quietly on timeout and leaves the failure to the following assertions.
     */
    void waitFor(List<?> list, int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (list.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aPageTimerSendsItsCommandsWhenItRunsOut() throws Exception {
        AppTimerManager timers = timers();
        assertEquals("OK", timers.handleBrataliaCmd("bratalia://start_1?oha=appTimerEnd"));
        waitFor(sent, 1, 8000);
        assertEquals("[oha://appTimerEnd]", sent.toString());
        // the device hears the start with the period (1 s), low byte first
        assertArrayEquals(new byte[] {25, 16, 0, 1, 0, 0, 0, 0}, synced.get(0));
    }

    @Test
    public void cancelledOrMalformedTimersSendNothing() throws Exception {
        AppTimerManager timers = timers();
        // A 30 timer that has an end command is cancelled before it runs out, so its command must
        // never be sent.
        assertEquals("OK", timers.handleAppTimerUrl("oha://appTimerSet_30"));
        timers.addCommand(0, "oha://appTimerEnd");
        assertEquals("OK", timers.handleAppTimerUrl("oha://appTimerCancel_0"));
        // modifyTimer answers -2 for the cancelled index 0 and 1 for index 5, which was never set.
        assertEquals("-2", timers.modifyTimer(0, 60));
        assertEquals("1", timers.modifyTimer(5, 60));
        // A non-numeric or empty value returns -1.
        assertEquals("-1", timers.handleAppTimerUrl("oha://appTimerSet_x"));
        assertEquals("-1", timers.handleBrataliaCmd("bratalia://start_?"));
        timers.onDestroy();
        // After onDestroy the manager accepts no more commands and answers NOK.
        assertEquals("NOK", timers.addCommand(0, "oha://appTimerEnd"));
        // The sleep and idle give any stray timer a chance to fire before the test checks that
        // nothing was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void aPageSharesWhatItCollected() {
        ShareCtrl share = new ShareCtrl(home);
        // Each part is stored until shareRun, and an unknown key returns -1. The target becomes
        // the send intent's package, the title goes on the chooser, and the message is URL-decoded
        // and cleared after the run.
        assertEquals("OK", share.parseShareData("oha://shareTarget_weixin"));
        assertEquals("OK", share.parseShareData("oha://shareTitle_My%20session"));
        assertEquals("OK", share.parseShareData("oha://shareMsg_20%20min%20at%20level%203"));
        assertEquals("-1", share.parseShareData("oha://other_x"));
        assertEquals("OK", share.parseShareData("oha://shareRun"));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My session", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("com.tencent.mm", send.getPackage());
        assertEquals("20 min at level 3", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("", share.shareMsg);
    }

    @Test
    public void scrollAwareWebViewsReportScrollsAndDrags() {
        List<String> seen = new CopyOnWriteArrayList<>();
        FragmentOhaWebCtrl.ScrollListener listener = new FragmentOhaWebCtrl.ScrollListener() {
            @Override public void onScrollChanged(int l, int t, int oldl, int oldt) { seen.add("scroll " + t); }
            @Override public void onVisibilityChanged(boolean visible) { seen.add("show " + visible); }
        };
        // scrollTo on ScrollWebView reports the new top, 120, to the listener.
        ScrollWebView scroll = new ScrollWebView(home, Robolectric.buildAttributeSet().build());
        scroll.setOnScrollChangedCallback(listener);
        scroll.scrollTo(0, 120);
        assertEquals("[scroll 120]", seen.toString());

        ohaScrollWebView manual = new ohaScrollWebView(home, Robolectric.buildAttributeSet().build());
        manual.setOnScrollChangedCallback(listener);
        // The flag is static and shared across tests, so it is set only around the touches and
        // reset afterwards.
        fra_user_manual_main.fullHeightWebView = true;
        long now = SystemClock.uptimeMillis();
        // A 100 px drag down reports show true and a 200 px drag up reports show false. Neither
        // drag adds a scroll entry.
        manual.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
        manual.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 55, 400, 0));
        manual.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 55, 200, 0));
        fra_user_manual_main.fullHeightWebView = false;
        assertEquals("[scroll 120, show true, show false]", seen.toString());
    }
}
