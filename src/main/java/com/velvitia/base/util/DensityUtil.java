/*
 * Multiplies dp by the display density: dpToPx rounds to the nearest pixel and toPixels keeps the
 * fraction (3 dp at density 1.5 gives 5 and 4.5).
 */
package com.velvitia.base.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DensityUtil {

    private DensityUtil() {}

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float toPixels(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
