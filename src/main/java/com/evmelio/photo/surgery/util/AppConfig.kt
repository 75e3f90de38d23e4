package com.evmelio.photo.surgery.util

import android.app.Activity
import android.content.Context
import androidx.core.content.FileProvider
import java.io.File
import com.evmelio.photo.surgery.HamProcessing
import com.evmelio.photo.surgery.moreapp.BannerItem
import com.evmelio.photo.surgery.moreapp.MoreAppItem
import org.json.JSONObject

/**
 * App-wide settings: build constants and the values the server config sets.
 */
object AppConfig {

    /** The folder, under the public pictures folder, that saved photos go to. */
    const val APP_PATH = "BodyPlastic"

    /** Picks the header script (ServerUrls): 0 and others Google, 2 T store, 3 Naver. */
    @JvmField
    var storeType = 0

    /** Banner setup (AdManager.TYPE_*) of the crop and gallery screens; 0 shows no banner. */
    @JvmField
    var adPage2 = 1

    /** Banner setup (AdManager.TYPE_*) of the older screens; 0 shows no banner. */
    @JvmField
    var adType = 1

    /** Banner setup (AdManager.TYPE_*) of the all-in-one editor. */
    @JvmField
    var adUnitType = 1

    @JvmField
    var noAds = false

    /** Templates unlocked by a share (template tool; prefs s_width, s_longlegs, s_invtriangle). */
    @JvmField
    var unlockedWidth = false

    @JvmField
    var unlockedLongLegs = false

    @JvmField
    var unlockedInvTriangle = false

    /** Shows the guide tools' extra drawing (triangle mesh, waist guide picture). */
    @JvmField
    var configLoaded = false

    /** Whether the all-in-one editor shows a popup banner (MoreAppJsonParser.MODE_NONE: none). */
    @JvmField
    var popupBannerType = 0

    /** Side, in pixels, of a filter or background thumbnail in the all-in-one editor's lists. */
    @JvmField
    var thumbSize = 150

    /** Side, in pixels, of the square filter thumbnails the editor renders. */
    const val DEFAULT_ROW_HEIGHT = 150

    /** Whether the new-template introduction has been shown in this process. */
    @JvmField
    var expertAlertShown = false

    /** Offers the image file at path to other apps (the share chooser), as a content uri of the app's FileProvider. */
    @JvmStatic
    fun shareImageFile(activity: Activity, path: String) =
        IntentUtil.shareImage(activity, FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path)))

    /** The image routines (native-lib). */
    @JvmStatic
    val processor: HamProcessing
        get() = HamProcessing.getInstance()

    /** The side, in pixels, of the square filter thumbnails. */
    const val BMP_SIZE = 160

    /** The longest side, in pixels, of the photo the crop screen shows and hands to the editor. */
    @JvmStatic
    fun getMaxPreviewWidth(context: Context): Int = 1280

    /** More-app entries (MoreAppGridBuilder) and popup banners (PopupBannerView) from the server config. */
    @JvmField
    val moreApps: MutableList<MoreAppItem> = ArrayList()

    @JvmField
    val popupBanners: MutableList<BannerItem> = ArrayList()

    @JvmStatic
    fun buildTag(cls: Class<*>): String = "[ " + cls.simpleName + " ]"

    /** A fade out: 255 until progress (0..1) reaches start, then down to 0 at the end. */
    @JvmStatic
    fun computeAlpha(progress: Double, start: Double): Int =
        if (progress <= start) 255 else (255 * (1 - progress) / (1 - start)).toInt().coerceIn(0, 255)

    /** Applies the server config (the JSON that IntroActivity fetched or cached). */
    @JvmStatic
    fun applyConfig(json: JSONObject) {
        adType = MoreAppJsonParser.getIntOrDefault(json, "ad_type", adType)
        adPage2 = MoreAppJsonParser.getIntOrDefault(json, "ad_page2", adPage2)
        adUnitType = MoreAppJsonParser.getIntOrDefault(json, "ad_unit_type", adUnitType)
        noAds = json.optBoolean("no_ads", noAds)
        MoreAppJsonParser.parseWeightedMoreApps(json, moreApps)
        popupBannerType = MoreAppJsonParser.parsePbItemsAndType(json, popupBanners)
    }
}
