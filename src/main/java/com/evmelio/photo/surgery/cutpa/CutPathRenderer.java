/*
 * Collects the points of the stroke being drawn, keeps finished strokes, and draws both for a
 * cut-out tool. addPoint maps each screen point into image coordinates, buildCurrentPath turns the
 * collected points into a curved Path, and commitPath saves that Path as a StrokePath with the
 * current pen type, shape mode and width. All draw methods share one Paint, so each one sets
 * colour, style and width from the stroke it draws before drawing. commitPath keeps the points, so
 * callers must clear them with clearPoints or resetPoints before starting the next stroke.
 */
package com.evmelio.photo.surgery.cutpa;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * 잘라내기 경로의 점을 모아 획으로 저장하고 캔버스에 그린다.
 */
public class CutPathRenderer {
	final static String TAG = "b";
	
	final static int COLOR_WHITE = Color.WHITE;
	final static int COLOR_RED = Color.RED;
	final static int HIGHLIGHT_LIGHT = Color.argb(160, 255, 255, 255);
	final static int HIGHLIGHT_DARK = Color.argb(160, 0, 0, 0);
	
	public final static int SHAPE_OPEN = 0x01;
	public final static int SHAPE_CLOSED = 0x02;
	public final static int SHAPE_FREE = 0x04;
	
	int lineColor = Color.LTGRAY;
	List<StrokePath> paths = new ArrayList<StrokePath>();
	List<PathPoint> points = new ArrayList<PathPoint>();
	Paint paint;
	/**
	 * Reused by addPoint to hold the inverse of the caller's view matrix.
	 */
	Matrix inverseMatrix = new Matrix();
	
	/**
	 * Settings for the stroke being drawn now; committed strokes keep their own copies of them.
	 */
	int shapeMode = CutPathRenderer.SHAPE_CLOSED;
	int penType = StrokePath.KIND_FREE;
	boolean inverted = false;
	float strokeWidth = 5f;
	
