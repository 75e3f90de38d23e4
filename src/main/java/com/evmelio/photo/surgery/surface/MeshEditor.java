/*
 * Keeps user-drawn guide strokes on a 640x800 canvas, turns them into paired source and target
 * handle points, builds meshes from them, and draws the editing overlays. Guide points are added
 * with spacing and bounds checks, then applyMatrices or applyMatrixToTargets maps them through two
 * matrices and runs a Delaunay triangulation whose output is six floats per triangle. A second
 * path uses a regular 65x65 grid from initMesh: a drag on one handle rewrites warpedMesh from
 * referenceMesh with a radial falloff, and saveSnapshot and commitEdit give a bounded undo stack.
 * Selection indices, touchPoint, lastTouch and the shared Paint objects are fields read by many
 * methods, so gesture, warp and draw calls depend on the state earlier calls left. Guide layers
 * can be saved to and loaded from a JSON object.
 */
package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velvitia.base.util.DensityUtil;
import com.evmelio.photo.surgery.delaunay.DelaunayTriangle;
import com.evmelio.photo.surgery.delaunay.DelaunayTriangulation;
import com.evmelio.photo.surgery.delaunay.DelaunayVertex;
import com.evmelio.photo.surgery.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guide strokes, warp handles and the triangulated / grid meshes used by the
 * surgery editor, plus the drawing of their overlays.
 */
public class MeshEditor {

	// ── Logcat tag ──────────────────────────────────────────────────────────────
	static final String TAG = "n";

	// ── Editor kinds ────────────────────────────────────────────────────────────
    public static final int KIND_NONE = 0, KIND_MOVE = 1, KIND_SCALE = 2, KIND_ROTATE = 3, KIND_SKEW = 4, KIND_PINCH = 5, KIND_WARP = 6, KIND_BEND = 7, KIND_SMOOTH = 8, KIND_RESET = 9, KIND_FREE = 10, KIND_LAST = 11;

    // View states of the triangle / handle overlays.
    public static final int SCOPE_NONE = 0, SCOPE_SOURCE = 1, SCOPE_TARGET = 2;

    /**
     * Canvas size in the same units as guide points: canAddPoint accepts only x in [0, 640) and y
     * in [0, 800), mapCornerPoints frames this rectangle, mirrorGuides mirrors about x = 320,
     * which is half the width, and drawEditor outlines the same box.
     */
    public static final int CANVAS_WIDTH = 640, CANVAS_HEIGHT = 800;

    // Minimum distance between two guide points.
    public static final float HIT_RADIUS = 30f;

    public static final int ROLE_NONE = 0, ROLE_START = 1, ROLE_END = 2, ROLE_MID = 3, ROLE_ALL = 4;

    public static final int PHASE_NONE = 0, PHASE_BEGIN = 1, PHASE_UPDATE = 2;

    public static final int LAYER_NONE = 0, LAYER_SOURCE = 1, LAYER_TARGET = 2;

    public static final int DRAG_NONE = 0, DRAG_X = 1, DRAG_Y = 2, DRAG_BOTH = 3;

    /**
     * One polyline of guide points in drawing order. drawGuides joins consecutive points, and
     * applyMatrices flattens all strokes in list order, so a point's position across strokes is
     * its handle index.
     */
    public static class Stroke {
        public List<PointF> points = new ArrayList<PointF>();
        public void addPoint(float x, float y) { points.add(new PointF(x, y)); }
        /**
         * Removes only the first point whose coordinates match exactly (PointF.equals compares
         * floats with ==). If nothing matches, the list is unchanged.
         */
        public void removePoint(float x, float y) {
            for (int i = 0; i < points.size(); i++) { if (points.get(i).equals(x, y)) { points.remove(i); return; } }
        }
        /**
         * Returns null for an empty stroke. A one-point stroke gives a path with only a moveTo,
         * which draws nothing when stroked.
         */
        public Path toPath() {
            if (points.size() == 0) return null;
            Path path = new Path(); PointF p = points.get(0); path.moveTo(p.x, p.y);
            for (int i = 1; i < points.size(); i++) { p = points.get(i); path.lineTo(p.x, p.y); }
            return path;
        }
    }

    // Mesh vertex indices that coincide with one handle point.
    public static class IndexList {
        /**
         * Offsets into a triangulated vertex list (one entry per triangle corner) whose
         * coordinates equal one handle. A handle shared by k triangles gets k entries.
         * buildFinalMesh and interpolateMesh double each entry to reach the x float.
         */
        List<Integer> indices = new ArrayList<Integer>();
    }

    /**
     * Holds one copy of referenceMesh made by saveSnapshot. restoreLastSnapshot copies it back
     * only when the lengths match.
     */
    public static class MeshSnapshot { public float[] mesh = null; }

    // Bound of the super triangle that encloses every triangulated point.
    protected static int SUPER_BOUND = 10000;

    /**
     * Cell counts of the regular mesh. Rows and columns each have one more vertex than cells, so
     * 65 x 65 = 4225 vertices, which matches MESH_POINT_COUNT.
     */
    public static final int GRID_COLS = 64, GRID_ROWS = 64;

    public static final float BLEND_RATIO = 0.5f;

    /** Maximum mesh snapshots kept for undo. */
    static final int UNDO_LIMIT = 10;

    /** Number of vertices of the regular grid mesh (65*65). */
    private static final int MESH_POINT_COUNT = 4225;

    /**
     * mode decides what a touch edits: KIND_SKEW works on the handle targets, and any other value
     * works on the guide points (hitTestTouch, dragSelected, syncPointToHandle). warpType selects
     * the falloff: 0 and 1 in warpAroundSelectedHandle, 2 and 3 in moveSelectedHandle. Types 1 and
     * 3 also draw an inner cursor circle.
     */
    public int style = KIND_NONE;
    int     mode    = KIND_NONE;
    int     shapeType = 0;
    int     warpType = 2;

    /**
     * guides is the layer being drawn and edited. savedGuides is a second layer filled by
     * commitTransform or loadGuides. applyMatrices pairs them point by point in flattened order.
     */
    List<Stroke> guides      = new ArrayList<Stroke>();
    List<Stroke> savedGuides = new ArrayList<Stroke>();

    // Matrix rebuilt by applyMatrices().
    Matrix transform = new Matrix();
    /**
     * An index of -1 means nothing is selected. selectedGuide and selectedPoint index into guides.
     * selectedHandle indexes into both sourcePoints and targetPoints.
     */
    int    selectedGuide = -1;
    int    selectedPoint = -1;
    int    selectedHandle = -1;

    // Position of the selected point when the drag started.
    PointF touchPoint     = new PointF(-1, -1);
    /**
     * These paints are reused by every draw method. Color, style and width carry over between
     * calls, so each method sets them again before drawing.
     */
    Paint  linePaint      = new Paint();
    Paint  strokePaint    = new Paint();
    Paint  outlinePaint   = new Paint();
    Path   guidePath      = new Path();
    /**
     * Paired by index: handle i moves from sourcePoints[i] to targetPoints[i]. Most handle methods
     * return early unless the two lists have equal size.
     */
    List<PointF> sourcePoints = new ArrayList<PointF>();
    List<PointF> targetPoints = new ArrayList<PointF>();
    /**
     * After initMesh, each array holds 4225 interleaved x,y pairs. After applyMatrices, sourceMesh
     * and warpedMesh hold triangle corners instead (six floats per triangle), so their length no
     * longer matches the grid. referenceMesh is the base that every grid warp starts from.
     */
    public float[] sourceMesh = null;
    public float[] referenceMesh = null;
    public float[] warpedMesh = null;
    /**
     * One IndexList per handle, rebuilt by each triangulatePoints call that receives the list.
     */
    List<IndexList> sourceIndices = new ArrayList<IndexList>();
    List<IndexList> targetIndices = new ArrayList<IndexList>();

    /**
     * SCOPE_SOURCE shows guide lines and all handles. drawTriangles uses SCOPE_TARGET when the
     * config is not loaded.
     */
    public int     viewState     = SCOPE_SOURCE;

	// Grid overlay toggle.
    public boolean drawGrid = false;

    /** Brush radius of the warp cursor. */
    public float handleRadius = 10f;

    // Center of the warp cursor, (-1,-1) when none.
    PointF lastTouch = new PointF(-1, -1);

    // Set when the warped mesh changed since the last snapshot.
    boolean meshDirty = false;

    /**
     * Snapshots, oldest first. Size never exceeds UNDO_LIMIT because saveSnapshot drops index 0
     * before adding.
     */
    List<MeshSnapshot> history = new ArrayList<MeshSnapshot>();

