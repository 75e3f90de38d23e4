/*
 * Plain data holder pairing a bitmap with an ItemData adapter.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;

import com.evmelio.photo.surgery.adapter.ItemData;

public class LayerItem {
    public Bitmap bitmap;
    public ItemData adapter;
}
