package com.mivorio.dev710560.app830305;

/** Callback of a SlidingBanner's owner. */
public interface OverlayCallback {
}
