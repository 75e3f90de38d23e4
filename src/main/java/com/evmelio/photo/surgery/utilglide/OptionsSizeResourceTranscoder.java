/*
 * Converts a Glide resource holding BitmapFactory.Options into a Size2 resource built from its
 * decoded width and height.
 */
package com.evmelio.photo.surgery.utilglide;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class OptionsSizeResourceTranscoder implements ResourceTranscoder<BitmapFactory.Options, Size2> {

    @Nullable
    @Override
    public Resource<Size2> transcode(@NonNull Resource<BitmapFactory.Options> toConvert, @NonNull Options options) {
        BitmapFactory.Options opt = toConvert.get();
        // Any width-height swap that BitmapSizeDecoder made for 90 or 270 degree EXIF orientation
        // is already in these fields, so the size reflects the image as displayed.
        Size2 result = new Size2(opt.outWidth, opt.outHeight);
        return new SimpleResource<>(result);
    }
}
