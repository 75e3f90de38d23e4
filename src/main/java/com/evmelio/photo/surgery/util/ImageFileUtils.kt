package com.evmelio.photo.surgery.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** File paths of images that come as Uris. */
object ImageFileUtils {

    /** The file path of a file: Uri, or the DATA column of a content: Uri; null when there is none. */
    @JvmStatic
    fun getPathFromUri(context: Context?, uri: Uri?): String? {
        if (uri == null) return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (context == null) return null
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
            if (c.moveToFirst()) return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
        }
        return null
    }
}
