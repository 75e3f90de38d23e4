/*
 * Robolectric tests for ProcessActivity opened as an ACTION_SEND share target on a generated JPEG.
 * They cover the ad box, the more-apps popup banner shown in share mode, the toolbox scroll
 * arrows, and the deletion of temp files in the cache directory. Every test starts from open(),
 * which builds the activity and blocks until the photo has loaded. The tests change static
 * AppConfig fields, so reset() puts those fields back after each test to keep one test's settings
 * out of the next.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelio.photo.surgery.util.AdManager;
import com.evmelio.photo.surgery.util.AppConfig;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The all-in-one editor's ad banner, more-apps banner, toolbox arrows and temp-file cleanup. */
@RunWith(RobolectricTestRunner.class)
public class ProcessActivityExtrasTest {

    /**
     * Holds the photo file written by open(); JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Restores no-ads off, the AdMob unit type and an empty popup-banner list after each test,
     * since these static fields outlive the activity.
     */
    @After
    public void reset() {
        AppConfig.noAds = false;
        AppConfig.adUnitType = AdManager.TYPE_ADMOB;
        AppConfig.popupBanners.clear();
    }

    /** The editor opened as a share target on a plain 800x600 photo. */
    ActivityController<ProcessActivity> open() throws Exception {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // The bitmap is written into a fresh file in the temporary folder, and that file is what
        // the intent points at.
        File file = ProcessNTest.write(photo, dir.newFile("photo.jpg"));
        // The file URI goes in EXTRA_STREAM with an image MIME type, which is how a share from
        // another app reaches the editor.
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).setType("image/*");
        // setup() drives the activity through create, start, post-create and resume, so the layout
        // is live when this returns.
        ActivityController<ProcessActivity> c = Robolectric.buildActivity(ProcessActivity.class, intent).setup();
        ProcessActivity editor = c.get();
        // Loading runs in the background. Waiting for both a base bitmap and isBusy false stops
        // later clicks from racing the load.
        Wait.until("the photo", () -> editor.surfaceView.getBitmapBase() != null && !editor.isBusy);
        return c;
    }

    @Test
    public void afterConsentTheAdBoxHoldsTheAdMobBannerUntilTheEditorCloses() throws Exception {
        AppConfig.adUnitType = AdManager.TYPE_ADMOB;
        ActivityController<ProcessActivity> c = open();
        LinearLayout box = c.get().findViewById(R.id.process_lin_advertise);
        // The banner is added to the box some time after the activity opens, so the test waits for
        // a child before counting.
        Wait.until("the banner", () -> box.getChildCount() > 0);
        assertEquals(1, box.getChildCount());
        AdView banner = (AdView) box.getChildAt(0);
        // The banner's first child carries a label that names the ad network chosen through
        // adUnitType.
        assertEquals("AD · AdMob", ((TextView) banner.getChildAt(0)).getText().toString());

        // A pause and resume cycle must keep the same banner visible rather than hiding it.
        c.pause().resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Tearing the activity down must empty the box, so the banner is not left attached after
        // the editor closes.
        c.pause().stop().destroy();
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void withNoAdsTheAdBoxStaysEmpty() throws Exception {
        AppConfig.noAds = true;
        ProcessActivity editor = open().get();
        // Runs every posted task first, so an ad load queued during startup would already have
        // filled the box if noAds were ignored.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((LinearLayout) editor.findViewById(R.id.process_lin_advertise)).getChildCount());
    }

    @Test
    public void shareModeShowsAMoreAppsBannerWhoseTapIsLoggedAndOpensTheStore() throws Exception {
        File icon = dir.newFile("icon.png");
        // One banner item (pb_count 1) with index-0 icon, title and store URI. The icon file is
        // empty, so only the title is checked.
        AppConfig.applyConfig(new JSONObject().put("pb_count", 1).put("pb_type", 1)
                .put("pbicon_0", icon.getPath()).put("pbtitle_0", "Banner").put("pburi_0", "market://details?id=app.banner"));
        ProcessActivity editor = open().get();
        LinearLayout banner = editor.findViewById(R.id.process_lin_popup_banner);
        // The banner stays hidden until share mode is entered.
        assertEquals(View.GONE, banner.getVisibility());

        ProcessActivityTest.click(editor, R.id.process_linbtn_base_save_share);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Banner", ((TextView) banner.findViewById(R.id.popupbanner_tv)).getText().toString());
        AppStart.saveScreen(editor, "process-share-banner");

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(editor);
        // Counts the analytics events logged so far, so the banner tap's event is the one at this
        // index.
        int logged = analytics.events.size();
        banner.performClick();
        Bundle event = analytics.events.get(logged);
        assertEquals("select_content", event.getString("name"));
        assertEquals("Banner", event.getString("item_name"));
        assertEquals("proc_bodyps", event.getString("content_type"));
        // Besides logging select_content with the banner's title and the proc_bodyps content type,
        // the tap launches an ACTION_VIEW for the banner's store URI.
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=app.banner", store.getDataString());

        // Leaving share mode hides the banner again.
        ProcessActivityTest.click(editor, R.id.process_linbtn_share_cancel);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void withoutBannerItemsShareModeShowsNone() throws Exception {
        // reset() has cleared popupBanners, so no banner item exists here and share mode must keep
        // the banner gone.
        ProcessActivity editor = open().get();
        ProcessActivityTest.click(editor, R.id.process_linbtn_base_save_share);
        assertEquals(View.GONE, editor.findViewById(R.id.process_lin_popup_banner).getVisibility());
    }

    @Test
    public void theToolboxArrowsShowWhereTheStripCanScrollAndATapScrolls() throws Exception {
        ProcessActivity editor = open().get();
        HorizontalScrollView strip = editor.findViewById(R.id.process_hsv_main_toolbox);
        View left = editor.findViewById(R.id.process_iv_mscroll_arrow_left);
        View right = editor.findViewById(R.id.process_iv_mscroll_arrow_right);
        // At scroll 0 there is nothing to the left, but the strip is wider than the screen, so
        // only the right arrow shows.
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        right.performClick();
        // The arrow's scroll may be animated, so the test waits until the scroll position moves
        // off 0.
        Wait.until("the scroll", () -> strip.getScrollX() > 0);
        assertEquals(View.VISIBLE, left.getVisibility());

        // Asks to scroll by the full child width; HorizontalScrollView clamps this to its largest
        // offset, which puts the strip at its right end.
        strip.scrollTo(strip.getChildAt(0).getWidth(), 0);
        // Lets the scroll listeners run before the arrows are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
    }

    @Test
    public void theEditorOpensWithoutOldTempFilesAndARotationDeletesThePreviewsTheSkinFileAndTheBackgroundCache() throws Exception {
        // The editor keeps its previews, skin file and background cache in the application's cache
        // directory.
        File work = RuntimeEnvironment.getApplication().getCacheDir();
        File stale = new File(work, "preview2.jpg"), skin = new File(work, "_tmpskin_base.jpg"), mask = new File(work, "bg_cache_mask.jpg");
        // Creates the directory if needed, then plants stale copies of all three temp files.
        assertTrue((work.isDirectory() || work.mkdirs()) && stale.createNewFile() && skin.createNewFile() && mask.createNewFile());
        ProcessActivity editor = open().get();
        // Opening the editor must delete all three stale files.
        assertFalse(stale.exists() || skin.exists() || mask.exists());

        // Filter mode renders preview2.jpg and a second copy at the path the filter adapter
        // resolves from it. Both are waited for.
        ProcessActivityTest.click(editor, R.id.process_linbtn_base_filter);
        File preview = new File(work, "preview2.jpg");
        File copy = new File(editor.effectFilters.getAdapter().resolvePath(preview.getPath()));
        Wait.until("the previews", () -> preview.exists() && copy.exists());
        ProcessActivityTest.click(editor, R.id.process_linbtn_filter_cancel);
        // The skin and mask files are planted again so the rotation can be shown to delete them as
        // well.
        assertTrue(skin.createNewFile() && mask.createNewFile());

        ProcessActivityTest.click(editor, R.id.process_linbtn_base_rotate);
        ProcessActivityTest.click(editor, R.id.process_linbtn_rot_clock);
        // A clockwise rotation confirmed with OK must remove both previews, the skin file and the
        // background cache.
        ProcessActivityTest.click(editor, R.id.process_linbtn_rot_ok);
        assertFalse(preview.exists());
        assertFalse(copy.exists());
        assertFalse(skin.exists());
        assertFalse(mask.exists());
    }
}
