/*
 * Drives the colour-enhance tool on a flat grey 300x200 JPEG through its preset buttons, strength
 * bar, OK and cancel. openTool opens the editor and the tool, which applies warm at once. Taps
 * wait for the shared view model to stop processing, and OK and cancel wait until the home panel
 * shows. The centre pixel of the working bitmap is compared with 128 grey to see each preset's
 * direction, and the source bitmap shows what was committed.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.SeekBar;

import androidx.lifecycle.ViewModelProvider;

import com.evmelio.photo.surgery.ui.ViewModelMain;
import com.evmelio.photo.surgery.ui.coloren.FragmentColorEn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The colour-enhance tool on a grey photo, through its own buttons and strength bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentColorEnTest {

    /**
     * Mid grey, 128 in every channel, so each preset's shift shows as the sign of the difference
     * from 128.
     */
    static final int GREY = Color.rgb(128, 128, 128);

    static File greyJpeg() throws Exception {
        // 300x200 puts the centre, read by shown(), at 150,100.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GREY);
        return ProcessNTest.write(bitmap, File.createTempFile("grey", ".jpg", ProcessNTest.app.getCacheDir()));
    }

    private ProcessN editor;
    private ViewModelMain model;

    /** Opens the photo and the tool from the home toolbox; the tool applies warm at once. */
    private FragmentColorEn openTool() throws Exception {
        editor = ProcessNTest.open(greyJpeg());
        model = new ViewModelProvider(editor).get(ViewModelMain.class);
        // The tool is found on the home toolbox under the tag "ColorEn".
        return (FragmentColorEn) ProcessNTest.openTool(editor, "ColorEn");
    }

    private void tap(int id) throws Exception {
        editor.findViewById(id).performClick();
        Wait.until("the preset applied", () -> !model.getProcessing());
    }

    private void goHome(int id) throws Exception {
        editor.findViewById(id).performClick();
        // isShown also needs every parent visible, so this waits until the tool's panel has really
        // given way to home.
        Wait.until("home", () -> editor.findViewById(R.id.process_home).isShown());
    }

    /** The tool shows the enhanced layer in the working photo, over the photo as it was. */
    private int shown() {
        return editor.getBitmap().getPixel(150, 100);
    }

    @Test
    public void warmCoolAndDarkenChangeTheColoursTheirWay() throws Exception {
        openTool();
        int warm = shown();
        // Warm must move red at least 10 levels up and blue at least 10 down from 128.
        assertTrue(Integer.toHexString(warm), Color.red(warm) > 138 && Color.blue(warm) < 118);
        AppStart.saveScreen(editor, "coloren-warm");

        tap(R.id.coloren_linbtn_cool);
        int cool = shown();
        assertTrue(Integer.toHexString(cool), Color.blue(cool) > 138 && Color.red(cool) < 118);

        tap(R.id.coloren_linbtn_darken);
        int dark = shown();
        assertTrue(Integer.toHexString(dark), Color.red(dark) < 118 && Color.green(dark) < 118 && Color.blue(dark) < 118);
    }

    @Test
    public void okBakesThePresetInAtTheStrengthOfTheBar() throws Exception {
        FragmentColorEn tool = openTool();
        int full = shown();
        ((SeekBar) editor.findViewById(R.id.coloren_seekbar)).setProgress(50);
        // The tool's percent follows the bar, and the bake below depends on it.
        assertEquals(50, tool.getPercent());

        goHome(R.id.coloren_linbtn_ok);

        // 50 is alpha 127 of 255: the photo moves just under halfway toward the preset
        int baked = editor.getBitmap().getPixel(150, 100);
        // For example, a full red of 178 gives 128 + 50 * 127 / 255 ≈ 152.9, checked within 2
        // levels.
        assertEquals(128 + (Color.red(full) - 128) * 127 / 255f, Color.red(baked), 2);
        assertEquals(128 + (Color.blue(full) - 128) * 127 / 255f, Color.blue(baked), 2);
        // OK writes the result into the source bitmap, so the working and source pixels match.
        assertEquals(baked, editor.getSourceBitmap().getPixel(150, 100));
    }

    @Test
    public void cancelLeavesThePhotoAsItWas() throws Exception {
        openTool();
        // The source is read before cancel, since the working bitmap already shows the warm
        // preview.
        int before = editor.getSourceBitmap().getPixel(150, 100);

        goHome(R.id.coloren_linbtn_cancel);

        // Cancel must restore both bitmaps to the pixel from before the tool was opened.
        assertEquals(before, editor.getBitmap().getPixel(150, 100));
        assertEquals(before, editor.getSourceBitmap().getPixel(150, 100));
    }
}
