/*
 * Runs native-lib's tool routines through HamProcessing on small bitmaps drawn with filled and
 * rect, then checks sample pixels, returned bounds and counts, and files written under the temp
 * folder. Several tests chain calls that share files. cutManual writes the per-step cache that
 * backgroundUndo reads. makeBackgroundCache must run before backgroundSmartCut. resizeMaskAndCheck
 * writes the mask that backgroundLoadMaskCache reloads, and startSketchMultiPattern writes a PPM
 * that loadPPM reads back. filled and rect are package-visible and also used by HamProcessingTest.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** native-lib's tool routines (colour, effects, body bands, cut-out, background, AI colour) through HamProcessing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HamProcessingToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final HamProcessing hp = HamProcessing.getInstance();

    @BeforeClass
    public static void load() {
        System.loadLibrary("native-lib");
    }

    /**
     * A new bitmap of the given config, erased to one colour; the three-argument form uses
     * ARGB_8888.
     */
    private static Bitmap filled(int w, int h, int color, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(w, h, config);
        b.eraseColor(color);
        return b;
    }

    static Bitmap filled(int w, int h, int color) {
        return filled(w, h, color, Bitmap.Config.ARGB_8888);
    }

    /**
     * Fills the half-open box [l, r) x [t, bottom) pixel by pixel; for example rect(b, 5, 0, 10,
     * 4, c) covers columns 5..9 and rows 0..3.
     */
    static void rect(Bitmap b, int l, int t, int r, int bottom, int color) {
        for (int y = t; y < bottom; y++) for (int x = l; x < r; x++) b.setPixel(x, y, color);
    }

    /**
     * The empty skin path and zeros are the arguments for the case without a skin mask; the bitmap
     * is changed in place and returned.
     */
    private static Bitmap enhanced(int color, int preset) {
        Bitmap b = filled(16, 16, color);
        HamProcessing.getInstance().colorEnhance(b, preset, "", 0, 0);
        return b;
    }

    @Test
    public void colorEnhancePresetsShiftColourAndContrast() {
        int grey = Color.rgb(128, 128, 128);
        // Grey 128 through presets 1, 2 and 3: red up and blue down for the first, the reverse for
        // the second, green down for the third.
        int warm = enhanced(grey, 1).getPixel(3, 3), cool = enhanced(grey, 2).getPixel(3, 3), dark = enhanced(grey, 3).getPixel(3, 3);
        assertTrue(Color.red(warm) > 128 && Color.blue(warm) < 128);
        assertTrue(Color.red(cool) < 128 && Color.blue(cool) > 128);
        assertTrue(Color.green(dark) < 128);
        // Preset 11 pushes 64 lower and 192 higher, spreading values away from the middle.
        assertTrue(Color.red(enhanced(Color.rgb(64, 64, 64), 11).getPixel(0, 0)) < 64);
        assertTrue(Color.red(enhanced(Color.rgb(192, 192, 192), 11).getPixel(0, 0)) > 192);

        // CLAHE raises local contrast: stripes of 120 and 130 end further apart
        Bitmap stripes = filled(128, 128, Color.rgb(120, 120, 120));
        // Even columns are 120 and odd columns 130, so x = 41 is 130 and x = 40 is 120; their gap
        // of 10 must grow past 12.
        for (int x = 1; x < 128; x += 2) rect(stripes, x, 0, x + 1, 128, Color.rgb(130, 130, 130));
        hp.colorEnhance(stripes, 10, "", 0, 0);
        assertTrue(Color.red(stripes.getPixel(41, 60)) - Color.red(stripes.getPixel(40, 60)) > 12);

        // a skin preset makes the skin mask file once and keeps half of the skin's own colour
        int skin = Color.rgb(220, 160, 130);
        Bitmap photo = filled(40, 40, Color.rgb(40, 60, 200));
        rect(photo, 10, 10, 30, 30, skin);
        String skinPath = tmp.getRoot() + "/_tmpskin_base.jpg";
        // Preset 2 with a skin path: the background red of 40 drops by exactly 24 to 16, while the
        // skin's red of 220 drops by less than 24.
        hp.colorEnhance(photo, 2, skinPath, 0, 0);
        assertTrue(new File(skinPath).exists());
        int inSkin = photo.getPixel(20, 20), ground = photo.getPixel(2, 2);
        assertEquals(40 - 24, Color.red(ground));
        assertTrue(Color.red(inSkin) > 220 - 24 && Color.red(inSkin) < 220);
    }

    @Test
    public void blurEffectAndEdgesActOnTheStep() {
        // Black in columns 0..9 and white in 10..19, a single vertical step.
        Bitmap b = filled(20, 10, Color.BLACK);
        rect(b, 10, 0, 20, 10, Color.WHITE);
        Bitmap blurred = b.copy(Bitmap.Config.ARGB_8888, true);
        // (9, 5) sits just left of the step and takes in some white; (0, 5) is far enough from it
        // to stay black.
        hp.blurImage(blurred, 1, 2);
        int near = Color.red(blurred.getPixel(9, 5));
        assertTrue(near > 0 && near < 255);
        assertEquals(Color.BLACK, blurred.getPixel(0, 5));

        Bitmap edged = filled(20, 10, Color.rgb(200, 200, 200));
        rect(edged, 10, 0, 20, 10, Color.rgb(100, 100, 100));
        // The flat side keeps 200, while the pixel just before the step is darkened below 100.
        hp.edgeGradient(edged, 10, 100);
        assertEquals(200, Color.red(edged.getPixel(2, 5)));
        assertTrue(Color.red(edged.getPixel(9, 5)) < 100);

        // detail sharpens: the dark side of the step gets darker
        Bitmap sharp = filled(20, 10, Color.rgb(200, 200, 200));
        rect(sharp, 10, 0, 20, 10, Color.rgb(100, 100, 100));
        hp.effectFilter(sharp, 0, 100, 0);
        assertTrue(Color.red(sharp.getPixel(10, 5)) < 100);
        assertEquals(200, Color.red(sharp.getPixel(2, 5)));
    }

    @Test
    public void labsResizeScalesEachBand() {
        Bitmap src = filled(10, 20, Color.RED);
        rect(src, 0, 10, 10, 20, Color.BLUE);
        Bitmap target = filled(10, 25, Color.TRANSPARENT);
        // the red band stretched to 15 rows, the blue one copied below it
        hp.labsResize(src, target, new int[] {0, 0, 10, 10, 0, 0, 10, 15, 0, 10, 10, 10, 0, 15, 10, 10});
        assertEquals(Color.RED, target.getPixel(5, 0));
        assertEquals(Color.RED, target.getPixel(5, 14));
        assertEquals(Color.BLUE, target.getPixel(5, 15));
        assertEquals(Color.BLUE, target.getPixel(5, 24));
    }

    @Test
    public void cutManualMergesTheStrokeAndUndoRestores() {
        Bitmap mask = filled(20, 20, Color.BLACK, Bitmap.Config.RGB_565);
        Bitmap stroke = filled(20, 20, Color.BLACK, Bitmap.Config.RGB_565);
        rect(stroke, 5, 4, 10, 12, Color.rgb(250, 250, 250));
        String first = tmp.getRoot() + "/bg_cache0.png";
        // A near-white (250) stroke adds to the mask; the returned bounds {5, 4, 10, 12} match the
        // stroke's rectangle as left, top, right, bottom.
        int[] bounds = hp.cutManual(mask, stroke, first, 1);
        assertArrayEquals(new int[] {5, 4, 10, 12}, bounds);
        assertEquals(Color.WHITE, mask.getPixel(7, 8));
        assertEquals(Color.BLACK, mask.getPixel(12, 8));

        // an erase stroke (mid grey) takes part of it away; undo puts it back, a second undo clears the first cut
        stroke.eraseColor(Color.BLACK);
        rect(stroke, 5, 4, 10, 6, Color.rgb(120, 120, 120));
        String second = tmp.getRoot() + "/bg_cache1.png";
        // The grey (120) stroke covers rows 4..5 only, so (7, 5) is cleared and the rest of the
        // cut stays.
        int[] erased = hp.cutManual(mask, stroke, second, 2);
        assertEquals(Color.BLACK, mask.getPixel(7, 5));
        // Each undo reads the cache file its step wrote and restores the area inside the bounds
        // that step returned: the second file puts (7, 5) back, and the first takes the mask back
        // to before the first cut.
        hp.backgroundUndo(mask, second, erased[0], erased[1], erased[2], erased[3]);
        assertEquals(Color.WHITE, mask.getPixel(7, 5));
        hp.backgroundUndo(mask, first, bounds[0], bounds[1], bounds[2], bounds[3]);
        assertEquals(Color.BLACK, mask.getPixel(7, 8));
    }

    @Test
    public void smartCutWithGroundStrokesOnlyLeavesTheMaskEmpty() {
        Bitmap photo = filled(40, 30, Color.WHITE);
        rect(photo, 10, 5, 30, 25, Color.BLACK);
        String cache = tmp.getRoot() + "/bg_cache";
        // Writes the cache from the photo that backgroundSmartCut reads from the same path.
        hp.makeBackgroundCache(photo, cache);
        Bitmap strokes = filled(40, 30, Color.BLACK, Bitmap.Config.RGB_565);
        // Only a grey ground stroke at columns 34..35 and no foreground stroke; the mask starts
        // white and every third pixel must come out black.
        rect(strokes, 34, 5, 36, 25, Color.rgb(120, 120, 120));
        Bitmap mask = filled(40, 30, Color.WHITE, Bitmap.Config.RGB_565);
        hp.backgroundSmartCut(strokes, mask, cache, 0);
        for (int x = 0; x < 40; x += 3) for (int y = 0; y < 30; y += 3) assertEquals(Color.BLACK, mask.getPixel(x, y));
    }

    @Test
    public void maskGrowsToFullSizeAndBordersTheCutOut() {
        Bitmap small = filled(10, 10, Color.BLACK, Bitmap.Config.RGB_565);
        rect(small, 2, 3, 6, 7, Color.WHITE);
        Bitmap full = filled(20, 20, Color.TRANSPARENT);
        String maskPath = tmp.getRoot() + "/bg_cache_mask.jpg";
        // Doubling from 10 to 20 maps the white block at (2, 3), 4 x 4, to (4, 6), 8 x 8, which is
        // the returned x, y, width, height.
        assertArrayEquals(new int[] {4, 6, 8, 8}, hp.resizeMaskAndCheck(small, full, maskPath, 20, 20));
        Bitmap reloaded = filled(10, 10, Color.BLACK, Bitmap.Config.RGB_565);
        assertEquals(1, hp.backgroundLoadMaskCache(reloaded, maskPath, 10, 10));
        // (3, 4) lies inside the original block and (8, 8) outside it.
        assertTrue(Color.red(reloaded.getPixel(3, 4)) > 200 && Color.red(reloaded.getPixel(8, 8)) < 50);
        // under 8 pixels: too small
        Bitmap dot = filled(10, 10, Color.BLACK, Bitmap.Config.RGB_565);
        rect(dot, 2, 2, 4, 4, Color.WHITE);
        // The dot has 2 x 2 = 4 pixels; a fresh copy of full is passed so the first call's output
        // is not reused.
        assertEquals(-1, hp.resizeMaskAndCheck(dot, full.copy(Bitmap.Config.ARGB_8888, true), maskPath, 20, 20)[0]);

        Bitmap photo = filled(20, 20, Color.RED);
        Bitmap out = filled(20, 20, Color.TRANSPARENT);
        // Style 0 keeps the photo only where the full mask is set: (8, 10) falls in the block at x
        // 4..11, y 6..13, while (0, 0) becomes transparent.
        hp.borderProcess(photo, full, out, 0, 1, 0, 0);
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        assertEquals(Color.RED, out.getPixel(8, 10));
        int[] box = hp.borderCheckBound(out);
        assertTrue(box[0] <= 4 && box[0] >= 2 && box[2] >= 8 && box[0] + box[2] <= 14);
        // A fully transparent bitmap has no bounds, so an empty array comes back.
        assertEquals(0, hp.borderCheckBound(filled(5, 5, Color.TRANSPARENT)).length);

        // the outline style rings the figure in white
        hp.borderProcess(photo, full, out, 2, 5, 0, 0);
        int ring = out.getPixel(2, 10);
        assertTrue(Color.alpha(ring) > 0 && Color.green(ring) > 200);
        assertEquals(Color.RED, out.getPixel(8, 10));
    }

    @Test
    public void backgroundEffectsAndMergeThroughTheMask() {
        Bitmap photo = filled(20, 20, Color.rgb(200, 40, 40));
        Bitmap gray = filled(20, 20, Color.TRANSPARENT);
        // Type 2 gives equal channels (grey), type 7 a warm tone with red above blue, and type 8
        // mosaic cells.
        hp.backgroundProcess(photo, gray, 2, 3, 0, 10, 10);
        int g = gray.getPixel(5, 5);
        assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g));

        Bitmap sepia = filled(20, 20, Color.TRANSPARENT);
        hp.backgroundProcess(photo, sepia, 7, 3, 0, 10, 10);
        assertTrue(Color.red(sepia.getPixel(5, 5)) > Color.blue(sepia.getPixel(5, 5)));

        Bitmap checker = filled(20, 20, Color.BLACK);
        rect(checker, 0, 0, 1, 1, Color.WHITE);
        Bitmap mosaic = filled(20, 20, Color.TRANSPARENT);
        hp.backgroundProcess(checker, mosaic, 8, 2, 0, 10, 10);
        // The single white pixel shares its cell with (1, 1), which takes a non-black colour from
        // it.
        assertEquals(mosaic.getPixel(0, 0), mosaic.getPixel(1, 1));
        assertTrue(Color.red(mosaic.getPixel(1, 1)) > 0);

        // the grey layer goes only where the mask is set; the inverse keeps the photo outside it
        Bitmap mask = filled(20, 20, Color.TRANSPARENT, Bitmap.Config.ALPHA_8);
        // In an ALPHA_8 mask, painting black sets alpha 255 for columns 0..9.
        rect(mask, 0, 0, 10, 20, Color.BLACK);
        Bitmap draw = filled(20, 20, Color.TRANSPARENT);
        hp.AIColorMergeAlpha(gray, mask, draw);
        assertEquals(g, draw.getPixel(5, 5));
        assertEquals(0, Color.alpha(draw.getPixel(15, 5)));
        // The inverse merge writes the photo where the mask is clear and clears the drawing where
        // it is set.
        hp.AIColorInverseMergeAlpha(photo, mask, draw);
        assertEquals(0, Color.alpha(draw.getPixel(5, 5)));
        assertEquals(Color.rgb(200, 40, 40), draw.getPixel(15, 5));
    }

    @Test
    public void aiColourMaskFromBufferRecolour() {
        // the segmenter's 256 x 256 buffer with the photo in its top left 128 x 128, the region its left half
        Bitmap buffer = filled(256, 256, Color.TRANSPARENT, Bitmap.Config.ALPHA_8);
        // The photo fills the buffer's top-left 128 x 128, and the region covers columns 0..63 of
        // it, so in the 40 x 40 mask it becomes columns 0..19.
        rect(buffer, 0, 0, 64, 128, Color.BLACK);
        Bitmap mask = filled(40, 40, Color.TRANSPARENT, Bitmap.Config.ALPHA_8);
        hp.AIColorGetMaskFromBuffer(buffer, 128, 128, 40, 40, mask);
        assertEquals(255, Color.alpha(mask.getPixel(5, 20)));
        assertEquals(0, Color.alpha(mask.getPixel(35, 20)));
        // 20 columns x 40 rows = 800 set pixels.
        assertEquals(800, hp.AIColorSumMask(mask));

        Bitmap photo = filled(40, 40, Color.RED, Bitmap.Config.RGB_565);
        // Solid red under the mask averages to hue 0, lightness 128 and saturation 255.
        assertArrayEquals(new int[] {0, 128, 255}, hp.AIColorGetHLSMean(photo, mask));
        Bitmap draw = filled(40, 40, Color.TRANSPARENT);
        // Inside the mask the red becomes blue with these arguments; outside it the drawing stays
        // transparent.
        hp.AIColorGetPartialRegionHLS(photo, mask, draw, 240, 0, 0, 0);
        assertEquals(Color.BLUE, draw.getPixel(5, 20));
        assertEquals(0, Color.alpha(draw.getPixel(35, 20)));

        // refining grows it by the dilate amount; subtracting a region takes that region out
        Bitmap refined = filled(40, 40, Color.TRANSPARENT, Bitmap.Config.ALPHA_8);
        hp.AIColorRefineMask(photo, mask, 4, 0, 0, refined);
        // Dilating by 4 adds 4 columns on the open right side: 800 + 4 x 40 = 960.
        assertEquals(960, hp.AIColorSumMask(refined));
        Bitmap top = filled(256, 256, Color.TRANSPARENT, Bitmap.Config.ALPHA_8);
        // Rows 0..63 of the top 128 rows map to mask rows 0..19, which are taken out of the
        // refined mask.
        rect(top, 0, 0, 128, 64, Color.BLACK);
        hp.AIColorGetMaskFromBufferWithSubtract(top, 128, 128, 40, 40, refined, refined, 0, 100);
        assertEquals(0, Color.alpha(refined.getPixel(5, 5)));
        assertEquals(255, Color.alpha(refined.getPixel(5, 30)));
    }

    @Test
    public void sketchDrawsEdgesAndKeepsAPpmForReload() throws Exception {
        Bitmap photo = filled(60, 40, Color.WHITE);
        rect(photo, 30, 0, 60, 40, Color.BLACK);
        String in = tmp.getRoot() + "/cache_main.jpg";
        // The sketch reads its input and pattern from files, so both are written first; the photo
        // is white in columns 0..29 and black from column 30.
        hp.saveImage(photo, in);
        new File(tmp.getRoot(), "patterns").mkdir();
        String pattern = tmp.getRoot() + "/patterns/pencil1.jpg";
        hp.saveImage(filled(8, 8, Color.WHITE), pattern);
        String ppm = tmp.getRoot() + "/_tmpsketch_1.ppm";
        Bitmap out = Bitmap.createBitmap(60, 40, Bitmap.Config.RGB_565);
        hp.startSketchMultiPattern(in, out, pattern, 1, 1, ppm);
        assertTrue(Color.red(out.getPixel(5, 20)) > 240);   // flat paper stays white
        assertTrue(Color.red(out.getPixel(31, 20)) < 128);  // a line along the edge
        Bitmap again = Bitmap.createBitmap(60, 40, Bitmap.Config.RGB_565);
        hp.loadPPM(again, ppm);
        // The PPM holds the same result, so reloading it reproduces the output pixel.
        assertEquals(out.getPixel(31, 20), again.getPixel(31, 20));
    }

    @Test
    public void partialColourStampAndThresholdMask() {
        Bitmap photo = filled(10, 10, Color.RED);
        Bitmap keep = filled(10, 10, Color.TRANSPARENT, Bitmap.Config.ALPHA_8);
        rect(keep, 0, 0, 5, 10, Color.BLACK);
        // Pixels under the keep mask (columns 0..4) stay red, and the rest become grey with red
        // equal to blue.
        hp.partialColorMergeMask(photo, keep);
        assertEquals(Color.RED, photo.getPixel(2, 2));
        int grey = photo.getPixel(7, 2);
        assertTrue(Color.red(grey) == Color.blue(grey));

        Bitmap work = filled(10, 10, Color.BLACK);
        hp.stamp(filled(10, 10, Color.GREEN), filled(3, 3, Color.WHITE), work, 5, 5, 0);
        // The 3 x 3 white brush at (5, 5) copies green from the source into work; (7, 5) lies
        // outside the brush and stays black.
        assertEquals(Color.GREEN, work.getPixel(5, 5));
        assertEquals(Color.BLACK, work.getPixel(7, 5));

        Bitmap m = filled(10, 10, Color.TRANSPARENT, Bitmap.Config.ALPHA_8);
        // The keep mask has 5 x 10 = 50 pixels above the threshold of 128; each one is written
        // into m with alpha 200, and the count is returned.
        assertEquals(50, hp.processMask(keep, 128, 200, m));
        assertEquals(200, Color.alpha(m.getPixel(1, 1)));
    }
}
