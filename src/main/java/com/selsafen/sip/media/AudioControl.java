/*
 * Wraps AudioManager and Vibrator, both taken from StartActivity.startActivity. The static part
 * saves the mode and speakerphone state, switches to communication mode for a call, and puts the
 * saved values back on restore. The instance part plays a repeating ringtone with vibration and
 * stops both. Only one saved state exists, so a second backup overwrites the first.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.selsafen.ui2.StartActivity;

/** Keeps and gives back the audio state around calls, and rings for an incoming call. */
public class AudioControl {

    /**
     * These defaults apply until backupAudioState runs, so a restore without a backup sets normal
     * mode with the speaker off.
     */
    private static int savedMode = AudioManager.MODE_NORMAL;
    private static boolean savedSpeakerphone = false;

    private ToneGenerator ringTone;

    private static AudioManager audioManager() {
        return (AudioManager) StartActivity.startActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    private static Vibrator vibrator() {
        return (Vibrator) StartActivity.startActivity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void backupAudioState() {
        AudioManager manager = audioManager();
        savedMode = manager.getMode();
        savedSpeakerphone = manager.isSpeakerphoneOn();
    }

    public static void restoreAudioState() {
        AudioManager manager = audioManager();
        manager.setMode(savedMode);
        manager.setSpeakerphoneOn(savedSpeakerphone);
    }

    /** Puts the audio in communication mode for a call. */
    public static void startCallAudio() {
        audioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public synchronized void startRinging() {
        // Uses the ring stream at the generator's maximum volume.
        ringTone = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
        ringTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        // Pattern: 0 ms delay, 1000 ms on, 1000 ms off. Repeat index 0 loops it until cancel.
        vibrator().vibrate(new long[]{0, 1000, 1000}, 0);
    }

    public synchronized void stopRinging() {
        if (ringTone != null) {
            ringTone.stopTone();
            // release frees the generator's native resources; the next startRinging builds a new
            // one.
            ringTone.release();
            ringTone = null;
        }
        vibrator().cancel();
    }
}
