/*
 * Hands a bitmap and a name to the processor from AppConfig, which builds a background cache from
 * them.
 */
package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;

import com.evmelio.photo.surgery.util.AppConfig;

public class BackgroundCacheHelper {
	public static void cacheBackground(Bitmap bitmap, String name) {
		AppConfig.getProcessor().makeBackgroundCache(bitmap, name);
	}
}
