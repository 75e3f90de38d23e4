/*
 * Drives the photo editor activity under Robolectric, opening it the way a share from another app
 * would and checking each tool's effect on the base bitmap held by its surface view. The open
 * helpers build a half-red, half-blue 1200x900 photo, save it as a JPEG and start the activity
 * with a send intent. click presses a view and then waits for the editor's busy flag to clear, so
 * every assertion after it sees finished work. field reads private state by reflection, and
 * choosePeach is shared by both filter tests.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import android.graphics.BitmapFactory;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import lut.LutFiller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The editor opened as a share target on a 1200x900 photo, left half red and right half blue. */
    static ProcessActivity open(TemporaryFolder dir) throws Exception {
        // The bitmap starts all blue, and clipping to x 0..600 before drawColor paints only the
        // left half red; the tests sample (300, 450) in the red half and (900, 450) in the blue
        // half.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(0, 0, 600, 900);
        canvas.drawColor(Color.RED);
        // The name ends in .jpg, so write saves a lossy JPEG at quality 95, which is why the
        // colour assertions allow a few levels of tolerance.
        return open(ProcessNTest.write(photo, dir.newFile("photo.jpg")));
    }

    /** The editor opened as a share target on the photo in the file, once it shows the photo. */
    static ProcessActivity open(File file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).setType("image/*");
        // setup() runs the activity through create, start and resume, so the editor is on screen
        // before the wait begins.
        ProcessActivity editor = Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();
        // Tests start only when the surface view holds a base bitmap and the busy flag is also
        // clear.
        Wait.until("the photo", () -> editor.surfaceView.getBitmapBase() != null && !editor.isBusy);
        return editor;
    }

    /**
     * Every tool button goes through here, so the next step never starts while the editor is still
     * busy with the previous one.
     */
    static void click(ProcessActivity editor, int id) throws InterruptedException {
        editor.findViewById(id).performClick();
        Wait.until("the editor", () -> !editor.isBusy);
    }

    @Test
    public void rotateTurnsThePhotoAndRevertBringsItBack() throws Exception {
        ProcessActivity editor = open(dir);
        // Opens the rotate tool, turns it clockwise once and confirms; a quarter turn of 1200x900
        // gives 900x1200.
        click(editor, R.id.process_linbtn_base_rotate);
        click(editor, R.id.process_linbtn_rot_clock);
        click(editor, R.id.process_linbtn_rot_ok);
        assertEquals(900, editor.surfaceView.getBitmapBase().getWidth());
        assertEquals(1200, editor.surfaceView.getBitmapBase().getHeight());

        // Revert asks for confirmation first; the wait ends once the width is back to 1200, and
        // then the height must be the original 900.
        click(editor, R.id.process_iv_top_revert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("the original", () -> editor.surfaceView.getBitmapBase().getWidth() == 1200);
        assertEquals(900, editor.surfaceView.getBitmapBase().getHeight());
    }

    @Test
    public void stretchLengthensTheBand() throws Exception {
        ProcessActivity editor = open(dir);
        click(editor, R.id.process_linbtn_base_body);
        click(editor, R.id.process_linbtn_str_next);
        // The band the body tool marks is read from the surface view's private stretchState.
        Object band = field(editor.surfaceView, "stretchState");
        // This is the band length in photo pixels. Stretching it by 20 % grows the photo by length
        // / 5, so a 300-pixel band gives 900 + 60 = 960, within 2.
        int length = (int) field(band, "endPos") - (int) field(band, "startPos");
        System.out.println("band " + field(band, "startPos") + ".." + field(band, "endPos"));
        // 90 of 100: the band 20 % longer
        ((SeekBar) editor.findViewById(R.id.process_seekbar_str)).setProgress(90);
        click(editor, R.id.process_linbtn_strproc_ok);
        Wait.until("the stretch", () -> editor.surfaceView.getBitmapBase().getHeight() != 900);
        assertEquals(900 + length / 5, editor.surfaceView.getBitmapBase().getHeight(), 2);
        // The stretch is vertical only, so the width stays 1200.
        assertEquals(1200, editor.surfaceView.getBitmapBase().getWidth());
    }

    /**
     * Starts at the object's own class and walks up through its superclasses, because
     * getDeclaredField only sees fields declared in that exact class. setAccessible allows private
     * fields to be read. A name not found anywhere up to Object ends in NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // up the hierarchy
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Opens the filter tool and picks its second filter, Peach. */
    static void choosePeach(ProcessActivity editor) throws InterruptedException {
        click(editor, R.id.process_linbtn_base_filter);
        RecyclerView list = editor.findViewById(R.id.process_recyc_effect_filter);
        // More than two rows means index 1 exists and the list is bound before the tap.
        Wait.until("the filter list", () -> list.getChildCount() > 2);
        Wait.tap(list, list.getChildAt(1));
        Wait.until("Peach", () -> !editor.isBusy);
    }

    @Test
    public void aCurveFilterAtHalfStrengthLandsHalfway() throws Exception {
        ProcessActivity editor = open(dir);
        int before = editor.surfaceView.getBitmapBase().getPixel(300, 450);
        choosePeach(editor);
        ((SeekBar) editor.findViewById(R.id.process_seekbar_filter)).setProgress(50);
        click(editor, R.id.process_linbtn_filter_ok);
        int after = editor.surfaceView.getBitmapBase().getPixel(300, 450);
        // Peach maps each channel through its own table and then through the shared value table.
        // At strength 50 each channel should be the integer mean of c and v[table[c]], within 3
        // for JPEG loss and rounding.
        int[] v = LutFiller.Peach.INSTANCE.valueTable(), r = LutFiller.Peach.INSTANCE.redTable(),
                g = LutFiller.Peach.INSTANCE.greenTable(), b = LutFiller.Peach.INSTANCE.blueTable();
        assertEquals((Color.red(before) + v[r[Color.red(before)]]) / 2, Color.red(after), 3);
        assertEquals((Color.green(before) + v[g[Color.green(before)]]) / 2, Color.green(after), 3);
        assertEquals((Color.blue(before) + v[b[Color.blue(before)]]) / 2, Color.blue(after), 3);
    }

    @Test
    public void theVignetteDarkensTheCornersWhileOnAndInThePhotoAfterOkAndHoldingAbShowsTheUnfilteredPhoto() throws Exception {
        ProcessActivity editor = open(dir);
        // (450, 450) and the corner (20, 20) both lie in the red half, so any difference between
        // them comes from the vignette.
        int photo = editor.surfaceView.getBitmapBase().getPixel(450, 450);
        choosePeach(editor);
        int peach = ProcessActivityFingerTest.shown(editor, 450, 450);
        assertTrue(Color.green(peach) > Color.green(photo) + 20);
        AppStart.saveScreen(editor, "process-filter-vignette");
        // on as the tool opens: the corner darker than the middle's same red
        assertTrue(Color.red(ProcessActivityFingerTest.shown(editor, 20, 20)) < Color.red(peach) - 60);

        // This first click turns the vignette off, so the corner's red matches the centre's within
        // 3.
        click(editor, R.id.process_linbtn_filter_vignette);
        assertEquals(Color.red(peach), Color.red(ProcessActivityFingerTest.shown(editor, 20, 20)), 3);
        View ab = editor.findViewById(R.id.process_iv_ab);
        // Holding the ab view shows the photo without the filter, so the centre's green is the
        // original's; releasing it brings back exactly the filtered colour.
        ProcessActivityFingerTest.press(ab, MotionEvent.ACTION_DOWN);
        assertEquals(Color.green(photo), Color.green(ProcessActivityFingerTest.shown(editor, 450, 450)), 2);
        ProcessActivityFingerTest.press(ab, MotionEvent.ACTION_UP);
        assertEquals(peach, ProcessActivityFingerTest.shown(editor, 450, 450));

        // A second click turns the vignette back on before OK, so the committed base bitmap keeps
        // a corner more than 60 darker in red than the centre.
        click(editor, R.id.process_linbtn_filter_vignette);
        click(editor, R.id.process_linbtn_filter_ok);
        Bitmap base = editor.surfaceView.getBitmapBase();
        assertTrue(Color.red(base.getPixel(20, 20)) < Color.red(base.getPixel(450, 450)) - 60);
    }

    @Test
    public void warmColourEnhanceWarmsThePhoto() throws Exception {
        ProcessActivity editor = open(dir);
        // (900, 450) is in the blue half, where warming should raise red and lower blue.
        int before = editor.surfaceView.getBitmapBase().getPixel(900, 450);
        click(editor, R.id.process_linbtn_base_coloren);
        click(editor, R.id.process_linbtn_coloren_ok);
        int after = editor.surfaceView.getBitmapBase().getPixel(900, 450);
        assertTrue(Color.red(after) > Color.red(before));
        assertTrue(Color.blue(after) < Color.blue(before));
    }

    @Test
    public void saveWritesAJpegShareSendsItAndCompareShowsBeforeAndAfter() throws Exception {
        // The test media store is installed in a fresh folder before the editor opens, so the
        // saved image is recorded in TestMediaStore.images.
        TestMediaStore.install(dir.newFolder(), 0, 1, 1);
        ProcessActivity editor = open(dir);
        click(editor, R.id.process_linbtn_base_save_share);
        click(editor, R.id.process_linbtn_share_save);
        assertEquals(1, TestMediaStore.images.size());
        Bitmap jpeg = BitmapFactory.decodeFile(TestMediaStore.images.get(0).getPath());
        assertEquals(1200, jpeg.getWidth());

        click(editor, R.id.process_linbtn_share_share);
        // Share starts a chooser whose EXTRA_INTENT carries the real send intent. Its stream must
        // be a content uri that the editor's resolver can open and decode back to a 1200-wide
        // photo.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = editor.getContentResolver().openInputStream(stream)) {
            assertEquals(1200, BitmapFactory.decodeStream(in).getWidth());
        }

        click(editor, R.id.process_linbtn_share_compare);
        // The comparison is ready once the share drawer reports signed and the editor is idle. The
        // combined image must exceed the photo in at least one dimension.
        Wait.until("the comparison", () -> editor.surfaceView.getShareDrawer().isSigned() && !editor.isBusy);
        AppStart.saveScreen(editor, "process-compare");
        Bitmap compared = editor.surfaceView.getShareDrawerBitmap();
        assertTrue(compared.getWidth() > 1200 || compared.getHeight() > 900);
    }

    @Test
    public void aShareWithoutAPhotoEndsWithTheEditorsMessage() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
        // The intent has no EXTRA_STREAM, so there is no photo to load, and create() alone is
        // enough for the editor to finish and show its error toast.
        ProcessActivity editor = Robolectric.buildActivity(ProcessActivity.class, intent).create().get();
        assertTrue(editor.isFinishing());
        assertEquals("Bitmap error : please try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTitleBarShowsTheTitleAtHomeAndTheToolsNameWithBackInATool() throws Exception {
        ProcessActivity editor = open(dir);
        View title = editor.findViewById(R.id.process_tv_top_title_single), back = editor.findViewById(R.id.process_iv_top_back),
                revert = editor.findViewById(R.id.process_iv_top_revert), tool = editor.findViewById(R.id.process_tv_top_desc);
        // At home only the single title is shown; back, revert and the tool name are hidden.
        assertTrue(title.isShown() && !back.isShown() && !revert.isShown() && !tool.isShown());

        click(editor, R.id.process_linbtn_base_rotate);
        // Inside a tool, the title gives way to back and the tool's name, which here is the
        // rotation string.
        assertTrue(!title.isShown() && back.isShown() && tool.isShown());
        assertEquals(editor.getString(R.string.stm_rotation), ((TextView) tool).getText().toString());

        click(editor, R.id.process_iv_top_back);
        assertTrue(title.isShown() && !back.isShown() && !revert.isShown() && !tool.isShown());
    }

    @Test
    public void showsTheSharedPhotoWithItsToolbox() throws Exception {
        ProcessActivity editor = open(dir);
        AppStart.saveScreen(editor, "process-open");
        Bitmap base = editor.surfaceView.getBitmapBase();
        // Opening the editor must keep the shared photo's full size.
        assertEquals(1200, base.getWidth());
        assertEquals(900, base.getHeight());
    }
}
