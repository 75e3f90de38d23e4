/*
 * Models a band along one axis of a bitmap (rows in vertical mode, columns in horizontal mode)
 * between startPos and endPos, and rebuilds the image with that band scaled. Touch code calls
 * hitTest on press, dragHandle on each move and clearHit on release, with positions kept in bitmap
 * pixels. drawMasks, drawCutLines and drawHandles paint the editing overlay, draw paints a live
 * preview and render produces the output bitmap. The composition helpers share one running offset:
 * drawBefore and drawMiddle or drawStrip each return where the next piece starts, and drawAfter
 * consumes it. setMode, setMaxSize and swapMaxSize all reset the band through updateRanges.
 */
package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.velvitia.base.util.DensityUtil;
import com.velvitia.base.util.Logger;

public class CutLineController {
	
	static final String TAG = "w";
		
	public static final int MODE_VERTICAL = 0;
	public static final int MODE_HORIZONTAL = 1;
	
	public static final int HIT_NONE = 0;
	public static final int HIT_START = 1;
	public static final int HIT_END = 2;
		
	/**
	 * Axis selector. The drawing code treats any value other than MODE_HORIZONTAL as vertical,
	 * while hitTest and updateRanges act only on the two defined constants.
	 */
	int mode = MODE_VERTICAL;
	/**
	 * Upper bounds for the bitmap created by render; setMaxSize sets them to 120% of the size it
	 * is given.
	 */
	public int maxWidth = 640;
	public int maxHeight= 800;
	
	/**
	 * Band edges in bitmap pixels along the current axis. setRange keeps startPos no greater than
	 * endPos, and dragHandle keeps the edges at least 20 apart while a handle moves.
	 */
	public int startPos = 100;
	public int endPos = 200;	
	
	/**
	 * Snapshot of the edges taken when hitTest finds a handle. dragHandle adds the drag distance
	 * to this snapshot, so each move is measured from the press and is not accumulated.
	 */
	public int dragStartPos = 100;
	public int dragEndPos = 200;	
	
	/**
	 * Edge moved by the current gesture. hitTest sets it and clearHit resets it; drawCutLines and
	 * dragHandle do nothing while it is HIT_NONE.
	 */
	int hitArea = HIT_NONE;		
		
	public Paint linePaint = new Paint();
	Paint handlePaint = new Paint();
	Paint maskPaint = new Paint();
	/**
	 * Band scale in percent around 50, read by computeMidSize.
	 */
	public int amount;
	
	public CutLineController(){
		
		// The line paint outlines the band, the thicker handle paint draws the dragged cut line,
		// and the half-transparent white mask paint dims the parts outside the band.
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(2.0f);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.parseColor("#ec282b"));
		
		
		handlePaint = new Paint();
		handlePaint.setAntiAlias(true);
		handlePaint.setStrokeWidth(4.0f);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setColor(Color.parseColor("#1bd0d7"));
		
		maskPaint = new Paint();
		maskPaint.setColor(Color.WHITE);
		maskPaint.setAlpha(128);
		
