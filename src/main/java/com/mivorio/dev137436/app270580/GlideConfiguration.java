package com.mivorio.dev137436.app270580;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 requests four bytes per pixel, with alpha, for decoded images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
