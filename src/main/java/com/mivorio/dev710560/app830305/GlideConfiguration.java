package com.mivorio.dev710560.app830305;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours four bytes per pixel over smaller formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