    // Cycles 0 -> 1 -> (2 or 0) -> 0.
        public void cycleViewState() {
            // From NONE the state goes to SOURCE, and from TARGET it goes to NONE. From SOURCE it
            // goes to TARGET only when AppConfig.configLoaded is set, and otherwise to NONE.
            if (viewState == SCOPE_NONE) viewState = SCOPE_SOURCE;
            else if (viewState == SCOPE_TARGET) viewState = SCOPE_NONE;
            else viewState = (AppConfig.configLoaded) ? SCOPE_TARGET : SCOPE_NONE;
        }

    /**
     * Initialize a flat grid mesh covering width x height pixels.
     * The grid has 64x64 cells, i.e. 65x65 vertices of two floats each.
     */
    public void initMesh(int width, int height) {
        // Each call allocates three new arrays of the fixed grid size, whatever width and height
        // are. The arrays are separate, so warping one never writes through to another.
        sourceMesh    = new float[MESH_POINT_COUNT * 2];
        referenceMesh = new float[MESH_POINT_COUNT * 2];
        warpedMesh    = new float[MESH_POINT_COUNT * 2];

        // Row-major fill: vertex (i, j) is at float offset (j*65 + i)*2. With width 640, column 1
        // gets x = 1 * 640 / 64 = 10, and the last column gets x = 640, so the grid includes the
        // right and bottom edges.
        int k = 0;
        for (int j = 0; j <= GRID_ROWS; j++) {
            float y = j * (float) height / GRID_ROWS;
            for (int i = 0; i <= GRID_COLS; i++) {
                float x = i * (float) width / GRID_COLS;
                sourceMesh[k]    = x; sourceMesh[k+1] = y;
                referenceMesh[k] = x; referenceMesh[k+1] = y;
                warpedMesh[k]    = x; warpedMesh[k+1] = y;
                k += 2;
            }
        }
    }

    // ── Undo support ─────────────────────────────────────────────────────────

    public boolean canUndo() { return history.size() > 0; }

    /** Save a copy of referenceMesh only when the mesh changed (meshDirty).
     *  Capped at UNDO_LIMIT entries. Resets meshDirty = false. */
    public void saveSnapshot() {
        // Stores nothing unless a warp has set meshDirty since the last snapshot, so a tap with no
        // mesh change adds no undo step. At the limit, the oldest of the ten entries is removed
        // first.
        if (!meshDirty || referenceMesh == null || referenceMesh.length == 0) return;
        if (history.size() >= UNDO_LIMIT) history.remove(0);
        MeshSnapshot snap = new MeshSnapshot();
        snap.mesh = new float[referenceMesh.length];
        // The element copy keeps the snapshot independent of later writes to referenceMesh.
        for (int i = 0; i < referenceMesh.length; i++) snap.mesh[i] = referenceMesh[i];
        history.add(snap);
        meshDirty = false;
    }

    public boolean hasSelectedHandle() { return selectedHandle >= 0; }

    /** Begin a handle drag gesture at a point inside the view. */
    public void startGuide(float x, float y, int viewWidth, int viewHeight) {
        // A touch outside the view is ignored and leaves the previous handle and selection in
        // place.
        if (x < 0 || y < 0 || x >= viewWidth || y >= viewHeight) return;
        lastTouch.set(x, y);
        sourcePoints.clear();
        // Replaces all handles with one handle at the touch point. Its target is copied from it,
        // so the displacement starts at zero. selectedHandle becomes 0, and meshDirty is reset so
        // the gesture is recorded only if a warp runs.
        sourcePoints.add(new PointF(x, y));
        copyHandlesToTargets();
        touchPoint.set(x, y);
        selectedHandle = 0;
        meshDirty = false;
    }

    public void clearSelection() {
        lastTouch.set(-1, -1);
        sourcePoints.clear();
        targetPoints.clear();
        touchPoint.set(-1, -1);
        selectedHandle = -1;
    }

    /** Move the selected handle back onto its source point. */
    public void resetSelectedHandle() {
        // Returns early when there is no valid selected handle or when the point lists are
        // unpaired.
        if (sourcePoints == null || sourcePoints.size() == 0 || selectedHandle < 0) return;
        if (sourcePoints.size() <= selectedHandle || sourcePoints.size() != targetPoints.size()) return;
        // set copies the coordinates, so the target stays a separate object from the source point.
        targetPoints.get(selectedHandle).set(sourcePoints.get(selectedHandle));
    }

    /** Radial distortion of the source grid around the view center (float offsets). */
    public void warpRadialFloat(int width, int height, double kx, double ky) {
        // width / 2 is integer division before widening, so an odd width such as 641 gives cx =
        // 320, not 320.5.
        double cx = width / 2;
        double cy = height / 2;
        for (int i = 0; i < warpedMesh.length / 2; i++) {
            double x = sourceMesh[i * 2];
            double y = sourceMesh[i * 2 + 1];
            // Each vertex keeps its direction from the center and has its offset scaled by k*r2 +
            // 1. For example, kx = 1e-6 and a vertex 100 right of center gives r2 = 10000 and
            // factor 1.01, so it lands 101 right of center. Positive k pushes outward, negative
            // pulls inward, and the effect grows with squared distance. Here dx and dy are floats,
            // so r2 is computed in float precision.
            float dx = (float) (x - cx);
            float dy = (float) (y - cy);
            double r2 = dx * dx + dy * dy;
            warpedMesh[i * 2]     = (float) (dx * (kx * r2 + 1.0) + cx);
            warpedMesh[i * 2 + 1] = (float) (dy * (ky * r2 + 1.0) + cy);
        }
    }

    /** Radial distortion of the source grid around the view center (double offsets). */
    public void warpRadialDouble(int width, int height, double kx, double ky) {
        // Same mapping as warpRadialFloat, but the offsets and r2 stay in double until the final
        // cast.
        double cx = width / 2;
        double cy = height / 2;
        for (int i = 0; i < warpedMesh.length / 2; i++) {
            double x = sourceMesh[i * 2];
            double y = sourceMesh[i * 2 + 1];
            double dx = x - cx;
            double dy = y - cy;
            double r2 = dx * dx + dy * dy;
            warpedMesh[i * 2]     = (float) (dx * (kx * r2 + 1.0) + cx);
            warpedMesh[i * 2 + 1] = (float) (dy * (ky * r2 + 1.0) + cy);
        }
    }

    /** Called when the finger lifts. With a selected handle the warped mesh is
     *  reset to referenceMesh; without one the last snapshot is restored.
     *  Clears the selection and returns the number of stored snapshots. */
    public int commitEdit() {
        // A missing or mismatched mesh returns 0 and leaves the selection untouched.
        if (referenceMesh == null || warpedMesh == null
                || referenceMesh.length != warpedMesh.length) {
            return 0;
        }
        // With a handle selected, warpedMesh is overwritten with referenceMesh. Without one, the
        // newest snapshot is popped into warpedMesh. In both cases the selection and cursor are
        // cleared, and the returned count is taken after any pop.
        if (selectedHandle >= 0) {
            for (int i = 0; i < referenceMesh.length; i++) {
                warpedMesh[i] = referenceMesh[i];
            }
        } else {
            restoreLastSnapshot();
        }
        clearSelection();
        return history.size();
    }

