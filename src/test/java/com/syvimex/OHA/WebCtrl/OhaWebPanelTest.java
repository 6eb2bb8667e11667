package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.webkit.WebView;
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
        panel.setWebCallback(hostCallback(host));
        FrameLayout parent = new FrameLayout(home);
        panel.showView(parent, demoUrl + "default.html", "", "&DemoTens", 5);
        panel.setDeviceId(home.getPlugInDevId());
        assertEquals("UUID-7", offMain(() -> panel.onWebClick(true, 5, "", "", "oha://uuid")));
        assertEquals("SN-7", offMain(() -> panel.onWebClick(true, 5, "", "", "oha://sid")));
        assertEquals("OK", offMain(() -> panel.onWebClick(true, 5, "", "", "bratalia://str_3")));
        assertEquals("[5 bratalia://str_3]", host.toString());
        // the page view opens any address or search result next to the bridge: it reads no files
        assertFalse(((WebView) parent.findViewById(com.syvimex.home.R.id.mwebView_ctrl)).getSettings().getAllowFileAccess());
    }
}
