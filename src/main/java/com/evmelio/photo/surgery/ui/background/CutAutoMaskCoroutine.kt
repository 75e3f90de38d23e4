/*
 * Clears loading, sets the bitmap as the surface view's mask, and applies the cut snapshot before
 * refreshing the overlay and surface view.
 */
package com.evmelio.photo.surgery.ui.background

import android.graphics.Bitmap
import com.evmelio.photo.surgery.cutpa.CutSnapshot

fun applyCutMask(
    fragment: FragmentBackground,
    mask: Bitmap,
    cut: CutSnapshot
) {
    fragment.setLoading(false)
    (fragment.surfaceView as? SurfaceViewBackground)?.setBitmapMask(mask)
    fragment.applyCutResult(cut)
    fragment.refreshOverlay()
    fragment.refreshSurfaceView()
}
