/*
 * Runs a TensorFlow Lite segmentation model over a 256×256 photo and turns its per-pixel scores
 * into an alpha mask. The constructor copies the model asset into the cache directory so the
 * Interpreter can load it from a file. segment() packs the bitmap as normalized RGB floats, runs
 * the interpreter and returns a direct buffer of six float scores per pixel. The caller then
 * passes that buffer with a SegmentRegion to buildMaskBitmap, which needs no instance. close()
 * releases the interpreter once segmentation is done.
 */
package com.evmelio.photo.surgery.ui.aicolor

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

class MaskSegmenter(context: Context,
                    modelPath: String) {

    private val tag: String = " [ ResUtil ] "
    private val interpreter : Interpreter = Interpreter(copyAssetToCache(context, modelPath))

    companion object {
        private val modelWidth: Int       = 256
        private val modelHeight: Int      = 256
        // Six channels, matching the six floats read per pixel in buildMaskBitmap.
        private val outputChannels: Int   = 6

        // Returns null for a null buffer; otherwise expects at least 256×256×6 floats in the
        // buffer's byte order, row-major, six per pixel in the order bg, hair, skin, face,
        // clothes, others, as produced by segment().
        fun buildMaskBitmap(buffer: ByteBuffer?, maskType: SegmentRegion): Bitmap? {
            if (buffer == null) { return null}

            // ALPHA_8 keeps only the alpha byte, so each pixel's mask strength is written into the
            // top byte of the color.
            val maskBitmap: Bitmap = Bitmap.createBitmap(modelWidth, modelHeight, Bitmap.Config.ALPHA_8)
            // Rewinds so reading starts at the first score wherever the interpreter left the
            // position.
            buffer.rewind()

            for (y in 0 until modelHeight) {
                for (x in 0 until modelWidth) {

                    // All six scores are read for every pixel, including those the chosen region
                    // ignores, so reading stays aligned with the next pixel; a score of 0.6
                    // becomes 153, and out-of-range values are clamped to 0..255.
                    val bg       = (buffer.float * 255).toInt().coerceIn(0, 255)
                    val hair     = (buffer.float * 255).toInt().coerceIn(0, 255)
                    val skin     = (buffer.float * 255).toInt().coerceIn(0, 255)
                    val face     = (buffer.float * 255).toInt().coerceIn(0, 255)
                    val clothes  = (buffer.float * 255).toInt().coerceIn(0, 255)
                    val others   = (buffer.float * 255).toInt().coerceIn(0, 255)

                    val color: Int = when(maskType) {

                        SegmentRegion.Hair -> {
                            hair shl 24 
                        }
                        SegmentRegion.Skin -> {
                            skin shl 24
                        }
                        // Combined regions merge channels with bitwise OR rather than addition or
                        // max; skin 0x80 and face 0x40 give 0xC0, and the result never exceeds
                        // 255.
                        SegmentRegion.FaceSkinBG -> {
                            (skin or face or bg) shl 24
                        }
                        SegmentRegion.FaceHair -> {
                            (hair or face) shl 24
                        }
                        SegmentRegion.Clothes -> {
                            clothes shl 24
                        }
                        SegmentRegion.Face -> {
                            face shl 24
                        }
                        SegmentRegion.SkinFace -> {
                            (skin or face) shl 24
                        }
                        SegmentRegion.FaceSkinClothes -> {
                            (skin or face or clothes) shl 24
                        }
                        SegmentRegion.FullBody -> {
                            (hair or skin or face or clothes or others) shl 24
                        }
                        SegmentRegion.Others -> {
                            others shl 24
                        }
                        else -> {
                            // Regions not listed above use the background score.
                            bg shl 24
                        }
                    }
                    maskBitmap.setPixel(x, y, color)
                }
            }
            return maskBitmap
        }
    }

    init {
        val dataType = interpreter.getInputTensor(0).dataType()
        val type  = dataType.byteSize()

        " !!!! inputDataType : $dataType, byteSize : $type"
        val inputShape = interpreter.getInputTensor(0).shape()
        " ===> inputShape size : ${inputShape.size}"
        for(index in 0 .. inputShape.size - 1 ) {
            "   -> $index : ${inputShape[index]}"
        }

        val outputShape = interpreter.getOutputTensor(0).shape()
        " ===> outputShape size : ${outputShape.size}"
        for(index in 0 .. outputShape.size - 1 ) {
            "   -> $index : ${outputShape[index]}"
        }
    }

    private fun readFileToBuffer(context: Context, filePath: String): ByteBuffer {
        val stream = FileInputStream(filePath)
        val fc = stream.channel
        val bb = ByteBuffer.allocateDirect(fc.size().toInt())
        fc.read(bb)
        bb.rewind()

        return bb
    }

    private fun bufferToBitmap(buff: ByteBuffer): Bitmap {
        buff.rewind()
        val bitmap = Bitmap.createBitmap(modelWidth, modelHeight, Bitmap.Config.ARGB_8888)

        for (y in 0 until modelHeight) {
            for (x in 0 until modelWidth) {
                val bg = (buff.float * 255).toInt().coerceIn(0, 255)
                val hair = (buff.float * 255).toInt().coerceIn(0, 255)
                val skin = (buff.float * 255).toInt().coerceIn(0, 255)
                val face = (buff.float * 255).toInt().coerceIn(0, 255)
                val clothes = (buff.float * 255).toInt().coerceIn(0, 255)
                val others = (buff.float * 255).toInt().coerceIn(0, 255)

                val color = (0xFF shl 24) or (hair shl 16) or (skin shl 8) or face // Opaque; hair, skin and face as RGB
                bitmap.setPixel(x, y, color)
            }
        }
        buff.clear()
        return bitmap
    }

    /**
     * Packs the top-left 256×256 pixels as three floats each (red, green and blue scaled to 0..1,
     * alpha dropped) in native byte order, 786,432 bytes in all; the bitmap must be at least
     * 256×256 or getPixel throws.
     */
    private fun bitmapToBuffer(bitmap: Bitmap): ByteBuffer {
        val buffer : ByteBuffer = ByteBuffer.allocateDirect(inputWidth * inputHeight * inputChannels * 4).order(ByteOrder.nativeOrder())
        for (y in 0 until inputHeight) {
            for (x in 0 until inputWidth) {
                val pixel = bitmap.getPixel(x, y)
                buffer.putFloat(((pixel shr 16) and 0xFF) / 255.0f) // Red
                buffer.putFloat(((pixel shr 8) and 0xFF) / 255.0f)  // Green
                buffer.putFloat((pixel and 0xFF) / 255.0f)          // Blue
            }
        }
        return buffer
    }

    /**
     * The Interpreter is built from a File, so the asset is copied out of the APK into the cache
     * directory under the same name, overwriting any earlier copy; use closes both streams even if
     * the copy fails.
     */
    private fun copyAssetToCache(context: Context, asset: String): File {
        val dest = File(context.cacheDir, asset)
        context.assets.open(asset).use { input ->
            dest.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return dest
    }

    /**
     * After this, segment() must not be called; buildMaskBitmap stays usable because it lives in
     * the companion.
     */
    fun close() {
        interpreter.close()
    }

    private val inputWidth  : Int = 256
    private val inputHeight : Int = 256
    private val inputChannels : Int = 3 // RGB

    fun getTag(): String {
        return tag
    }

    /**
     * The output holds 256×256×6 floats (1,572,864 bytes) in native order so buildMaskBitmap reads
     * them correctly. Clearing the input only resets its position and limit, and the returned
     * buffer belongs to the caller.
     */
    fun segment(inputBitmap: Bitmap) : ByteBuffer {
        val input = bitmapToBuffer(inputBitmap)

        val output = ByteBuffer.allocateDirect(256 * 256 * 6 * 4).order(ByteOrder.nativeOrder())
        interpreter.run(input, output)
        input.clear()
        return output
    }
}
