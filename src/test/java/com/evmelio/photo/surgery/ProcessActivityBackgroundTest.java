/*
 * Drives ProcessActivity's background chain on FragmentBackgroundTest's figure photo. open loads
 * the photo and enters the background tool, and draw traces an elliptical finger path on the
 * surface. Each check reads the BackgroundDrawer's mask or base bitmap, or the surface's base
 * bitmap. Every step goes through click, which waits twice on editor.isBusy around a short sleep,
 * because a change can queue a second task after the first ends. The chain runs a lasso or smart
 * cut, then the border step (bg_next), then effects (bgborder_next), then OK. Tests share the
 * editor set by open, and TemporaryFolder holds the photo and TestMediaStore's files.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.FragmentBackgroundTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmelio.photo.surgery.surface.BackgroundDrawer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The all-in-one editor's background chain on a 400x300 photo (or larger, in proportion): a dark red figure (an upright ellipse at 200,150) on a light ground. */
@RunWith(RobolectricTestRunner.class)
public class ProcessActivityBackgroundTest {

    /**
     * The figure's colour, checked with assertColor after each result.
     */
    static final int FIGURE = FragmentBackgroundTest.FIGURE;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    ProcessActivity editor;

    void open() throws Exception {
        open(400);
    }

    void open(int width) throws Exception {
        // The photo is drawn at the given width, written as figure.jpg and loaded; the editor then
        // enters the background tool.
        editor = ProcessActivityTest.open(ProcessNTest.write(FragmentBackgroundTest.photo(width), dir.newFile("figure.jpg")));
        click(R.id.process_linbtn_base_background);
    }

    void click(int id) throws InterruptedException {
        editor.findViewById(id).performClick();
        Wait.until("the editor", () -> !editor.isBusy);
        // a task queued behind the one that just ended (the border is redone on each change)
        Thread.sleep(150);
        Wait.until("the editor", () -> !editor.isBusy);
    }

    BackgroundDrawer drawer() {
        return editor.surfaceView.getBackgroundDrawer();
    }

    /** FragmentBackgroundTest's finger on this editor's surface. */
    void draw(int cx, int rx, int ry, int from, int to) throws Exception {
        FragmentBackgroundTest.draw(editor.surfaceView, cx, rx, ry, from, to);
        // draw returns only once the cut that the stroke started has finished.
        Wait.until("the cut", () -> !editor.isBusy);
    }

    void lassoAndBorder() throws Exception {
        // An ellipse around x 200 with radii 100 and 125, drawn through the full 360 degrees,
        // encloses the figure; next then moves to the border step.
        draw(200, 100, 125, 0, 360);
        click(R.id.process_linbtn_bg_next);
    }

    @Test
    public void aLassoJustOutsideTheFigureSnapsToItAndUndoRedoGoThroughTheCache() throws Exception {
        open(1200);
        draw(200, 65, 105, 0, 360); // 30 pixels of the photo outside the figure's outline
        AppStart.saveScreen(editor, "process-background-lasso");
        // Going by the messages, index 0 is the share of the figure the mask covers and index 2 is
        // the share of the ring around it.
        float[] covered = FragmentBackgroundTest.covered(drawer().getMask(1), 10);
        assertTrue("figure " + covered[0], covered[0] > 0.9f);
        assertTrue("ring " + covered[2], covered[2] < 0.5f);
        assertTrue(drawer().canUndo() && !drawer().canRedo());

        // Undo empties the figure's coverage and enables redo; redo brings the snapped cut back.
        click(R.id.process_linbtn_bgup_undo);
        assertEquals(0, FragmentBackgroundTest.covered(drawer().getMask(1), 10)[0], 0);
        assertTrue(drawer().canRedo());
        click(R.id.process_linbtn_bgup_redo);
        assertTrue(FragmentBackgroundTest.covered(drawer().getMask(1), 10)[0] > 0.9f);
    }

    @Test
    public void aKeepStrokeAndAGroundStrokeMakeTheSmartCutFindTheFigure() throws Exception {
        open(1200);
        click(R.id.process_linbtn_bg_smart);
        // Choosing smart sets path type 1; the last test checks that this choice is kept.
        assertEquals(1, drawer().getPathType());
        // The first use of smart starts HelpActivity with help type 0.
        assertEquals(0, shadowOf(editor).getNextStartedActivity().getIntExtra(HelpActivity.EXTRA_HELP_TYPE, -1)); // its help, the first time
        draw(200, 0, 60, -90, 90); // keep: down the middle of the figure
        click(R.id.process_linbtn_bgup_sub);
        draw(320, 0, 60, -90, 90); // ground: beside it
        AppStart.saveScreen(editor, "process-background-smart");
        // Here index 1 is the ground's share, which must stay under 5%.
        float[] covered = FragmentBackgroundTest.covered(drawer().getMask(1), 0);
        assertTrue("figure " + covered[0], covered[0] > 0.9f);
        assertTrue("ground " + covered[1], covered[1] < 0.05f);
    }

