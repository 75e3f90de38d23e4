/*
 * Supplies the background effect choices for a cut-out editor and the routines that draw an effect
 * over a photo. addBackgroundItems fills a picker adapter with effect ids, icons and labels. Each
 * draw method decodes a drawable resource, first copies the original bitmap onto the target
 * bitmap, then draws the decoded image over it through a Matrix and a Paint, and finally recycles
 * the decoded image. getSceneRawRes maps scene ids to raw resources, and isTexturedBackground
 * sorts ids into textured and plain groups.
 */
package com.evmelio.photo.surgery.cutpa;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.adapter.LegacyItemAdapter;

import java.util.Random;

/**
 * 배경 효과 목록 구성과 배경 합성 그리기 기능.
 */
public class CutBackgrounds {
	final static String TAG = "a";
	
	/**
	 * Ids 0 to 10 name single effects and ids 20 to 28 name scenes; the gap lets
	 * isTexturedBackground treat every id below SCENE_20 as an effect.
	 */
	public final static int BG_ORIGINAL   	= 0;
	public final static int BG_BLUR				= 1;
	public final static int BG_GRAY				= 2;
	public final static int BG_LIGHT				= 3;
	public final static int BG_HEART			= 4;
	public final static int BG_BUTTERFLY	= 5;
	public final static int BG_STAR				= 6;
	public final static int BG_SEPIA			= 7;
	public final static int BG_MOSAIC			= 8;
	public final static int BG_BLURMORE   = 9;
	public final static int BG_RAINBOW	 	= 10;
	public final static int SCENE_20			= 20;
	public final static int SCENE_21			= 21;
	public final static int SCENE_22			= 22;
	public final static int SCENE_23			= 23;
	public final static int SCENE_24			= 24;
	public final static int SCENE_25			= 25;
	public final static int SCENE_26			= 26;
	public final static int SCENE_27			= 27;
	public final static int SCENE_28			= 28;
	
	// 배경 효과 항목들을 어댑터에 추가한다.
	public static void addBackgroundItems(Context parent, LegacyItemAdapter target) {
		// A null adapter is ignored, but parent must not be null because each label is read from
		// its resources. Items go in by this fixed order rather than by id, so SEPIA (7) and
		// MOSAIC (8) come before HEART (4), and no scene ids are added here.
		if (target == null) return;
		target.addItem(BG_ORIGINAL,		R.drawable.icon40_bg_original,	"", parent.getResources().getString(R.string.fns_original));
		target.addItem(BG_BLUR,				R.drawable.icon40_bg_blur,			"", parent.getResources().getString(R.string.bgp_blur));
		target.addItem(BG_GRAY,				R.drawable.icon40_bg_gray,			"", parent.getResources().getString(R.string.bgp_gray));
		target.addItem(BG_LIGHT,			R.drawable.icon40_bg_light,			"", parent.getResources().getString(R.string.bgp_light));
		target.addItem(BG_SEPIA,			R.drawable.icon40_bg_sepia,			"", parent.getResources().getString(R.string.bgp_sepia));
		target.addItem(BG_MOSAIC,			R.drawable.icon40_bg_mosaic,		"", parent.getResources().getString(R.string.bgp_mosaic));
		target.addItem(BG_HEART,			R.drawable.icon40_bg_heart,			"", parent.getResources().getString(R.string.bgp_heart));
		target.addItem(BG_BUTTERFLY,	R.drawable.icon40_bg_butterfly,	"", parent.getResources().getString(R.string.bgp_butterfly));
		target.addItem(BG_STAR,				R.drawable.icon40_bg_star,			"", parent.getResources().getString(R.string.bgp_star));
		target.addItem(BG_BLURMORE,   R.drawable.icon40_bg_blurmore,  "", parent.getResources().getString(R.string.bgp_blurmore));
		target.addItem(BG_RAINBOW,	R.drawable.icon40_bg_rainbow, "", parent.getResources().getString(R.string.bgp_rainbow));
	}
	
