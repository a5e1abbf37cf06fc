package com.zalmerex.walispesialramdhan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs after the base detach. Passing true also removes and recycles the current item views,
     * so a reattached view has no adapter until one is set again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter so it is not kept alive by the detached view.
        this.swapAdapter(null, true);
    }
}
