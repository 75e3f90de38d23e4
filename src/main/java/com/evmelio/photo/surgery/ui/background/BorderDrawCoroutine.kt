/*
 * Clears loading, hands the border bitmap to the surface view when it is a SurfaceViewBackground,
 * then refreshes it.
 */
package com.evmelio.photo.surgery.ui.background

import android.graphics.Bitmap

fun drawBorder(
    fragment: FragmentBackground,
    border: Bitmap
) {
    fragment.setLoading(false)
    (fragment.surfaceView as? SurfaceViewBackground)?.setBitmapDraw(border)
    fragment.refreshSurfaceView()
}
