/*
 * Shows a two-page tabbed gallery of media-store items and closes itself when there is nothing to
 * show. A MediaStoreLoader fills the activity-scoped GalleryViewModel, and both MediaFragment
 * pages are then told to refresh from it. If the load comes back empty, the activity finishes with
 * RESULT_FAIL. Setup runs from onCreate when shouldInit() allows it, or later through onStartup.
 * Ads are created only after the consent callback answers, and the ad manager is then resumed,
 * paused and destroyed along with the activity.
 */
package com.evmelio.photo.surgery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import androidx.annotation.NonNull;

import com.google.ads.consent.ConsentStatus;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.evmelio.photo.surgery.fragment.GalleryPagerAdapter;
import com.evmelio.photo.surgery.fragment.GalleryViewModel;
import com.evmelio.photo.surgery.fragment.MediaFragment;
import com.evmelio.photo.surgery.fragment.MediaStoreData;
import com.evmelio.photo.surgery.fragment.MediaStoreLoader;
import com.evmelio.photo.surgery.util.AdManager;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.ConsentCallback;
import com.evmelio.photo.surgery.util.ConsentManager;

import java.util.List;

public class HamGallery extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    static final String TAG = AppConfig.getTag(HamGallery.class );

    /**
     * These are this class's own result codes: RESULT_FAIL equals Activity.RESULT_CANCELED (0),
     * and RESULT_OK here is 1, not Activity.RESULT_OK (-1).
     */
    public static final int RESULT_FAIL = 0;
    public static final int RESULT_OK = 1;

    public static final int REQUEST_CODE_GALLERY = 10;

    public static final String LOAD_DATA_FAIL_KEY = "load_data_fail";

    public static final String LOAD_TYPE_KEY = "load_type";

    public static final String LOAD_URI_KEY = "load_uri";

    /**
     * A returning screen sets this extra to tell onActivityResult whether a path was started or
     * deleted.
     */
    public static final String RESULT_TYPE_KEY = "result_type";
    public static final int RESULT_TYPE_NONE = 0;
    public static final int RESULT_TYPE_DELETE = 1;
    public static final int RESULT_TYPE_START = 2;

    public static final String START_PATH_KEY = "start_path";
    public static final String DELETE_PATH_KEY = "delete_path";

    /**
     * Scoped to this activity, so it survives configuration changes and holds both loadType and
     * the loaded mediaList.
     */
    private GalleryViewModel viewModel;

    private ViewPager2 pager = null;
    private GalleryPagerAdapter pagerAdapter = null;

    /**
     * Stays null until the consent callback runs with a nonzero AppConfig.adType, so every
     * lifecycle use checks for null.
     */
    AdManager adManager = null;
    ConsentManager consentManager = null;

    @Override
    public void onClick(View view) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results from REQUEST_CODE_GALLERY that report the platform's Activity.RESULT_OK are
        // handled here.
        if (requestCode == REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK) {
            int result_type = data.getIntExtra(RESULT_TYPE_KEY, RESULT_TYPE_NONE);
            if (result_type == RESULT_TYPE_START){
                String path = data.getStringExtra(START_PATH_KEY);
                new StringBuilder().append("HamGallery : onActivityResult : path : ").append(path).append(" ===========");

                // A START result closes this gallery as well.
                finish();

            }else if (result_type == RESULT_TYPE_DELETE){
                String path = data.getStringExtra(DELETE_PATH_KEY);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ham_gallery);

        // 뷰모델의 할당
        ViewModelProvider factory = new ViewModelProvider(this);
        viewModel = factory.get(GalleryViewModel.class);

        Intent intent = getIntent();

        // Defaults to 0 when the launching intent carries no load type.
        viewModel.loadType = intent.getIntExtra(LOAD_TYPE_KEY, 0);


        // Consent is requested before and independently of init, so ads can appear even while
        // setup is deferred.
        initConsent();

        // When shouldInit() is false, setup waits until the base class calls onStartup.
        if (shouldInit()) {
            init();
        }
    }

    @Override
    protected void onResume() {
        if (adManager != null) {
            adManager.resume();
        }
        super.onResume();
    }


    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pause(true);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            // The field is cleared after destroy so that later callbacks skip the released
            // manager.
            adManager.destroy(false);
            adManager = null;
        }

        super.onDestroy();
    }





    @Override
    void onStartup(int requestCode) {

        // This is the deferred setup path, used when onCreate skipped init.
        init();
    }

    @Override
    void onResumeLoad(int requestCode) {

    }

    private void init(){


        pager = findViewById(R.id.hg_pager);

        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), getLifecycle());
        pager.setAdapter(pagerAdapter);

        // Opens on the second page (index 1) without a scroll animation.
        pager.setCurrentItem(1, false);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrollStateChanged(int position) {
                super.onPageScrollStateChanged(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Each time onPageSelected reports page 0, that page reloads its list with false.
                if (position == 0){
                    // The result is null if page 0's fragment has not been created yet.
                    MediaFragment fragment = getPageFragment(0);
                    if (fragment != null) {
                        fragment.refreshList(false);
                    }
                }
            }
        });

        TabLayout tabLayout = findViewById(R.id.hg_tablayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                tabLayout,
                pager,
                new TabLayoutMediator.TabConfigurationStrategy(){

                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

                        // Page 0 takes the first title and every other position takes the second.
                        String[] vals = getResources().getStringArray(R.array.gallery_titles);
                        if (position == 0){
                            tab.setText(vals[0]);
                        }
                        else{
                            tab.setText(vals[1]);
                        }

                    }
                });
        // The mediator links the tabs to the pager; it runs after setAdapter so the pager already
        // has pages.
        tabLayoutMediator.attach();

        // After recreation, initLoader reconnects to the existing loader instead of starting a new
        // one, and results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(R.id.loader_id_media_store_data, null, this);

    }



    // 프래그먼트 멤버 얻기
    private MediaFragment getPageFragment(int page_category) {

        FragmentManager mng = getSupportFragmentManager();

        // Pages are found by the tag "f" plus the page number, so page 1 is "f1"; the method
        // returns null when no such fragment exists or it is not a MediaFragment.
        Fragment fm = mng.findFragmentByTag("f" + page_category);
        if (fm!=null && fm instanceof MediaFragment) {
            MediaFragment pageFragment = (MediaFragment) fm;
            return pageFragment;
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreData>> loader) {


    }

    @Override
    public void onLoadFinished(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {

        boolean isLoadNew = false;

        // A load counts as new when it is the first load, is empty, or changes the item count. For
        // example, 120 items followed by 121 gives true, while 120 followed by another 120 gives
        // false even if the items differ.
        if (data == null || data.size() == 0 || viewModel.mediaList == null || data.size() != viewModel.mediaList.size()){
            // 최초로 로드된 경우 또는 데이터의 수가 변경된 경우
            isLoadNew = true;
        }

        // The list is stored before notifyChanged so that observers read the new data.
        viewModel.mediaList = data;
        viewModel.notifyChanged();

        // An empty or null result ends the gallery, and the caller receives RESULT_FAIL with
        // LOAD_DATA_FAIL_KEY set to 1.
        if (data == null || data.size() == 0){
            setResult(RESULT_FAIL, new Intent().putExtra (LOAD_DATA_FAIL_KEY, 1));
            finish();

        } else {

            // Both pages refresh with the same isLoadNew flag; a page whose fragment does not
            // exist yet is skipped.
            MediaFragment fragment1 = getPageFragment(0);
            MediaFragment fragment2 = getPageFragment(1);

            if (fragment1 != null) {
                fragment1.refreshList(isLoadNew);
            }

            if (fragment2 != null) {
                fragment2.refreshList(isLoadNew);
            }
        }


    }


    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int i, Bundle bundle) {
        // The same loader type is returned whatever id or bundle is passed in.
        return new MediaStoreLoader(this);
    }


    private void showAdvertise(boolean show, boolean isPersonalized) {

        // An adType of 0 turns ads off entirely, and adManager stays null.
        if (AppConfig.adType == 0) {
            return;
        }

        LinearLayout adContainer = findViewById(R.id.hg_lin_advertise);

        // Each consent result builds a new manager and overwrites the field.
        adManager = new AdManager(this,
                this,
                adContainer,
                AppConfig.adType,
                isPersonalized,
                show);
    }

    private void initConsent() {

        consentManager = new ConsentManager(this, new ConsentCallback() {
            @Override
            public void onConsentResult(boolean show, ConsentStatus status) {
                // Ads are personalized only for ConsentStatus.PERSONALIZED; every other status
                // passes false.
                showAdvertise(show, status == ConsentStatus.PERSONALIZED);
            }
        });
    }
}
