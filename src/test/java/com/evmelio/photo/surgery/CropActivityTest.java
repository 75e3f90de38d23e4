/*
 * Covers the crop screen's three exits on an installed 1200x900 photo: edit, cancel and
 * crop-then-edit. openCrop installs the image, starts the screen with its URI and type 1, and
 * waits until the progress view is gone. Each test then taps one button and reads the finished
 * activity's next started intent and result through Robolectric shadows. Saved outputs are decoded
 * back from the file path in the EXTRA_STREAM extra and checked against AppConfig's maximum
 * preview width.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.evmelio.photo.surgery.fragment.HPhotoView;
import com.evmelio.photo.surgery.util.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    static {
        // Loaded in the static initializer, so the library is present before any test builds an
        // activity.
        System.loadLibrary("native-lib");
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The crop screen on a 1200x900 photo (left half red, right half white), once it shows it. */
    CropActivity openCrop() throws Exception {
        // One image is installed into the temporary folder, and the first returned URI is the one
        // cropped.
        Uri uri = TestMediaStore.install(dir.getRoot(), 1, 1200, 900).get(0);
        Intent intent = new Intent().putExtra(CropActivity.EXTRA_URI, uri).putExtra(CropActivity.EXTRA_TYPE, 1);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // The progress view going GONE is taken as the sign that the photo has loaded, so no
        // button is tapped before there is something to crop.
        Wait.until("the photo", () -> crop.findViewById(R.id.hp_lin_progress).getVisibility() == View.GONE);
        return crop;
    }

    @Test
    public void editSendsTheWholePhoto() throws Exception {
        CropActivity crop = openCrop();
        crop.findViewById(R.id.hp_linbtn_edit).performClick();
        // The save finishes the activity, so isFinishing marks the point where the next started
        // intent can be read.
        Wait.until("the save", crop::isFinishing);
        Uri saved = shadowOf(crop).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        int max = AppConfig.getMaxPreviewWidth(crop);
        assertEquals(max, out.getWidth());
        // The height keeps the photo's 4:3 ratio with integer arithmetic, multiplying before
        // dividing: for a max of 1000 this gives 1000 * 900 / 1200 = 750.
        assertEquals(max * 900 / 1200, out.getHeight());
    }

    @Test
    public void cancelEndsWithoutAResult() throws Exception {
        CropActivity crop = openCrop();
        crop.findViewById(R.id.hp_linbtn_crop_cancel).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // Cancel must start nothing, so no editor is queued behind the canceled result.
        assertEquals(null, shadowOf(crop).getNextStartedActivity());
    }

    @Test
    public void aCropIsCutFromTheOriginalSavedAndHandedToTheEditor() throws Exception {
        CropActivity crop = openCrop();
        AppStart.saveScreen(crop, "crop");
        HPhotoView view = crop.findViewById(R.id.hp_pview_crop);
        // The preview is the photo itself (it is under the longest side allowed); a 600x400
        // rectangle across the middle is chosen.
        view.getRectCrop().set(300, 100, 900, 500);
        crop.findViewById(R.id.hp_linbtn_crop_edit).performClick();
        Wait.until("the save", crop::isFinishing);

        Intent editor = shadowOf(crop).getNextStartedActivity();
        assertEquals(ProcessN.class.getName(), editor.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, editor.getAction());
        assertEquals("image/*", editor.getType());
        Uri saved = editor.getParcelableExtra(Intent.EXTRA_STREAM);
        // The editor is handed the fixed temporary crop file, and the same path goes back to the
        // caller as start_path.
        assertEquals(CropActivity.tempCropPath(crop), saved.getPath());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // result_type 2 is what the caller reads to tell a crop apart from other results.
        assertEquals(2, shadowOf(crop).getResultIntent().getIntExtra("result_type", 0));
        assertEquals(saved.getPath(), shadowOf(crop).getResultIntent().getStringExtra("start_path"));

        // The rectangle, at the editor's size: its longer side becomes the longest side allowed.
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        int max = AppConfig.getMaxPreviewWidth(crop);
        assertEquals(max, out.getWidth());
        // The 600x400 rectangle is scaled so its width becomes max: for a max of 900 the height is
        // 900 * 400 / 600 = 600.
        assertEquals(max * 400 / 600, out.getHeight());
        // Its left half is the photo's red half, its right half the white one.
        int left = out.getPixel(max / 4, out.getHeight() / 2), right = out.getPixel(max * 3 / 4, out.getHeight() / 2);
        // Loose thresholds rather than exact colours, so the resampled pixels need only be clearly
        // red or clearly white.
        assertTrue(Color.red(left) > 200 && Color.green(left) < 60);
        assertTrue(Color.red(right) > 200 && Color.green(right) > 200 && Color.blue(right) > 200);
    }
}