    @Test
    public void helpShowsTheLassoSteps() throws Exception {
        open();
        click(R.id.process_linbtn_bgup_help);
        Intent help = shadowOf(editor).getNextStartedActivity();
        // The lasso's help is type 1 and shows three pages in turn; OK on the last page finishes
        // the screen.
        assertEquals(1, help.getIntExtra(HelpActivity.EXTRA_HELP_TYPE, -1));
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        TextView desc = screen.findViewById(R.id.help_tv_desc);
        assertEquals(screen.getString(R.string.howto_bg_lasso1), desc.getText().toString());
        AppStart.saveScreen(screen, "process-help-lasso1");
        assertTrue(((ImageView) screen.findViewById(R.id.help_iv_image)).getDrawable() != null);
        screen.findViewById(R.id.help_tv_ok).performClick();
        assertEquals(screen.getString(R.string.howto_bg_lasso2), desc.getText().toString());
        screen.findViewById(R.id.help_tv_ok).performClick();
        assertEquals(screen.getString(R.string.howto_bg_lasso3), desc.getText().toString());
        AppStart.saveScreen(screen, "process-help-lasso3");
        screen.findViewById(R.id.help_tv_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void borderAndGrayBackgroundGreyTheGroundAndKeepTheFigure() throws Exception {
        open();
        lassoAndBorder();
        Bitmap bordered = drawer().getBaseBitmap();
        // After the border step the figure's centre is opaque (255 within 2) and the ground at x
        // 40 is fully transparent.
        assertEquals(255, Color.alpha(bordered.getPixel(200, 150)), 2);
        assertEquals(0, Color.alpha(bordered.getPixel(40, 150)));
        AppStart.saveScreen(editor, "process-background-border");

        click(R.id.process_linbtn_bgborder_next);
        RecyclerView effects = editor.findViewById(R.id.process_recyc_bgp_filter);
        Wait.until("the effects", () -> effects.getChildCount() > 2);
        Wait.tap(effects, effects.getChildAt(2)); // Original, Blur, Gray, ...
        Wait.until("the gray background", () -> !editor.isBusy);
        // Gray shows no intensity box, whereas Blur shows one (see the blur test).
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.process_lin_bgp_intense_box).getVisibility());
        AppStart.saveScreen(editor, "process-background-gray");

        click(R.id.process_linbtn_bgprocess_ok);
        AppStart.saveScreen(editor, "process-background-ok");
        Bitmap result = editor.surfaceView.getBitmapBase();
        int ground = result.getPixel(40, 150);
        // A grey ground has equal red, green and blue within 3, while the figure keeps its colour
        // within 12.
        assertEquals(Color.red(ground), Color.green(ground), 3);
        assertEquals(Color.green(ground), Color.blue(ground), 3);
        assertColor(FIGURE, result.getPixel(200, 150), 12);
    }

