package com.evmelio.photo.surgery;

import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.evmelio.photo.surgery.utilglide.BitmapSizeDecoder;
import com.evmelio.photo.surgery.utilglide.OptionsSizeResourceTranscoder;
import com.evmelio.photo.surgery.utilglide.Size2;

import java.io.File;

/**
 * The app's Glide module: Glide's annotation processor generates GlideRequests and GlideRequest
 * from it, and it adds the size probe, Glide.with(..).as(Size2.class), which reads an image's
 * size without decoding its pixels.
 */
@GlideModule
public class SurgeryGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(File.class, BitmapFactory.Options.class, new BitmapSizeDecoder())
                .register(BitmapFactory.Options.class, Size2.class, new OptionsSizeResourceTranscoder());
    }
}