    /** Push the selected handle vertically; direction is a percentage clamped to [-100, 100]. */
    public void nudgeSelectedHandle(float direction) {
        // The percentage is scaled to [-1, 1] and then to a quarter of the brush radius. With
        // handleRadius 10, direction 50 gives dy = 0.5 * 2.5 = 1.25, and direction 250 is clamped
        // to 2.5.
        float step = direction * 0.01f;
        if (step > 1.0f)  step = 1.0f;
        if (step < -1.0f) step = -1.0f;
        float dy = step * (handleRadius * 0.25f);
        moveSelectedHandle(dy);
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public int getMode()      { return mode; }
    public int getWarpType()  { return warpType; }
    public int getShapeType() { return shapeType; }

    /** Returns how many points are in the given stroke list (guides when null). */
    public int countPoints(List<Stroke> s) {
        // A null argument falls back to guides. The second check returns 0 only when guides is
        // null as well.
        if (s == null) s = guides;
        if (s == null) return 0;
        int count = 0;
        for (int i = 0; i < s.size(); i++) {
            count += s.get(i).points.size();
        }
        return count;
    }

    /** Return the current warped grid mesh. */
    public float[] getWarpedMesh() {
        // Returns null once sourceMesh holds triangle corners instead of the grid, so callers get
        // only a grid-shaped mesh.
        if (sourceMesh == null || warpedMesh == null || sourceMesh.length != MESH_POINT_COUNT * 2) return null;
        return warpedMesh;
    }

    /** Copy of the source mesh with every vertex of a handle moved onto its target point. */
    public float[] buildFinalMesh() {
        // Needs sourceIndices to have at least as many entries as targetPoints, from the last
        // triangulation that filled it. The clone leaves sourceMesh unchanged. For example, if
        // handle 0 matched corners 3 and 7, floats 6-7 and 14-15 are set to the target.
        if (sourceMesh == null || targetPoints == null) return null;
        float[] result = sourceMesh.clone();
        for (int i = 0; i < targetPoints.size(); i++) {
            PointF dst = targetPoints.get(i);
            IndexList idx = sourceIndices.get(i);
            for (int j = 0; j < idx.indices.size(); j++) {
                int vtxIdx = idx.indices.get(j) * 2;
                result[vtxIdx]     = dst.x;
                result[vtxIdx + 1] = dst.y;
            }
        }
        return result;
    }

    /** CurrentMesh = SourceMesh + alpha*(DstPts - SrcPts).
     *  Linear interpolation between SourceMesh and the final mesh
     *  (alpha=0 -> source, alpha=1 -> fully warped). */
    public float[] interpolateMesh(double alpha) {
        // Every vertex matched to handle i moves by alpha times that handle's displacement. With
        // src (100,100), dst (120,90) and alpha 0.5, the vertex moves by (+10, -5).
        if (sourceMesh == null || warpedMesh == null
                || sourcePoints == null || targetPoints == null) return null;
        if (sourcePoints.size() != targetPoints.size()) return null;

        // For alpha 0 this returns the sourceMesh array itself, not a copy, so writes to the
        // result change sourceMesh.
        if (alpha == 0.0) return sourceMesh;

        float[] out = sourceMesh.clone();
        for (int i = 0; i < sourcePoints.size(); i++) {
            PointF src = sourcePoints.get(i);
            PointF dst = targetPoints.get(i);
            IndexList idx = sourceIndices.get(i);
            for (int j = 0; j < idx.indices.size(); j++) {
                int vtxIdx = idx.indices.get(j) * 2;
                out[vtxIdx]     += (float)((dst.x - src.x) * alpha);
                out[vtxIdx + 1] += (float)((dst.y - src.y) * alpha);
            }
        }
        return out;
    }

    // ── UI state ──────────────────────────────────────────────────────────────

    public void setMode(int mode)           { this.mode = mode; }

    public void setWarpType(int type)       { this.warpType = type; }

    public void setShapeType(int id)        { this.shapeType = id; }

    /** Clear guides, savedGuides, sourcePoints, targetPoints,
     *  source/warped mesh, and reset the view state. */
    public void clearAll() {
        // Leaves referenceMesh, the history and the index lists as they are. Each stroke's points
        // are emptied before the list is cleared, so any other reference to those strokes also
        // sees them empty.
        sourceMesh = null;
        warpedMesh = null;
        sourcePoints.clear();
        targetPoints.clear();
        for (int i = 0; i < guides.size(); i++) {
            guides.get(i).points.clear();
        }
        guides.clear();
        for (int i = 0; i < savedGuides.size(); i++) {
            savedGuides.get(i).points.clear();
        }
        savedGuides.clear();
        resetViewState();
    }

    public void clearSelectionIndices() {
        // Clears only the selection and touchPoint. Points, meshes and the cursor position are
        // kept.
        selectedGuide = -1;
        selectedPoint = -1;
        selectedHandle = -1;
        touchPoint.set(-1, -1);
    }

    /** Drag the grid vertices around the selected handle along with it (warp types 0 and 1). */
    private void warpAroundSelectedHandle() {
        // Returns early unless a selected handle exists in both paired lists.
        if (sourcePoints == null || sourcePoints.size() == 0 || selectedHandle < 0
            || selectedHandle >= sourcePoints.size())              return;
        if (sourcePoints.size() != targetPoints.size())              return;

        float sx = sourcePoints.get(selectedHandle).x;
        float sy = sourcePoints.get(selectedHandle).y;
        float dx = targetPoints.get(selectedHandle).x - sx;
        float dy = targetPoints.get(selectedHandle).y - sy;
        // The falloff reaches handleRadius, and warp type 1 has a solid core of half that. The
        // displacement is the handle's whole move from source to target, and every result is
        // computed from referenceMesh. So repeated calls during a drag replace the warp instead of
        // adding to it.
        float focusR = handleRadius / 2f;
        float gap = handleRadius;
        RectF rect = new RectF(sx - gap, sy - gap, sx + gap, sy + gap);

        // The loop bound comes from sourceMesh but indexes referenceMesh and warpedMesh as well.
        // This assumes all three have the grid length set by initMesh.
        for (int i = 0; i < sourceMesh.length / 2; i++) {
            float px = referenceMesh[i * 2];
            float py = referenceMesh[i * 2 + 1];
            if (rect.contains(px, py)) {
                // Vertices inside the square but beyond the radius snap back to their reference
                // position. With radius 10 and a vertex 5 from the handle, w = 0.5 and the vertex
                // moves half the displacement. For a warpType other than 0 or 1, vertices inside
                // the square are not written and keep their previous values.
                if (warpType == 0) {
                    // linear falloff over the whole radius
                    float distX = sx - px;
                    float distY = sy - py;
                    float r = (float) Math.sqrt(distX * distX + distY * distY);
                    if (r > gap) {
                        warpedMesh[i * 2]     = px;
                        warpedMesh[i * 2 + 1] = py;
                    } else {
                        float w = 1f - (r / gap);
                        if (w < 0) w = 0;
                        if (w > 1) w = 1;
                        warpedMesh[i * 2]     = px + dx * w;
                        warpedMesh[i * 2 + 1] = py + w * dy;
                    }
                } else if (warpType == 1) {
                    // full move inside the inner circle, linear falloff outside it
                    float distX = sx - px;
                    float distY = sy - py;
                    float r = (float) Math.sqrt(distX * distX + distY * distY);
                    // With radius 10, vertices closer than 5 move fully. At r = 7.5, w = 1 - 2.5 /
                    // 5 = 0.5. At r = 10 and beyond, w is 0.
                    if (r < focusR) {
                        warpedMesh[i * 2]     = px + dx;
                        warpedMesh[i * 2 + 1] = py + dy;
                    } else if (r < gap) {
                        float w = 1f - (r - focusR) / (gap - focusR);
                        if (w < 0) w = 0;
                        if (w > 1) w = 1;
                        warpedMesh[i * 2]     = px + dx * w;
                        warpedMesh[i * 2 + 1] = py + w * dy;
                    } else {
                        warpedMesh[i * 2]     = px;
                        warpedMesh[i * 2 + 1] = py;
                    }
                }
            } else {
                warpedMesh[i * 2]     = px;
                warpedMesh[i * 2 + 1] = py;
            }
        }
        // Marks the mesh changed so the next saveSnapshot stores a copy.
        meshDirty = true;
    }

    /** Move the selected handle target by dy and push or pull the grid radially
     *  around it (warp types 2 and 3). */
    private void moveSelectedHandle(float dy) {
        // Only the target's y changes, and it is set relative to the source, not the current
        // target. Repeated calls with the same dy therefore land in the same place.
        if (sourcePoints == null || sourcePoints.size() == 0 || selectedHandle < 0) return;
        if (sourcePoints.size() <= selectedHandle || sourcePoints.size() != targetPoints.size()) return;

        float sx = sourcePoints.get(selectedHandle).x;
        float sy = sourcePoints.get(selectedHandle).y;
        targetPoints.get(selectedHandle).y = sy + dy;

        float focusR = handleRadius / 2f;
        float gap = handleRadius;
        RectF rect = new RectF(sx - gap, sy - gap, sx + gap, sy + gap);

        // Vertices outside the square around the handle are reset from referenceMesh, as in
        // warpAroundSelectedHandle.
        for (int i = 0; i < sourceMesh.length / 2; i++) {
            float px = referenceMesh[i * 2];
            float py = referenceMesh[i * 2 + 1];
            if (!rect.contains(px, py)) {
                warpedMesh[i * 2] = px;
                warpedMesh[i * 2 + 1] = py;
                continue;
            }

            float distX = sx - px;
            float distY = sy - py;
            float r = (float) Math.sqrt(distX * distX + distY * distY);
            float offX = px - sx;
            float offY = py - sy;
            // Each vertex moves along its own ray through the handle. asin(|offX|/r) gives an
            // angle in [0, pi/2] whose sine and cosine are |offX|/r and |offY|/r, and the signs
            // are restored afterwards. Positive dy shortens the distance to the center (pull in),
            // negative lengthens it. r == 0 is excluded to avoid dividing by zero.
            if (warpType == 2) {
                if (r > gap || r == 0) {
                    warpedMesh[i * 2] = px;
                    warpedMesh[i * 2 + 1] = py;
                } else {
                    float angle = (float) Math.asin(Math.abs(offX / r));
                    // Strongest at half the radius, fading towards center and rim.
                    float w = r / gap;
                    if (w > 0.5f) w = 1f - w;
                    w = 0.8f * w;
                    if (w < 0) w = 0;
                    if (w > 1) w = 1;
                    double adj = r - dy * w;
                    float x = (float)(Math.sin(angle) * adj);
                    float y = (float)(adj * Math.cos(angle));
                    if (offX < 0) x = -x;
                    if (offY < 0) y = -y;
                    warpedMesh[i * 2] = x + sx;
                    warpedMesh[i * 2 + 1] = y + sy;
                }
            } else if (warpType == 3) {
                // Type 3 leaves the inner circle unmoved, which also covers r == 0 before the asin
                // division. The same peak-at-the-middle weight is applied across the ring from
                // focusR to the rim. With radius 10, r = 7.5 gives (2.5 / 5) = 0.5 and then 0.4.
                // Vertices at r >= gap inside the square are not written.
                if (r < focusR) {
                    warpedMesh[i * 2] = px;
                    warpedMesh[i * 2 + 1] = py;
                } else if (r < gap) {
                    float angle = (float) Math.asin(Math.abs(offX / r));
                    // Weight over the ring between the inner circle and the rim.
                    float w = (r - focusR) / (gap - focusR);
                    if (w > 0.5f) w = 1f - w;
                    w = 0.8f * w;
                    if (w < 0) w = 0;
                    if (w > 1) w = 1;
                    double adj = r - dy * w;
                    float x = (float)(adj * Math.sin(angle));
                    float y = (float)(adj * Math.cos(angle));
                    if (offX < 0) x = -x;
                    if (offY < 0) y = -y;
                    warpedMesh[i * 2] = x + sx;
                    warpedMesh[i * 2 + 1] = y + sy;
                }
            }
        }
        meshDirty = true;
    }

    /**
     * The angle is measured from the +y axis toward +x. 0 degrees gives (cx, cy + r), and 90
     * degrees gives (cx + r, cy).
     */
    private PointF pointOnCircle(float cx, float cy, float radius, float degrees) {
        PointF point = new PointF();
        double r = radius;
        double angle = degrees;
        point.x = (float) (Math.sin(Math.toRadians(angle)) * r + cx);
        point.y = (float) (r * Math.cos(Math.toRadians(angle)) + cy);
        return point;
    }

    /**
     * Pops the newest snapshot into warpedMesh. If the lengths differ, nothing is copied and the
     * snapshot stays on the stack.
     */
    private void restoreLastSnapshot() {
        if (warpedMesh == null || warpedMesh.length == 0 || history == null || history.size() == 0) return;
        MeshSnapshot snap = history.get(history.size() - 1);
        if (snap.mesh.length != warpedMesh.length) return;
        for (int i = 0; i < warpedMesh.length; i++) warpedMesh[i] = snap.mesh[i];
        history.remove(history.size() - 1);
    }

    /**
     * Map both guide layers through fromMatrix and the inverse of toMatrix into
     * sourcePoints / targetPoints, then triangulate both meshes.
     */
    public void applyMatrices(Matrix fromMatrix, Matrix toMatrix, int width, int height) {
        // Does nothing unless both layers have points. The two counts are not required to match,
        // so sourcePoints and targetPoints can come out with different sizes.
        int ptCount = countGuidePoints(false);
        int dstCount = countGuidePoints(true);
        if (ptCount == 0 || dstCount == 0) return;

        Matrix inverse = new Matrix();
        float[] srcMeshCoords = new float[ptCount * 2];
        float[] dstMeshCoords = new float[dstCount * 2];
        // If toMatrix cannot be inverted, Matrix.invert returns false and leaves inverse as the
        // identity, so only fromMatrix is applied.
        toMatrix.invert(inverse);

        // Both layers are flattened stroke by stroke. The k-th point of guides becomes source
        // handle k, and the k-th point of savedGuides becomes target handle k.
        int k = 0;
        for (int i = 0; i < guides.size(); i++) {
            for (int j = 0; j < guides.get(i).points.size(); j++) {
                PointF p = guides.get(i).points.get(j);
                srcMeshCoords[k * 2]     = p.x;
                srcMeshCoords[k * 2 + 1] = p.y;
                k++;
            }
        }
        k = 0;
        for (int i = 0; i < savedGuides.size(); i++) {
            for (int j = 0; j < savedGuides.get(i).points.size(); j++) {
                PointF p = savedGuides.get(i).points.get(j);
                dstMeshCoords[k * 2]     = p.x;
                dstMeshCoords[k * 2 + 1] = p.y;
                k++;
            }
        }

        // postConcat applies fromMatrix first and the inverse of toMatrix second. The result stays
        // in the transform field, which commitTransform later inverts.
        transform.reset();
        transform.postConcat(fromMatrix);
        transform.postConcat(inverse);
        transform.mapPoints(srcMeshCoords);
        transform.mapPoints(dstMeshCoords);

        // Rebuild sourcePoints / targetPoints
        sourcePoints.clear();
        for (int i = 0; i < ptCount; i++) {
            PointF p = new PointF(srcMeshCoords[i * 2], srcMeshCoords[i * 2 + 1]);
            sourcePoints.add(p);
        }
        targetPoints.clear();
        for (int i = 0; i < dstCount; i++) {
            PointF p = new PointF(dstMeshCoords[i * 2], dstMeshCoords[i * 2 + 1]);
            targetPoints.add(p);
        }

        // The canvas frame points go through the same mapping, so the triangulated frame lines up
        // with the mapped guides.
        float[] absPts = mapCornerPoints(fromMatrix, inverse);

        // Re-triangulate both meshes with the mapped frame points
        sourceMesh = triangulatePoints(width, height, absPts, sourcePoints, sourceIndices);
        warpedMesh = triangulatePoints(width, height, absPts, targetPoints, targetIndices);

    }

    /** Map the drawn guides into targetPoints and triangulate the source mesh from them. */
    public boolean applyMatrixToTargets(Matrix fromMatrix, Matrix toMatrix, int width, int height) {
        // Returns false and changes nothing when guides is empty. Otherwise the mapped guides
        // replace targetPoints only, and the mesh built from them is stored in sourceMesh with
        // indices in sourceIndices.
        int ptCount = countGuidePoints(false);
        if (ptCount == 0) return false;

        Matrix inverse = new Matrix();
        float[] meshCoords = new float[ptCount * 2];
        toMatrix.invert(inverse);

        int k = 0;
        for (int i = 0; i < guides.size(); i++) {
            for (int j = 0; j < guides.get(i).points.size(); j++) {
                PointF p = guides.get(i).points.get(j);
                meshCoords[k * 2]     = p.x;
                meshCoords[k * 2 + 1] = p.y;
                k++;
            }
        }

        transform.reset();
        transform.postConcat(fromMatrix);
        transform.postConcat(inverse);
        transform.mapPoints(meshCoords);

        targetPoints.clear();
        for (int i = 0; i < ptCount; i++) {
            PointF p = new PointF(meshCoords[i * 2], meshCoords[i * 2 + 1]);
            targetPoints.add(p);
        }

        sourceMesh = triangulatePoints(width, height, mapCornerPoints(fromMatrix, inverse), targetPoints, sourceIndices);
        return true;
    }

    // ── Edit helpers ──────────────────────────────────────────────────────────

    /** Drag the selected point by half the finger movement. type: KIND_PINCH or KIND_WARP. */
    public void dragSelected(int type, float dx, float dy) {
        // The new position is touchPoint plus half of dx and dy, not the point's current position
        // plus that. touchPoint (100,100) with dx 40 gives x = 120.
        float newX = touchPoint.x + dx * 0.5f;
        float newY = touchPoint.y + dy * 0.5f;

        // For KIND_PINCH the moved point is a guide point unless mode is KIND_SKEW, in which case
        // it is a handle target. KIND_WARP always moves a handle target and then re-warps the grid
        // around it. Other types do nothing.
        if (type == KIND_PINCH) {
            PointF p = (mode != KIND_SKEW)
                    ? getGuidePoint(guides, selectedGuide, selectedPoint)
                    : getPointOrNull(targetPoints, selectedHandle);
            if (p != null) p.set(newX, newY);
        } else if (type == KIND_WARP) {
            PointF p = getPointOrNull(targetPoints, selectedHandle);
            if (p != null) {
                p.set(newX, newY);
                warpAroundSelectedHandle();
            }
        }
    }

    // Adds the point with its coordinates truncated to whole pixels.
    protected void addDelaunayPointI(DelaunayTriangulation triang, double d, double d1, int width, int height) {
        // The casts truncate toward zero: 12.9 becomes 12, and -0.5 becomes 0.
        DelaunayVertex delaunayVertex = new DelaunayVertex((int) d, (int) d1);

        triang.insert(delaunayVertex);
    }

    protected void addDelaunayPointD(DelaunayTriangulation triang, double d, double d1, int width, int height) {
        DelaunayVertex delaunayVertex = new DelaunayVertex(d, d1);

        triang.insert(delaunayVertex);
    }

    protected void addDelaunayPointF(DelaunayTriangulation triang, PointF point, int width, int height) {
        DelaunayVertex delaunayVertex = new DelaunayVertex(point.x, point.y);

        triang.insert(delaunayVertex);
    }

    /**
     * Runs in O(src x dst) with exact float equality. A handle matching no collected corner gets
     * an empty IndexList, so buildFinalMesh and interpolateMesh never move it.
     */
    protected void mapIndicesToVertices(List<IndexList> index, List<PointF> src, ArrayList<PointF> dst) {
        index.clear();

        PointF p1;
        PointF p2;

        for (int j = 0; j < src.size(); j++) {
            index.add(new IndexList());
        }

        for (int i = 0; i < src.size(); i++) {
            p1 = src.get(i);

            for (int j = 0; j < dst.size(); j++) {
                p2 = dst.get(j);

                if ((p1.x == p2.x) && (p1.y == p2.y)) {
                    index.get(i).indices.add(Integer.valueOf(j));
                }
            }
        }
    }

    // Skips triangles that touch the super triangle.
    protected void collectTriangle(ArrayList<PointF> dst, DelaunayVertex[] vtx) {
        // A triangle is dropped whole if any corner lies at or beyond +/-10000, the SUPER_BOUND
        // value, which removes every triangle touching the super triangle. Otherwise its three
        // corners are appended in order.
        float x;
        float y;

        for (int i = 0; i < vtx.length; i++) {
            x = (float)vtx[i].getCoordinate(0);
            y = (float)vtx[i].getCoordinate(1);
            if (x >= 10000.0F || x <= -10000.0F || y >= 10000.0F || y <= -10000.0F) return;
        }

        for (int i = 0; i < vtx.length; i++) {
            addVertex(dst, (float)vtx[i].getCoordinate(0), (float)vtx[i].getCoordinate(1));
        }
    }

    /** Triangulate the frame points, the extra points and the handle points, and
     *  return the triangle vertex coordinates (six floats per triangle). */
    public float[] triangulatePoints(int width, int height, float[] extraPoints, List<PointF> fpts, List<IndexList> index) {
        PointF p;
        float x;
        float y;
        // These three corners enclose every point within +/-10000 on both axes, so later inserts
        // always land inside the triangulation.
        DelaunayVertex v0 = new DelaunayVertex(new double[] {-SUPER_BOUND, -SUPER_BOUND});
        DelaunayVertex v1 = new DelaunayVertex(new double[] {SUPER_BOUND, -SUPER_BOUND});
        DelaunayVertex v2 = new DelaunayVertex(new double[] {0, SUPER_BOUND});

        DelaunayTriangle superTriangle = new DelaunayTriangle(new DelaunayVertex[] {v0, v1, v2});
        DelaunayTriangulation triang = new DelaunayTriangulation(superTriangle);

        // The eight frame points are added only for a positive size. width / 2 and height / 2 are
        // integer divisions.
        if ((width > 0) && (height > 0)) {
            // add corners and edge midpoints
            addDelaunayPointI(triang, 0, 0, width, height);
            addDelaunayPointI(triang, width / 2, 0, width, height);
            addDelaunayPointI(triang, width  - 0, 0, width, height);
            addDelaunayPointI(triang, width  - 0, height / 2, width, height);
            addDelaunayPointI(triang, width  - 0, height - 0, width, height);
            addDelaunayPointI(triang, width / 2, height  - 0, width, height);
            addDelaunayPointI(triang, 0, height  - 0, width, height);
            addDelaunayPointI(triang, 0, height / 2, width, height);
        }


        // add extra points
        if (extraPoints != null) {
            // Extra points go through addDelaunayPointI and are truncated to whole pixels, while
            // the handle points below are inserted at full float precision.
            for (int i = 0; i < extraPoints.length / 2; i++) {
                x = extraPoints[(i * 2) + 0];
                y = extraPoints[(i * 2) + 1];
                addDelaunayPointI(triang, x, y, width, height);
            }
        }

        for (int i = 0; i < fpts.size(); i++) {
            p = fpts.get(i);
            addDelaunayPointF(triang, p, width, height);
        }

        // collect triangle vertices
        ArrayList<PointF> pl = new ArrayList<PointF>();
        pl.clear();
        for (DelaunayTriangle t : triang) {
            collectTriangle(pl, t.toArray(new DelaunayVertex[0]));
        }

        // map index to dots
        mapIndicesToVertices(index, fpts, pl);

        // Two floats per collected corner, which gives six per kept triangle.
        float[] result = new float[pl.size() * 2];
        copyVerticesToArray(pl, result);

        return result;
    }

    /**
     * The new stroke stays in the list even if canAddPoint rejects its first point, leaving an
     * empty stroke.
     */
    public void startNewGuide(float x, float y) {
        Stroke g = new Stroke();
        guides.add(g);
        addPointIfFree(x, y);
    }

    /** Append a point to the active guide. */
    public void appendPoint(float x, float y) {
        addPointIfFree(x, y);
    }

    /** Select the guide point or handle under the position, if any. */
    public boolean hitTestTouch(Context context, float x, float y, float zoom) {
        // The 10 dp touch radius shrinks when zoom * 0.55 exceeds 1. Zoom 4 gives 2.2, so the
        // radius is divided by 2.2. It never drops below 1 pixel.
        float radius = DensityUtil.dpToPx(context, 10);
        float scaled = zoom * 0.55f;
        if (scaled > 1f) radius = radius / scaled;
        if (radius < 1f) radius = 1f;

        if (mode != KIND_SKEW) {
            return hitTestGuides(x, y, radius);
        } else {
            return hitTestHandles(x, y, radius);
        }
    }

    /** Copy the guides to the saved layer and place those points at the target
     *  points mapped back through the inverse of the current transform. */
    public void commitTransform() {
        // Build inverse of the current view transform.
        Matrix inverse = new Matrix();
        // Uses the transform left by the last applyMatrices or applyMatrixToTargets. If it cannot
        // be inverted, inverse stays the identity.
        transform.invert(inverse);

        float[] absPts = new float[targetPoints.size() * 2];
        for (int i = 0; i < targetPoints.size(); i++) {
            absPts[i * 2]     = targetPoints.get(i).x;
            absPts[i * 2 + 1] = targetPoints.get(i).y;
        }
        // The flattened targets are mapped back. The saved copy of guides is then overwritten
        // point by point in flattened order, which assumes the guide point count does not exceed
        // the number of targets.
        inverse.mapPoints(absPts);

        copyGuidesToSaved();

        int k = 0;
        for (int i = 0; i < savedGuides.size(); i++) {
            Stroke g = savedGuides.get(i);
            for (int j = 0; j < g.points.size(); j++) {
                PointF p = g.points.get(j);
                p.set(absPts[k * 2], absPts[k * 2 + 1]);
                k++;
            }
        }

    }

    /** Append a point, snapping it to the dominant axis from the last point. */
    public void addSnappedPoint(float x, float y) {
        // With last point (100,100), a touch at (150,110) moves further in x (50 > 10) and becomes
        // (150,100). A touch at (105,140) becomes (100,140). Ties count as vertical.
        PointF lastPt = getLastGuidePoint();
        if (lastPt == null) {
            addPointIfFree(x, y);
        } else if (Math.abs(lastPt.x - x) > Math.abs(lastPt.y - y)) {
            // Horizontal line: keep previous y.
            addPointIfFree(x, lastPt.y);
        } else {
            // Vertical line: keep previous x.
            addPointIfFree(lastPt.x, y);
        }
    }

    /**
     * Each layer is cleared and refilled from its own JSON string. centerX and centerY are not
     * read.
     */
    public void loadGuideState(String mainGuideJson, String matchGuideJson, int centerX, int centerY) {
        loadGuides(mainGuideJson, false);
        loadGuides(matchGuideJson, true);
    }

    /**
     * Keep the guide points on the side of the x = 320 center line that holds
     * more of them, and append a mirrored copy of every stroke.
     */
    public void mirrorGuides() {
        // Points with x <= 320 count as left. If fewer are on the left, points with x < 320 are
        // removed. Otherwise points with x > 320 are removed, so ties keep the left side. Points
        // exactly on 320 survive but are not mirrored. The rest map to 640 - x, so 300 becomes
        // 340.
        int leftCount = 0;
        int rightCount = 0;
        for (Stroke g : guides) {
            for (PointF p : g.points) {
                if (p.x <= 320.0F) {
                    leftCount++;
                    continue;
                }
                rightCount++;
            }
        }
        removePointsOnSide(leftCount < rightCount, 320.0F);
        // Each stroke gets a mirrored stroke, appended even when empty. The second loop copies
        // each into a new Stroke before adding it to guides.
        List<Stroke> mirrored = new ArrayList<Stroke>();
        for (int i = 0; i < guides.size(); i++) {
            Stroke g = guides.get(i);
            Stroke copy = new Stroke();
            for (int j = 0; j < g.points.size(); j++) {
                PointF p = g.points.get(j);
                float x = p.x;
                if (x != 320.0F) {
                    copy.addPoint(320.0F - x + 320.0F, p.y);
                }
            }
            mirrored.add(copy);
        }
        for (int i = 0; i < mirrored.size(); i++) {
            Stroke g = mirrored.get(i);
            Stroke copy = new Stroke();
            for (int j = 0; j < g.points.size(); j++) {
                PointF p = g.points.get(j);
                copy.addPoint(p.x, p.y);
            }
            guides.add(copy);
        }
    }

    // Removes the guide points left (left == true) or right of centerX.
    private void removePointsOnSide(boolean left, float centerX) {
        // After each removal the scan restarts through recursion, so recursion depth grows with
        // the number of points removed. A stroke that becomes empty is deleted, and i-- keeps the
        // next stroke from being skipped.
        for (int i = 0; i < guides.size(); i++) {
            Stroke g = guides.get(i);
            for (int j = 0; j < g.points.size(); j++) {
                PointF p = g.points.get(j);
                if (left) {
                    if (p.x < centerX) {
                        g.points.remove(j);
                        removePointsOnSide(left, centerX);
                        return;
                    }
                } else if (p.x > centerX) {
                    g.points.remove(j);
                    removePointsOnSide(left, centerX);
                    return;
                }
            }
            if (g.points.size() == 0) {
                guides.remove(i);
                i--;
            }
        }
    }

    /**
     * A point is rejected if it is within HIT_RADIUS of any point in any stroke. Exactly 30 away
     * is allowed. An existing (100,100) blocks (120,120), which is about 28.3 away.
     */
    private boolean canAddPoint(float x, float y) {
        // Reject out-of-canvas coordinates.
        if (x < 0 || x >= CANVAS_WIDTH || y < 0 || y >= CANVAS_HEIGHT) return false;
        // Keep new points at least HIT_RADIUS away from existing ones.
        for (Stroke g : guides) {
            for (PointF p : g.points) {
                float distX = x - p.x;
                float distY = y - p.y;
                if (HIT_RADIUS > (float) Math.sqrt(distX * distX + distY * distY)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The point always joins the last stroke, and a first stroke is created if none exists yet.
     */
    private void addPointIfFree(float x, float y) {
        if (!canAddPoint(x, y)) return;
        if (guides.size() == 0) {
            guides.add(new Stroke());
        }
        guides.get(guides.size() - 1).addPoint(x, y);
    }

    /**
     * New PointF objects give every target the same coordinates as its source but independent
     * storage.
     */
    private void copyHandlesToTargets() {
        targetPoints.clear();
        for (int i = 0; i < sourcePoints.size(); i++) {
            PointF p = sourcePoints.get(i);
            targetPoints.add(new PointF(p.x, p.y));
        }
    }

    /**
     * The eight points go clockwise from the top-left corner: corners and edge midpoints of the
     * 640x800 canvas. They are mapped through fromMatrix and then the inverse, the same order the
     * guides use.
     */
    private float[] mapCornerPoints(Matrix fromMatrix, Matrix inverse) {
        RectF canvasRect = new RectF(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        float[] corners = new float[8 * 2];

        // Canvas corners and edge midpoints.
        corners[0]  = canvasRect.left;   corners[1]  = canvasRect.top;    // top-left
        corners[2]  = canvasRect.centerX(); corners[3] = canvasRect.top;  // top-center
        corners[4]  = canvasRect.right;  corners[5]  = canvasRect.top;    // top-right
        corners[6]  = canvasRect.right;  corners[7]  = canvasRect.centerY(); // right-center
        corners[8]  = canvasRect.right;  corners[9]  = canvasRect.bottom; // bottom-right
        corners[10] = canvasRect.centerX(); corners[11] = canvasRect.bottom; // bottom-center
        corners[12] = canvasRect.left;   corners[13] = canvasRect.bottom; // bottom-left
        corners[14] = canvasRect.left;   corners[15] = canvasRect.centerY(); // left-center

        fromMatrix.mapPoints(corners);
        inverse.mapPoints(corners);
        return corners;
    }

    /**
     * Deep copy: savedGuides gets new Stroke and PointF objects, so later edits to guides do not
     * reach it.
     */
    private void copyGuidesToSaved() {
        for (int i = 0; i < savedGuides.size(); i++) {
            savedGuides.get(i).points.clear();
        }
        savedGuides.clear();
        for (int i = 0; i < guides.size(); i++) {
            Stroke g = new Stroke();
            for (int j = 0; j < guides.get(i).points.size(); j++) {
                PointF p = guides.get(i).points.get(j);
                g.addPoint(p.x, p.y);
            }
            savedGuides.add(g);
        }
    }

    /**
     * The hit area is an axis-aligned square truncated to ints, not a circle. The first point in
     * stroke order that contains the touch wins. selectedHandle is left as it was.
     */
    private boolean hitTestGuides(float x, float y, float radius) {
        List<Stroke> strokes = guides;
        Rect rect = new Rect();
        for (int i = 0; i < strokes.size(); i++) {
            Stroke g = strokes.get(i);
            for (int j = 0; j < g.points.size(); j++) {
                PointF p = g.points.get(j);
                float px = p.x;
                float py = p.y;
                rect.set((int) (px - radius), (int) (py - radius), (int) (px + radius), (int) (py + radius));
                if (rect.contains((int) x, (int) y)) {
                    selectGuidePoint(i, j, p.x, p.y);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same square test as hitTestGuides, run over the handle targets. It selects the first handle
     * hit and leaves the guide selection as it was.
     */
    private boolean hitTestHandles(float x, float y, float radius) {
        Rect rect = new Rect();
        for (int i = 0; i < targetPoints.size(); i++) {
            PointF p = targetPoints.get(i);
            float px = p.x;
            float py = p.y;
            rect.set((int) (px - radius), (int) (py - radius), (int) (px + radius), (int) (py + radius));
            if (rect.contains((int) x, (int) y)) {
                selectHandle(i, p.x, p.y);
                return true;
            }
        }
        return false;
    }

    private int countGuidePoints(boolean saved) {
        return countPoints(saved ? savedGuides : guides);
    }

    /**
     * Returns null for any out-of-range index instead of throwing.
     */
    private PointF getGuidePoint(List<Stroke> strokes, int guideIndex, int pointIndex) {
        if (guideIndex < 0 || pointIndex < 0) return null;
        if (strokes.size() <= guideIndex) return null;
        Stroke g = strokes.get(guideIndex);
        if (g.points.size() <= pointIndex) return null;
        return g.points.get(pointIndex);
    }

    private PointF getPointOrNull(List<PointF> pointList, int index) {
        if (index < 0) return null;
        if (pointList.size() <= index) return null;
        return pointList.get(index);
    }

    /**
     * Skips trailing empty strokes and returns the last point of the last non-empty stroke.
     */
    private PointF getLastGuidePoint() {
        if (guides.size() == 0) return null;
        if (countPoints(guides) == 0) return null;
        for (int i = guides.size() - 1; i >= 0; i--) {
            Stroke g = guides.get(i);
            int lastIndex = g.points.size() - 1;
            if (lastIndex >= 0) return g.points.get(lastIndex);
        }
        return null;
    }

    /**
     * Expects {"total_guide": n, "a_0": [x0, y0, x1, y1, ...], ...}, the shape guidesToJson
     * writes. Missing or null keys are skipped, and an odd trailing value is ignored. The layer is
     * cleared first, so a parse error leaves it empty or holding only the strokes read before the
     * failure.
     */
    private void loadGuides(String json, boolean saved) {
        List<Stroke> saveGuides = saved ? savedGuides : guides;
        saveGuides.clear();
        try {
            JSONObject obj = new JSONObject(json);
            if (!obj.isNull("total_guide")) {
                int count = obj.getInt("total_guide");
                for (int i = 0; i < count; i++) {
                    String key = "a_" + String.valueOf(i);
                    if (!obj.isNull(key)) {
                        Stroke g = new Stroke();
                        JSONArray arr = obj.getJSONArray(key);
                        int size = arr.length();
                        for (int j = 0; j < size / 2; j++) {
                            int idx = j * 2;
                            g.addPoint((float) arr.getDouble(idx), (float) arr.getDouble(idx + 1));
                        }
                        saveGuides.add(g);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void selectGuidePoint(int guideIndex, int pointIndex, float pointX, float pointY) {
        selectedGuide  = guideIndex;
        selectedPoint  = pointIndex;
        touchPoint.set(pointX, pointY);
    }

    private void selectHandle(int handleIndex, float pointX, float pointY) {
        selectedHandle = handleIndex;
        touchPoint.set(pointX, pointY);
    }

    // Draws the guide lines; for KIND_SKEW the lines run through the target points.
    private void drawGuides(Canvas canvas, int style, int width, int alpha) {
        // The round-corner effect softens the polyline joins, and the alpha argument sets the
        // line's transparency out of 255.
        linePaint.setStrokeWidth(width);
        linePaint.setColor(Color.WHITE);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setPathEffect(new CornerPathEffect(8));
        linePaint.setAntiAlias(true);
        linePaint.setAlpha(alpha);

        guidePath.reset();
        // For non-skew styles, strokes with fewer than two points add nothing. For KIND_SKEW, each
        // guide point is replaced by targetPoints[k], with k running across all strokes. This
        // needs at least as many targets as guide points.
        if (style != KIND_SKEW) {
        for (int i = 0; i < guides.size(); i++) {
            if(guides.get(i).points.size() > 1){
                guidePath.moveTo(guides.get(i).points.get(0).x, guides.get(i).points.get(0).y);
                for (int j = 1; j < guides.get(i).points.size(); j++) {
                    PointF p = guides.get(i).points.get(j);
                    guidePath.lineTo(p.x, p.y);
                }
            }
        }
        }
        else {
        int k = 0;
        for (int i = 0; i < guides.size(); i++) {
            if (guides.get(i).points.size() > 1) {
                guidePath.moveTo(targetPoints.get(k).x, targetPoints.get(k).y);
            }
            for (int j = 0; j < guides.get(i).points.size(); j++) {
                if (j == 0)
                    guidePath.moveTo(targetPoints.get(k).x, targetPoints.get(k).y);
                else
                    guidePath.lineTo(targetPoints.get(k).x, targetPoints.get(k).y);
                k++;
            }
        }
        }

        canvas.drawPath(guidePath, linePaint);
    }

    // Draws the guide points in white and the saved guide points in blue.
    public void drawAllPoints(Canvas canvas) {
        strokePaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);

        // KIND_ROTATE is passed only to take the non-skew branch. Lines are drawn 2 wide at alpha
        // 100.
        drawGuides(canvas, KIND_ROTATE, 2, 100);

        strokePaint.setStrokeWidth(2f);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < guides.size(); i++) {
            Stroke g = guides.get(i);
            for (int j = 0; j < g.points.size(); j++) {
                PointF p = g.points.get(j);
                    canvas.drawCircle(p.x, p.y, 5f, strokePaint);
                    canvas.drawCircle(p.x, p.y, 5f, outlinePaint);
            }
        }

        List<Stroke> gvs = savedGuides;

            // Saved points reuse the black outline and differ only in their blue fill.
            strokePaint.setColor(Color.BLUE);
            for (int i = 0; i < gvs.size(); i++) {
                Stroke g = gvs.get(i);
                for (int j = 0; j < g.points.size(); j++) {
                    PointF p = g.points.get(j);

                    canvas.drawCircle(p.x, p.y, 5f, strokePaint);
                    canvas.drawCircle(p.x, p.y, 5f, outlinePaint);

                }
            }
    }

    /**
     * rx is x moved by the radius toward the view's vertical center line. The RectF carries
     * values, not a rectangle: left = rx, top = y, right = 1 when x is in the left half and 2
     * otherwise, bottom = 0. View width 1080, x = 200 and radius 10 give (210, y, 1, 0).
     */
    private RectF computeHandleRect(float x, float y, float radius, int viewWidth) {
        float rx;
        int flag;

        // shift towards the center of the view; flag tells which half the cursor is in
        if (x < viewWidth / 2f) {
            rx = x + radius;
            flag = 1;
        } else {
            rx = x - radius;
            flag = 2;
        }

        return new RectF(rx, y, flag, 0);
    }

    public void drawGuidePoints(Canvas canvas) {
        strokePaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);

        // Lines are always drawn through the guide points themselves, wider and opaque, with
        // 11-pixel point markers.
        drawGuides(canvas, KIND_MOVE, 5, 255);

        strokePaint.setStrokeWidth(2f);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < guides.size(); i++) {
            Stroke g = guides.get(i);
            for (int j = 0; j < g.points.size(); j++) {
                PointF p = g.points.get(j);
                    canvas.drawCircle(p.x, p.y, 11f, strokePaint);
                    canvas.drawCircle(p.x, p.y, 11f, outlinePaint);
            }
        }
    }

    public void drawHandles(Canvas canvas) {

        strokePaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);

        // Guide lines appear only in SCOPE_SOURCE.
        if (viewState == SCOPE_SOURCE) {
            drawGuides(canvas, mode, 2, 100);
        }

        strokePaint.setStrokeWidth(2f);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < targetPoints.size(); i++) {
            PointF p = targetPoints.get(i);
            // The selected handle is drawn red in any view state, and the fill is reset to white
            // afterwards. Other handles are drawn only in SCOPE_SOURCE.
            if (i == selectedHandle) {
                strokePaint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 5f, strokePaint);
                canvas.drawCircle(p.x, p.y, 5f, outlinePaint);
                strokePaint.setColor(Color.WHITE);
            } else if (viewState == SCOPE_SOURCE) {
                canvas.drawCircle(p.x, p.y, 5f, strokePaint);
                canvas.drawCircle(p.x, p.y, 5f, outlinePaint);
            }
        }
    }

    public void drawEditor(Canvas canvas) {

        strokePaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);

        // frame and center cross
        strokePaint.setStrokeWidth(1.5f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor("#eb7e00"));
        // Outlines the 640x800 canvas and draws a 64-unit cross centered at (320, 400), using the
        // color parsed from the hex string.
        canvas.drawRect(0f, 0f, 640f, 800f, strokePaint);
        canvas.drawLine(288f, 400f, 352f, 400f, strokePaint);
        canvas.drawLine(320f, 368f, 320f, 432f, strokePaint);

        drawGuides(canvas, mode, 2, 100);

        strokePaint.setStrokeWidth(2f);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);

        List<Stroke> gvs = guides;
        Stroke g;
        for (int i = 0; i < gvs.size(); i++) {
            g = gvs.get(i);
            for (int j = 0; j < g.points.size(); j++) {
                PointF p = g.points.get(j);
                if (i == selectedGuide && j == selectedPoint) {
                    strokePaint.setColor(Color.RED);
                    canvas.drawCircle(p.x, p.y, 5f, strokePaint);
                    canvas.drawCircle(p.x, p.y, 5f, outlinePaint);
                    strokePaint.setColor(Color.WHITE);
                } else {
                    canvas.drawCircle(p.x, p.y, 5f, strokePaint);
                    canvas.drawCircle(p.x, p.y, 5f, outlinePaint);
                }
            }
        }

    }

    public void drawTriangles(float[] e, Canvas canvas, int type) {
        // With the config loaded, any non-null array is drawn. Otherwise drawing also requires
        // SCOPE_TARGET. type is used as the color int.
        if(AppConfig.configLoaded && e == null) return;
        if(!AppConfig.configLoaded && (e == null || viewState != SCOPE_TARGET)) return;

        Paint fillPaint = new Paint();
        fillPaint.setColor(type);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(2);

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);

        // e.length / 6 triangles are drawn, and leftover floats are ignored. Shared corners are
        // drawn once per triangle that uses them.
        for (int i = 0; i < e.length/6; i ++) {
            canvas.drawCircle(e[i*6 + 0], e[i*6 + 1], 4, fillPaint);
            canvas.drawCircle(e[i*6 + 2], e[i*6 + 3], 4, fillPaint);
            canvas.drawCircle(e[i*6 + 4], e[i*6 + 5], 4, fillPaint);

            canvas.drawLine(e[i*6 + 0], e[i*6 + 1], e[i*6 + 2], e[i*6 + 3], strokePaint);
            canvas.drawLine(e[i*6 + 2], e[i*6 + 3], e[i*6 + 4], e[i*6 + 5], strokePaint);
            canvas.drawLine(e[i*6 + 4], e[i*6 + 5], e[i*6 + 0], e[i*6 + 1], strokePaint);
        }
    }

    public void drawMeshPoints(float[] e, Canvas canvas, int type) {
        // Only arrays of the grid's length are drawn, so triangle-corner meshes are skipped.
        if(e == null || e.length != MESH_POINT_COUNT * 2) return;

        Paint fillPaint = new Paint();
        fillPaint.setColor(type);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(1);

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f);

        for (int i = 0; i < e.length/2; i ++) {
            canvas.drawCircle(e[i*2 + 0], e[i*2 + 1], 2, fillPaint);
        }
    }

    /**
     * Same drawing as drawTriangles, without the view-state or config checks.
     */
    public void drawMeshTriangles(float[] e, Canvas canvas, int type) {
        if(e == null) return;

        Paint fillPaint = new Paint();
        fillPaint.setColor(type);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(2);

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);

        for (int i = 0; i < e.length/6; i ++) {
            canvas.drawCircle(e[i*6 + 0], e[i*6 + 1], 4, fillPaint);
            canvas.drawCircle(e[i*6 + 2], e[i*6 + 3], 4, fillPaint);
            canvas.drawCircle(e[i*6 + 4], e[i*6 + 5], 4, fillPaint);

            canvas.drawLine(e[i*6 + 0], e[i*6 + 1], e[i*6 + 2], e[i*6 + 3], strokePaint);
            canvas.drawLine(e[i*6 + 2], e[i*6 + 3], e[i*6 + 4], e[i*6 + 5], strokePaint);
            canvas.drawLine(e[i*6 + 4], e[i*6 + 5], e[i*6 + 0], e[i*6 + 1], strokePaint);
        }
    }

    /**
     * e must hold at least 2 * vtx.size() floats.
     */
    protected void copyVerticesToArray(ArrayList<PointF> vtx, float[] e) {
        PointF p;
        for (int i = 0; i < vtx.size(); i++) {
            p = vtx.get(i);
            e[(i*2) + 0] = p.x;
            e[(i*2) + 1] = p.y;
        }
    }

    protected void addVertex(ArrayList<PointF> vtx, float x, float y) {
        PointF p = new PointF(x, y);
        vtx.add(p);
    }

    /**
     * Picks the point the same way dragSelected does and stores its current position in
     * touchPoint. The next dragSelected offsets then start from there.
     */
    public void syncPointToHandle(int type) {
        PointF p = null;

        if (type == KIND_PINCH) {
            p = (mode != KIND_SKEW)
                ? getGuidePoint(guides, selectedGuide, selectedPoint)
                : getPointOrNull(targetPoints, selectedHandle);
        } else {
            if (type == KIND_WARP) {
                p = getPointOrNull(targetPoints, selectedHandle);
            }
        }

        if (p != null) touchPoint.set(p.x, p.y);
    }

    public RectF drawHandleCursor(Canvas canvas, Matrix matrix, int x, int y, int viewWidth, Bitmap bmp, boolean showEditRect, double rate) {
        float px = 0, py = 0;
        float fx = 0f;
        float fy = 0f;

        // With no active cursor and either the grid or the edit rect shown, the cursor goes to (x,
        // y) mapped back through the inverse of matrix. With an active cursor it stays at
        // lastTouch. If neither holds, nothing is drawn and an all-zero RectF is returned.
        if (lastTouch.x < 0 && (drawGrid || showEditRect)) {
            Matrix invertMatrix = new Matrix();
            matrix.invert(invertMatrix);
            float dst[] = new float[2];
            dst[0] = x;
            dst[1] = y;
            invertMatrix.mapPoints(dst);
            px = dst[0];
            py = dst[1];

            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.5f);
            strokePaint.setColor(Color.WHITE);
        } else  if (lastTouch.x >= 0 && lastTouch.y >= 0){
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.5f);
            strokePaint.setColor(Color.WHITE);
            px = lastTouch.x;
            py = lastTouch.y;

            // Only warp type 1 offsets the inner circle, by the selected handle's displacement, so
            // it follows the drag. For type 3 the offset stays 0.
            if (warpType == 1 && sourcePoints != null && sourcePoints.size() != 0 && selectedHandle >= 0 && selectedHandle < sourcePoints.size() && sourcePoints.size() == targetPoints.size()) {
                fx = (targetPoints.get(selectedHandle).x - sourcePoints.get(selectedHandle).x);
                fy = (targetPoints.get(selectedHandle).y - sourcePoints.get(selectedHandle).y);
            }
        }
        else {
            return new RectF(0f, 0f, 0f, 0f);
        }

        // Every branch that reaches here sets the color to opaque white first, so reduced alpha
        // applies only when the edit rect is shown and rate exceeds 0.55.
        if (showEditRect && rate > 0.55) {
            strokePaint.setAlpha(AppConfig.computeAlpha(rate, 0.55));
        }
        canvas.drawCircle(px, py, handleRadius, strokePaint);
        if (warpType == 1 || warpType == 3)
            canvas.drawCircle(fx + px, fy + py, handleRadius/2f, strokePaint);

        return computeHandleRect(px, py, handleRadius, viewWidth);
    }


    /**
     * Writes the format loadGuides reads, one "a_i" array of alternating x and y per stroke. An
     * exception during building leaves the object with only what was added before it.
     */
    public String guidesToJson(boolean saveGuides) {
        List<Stroke> gvs = (saveGuides) ? savedGuides : guides;

        JSONObject obj = new JSONObject();
        try {
            obj.put("total_guide", gvs.size());
            for (int i = 0; i < gvs.size(); i++) {
                JSONArray arr = new JSONArray();
                Stroke g = gvs.get(i);
                for (int j = 0; j < g.points.size(); j++) {
                    PointF p = g.points.get(j);
                    arr.put(p.x);
                    arr.put(p.y);
                }
                obj.put("a_" + String.valueOf(i), arr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }



    /**
     * Each snapshot's array is released before the list is cleared, so canUndo then returns false.
     */
    public void clearHistory() {
        for(int i=0;i<history.size();i++) {
            history.get(i).mesh = null;
        }
        history.clear();
    }

    public void resetViewState() { this.viewState = SCOPE_SOURCE; }

    /**
     * Clears handles, meshes, index lists and the cursor. Guides, history, selection indices and
     * viewState are kept.
     */
    public void resetAll() {
        sourcePoints.clear();
        targetPoints.clear();
        sourceMesh = null;
        referenceMesh = null;
        warpedMesh = null;
        sourceIndices.clear();
        targetIndices.clear();
        lastTouch.set(-1, -1);
    }

    /**
     * The current warp becomes the base for the next drag, because the warp methods recompute
     * warpedMesh from referenceMesh. saveSnapshot copies referenceMesh, so calling it before this
     * keeps the pre-warp state.
     */
    public void copyWarpedToReference() {
        if(warpedMesh == null || referenceMesh == null) return;
        if(warpedMesh.length != referenceMesh.length) return;

        for(int i = 0 ; i<warpedMesh.length ; i++)
            referenceMesh[i] = warpedMesh[i];
    }

    public void clearLastTouch() { this.lastTouch.set(-1, -1); }

    // Removes the selected guide point, or the last point when nothing is selected.
    // Returns true when no guide is left.
    public boolean deleteSelectedPoint() {
        // With no selection, the last point of the last non-empty stroke is removed, and a stroke
        // left empty is deleted. Returns true only when that deletion empties guides. With no
        // strokes at all it returns false.
        if(selectedGuide < 0 || selectedPoint < 0) {
            for(int i=guides.size()-1;i>=0;i--) {
                int lastIndex = guides.get(i).points.size()-1;
                if(lastIndex >= 0) {
                    guides.get(i).points.remove(lastIndex);

                    if(guides.get(i).points.size() == 0) {
                        guides.remove(i);

                        if(guides.size() == 0)
                            return true;
                    }
                    break;
                }
            }

            return false;
        }

        // With a selection, the point is removed by index from its stroke, and an emptied stroke
        // is dropped. If selectedGuide is out of range, nothing is removed. Either way the
        // selection is cleared, so the next call takes the last-point branch.
        if(selectedGuide < guides.size())
        {
            guides.get(selectedGuide).points.remove(selectedPoint);

            if(guides.get(selectedGuide).points.size() == 0) {
                guides.remove(selectedGuide);
            }
        }

        clearSelectionIndices();
        return (guides.size() == 0) ? true : false;
    }

}