    @Test
    public void theCutOutIsSavedAsAPngWithATransparentGround() throws Exception {
        TestMediaStore.install(dir.newFolder(), 0, 1, 1);
        open();
        lassoAndBorder();
        click(R.id.process_linbtn_bgborder_save);
        // Saving from the border step records one image, typed image/png with a .png name.
        assertEquals(1, TestMediaStore.images.size());
        assertEquals("image/png", TestMediaStore.values.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(TestMediaStore.values.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(TestMediaStore.images.get(0).getPath());
        // The corner is transparent and the centre is the opaque figure colour.
        assertEquals(0, Color.alpha(png.getPixel(0, 0)));
        int centre = png.getPixel(png.getWidth() / 2, png.getHeight() / 2);
        assertEquals(255, Color.alpha(centre), 2);
        assertColor(FIGURE, centre, 12);
    }

    @Test
    public void aStrongerBorderStepKeepsMoreOfTheEdge() throws Exception {
        open();
        lassoAndBorder();
        click(R.id.process_linbtn_bgborder_step1);
        // Counts non-transparent pixels along row 150 at the weakest step; step 5 must keep more.
        int weak = keptAlongTheMiddle();
        click(R.id.process_linbtn_bgborder_step5);
        assertTrue(keptAlongTheMiddle() > weak);
    }

    int keptAlongTheMiddle() {
        Bitmap bordered = drawer().getBaseBitmap();
        int kept = 0;
        // Row 150 runs through the figure's centre, so it crosses both edges of the figure.
        for (int x = 0; x < bordered.getWidth(); x++) if (Color.alpha(bordered.getPixel(x, 150)) > 0) kept++;
        return kept;
    }

    @Test
    public void aStrongerBlurStepBlursTheBackgroundMore() throws Exception {
        open();
        lassoAndBorder();
        click(R.id.process_linbtn_bgborder_next);
        RecyclerView effects = editor.findViewById(R.id.process_recyc_bgp_filter);
        Wait.until("the effects", () -> effects.getChildCount() > 2);
        Wait.tap(effects, effects.getChildAt(1)); // Blur
        Wait.until("the blur", () -> !editor.isBusy);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.process_lin_bgp_intense_box).getVisibility());
        click(R.id.process_linbtn_bgprocess_step1);
        // At x 135, on the ground beside the figure, the stronger blur must leave a lower red.
        int weak = Color.red(drawer().getBaseBitmap().getPixel(135, 150)); // the ground by the figure
        click(R.id.process_linbtn_bgprocess_step5);
        assertTrue(Color.red(drawer().getBaseBitmap().getPixel(135, 150)) < weak);
    }

    @Test
    public void theSubPenTakesAwayWhatItEncloses() throws Exception {
        open();
        draw(200, 100, 125, 0, 360);
        click(R.id.process_linbtn_bgs_auto); // auto cut off: no snapping to the figure's edges
        click(R.id.process_linbtn_bgup_sub);
        // A sub circle of radius 30 at the centre clears the middle, while x 160, 40 px away and
        // so outside it, stays inside the lasso's cut.
        draw(200, 30, 30, 0, 360);
        Bitmap mask = drawer().getMask(1);
        assertTrue(!FragmentBackgroundTest.isWhite(mask, 200, 150));
        assertTrue(FragmentBackgroundTest.isWhite(mask, 160, 150));
    }

    @Test
    public void withMoveOnAFingerOnlyPans() throws Exception {
        open();
        click(R.id.process_linbtn_bgs_move);
        // In move mode the stroke only pans: the mask stays empty and there is nothing to undo.
        draw(200, 100, 125, 0, 360);
        assertTrue(!FragmentBackgroundTest.isWhite(drawer().getMask(1), 200, 150));
        assertTrue(!drawer().canUndo());
    }

    @Test
    public void nextWithNothingCutShowsThatTheAreaIsTooSmall() throws Exception {
        open();
        // Next with no cut shows bg_small_area and keeps the background toolbox on screen.
        click(R.id.process_linbtn_bg_next);
        assertEquals(editor.getString(R.string.bg_small_area), TemplateToolTest.message());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.process_lin_background_toolbox).getVisibility());
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheBackground() throws Exception {
        Uri picture = TestMediaStore.install(dir.newFolder(), 1, 120, 90).get(0); // left half red
        open();
        lassoAndBorder();
        click(R.id.process_linbtn_bgborder_next);
        click(R.id.process_linbtn_bgprocess_open);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is GalleryActivity with load type 2; the picked URI is returned as its
        // result.
        assertEquals(2, pick.getIntExtra(GalleryActivity.EXTRA_LOAD_TYPE, 0));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Wait.until("the picture", () -> !editor.isBusy);

        click(R.id.process_linbtn_bgprocess_ok);
        // After OK the ground at x 40 takes the picture's red, and the figure keeps its colour.
        assertColor(Color.RED, editor.surfaceView.getBitmapBase().getPixel(40, 150), 12);
        assertColor(FIGURE, editor.surfaceView.getBitmapBase().getPixel(200, 150), 12);
    }

    @Test
    public void smartCutChosenLastTimeIsTheToolNextTime() throws Exception {
        open();
        click(R.id.process_linbtn_bg_smart);
        draw(200, 40, 0, 0, 180);
        click(R.id.process_linbtn_bg_next);
        click(R.id.process_linbtn_bgborder_next);
        click(R.id.process_linbtn_bgprocess_ok);

        // Reopening the background tool after finishing a smart cut starts in smart again (path
        // type 1).
        click(R.id.process_linbtn_base_background);
        assertEquals(1, drawer().getPathType());
    }
}
