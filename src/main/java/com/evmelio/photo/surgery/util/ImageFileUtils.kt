package com.evmelio.photo.surgery.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** The file path behind an image uri (IntentUtil.getPathFromIntent): a file uri's path, else the media store's DATA column. */
object ImageFileUtils {
    fun getPathFromUri(context: Context?, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path
        val cursor = context?.contentResolver?.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null) ?: return null
        cursor.use { return if (it.moveToFirst()) it.getString(0) else null }
    }
}
