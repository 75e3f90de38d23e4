package com.evmelio.photo.surgery.moreapp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.velvitia.base.util.DensityUtil
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.util.IntentUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

class MoreAppBuilder {

    private var context: Context? = null

    var activity: Activity? = null
    /**
     * One of the SHAPE_ constants. It is read when each image loads, so changing it affects later
     * loads only.
     */
    var shape = 0
    var borderWidth = 1f
    var borderColor = Color.WHITE
    var tracker: OnMoreAppClickListener? = null

    /**
     * Construct Builder with default shape and border settings.
     */
    constructor(activity: Activity?, context: Context?) {
        this.context = context
        this.activity = activity
    }

    constructor(
        activity: Activity?,
        context: Context?,
        shape: Int,
        borderColor: Int,
        borderWidth: Float
    ) {
        this.context = context
        this.activity = activity
        this.shape = shape
        this.borderColor = borderColor
        this.borderWidth = borderWidth
    }

    /**
     * Populate grid with three items per row. Immediately add rows to <i>linRoot</i> container.
     *
     * @param linRoot        container
     * @param listMore       iterator for content
     * @param textSize       text size in sp, not set if negative
     * @param textStyle      enable custom text color
     * @param colorText      color of text title
     */
    @JvmOverloads
    fun populateGrid(
        linRoot: LinearLayout,
        listMore: List<BannerItem>,
        textSize: Int = -1,
        textStyle: Boolean = false,
        colorText: Int = Color.WHITE
    ) {

        // draw all image banners in rows of three items
        var draw = 0
        val widthBanner = 3 // items per row
        // rows of three, the last one partly filled: 7 items give 3 rows, 6 give 2
        val countRows = (listMore.size + widthBanner - 1) / widthBanner

        while (draw < countRows) {

            // create row linear container
            val rowLinear = LinearLayout(context)
            rowLinear.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            rowLinear.orientation = LinearLayout.HORIZONTAL

            // no sets padding of this, all margins or paddings for all items
            // if need margin, set MarginParams to all items in iteration

            // populate columns, fill each row with items
            for (i in 0 until widthBanner) {

                // calc 'shift-index' plus i-current
                val index = draw * widthBanner + i

                // Past the end of the list, transparent tiles keep every row at three equal
                // columns, so the last row lines up with the rows above.
                if (index < listMore.size) {

                    // draw item while items remain
                    val item = listMore[index]

                    // create single item

                    // item container, could has many views
                    val itemLinear = LinearLayout(context)
                    // Width 0 with weight 1 splits the row width equally among the three tiles.
                    itemLinear.layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                    // Padding here is in raw pixels, not dp.
                    itemLinear.setPadding(10, 10, 10, 10)
                    itemLinear.gravity = Gravity.CENTER
                    itemLinear.orientation = LinearLayout.VERTICAL

                    // attach background-selector to single item
                    itemLinear.setBackgroundResource(R.drawable.selector_more_app)
                    itemLinear.isClickable = true
                    itemLinear.setOnClickListener(View.OnClickListener { v: View? ->
                        onTileClicked(
                            item,
                            v
                        )
                    })

                    // image view incapsulated to item
                    val iView = ImageView(context)

                    // 64 dp icon size
                    val gap = DensityUtil.dpToPx(context, 64)

                    iView.layoutParams = LinearLayout.LayoutParams(
                        gap,
                        gap
                    )

                    // set image if possible, fix https prefix
                    loadImage(iView, item.iconPath)

                    // set title right under image
                    val txtView = TextView(context)
                    txtView.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    txtView.gravity = Gravity.CENTER
                    txtView.text = item.marketTitle

                    // set custom text-size
                    if (textSize >= 0) {
                        txtView.textSize = textSize.toFloat()
                    }

                    // set custom text color
                    if (textStyle) {
                        txtView.setTextColor(colorText)
                    }

                    // set text padding
                    txtView.setPadding(5, 5, 5, 5)

                    // attach both view to item container
                    itemLinear.addView(iView)
                    itemLinear.addView(txtView)

                    // attach single item to row
                    rowLinear.addView(itemLinear)
                } else {

                    // create transparent tile (no has background)
                    // no has images and texts at any OnClick!

                    // item container, could has many views
                    val itemLinear = LinearLayout(context)
                    // This tile has the same weight as a real tile but no background, content or
                    // click listener.
                    itemLinear.layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                    itemLinear.setPadding(7, 7, 7, 7)
                    itemLinear.gravity = Gravity.CENTER
                    itemLinear.orientation = LinearLayout.VERTICAL

                    // attach single item to row
                    rowLinear.addView(itemLinear)
                }
            }
            // Rows are appended after existing children. linRoot is never cleared, so a second
            // call adds a second grid.
            linRoot.addView(rowLinear)

            // jump to next row
            ++draw
        }
    }

