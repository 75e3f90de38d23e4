package com.velvitia.base.faceinfo;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A face as a list of landmark points (1-based indices) with the measures derived from them.
 * FaceShape builds its 75-point layout on this.
 */
public class FaceShapeBase {

	public List<PointF> points = new ArrayList<PointF>();
	public PointF center = new PointF();
	/** degrees */
	public double rotation = 0;
	public int width, height, depth;
	public int offsetX, offsetY;
	public double faceWidth, faceHeight;
	public PointF leftEyeCenter = new PointF(), rightEyeCenter = new PointF(), eyesCenter = new PointF(),
			noseCenter = new PointF(), mouthCenter = new PointF();

	/** The live point: writing to it moves the point. */
	public PointF getPoint(int index) {
		return points.get(index - 1);
	}

	public PointF midPoint(int a, int b) {
		return average(getPoint(a), getPoint(b));
	}

	public double distance(int a, int b) {
		PointF p = getPoint(a), q = getPoint(b);
		return Math.hypot(q.x - p.x, q.y - p.y);
	}

	/** The angle of the line from a to b, in degrees. */
	public double angle(int a, int b) {
		PointF p = getPoint(a), q = getPoint(b);
		return Math.atan2(q.y - p.y, q.x - p.x) * 180 / Math.PI;
	}

	public PointF average(PointF p, PointF q) {
		return new PointF((p.x + q.x) / 2f, (p.y + q.y) / 2f);
	}

	/** The box of points from..to as left, top, width (in right) and height (in bottom). */
	public Rect getBoundingRect(int from, int to) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = from; i <= to; ++i) {
			PointF p = getPoint(i);
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		return new Rect((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
	}

	public void offsetBy(PointF d) {
		for (PointF p : points) {
			p.offset(d.x, d.y);
		}
		recalculate();
	}

	/** Takes the points from a flat x, y array (as Matrix.mapPoints leaves it). */
	public void transformPoints(float[] xy) {
		for (int i = 0; i < points.size(); ++i) {
			points.get(i).set(xy[i * 2], xy[i * 2 + 1]);
		}
		recalculate();
	}

	public void setSize(int width, int height, int depth) {
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/** Reads the points from "x1,y1,x2,y2,..." (commas or white space between numbers). */
	public void load(String data, int offsetX, int offsetY) {
		points.clear();
		String[] values = data.trim().split("[,\\s]+");
		for (int i = 0; i + 1 < values.length; i += 2) {
			points.add(new PointF(Float.parseFloat(values[i]), Float.parseFloat(values[i + 1])));
		}
		setOffset(offsetX, offsetY);
		recalculate();
	}

	/** Sets the center to the mean of the points. */
	protected void recalculate() {
		if (points.size() == 0)
			return;
		float x = 0, y = 0;
		for (PointF p : points) {
			x += p.x;
			y += p.y;
		}
		center = new PointF(x / points.size(), y / points.size());
	}

	/** Scales about the origin. */
	public void scale(float sx, float sy) {
		for (PointF p : points) {
			p.set(p.x * sx, p.y * sy);
		}
		recalculate();
	}
}
