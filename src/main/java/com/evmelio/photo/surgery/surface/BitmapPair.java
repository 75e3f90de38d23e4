/*
 * Holds a cropped copy of one region of a source bitmap next to a blank output bitmap of a
 * requested size, both ARGB_8888, and frees either one on request.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BitmapPair {
	public Bitmap sourceBitmap = null;
	public Bitmap outputBitmap = null;

	public int outputWidth;
	public int outputHeight;

	/**
	 * Copies sourceRect of source into a new bitmap of exactly that size, so the rect's top-left
	 * becomes sourceBitmap's origin; outputBitmap starts blank.
	 */
	public BitmapPair(Bitmap source, Rect sourceRect, int desireWidth, int desireHeight) {
		sourceBitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.ARGB_8888);
		outputBitmap = Bitmap.createBitmap(desireWidth, desireHeight, Bitmap.Config.ARGB_8888);

		outputWidth = desireWidth;
		outputHeight = desireHeight;

		Canvas canvas = new Canvas(sourceBitmap);
		Rect dstRect = new Rect(0, 0, sourceRect.width(), sourceRect.height());
		canvas.drawBitmap(source, sourceRect, dstRect, null); // src, srcRegion, dstRegion
	}

	public void release() {
		releaseSource();
		releaseOutput();
	}
	
	public void releaseSource() {
		if (sourceBitmap != null) {
			if(sourceBitmap.isRecycled() == false){
				sourceBitmap.recycle();
			}
			sourceBitmap = null;
		}
	}
	
	public void releaseOutput() {
		if (outputBitmap != null) {
			if(outputBitmap.isRecycled() == false){
				outputBitmap.recycle();
			}
			outputBitmap = null;
		}
	}
	
	/**
	 * True when the crop already has the output size, e.g. a 100x80 rect with a desired 100x80; a
	 * released source also counts as a match.
	 */
	public boolean matchesSize() {
		if (sourceBitmap == null) {
			// consider null as matches
			return true;
		}
		return sourceBitmap.getWidth() == outputWidth && sourceBitmap.getHeight() == outputHeight;
	}
}
