/*
 * Plays the sound named in AppPrefs.sounds from the app's raw resources at a volume tied to the
 * ring stream. setVolumePercent either records a cap and a mute flag that playSound applies, or,
 * when capVolumeOnly is false, changes the system ring volume or ringer mode directly and plays a
 * preview. playSound releases any previous MediaPlayer before creating a new one, and
 * releasePlayer frees the current one.
 */
package app.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;

import java.io.File;

import app.config.AppPrefs;

public class SoundPlayer {

	boolean active = true;
	Handler handler;
	private Context context;
	private AudioManager audioManager;
	SoundPool soundPool = null;
	MediaPlayer mediaPlayer = null;
	int volumeLevel = 0;
	int savedVolume = 0;
	/**
	 * Ring-stream step limit; -1 means no cap.
	 */
	int volumeCap = -1;
	boolean capVolumeOnly = true;	//only store the volume as a cap for playback
	boolean muted = false;

	/**
	 * playOnToggle(true) returns before playing, so construction never plays a sound.
	 */
	public SoundPlayer(Context ctx) {
		context = ctx;
		handler = new Handler();
		active = true;
		if(audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		playOnToggle(true);
	}

	public void playSound() {

		AppLog.logInfo("PlaySoundStart");


		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;

		}
		AppLog.logInfo("PlaySoundStart cp0");
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppLog.logInfo("PlaySoundStart cp1");
				return false;
			}
		});
		try {
			AppLog.logInfo("PlaySoundStart cp2");
			if(audioManager == null) {
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}
			AppLog.logInfo("PlaySoundStart cp3 mbIsMute="  + muted
			);

			// A silent ringer or the muted flag ends playback here, leaving the new player created
			// but unprepared.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				return;
			}

			if(muted) return;

			AppLog.logInfo("PlaySoundStart cp4");

			String strSelSound = AppPrefs.sounds;


			// A leading & is stripped and the .ogg extension removed to get the raw resource name,
			// e.g. &chime.ogg becomes chime.
			if (strSelSound.indexOf("&") == 0) {
				strSelSound = strSelSound.substring(1, strSelSound.length());
			}

			AppLog.logInfo("PlaySoundStart cp4 =strSelSound=" + strSelSound);

			mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build());

			String resSound = strSelSound.replace(".ogg", "");
			AppLog.logInfo("strSelSound=" + resSound);
			int id = context.getResources().getIdentifier(resSound, "raw", context.getPackageName());
			Uri uriMusic = Uri
					.parse("android.resource://"
							+ context.getPackageName()
							+ File.separator
							+ id);


			mediaPlayer.setDataSource(context, uriMusic);
			float volToSet = savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// The cap only lowers volume: with ring volume 5, maximum 7 and cap 3 it plays at 3/7
			// ≈ 0.43; with cap -1 or cap 6 it plays at 5/7 ≈ 0.71.
			if(volumeCap > volToSet || volumeCap == -1) { //or else, volume should not exceed current volume level

			} else {
				volToSet = volumeCap;
			}

			// MediaPlayer takes a 0 to 1 fraction, so the stream step is divided by the ring
			// maximum.
			volToSet /= audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			mediaPlayer.setVolume(volToSet, volToSet);
			mediaPlayer.prepare();
			mediaPlayer.start();
			AppLog.logInfo("PlaySoundStart cp5");

		} catch (Exception e) {
			e.printStackTrace();

			AppLog.logError("PlaySoundStart Exception=" + e.toString());
		}
	}

	public void playOnToggle(boolean isOn) {

		if (!AppPrefs.endSoundEnabled) return;

		if (isOn) {
			return;
		} else {

			playVocalization();
		}
	}

	Runnable playTask = new Runnable() {
		public void run() {
			audioManager = (AudioManager) context.getSystemService("audio");
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				return;
			}

			savedVolume = audioManager.getStreamVolume(2);
			// Uses the smaller of the cap and the current ring volume; mediaPlayer has to be
			// prepared already when this runs.
			float volToSet = (volumeCap > savedVolume ? savedVolume : volumeCap) / (float) audioManager.getStreamMaxVolume(2);
			mediaPlayer.setVolume(volToSet, volToSet);
			mediaPlayer.start();
		}
	};

	public void setVolumePercent(int perc) {

		if(audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		// Converts a percentage to ring-stream steps, e.g. 10% of a maximum of 7 is 0.7, which is
		// raised to 1 below; -1 and -2 are mute and unmute flags, not levels.
		float volFloat = perc / 100.0f * audioManager.getStreamMaxVolume(AudioManager.STREAM_RING); // max volume

		if(volFloat > 0 && volFloat < 1) {
			volFloat = 1;	//keep the lowest non-zero percentage audible
		}

		if(capVolumeOnly) {
			if(perc == -1) {
				this.muted = true;
			} else if(perc == -2) {
				this.muted = false;
			} else {
				// Truncates, so 50% of 7 (3.5) gives a cap of 3.
				volumeCap = (int) volFloat;
			}

		} else {
			if(perc == -1) {
				// With capVolumeOnly false, mute and unmute change the device's ringer mode
				// instead of the local flag.
				setRingerSilent(true);

			} else if(perc == -2) {
				setRingerSilent(false);
			} else {
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, (int) volFloat,
						AudioManager.FLAG_PLAY_SOUND);
				// Plays a preview at the new level.
				playSound();
			}
		}
	}

	void setRingerSilent(boolean set) {
		if(audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		if(set) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
	}
	/**
	 * Checks AppPrefs.endSoundEnabled, then delegates to playSound, which applies its own
	 * silent-ringer and mute checks.
	 */
	public void playVocalization() {
		AppLog.logInfo("Vocalization cp0");

		if (!AppPrefs.endSoundEnabled) return;

		AppLog.logInfo("Vocalization cp1");
			AppLog.logInfo("Vocalization cp1.1");
			playSound();
	}


	public void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}


}
