package com.evmelio.photo.surgery.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import com.evmelio.photo.surgery.util.BitmapUtil2;

/**
 * Crops an image file by a rectangle given on a preview of it.
 */
public class BitmapCropper {

    private BitmapCropper() {}

    /**
     * Decodes srcPath, maps crop from the previewW x previewH preview onto it, cuts that part out
     * and shrinks it to at most maxWidth on its longer side. Null when the file can't be decoded
     * or the rectangle misses the image.
     */
    public static Bitmap crop(String srcPath, int previewW, int previewH, Rect crop, int maxWidth) {
        Bitmap src = BitmapFactory.decodeFile(srcPath);
        if (src == null || previewW <= 0 || previewH <= 0) {
            return null;
        }
        float sx = src.getWidth() / (float) previewW;
        float sy = src.getHeight() / (float) previewH;
        Rect r = new Rect(Math.round(crop.left * sx), Math.round(crop.top * sy),
                Math.round(crop.right * sx), Math.round(crop.bottom * sy));
        if (!r.intersect(0, 0, src.getWidth(), src.getHeight()) || r.isEmpty()) {
            src.recycle();
            return null;
        }
        Bitmap cut = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
        Point size = BitmapUtil2.fitSize(cut.getWidth(), cut.getHeight(), maxWidth);
        Bitmap result = Bitmap.createScaledBitmap(cut, size.x, size.y, true);
        if (cut != result && cut != src) {
            cut.recycle();
        }
        if (src != result) {
            src.recycle();
        }
        return result;
    }
}
