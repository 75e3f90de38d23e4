/*
 * Copies a model from the app's assets into the cache directory, opens it with a TensorFlow Lite
 * Interpreter and logs the data type and byte size of the first input tensor and the shapes of the
 * first input and output tensors. It runs no inference. I/O failures from the copy reach the
 * caller as IOException.
 */
package com.evmelio.photo.surgery.ui.util

import android.content.Context
import java.io.File
import java.io.IOException
import org.tensorflow.lite.Interpreter

object TFLiteUtil {
    private val TAG = " [ TFLiteUtil ] "

    @Throws(IOException::class)
    fun runModelInspection(context: Context, modelName: String){
        // The copy gives the Interpreter a real file, which an asset inside the package is not.
        val model = copyAssetToCache(context, modelName)
        val interpreter = Interpreter(model)
        try {

        val inputDataType = interpreter.getInputTensor(0).dataType()
        val byteSize = inputDataType.byteSize()

        " !!!! inputDataType : $inputDataType, byteSize : $byteSize".logi()

        var inputShape = interpreter.getInputTensor(0).shape()
        " ===> inputShape size : ${inputShape.size}".logi()
        for ( i in inputShape.indices ) {
            "   -> $i : ${inputShape[i]}".logi()
        }

        var outputShape = interpreter.getOutputTensor(0).shape()
        " ===> outputShape size : ${outputShape.size}".logi()
        for ( i in outputShape.indices ) {
            "   -> $i : ${outputShape[i]}".logi()
        }
        } finally {
            // The interpreter is closed even when reading a tensor throws.
            interpreter.close()
        }
    }

    @Throws(IOException::class)
    fun copyAssetToCache(context: Context, fileName: String): File {
        // The same cache file name is reused, so each call overwrites the previous copy.
        val file = File(context.cacheDir, fileName)
        context.assets.open(fileName).use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return file
    }

}
