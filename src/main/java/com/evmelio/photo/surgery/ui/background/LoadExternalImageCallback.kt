package com.evmelio.photo.surgery.ui.background

import com.evmelio.photo.surgery.ui.BaseFragment

/**
 * Clears loading state on every callback, then shows the image and redraws or retries only if it
 * loaded.
 */
class LoadExternalImageCallback(
    private val fragment: FragmentBackground
) : BaseFragment.ImageCallback {

    override fun onImageLoaded(imageData: BaseFragment.ImageData) {
        fragment.setLoading(false)

        // A failed load only clears the loading state and is never retried.
        if (imageData.isLoaded) {
            (fragment.surfaceView as? SurfaceViewBackground)?.setBackgroundLoadImage(imageData.bitmap)
            // Retry while the attempt count is between 1 and 19, otherwise just redraw
            if (fragment.loadAttempts == 0 || fragment.loadAttempts >= 20) {
                (fragment.surfaceView as? SurfaceViewBackground)?.invalidate()
            } else fragment.retryLoad()
        }
    }
}
