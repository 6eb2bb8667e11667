/*
 * Checks the language picker that LanguageSwitcher opens when constructed. It has six choices, and
 * picking one opens a restart confirmation. Confirming saves a code in the "TENS_Lang"
 * preferences, applies its locale, finishes Home and starts Home again. A second test walks stored
 * codes 0 to 6 through getLocaleTag and getCountryCode with the configuration locale set to
 * Germany.
 */
package app.util;

import static com.syvimex.home.HomeStarter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageSwitcherTest {

    @Test
    public void pickingJapaneseSavesItAppliesItAndRestartsHome() throws Exception {
        Home home = HomeStarter.start(true);
        new LanguageSwitcher(home);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, shadowOf(picker).getItems().length);
        // List positions and stored codes differ: picking item 4 is expected to store code 6,
        // which maps to ja-JP below.
        assertEquals(5, picker.getListView().getCheckedItemPosition());

        shadowOf(picker).clickOnItem(4);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.sys_lang_restart_warning), shadowOf(restart).getMessage().toString());
        home.draggingFloat = true; // ends the wait for Home to close at once
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(6, home.getSharedPreferences("TENS_Lang", 0).getInt("TENS_LangKey", 0));
        assertEquals(Locale.JAPAN, home.getResources().getConfiguration().locale);
        assertTrue(home.isFinishing());
        Intent restarted = null;
        // The restart intent may arrive after a delay, so the test polls up to 100 times at 20 ms
        // each, about 2 s, instead of reading once.
        for (int i = 0; i < 100 && restarted == null; i++) {
            Thread.sleep(20);
            restarted = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(restarted);
        assertEquals(Home.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void languageCodesGiveTheirCountryAndTag() {
        Context context = RuntimeEnvironment.getApplication();
        context.getResources().getConfiguration().setLocale(Locale.GERMANY);
        // Codes 0 and 5 both give de-DE here, the locale set just above, while the other codes
        // give fixed tags.
        int[] codes = {0, 1, 2, 3, 4, 5, 6};
        String[] tags = {"de-DE", "en-US", "zh-CN", "zh-TW", "ko-KR", "de-DE", "ja-JP"};
        for (int i = 0; i < codes.length; i++) {
            context.getSharedPreferences("TENS_Lang", 0).edit().putInt("TENS_LangKey", codes[i]).commit();
            assertEquals(tags[i], LanguageSwitcher.getLocaleTag(context));
            // The country is the text after the two-letter prefix and dash; for example,
            // "ja-JP".substring(3) is "JP".
            assertEquals(tags[i].substring(3), LanguageSwitcher.getCountryCode(context));
        }
    }
}
