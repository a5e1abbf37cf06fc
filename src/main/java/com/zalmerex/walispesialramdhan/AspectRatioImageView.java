package com.zalmerex.walispesialramdhan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image that can scale (or "expand") its height or width relative to the other, or relative to 
 * the width or height of its parent (or any other ancestor container, as determined by its id).
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Both flags come from the same integer attribute: bit 1 selects adjustHeightFromWidth and bit
     * 2 selects adjustWidthFromHeight. A value of 3 sets both.
     */
    private final boolean adjustHeightFromWidth;
    private final boolean adjustWidthFromHeight;
    private final int parentId;
    private final double heightRatio;
    private final double widthRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        // Read the supplied AttributeSet
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // With both bits set, onMeasure fits the drawable inside the available width and height
        // instead of deriving one size from the other.
        this.adjustHeightFromWidth = (arr.getInt(0, 0) & 1) == 1;
        this.adjustWidthFromHeight = (arr.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor id was given, so onMeasure skips the ancestor search.
        this.parentId = arr.getResourceId(2, -1);
        // Both ratios default to 1. When both stay at 1, the ancestor is never consulted, even if
        // parentId is set.
        this.widthRatio = arr.getFloat(3, 1);
        this.heightRatio = arr.getFloat(1, 1);
        arr.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // This is the content area: the spec size minus padding. Later steps may only shrink it.
        double adjustedWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double adjustedHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // Only look for the ancestor if its id has been set and one of the ratios differs from
        // the default of 1.
        if (this.parentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
            // Traverse up until we find the parentId
            View currentParent = getParent() instanceof View ? (View) getParent() : null;
            while (currentParent != null) {
                if (currentParent.getId() == this.parentId) {
                    // Use the ancestor's explicit size if it has one, otherwise its measured size
                    ViewGroup.LayoutParams params = currentParent.getLayoutParams();
                    if (params != null) {
                        final double adjustedWidthSizeByLP;     // Just a temp, for comparison purposes
                        final double adjustedHeightSizeByLP;    // Just a temp, for comparison purposes
                        // MATCH_PARENT and WRAP_CONTENT are not positive, so they fall through to
                        // the measured size. Example: width 400, widthRatio 0.5 and padding 20
                        // give 400 * 0.5 - 20 = 180.
                        if (params.width > 0) {
                            adjustedWidthSizeByLP = (params.width * this.widthRatio) - paddingWidth;
                        }
                        else {
                            // The ancestor's measured width can be 0 before its first measure
                            // pass. The > 0 check below then ignores it.
                            adjustedWidthSizeByLP = ((currentParent.getMeasuredWidth() * this.widthRatio) - paddingWidth);
                        }
                        
                        if (params.height > 0) {
                            adjustedHeightSizeByLP = (params.height * this.heightRatio) - paddingHeight;
                        }
                        else {
                            adjustedHeightSizeByLP = ((currentParent.getMeasuredHeight() * this.heightRatio) - paddingHeight);
                        }

                        // Use adjustedWidthSizeByLP only if it's less than the adjustedWidthSize
                        if (adjustedWidthSizeByLP > 0 && adjustedWidthSize > adjustedWidthSizeByLP) {
                            adjustedWidthSize = adjustedWidthSizeByLP;
                        }
                        // Do the same thing, but for the height
                        if (adjustedHeightSizeByLP > 0 && adjustedHeightSize > adjustedHeightSizeByLP) {
                            adjustedHeightSize = adjustedHeightSizeByLP;
                        }
                    }
                    // The search stops at the first ancestor whose id matches, even when it has no
                    // layout params.
                    break;
                }
                else {
                    // The window root's parent is not a View, so the search ends there.
                    currentParent = currentParent.getParent() instanceof View ? (View) currentParent.getParent() : null;
                }
            }
        }
        
        final Drawable d = getDrawable();
        if (d != null) {
            // A single scale factor, the smaller of the two, keeps the drawable's proportions
            // while fitting both sizes. Example: a 200x100 drawable in 300x300 gives factors 1.5
            // and 3, so it is sized 300x150.
            if (this.adjustHeightFromWidth && this.adjustWidthFromHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Calculate scaled dimensions
                    double workingWidthSize = adjustedWidthSize / intrinsicWidth;
                    double workingHeightSize = adjustedHeightSize / intrinsicHeight;
                    double scalingFactor = Math.min(
                            Math.abs(workingWidthSize),
                            Math.abs(workingHeightSize));
                    
                    // Adding 0.5 before truncating rounds non-negative values to the nearest
                    // pixel.
                    int scaledWidth = (int) ((intrinsicWidth * scalingFactor)+0.5);
                    int scaledHeight = (int) ((intrinsicHeight * scalingFactor)+0.5);
                    
                    // Take padding into account before spec-ifying our measurements.
                    // Note: both incoming measure specs are replaced here.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            scaledWidth + paddingWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            scaledHeight + paddingHeight, MeasureSpec.EXACTLY);
                }
            }
            else if (this.adjustHeightFromWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which leaves the incoming spec
                // unchanged. Example: width 300 and a 200x100 drawable give height 150.
                if (intrinsicWidth > 0) {
                    // Calculate with respect to adjustedWidthSize
                    int scaledHeight = (int) ((adjustedWidthSize * intrinsicHeight / intrinsicWidth)+0.5);
                    
                    // Take padding into account before spec-ifying our measurements.
                    // Note: only the incoming heightMeasureSpec is replaced here.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            scaledHeight + paddingHeight, MeasureSpec.EXACTLY);
                }
            }
            else if (this.adjustWidthFromHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Calculate with respect to adjustedHeightSize
                    int scaledWidth = (int) ((adjustedHeightSize * intrinsicWidth / intrinsicHeight)+0.5);
                    
                    // Take padding into account before spec-ifying our measurements.
                    // Note: only the incoming widthMeasureSpec is replaced here.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            scaledWidth + paddingWidth, MeasureSpec.EXACTLY);
                }
            }
        }
        
        // ImageView measures with the specs that were replaced, which are EXACTLY specs that
        // already include padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
