/*
 * Robolectric tests for partial mode in ProcessActivity: built-in templates, the guide editor that
 * makes new ones, the saved-template history, and the share-to-unlock lock. open() builds a photo
 * whose red channel rises with x, so red read at a warped spot shows which column it came from.
 * Guide points are given on a 640x800 frame and turned into photo or view positions through
 * private matrices read by reflection. settle() waits out the surface's fit tween, and shot()
 * renders the surface so drawn output can be compared. Each test opens its own editor on a fresh
 * temp PNG.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evmelio.photo.surgery.ui.util.SurgeryGuideView;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.DatabaseAdapter;
import com.evmelio.photo.surgery.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTemplatesTest {

    /** The editor opened as a share target on an 800x600 PNG: red grows with x, green with y; blue marks a 40 px grid. */
    static ProcessActivity open() throws Exception {
        int[] pixels = new int[800 * 600];
        for (int i = 0; i < pixels.length; i++) {
            // Because 800 is a multiple of 40, i % 40 equals x % 40, so blue lines are 3 px wide
            // every 40 px in both directions. Red is x*255/799 by integer division, for example x
            // 400 gives 127 and x 799 gives 255.
            pixels[i] = Color.rgb(i % 800 * 255 / 799, i / 800 * 255 / 599, i % 40 < 3 || i / 800 % 40 < 3 ? 255 : 0);
        }
        return ProcessActivityTest.open(ProcessNTest.write(Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888), File.createTempFile("photo", ".png")));
    }

    /**
     * Coordinates are rounded to the nearest pixel before sampling, and only the red channel, that
     * is the source column, is returned.
     */
    static float red(Bitmap b, float x, float y) {
        return Color.red(b.getPixel(Math.round(x), Math.round(y)));
    }

    /**
     * Maps the points in place and returns the same array, so callers pass a clone when the input
     * must survive.
     */
    static float[] map(Matrix m, float... points) {
        m.mapPoints(points);
        return points;
    }

    @Test
    public void aBasicTemplateAtStrength80WarpsThePhotoWhereItsGuidesSay() throws Exception {
        ProcessActivity editor = open();
        // A copy is taken because the base bitmap is what the applied template changes.
        Bitmap before = editor.surfaceView.getBitmapBase().copy(Bitmap.Config.ARGB_8888, false);
        ProcessActivityTest.click(editor, R.id.process_linbtn_base_partial);
        RecyclerView list = editor.findViewById(R.id.process_recyc_partial_template);
        // Partial mode lists three built-in templates, and the first is used here.
        Wait.until("the templates", () -> list.getChildCount() == 3);
        AppStart.saveScreen(editor, "process-templates");

        Wait.tap(list, list.getChildAt(0));
        settle(editor);
        ProcessActivityTest.click(editor, R.id.process_linbtn_ppg_next);
        assertTrue(editor.findViewById(R.id.process_seekbar).isShown());
        // The strength slider opens at 80, so the guides move pixels 80 % of the way to their
        // targets.
        assertEquals(80, ((SeekBar) editor.findViewById(R.id.process_seekbar)).getProgress());
        // the glambody guides: (220, 430) on the 640x800 guide frame goes to (250, 430), (420, 430) to (390, 430)
        Matrix frameToPhoto = (Matrix) ProcessActivityTest.field(meshEditor(editor), "guideMatrix");
        // Eight values give two source points and their targets in photo pixels: p[0..1] to
        // p[2..3] and p[4..5] to p[6..7].
        float[] p = map(frameToPhoto, 220, 430, 250, 430, 420, 430, 390, 430);
        Thread.sleep(1000);
        // After the pause, one more draw brings the surface's preview up to date before the
        // screenshot.
        shot(editor.surfaceView);
        AppStart.saveScreen(editor, "process-template-applied");
        ProcessActivityTest.click(editor, R.id.process_linbtn_pag_ok);

        Bitmap after = editor.surfaceView.getBitmapBase();
        // At strength 80, the pixel from a source lands at source + 0.8 × (target − source). Its
        // red value, and so its source column, must match the unwarped photo within 2.
        assertEquals(red(before, p[0], p[1]), red(after, p[0] + 0.8f * (p[2] - p[0]), p[3]), 2);
        assertEquals(red(before, p[4], p[5]), red(after, p[4] + 0.8f * (p[6] - p[4]), p[7]), 2);
        // The corner pixel far from every guide must not change.
        assertEquals(before.getPixel(2, 2), after.getPixel(2, 2));
    }

    /**
     * Four guide points on the 640x800 frame, forming the corners of a 240x200 box.
     */
    static final float[][] FOUR = {{200, 300}, {200, 500}, {440, 300}, {440, 500}};

    /** Taps guide points given on the 640x800 guide frame. */
    static void tapGuide(ProcessActivity editor, float[]... points) throws Exception {
        // The current drawer's image matrix maps frame coordinates to view coordinates. Each point
        // is cloned so FOUR itself is never remapped.
        Matrix frameToView = (Matrix) ProcessActivityTest.field(editor.surfaceView.getCurrentDrawer(), "imageMatrix");
        for (float[] point : points) {
            float[] p = map(frameToView, point.clone());
            Wait.tap(editor.surfaceView, p[0], p[1]);
        }
    }

    static SurgeryGuideView meshEditor(ProcessActivity editor) throws Exception {
        return (SurgeryGuideView) ProcessActivityTest.field(editor.surfaceView, "meshEditor");
    }

    static ProcessActivity openGuideEditor() throws Exception {
        // Cleared so the editor shows its alert for a new template, which the next steps accept
        // with the positive button.
        AppConfig.expertAlertShown = false;
        ProcessActivity editor = open();
        ProcessActivityTest.click(editor, R.id.process_linbtn_base_partial);
        ProcessActivityTest.click(editor, R.id.process_linbtn_partial_new_template);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(editor);
        return editor;
    }

    /** Lets the surface draw until its matrix has moved to the new fit (a 250 ms tween on the clock). */
    static void settle(ProcessActivity editor) throws Exception {
        // Up to 20 rounds of a 50 ms real pause, a 50 ms looper advance and a draw, about 1 s in
        // all. The tween needs both a moving clock and draws to progress, and the final assert
        // fails if it is still running.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 20 && editor.surfaceView.getCurrentDrawer().hasTween(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            shot(editor.surfaceView);
        }
        assertFalse(editor.surfaceView.getCurrentDrawer().hasTween());
    }

    static Bitmap shot(View view) {
        // Software-draws the view at its current size into a fresh bitmap.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    @Test
    public void aGuideOfFourPointsSavedInTheEditorIsListedInTheHistoryAndApplies() throws Exception {
        ProcessActivity editor = openGuideEditor();
        Bitmap before = editor.surfaceView.getBitmapBase().copy(Bitmap.Config.ARGB_8888, false);
        tapGuide(editor, FOUR);
        // Four taps on the guide frame add four points to the mesh editor.
        assertEquals(4, meshEditor(editor).countPoints(null));

        ProcessActivityTest.click(editor, R.id.process_linbtn_gpa_next);
        assertEquals(4, meshEditor(editor).getEditMode());
        settle(editor);
        // the handle of (200, 500) chosen on the photo and moved right with the pad's arrow
        Matrix photoToView = ProcessActivityFingerTest.matrix(editor);
        // The photo position of frame point (200, 500) is mapped to the view and tapped there,
        // which selects its handle and shows the touch pad.
        float[] source = map((Matrix) ProcessActivityTest.field(meshEditor(editor), "guideMatrix"), 200, 500);
        float[] v = map(photoToView, source.clone());
        Wait.tap(editor.surfaceView, v[0], v[1]);
        assertTrue(editor.touchPad.isShown());
        // Four taps at 5/6 of the pad's width and half its height each nudge the handle right.
        // Handle 1 is (200, 500), the second of FOUR.
        for (int i = 0; i < 4; i++) Wait.tap(editor.touchPad, editor.touchPad.getWidth() * 5 / 6f, editor.touchPad.getHeight() / 2f);
        List<PointF> handles = (List<PointF>) ProcessActivityTest.field(meshEditor(editor), "currentPoints");
        PointF target = handles.get(1);
        assertTrue(target.x > source[0] + 10);

        // A/B: held, the photo shows unwarped
        View ab = editor.findViewById(R.id.process_linbtn_gpaw_ab);
        // The warped view is the reference: pressing A/B must change the drawing, and releasing it
        // must restore the exact same pixels.
        Bitmap warped = shot(editor.surfaceView);
        long t = SystemClock.uptimeMillis();
        ViewGroup bar = (ViewGroup) ab.getParent();
        // The press goes through the parent bar at a point just inside the button, so the bar
        // routes the touch to the A/B control.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ab.getLeft() + 2, ab.getTop() + 2, 0));
        assertFalse(shot(editor.surfaceView).sameAs(warped));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, ab.getLeft() + 2, ab.getTop() + 2, 0));
        assertTrue(shot(editor.surfaceView).sameAs(warped));
        // the draw type hides the guide lines and handles, and brings them back
        ProcessActivityTest.click(editor, R.id.process_linbtn_gpaw_draw_type);
        assertFalse(shot(editor.surfaceView).sameAs(warped));
        ProcessActivityTest.click(editor, R.id.process_linbtn_gpaw_draw_type);
        assertTrue(shot(editor.surfaceView).sameAs(warped));

        // OK saves the guide as a history entry labelled with today's date in dd/MM/yyyy form.
        ProcessActivityTest.click(editor, R.id.process_linbtn_gpaw_ok);
        RecyclerView list = editor.findViewById(R.id.process_recyc_partial_template);
        Wait.until("the history", () -> list.getChildCount() == 1);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                ((TextView) list.getChildAt(0).findViewById(R.id.listfilter_tv)).getText().toString());
        AppStart.saveScreen(editor, "process-history");

        // Applying the saved entry at the default strength 80 must move the pixel at source 80 %
        // of the way to the handle's target.
        Wait.tap(list, list.getChildAt(0));
        settle(editor);
        ProcessActivityTest.click(editor, R.id.process_linbtn_ppg_next);
        ProcessActivityTest.click(editor, R.id.process_linbtn_pag_ok);
        Bitmap after = editor.surfaceView.getBitmapBase();
        assertEquals(red(before, source[0], source[1]),
                red(after, source[0] + 0.8f * (target.x - source[0]), source[1] + 0.8f * (target.y - source[1])), 2);
        assertEquals(before.getPixel(2, 2), after.getPixel(2, 2));
    }

    @Test
    public void theGuideToolsWantPointsMirrorSnapNudgeAndDeleteTheSelectedPoint() throws Exception {
        ProcessActivity editor = openGuideEditor();
        ProcessActivityTest.click(editor, R.id.process_linbtn_gpa_next);
        // Pressing next with no points shows the points-needed message, and edit mode stays 0.
        assertEquals(editor.getString(R.string.alt_point_need_desc), TemplateToolTest.message());
        assertEquals(0, meshEditor(editor).getEditMode());

        tapGuide(editor, new float[] {200, 300}, new float[] {200, 500});
        // Mirroring the two tapped points adds a second guide, a_1, whose point has x = 640 − x of
        // a_0's point at the same y. In each guide array, indices 2 and 3 are the second point's x
        // and y.
        ProcessActivityTest.click(editor, R.id.process_linbtn_gpa_mirror);
        JSONObject guides = new JSONObject(meshEditor(editor).guidesToJson(false));
        assertEquals(2, guides.getInt("total_guide"));
        assertEquals(640 - guides.getJSONArray("a_0").getDouble(2), guides.getJSONArray("a_1").getDouble(2), 0.01);
        assertEquals(guides.getJSONArray("a_0").getDouble(3), guides.getJSONArray("a_1").getDouble(3), 0.01);

        // a line snaps to the axis its last point is nearest: (560, 520) after (440, 500) lands on y 500
        ProcessActivityTest.click(editor, R.id.process_linbtn_gpa_add_line);
        // Six values in a_1 make three points, and the new last y (index 5) equals the previous
        // one (index 3).
        tapGuide(editor, new float[] {560, 520});
        JSONArray line = new JSONObject(meshEditor(editor).guidesToJson(false)).getJSONArray("a_1");
        assertEquals(6, line.length());
        assertEquals(line.getDouble(3), line.getDouble(5), 0.01);

        // (200, 500) chosen, nudged up twice with the pad, then deleted with the trash
        ProcessActivityTest.click(editor, R.id.process_linbtn_gpa_edit);
        tapGuide(editor, new float[] {200, 500});
        assertTrue(editor.touchPad.isShown());
        // Each tap at the pad's top centre, 1/8 of its height, nudges the selected point up. Two
        // taps leave x as it was and lower y by more than 5.
        Wait.tap(editor.touchPad, editor.touchPad.getWidth() / 2f, editor.touchPad.getHeight() / 8f);
        Wait.tap(editor.touchPad, editor.touchPad.getWidth() / 2f, editor.touchPad.getHeight() / 8f);
        JSONArray first = new JSONObject(meshEditor(editor).guidesToJson(false)).getJSONArray("a_0");
        assertEquals(guides.getJSONArray("a_0").getDouble(2), first.getDouble(2), 0.01);
        assertTrue(first.getDouble(3) < guides.getJSONArray("a_0").getDouble(3) - 5);
        assertTrue(editor.findViewById(R.id.process_iv_trash).isShown());
        // The trash deletes the selected point: a_0 keeps only the first point (two values). The
        // count goes from 5 (2 tapped, 2 mirrored, 1 line point) to 4.
        editor.findViewById(R.id.process_iv_trash).performClick();
        assertFalse(editor.touchPad.isShown());
        first = new JSONObject(meshEditor(editor).guidesToJson(false)).getJSONArray("a_0");
        assertEquals(2, first.length());
        assertEquals(guides.getJSONArray("a_0").getDouble(1), first.getDouble(1), 0.01);
        assertEquals(4, meshEditor(editor).countPoints(null));
    }

    @Test
    public void aLongPressOnASavedTemplateDeletesItsRowAndPicture() throws Exception {
        File thumb = File.createTempFile("thumb", ".template");
        DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        // One guide with a single segment is stored as both JSON fields of a history row, together
        // with a temp thumbnail and an 800x600 size.
        String guide = "{\"total_guide\":1,\"a_0\":[100,100,200,200]}";
        long row = db.insertLocalHist(thumb.getPath(), guide, guide, 800, 600);
        // The database is closed before the editor opens, and reopened later to check that the row
        // is gone.
        db.close();
        ProcessActivity editor = open();
        ProcessActivityTest.click(editor, R.id.process_linbtn_base_partial);
        // My-saves lists the history, which holds only the inserted row.
        ProcessActivityTest.click(editor, R.id.process_linbtn_partial_mysave);
        RecyclerView list = editor.findViewById(R.id.process_recyc_partial_template);
        Wait.until("the history", () -> list.getChildCount() == 1);

        Wait.longPress(list, list.getChildAt(0));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long press opens an options dialog; its first item deletes the entry, which must
        // also delete the thumbnail file.
        options.getListView().performItemClick(null, 0, 0);
        Wait.until("the empty history", () -> list.getChildCount() == 0);

        assertFalse(thumb.exists());
        db.open();
        try (Cursor c = db.queryLocalHistByUid((int) row)) {
            assertEquals(0, c.getCount());
        }
        db.close();
    }

    /** Taps the locked Long legs, shares the store link, and comes back after ms in the chooser. */
    static void shareAndReturnAfter(ProcessActivity editor, RecyclerView list, long ms) {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // no double tap
        // Row 1 is the locked Long legs template. Tapping it asks to share, and the positive
        // button starts an ACTION_CHOOSER for a result.
        Wait.tap(list, list.getChildAt(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Moving shareStartTime back by ms makes the return look as if ms passed in the chooser,
        // without waiting in real time.
        editor.shareStartTime -= ms;
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLockedTemplateUnlocksOnlyAfterAShareThatReturnsAfterSixSeconds() throws Exception {
        ProcessActivity editor = open();
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        ProcessActivityTest.click(editor, R.id.process_linbtn_base_partial);
        RecyclerView list = editor.findViewById(R.id.process_recyc_partial_template);
        Wait.until("the templates", () -> list.getChildCount() == 3);

        // Returning after 4 s fails the share: the failure message shows, s_longlegs stays false,
        // and the locked thumbnail remains.
        shareAndReturnAfter(editor, list, 4000);
        assertEquals(editor.getString(R.string.share_failed_msg), TemplateToolTest.message());
        assertFalse(prefs.getBoolean("s_longlegs"));
        assertEquals(R.drawable.thumb_long_legs_locked, editor.templateHolder.getAdapter().getItem(1).imageResId);

        // Returning after 6.5 s, over the six-second limit, stores s_longlegs, swaps in the
        // unlocked thumbnail, and lets a later tap open the template in MODE_PARTIAL_PG.
        shareAndReturnAfter(editor, list, 6500);
        assertEquals(editor.getString(R.string.share_success_msg), TemplateToolTest.message());
        assertTrue(prefs.getBoolean("s_longlegs"));
        assertEquals(R.drawable.thumb_long_legs, editor.templateHolder.getAdapter().getItem(1).imageResId);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Wait.tap(list, list.getChildAt(1));
        assertEquals(ProcessActivity.MODE_PARTIAL_PG, editor.mode);
    }
}
