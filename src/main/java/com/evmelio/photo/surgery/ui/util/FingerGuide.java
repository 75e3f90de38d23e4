/*
 * Keeps a regular grid of image points and warps it under a single touch, with an undo history of
 * earlier grids. initMesh or initSmallMesh fills three interleaved x,y arrays: baseMesh holds the
 * undeformed grid, sourceMesh the grid an edit starts from, and targetMesh the live result that
 * dragTo and applyStrength rebuild from sourceMesh around the touched point. A gesture runs
 * touchDown, then captureAnchor, then repeated dragTo or applyStrength calls; commitTarget makes
 * the result the new starting grid, while commitEdit discards the live edit or pops the last
 * snapshot stored by saveSnapshot. applyBarrelDistortion and applyLensDistortion instead warp the
 * whole grid from baseMesh. draw and drawPoints render the guide ring and the grid dots on a
 * Canvas from the same touch and point state.
 */
package com.evmelio.photo.surgery.ui.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.evmelio.photo.surgery.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FingerGuide {
    private final static String TAG = "[ FingerGuide ]";
    /**
     * Mode values select the warp in applyDeformation or applyShift and the guide shape in draw;
     * setMode stores any int unchecked, and an unknown value draws no guide shape.
     */
    public final static int MODE_SLIDE = 0;
    public final static int MODE_TRANSLATE = 1;
    public final static int MODE_TWIST = 2;
    public final static int MODE_BEND = 3;
    public final static int MODE_OVAL = 4;
    public final static int MODE_CIRCLE = 5;
    /**
     * 64 cells per side gives 65 × 65 = 4225 points (8450 floats); the small grid's 44 gives 45 ×
     * 45 = 2025 points (4050 floats).
     */
    private final static int DEFAULT_GRID_X = 64;
    private final static int DEFAULT_GRID_Y = 64;
    private final static int SMALL_GRID_X = 44;
    private final static int SMALL_GRID_Y = 44;
    public final static float DEFAULT_FALLOFF = 0.5f;
    public final static float OVAL_RATIO    = 0.6f;

    /** 撤销最大步数 */
    final static int HISTORY_LIMIT = 10;

    /**
     * 变形模式
     */
    int mode = MODE_TWIST;

    /**
     * When true, draw shows the guide even with no touch, and the oval guide is not faded for
     * short drags.
     */
    public boolean forceVisible = false;

    /**
     * 操作半径
     */
    public float radius = 10;

    /**
     * 操作点
     */
    public PointF touchPoint = new PointF(-1, -1);

    /**
     * Set by applyDeformation and applyShift when they rewrite targetMesh, cleared by touchDown
     * and saveSnapshot; saveSnapshot stores nothing while it is false.
     */
    boolean changed = false;

    /** 旋转角度 */
    public float angle = 0.0f;

    /** 网格列数（水平方向格子数 = gridCols + 1 个点） */
    public int gridCols = DEFAULT_GRID_X;

    /** 网格行数（垂直方向格子数 = gridRows + 1 个点） */
    public int gridRows = DEFAULT_GRID_Y;

    /** 网格总点数 = (gridCols + 1) * (gridRows + 1) */
    public int pointCount = 0;

    /** 画笔 */
    Paint fillPaint = new Paint();
    Paint strokePaint = new Paint();

    /** 悬浮/拖拽/激活 点索引 */
    int hoverIndex = -1, dragIndex = -1, activeIndex = -1;
    /**
     * Position of the active point when captureAnchor last ran, or the touch from touchDown;
     * dragTo offsets from it, so each dx, dy is measured from the anchor rather than added to the
     * last move.
     */
    PointF anchor = new PointF(-1, -1);
    /**
     * originalPoints hold where the touch started and currentPoints where it was dragged;
     * touchDown puts one point in each, and the warps and draw read them by activeIndex, doing
     * nothing if the two lists differ in size.
     */
    List<PointF> originalPoints = new ArrayList<PointF>();
    List<PointF> currentPoints = new ArrayList<PointF>();
    /** 原始图片网格坐标（每2个float = 一个点 x,y） */
    public float[] baseMesh = null;
    /** 当前编辑的起始网格坐标 */
    public float[] sourceMesh = null;
    /** 变形后的网格坐标（实时更新） */
    public float[] targetMesh = null;

    /** 撤销快照栈 */
    List<MeshSnapshot> snapshots = new ArrayList<MeshSnapshot>();

    /** 图片尺寸 */
    int imageWidth = 0;
    int imageHeight = 0;

    /**
     * points is a full copy of sourceMesh; restoreSnapshot applies it only when its length equals
     * targetMesh's, so a snapshot taken at the other grid density is not applied.
     */
    public static class MeshSnapshot {
        public float[] points = null;
    }

    /**
     * Moves the active point to the anchor plus half the finger movement and rewarps: anchor (100,
     * 100) with dx 40 and dy -20 gives (120, 90). Without an active point, before touchDown or
     * after resetState, nothing changes.
     */
    public void dragTo(float dx, float dy) {
        float newCX = anchor.x + dx*.5f;
        float newCY = anchor.y + dy*.5f;

        PointF cur = pointAt(currentPoints, activeIndex);
        if (cur != null) {
            cur.set(newCX, newCY);
            applyDeformation();
        }
    }

    /**
     * Moves the base for later dragTo deltas to the active point's current position; does nothing
     * without an active point.
     */
    public void captureAnchor() {
        PointF cur = pointAt(currentPoints, activeIndex);
        if (cur != null) {
            anchor.set(cur.x, cur.y);
        }
    }

    /** 将网格点钳制在矩形范围内，范围外的点恢复为原始网格坐标 */
    public void clampMeshToRect(RectF rect) {
        // Grid positions are recomputed from row and column with the same formula as initMesh, so
        // imageWidth and imageHeight must match the mesh. RectF.contains excludes the right and
        // bottom edges, so a grid point lying exactly on them counts as outside and is reset to
        // its undeformed spot.
        if (baseMesh == null || targetMesh == null || baseMesh.length != targetMesh.length) return;
        for (int row = 0; row <= gridRows; row++) {
            float baseVy = row * (float) imageHeight / gridRows;
            for (int col = 0; col <= gridCols; col++) {
                int index = row * (gridCols + 1) + col;
                float baseVx = col * (float) imageWidth / gridCols;
                if (!rect.contains(baseVx, baseVy)) {
                    targetMesh[index * 2]     = baseVx;
                    targetMesh[index * 2 + 1] = baseVy;
                } else if (!rect.contains(targetMesh[index * 2], targetMesh[index * 2 + 1])) {
                    // clamp
                    float mx = targetMesh[index * 2];
                    float my = targetMesh[index * 2 + 1];
                    if (mx < rect.left) mx = rect.left;
                    if (mx > rect.right) mx = rect.right;
                    if (my < rect.top) my = rect.top;
                    if (my > rect.bottom) my = rect.bottom;
                    targetMesh[index * 2]     = mx;
                    targetMesh[index * 2 + 1] = my;
                }
            }
        }
    }

    /**
     * After this getTargetMesh returns null and the null-checking mesh methods return early until
     * initMesh runs again; history and activeIndex are left as they are.
     */
    public void clearAll() {
        originalPoints.clear();
        currentPoints.clear();
        baseMesh = null;
        sourceMesh = null;
        targetMesh = null;
        touchPoint.set(-1, -1);
    }

    /**
     * With activeIndex at -1, hasEdit turns false and drags, strength changes and oval rotation
     * stop doing anything; meshes and history are kept.
     */
    public void resetState() {
        touchPoint.set(-1, -1);
        originalPoints.clear();
        currentPoints.clear();
        anchor.set(-1, -1);
        activeIndex = -1;
    }
    /**
     * Puts the active point back on its start without rewarping targetMesh, so the mesh changes
     * only on the next warp call.
     */
    public void restorePoint(){
        if (originalPoints == null || originalPoints.size() == 0 )
            return;
        if (activeIndex >=0 && originalPoints.size() > activeIndex) {
            if (originalPoints.size() != currentPoints.size())
                return;
            currentPoints.get(activeIndex).set(originalPoints.get(activeIndex));
        }
    }

    /**
     * Touches outside [0, w) × [0, h) are ignored and keep the previous state: with w 640, x 640
     * is rejected and 639.9 accepted. A new touch replaces any earlier point, so only index 0 is
     * used.
     */
    public void touchDown(float px, float py, int w, int h) {
        if (px < 0 || py < 0 || px>= w || py >= h)
            return;
        touchPoint.set(px, py);
        originalPoints.clear();
        PointF newPt = new PointF(px, py);
        originalPoints.add(newPt);
        // currentPoints get copies, so dragging them never moves the start points the warps
        // measure from.
        resetCurrent();
        anchor.set(px, py);
        activeIndex = 0;
        changed = false;
    }

    /** 初始化网格，根据图片尺寸 */
    public void initMesh(int w, int h) {
        gridCols = DEFAULT_GRID_X;
        gridRows = DEFAULT_GRID_Y;
        pointCount = (gridCols + 1) * (gridRows + 1);
        baseMesh = null;
        baseMesh = new float[pointCount * 2];
        sourceMesh = null;
        sourceMesh = new float[pointCount * 2];
        targetMesh = null;
        targetMesh = new float[pointCount * 2];
        imageWidth = w;
        imageHeight = h;

        for (int row = 0; row <= gridRows; row++) {
            float py = row * (float) h / gridRows;
            for (int col = 0; col <= gridCols; col++) {
                float px = col * (float) w / gridCols;
                int idx = (row * (gridCols + 1) + col) * 2;
                baseMesh[idx] = px;
                baseMesh[idx + 1] = py;
                sourceMesh[idx] = px;
                sourceMesh[idx + 1] = py;
                targetMesh[idx] = px;
                targetMesh[idx + 1] = py;
            }
        }
    }

    /** 初始化较稀疏的网格，根据图片尺寸 */
    public void initSmallMesh(int w, int h) {
        gridCols = SMALL_GRID_X;
        gridRows = SMALL_GRID_Y;
        pointCount = (gridCols + 1) * (gridRows + 1);
        baseMesh = null;
        baseMesh = new float[pointCount * 2];
        sourceMesh = null;
        sourceMesh = new float[pointCount * 2];
        targetMesh = null;
        targetMesh = new float[pointCount * 2];
        imageWidth = w;
        imageHeight = h;

        for (int row = 0; row <= gridRows; row++) {
            float py = row * (float) h / gridRows;
            for (int col = 0; col <= gridCols; col++) {
                float px = col * (float) w / gridCols;
                int idx = (row * (gridCols + 1) + col) * 2;
                baseMesh[idx] = px;
                baseMesh[idx + 1] = py;
                sourceMesh[idx] = px;
                sourceMesh[idx + 1] = py;
                targetMesh[idx] = px;
                targetMesh[idx + 1] = py;
            }
        }
    }

    /** 保存当前 sourceMesh 快照（用于 Undo） */
    public void saveSnapshot() {
        if (!changed) return;
        if (sourceMesh == null || sourceMesh.length == 0) return;
        if (snapshots.size() >= HISTORY_LIMIT) {
            snapshots.remove(0);
        }
        MeshSnapshot snap = new MeshSnapshot();
        snap.points = new float[sourceMesh.length];
        for (int i = 0; i < sourceMesh.length; i++) {
            snap.points[i] = sourceMesh[i];
        }
        snapshots.add(snap);
        changed = false;
    }

    public boolean hasUndo() {
        return snapshots.size() > 0;
    }

    /**
     * True from touchDown until resetState or resetSelection.
     */
    public boolean hasEdit() {
        return activeIndex >= 0;
    }

    /** 将 targetMesh 提交到 sourceMesh */
    public void commitTarget() {
        if (targetMesh == null || sourceMesh == null) return;
        if (targetMesh.length != sourceMesh.length) return;
        for (int i = 0; i < targetMesh.length; i++) {
            sourceMesh[i] = targetMesh[i];
        }
    }

    /** 把 baseMesh 应用桶形/鱼眼失真（全局） */
    public void applyBarrelDistortion(int imageW, int imageH, double k1, double k2) {
        // Integer division: a 641 px wide image gives cx 320.
        double cx = imageW / 2;
        double cy = imageH / 2;
        for (int i = 0; i < targetMesh.length / 2; i++) {
            float dx = (float) (baseMesh[i * 2] - cx);
            float dy = (float) (baseMesh[i * 2 + 1] - cy);
            // dx and dy are floats here, so r² is multiplied in float before widening;
            // applyLensDistortion does the same sum in double.
            double r2 = dx * dx + dy * dy;
            targetMesh[i * 2]     = (float)(cx + dx * (1 + k1 * r2));
            targetMesh[i * 2 + 1] = (float)(cy + dy * (1 + k2 * r2));
        }
    }

    /** 把 baseMesh 应用径向失真（全局，双精度计算） */
    public void applyLensDistortion(int imageW, int imageH, double k1, double k2) {
        double cx = imageW / 2;
        double cy = imageH / 2;
        for (int i = 0; i < targetMesh.length / 2; i++) {
            double dx = baseMesh[i * 2] - cx;
            double dy = baseMesh[i * 2 + 1] - cy;
            double r2 = dx * dx + dy * dy;
            targetMesh[i * 2]     = (float)(cx + dx * (1 + k1 * r2));
            targetMesh[i * 2 + 1] = (float)(cy + dy * (1 + k2 * r2));
        }
    }

    /** 撤销当前编辑（无编辑时恢复上一个快照）并重置状态，返回剩余快照数 */
    public int commitEdit() {
        if (sourceMesh == null || targetMesh == null || sourceMesh.length != targetMesh.length) return 0;
        if (activeIndex >= 0) {
            for (int i = 0; i < sourceMesh.length; i++) {
                targetMesh[i] = sourceMesh[i];
            }
        } else {
            restoreSnapshot();
        }
        resetState();
        return snapshots.size();
    }

    /**
     * Input is clamped to ±100 and scaled so full strength shifts by a quarter of radius: with
     * radius 80, 150 clamps to 1.0 and shifts 20, and -50 shifts -10. The shift is measured from
     * the start point, so repeated calls replace rather than add.
     */
    public void applyStrength(float strengthPercent) {
        // 将 -100~+100 映射到 -1.0~1.0
        float normalized = strengthPercent * 0.01f;
        if (normalized > 1f) normalized = 1f;
        if (normalized < -1f) normalized = -1;
        float maxShift = radius*0.25f;
        applyShift(normalized * maxShift);
    }

    /** 上下移动原始点指定像素 */
    private void applyShift(float shiftY) {
        if (originalPoints == null || originalPoints.size() == 0 )
            return;
        if (activeIndex >=0 && originalPoints.size() > activeIndex) {
            if (originalPoints.size() != currentPoints.size())
                return;
            float ox = originalPoints.get(activeIndex).x;
            float oy = originalPoints.get(activeIndex).y;
            currentPoints.get(activeIndex).y = oy+shiftY;

            float smallRadius = radius/2;
            RectF bound = new RectF(ox-radius, oy-radius, ox+radius, oy+radius);
            for (int i = 0; i < baseMesh.length / 2; i++) {
                float px = sourceMesh[i*2];
                float py = sourceMesh[i*2+1];
                if (bound.contains(px, py)) {
                    float dx = ox - px;
                    float dy = oy - py;
                    float dis = (float) Math.sqrt(dx * dx + dy * dy);
                    switch (mode){
                        // Points within half the radius keep their place; in the ring beyond, the
                        // weight rises from 0 at the inner edge to 0.4 at the ring's middle and
                        // falls back to 0 at the outer edge.
                        case MODE_BEND:
                            if (dis<smallRadius){
                                targetMesh[i*2] = px;
                                targetMesh[i*2+1] = py;;
                            }else if(dis< radius){
                                float disX = px - ox;
                                float disY = py - oy;
                                // rotateR is the angle from the vertical, and the sign fixes below
                                // restore the quadrant, so each point stays on its ray from the
                                // centre and only its distance changes; a positive shift pulls
                                // points inward.
                                float rotateR = (float) Math.asin(Math.abs(disX/dis));
                                float per = ((dis-smallRadius)/(radius-smallRadius));
                                if (per > 0.5f){
                                    per = 1-per;
                                }
                                per = per*.8f;
                                if (per < 0)
                                    per = 0;
                                if (per > 1)
                                    per = 1;
                                dis = dis - shiftY*per;
                                float wp = (float) (dis* Math.sin(rotateR));
                                float hp = (float) (dis* Math.cos(rotateR));
                                if (disX < 0){
                                    wp = -wp;
                                }
                                if (disY < 0){
                                    hp = -hp;
                                }
                                targetMesh[i*2] = wp+ox;
                                targetMesh[i*2+1] = hp+oy;
                            }
                            break;
                        // Same radial move with the weight measured from the centre: with radius
                        // 80 and shiftY 20, a point 40 px out has weight 0.4 and moves to 32 px,
                        // one 60 px out has weight 0.2 and moves to 56 px. The centre point is
                        // skipped, since its direction is undefined.
                        case MODE_TWIST:
                            if (dis>radius ||dis == 0){
                                targetMesh[i*2] = px;
                                targetMesh[i*2+1] = py;;
                            }else {
                                float disX = px - ox;
                                float disY = py - oy;
                                float rotateR = (float) Math.asin(Math.abs(disX/dis));
                                float per = dis/radius;
                                if (per > 0.5f){
                                    per = 1-per;
                                }
                                per = per*.8f;
                                if (per < 0)
                                    per = 0;
                                if (per > 1)
                                    per = 1;
                                dis = dis - shiftY*per;
                                float wp = (float) (dis* Math.sin(rotateR));
                                float hp = (float) (dis* Math.cos(rotateR));
                                if (disX < 0){
                                    wp = -wp;
                                }
                                if (disY < 0){
                                    hp = -hp;
                                }
                                targetMesh[i*2] = wp+ox;
                                targetMesh[i*2+1] = hp+oy;
                            }
                            break;
                    }
                } else {
                    targetMesh[i*2] = px;
                    targetMesh[i*2+1] = py;
                }
            }
            changed = true;
        }
    }

    /** 恢复快照到 targetMesh */
    private void restoreSnapshot() {
        if (targetMesh == null || targetMesh.length == 0 ) return;
        if (snapshots == null || snapshots.size() == 0) return;
        MeshSnapshot snap = snapshots.get(snapshots.size() -1);
        if (snap.points.length != targetMesh.length) return;
        for (int i = 0; i < targetMesh.length ; i++) {
            targetMesh[i] = snap.points[i];
        }
        snapshots.remove(snapshots.size() -1);
    }


    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Afterwards hasUndo returns false.
     */
    public void clearHistory() {
        for (int i=0;i<snapshots.size();i++){
            snapshots.get(i).points = null;
        }
        snapshots.clear();
    }
    /**
     * Unlike resetState, keeps touchPoint and the point lists.
     */
    public void resetSelection() {
        hoverIndex = -1;
        dragIndex = -1;
        activeIndex = -1;
        anchor.set(-1, -1);
    }

    public void clearTouch() {
        touchPoint.set(-1, -1);

    }

    /**
     * Returns the live array, not a copy, so later warps change what the caller holds.
     */
    public float[] getTargetMesh() {
        if (baseMesh == null || targetMesh == null || baseMesh.length != targetMesh.length) return null;
        return targetMesh;
    }

    /** 在 canvas 上绘制操作引导圈
     * @return 提示框位置（left 为 x，top 为 y，right 为所在侧：1 左半边，2 右半边）*/
    public RectF draw(Canvas canvas, Matrix imageMatrix, int canvasW, int canvasH, int imageWidth,
                    boolean rectShow, double rectAlpha){
        float tx = touchPoint.x, ty = touchPoint.y;
        float dx = 0, dy = 0;
        if (tx < 0  && (forceVisible ||rectShow)){
            if (imageMatrix != null) {
                Matrix inverse = new Matrix();
                imageMatrix.invert(inverse);
                float[] pt = {canvasW, canvasH};
                inverse.mapPoints(pt);
                tx = pt[0];
                ty = pt[1];
            } else {
                tx = canvasW;
                ty = canvasH;
            }
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.5f);
            // setColor resets alpha to full, so fading from a previous call does not carry over.
            strokePaint.setColor(Color.WHITE);
        }else if (tx >= 0 && ty >=0){
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.5f);
            strokePaint.setColor(Color.WHITE);
            tx = touchPoint.x;
            ty = touchPoint.y;
            // Only MODE_TRANSLATE shifts the inner ring by how far the point was dragged;
            // MODE_BEND draws it centred.
            if (mode == MODE_TRANSLATE && originalPoints != null && originalPoints.size() != 0 ) {
                if (activeIndex >= 0 && activeIndex < originalPoints.size()
                        && originalPoints.size() == currentPoints.size()) {
                    dx = currentPoints.get(activeIndex).x - originalPoints.get(activeIndex).x;
                    dy = currentPoints.get(activeIndex).y - originalPoints.get(activeIndex).y;
                }
            }
        }else{
            return new RectF(0,0,0,0);
        }
        if (rectShow && rectAlpha > 0.55)
            strokePaint.setAlpha(AppConfig.computeAlpha(rectAlpha, 0.55));
        switch (mode) {
            case MODE_CIRCLE:
                canvas.drawCircle(tx, ty, radius, strokePaint);    // 圆形选区框
                break;
            // Drawn with half-width 0.6 × radius and half-height radius, then turned by
            // applyRotation so its narrow axis follows the drag, matching the ellipse
            // applyDeformation uses. Its alpha is scaled by the fade factor and put back
            // afterwards so the cross keeps the plain stroke alpha.
            case MODE_OVAL: {
                float vr = radius * OVAL_RATIO;
                int saved = canvas.save();
                float alpha = applyRotation(canvas);
                int origAlpha = strokePaint.getAlpha();
                float newAlpha;
                if (!forceVisible) {
                    newAlpha = alpha * origAlpha;
                } else {
                    newAlpha = origAlpha;
                }
                strokePaint.setAlpha((int)newAlpha);
                canvas.drawOval(tx - vr, ty - radius, tx + vr, ty + radius, strokePaint);
                strokePaint.setAlpha(origAlpha);
                // Restored before the cross, so the cross is drawn upright.
                canvas.restoreToCount(saved);
                float crossSize = vr * 0.3f;
                canvas.drawLine(tx - crossSize, ty, tx + crossSize, ty, strokePaint);
                canvas.drawLine(tx, ty - crossSize, tx, ty + crossSize, strokePaint);
                break;
            }
            case MODE_SLIDE:
            case MODE_TRANSLATE:
            case MODE_TWIST:
            case MODE_BEND:
                canvas.drawCircle(tx, ty, radius, strokePaint);    // 圆形选区框
                break;
        }
        if (mode == MODE_TRANSLATE || mode == MODE_BEND) {
            // 源点
            canvas.drawCircle(tx + dx, ty + dy, radius / 2, strokePaint);
        }
        return computeRect(tx, ty, radius, imageWidth);
    }

    /**
     * Places the hint beside the guide on the side facing the image centre: with imageWidth 1000,
     * cx 300 and radius 80 it returns (380, cy, 1, 0); for the oval the gap is 0.6 × radius.
     */
    private RectF computeRect(float cx, float cy, float radius, int imageWidth) {
        float distance = radius;
        if (mode == MODE_OVAL)
            distance *= OVAL_RATIO;
        float sx = 0, ex = 0;
        if (cx < imageWidth / 2.0f){
            sx = cx + distance;
            ex = 1;
        }else{
            sx = cx - distance;
            ex = 2;
        }
        return new RectF(sx, cy, ex, 0);
    }

    /**
     * Rotates the canvas about the start point by the drag direction folded into 0 to 179 degrees,
     * since an ellipse turned by 180 looks the same: an angle of -90 gives (-90 + 360) % 180 = 90.
     * Returns 0.2 for drags under 15 px, else 1; with no active point it neither rotates nor
     * fades. Callers save and restore the canvas around it.
     */
    public float applyRotation(Canvas canvas) {
        if (originalPoints == null || originalPoints.size() == 0 )
            return 1.0f;
        if (activeIndex >=0 && originalPoints.size() > activeIndex) {
            if (originalPoints.size() != currentPoints.size())
                return 1.0f;
            float x1 = originalPoints.get(activeIndex).x;
            float y1 = originalPoints.get(activeIndex).y;
            float x2 = currentPoints.get(activeIndex).x;
            float y2 = currentPoints.get(activeIndex).y;
            float dx = x2-x1;
            float dy = y2-y1;
            float dis = (float) Math.sqrt(dx*dx + dy*dy);
            float alphaFactor = 1.0f;
            if (dis < 15) alphaFactor = 0.2f;
            int degrees2 = (int) Math.toDegrees(Math.atan2(dy, dx));
            degrees2 = (degrees2 + 360) % 180;
            canvas.rotate(degrees2, x1, y1);
            return alphaFactor;
        }
        return 1.0f;
    }

    /** 在图片上绘制网格全局点 */
    public void drawPoints(float[] mesh, Canvas canvas, int color) {
        if (mesh == null) return;
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f);

        for (int i = 0; i < mesh.length / 2; i++) {
            float x = mesh[i * 2];
            float y = mesh[i * 2 + 1];
            canvas.drawCircle(x, y, 2f, paint);
        }
    }
    /**
     * Returns null for a negative or out-of-range index, which callers use to skip work.
     */
    private PointF pointAt(List<PointF> points, int mActivePoint) {
        if (mActivePoint < 0 )
            return null;
        if (points.size() > mActivePoint)
            return points.get(mActivePoint);
        return null;
    }

    private void resetCurrent() {
        currentPoints.clear();
        for (int i = 0; i < originalPoints.size(); i++) {
            PointF p = originalPoints.get(i);
            PointF po = new PointF(p.x, p.y);
            currentPoints.add(po);
        }
    }

    /**
     * Only points inside the square of half-side radius around the start point are weighed; every
     * other point is copied from sourceMesh, which also wipes the previous call's warp.
     */
    private void applyDeformation() {
        if (originalPoints == null || originalPoints.size() == 0 )
            return;
        if (activeIndex >=0 && originalPoints.size() > activeIndex) {
            if (originalPoints.size() != currentPoints.size())
                return;
            float ox = originalPoints.get(activeIndex).x;
            float oy = originalPoints.get(activeIndex).y;
            float dx = currentPoints.get(activeIndex).x-ox;
            float dy = currentPoints.get(activeIndex).y-oy;
            RectF bound = null;
            float a = 0, a1 = 0, a2 = 0, degree = 0;
            float radius2 = radius / 2;
            // Points are tested in a frame turned to the drag direction, with semi-axis 0.6 ×
            // radius along the drag and radius across it, and moved by half the drag vector; refx
            // is 0, so the rotation only rebuilds that half vector.
            if (mode == MODE_OVAL) {
                a = (float) Math.atan2(dy, dx);
                float minorRadius = radius * OVAL_RATIO;
                bound = new RectF(ox - radius, oy - radius, ox + radius, oy + radius);
                a1 = minorRadius * minorRadius;
                a2 = radius * radius;
                float nlength = (float) Math.sqrt(dx * dx + dy * dy) / 2;
                float refx = 0;
                dx = (float) (Math.cos(a) * nlength - Math.sin(a) * refx);
                dy = (float) (Math.sin(a) * nlength + Math.cos(a) * refx);
            } else if (mode == MODE_CIRCLE) {
                bound = new RectF(ox - radius, oy - radius, ox + radius, oy + radius);
                a = (float) Math.atan2(dy, dx);
                degree = (float) Math.toDegrees(a);
                a1 = radius*radius;
                float nlength = (float) Math.sqrt(dx * dx + dy * dy) / 2;
                dy = (float) (Math.sin(a) * nlength);
                dx = (float) (Math.cos(a) * nlength);
                a2 = a1;
            } else {
                bound = new RectF(ox - radius, oy - radius, ox + radius, oy + radius);
            }
            for (int i = 0; i < baseMesh.length / 2; i++) {
                float px = sourceMesh[i * 2];
                float py = sourceMesh[i * 2 + 1];
                if (bound.contains(px, py)) {
                    if (mode == MODE_SLIDE) {
                        float disX = ox - px;
                        float disY = oy - py;
                        float dis = (float) Math.sqrt(disX * disX + disY * disY);
                        if (dis > radius) {
                            targetMesh[i * 2] = px;
                            targetMesh[i * 2 + 1] = py;
                        } else {
                            // 线性衰减
                            float ratio = 1 - dis / radius;
                            ratio = Math.max(0, ratio);
                            ratio = Math.min(1, ratio);
                            float wp = px + dx * ratio;
                            float hp = py + dy * ratio;
                            targetMesh[i * 2] = wp;
                            targetMesh[i * 2 + 1] = hp;
                        }
                    } else if (mode == MODE_CIRCLE) {
                        float disX = ox - px;
                        float disY = oy - py;
                        double xa = disX * Math.cos(a)
                                + disY * Math.sin(a);
                        double ya = -disX * Math.sin(a) + disY * Math.cos(a);
                        float result = (float) (Math.pow(xa, 2) / a1 + Math.pow(
                                ya, 2) / a2);
                        // Radius 80, distance 40 gives result 0.25 and ratio 0.5625, so a 40 px
                        // drag, halved to 20, moves the point 11.25 px. IEEEremainder folds the
                        // angle difference into -180 to 180: drag at 170 and point at -170 give
                        // -340, folded to 20, so the point moves.
                        if (result < 1 && result > 0) {
                            float rotateDegree = (float) Math.toDegrees(Math.atan2(py - oy, px - ox));
                            float ratio = (1 - result) * (1 - result);
                            // 仅移动拖动方向一侧的半圆
                            if (Math.abs(Math.IEEEremainder(rotateDegree - degree, 360)) < 90) {
                                targetMesh[i * 2] = px + dx * ratio;
                                targetMesh[i * 2 + 1] = py + dy * ratio;
                            } else {
                                targetMesh[i * 2] = px;
                                targetMesh[i * 2 + 1] = py;
                            }
                        } else {
                            targetMesh[i * 2] = px;
                            targetMesh[i * 2 + 1] = py;
                        }
                    } else if (mode == MODE_OVAL) {
                        float disX = ox - px;
                        float disY = oy - py;
                        double xa = disX * Math.cos(a)
                                + disY * Math.sin(a);
                        double ya = -disX * Math.sin(a) + disY * Math.cos(a);
                        float result = (float) (Math.pow(xa, 2) / a1 + Math.pow(
                                ya, 2) / a2);
                        // Along the drag a point 0.3 × radius out gives result 0.25, the same
                        // weight a point 0.5 × radius out gets across it; result > 0 leaves the
                        // start point itself in place.
                        if (result < 1 && result > 0) {
                            float ratio = (1 - result) * (1 - result);
                            targetMesh[i * 2] = px + dx * ratio;
                            targetMesh[i * 2 + 1] = py + dy * ratio;
                        } else {
                            targetMesh[i * 2] = px;
                            targetMesh[i * 2 + 1] = py;
                        }
                    } else if (mode == MODE_TRANSLATE) {
                        // With radius 80, points within 40 px move by the whole drag, a point 60
                        // px out gets ratio 1 - 20 / 40 = 0.5, and points from 80 px out stay put.
                        float disX = ox - px;
                        float disY = oy - py;
                        float dis = (float) Math.sqrt(disX * disX + disY * disY);
                        if (dis < radius2) {
                            targetMesh[i * 2] = px + dx;
                            targetMesh[i * 2 + 1] = py + dy;
                        } else if (dis < radius) {
                            float ratio = 1 - (dis - radius2) / (radius - radius2);
                            ratio = Math.max(0, ratio);
                            ratio = Math.min(1, ratio);
                            targetMesh[i * 2] = px + dx * ratio;
                            targetMesh[i * 2 + 1] = py + dy * ratio;
                        } else {
                            targetMesh[i * 2] = px;
                            targetMesh[i * 2 + 1] = py;
                        }
                    }
                } else {
                    targetMesh[i * 2] = px;
                    targetMesh[i * 2 + 1] = py;
                }
            }
            changed = true;
        }

    }

    /** 根据角度和半径计算点坐标 */
    private PointF polarPoint(float cx, float cy, float mradius, float degree) {
        PointF pf = new PointF();
        pf.x = (float) (Math.sin(Math.toRadians(degree))* mradius
                + cx);
        pf.y = (float) (Math.cos(Math.toRadians(degree)) * mradius + cy);
        return pf;
    }

    /**
     * With screen y growing downward, a move straight down gives 90 and straight up -90.
     */
    public void computeAngle(float downX, float downY, float moveX, float moveY) {
        angle = (float) Math.toDegrees(Math.atan2((moveY - downY), (moveX - downX)));
    }
}
