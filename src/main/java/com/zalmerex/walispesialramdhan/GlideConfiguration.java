package com.zalmerex.walispesialramdhan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel, so a 100 by 100 image decodes to 40,000 bytes.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
