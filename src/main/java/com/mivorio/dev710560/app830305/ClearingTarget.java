package com.mivorio.dev710560.app830305;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/** A Glide target that keeps its request in the request holder it was instantiated with. Only for use with sizing. */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {
    /**
     * The holder is shared, so a request set through this target is visible to whoever owns the
     * holder.
     */
    private RequestHolder request;

    /**
     * @param request The holder that stores this target's request.
     */
    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public b_2 a() {
        // Returns whatever the holder currently stores, including a value set there directly.
        return this.request.getRequest();
    }

    @Override
    public void a(b_2 request) {
        this.request.setRequest(request);
    }

    @Override
    public void a(com.bumptech.glide.f.b.g sizeReadyCallback) {
        sizeReadyCallback.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    /**
     * The remaining callbacks do nothing. This target only carries the holder's request.
     */
    @Override
    public void e_() {
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void a(Z resource, com.bumptech.glide.f.a.c<? super Z> glideAnimation) {
    }

    @Override
    public void b(Drawable placeholder) {
    }

    @Override
    public void a(Drawable placeholder) {
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
    }
}
