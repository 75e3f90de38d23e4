/*
 * Manages the app's ad display: a bottom banner from either Google AdMob or Kakao AdFit, placed in
 * the given container, plus one Google rewarded interstitial. The constructor picks the banner
 * network from the requested type and consent flags and starts loading it right away. For the
 * reward types, a banner that fails to load triggers refresh, which hides the current banner and
 * switches to the other network. The rewarded ad is loaded by setCallbackAndLoad and played by
 * showRewardedAd. The private AdTiming object records when an ad was shown and when a reward was
 * earned, and the interval checks read those times to decide whether to reload or gate the next
 * ad.
 */
package com.evmelio.photo.surgery.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.kakao.adfit.ads.AdListener
import com.kakao.adfit.ads.ba.BannerAdView
import java.util.ArrayList
import java.util.Collections

/**
 * linRoot receives every banner view this class creates, and destroy empties it. The two consent
 * flags are kept and also decide how each AdMob request is built.
 */
class AdManager(
    private val context: Context,
    private val activity: Activity,
    linRoot: LinearLayout,
    adType: Int,
    personalizedAd: Boolean,
    restrictedConsent: Boolean
) {

    /**
     * A banner view is created only the first time its network becomes current; refresh reuses an
     * existing view and just shows it again.
     */
    private var kakaoAdView: BannerAdView? = null
    private var admobAdView: AdView? = null
    private var rewardedInterstitial: RewardedInterstitialAd? = null

    /**
     * Holds which banner network is active, STATE_ADMOB or STATE_KAKAO; it stays STATE_NONE when
     * adType matches neither branch in init, and then no banner is loaded.
     */
    private var currentType = STATE_NONE
    private var initialized = false
    private var personalizedAd = true
    private var restrictedConsent = false
    private var adType = TYPE_KAKAO
    private var callback: AdCallback? = null

    private var linRoot: LinearLayout
    /**
     * The one timing record for the rewarded ad, written by the load and show callbacks and by
     * handleReward, and read by the interval checks.
     */
    private var adTiming = AdTiming()

    init {
        var finalType = adType
        this.linRoot = linRoot
        // TYPE_RANDOM resolves to one of the two reward types with equal chance, so the starting
        // network is picked at random per instance.
        if (adType == TYPE_RANDOM) {
            val arr = ArrayList<Int>()
            arr.add(TYPE_ADMOB_REWARD_B)
            arr.add(TYPE_ADMOB_REWARD_A)
            Collections.shuffle(arr)

            finalType = arr.get(0)
        }
        this.adType = finalType
        this.personalizedAd = personalizedAd
        this.restrictedConsent = restrictedConsent
        // Restricted consent overrides whatever type was chosen, including a random one, and
        // forces a plain AdMob banner, which is also not a reward type, so failures never switch
        // networks.
        if (restrictedConsent)
            this.adType = TYPE_ADMOB

        // Reward type A and plain AdMob start on AdMob, reward type B and Kakao start on Kakao;
        // for example TYPE_RANDOM resolving to TYPE_ADMOB_REWARD_B gives a Kakao banner.
        when (this.adType) {
            TYPE_ADMOB_REWARD_A, TYPE_ADMOB  -> {
                // Google
                currentType = STATE_ADMOB
                val adId = "YOUR_ADMOB_BANNER_UNIT_ID"
                loadAdmobBanner(adId, linRoot)
            }
            TYPE_ADMOB_REWARD_B, TYPE_KAKAO -> {
                // Kakao
                currentType = STATE_KAKAO
                val adId = "YOUR_ADFIT_CLIENT_ID"
                loadKakaoBanner(adId, linRoot)
            }
        }
    }


    /**
     * Builds a new AdFit view, adds it to the container and loads it; callers must check
     * kakaoAdView first, since each call adds another view to linRoot.
     */
    private fun loadKakaoBanner(adId: String, linRoot: LinearLayout) {

        kakaoAdView = BannerAdView(context)
        kakaoAdView?.apply {
                setClientId(adId)
                val listener: AdListener = object : AdListener {
                    override fun onAdLoaded() {
                    }

                    override fun onAdFailed(errorCode: Int) {
                        // The currentType check skips a late failure from a banner that is no
                        // longer the active network.
                        if (currentType == STATE_KAKAO) {
                            if (isRewardType())
                                refresh()
                        }
                    }

                    override fun onAdClicked() {
                    }
                }

                setAdListener(listener)

                linRoot.addView(this)
                this.loadAd()
            }

    }

    /**
     * Same steps as the Kakao banner, but the view needs its adaptive size and unit id set before
     * loadAd, and the request honors the consent flags.
     */
    private fun loadAdmobBanner(adId: String, linRoot: LinearLayout) {
        admobAdView = AdView(context)
        admobAdView?.let {

            // Here, we determine the adaptive banner ad size based on the ad container's
            // width. This gets the ad container's current width and converts it to DP. This value
            // is used for requesting the most optimal banner size from the SDK.
            val adSize: AdSize?
            adSize = computeAdSize(linRoot)

            it.adSize = adSize
            it.adUnitId = adId
            it.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)

                    if (isRewardType()) {
                        val errorCode: Int = loadAdError.getCode()

                        // Only internal errors and no-fill cause a switch; other load errors, for
                        // example a network error, leave the failed banner in place.
                        if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR
                            || errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            refresh()
                        }
                    }
                }
            }
            linRoot.addView(it)
            it.loadAd(buildAdRequest())
        }
    }

    private fun buildAdRequest(): AdRequest {
        // The npa extra is added only when consent is restricted and personalized ads are off; in
        // every other combination a plain request is sent.
        return if (restrictedConsent && !personalizedAd) {
            // Request non-personalized ads only.
            val extras = Bundle()
            extras.putString("npa", "1")

            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        } else {
            // Else use default ad request
            AdRequest.Builder().build()
        }
    }

    /**
     * Converts the container width in pixels to dp and asks for an anchored adaptive banner of
     * that width in the current orientation.
     */
    private fun computeAdSize(anyView: LinearLayout): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        // If the ad hasn't been laid out, default to the full screen width.
        val adSize: AdSize
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: android.view.WindowMetrics =
                activity.windowManager.currentWindowMetrics
            val bounds: android.graphics.Rect = windowMetrics.bounds
            var adWidthPixels: Float = anyView.width.toFloat()
            // A container that has not been laid out yet reports width 0, so the full window width
            // is used instead.
            if (adWidthPixels == 0f) {
                adWidthPixels = bounds.width().toFloat()
            }
            // For example 1080 px at density 2.75 gives 392 dp after truncation.
            val adWidth: Int = (adWidthPixels / activity.resources.displayMetrics.density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        } else {
            val display = activity.windowManager.defaultDisplay
            val outMetrics: DisplayMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density: Float = outMetrics.density
            var adWidthPixels: Float = anyView.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        }
        return adSize
    }




    // ==============
    // Functions
    // ==============


    private fun toggleType(currentType: Int, type: Int): Int {
        // Flips between the two banner states; for example STATE_KAKAO gives STATE_ADMOB. Any
        // other value, such as STATE_NONE, comes back unchanged because it matches no branch and
        // then equals currentType.
        var newType = type
        when (type) {
            STATE_KAKAO -> {
                newType = STATE_ADMOB
            }
            STATE_ADMOB -> {
                newType = STATE_KAKAO
            }
        }

        newType = if (currentType == newType)
            currentType
        else
            newType

        return newType
    }

    /**
     * Only the two reward types let a banner load failure switch networks.
     */
    private fun isRewardType(): Boolean {
        return adType == TYPE_ADMOB_REWARD_A
                || adType == TYPE_ADMOB_REWARD_B
    }

    private fun refresh() {
        // pause(false) hides the outgoing banner with GONE as well as pausing it, so only the
        // incoming banner stays visible in the shared container.
        pause(false)
        // refresh passes the same value twice, so the result is the other network for ADMOB or
        // KAKAO, and nothing happens for STATE_NONE.
        var newType = toggleType(currentType, currentType)
        when (newType) {
            STATE_KAKAO -> {
                currentType = STATE_KAKAO
                if (kakaoAdView == null) {
                    val adId = "YOUR_ADFIT_CLIENT_ID"
                    loadKakaoBanner(adId, linRoot)
                } else {
                    showAd()
                }
            }
            STATE_ADMOB -> {
                currentType = STATE_ADMOB
                if (admobAdView == null) {
                    val adId = "YOUR_ADMOB_BANNER_UNIT_ID"
                    loadAdmobBanner(adId, linRoot)
                } else {
                    showAd()
                }
            }
        }
    }



    /**
     * Makes the current network's banner visible and resumes it; does nothing if that view was
     * never created.
     */
    fun showAd() {
        when (currentType) {
            STATE_KAKAO -> {
                if (kakaoAdView != null) {
                    kakaoAdView!!.setVisibility(View.VISIBLE)
                    kakaoAdView!!.resume()
                }
            }
            STATE_ADMOB -> {
                if (admobAdView != null) {
                    admobAdView!!.setVisibility(View.VISIBLE)
                    admobAdView!!.resume()
                }
            }
        }
    }

    fun setCallback(callback: AdCallback) {
        this.callback = callback
    }

    /**
     * Returns false without side effects if no rewarded ad is loaded; otherwise clears the ready
     * flag before showing, so isRewardedReady is false until a new reward arrives.
     */
    fun showRewardedAd(): Boolean {
        val ad = rewardedInterstitial ?: return false
        adTiming.active = false

        ad.setFullScreenContentCallback(
            object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    super.onAdClicked()
                }

                // The ad is dropped after it is dismissed or fails to show, so getRewardStatus
                // falls back to loading or none and setCallbackAndLoad must run again before the
                // next show.
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    callback?.onAdDismissed()
                    rewardedInterstitial = null
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    callback?.onAdFailedToShow()

                    rewardedInterstitial = null
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                }

                // loadedAt is stamped when the ad appears on screen, not when it finishes loading;
                // the 120 second checks count from here.
                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    adTiming.loadedAt = System.nanoTime()
                    callback?.onAdShown()
                }

            }
        )
        rewardedInterstitial?.show(activity) { rewardItem: RewardItem ->
            handleReward(rewardItem)
        }
        return true
    }

    /**
     * Runs from the show call's reward listener; it marks the reward as ready and starts the 300
     * second recent-reward window.
     */
    private fun handleReward(rewardItem: RewardItem) {
        adTiming.active = true
        adTiming.rewardedAt = System.nanoTime()
        callback?.onRewardEarned()
    }

    /**
     * The load is asynchronous, and its callback reads this.callback only when it fires, so
     * storing the callback after starting the load still reaches the caller.
     */
    fun setCallbackAndLoad(callback: AdCallback?) {
        loadRewardedInterstitial()
        this.callback = callback
    }

    /**
     * Destroys and drops both banner views and removes every view from the container; the rewarded
     * ad and AdTiming are left as they are.
     */
    fun destroy(fromActivity: Boolean) {
        if (kakaoAdView != null) {
            kakaoAdView!!.destroy()
            kakaoAdView = null
        }
        if (admobAdView != null) {
            admobAdView!!.destroy()
            admobAdView = null
        }
        linRoot.removeAllViews()
    }

    val isInitialized: Boolean
        get() = initialized

    fun isShortIntervalOver(): Boolean {
        val current = System.nanoTime()
        // Nanosecond difference divided by 1e9; for example an ad shown 90 seconds ago gives 90.0,
        // so the result is false until 120 seconds have passed.
        val diffTime = (current - adTiming.loadedAt) / 1_000_000_000.0  // time diff in seconds
        return diffTime >= 120
    }

    // 0: ready, 1: loading, 2: none
    fun getRewardStatus(): Int {
        // A loaded ad wins over the loading flag; 2 means no ad is held and no load is in
        // progress.
        if (rewardedInterstitial != null) {
            return 0
        }
        if (adTiming.loading) {
            return 1
        }
        return 2
    }

    /**
     * True only when both windows have passed: at least 120 seconds since the last rewarded ad
     * appeared and at least 300 seconds since the last reward; for example 200 seconds after
     * showing but 250 after a reward gives false.
     */
    fun shouldReloadRewarded(): Boolean {
        var diffTime = (System.nanoTime() - adTiming.loadedAt) / 1_000_000_000.0  // time diff in seconds
        if (diffTime < 120) {
            return false
        }

        val minutes = 300 // 5 min
        diffTime = (System.nanoTime() - adTiming.rewardedAt) / 1_000_000_000.0  // time diff in seconds
        if (diffTime < minutes) {
            return false
        }

        return true
    }

    /**
     * Reads the flag set by handleReward and cleared by showRewardedAd and resetRewardedReady.
     */
    fun isRewardedReady(): Boolean {
        return adTiming.active
    }

    /**
     * True within 300 seconds of the last reward; for example 299.9 seconds gives true and 300
     * gives false.
     */
    fun isRecentlyRewarded(): Boolean {
        val current = System.nanoTime()
        val minutes = 300 // 5 min
        val diffTime = (current - adTiming.rewardedAt) / 1_000_000_000.0  // time diff in seconds
        return diffTime < minutes
    }

    private fun loadRewardedInterstitial() {
        // Starts a request only when none is in progress and no ad is held, so repeated calls do
        // not stack loads or replace a loaded ad.
        if (!adTiming.loading) {
            if (rewardedInterstitial == null) {
                adTiming.loading = true
                val adRequest: AdRequest =
                    buildAdRequest()

                RewardedInterstitialAd.load(
                    context,
                    "YOUR_ADMOB_REWARDED_INTERSTITIAL_UNIT_ID",
                    adRequest,
                    object : RewardedInterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            // Handle the error.
                            super.onAdFailedToLoad(adError)
                            // Clearing the loading flag on failure allows the next
                            // setCallbackAndLoad to try again.
                            adTiming.loading = false
                            rewardedInterstitial = null
                            // The callback hears only of a failed load. A successful load just
                            // stores the ad; getRewardStatus then returns 0.
                            callback?.onAdFailedToLoad()
                        }

                        override fun onAdLoaded(ad: RewardedInterstitialAd) {
                            super.onAdLoaded(ad)

                            rewardedInterstitial = ad
                            adTiming.loading = false
                            // Ad successfully loaded.
                        }
                    }
                )
            }
        }
    }

    /**
     * fromActivity true only pauses the banner and keeps its visibility, for lifecycle pauses;
     * false also hides it, as refresh needs before switching networks.
     */
    fun pause(fromActivity: Boolean) {
        when (currentType) {
            STATE_KAKAO -> {
                if (kakaoAdView != null) {
                    if (!fromActivity) {
                        kakaoAdView!!.setVisibility(View.GONE)
                    }
                    kakaoAdView!!.pause()
                }
            }
            STATE_ADMOB -> {
                if (admobAdView != null) {
                    if (!fromActivity) {
                        admobAdView!!.setVisibility(View.GONE)
                    }
                    admobAdView!!.pause()
                }
            }
        }
    }

    /**
     * Lets the caller consume a reward so isRewardedReady reads false until the next reward.
     */
    fun resetRewardedReady() {
        adTiming.active = false
    }

    // ==============
    // Inner Classes
    // ==============

    companion object {
        /**
         * Requested ad types passed to the constructor; the two reward types enable switching
         * networks after a banner failure.
         */
        const val TYPE_ADMOB = 1
        const val TYPE_KAKAO = 2
        const val TYPE_ADMOB_REWARD_A: Int = 11
        const val TYPE_ADMOB_REWARD_B: Int = 12
        const val TYPE_RANDOM: Int = 20

        /**
         * Values of currentType, naming which banner network is active.
         */
        const val STATE_NONE: Int = 0
        const val STATE_ADMOB: Int = 1
        const val STATE_KAKAO: Int = 2
        const val STATE_CLOSED: Int = 3

        val TAG: String = AppConfig.buildTag(AdManager::class.java)

        const val STATE_DEFAULT: Int = 0
    }

    /**
     * Times come from System.nanoTime, so they are only compared with each other within one run of
     * the process; loading guards against parallel loads and active marks an unconsumed reward.
     */
    private class AdTiming {
        var active: Boolean = false
        var loadedAt: Long = 0
        var rewardedAt: Long = 0
        var loading: Boolean = false

        fun deactivate() {
            active = false
        }
    }

    /**
     * onAdFailedToLoad comes from the rewarded load, onAdShown, onAdDismissed and onAdFailedToShow
     * from the full-screen callback, and onRewardEarned from handleReward.
     */
    interface AdCallback {
        fun onAdDismissed();

        fun onRewardEarned();

        fun onAdFailedToShow();

        fun onAdFailedToLoad()
        fun onAdShown()
    }
}
