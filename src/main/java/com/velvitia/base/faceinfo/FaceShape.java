/*
 * Holds an editable set of numbered face landmark points and keeps them consistent while a user
 * picks and drags them on a canvas. Point numbers are 1-based and are stored at list position
 * number minus one, grouped by the *_INDICES tables into face line, eyebrows, eyes, nose and
 * mouth. A hit test records selectedIndex, selectedPosition and the matching feature mode;
 * moveSelectedPoint then moves that point from the saved anchor, and applyCurrentMode runs the
 * adjust methods for the touched feature, each working in a frame rotated so the feature lies
 * level. recalculate derives rotation, centers and eyeball radii from the points and then
 * re-spaces every feature; scale, mirrorFace, copyFrom and setPointsFromArray all end with it. The
 * draw methods only read points and paint outlines, point markers and crosshairs.
 */
package com.velvitia.base.faceinfo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvitia.base.util.DensityUtil;
import com.velvitia.base.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds on FaceShapeBase, using its points list, getPoint, midPoint, distance and angle helpers
 * and the center, rotation and per-feature center fields it provides.
 */
public class FaceShape extends FaceShapeBase {
	/**
	 * Feature modes kept in currentMode; a hit test picks one from the group holding the selected
	 * point, and applyCurrentMode switches on it.
	 */
	public static final int MODE_NONE = 0, MODE_FACELINE = 1, MODE_LEFT_EYEBROW = 2, MODE_LEFT_EYE = 3,
			MODE_RIGHT_EYEBROW = 4, MODE_RIGHT_EYE = 5, MODE_NOSE = 6, MODE_MOUTH = 7;

	/**
	 * Distance, in point coordinate units, that makeEyeLinePath moves an eye line up or down in
	 * the levelled frame.
	 */
	static final float DEFAULT_EYE_OFFSET = 4f;

	/**
	 * drawFacePoints passes the chosen list to drawFeatures as points to leave unmarked, and
	 * hitTestPoints passes it to hitTestIndices as points that cannot be selected; the detail list
	 * is chosen when their flag is true. The basic list holds 66 twice, which only repeats a skip.
	 */
	public static final int[] CONTROL_POINTS_DETAIL = new int[] {

	6, 8, 15, 17, 57, 59, 61, 63, 65, 66, 68, 69, 70, 72, 73, 74, 75 },
			CONTROL_POINTS_BASIC = new int[] { 21, 28, 39, 40, 63, 64, 65, 66, 66, 67, 68 };

