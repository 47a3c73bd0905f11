package com.mivorio.dev710560.app830305;

import com.bumptech.glide.request.Request;

/** Holds one Glide request, shared by whoever sets or reads it. */
public final class RequestHolder {
    private Request request;

    public Request getRequest() {
        return this.request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
