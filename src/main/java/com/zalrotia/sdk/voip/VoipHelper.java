/*
 * Plays an incoming-call ringtone from a raw resource in a loop through one static MediaPlayer.
 * While ringing, the audio mode is switched to communication with the speakerphone on; stopping
 * sets the mode back to normal. The stop path goes through releasePlayer, which frees the shared
 * player.
 */
package com.zalrotia.sdk.voip;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.R;

import java.io.IOException;

public class VoipHelper {
    private static MediaPlayer mPlayer;

    public static void playIncomingCallSound(final AppCompatActivity activity, boolean isPlay) {
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(activity.AUDIO_SERVICE);
        if (isPlay) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
            // A new player is built when none exists or the current one is not playing; otherwise
            // start is called on the player that is already playing.
            if (mPlayer == null || !mPlayer.isPlaying()) {
                try {
                    AssetFileDescriptor afd = activity.getResources().openRawResourceFd(R.raw.incoming_call);
                    mPlayer = new MediaPlayer();
                    mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    mPlayer.setLooping(true);
                    mPlayer.prepare();
                    mPlayer.start();
                } catch (IOException e) {
                    // If the resource cannot be opened or prepared, the error is only printed and
                    // no sound plays, though the audio mode has already been changed.
                    e.printStackTrace();
                }
            } else {
                mPlayer.start();
            }
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            releasePlayer();
        }
    }

    /**
     * Stops the player if it is playing, releases it and clears the field, so the next play call
     * builds a fresh one.
     */
    public static void releasePlayer() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}
