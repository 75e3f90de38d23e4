package com.evmelio.photo.surgery.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evmelio.photo.surgery.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows images from urls (or paths) in ImageViews through Glide, and keeps a copy of each url's
 * image in the cache folder (getCachedFile), which is shown from then on.
 */
public class ImageLoader {

    /** The longest side, in pixels, an image is decoded at; 0 or less: the view's size. */
    public int targetSize = 0;

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    /** Where the copy of url's image is kept (it may not exist yet). */
    public File getCachedFile(String url) {
        File folder = new File(context.getCacheDir(), "images");
        folder.mkdirs();
        return new File(folder, FileUtil.INSTANCE.md5(url));
    }

    /** A failed load leaves the placeholder. */
    public void displayImage(String url, ImageView imageView) {
        final File cached = getCachedFile(url);
        boolean have = cached.exists();
        RequestBuilder<Drawable> request = Glide.with(context).load(have ? cached : url)
                .placeholder(R.drawable.placeholder);
        if (targetSize > 0) request = request.override(targetSize);
        request.into(imageView);
        if (have) return;
        Glide.with(context).downloadOnly().load(url).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File file, @Nullable Transition<? super File> transition) {
                try {
                    cached.getParentFile().mkdirs();
                    FileUtil.INSTANCE.copyFile(file, cached);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }
}
