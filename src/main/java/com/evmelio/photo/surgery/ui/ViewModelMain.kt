/*
 * Holds the state of one photo-editing session and builds or deletes the files that session keeps
 * in the app cache folder. Paths for the main image, previews, skin base, background, mask and
 * sketch files are all built from FileUtil.getCacheFolder, and the clear methods delete them by
 * the same names. reset(context, true) sets retake, and a later preparePreview call sees it,
 * clears the cached files once and lowers the flag. cacheKey is renewed on each reset so that
 * image loads signed with it stop matching images cached for the earlier photo.
 */
package com.evmelio.photo.surgery.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.bumptech.glide.load.Key
import com.bumptech.glide.signature.ObjectKey
import com.evmelio.photo.surgery.ui.filter.EffectBoxUtil
import com.evmelio.photo.surgery.ui.util.CustomDataBuffer
import com.evmelio.photo.surgery.ui.util.EditTask
import com.evmelio.photo.surgery.util.FileUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ViewModelMain : ViewModel() {
    val tag = "[ ViewModelMain ]"
    val previewDirName = "preview"
    val extension = ".jpg"

    var imageUri: Uri? = null
    var previewSize = Point(1024, 1024)
    var previewReady = false
    var saved = false
    var isGuideShown = false
    /**
     * Set by reset and consumed by preparePreview, which clears the cache only while this is true.
     */
    var retake = false
    /**
     * reset always sets this back to false.
     */
    var processing = false
    var isSkinMode = false
    var isBackgroundChanged = false
    var isMaskChanged = false
    var editTask: EditTask? = null

    /** Bitmap to view, for every surface; inverseMatrix is its copy saved when a gesture or move starts. */
    private var cropMatrix = Matrix()
    private var inverseMatrix = Matrix()
    fun getCropMatrix() = cropMatrix
    fun getInverseMatrix() = inverseMatrix

    var isPreviewCreated = true
    var isRetouchEnabled = false
    var isSkinEnabled = true

    var settings = CustomDataBuffer()
    /**
     * Timestamp with one-second resolution, used by SurgeryItemAdapter as a Glide signature, so
     * that two keys made in the same second are equal.
     */
    var cacheKey: Key = ObjectKey(SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date()))

    fun getMainCachePath(context: Context?): String? {
        // Returns null when there is no context or no cache folder; otherwise the path looks like
        // "<cache>/cache_main.jpg".
        if (context == null)
            return null

        val cacheFile: File? = FileUtil.getCacheFolder(context)
        if (cacheFile == null)
            return null

        return cacheFile.absolutePath + File.separator + MAIN_CACHE_NAME + ".jpg"
    }

    private fun deleteMainCache(context: Context) {
        FileUtil.deleteFile(getMainCachePath(context))
    }

    fun releaseEditTask() {
        editTask?.reset()
        editTask = null
    }

    fun saveMainBitmap(context: Context, bmpSave: Bitmap) {
        val cacheFilePath = getMainCachePath(context) ?: return
        // An existing file is never overwritten, so the first bitmap saved stays until
        // clearSketchCache deletes it through deleteMainCache.
        if (!FileUtil.fileExists(cacheFilePath))
            FileUtil.writeJpegFile(cacheFilePath, bmpSave)
    }

    fun clearCache(context: Context) {
        val previewPath = getPreviewPath(context) ?: return
        val cacheFolder = FileUtil.getCacheFolder(context) ?: return
        if (cacheFolder.exists() && cacheFolder.isDirectory) {
            // every cached file whose path contains the preview path
            val fileLists = cacheFolder.listFiles { file -> file.absoluteFile.toString().contains(previewPath) }
            // listFiles lists only direct children, and the filter keeps those whose path contains
            // "<cache>/preview", so a child named "preview_1.jpg" also matches.
            for (file in fileLists) {
                FileUtil.deleteFile(file.absolutePath)
            }
        }

        // The preview files are deleted first, then the skin base, then the background files and
        // mask, then the main cache and sketch temporaries.
        FileUtil.deleteFile(getSkinBasePath(context))
        clearBackgroundCache(context)
        clearSketchCache(context)
    }

    fun reset(context: Context, retake: Boolean) {
        this.retake = retake
        processing = false

        // A fresh key makes thumbnails signed with it load again even when their paths have not
        // changed.
        cacheKey = ObjectKey(SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date()))

        val skinBasePath = getSkinBasePath(context) ?: return
        FileUtil.deleteFile(skinBasePath)
        // The edit task is reset before the reference is dropped, so it is not left holding its
        // working state.
        releaseEditTask()
    }

    /** After reset(context, true) the cached previews were made from the earlier photo: they are cleared once. */
    fun preparePreview(context: Context) {
        if (!retake) return
        clearCache(context)
        retake = false
    }

    fun clearBackgroundCache(context: Context) {
        val cachePath = getBackgroundCachePath(context)

        // The suffixes are appended to the shared "bg_cache" prefix, for example
        // "<cache>/bg_cache_cm.jpg".
        FileUtil.deleteFile("${cachePath}_cm.jpg")
        FileUtil.deleteFile("${cachePath}_cb.jpg")
        FileUtil.deleteFile("${cachePath}_cmb.jpg")
        FileUtil.deleteFile(getMaskPath(context))
    }

    fun clearSketchCache(context: Context) {
        deleteMainCache(context)
        // The range runs from 1 up to and including the number of effect icons, matching the
        // indices given to getSketchTempPath; three icons delete _tmpsketch_1.ppm to
        // _tmpsketch_3.ppm.
        for (i in 1 .. EffectBoxUtil.getEffectIcons().size) {
            FileUtil.deleteFile(getSketchTempPath(context, i))
        }
    }

    fun getBackgroundCachePath(context: Context): String {
        val cacheFile: File? = FileUtil.getCacheFolder(context)
        return cacheFile?.absolutePath + File.separator + "bg_cache"
    }

    /**
     * The index is appended straight to the prefix with no separator, so index 2 gives
     * "<cache>/bg_cache2.png".
     */
    fun getBackgroundPath(context: Context, index: Int): String? = getBackgroundCachePath(context) + index + ".png"
    fun getMaskPath(context: Context): String? = getBackgroundCachePath(context) + "_mask.jpg"

    fun getPreviewPath(context: Context): String? {
        val cacheFile: File? = FileUtil.getCacheFolder(context)
        return cacheFile?.absolutePath + File.separator + previewDirName
    }

    fun getSkinBasePath(context: Context): String? {
        val cacheFile: File? = FileUtil.getCacheFolder(context)
        return cacheFile?.absolutePath + File.separator + "_tmpskin_base.jpg"
    }

    /**
     * Returns null without a context; the File itself is put into the string template, which
     * renders as its path.
     */
    fun getSketchTempPath(context: Context?, index: Int): String? = if (context != null) "${FileUtil.getCacheFolder(context)}${File.separator}_tmpsketch_${index}.ppm" else null

    companion object {
        const val MAIN_CACHE_NAME = "cache_main"
    }
}
