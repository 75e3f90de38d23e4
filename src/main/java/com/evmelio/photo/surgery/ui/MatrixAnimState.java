/*
 * Bundles a matrix with an animation start time and duration; reset restores all three defaults.
 */
package com.evmelio.photo.surgery.ui;

import android.graphics.Matrix;

public class MatrixAnimState {
	public Matrix matrix = new Matrix();
	public long startTime = 0;
	public long duration = 400;

	public void reset() {
		matrix.reset();
		startTime = 0;
		duration = 400;
	}
}
