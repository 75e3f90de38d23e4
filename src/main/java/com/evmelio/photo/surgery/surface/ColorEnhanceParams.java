package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;

/** A colour-enhance preset to apply to a bitmap in place. */
public class ColorEnhanceParams {
    public Bitmap bitmap;
    public int type;
}
