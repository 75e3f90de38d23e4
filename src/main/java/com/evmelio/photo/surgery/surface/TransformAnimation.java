/*
 * Holds a tween's target matrix, start time and duration; reset restores identity, zero and 400.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Matrix;

public class TransformAnimation {
	public Matrix matrix = new Matrix();
	public long startTime = 0;
	public long duration = 400;
	
	public void reset() {
		matrix.reset();
		startTime = 0;
		duration = 400;
	}
}
