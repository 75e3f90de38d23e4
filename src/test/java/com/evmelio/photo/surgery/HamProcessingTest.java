/*
 * Calls HamProcessing's native methods on bitmaps built in each test: JPEG and PNG save and
 * reload, PPM loading, resizing through a BitmapPair, 256-entry lookup tables and a filter preview
 * written to disk. identity and inverse build the tables that applyTable and
 * makeEffectFilterPreview take. The native library is loaded once before any test, and every test
 * shares the one HamProcessing instance.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.HamProcessingToolsTest.filled;
import static com.evmelio.photo.surgery.HamProcessingToolsTest.rect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.evmelio.photo.surgery.surface.BitmapPair;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** native-lib through HamProcessing, on bitmaps made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HamProcessingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The one shared instance; the tests keep no state in it between calls.
     */
    private final HamProcessing hp = HamProcessing.getInstance();

    @BeforeClass
    public static void load() {
        // Must run before the first native call; without it the native methods cannot be found.
        System.loadLibrary("native-lib"); // as ProcessActivity and HPhotoView do
    }

    /**
     * Maps each value 0..255 to itself, leaving its channel unchanged.
     */
    private static int[] identity() {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) t[i] = i;
        return t;
    }

    /**
     * Maps v to 255 - v; for example 10 becomes 245.
     */
    private static int[] inverse() {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) t[i] = 255 - i;
        return t;
    }

    @Test
    public void savedJpegAndPngDecodeBackAtTheSameSize() throws Exception {
        String jpg = tmp.getRoot() + "/_tmp_base.jpg";
        hp.saveImage(filled(30, 20, Color.rgb(200, 100, 50)), jpg);
        Bitmap j = BitmapFactory.decodeFile(jpg);
        assertEquals(30, j.getWidth());
        assertEquals(20, j.getHeight());

        String png = tmp.getRoot() + "/cut.png";
        Bitmap cut = filled(12, 9, Color.TRANSPARENT);
        // A single opaque pixel on a transparent field; reading it back exactly checks that the
        // PNG path keeps both alpha and colour.
        cut.setPixel(3, 4, Color.argb(255, 0, 0, 255));
        hp.saveImagePNG(cut, png);
        Bitmap back = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
        hp.loadBitmapFromFile(png, back);
        assertEquals(Color.TRANSPARENT, back.getPixel(0, 0));
        assertEquals(Color.BLUE, back.getPixel(3, 4));
    }

    @Test
    public void ppmLoadsIntoTheBitmap() throws Exception {
        File f = tmp.newFile("_tmpsketch_1.ppm");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A binary P6 header for width 2, height 1 and maximum 255, followed by raw RGB
            // triples: red, then blue.
            out.write("P6\n2 1\n255\n".getBytes("US-ASCII"));
            out.write(new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        }
        // Pure red and blue survive RGB_565 exactly, so exact equality holds.
        Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
        hp.loadPPM(b, f.getPath());
        assertEquals(Color.RED, b.getPixel(0, 0));
        assertEquals(Color.BLUE, b.getPixel(1, 0));
    }

    @Test
    public void resizeStretchesTheSourceToTheAskedSize() {
        Bitmap src = filled(10, 4, Color.RED);
        rect(src, 5, 0, 10, 4, Color.BLUE);
        // Doubles the width from 10 to 20: output columns 0..9 come from the red half and 10..19
        // from the blue half. The samples avoid columns 9 and 10, where the halves meet.
        BitmapPair pair = new BitmapPair(src, new Rect(0, 0, 10, 4), 20, 4);
        hp.resizeBitmap(pair);
        assertEquals(Color.RED, pair.outputBitmap.getPixel(0, 2));
        assertEquals(Color.RED, pair.outputBitmap.getPixel(8, 2));
        assertEquals(Color.BLUE, pair.outputBitmap.getPixel(11, 2));
        assertEquals(Color.BLUE, pair.outputBitmap.getPixel(19, 2));

        // the requested size equals the source's: no resampling, the output is the source
        BitmapPair same = new BitmapPair(src, new Rect(0, 0, 10, 4), 10, 4);
        hp.resizeBitmap(same);
        assertEquals(Color.RED, same.outputBitmap.getPixel(0, 0));
        assertEquals(Color.BLUE, same.outputBitmap.getPixel(9, 3));
    }

    @Test
    public void applyTableMapsEachChannelInPlace() {
        Bitmap b = filled(3, 2, Color.rgb(10, 20, 30));
        // The first table acts on every channel: (10, 20, 30) becomes (245, 235, 225).
        hp.applyTable(b, b, inverse(), identity(), identity(), identity());
        assertEquals(Color.rgb(245, 235, 225), b.getPixel(2, 1));

        // each channel table acts on its own channel; a missing table changes nothing
        hp.applyTable(b, b, null, inverse(), null, null);
        // The second table acts only on red, turning 245 back to 10; the null tables leave green
        // and blue as they were.
        assertEquals(Color.rgb(10, 235, 225), b.getPixel(0, 0));
    }

    @Test
    public void filterPreviewIsWrittenAndSourceUnchanged() {
        Bitmap src = filled(16, 16, Color.rgb(10, 20, 30));
        String dir = tmp.getRoot() + "/preview";
        // The directory string gets "7.jpg" appended with no separator, so the file is
        // "preview7.jpg" in the temp root.
        hp.makeEffectFilterPreview(src, dir, 7, inverse(), identity(), identity(), identity());
        assertEquals(Color.rgb(10, 20, 30), src.getPixel(5, 5));
        Bitmap p = BitmapFactory.decodeFile(dir + "7.jpg");
        assertEquals(16, p.getWidth());
        int c = p.getPixel(8, 8);
        // A tolerance of 4 allows for JPEG loss around the inverted 245 and 225.
        assertTrue("preview pixel " + Integer.toHexString(c), Math.abs(Color.red(c) - 245) < 4 && Math.abs(Color.blue(c) - 225) < 4);
    }
}
