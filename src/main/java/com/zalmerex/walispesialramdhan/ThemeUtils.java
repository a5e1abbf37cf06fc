/*
 * Reads colours for controls from a theme. Usually getThemeResId resolves an attribute to a style,
 * getThemeAttributes builds a separate theme from that style, and the colour getters read from it.
 * Every colour read falls back to a given value when the theme lacks the attribute.
 */
package com.zalmerex.walispesialramdhan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours from the theme for the controls drawn on the toolbar colour.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style a reference attribute of the context's theme names, or 0 when it is not set. */
    static int getThemeResId(final Context context, final int attrResId) {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource. An attribute that
        // is not set makes resolveAttribute return false, hence 0.
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getThemeAttributes(final Context context, final int themeResId) {
        // A new theme starts empty. Applying the style with force true lets its values override
        // any already present, so only that style's attributes are read.
        final Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryTextColor(final Resources.Theme attrs) {
        // The fixed constant is used when the theme defines no textColorPrimary.
        return getColor(attrs, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    static int getSecondaryTextColor(final Resources.Theme attrs, final int fallbackColor) {
        return getColor(attrs, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** 0 when the theme has no such colour. */
    static int getAttrColor(final Context context, final int attrResId) {
        return getColor(context.getTheme(), attrResId, 0);
    }

    private static int getColor(final Resources.Theme theme, final int attrResId, final int fallbackColor) {
        // A one-entry attribute array, so the colour sits at index 0. For a colour state list,
        // TypedArray.getColor returns the list's default colour.
        final TypedArray values = theme.obtainStyledAttributes(new int[]{attrResId});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            // The return value is computed before the finally runs, so recycling the array does
            // not affect it.
            values.recycle();
        }
    }
}
