/*
 * Shows the image with a guide overlay, then warps it by drawing the guide view's triangle mesh
 * with the image as a mirrored texture. startWarp maps the guide mesh into bitmap space and starts
 * an animation whose progress scales the strength, and onReset re-renders the mesh into meshBitmap
 * at each step. The warper's view count selects what draw shows: 0 the plain image with the
 * overlay, 1 during the animation, 2 after it ends. cancelWarp returns to 0 and restores the
 * matrix saved by startWarp, and onAttach writes the warp into the source bitmap.
 */
package com.evmelio.photo.surgery.surface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.evmelio.photo.surgery.ui.util.SurgeryGuideView;

/**
 * Warps the image by drawing a triangle mesh from the SurgeryGuideView textured with the original
 * bitmap. mode is the warp strength in percent.
 */
public class MeshWarpSurface2 extends BaseTouchHandler{

	/**
	 * Supplies the guide drawing, the mesh and the view count. draw and onReset skip their work
	 * without it; the other methods assume it is set.
	 */
	SurgeryGuideView warper = null;
	
	/**
	 * Optional image drawn in overlay space in place of the guide points.
	 */
	Bitmap overlayBitmap = null;
	
	/**
	 * Render target for the warped mesh, the same size as the source bitmap.
	 */
	Bitmap meshBitmap = null;
	
	Paint filterPaint = null;
	Paint meshPaint = null;
	/**
	 * Maps the guide view's canvas space onto the view; built by resetOverlayMatrix.
	 */
	Matrix overlayMatrix = new Matrix();
	/**
	 * View matrix captured by startWarp and restored by cancelWarp.
	 */
	Matrix savedMatrix2 = new Matrix();
	
