/*
 * Records touch points in content coordinates, turns them into a smoothed Path, and keeps
 * committed strokes as an undo history capped at maxHistory. A separate snapshot list is copied to
 * and from by saveStrokes and restoreStrokes. The usual order is addPoint for each touch sample,
 * then commitStroke, which builds the path and clears the points; drawStrokes replays the history.
 * One shared Paint is reconfigured for every stroke drawn, so each drawStroke call leaves it set
 * for that stroke's mode.
 */
package com.evmelio.photo.surgery.ui.aicolor

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

class BrushCanvas {
    private val maxHistory = 250

    private val points: MutableList<PointF> = ArrayList<PointF>()

    private val strokes: MutableList<BrushStroke> = ArrayList<BrushStroke>()
    private val savedStrokes: MutableList<BrushStroke> = ArrayList<BrushStroke>()

    val paint = Paint()

    val lastPoint = PointF()

    /**
     * Default paint is white, 10 px wide, with round joins and caps and a 4 px normal blur that
     * softens stroke edges.
     */
    init {
        paint.color = Color.WHITE
        paint.strokeWidth = 10f
        paint.setXfermode(null)
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.isAntiAlias = true
        paint.setMaskFilter(
            BlurMaskFilter(
                4f,
                BlurMaskFilter.Blur.NORMAL
            )
        )
    }

    fun reset() {
        strokes.clear()
        savedStrokes.clear()
        points.clear()
    }

    fun addPoint(x: Float, y: Float, transform: Matrix) {
        // If transform can't be inverted, invert returns false and leaves inverse as identity, so
        // the point is stored unmapped.
        val inverse = Matrix()
        transform.invert(inverse)

        val pts = floatArrayOf(x, y)
        inverse.mapPoints(pts)
        points.add(PointF(pts[0], pts[1]))
        this.lastPoint.set(pts[0], pts[1])
    }

    fun setLastPoint(x: Float, y: Float, transform: Matrix) {
        val inverse = Matrix()
        transform.invert(inverse)

        val pts = floatArrayOf(x, y)
        inverse.mapPoints(pts)
        this.lastPoint.set(pts[0], pts[1])
    }

    fun buildPath(): Path {
        val path = Path()
        val pointsSize = points.size
        // Each middle point is a quadratic control point ending at the next point. For A, B, C
        // this gives moveTo A, quadTo B to C, lineTo C; one point yields only a moveTo.
        for (i in 0..<pointsSize) {
            val point = points.get(i)
            if (i == 0) {
                path.moveTo(point.x, point.y)
            } else {
                if (i < points.size - 1) {
                    val next = points.get(i + 1)
                    path.quadTo(point.x, point.y, next.x, next.y)
                } else {
                    path.lineTo(point.x, point.y)
                }
            }
        }

        return path
    }

    fun clearPoints() {
        points.clear()
    }

    fun saveStrokes() {
        savedStrokes.clear()
        for (stroke in strokes) {
            val path1 = Path()
            // Path.set copies the geometry, so the snapshot and the history never share Path
            // objects; restoreStrokes copies again so the snapshot survives repeated restores.
            path1.set(stroke.path)
            savedStrokes.add(BrushStroke(stroke.brushType, stroke.width, path1))
        }
    }

    fun restoreStrokes() {
        strokes.clear()
        for (stroke in savedStrokes) {
            val path1 = Path()
            path1.set(stroke.path)
            strokes.add(BrushStroke(stroke.brushType, stroke.width, path1))
        }
    }

    fun canUndo(): Boolean {
        return strokes.size > 0
    }

    fun reverseStrokes(): Boolean {
        if (strokes.size == 0) return false
        strokes.removeLast()
        return true
    }

    fun commitStroke(brushType: SubMask.EditMode, width: Float) {
        strokes.add(BrushStroke(brushType, width, buildPath()))
        clearPoints()
        // On the 251st stroke delCount is 251 - 250 + 1 = 2, so the two oldest strokes go and 249
        // remain.
        if (strokes.size > maxHistory) {
            val delCount = strokes.size - maxHistory + 1
            strokes.subList(0, delCount).clear()
        }
    }

    fun drawStrokes(canvas: Canvas?, visible: Boolean = true) {
        for (stroke in strokes) {
            drawStroke(stroke.path, stroke.width, stroke.brushType, canvas, visible)
        }
    }

    fun drawStroke(
        path: Path, width: Float, brushEditType: SubMask.EditMode, canvas: Canvas?,
        visible: Boolean = true
    ) {
        paint.strokeWidth = width
        paint.alpha = 255
        // Modes other than ERASE and DRAW keep whatever colour and xfermode the previous stroke
        // left on the paint.
        when (brushEditType) {
            SubMask.EditMode.ERASE -> {
                // Visible erasing clears pixels with CLEAR; hidden mode paints opaque black with
                // normal blending instead.
                if (visible) {
                    paint.color = Color.TRANSPARENT
                    paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR))
                } else {
                    paint.color = Color.BLACK
                    paint.setXfermode(null)
                }
            }

            SubMask.EditMode.DRAW -> {
                paint.color = Color.WHITE
                paint.setXfermode(null)
            }

            else -> {}
        }

        // With a null canvas the paint is still configured but nothing is drawn.
        if (canvas != null) {
            canvas!!.drawPath(path, paint)
        }
    }
}
