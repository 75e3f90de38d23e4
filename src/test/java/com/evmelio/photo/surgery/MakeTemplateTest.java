/*
 * Tests building custom templates and applying them. A point guide drawn in FragmentTemplateAdd
 * and a finger mesh made in FragmentFingerAdd are each saved, listed under My save and applied to
 * TemplateToolTest's gradient photo. State is shared through TemplateToolTest's static editor and
 * tool fields and its click, dialog, recycler and red helpers. mySave reassigns
 * TemplateToolTest.tool once the template tool shows again, so later helpers act on the new
 * fragment. onScreen maps photo coordinates to view coordinates through the crop matrix, and the
 * last test drives FingerGuide directly without an activity.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.TemplateToolTest.click;
import static com.evmelio.photo.surgery.TemplateToolTest.dialog;
import static com.evmelio.photo.surgery.TemplateToolTest.red;
import static com.evmelio.photo.surgery.TemplateToolTest.recycler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.evmelio.photo.surgery.ui.adapter.TemplateItem;
import com.evmelio.photo.surgery.ui.fingeradd.FragmentFingerAdd;
import com.evmelio.photo.surgery.ui.fingeradd.SurfaceViewFingerAdd;
import com.evmelio.photo.surgery.ui.template.FragmentTemplate;
import com.evmelio.photo.surgery.ui.templateadd.FragmentTemplateAdd;
import com.evmelio.photo.surgery.ui.util.FingerGuide;
import com.evmelio.photo.surgery.ui.util.MeshData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MakeTemplateTest {

    static Fragment shown() {
        // Whatever fragment currently fills process_container.
        return TemplateToolTest.editor.getSupportFragmentManager().findFragmentById(R.id.process_container);
    }

    /** The template tool's New, then the chooser's item. */
    static void choose(int item, Class<?> tool) throws Exception {
        click(R.id.template_linbtn_new_template);
        ListView list = dialog().getListView();
        // The item view is built from the adapter, because performItemClick needs a view even if
        // the dialog's list has not laid out yet.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        // Also waits for a height above 0, so later gestures land on a measured view.
        Wait.until(tool.getSimpleName(), () -> tool.isInstance(shown()) && shown().getView().getHeight() > 0);
    }

    /** A gesture of one finger on the view, at view points x0, y0, x1, y1, ... (down, moves, up). */
    static void gesture(View view, float... xy) {
        long t = android.os.SystemClock.uptimeMillis();
        // xy holds x,y pairs, so last is the final pair's index. For example, 8 values give down,
        // move, move, up, and 4 values give down, up (a tap).
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            // Each event is 20 ms after the one before. A single pair makes only an ACTION_DOWN,
            // with no up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, xy[2 * i], xy[2 * i + 1], 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Back in the template tool after a save: its My save list. */
    static TemplateItem mySave() throws Exception {
        Wait.until("the template tool", () -> shown() instanceof FragmentTemplate);
        TemplateToolTest.tool = (FragmentTemplate) shown();
        click(R.id.template_linbtn_mysave);
        // Waits until the My save list shows exactly the one template saved in the test.
        Wait.until("my save", () -> recycler().getChildCount() == 1);
        // the photo's fit moves there from the last tool's
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AppStart.saveScreen(TemplateToolTest.editor, "mysave");
        return TemplateToolTest.tool.getMListTemplate().get(0);
    }

    @Test
    public void aGuideDrawnWithThreePointsAndSavedIsListedInMySaveAndApplies() throws Exception {
        TemplateToolTest.openTool(TemplateToolTest.gradient());
        ProcessN editor = TemplateToolTest.editor;
        Bitmap before = editor.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        choose(0, FragmentTemplateAdd.class);
        FragmentTemplateAdd add = (FragmentTemplateAdd) shown();
        View surface = editor.findViewById(R.id.surface_templateadd);

        // a new line, then two straight points
        gesture(surface, 100, 100, 100, 100);
        gesture(surface, 100, 200, 100, 200);
        gesture(surface, 200, 200, 200, 200);
        assertEquals(3, add.getSurgeryGuide().countPoints(null));
        AppStart.saveScreen(editor, "templateadd-guide");

        // the warp: pick the last point and move it right with the pad; a tap beside the points lets it go
        click(R.id.templateadd_btn_next);
        // Next switches the guide to its warp step, which it reports as mode 4.
        assertEquals(4, add.getSurgeryGuide().getEditMode());
        gesture(surface, 200, 200, 200, 200);
        View pad = editor.findViewById(R.id.templateadd_touchpad);
        assertTrue(pad.isShown());
        // On the pad the finger goes from x 20 to 60, moving the picked point 40 px right; the tap
        // at 20,20 on the surface then releases it.
        gesture(pad, 20, 20, 40, 20, 60, 20, 60, 20);
        gesture(surface, 20, 20, 20, 20);
        ProcessActivityTemplatesTest.shot(surface);
        AppStart.saveScreen(editor, "templateadd-warp");
        click(R.id.templateadd_btn_ok);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        TemplateItem saved = mySave();
        // Kind 0 is the guide saved here; the mesh test expects 1.
        assertEquals(0, saved.getKind());
        assertTrue(new File(saved.getPath()).exists());

        // the guide canvas and the 640x800 photo coincide: the guide point's pixel goes where the pad moved it
        Wait.tap(recycler(), recycler().getChildAt(0));
        click(R.id.template_linbtn_ppg_next);
        ((SeekBar) editor.findViewById(R.id.template_seekbar)).setProgress(100);
        click(R.id.template_linbtn_pag_ok);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Guides before (false) and after (true) the warp. In "a_0", indices 0 and 1 are the first
        // point's x and y, and 4 and 5 are the third point's.
        JSONArray from = new JSONObject(TemplateToolTest.tool.getMGuideInfo().guidesToJson(false)).getJSONArray("a_0");
        JSONArray to = new JSONObject(TemplateToolTest.tool.getMGuideInfo().guidesToJson(true)).getJSONArray("a_0");
        // The third point keeps its y and moves more than 20 right, while the first point keeps
        // its x.
        assertEquals(from.getDouble(5), to.getDouble(5), 0.01);
        assertTrue(to.getDouble(4) - from.getDouble(4) > 20);
        assertEquals(from.getDouble(0), to.getDouble(0), 0.01);
        Bitmap after = editor.getBitmap();
        // The photo's pixel follows the moved point, and the unmoved first point's pixel stays
        // put, within small colour tolerances.
        assertEquals(red(before, from.getInt(4), from.getInt(5)), red(after, to.getInt(4), to.getInt(5)), 3);
        assertEquals(red(before, from.getInt(0), from.getInt(1)), red(after, from.getInt(0), from.getInt(1)), 2);
    }

    @Test
    public void aFingerMeshSizedShapedDraggedAndSavedIsListedWithItsThumbnailAndApplies() throws Exception {
        TemplateToolTest.openTool(TemplateToolTest.gradient());
        ProcessN editor = TemplateToolTest.editor;
        Bitmap before = editor.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        choose(1, FragmentFingerAdd.class);
        FragmentFingerAdd add = (FragmentFingerAdd) shown();
        SurfaceViewFingerAdd surface = editor.findViewById(R.id.surface_fingeradd);

        ((SeekBar) editor.findViewById(R.id.fingeradd_seekbar)).setProgress(70);
        float side = surface.getMSizeRect().width();
        // Progress 70 gives (0.49 + 0.3) × 0.9 × 640 = 455.04 px for the region's side.
        assertEquals((0.7f * 0.7f + 0.3f) * 0.9f * 640, side, 0.5f);
        AppStart.saveScreen(editor, "fingeradd-size");
        click(R.id.fingeradd_btn_next);
        click(R.id.fingeradd_btn_shape);
        assertEquals(FragmentFingerAdd.ShapeMode.RECT, add.getShapeEditMode());
        AppStart.saveScreen(editor, "fingeradd-shape");
        click(R.id.fingeradd_btn_next);
        assertEquals(FragmentFingerAdd.EditMode.MESH_APPLY, add.getEditMode());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AppStart.saveScreen(editor, "fingeradd-mesh");

        // a drag right from the region's centre: past the 9 px start, then 100 px more
        float[] centre = {surface.getMSizeRect().centerX(), surface.getMSizeRect().centerY()};
        // The region centre is in photo coordinates; mapPoints turns it into the view coordinates
        // that touch events use.
        surface.mViewModel.getCropMatrix().mapPoints(centre);
        // The first move of 12 px passes the 9 px start threshold; the next 100 px is the drag
        // that reshapes the mesh.
        gesture(surface, centre[0], centre[1], centre[0] + 12, centre[1], centre[0] + 112, centre[1], centre[0] + 112, centre[1]);
        AppStart.saveScreen(editor, "fingeradd-dragged");
        click(R.id.fingeradd_btn_next);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        TemplateItem saved = mySave();
        assertEquals(1, saved.getKind());
        assertTrue(new File(saved.getPath()).exists());

        Wait.tap(recycler(), recycler().getChildAt(0));
        MeshData mesh = TemplateToolTest.tool.getMListMeshData().get(0);
        click(R.id.template_linbtn_mesh_next);
        ((SeekBar) editor.findViewById(R.id.template_seekbar_meshapply)).setProgress(100);
        click(R.id.template_linbtn_meshapply_ok);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // the 44x44 grid's middle vertex was dragged right; on the photo it moves by its share of the rect
        RectF rect = mesh.meshRect;
        // The vertex grid is 45 by 45 (44 by 44 cells), so the middle vertex is 22 * 45 + 22, and
        // its x sits at twice that. The stored value times the rect's width is taken as its
        // horizontal shift in photo pixels.
        float shift = mesh.vertices[2 * (22 * 45 + 22)] * rect.width();
        assertTrue(shift > 15);
        Bitmap after = editor.getBitmap();
        int x = Math.round(rect.centerX()), y = Math.round(rect.centerY());
        // The colour at the rect centre before must appear at the centre plus shift after.
        assertEquals(red(before, x, y), red(after, Math.round(rect.centerX() + shift), y), 3);
        // A corner pixel outside the mesh rect stays exactly the same.
        assertEquals(before.getPixel(5, 5), after.getPixel(5, 5));
    }

    static float[] onScreen(SurfaceViewFingerAdd surface, float x, float y) {
        float[] point = {x, y};
        surface.mViewModel.getCropMatrix().mapPoints(point);
        return point;
    }

    /** The finger-mesh tool on the gradient photo, its region set to {@code size} percent. */
    static SurfaceViewFingerAdd fingerAdd(int size) throws Exception {
        TemplateToolTest.openTool(TemplateToolTest.gradient());
        choose(1, FragmentFingerAdd.class);
        ((SeekBar) TemplateToolTest.editor.findViewById(R.id.fingeradd_seekbar)).setProgress(size);
        return TemplateToolTest.editor.findViewById(R.id.surface_fingeradd);
    }

    @Test
    public void theFingerMeshRegionGrownToItsLargestStaysInsideThePhoto() throws Exception {
        // Progress 100, the largest region, must still fit inside the photo's bounds.
        RectF rect = fingerAdd(100).getMSizeRect();
        Bitmap photo = TemplateToolTest.editor.getBitmap();
        assertTrue(rect.left >= 0 && rect.top >= 0 && rect.right <= photo.getWidth() && rect.bottom <= photo.getHeight());
    }

    @Test
    public void theFingerMeshRegionItsCornerAndTheShapeStayUnderTheDraggingFinger() throws Exception {
        // Progress 0, the smallest region, leaves room to drag it.
        SurfaceViewFingerAdd surface = fingerAdd(0);
        RectF rect = surface.getMSizeRect();

        // each drag: past the 9 px start, then 100 px (the corner 40 px) more
        float[] from = onScreen(surface, rect.centerX(), rect.centerY());
        // 12 px down passes the threshold, then 100 px more, so the centre moves 100 px down and
        // keeps its x.
        gesture(surface, from[0], from[1], from[0], from[1] + 12, from[0], from[1] + 112, from[0], from[1] + 112);
        float[] to = onScreen(surface, rect.centerX(), rect.centerY());
        assertEquals(from[0], to[0], 1);
        assertEquals(from[1] + 100, to[1], 2);

        from = onScreen(surface, rect.right, rect.bottom);
        // From the corner: 12 px right, then 40 px right and 40 px down, so the corner moves
        // 40,40.
        gesture(surface, from[0], from[1], from[0] + 12, from[1], from[0] + 52, from[1] + 40, from[0] + 52, from[1] + 40);
        to = onScreen(surface, rect.right, rect.bottom);
        assertEquals(from[0] + 40, to[0], 2);
        assertEquals(from[1] + 40, to[1], 2);

        // Next goes to the shape step; the 500 ms idle lets it settle before its centre is read.
        click(R.id.fingeradd_btn_next);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        PointF shape = surface.getMShapeCenter();
        from = onScreen(surface, shape.x, shape.y);
        // The shape centre is dragged 12 px and then 50 px more, so it ends 50 px right.
        gesture(surface, from[0], from[1], from[0] + 12, from[1], from[0] + 62, from[1], from[0] + 62, from[1]);
        to = onScreen(surface, shape.x, shape.y);
        assertEquals(from[0] + 50, to[0], 2);
    }

    @Test
    public void theHalfCircleFingerBrushMovesTheHalfFacingALeftwardDrag() {
        FingerGuide guide = new FingerGuide();
        // A 640 by 640 mesh with points 10 apart has 65 per row, covering 0 to 640 inclusive.
        guide.initMesh(640, 640);
        guide.setMode(FingerGuide.MODE_CIRCLE);
        guide.radius = 100;
        guide.touchDown(320, 320, 640, 640);

        // Drags 80 px left from the centre touch at 320,320 with a radius of 100.
        guide.dragTo(-80, 0);

        // grid points are 10 apart: (300, 310) is index 31 * 65 + 30, (300, 330) index 33 * 65 + 30
        assertTrue(guide.targetMesh[(31 * 65 + 30) * 2] < 300);
        assertTrue(guide.targetMesh[(33 * 65 + 30) * 2] < 300);
        assertEquals(340, guide.targetMesh[(31 * 65 + 34) * 2], 0);
    }
}
