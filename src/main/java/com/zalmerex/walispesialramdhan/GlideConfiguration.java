/*
 * Glide module that sets decoding to prefer ARGB_8888, four bytes per pixel, and leaves Glide's
 * components as they are.
 */
package com.zalmerex.walispesialramdhan;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no loaders or decoders are added or replaced.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
