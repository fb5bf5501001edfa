package com.mivorio.dev804224.app974047;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme an attribute points at, or 0 when it is not set.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed, so resourceId is the final theme resource and not an attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Black when the theme does not set the attribute.
        int color = a.getColor(0, Color.BLACK);
        // Recycled as soon as it has been read; the array must not be used afterwards.
        a.recycle();
        return color;
    }

    /**
     * The primary text colour of a theme, as text on its toolbar is drawn.
     */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Icons that are off are drawn in the text colour at the theme's disabled alpha.
     */
    static int getIconColor(Context context, int textColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme has no disabledAlpha. Text alpha 255 at 0.5 gives round(127.5) = 128.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(textColor) * alpha), Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }
}
