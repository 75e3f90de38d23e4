/*
 * Shows the photo at galleryData().sourceUri() in an HPhotoView for cropping, then saves the
 * chosen crop region to a new file. On view creation, processCheckImageSize finds the image's full
 * size, either from ImageSizeReader or, as a fallback, from a Glide decode in loadImageSize.
 * loadScaledBitmap then loads a screen-sized preview into the photo view. The crop button runs
 * cropAndEdit and then cropAndSave, which reloads the source at a size based on the compress level
 * and cuts out the crop rect. mOriginalSize and mBitmapSize are shared state: cropAndSave maps the
 * crop rect through them, so it depends on the preview having loaded first.
 */
package com.evmelio.photo.surgery.util.hgallery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.util.AppConfig
import com.evmelio.photo.surgery.util.BitmapUtil2
import com.evmelio.photo.surgery.util.FileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

class FragmentPhotos : BaseGalleryFragment() {

    val TAG = " [ FragmentPhotos ] "

    /**
     * Set from the layout in onCreateView. Every later use skips or reports an error when it is
     * null.
     */
    private var mPhotoView : HPhotoView? = null

    /**
     * Full size of the source image, recorded by loadScaledBitmap. Until then it holds the
     * 1024x1024 default.
     */
    private var mOriginalSize = Point(1024, 1024)

    /**
     * Pixel size of the preview bitmap actually handed to the photo view. cropAndSave treats the
     * crop rect as being in these coordinates.
     */
    private var mBitmapSize = Point(1024, 1024)

    private fun computeScaledSize(rect: RectF, modRectSize : Point): Point {

        val WScale : Float = mBitmapSize.x.toFloat() / rect.width()
        val HScale : Float = mBitmapSize.y.toFloat() / rect.height()

        return Point(min(mOriginalSize.x, (modRectSize.x * WScale).toInt()),
            min(mOriginalSize.y, (modRectSize.y * HScale).toInt()))
    }

