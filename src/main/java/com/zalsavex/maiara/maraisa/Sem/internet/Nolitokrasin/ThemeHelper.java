/*
 * Static helpers that read a colour or a resource id from a context's theme attributes, wrap a
 * context in another theme, and derive a faded variant of a colour.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

final class ThemeHelper {

    private ThemeHelper() {
    }

    static int getColor(Context context, int attr) {
        // Each lookup resolves a single attribute and recycles the TypedArray before returning, as
        // the platform requires.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // The fallback 0 is fully transparent black, returned when the theme sets no colour for
        // the attribute.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * 0 when the theme does not set the attribute.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at 40% opacity.
     */
    static int getInactiveColor(Context context, int activeColor) {
        // Only alpha is scaled, using integer division: an opaque 255 gives 255 * 2 / 5 = 102,
        // while red, green and blue stay unchanged.
        return Color.argb(Color.alpha(activeColor) * 2 / 5, Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
