/*
 * Robolectric tests with native graphics that open the editor on a generated photo, open the
 * AIColor tool and drive it by clicking its buttons and dispatching touch events. Touches are
 * given in photo coordinates and mapped to the screen through the view model's crop matrix. The
 * checks cover the tool's mode, the latest toast, the next started activity, or pixels of the
 * editor's resulting bitmap. openTool fills the shared editor, model, tool and surface fields, so
 * every test calls it first.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.FragmentBackgroundTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evmelio.photo.surgery.cutpa.CutBackgrounds;
import com.evmelio.photo.surgery.ui.ViewModelMain;
import com.evmelio.photo.surgery.ui.aicolor.AIColorFragment;
import com.evmelio.photo.surgery.ui.aicolor.HueView;
import com.evmelio.photo.surgery.ui.aicolor.SurfaceViewAIColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The AI colour tool in the editor, on a gray photo with two red squares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AIColorFragmentTest {

    /**
     * Each pixel check compares against these two colours with a tolerance of 12.
     */
    static final int RED = Color.rgb(220, 40, 40), GRAY = Color.rgb(128, 128, 128);

    /** 400 x 300 gray, red squares at 60..140 and 260..340 across, 110..190 down. */
    static File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GRAY);
        Canvas canvas = new Canvas(bitmap);
        Paint red = new Paint();
        red.setColor(RED);
        canvas.drawRect(60, 110, 140, 190, red);
        canvas.drawRect(260, 110, 340, 190, red);
        // The editor is opened from a file, so the bitmap is written as a PNG to a temp file in
        // the app's cache folder.
        return ProcessNTest.write(bitmap, File.createTempFile("squares", ".png", ProcessNTest.app.getCacheDir()));
    }

    /**
     * These stay null until openTool runs.
     */
    ProcessN editor;
    ViewModelMain model;
    AIColorFragment tool;
    SurfaceViewAIColor surface;

    void openTool() throws Exception {
        openTool(photo());
    }

    void openTool(File file) throws Exception {
        editor = ProcessNTest.open(file);
        // This is the instance stored for the editor activity, and the tests read its crop matrix
        // and processing flag.
        model = new ViewModelProvider(editor).get(ViewModelMain.class);
        tool = (AIColorFragment) ProcessNTest.openTool(editor, "AIColor");
        surface = (SurfaceViewAIColor) tool.getSurfaceView();
    }

    void click(int id) {
        // Checks that the view is shown first, because performClick would fire even on a hidden
        // button and hide a broken panel switch.
        assertTrue(tool.getRootView().findViewById(id).isShown());
        tool.getRootView().findViewById(id).performClick();
    }

    /** A short brush stroke at the photo's (x, y). */
    void brush(float x, float y) {
        float[] p = {x, y};
        // mapPoints rewrites p in place, turning photo coordinates into the surface's touch
        // coordinates.
        model.getCropMatrix().mapPoints(p);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // The stroke moves 2 px right, at 10 and then 20 ms after the down, so it is a drag and
        // not just a tap.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, p[0] + 2, p[1], 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, p[0] + 2, p[1], 0));
    }

    /** The left square brushed, its region taken (OK): the tool is at its hub. */
    void brushTheLeftSquare() {
        click(R.id.aicmask_linbtn_edit);
        // (100, 150) is the centre of the left square (60..140 across, 110..190 down).
        brush(100, 150);
        click(R.id.aicmask_linbtn_ok);
        assertEquals(AIColorFragment.EditMode.Base, tool.getMode());
    }

    void picture(String name) throws Exception {
        // Runs pending main-thread work, such as layout and redraws, so the saved picture shows
        // the current state.
        ShadowLooper.idleMainLooper();
        AppStart.saveScreen(editor, name);
    }

    @Test
    public void aBrushedSquareRecolouredToHue240TurnsBlueAndOkKeepsItInThePhoto() throws Exception {
        openTool();
        // The surface starts out drawing the very bitmap the editor holds as its source.
        assertSame(editor.getSourceBitmap(), surface.mBitmapBase);
        picture("aicolor-open");
        brushTheLeftSquare();

        click(R.id.aicolor_linbtn_color);
        HueView hue = tool.getRootView().findViewById(R.id.aicolor_hue_view);
        // x depends on the view's width, which stays 0 until the panel is laid out.
        Wait.until("the colour panel", () -> hue.getWidth() > 0);
        // Touches 240.5/360 of the way across, which the next assertion expects to read as hue
        // 240; on a 720 px view, x = 481.
        float x = 240.5f * hue.getWidth() / 360;
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals(240, hue.getUserHue());
        picture("aicolor-hue240");
        click(R.id.aichls_linbtn_ok);

        Bitmap photo = editor.getBitmap();
        // Only the brushed left square changes, from red to rgb(40, 40, 220). (30, 150) lies left
        // of it and (200, 40) above both squares, so both must stay gray.
        assertColor(Color.rgb(40, 40, 220), photo.getPixel(100, 150), 12);
        assertColor(RED, photo.getPixel(300, 150), 12);
        assertColor(GRAY, photo.getPixel(30, 150), 12);
        assertColor(GRAY, photo.getPixel(200, 40), 12);
        assertEquals(AIColorFragment.EditMode.Base, tool.getMode());
    }

    @Test
    public void aGrayEffectThroughTheMaskGreysTheMaskedSquareOnlyAndOkTakesItHome() throws Exception {
        openTool();
        brushTheLeftSquare();

        click(R.id.aicolor_linbtn_effect);
        // Calls the effect list's selection callback directly instead of tapping a list item.
        tool.getSubEffect().onEffectSelected(CutBackgrounds.BG_GRAY);
        // Waits until the model's processing flag is false before saving the picture and pressing
        // OK.
        Wait.until("the effect", () -> !model.getProcessing());
        picture("aicolor-gray");
        click(R.id.aiceffect_linbtn_ok);
        Wait.until("home", () -> editor.findViewById(R.id.process_home).isShown());

        Bitmap photo = editor.getBitmap();
        int grey = photo.getPixel(100, 150);
        // Grey means all three channels are equal within 4.
        assertEquals(Color.red(grey), Color.blue(grey), 4);
        assertEquals(Color.red(grey), Color.green(grey), 4);
        assertColor(RED, photo.getPixel(300, 150), 12);
        assertColor(GRAY, photo.getPixel(200, 40), 12);
    }

    @Test
    public void aTallPhotoShowsWholeAboveTheToolbox() throws Exception {
        openTool(LabsTemplateTest.figure());
        View toolbox = tool.getRootView().findViewById(R.id.toolbox_aicolor);
        Wait.until("the photo's foot above the toolbox", () -> {
            // The bottom-left corner of the photo is mapped to the screen. The +1 allows for
            // rounding, and the toolbox must also be visible.
            float[] foot = {0, editor.getSourceBitmap().getHeight()};
            model.getCropMatrix().mapPoints(foot);
            return foot[1] <= toolbox.getTop() + 1 && toolbox.isShown();
        });
    }

    @Test
    public void withTheStrokeUndoneTheRegionIsTooSmallAndTheBrushStays() throws Exception {
        openTool();
        click(R.id.aicmask_linbtn_edit);
        brush(100, 150);
        click(R.id.aicmask_linbtn_edit_undo);
        // With its only stroke undone the mask is empty, and the undo button hides.
        assertEquals(View.INVISIBLE, tool.getRootView().findViewById(R.id.aicmask_linbtn_edit_undo).getVisibility());

        click(R.id.aicmask_linbtn_ok);
        // OK on the empty mask shows the small-mask toast and keeps the brush (MaskEdit).
        assertEquals(editor.getString(R.string.aicmsg_small_mask), ShadowToast.getTextOfLatestToast());
        assertEquals(AIColorFragment.EditMode.MaskEdit, tool.getMode());
    }

    @Test
    public void pickingHairSaysSegmentationIsUnavailableHere() throws Exception {
        openTool();
        RecyclerView regions = tool.getRootView().findViewById(R.id.aicmask_recycler);
        Wait.until("the regions", () -> regions.getChildCount() > 0);
        // Taps the first region in the list. The test expects the unavailable-segmentation toast,
        // the mode left at MaskTypeSelect, and no processing started.
        Wait.tap(regions, regions.getChildAt(0));

        assertEquals(editor.getString(R.string.aicmsg_segment_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(AIColorFragment.EditMode.MaskTypeSelect, tool.getMode());
        assertTrue(!model.getProcessing());
    }

    @Test
    public void theGalleryButtonOpensThePhotoPickerInPickerMode() throws Exception {
        openTool();
        brushTheLeftSquare();
        click(R.id.aicolor_linbtn_effect);
        click(R.id.aiceffect_linbtn_gallery);

        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing load type fails the check for 2.
        assertEquals(2, intent.getIntExtra(GalleryActivity.EXTRA_LOAD_TYPE, 0));
    }
}
