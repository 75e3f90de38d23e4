/*
 * Tests the ProcessN editor and the BaseSurfaceView it draws on. open starts the activity with the
 * same send intent the crop screen uses, and the jpeg and write helpers produce photos that other
 * test classes reuse. openTool taps a toolbox button, then waits on the shared ViewModelMain until
 * a tool sits in the container and processing has ended. Surface is a BaseSurfaceView built
 * without an activity, holding its own view model and a 1200x900 bitmap. Fitting and touch
 * handling are checked by mapping the photo's rectangle through the crop matrix.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.evmelio.photo.surgery.ui.BaseFragment;
import com.evmelio.photo.surgery.ui.BaseSurfaceView;
import com.evmelio.photo.surgery.ui.ViewModelMain;
import com.evmelio.photo.surgery.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProcessNTest {

    /**
     * The Robolectric application supplies the intent context, the cache dir, the strings and the
     * preview size.
     */
    static final Context app = RuntimeEnvironment.getApplication();

    /** What the crop screen sends: ACTION_SEND, EXTRA_STREAM = the file's uri, type image/*. */
    static ProcessN open(File file) {
        Intent intent = new Intent(app, ProcessN.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).setType("image/*");
        return Robolectric.buildActivity(ProcessN.class, intent).setup().get();
    }

    /** Taps the home toolbox's button tagged {@code tag} and waits for its tool to be shown and ready; returns the tool. */
    static Fragment openTool(ProcessN editor, String tag) throws InterruptedException {
        // The provider is scoped to the activity, so this returns the same ViewModelMain the
        // editor uses.
        ViewModelMain model = new ViewModelProvider(editor).get(ViewModelMain.class);
        editor.findViewById(R.id.process_toolbox).findViewWithTag(tag).performClick();
        // A tool counts as ready when a fragment sits in the container and the model's processing
        // flag is clear.
        Wait.until(tag, () -> editor.getSupportFragmentManager().findFragmentById(R.id.process_container) != null
                && !model.getProcessing());
        return editor.getSupportFragmentManager().findFragmentById(R.id.process_container);
    }

    /** A JPEG whose left half is red and right half blue. */
    static File jpeg(int width, int height) throws Exception {
        // The whole bitmap is filled with (220, 40, 40), then clipped to x from width / 2 and
        // filled with (40, 60, 220). For a 1200-wide photo, x < 600 is red.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(220, 40, 40));
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.rgb(40, 60, 220));
        return write(bitmap, File.createTempFile("photo", ".jpg", app.getCacheDir()));
    }

    /** Writes the bitmap into the file: a PNG where its name ends in .png, else a JPEG at quality 95. */
    static File write(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at 95 is lossy, so callers' colour checks keep a tolerance, such as within 8
            // below.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The same file is returned so the call can feed straight into open.
        return file;
    }

    @Test
    public void showsTheSentPhotoAndItsToolbox() throws Exception {
        ProcessN editor = open(jpeg(1200, 900));

        Bitmap photo = editor.getBitmap();
        assertEquals(1200, photo.getWidth());
        assertEquals(900, photo.getHeight());
        assertEquals(220, Color.red(photo.getPixel(300, 450)), 8);
        assertEquals(220, Color.blue(photo.getPixel(900, 450)), 8);
        ImageView view = editor.findViewById(R.id.process_iv_photo);
        // The ImageView shows the editor's own bitmap instance.
        assertSame(photo, ((BitmapDrawable) view.getDrawable()).getBitmap());
        ViewGroup toolbox = editor.findViewById(R.id.process_toolbox);
        assertTrue(toolbox.isShown());
        assertEquals(7, toolbox.getChildCount());
        AppStart.saveScreen(editor, "processn-home");
    }

    @Test
    public void aPhotoLargerThanThePreviewIsScaledToIt() throws Exception {
        // 2000x1500 exceeds the preview, so it is scaled to the maximum preview width while
        // keeping 4:3, which makes the height max * 3 / 4.
        Bitmap photo = open(jpeg(2000, 1500)).getBitmap();

        int max = AppConfig.getMaxPreviewWidth(app);
        assertEquals(max, photo.getWidth());
        assertEquals(max * 3 / 4, photo.getHeight());
    }

    @Test
    public void aPhotoThatCannotBeReadEndsWithAMessage() throws Exception {
        // This file exists and is named .jpg but holds text, so it cannot be decoded.
        File text = File.createTempFile("note", ".jpg", app.getCacheDir());
        Files.write(text.toPath(), "not a photo".getBytes());
        // A missing file and an unreadable one must end the same way. The toast is reset on each
        // pass so the second check cannot see the first one's message.
        for (File file : new File[]{new File(app.getCacheDir(), "gone.jpg"), text}) {
            ShadowToast.reset();
            ProcessN editor = open(file);

            assertTrue(editor.isFinishing());
            assertNull(editor.getBitmap());
            assertEquals(app.getString(R.string.error_filenotfound), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * A minimal tool with an empty view; when its views are bound, it asks the editor to return
     * home, which is what the back-key test relies on.
     */
    public static class Tool extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(inflater.getContext());
        }

        @Override
        public void onBindViews() {
            requestChangeToolBox(0, ProcessN.FragmentReplaceRequest.Home);
        }

        @Override
        public void onFirstShow() {
        }
    }

    @Test
    public void aToolStartsFromThePhotoHomeShows() throws Exception {
        ProcessN editor = open(jpeg(600, 400));
        // what a tool that changes the photo's size leaves behind (the body-proportion tool)
        Bitmap taller = Bitmap.createBitmap(600, 480, Bitmap.Config.ARGB_8888);
        taller.eraseColor(Color.GREEN);
        // Stands in for a tool that changed the photo's size, so the current bitmap becomes
        // 600x480.
        editor.setBitmap(taller);
        editor.replaceFragment(ProcessN.FragmentReplaceRequest.Filter);
        // The next tool must start from that current bitmap, not from the 600x400 photo first
        // loaded.
        assertTrue(editor.getSourceBitmap().sameAs(taller));
    }

    @Test
    public void theBackKeyInAToolTakesTheEditorHome() throws Exception {
        ProcessN editor = open(jpeg(600, 400));
        // commitNow adds the tool synchronously, so it is already in the container when back is
        // pressed.
        editor.getSupportFragmentManager().beginTransaction().add(R.id.process_container, new Tool()).commitNow();
        ViewModelMain model = new ViewModelProvider(editor).get(ViewModelMain.class);

        editor.onBackPressed();
        // Back marks the model as processing at once. The switch home runs on the main looper, so
        // 200 ms of idling lets it finish.
        assertTrue(model.getProcessing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        assertNull(editor.getSupportFragmentManager().findFragmentById(R.id.process_container));
        assertFalse(model.getProcessing());
        assertTrue(editor.findViewById(R.id.process_home).isShown());
    }

    static class Surface extends BaseSurfaceView {
        /**
         * The view model and base bitmap are set directly and the drawing hooks do nothing, so
         * fitting and touch handling can be tested without an activity.
         */
        Surface() {
            super(app);
            mViewModel = new ViewModelMain();
            mBitmapBase = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void drawContent(Canvas canvas) {
        }

        @Override
        public void updateAnimation() {
        }

        @Override
        public void onInitialized() {
        }

        /**
         * Maps the whole photo through the crop matrix to get where it sits in view coordinates.
         */
        RectF shown() {
            RectF rect = new RectF(0, 0, 1200, 900);
            mViewModel.getCropMatrix().mapRect(rect);
            return rect;
        }
    }

    static void assertRect(RectF expected, RectF actual) {
        // Sums the four edge differences and requires the total to be within 0.1; the failure
        // message names the expected rectangle.
        assertEquals(expected.toShortString(), 0, Math.abs(expected.left - actual.left) + Math.abs(expected.top - actual.top)
                + Math.abs(expected.right - actual.right) + Math.abs(expected.bottom - actual.bottom), 0.1f);
    }

    @Test
    public void thePhotoIsFittedAndCentredAndLaterFitsMoveToTheNewFit() {
        Surface surface = new Surface();
        // In 400x600 the fit scale is min(400/1200, 600/900) = 1/3, so the photo is 400x300 and
        // centred with top (600 - 300) / 2 = 150.
        surface.layout(0, 0, 400, 600);
        assertRect(new RectF(0, 150, 400, 450), surface.shown());
        assertEquals(surface.mViewModel.getCropMatrix(), surface.mViewModel.getInverseMatrix());

        // Right after relayout the old fit is still in place. The new fit appears only after the
        // looper has run and a frame has been drawn.
        surface.layout(0, 0, 600, 400);
        assertRect(new RectF(0, 150, 400, 450), surface.shown());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        surface.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));

        // The new fit has scale min(600/1200, 400/900) = 4/9, giving 533.33x400 with left (600 -
        // 533.33) / 2 = 33.33.
        assertRect(new RectF(33.33f, 0, 566.67f, 400), surface.shown());
        assertEquals(surface.mViewModel.getCropMatrix(), surface.mViewModel.getInverseMatrix());
    }

    /** Pointers' x, y pairs; the action's pointer index is set by the caller. */
    static MotionEvent touch(int action, float... xy) {
        // Each x, y pair becomes one pointer, with ids counting up from 0; an odd trailing value
        // is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times, meta and button state, device, edge flags, source and flags are
        // all zero, and precision is 1 on both axes.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void oneFingerPansPastATapAndTwoFingersZoomAboutTheirMidpoint() {
        Surface surface = new Surface();
        surface.layout(0, 0, 400, 600);

        surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // An 8-pixel move stays under the drag threshold, so the mode remains pending and the
        // photo does not move.
        surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 108, 100));
        assertEquals(BaseSurfaceView.MODE_PENDING_DRAG, surface.mode);
        assertRect(new RectF(0, 150, 400, 450), surface.shown());
        surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 100));
        surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 120));
        // The pan counts from (130, 100), where the drag took over: (150, 120) minus that is (20,
        // 20), not the (50, 20) measured from the down point.
        assertRect(new RectF(20, 170, 420, 470), surface.shown());
        surface.onTouchEvent(touch(MotionEvent.ACTION_UP, 150, 120));

        surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 220, 320));
        // The pointer index 1 is shifted into the action. The second finger lands 100 from the
        // first, with their midpoint at (270, 320).
        assertTrue(surface.handleTouch(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 220, 320, 320, 320)));
        // Spreading the fingers to 200 apart about the same midpoint scales by 2 about (270, 320).
        // Left becomes 270 + (20 - 270) * 2 = -230 and top 320 + (170 - 320) * 2 = 20, and
        // likewise right 570 and bottom 620.
        assertTrue(surface.handleTouch(touch(MotionEvent.ACTION_MOVE, 170, 320, 370, 320)));
        assertRect(new RectF(-230, 20, 570, 620), surface.shown());
    }
}
