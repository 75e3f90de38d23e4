/*
 * Exercises the template tool inside ProcessN: the built-in and saved lists, mesh and guide warps,
 * share-to-unlock, and SurgeryGuideView geometry. openTool opens a fresh editor on a photo,
 * switches to the template tool and waits until every list item has a row. It stores the editor
 * and tool in static fields that the row, click, dialog and label helpers read, so each test calls
 * it before them, and a later call replaces both. gradient makes red and green encode position, so
 * a moved pixel can be traced by its red value.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evmelio.photo.surgery.ui.adapter.TemplateItem;
import com.evmelio.photo.surgery.ui.template.FragmentTemplate;
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.DatabaseAdapter;
import com.evmelio.photo.surgery.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TemplateToolTest {

    /** A 640x800 PNG (the guide canvas's size, so guide points are photo points): red grows with x, green with y. */
    static File gradient() throws Exception {
        int[] pixels = new int[640 * 800];
        // With x = i % 640 and y = i / 640, red runs 0..255 across the width at about 0.4 per
        // pixel, green runs down the height, and blue stays at 128. Saving as PNG keeps these
        // values exact.
        for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(i % 640 * 255 / 639, i / 640 * 255 / 799, 128);
        Bitmap bitmap = Bitmap.createBitmap(pixels, 640, 800, Bitmap.Config.ARGB_8888);
        return ProcessNTest.write(bitmap, File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir()));
    }

    static ProcessN editor;
    static FragmentTemplate tool;

    static FragmentTemplate openTool(File photo) throws Exception {
        editor = ProcessNTest.open(photo);
        editor.replaceFragment(ProcessN.FragmentReplaceRequest.Template);
        // The cast below runs only once the container holds a FragmentTemplate.
        Wait.until("the template tool", () -> editor.getSupportFragmentManager()
                .findFragmentById(R.id.process_container) instanceof FragmentTemplate);
        tool = (FragmentTemplate) editor.getSupportFragmentManager().findFragmentById(R.id.process_container);
        // Waiting for one row per item lets row() treat the list index as the child index.
        Wait.until("the list", () -> recycler().getChildCount() == tool.getMListTemplate().size());
        return tool;
    }

    static RecyclerView recycler() {
        return editor.findViewById(R.id.template_recyc_normal);
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (TemplateItem item : tool.getMListTemplate()) labels.add(item.getLabel());
        return labels;
    }

    static View row(String label) {
        return recycler().getChildAt(labels().indexOf(label));
    }

    static void click(int id) {
        editor.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the test continues.
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog must have been shown, and the cast assumes it is an AlertDialog.
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static int red(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y));
    }

    @Test
    public void theBasicListShowsTheBuiltInItemsWithTheSharedOnesLocked() throws Exception {
        openTool(ProcessNTest.jpeg(600, 400));

        assertEquals(List.of("Glam body", "Long legs", "Inverse triangle", "Slim"), labels());
        // Items 1 and 2, Long legs and Inverse triangle, show locked thumbnails until they are
        // unlocked.
        assertEquals(R.drawable.thumb_long_legs_locked, tool.getMListTemplate().get(1).getThumbRes());
        assertEquals(R.drawable.thumb_inv_triangle_locked, tool.getMListTemplate().get(2).getThumbRes());
        assertTrue(editor.findViewById(R.id.toolbox_template).isShown());
        AppStart.saveScreen(editor, "template-basic");
    }

    /** Taps Slim, goes on to the apply step at the given strength and OKs; returns the photo then. */
    static Bitmap applySlim(int strength) throws Exception {
        Wait.tap(recycler(), row("Slim"));
        assertEquals(FragmentTemplate.Step.MESH_GUIDE, tool.getMCurrentStep());
        AppStart.saveScreen(editor, "template-mesh-guide");
        // Next leaves the mesh guide step for the apply step, whose seek bar sets the strength.
        click(R.id.template_linbtn_mesh_next);
        ((SeekBar) editor.findViewById(R.id.template_seekbar_meshapply)).setProgress(strength);
        AppStart.saveScreen(editor, "template-mesh-" + strength);
        click(R.id.template_linbtn_meshapply_ok);
        // 200 ms of idling lets the tool finish and the editor return home before the bitmap is
        // read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(editor.findViewById(R.id.process_home).isShown());
        return editor.getBitmap();
    }

    @Test
    public void aMeshTemplateAtFullStrengthMovesThePixelsWhereItsMeshSaysAndAtZeroLeavesThem() throws Exception {
        File photo = gradient();
        openTool(photo);
        // A separate immutable copy keeps the pre-apply pixels for comparison.
        Bitmap before = editor.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        Bitmap after = applySlim(100);

        // slim.txt moves the 4x4 grid's inner vertices of column 1 right by 0.05 of the square's side: the square is
        // 0.55 of 0.9 of the photo's longer side (396), centred, so (221, 400) goes to (240.8, 400)
        assertEquals(red(before, 221, 400), red(after, 241, 400), 2);
        // Columns 221 and 241 differ by more than 6 in red (about 20 * 0.4 = 8), so the match
        // above shows a real move rather than flat colour.
        assertTrue(red(before, 241, 400) - red(before, 221, 400) > 6);
        // The matching vertex on the other side moves left by the same amount, so 419 lands on
        // 399.
        assertEquals(red(before, 419, 400), red(after, 399, 400), 2);
        // (60, 60) lies outside the centred square and must be exactly unchanged.
        assertEquals(before.getPixel(60, 60), after.getPixel(60, 60));
        assertTrue(editor.getSourceBitmap().sameAs(after));

        // A fresh editor on the same file; at strength 0 the result equals the untouched photo.
        openTool(photo);
        before = editor.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(before.sameAs(applySlim(0)));
    }

    @Test
    public void aPartialGuideMovesItsPointsToTheApplyPoints() throws Exception {
        openTool(gradient());
        Bitmap before = editor.getBitmap().copy(Bitmap.Config.ARGB_8888, false);

        Wait.tap(recycler(), row("Glam body"));
        assertEquals(FragmentTemplate.Step.GUIDE, tool.getMCurrentStep());
        AppStart.saveScreen(editor, "template-guide");
        // Next moves from the guide step to the apply step, and strength 100 applies the guide
        // fully.
        click(R.id.template_linbtn_ppg_next);
        ((SeekBar) editor.findViewById(R.id.template_seekbar)).setProgress(100);
        AppStart.saveScreen(editor, "template-guide-apply");
        click(R.id.template_linbtn_pag_ok);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // the guide point (220, 430) goes to (250, 430) and (420, 430) to (390, 430); the frame stays
        Bitmap after = editor.getBitmap();
        assertEquals(red(before, 220, 430), red(after, 250, 430), 2);
        assertEquals(red(before, 420, 430), red(after, 390, 430), 2);
        // The frame is left alone, so a pixel near the corner keeps its exact colour.
        assertEquals(before.getPixel(2, 2), after.getPixel(2, 2));
        assertTrue(editor.findViewById(R.id.process_home).isShown());
    }

    @Test
    public void savedItemsAreListedInMySaveNewestFirstAndALongPressDeletesOne() throws Exception {
        DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        // One guide with two points, in the same JSON form that guidesToJson produces.
        String guide = "{\"total_guide\":1,\"a_0\":[100,100,200,200]}";
        db.insertLocalHist(ProcessNTest.jpeg(60, 60).getPath(), guide, guide, 640, 800);
        // The pause keeps the two saves' timestamps apart, so their newest-first order is fixed.
        Thread.sleep(5);
        // The mesh is saved second, so it must list first; its id is kept to check later that its
        // row is deleted.
        long mesh = db.insertMesh(1, 1, 1, "", "1,1.0,0,0.5,0.5,0.5", "0,0,0,0,0,0,0,0");
        db.close();
        openTool(ProcessNTest.jpeg(600, 400));

        click(R.id.template_linbtn_mysave);
        Wait.until("my saves", () -> recycler().getChildCount() == 2);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Both entries are labelled with today's date in dd/MM/yyyy.
        assertEquals(List.of(today, today), labels());
        // Kind 1 is the newer mesh save, listed first; kind 0 is the history save.
        assertEquals(1, tool.getMListTemplate().get(0).getKind());
        assertEquals(0, tool.getMListTemplate().get(1).getKind());
        AppStart.saveScreen(editor, "template-mysave");

        // Long-pressing the first row and confirming deletes the mesh, which leaves only the
        // kind-0 item and no database row for that mesh id.
        Wait.longPress(recycler(), recycler().getChildAt(0));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, tool.getMListTemplate().size());
        assertEquals(0, tool.getMListTemplate().get(0).getKind());
        db.open();
        try (Cursor c = db.queryMeshByUid((int) mesh)) {
            assertEquals(0, c.getCount());
        }
        db.close();
    }

    /** Taps the locked Long legs, shares, and comes back after ms in the chooser. */
    static void shareAndReturnAfter(long ms) {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Wait.tap(recycler(), row("Long legs"));
        // Tapping the locked Long legs offers a share, and confirming starts a chooser for a
        // result.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Moving the recorded share start back by ms stands in for that much time spent in the
        // chooser, without sleeping.
        tool.setMTickSharingStart(tool.getMTickSharingStart() - ms);
        // The same RESULT_OK is delivered both times, so the elapsed time is what separates
        // failure from success.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLockedTemplateUnlocksAfterAShareThatLastsSixSecondsOrMore() throws Exception {
        openTool(ProcessNTest.jpeg(600, 400));
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());

        // 2000 ms is under six seconds, so the share fails: a failure message, a locked thumbnail
        // and the preference still unset.
        shareAndReturnAfter(2000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_failed_msg), message());
        assertEquals(R.drawable.thumb_long_legs_locked, tool.getMListTemplate().get(1).getThumbRes());
        assertFalse(prefs.getBoolean("s_longlegs"));

        // 7000 ms is long enough: Long legs unlocks, both the s_longlegs preference and the static
        // flag are set, and Inverse triangle stays locked.
        shareAndReturnAfter(7000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_success_msg), message());
        assertEquals(R.drawable.thumb_long_legs, tool.getMListTemplate().get(1).getThumbRes());
        assertTrue(prefs.getBoolean("s_longlegs"));
        assertTrue(AppConfig.unlockedLongLegs);
        assertEquals(R.drawable.thumb_inv_triangle_locked, tool.getMListTemplate().get(2).getThumbRes());

        // the unlock outlasts the tool
        AppConfig.unlockedLongLegs = false;
        // With the static flag cleared, the reopened tool still shows Long legs unlocked, so the
        // stored preference carries the unlock.
        openTool(ProcessNTest.jpeg(600, 400));
        assertEquals(R.drawable.thumb_long_legs, tool.getMListTemplate().get(1).getThumbRes());
    }

    @Test
    public void mirroringGuidesDropsTheWrongSideOfEveryLine() {
        SurgeryGuideView guide = new SurgeryGuideView();
        // Three lines: a lone left point (100, 100); (200, 300) to (500, 300) across the middle;
        // and (400, 500) to (450, 600) on the right.
        guide.beginGuideLine(100, 100);
        guide.beginGuideLine(200, 300);
        guide.addGuidePoint(500, 300);
        guide.beginGuideLine(400, 500);
        guide.addGuidePoint(450, 600);

        // Right of x = 320 there are three points (500, 400, 450) against two on the left (100,
        // 200), so the right side is kept. Reflection maps x to 640 - x, so 500 becomes 140.
        guide.mirrorGuides();

        // the right side has more points: the first line (left only) goes, and so does the left point of the
        // line after it; the rest is reflected about x = 320
        assertEquals("{\"total_guide\":4,\"a_0\":[500,300],\"a_1\":[400,500,450,600],"
                + "\"a_2\":[140,300],\"a_3\":[240,500,190,600]}", guide.guidesToJson(false));
    }

    @Test
    public void theHalfCircleBrushMovesTheHalfFacingALeftwardDrag() {
        SurgeryGuideView guide = new SurgeryGuideView();
        // Points 10 apart across 640 give 65 per row, and meshWarped holds x, y pairs, so a
        // point's x sits at index * 2.
        guide.initMesh(640, 640);
        guide.setShapeType(5);
        guide.brushRadius = 100;
        // The warp starts at the centre (320, 320) with a brush radius of 100.
        guide.startWarpAt(320, 320, 640, 640);

        // A drag of -80 in x and 0 in y moves leftward.
        guide.onDrag(6, -80, 0);

        // grid points are 10 apart: (300, 310) is index 31 * 65 + 30, (300, 330) index 33 * 65 + 30
        assertTrue(guide.meshWarped[(31 * 65 + 30) * 2] < 300);
        // Both points at x 300, just above and below the centre, lie in the left half and move
        // left.
        assertTrue(guide.meshWarped[(33 * 65 + 30) * 2] < 300);
        // (340, 310) lies right of the centre, in the half facing away from the drag, and keeps
        // its x of exactly 340.
        assertEquals(340, guide.meshWarped[(31 * 65 + 34) * 2], 0);
    }
}
