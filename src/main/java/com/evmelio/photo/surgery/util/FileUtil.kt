/*
 * Builds file paths and folders for a photo editor and writes bitmaps as JPEG or PNG. Private
 * folders come from the app's external storage when it is mounted, with internal storage as the
 * fallback; the public Pictures folder is used only when external storage is mounted. Timestamped
 * and hashed names are formed under those folders, and nothing is kept between calls. On Android Q
 * and later, saveJpegImage and savePngImage insert into MediaStore; on older versions they write
 * the file directly and then ask the media scanner to index it.
 */
package com.evmelio.photo.surgery.util

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtil {

    // Safe file deletion
    @JvmStatic
    fun deleteFile(path: String?): Boolean {
        // A null or empty path returns false without touching the file system.
        if (path.isNullOrEmpty()) return false
        val f = File(path)
        // Directories are never deleted, and a missing file also gives false.
        return if (f.exists() && !f.isDirectory) f.delete() else false
    }

    // Folders
    @JvmStatic
    fun getCacheFolder(context: Context): File? {
        var dir: File? = null
        // The external cache is preferred while external storage is mounted; otherwise the
        // internal cache is used.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            dir = context.externalCacheDir
        }
        if (dir == null) {
            dir = context.cacheDir
        }
        // The crop folder is used only when both cache directories are null; the result of mkdirs
        // is ignored, so the returned directory may still not exist.
        if (dir == null) {
            dir = getCropFolder(context)
        } else if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    @JvmStatic
    fun getCropFolder(context: Context): File? {
        var dir: File? = null
        // Same fallback order as getCacheFolder, but with a "crop" subdirectory: external files
        // first, then a private app directory.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            dir = context.getExternalFilesDir("crop")
        }
        if (dir == null) {
            dir = context.getDir("crop", Context.MODE_PRIVATE)
        }
        // Existence is checked before mkdirs, so an existing folder is returned without being
        // created; null means no folder was found or it could not be made.
        return when {
            dir == null -> null
            dir.exists() -> dir
            dir.mkdirs() -> dir
            else -> null
        }
    }

    @JvmStatic
    fun getCropFilePath(context: Context, fixedFilename: String): String? {
        // A null crop folder gives a null path; the file name is appended unchanged and no file is
        // created.
        val crop = getCropFolder(context) ?: return null
        return "${crop.path}${File.separator}$fixedFilename"
    }

    private fun getPicturesFolder(context: Context): File? {
        var f: File? = null
        // No internal fallback here: unmounted storage gives null rather than a private directory.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // Public pictures folder
            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        } else { return null }
        if (f == null) {
            return null
        } else if (f.exists()) {
            return f
        } else if (f.mkdirs()) {
            return f
        }
        return null
    }

    private fun getPicturesSubfolder(context: Context, subfolder: String): File? {
        var f: File? = null
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        } else { return null }
        if (f == null) {
            return null
        }
        // The subfolder goes under the public Pictures folder, and mkdirs also creates Pictures if
        // it is missing.
        f = File("${f.absolutePath}${File.separator}$subfolder")
        if (f.exists()) {
            return f
        } else if (f.mkdirs()) {
            return f
        }
        return null
    }

    @JvmStatic
    fun fileExists(path: String?): Boolean {
        return File(path).exists()
    }

    @JvmStatic
    fun writeJpegFile(path: String?, bmp: Bitmap): Boolean {
        val file = File(path)
        try {
            // createNewFile returns false for an existing file, which is ignored; FileOutputStream
            // then truncates it, so an existing file is overwritten.
            file.createNewFile()
            val out = FileOutputStream(file)
            // Quality is 100; the compress result is returned as is, so false can leave a partly
            // written file behind.
            val written = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()
            return written
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Steps: insert a pending row, write the bytes through its file descriptor, then clear
     * IS_PENDING. When an IOException occurs, the row is deleted and the exception is rethrown to
     * saveJpegImage.
     */
    private fun insertJpegToMediaStore(context: Context, albumName: String, fileName: String, bitmap: Bitmap): Uri {
        val contentResolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis())
            // While IS_PENDING is true, the new item stays hidden from other apps until the final
            // update at the end of this method.
            put(MediaStore.MediaColumns.IS_PENDING, true)
            // Android 10+ : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // Android 10- : MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}")
        }
        val contentUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        try {
            contentUri!!.apply {
                val pfd = contentResolver.openFileDescriptor(contentUri, "w", null)
                pfd!!.fileDescriptor.also { fd ->
                    val out = FileOutputStream(fd)
                    val written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.close()
                    // The descriptor is closed before throwing so that the catch below can delete
                    // the row.
                    if (!written) { pfd.close(); throw IOException("JPEG not written") }
                }
                pfd.close()
                // This update sends the same values again, so IS_PENDING is still true afterwards.
                contentResolver.update(contentUri, contentValues, null, null)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            if (contentUri != null) contentResolver.delete(contentUri, null, null)
            throw e
        }
        // The values are cleared so that the last update changes only IS_PENDING, which makes the
        // item visible.
        contentValues.clear()
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
        contentResolver.update(contentUri!!, contentValues, null, null)
        return contentUri
    }

    private fun insertPngToMediaStore(context: Context, albumName: String, fileName: String, bitmap: Bitmap) {
        val contentResolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis())
            put(MediaStore.MediaColumns.IS_PENDING, true)
        }
        // Unlike the JPEG path, this inserts into the "external_primary" volume, sets no
        // RELATIVE_PATH and returns nothing.
        val contentUri = contentResolver.insert(
            MediaStore.Images.Media.getContentUri("external_primary"), contentValues)

        try {
            contentUri!!.apply {
                val pfd = contentResolver.openFileDescriptor(contentUri, "w", null)
                pfd!!.fileDescriptor.also { fd ->
                    val out = FileOutputStream(fd)
                    val written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.close()
                    if (!written) { pfd.close(); throw IOException("PNG not written") }
                }
                pfd.close()
                contentResolver.update(contentUri, contentValues, null, null)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            if (contentUri != null) contentResolver.delete(contentUri, null, null)
            throw e
        }
        contentValues.clear()
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
        contentResolver.update(contentUri!!, contentValues, null, null)
    }

    private fun writePngFile(path: String?, bmp: Bitmap): Boolean {
        val file = File(path)
        try {
            file.createNewFile()
            val out = FileOutputStream(file)
            val written = bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.close()
            return written
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }


    /**
     * Both streams are closed by use, even when reading or writing throws. read returns -1 at the
     * end; for example, a 2500-byte file is copied as 1024, 1024 and 452 bytes.
     */
    @Throws(IOException::class)
    fun copyFile(source: File?, destination: File?) {
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output ->
                var size: Int
                val buf = ByteArray(1024)
                while (input.read(buf).also { size = it } > 0) {
                    output.write(buf, 0, size)
                }
            }
        }
    }

    fun getTempCropPath(activity: Activity?): String? {
        if (activity == null) {
            return null
        }
        val tmpdir = getCacheFolder(activity.applicationContext)
        // The name is fixed, so each call returns the same cache path and a later save overwrites
        // the earlier one.
        return "$tmpdir${File.separator}_tmp_cropsave.jpg"
    }

    // Image path in the app files folder, named by the MD5 of hashBase
    fun getHashedImagePath(hashBase: String, context: Context): String? {
        val targetDir = getAppFilesFolder(context)
        if (targetDir == null) {
            return null
        }
        // The same hashBase always yields the same file name, so saving again replaces the earlier
        // image.
        return "${targetDir.path}${File.separator}IMG_${md5(hashBase)}.jpg"
    }

    fun newTimestampedCropPath(context: Context): String? {
        val cropDir = getCropFolder(context)
        if (cropDir == null) { return null }
        // The timestamp has second resolution, so two calls within the same second give the same
        // path.
        val timeStamp = SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(Date())
        return "${cropDir.path}${File.separator}IMG_$timeStamp.jpg"
    }


    fun getAppFilesFolder(context: Context): File? {
        val res: File?
        res = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // External app files are used when storage is mounted, otherwise internal files; mkdir
            // creates only the last directory level.
            context.getExternalFilesDir(null)
        } else {
            context.filesDir
        }
        if (res != null) {
            if (!res.exists()) {
                res.mkdir()
            }
        }
        return res
    }

    fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        // For content URIs, the display name is taken from the first row of the provider's query.
        if (uri.scheme == "content") {
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(uri, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                }
            } catch (_: IllegalStateException) {
                return null
            } catch (_: UnsupportedOperationException) {
                return null
            } finally {
                // The cursor is closed on every exit, including the early returns above.
                if (cursor != null) { cursor.close() }
            }
        }
        if (result == null) {
            // Fallback to the last path segment: "/storage/pics/a.jpg" gives "a.jpg", and a path
            // without '/' is kept whole.
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        return result
    }

    fun md5(s: String): String {
        return try {
            // Create MD5 Hash
            val digest = MessageDigest
                .getInstance("MD5")
            // Kotlin's toByteArray encodes as UTF-8, so the hash depends on the UTF-8 bytes.
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String (bytes below 0x10 give a single digit)
            val hexString = StringBuffer()
            for (aMessageDigest in messageDigest) {
                // The mask turns a signed byte into 0..255; for example, byte -1 becomes 255 and
                // is written "ff".
                hexString.append(Integer.toHexString(0xFF and aMessageDigest.toInt()))
            }
            hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            ""
        }
    }

    fun newCropOutputPath(context: Context): String? {
        val cropDir = getPicturesFolder(context) ?: return null
        val timeStamp = SimpleDateFormat("yyyMMdd_HHmmss",
            Locale.KOREAN).format(Date())
        // The name ends in ".jpg.crop" and goes straight into public Pictures; when storage is not
        // mounted, null is returned.
        return "${cropDir.path}${File.separator}IMG_$timeStamp.jpg.crop"
    }
    fun createImageFile(context: Context, appPath: String): File? {
        // Only a File object is returned; the subfolder may be created here, but the image file
        // itself is not.
        var targetDir = getPicturesSubfolder(context, appPath)
        if (targetDir != null) {
            val timeStamp: String = SimpleDateFormat("yyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val publicFilePath = "${targetDir.path}${File.separator}IMG_$timeStamp.jpg"
            return File(publicFilePath)
        } else {
            return null
        }
    }

    fun getPublicImagePath(context: Context, appPath: String): String? {
        var targetDir = getPicturesSubfolder(context, appPath)
        if (targetDir != null) {
            // Same naming as createImageFile but returns the path string; both save methods below
            // call this on older Android versions.
            val timeStamp: String = SimpleDateFormat("yyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val publicFilePath = "${targetDir.path}${File.separator}IMG_$timeStamp.jpg"
            return publicFilePath
        } else {
            return null
        }
    }

    fun getPicturesFilePath(context: Context, filePath: String): String? {
        val table = getPicturesFolder(context)
        if (table == null) {
            return null
        }
        return "${table.path}${File.separator}${filePath}"
    }

    fun getShareImagePath(context: Context): String {
        // Throws NullPointerException when no app files folder is available, so callers rely on
        // storage being present.
        val dir = getAppFilesFolder(context)!!
        // Fixed name: each share overwrites the previous share image.
        return "${dir.absolutePath}${File.separator}IMG_SHARE.jpg"
    }

    fun renameFile(from: String?, to: String?): Boolean {
        // Failure is reported only as false; no exception is thrown for a failed rename.
        return File(from).renameTo(File(to))
    }

    /** Saves the picture to the device gallery; returns its uri (null if the pictures folder can't be had). */
    fun saveJpegImage(context: Context, bmp: Bitmap): Uri? {
        val filePath: String?
        val uri: Uri
        // From Android Q the image goes through MediaStore; earlier versions write to a public
        // Pictures subfolder and broadcast a scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss",
                Locale.getDefault()).format(Date())
            val fileName = "IMG_$timeStamp.jpg"
            uri = try {
                insertJpegToMediaStore(context, "BodyPlastic", fileName, bmp)
            } catch (e: IOException) {
                Toast.makeText(context, "Failed to save the photo.", Toast.LENGTH_SHORT).show()
                return null
            }
            // On this branch filePath is only the display name, used in the toast below.
            filePath = fileName
        }
        else {
            val packName: String = AppConfig.APP_PATH
            // Null when storage is not mounted or the APP_PATH subfolder under Pictures cannot be
            // created.
            filePath = getPublicImagePath(context, packName)

            if (filePath == null) {
                Toast.makeText(context,
                    "Failed to import the public photos folder.", Toast.LENGTH_SHORT).show()
                return null
            }
            val written = writeJpegFile(filePath, bmp)

            val file = File(filePath)
            if (!written) {
                Toast.makeText(context, "Failed to save the photo.", Toast.LENGTH_SHORT).show()
                return null
            }
            uri = Uri.fromFile(file)
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        }
        // Both branches reach this success toast only after the image was written.
        Toast.makeText(context, "Saved : $filePath", Toast.LENGTH_SHORT).show()
        return uri
    }

    fun savePngImage(context: Context, bmp: Bitmap) {
        val filePath: String?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This uses a two-digit year, unlike the three-letter year pattern in the path helpers
            // above.
            val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss", Locale.KOREAN).format(Date())
            val fileName = "IMG_$timeStamp.png"
            try {
                insertPngToMediaStore(context, "BodyPlastic", fileName, bmp)
            } catch (e: IOException) {
                Toast.makeText(context, "Failed to save the photo.", Toast.LENGTH_SHORT).show()
                return
            }
            filePath = fileName
        }
        else {
            val packName: String = AppConfig.APP_PATH
            // Swaps the extension, so ".../IMG_x.jpg" becomes ".../IMG_x.png"; a null path stays
            // null through the safe calls.
            filePath = getPublicImagePath(context, packName)?.removeSuffix(".jpg")?.plus(".png")

            if (filePath == null) {
                Toast.makeText(context,
                    "Failed to import the public photos folder.", Toast.LENGTH_SHORT).show()
                return
            }
            val written = writePngFile(filePath, bmp)

            val file = File(filePath)
            if (!written) {
                Toast.makeText(context, "Failed to save the photo.", Toast.LENGTH_SHORT).show()
                return
            }
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        }
        // Unlike saveJpegImage, nothing is returned, so callers learn the outcome only through the
        // toasts.
        Toast.makeText(context, "Saved : $filePath", Toast.LENGTH_SHORT).show()
    }
}