    /**
     * Universal vertical list of horizontal banners.
     */
    fun populateList(linRoot: LinearLayout, listMore: List<BannerItem>) {
        // poster height derived from Android display metrics
        var height = 160f * activity!!.resources.displayMetrics.density / 2
        // At density 2: 160 * 2 / 2 = 160, then * 0.45 = 72, which is then converted with dpToPx.
        height *= 0.45f

        // toInt truncates the fractional part before conversion.
        val posterHeight = DensityUtil.dpToPx(context, height.toInt())

        // set margin between banners
        val gap = DensityUtil.dpToPx(context, 5)

        // iterate full list and populate linRoot container
        for (i in listMore.indices) {
            val item: BannerItem = listMore[i]

            // container of title and image, create layout
            val linSpot = LinearLayout(context)
            val spotParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // LinearLayout margins do not collapse, so adjacent banners are 2 * gap apart.
            spotParams.setMargins(0, gap, 0, gap) // gap above and below
            linSpot.layoutParams = spotParams
            linSpot.orientation = LinearLayout.VERTICAL

            // set dark translucent background for spot and attach notify listener
            linSpot.setBackgroundColor(Color.argb(180, 30, 30, 30))
            linSpot.isClickable = true
            linSpot.setOnClickListener(View.OnClickListener { v: View? ->
                onBannerClicked(
                    item,
                    v
                )
            })

            // title text view
            val txtName = TextView(context)

            // set fixed params for title text
            txtName.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // set title text
            txtName.text = item.marketTitle

            // caption padding is half of the gap
            val halfGap = gap / 2
            txtName.setPadding(halfGap, halfGap, halfGap, halfGap)
            txtName.textSize = 16f

            // create immediately poster
            val imgPoster = ImageView(context)

            // set poster height
            imgPoster.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                posterHeight
            )
            // FIT_XY stretches the image to full width and posterHeight, ignoring its aspect
            // ratio.
            imgPoster.scaleType = ImageView.ScaleType.FIT_XY

            // set image if possible, fix https prefix
            loadImage(imgPoster, item.iconPath)

            // append banner-image to spot container
            linSpot.addView(txtName)
            linSpot.addView(imgPoster)

            // append spot container to items container (root)
            linRoot.addView(linSpot)
        }
    }

    fun Bitmap.applyShapeBorder(borderWidth: Float, borderColor: Int = Color.WHITE): Bitmap {
        // The border needs room on both sides. A 64x64 bitmap with borderWidth 1 gives a 66x66
        // result, centre (33, 33) and radius 32.
        val gap = (2 * borderWidth).toInt()
        // Integer halves, so an odd side loses half a pixel of radius.
        val radius = min(width / 2, height / 2).toFloat()
        val dstBitmap = Bitmap.createBitmap(
            width + gap,
            height + gap,
            Bitmap.Config.ARGB_8888
        )
        val centerX = width / 2 + borderWidth
        val centerY = height / 2 + borderWidth
        val paint = Paint()

        val canvas = Canvas(dstBitmap)
        // Clear to transparent so that only the mask drawn next counts for SRC_IN.
        canvas.drawARGB(0, 0, 0, 0)

        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL

        if (shape == SHAPE_CIRCLE) {
            canvas.drawCircle(centerX, centerY, radius, paint)
        } else {
            val rectF = RectF()
            // This sets left, top, right and bottom, so the rect covers the whole enlarged bitmap,
            // border margin included.
            rectF[0f, 0f, dstBitmap.width.toFloat()] = dstBitmap.height.toFloat()
            // Non-circle shapes use borderWidth as the corner radius and get no stroke.
            canvas.drawRoundRect(rectF, borderWidth, borderWidth, paint)
        }

        // SRC_IN keeps source pixels only where the mask was painted, which clips the bitmap to
        // the circle or rounded rect.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(this, borderWidth, borderWidth, paint)
        // Reset so that the border stroke draws over the image instead of being clipped by it.
        paint.xfermode = null

        // Only circles get a stroke, and only for a positive width.
        if (shape == SHAPE_CIRCLE && borderWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.color = borderColor
            paint.strokeWidth = borderWidth
            canvas.drawCircle(centerX, centerY, radius, paint)
        }
        return dstBitmap
    }

    /**
     * Loads the url into the view, switching appspot.com urls from HTTP to HTTPS.
     */
    private fun loadImage(view: ImageView, url: String?) {
        // With a null url nothing is loaded, and the view keeps whatever it showed before.
        if (url == null) return
        var url = url
        if (url.contains("appspot.com")) {
            url = url.replace("http://", "https://")
        }
        view.loadInto(url)
    }

    /**
     * Generic load of a Bitmap into this image view with Glide, shaped by <i>shape</i>.
     */
    fun <T> ImageView.loadInto(source: T) {
        // prepare bitmap request
        var request = Glide.with(this.context)
            .asBitmap()
            .load(source)

        // apply transformation due to shape
        request = if (shape == SHAPE_CIRCLE) request.apply(RequestOptions.circleCropTransform()) else if (shape == SHAPE_ROUNDED) request.apply(
            RequestOptions()
                    .transform(
                        com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(
                            6
                        )
                    )
        ) else request.apply(
            RequestOptions.circleCropTransform()
        )

        // pass the request through a Glide signature
        request = request.signature(
            ObjectKey(
                // signature changes once per day, so the image is requested again daily
                SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
                    ?: (System.currentTimeMillis() / 86400000).toString()
            )
        )

        // custom target to set the bitmap into the view
        request.into(object : com.bumptech.glide.request.target.BitmapImageViewTarget(this@loadInto) {
            // A null bitmap clears the view. The border is drawn only when borderWidth is
            // positive.
            override fun setResource(bitmap: Bitmap?) {
                // can draw both image and border or draw only image
                val drawable = if (bitmap == null) null else RoundedBitmapDrawableFactory.create(
                    this@loadInto.resources,
                    if (borderWidth > 0) bitmap.applyShapeBorder(
                        borderWidth,
                        borderColor
                    ) else bitmap
                )
                // Applied only for the circle shape and a non-null drawable.
                if (drawable != null && shape == SHAPE_CIRCLE) {
                    drawable.setCircular(true)
                }
                this@loadInto.setImageDrawable(drawable)
            }
        })
    }

    /**
     * Sets the click tracker listener.
     */
    fun resetTracker(listener: OnMoreAppClickListener?) {
        // Passing null stops click reporting.
        tracker = listener
    }

    /**
     * Does nothing when no activity is set.
     */
    private fun openUrl(url: String) {
        // open it in play store
        if (activity!= null)
        IntentUtil.openInPlayStore(activity!!, url)
    }

    /**
     * The tracker, if any, is notified before the store is opened.
     */
    private fun onTileClicked(item: BannerItem, v: View?) {
        if (tracker != null) {
            tracker!!.onAppClicked(
                SOURCE,
                item.marketTitle,
                item.marketUri
            )
        }

        // open it in play store
        openUrl(item.marketUri)
    }

    /**
     * Same tracking and store opening as a grid tile, reported under the same SOURCE.
     */
    private fun onBannerClicked(item: BannerItem, v: View?) {
        if (tracker != null) {
            tracker!!.onAppClicked(
                SOURCE,
                item.marketTitle,
                item.marketUri
            )
        }

        // open it in play store
        openUrl(item.marketUri)
    }

    /**
     * SHAPE_ values are compared by equality. Any value other than SHAPE_ROUNDED gets the circle
     * crop when loading.
     */
    companion object {
        /**
         * Source tag passed to the click tracker.
         */
        const val SOURCE = "moreapp"

        /**
         * Value for shape. Default shape.
         */
        const val SHAPE_DEFAULT = 0

        /**
         * Value for shape. Circled style.
         */
        const val SHAPE_CIRCLE = 1

        /**
         * Value for shape. Rectangle with rounded corners.
         */
        const val SHAPE_ROUNDED = 2
    }
}
