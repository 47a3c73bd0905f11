package com.mivorio.dev710560.app830305;

/**
 * Receives the tags read by MetadataTask or RemoteInfoLoader, on the main thread.
 */
public interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
