/*
 * Reads colours and resource ids through a context's theme, and wraps a context in another theme
 * so later reads see that theme. Both colour readers go through getAttributeColor, where 0 stands
 * for unset.
 */
package com.alvera;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours of the controls, taken from the toolbar theme (R.attr.toolbar_theme). */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when it is unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the id is that of the final resource the attribute
        // leads to; a failed lookup gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of the controls that are on: the theme's primary text colour. */
    public static int getPrimaryTextColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of the controls that are off: the theme's secondary text colour, else the given one at half alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        int color = getAttributeColor(themed, android.R.attr.textColorSecondary);
        // A resolved 0 also counts as unset. The fallback keeps the RGB bits and sets alpha 0x80,
        // which is 128 of 255: 0xFF336699 becomes 0x80336699.
        return color != 0 ? color : (activeColor & 0x00FFFFFF) | 0x80000000;
    }

    /** A colour attribute of the context's theme (a colour state list gives its default colour), 0 when unset. */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycling in finally returns the array even if getColor throws.
            values.recycle();
        }
    }
}
