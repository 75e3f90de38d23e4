/*
 * A Glide transformation that rotates a loaded bitmap by degrees around (pivotX, pivotY) through a
 * Matrix. Filtering is on, for smoother edges. The disk cache key is built from the degrees value,
 * so images rotated by different angles are cached separately.
 */
package com.evmelio.photo.surgery.uibody.bodylist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class RotateTransformation(
    val context: Context, val degrees: Float, val pivotX: Float, val pivotY: Float
) : BitmapTransformation() {

    override fun transform(
        pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val matrix: Matrix = Matrix()
        matrix.postRotate(degrees, pivotX, pivotY)
        // outWidth and outHeight are not used. The result takes the rotated source's bounds, so a
        // 100x50 bitmap turned 90 degrees comes out 50x100.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.width, toTransform.height, matrix, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(("rotate$degrees").toByteArray(Charsets.UTF_8))
    }
}
