/*
 * Plain data holder pairing a bitmap with an integer rank.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;

public class LayerData {
    public Bitmap bitmap;
    public int rank;
}
