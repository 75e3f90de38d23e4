/*
 * Runs a TensorFlow Lite upscaling model on bitmaps. The interpreter is built from a copy of the
 * model asset in the app cache directory. upscale turns the top-left 128x128 pixels of the input
 * into normalized RGB floats, runs the model into a buffer sized from outputWidth and
 * outputHeight, and decodes those floats into an opaque ARGB bitmap. If the model's output isn't
 * 512x512, setOutputSize must be called before upscale, and close releases the interpreter once it
 * is no longer needed.
 */
package com.evmelio.photo.surgery.uisr.srprocess

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

class SuperResolver(context: Context, modelPath: String) {
    private val logTag: String =" [ ResUtil ] "
    /**
     * Fixed model input size: bitmapToBuffer reads exactly these pixels from the top-left corner,
     * so the input bitmap must be at least 128x128.
     */
    private val inputWidth = 128
    private val inputHeight = 128
    private var outputWidth = 512
    private var outputHeight =512
    /**
     * This is declared and initialized before the init block runs, and copyAssetToCache uses only
     * its own parameters, so calling it during construction is fine.
     */
    private val interpreter = Interpreter(copyAssetToCache(context, modelPath))

    init {


        val inputDataType = interpreter.getInputTensor(0).dataType()
        val byteSize = inputDataType.byteSize()
        // Get the input shape
        val inputShape = interpreter.getInputTensor(0).shape()
        // Get the output shape
        val outputShape = interpreter.getOutputTensor(0).shape()
    }

    fun getLogTag(): String {
        return logTag
    }
    /**
     * Both the output buffer size in upscale and the bitmap decoded in bufferToBitmap come from
     * these fields, so they must match the number of pixels the model writes.
     */
    fun setOutputSize(outputW: Int = 512, outputH: Int = 512) {
        outputWidth = outputW
        outputHeight = outputH
    }

    private fun loadModelBuffer(context: Context, path: String): ByteBuffer {
        val fileInputStream = FileInputStream(path)
        val channel = fileInputStream.channel

        val buffer = ByteBuffer.allocateDirect(channel.size().toInt())
        channel.read(buffer)
        buffer.rewind() // resets the position to the beginning
        return buffer
    }



    private fun bufferToBitmap(buffer: ByteBuffer): Bitmap {
        // Rewind the buffer to the beginning
        buffer.rewind()
        // The buffer is read in row order as three floats per pixel (R, G, B), which matches the
        // layout bitmapToBuffer writes.
        val bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        for (y in 0 until outputHeight) {
            for (x in 0 until outputWidth) {
                // A float in 0..1 maps to 0..255 and is then clamped, so 0.5 becomes 127 (127.5
                // truncated), 1.2 becomes 255 and -0.1 becomes 0.
                val r = (buffer.float * 255.0f).toInt().coerceIn(0, 255)
                val g = (buffer.float * 255.0f).toInt().coerceIn(0, 255)
                val b = (buffer.float * 255.0f).toInt().coerceIn(0, 255)
                // Alpha is always opaque; for example r=255, g=128, b=0 gives 0xFFFF8000.
                val pixelColor = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                bitmap.setPixel(x, y, pixelColor)
            }
        }
        buffer.clear() // Clear the buffer for reuse
        return bitmap
    }
    private fun bitmapToBuffer(bitmap: Bitmap): ByteBuffer {
        // 128*128 pixels * 3 channels * 4 bytes per float = 196608 bytes, in native byte order to
        // match the direct buffer the interpreter reads.
        val buffer = ByteBuffer.allocateDirect(inputWidth * inputHeight * 3 * 4).order(ByteOrder.nativeOrder())
        for (y in 0 until inputHeight) {
            for (x in 0 until inputWidth) {
                val pixel = bitmap.getPixel(x, y)
                // For pixel 0xFF336699, red is 0x33 = 51, which becomes 0.2; the alpha byte is
                // dropped.
                buffer.putFloat(((pixel shr 16) and 0xFF) / 255.0f)
                buffer.putFloat(((pixel shr 8) and 0xFF) / 255.0f)
                buffer.putFloat((pixel and 0xFF) / 255.0f)
            }
        }
        return buffer
    }
    fun upscale(inputBitmap: Bitmap): Bitmap {
        val inputBuffer = bitmapToBuffer(inputBitmap)
        // With the default 512x512 this is 512*512*3*4 = 3145728 bytes.
        val outputBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight * 3 * 4).order(ByteOrder.nativeOrder())
        interpreter.run(inputBuffer, outputBuffer)
        // Clearing the input buffer after running the model
        inputBuffer.clear()
        return bufferToBitmap(outputBuffer)
    }
    private fun copyAssetToCache(context: Context, assetFileName: String): File {
        // The cached copy is named after the asset and overwritten each time a SuperResolver is
        // constructed.
        val outFile = File(context.cacheDir, assetFileName)
        context.assets.open(assetFileName).use { `is` ->
            FileOutputStream(
                outFile
            ).use { os ->   `is`.copyTo(os)
            }
        }
        return outFile
    }
    fun close() {
        interpreter.close()
    }
}
