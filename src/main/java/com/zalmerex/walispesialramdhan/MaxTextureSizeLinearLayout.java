package com.zalmerex.walispesialramdhan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that records the maximum bitmap size of a hardware accelerated canvas
 * on its first draw and then stops drawing itself.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so the flag is cleared here to let the first draw
        // read the canvas limits.
        this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Canvas.isHardwareAccelerated() and the maximum bitmap size exist from API 14 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // This is set after the first draw, accelerated or not, so the limits are read on that
        // draw only and never updated.
        setWillNotDraw(true);
    }
}
