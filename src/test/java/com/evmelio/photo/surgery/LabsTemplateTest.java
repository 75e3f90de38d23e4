/*
 * Tests the Labs body tool end to end on a drawn figure photo. figure draws a 600x1000 image and
 * saves it as a JPEG in the app cache, ProcessNTest.open loads it into the editor, and openTool,
 * tapItem, slide and press work the tool's UI as a finger would. Results are measured with
 * blueRows, which counts band-coloured pixels down the column x=300 and so gives the waist band's
 * height. The helpers must run in order: the tool is open before items or the slider are used, and
 * press waits until the home panel shows again before the photo is read. GraphicsMode NATIVE makes
 * Robolectric draw real pixels, so these counts mean something.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evmelio.photo.surgery.ui.ViewModelMain;
import com.evmelio.photo.surgery.ui.labstemplate.FragmentLabsTemplate;
import com.evmelio.photo.surgery.ui.util.EditTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabsTemplateTest {

    /**
     * A 600x1000 photo of a figure standing where the pose stand-in puts one; its hips, the waist band (y 370 to 520,
     * between the shoulder-hip midpoint and the hips), are blue.
     */
    static File figure() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The light ground first, then the head, a red torso from y 180 to 370, the blue band from
        // y 370 to 520 (150 rows) and two legs down to y 930.
        canvas.drawColor(Color.rgb(200, 220, 235));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 190, 150));
        canvas.drawCircle(300, 110, 60, paint);
        paint.setColor(Color.rgb(220, 40, 40));
        canvas.drawRect(228, 180, 372, 370, paint);
        paint.setColor(Color.rgb(30, 60, 200));
        canvas.drawRect(250, 370, 350, 520, paint);
        paint.setColor(Color.rgb(60, 50, 40));
        // The legs span x 258–290 and 310–342, leaving the column x=300 as ground below the band,
        // so blueRows counts only the band.
        canvas.drawRect(258, 520, 290, 930, paint);
        canvas.drawRect(310, 520, 342, 930, paint);
        return ProcessNTest.write(bitmap, File.createTempFile("figure", ".jpg", ProcessNTest.app.getCacheDir()));
    }

    /** Rows of the figure's middle column that are blue: the waist band's length. */
    static int blueRows(Bitmap bitmap) {
        int rows = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int pixel = bitmap.getPixel(300, y);
            // Thresholds rather than exact colours, because JPEG shifts pixel values. The band
            // (30,60,200) passes, while the ground's red of 200 and the torso's red of 220 fail.
            if (Color.blue(pixel) > 150 && Color.red(pixel) < 100) rows++;
        }
        return rows;
    }

    static boolean samePixels(Bitmap a, Bitmap b) {
        int[] pa = new int[a.getWidth() * a.getHeight()], pb = new int[b.getWidth() * b.getHeight()];
        a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The width check together with equal arrays also forces equal heights; arrays of
        // different lengths already compare unequal.
        return a.getWidth() == b.getWidth() && Arrays.equals(pa, pb);
    }

    /** The home screen's Labs button, then the tool once it is ready. */
    static FragmentLabsTemplate openTool(ProcessN editor) throws Exception {
        View button = editor.findViewById(R.id.process_toolbox).findViewWithTag("Labs");
        // Checking the button is enabled first makes a disabled button fail here, rather than a
        // click that silently does nothing.
        assertTrue(button.isEnabled());
        button.performClick();
        ViewModelMain model = new ViewModelProvider(editor).get(ViewModelMain.class);
        // ViewModelMain's processing flag goes false once the tool has loaded; Wait.until polls
        // for that.
        Wait.until("the tool", () -> !model.getProcessing());
        return (FragmentLabsTemplate) editor.getSupportFragmentManager().findFragmentById(R.id.process_container);
    }

    static void tapItem(FragmentLabsTemplate tool, int position) {
        RecyclerView list = tool.getRootView().findViewById(R.id.labs_list);
        // Scrolling, then idling 100 ms to let layout run, makes sure a view holder exists for the
        // position; otherwise findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Wait.tap(list, list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** A finger put down and lifted where the slider means progress. */
    static void slide(FragmentLabsTemplate tool, int progress) {
        SeekBar bar = tool.getRootView().findViewById(R.id.labs_seekbar);
        // x is the left padding plus the track's share of progress. For example, width 500 and
        // paddings of 20 give a 460 px track, so progress 100 puts x at 480, the track's right
        // end.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / 100f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Confirms the touch landed on the intended progress before any result is measured.
        assertEquals(progress, bar.getProgress());
    }

    static void press(FragmentLabsTemplate tool, int buttonId, ProcessN editor) throws Exception {
        tool.getRootView().findViewById(buttonId).performClick();
        Wait.until("home", () -> editor.findViewById(R.id.process_home).isShown());
    }

    @Test
    public void theWaistAt100LengthensItsBandInThePreviewAndInThePhotoAfterOk() throws Exception {
        ProcessN editor = ProcessNTest.open(figure());
        FragmentLabsTemplate tool = openTool(editor);
        ImageView guide = tool.getRootView().findViewById(R.id.labs_guide);
        assertNotNull(guide.getDrawable());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AppStart.saveScreen(editor, "labs-bands");

        tapItem(tool, EditTask.Companion.getRECT_WAIST());
        slide(tool, 100);
        Bitmap preview = tool.getPoseData().getOutputBitmap();
        // At 100 the 150-row band grows to 225 rows (1.5 times), within 3 rows.
        assertEquals(225, blueRows(preview), 3);
        AppStart.saveScreen(editor, "labs-waist-100");

        press(tool, R.id.labs_ok, editor);
        Bitmap photo = editor.getBitmap();
        AppStart.saveScreen(editor, "labs-after-ok");
        assertEquals(600, photo.getWidth());
        // The extra 75 rows of the band add to the photo's height: 1000 + 75 = 1075, while the
        // width stays 600.
        assertEquals(1075, photo.getHeight());
        assertEquals(225, blueRows(photo), 3);
        // The source bitmap keeps the original 150-row band; only the working photo is reshaped.
        assertEquals(150, blueRows(editor.getSourceBitmap()), 3);
    }

    @Test
    public void cancelLeavesThePhotoAndOkWithTheBandBackAt50RendersItUnchanged() throws Exception {
        ProcessN editor = ProcessNTest.open(figure());
        Bitmap photo = editor.getBitmap();
        // A pixel copy is kept, because photo is the same object that is checked after cancel.
        Bitmap before = photo.copy(Bitmap.Config.ARGB_8888, false);
        FragmentLabsTemplate tool = openTool(editor);
        tapItem(tool, EditTask.Companion.getRECT_WAIST());
        slide(tool, 100);
        press(tool, R.id.labs_cancel, editor);
        // Cancel leaves the very same Bitmap object in the editor, with unchanged pixels.
        assertSame(photo, editor.getBitmap());
        assertTrue(samePixels(before, photo));

        tool = openTool(editor);
        tapItem(tool, EditTask.Companion.getRECT_WAIST());
        slide(tool, 100);
        // Moving the band back to 50 after 100 must render pixels identical to the photo before
        // the tool.
        slide(tool, 50);
        press(tool, R.id.labs_ok, editor);
        assertTrue(samePixels(before, editor.getBitmap()));
    }

    @Test
    public void okKeepsTheScalesAsAPresetThatTheToolListsNextTimeAndApplies() throws Exception {
        ProcessN editor = ProcessNTest.open(figure());
        FragmentLabsTemplate tool = openTool(editor);
        tapItem(tool, EditTask.Companion.getRECT_WAIST());
        slide(tool, 100);
        press(tool, R.id.labs_ok, editor);

        tool = openTool(editor);
        RecyclerView list = tool.getRootView().findViewById(R.id.labs_list);
        // The item count after one OK. Position 9, the last of these ten, is tapped below as the
        // preset that OK stored.
        assertEquals(8 + 2, list.getAdapter().getItemCount());
        EditTask task = new ViewModelProvider(editor).get(ViewModelMain.class).getEditTask();
        // Reopening starts the waist at 50. Tapping the preset brings back 100 and an output
        // taller than the current photo.
        assertEquals(50, task.getRectPercent(EditTask.Companion.getRECT_WAIST()));
        tapItem(tool, 9);
        assertEquals(100, task.getRectPercent(EditTask.Companion.getRECT_WAIST()));
        assertTrue(task.getOutputHeight() > editor.getBitmap().getHeight());
    }
}
