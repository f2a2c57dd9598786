package com.mivorio.dev702818.app762183;

import android.content.Context;

/**
 * The app's name and colour.
 */
final class AppUtils {
    private AppUtils() {
    }

    /** The theme's accent colour. */
    static int getDefaultThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's label; the same whatever theme colour is given. */
    static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
