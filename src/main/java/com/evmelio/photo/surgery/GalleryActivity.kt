/*
 * Gallery screen that builds a tabbed pager of picker fragments once media permission is
 * available, and loads media store items into a MediaSelectionStore view model. Permission results
 * from BasePermissionActivity either build the pager or show a button that retries the check. Each
 * loader delivery replaces the view model's source list and tells the photo and video page
 * fragments whether the item count changed. An empty or missing result instead ends the activity
 * with a failure extra. A consent helper is created first, the ad banner only after its callback
 * runs, and the ad is paused and shown with the activity lifecycle.
 */
package com.evmelio.photo.surgery

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evmelio.photo.surgery.fragment.BasePickerFragment
import com.evmelio.photo.surgery.fragment.MediaPagerAdapter
import com.evmelio.photo.surgery.fragment.MediaSelectionStore
import com.evmelio.photo.surgery.fragment.MediaStoreData
import com.evmelio.photo.surgery.fragment.MediaStoreDataLoader
import com.evmelio.photo.surgery.util.AdManager
import com.evmelio.photo.surgery.util.AppConfig
import com.evmelio.photo.surgery.util.UMPGoogleAds

class GalleryActivity : BasePermissionActivity(), View.OnClickListener, LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    private var viewPager: ViewPager2? = null
    private var pagerAdapter: MediaPagerAdapter? = null
    /**
     * Guards setupPager so repeated grants or button taps do not build a second adapter, tab
     * mediator or loader.
     */
    private var pagerInitialized = false
    var adHelper: AdManager? = null  // 광고 핼퍼 객체
    var consentHelper: UMPGoogleAds? = null // 동의 핼퍼
    private var viewModel: MediaSelectionStore? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ham_gallery)


        // The view model is scoped to this activity and survives configuration changes;
        // selectedIndex comes from EXTRA_LOAD_TYPE and defaults to LOAD_TYPE_PHOTO.
        viewModel = ViewModelProvider(this).get(MediaSelectionStore::class.java)
        viewModel!!.let {
            it.selectedIndex = intent.getIntExtra(EXTRA_LOAD_TYPE, LOAD_TYPE_PHOTO)
        }

        // The button is shown after a denial, and tapping it runs the check again, which may
        // prompt the user.
        findViewById<Button>(R.id.hg_btn_access_permission).setOnClickListener { v: View? ->
            if (checkMediaImagePermission()) {
                setupPager()
            }
        }
        // Consent is set up before the permission check, so the banner does not wait on storage
        // access.
        initConsent()
        if (checkMediaImagePermission()) {
            setupPager()
        }
    }

    override fun onDestroy() {
        adHelper?.let {
            // Destroys and drops the banner helper before the activity goes away.
            it.destroy(false)
            adHelper = null
        }
        super.onDestroy()
    }

    override fun onClick(v: View) {

    }

    override fun onPause() {
        adHelper?.pause(true)
        super.onPause()
    }

    override fun onResume() {
        adHelper?.showAd()
        super.onResume()
    }

    /**
     * Builds the pager for any request code, since this screen checks only one permission.
     */
    override fun onPermissionGranted(requestCode: Int) {
        setupPager()
    }

    override fun onPermissionDenied(requestCode: Int) {
        findViewById<View>(R.id.hg_btn_access_permission).visibility = View.VISIBLE
    }

    private fun setupPager() {
        // The button is hidden even when the pager already exists.
        findViewById<View>(R.id.hg_btn_access_permission).visibility = View.GONE
        if (pagerInitialized) {
            return
        }
        pagerInitialized = true
        viewPager = findViewById(R.id.hg_pager)
        pagerAdapter = MediaPagerAdapter(supportFragmentManager, lifecycle)
        viewPager?.let {
            it.adapter = pagerAdapter
            // Starts on page 1, the TAB_VIDEOS position, without animation.
            it.setCurrentItem(1, false)
            it.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Notifies page 0's fragment with false, the same flag onLoadFinished passes
                    // when the item count is unchanged.
                    if (position == 0) {
                        findPageFragment(0)?.onDataChanged(false)
                    }
                }
            })
        }
        // Position 0 takes the first entry of gallery_titles, and every other position takes the
        // second.
        TabLayoutMediator(findViewById<TabLayout>(R.id.hg_tablayout), viewPager!!) { tab, position ->
            when (position) {
                TAB_PHOTOS -> {
                    val tabTitles = resources.getStringArray(R.array.gallery_titles)
                    tab.setText(tabTitles[0])
                }

                TAB_VIDEOS -> {
                    val tabTitles = resources.getStringArray(R.array.gallery_titles)
                    tab.setText(tabTitles[1])
                }

                else -> {
                    val tabTitles = resources.getStringArray(R.array.gallery_titles)
                    tab.setText(tabTitles[1])
                }
            }
        }.attach()
        // 데이터로더 초기화
        LoaderManager.getInstance(this).initLoader(R.id.loader_id_media_store_data, null, this)
    }

    override fun onCreateLoader(
        id: Int,
        args: Bundle?
    ): Loader<List<MediaStoreData>> {
        return MediaStoreDataLoader(this) as Loader<List<MediaStoreData>>
    }

    override fun onLoadFinished(loader: Loader<List<MediaStoreData>>, data: List<MediaStoreData>?) {
        // needRefresh becomes true when there was no previous list, when the new data is null, or
        // when its size differs. Only size is compared, so 120 old items and 120 new items give
        // false even if the items differ.
        var needRefresh = false
        viewModel!!.let {
            // 새로운 데이터를 기존 데이터와 비교
            val newData = data?.let { data ->
                if(it.sourceItems == null||data.size!=it.sourceItems!!.size) needRefresh =true
                data
            } ?: kotlin.run {
                needRefresh =true
             return@run null
            }
            // The view model keeps the new list, null included, before the empty check below.
            it.sourceItems = data // 데이터 업데이트
            it.copyUniqueItems()
        }
        // With no items the activity ends with RESULT_CANCELED and EXTRA_LOAD_DATA_FAIL set to 1,
        // and no fragment is notified.
        if (data == null || data.size == 0) {
            // 데이터가 없는 경우 처리
            setResult(
                RESULT_CANCELED,
                Intent().putExtra(EXTRA_LOAD_DATA_FAIL, 1)
            )
            finish()
            return
        }
        // Either fragment may be null if the pager has not created it yet; the ?. calls then skip
        // it.
        val photoFrg = findPageFragment(TAB_PHOTOS)
        val videoFrg = findPageFragment(TAB_VIDEOS)
        photoFrg?.onDataChanged(needRefresh)
        videoFrg?.onDataChanged(needRefresh)
    }

    override fun onLoaderReset(loader: Loader<List<MediaStoreData>>) {
    }

    private fun findPageFragment(flag: Int): BasePickerFragment? {
        // Looks up a page by the tag "f" plus its position, for example "f1" for TAB_VIDEOS; it
        // returns null when no fragment has that tag or the fragment is not a BasePickerFragment.
        val fragment = supportFragmentManager.findFragmentByTag("f$flag")
        return fragment as? BasePickerFragment
    }

    private fun initAdBanner() {
        // A zero ad setting means no banner is created.
        if (AppConfig.adPage2 == 0) {
            return
        }

        // Without a consent helper, consent counts as verified and not applied.
        adHelper = AdManager(this, this,
            findViewById<LinearLayout>(R.id.hg_lin_advertise),
            AppConfig.adPage2,
            consentHelper?.isConsentVerified() ?: true, consentHelper?.isConsentApplied() ?: false
        )
    }

    private fun initConsent() {
        consentHelper = UMPGoogleAds(this, this,
            object : UMPGoogleAds.ConsentCallback {
                // isPersonalized is not used; the banner is created whenever the callback runs.
                override fun onConsentResult(isPersonalized: Boolean) {
                    initAdBanner()
                }
            }, false)
    }

    companion object {
        private val TAG = AppConfig.buildTag(GalleryActivity::class.java)

        val logTag: String
            get() = TAG

        /**
         * Page positions used by the tab titles and by findPageFragment.
         */
        const val TAB_PHOTOS = 0
        const val TAB_VIDEOS = 1
        const val TAB_ALBUMS = 2

        const val EXTRA_START_PATH="start_path"
        const val EXTRA_RESULT_TYPE="result_type"
        const val EXTRA_DELETE_PATH="delete_path"

        /**
         * Values read from EXTRA_LOAD_TYPE; LOAD_TYPE_VIDEO is 1.
         */
        const val LOAD_TYPE_PHOTO = 0
        const val LOAD_TYPE_VIDEO = LOAD_TYPE_PHOTO + 1
        const val MAX_RETRY_COUNT = 10
        const val EXTRA_LOAD_TYPE = "load_type" // 사진, 비디오등 선택할 미디어 타입
        const val EXTRA_LOAD_URI = "load_uri"

        const val EXTRA_LOAD_DATA_FAIL = "load_data_fail"
    }
}
