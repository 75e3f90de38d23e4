/*
 * Touch surface for editing the cut band. It draws the image with masks and an outline for the
 * band, then the dragged cut line and the edge icons in screen space, and turns touches into
 * hitTest, dragHandle and clearHit calls on the shared CutLineController. Without a controller it
 * shows only the image.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.evmelio.photo.surgery.R;

public class ResizeHandleSurface extends BaseTouchHandler{

	CutLineController cutter = null;
	
	/**
	 * Decoded in the constructor and recycled in onDetach; drawHandles draws nothing once either
	 * one is recycled.
	 */
	Bitmap stretchHeightIcon = null;
	Bitmap stretchWidthIcon = null;
		
	int pinchStartMode = 0;
	
	public ResizeHandleSurface(View v, Matrix m, Bitmap b) {
		super(v, m, b);
		
		
		stretchHeightIcon = BitmapFactory.decodeResource(v.getResources(), R.drawable.icon50_stretch_height);
		stretchWidthIcon = BitmapFactory.decodeResource(v.getResources(), R.drawable.icon50_stretch_width);
		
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
		recycleBitmap(stretchHeightIcon);
		recycleBitmap(stretchWidthIcon);
	}

	@Override
	public void onLayout() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		if(bitmap == null || bitmap.isRecycled()){
			return ;
		}
		
		if(cutter == null){
			canvas.save();
			canvas.concat(matrix);
			canvas.drawBitmap(bitmap, 0, 0,null);
			canvas.restore();
			return ;
		}
		
		// Masks and the outline are drawn in bitmap coordinates under the view matrix. The matrix
		// is removed before the line and the icons because those methods map their points through
		// it themselves.
		int count = canvas.save();
		canvas.concat(matrix);		
		
		canvas.drawBitmap(bitmap, 0, 0,null);
				
		Paint p = cutter.getLinePaint();
		
		Rect r = cutter.cutRect(bitmap.getWidth(), bitmap.getHeight());
		
		cutter.drawMasks(canvas, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRect(r, p);
		
		canvas.restoreToCount(count);
		
		cutter.drawCutLines(canvas, matrix, view.getWidth(), view.getHeight());
		cutter.drawHandles(canvas, bitmap.getWidth(), bitmap.getHeight(),stretchHeightIcon, stretchWidthIcon, matrix);
	}

	@Override
	public boolean onKeyEvent(int mode) {
		this.mode = mode;
		return true;
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		
		if(bitmap == null || cutter == null) return true;
		
		// touch states: 0 = none, 10 = dragging a cut line, 5 = pinching
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchState = 10;
			downPoint.set(event.getX(), event.getY());			
			// The press point and matrix are kept so each later move is measured from the press.
			savedMatrix.set(matrix);
			
			cutter.hitTest(view.getContext(), matrix, event.getX(), event.getY(), bitmap.getWidth(), bitmap.getHeight());
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			cutter.clearHit();					
			
			touchState = 0;
			break;
		case MotionEvent.ACTION_MOVE:

			synchronized (matrix) {
							
				// Only the drag state moves an edge, so once a second finger switches to pinching
				// the edges stay where they are.
				if(touchState == 10){
					float dx = event.getX() - downPoint.x;
					float dy = event.getY() - downPoint.y;
					
					cutter.dragHandle(matrix, dx, dy,bitmap.getWidth(), bitmap.getHeight());
				}	
				
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:

			startDistance = getPinchDistance(event);
						
			// Finger spacing of 10 pixels or less does not start a pinch.
			if(startDistance > 10.0f )
			{
				if(touchState != 5){

					pinchStartMode = mode;
					computeMidpoint(lastPoint, event);
					touchState = 5;
				}
			}
			break;
		}
		
		
		return true;
	}
	
}