	public CutPathRenderer() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Round caps, round joins and a 4 px corner effect soften sharp turns between the sampled
		// points.
		paint.setPathEffect(new CornerPathEffect(4));
		paint.setStrokeWidth(strokeWidth);
	}
	
	// 모양 모드와 펜 종류에 따라 그리기 색을 정한다.
	private void applyColor(Paint paint, int shapeMode, int penType, boolean keepColor) {
		int color;
		// Example: in open mode with keepColor false, free strokes are white and line strokes are
		// red; with keepColor true they become near-white (250) and grey (120). In any other mode,
		// free strokes are white and every other pen is red.
		if (shapeMode == SHAPE_OPEN) {
			if (keepColor) {
				if (penType == StrokePath.KIND_FREE) color = Color.rgb(250, 250, 250);
				else if (penType == StrokePath.KIND_LINE) color = Color.rgb(120, 120, 120);
				else color = COLOR_WHITE;
			} else {
				if (penType == StrokePath.KIND_FREE) color = COLOR_WHITE;
				else if (penType == StrokePath.KIND_LINE) color = COLOR_RED;
				else color = COLOR_WHITE;
			}
		} else {
			if (penType == StrokePath.KIND_FREE) color = COLOR_WHITE;
			else color = COLOR_RED;
		}
		paint.setColor(color);
	}
	
	// 닫힌 모드는 채우기, 그 외에는 선으로 그린다.
	private void applyStyle(Paint paint, int shapeMode) {
		Paint.Style style = Paint.Style.STROKE;
		// Only SHAPE_CLOSED fills; SHAPE_FREE and any unknown mode keep STROKE.
		if (shapeMode == SHAPE_OPEN) {
			style = Paint.Style.STROKE;
		} else if (shapeMode == SHAPE_CLOSED) {
			style = Paint.Style.FILL;
		}
		paint.setStyle(style);
	}
	
	// 현재 점들로 만든 획을 목록에 추가하고 획 개수를 돌려준다.
	public int commitPath() {
		// With no points nothing is added, but the current count is still returned. The points are
		// not cleared here.
		if (points.size() > 0) {
			StrokePath path = new StrokePath(this.buildCurrentPath(), penType, shapeMode, strokeWidth);
			paths.add(path);
			String log = "addCurrentPathToList path_type : " + penType + ", pathsize : " + paths.size();
		}
		return paths.size();
	}
	
	// 화면 좌표를 주어진 행렬의 역행렬로 변환해 점으로 추가한다.
	public void addPoint(float x, float y, Matrix matrix) {
		// If the matrix cannot be inverted, invert returns false and leaves inverseMatrix as it
		// was, so the previous inverse is used. Example: under a view scaled by 2, screen (100,
		// 60) is stored as (50, 30), which keeps points fixed to the image as the view zooms.
		matrix.invert(inverseMatrix);
		float[] points = new float[2];
		points[0] = x; points[1] = y;
		inverseMatrix.mapPoints(points);
		PathPoint point = new PathPoint(points[0], points[1]);
		this.points.add(point);
	}
	
	public void clearPoints() {
		points.clear();
	}
	
	public void clearPaths() {
		paths.clear();
	}
	
	public void drawPreview(Canvas canvas, int nLastExcept, boolean bIgnoreStartPoint) {
		// 열린 모드일 때만 최근 10개 획을 그린다.
		if (shapeMode == SHAPE_OPEN) {
			// Draws from max(0, size - 10) up to but not including size - nLastExcept. Example: 15
			// strokes with nLastExcept 2 draw indices 5 to 12. The mode check uses the renderer's
			// current mode, not each stroke's own mode.
			int      p_index = (paths.size() > 10) ? paths.size() - 10 : 0;
			StrokePath path = null;
			while (p_index < paths.size() - nLastExcept) {
				path = paths.get(p_index);
				this.applyColor(paint, path.shapeMode, path.penType, false);
				this.applyStyle(paint, path.shapeMode);
				paint.setStrokeWidth(path.width);
				canvas.drawPath(path.path, paint);
				p_index++;
			}
		}
		
		// The in-progress stroke is drawn as an outline, never closed or filled, in translucent
		// white for free pens and translucent black for other pens.
		if (bIgnoreStartPoint == true) {
			// 그리는 중인 획을 반투명 선으로 표시한다.
			if (points.size() > 0) {
				if (penType == StrokePath.KIND_FREE) {
					paint.setColor(HIGHLIGHT_LIGHT);
				} else {
					paint.setColor(HIGHLIGHT_DARK);
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokeWidth);
				canvas.drawPath(this.buildCurrentPath(), paint);
			}
		}
	}
	
	public void drawPath(Canvas canvas, StrokePath path, boolean keepColor) {
		this.applyColor(paint, path.shapeMode, path.penType, keepColor);
		this.applyStyle(paint, path.shapeMode);
		paint.setStrokeWidth(path.width);
		canvas.drawPath(path.path, paint);
	}
	
	// 그리는 중인 획을 안티앨리어싱 없이 그린다.
	public void drawCurrentStroke(Canvas canvas) {
		if (points.size() > 0) {
			this.applyColor(paint, this.shapeMode, this.penType, true);
			this.applyStyle(paint, this.shapeMode);
			paint.setStrokeWidth(strokeWidth);
			// Anti-aliasing is turned off for this draw and restored afterwards, so the shared
			// Paint keeps its setting for other draws.
			boolean isOrgAntiAlias = paint.isAntiAlias();
			paint.setAntiAlias(false);
			Path path = this.buildCurrentPath();
			// The path is closed here because only a committed StrokePath closes itself in closed
			// mode.
			if (shapeMode == SHAPE_CLOSED)
				path.close();
			canvas.drawPath(path, paint);
			paint.setAntiAlias(isOrgAntiAlias);
		}
	}

	public void drawSmartHistory(Canvas canvas, int nLastExcept) {
		// 열린 모드일 때만 최근 30개 획을 안티앨리어싱 없이 그린다.
		if (shapeMode == SHAPE_OPEN) {
			// Uses the same window rule as drawPreview but over the last 30 strokes, with
			// keepColor true and anti-aliasing off.
			int p_index = (paths.size() > 30) ? paths.size() - 30 : 0;
			StrokePath path = null;
			int        last = paths.size() - nLastExcept;
			String log = "=================> draw_smart_history start : " + p_index + ", end :" + last + ", pathSize : " + paths.size();
			boolean isOrgAntiAlias = paint.isAntiAlias();
			paint.setAntiAlias(false);
			while (p_index < last) {
				path = paths.get(p_index);
				this.applyColor(paint, path.shapeMode, path.penType, true);
				this.applyStyle(paint, path.shapeMode);
				paint.setStrokeWidth(path.width);
				canvas.drawPath(path.path, paint);
				p_index++;
			}
			paint.setAntiAlias(isOrgAntiAlias);
		}
	}

	// 점을 두 개씩 묶어 2차 곡선으로 이은 경로를 만든다.
	public Path buildCurrentPath() {
		Path cutPath = new Path();
		
		// Steps over even indices only. Index 0 starts the path, each later even index that has a
		// following point becomes the control point of a quad curve ending at that next point, and
		// a trailing even index becomes a straight line. Example: five points P0 to P4 give moveTo
		// P0, quadTo(P2, P3), lineTo P4, so P1 never contributes; a single point gives only
		// moveTo.
		for (int ii = 0; ii < points.size(); ii += 2) {
			PathPoint p = points.get(ii);
			if (ii == 0) {
				cutPath.moveTo(p.x, p.y);
			} else if (ii < points.size() - 1) {
				PathPoint pn = points.get(ii + 1);
				cutPath.quadTo(p.x, p.y, pn.x, pn.y);
			} else {
				cutPath.lineTo(p.x, p.y);
			}
		}
		return cutPath;
	}
	
	/**
	 * Builds the same StrokePath as commitPath does, without adding it to the list.
	 */
	public StrokePath toPathEntry() {
		return new StrokePath(this.buildCurrentPath(), penType, shapeMode, strokeWidth);
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter what is later drawn and removed.
	 */
	public List<StrokePath> getPaths() {
		return paths;
	}
	
	public int getShapeMode() {
		return shapeMode;
	}
	
	public int getPenType() {
		return penType;
	}
	
	public boolean isInverted() {
		return inverted;
	}

	public void removeLastPaths(int count) {
		// Removes at most count strokes from the end and stops quietly once the list is empty; a
		// count of zero or less removes nothing.
		for (int ii = 0; ii < count; ii++) {
			if (this.paths.size() == 0)
				return;
			this.paths.remove(this.paths.size() - 1);
		}
	}

	public void resetPoints() {
		points.clear();
	}
	
	/**
	 * In this class inverted is only stored, toggled and read back; no drawing here depends on it.
	 */
	public void setInverted(boolean value) {
		inverted = value;
	}
	
	/**
	 * Affects the current stroke and later commits only; committed strokes keep the width they
	 * were saved with.
	 */
	public void setStrokeWidth(float value) {
		this.strokeWidth = value;
	}
	
	public void setShapeMode(int value) {
		this.shapeMode = value;
	}
	
	public void setPenType(int value) {
		this.penType = value;
	}
	
	/**
	 * Same as setStrokeWidth; both write strokeWidth.
	 */
	public void setBrushWidth(float value) {
		this.strokeWidth = value;
	}
	
	public void toggleInverted() {
		this.inverted = !this.inverted;
	}
}
