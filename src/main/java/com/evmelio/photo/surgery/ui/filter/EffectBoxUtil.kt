/*
 * Builds the effect picker entries from two parallel tables of icons and names, and renders an
 * effect onto a bitmap through the app's image processor. applyEffect first asks the view model
 * for a per-type output path. If a file already exists there, it is loaded into a new bitmap.
 * Otherwise the base bitmap is saved, the type's raw pattern images are copied into the pattern
 * directory, and the processor is asked to sketch with them. Both branches return a new RGB_565
 * bitmap of the base bitmap's size.
 */
package com.evmelio.photo.surgery.ui.filter

import android.content.Context
import android.graphics.Bitmap
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.adapter.ItemData
import com.evmelio.photo.surgery.ui.ViewModelMain
import com.evmelio.photo.surgery.util.AppConfig
import com.evmelio.photo.surgery.util.FileUtil

object EffectBoxUtil {
    val TAG = " [ EffectBoxUtil ] "

    private val EFFECT_ICONS = intArrayOf(
        R.drawable.icon100_filter1,
        R.drawable.icon100_filter2,
        R.drawable.icon100_filter3,
        R.drawable.icon100_filter4,
        R.drawable.icon100_filter5,
        R.drawable.icon100_filter6,
        R.drawable.icon100_filter7,
        R.drawable.icon100_filter8,
        R.drawable.icon100_filter9,
        R.drawable.icon100_filter10,
        R.drawable.icon100_filter11,
    )
    private val EFFECT_NAMES = arrayOf(
        "Hard Pencil",
        "Soft Pencil",
        "Color Pencil",
        "Light Toon",
        "Toon-art",
        "CopperPlate",
        "WaterColor1",
        "WaterColor2",
        "Layer Pencil",
        "Two Tone",
        "Old print",
    )

    /**
     * Appends one item per effect, with ids of index + 3001 (3001 to 3011). All four table fields
     * of every item share one single-element IntArray, so a write through any of them is seen by
     * all.
     */
    fun fillEffectList(list: ArrayList<ItemData>) {
        val values = IntArray(1)
        // EFFECT_NAMES is read with the same index, so both tables must keep the same length and
        // order (eleven entries each).
        for (i in EFFECT_ICONS.indices) {
            val item = ItemData().apply {
                itemId = i + 3001
                style = 2
                imageResId = EFFECT_ICONS[i]
                imagePath = ""
                label = EFFECT_NAMES[i]
                this.valueTable = values
                this.redTable = values
                this.greenTable = values
                this.blueTable = values
            }
            list.add(item)
        }
    }

    fun getEffectNames(): Array<String> = EFFECT_NAMES

    fun getEffectIcons(): IntArray = EFFECT_ICONS

    /**
     * Returns null when the context is null or when any path lookup or pattern extraction fails.
     */
    fun applyEffect(context: Context?, type: Int, model: ViewModelMain, bmpBase: Bitmap): Bitmap? {
        val context = context ?: return null
        var prefix = "pencil"
        var resId = intArrayOf(R.raw.pencil1)

        // Types 1 to 5 share the pencil pattern, and any type outside 1 to 11 keeps the pencil
        // defaults set above.
        when (type) {
            1 -> {
                resId = intArrayOf(R.raw.pencil1)
                prefix = "pencil"
            }
            2 -> {
                resId = intArrayOf(R.raw.pencil1)
                prefix = "pencil"
            }
            3 -> {
                resId = intArrayOf(R.raw.pencil1)
                prefix = "pencil"
            }
            4 -> {
                resId = intArrayOf(R.raw.pencil1)
                prefix = "pencil"
            }
            5 -> {
                resId = intArrayOf(R.raw.pencil1)
                prefix = "pencil"
            }
            6 -> {
                resId = intArrayOf(R.raw.simplepen1)
                prefix = "simplepen"
            }
            7 -> {
                resId = intArrayOf(R.raw.oil1)
                prefix = "oil"
            }
            8 -> {
                resId = intArrayOf(R.raw.wet1, R.raw.wet2)
                prefix = "wet"
            }
            9 -> {
                resId = intArrayOf(R.raw.softpen1, R.raw.softpen2)
                prefix = "softpen"
            }
            10 -> {
                resId = intArrayOf(R.raw.pink1, R.raw.pink2)
                prefix = "pink"
            }
            // The charcoal type pairs its own first pattern with the second soft pen pattern, and
            // both are stored under charcoal file names.
            11 -> {
                resId = intArrayOf(R.raw.charcoal1, R.raw.softpen2)
                prefix = "charcoal"
            }
        }
        val path = model.getSketchTempPath(context, type) ?: return null
        " !!!======> $type : $path"
        if (FileUtil.fileExists(path)) {
            val bmpTarget = Bitmap.createBitmap(bmpBase.width, bmpBase.height, Bitmap.Config.RGB_565)
            AppConfig.processor.loadPPM(bmpTarget, path)
            return bmpTarget
        } else {
            // 패턴파일 압축풀기.
            val cachePath = model.getMainCachePath(context) ?: return null
            model.saveMainBitmap(context, bmpBase)

            var patternName = ""
            // Each resource is copied under the prefix plus its one-based index, e.g. type 8
            // writes wet1.jpg and wet2.jpg. After the loop, patternName holds the pattern
            // directory path, not a file name.
            for (i in 1..resId.size) {
                patternName = prefix + i + ".jpg"
                patternName =
                    PatternFileUtil.extractRawPatternDir(context, resId[i - 1], patternName)
                        ?: return null
            }
            val bmpTarget = Bitmap.createBitmap(bmpBase.width, bmpBase.height, Bitmap.Config.RGB_565)
            // The processor receives the first pattern's full path and the pattern count, e.g. the
            // pattern directory plus /wet1.jpg and 2 for type 8. It also gets the type and the
            // output path checked above.
            AppConfig.processor.startSketchMultiPattern(
                cachePath,
                bmpTarget,
                "$patternName/${prefix}1.jpg",
                resId.size,
                type,
                path
            )
            return bmpTarget
        }
    }
}
