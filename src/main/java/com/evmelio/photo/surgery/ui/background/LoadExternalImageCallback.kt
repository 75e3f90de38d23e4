package com.evmelio.photo.surgery.ui.background

import com.evmelio.photo.surgery.cutpa.CutBackgrounds
import com.evmelio.photo.surgery.ui.BaseFragment

/**
 * Clears loading state on every callback, then, only if it loaded, shows the image and redraws it
 * or runs the chosen background effect on it.
 */
class LoadExternalImageCallback(
    private val fragment: FragmentBackground
) : BaseFragment.ImageCallback {

    override fun onImageLoaded(imageData: BaseFragment.ImageData) {
        fragment.setLoading(false)

        // A failed load only clears the loading state and is never retried.
        if (imageData.isLoaded) {
            (fragment.surfaceView as? SurfaceViewBackground)?.setBackgroundLoadImage(imageData.bitmap)
            // Effects 1 to 19 run on the new image; none (0) and the scenes (20 and up) only redraw
            if (fragment.backgroundEffect == CutBackgrounds.BG_ORIGINAL || fragment.backgroundEffect >= CutBackgrounds.SCENE_20) {
                (fragment.surfaceView as? SurfaceViewBackground)?.invalidate()
            } else fragment.runBgProcessTask()
        }
    }
}
