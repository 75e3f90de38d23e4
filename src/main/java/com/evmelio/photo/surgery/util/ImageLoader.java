package com.evmelio.photo.surgery.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows an image from a path or url in an ImageView (LegacyItemAdapter's rows), through Glide, at most targetSize
 * pixels on its longer side (0: the view's size).
 */
public class ImageLoader {

    public int targetSize = 0;

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    /** Where a copy of the image of label is kept, in the cache folder. */
    public File getCachedFile(String label) {
        return new File(context.getCacheDir(), FileUtil.INSTANCE.md5(label));
    }

    public void displayImage(String path, ImageView imageView) {
        if (targetSize > 0) Glide.with(context).load(path).override(targetSize).into(imageView);
        else Glide.with(context).load(path).into(imageView);
    }
}
