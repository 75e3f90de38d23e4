/*
 * Loads images from file paths or URLs into bitmaps shrunk toward a maximum side, applies the EXIF
 * rotation to local files, and writes bitmaps out as compressed files. Each loader runs two decode
 * passes: a bounds-only pass picks a power-of-two sample size, then a full decode uses it; the
 * local and URL loaders finish with an exact matrix scale so the longest side equals maxSize.
 * rotateBitmap, flipRotateBitmap and scaleBitmap share one ownership rule: when they produce a new
 * bitmap they recycle the source, so callers must drop the input reference and use only the return
 * value. The rest builds timestamped output paths under public external storage folders and
 * measures the usable window size.
 */
package com.evmelio.photo.surgery.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowInsets

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

object BitmapUtil2 {
    private const val TARGET_WIDTH: Int = 720
    private const val TARGET_HEIGHT: Int = 720
    private const val MAX_SIZE_SMALL: Int = 640
    private const val MAX_SIZE_MEDIUM: Int = 800

    @JvmOverloads
    fun compressToFile(
        bitmap: Bitmap?, path: String?, quality: Int,
        compressFormat: Bitmap.CompressFormat? = Bitmap.CompressFormat.JPEG
    ): Boolean {
        // Returns true only once the bitmap is written and the stream flushed and closed. A null or recycled
        // bitmap returns false without touching the file. Quality follows Bitmap.compress (0 to
        // 100) and has no effect for lossless PNG.
        var result = false
        if (bitmap != null && !bitmap.isRecycled) {
            try {
                // use closes the stream even if compress throws; a path that can't be opened
                // throws FileNotFoundException from the constructor, which is caught below and
                // leaves result false.
                FileOutputStream(path).use { fos ->
                    result = bitmap.compress(compressFormat!!, quality, fos)
                    fos.flush()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * Chooses the loader by prefix: any path starting with "http" (https included) is fetched as a
     * URL, anything else is read as a file. A null or empty path returns null.
     */
    @JvmStatic
    fun loadBitmap(
        context: Context?, path: String?, maxSize: Int, config: Bitmap.Config?
    ): Bitmap? {
        if (path != null && !path.isEmpty()) {
            return if (path.startsWith("http")) {
                loadUrlBitmap(context, path, maxSize, config)
            } else {
                loadLocalBitmap(context, path, maxSize, config)
            }
        }
        return null
    }

    /**
     * Works like loadLocalBitmap but skips the final exact scale, so the result is shrunk only by
     * the power-of-two sample size. It also writes the full source size into ptOriginalSize,
     * swapped for 90 and 270 degree EXIF rotations so it matches the upright image. The size is
     * read from the file only when maxSize > 0; otherwise the caller's values stay, though they
     * are still swapped on those rotations. Any failure returns null.
     */
    @JvmStatic
    fun loadOrientedBitmap(
        context: Context?,
        imgFilePath: String?,
        maxSize: Int,
        config: Bitmap.Config?,
        ptOriginalSize: Point
    ): Bitmap? {
        if (imgFilePath == null || "" == imgFilePath) {
            return null
        }

        var resultBitmap: Bitmap? = null

        try {
            // A file that can't be opened throws here and ends in the catch below, so the method
            // returns null.
            val exif = ExifInterface(imgFilePath)
            val orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            var scale = 1
            if (maxSize > 0) {
                val boundsOptions = BitmapFactory.Options()
                boundsOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imgFilePath, boundsOptions)

                val srcWidth = boundsOptions.outWidth
                val srcHeight = boundsOptions.outHeight
                // When the bounds pass can't parse the file, outWidth and outHeight stay -1;
                // throwing sends this case to the catch and a null result.
                if (boundsOptions.mCancel || srcWidth == -1 || srcHeight == -1) {
                    throw Exception("Error! Image not loaded")
                }

                ptOriginalSize.x = srcWidth
                ptOriginalSize.y = srcHeight

                var size = max(srcWidth, srcHeight)

                // Halves while the half still reaches maxSize, so the sampled longest side never
                // drops below maxSize. With maxSize 1000, a 4000 px side goes 4000→2000→1000,
                // giving scale 4; a 3000 px side stops at 1500, giving scale 2.
                while (size / 2 >= maxSize) {
                    size /= 2
                    scale *= 2
                }
            }

            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inJustDecodeBounds = false
            decodeOptions.inSampleSize = scale
            decodeOptions.inDither = false
            // inScaled false keeps the decoded size free of density scaling, and inMutable lets
            // later code draw on the returned bitmap.
            decodeOptions.inScaled = false
            decodeOptions.inPreferredConfig = config
            decodeOptions.inMutable = true
            var decodeBitmap: Bitmap? =
                BitmapFactory.decodeFile(imgFilePath, decodeOptions)

            // Only plain rotations are handled; mirrored or transposed EXIF orientations leave the
            // bitmap as decoded.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    decodeBitmap = rotateBitmap(decodeBitmap, 90)
                    // A quarter turn exchanges width and height, so the reported original size is
                    // swapped to match.
                    val temp = ptOriginalSize.x
                    ptOriginalSize.x = ptOriginalSize.y
                    ptOriginalSize.y = temp
                }

                ExifInterface.ORIENTATION_ROTATE_180 -> decodeBitmap =
                    rotateBitmap(decodeBitmap, 180)

                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    decodeBitmap = rotateBitmap(decodeBitmap, 270)
                    val temp = ptOriginalSize.x
                    ptOriginalSize.x = ptOriginalSize.y
                    ptOriginalSize.y = temp
                }
            }

            resultBitmap = decodeBitmap
        } catch (t: Throwable) {
            t.printStackTrace()
            if (t is OutOfMemoryError) {
                System.gc()
            }
        }

        return resultBitmap
    }

