/*
 * Keeps the state of a guide-and-mesh warp editor: user-drawn guide polylines and a mirrored copy
 * of them, parallel lists of start and current handle positions, and float meshes stored as flat
 * x,y arrays. Guide points are added with bounds and spacing checks. They are then flattened
 * through guideMatrix into originalPoints and currentPoints and fed, together with border points,
 * to a Delaunay triangulation whose kept triangles become a six-floats-per-triangle mesh plus a
 * per-point index map. Alternatively, initMesh builds a 65×65 grid in meshOriginal, meshBase and
 * meshWarped; brush warps read meshBase and write meshWarped, commitWarp copies the result back,
 * and pushSnapshot with undo keeps up to ten earlier copies of meshBase. Drawing methods paint
 * guides, handles, meshes and the brush cursor on a Canvas, and guides round-trip through JSON
 * into a local history database.
 */
package com.evmelio.photo.surgery.ui.util;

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
import com.evmelio.photo.surgery.util.DatabaseAdapter;
import com.evmelio.photo.surgery.util.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurgeryGuideView {
    static final String TAG = "c";
    /**
     * Action codes handed to selectPointForEdit and onDrag as plain ints. Within this class only
     * the values 5 and 6 change behaviour: 5 moves the picked guide point (or the handle in edit
     * mode 4), and 6 moves the handle and rewarps the mesh.
     */
    public static final int ACTION_0 = 0;
    public static final int ACTION_1 = 1;
    public static final int ACTION_2 = 2;
    public static final int ACTION_3 = 3;
    public static final int ACTION_4 = 4;
    public static final int ACTION_5 = 5;
    public static final int ACTION_6 = 6;
    public static final int ACTION_7 = 7;
    public static final int ACTION_8 = 8;
    public static final int ACTION_9 = 9;
    public static final int ACTION_10 = 10;
    public static final int ACTION_11 = 11;
    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    /**
     * Fixed guide canvas size. canAddPoint rejects points outside 0..640 by 0..800, and
     * mapCornerPoints and drawGuideOverlay use it as the frame. The 320 used in mirrorGuides is
     * half this width.
     */
    public static final int CANVAS_WIDTH = 640;
    public static final int CANVAS_HEIGHT = 800;
    /**
     * Minimum spacing between guide points: canAddPoint refuses a point closer than 30 to any
     * existing point, while a point exactly 30 away is accepted.
     */
    public static final float SNAP_DISTANCE = 30.0F;
    /**
     * Edit mode 4 is the one value with special handling: in that mode hitTest,
     * selectPointForEdit, onDrag and drawGuides work on currentPoints handles instead of guide
     * points.
     */
    public static final int EDIT_MODE_0 = 0;
    public static final int EDIT_MODE_1 = 1;
    public static final int EDIT_MODE_2 = 2;
    public static final int EDIT_MODE_3 = 3;
    public static final int EDIT_MODE_4 = 4;
    /**
     * Screen states as cycled by toggleScreenState. drawHandles shows guide lines and unselected
     * handles only in state 1, and drawTriangleMesh needs state 2 unless AppConfig.configLoaded is
     * set.
     */
    public static final int SCREEN_STATE_0 = 0;
    public static final int SCREEN_STATE_1 = 1;
    public static final int SCREEN_STATE_2 = 2;
    public static final int STYLE_0 = 0;
    public static final int STYLE_1 = 1;
    public static final int STYLE_2 = 2;
    /**
     * Brush shapes for shapeType. warpAroundSelected handles 0, 1, 4 and 5, and warpVertically
     * handles 2 and 3. drawBrushCursor draws circles for every shape except 4, which is a rotated
     * oval.
     */
    public static final int SHAPE_0 = 0;
    public static final int SHAPE_1 = 1;
    public static final int SHAPE_2 = 2;
    public static final int SHAPE_3 = 3;
    public static final int SHAPE_4 = 4;
    public static final int SHAPE_5 = 5;
    /**
     * Ratio of the shape-4 brush's narrow semi-axis to brushRadius, used alike by the warp, the
     * cursor oval and drawSelectedBrush.
     */
    public static final float SCALE_FACTOR = 0.6F;
    /**
     * Half-extent of the bounding triangle that seeds each triangulation. addTriangleVertices
     * drops every triangle with a coordinate of magnitude 10000 or more, which removes the
     * triangles still touching these three seed vertices.
     */
    protected static int SUPER_TRIANGLE_SIZE = 10000;
    /**
     * Cells per side of the initMesh grid, giving 65 × 65 = 4225 vertices and 8450 floats. The
     * literal 8450 in getWarpedMesh and drawMeshDots tests for exactly that grid.
     */
    public static final int GRID_SIZE = 64;
    public static final int GRID_DIVISIONS = 64;
    public static final float HALF_FACTOR = 0.5F;
    /**
     * pushSnapshot removes the oldest snapshot once this many are held, so undo reaches back at
     * most ten pushed states.
     */
    static final int MAX_HISTORY = 10;
    /**
     * Equals the 65 × 65 vertex count of the initMesh grid.
     */
    private static final int MESH_POINT_COUNT = 4225;
    public int guideStyle;
    int editMode;
    int viewCount;
    int shapeType;
    /**
     * User-drawn polylines in guide canvas coordinates. Methods walk them line by line, then point
     * by point, and that flattened order is what links guide points to entries of originalPoints
     * and currentPoints.
     */
    List<GuideLine> guides;
    /**
     * Second polyline set with the same layout, filled from JSON, by copyGuidesToMirror or by
     * applyInverseMatrix. updateMeshWithTransform pairs its flattened points with those of guides
     * to get end and start positions.
     */
    List<GuideLine> mirroredGuides;
    /**
     * Composite of the edit matrix followed by the inverse mirror matrix, rebuilt by both
     * updateMesh methods. applyInverseMatrix maps current points back through its inverse.
     */
    Matrix guideMatrix;
    /**
     * Indices of the picked guide line and its point, -1 when nothing is picked. hitTestGuide sets
     * them and resetSelection clears them.
     */
    int selectedGuide = -1;
    int selectedPoint = -1;
    /**
     * Index into currentPoints and originalPoints of the handle being dragged, -1 when none. Every
     * warp and brush method checks it against both lists before use.
     */
    int selectedHandle = -1;
    /**
     * Position of the picked point at selection time. onDrag adds half the drag offset to it, and
     * it stays fixed while a drag runs.
     */
    PointF touchPoint;
    Paint guidePaint;
    Paint handlePaint;
    Paint outlinePaint;
    Path guidePath;
    /**
     * Start and current handle positions, kept as parallel lists. The warp, cursor and reset code
     * act only when both have the same size, and each current point is a separate object, so
     * moving it leaves the start position intact.
     */
    List<PointF> originalPoints;
    List<PointF> currentPoints;
    /**
     * Holds either the 8450-float grid from initMesh or the triangle vertex list from
     * triangulateMesh (six floats per triangle). Which layout it holds decides which draw and warp
     * methods fit it.
     */
    public float[] meshOriginal;
    /**
     * Committed grid that brush warps read from. commitWarp copies meshWarped into it, and
     * pushSnapshot saves copies of it.
     */
    public float[] meshBase;
    /**
     * Output of the brush and radial warps. undo refills it from meshBase or from the latest
     * snapshot.
     */
    public float[] meshWarped;
    /**
     * For each point in the list passed to triangulateMesh, the positions in the resulting vertex
     * array where that point occurs. This lets moved points be written into every triangle that
     * shares them.
     */
    List<PointIndexMap> pointToMeshIndices;
    List<PointIndexMap> mirroredPointIndices;
    /**
     * Display state 0, 1 or 2. It starts at 1 and is set back to 1 by resetScreenState and
     * clearAll.
     */
    public int screenState;
    public boolean showCursor;
    /**
     * Radius of the warp brush in mesh units. The warps change only vertices inside the square of
     * this half-size around the handle's start.
     */
    public float brushRadius;
    /**
     * Canvas position of the last warp touch, with -1,-1 meaning none. drawBrushCursor centres on
     * it once it is set.
     */
    public PointF lastTouch;
    /**
     * Set by each warp pass and cleared by startWarpAt and pushSnapshot, so a snapshot is stored
     * only when the mesh changed since the last one.
     */
    boolean meshDirty;
    /**
     * Drag angle in degrees, written only by updateAngle. The warp code computes its own direction
     * from the handle positions instead.
     */
    public float angleDegrees;
    /**
     * Saved copies of meshBase, oldest first, capped at MAX_HISTORY.
     */
    List<MeshSnapshot> undoStack;
    /**
     * Floats per vertex in the flat arrays: x sits at index*2 and y at index*2+1.
     */
    private static final int COUNT = 2;

    /**
     * Starts with shape 2, screen state 1, a 10-unit brush and no meshes. Nothing is selected,
     * which is marked by -1 indices and -1,-1 points.
     */
    public SurgeryGuideView() {
        guideStyle = 0;
        editMode = 0;
        viewCount = 0;
        shapeType = 2;
        guides = new ArrayList<GuideLine>();
        mirroredGuides = new ArrayList<GuideLine>();
        guideMatrix = new Matrix();
        touchPoint = new PointF(-1.0F, -1.0F);
        guidePaint = new Paint();
        handlePaint = new Paint();
        outlinePaint = new Paint();
        guidePath = new Path();
        originalPoints = new ArrayList<PointF>();
        currentPoints = new ArrayList<PointF>();
        meshOriginal = null;
        meshBase = null;
        meshWarped = null;
        pointToMeshIndices = new ArrayList<PointIndexMap>();
        mirroredPointIndices = new ArrayList<PointIndexMap>();
        screenState = 1;
        showCursor = false;
        brushRadius = 10.0F;
        lastTouch = new PointF(-1.0F, -1.0F);
        meshDirty = false;
        angleDegrees = 0.0F;
        undoStack = new ArrayList<MeshSnapshot>();
    }

    public int getEditMode() {
        return editMode;
    }

    public int getShapeType() {
        return shapeType;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Sums the point counts of every line. A null argument means the main guides list, so
     * countPoints(null) counts guides; an empty list gives 0.
     */
    public int countPoints(List<GuideLine> guideList) {
        if (guideList == null) {
            guideList = guides;
        }

        if (guideList == null) {
            return 0;
        } else {
            int count = 0;

            for (int i = 0; i < guideList.size(); i++) {
                count += guideList.get(i).points.size();
            }

            return count;
        }
    }

    /**
     * Counts mirroredGuides when mirrored is true, guides otherwise.
     */
    private int countPointsInSet(boolean mirrored) {
        return countPoints(mirrored ? mirroredGuides : guides);
    }

    /**
     * Returns meshWarped only when meshOriginal has the 8450-float grid layout, so a triangulated
     * mesh of another length gives null.
     */
    public float[] getWarpedMesh() {
        return meshOriginal != null && meshWarped != null && meshOriginal.length == 8450 ? meshWarped : null;
    }

    /**
     * Returns null for a negative or too-large index instead of throwing.
     */
    private PointF getPointAt(List<PointF> points, int index) {
        return index < 0 ? null : (points.size() <= index ? null : points.get(index));
    }

    /**
     * Bounds-checked lookup of one point in one line. Any negative or out-of-range index gives
     * null, which callers treat as no selection.
     */
    private PointF getGuidePoint(List<GuideLine> lines, int lineIndex, int pointIndex) {
        if (lineIndex >= 0 && pointIndex >= 0) {
            if (lines.size() <= lineIndex) {
                return null;
            } else {
                GuideLine line = lines.get(lineIndex);
                if (line.points.size() <= pointIndex) {
                    return null;
                } else {
                    return line.points.get(pointIndex);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the last point of the last guide line that has one, or null when no line has a point.
     */
    private PointF getLastPoint() {
        // Lines left empty, for example by beginGuideLine with a refused point, are skipped by
        // walking backwards until a line has a point.
        if (guides.size() != 0 && countPoints(guides) != 0) {
            for (int lineIndex = guides.size() - 1; lineIndex >= 0; --lineIndex) {
                GuideLine line = guides.get(lineIndex);
                int lastIndex = line.points.size() - 1;
                if (lastIndex >= 0) {
                    return line.points.get(lastIndex);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * The angle is measured from the +y axis, with x from sin and y from cos. With centre
     * (100,100) and radius 10, 0 degrees gives (100,110) and 90 degrees gives (110,100).
     */
    private PointF pointAtAngle(float centerX, float centerY, float radius, float degrees) {
        PointF point = new PointF();
        double distance = radius;
        double angle = degrees;
        point.x = (float) (Math.sin(Math.toRadians(angle)) * distance + centerX);
        point.y = (float) (distance * Math.cos(Math.toRadians(angle)) + centerY);
        return point;
    }

    /**
     * Drops meshes, handle points and index maps but keeps the guide lines, the selection indices,
     * the undo stack and the screen state.
     */
    public void reset() {
        originalPoints.clear();
        currentPoints.clear();
        meshOriginal = null;
        meshBase = null;
        meshWarped = null;
        pointToMeshIndices.clear();
        mirroredPointIndices.clear();
        lastTouch.set(-1.0F, -1.0F);
    }

    /**
     * 그리드 포인트 초기화
     */
    public void initMesh(int cw, int ch) {
        // All three arrays get the same evenly spaced grid in row-major order, so vertex (x,y)
        // sits at index y*65+x. With cw 640 and ch 800, vertex x=3, y=2 is index 133, floats 266
        // and 267, holding (30, 25).
        meshOriginal = new float[(GRID_SIZE + 1) * (GRID_SIZE + 1) * 2];
        meshBase = new float[(GRID_SIZE + 1) * (GRID_SIZE + 1) * 2];
        meshWarped = new float[(GRID_SIZE + 1) * (GRID_SIZE + 1) * 2];
        int idx = 0;
        for (int y = 0; y <= GRID_SIZE; y++) {
            // The cast comes before the multiply, so the division is done in float and the last
            // row lands exactly on ch: 64*800/64 = 800.
            float yy = (float) y * ch / GRID_SIZE;
            for (int x =  0; x <= GRID_SIZE; x++) {
                float xx = (float) x * cw / GRID_SIZE;
                meshOriginal[idx * COUNT] = xx;
                meshOriginal[idx * COUNT + 1] = yy;
                meshBase[idx * COUNT] = xx;
                meshBase[idx * COUNT + 1] = yy;
                meshWarped[idx * COUNT] = xx;
                meshWarped[idx * COUNT + 1] = yy;
                ++idx;
            }
        }
    }

    /**
     * Forces the new point onto a horizontal or vertical line through the last guide point,
     * keeping the axis with the larger movement. From a last point of (100,100), a touch at
     * (150,110) becomes (150,100). With no point yet, the touch is used as it is.
     */
    public void addSnappedPoint(float x, float y) {
        PointF lastPoint = getLastPoint();
        if (lastPoint == null) {
            addPoint(x, y);
        } else if (Math.abs(lastPoint.x - x) > Math.abs(lastPoint.y - y)) {
            addPoint(x, lastPoint.y);
        } else {
            addPoint(lastPoint.x, y);
        }
    }

    /**
     * Appends to the last line, creating the first line when the list is empty. A point refused by
     * canAddPoint is dropped without notice.
     */
    private void addPoint(float x, float y) {
        if (canAddPoint(x, y)) {
            if (guides.size() == 0) {
                GuideLine line = new GuideLine();
                guides.add(line);
            }

            guides.get(guides.size() - 1).addPoint(x, y);
        }
    }

    /**
     * Accepts only points with 0 <= x < 640 and 0 <= y < 800 that are at least SNAP_DISTANCE from
     * every point of every line. The check is a full scan, so its cost grows with the total point
     * count.
     */
    private boolean canAddPoint(float x, float y) {
        if (x >= 0.0F && x < CANVAS_WIDTH) {
            if (y >= 0.0F && y < CANVAS_HEIGHT) {
                Iterator<GuideLine> guidesIterator = guides.iterator();

                while (guidesIterator.hasNext()) {
                    GuideLine line = guidesIterator.next();

                    for (PointF point : line.points) {
                        float dx = x - point.x;
                        float dy = y - point.y;
                        if (SNAP_DISTANCE > (float) Math.sqrt(dx * dx + dy * dy)) {
                            return false;
                        }
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void addGuidePoint(float x, float y) {
        addPoint(x, y);
    }

    /**
     * The new line is added before the point is checked. A refused point therefore leaves an empty
     * line at the end, which the next addGuidePoint call fills.
     */
    public void beginGuideLine(float x, float y) {
        GuideLine line = new GuideLine();
        guides.add(line);
        addPoint(x, y);
    }

    /**
     * Needs points in both guides and mirroredGuides. Both sets are flattened and mapped through
     * the edit matrix, then the inverse mirror matrix. They are stored as originalPoints (from
     * guides) and currentPoints (from the mirror set), and each is triangulated with the same
     * border points. Returns true only when both triangulations succeed.
     */
    public boolean updateMeshWithTransform(Matrix editMatrix, Matrix mirrorMatrix, int canvasWidth, int canvasHeight) {
        int guideCount = countPointsInSet(false);
        int mirrorCount = countPointsInSet(true);
        if (guideCount != 0 && mirrorCount != 0) {
            Matrix invertMirror = new Matrix();
            float[] guidePoints = new float[guideCount * COUNT];
            float[] mirrorPoints = new float[mirrorCount * COUNT];
            mirrorMatrix.invert(invertMirror);
            int pointIndex = 0;

            // This flattening order, line by line then point by point, matches the one used by
            // drawGuides, applyInverseMatrix and the mesh index maps.
            for (int index = 0; index < guides.size(); ++index) {
                for (int pointSub = 0; pointSub < guides.get(index).points.size(); ++pointSub) {
                    PointF guidePoint = guides.get(index).points.get(pointSub);
                    guidePoints[pointIndex * COUNT] = guidePoint.x;
                    guidePoints[pointIndex * COUNT + 1] = guidePoint.y;
                    ++pointIndex;
                }
            }

            pointIndex = 0;
            for (int index = 0; index < mirroredGuides.size(); ++index) {
                for (int pointSub = 0; pointSub < mirroredGuides.get(index).points.size(); ++pointSub) {
                    PointF mirrorPoint = mirroredGuides.get(index).points.get(pointSub);
                    mirrorPoints[pointIndex * COUNT] = mirrorPoint.x;
                    mirrorPoints[pointIndex * COUNT + 1] = mirrorPoint.y;
                    ++pointIndex;
                }
            }

            // Resetting and then calling postConcat twice applies editMatrix first and the inverse
            // mirror second to every point.
            guideMatrix.reset();
            guideMatrix.postConcat(editMatrix);
            guideMatrix.postConcat(invertMirror);
            guideMatrix.mapPoints(guidePoints);
            guideMatrix.mapPoints(mirrorPoints);
            originalPoints.clear();

            for (int index = 0; index < guidePoints.length / COUNT; ++index) {
                PointF point = new PointF(guidePoints[index * COUNT], guidePoints[index * COUNT + 1]);
                originalPoints.add(point);
            }

            currentPoints.clear();
            for (int index = 0; index < mirrorPoints.length / COUNT; ++index) {
                PointF point = new PointF(mirrorPoints[index * COUNT], mirrorPoints[index * COUNT + 1]);
                currentPoints.add(point);
            }

            // 네모서리를 포함한 코너 데이터 리턴
            float[] cornerPoints = mapCornerPoints(editMatrix, invertMirror);
            // Both meshes use the same eight transformed frame points and canvas border. Each
            // fills its own index map: pointToMeshIndices for the start points and
            // mirroredPointIndices for the end points.
            meshOriginal = triangulateMesh(canvasWidth, canvasHeight, cornerPoints, originalPoints, pointToMeshIndices);
            meshWarped = triangulateMesh(canvasWidth, canvasHeight, cornerPoints, currentPoints, mirroredPointIndices);
            return meshOriginal != null && meshWarped != null;
        } else {
            return false;
        }
    }

    /**
     * Single-set variant: only guides are mapped, the result goes into currentPoints, and only
     * meshOriginal with pointToMeshIndices is rebuilt, leaving originalPoints and meshWarped as
     * they were. A true result only means there were guide points; meshOriginal is null when
     * triangulation failed.
     */
    public boolean updateMeshSingle(Matrix editMatrix, Matrix mirrorMatrix, int canvasWidth, int canvasHeight) {
        int guideCount = countPointsInSet(false);
        if (guideCount == 0)
            return false;

        Matrix invertMirror = new Matrix();
        float[] guidePoints = new float[guideCount * COUNT];
        mirrorMatrix.invert(invertMirror);
        int pointIndex = 0;
        for (int index = 0; index < guides.size(); ++index) {
            for (int point = 0; point < guides.get(index).points.size(); ++point) {
                PointF guidePoint = guides.get(index).points.get(point);
                guidePoints[pointIndex * COUNT] = guidePoint.x;
                guidePoints[pointIndex * COUNT + 1] = guidePoint.y;
                ++pointIndex;
            }
        }

        guideMatrix.reset();
        guideMatrix.postConcat(editMatrix);
        guideMatrix.postConcat(invertMirror);
        guideMatrix.mapPoints(guidePoints);
        currentPoints.clear();

        for (int index = 0; index < guidePoints.length / COUNT; ++index) {
            PointF guidePoint = new PointF(guidePoints[index * COUNT], guidePoints[index * COUNT + 1]);
            currentPoints.add(guidePoint);
        }

        float[] cornerPoints = mapCornerPoints(editMatrix, invertMirror);
        meshOriginal = triangulateMesh(canvasWidth, canvasHeight, cornerPoints, currentPoints, pointToMeshIndices);
        return true;
    }

    /**
     * Eight frame points of the 640×800 canvas, clockwise from the top-left: (0,0), (320,0),
     * (640,0), (640,400), (640,800), (320,800), (0,800), (0,400). They are mapped by editMatrix,
     * then by the second matrix, which callers pass as the inverted mirror matrix.
     */
    private float[] mapCornerPoints(Matrix editMatrix, Matrix mirrorMatrix) {
        RectF rect = new RectF(0.0F, 0.0F, CANVAS_WIDTH, CANVAS_HEIGHT);
        float[] cornerPoints = new float[]{
                rect.left, rect.top,
                rect.centerX(), rect.top,
                rect.right, rect.top,
                rect.right, rect.centerY(),
                rect.right, rect.bottom,
                rect.centerX(), rect.bottom,
                rect.left, rect.bottom,
                rect.left, rect.centerY()
        };

        editMatrix.mapPoints(cornerPoints);
        mirrorMatrix.mapPoints(cornerPoints);
        return cornerPoints;
    }

    /**
     * Finds each point's occurrences by exact float equality. This works because triangulateMesh
     * inserts inner points unrounded, so they read back as the same floats. A point shared by
     * several triangles collects several indices, while a point not found keeps an empty list. The
     * scan costs points × vertices.
     */
    protected void mapPointsToIndices(List<PointIndexMap> map, List<PointF> points, ArrayList<PointF> vertices) {
        // The map is rebuilt with one entry per point, in point order, so it can be indexed with
        // the same index as the point list.
        map.clear();

        for (int index = 0; index < points.size(); ++index) {
            map.add(new PointIndexMap());
        }

        for (int index = 0; index < points.size(); ++index) {
            PointF point = points.get(index);

            for (int vertexIndex = 0; vertexIndex < vertices.size(); ++vertexIndex) {
                PointF vertex = vertices.get(vertexIndex);
                if (point.x == vertex.x && point.y == vertex.y) {
                    map.get(index).indices.add(vertexIndex);
                }
            }
        }
    }

    /**
     * Returns the triangulation's insert result; triangulateMesh treats a negative value as
     * failure and gives up.
     */
    protected int insertVertex(DelaunayTriangulation triangulation, double x, double y, int width, int height) {
        return triangulation.insert(new DelaunayVertex(x, y));
    }

    /**
     * Truncates both coordinates toward zero before inserting, so 319.7 becomes 319. Used for
     * border and frame points, which are never matched back to a point list.
     */
    protected int insertIntVertex(DelaunayTriangulation triangulation, double x, double y, int width, int height) {
        return triangulation.insert(new DelaunayVertex((int) x, (int) y));
    }

    /**
     * Keeps the point's float coordinates, so mapPointsToIndices can later find the exact same
     * values among the triangle vertices.
     */
    protected int insertPointVertex(DelaunayTriangulation triangulation, PointF pt, int width, int height) {
        return triangulation.insert(new DelaunayVertex(pt.x, pt.y));
    }

    /**
     * Builds a Delaunay triangulation seeded by a large bounding triangle. It inserts the canvas
     * border, the frame points and the inner points, then returns the remaining triangles as a
     * flat array of six floats each (x1,y1,x2,y2,x3,y3). resultMap is filled for innerPoints. Any
     * failed insert returns null and leaves resultMap as it was.
     */
    public float[] triangulateMesh(int cw, int ch, float[] edgePoints, List<PointF> innerPoints, List<PointIndexMap> resultMap) {
        DelaunayVertex v1 = new DelaunayVertex(new double[]{-SUPER_TRIANGLE_SIZE, -SUPER_TRIANGLE_SIZE});
        DelaunayVertex v2 = new DelaunayVertex(new double[]{SUPER_TRIANGLE_SIZE, -SUPER_TRIANGLE_SIZE});
        DelaunayVertex v3 = new DelaunayVertex(new double[]{0.0, SUPER_TRIANGLE_SIZE});
        DelaunayTriangle superTriangle = new DelaunayTriangle(new DelaunayVertex[]{v1, v2, v3});
        DelaunayTriangulation triangulation = new DelaunayTriangulation(superTriangle);
        // The border is added only for a positive size: four corners and four edge midpoints,
        // using integer halves. So 640×800 gives midpoints at 320 and 400, and an odd height of
        // 801 also gives 400.
        if (cw > 0 && ch > 0) {
            if (insertIntVertex(triangulation, 0.0, 0.0, cw, ch) < 0)
                return null;
            if (insertIntVertex(triangulation, cw / 2, 0.0, cw, ch) < 0)
                return null;
            if (insertIntVertex(triangulation, cw, 0.0, cw, ch) < 0)
                return null;
            if (insertIntVertex(triangulation, cw, ch / 2, cw, ch) < 0)
                return null;
            if (insertIntVertex(triangulation, cw, ch, cw, ch) < 0)
                return null;
            if (insertIntVertex(triangulation, cw / 2, ch, cw, ch) < 0)
                return null;
            if (insertIntVertex(triangulation, 0.0, ch, cw, ch) < 0)
                return null;
            if (insertIntVertex(triangulation, 0.0, ch / 2, cw, ch) < 0)
                return null;
        }

        // edgePoints is read as x,y pairs; null skips this step.
        if (edgePoints != null) {
            for (int index = 0; index < edgePoints.length / COUNT; ++index) {
                if (insertIntVertex(triangulation, edgePoints[index * COUNT], edgePoints[index * COUNT + 1], cw, ch) < 0)
                    return null;
            }
        }

        for (int index = 0; index < innerPoints.size(); ++index) {
            if (insertPointVertex(triangulation, innerPoints.get(index), cw, ch) < 0)
                return null;
        }

        ArrayList<PointF> vertices = new ArrayList<PointF>();
        vertices.clear();

        // Triangles come in the triangulation's own iteration order. Each kept triangle
        // contributes its three vertices, even when they repeat in neighbouring triangles.
        for (DelaunayTriangle triangle : triangulation) {
            addTriangleVertices(vertices, triangle.toArray(new DelaunayVertex[0]));
        }

        mapPointsToIndices(resultMap, innerPoints, vertices);
        // The size is three vertices per kept triangle, two floats each, which the draw methods
        // read back six at a time.
        float[] result = new float[vertices.size() * COUNT];
        copyVerticesToArray(vertices, result);
        return result;
    }

    /**
     * All three vertices are checked first, so a triangle is either added whole or not at all. The
     * cutoff equals SUPER_TRIANGLE_SIZE, so a real point at 10000 or beyond would drop its
     * triangles too.
     */
    protected void addTriangleVertices(ArrayList<PointF> vertices, DelaunayVertex[] triangleVerts) {
        // Triangles touching the super triangle are skipped
        for (int index = 0; index < triangleVerts.length; ++index) {
            float x = (float) triangleVerts[index].getCoordinate(0);
            float y = (float) triangleVerts[index].getCoordinate(1);
            if (x >= 10000.0F || x <= -10000.0F || y >= 10000.0F || y <= -10000.0F)
                return;
        }

        for (int index = 0; index < triangleVerts.length; ++index) {
            addVertex(vertices, (float) triangleVerts[index].getCoordinate(0), (float) triangleVerts[index].getCoordinate(1));
        }
    }

    protected void addVertex(ArrayList<PointF> vertices, float x, float y) {
        PointF vertex = new PointF(x, y);
        vertices.add(vertex);
    }

    /**
     * meshArray must hold at least two floats per vertex; triangulateMesh sizes it exactly.
     */
    protected void copyVerticesToArray(ArrayList<PointF> vertices, float[] meshArray) {
        for (int index = 0; index < vertices.size(); ++index) {
            PointF vertex = vertices.get(index);
            meshArray[index * COUNT] = vertex.x;
            meshArray[index * COUNT + 1] = vertex.y;
        }
    }

    /**
     * Scales each vertex's offset from the canvas centre by 1 + k·r², with the parameter named
     * center as k for x and factor as k for y. With both at 0.000001, a vertex 100 right of centre
     * has r² = 10000 and moves to 101. Reads meshOriginal and writes meshWarped, and meshOriginal
     * must be at least as long as meshWarped.
     */
    public void applyRadialWarp(int width, int height, double center, double factor) {
        // Integer halving: a width of 641 gives a centre of 320.
        double centerX = width / 2;
        double centerY = height / 2;

        for (int index = 0; index < meshWarped.length / COUNT; ++index) {
            double origX = meshOriginal[index * COUNT];
            double origY = meshOriginal[index * COUNT + 1];
            // Offsets are held in float, so their squares are computed in float before widening;
            // applyRadialWarpDouble keeps them in double.
            float dx = (float) (origX - centerX);
            float dy = (float) (origY - centerY);
            double distSquared = dx * dx + dy * dy;
            meshWarped[index * COUNT] = (float) (dx * (center * distSquared + 1.0) + centerX);
            meshWarped[index * COUNT + 1] = (float) (dy * (factor * distSquared + 1.0) + centerY);
        }

    }

    /**
     * Same distortion as applyRadialWarp, with the offsets and their squares kept in double. The
     * results differ only for large offsets, where float rounding shows.
     */
    public void applyRadialWarpDouble(int width, int height, double center, double factor) {
        double centerX = width / 2;
        double centerY = height / 2;

        for (int index = 0; index < meshWarped.length / COUNT; ++index) {
            double origX = meshOriginal[index * COUNT];
            double origY = meshOriginal[index * COUNT + 1];
            double dx = origX - centerX;
            double dy = origY - centerY;
            double distSquared = dx * dx + dy * dy;
            meshWarped[index * COUNT] = (float) (dx * (center * distSquared + 1.0) + centerX);
            meshWarped[index * COUNT + 1] = (float) (dy * (factor * distSquared + 1.0) + centerY);
        }

    }

    /**
     * Draws the 640×800 frame and a 64-unit cross at its centre (320,400) in orange, then the
     * guide lines at alpha 100 using the current editMode. Each guide point is drawn as a white
     * dot with a black ring, and the selected one is red.
     */
    public void drawGuideOverlay(Canvas canvas) {
        handlePaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);
        handlePaint.setStrokeWidth(1.5F);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(Color.parseColor("#eb7e00"));
        canvas.drawRect(0.0F, 0.0F, CANVAS_WIDTH, CANVAS_HEIGHT, handlePaint);
        canvas.drawLine(CANVAS_WIDTH / 2 - 32, CANVAS_HEIGHT / 2, CANVAS_WIDTH / 2 + 32, CANVAS_HEIGHT / 2, handlePaint);
        canvas.drawLine(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2 - 32, CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2 + 32, handlePaint);
        drawGuides(canvas, editMode, 2, 100);
        handlePaint.setStrokeWidth(2.0F);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(2.0F);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        List<GuideLine> guideRefence = guides;

        for (int guideIndex = 0; guideIndex < guideRefence.size(); ++guideIndex) {
            for (int pointIndex = 0; pointIndex < guideRefence.get(guideIndex).points.size(); ++pointIndex) {
                PointF guidePoint = guideRefence.get(guideIndex).points.get(pointIndex);
                if (guideIndex == selectedGuide && pointIndex == selectedPoint) {
                    handlePaint.setColor(Color.RED);
                    canvas.drawCircle(guidePoint.x, guidePoint.y, 5.0F, handlePaint);
                    canvas.drawCircle(guidePoint.x, guidePoint.y, 5.0F, outlinePaint);
                    // Back to white, so the remaining points are not drawn red.
                    handlePaint.setColor(Color.WHITE);
                } else {
                    canvas.drawCircle(guidePoint.x, guidePoint.y, 5.0F, handlePaint);
                    canvas.drawCircle(guidePoint.x, guidePoint.y, 5.0F, outlinePaint);
                }
            }
        }

    }

    /**
     * Mode 3 makes drawGuides use the guide points themselves. Guide points are drawn white and
     * mirroredGuides points blue on top. handlePaint is left blue afterwards, and later draw calls
     * overwrite that by setting their own colour.
     */
    public void drawGuidePoints(Canvas canvas) {
        handlePaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);
        drawGuides(canvas, 3, 2, 100);
        handlePaint.setStrokeWidth(2.0F);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(2.0F);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);

        List<GuideLine> guideLines = guides;

        for (int guideIndex = 0; guideIndex < guideLines.size(); ++guideIndex) {
            for (int pointIndex = 0; pointIndex < guideLines.get(guideIndex).points.size(); ++pointIndex) {
                PointF guidePoint = guideLines.get(guideIndex).points.get(pointIndex);
                canvas.drawCircle(guidePoint.x, guidePoint.y, 5.0F, handlePaint);
                canvas.drawCircle(guidePoint.x, guidePoint.y, 5.0F, outlinePaint);
            }
        }

        List<GuideLine> mirrorLines = mirroredGuides;
        handlePaint.setColor(Color.BLUE);

        for (int guideIndex = 0; guideIndex < mirrorLines.size(); ++guideIndex) {
            for (int pointIndex = 0; pointIndex < mirrorLines.get(guideIndex).points.size(); ++pointIndex) {
                PointF mirrorPoint = mirrorLines.get(guideIndex).points.get(pointIndex);
                canvas.drawCircle(mirrorPoint.x, mirrorPoint.y, 5.0F, handlePaint);
                canvas.drawCircle(mirrorPoint.x, mirrorPoint.y, 5.0F, outlinePaint);
            }
        }

    }

    /**
     * Bold variant: opaque 5-unit lines and 11-unit dots, with no selection colour.
     */
    public void drawThickGuides(Canvas canvas) {
        handlePaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);
        drawGuides(canvas, 1, 5, 255);
        handlePaint.setStrokeWidth(2.0F);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(2.0F);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);

        List<GuideLine> guideLines = guides;

        for (int guideIndex = 0; guideIndex < guideLines.size(); ++guideIndex) {
            for (int pointIndex = 0; pointIndex < guideLines.get(guideIndex).points.size(); ++pointIndex) {
                PointF guidePoint = guideLines.get(guideIndex).points.get(pointIndex);
                canvas.drawCircle(guidePoint.x, guidePoint.y, 11.0F, handlePaint);
                canvas.drawCircle(guidePoint.x, guidePoint.y, 11.0F, outlinePaint);
            }
        }

    }

    /**
     * In screen state 1 it draws guide lines and every handle. In other states only the selected
     * handle is drawn, in red.
     */
    public void drawHandles(Canvas canvas) {
        handlePaint.setAntiAlias(true);
        outlinePaint.setAntiAlias(true);
        if (screenState == 1) {
            drawGuides(canvas, editMode, 2, 100);
        }
        handlePaint.setStrokeWidth(2.0F);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(2.0F);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);

        for (int index = 0; index < currentPoints.size(); ++index) {
            PointF point = currentPoints.get(index);
            if (index == selectedHandle) {
                handlePaint.setColor(Color.RED);
                canvas.drawCircle(point.x, point.y, 5.0F, handlePaint);
                canvas.drawCircle(point.x, point.y, 5.0F, outlinePaint);
                handlePaint.setColor(Color.WHITE);
            } else if (screenState == 1) {
                canvas.drawCircle(point.x, point.y, 5.0F, handlePaint);
                canvas.drawCircle(point.x, point.y, 5.0F, outlinePaint);
            }
        }
    }

    /**
     * Strokes all guides as one path with rounded joins and corners. In mode 4 the vertices come
     * from currentPoints, read in flattened guide order through a running index, so currentPoints
     * must hold at least as many entries as guides has points. In other modes the guide points are
     * used directly and one-point lines are skipped.
     */
    private void drawGuides(Canvas canvas, int mode, int lineWidth, int alpha) {
        guidePaint.setStrokeWidth(lineWidth);
        guidePaint.setColor(Color.WHITE);
        guidePaint.setDither(true);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeJoin(Paint.Join.ROUND);
        guidePaint.setStrokeCap(Paint.Cap.ROUND);
        guidePaint.setPathEffect(new CornerPathEffect(8.0F));
        guidePaint.setAntiAlias(true);
        // setColor above resets alpha to opaque, so this line applies the requested stroke alpha.
        guidePaint.setAlpha(alpha);
        guidePath.reset();
        int pointIndex;
        int dstIndex;
        if (mode == 4) {
            dstIndex = 0;

            for (int guideIndex = 0; guideIndex < guides.size(); ++guideIndex) {
                // The moveTo for point 0 below repeats this one, and a one-point line adds no
                // segment.
                if (guides.get(guideIndex).points.size() > 1) {
                    guidePath.moveTo(currentPoints.get(dstIndex).x, currentPoints.get(dstIndex).y);
                }

                for (pointIndex = 0; pointIndex < guides.get(guideIndex).points.size(); ++pointIndex) {
                    if (pointIndex == 0) {
                        guidePath.moveTo(currentPoints.get(dstIndex).x, currentPoints.get(dstIndex).y);
                    } else {
                        guidePath.lineTo(currentPoints.get(dstIndex).x, currentPoints.get(dstIndex).y);
                    }

                    ++dstIndex;
                }
            }
        } else {
            for (int guideIndex = 0; guideIndex < guides.size(); ++guideIndex) {
                if (guides.get(guideIndex).points.size() > 1) {
                    guidePath.moveTo(guides.get(guideIndex).points.get(0).x, guides.get(guideIndex).points.get(0).y);

                    for (pointIndex = 1; pointIndex < guides.get(guideIndex).points.size(); ++pointIndex) {
                        PointF point = guides.get(guideIndex).points.get(pointIndex);
                        guidePath.lineTo(point.x, point.y);
                    }
                }
            }
        }

        canvas.drawPath(guidePath, guidePaint);
    }

    /**
     * Tests the touch against an integer square of half-size rectSize around each guide point.
     * Rect.contains includes the left and top edges but not the right and bottom, so for a point
     * at (100,100) and size 10, (109,95) hits and (110,95) misses. The first hit in list order is
     * selected.
     */
    private boolean hitTestGuide(float x, float y, float rectSize) {
        List<GuideLine> currentGuides = guides;
        Rect templateRect = new Rect();

        for (int guideIndex = 0; guideIndex < currentGuides.size(); ++guideIndex) {
            GuideLine line = currentGuides.get(guideIndex);

            for (int pointIndex = 0; pointIndex < line.points.size(); ++pointIndex) {
                PointF point = line.points.get(pointIndex);
                float halfHandle = rectSize;
                templateRect.set((int) (point.x - halfHandle), (int) (point.y - halfHandle), (int) (point.x + halfHandle), (int) (point.y + halfHandle));
                if (templateRect.contains((int) x, (int) y)) {
                    selectGuidePoint(guideIndex, pointIndex, point.x, point.y);
                    return true;
                }
            }
        }

        return false;
    }

    private void selectGuidePoint(int guideIndex, int pointIndex, float x, float y) {
        selectedGuide = guideIndex;
        selectedPoint = pointIndex;
        touchPoint.set(x, y);
    }

    /**
     * Re-anchors touchPoint to the picked point's current position before a drag, so onDrag's
     * offsets count from where the point is now. Other action values and a missing selection leave
     * the anchor alone.
     */
    public void selectPointForEdit(int action) {
        PointF point = null;
        if (action == 5) {
            if (editMode != 4) {
                point = getGuidePoint(guides, selectedGuide, selectedPoint);
            } else {
                point = getPointAt(currentPoints, selectedHandle);
            }
        } else if (action == 6) {
            point = getPointAt(currentPoints, selectedHandle);
        }

        if (point != null) {
            touchPoint.set(point.x, point.y);
        }

    }

    /**
     * Moves the picked point to the anchor plus half the drag offset. The anchor is not updated
     * here, so dx and dy must be the total offset since the drag began: with anchor (200,300), dx
     * 40 and dy -10 give (220,295) on every call with those values. Action 6 also reruns the mesh
     * warp, while action 5 only moves the point.
     */
    public void onDrag(int action, float dx, float dy) {
        float newX = touchPoint.x + dx * 0.5F;
        float newY = touchPoint.y + dy * 0.5F;
        PointF point = null;
        if (action == 5) {
            if (editMode != 4) {
                point = getGuidePoint(guides, selectedGuide, selectedPoint);
            } else {
                point = getPointAt(currentPoints, selectedHandle);
            }

            if (point != null) {
                point.set(newX, newY);
            }
        } else if (action == 6) {
            point = getPointAt(currentPoints, selectedHandle);
            if (point != null) {
                point.set(newX, newY);
                warpAroundSelected();
            }
        }

    }

    /**
     * Deforms meshWarped from meshBase around the selected handle's start position, moving
     * vertices along the handle's displacement. Only vertices inside the square of half-size
     * brushRadius are tested; every vertex outside it is reset to meshBase. The loop runs over
     * meshOriginal's length but reads meshBase and writes meshWarped, so all three must be the
     * same initMesh grid.
     */
    private void warpAroundSelected() {
        if (originalPoints != null &&
                originalPoints.size() != 0 &&
                selectedHandle >= 0 &&
                originalPoints.size() > selectedHandle &&
                originalPoints.size() == currentPoints.size()) {
            float centerX = originalPoints.get(selectedHandle).x;
            float centerY = originalPoints.get(selectedHandle).y;
            float diffX = currentPoints.get(selectedHandle).x - centerX;
            float diffY = currentPoints.get(selectedHandle).y - centerY;
            // Inner radius for shape 1: vertices closer than brushRadius/2 move by the full
            // displacement.
            float area = brushRadius / 2.0F;
            float acrossAxisSq;
            float directionDegrees;
            float alongAxisSq;
            float direction;
            RectF rect;
            // For shapes 4 and 5 the displacement is halved along its own direction, so vertices
            // move at most half the handle's travel. The other shapes use the full displacement
            // and no rotation.
            if (shapeType != 4) {
                if (shapeType != 5) {
                    rect = new RectF(centerX - brushRadius, centerY - brushRadius, centerX + brushRadius, brushRadius + centerY);
                    acrossAxisSq = 1.0F;
                    directionDegrees = 0.0F;
                    alongAxisSq = 1.0F;
                    direction = 0.0F;
                } else {
                    rect = new RectF(centerX - brushRadius, centerY - brushRadius, centerX + brushRadius, brushRadius + centerY);
                    direction = (float) Math.atan2(diffY, diffX);
                    double angle = direction;
                    directionDegrees = (float) Math.toDegrees(angle);
                    alongAxisSq = brushRadius * brushRadius;
                    float halfLength = (float) Math.sqrt(diffX * diffX + diffY * diffY) / 2.0F;
                    double cosValue = Math.cos(angle);
                    double length = halfLength;
                    diffY = (float) (Math.sin(angle) * length);
                    diffX = (float) (cosValue * length);
                    acrossAxisSq = alongAxisSq;
                }
            } else {
                // Shape 4 is an ellipse turned to the drag. The semi-axis along the drag is
                // 0.6·brushRadius and the cross semi-axis is brushRadius, and the terms multiplied
                // by 0.0 leave a plain half-length vector.
                direction = (float) Math.atan2(diffY, diffX);
                float scaledSize = brushRadius * SCALE_FACTOR;
                rect = new RectF(centerX - brushRadius, centerY - brushRadius, centerX + brushRadius, brushRadius + centerY);
                alongAxisSq = scaledSize * scaledSize;
                acrossAxisSq = brushRadius * brushRadius;
                float halfLength = (float) Math.sqrt(diffX * diffX + diffY * diffY) / 2.0F;
                double angle = direction;
                double cosValue = Math.cos(angle);
                double length = halfLength;
                diffX = (float) (cosValue * length - Math.sin(angle) * 0.0);
                diffY = (float) (Math.sin(angle) * length + Math.cos(angle) * 0.0);
                directionDegrees = 0.0F;
            }

            for (int index = 0; index < meshOriginal.length / COUNT; ++index) {
                float meshX = meshBase[index * COUNT];
                float meshY = meshBase[index * COUNT + 1];
                // For shape types 2 and 3 none of the branches below matches, so vertices inside
                // the square keep their previous meshWarped values.
                if (rect.contains(meshX, meshY)) {
                    // Shape 0 uses a linear falloff, from the full displacement at the centre to
                    // none at brushRadius. With radius 100, a vertex 25 away moves 75% of the
                    // displacement.
                    if (shapeType == 0) {
                        float dx = centerX - meshX;
                        float dy = centerY - meshY;
                        float distance = (float) Math.sqrt(dx * dx + dy * dy);
                        if (distance > brushRadius) {
                            meshWarped[index * COUNT] = meshX;
                            meshWarped[index * COUNT + 1] = meshY;
                        } else {
                            float factor = 1.0F - distance / brushRadius;
                            if (factor < 0.0F)
                                factor = 0.0F;

                            if (factor > 1.0F)
                                factor = 1.0F;

                            meshWarped[index * COUNT] = meshX + diffX * factor;
                            meshWarped[index * COUNT + 1] = meshY + factor * diffY;
                        }
                    } else if (shapeType == 5) {
                        float dx = centerX - meshX;
                        double angle = direction;
                        double rotatedX = dx * Math.cos(angle);
                        double dy = centerY - meshY;
                        float ellipseResult = (float) (Math.pow(rotatedX + Math.sin(angle) * dy, 2.0) / alongAxisSq
                                + Math.pow(-dx * Math.sin(angle) + dy * Math.cos(angle), 2.0) / acrossAxisSq);
                        if (ellipseResult < 1.0F && ellipseResult > 0.0F) {
                            // The vertex's angle seen from the centre is compared with the drag
                            // angle. IEEEremainder folds the difference into -180..180, so 350°
                            // and 10° count as 20° apart.
                            float pointDegrees = (float) Math.toDegrees(Math.atan2(meshY - centerY, meshX - centerX));
                            float falloff = 1.0F - ellipseResult;
                            float factor = falloff * falloff;
                            // Only the half of the ellipse facing the drag direction moves
                            if (Math.abs(Math.IEEEremainder(pointDegrees - directionDegrees, 360.0)) < 90.0) {
                                meshWarped[index * COUNT] = meshX + diffX * factor;
                                meshWarped[index * COUNT + 1] = meshY + diffY * factor;
                            } else {
                                meshWarped[index * COUNT] = meshX;
                                meshWarped[index * COUNT + 1] = meshY;
                            }
                        } else {
                            meshWarped[index * COUNT] = meshX;
                            meshWarped[index * COUNT + 1] = meshY;
                        }
                    } else if (shapeType == 4) {
                        float dx = centerX - meshX;
                        double angle = direction;
                        double rotatedX = dx * Math.cos(angle);
                        double dy = centerY - meshY;
                        float ellipseResult = (float) (Math.pow(rotatedX + Math.sin(angle) * dy, 2.0) / alongAxisSq
                                + Math.pow(-dx * Math.sin(angle) + dy * Math.cos(angle), 2.0) / acrossAxisSq);
                        if (ellipseResult < 1.0F && ellipseResult > 0.0F) {
                            float f = 1.0F - ellipseResult;
                            f = f * f;
                            meshWarped[index * COUNT] = meshX + diffX * f;
                            meshWarped[index * COUNT + 1] = meshY + diffY * f;
                        } else {
                            meshWarped[index * COUNT] = meshX;
                            meshWarped[index * COUNT + 1] = meshY;
                        }
                    } else if (shapeType == 1) {
                        float dx = centerX - meshX;
                        float dy = centerY - meshY;
                        float distance = (float) Math.sqrt(dx * dx + dy * dy);
                        if (distance < area) {
                            meshWarped[index * COUNT] = meshX + diffX;
                            meshWarped[index * COUNT + 1] = meshY + diffY;
                        } else if (distance < brushRadius) {
                            float factor = 1.0F - (distance - area) / (brushRadius - area);
                            if (factor < 0.0F)
                                factor = 0.0F;

                            if (factor > 1.0F)
                                factor = 1.0F;

                            meshWarped[index * COUNT] = meshX + diffX * factor;
                            meshWarped[index * COUNT + 1] = meshY + diffY * factor;
                        } else {
                            meshWarped[index * COUNT] = meshX;
                            meshWarped[index * COUNT + 1] = meshY;
                        }
                    }
                } else {
                    meshWarped[index * COUNT] = meshX;
                    meshWarped[index * COUNT + 1] = meshY;
                }
            }

            // Marks the mesh as changed, so the next pushSnapshot records it.
            meshDirty = true;
        }

    }

    /**
     * Radial pinch or bulge for shapes 2 and 3. Each vertex in the brush square keeps its
     * direction from the handle's start, and its distance changes by −sign·ratio. ratio rises from
     * 0 at the centre to 0.4 halfway out and falls back to 0 at the edge. With radius 100 and sign
     * 2.5, a vertex 50 away moves to 49. A positive sign pulls vertices in and a negative one
     * pushes them out.
     */
    private void warpVertically(float sign) {
        if (originalPoints != null &&
                originalPoints.size() != 0 &&
                selectedHandle >= 0 &&
                originalPoints.size() > selectedHandle &&
                originalPoints.size() == currentPoints.size()) {
            float centerX = originalPoints.get(selectedHandle).x;
            float centerY = originalPoints.get(selectedHandle).y;
            // Records the offset on the selected handle; the mesh loop below uses only the start
            // position.
            currentPoints.get(selectedHandle).y = centerY + sign;
            float area = brushRadius / 2.0F;
            RectF rect = new RectF(centerX - brushRadius, centerY - brushRadius, centerX + brushRadius, brushRadius + centerY);

            // Same length rule as warpAroundSelected: meshOriginal, meshBase and meshWarped must
            // be the same grid.
            for (int index = 0; index < meshOriginal.length / 2; ++index) {
                float meshX = meshBase[index * 2];
                float meshY = meshBase[index * 2 + 1];
                if (rect.contains(meshX, meshY)) {
                    float dx = centerX - meshX;
                    float dy = centerY - meshY;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    float sinSize;
                    float theta;
                    float ratio;
                    double signFactor;
                    float offsetX;
                    float offsetY;
                    if (shapeType == 2) {
                        // The centre vertex is left in place, which also keeps the division by
                        // distance below away from zero.
                        if (distance <= brushRadius && distance != 0.0F) {
                            dx = meshX - centerX;
                            dy = meshY - centerY;
                            // asin of |dx|/distance gives the angle from the vertical axis in
                            // 0..90°, and the signs of dx and dy restore the quadrant after the
                            // distance is changed.
                            sinSize = (float) Math.asin(Math.abs(dx / distance));
                            theta = distance / brushRadius;
                            if (theta > 0.5F) {
                                theta = 1.0F - theta;
                            }

                            ratio = theta * 0.8F;
                            if (ratio < 0.0F)
                                ratio = 0.0F;

                            if (ratio > 1.0F)
                                ratio = 1.0F;

                            signFactor = distance - sign * ratio;
                            offsetX = (float) (Math.sin(sinSize) * signFactor);
                            offsetY = (float) (signFactor * Math.cos(sinSize));
                            if (dx < 0.0F)
                                offsetX = -offsetX;

                            if (dy < 0.0F)
                                offsetY = -offsetY;

                            meshWarped[index * 2] = offsetX + centerX;
                            meshWarped[index * 2 + 1] = offsetY + centerY;
                        } else {
                            meshWarped[index * 2] = meshX;
                            meshWarped[index * 2 + 1] = meshY;
                        }
                    } else if (shapeType == 3) {
                        if (distance < area) {
                            meshWarped[index * 2] = meshX;
                            meshWarped[index * 2 + 1] = meshY;
                        } else if (distance < brushRadius) {
                            dx = meshX - centerX;
                            dy = meshY - centerY;
                            sinSize = (float) Math.asin(Math.abs(dx / distance));
                            theta = (distance - area) / (brushRadius - area);
                            if (theta > 0.5F) {
                                theta = 1.0F - theta;
                            }

                            ratio = theta * 0.8F;
                            if (ratio < 0.0F)
                                ratio = 0.0F;

                            if (ratio > 1.0F)
                                ratio = 1.0F;

                            signFactor = distance - sign * ratio;
                            offsetX = (float) (signFactor * Math.sin(sinSize));
                            offsetY = (float) (signFactor * Math.cos(sinSize));
                            if (dx < 0.0F)
                                offsetX = -offsetX;

                            if (dy < 0.0F)
                                offsetY = -offsetY;

                            meshWarped[index * 2] = offsetX + centerX;
                            meshWarped[index * 2 + 1] = offsetY + centerY;
                        }
                    }
                } else {
                    meshWarped[index * 2] = meshX;
                    meshWarped[index * 2 + 1] = meshY;
                }
            }

            meshDirty = true;
        }

    }

    /**
     * Saves the guide and its moved points (applyInverseMatrix) as a template in the local history,
     * with a 120 px wide copy of the photo written to thumbPath as its picture.
     */
    public void saveToLocalHist(Context context, String thumbPath, Bitmap photo, int width, int height) {
        // The thumbnail keeps the photo's aspect ratio using integer math: a 1000×750 photo gives
        // 120×90. The photo's width must not be zero.
        FileUtil.writeJpegFile(thumbPath, Bitmap.createScaledBitmap(photo, 120, 120 * photo.getHeight() / photo.getWidth(), true));
        // Runs before serialising, so the mirrored JSON holds the moved points mapped back to
        // guide coordinates.
        applyInverseMatrix();
        // The stored row holds the thumbnail path, both guide sets as JSON, and the given width
        // and height.
        DatabaseAdapter db = new DatabaseAdapter(context).open();
        db.insertLocalHist(thumbPath, guidesToJson(false), guidesToJson(true), width, height);
        db.close();
    }

    /**
     * Maps currentPoints back through the inverse of guideMatrix and rebuilds mirroredGuides as a
     * copy of guides. It then overwrites the copy's points, in flattened order, with the mapped
     * positions. currentPoints must hold at least as many points as guides.
     */
    public void applyInverseMatrix() {
        float[] convertedPoints = null;
        Matrix invertedMatrix = new Matrix();
        guideMatrix.invert(invertedMatrix);
        convertedPoints = new float[currentPoints.size() * COUNT];
        for (int index = 0; index < currentPoints.size(); ++index) {
            convertedPoints[index * COUNT] = currentPoints.get(index).x;
            convertedPoints[index * COUNT + 1] = currentPoints.get(index).y;
        }
        // Mapping through the inverse undoes guideMatrix, so points edited in the transformed view
        // come back in guide coordinates.
        invertedMatrix.mapPoints(convertedPoints);
        copyGuidesToMirror();
        int pointIndex = 0;
        for (int guideIndex = 0; guideIndex < mirroredGuides.size(); ++guideIndex) {
            GuideLine mirrorGuide = mirroredGuides.get(guideIndex);
            for (int pointOffset = 0; pointOffset < mirrorGuide.points.size(); ++pointOffset) {
                PointF mirrorPoint = mirrorGuide.points.get(pointOffset);
                mirrorPoint.set(convertedPoints[pointIndex * COUNT], convertedPoints[pointIndex * COUNT + 1]);
                ++pointIndex;
            }
        }

    }

    /**
     * Removes every point with x below reference when keepLeftSide is true, or above it when
     * false, and deletes lines left empty. After each removal it restarts from the first line by
     * recursing, so the recursion depth equals the number of points removed.
     */
    private void trimGuidesBeyond(boolean keepLeftSide, float reference) {
        for (int guideIndex = 0; guideIndex < guides.size(); ++guideIndex) {
            GuideLine guideLine = guides.get(guideIndex);
            for (int point = 0; point < guideLine.points.size(); ++point) {
                PointF pointData = guideLine.points.get(point);
                if (keepLeftSide) {
                    if (pointData.x < reference) {
                        guideLine.points.remove(point);
                        trimGuidesBeyond(keepLeftSide, reference);
                        return;
                    }
                } else if (pointData.x > reference) {
                    guideLine.points.remove(point);
                    trimGuidesBeyond(keepLeftSide, reference);
                    return;
                }
            }

            if (guideLine.points.size() == 0) {
                // The post-decrement keeps the loop from skipping the line that moves into this
                // index.
                guides.remove(guideIndex--);
            }
        }

    }

    /**
     * Clears both kinds of selection and the anchor, but no points.
     */
    public void resetSelection() {
        selectedGuide = -1;
        selectedPoint = -1;
        selectedHandle = -1;
        touchPoint.set(-1.0F, -1.0F);
    }

    /**
     * Only a handle selection counts; a picked guide point does not.
     */
    public boolean hasSelection() {
        return selectedHandle >= 0;
    }

    public boolean canUndo() {
        return undoStack.size() > 0;
    }

    /**
     * Moves the selected handle back to its start position; the mesh is not recomputed here.
     */
    public void resetSelectedPoint() {
        if (originalPoints != null &&
                originalPoints.size() != 0 &&
                selectedHandle >= 0 &&
                originalPoints.size() > selectedHandle &&
                originalPoints.size() == currentPoints.size()) {
            currentPoints.get(selectedHandle).set(originalPoints.get(selectedHandle));
        }

    }

    /**
     * Starts a new brush warp at a touch inside [0,width)×[0,height). The touch becomes the single
     * start point and a separate copy becomes the current point; handle 0 is selected and
     * meshDirty is cleared. Touches outside the area change nothing.
     */
    public void startWarpAt(float x, float y, int width, int height) {
        if (!(x < 0.0F) && !(y < 0.0F) && !(x >= width) && !(y >= height)) {
            lastTouch.set(x, y);
            originalPoints.clear();
            PointF point = new PointF(x, y);
            originalPoints.add(point);
            copyPointsToCurrent();
            touchPoint.set(x, y);
            selectedHandle = 0;
            meshDirty = false;
        }
    }

    /**
     * Copies meshOriginal and writes each current point into every vertex slot recorded for it,
     * giving the triangle mesh with its points moved. pointToMeshIndices needs an entry for each
     * current point, as updateMeshSingle leaves it.
     */
    public float[] buildMeshFromGuides() {
        if (meshOriginal != null && currentPoints != null) {
            float[] resultMesh = meshOriginal.clone();
            for (int index = 0; index < currentPoints.size(); ++index) {
                PointF point = currentPoints.get(index);
                PointIndexMap indices = pointToMeshIndices.get(index);

                for (int subIndex = 0; subIndex < indices.indices.size(); ++subIndex) {
                    // Indices count vertices, so they are doubled to reach the x slot.
                    int pointOffset = indices.indices.get(subIndex) * COUNT;
                    resultMesh[pointOffset] = point.x;
                    resultMesh[pointOffset + 1] = point.y;
                }
            }

            return resultMesh;
        } else {
            return null;
        }
    }

    /**
     * Blends between start and current positions by adding fraction × (current − start) to each
     * recorded vertex slot. With fraction 0.5, start (100,100) and current (120,90), the slots
     * move by (+10, −5). Fraction 0 returns meshOriginal itself rather than a copy, and unequal
     * point counts return null.
     */
    public float[] interpolateMesh(double fraction) {
        if (meshOriginal != null &&
                meshWarped != null &&
                originalPoints != null &&
                currentPoints != null) {
            if (originalPoints.size() != currentPoints.size()) {
                return null;
            } else if (fraction == 0.0) {
                return meshOriginal;
            } else {
                // Offsets are added to the clone, so meshOriginal stays unchanged and vertices not
                // linked to any point keep their place.
                float[] blendedMesh = meshOriginal.clone();
                for (int index = 0; index < originalPoints.size(); ++index) {
                    PointF origin = originalPoints.get(index);
                    PointF destination = currentPoints.get(index);
                    PointIndexMap indices = pointToMeshIndices.get(index);
                    for (int subIndex = 0; subIndex < indices.indices.size(); ++subIndex) {
                        int pointOffset = indices.indices.get(subIndex) * COUNT;
                        blendedMesh[pointOffset] += (float) ((destination.x - origin.x) * fraction);
                        blendedMesh[pointOffset + 1] += (float) ((destination.y - origin.y) * fraction);
                    }
                }

                return blendedMesh;
            }
        } else {
            return null;
        }
    }

    /**
     * Draws only grid-sized meshes (8450 floats), one dot of radius 2 per vertex.
     */
    public void drawMeshDots(float[] mesh, Canvas canvas, int color) {
        if (mesh != null && mesh.length == 8450) {
            Paint pointPaint = new Paint();
            pointPaint.setColor(color);
            pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            pointPaint.setStrokeWidth(1.0F);
            Paint linePaint = new Paint();
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(1.5F);

            for (int index = 0; index < mesh.length / COUNT; ++index) {
                canvas.drawCircle(mesh[index * COUNT], mesh[index * COUNT + 1], 2.0F, pointPaint);
            }

        }
    }

    /**
     * Reads the mesh six floats per triangle, as triangulateMesh lays it out, and draws three
     * vertex dots and three white edges per triangle. Trailing floats beyond a multiple of six are
     * ignored.
     */
    public void drawTriangleWire(float[] mesh, Canvas canvas, int color) {
        if (mesh != null) {
            Paint fillPaint = new Paint();
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setStrokeWidth(2.0F);
            Paint linePaint = new Paint();
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(1.0F);

            for (int index = 0; index < mesh.length / 6; ++index) {
                canvas.drawCircle(mesh[index * 6], mesh[index * 6 + 1], 4.0F, fillPaint);
                canvas.drawCircle(mesh[index * 6 + 2], mesh[index * 6 + 3], 4.0F, fillPaint);
                canvas.drawCircle(mesh[index * 6 + 4], mesh[index * 6 + 5], 4.0F, fillPaint);
                canvas.drawLine(mesh[index * 6], mesh[index * 6 + 1], mesh[index * 6 + 2], mesh[index * 6 + 3], linePaint);
                canvas.drawLine(mesh[index * 6 + 2], mesh[index * 6 + 3], mesh[index * 6 + 4], mesh[index * 6 + 5], linePaint);
                canvas.drawLine(mesh[index * 6 + 4], mesh[index * 6 + 5], mesh[index * 6], mesh[index * 6 + 1], linePaint);
            }

        }
    }

    /**
     * Same drawing as drawTriangleWire. When AppConfig.configLoaded is false it also requires
     * screen state 2.
     */
    public void drawTriangleMesh(float[] mesh, Canvas canvas, int color) {
        if (AppConfig.configLoaded) {
            if (mesh == null) {
                return;
            }
        } else if (mesh == null || screenState != 2) {
            return;
        }

        Paint vertexPaint = new Paint();
        vertexPaint.setColor(color);
        vertexPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        vertexPaint.setStrokeWidth(2.0F);

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.0F);

        for (int index = 0; index < mesh.length / 6; ++index) {
            canvas.drawCircle(mesh[index * 6], mesh[index * 6 + 1], 4.0F, vertexPaint);
            canvas.drawCircle(mesh[index * 6 + 2], mesh[index * 6 + 3], 4.0F, vertexPaint);
            canvas.drawCircle(mesh[index * 6 + 4], mesh[index * 6 + 5], 4.0F, vertexPaint);
            canvas.drawLine(mesh[index * 6], mesh[index * 6 + 1], mesh[index * 6 + 2], mesh[index * 6 + 3], strokePaint);
            canvas.drawLine(mesh[index * 6 + 2], mesh[index * 6 + 3], mesh[index * 6 + 4], mesh[index * 6 + 5], strokePaint);
            canvas.drawLine(mesh[index * 6 + 4], mesh[index * 6 + 5], mesh[index * 6], mesh[index * 6 + 1], strokePaint);
        }

    }

    public void clearLastTouch() {
        lastTouch.set(-1.0F, -1.0F);
    }

    /**
     * Draws the brush outline and returns getCursorAnchor's packed result. Before any warp touch
     * (lastTouch.x < 0), and only when showCursor or isTransformMode is set, the screen touch is
     * mapped through the inverse of matrix into canvas coordinates. Otherwise lastTouch is used,
     * and an unset lastTouch returns an all-zero RectF without drawing.
     */
    public RectF drawBrushCursor(Canvas canvas, Matrix matrix, int touchX, int touchY, int viewWidth, Bitmap bitmap, boolean isTransformMode, double scaleFactor) {
        PointF cursor = lastTouch;
        float cursorX = cursor.x;
        float startOffsetX = 0.0F;
        float offsetX;
        float offsetY;
        float startOffsetY;
        if (cursorX < 0.0F && (showCursor || isTransformMode)) {
            Matrix invertMatrix = new Matrix();
            matrix.invert(invertMatrix);
            float[] transformedPoint = new float[]{(float) touchX, (float) touchY};
            invertMatrix.mapPoints(transformedPoint);
            offsetX = transformedPoint[0];
            offsetY = transformedPoint[1];
            handlePaint.setAntiAlias(true);
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setStrokeWidth(1.5F);
            handlePaint.setColor(Color.WHITE);
            startOffsetX = 0.0F;
            startOffsetY = 0.0F;
        } else {
            if (!(cursorX >= 0.0F) || !(cursor.y >= 0.0F)) {
                return new RectF(0.0F, 0.0F, 0.0F, 0.0F);
            }

            handlePaint.setAntiAlias(true);
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setStrokeWidth(1.5F);
            handlePaint.setColor(Color.WHITE);
            offsetX = lastTouch.x;
            offsetY = lastTouch.y;
            // Shape 1 draws its inner circle shifted by the handle's displacement, so it follows
            // the drag; shape 3's inner circle stays at the centre.
            if (shapeType == 1 && originalPoints != null && originalPoints.size() != 0 && selectedHandle >= 0 && selectedHandle < originalPoints.size() && originalPoints.size() == currentPoints.size()) {
                startOffsetX = currentPoints.get(selectedHandle).x - originalPoints.get(selectedHandle).x;
                startOffsetY = currentPoints.get(selectedHandle).y - originalPoints.get(selectedHandle).y;
            } else {
                startOffsetY = 0.0F;
            }
        }

        // Above a 0.55 scale in transform mode, the outline alpha comes from
        // AppConfig.computeAlpha; later setColor calls restore full opacity.
        if (isTransformMode && scaleFactor > 0.55) {
            handlePaint.setAlpha(AppConfig.computeAlpha(scaleFactor, 0.55));
        }

        if (shapeType == 0 || shapeType == 1 || shapeType == 2 || shapeType == 3) {
            canvas.drawCircle(offsetX, offsetY, brushRadius, handlePaint);
        } else if (shapeType == 4) {
            float halfW = brushRadius * SCALE_FACTOR;
            // The canvas is rotated for the oval and then restored to saveCount, and the alpha
            // scale is undone the same way, so neither leaks into later drawing.
            int saveCount = canvas.save();
            float alpha = rotateToDragDirection(canvas);

            int originalAlpha = handlePaint.getAlpha();
            handlePaint.setAlpha((int) ((float) originalAlpha * alpha));
            canvas.drawOval(offsetX - halfW, offsetY - brushRadius, offsetX + halfW, offsetY + brushRadius, handlePaint);
            handlePaint.setAlpha(originalAlpha);
            canvas.restoreToCount(saveCount);
        } else if (shapeType == 5) {
            canvas.drawCircle(offsetX, offsetY, brushRadius, handlePaint);
        }

        if (shapeType == 1 || shapeType == 3) {
            canvas.drawCircle(startOffsetX + offsetX, startOffsetY + offsetY, brushRadius / 2.0F, handlePaint);
        }

        return getCursorAnchor(offsetX, offsetY, brushRadius, viewWidth);
    }

    /**
     * Packs the anchor x, the y and the side (1 = right of the cursor, 2 = left) into a RectF.
     */
    private RectF getCursorAnchor(float x, float y, float radius, int width) {
        // Shape 4 uses the oval's narrow half-width, so the anchor sits at its edge. With width
        // 1080, x 200 and radius 50, the cursor is in the left half, so the anchor is 250 with
        // side 1.
        if (shapeType == 4) {
            radius *= 0.6F;
        }
        float anchorX;
        int side;
        if (x < width / 2.0F) {
            anchorX = x + radius;
            side = 1;
        } else {
            anchorX = x - radius;
            side = 2;
        }
        return new RectF(anchorX, y, side, 0.0F);
    }

    /**
     * Rotates the canvas to the drag direction of the selected handle and returns the alpha scale to use.
     */
    public float rotateToDragDirection(Canvas canvas) {
        // Without a valid handle, nothing is rotated and 1 is returned.
        float result = 1.0F;
        if (originalPoints != null &&
                originalPoints.size() != 0 &&
                selectedHandle >= 0 &&
                originalPoints.size() > selectedHandle &&
                originalPoints.size() == currentPoints.size()) {
            float startX = originalPoints.get(selectedHandle).x;
            float startY = originalPoints.get(selectedHandle).y;
            float endX = currentPoints.get(selectedHandle).x - startX;
            float endY = currentPoints.get(selectedHandle).y - startY;
            float distance = (float) Math.sqrt(endX * endX + endY * endY);

            // Drags shorter than 15 units fade the oval to 0.2 of its alpha.
            if (distance < 15.0F) {
                result = 0.2F;
            }
            // The angle is truncated to int degrees and folded into 0..179, since an oval looks
            // the same turned by 180°. A drag of (−10,−10) gives −135, then 225 % 180 = 45.
            canvas.rotate(((int) Math.toDegrees(Math.atan2(endY, endX)) + 360) % 180, startX, startY);
        }

        return result;
    }

    /**
     * Ordered points of one polyline, held as mutable PointF objects that drags change in place.
     */
    public static class GuideLine {
        public List<PointF> points = new ArrayList<PointF>();

        public void addPoint(float x, float y) {
            PointF point = new PointF(x, y);
            points.add(point);
        }

        /**
         * Removes only the first point with exactly these coordinates; no match leaves the list
         * unchanged.
         */
        public void removePoint(float x, float y) {
            for (int index = 0; index < points.size(); ++index) {
                if (points.get(index).equals(x, y)) {
                    points.remove(index);
                    return;
                }
            }

        }

        /**
         * Returns null for an empty line; otherwise an open path through the points in order.
         */
        public Path toPath() {
            if (points.size() == 0) {
                return null;
            } else {
                Path linePath = new Path();
                PointF firstPoint = points.get(0);
                linePath.moveTo(firstPoint.x, firstPoint.y);

                for (int index = 1; index < points.size(); ++index) {
                    PointF point = points.get(index);
                    linePath.lineTo(point.x, point.y);
                }

                return linePath;
            }
        }

        public GuideLine() {
        }
    }

    /**
     * Vertex-array positions of one point, filled by mapPointsToIndices.
     */
    public static class PointIndexMap {
        List<Integer> indices = new ArrayList<Integer>();

        public PointIndexMap() {
        }
    }
    /**
     * Creates new PointF objects, so later moves of current points leave originalPoints unchanged.
     */
    private void copyPointsToCurrent() {
        currentPoints.clear();
        for (int index = 0; index < originalPoints.size(); ++index) {
            PointF point = originalPoints.get(index);
            PointF copy = new PointF(point.x, point.y);
            currentPoints.add(copy);
        }

    }
    /**
     * Same square hit test as hitTestGuide, run over currentPoints; the first handle hit is
     * selected.
     */
    private boolean hitTestPoints(float x, float y, float rectSize) {
        Rect templateRect = new Rect();
        for (int index = 0; index < currentPoints.size(); ++index) {
            PointF point = currentPoints.get(index);
            float halfHandle = rectSize;
            templateRect.set((int) (point.x - halfHandle), (int) (point.y - halfHandle), (int) (point.x + halfHandle), (int) (point.y + halfHandle));
            if (templateRect.contains((int) x, (int) y)) {
                selectHandle(index, point.x, point.y);
                return true;
            }
        }
        return false;
    }
    private void selectHandle(int index, float x, float y) {
        selectedHandle = index;
        touchPoint.set(x, y);
    }
    /**
     * Angle from start to end in degrees, in −180..180, with y growing downward: (0,0) to (0,10)
     * gives 90.
     */
    public void updateAngle(float startX, float startY, float endX, float endY) {
        angleDegrees = (float) Math.toDegrees(Math.atan2(endY - startY, endX - startX));
    }
    /**
     * Deep-copies guides into mirroredGuides, line for line, after emptying the old mirror lines.
     */
    private void copyGuidesToMirror() {
        for (int index = 0; index < mirroredGuides.size(); ++index) {
            mirroredGuides.get(index).points.clear();
        }

        mirroredGuides.clear();

        for (int guideIndex = 0; guideIndex < guides.size(); ++guideIndex) {
            GuideLine line = new GuideLine();

            for (int pointIndex = 0; pointIndex < guides.get(guideIndex).points.size(); ++pointIndex) {
                PointF point = guides.get(guideIndex).points.get(pointIndex);
                line.addPoint(point.x, point.y);
            }

            mirroredGuides.add(line);
        }

    }

    /**
     * Replaces both guide sets from their JSON strings. A bad string leaves its set holding
     * whatever lines were read before the error.
     */
    public void loadGuides(String guideJson, String mirrorJson, int width, int height) {
        readGuidesFromJson(guideJson, false);
        readGuidesFromJson(mirrorJson, true);
    }

    /**
     * Expects {"total_guide": n, "a_0": [x0,y0,x1,y1,...], ...}. Missing or null a_i keys are
     * skipped and an odd last value is ignored, so {"total_guide":1,"a_0":[10,20,30,40,50]} gives
     * one line through (10,20) and (30,40). The target list is cleared first, and a JSONException
     * is printed and stops the reading.
     */
    private void readGuidesFromJson(String json, boolean mirror) {
        List<GuideLine> targetList = mirror ? mirroredGuides : guides;
        targetList.clear();

        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing or null total_guide key leaves the list empty without an error.
            if (!jsonObject.isNull("total_guide")) {
                int lineCount = jsonObject.getInt("total_guide");

                for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                    String key = "a_" + String.valueOf(lineIndex);
                    if (!jsonObject.isNull(key)) {
                        GuideLine line = new GuideLine();
                        JSONArray array = jsonObject.getJSONArray(key);
                        int arrayLength = array.length();

                        for (int valueIndex = 0; valueIndex < arrayLength / 2; ++valueIndex) {
                            line.addPoint((float) array.getDouble(valueIndex * 2), (float) array.getDouble(valueIndex * 2 + 1));
                        }

                        targetList.add(line);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same format that readGuidesFromJson reads: the line count under total_guide, and
     * each line's flattened coordinates under a_ plus its index.
     */
    public String guidesToJson(boolean mirror) {
        List<GuideLine> sourceList = mirror ? mirroredGuides : guides;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("total_guide", sourceList.size());

            for (int lineIndex = 0; lineIndex < sourceList.size(); ++lineIndex) {
                JSONArray array = new JSONArray();
                GuideLine line = sourceList.get(lineIndex);

                for (int pointIndex = 0; pointIndex < line.points.size(); ++pointIndex) {
                    PointF point = line.points.get(pointIndex);
                    array.put(point.x);
                    array.put(point.y);
                }

                jsonObject.put("a_" + String.valueOf(lineIndex), array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
    /**
     * Cycles 1 → 2 → 0 → 1 when AppConfig.configLoaded is set, and 1 → 0 → 1 when it is not. Any
     * other value is treated like 1.
     */
    public void toggleScreenState() {
        if (screenState == 0) {
            screenState = 1;
        } else if (screenState == 2) {
            screenState = 0;
        } else if (AppConfig.configLoaded) {
            screenState = 2;
        } else {
            screenState = 0;
        }

    }
    public void resetScreenState() {
        screenState = 1;
    }
    /**
     * Makes the current warp the starting point for the next warp. Arrays of different length are
     * left untouched.
     */
    public void commitWarp() {
        if (meshWarped != null && meshBase != null && meshWarped.length == meshBase.length) {
            for (int idx = 0; idx < meshWarped.length; ++idx) {
                meshBase[idx] = meshWarped[idx];
            }
        }

    }
    /**
     * Drops each snapshot's array and empties the stack.
     */
    public void clearHistory() {
        for (int index = 0; index < undoStack.size(); ++index) {
            MeshSnapshot item = undoStack.get(index);
            item.values = null;
        }

        undoStack.clear();
    }
    /**
     * Stores a copy of meshBase only if a warp has run since the last snapshot, removing the
     * oldest first once ten are held. It clears meshDirty, so repeated calls without a new warp
     * add nothing.
     */
    public void pushSnapshot() {
        if (meshDirty && meshBase != null && meshBase.length != 0) {
            if (undoStack.size() >= MAX_HISTORY) {
                undoStack.remove(0);
            }

            MeshSnapshot snapshot = new MeshSnapshot();
            snapshot.values = new float[meshBase.length];
            for (int index = 0; index < meshBase.length; ++index) {
                snapshot.values[index] = meshBase[index];
            }

            undoStack.add(snapshot);
            meshDirty = false;
        }
    }
    public static class MeshSnapshot {
        public float[] values = null;

        public MeshSnapshot() {
        }
    }
    /**
     * Empties the meshes, the points and both guide sets, and returns to screen state 1. meshBase,
     * the undo stack and the selection indices are kept.
     */
    public void clearAll() {
        meshWarped = null;
        meshOriginal = null;
        originalPoints.clear();
        currentPoints.clear();

        for (int i = 0; i < guides.size(); ++i) {
            guides.get(i).points.clear();
        }

        guides.clear();

        for (int i = 0; i < mirroredGuides.size(); ++i) {
            mirroredGuides.get(i).points.clear();
        }

        mirroredGuides.clear();
        resetScreenState();
    }
    /**
     * Keeps the left side of x = 320 when it has at least as many points, otherwise the right
     * side, and mirrors the kept side onto the other. Points exactly at 320 count as left.
     * Example: points at x 100, 200 and 400 give 2 left and 1 right, so the point above 320 is
     * removed, and 100 and 200 are mirrored to 540 and 440 as new lines after the originals.
     */
    public void mirrorGuides() {
        int leftCount = 0;
        int rightCount = 0;

        for (Iterator<GuideLine> guidesIterator = guides.iterator(); guidesIterator.hasNext(); ) {
            GuideLine guide = guidesIterator.next();
            for (PointF point : guide.points) {
                if (point.x <= 320.0F) {
                    ++leftCount;
                } else {
                    ++rightCount;
                }
            }
        }

        trimGuidesBeyond(leftCount < rightCount, 320.0F);
        List<GuideLine> guideLineList = new ArrayList<GuideLine>();

        for (int guideIndex = 0; guideIndex < guides.size(); ++guideIndex) {
            GuideLine sourceLine = guides.get(guideIndex);
            GuideLine mirrorLine = new GuideLine();

            for (int pointIndex = 0; pointIndex < sourceLine.points.size(); ++pointIndex) {
                PointF sourcePoint = sourceLine.points.get(pointIndex);
                // Points on the axis are not copied, so they are not doubled. A line made only of
                // such points still adds an empty mirror line.
                if (sourcePoint.x != 320.0F) {
                    // 320 − x + 320 equals 640 − x, the reflection across the canvas centre line.
                    mirrorLine.addPoint(320.0F - sourcePoint.x + 320.0F, sourcePoint.y);
                }
            }

            guideLineList.add(mirrorLine);
        }

        for (int guideIndex = 0; guideIndex < guideLineList.size(); ++guideIndex) {
            GuideLine sourceLine = guideLineList.get(guideIndex);
            GuideLine copyLine = new GuideLine();

            for (int pointIndex = 0; pointIndex < sourceLine.points.size(); ++pointIndex) {
                PointF sourcePoint = sourceLine.points.get(pointIndex);
                copyLine.addPoint(sourcePoint.x, sourcePoint.y);
            }

            guides.add(copyLine);
        }

    }
    /**
     * The hit range is the value DensityUtil.dpToPx returns for 10, divided by zoom·0.55 once that
     * product exceeds 1, and never below 1. If that value is 30 and zoom is 4, the range is 30/2.2
     * ≈ 13.6. Edit mode 4 tests handles; other modes test guide points.
     */
    public boolean hitTest(Context context, float x, float y, float zoom) {
        float hitRange = DensityUtil.dpToPx(context, 10);
        float scaledZoom = zoom * 0.55F;
        float range = 1.0F;
        if (scaledZoom > 1.0F) {
            hitRange /= scaledZoom;
        }

        if (!(hitRange < 1.0F)) {
            range = hitRange;
        }

        return editMode != 4 ? hitTestGuide(x, y, range) : hitTestPoints(x, y, range);
    }
    /**
     * With a handle selected, the warp in progress is discarded by copying meshBase into
     * meshWarped. Otherwise the newest snapshot is restored into meshWarped and popped. In both
     * cases the handle selection is cleared. Returns the number of snapshots left, or 0 when the
     * meshes are missing or differ in length.
     */
    public int undo() {
        if (meshBase != null && meshWarped != null && meshBase.length == meshWarped.length) {
            if (selectedHandle >= 0) {
                for (int index = 0; index < meshBase.length; ++index) {
                    meshWarped[index] = meshBase[index];
                }
            } else {
                restoreLastSnapshot();
            }

            clearSelection();
            return undoStack.size();
        }
        return 0;
    }
    /**
     * Deletes the picked guide point, or, with nothing picked, the last point of the last
     * non-empty line, and removes a line left empty. Returns true only when no guide lines remain
     * afterwards.
     */
    public boolean removeSelectedPoint() {
        if (selectedGuide >= 0 && selectedPoint >= 0) {
            if (guides.size() > selectedGuide) {
                guides.get(selectedGuide).points.remove(selectedPoint);
                if (guides.get(selectedGuide).points.size() == 0) {
                    guides.remove(selectedGuide);
                }
            }

            resetSelection();
            if (guides.size() == 0) {
                return true;
            }
        } else {
            for (int index = guides.size() - 1; index >= 0; --index) {
                int lastIndex = guides.get(index).points.size() - 1;
                if (lastIndex >= 0) {
                    guides.get(index).points.remove(lastIndex);
                    if (guides.get(index).points.size() == 0) {
                        guides.remove(index);
                        if (guides.size() == 0) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        }

        return false;
    }
    /**
     * A snapshot of the wrong length is neither applied nor popped.
     */
    private void restoreLastSnapshot() {
        if (meshWarped != null && meshWarped.length != 0 && undoStack != null && undoStack.size() != 0) {
            MeshSnapshot snapshot = undoStack.get(undoStack.size() - 1);
            if (snapshot.values.length != meshWarped.length) {
                return;
            }

            for (int index = 0; index < meshWarped.length; ++index) {
                meshWarped[index] = snapshot.values[index];
            }

            undoStack.remove(undoStack.size() - 1);
        }

    }
    /**
     * Turns a signed step into a vertical warp offset: sign × 0.01 is clamped to −1..1 and
     * multiplied by a quarter of brushRadius. With sign 50 and radius 100 the offset is 0.5 × 25 =
     * 12.5, and any sign of 100 or more gives the full 25.
     */
    public void nudgeSelected(float sign) {
        float stage = sign * 0.01F;
        if (stage > 1.0F) {
            stage = 1.0F;
        }

        if (stage < -1.0F) {
            stage = -1.0F;
        }

        warpVertically(stage * (brushRadius * 0.25F));
    }
    /**
     * Fills, pixel by pixel, an ellipse tilted 45° around the handle's start, with semi-axes
     * 0.6·brushRadius and brushRadius. Every integer point of the bounding square is tested, so
     * radius 100 means 200 × 200 = 40000 tests and one drawPoint per hit.
     */
    public void drawSelectedBrush(Canvas canvas, int color) {
        if (originalPoints != null &&
                originalPoints.size() != 0 &&
                selectedHandle >= 0 &&
                originalPoints.size() > selectedHandle &&
                originalPoints.size() == currentPoints.size()) {
            float centerX = originalPoints.get(selectedHandle).x;
            float centerY = originalPoints.get(selectedHandle).y;
            float angle = (float) Math.toRadians(45.0);
            float scaledSize = brushRadius * SCALE_FACTOR;
            RectF bounds = new RectF(centerX - brushRadius, centerY - brushRadius, centerX + brushRadius, brushRadius + centerY);
            float halfSize = scaledSize * scaledSize;
            float squareSize = brushRadius * brushRadius;
            double radians = angle;
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);

            for (int x = (int) bounds.left; x < (int) bounds.right; ++x) {
                for (int y = (int) bounds.top; y < (int) bounds.bottom; ++y) {
                    float pixelX = x;
                    float dx = centerX - pixelX;
                    double rotatedX = dx * Math.cos(radians);
                    float pixelY = y;
                    double dy = centerY - pixelY;
                    float ellipseResult = (float) (Math.pow(rotatedX + Math.sin(radians) * dy, 2.0) / halfSize
                            + Math.pow(-dx * Math.sin(radians) + dy * Math.cos(radians), 2.0) / squareSize);
                    if (ellipseResult < 1.0F && ellipseResult >= 0.0F) {
                        canvas.drawPoint(pixelX, pixelY, paint);
                    }
                }
            }
        }

    }
    /**
     * Ends a warp gesture by clearing both point lists, lastTouch, the anchor and the handle
     * index; the guide-point selection stays.
     */
    public void clearSelection() {
        lastTouch.set(-1.0F, -1.0F);
        originalPoints.clear();
        currentPoints.clear();
        touchPoint.set(-1.0F, -1.0F);
        selectedHandle = -1;
    }
}
