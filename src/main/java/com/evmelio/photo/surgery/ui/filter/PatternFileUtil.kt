/*
 * Copies raw resources into an app-private patterns directory and checks for files there,
 * returning paths as strings for the image processor.
 */
package com.evmelio.photo.surgery.ui.filter

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object PatternFileUtil {
    fun getPatternDir(context: Context): File {
        // getDir creates the directory if it is missing, so callers can write into it straight
        // away.
        return context.getDir("patterns", Context.MODE_PRIVATE)
    }

    /**
     * Any exception, such as one from a null name, is printed and reported as false.
     */
    fun hasPattern(context: Context, patternName: String?): Boolean {
        try {
            val patternFolder: File = getPatternDir(context)
            return File(patternFolder, patternName).exists()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Streams the resource in 4 KB chunks, overwriting any existing file of that name. Returns the
     * file's absolute path, or null after an IOException.
     */
    fun extractRawPattern(context: Context, resId: Int, patternName: String?): String? {
        val patternFolder: File = getPatternDir(context)
        val patternFile = File(patternFolder, patternName)

        try {
            context.getResources().openRawResource(resId).use { inputStream: InputStream ->
                FileOutputStream(patternFile).use { outputStream ->
                    val buffer = ByteArray(4096)
                    var bytesRead: Int

                    while ((inputStream.read(buffer).also { bytesRead = it }) != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        return patternFile.absolutePath
    }

    fun extractRawPatternDir(context: Context, resId: Int, patternName: String?): String? {
        return extractRawPattern(context, resId, patternName)?.let { getPatternDir(context).absolutePath }
    }
}