    /**
     * Shrinks w×h so its longer side equals ms, keeps the aspect ratio and truncates the shorter
     * side. ms 0 or a size already within ms returns w×h unchanged, and a square uses the first
     * branch. Example: 1920×1080 with ms 800 gives 800×450 (800*1080/1920).
     */
    @JvmStatic
    fun fitSize(w: Int, h: Int, ms: Int): Point {
        val size = Point(w, h)

        if (ms == 0) {
            return size
        }

        if (max(w, h) > ms) {
            if (w >= h) {
                size.x = ms
                size.y = (ms.toFloat() * h / w).toInt()
            } else {
                size.x = (ms.toFloat() * w / h).toInt()
                size.y = ms
            }
        }
        return size
    }

    @JvmStatic
    fun rotateBitmap(srcBitmap: Bitmap?, rotate: Int): Bitmap? {
        var result = srcBitmap
        if (rotate != 0 && result != null) {
            val matrix = Matrix()
            matrix.setRotate(rotate.toFloat(), result.width / 2f, result.height / 2f)
            val rotatedBitmap: Bitmap
            try {
                rotatedBitmap = Bitmap.createBitmap(
                    result, 0, 0, result.width,
                    result.height, matrix, true
                )
                // createBitmap may hand back the same instance, so the source is recycled only
                // when a distinct bitmap came back; recycling the returned bitmap would leave the
                // caller with an unusable one.
                if (result != rotatedBitmap) {
                    result.recycle()
                    result = rotatedBitmap
                }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * Applies the rotation first and then a mirror about the centre: flip true mirrors left-right,
     * flip false mirrors top-bottom, so each call mirrors on one axis. It follows the same
     * recycle-on-new-bitmap rule as rotateBitmap.
     */
    @JvmStatic
    fun flipRotateBitmap(src: Bitmap?, flip: Boolean, rotate: Int): Bitmap? {
        var result = src
        if (result != null) {
            val matrix = Matrix()
            if (rotate != 0) {
                matrix.setRotate(rotate.toFloat(), result.width / 2f, result.height / 2f)
            }
            if (flip) {
                matrix.postScale(-1f, 1f, result.width / 2f, result.height / 2f)
            } else {
                matrix.postScale(1f, -1f, result.width / 2f, result.height / 2f)
            }

            val flipRotateBitmap: Bitmap
            try {
                flipRotateBitmap = Bitmap.createBitmap(
                    result, 0, 0,
                    result.width, result.height, matrix, true
                )
                if (result != flipRotateBitmap) {
                    result.recycle()
                    result = flipRotateBitmap
                }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * Returns an upright bitmap whose longest side is at most maxSize (unbounded when maxSize ≤
     * 0). A null or empty path, a missing file or any failure gives null.
     */
    fun loadLocalBitmap(
        context: Context?, path: String?, maxSize: Int,
        config: Bitmap.Config?
    ): Bitmap? {
        if (path == null || "" == path) {
            return null
        }

        val file = File(path)
        if (!file.exists()) {
            return null
        }

        var resultBitmap: Bitmap? = null

        try {
            val exif = ExifInterface(path)
            val orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            var scale = 1
            if (maxSize > 0) {
                val boundsOptions = BitmapFactory.Options()
                boundsOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, boundsOptions)

                val srcWidth = boundsOptions.outWidth
                val srcHeight = boundsOptions.outHeight
                if (boundsOptions.mCancel || srcWidth == -1 || srcHeight == -1) {
                    throw Exception("Error! Image not loaded")
                }

                var size = max(srcWidth, srcHeight)

                while (size / 2 >= maxSize) {
                    size /= 2
                    scale *= 2
                }
            }

            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inJustDecodeBounds = false
            decodeOptions.inSampleSize = scale
            decodeOptions.inDither = false
            decodeOptions.inScaled = false
            decodeOptions.inPreferredConfig = config
            decodeOptions.inMutable = true
            var decodeBitmap: Bitmap? =
                BitmapFactory.decodeFile(path, decodeOptions)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> decodeBitmap =
                    rotateBitmap(decodeBitmap, 90)

                ExifInterface.ORIENTATION_ROTATE_180 -> decodeBitmap =
                    rotateBitmap(decodeBitmap, 180)

                ExifInterface.ORIENTATION_ROTATE_270 -> decodeBitmap =
                    rotateBitmap(decodeBitmap, 270)
            }

            // Sampling leaves the longest side below 2*maxSize, and this step scales it to exactly
            // maxSize. Example: 1500×1000 with maxSize 1000 becomes 1000×666 (1000*1000/1500
            // truncated). A failed decode leaves decodeBitmap null; the !! then throws and the
            // catch returns null.
            if (max(decodeBitmap!!.width, decodeBitmap.height) > maxSize && maxSize > 0) {
                val width = decodeBitmap.width
                val height = decodeBitmap.height
                var dstWidth = maxSize
                var dstHeight = maxSize
                if (decodeBitmap.width >= decodeBitmap.height) {
                    dstHeight = decodeBitmap.height * dstWidth / decodeBitmap.width
                } else {
                    dstWidth = decodeBitmap.width * dstHeight / decodeBitmap.height
                }
                resultBitmap = scaleBitmap(decodeBitmap, dstWidth, dstHeight)
            } else {
                resultBitmap = decodeBitmap
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            if (t is OutOfMemoryError) {
                System.gc()
            }
        }

        return resultBitmap
    }

    /**
     * Opens the URL twice, once for bounds and once for pixels, because the first stream has been
     * read and can't be rewound; each stream is closed by use. Sampling and the final fit follow
     * the same rules as loadLocalBitmap, but no EXIF rotation is applied and the bitmap is not
     * requested mutable. Any error returns null.
     */
    fun loadUrlBitmap(
        context: Context?, path: String?, maxSize: Int,
        config: Bitmap.Config?
    ): Bitmap? {
        if (path == null || "" == path) {
            return null
        }

        var resultBitmap: Bitmap?

        try {
            val url = URL(path)

            var scale = 1
            if (maxSize > 0) {
                val boundsOptions = BitmapFactory.Options()
                boundsOptions.inJustDecodeBounds = true
                url.openConnection().getInputStream().use { boundsStream ->
                    BitmapFactory.decodeStream(
                        boundsStream,
                        null, boundsOptions
                    )
                }

                val srcWidth = boundsOptions.outWidth
                val srcHeight = boundsOptions.outHeight

                if (boundsOptions.mCancel || srcWidth == -1 || srcHeight == -1) {
                    throw Exception("Error! Image not loaded")
                }

                var size = if (srcWidth > srcHeight) srcWidth else srcHeight
                while (size / 2 >= maxSize) {
                    size /= 2
                    scale *= 2
                }
            }

            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inJustDecodeBounds = false
            decodeOptions.inSampleSize = scale
            decodeOptions.inDither = false
            decodeOptions.inScaled = false
            decodeOptions.inPreferredConfig = config
            var decodeBitmap: Bitmap? =
                url.openConnection().getInputStream().use { decodeStream ->
                    BitmapFactory.decodeStream(
                        decodeStream,
                        null, decodeOptions
                    )
                }

            decodeBitmap ?: return null

            // Width ≥ height, squares included, takes the first branch and fixes the width at
            // maxSize; taller images fix the height instead.
            if (maxSize > 0 && decodeBitmap.width >= decodeBitmap.height
                && decodeBitmap.width > maxSize
            ) {
                val width = decodeBitmap.width
                val height = decodeBitmap.height
                val newWidth = maxSize
                val newHeight = height * maxSize / width

                resultBitmap = scaleBitmap(decodeBitmap, newWidth, newHeight)
            } else if (maxSize > 0 && decodeBitmap.height > decodeBitmap.width && decodeBitmap.height > maxSize
            ) {
                val width = decodeBitmap.width
                val height = decodeBitmap.height
                val newWidth = width * maxSize / height
                val newHeight = maxSize

                resultBitmap = scaleBitmap(decodeBitmap, newWidth, newHeight)
            } else {
                resultBitmap = decodeBitmap
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            resultBitmap = null
        } catch (t: Throwable) {
            t.printStackTrace()
            resultBitmap = null
            if (t is OutOfMemoryError) {
                System.gc()
            }
        }
        return resultBitmap
    }

    /**
     * Scales the region rectangle by srcWidth/maxSize before decoding. rectWidth and rectHeight go
     * into Rect as its right and bottom edges.
     */
    @Deprecated("")
    fun decodeBitmapRegion(
        cr: ContentResolver,
        path: String?,
        maxSize: Int,
        minSafeSize: Int,
        rectLeft: Float,
        rectTop: Float,
        rectWidth: Float,
        rectHeight: Float
    ): Bitmap? {
        if (path == null || "" == path) {
            return null
        }

        val file = File(path)
        if (!file.exists()) {
            return null
        }

        var resultBitmap: Bitmap? = null

        try {
            var scale = 1

            var rectLeft = rectLeft
            var rectTop = rectTop
            var rectWidth = rectWidth
            var rectHeight = rectHeight

            val boundsOptions = BitmapFactory.Options()
            boundsOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, boundsOptions)

            val srcWidth = boundsOptions.outWidth
            // Example: srcWidth 4000 with maxSize 1000 gives a factor of 4, so rectLeft 100
            // becomes 400.
            if (srcWidth > maxSize) {
                val optimizeScale = srcWidth.toFloat() / maxSize
                rectLeft *= optimizeScale
                rectTop *= optimizeScale
                rectWidth *= optimizeScale
                rectHeight *= optimizeScale

                // The span between the scaled right and left edges divided by minSafeSize becomes
                // the sample size when it is at least 1: a 2000 px span with minSafeSize 500
                // decodes at inSampleSize 4.
                val safeSize = (rectWidth - rectLeft).toInt() / minSafeSize
                if (safeSize >= 1) scale = safeSize
            }

            val regionDecoder = cr.openInputStream(Uri.fromFile(file))!!.use { inputStream ->
                BitmapRegionDecoder.newInstance(inputStream, false)
            } ?: return null

            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inSampleSize = scale
            try {
                resultBitmap = regionDecoder.decodeRegion(
                    Rect(
                        rectLeft.toInt(), rectTop
                            .toInt(), rectWidth.toInt(), rectHeight.toInt()
                    ), decodeOptions
                )
            } finally {
                // Recycled in finally, so the decoder's native memory is released even if
                // decodeRegion throws.
                regionDecoder.recycle()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            if (t is OutOfMemoryError) {
                System.gc()
            }
        }
        return resultBitmap
    }

    /**
     * Only outWidth, outHeight and outMimeType are filled; no pixel memory is allocated, and a
     * file that can't be read leaves the sizes at -1.
     */
    fun decodeBounds(path: String?): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        return options
    }

    /**
     * Builds a path string only and creates no file. The name is GIF_, then a timestamp with
     * seconds, then add_name, so two calls in the same second with the same add_name give the same
     * path.
     */
    fun createGifFilePath(path: String?, context: Context?, add_name: String): String? {
        val dir = getPicturesDirectory(path) ?: return null

        val timeStamp = SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date())
        val imageFileName = timeStamp + "_" + add_name
        return dir.path + File.separator + "GIF_" + imageFileName + ".gif"
    }

    /**
     * Resolves path as a subfolder of the public Pictures directory and creates it with any
     * missing parents; null means mkdirs failed.
     */
    fun getPicturesDirectory(path: String?): File? {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path)
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null
            }
        }
        return dir
    }

    /**
     * Returns a File object only; nothing is written to disk.
     */
    fun createImageFile(path: String?, context: Context?, add_name: String): File? {
        return createImagePath(path, context, add_name)?.let { File(it) }
    }

    fun createImagePath(path: String?, context: Context?, add_name: String): String? {
        val dir = getPicturesDirectory(path) ?: return null

        val timeStamp = SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date())
        val imageFileName = timeStamp + "_" + add_name
        return dir.path + File.separator + "IMG_" + imageFileName + ".jpg"
    }

