/*
 * Robolectric tests for SoundPlayer's end-of-session sound. Each test starts Home, sets the
 * end-sound preferences through AppPrefs, registers the raw sound's URI with ShadowMediaPlayer and
 * builds the player. It then calls playVocalization and reads the state of the player's
 * mediaPlayer field through its shadow. Preferences and media info must be in place before
 * playVocalization runs.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;
import com.syvimex.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.config.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    /** The player as Home makes it at the end of a session, with the chosen sound known to the media shadow. */
    private static SoundPlayer playerFor(Home home, int rawId) {
        Uri uri = Uri.parse("android.resource://" + home.getPackageName() + "/" + rawId);
        // MediaInfo(100, 0) gives a 100 ms sound with no preparation delay, so the shadow can
        // start it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, uri), new ShadowMediaPlayer.MediaInfo(100, 0));
        return new SoundPlayer(home);
    }

    @Test
    public void theEndSoundPlaysTheChosenRawSound() {
        Home home = HomeStarter.start(true);
        AppPrefs.setEndSoundEnabled(true);
        // The stored sound name keeps its leading "&". The test expects it to resolve to
        // R.raw.drum1.
        AppPrefs.setSounds("&drum1.ogg");
        // Guards against a resource id of 0, which would build a URI for no sound.
        assertNotEquals(0, R.raw.drum1);
        SoundPlayer player = playerFor(home, R.raw.drum1);

        player.playVocalization();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
    }

    @Test
    public void noSoundWhenOffMutedOrTheRingerIsSilent() {
        Home home = HomeStarter.start(true);
        AppPrefs.setSounds("crrect_answer3.ogg");
        SoundPlayer player = playerFor(home, R.raw.crrect_answer3);

        AppPrefs.setEndSoundEnabled(false);
        player.playVocalization();
        // With the end sound turned off, no MediaPlayer is created at all.
        assertNull(player.mediaPlayer);

        AppPrefs.setEndSoundEnabled(true);
        // With the sound on but volume -1, a player is made yet never leaves IDLE.
        player.setVolumePercent(-1);
        player.playVocalization();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player.mediaPlayer).getState());

        // Volume -2 is combined with a silent ringer, and again nothing starts.
        player.setVolumePercent(-2);
        ((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        player.playVocalization();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player.mediaPlayer).getState());
    }
}
