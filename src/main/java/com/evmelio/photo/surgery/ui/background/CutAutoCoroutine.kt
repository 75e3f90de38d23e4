/*
 * Runs a cut on the processor with a copy of the original and the mask: automatic when the
 * snapshot is visible, manual otherwise. It stores the label and returned bounds on the snapshot,
 * then passes the copy to applyCutMask on the main dispatcher.
 */
package com.evmelio.photo.surgery.ui.background

import android.graphics.Bitmap
import android.graphics.Rect
import com.evmelio.photo.surgery.cutpa.CutSnapshot
import com.evmelio.photo.surgery.util.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cutAutoCoroutine(
    fragment: FragmentBackground,
    original: Bitmap,
    cut: CutSnapshot,
    mask: Bitmap,
    label: String
) {
    // Mutable RGB_565 copy, so the original bitmap is not given to the processor; this copy, not
    // mask, is later applied as the mask.
    val save = original.copy(Bitmap.Config.RGB_565, true)
    val cachePath = fragment.model.getBackgroundCachePath(fragment.requireContext())
    // Only the automatic path gets the cache path.
    val result = if (cut.visible)
        AppConfig.processor.cutAuto(
            save,
            mask,
            cachePath,
            label,
            cut.path.penType
        ) else
        AppConfig.processor.cutManual(
            save,
            mask,
            label,
            cut.path.penType
        )
    cut.label = label
    // The result is read as left, top, right and bottom, so it needs at least four values.
    cut.bounds = Rect(result[0], result[1], result[2], result[3])
    // Label and bounds are set before this switch, so applyCutResult sees them.
    withContext(Dispatchers.Main) {
        applyCutMask(fragment, save, cut)
    }
}