    /**
     * The name is fixed, so each share image replaces the one written before.
     */
    fun getShareImagePath(path: String?, context: Context?): String? {
        val dir = getPicturesDirectory(path) ?: return null
        return dir.path + File.separator + "IMG_SHARE.jpg"
    }

    /**
     * Unlike the other path builders, this one uses a folder under the external storage root
     * rather than Pictures, and the extension is .h264.
     */
    fun createVideoPath(context: Context?, add_name: String): String? {
        val dir = File(Environment.getExternalStorageDirectory(), "Video/FaceWarp")

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null
            }
        }

        val userHome = dir.path + File.separator
        val timeStamp = SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date())
        val outName = timeStamp + "_" + add_name
        val videofile = userHome + outName + ".h264"
        return videofile
    }

    /**
     * On API 30 and later, takes the window bounds minus the system bar insets; because the insets
     * ignore visibility, hidden bars are still subtracted. Older versions report the default
     * display's metrics.
     */
    fun getScreenSize(activity: Activity): Size {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.getWindowManager().currentWindowMetrics

            val insets = windowMetrics.getWindowInsets()
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                )

            Size(
                windowMetrics.bounds.width() - insets.left -
                        insets.right,
                windowMetrics.bounds.height() - insets.top -
                        insets.bottom
            )
        } else {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
    }


    /**
     * Reads header bytes from stream but leaves it open; the caller owns and closes it.
     */
    fun decodeBoundsFromStream(stream: InputStream?): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(stream, null, options)
        return options
    }

    /**
     * Scales to exactly dstWidth×dstHeight without keeping the aspect ratio; for example,
     * 1500×1000 to 1000×666 uses sx 0.667 and sy 0.666. It follows the same recycle rule as
     * rotateBitmap, and on OutOfMemoryError returns the source unchanged.
     */
    fun scaleBitmap(srcBitmap: Bitmap?, dstWidth: Int, dstHeight: Int): Bitmap? {
        var newBitmap = srcBitmap
        try {
            val matrix = Matrix()
            val sx = dstWidth.toFloat() / srcBitmap!!.width.toFloat()
            val sy = dstHeight.toFloat() / srcBitmap.height.toFloat()
            matrix.postScale(sx, sy)

            val tempBitmap =
                Bitmap.createBitmap(
                    srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height,
                    matrix, true
                )

            if (srcBitmap != tempBitmap) {
                srcBitmap.recycle()
                newBitmap = tempBitmap
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return newBitmap
    }
}