	/** 원본 위에 오버레이 이미지를 원본 크기로 늘려 주어진 투명도로 합성한다. */
	public static void drawCenteredOverlay(Resources res, Bitmap orig_bmp, Bitmap clip_bmp, int target_resid, int alpha, Rect path_bounds) {
		Bitmap	overlay_bitmap = BitmapFactory.decodeResource(res, target_resid);
		
		Matrix	overlay_matrix = new Matrix();
		Paint	overlay_paint  = new Paint();
		overlay_paint.setAntiAlias(true);
		overlay_paint.setFilterBitmap(true);
		// Translating first puts the overlay's centre on the original's centre, and scaling about
		// that centre then stretches it to exactly the original size, ignoring aspect ratio.
		// Example: a 400x300 original and a 100x100 overlay translate by (150,100), then scale by
		// 4 and 3 around (200,150), so the overlay covers (0,0) to (400,300).
		overlay_matrix.postTranslate(orig_bmp.getWidth() / 2.f - overlay_bitmap.getWidth() / 2.f, (orig_bmp.getHeight() / 2.f - overlay_bitmap.getHeight() / 2.f));
		overlay_matrix.postScale((float)orig_bmp.getWidth() / (float)overlay_bitmap.getWidth(), (float)orig_bmp.getHeight() / (float)overlay_bitmap.getHeight(), (orig_bmp.getWidth() / 2.f), (orig_bmp.getHeight() / 2.f));
		// This is a Paint alpha, so 0 leaves the original unchanged and 255 hides it under an
		// opaque overlay.
		overlay_paint.setAlpha(alpha);
		
		// clip_bmp must be mutable to back a Canvas, and the original is copied onto it first so
		// the overlay blends over the photo.
		Canvas bmp_canvas = new Canvas(clip_bmp);
		bmp_canvas.drawBitmap(orig_bmp, 0, 0, null);
		bmp_canvas.drawBitmap(overlay_bitmap, overlay_matrix, overlay_paint);
		overlay_bitmap.recycle();
	}
	
	// 원본 위에 이미지를 임의의 위치, 크기, 회전, 색으로 size * 20 번 흩뿌려 그린다.
	public static void drawSparkles(Resources res, Bitmap orig_bmp, Bitmap clip_bmp, int target_resid, int size, Rect path_bounds) {
		Bitmap	sprinkle_bitmap   = BitmapFactory.decodeResource(res, target_resid);
		Matrix	sprinkle_matrix   = new Matrix();
		// A size of zero or less draws no sprinkles and leaves only the copy of the original.
		int 		sprinkle_count    = 20 * size;
		int 		alpha[] 		  = {70, 90};
		Canvas  bmp_canvas        = new Canvas(clip_bmp);
		Paint   sprinkle_paint    = null;
		bmp_canvas.drawBitmap(orig_bmp, 0, 0, null);
		
		sprinkle_paint = new Paint();
		sprinkle_paint.setAntiAlias(true);
		sprinkle_paint.setFilterBitmap(true);
		
		Random  rand          = new Random();
		// The base scale makes a sprinkle's longer side 9% of the photo's longer side, and each
		// draw multiplies that by a factor from 1 up to 2.6. Example: a 1000x800 photo gives 90
		// px, so a 45 px sprinkle gets scaleSprinkle 2 and sc between 2 and 5.2.
		float   scale         = Math.max(orig_bmp.getWidth(), orig_bmp.getHeight()) * .09f;
		float   scaleSprinkle = scale / Math.max(sprinkle_bitmap.getWidth(), sprinkle_bitmap.getHeight());
		String  ColorString[] = { "#ffb6b6", "#fffcb6", "#ff7979", "#fd79ff", "#ffeeac", "#ff5432" };
		for(int ii = 0; ii < sprinkle_count; ii++) {
			// Offsets range from minus the sprinkle size up to one pixel short of the photo size,
			// so sprinkles can sit partly past the left and top edges.
			int   tx = rand.nextInt(orig_bmp.getWidth() + sprinkle_bitmap.getWidth()) - sprinkle_bitmap.getWidth();
			int   ty = rand.nextInt(orig_bmp.getHeight() + sprinkle_bitmap.getHeight()) - sprinkle_bitmap.getHeight();
			float sc = rand.nextFloat() * 1.6f * scaleSprinkle + scaleSprinkle;
			int   cs = Color.parseColor(ColorString[rand.nextInt(ColorString.length)]);
			sprinkle_matrix.reset();
			sprinkle_matrix.postTranslate(tx, ty);
			// Scale and rotation both pivot on the sprinkle's centre at its translated spot, so it
			// grows and turns in place.
			sprinkle_matrix.postScale(sc, sc, sprinkle_bitmap.getWidth() / 2 + tx, sprinkle_bitmap.getHeight() / 2 + ty);
			sprinkle_matrix.postRotate(rand.nextInt(360), tx + sprinkle_bitmap.getWidth() / 2, ty + sprinkle_bitmap.getHeight() / 2);
			// LightingColorFilter multiplies each pixel by the chosen tint and adds 1 per channel,
			// which recolours the image with one of the six colours.
			sprinkle_paint.setColorFilter(new LightingColorFilter(cs, 1));
			// nextInt(90) gives 0 to 89, so the alpha ranges from 70 to 159.
			sprinkle_paint.setAlpha(alpha[0] + rand.nextInt(alpha[1]));
			bmp_canvas.drawBitmap(sprinkle_bitmap, sprinkle_matrix, sprinkle_paint);
		}
		sprinkle_bitmap.recycle();
	}
	
