package com.ralnonix.yanbuajildakhir;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Configures the builder with the PREFER_ARGB_8888 decode format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
