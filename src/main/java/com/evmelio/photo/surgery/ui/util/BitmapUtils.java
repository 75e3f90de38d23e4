package com.evmelio.photo.surgery.ui.util;

import android.graphics.Bitmap;

/** Bitmap helpers of the editor views. */
public class BitmapUtils {

    /** A mutable copy, or null for null. */
    public static Bitmap copy(Bitmap bitmap) {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