	// 경로 영역 중심에 텍스처를 확대해 level 에 따른 투명도로 그린다.
	public static void drawFadedFrame(Resources res, Bitmap orig_bmp, Bitmap clip_bmp, int target_resid, int level, Rect path_bounds) {
		Bitmap textureBmp 	= BitmapFactory.decodeResource(res, target_resid);
		Matrix matrix 	= new Matrix();
		float  width  	= Math.max(path_bounds.right, path_bounds.bottom);
		float  cx     	= path_bounds.left + path_bounds.right / 2;
		float  cy     	= path_bounds.top + path_bounds.bottom / 2;
		float  scale    = 2.3f * width / textureBmp.getWidth();
		
		// Translating moves the texture's centre to (cx, cy), and scaling about that same point
		// keeps it centred while it grows to 2.3 times width across.
		matrix.postTranslate(cx - textureBmp.getWidth() / 2, cy - textureBmp.getHeight() / 2);
		matrix.postScale(scale, scale, cx, cy);
		
		Canvas bmp_canvas = new Canvas(clip_bmp);
		bmp_canvas.drawBitmap(orig_bmp, 0, 0, null);
		// concat applies the matrix only to draws made after it, so the original copied above
		// stays unscaled.
		bmp_canvas.concat(matrix);
		
		Paint     paint  = new Paint();
		// Example: level 5 gives 255, level 3 gives 215 and level 0 gives 155. Levels above 5 are
		// clamped to 255, and each step below 5 removes another 20 of alpha.
		int alphaValue   = 255 - (5 - level) * 20;
		if (alphaValue > 255) alphaValue = 255;
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setAlpha(alphaValue);
		bmp_canvas.drawBitmap(textureBmp, 0, 0, paint);
		textureBmp.recycle();
	}
	
	// 장면 번호에 해당하는 raw 리소스를 돌려준다.
	public static int getSceneRawRes(int bsIndex) {
		// SCENE_22 to SCENE_28 map to bgs_2 to bgs_8, while SCENE_20, SCENE_21 and any other id
		// fall back to bgs_1.
		switch (bsIndex) {
			case CutBackgrounds.SCENE_22:
				return R.raw.bgs_2;
			case CutBackgrounds.SCENE_23:
				return R.raw.bgs_3;
			case CutBackgrounds.SCENE_24:
				return R.raw.bgs_4;
			case CutBackgrounds.SCENE_25:
				return R.raw.bgs_5;
			case CutBackgrounds.SCENE_26:
				return R.raw.bgs_6;
			case CutBackgrounds.SCENE_27:
				return R.raw.bgs_7;
			case CutBackgrounds.SCENE_28:
				return R.raw.bgs_8;
			default:
				return R.raw.bgs_1;
		}
	}
	
	/**
	 * Returns false for original, gray, sepia and every id from 20 up, and true for any other id
	 * below 20, including negative ones. Example: BG_MOSAIC (8) is true and SCENE_21 is false.
	 */
	public static boolean isTexturedBackground(int index) {
		if (index == CutBackgrounds.BG_ORIGINAL ||
				index == CutBackgrounds.BG_GRAY ||
				index == CutBackgrounds.BG_SEPIA) return false;
		
		return (index < SCENE_20);
	}
}
