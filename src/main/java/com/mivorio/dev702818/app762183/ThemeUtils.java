package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, directly or through a colour resource; 0 when unset. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : value.data;
    }

    /** The resource a theme attribute points at; 0 when unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The primary text colour of a themed context. */
    static int getActiveColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the active colour when it has none. */
    static int getInactiveColor(Context themed, int activeColor) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : activeColor;
    }
}
