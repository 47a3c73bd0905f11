package com.mivorio.dev710560.app830305;

/** How the screens' tracks are played. STREAM: by the playback service, from the network or the assets. */
public enum PlayerType {
    STREAM
}
