/*
 * Robolectric tests for finger edit (free warp) in ProcessActivity, on a photo whose left half is
 * red and right half blue, with the colour boundary at x 600. The helpers map a photo point to the
 * screen through a copy of the surface's private matrix. They then send synthetic touch sequences,
 * or draw the surface into a bitmap and read the colour at that point. Checks use coarse red and
 * blue thresholds, so blended edge pixels fail both tests. A drag starting on the boundary and
 * moving right is the probe: if pixels moved, red shows up where blue was.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/** Finger edit (free warp) of the all-in-one editor, and hold-to-compare while in it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class ProcessActivityFingerTest {

    /**
     * Holds the photo file that ProcessActivityTest.open writes for each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The editor on a 1200x900 photo, left half red and right half blue, in finger edit. */
    ProcessActivity openFingerEdit() throws Exception {
        ProcessActivity editor = ProcessActivityTest.open(dir);
        ProcessActivityTest.click(editor, R.id.process_linbtn_base_finger);
        // the fit animation of the surface runs on drawing
        Thread.sleep(300);
        // One draw after the pause lets the fit animation finish, so later matrix reads match what
        // is on screen.
        shown(editor, 0, 0);
        return editor;
    }

    /**
     * Reads the surface's private photo-to-screen matrix by reflection and copies it, so callers
     * can map points without touching the surface's own matrix.
     */
    static Matrix matrix(ProcessActivity editor) throws Exception {
        return new Matrix((Matrix) ProcessActivityTest.field(editor.surfaceView, "matrix"));
    }

    /** One finger put on the photo's point (x, y) and moved (dx, dy) screen pixels. */
    static void drag(ProcessActivity editor, float x, float y, float dx, float dy) throws Exception {
        // The start point is given in photo pixels and converted to screen pixels. The offsets dx
        // and dy are already screen pixels.
        float[] p = { x, y };
        matrix(editor).mapPoints(p);
        View surface = editor.surfaceView;
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart, each covering a tenth of the offset: for dx 100 the finger
            // steps 10 px at a time.
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, p[0] + dx * i / 10, p[1] + dy * i / 10, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy, 0));
        // Runs whatever the touch handling posted, so the next draw shows the finished warp.
        ShadowLooper.idleMainLooper();
    }

    /** The colour the surface shows at the photo's point (x, y). */
    static int shown(ProcessActivity editor, float x, float y) throws Exception {
        Bitmap screen = ProcessActivityTemplatesTest.shot(editor.surfaceView);
        float[] p = { x, y };
        matrix(editor).mapPoints(p);
        // The mapped screen point is truncated to whole pixels before sampling the drawn surface.
        return screen.getPixel((int) p[0], (int) p[1]);
    }

    /**
     * Touches the view at (5, 5) in its own coordinates, which is inside the button.
     */
    static void press(View button, int action) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    /**
     * Strong red and weak blue. Mixed colours at a warp edge fail both this test and blue().
     */
    static boolean red(int c) {
        return Color.red(c) > 200 && Color.blue(c) < 60;
    }

    static boolean blue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 60;
    }

    static int undoVisibility(ProcessActivity editor) {
        return editor.findViewById(R.id.process_linbtn_feu_undo).getVisibility();
    }

    static CharSequence title(ProcessActivity editor) {
        return ((TextView) editor.findViewById(R.id.process_tv_fe_top_desc)).getText();
    }

    @Test
    public void aDragMovesThePixelsUnderItAndOkCommitsThem() throws Exception {
        ProcessActivity editor = openFingerEdit();
        assertEquals(View.INVISIBLE, undoVisibility(editor));
        assertTrue(blue(shown(editor, 615, 450)));
        // Moves the boundary at x 600 right by 100 screen px. Photo point 615 just beside it turns
        // red, while the same column 300 px higher stays blue, so the brush acts only near the
        // finger.
        drag(editor, 600, 450, 100, 0);
        AppStart.saveScreen(editor, "finger-drag");
        assertTrue(red(shown(editor, 615, 450)));
        assertTrue(blue(shown(editor, 615, 150)));
        assertEquals(View.VISIBLE, undoVisibility(editor));

        // OK writes the warp into the base bitmap, which is then checked directly in photo pixels.
        ProcessActivityTest.click(editor, R.id.process_linbtn_fe_ok);
        Bitmap base = editor.surfaceView.getBitmapBase();
        assertTrue(red(base.getPixel(615, 450)));
        assertTrue(blue(base.getPixel(615, 150)));

        // a new finger edit undoes only its own drags
        ProcessActivityTest.click(editor, R.id.process_linbtn_base_finger);
        drag(editor, 600, 150, 100, 0);
        assertTrue(red(shown(editor, 615, 150)));
        // Undo removes only the drag made in this session, so the red committed at y 450 remains.
        ProcessActivityTest.click(editor, R.id.process_linbtn_feu_undo);
        assertEquals(View.INVISIBLE, undoVisibility(editor));
        assertTrue(blue(shown(editor, 615, 150)));
        assertTrue(red(shown(editor, 615, 450)));
    }

    @Test
    public void undoTakesBackOneDragAtATimeAndHidesWhenNoneIsLeft() throws Exception {
        ProcessActivity editor = openFingerEdit();
        drag(editor, 600, 250, 100, 0);
        // Two drags at different heights; undo takes back the newest (y 650) first and keeps the
        // undo button until none is left.
        drag(editor, 600, 650, 100, 0);
        assertTrue(red(shown(editor, 615, 650)));

        ProcessActivityTest.click(editor, R.id.process_linbtn_feu_undo);
        assertTrue(blue(shown(editor, 615, 650)));
        assertTrue(red(shown(editor, 615, 250)));
        assertEquals(View.VISIBLE, undoVisibility(editor));

        ProcessActivityTest.click(editor, R.id.process_linbtn_feu_undo);
        assertTrue(blue(shown(editor, 615, 250)));
        assertEquals(View.INVISIBLE, undoVisibility(editor));

        // With every drag undone, OK leaves the base photo as it was.
        ProcessActivityTest.click(editor, R.id.process_linbtn_fe_ok);
        assertTrue(blue(editor.surfaceView.getBitmapBase().getPixel(615, 250)));
    }

    @Test
    public void frozenADragPansThePhotoInsteadOfWarpingIt() throws Exception {
        ProcessActivity editor = openFingerEdit();
        // The move toggle freezes warping; a notice appears and the title switches to the
        // move-freely text.
        ProcessActivityTest.click(editor, R.id.process_linbtn_feu_move);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.process_lin_feu_notice).getVisibility());
        assertEquals(editor.getString(R.string.feu_move_freely), title(editor).toString());

        float[] before = new float[9], after = new float[9];
        // The x translation of the matrix is compared before and after the drag to measure the
        // pan.
        matrix(editor).getValues(before);
        drag(editor, 600, 450, 100, 0);
        matrix(editor).getValues(after);
        // the first 10 px only start the pan
        assertEquals(before[Matrix.MTRANS_X] + 80, after[Matrix.MTRANS_X], 2);
        assertTrue(blue(shown(editor, 615, 450)));
        // A pan is not an edit, so it adds no undo step.
        assertEquals(View.INVISIBLE, undoVisibility(editor));

        // A second tap on the toggle turns warping back on, and the same drag turns 615 red again.
        ProcessActivityTest.click(editor, R.id.process_linbtn_feu_move);
        assertEquals(editor.getString(R.string.stm_fingeredit_move), title(editor).toString());
        drag(editor, 600, 450, 100, 0);
        assertTrue(red(shown(editor, 615, 450)));
    }

    @Test
    public void theFixedMoveBrushCarriesItsInnerCircleWhole() throws Exception {
        ProcessActivity editor = openFingerEdit();
        // 30 px beside the finger the plain brush has faded to about 60 %
        drag(editor, 600, 450, 100, 0);
        // The point at (625, 480) is 30 px below the stroke, and the plain brush moves too little
        // there to turn it red.
        assertTrue(blue(shown(editor, 625, 480)));
        ProcessActivityTest.click(editor, R.id.process_linbtn_feu_undo);

        // With the fixed-circle brush, the same drag carries everything inside the inner circle,
        // so (625, 480) becomes red.
        ProcessActivityTest.click(editor, R.id.process_linbtn_fe_move_circle_fix);
        assertEquals(editor.getString(R.string.stm_fingeredit_move), title(editor).toString());
        drag(editor, 600, 450, 100, 0);
        assertTrue(red(shown(editor, 625, 480)));
    }

    @Test
    public void theZoomBrushPullsTheRingInWithinTheBrushSize() throws Exception {
        ProcessActivity editor = openFingerEdit();
        ProcessActivityTest.click(editor, R.id.process_linbtn_fe_zoom_circle);
        assertEquals(editor.getString(R.string.stm_fingeredit_zoom), title(editor).toString());
        // the edge 80 px right of the finger: beyond the default brush, inside the largest one
        drag(editor, 520, 450, 0, 150);
        // x 594 lies 6 px left of the boundary, so it starts red. With the default size, the zoom
        // ring does not reach it and it stays red.
        assertTrue(red(shown(editor, 594, 450)));

        ((SeekBar) editor.findViewById(R.id.process_seekbar_feu)).setProgress(100);
        drag(editor, 520, 450, 0, 150);
        AppStart.saveScreen(editor, "finger-zoom");
        assertTrue(blue(shown(editor, 594, 450)));
    }

    @Test
    public void holdingAbShowsTheUneditedPhoto() throws Exception {
        ProcessActivity editor = openFingerEdit();
        drag(editor, 600, 450, 100, 0);
        // Two A/B controls are tried: the one in the finger-edit bar and the general one. Each
        // shows the unwarped photo while held and the warp again once released.
        for (int id : new int[] { R.id.process_linbtn_feu_ab, R.id.process_iv_ab }) {
            View ab = editor.findViewById(id);
            press(ab, MotionEvent.ACTION_DOWN);
            assertTrue(blue(shown(editor, 615, 450)));
            press(ab, MotionEvent.ACTION_UP);
            assertTrue(red(shown(editor, 615, 450)));
        }
    }
}
