package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;

import com.evmelio.photo.surgery.adapter.ItemData;

/** A curve filter to apply: the bitmap to change in place and the filter's tables. */
public class FilterParams {
    public Bitmap bitmap;
    public ItemData item;
}
