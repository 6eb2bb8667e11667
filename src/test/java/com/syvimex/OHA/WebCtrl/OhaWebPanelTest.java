package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.syvimex.webctrl.OhaWebPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A device's page as a panel (webctrl.OhaWebPanel) over Home, with a USB device plugged in. */
@RunWith(RobolectricTestRunner.class)
public class OhaWebPanelTest extends WebTestBase {
    final List<String> host = new CopyOnWriteArrayList<>();

    @Test
    public void thePanelAnswersForThePluggedDeviceAndPassesTheRestToTheHostWithItsId() throws Exception {
        home = Robolectric.buildActivity(DevicePageTest.PluggedHome.class).setup().get();
        OhaWebPanel panel = new OhaWebPanel(home);
        panel.setWebCallback(new FragmentOhaWebCtrl.WebCallback() {
            @Override public String computeCode(int devId, byte head, byte cmd, int reg) { return null; }
            @Override public String queryValue(int index, int pageId, String cmd) { host.add(pageId + " " + cmd); return "OK"; }
            @Override public void onCapture(int index, Bitmap bitmap) {}
            @Override public void onProgress(int value) {}
            @Override public void onMessage(int index, String message) {}
            @Override public void onNavigate(String tag, String msg, boolean isInfo) {}
            @Override public void onSizeChanged(int width, int height) {}
            @Override public void onUrlChanged(String url) {}
            @Override public void onEvent(int index, String category, String data) {}
            @Override public void onBinaryOut(int devId, byte[] data) {}
            @Override public void onWebFinish(String url) {}
            @Override public void onPageReady() {}
        });
        panel.showView(new FrameLayout(home), demoUrl + "default.html", "", "&DemoTens", 5);
        panel.setDeviceId(home.getPlugInDevId());
        assertEquals("UUID-7", offMain(() -> panel.onWebClick(true, 5, "", "", "oha://uuid")));
        assertEquals("SN-7", offMain(() -> panel.onWebClick(true, 5, "", "", "oha://sid")));
        assertEquals("OK", offMain(() -> panel.onWebClick(true, 5, "", "", "bratalia://str_3")));
        assertEquals("[5 bratalia://str_3]", host.toString());
    }
}
