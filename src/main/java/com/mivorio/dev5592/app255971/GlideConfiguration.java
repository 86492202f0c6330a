package com.mivorio.dev5592.app255971;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers ARGB_8888 over lower-memory formats when images are decoded.
        builder.g = (DecodeFormat.PREFER_ARGB_8888);
    }
}
