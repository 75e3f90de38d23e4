package com.evmelio.photo.surgery.utilglide;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;
import java.io.IOException;

/**
 * File Resource 를 디코딩 해 BitmapFactory.Options로 변환해 주는 ResourceDecoder
 * ResourceDecoder<File, BitmapFactory.Options>
 */
public class BitmapSizeDecoder implements ResourceDecoder<File, BitmapFactory.Options> {

    @Nullable
    @Override
    public Resource<BitmapFactory.Options> decode(@NonNull File source, int width, int height, @NonNull Options options) throws IOException {
        // Reading EXIF first means an unreadable file throws IOException here, before any bounds
        // decode.
        ExifInterface exifInterface = new ExifInterface(source);
        BitmapFactory.Options inOut = new BitmapFactory.Options();
        // Bounds-only decode allocates no pixels and decodeFile returns null; only outWidth and
        // outHeight are filled, or -1 when the file cannot be decoded.
        inOut.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), inOut);

        int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        // 90도 또는 270도 회전된 이미지는 가로와 세로를 바꾼다.
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            // Example: a 4000x3000 stored frame tagged 6 is reported as 3000x4000.
            int tmp = inOut.outWidth;
            inOut.outWidth = inOut.outHeight;
            inOut.outHeight = tmp;
        }

        //source로 decode된 값은 원본 데이터의 해상도를 수정하지 않는다.
        //바로 이 시점에서 디코딩 된 BitmapFactory.Options Resource가 리턴된다.
        return new SimpleResource<>(inOut);
    }

    @Override
    public boolean handles(@NonNull File source, @NonNull Options options) throws IOException {
        return true;
    }
}
