/*
 * Clears loading, sets the mask, refreshes the overlay and invalidates the view, applying no cut
 * snapshot.
 */
package com.evmelio.photo.surgery.ui.background

import android.graphics.Bitmap

fun applySmartCutMask(
    fragment: FragmentBackground,
    mask: Bitmap
) {
    fragment.setLoading(false)
    (fragment.surfaceView as? SurfaceViewBackground)?.setBitmapMask(mask)
    fragment.refreshOverlay()
    (fragment.surfaceView as? SurfaceViewBackground)?.invalidate()
}
