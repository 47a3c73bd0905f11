package com.mivorio.dev710560.app830305;

/** Allows responding to changes in app audio focus */
public interface AudioFocusListener {
    void onFocusGained();
    /**
     * canDuck is true only when playback may continue at a lowered volume.
     */
    void onFocusLost(boolean canDuck);
}
