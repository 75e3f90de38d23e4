/*
 * A Glide bitmap target that cuts cropRect out of the delivered bitmap and saves that piece to the
 * shared temporary crop file. It then starts ProcessN with the file as the stream and lets the
 * activity finish with RESULT_OK and the path.
 */
package com.evmelio.photo.surgery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evmelio.photo.surgery.util.AppConfig;

import java.io.File;

class CropSaveTarget extends CustomTarget<Bitmap> {
    final Rect cropRect;
    final CropActivity activity;

    CropSaveTarget(CropActivity activity, Rect cropRect) {
        this.activity = activity;
        this.cropRect = cropRect;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        new StringBuilder().append("-->loadImageWithGlide() ").append(resource.getWidth()).append(", ")
                .append(resource.getHeight()).append(", time : ").append(System.currentTimeMillis() / 1000);
        Rect rect = cropRect;
        // cropRect must already lie inside the delivered bitmap, because nothing here clamps it.
        // Bitmap.createBitmap throws IllegalArgumentException for an out-of-bounds region.
        Bitmap bmp = Bitmap.createBitmap(resource, rect.left, rect.top, rect.width(), cropRect.height());

        String path = CropActivity.tempCropPath(activity);
        AppConfig.getProcessor().saveImage(bmp, path);
        Intent intent = new Intent(activity, ProcessN.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setType("image/*");
        activity.startActivity(intent);
        // onImageSaved also finishes the activity, so this must come after startActivity.
        activity.onImageSaved(path);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