	public MeshWarpSurface2(View v, Matrix m, Bitmap b) {
		super(v, m, b);
		
		meshBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		
		// Mirror tiling gives texture coordinates that fall outside the bitmap reflected image
		// content.
		BitmapShader bs = new BitmapShader(b, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
		
		meshPaint  = null;
		meshPaint = new Paint();
		
		meshPaint.setShader(bs);		
		meshPaint.setAntiAlias(false);
		meshPaint.setFilterBitmap(true);
		
		filterPaint = new Paint();
		filterPaint.setFilterBitmap(true);
		filterPaint.setAntiAlias(false);
		
		// Full strength until startAnimation lowers it.
		mode = 100;
		resetOverlayMatrix();
	}

	// fits the 640x800 overlay space into the view, centered
	private void resetOverlayMatrix(){
		overlayMatrix.reset();
		
		float dx,dy;
		dx = view.getWidth()/2 - SurgeryGuideView.CANVAS_WIDTH/2;
		dy = view.getHeight()/2 - SurgeryGuideView.CANVAS_HEIGHT/2;		
		overlayMatrix.postTranslate(dx, dy);
		
		float scale = Math.min((float)view.getWidth()/SurgeryGuideView.CANVAS_WIDTH, (float)view.getHeight()/SurgeryGuideView.CANVAS_HEIGHT);

		// The translation comes first so the overlay center lands on the view center, which this
		// scale then keeps fixed.
		overlayMatrix.postScale(scale, scale, view.getWidth()/2, view.getHeight()/2);
	}
	
	// shape types: 0 = free-form editing, 1 = animated warp, 2 = warp after the animation
	@Override
	public void onReset() {
		
		if(warper == null) return ;
		
		switch (warper.getViewCount()) {
			case 0:
	
				break;
			case 1:
			case 2:
				double progress = 0.0;
				if(isAnimating() == false){
					// Example: mode 80 halfway through the animation gives progress 0.4.
					progress = (double) mode / 100.0;
				}else{
					progress = getAnimationProgress();
					progress = progress * ((double)mode/100.0);					
				}
	
				float[] result = warper.interpolateMesh(progress);
	
				if (result != null) {
					Canvas c = new Canvas(meshBitmap);
					// The mesh's original positions act as texture coordinates, so each triangle
					// samples the undistorted image; the count passed is the length of the float
					// array.
					c.drawVertices(Canvas.VertexMode.TRIANGLES, result.length, result, 0, warper.meshOriginal, 0,
							null, 0, null, 0, 0, meshPaint);
				}
				break;
		}
		
	}
	
	public void startWarp(){
		savedMatrix2.set(matrix);
		warper.updateMeshWithTransform(overlayMatrix, matrix, bitmap.getWidth(), bitmap.getHeight());
		
		startAnimation();
		
		
	}
	
	/**
	 * Restores both the current matrix and the base class's saved matrix, so a later gesture
	 * starts from the pre-warp transform.
	 */
	public void cancelWarp(){
		
		warper.setViewCount(0);
		
		matrix.set(savedMatrix2);
		savedMatrix.set(savedMatrix2);
		
	}
	
	
	
	/**
	 * An id of 0 only recycles the current overlay. The recycled reference stays in the field, and
	 * draw then falls back to the guide points.
	 */
	public void setOverlayResource(Resources res, int id){
		if(id != 0){
			recycleBitmap(overlayBitmap);
			overlayBitmap = BitmapFactory.decodeResource(res, id);
		}else{
			recycleBitmap(overlayBitmap);
		}
	}
	
	public void setWarper(SurgeryGuideView warper) {
		this.warper = warper;
	}	
	
	/**
	 * Sets the strength to 80 and the view count to 1, then runs the base class animation with
	 * 900.
	 */
	public void startAnimation(){
		mode = 80;
		warper.setViewCount(1);
		startAnimation(900);	
	}
	

	/**
	 * Renders the mesh at the current strength and paints it over the source bitmap, so the warp
	 * becomes part of the image; this needs the source bitmap to be mutable.
	 */
	@Override
	public void onAttach() {
		
		double progress = (double) mode / 100.0;
	
		float[] result = warper.interpolateMesh(progress);
	
		Canvas c = new Canvas(meshBitmap);
		c.drawVertices(Canvas.VertexMode.TRIANGLES, result.length, result, 0, warper.meshOriginal, 0,
				null, 0, null, 0, 0, meshPaint);
		
		Canvas bc = new Canvas(bitmap);
		bc.drawBitmap(meshBitmap, 0, 0, null);
		
	}

	@Override
	public void onDetach() {
		recycleBitmap(overlayBitmap);
		recycleBitmap(meshBitmap);
	}

	@Override
	public void onLayout() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		if(bitmap == null || bitmap.isRecycled()){
			return ;
		}
		if(warper == null){
			return ;
		}

		int count = canvas.save();
		canvas.concat(matrix);				
		

		// With cached vertices, the source bitmap, which onAttach may already have warped, is
		// shown as it is.
		if(useCachedVertices){
			canvas.drawBitmap(bitmap, 0, 0, null);
			
		}else{
			
			switch(warper.getViewCount()){
			case 0:

				canvas.drawBitmap(bitmap, 0, 0, filterPaint);
				
				// The view matrix is undone here so that only overlayMatrix positions the overlay.
				canvas.restoreToCount(count);
				int count2 = canvas.save();
				
				canvas.concat(overlayMatrix);

				if(overlayBitmap != null && !overlayBitmap.isRecycled()){
					
					
					canvas.drawBitmap(overlayBitmap,0,0,null);
				}else{
					warper.drawGuidePoints(canvas);
				}
				
				
				canvas.restoreToCount(count2);
				
				break;
			case 1:
			case 2:
				canvas.drawBitmap(meshBitmap, 0, 0, null);
	
				break;
			}
		}		
		canvas.restoreToCount(count);
	}


	/**
	 * Moves an animated warp to state 2, so draw and onReset keep the mesh at the chosen strength.
	 */
	@Override
	protected void onAnimationEnd() {	
		
		if(warper.getViewCount() == 1){
			warper.setViewCount(2);
		}
		
		super.onAnimationEnd();
	}

	/**
	 * A running animation is stopped so later renders use the new strength directly rather than an
	 * animated fraction of it; the event is always consumed.
	 */
	@Override
	public boolean onKeyEvent(int mode) {
		
		
		if(warper.getViewCount() == 1){			
			if(isAnimating()){
				stopAnimation();
			}
		}
		
		
		this.mode = mode;			
		
		return true;
	}
	

	
}