    /**
     * Records the full size and loads a preview scaled so that the image's longer side fits a
     * share of the screen. It returns early if the fragment is detached or has no view, since the
     * Glide callbacks below need a live view.
     */
    private fun loadScaledBitmap(width: Int, height: Int, uri : Uri) {

        if (isDetached || view == null) {
            return
        }

        val photoView = mPhotoView ?: return

        mOriginalSize.set(width, height)

        val vdimen = BitmapUtil2.getScreenSize(requireActivity())

        // Preview bounds are 90% of screen width and 75% of screen height.
        val vdim =
            Size((vdimen.width * 0.9f).toInt(), (vdimen.height * 0.75f).toInt())

        // Only the longer side is fitted. For example, a 4000x3000 image on a 1080x2340 screen
        // gives vdim 972x1755 and wdf = 972/4000 = 0.243, so the preview is 972x729.
        val wdf: Float = if (width > height) {
            vdim.width.toFloat() / width.toFloat()
        } else {
            vdim.height.toFloat() / height.toFloat()
        }

        // Capped at 1 so that images smaller than the bounds are not enlarged.
        val vsf: Float = if (wdf > 1.0f) 1.0f else wdf

        val bmpSize = Point((width * vsf).toInt(), (height * vsf).toInt())

        // The preview skips the memory cache, and DATA keeps the source data in Glide's disk cache
        // for later loads of the same uri.
        val options: RequestOptions = RequestOptions()
            .override(bmpSize.x, bmpSize.y)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .skipMemoryCache(true)

        Glide.with(requireContext())
            .asBitmap()
            .load(uri)
            .apply(options)
            .into(object: CustomTarget<Bitmap>() {

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                    // The load is asynchronous, so the view may have been destroyed by the time it
                    // completes.
                    if (isDetached || view == null) {
                        return
                    }

                    // Taken from the decoded bitmap rather than bmpSize, because Glide's
                    // downsampling may not return exactly the override size.
                    mBitmapSize.set(resource.width, resource.height)

                    try {
                        photoView.bitmap = resource
                        photoView.setOriginalSize(mOriginalSize)
                        photoView.setCurrentModeForCropEdit(1)
                        photoView.recomputeMatrix()
                        photoView.refresh()
                        showProgress(false)
                    } catch (t: OutOfMemoryError) {
                        galleryActivity()?.showMessage("Low memory. Please exit and relaunch the app.")
                    }

                }
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    showProgress(false)
                }
            })

    }

    private fun processCheckImageSize(uri : Uri) {

        // Runs on the main dispatcher inside the fragment's lifecycle scope, so the coroutine is
        // cancelled with the lifecycle.
        lifecycleScope.launch(Dispatchers.Main) {

            val imageSize = ImageSizeReader.getImageSizeFromUri(
                requireActivity().applicationContext,
                uri
            )

            if (imageSize != null) {
                imageSize.let {
                    // The width and height read from the uri are passed through getRotatedSize
                    // before being used as the full size.
                    val rotationSize = ImageSizeReader.getRotatedSize(
                        requireActivity().applicationContext, uri, it.first, it.second
                    )

                    loadScaledBitmap(rotationSize.first, rotationSize.second, uri)
                }
            } else {
                // When no size can be read, a full Glide decode supplies it instead.
                loadImageSize(uri)
            }

        }
    }

    private fun cropAndEdit() {

        // Ignores the click while gallery data reports processing or the fragment is detached.
        if (galleryData().isProcessing() || isDetached) {
            return
        }

        val rect = mPhotoView?.rectCrop

        if (rect == null) {
            galleryActivity()?.showMessage("Couldn't find rect information. Please try again")
            return
        }

        cropAndSave(rect)

    }

    private fun cropAndSave(rect: RectF) {

        if (isDetached || galleryData().isProcessing()) {
            return
        }

        // Destination path for the cropped file, which is passed to onCropSaved when the save
        // finishes.
        val savedFileName = FileUtil.createCropFilePath(requireActivity())

        if (galleryData().sourceUri() == null || savedFileName.isNullOrEmpty()) {
            galleryActivity()?.showMessage("Original image load failed. Please try again")
            return
        }

        val cAppSetting = AppConfig.getCompressLevel(requireActivity())

        // Target output dimensions for the whole image at the configured compress level.
        val compFileSz =
            BitmapUtil2.getCompressedSize(
                mOriginalSize.x,
                mOriginalSize.y,
                cAppSetting)

        var modRect = Point()
        var modImageSize = Point()

        // Share of the displayed bitmap covered by the crop rect along its longer side
        var fratio : Float = if (rect.width() > rect.height()) {
            rect.width() / mBitmapSize.x
        } else {
            rect.height() / mBitmapSize.y
        }

        // A zero or negative share would make the division below blow up, so 0.1 is used instead.
        if (fratio <= 0.0f) {
            fratio = 0.1f
        }

        // Keep the requested image no larger than the original
        val minRatio = max(compFileSz.x.toFloat() / mOriginalSize.x, compFileSz.y.toFloat() / mOriginalSize.y)
        // Raising fratio to at least minRatio keeps compFileSz / fratio within mOriginalSize on
        // both axes. For example, with a 4000x3000 original, a 2000x1500 target and a 972x729
        // preview, a crop 486 wide gives fratio 0.5, so the image is loaded at 4000x3000 and the
        // cut region is about 2000 wide.
        if (fratio < minRatio) {
            fratio = minRatio
        }

        modImageSize = Point((compFileSz.x / fratio).toInt(), (compFileSz.y / fratio).toInt())

        val fBmptoOrig : Float = modImageSize.x.toFloat() / mBitmapSize.x

        modRect = Point((rect.width() * fBmptoOrig).toInt(), (rect.height() * fBmptoOrig).toInt())

        // The override is a request, not a guarantee, so onResourceReady scales by the size
        // actually returned.
        val requestBuilder = Glide.with(requireContext())
            .asBitmap()
            .load(galleryData().sourceUri())
            .override(modImageSize.x, modImageSize.y)

        showProgress(true, true)

        requestBuilder
            .into(object: CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                }
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                    // Per-axis factors from preview coordinates to loaded-bitmap coordinates. The
                    // crop rect's edges are scaled by them to find the source region.
                    val wOrifBmp = resource.width.toFloat() / mBitmapSize.x
                    val hOrifBmp = resource.height.toFloat() /  mBitmapSize.y

                    val srcRect = Rect((rect.left * wOrifBmp).toInt(),
                        (rect.top * hOrifBmp).toInt(),
                        (rect.right * wOrifBmp).toInt(),
                        (rect.bottom * hOrifBmp).toInt())

                    // The destination starts at the origin, so the new bitmap holds exactly the
                    // source region.
                    val dstRect = Rect(0, 0, srcRect.width(), srcRect.height())

                    val bitmap = Bitmap.createBitmap(
                        dstRect.width(),
                        dstRect.height(),
                        Bitmap.Config.ARGB_8888
                    )

                    val canvas = Canvas(bitmap)
                    canvas.drawBitmap(resource, srcRect, dstRect, null)

                    FileUtil.saveBitmap(savedFileName, bitmap)

                    showProgress(false, true)

                    // The activity is told about the saved file only after the bitmap has been
                    // written and progress hidden. A failed load only hides progress and shows no
                    // message.
                    galleryActivity()?.onCropSaved(savedFileName)
                }
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    showProgress(false, true)
                }
            })

    }

    /**
     * Wires the cancel and crop buttons, shows progress, and starts the size check. Progress stays
     * visible until loadScaledBitmap's callback or a failure path hides it.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        inflateLayout(inflater, container, R.layout.fragment_hg_photos)

        val view : View? = rootView()

        if (view != null) {

            mPhotoView = view.findViewById(R.id.hp_pview_crop)

            val cancelBtn : View = view.findViewById(R.id.hp_linbtn_crop_cancel)
            cancelBtn.setOnClickListener {
                galleryActivity()?.cancelCrop()
            }

            val cropBtn : View = view.findViewById(R.id.hp_linbtn_crop_edit)
            cropBtn.setOnClickListener {
                cropAndEdit()
            }

        }

        showProgress(true, true)

        if (galleryData().sourceUri() == null) {
            galleryActivity()?.showMessage("Failed to load image")
            showProgress(false, true)
        } else {
            // The cast cannot fail here because the null case was handled above.
            processCheckImageSize(galleryData().sourceUri() as Uri)
        }

        return rootView()
    }

    /**
     * Decodes the whole image with no override, so the decoded bitmap's dimensions serve as the
     * full size for loadScaledBitmap. AT_MOST only allows downsampling.
     */
    fun loadImageSize(uri : Uri) {

        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .skipMemoryCache(true)
            .downsample(DownsampleStrategy.AT_MOST)

        Glide.with(requireContext())
            .asBitmap()
            .load(uri)
            .apply(options)
            .into(object: CustomTarget<Bitmap>() {

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                    loadScaledBitmap(resource.width, resource.height, uri)

                }
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    galleryActivity()?.showMessage("Failed to load image info.")
                    super.onLoadFailed(errorDrawable)
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
