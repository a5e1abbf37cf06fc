/*
 * Two shared static values. They are volatile so that a value written during a draw is seen by
 * threads that read it later.
 */
package com.zalmerex.walispesialramdhan;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout on its first
 * draw. 0 means no accelerated draw has happened yet.
 */
final class TextureLimits {
    static volatile int maxBitmapWidth;
    static volatile int maxBitmapHeight;

    private TextureLimits() {
    }
}
