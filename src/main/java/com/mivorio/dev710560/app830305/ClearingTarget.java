/*
 * Acts as a Glide Target whose request is stored in and read from a RequestHolder, the only state
 * it keeps. All lifecycle and resource callbacks do nothing, so a load through it displays
 * nothing.
 */
package com.mivorio.dev710560.app830305;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

/** A Glide target that keeps its request in the request holder it was instantiated with. Only for use with sizing. */
public final class ClearingTarget<Z> implements com.bumptech.glide.request.target.Target<Z> {
    private RequestHolder request;

    /**
     * @param request The holder that stores this target's request.
     */
    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return this.request.getRequest();
    }

    @Override
    public void setRequest(Request request) {
        this.request.setRequest(request);
    }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback sizeReadyCallback) {
        // Reports Integer.MIN_VALUE for both dimensions and then throws, so any load that asks
        // this target for its size ends in an exception.
        sizeReadyCallback.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onResourceReady(Z resource, com.bumptech.glide.request.animation.GlideAnimation<? super Z> glideAnimation) {
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
