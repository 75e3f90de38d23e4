package com.evmelio.photo.surgery.ui.tensorutil;

import android.graphics.Bitmap;
import android.graphics.Point;

public class BitmapSizeUtils {
    public static final int TARGET_SIDE = 257;
    public static final int MAX_SIDE = 257;

    Point size = new Point();

    /**
     * Scales a bitmap's size, keeping its aspect ratio, so that its longer side
     * equals {@link BitmapSizeUtils#TARGET_SIDE}.
     *
     * @return a point indicating the fitted size of a bitmap
     */
    public static Point fitWithin(Bitmap input) {
        Point output = new Point();

        // Square input takes this branch and gives 257x257. The cast truncates, so a 1000x500
        // bitmap gives 257x128, since 257*500/1000 = 128.5.
        if (input.getWidth() >= input.getHeight()) {
            output.x = TARGET_SIDE;
            output.y = (int) (TARGET_SIDE * input.getHeight() / (float) input.getWidth());

        }else {
            output.x = (int) (TARGET_SIDE * input.getWidth() / (float) input.getHeight());
            output.y = TARGET_SIDE;
        }

        return output;
    }
}
