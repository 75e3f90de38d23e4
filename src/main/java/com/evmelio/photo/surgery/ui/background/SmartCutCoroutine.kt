/*
 * Makes an RGB_565 bitmap the size of the mask and passes it, the mask and the cache path to the
 * processor's smart cut. It then applies that bitmap on the main dispatcher.
 */
package com.evmelio.photo.surgery.ui.background

import android.graphics.Bitmap
import com.evmelio.photo.surgery.util.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun smartCutCoroutine(
    fragment: FragmentBackground,
    mask: Bitmap
) {
    // This new bitmap, not mask, becomes the surface view's mask.
    val save = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.RGB_565)
    AppConfig.processor.backgroundSmartCut(
        mask,
        save,
        fragment.model.getBackgroundCachePath(fragment.requireContext()),
        0
    )
    withContext(Dispatchers.Main) {
        applySmartCutMask(fragment, save)
    }
}
