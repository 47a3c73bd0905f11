/*
 * Connects the platform audio focus API to an AudioFocusListener. The request and abandon methods
 * return whether the system granted the call. For the stream-based request, this object registers
 * itself as the focus-change listener and turns each system change code into a gained or lost
 * callback.
 */
package com.mivorio.dev710560.app830305;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Allows using the audio focus API applicably */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioFocusListener focusListener;
    AudioManager audioManager;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = listener;
    }

    public boolean abandonFocus() {
        int result = audioManager.abandonAudioFocus(this);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The flags value is passed as the focus duration hint for the music stream, and later focus
     * changes arrive at onAudioFocusChange.
     */
    public boolean requestFocus(int flags) {
        return (audioManager.requestAudioFocus(this,
            AudioManager.STREAM_MUSIC, flags) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @TargetApi(26)
    public boolean requestFocusRequest(AudioFocusRequest request) {
        if (request != null) {
            int result = audioManager.requestAudioFocus(request);
            switch (result) {
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    return true;
                // A delayed grant counts as success because the system grants focus later and
                // notifies the listener set on the request itself.
                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    return true;
            }
        }

        // If anything fails, we return false
        return false;
    }

    @TargetApi(26)
    public boolean abandonFocusRequest(AudioFocusRequest request) {
        if (request != null) {
            int result = audioManager.abandonAudioFocusRequest(request);

            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (this.focusListener == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                this.focusListener.onFocusGained();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.focusListener.onFocusLost(false);
                break;

            // Only the duck-allowed transient loss passes true, so the listener may lower volume
            // instead of pausing; any other change code is ignored.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.focusListener.onFocusLost(true);
                break;
        }
    }
}
