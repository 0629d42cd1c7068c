/*
 * Static helpers for sizing grids: reading the adaptive-columns preference and finding the
 * display's narrower side.
 */
package com.oblavan.ahmad;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    /**
     * The boolean setting, in the default shared preferences, that lets grids adapt their column
     * count to the view's width.
     */
    public static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {
    }

    public static boolean useAdaptiveColumns(Context context) {
        // An unset preference counts as on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }

    /**
     * The display's width in portrait, in pixels: the width a grid's starting column count is
     * chosen for.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the portrait width in either orientation: 1920×1080 in landscape
        // gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
