/*
 * Reads an asset file fully into a string, closing the reader afterwards; failures propagate as
 * IOException.
 */
package com.evmelio.photo.surgery.uibody.util.colorpicker

import android.content.Context
import java.io.IOException

object AssetTextReader {

    @Throws(IOException::class)
    fun readAssetText(context: Context, fileName: String): String {
        context.assets.open(fileName).bufferedReader().use { return it.readText() }
    }
}
