/*
 * Runs GalleryActivity under Robolectric over a TestMediaStore of generated images. The tests
 * check the photo grid, tap results in normal and picker mode, the result sent back to
 * MainActivity when there are no images, the permission-denied button, and which banner the ad box
 * shows. The helpers open, photoGrid and banner are package-visible and poll with Wait.until until
 * the loaded state appears. AppConfig.adPage2 and the "stub.ads.fail.admob" property are global,
 * so resetAds restores them after every test.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.evmelio.photo.surgery.util.AdManager;
import com.evmelio.photo.surgery.util.AppConfig;
import com.google.android.gms.ads.AdView;
import com.kakao.adfit.ads.ba.BannerAdView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void resetAds() {
        // The ad test sets these process-wide values; without this reset they would carry into
        // later tests.
        AppConfig.adPage2 = 1;
        System.clearProperty("stub.ads.fail.admob");
    }

    static GalleryActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume; only the activity is kept.
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        return c.get();
    }

    /** The photos tab's grid, once it lists {@code count} items. */
    static RecyclerView photoGrid(GalleryActivity gallery, int count) throws InterruptedException {
        ViewPager2 pager = gallery.findViewById(R.id.hg_pager);
        // Switches to the photos page without a smooth scroll, so no animation has to finish.
        pager.setCurrentItem(GalleryActivity.TAB_PHOTOS, false);
        // A one-element array lets the polling lambda hand back the grid it finds.
        RecyclerView[] grid = new RecyclerView[1];
        Wait.until("the photo grid", () -> {
            // Until the fragment tagged "f0" and its view exist, this poll returns false and
            // Wait.until tries again.
            androidx.fragment.app.Fragment f = gallery.getSupportFragmentManager().findFragmentByTag("f0");
            if (f == null || f.getView() == null) return false;
            grid[0] = f.getView().findViewById(R.id.fgp_list);
            // Measures and lays out the list by hand at 320 x 400 on each poll, so the
            // RecyclerView binds child views; without a layout getChildCount stays 0 and the
            // caller could not tap a child.
            grid[0].measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            grid[0].layout(0, 0, 320, 400);
            return grid[0].getAdapter() != null && grid[0].getAdapter().getItemCount() == count && grid[0].getChildCount() == count;
        });
        return grid[0];
    }

    @Test
    public void photosTabListsTheImagesAndATapOpensTheCropScreen() throws Exception {
        List<Uri> uris = TestMediaStore.install(dir.getRoot(), 3, 120, 90);
        GalleryActivity gallery = open(new Intent());
        RecyclerView grid = photoGrid(gallery, 3);
        // Waits for the third thumbnail's drawable so the screenshot shows loaded images.
        Wait.until("thumbnails", () -> ((android.widget.ImageView) grid.getChildAt(2).findViewById(R.id.fgi_iv)).getDrawable() != null);
        AppStart.saveScreen(gallery, "gallery-photos");

        // The first child is the newest image, which is the last one installed.
        Wait.tap(grid, grid.getChildAt(0));
        Intent crop = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // Newest first: the last image (its date is the latest) heads the grid.
        assertEquals(uris.get(2), crop.getParcelableExtra(CropActivity.EXTRA_URI));
    }

    @Test
    public void photosAtTheStorageRootWithNoBucketNameAreListed() throws Exception {
        TestMediaStore.install(dir.getRoot(), 2, 120, 90);
        // The rows then report no bucket name, and the grid must still list both of them.
        TestMediaStore.bucket = null;
        photoGrid(open(new Intent()), 2);
    }

    @Test
    public void inPickerModeATapReturnsTheUri() throws Exception {
        List<Uri> uris = TestMediaStore.install(dir.getRoot(), 3, 120, 90);
        // Load type 2 is the picker mode this test exercises.
        GalleryActivity gallery = open(new Intent().putExtra(GalleryActivity.EXTRA_LOAD_TYPE, 2));
        RecyclerView grid = photoGrid(gallery, 3);
        Wait.tap(grid, grid.getChildAt(1));
        ShadowActivity shadow = shadowOf(gallery);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // With newest first, the three URIs appear in the order 2, 1, 0, so child 1 is still
        // uris.get(1).
        assertEquals(uris.get(1), shadow.getResultIntent().getData());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void withNoImagesTheScreenEndsWithLoadDataFailAndHomeSaysSo() throws Exception {
        TestMediaStore.install(dir.getRoot(), 0, 1, 1);
        // The gallery button only records the intent under Robolectric, so the test opens the
        // gallery with that intent and later hands the result back by hand.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.main_btn_gallery).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        GalleryActivity gallery = open(started);
        Wait.until("the screen to end", gallery::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        // The default of 0 would mean the extra is absent; 1 marks the load failure.
        assertEquals(1, shadowOf(gallery).getResultIntent().getIntExtra(GalleryActivity.EXTRA_LOAD_DATA_FAIL, 0));

        // Robolectric does not route the result between activities, so it is delivered to home
        // directly.
        shadowOf(home).receiveResult(started, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(home.getString(R.string.main_no_photos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedPermissionShowsTheAccessButton() throws Exception {
        TestMediaStore.install(dir.getRoot(), 1, 10, 10);
        GalleryActivity gallery = open(new Intent());
        // Calls the permission callback directly with a denial instead of going through a system
        // prompt.
        gallery.onRequestPermissionsResult(BasePermissionActivity.REQUEST_READ_IMAGES,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.hg_btn_access_permission).getVisibility());
    }

    /** The banner the ad box holds once consent has answered. */
    static View banner(GalleryActivity gallery) throws InterruptedException {
        // Consent is done once the ad helper exists, or ads are off (adPage2 == 0). The banner
        // wait then ends at the first visible child, or right away when ads are off. The method
        // returns that first visible child, or null if there is none.
        LinearLayout box = gallery.findViewById(R.id.hg_lin_advertise);
        Wait.until("consent", () -> gallery.getAdHelper() != null || AppConfig.adPage2 == 0);
        Wait.until("the banner", () -> {
            for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i).getVisibility() == View.VISIBLE) return true;
            return AppConfig.adPage2 == 0;
        });
        for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i).getVisibility() == View.VISIBLE) return box.getChildAt(i);
        return null;
    }

    @Test
    public void afterConsentTheGalleryShowsABannerThatFallsBackWhenAdMobFails() throws Exception {
        TestMediaStore.install(dir.getRoot(), 1, 10, 10);
        AppConfig.adPage2 = AdManager.TYPE_ADMOB_REWARD_A;
        // TYPE_ADMOB_REWARD_A leads to an AdMob AdView.
        assertTrue(banner(open(new Intent())) instanceof AdView);

        System.setProperty("stub.ads.fail.admob", "true");
        // With the property making AdMob fail, a newly opened gallery falls back to the Kakao
        // AdFit BannerAdView.
        assertTrue(banner(open(new Intent())) instanceof BannerAdView);

        AppConfig.adPage2 = 0;
        GalleryActivity noAds = open(new Intent());
        assertEquals(null, banner(noAds));
        // With ads off the box is also left with no children at all, not just with hidden ones.
        assertEquals(0, ((LinearLayout) noAds.findViewById(R.id.hg_lin_advertise)).getChildCount());
    }
}
