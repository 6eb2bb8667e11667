/*
 * Tests AdminConfigLoader, which loads an admin config named "@adm:<name>" and decides with
 * judgeAdmin whether a model and page URL may be written to a device. Every call goes through
 * offMain from WebTestBase. A failure inside offMain surfaces as ExecutionException with the
 * original as its cause. Refusals return false and leave a string resource in errorMessage. An
 * expired config instead throws from judgeAdmin.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;

/** Admin configs (adm_*.js): what to write to a device, for which models and pages, until when. */
@RunWith(RobolectricTestRunner.class)
public class AdminConfigTest extends WebTestBase {
    /**
     * A page inside the DemoTens folder that the demo config accepts.
     */
    static final String PAGE = "http://www.vendor.example/OHA/OHA_API/DemoTens/default.html";

    @Test
    public void adminConfigIsLoadedAndJudged() throws Exception {
        AdminConfigLoader admin = offMain(() -> new AdminConfigLoader(home, "@adm:demo"));
        assertTrue(admin.configText.contains("DemoTens"));
        assertTrue(offMain(() -> admin.judgeAdmin("DemoTens", PAGE)));
        // A passing judgement records the model to write.
        assertEquals("DemoTens", admin.wrModel);
        // A model with a ":pro" suffix is accepted too.
        assertTrue(offMain(() -> admin.judgeAdmin("DemoTens:pro", PAGE)));
    }

    @Test
    public void wrongModelPageDateOrFileIsRefused() throws Exception {
        AdminConfigLoader admin = offMain(() -> new AdminConfigLoader(home, "@adm:demo"));
        // The wrong model gives false and the model-mismatch message.
        assertFalse(offMain(() -> admin.judgeAdmin("OtherModel", PAGE)));
        assertEquals(home.getString(R.string.Config_ModelMisMatch), admin.errorMessage);
        // A page outside the allowed folder gives the URL-mismatch message.
        assertFalse(offMain(() -> admin.judgeAdmin("DemoTens", "http://www.vendor.example/OHA/OHA_API/Other/")));
        assertEquals(home.getString(R.string.Config_UrlMisMatch), admin.errorMessage);

        AdminConfigLoader expired = offMain(() -> new AdminConfigLoader(home, "@adm:expired"));
        try {
            // An expired config is reported by throwing, with the valid-date message as the
            // cause's text.
            offMain(() -> expired.judgeAdmin("DemoTens", PAGE));
            fail("an expired config passes");
        } catch (ExecutionException e) {
            assertEquals(home.getString(R.string.Config_ValidDateOver), e.getCause().getMessage());
        }

        // For a config that does not exist, construction still succeeds. Only judgeAdmin reports
        // the read error.
        AdminConfigLoader missing = offMain(() -> new AdminConfigLoader(home, "@adm:none"));
        assertFalse(offMain(() -> missing.judgeAdmin("DemoTens", PAGE)));
        assertEquals(home.getString(R.string.Config_FileReadError), missing.errorMessage);
    }
}
