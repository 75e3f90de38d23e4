/*
 * Drives the filter tool on a 400x300 JPEG of four flat colour blocks. Before each test the editor
 * opens on it, a copy of the decoded source is kept as the reference photo, and the tool is opened
 * from the home toolbox. Expected colours are computed from LutFiller's tables and compared block
 * by block with the working bitmap, the source bitmap and the thumbnail files. The tests check the
 * item list, the strength blend, flings, the sketch effects and their cache, and the OK, cancel
 * and back exits. Item taps wait until the model stops processing, and OK/cancel idle the main
 * looper before reading.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evmelio.photo.surgery.ui.ViewModelMain;
import com.evmelio.photo.surgery.ui.adapter.SurgeryItemAdapter;
import com.evmelio.photo.surgery.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import lut.LutFiller;

@RunWith(RobolectricTestRunner.class)
public class FragmentFilterTest {

    /** The centres of the photo's four colour blocks: red, green / blue, light grey. */
    static final int[][] BLOCKS = {{100, 75}, {300, 75}, {100, 225}, {300, 225}};

    /**
     * editor, model and photo are set before each test; photo is the reference that expected
     * colours start from.
     */
    ProcessN editor;
    ViewModelMain model;
    Bitmap photo;

    @Before
    public void openTheFilterTool() throws Exception {
        Bitmap blocks = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blocks);
        int[] colours = {Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 60, 200), Color.rgb(200, 200, 200)};
        for (int i = 0; i < 4; i++) {
            canvas.save();
            // Block i fills column i % 2 and row i / 2: i = 3 clips 200..400 by 150..300.
            canvas.clipRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150);
            canvas.drawColor(colours[i]);
            canvas.restore();
        }
        editor = ProcessNTest.open(ProcessNTest.write(blocks, File.createTempFile("blocks", ".jpg", ProcessNTest.app.getCacheDir())));
        model = new ViewModelProvider(editor).get(ViewModelMain.class);
        // A copy, so edits later made to the source bitmap leave the reference unchanged.
        photo = editor.getSourceBitmap().copy(Bitmap.Config.ARGB_8888, false);
        openFilter();
    }

    void openFilter() throws Exception {
        // The filter tool is found on the home toolbox by its view tag, not by id.
        editor.findViewById(R.id.process_toolbox).findViewWithTag("Filter").performClick();
        Wait.until("the filter tool", () -> editor.findViewById(R.id.filter_recyc) != null && !model.getProcessing());
    }

    RecyclerView list() {
        return editor.findViewById(R.id.filter_recyc);
    }

    SeekBar strength() {
        return editor.findViewById(R.id.filter_seekbar);
    }

    void tapItem(int position) throws Exception {
        // Waits until the item is bound, since a position scrolled out of view has no holder to
        // tap.
        Wait.until("item " + position, () -> list().findViewHolderForAdapterPosition(position) != null);
        Wait.tap(list(), list().findViewHolderForAdapterPosition(position).itemView);
        Wait.until("the filter", () -> !model.getProcessing());
    }

    void button(int id) {
        editor.findViewById(id).performClick();
        // Idling the main looper for 200 ms runs the work posted by the button before the test
        // reads the result.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    static final LutFiller.Curve PEACH = LutFiller.Peach.INSTANCE;

    static int curve(LutFiller.Curve c, int pixel) {
        int[] v = c.valueTable(), r = c.redTable(), g = c.greenTable(), b = c.blueTable();
        // Each channel goes through its own table and then the shared value table: red becomes
        // v[r[red]].
        return Color.rgb(v[r[Color.red(pixel)]], v[g[Color.green(pixel)]], v[b[Color.blue(pixel)]]);
    }

    /** Each block of bitmap is the photo's block moved by part (0 to 1) of the way to the curve's (null: none) colour of it. */
    static void assertBlocks(Bitmap bitmap, Bitmap photo, LutFiller.Curve c, float part, int tolerance) {
        for (int[] p : BLOCKS) assertColour(bitmap.getPixel(p[0], p[1]), photo.getPixel(p[0], p[1]), c, part, tolerance);
    }

    static void assertColour(int got, int from, LutFiller.Curve c, float part, int tolerance) {
        // With no curve the target equals the starting colour, so any part expects the pixel
        // unchanged.
        int to = c == null ? from : curve(c, from);
        String message = Integer.toHexString(got) + " from " + Integer.toHexString(from);
        // Linear blend per channel: from 200 toward 240 at part 0.8 expects 232.
        assertEquals(message, Color.red(from) + part * (Color.red(to) - Color.red(from)), Color.red(got), tolerance);
        assertEquals(message, Color.green(from) + part * (Color.green(to) - Color.green(from)), Color.green(got), tolerance);
        assertEquals(message, Color.blue(from) + part * (Color.blue(to) - Color.blue(from)), Color.blue(got), tolerance);
    }

    /** An item's thumbnail file shows the blocks of the photo's middle square (x 50 to 350), scaled to 160 px. */
    void assertThumbnail(int id, Bitmap photo, LutFiller.Curve c) {
        // Thumbnail files are named by item id, which is position + 1: the Original item is id 1
        // and Peach id 2.
        Bitmap thumbnail = BitmapFactory.decodeFile(model.getPreviewPath(editor) + id + ".jpg");
        assertEquals(160, thumbnail.getWidth());
        for (int[] p : BLOCKS) {
            // Photo x 50..350 maps to 0..160 and y scales the same way: the block at 100,75 is
            // read at 26,40 and the one at 300,225 at 133,120.
            assertColour(thumbnail.getPixel((p[0] - 50) * 160 / 300, p[1] * 160 / 300), photo.getPixel(p[0], p[1]), c, 1, 10);
        }
    }

    @Test
    public void listsOriginalTheFortyCurvesAndTheElevenSketchesWithThumbnails() throws Exception {
        SurgeryItemAdapter adapter = (SurgeryItemAdapter) list().getAdapter();
        // 52 items: Original at 0, the 40 curves at 1..40 and the 11 sketches at 41..51.
        assertEquals(52, adapter.getItemCount());
        assertEquals("Original", adapter.getItem(0).label);
        assertEquals("Peach", adapter.getItem(1).label);
        assertEquals("Deepsea", adapter.getItem(40).label);
        assertEquals("Hard Pencil", adapter.getItem(41).label);
        assertEquals("Old print", adapter.getItem(51).label);
        // Ids 1..41 cover the Original and the 40 curves; these files must exist as soon as the
        // tool opens.
        for (int id = 1; id <= 41; id++) assertTrue(FileUtil.fileExists(model.getPreviewPath(editor) + id + ".jpg"));

        // Ready once at least one item is laid out and every laid-out item has a drawable.
        Wait.until("the thumbnails", () -> {
            for (int i = 0; i < list().getChildCount(); i++) {
                if (((ImageView) list().getChildAt(i).findViewById(R.id.effect_listfilter_iv)).getDrawable() == null) return false;
            }
            return list().getChildCount() > 0;
        });
        AppStart.saveScreen(editor, "filter-list");
        // The strength bar is hidden while Original is selected.
        assertFalse(strength().isShown());
    }

    @Test
    public void theOriginalThumbnailShowsThePhotoAndPeachsShowsItsCurve() {
        assertThumbnail(1, photo, null);
        assertThumbnail(2, photo, PEACH);
    }

    @Test
    public void peachChangesThePixelsAsItsTablesSay() throws Exception {
        tapItem(1);

        assertTrue(strength().isShown());
        // A curve starts at strength 80, so the working bitmap is the photo moved 0.8 of the way
        // to Peach.
        assertEquals(80, strength().getProgress());
        assertBlocks(editor.getBitmap(), photo, PEACH, 0.8f, 2);
        strength().setProgress(100);
        assertBlocks(editor.getBitmap(), photo, PEACH, 1, 1);
        // While previewing, the source bitmap keeps the photo's exact pixels.
        assertBlocks(editor.getSourceBitmap(), photo, null, 1, 0);
        AppStart.saveScreen(editor, "filter-peach");
        // 50 lands halfway between the photo and the filter, 0 on the photo
        strength().setProgress(50);
        assertBlocks(editor.getBitmap(), photo, PEACH, 0.5f, 2);
        strength().setProgress(0);
        // Strength 0 gives the photo's exact pixels, tolerance 0.
        assertBlocks(editor.getBitmap(), photo, null, 1, 0);

        tapItem(0);
        // Going back to Original hides the bar again and restores the photo exactly.
        assertFalse(strength().isShown());
        assertBlocks(editor.getBitmap(), photo, null, 1, 0);
    }

    @Test
    public void aFlingOverThePhotoGoesToTheNextItem() throws Exception {
        tapItem(1);
        View surface = editor.findViewById(R.id.surface_filter);
        long t = SystemClock.uptimeMillis();
        // A leftward swipe, x 250 to 150 over 20 ms, moves the selection from Peach at 1 to the
        // next item, Peanuts at 2.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 200, 0));
        Wait.until("the next filter", () -> !model.getProcessing());

        assertEquals(2, ((SurgeryItemAdapter) list().getAdapter()).getSelectedPosition());
        // The new item also starts at strength 80.
        assertBlocks(editor.getBitmap(), photo, LutFiller.Peanuts.INSTANCE, 0.8f, 2);
    }

    @Test
    public void aSketchEffectChangesThePhotoAndIsMadeOncePerPhoto() throws Exception {
        // Jumping to the sketch section first brings item 41 into view so it can be tapped.
        editor.findViewById(R.id.filter_tvbtn_sketch).performClick();
        tapItem(41);

        // Sketches start at full strength, unlike curves at 80.
        assertEquals(100, strength().getProgress());
        Bitmap sketch = editor.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        int red = sketch.getPixel(100, 75);
        // The red block turns near grey: its red and green differ by less than 20.
        assertTrue(Integer.toHexString(red), Math.abs(Color.red(red) - Color.green(red)) < 20);
        // The sketch result is cached in a temporary file for this photo.
        assertTrue(FileUtil.fileExists(model.getSketchTempPath(editor, 1)));
        AppStart.saveScreen(editor, "filter-sketch");

        tapItem(42);
        tapItem(41);
        // Returning to 41 after 42 must give the first sketch again, within 8 levels.
        assertBlocks(editor.getBitmap(), sketch, null, 1, 8);
    }

    @Test
    public void okReturnsHomeWithTheFilteredPhotoAndTheNextThumbnailsAreMadeFromIt() throws Exception {
        tapItem(1);
        strength().setProgress(100);
        button(R.id.filter_linbtn_ok);

        assertTrue(editor.findViewById(R.id.process_home).isShown());
        assertBlocks(editor.getBitmap(), photo, PEACH, 1, 1);
        // OK commits: the source bitmap and the home image view both hold the filtered pixels.
        assertBlocks(editor.getSourceBitmap(), photo, PEACH, 1, 1);
        ImageView shown = editor.findViewById(R.id.process_iv_photo);
        assertBlocks(((BitmapDrawable) shown.getDrawable()).getBitmap(), photo, PEACH, 1, 1);

        openFilter();
        // The Original thumbnail, id 1, is now made from the committed photo, so it shows Peach's
        // colours.
        assertThumbnail(1, photo, PEACH);
    }

    @Test
    public void cancelAndTheBackKeyReturnHomeWithThePhoto() throws Exception {
        tapItem(1);
        button(R.id.filter_linbtn_cancel);

        assertTrue(editor.findViewById(R.id.process_home).isShown());
        // Cancel drops the preview, and the photo is unchanged exactly.
        assertBlocks(editor.getBitmap(), photo, null, 1, 0);

        openFilter();
        tapItem(1);
        // The back key must act like cancel.
        editor.onBackPressed();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        assertTrue(editor.findViewById(R.id.process_home).isShown());
        assertBlocks(editor.getBitmap(), photo, null, 1, 0);
    }

    @Test
    public void theSketchAndColorButtonsJumpToTheirSections() throws Exception {
        SurgeryItemAdapter adapter = (SurgeryItemAdapter) list().getAdapter();
        editor.findViewById(R.id.filter_tvbtn_sketch).performClick();
        // The sketch button selects the first sketch, 41, and the colour button selects Original
        // at 0.
        assertEquals(41, adapter.getSelectedPosition());
        Wait.until("the sketch items", () -> list().findViewHolderForAdapterPosition(41) != null
                && ((ImageView) list().findViewHolderForAdapterPosition(41).itemView.findViewById(R.id.effect_listfilter_iv)).getDrawable() != null);
        AppStart.saveScreen(editor, "filter-sketches");
        editor.findViewById(R.id.filter_tvbtn_color).performClick();
        assertEquals(0, adapter.getSelectedPosition());
    }
}
