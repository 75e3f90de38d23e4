package com.evmelio.photo.surgery.uisr.srcrop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Standalone helper to load cropped rect regions from a Uri efficiently.
 * It avoids full-bitmap decoding by using BitmapRegionDecoder and inSampleSize.
 * Optionally scales down result to a maxSize (default 760 px) while preserving aspect.
 */
object RegionBitmapLoader {
    // Level range: min=2, max=7, default=5
    val minLevel: Int = 2
    /**
     * Only the upper end is capped, so a level below minLevel still passes through unchanged.
     */
    val defaultLevel: Int = 5
    val maxLevel: Int = 7

    /**
     * Linear mapping of a level (capped at maxLevel):
     * minLevel + (128 - minLevel) * level
     */
    fun levelOffset(level: Int): Int {
        val clamped = if (level > maxLevel) maxLevel else level
        // A slope of 126 per level: the default level 5 gives 2 + 126 * 5 = 632, and any level
        // above 7 gives 884.
        return minLevel + (128 - minLevel) * clamped
    }

    /**
     * Ensure crop rect fits within image bounds.
     */
    fun clampRect(src: Rect, w: Int, h: Int): Rect {
        val rect = Rect(src)
        // A rect starting inside the last 128 px is moved to a full 128-px strip flush with that
        // edge. For example, w = 1000 and left = 950 become left 872, right 1000.
        if (rect.left > w - 128) {
            rect.left = w - 128
            rect.right = w
        }
        if (rect.top > h - 128) {
            rect.top = h - 128
            rect.bottom = h
        }
        // These run after the shift, so an image narrower than 128 px ends with left at 0 rather
        // than negative.
        if (rect.left < 0) rect.left = 0
        if (rect.top < 0) rect.top = 0
        if (rect.right > w) rect.right = w
        if (rect.bottom > h) rect.bottom = h
        return rect
    }

    /**
     * Scale factor that limits the longer of width/height to maxSize.
     */
    fun computeScale(width: Float, height: Float, maxSize: Int): Float {
        val longSide = max(width, height)
        // Never above 1, so this only shrinks. A long side of 1520 with maxSize 760 gives 0.5.
        // Zero width and height give NaN.
        return min(longSide, maxSize.toFloat()) / longSide
    }

    /**
     * Load a rect region from Uri, decoding with sample size computed from the rect, then scale
     * @param context Android context of process
     * @param uri Original image Uri
     * @param rect Crop rectangle in image coordinates
     * @param maxSize Maximum size (px) for the longer edge after scaling (default 760)
     * @return Scaled cropped bitmap or null on failure/null region
     */
    fun loadBitmapRegion(context: Context, uri: Uri, rect: Rect, maxSize: Int = 760): Bitmap? {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Failed to open InputStream for URI: $uri")

        val exif = ExifInterface(bytes.inputStream())
        val rotation = getExifRotation(exif)
        // The crop is mapped into the stored pixel orientation before decoding. The result is
        // rotated back only after scaling, and a quarter turn keeps the long edge, so maxSize
        // still holds.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, size)
        val rotatedRect = rotateRect(rect, rotation, size.outWidth, size.outHeight)

        // A null from the region decoder is returned as null, but a Uri that cannot be opened
        // throws.
        val region = decodeStreamRegion(bytes.inputStream(), rotatedRect, maxSize) ?: return null
        val scaled = scaleBitmapToMax(region, maxSize)

        return rotateBitmap(scaled, rotation)
    }

    /** Compute inSampleSize for fast decode, halving while both dimensions stay above the request. */
    private fun calculateInSampleSize(opts: BitmapFactory.Options, reqW: Int, reqH: Int): Int {
        val height = opts.outHeight
        val width = opts.outWidth
        var sample = 1
        if (height > reqH || width > reqW) {
            var halfH = height / 2
            val halfW = width / 2
            // The sample stays a power of two. A 4000x3000 region and a request of 760 give
            // 1 → 2, stopping when 750 < 760.
            while (halfH / sample >= reqH && halfW / sample >= reqW) {
                sample *= 2
            }
        }
        return sample
    }

    private fun decodeStreamRegion(input: InputStream, rect: Rect, maxSize: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply {
            outWidth = rect.width()
            outHeight = rect.height()
        }
        // Use requested region to compute sample size: the region, not the whole image, against maxSize
        opts.inSampleSize = calculateInSampleSize(opts, maxSize, maxSize)

        val decoder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BitmapRegionDecoder.newInstance(input)}
        else {
            @Suppress("DEPRECATION")
            BitmapRegionDecoder.newInstance(input, false)
        }
        return decoder?.let {
            try {
                it.decodeRegion(rect, opts)
            } finally {
                it.recycle()
            }
        }
    }

    /** Scale bitmap so that its longer edge <= maxSize. Keeps aspect ratio. */
    private fun scaleBitmapToMax(src: Bitmap, maxSize: Int): Bitmap {
        val w = src.width
        val h = src.height
        val longEdge = maxOf(w, h)
        // The same instance comes back when no scaling is needed.
        if (longEdge <= maxSize) return src

        // Both edges use one ratio and truncate. 1520x1000 at 760 gives 0.5 → 760x500.
        val ratio = maxSize.toDouble() / longEdge.toDouble()
        val targetW = (w * ratio).toInt()
        val targetH = (h * ratio).toInt()
        return Bitmap.createScaledBitmap(src, targetW, targetH, true)
    }

    private fun getExifRotation(exif: ExifInterface): Int {
        val  orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /** width and height are the stored image's; the rect is in the upright image. */
    private fun rotateRect(rect: Rect, rotation: Int, width: Int, height: Int): Rect {
        return when (rotation) {
            // Quarter turns swap the x and y coordinates of the rect. Only rotation 0 returns the
            // caller's own instance.
            90 -> Rect(rect.top, height - rect.right, rect.bottom, height - rect.left)
            180 -> Rect(width - rect.right, height - rect.bottom, width - rect.left, height - rect.top)
            270 -> Rect(width - rect.bottom, rect.left, width - rect.top, rect.right)
            else -> rect
        }
    }

    private fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap {
        val matrix = Matrix().apply {postRotate(rotation.toFloat())}
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Edges are scaled from the origin, not about the rect's centre.
     */
    fun scaleRect(rectF: RectF, scale: Float): RectF {
        return RectF(
            rectF.left * scale, rectF.top * scale,
            rectF.right * scale, rectF.bottom * scale
        )
    }
}
