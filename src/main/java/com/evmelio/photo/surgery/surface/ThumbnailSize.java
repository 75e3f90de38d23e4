/*
 * Computes a thumbnail size whose longer side is 257 pixels and that keeps the bitmap's aspect
 * ratio.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Point;

public class ThumbnailSize {

	public static final int TARGET_WIDTH = 256 + 1;
	public static final int TARGET_HEIGHT = 256 + 1;

	Point size = new Point();

	public static Point fitSize(Bitmap bitmap) {
		int w = TARGET_WIDTH, h = TARGET_HEIGHT;

		// Square images take this branch and come out 257x257.
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			// determine by width.
			float ratio = bitmap.getHeight();
			// For example, 1000x500 gives 257*500/1000 = 128.5, truncated to 128.
			ratio =  TARGET_WIDTH * ratio / bitmap.getWidth();
			h = (int)ratio;
		} else {
			// determine by height.
			float ratio = bitmap.getWidth();
			ratio =  TARGET_HEIGHT * ratio / bitmap.getHeight();
			w = (int)ratio;
		}

		return new Point(w, h);
	}
}