	/**
	 * Point numbers per feature, 1-based. FACELINE through MOUTH share no number, so
	 * updateModeFromSelection finds at most one group for a point; EYE_POINT_INDICES joins both
	 * eyes and includes eyeball centers 39 and 40, which EYEBALL_INDICES names alone. Points 74
	 * and 75 belong to no group.
	 */
	public static final int[] FACELINE_INDICES = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 },

	LEFT_EYEBROW_INDICES = new int[] { 19, 20, 21, 22, 23, 24 },

	LEFT_EYE_INDICES = new int[] { 31, 32, 33, 34, 35, 36, 37, 38, 39 },

	RIGHT_EYE_INDICES = new int[] { 40, 41, 42, 43, 44, 45, 46, 47, 48 },

	RIGHT_EYEBROW_INDICES = new int[] { 25, 26, 27, 28, 29, 30 },

	NOSE_INDICES = new int[] { 49, 50, 51, 52, 53, 54, 55 }, MOUTH_INDICES = new int[] { 56, 57,

	58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73 }, EYE_POINT_INDICES = new int[] { 31, 32, 33, 34, 35,

	36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48 }, EYEBALL_INDICES = new int[] { 39, 40 };

	/** 1 marks a point drawn as a small dot instead of a circle */
	private static final int[] POINT_EDGE_FLAGS = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Feature mode of the last hit test; read only by applyCurrentMode.
	 */
	private int currentMode = MODE_NONE;
	/**
	 * Where the selected point was when it was selected or last saved; moveSelectedPoint offsets
	 * from here, and a missed hit test sets it to (-1, -1).
	 */
	public PointF selectedPosition = new PointF();
	/**
	 * 1-based number of the selected point, or -1 when none; getEyeballRadiusPercent,
	 * setEyeballRadiusPercent and adjustEyes also branch on it.
	 */
	public int selectedIndex = -1;

	/**
	 * Eyeball circle radii drawn around points 39 and 40; a zero in either makes recalculate reset
	 * both from the eye geometry.
	 */
	public float leftEyeballRadius = 0;
	public float rightEyeballRadius = 0;

	/**
	 * Loads the points from text, then takes the radii from a "left,right" string; if that string
	 * is null, empty or has fewer than two parts, the radii keep whatever values they had after
	 * loading.
	 */
	public FaceShape(String pointsData, String eyeballRadius) {
		super();
		load(pointsData, 0, 0);
		setEyeballRadiusFromString(eyeballRadius);
	}

	/**
	 * Loads the points, then sets both radii from the eye geometry through resetEyeballRadius.
	 */
	public FaceShape(String pointsData) {
		super();
		load(pointsData, 0, 0);
		resetEyeballRadius();
	}

	/**
	 * copyFrom builds new PointF objects, so later edits to either shape do not reach the other.
	 */
	public FaceShape(FaceShape source) {
		super();
		copyFrom(source);
	}

	/**
	 * Builds the point set from a base shape: copies its points, adds two extra face line points
	 * and two eye reference points at the end.
	 * 
	 * @param base
	 */
	public FaceShape(FaceShapeBase base) {
		// The new shape gets 75 points: base 1 to 13, one interpolated point, base 14 to 16,
		// another interpolated point, base 17 to 28, 31 to 48, 49, 51, 55 and 56 to 77, then the
		// two eye reference points last, so base numbers past 13 shift to new numbers.
		super();
		Matrix mtx = new Matrix();
		points.clear();

		// Scratch point; addPoint copies its coordinates, so reusing it for both extra points is
		// harmless.
		PointF pt = new PointF();

		// Base points 1 to 13 become points 1 to 13.
		for (int i = 1; i <= 13; ++i) {
			copyPoint(base, i);
		}

		/**
		 * extra face line point between base points 13 and 14
		 */

		pt.x = base.getPoint(13).x
				- (Math.abs(base.getPoint(13).x - base.getPoint(14).x) * 0.2f);
		// The extra point sits at the height midway between base 13 and 14, with x moved from base
		// 13 toward smaller x by a fifth of their horizontal gap; x13 = 100 and x14 = 80 give x =
		// 96.
		pt.y = base.midPoint(13, 14).y;
		// Becomes point 14; base 14 to 16 follow as points 15 to 17.
		addPoint(pt);

		copyPoint(base, 14);
		copyPoint(base, 15);
		copyPoint(base, 16);

		/**
		 * extra face line point between base points 16 and 1
		 */
		pt.x = base.getPoint(1).x
				+ (Math.abs(base.getPoint(1).x - base.getPoint(16).x) * 0.2f);
		// Same rule turned around: x moves from base 1 toward larger x by a fifth of the gap to
		// base 16, y is their middle height, and it becomes point 18.
		pt.y = base.midPoint(1, 16).y;
		addPoint(pt);

		// Base 17 to 28 become points 19 to 30; base 29 and 30 are not carried over.
		for (int i = 17; i <= 28; ++i) {
			copyPoint(base, i);
		}

		// Base 31 to 48 keep their numbers, since two points were added and two left out before
		// them.
		for (int i = 31; i <= 48; ++i) {
			copyPoint(base, i);
		}

		// Of base 49 to 55 only 49, 51 and 55 are kept, as points 49 to 51.
		copyPoint(base, 49);
		copyPoint(base, 51);
		copyPoint(base, 55);

		// Base 56 to 77 become points 52 to 73.
		copyPoint(base, 56);
		copyPoint(base, 57);
		copyPoint(base, 58);
		copyPoint(base, 59);

		for (int i = 60; i <= 77; ++i) {
			copyPoint(base, i);
		}

		/**
		 * Eye reference points: in the unrotated frame, each takes the eye point's x and the y midway
		 * between the eye point and the mouth point.
		 */
		float[] pointsAux;
		// Base eye points 36 and 46 pair with base 60 and 66, which become points 56 and 62, the
		// reference pair adjustMouth levels by; the construction matches updateEyeCenters.
		pointsAux = toFloatArray(base.getPoint(36), base.getPoint(60), base.getPoint(46),
				base.getPoint(66));
		mtx.reset();
		// Rotating by the negative base rotation about base.center levels the face, so taking the
		// eye point's x and the halfway height happens along face-aligned axes.
		mtx.postRotate(-(float) base.rotation, base.center.x, base.center.y);
		mtx.mapPoints(pointsAux);

		pt = new PointF();
		pt.x = pointsAux[0];
		// Example: eye point (40, 50) and partner (60, 130) in the level frame give (40, 90).
		pt.y = (pointsAux[1] + pointsAux[3]) / 2f;

		PointF pt2 = new PointF();
		pt2.x = pointsAux[4];
		pt2.y = (pointsAux[5] + pointsAux[7]) / 2f;

		// The two results reuse the first four slots so one mapPoints call turns both back.
		pointsAux[0] = pt.x;
		pointsAux[1] = pt.y;
		pointsAux[2] = pt2.x;
		pointsAux[3] = pt2.y;

		/**
		 * 점이동의 역회전
		 */
		mtx.reset();
		// Rotating by +rotation about the same center returns the points to image orientation.
		mtx.postRotate((float) base.rotation, base.center.x, base.center.y);
		mtx.mapPoints(pointsAux);

		pt.set(pointsAux[0], pointsAux[1]);
		pt2.set(pointsAux[2], pointsAux[3]);

		// These become points 74 and 75, the ones updateEyeCenters later rewrites.
		addPoint(pt);
		addPoint(pt2);

		// recalculate derives rotation and centers from the new numbering and then re-spaces every
		// feature.
		recalculate();
	}

	/**
	 * Writes to 0-based list position "to" the reflection of pt across the vertical line x =
	 * refPoint.x, keeping pt.y; refPoint.x = 100 and pt.x = 30 give x = 170.
	 */
	private void mirrorPoint(int to, PointF refPoint, PointF pt) {
		float newx = refPoint.x + (refPoint.x - pt.x);
		points.get(to).set(newx, pt.y);
	}

	/**
	 * Appends a copy, so the caller may reuse p.
	 */
	private void addPoint(PointF p) {
		PointF newPoint = new PointF(p.x, p.y);
		points.add(newPoint);
	}

	/**
	 * Appends a copy of base point i, so edits here leave the base shape unchanged.
	 */
	private void copyPoint(FaceShapeBase src, int i) {
		PointF pt = new PointF(src.getPoint(i).x, src.getPoint(i).y);
		points.add(pt);
	}

	/**
	 * Sets currentMode from the group containing selectedIndex, falling back to MODE_NONE; a
	 * negative index and points 74 and 75 match no group and also end as MODE_NONE.
	 */
	private void updateModeFromSelection() {
		if (selectedIndex < 0)
			currentMode = MODE_NONE;

		if (matchGroup(FACELINE_INDICES, MODE_FACELINE))
			return;

		if (matchGroup(LEFT_EYEBROW_INDICES, MODE_LEFT_EYEBROW))
			return;

		if (matchGroup(LEFT_EYE_INDICES, MODE_LEFT_EYE))
			return;

		if (matchGroup(RIGHT_EYEBROW_INDICES, MODE_RIGHT_EYEBROW))
			return;

		if (matchGroup(RIGHT_EYE_INDICES, MODE_RIGHT_EYE))
			return;

		if (matchGroup(NOSE_INDICES, MODE_NOSE))
			return;

		if (matchGroup(MOUTH_INDICES, MODE_MOUTH))
			return;

		currentMode = MODE_NONE;
	}

	/**
	 * Scans one group and, on a match, stores mode as a side effect before returning true.
	 */
	private boolean matchGroup(int[] group, int mode) {
		for (int i = 0; i < group.length; ++i) {
			if (selectedIndex == group[i]) {
				currentMode = mode;
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks each listed point except mod_index with a white dot in a black ring, or with a small
	 * gray dot where POINT_EDGE_FLAGS holds 1.
	 */
	private void drawPointCircles(Canvas canvas, int[] displayPoints, int mod_index) {
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);

		/** 해당 점들에 원그리기 */
		Paint strokeP = new Paint();
		strokeP.setStyle(Paint.Style.STROKE);
		strokeP.setColor(Color.BLACK);

		Paint fillP = new Paint();
		fillP.setStyle(Paint.Style.FILL);
		fillP.setColor(Color.LTGRAY);

		for (int i = 0; i < displayPoints.length; ++i) {
			int pointIdx = displayPoints[i];
			// Skips numbers the current shape does not have, before getPoint and the flag lookup
			// use them.
			if (pointIdx - 1 >= points.size())
				continue;

			// The point being edited gets the crosshair instead of a marker.
			if (pointIdx == mod_index)
				continue;

			PointF center = getPoint(pointIdx);

			if (POINT_EDGE_FLAGS[pointIdx - 1] == 0) {
				// Ring of radius 3 first, then fill of radius 2, so the white fill sits inside the
				// black outline.
				canvas.drawCircle(center.x, center.y, 3f, strokeP);
				canvas.drawCircle(center.x, center.y, 2f, p);
			} else {
				canvas.drawCircle(center.x, center.y, 1f, fillP);
			}
		}
	}

	/**
	 * 십자가 그리기
	 * 
	 * @param canvas
	 * @param point
	 */
	private void drawCrosshair(Canvas canvas, PointF point) {
		// Red cross of two 6-unit lines centered on point.
		Paint crossPaint = new Paint();
		crossPaint.setStyle(Paint.Style.FILL);
		crossPaint.setColor(Color.RED);
		crossPaint.setStrokeWidth(1.3f);
		crossPaint.setAntiAlias(true);

		canvas.drawLine(point.x - 3f, point.y, point.x + 3f, point.y, crossPaint);
		canvas.drawLine(point.x, point.y - 3f, point.x, point.y + 3f, crossPaint);
	}

	/** Flattens points into an x, y array.
	 * @param pt_array
	 * @return nx2 float array */
	private float[] toFloatArray(PointF... pt_array) {
		// Output holds x then y per point, the layout Matrix.mapPoints expects; three points give
		// a 6-element array.
		float[] pt_elm = new float[pt_array.length * 2];
		for (int i = 0; i < pt_array.length; ++i) {
			pt_elm[i * 2] = pt_array[i].x;
			pt_elm[i * 2 + 1] = pt_array[i].y;
		}
		return pt_elm;
	}

	/**
	 * Adds offsets[i] to point i in place, the counterpart of computeOffsetsTo:
	 * a.translate(a.computeOffsetsTo(b)) puts a's points onto b's. Nothing happens unless the list
	 * is non-empty and exactly as long as the point list; derived values are not recalculated.
	 */
	public void translate(List<PointF> offsets) {
		if (offsets.size() == 0 || offsets.size() != points.size())
			return;

		for (int i = 0; i < points.size(); ++i) {
			PointF pt = offsets.get(i);
			points.get(i).offset(pt.x, pt.y);
		}
	}

	/**
	 * Shrinks the face so its face-line box fits width by height, then picks a shift that places
	 * the box inside that area and applies it with offsetBy.
	 */
	public void keepInBounds(int width, int height, PointF realCenter) {
		if (points.size() == 0)
			return;

		Rect boundRect = getBoundingRect(1, 18);
		// The working box adds left to the returned right and top to the returned bottom.
		Rect boundingRect = new Rect(boundRect.left, boundRect.top, boundRect.right + boundRect.left,
				boundRect.bottom + boundRect.top);
		float sizeX = 1.f, sizeY = 1.f;
		// A factor below 1 is set only for an axis that overflows; a 400-wide box in a 300-wide
		// area gives sizeX = 0.75 while sizeY stays 1 if the height fits.
		if (boundingRect.width() > width) {
			sizeX = (float) width / (float) boundingRect.width();
		}
		if (boundingRect.height() > height) {
			sizeY = (float) height / (float) boundingRect.height();
		}

		if (sizeX != 1.f || sizeY != 1.f) {
			// scale truncates coordinates and calls recalculate, so the box is rebuilt from the
			// scaled points.
			scale(sizeX, sizeY);
			boundRect = getBoundingRect(1, 18);
			boundingRect.set(boundRect.left, boundRect.top, boundRect.right + boundRect.left,
					boundRect.bottom + boundRect.top);
		}

		// The starting shift is center minus realCenter, truncated to whole units, and the box is
		// moved by it before the edge checks.
		int ox = (int) (center.x - realCenter.x);
		int oy = (int) (center.y - realCenter.y);

		boundingRect.offset(ox, oy);

		// Each overflow is taken out of the shift: with left at -12 after the offset, ox grows by
		// 12; with right at width + 5, ox shrinks by 5.
		if (boundingRect.left < 0)
			ox -= boundingRect.left;
		if (boundingRect.right >= width)
			ox -= (boundingRect.right - width);
		if (boundingRect.top < 0)
			oy -= boundingRect.top;
		if (boundingRect.bottom >= height)
			oy -= (boundingRect.bottom - height);

		Logger.logFormatted("checkBound dx/dy [%d/%d]", ox, oy);
		offsetBy(new PointF(ox, oy));
	}

	/**
	 * Labels each point with its 1-based number in 9-unit red text at its position.
	 */
	public void drawPointNumbers(Canvas canvas) {
		Paint numPaint = new Paint();
		numPaint.setTextSize(9.f);
		numPaint.setAntiAlias(true);
		numPaint.setColor(Color.RED);

		int pointIdx = 0;
		// The post-increment makes pointIdx run from 1 to points.size() inside the loop.
		while (pointIdx++ < points.size()) {
			PointF point = getPoint(pointIdx);
			canvas.drawText(String.valueOf(pointIdx), point.x, point.y, numPaint);
		}
	}

	public void drawOverlay(Canvas canvas) {

	}

	/**
	 * Draws either the dashed eyeball circles or both eye outlines, then markers for the matching
	 * points and a crosshair on mod_index when it is positive.
	 */
	public void drawEyes(Canvas canvas, int mod_index, boolean model_down, boolean do_position_eyeball) {
		Paint p = new Paint();
		p.setStrokeWidth(1.f);
		p.setColor(Color.WHITE);
		/** 디더링과 변부평활화여부 설정 */
		p.setDither(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setAntiAlias(true);
		// Alpha 100 of 255 keeps the outline translucent over the image.
		p.setAlpha(100);

		int[] displayPoints = null;

		// Eyeball mode: only points 39 and 40 get markers, and each circle uses its own side's
		// radius.
		if (do_position_eyeball) { /** eyeball도식 */
			displayPoints = EYEBALL_INDICES;
			Paint ballPaint = new Paint();
			ballPaint.setColor(Color.GREEN);
			ballPaint.setStyle(Paint.Style.STROKE);
			// Dashes of 2 on and 2 off, starting with phase 1.
			ballPaint.setPathEffect(new DashPathEffect(new float[] { 2f, 2f, 2f, 2f }, 1f));
			ballPaint.setStrokeWidth(2f);
			canvas.drawCircle(getPoint(39).x, getPoint(39).y, leftEyeballRadius, ballPaint);
			canvas.drawCircle(getPoint(40).x, getPoint(40).y, rightEyeballRadius, ballPaint);
			Logger.logFormatted("drawEyeball : %f, %f", leftEyeballRadius, rightEyeballRadius);
		} else { /** eye도식 */
			displayPoints = EYE_POINT_INDICES;
			// Each loop lists its first two points again at the end; buildPath turns that into a
			// closed outline.
			canvas.drawPath(buildPath(31, 32, 33, 34, 35, 36, 37, 38, 31, 32), p);
			canvas.drawPath(buildPath(41, 42, 43, 44, 45, 46, 47, 48, 41, 42), p);
		}

		drawPointCircles(canvas, displayPoints, mod_index);

		if (mod_index > 0) {
			/** 십자가 그리기 */
			drawCrosshair(canvas, getPoint(mod_index));
		}
	}

	/**
	 * Draws every outline and marks all points except the chosen CONTROL_POINTS list and
	 * mod_index.
	 */
	public void drawFacePoints(Canvas canvas, int mod_index, boolean model_down) {
		int[] displayPoints = model_down ? CONTROL_POINTS_DETAIL : CONTROL_POINTS_BASIC;

		drawFeatures(canvas, mod_index, displayPoints, true, true, true, true, true);
	}

	/**
	 * Each boolean turns on one outline group; markers go on every point not in displayPoints and
	 * not mod_index, so here displayPoints is a skip list, the opposite of its role in drawEyes.
	 */
	public void drawFeatures(Canvas canvas, int mod_index, int[] displayPoints, boolean face, boolean eyeBorder,
			boolean eye, boolean nose, boolean mouth) {
		Paint p = new Paint();
		/** Pen의 넓이와 색을 설정 */
		p.setStrokeWidth(1.f);
		p.setColor(Color.WHITE);
		/** 디더링과 변부평활화여부 설정 */
		p.setDither(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		// CornerPathEffect rounds joins with radius 8; because buildPath starts mid-edge, every
		// listed point sits at a join and its corner is rounded.
		p.setPathEffect(new CornerPathEffect(8));
		p.setAntiAlias(true);
		p.setAlpha(100);

		/**
		 * Path를 이용하여 얼굴 윤곽, 눈썹, 눈, 코, 입을 그린다.
		 */
		if (face) {
			// Face line loop 1 to 18; repeating 1 and 2 carries the path past its start.
			canvas.drawPath(buildPath(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 2), p);
		}

		if (eyeBorder) {
			// Eyebrow loops 19 to 24 and 25 to 30, starting between 24 and 19 and between 25 and
			// 26.
			canvas.drawPath(buildPath(24, 19, 20, 21, 22, 23, 24, 19), p);
			canvas.drawPath(buildPath(25, 26, 27, 28, 29, 30, 25, 26), p);
		}

		if (eye) {
			canvas.drawPath(buildPath(31, 32, 33, 34, 35, 36, 37, 38, 31, 32), p);
			canvas.drawPath(buildPath(41, 42, 43, 44, 45, 46, 47, 48, 41, 42), p);
		}

		if (nose) {
			// Nose path visits 49, 51 to 55, 50 and back to 49, starting between 49 and 51.
			canvas.drawPath(buildPath(49, 51, 52, 53, 54, 55, 50, 49, 51), p);
		}

		if (mouth) {
			// Outer mouth loop 56 to 65, then an inner loop through 66 to 68, 62 and 69 to 73;
			// both pass through 56 and 62.
			canvas.drawPath(buildPath(56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 56, 57), p);
			canvas.drawPath(buildPath(56, 66, 67, 68, 62, 69, 70, 71, 72, 73, 56, 66), p);
		}

		Paint p2 = new Paint();
		/** 해당 점들에 원그리기 */
		p2.setStyle(Paint.Style.FILL);
		p2.setColor(Color.WHITE);

		Paint strokeP = new Paint();
		strokeP.setStyle(Paint.Style.STROKE);
		strokeP.setColor(Color.BLACK);

		Paint fillP = new Paint();
		fillP.setStyle(Paint.Style.FILL);
		fillP.setColor(Color.LTGRAY);

		// points listed in displayPoints are skipped
		int pointIdx = 0;
		// pointIdx runs 1 to points.size() inside the loop; the inner scan leaves j equal to the
		// list length only when pointIdx is not listed.
		while (pointIdx++ < points.size()) {
			int j = 0;
			for (; j < displayPoints.length; ++j) {
				if (displayPoints[j] == pointIdx)
					break;
			}

			// The last condition keeps POINT_EDGE_FLAGS[pointIdx - 1] in range when the shape has
			// more points than the flag table.
			if (j == displayPoints.length && pointIdx != mod_index && pointIdx <= POINT_EDGE_FLAGS.length) {
				PointF center = getPoint(pointIdx);

				if (POINT_EDGE_FLAGS[pointIdx - 1] == 0) {
					canvas.drawCircle(center.x, center.y, 3f, strokeP);
					canvas.drawCircle(center.x, center.y, 2f, p2);
				} else {
					canvas.drawCircle(center.x, center.y, 1f, fillP);
				}
			}
		}

		// Crosshair comes after the markers so it lies on top.
		if (mod_index > 0) // 십자그리기
			drawCrosshair(canvas, getPoint(mod_index));
	}

	/**
	 * Flips the shape left to right across x = width / 2 and swaps left and right features, so
	 * each number keeps its side role; only x is reflected, y is copied.
	 */
	public void mirrorFace(int width, int height) {
		PointF faceCenter = new PointF(width / 2.f, height / 2.f);
		// Snapshot of every point: targets are overwritten while sources are still read, so
		// without it a later pair would read an already mirrored value.
		List<PointF> pTmp = new ArrayList<PointF>();

		for (int i = 0; i < points.size(); ++i) {
			PointF pt = new PointF();

			pt.set(points.get(i));
			pTmp.add(pt);
		}

		/** Face line */
		mirrorPoint(0, faceCenter, pTmp.get(12));
		mirrorPoint(1, faceCenter, pTmp.get(11));
		mirrorPoint(2, faceCenter, pTmp.get(10));
		mirrorPoint(3, faceCenter, pTmp.get(9));
		mirrorPoint(4, faceCenter, pTmp.get(8));
		mirrorPoint(5, faceCenter, pTmp.get(7));
		mirrorPoint(6, faceCenter, pTmp.get(6));
		mirrorPoint(7, faceCenter, pTmp.get(5));
		mirrorPoint(8, faceCenter, pTmp.get(4));
		mirrorPoint(9, faceCenter, pTmp.get(3));
		mirrorPoint(10, faceCenter, pTmp.get(2));
		mirrorPoint(11, faceCenter, pTmp.get(1));
		mirrorPoint(12, faceCenter, pTmp.get(0));

		// Points 14 to 18 reverse among themselves; point 16, at position 15, mirrors in place.
		mirrorPoint(13, faceCenter, pTmp.get(17));
		mirrorPoint(14, faceCenter, pTmp.get(16));
		mirrorPoint(15, faceCenter, pTmp.get(15));
		mirrorPoint(16, faceCenter, pTmp.get(14));
		mirrorPoint(17, faceCenter, pTmp.get(13));

		mirrorPoint(18, faceCenter, pTmp.get(25)); /** LEFT EYEBROW */
		mirrorPoint(19, faceCenter, pTmp.get(26));
		mirrorPoint(20, faceCenter, pTmp.get(27));
		mirrorPoint(21, faceCenter, pTmp.get(28));
		mirrorPoint(22, faceCenter, pTmp.get(29));
		mirrorPoint(23, faceCenter, pTmp.get(24));
		mirrorPoint(24, faceCenter, pTmp.get(23));

		mirrorPoint(25, faceCenter, pTmp.get(18)); /** RIGHT EYEBROW */
		mirrorPoint(26, faceCenter, pTmp.get(19));
		mirrorPoint(27, faceCenter, pTmp.get(20));
		mirrorPoint(28, faceCenter, pTmp.get(21));
		mirrorPoint(29, faceCenter, pTmp.get(22));

		mirrorPoint(30, faceCenter, pTmp.get(40)); /** LEFT EYE */
		mirrorPoint(31, faceCenter, pTmp.get(41));
		mirrorPoint(32, faceCenter, pTmp.get(42));
		mirrorPoint(33, faceCenter, pTmp.get(43));
		mirrorPoint(34, faceCenter, pTmp.get(44));
		mirrorPoint(35, faceCenter, pTmp.get(45));
		mirrorPoint(36, faceCenter, pTmp.get(46));
		mirrorPoint(37, faceCenter, pTmp.get(47));
		// Eyeball centers 39 and 40 trade places.
		mirrorPoint(38, faceCenter, pTmp.get(39));
		mirrorPoint(39, faceCenter, pTmp.get(38));

		mirrorPoint(40, faceCenter, pTmp.get(30)); /** RIGHT EYE */
		mirrorPoint(41, faceCenter, pTmp.get(31));
		mirrorPoint(42, faceCenter, pTmp.get(32));
		mirrorPoint(43, faceCenter, pTmp.get(33));
		mirrorPoint(44, faceCenter, pTmp.get(34));
		mirrorPoint(45, faceCenter, pTmp.get(35));
		mirrorPoint(46, faceCenter, pTmp.get(36));
		mirrorPoint(47, faceCenter, pTmp.get(37));

		mirrorPoint(48, faceCenter, pTmp.get(49)); /** NOSE */
		mirrorPoint(49, faceCenter, pTmp.get(48));
		mirrorPoint(50, faceCenter, pTmp.get(54));
		mirrorPoint(51, faceCenter, pTmp.get(53));
		mirrorPoint(52, faceCenter, pTmp.get(52));
		mirrorPoint(53, faceCenter, pTmp.get(51));
		mirrorPoint(54, faceCenter, pTmp.get(50));

		mirrorPoint(55, faceCenter, pTmp.get(61)); /** MOUTH */
		mirrorPoint(56, faceCenter, pTmp.get(60));
		mirrorPoint(57, faceCenter, pTmp.get(59));
		mirrorPoint(58, faceCenter, pTmp.get(58));
		mirrorPoint(59, faceCenter, pTmp.get(57));
		mirrorPoint(60, faceCenter, pTmp.get(56));
		mirrorPoint(61, faceCenter, pTmp.get(55));
		mirrorPoint(62, faceCenter, pTmp.get(64));
		mirrorPoint(63, faceCenter, pTmp.get(63));
		mirrorPoint(64, faceCenter, pTmp.get(62));
		mirrorPoint(65, faceCenter, pTmp.get(67));
		mirrorPoint(66, faceCenter, pTmp.get(66));
		mirrorPoint(67, faceCenter, pTmp.get(65));
		mirrorPoint(68, faceCenter, pTmp.get(72));
		mirrorPoint(69, faceCenter, pTmp.get(71));
		mirrorPoint(70, faceCenter, pTmp.get(70));
		mirrorPoint(71, faceCenter, pTmp.get(69));
		mirrorPoint(72, faceCenter, pTmp.get(68));
		mirrorPoint(73, faceCenter, pTmp.get(74));
		mirrorPoint(74, faceCenter, pTmp.get(73));

		// Radii swap to follow the eyeball centers.
		float radiusTmp = leftEyeballRadius;
		leftEyeballRadius = rightEyeballRadius;
		rightEyeballRadius = radiusTmp;

		// Since 39 and 40 swapped and were reflected, the rotation recalculate derives from them
		// comes out with the opposite sign.
		recalculate();
	}

	/**
	 * Parses "left,right": "12.5,14" gives 12.5 and 14. A null, empty or one-part string changes
	 * nothing, parts after the second are ignored, and a part that is not a number makes
	 * Float.valueOf throw NumberFormatException.
	 */
	public void setEyeballRadiusFromString(String eyeballPoints) {
		if (eyeballPoints == null || eyeballPoints.length() == 0)
			return;

		// The regex matches a literal comma.
		String[] radii = eyeballPoints.split("\\,");

		if (radii.length < 2)
			return;

		leftEyeballRadius = Float.valueOf(radii[0]).floatValue();
		rightEyeballRadius = Float.valueOf(radii[1]).floatValue();

		Logger.logFormatted("fromStringEyeballRadius : %f, %f", leftEyeballRadius, rightEyeballRadius);
	}

	/**
	 * Builds the upper or lower eye line, moved outward by DEFAULT_EYE_OFFSET.
	 * 
	 * @param isUpper
	 * @param isLeft
	 * @return
	 */
	public Path makeEyeLinePath(boolean isUpper, boolean isLeft) {
		Matrix mtx = new Matrix();
		Matrix invertMatrix = new Matrix();
		PointF rotateReference;
		int[] rotMapping;

		// The upper path runs 31 to 35 (or 41 to 45); the lower path takes 38, 37, 36 in between,
		// so both run the same way between the corners.
		if (isLeft) {
			rotateReference = midPoint(31, 35);
			if (isUpper)
				rotMapping = new int[]{ 31, 32, 33, 34, 35 };
			else
				rotMapping = new int[]{ 31, 38, 37, 36, 35 };
		} else {
			rotateReference = midPoint(41, 45);
			if (isUpper)
				rotMapping = new int[]{ 41, 42, 43, 44, 45 };
			else
				rotMapping = new int[]{ 41, 48, 47, 46, 45 };
		}

		// The eye is levelled by the face rotation, not its own angle, about the corners'
		// midpoint, so the vertical shift below is across the face's eye line.
		mtx.reset();

		/** 해당 중심에 대해 점회전적용 */
		mtx.postRotate(-(float) rotation, rotateReference.x, rotateReference.y);

		// x, y pairs in path order.
		float[] mapPoints = new float[rotMapping.length * 2];

		for (int i = 0; i < rotMapping.length; ++i) {
			mapPoints[i * 2] = getPoint(rotMapping[i]).x;
			mapPoints[i * 2 + 1] = getPoint(rotMapping[i]).y;
		}

		/** 점이동 */
		mtx.mapPoints(mapPoints);

		/** shift up for the upper line, down for the lower line, in the unrotated frame */
		for (int i = 0; i < rotMapping.length; ++i) {
			// Example: with rotation 0, an upper point at (50, 80) moves to (50, 76).
			if (isUpper) {
				mapPoints[i * 2 + 1] -= DEFAULT_EYE_OFFSET;
			} else {
				mapPoints[i * 2 + 1] += DEFAULT_EYE_OFFSET;
			}
		}

		// The inverse undoes the levelling, bringing the shifted points back into image
		// orientation.
		mtx.invert(invertMatrix);
		invertMatrix.mapPoints(mapPoints);

		Path path = new Path();
		path.reset();
		// Open polyline of five points; nothing closes it.
		path.moveTo(mapPoints[0], mapPoints[1]);

		for (int i = 1; i < rotMapping.length; ++i) {
			path.lineTo(mapPoints[i * 2], mapPoints[i * 2 + 1]);
		}

		return path;
	}

	/**
	 * Returns the selected eyeball radius as a truncated percent of that eye's corner-to-corner
	 * distance: radius 15 over distance 40 gives 37. With no eyeball selected it returns 50.
	 */
	public int getEyeballRadiusPercent() {
		if (selectedIndex < 0)
			return 50;

		if (selectedIndex == EYEBALL_INDICES[0])
			return (int) (leftEyeballRadius * 100.0 / distance(31, 35));
		else if (selectedIndex == EYEBALL_INDICES[1])
			return (int) (rightEyeballRadius * 100.0 / distance(41, 45));

		return 50;
	}

	/**
	 * Per point, target minus this; target must have at least as many points, since
	 * target.points.get(i) runs over this shape's count.
	 */
	public List<PointF> computeOffsetsTo(FaceShape target) {
		List<PointF> offsets = new ArrayList<PointF>();

		for (int i = 0; i < points.size(); ++i) {
			PointF ptOffset = new PointF(0, 0);
			PointF from = points.get(i);
			PointF to = target.points.get(i);

			ptOffset.x = to.x - from.x;
			ptOffset.y = to.y - from.y;

			offsets.add(ptOffset);
		}

		return offsets;
	}

	/**
	 * Square around eyeball center 39 or 40; the extra 1 before truncation pushes the right and
	 * bottom edges past the circle. Center (50.5, 40.2) with radius 10 gives (40, 30, 61, 51).
	 */
	public Rect getEyeballBounds(boolean isLeft) {
		float radius = isLeft ? leftEyeballRadius : rightEyeballRadius;
		PointF centerPt = isLeft ? getPoint(39) : getPoint(40);

		return new Rect((int) (centerPt.x - radius), (int) (centerPt.y - radius), (int) (centerPt.x + radius + 1f),
				(int) (centerPt.y + radius + 1f));
	}

	/**
	 * Closed path through the listed points, each shifted by -origin, filled even-odd; null for
	 * fewer than two numbers.
	 */
	public Path buildPathRelative(PointF origin, int... points) {
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		if (points.length < 2)
			return null;

		PointF pt = getPoint(points[0]);
		path.moveTo(pt.x - origin.x, pt.y - origin.y);

		for (int i = 1; i < points.length; ++i) {
			pt = getPoint(points[i]);

			path.lineTo(pt.x - origin.x, pt.y - origin.y);
		}

		path.close();
		return path;
	}

	/**
	 * Closed even-odd path through the listed points after mapping them all with mtx in one call;
	 * null for fewer than two numbers.
	 */
	public Path buildPathTransformed(Matrix mtx, int... points) {
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		if (points.length < 2)
			return null;

		float[] pointsTmp = new float[points.length * 2];

		for (int i = 0; i < points.length; ++i) {
			PointF pt = getPoint(points[i]);
			pointsTmp[i * 2] = pt.x;
			pointsTmp[i * 2 + 1] = pt.y;
		}

		mtx.mapPoints(pointsTmp);

		path.moveTo(pointsTmp[0], pointsTmp[1]);

		for (int i = 1; i < points.length; ++i) {
			path.lineTo(pointsTmp[i * 2], pointsTmp[i * 2 + 1]);
		}

		path.close();
		return path;
	}

	/**
	 * Open path that starts midway between the first two points and then visits every listed
	 * point, the first included; listing a loop and then its first two points again, as the draw
	 * methods do, closes the shape with every vertex between two segments. null for fewer than two
	 * numbers.
	 */
	public Path buildPath(int... points) {
		Path path = new Path();

		if (points.length < 2) {
			return null;
		}

		PointF pt = midPoint(points[0], points[1]);
		path.moveTo(pt.x, pt.y);

		for (int i = 0; i < points.length; ++i) {
			pt = getPoint(points[i]);
			path.lineTo(pt.x, pt.y);
		}

		return path;
	}

	/**
	 * Hit test over all points except the chosen CONTROL_POINTS list.
	 */
	public int hitTestPoints(Context context, float x, float y, float scaleFactor, boolean includeDetail) {
		int[] controlPoints = includeDetail ? CONTROL_POINTS_DETAIL : CONTROL_POINTS_BASIC;
		return hitTestIndices(context, x, y, scaleFactor, controlPoints);
	}

	/**
	 * Selects the lowest-numbered point not in indices whose square of half-side hitRadius
	 * contains (x, y) and sets the mode; on a miss it clears the selection to -1 and MODE_NONE.
	 * Returns the point number or -1.
	 */
	public int hitTestIndices(Context context, float x, float y, float scaleFactor, int[] indices) {
		Rect hitRect = new Rect();
		// Base radius is DensityUtil.toPixels for 12; when scaleFactor * 0.55 exceeds 1 the radius
		// is divided by it, so scaleFactor 4 divides it by 2.2, and it never drops below 1.
		float hitRadius = DensityUtil.toPixels(context, 12);
		if (scaleFactor * 0.55f > 1)
			hitRadius /= (scaleFactor * 0.55f);

		if (hitRadius < 1)
			hitRadius = 1;

		int pointIdx = 0;

		// points listed in indices are not hit-tested
		while (pointIdx < points.size()) {
			int j = 0;
			for (; j < indices.length; ++j) {
				// pointIdx is 0-based here, so pointIdx + 1 is compared with the 1-based list.
				if (indices[j] == pointIdx + 1)
					break;
			}

			if (j != indices.length) {
				++pointIdx;
				continue;
			}

			int currentIndex = pointIdx + 1;
			PointF pt = getPoint(currentIndex);

			hitRect.set((int) (pt.x - hitRadius), (int) (pt.y - hitRadius), (int) (pt.x + hitRadius),
					(int) (pt.y + hitRadius));

			// The touch coordinates are truncated to int, as are the square's edges.
			if (hitRect.contains((int) x, (int) y)) {
				selectedPosition.set(pt.x, pt.y);
				selectedIndex = currentIndex;
				updateModeFromSelection();

				return currentIndex;
			}
			++pointIdx;
		}

		selectedPosition.set(-1, -1);
		selectedIndex = -1;
		updateModeFromSelection();

		return -1;
	}

	/**
	 * Same selection flow as hitTestIndices, but with base 8 and checking only eyeball centers 39
	 * and 40 or all eye points 31 to 48, first match in list order.
	 */
	public int hitTestEyePoints(Context c, float tx, float ty, float factor, boolean midP70_points, boolean eyeball_points) {
		Rect rect = new Rect();
		float hitRadius = DensityUtil.toPixels(c, 8);
		if (factor * 0.55f > 1)
			hitRadius /= (factor * 0.55f);

		if (hitRadius < 1)
			hitRadius = 1;

		/**
		 * eyeball타격검사모형이면
		 */
		int[] selectPoints = null;
		if (eyeball_points)
			selectPoints = EYEBALL_INDICES;
		else
			selectPoints = EYE_POINT_INDICES;

		int i = 0;
		while (i < selectPoints.length) {
			int point = selectPoints[i++];
			// i was already advanced, so continue still moves on.
			if (point - 1 >= points.size())
				continue;

			PointF pt = getPoint(point);
			rect.set((int) (pt.x - hitRadius), (int) (pt.y - hitRadius), (int) (pt.x + hitRadius),
					(int) (pt.y + hitRadius));

			if (rect.contains((int) tx, (int) ty)) {
				selectedPosition.set(pt.x, pt.y);
				selectedIndex = point;
				updateModeFromSelection();

				return selectedIndex;
			}
		}

		selectedPosition.set(-1, -1);
		selectedIndex = -1;
		updateModeFromSelection();

		return -1;
	}

	public void refresh() {
		recalculate();
	}

	/**
	 * Sets each radius to 1.1 times the distance from the eyeball center to point 33 (left) or 43
	 * (right); a distance of 10 gives 11.
	 */
	public void resetEyeballRadius() {
		leftEyeballRadius = (float) (distance(39, 33) * 1.1);
		rightEyeballRadius = (float) (distance(40, 43) * 1.1);
	}

	/**
	 * Re-spaces every feature; eyes come before the face line, which reads eye points 31 and 41,
	 * and the mouth is re-spaced after the face line has read points 64 and 67.
	 */
	public void recalculateAll() {
		adjustEyes(true);
		adjustEyes(false);

		adjustFaceline();

		adjustEyebrows(true);
		adjustEyebrows(false);

		adjustNose();
		adjustMouth();
	}

	/**
	 * bLeft = true <=> 왼쪽눈 아니면 오른쪽눈
	 */
	public void adjustEyes(boolean bLeft) {
		// These are each eye's quarter points; while one of them is selected their heights are not
		// rewritten.
		int[] midPoints = { 32, 34, 36, 38 }, rightMidPoints = { 42, 44, 46, 48 };
		int[] eyeMapping;
		int innerPointIndex, outerPointIndex;
		int startIndex;

		if (bLeft) { // Left eye points processing
			// Left uses inner corner 35 and outer 31, right uses inner 41 and outer 45; the eye's
			// own axis sets the rotation.
			eyeMapping = LEFT_EYE_INDICES;
			innerPointIndex = 35;
			outerPointIndex = 31;
		} else { // Right eye points processing
			eyeMapping = RIGHT_EYE_INDICES;
			innerPointIndex = 41;
			outerPointIndex = 45;
			midPoints = rightMidPoints;
		}

		int i = 0;
		boolean isModifying = false;
		for (; i < midPoints.length; ++i) {
			if (selectedIndex == midPoints[i]) {
				isModifying = true;
				break;
			}
		}

		// startIndex turns a point number into its pair slot: point 35 has its x at (35 - 31) * 2
		// = 8.
		startIndex = eyeMapping[0];

		float[] pointsTmp = new float[eyeMapping.length * 2];
		Matrix mtx = new Matrix();

		for (i = 0; i < eyeMapping.length; ++i) {
			pointsTmp[i * 2] = getPoint(eyeMapping[i]).x;
			pointsTmp[i * 2 + 1] = getPoint(eyeMapping[i]).y;
		}

		PointF refPoint = midPoint(outerPointIndex, innerPointIndex);
		double rot = angle(outerPointIndex, innerPointIndex);

		mtx.reset();
		// Rotating by the negative angle(outer, inner) about the corners' midpoint levels the eye
		// so x spacing and heights can be set directly.
		mtx.postRotate(-(float) rot, refPoint.x, refPoint.y);
		mtx.mapPoints(pointsTmp);

		if (bLeft) {
			// x of the quarter points is always rewritten, even while one is dragged: at 1/4, 1/2
			// and 3/4 of the corner gap from 35 toward larger x. With x35 = 0 and x31 = 40, points
			// 34 and 36 land at 10, 33 and 37 at 20, 32 and 38 at 30.
			float xcenter = pointsTmp[(35 - startIndex) * 2];
			float xlength = Math.abs(pointsTmp[(31 - startIndex) * 2] - xcenter);

			pointsTmp[(34 - startIndex) * 2] = xcenter + xlength * 0.25f;
			pointsTmp[(36 - startIndex) * 2] = xcenter + xlength * 0.25f;

			pointsTmp[(33 - startIndex) * 2] = xcenter + xlength * 0.5f;
			pointsTmp[(37 - startIndex) * 2] = xcenter + xlength * 0.5f;

			pointsTmp[(32 - startIndex) * 2] = xcenter + xlength * 0.75f;
			pointsTmp[(38 - startIndex) * 2] = xcenter + xlength * 0.75f;

			// Heights come from middle points 33 and 37 as fixed fractions of their gap from
			// corner 35: y35 = 100 and y33 = 90 put 34 at 92.8 and 32 at 91.9. Selecting 37 skips
			// the upper pair, selecting 33 the lower pair.
			if (!isModifying) {
				float initialUp = pointsTmp[(35 - startIndex) * 2 + 1] - pointsTmp[(33 - startIndex) * 2 + 1];
				float initialDown = pointsTmp[(37 - startIndex) * 2 + 1] - pointsTmp[(35 - startIndex) * 2 + 1];

				if (selectedIndex != 37) {
					pointsTmp[(34 - startIndex) * 2 + 1] = pointsTmp[(35 - startIndex) * 2 + 1] - 0.72f * initialUp;
					pointsTmp[(32 - startIndex) * 2 + 1] = pointsTmp[(35 - startIndex) * 2 + 1] - 0.81f * initialUp;
				}

				if (selectedIndex != 33) {
					pointsTmp[(36 - startIndex) * 2 + 1] = pointsTmp[(35 - startIndex) * 2 + 1] + 0.73f * initialDown;
					pointsTmp[(38 - startIndex) * 2 + 1] = pointsTmp[(35 - startIndex) * 2 + 1] + 0.62f * initialDown;
				}

				// These ratios are computed only to log them.
				float v34 = Math.abs(pointsTmp[(35 - startIndex) * 2 + 1] - pointsTmp[(34 - startIndex) * 2 + 1]);
				float v32 = Math.abs(pointsTmp[(35 - startIndex) * 2 + 1] - pointsTmp[(32 - startIndex) * 2 + 1]);
				float v36 = Math.abs(pointsTmp[(36 - startIndex) * 2 + 1] - pointsTmp[(35 - startIndex) * 2 + 1]);

				float v37 = Math.abs(pointsTmp[(38 - startIndex) * 2 + 1] - pointsTmp[(35 - startIndex) * 2 + 1]);

				Logger.logFormatted("#### ratio-> 34: %f / 32 : %f, 36 : %f, 37 : %f", v34 / initialUp, v32 / initialUp,
						v36 / initialDown, v37 / initialDown);
			}
		} else {
			// Right eye spacing starts at 41: 42 and 48 at 1/4, 43 and 47 at 1/2, 44 and 46 at
			// 3/4.
			float xcenter = pointsTmp[(41 - startIndex) * 2];
			float xlength = Math.abs(pointsTmp[(45 - startIndex) * 2] - xcenter);

			pointsTmp[(42 - startIndex) * 2] = xcenter + xlength * 0.25f;
			pointsTmp[(48 - startIndex) * 2] = xcenter + xlength * 0.25f;

			pointsTmp[(43 - startIndex) * 2] = xcenter + xlength * 0.5f;
			pointsTmp[(47 - startIndex) * 2] = xcenter + xlength * 0.5f;

			pointsTmp[(44 - startIndex) * 2] = xcenter + xlength * 0.75f;
			pointsTmp[(46 - startIndex) * 2] = xcenter + xlength * 0.75f;

			if (!isModifying) {
				// Here heights are measured from point 45, with the same fractions as the left
				// eye; selecting 47 or 43 skips the upper or lower pair.
				float initialUp = pointsTmp[(45 - startIndex) * 2 + 1] - pointsTmp[(43 - startIndex) * 2 + 1];
				float initialDown = pointsTmp[(47 - startIndex) * 2 + 1] - pointsTmp[(45 - startIndex) * 2 + 1];

				if (selectedIndex != 47) {
					pointsTmp[(44 - startIndex) * 2 + 1] = pointsTmp[(45 - startIndex) * 2 + 1] - 0.72f * initialUp;
					pointsTmp[(42 - startIndex) * 2 + 1] = pointsTmp[(45 - startIndex) * 2 + 1] - 0.81f * initialUp;
				}

				if (selectedIndex != 43) {
					pointsTmp[(46 - startIndex) * 2 + 1] = pointsTmp[(45 - startIndex) * 2 + 1] + 0.73f * initialDown;
					pointsTmp[(48 - startIndex) * 2 + 1] = pointsTmp[(45 - startIndex) * 2 + 1] + 0.62f * initialDown;
				}
			}
		}

		mtx.reset();
		// Same pivot and opposite angle return the points to image orientation.
		mtx.postRotate(+(float) rot, refPoint.x, refPoint.y);
		mtx.mapPoints(pointsTmp);

		/** 원래의 배렬에 점위치들을 복사한다. */
		for (i = 0; i < eyeMapping.length; ++i) {
			int idx = eyeMapping[i] - 1;
			PointF pt = new PointF(pointsTmp[i * 2], pointsTmp[i * 2 + 1]);

			// Stores new PointF objects at position number minus one, replacing the old ones;
			// eyeball center 39 or 40 passes through both rotations and comes back where it was,
			// up to rounding.
			points.set(idx, pt);
		}
	}

	/**
	 * Levels each eyebrow by the angle between its end points (24 and 21, or 25 and 28) and sets
	 * only the x of the inner points to thirds of that span; y is kept.
	 */
	protected void adjustEyebrows(boolean bLeft) {
		int[] leftMapping = { 19, 20, 21, 22, 23, 24 }, rightMapping = { 25, 26, 27, 28, 29, 30 };
		int startIndex;
		int[] mapping;
		PointF refPoint;
		double rot;

		if (bLeft) { /** Left eyebrow points processing */
			refPoint = midPoint(24, 21);
			rot = angle(24, 21);
			startIndex = 19;
			mapping = leftMapping;
		} else { /** Right eyebrow processing */
			refPoint = midPoint(25, 28);
			rot = angle(25, 28);
			startIndex = 25;
			mapping = rightMapping;
		}

		float[] pointsTmp = new float[mapping.length * 2];
		Matrix mtx = new Matrix();

		for (int i = 0; i < mapping.length; ++i) {
			pointsTmp[i * 2] = getPoint(mapping[i]).x;
			pointsTmp[i * 2 + 1] = getPoint(mapping[i]).y;
		}

		mtx.reset();
		mtx.postRotate(-(float) rot, refPoint.x, refPoint.y);
		mtx.mapPoints(pointsTmp);

		if (bLeft) {
			// With x21 = 0 and x24 = 30 in the level frame, points 20 and 22 go to 10 and points
			// 19 and 23 to 20.
			float xlength = PointArrayUtil.getX(pointsTmp, 24, startIndex) - PointArrayUtil.getX(pointsTmp, 21, startIndex);
			PointArrayUtil.setX(pointsTmp, 20, startIndex, PointArrayUtil.getX(pointsTmp, 21, startIndex) + xlength / 3);
			PointArrayUtil.setX(pointsTmp, 22, startIndex, PointArrayUtil.getX(pointsTmp, 21, startIndex) + xlength / 3);
			PointArrayUtil.setX(pointsTmp, 19, startIndex, PointArrayUtil.getX(pointsTmp, 21, startIndex) + xlength * 2 / 3);

			PointArrayUtil.setX(pointsTmp, 23, startIndex, PointArrayUtil.getX(pointsTmp, 21, startIndex) + xlength * 2 / 3);
		} else {
			// Right eyebrow: 26 and 30 at one third from 25 toward 28, 27 and 29 at two thirds.
			float xlength = PointArrayUtil.getX(pointsTmp, 28, startIndex) - PointArrayUtil.getX(pointsTmp, 25, startIndex);

			PointArrayUtil.setX(pointsTmp, 26, startIndex, PointArrayUtil.getX(pointsTmp, 25, startIndex) + xlength / 3);
			PointArrayUtil.setX(pointsTmp, 30, startIndex, PointArrayUtil.getX(pointsTmp, 25, startIndex) + xlength / 3);
			PointArrayUtil.setX(pointsTmp, 27, startIndex, PointArrayUtil.getX(pointsTmp, 25, startIndex) + xlength * 2 / 3);

			PointArrayUtil.setX(pointsTmp, 29, startIndex, PointArrayUtil.getX(pointsTmp, 25, startIndex) + xlength * 2 / 3);
		}

		mtx.reset();
		mtx.postRotate((float) rot, refPoint.x, refPoint.y);
		mtx.mapPoints(pointsTmp);

		/** 원래의 배렬에 점위치들을 복사한다. */
		for (int i = 0; i < mapping.length; ++i) {
			int idx = mapping[i] - 1;
			PointF pt = new PointF(pointsTmp[i * 2], pointsTmp[i * 2 + 1]);
			points.set(idx, pt);
		}
	}

	/**
	 * Re-spaces face line points 1 to 18 in the face frame, levelled by rotation about center,
	 * with the eye and mouth centers as height anchors. Point 7 is never moved and anchors the
	 * lower points.
	 */
	protected void adjustFaceline() {
		int[] faceLineMapping = FACELINE_INDICES;
		int startIndex = faceLineMapping[0];

		float[] pointsTmp = new float[faceLineMapping.length * 2];
		Matrix mtx = new Matrix();

		/** Face Line Points */
		for (int i = 0; i < faceLineMapping.length; ++i) {
			pointsTmp[i * 2] = getPoint(faceLineMapping[i]).x;
			pointsTmp[i * 2 + 1] = getPoint(faceLineMapping[i]).y;
		}

		PointF refPt = center;
		double rot = rotation;

		mtx.reset();
		mtx.postRotate(-(float) rot, refPt.x, refPt.y);
		// The eye center (midpoint of 31 and 41) and the mouth center (midpoint of 64 and 67) go
		// through the same matrix so their heights compare with the face line's.
		mtx.mapPoints(pointsTmp);

		float[] eyeCenterTmp = new float[2];
		PointF pEyeCenter = midPoint(31, 41);
		eyeCenterTmp[0] = pEyeCenter.x;
		eyeCenterTmp[1] = pEyeCenter.y;

		mtx.mapPoints(eyeCenterTmp);

		float[] mouthCenterTmp = new float[2];
		PointF pMouthCenter = midPoint(64, 67);
		mouthCenterTmp[0] = pMouthCenter.x;
		mouthCenterTmp[1] = pMouthCenter.y;

		mtx.mapPoints(mouthCenterTmp);

		/** Face Base Point */
		float base_width = PointArrayUtil.getX(pointsTmp, 7, startIndex) - PointArrayUtil.getX(pointsTmp, 5, startIndex);
		// base_height is the gap from the mouth height down to point 7; y7 = 300 and mouth y 200
		// give 100, putting 6 and 8 at y 291 and 5 and 9 at y 252.
		float base_height = PointArrayUtil.getY(pointsTmp, 7, startIndex) - mouthCenterTmp[1];

		// Point 6 sits 53% of the way from 5 to 7 in x; point 8 sits 53% of the way from 9 toward
		// 7.
		PointArrayUtil.setX(pointsTmp, 6, startIndex, PointArrayUtil.getX(pointsTmp, 5, startIndex) + base_width * 0.53f);
		PointArrayUtil.setY(pointsTmp, 6, startIndex, PointArrayUtil.getY(pointsTmp, 7, startIndex) - base_height * 0.09f);

		float right_base_width = PointArrayUtil.getX(pointsTmp, 9, startIndex) - PointArrayUtil.getX(pointsTmp, 7, startIndex);
		PointArrayUtil.setX(pointsTmp, 8, startIndex, PointArrayUtil.getX(pointsTmp, 9, startIndex) - right_base_width * 0.53f);
		PointArrayUtil.setY(pointsTmp, 8, startIndex, PointArrayUtil.getY(pointsTmp, 7, startIndex) - base_height * 0.09f);

		// Points 4 and 10 go level with the mouth center.
		PointArrayUtil.setY(pointsTmp, 4, startIndex, mouthCenterTmp[1]);
		PointArrayUtil.setY(pointsTmp, 10, startIndex, mouthCenterTmp[1]);

		PointArrayUtil.setY(pointsTmp, 5, startIndex, PointArrayUtil.getY(pointsTmp, 7, startIndex) - base_height * 0.48f);
		PointArrayUtil.setY(pointsTmp, 9, startIndex, PointArrayUtil.getY(pointsTmp, 7, startIndex) - base_height * 0.48f);

		// Points 1 and 13 sit level with the eye center, 2 and 12 a third of the way down to the
		// mouth height, 3 and 11 two thirds; eye y 100 and mouth y 190 give 130 and 160.
		float center_height = mouthCenterTmp[1] - eyeCenterTmp[1];
		PointArrayUtil.setY(pointsTmp, 1, startIndex, eyeCenterTmp[1]);
		PointArrayUtil.setY(pointsTmp, 13, startIndex, eyeCenterTmp[1]);

		PointArrayUtil.setY(pointsTmp, 2, startIndex, eyeCenterTmp[1] + center_height / 3);
		PointArrayUtil.setY(pointsTmp, 12, startIndex, eyeCenterTmp[1] + center_height / 3);

		PointArrayUtil.setY(pointsTmp, 3, startIndex, eyeCenterTmp[1] + center_height * 2 / 3);
		PointArrayUtil.setY(pointsTmp, 11, startIndex, eyeCenterTmp[1] + center_height * 2 / 3);

		// Forehead Point
		float forehead_height = eyeCenterTmp[1] - PointArrayUtil.getY(pointsTmp, 16, startIndex);

		// Point 16 takes the eye center's x before the two forehead widths are measured from it;
		// its y, used for forehead_height, is left as it was.
		PointArrayUtil.setX(pointsTmp, 16, startIndex, eyeCenterTmp[0]);

		float forehead_width = PointArrayUtil.getX(pointsTmp, 16, startIndex) - PointArrayUtil.getX(pointsTmp, 18, startIndex);

		// Points 17 and 15 sit 52% of the way from 16 toward 18 and 14, at 90.6% of the forehead
		// height above the eye center; 18 and 14 at 45.6%. Forehead height 100 with eye y 200 puts
		// 17 and 15 at y 109.4 and 18 and 14 at y 154.4.
		PointArrayUtil.setX(pointsTmp, 17, startIndex, PointArrayUtil.getX(pointsTmp, 16, startIndex) - 0.52f * forehead_width);
		PointArrayUtil.setY(pointsTmp, 17, startIndex, eyeCenterTmp[1] - 0.906f * forehead_height);

		float forehead_right_width = PointArrayUtil.getX(pointsTmp, 14, startIndex) - PointArrayUtil.getX(pointsTmp, 16, startIndex);
		PointArrayUtil.setX(pointsTmp, 15, startIndex, PointArrayUtil.getX(pointsTmp, 16, startIndex) + 0.52f * forehead_right_width);
		PointArrayUtil.setY(pointsTmp, 15, startIndex, eyeCenterTmp[1] - 0.906f * forehead_height);

		PointArrayUtil.setY(pointsTmp, 18, startIndex, eyeCenterTmp[1] - 0.456f * forehead_height);
		PointArrayUtil.setY(pointsTmp, 14, startIndex, eyeCenterTmp[1] - 0.456f * forehead_height);

		// From here to the back rotation the code only logs ratios.
		Logger.logOperation("--start faceline-------------------------------------------------------------");
		logRatio(pointsTmp, PointArrayUtil.getY(pointsTmp, 7, startIndex), 6, 8, startIndex, forehead_height);
		logRatio(pointsTmp, PointArrayUtil.getY(pointsTmp, 7, startIndex), 5, 9, startIndex, forehead_height);

		float v6x = (PointArrayUtil.getX(pointsTmp, 7, startIndex) - PointArrayUtil.getX(pointsTmp, 6, startIndex)) / forehead_right_width;
		Logger.logFormatted("6x : %f", v6x);

		Logger.logOperation("\t/////////////////////////////////////");
		logRatio(pointsTmp, eyeCenterTmp[1], 18, 14, startIndex, eyeCenterTmp[1] - PointArrayUtil.getY(pointsTmp, 16, startIndex));
		logRatio(pointsTmp, eyeCenterTmp[1], 17, 15, startIndex, eyeCenterTmp[1] - PointArrayUtil.getY(pointsTmp, 16, startIndex));

		float v17x = (PointArrayUtil.getX(pointsTmp, 16, startIndex) - PointArrayUtil.getX(pointsTmp, 17, startIndex))
				/ (PointArrayUtil.getX(pointsTmp, 16, startIndex) - PointArrayUtil.getX(pointsTmp, 18, startIndex));
		Logger.logFormatted("17x : %f", v17x);

		mtx.reset();
		// Turning back by +rotation about the same center.
		mtx.postRotate((float) rot, refPt.x, refPt.y);
		mtx.mapPoints(pointsTmp);

		/** 원래의 배렬에 점위치들을 복사한다. */
		for (int i = 0; i < faceLineMapping.length; ++i) {
			int idx = faceLineMapping[i] - 1;
			PointF pt = new PointF(pointsTmp[i * 2], pointsTmp[i * 2 + 1]);
			points.set(idx, pt);
		}
	}

	/*
	 * Re-spaces the mouth points in the frame of the mouth corners.
	 */
	protected void adjustMouth() {
		// Levels the mouth by the angle between corners 62 and 56 about their midpoint, then sets
		// the in-between points in that frame.
		int[] mouthMapping = MOUTH_INDICES;

		PointF refPt = midPoint(62, 56);
		double rot = angle(62, 56);

		float[] pointsTmp = new float[mouthMapping.length * 2];
		Matrix mtx = new Matrix();

		/** Mouth Line Points */
		for (int i = 0; i < mouthMapping.length; ++i) {
			pointsTmp[i * 2] = getPoint(mouthMapping[i]).x;
			pointsTmp[i * 2 + 1] = getPoint(mouthMapping[i]).y;
		}

		mtx.reset();
		mtx.postRotate(-(float) rot, refPt.x, refPt.y);
		mtx.mapPoints(pointsTmp);

		// PointArrayUtil calls take 56 as the first mouth number. mouth_move is the height gap
		// from point 58 to 64.
		float mouth_move = PointArrayUtil.getY(pointsTmp, 64, 56) - PointArrayUtil.getY(pointsTmp, 58, 56);
		// 59
		PointArrayUtil.setX(pointsTmp, 59, 56, (PointArrayUtil.getX(pointsTmp, 58, 56) + PointArrayUtil.getX(pointsTmp, 60, 56)) / 2);
		// Point 59 goes midway in x between 58 and 60 and a quarter of mouth_move below 58.
		PointArrayUtil.setY(pointsTmp, 59, 56, PointArrayUtil.getY(pointsTmp, 58, 56) + mouth_move * 0.25f);
		// 64
		PointArrayUtil.setX(pointsTmp, 64, 56, refPt.x);
		// 67
		PointArrayUtil.setX(pointsTmp, 67, 56, refPt.x);
		// 71
		PointArrayUtil.setX(pointsTmp, 71, 56, refPt.x);
		// 57
		PointArrayUtil.setX(pointsTmp, 57, 56, (PointArrayUtil.getX(pointsTmp, 56, 56) + PointArrayUtil.getX(pointsTmp, 58, 56)) / 2);
		// Points 57, 61, 65, 63, 66 and 68 become midpoints of their neighbours; 65 and 63 read
		// 64, and 66 and 68 read 67, only after those were moved to refPt.x, the pivot's x, which
		// the rotation leaves in place.
		PointArrayUtil.setY(pointsTmp, 57, 56, (PointArrayUtil.getY(pointsTmp, 56, 56) + PointArrayUtil.getY(pointsTmp, 58, 56)) / 2);
		// 61
		PointArrayUtil.setX(pointsTmp, 61, 56, (PointArrayUtil.getX(pointsTmp, 60, 56) + PointArrayUtil.getX(pointsTmp, 62, 56)) / 2);
		PointArrayUtil.setY(pointsTmp, 61, 56, (PointArrayUtil.getY(pointsTmp, 60, 56) + PointArrayUtil.getY(pointsTmp, 62, 56)) / 2);
		// 65
		PointArrayUtil.setX(pointsTmp, 65, 56, (PointArrayUtil.getX(pointsTmp, 56, 56) + PointArrayUtil.getX(pointsTmp, 64, 56)) / 2);
		PointArrayUtil.setY(pointsTmp, 65, 56, (PointArrayUtil.getY(pointsTmp, 56, 56) + PointArrayUtil.getY(pointsTmp, 64, 56)) / 2);
		// 63
		PointArrayUtil.setX(pointsTmp, 63, 56, (PointArrayUtil.getX(pointsTmp, 64, 56) + PointArrayUtil.getX(pointsTmp, 62, 56)) / 2);
		PointArrayUtil.setY(pointsTmp, 63, 56, (PointArrayUtil.getY(pointsTmp, 64, 56) + PointArrayUtil.getY(pointsTmp, 62, 56)) / 2);
		// 66
		PointArrayUtil.setX(pointsTmp, 66, 56, (PointArrayUtil.getX(pointsTmp, 56, 56) + PointArrayUtil.getX(pointsTmp, 67, 56)) / 2);
		PointArrayUtil.setY(pointsTmp, 66, 56, (PointArrayUtil.getY(pointsTmp, 56, 56) + PointArrayUtil.getY(pointsTmp, 67, 56)) / 2);
		// 68
		PointArrayUtil.setX(pointsTmp, 68, 56, (PointArrayUtil.getX(pointsTmp, 67, 56) + PointArrayUtil.getX(pointsTmp, 62, 56)) / 2);
		PointArrayUtil.setY(pointsTmp, 68, 56, (PointArrayUtil.getY(pointsTmp, 67, 56) + PointArrayUtil.getY(pointsTmp, 62, 56)) / 2);

		// 73
		float wideWidth = PointArrayUtil.getX(pointsTmp, 71, 56) - PointArrayUtil.getX(pointsTmp, 56, 56);
		// Points 73 and 72 sit at a third and two thirds of the x gap from 56 to 71, at 55% and
		// 91% of its height gap: 56 at (0, 0) and 71 at (30, 20) give 73 at (10, 11) and 72 at
		// (20, 18.2).
		float wideHeight = PointArrayUtil.getY(pointsTmp, 71, 56) - PointArrayUtil.getY(pointsTmp, 56, 56);

		PointArrayUtil.setX(pointsTmp, 73, 56, PointArrayUtil.getX(pointsTmp, 56, 56) + wideWidth / 3);
		PointArrayUtil.setY(pointsTmp, 73, 56, PointArrayUtil.getY(pointsTmp, 56, 56) + wideHeight * 0.55f);

		PointArrayUtil.setX(pointsTmp, 72, 56, PointArrayUtil.getX(pointsTmp, 56, 56) + wideWidth * 2 / 3);
		PointArrayUtil.setY(pointsTmp, 72, 56, PointArrayUtil.getY(pointsTmp, 56, 56) + wideHeight * 0.91f);

		// 69
		wideWidth = PointArrayUtil.getX(pointsTmp, 62, 56) - PointArrayUtil.getX(pointsTmp, 71, 56);
		// Same rule from corner 62: 69 and 70 at a third and two thirds of the way toward 71.
		wideHeight = PointArrayUtil.getY(pointsTmp, 71, 56) - PointArrayUtil.getY(pointsTmp, 62, 56);

		PointArrayUtil.setX(pointsTmp, 69, 56, PointArrayUtil.getX(pointsTmp, 62, 56) - wideWidth / 3);
		PointArrayUtil.setY(pointsTmp, 69, 56, PointArrayUtil.getY(pointsTmp, 62, 56) + wideHeight * 0.55f);

		PointArrayUtil.setX(pointsTmp, 70, 56, PointArrayUtil.getX(pointsTmp, 62, 56) - wideWidth * 2 / 3);
		PointArrayUtil.setY(pointsTmp, 70, 56, PointArrayUtil.getY(pointsTmp, 62, 56) + wideHeight * 0.91f);

		mtx.reset();
		mtx.postRotate((float) rot, refPt.x, refPt.y);
		mtx.mapPoints(pointsTmp);

		/** 원래의 배렬에 점위치들을 복사한다. */
		for (int i = 0; i < mouthMapping.length; ++i) {
			int idx = mouthMapping[i] - 1;
			PointF pt = new PointF(pointsTmp[i * 2], pointsTmp[i * 2 + 1]);
			points.set(idx, pt);
		}
	}

	protected void adjustNose() {
	}

	/*
	 * 일부 기관의 이동이후에 필요한 보충적인 처리를 실시
	 */
	public void applyCurrentMode() {
		// Eye and mouth modes also redo the face line, since adjustFaceline takes its heights from
		// points 31, 41, 64 and 67.
		switch (currentMode) {
		case MODE_NONE:
			break;
		case MODE_FACELINE:
			adjustFaceline();
			break;
		case MODE_LEFT_EYEBROW:
			adjustEyebrows(true);
			break;
		case MODE_LEFT_EYE:
			adjustEyes(true);
			adjustFaceline();
			break;
		case MODE_RIGHT_EYEBROW:
			adjustEyebrows(false);
			break;
		case MODE_RIGHT_EYE:
			adjustEyes(false);
			adjustFaceline();
			break;
		case MODE_NOSE:
			adjustNose();
			break;
		case MODE_MOUTH:
			adjustMouth();
			adjustFaceline();
			break;
		}
	}

	/**
	 * Rebuilds reference points 74 and 75 from eye points 36 and 46 with points 56 and 62, as the
	 * base-shape constructor does: in the level frame each takes the eye point's x and the height
	 * halfway to its partner.
	 */
	public void updateEyeCenters() {
		Matrix mtx = new Matrix();

		/** eye and mouth points that give the two reference points */
		float[] pointsAux = toFloatArray(getPoint(36), getPoint(56),
				getPoint(46), getPoint(62)
		);

		/**
		 * 점회전차감: rotate back to the unrotated frame
		 */
		mtx.reset();
		mtx.postRotate(-(float) rotation, center.x, center.y);
		mtx.mapPoints(pointsAux);

		PointF pt = new PointF();
		pt.x = pointsAux[0];
		pt.y = (pointsAux[1] + pointsAux[3]) / 2f;

		PointF pt2 = new PointF();
		pt2.x = pointsAux[4];
		pt2.y = (pointsAux[5] + pointsAux[7]) / 2f;

		// The first four slots are reused so one mapPoints call turns both results back.
		pointsAux[0] = pt.x;
		pointsAux[1] = pt.y;
		pointsAux[2] = pt2.x;
		pointsAux[3] = pt2.y;

		/**
		 * 점이동의 역회전
		 */
		mtx.reset();
		mtx.postRotate((float) rotation, center.x, center.y);
		mtx.mapPoints(pointsAux);

		pt.set(pointsAux[0], pointsAux[1]);
		pt2.set(pointsAux[2], pointsAux[3]);

		PointF leftEye = getPoint(74);
		PointF rightEye = getPoint(75);
		// Written through the objects getPoint returns, not replaced in the list.
		leftEye.set(pt);
		rightEye.set(pt2);
	}
	
	/**
	 * 새 각도로 돌려준다.
	 * 
	 * @param newAngle
	 */

	public void rotate(double newAngle) {

		// An empty shape is left alone.
		if (points.size() == 0)
			return;

		/** 회전각 변화량 얻는다. */
		double angleDelta = newAngle - rotation;

		/** 점회전 */
		Matrix mtx = new Matrix();
		mtx.reset();
		// Only the change is applied, about center: from rotation 10 to newAngle 25 the points
		// turn by 15 degrees.
		mtx.postRotate((float) angleDelta, center.x, center.y);

		float[] pointsTmp = new float[points.size() * 2];

		for (int i = 0; i < points.size(); ++i) {
			PointF pt = points.get(i);
			pointsTmp[i * 2] = pt.x;
			pointsTmp[i * 2 + 1] = pt.y;
		}

		mtx.mapPoints(pointsTmp);
		// transformPoints receives the mapped pairs in point order.
		transformPoints(pointsTmp);
	}

	/** Recomputes the derived measures and centers, then re-spaces the feature points. */
	@Override
	protected void recalculate() {
		// Nothing is derived from an empty shape.
		if (points.size() == 0)
			return;

		// faceWidth is the distance from point 3 to 11, faceHeight from point 16 to 7.
		faceWidth = distance(3, 11);
		faceHeight = distance(16, 7);

		/** 눈동자 사이 기울기를 도 단위로 얻는다. */
		PointF rightEye = getPoint(40);
		PointF leftEye = getPoint(39);

		// rotation is the angle in degrees of the line from eyeball center 39 to 40: (100, 100) to
		// (200, 110) gives atan2(10, 100), about 5.71.
		rotation = Math.atan2(rightEye.y - leftEye.y, rightEye.x - leftEye.x) * 180 / Math.PI;

		/**얼굴의 중심점들을 재설정한다. */
		leftEyeCenter = midPoint(31, 35);
		rightEyeCenter = midPoint(41, 45);
		eyesCenter = midPoint(31, 41);

		PointF distPoint = average(midPoint(50, 49), midPoint(54, 52));
		noseCenter = new PointF(distPoint.x, distPoint.y);

		// x from the corners' midpoint, y from the midpoint of 59 and 71.
		mouthCenter = new PointF(midPoint(62, 56).x, midPoint(59, 71).y);

		center = average(midPoint(33, 43), midPoint(72, 70));

		// A zero radius, as fields start out, is replaced from the eye geometry before re-spacing.
		if (leftEyeballRadius == 0 || rightEyeballRadius == 0)
			resetEyeballRadius();

		// Re-spacing runs last, so rotation and the centers above come from the points as they
		// were before it moved them.
		recalculateAll();
	}

	/**
	 * Replaces this shape's points with new copies of the source's, copies size, offset and radii,
	 * then recalculates.
	 */
	public void copyFrom(FaceShape source) {
		points.clear();

		for (int i = 0; i < source.points.size(); ++i) {
			PointF newpt = new PointF(source.points.get(i).x, source.points.get(i).y);
			points.add(newpt);
		}

		setSize(source.width, source.height, source.depth);
		setOffset(source.offsetX, source.offsetY);

		// Radii are copied before recalculate so its zero check sees the source's values.
		leftEyeballRadius = source.leftEyeballRadius;
		rightEyeballRadius = source.rightEyeballRadius;

		recalculate();
	}

	/**
	 * Counterpart of setEyeballRadiusFromString: radii 12.5 and 14.0 give "12.5,14.0".
	 */
	public String eyeballRadiusToString() {
		return String.valueOf(leftEyeballRadius) + "," + String.valueOf(rightEyeballRadius);
	}

	/**
	 * Sets the selected eyeball's radius to value percent of that eye's corner distance: 50 with a
	 * distance of 30 gives 15. With neither 39 nor 40 selected only the log line runs.
	 */
	public void setEyeballRadiusPercent(int value) {
		double multFactor = ((double) value) / 100.f;

		if (selectedIndex == EYEBALL_INDICES[0])
			leftEyeballRadius = (float) (distance(31, 35) * multFactor);
		else if (selectedIndex == EYEBALL_INDICES[1])
			rightEyeballRadius = (float) (distance(41, 45) * multFactor);

		Logger.logFormatted("EyeballRadius : %f,  %f", leftEyeballRadius, rightEyeballRadius);
	}

	/**
	 * Multiplies every coordinate and truncates it to a whole number: x = 10.7 with sx = 0.5
	 * becomes 5. Both radii follow sy only, then recalculate runs.
	 */
	@Override
	public void scale(float sx, float sy) {
		for (int i = 0; i < points.size(); ++i) {
			points.get(i).x = (int) (points.get(i).x * sx);
			points.get(i).y = (int) (points.get(i).y * sy);
		}

		leftEyeballRadius *= sy;
		rightEyeballRadius *= sy;

		recalculate();
	}

	/**
	 * Places the selected point at its anchor plus half the drag, so dx = 20 moves it 10. Calls do
	 * not accumulate, so dx and dy count from when the anchor was saved; nothing is recalculated
	 * here.
	 */
	public void moveSelectedPoint(float dx, float dy) {
		if (selectedIndex <= 0)
			return;

		PointF pt = getPoint(selectedIndex);
		pt.x = selectedPosition.x + dx / 2.f;
		pt.y = selectedPosition.y + dy / 2.f;
	}

	/**
	 * Stores the selected point's current position as the anchor moveSelectedPoint adds to.
	 */
	public void saveSelectedPosition() {
		if (selectedIndex <= 0)
			return;

		PointF pt = getPoint(selectedIndex);
		selectedPosition.x = pt.x;
		selectedPosition.y = pt.y;
	}

	/**
	 * arrayPoints holds x, y pairs for every point by number, point n at slots 2(n-1) and
	 * 2(n-1)+1; only the listed numbers are copied, in place, before recalculate.
	 */
	public void setPointsFromArray(float[] arrayPoints, List<Integer> indices) {
		for (int i = 0; i < indices.size(); ++i) {
			int index = indices.get(i);
			PointF pt = getPoint(index);
			int offset = (index - 1) * 2;
			pt.x = arrayPoints[offset];
			pt.y = arrayPoints[offset + 1];
		}

		recalculate();
	}
	
	/** Draws the eye points rotated back by the face rotation around the eyes center, logging each one.
	 *  @param canvas*/
	public void drawEyePoints(Canvas canvas) {
		Paint strokeP = new Paint();
		strokeP.setStyle(Paint.Style.FILL);
		strokeP.setColor(Color.WHITE);

		float[] pointsAux = new float[EYE_POINT_INDICES.length * 2];
		Matrix mtx = new Matrix();

		mtx.reset();
		// The pivot here is eyesCenter, not center.
		mtx.postRotate(-(float) rotation, eyesCenter.x, eyesCenter.y);

		for (int i = 0; i < EYE_POINT_INDICES.length; ++i) {
			pointsAux[2 * i] = getPoint(EYE_POINT_INDICES[i]).x;
			pointsAux[2 * i + 1] = getPoint(EYE_POINT_INDICES[i]).y;

			Logger.logFormatted("eye_point : %d, xy : [%f/%f]", EYE_POINT_INDICES[i], pointsAux[2 * i],
					pointsAux[2 * i + 1]);
		}

		mtx.mapPoints(pointsAux);

		for (int i = 0; i < EYE_POINT_INDICES.length; ++i) {
			canvas.drawCircle(pointsAux[2 * i], pointsAux[2 * i + 1], 3.f, strokeP);
			Logger.logFormatted(" -> mod_point : %f/%f", pointsAux[2 * i], pointsAux[2 * i + 1]);
		}
	}
	
	/**
	 * Draws every point as a dot, rotated back by the face rotation around the center.
	 * @param canvas
	 */
	public void drawPointDots(Canvas canvas) {
		// Pairs are taken in point order, so slot pair i holds point i + 1.
		float[] pointsAux = new float[points.size() * 2];
		Matrix mtx = new Matrix();

		mtx.reset();
		mtx.postRotate(-(float) rotation, center.x, center.y);

		for (int i = 0; i < points.size(); ++i) {
			PointF pt = getPoint(i + 1);

			pointsAux[2 * i] = pt.x;
			pointsAux[2 * i + 1] = pt.y;
		}
		mtx.mapPoints(pointsAux);

		Paint numPaint = new Paint();
		numPaint.setStyle(Paint.Style.FILL);
		numPaint.setColor(Color.WHITE);

		for (int i = 0; i < pointsAux.length / 2; ++i) {
			canvas.drawCircle(pointsAux[2 * i], pointsAux[2 * i + 1], 2.f, numPaint);
		}
	}

	/**
	 * Logs (value - y) / div for two points of a level-frame pair array whose first number is
	 * startIndex; value 300, y 291 and div 100 log 0.09.
	 */
	protected void logRatio(float[] pointsTmp, float value, int mappedIndex1, int mappedIndex2, int startIndex, float div) {
		float v1 = (value - pointsTmp[(mappedIndex1 - startIndex) * 2 + 1]) / div;
		float v2 = (value - pointsTmp[(mappedIndex2 - startIndex) * 2 + 1]) / div;
		Logger.logFormatted("%d: %f, %d: %f", mappedIndex1, v1, mappedIndex2, v2);
	}
}