		amount = 50;
		
	}
	
	
	/**
	 * Copies the part past endPos unscaled, starting at startX along the axis. When afterRect is
	 * null because endPos reaches the bitmap edge, nothing is drawn; in horizontal mode the
	 * destination spans the full bitmap height.
	 */
	private void drawAfter(Canvas canvas, Bitmap bitmap, int startX){
		
		Rect afterRect = afterRect(bitmap.getWidth(), bitmap.getHeight());
		
		Rect dstRect = new Rect();
		
		if(afterRect == null){
			return ;
		}else{
		
			if(mode != MODE_HORIZONTAL){
				dstRect.set(0, startX, afterRect.width(), startX + afterRect.height());		
			}else{
				dstRect.set(startX, 0, startX + afterRect.width(), bitmap.getHeight());		
			}
		}

		Rect srcRect = new Rect(afterRect.left, afterRect.top, afterRect.right, afterRect.bottom);
		
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		
		
		Logger.logFormatted("_drawAfter src [%d/%d/%d/%d], dst [%d/%d/%d/%d]",
				srcRect.left, 
				srcRect.top, 
				srcRect.right, 
				srcRect.bottom,
				dstRect.left, 
				dstRect.top, 
				dstRect.right, 
				dstRect.bottom);
		
	}
	
	/**
	 * Copies the part before startPos unscaled at startX and returns startX advanced by its
	 * length. If startPos is zero or less there is no such part and startX comes back unchanged.
	 * Example: in vertical mode, startX 30 and startPos 100 give destination rows 30 to 130, and
	 * 130 is returned.
	 */
	private int drawBefore(Canvas canvas, Bitmap bitmap, int startX){
		Rect beforeRect = beforeRect(bitmap.getWidth(), bitmap.getHeight());
		
		Rect dstRect = new Rect();
		
		int lastPos;
		if(beforeRect == null){
			return startX;
		}else{
			if(mode != MODE_HORIZONTAL){
				dstRect.set(0, startX, beforeRect.width(), startX + beforeRect.height());
				
				lastPos = dstRect.height();
			}else{
				dstRect.set(startX, 0, startX + beforeRect.width(), bitmap.getHeight());
				
				lastPos = dstRect.width();
			}				
		}
		
		canvas.drawBitmap(bitmap, new Rect(beforeRect.left, beforeRect.top, beforeRect.right, beforeRect.bottom), dstRect, null);
		
		return startX + lastPos;
	}
	
	/**
	 * Stretches or squeezes the band from cutRect into midSize pixels along the axis, spanning the
	 * full bitmap across it, and returns the offset that follows it.
	 */
	private int drawMiddle(Canvas canvas, Bitmap bitmap, int startX, int midSize){
				
		Rect cutRect = cutRect(bitmap.getWidth(), bitmap.getHeight());
		
		Rect dstRect = new Rect();
		int lastPos;
		if(mode != MODE_HORIZONTAL){
			dstRect.set(0, startX, bitmap.getWidth(), startX +  midSize);
			
			lastPos = dstRect.height();
		}else{
			dstRect.set(startX, 0, startX +  midSize, bitmap.getHeight());
			
			lastPos = dstRect.width();
		}		
		
		canvas.drawBitmap(bitmap, new Rect(cutRect.left, cutRect.top, cutRect.right, cutRect.bottom), dstRect, null);
		
		return startX+lastPos;
	}	
	
	/**
	 * Draws an already resized band bitmap unscaled at startX. The offset still advances by
	 * midSize rather than by that bitmap's own size, so the after part follows the computed band
	 * length.
	 */
	private int drawStrip(Canvas canvas, Bitmap bitmap, int startX, int midSize){
				
		
		if(mode == MODE_HORIZONTAL){
			canvas.drawBitmap(bitmap, startX, 0, null);
		}
		else{
			canvas.drawBitmap(bitmap, 0, startX, null);
		}
				
	
		
		return startX + midSize;
	}
	
		
	/**
	 * Source rectangle from endPos to the end of the axis, or null when endPos reaches the bitmap
	 * edge.
	 */
	private Rect afterRect(int width, int height){
		if(mode != MODE_HORIZONTAL){
			if(endPos >= height){
				return null;
			}
			return new Rect(0, endPos,  width, height);			
		}
		if(endPos >= width){
			return null;
		}
		return new Rect(endPos, 0, width, height);		
	}
	/**
	 * Source rectangle from 0 up to startPos, or null when startPos is not positive.
	 */
	private Rect beforeRect(int width, int height){
		if(startPos <= 0){
			return null;
		}
		if(mode != MODE_HORIZONTAL){
			return new Rect(0,0, width, startPos);
		}
		
		return new Rect(0,0, startPos, height);
		
	}
	
	// amount 50 keeps the cut section's size; 0 and 100 shrink or stretch it by 25%
	private int computeMidSize(final int width, final int height){
		float delta = (float) (amount - 50);
		
		float v = ((float)endPos - (float)startPos);
		
		// Example: startPos 100, endPos 200 and amount 100 give delta 50, v 100, cp 25 and a band
		// of 125; amount 0 gives 75.
		float cp = (0.01f*(delta *2.0f))*0.25f*v;
		
		return (int)(v + cp);		
				
	}
	
	/**
	 * Offset that centers a composed length finalPos inside the axis length. For example, height
	 * 1000 with finalPos 900 gives 50. When finalPos exceeds the axis length the result is
	 * negative, and both ends overhang the canvas by the same amount.
	 */
	private int computeStart(int width, int height, float finalPos){				
		return (int)((((mode != MODE_HORIZONTAL) ? (float)height : (float)width )  - finalPos)  / 2);  
	}	
	
	/**
	 * Default band: 50% to 80% of the height in vertical mode, or 35% to 65% of the width in
	 * horizontal mode. An 800-pixel-high bitmap gives 400 to 640; other mode values leave the
	 * positions unchanged.
	 */
	private void updateRanges(int width, int height){
		
        switch(mode){
        case MODE_VERTICAL:
        	startPos = (int)((float)height * 0.5f);
        	endPos = (int)((float)height * 0.8f);
        	break;
        case MODE_HORIZONTAL:
        	startPos = (int)((float)width * 0.35f);
        	endPos = (int)((float)width * 0.65f);
        	break;
        }
	}
	
	/**
	 * Places one icon on each band edge, at the bitmap's right edge in vertical mode or its bottom
	 * edge in horizontal mode. The points start in bitmap pixels and are mapped through m, so the
	 * canvas must not already carry m, and each icon is centered on its point. Nothing is drawn if
	 * either icon is missing or recycled.
	 */
	public void drawHandles(Canvas canvas, int width, int height, Bitmap stretchIcon, Bitmap stretchHIcon, Matrix m){
		
		if(stretchIcon == null || stretchIcon.isRecycled()){
			return ;
		}
		
		if(stretchHIcon == null || stretchHIcon.isRecycled() ){
			return ;
		}
		
		float[] pts = null;
		if (mode != MODE_HORIZONTAL) {
			
			pts = new float[]{
					width,
					startPos,

					width,
					endPos,
			};
			
			// vertical mode shows the first icon, horizontal mode the second
			stretchHIcon = stretchIcon;
			
		} else {
			pts = new float[]{
					startPos,
					height,
					
					endPos,
					height,
			};			
		}
		
		m.mapPoints(pts);		
		
		canvas.drawBitmap(stretchHIcon, pts[0] - (stretchHIcon.getWidth() / 2),
						pts[1]- (stretchHIcon.getHeight() / 2), null);
		canvas.drawBitmap(stretchHIcon, pts[2] - (stretchHIcon.getWidth() / 2),
				pts[3]- (stretchHIcon.getHeight() / 2), null);
		
	}
	
	/**
	 * Dims the before and after regions in bitmap coordinates, skipping whichever one does not
	 * exist.
	 */
	public void drawMasks(Canvas canvas, int width, int height){
		Rect before = beforeRect(width, height);
		Rect after = afterRect(width, height);
		
		if(before != null){			
			canvas.drawRect(before, maskPaint);
		}
		if(after != null){
			canvas.drawRect(after, maskPaint);
		}
		
	}
	
	/**
	 * Draws only the edge being dragged, as a line across the whole width or height passed in. The
	 * edge position is mapped through m as both x and y of one point; vertical mode then reads the
	 * mapped y and horizontal mode the mapped x.
	 */
	public void drawCutLines(Canvas canvas, Matrix m, int width, int height){
		if(hitArea == HIT_NONE){
			return ;
		}
		
		float pos = ((hitArea != HIT_END) ? (float)startPos : (float)endPos); 
		float[] pts = new float[]{
			pos,
			pos,
		};		
		m.mapPoints(pts);
		
		Path path = new Path();
		
		if(mode != MODE_HORIZONTAL){
			path.moveTo(0, pts[1]);
			path.lineTo(width, pts[1]);			
		}else{
			path.moveTo(pts[0], 0);
			path.lineTo(pts[0], height);
		}		
		
		canvas.drawPath(path, handlePaint);
	}
	
	
	/**
	 * Preview kept within the source bitmap's size. The composed length (before + midSize + after)
	 * is centered along the axis through computeStart before the pieces are drawn in order.
	 */
	public void draw(Canvas canvas, Bitmap bitmap){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int size1 = 0, size2 = 0;
		if(mode != MODE_HORIZONTAL){
			size1 = startPos;
			size2 = height - endPos;
		}else{
			size1 = startPos;
			size2 = width - endPos;
		}
		
		int midSize = computeMidSize(width, height);
		
		int startX = computeStart(width,height, size1 + midSize + size2);
		
		startX = drawBefore(canvas, bitmap, startX);
		startX = drawMiddle(canvas, bitmap, startX, midSize);
		drawAfter(canvas, bitmap, startX);
		
	}	
	
	public int getMode() {
		return mode;
	}

	
	/**
	 * Builds the output bitmap with the band replaced by pair.outputBitmap. Its axis size is the
	 * composed length, and both sizes are clamped to maxWidth and maxHeight. After a clamp,
	 * computeStart turns negative and the composition is cropped evenly at both ends. Example:
	 * vertical, height 800, edges 400 and 640, midSize 300 give a final height of 400 + 300 + 160
	 * = 860.
	 */
	public Bitmap render(Bitmap bitmap, BitmapPair pair){
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int size1 = 0, size2 = 0;
		if(mode != MODE_HORIZONTAL){
			size1 = startPos;
			size2 = height - endPos;
		}else{
			size1 = startPos;
			size2 = width - endPos;
		}
		
		int midSize = computeMidSize(width, height);
		
			
		int finalSize = (size1 + midSize + size2);
		
		if(mode != MODE_HORIZONTAL){			
			height = finalSize;
		}
		else{
			width = finalSize;		
		}

		if(width > maxWidth )
		{
			width = maxWidth;
		}
		
		if(height > maxHeight)
		{
			height = maxHeight;
		}
		
		
		Logger.verbose("- Start : ----------------------------------------------------------------------------------------------");
		Logger.logFormatted("final_width/height [%d/%d]", width, height);
		Logger.logFormatted("MAX [%d/%d]", maxWidth, maxHeight);
		Logger.logFormatted("befoer/mid/after [%d/%d/%d]", size1, midSize, size2);
		
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		
		int startX = computeStart(width,height, finalSize);
		Logger.verbose("1. StartX : "+startX);
				
		startX = drawBefore(canvas, bitmap, startX);
		Logger.verbose("2. StartX : "+startX);
		
		startX = drawStrip(canvas, pair.outputBitmap, startX, midSize);
		Logger.verbose("3. StartX : "+startX);
		
		
		drawAfter(canvas, bitmap, startX);
				
		return b;
	}	
	/**
	 * The band in bitmap coordinates, spanning the full cross axis.
	 */
	public Rect cutRect(int width, int height){
		
		if(mode != MODE_HORIZONTAL){
			return new Rect(0, startPos, width, endPos);
		}
		
		return new Rect(startPos, 0, endPos, height);
		
	}
	
	public Paint getLinePaint(){
		return linePaint;
	}	
	

	/**
	 * Size of the resized band placed at the origin: the cut rectangle's cross size, with its axis
	 * length replaced by midSize.
	 */
	public Rect computeMaskRect(int width, int height){
		Rect r = cutRect(width, height);
		
		int midSize = computeMidSize(width, height);		
			
		Rect newRect = new Rect(0, 0, r.width(), r.height());
		
		if(mode != MODE_HORIZONTAL){
			newRect.bottom = midSize;
		}else{
			newRect.right = midSize;
		}
		
		return newRect;
	}

	/**
	 * Maps the touch through the inverse view matrix into bitmap pixels and checks it against each
	 * edge within a half-open window of 25 dp converted to pixels. The start edge is tested first,
	 * so it wins when both edges are in reach. A hit snapshots the edges for dragHandle and
	 * returns true; a miss sets HIT_NONE and returns false.
	 */
	public boolean hitTest(Context context,Matrix curMatrix, float x, float y, int width, int height) {
		Matrix m = new Matrix();
		curMatrix.invert(m);
			
		float[] pts = new float[2];			
		pts[0] = x;
		pts[1] = y;			
		m.mapPoints(pts);
			
		int hitGap = DensityUtil.dpToPx(context, 25);
		
		boolean interest = false;
		
		float mx = pts[0];
		float my = pts[1];

		
		switch(mode){
		case MODE_VERTICAL:
			if (my >= startPos - hitGap && my < startPos + hitGap) {
				hitArea = HIT_START;
			} else if (my >= endPos - hitGap && my < endPos + hitGap) {
				hitArea = HIT_END;
			} else {
				hitArea = HIT_NONE;
			}
			break;
		case MODE_HORIZONTAL:
			if (mx >= startPos - hitGap && mx < startPos + hitGap) {
				hitArea = HIT_START;
			} else if (mx >= endPos - hitGap && mx < endPos + hitGap) {
				hitArea = HIT_END;
			} else {
				hitArea = HIT_NONE;
			}
			break;
		}
		
		if(hitArea != HIT_NONE){
			dragStartPos = startPos;
			dragEndPos = endPos;
			
			interest = true;
			
		}
		
		return interest;			
	}
	
	/**
	 * True when the height limit exceeds the width limit.
	 */
	public boolean isOversized(){
		return maxHeight > maxWidth;
	}


	public void clearHit() {
		hitArea = HIT_NONE;		
	}


	public void setMode(int mode, int width, int height) {
		this.mode = mode;
		
		updateRanges(width, height);
	}


	/**
	 * Example: 640 by 800 gives limits of 768 by 960, and the band is then reset for 640 by 800.
	 */
	public void setMaxSize(int w, int h) {
		maxWidth = (int) ((float)w* 1.20f);
		maxHeight = (int) ((float)h * 1.20f);		
		
		updateRanges(w, h);
	}


	/**
	 * A negative argument leaves that edge unchanged; the pair is swapped if needed, so startPos
	 * never exceeds endPos.
	 */
	public void setRange(int s, int e) {
		if(s >= 0) startPos = s;
		if(e >= 0) endPos = e;		
		
		if(startPos > endPos){
			int tmp = startPos;
			startPos = endPos;
			endPos = tmp;
		}
		
	}


	/**
	 * Exchanges the two limits and resets the band for the given size.
	 */
	public void swapMaxSize(int w, int h) {
		
		int tmp = maxWidth;
		maxWidth = maxHeight;
		maxHeight = tmp;		
		
		updateRanges(w, h);
		
	}


	/**
	 * x and y are screen-space distances from the press point. Both the origin and that offset are
	 * mapped through the inverse matrix and then subtracted, which cancels the translation and
	 * leaves the distance in bitmap pixels. Vertical mode then uses the y distance, with the
	 * height as the limit.
	 */
	public void dragHandle(Matrix curMatrix, float x, float y, int width, int height) {
		
		Matrix m = new Matrix();
		curMatrix.invert(m);
	
			
		float[] pts = new float[4];			
		pts[0] = 0;
		pts[1] = 0;			
		
		pts[2] = x;
		pts[3] = y;
		
		
		m.mapPoints(pts);
		
		float mx = pts[2] - pts[0];
		float my = pts[3] - pts[1];
		
		
		if(mode != MODE_HORIZONTAL){
			mx = my;		
			width = height;
		}

		
		switch(hitArea){		
		case HIT_START:			
			
			// Example: with endPos 200, a drag that would put startPos at 190 leaves it at 180,
			// and any value below zero becomes zero.
			startPos = (int) ((float)dragStartPos + mx);
			
			if(startPos + 20 >= endPos)
			{
				startPos = endPos - 20;
			}
						
			if(startPos < 0)
			{
				startPos = 0;
			}
			break;
		case HIT_END:
			
			endPos = (int) ((float)dragEndPos + mx);
			
			if(endPos <= startPos + 20)
			{
				endPos = startPos + 20;
			}
			
			// This edge clamp runs after the 20-pixel minimum, so near the far edge it takes
			// precedence.
			if(endPos >= width)
			{
				endPos = width - 1;
			}			
			
			
			break;
		}		
		
	}	

	
}
