/*
 * Touch surface that shows the cut-line preview: draw applies the view matrix and lets the shared
 * CutLineController compose the image, and the lifecycle hooks do nothing.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class PreviewSurface extends BaseTouchHandler{

	/**
	 * Must be set through setCutter before draw runs, because draw uses it without a check.
	 */
	CutLineController cutter = null;;
	
	public PreviewSurface(View v, Matrix m, Bitmap b) {
		super(v, m, b);
		
	}

	@Override
	public void onReset() {

	}
	
	public void setCutter(CutLineController c){
		cutter = c;
	}

	@Override
	public void onAttach() {
				
	}

	@Override
	public void onDetach() {
		
	}

	@Override
	public void onLayout() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		if(bitmap == null || bitmap.isRecycled()){
			return ;
		}

		int count = canvas.save();
		canvas.concat(matrix);		
		
		cutter.draw(canvas, bitmap);
		canvas.restoreToCount(count);		
	}

	@Override
	public boolean onKeyEvent(int mode) {
		this.mode = mode;
		return true;
	}

	
}
