/*
 * Drives the photo editor's Save tool by clicking its buttons, with TestMediaStore installed over
 * a temporary folder, then checks the rows and image files it records and the intents the editor
 * starts. Each test first calls openEditor, which replaces the shared editor field. compare
 * reopens the editor, so the portrait and landscape cases in one test each start from a fresh
 * editor. Native graphics mode gives the bitmaps real pixels, so saved files decode back with
 * their colours.
 */
package com.evmelio.photo.surgery;

import static com.evmelio.photo.surgery.FragmentBackgroundTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Save and share, and the before/after picture, through the tool's own buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentSaveTest {
    /**
     * A new folder for each test; TestMediaStore writes the saved image files under it.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set only by openEditor, so every test must call openEditor, directly or through compare,
     * before it uses this.
     */
    private ProcessN editor;

    private void openEditor(int width, int height) throws Exception {
        // The store starts with no images, so the first save becomes row 1; the share check relies
        // on this when it expects the URI ending in "1".
        TestMediaStore.install(dir.getRoot(), 0, 1, 1);
        editor = ProcessNTest.open(ProcessNTest.jpeg(width, height));
    }

    @Test
    public void saveAddsTheEditedPhotoToTheGalleryAndShareSendsThatImage() throws Exception {
        openEditor(600, 900);
        ProcessNTest.openTool(editor, "ColorEn");
        // OK applies the colour edit and returns home; edited is read after home shows, so it
        // holds the applied result.
        editor.findViewById(R.id.coloren_linbtn_ok).performClick();
        Wait.until("home", () -> editor.findViewById(R.id.process_home).isShown());
        Bitmap edited = editor.getBitmap();

        ProcessNTest.openTool(editor, "Save");
        AppStart.saveScreen(editor, "save");
        editor.findViewById(R.id.save_linbtn_save).performClick();

        // Exactly one row, and IS_PENDING is false, so the row was published after its file was
        // written.
        assertEquals(1, TestMediaStore.images.size());
        assertFalse(TestMediaStore.values.get(0).getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
        Bitmap saved = BitmapFactory.decodeFile(TestMediaStore.images.get(0).getPath());
        assertEquals(600, saved.getWidth());
        assertEquals(900, saved.getHeight());
        // A tolerance of 6 per channel allows for JPEG loss; x = 150 and x = 450 sample the left
        // and right halves of the 600-wide photo.
        assertColor(edited.getPixel(150, 450), saved.getPixel(150, 450), 6);
        assertColor(edited.getPixel(450, 450), saved.getPixel(450, 450), 6);

        // Share after a save reuses that row: the row count stays 1 and the stream is row 1's URI.
        editor.findViewById(R.id.save_linbtn_share).performClick();

        assertEquals(1, TestMediaStore.images.size());
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the app chosen in the chooser open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aSaveThatCannotBeWrittenIsNeitherReportedAsSavedNorShared() throws Exception {
        openEditor(600, 900);
        ProcessNTest.openTool(editor, "Save");
        // The row can still be inserted, but its file sits in a folder that does not exist, so
        // writing the image fails.
        TestMediaStore.dir = new File(dir.getRoot(), "missing"); // the new row's file can't be opened
        editor.findViewById(R.id.save_linbtn_save).performClick();
        assertEquals("Failed to save the photo.", ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.save_linbtn_share).performClick();
        // Nothing was saved, so share starts no activity and the next started activity is null.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    /** The photo opened is red on the left, blue on the right; the edit before the tool paints it green. */
    private Bitmap compare(int width, int height) throws Exception {
        openEditor(width, height);
        // Both bitmaps are painted green, yet the caller's checks expect the before half to still
        // show the opened photo's red and blue.
        editor.getSourceBitmap().eraseColor(Color.GREEN);
        editor.getBitmap().eraseColor(Color.GREEN);
        ProcessNTest.openTool(editor, "Save");
        editor.findViewById(R.id.save_linbtn_compare).performClick();
        // After the compare click, the editor's bitmap is the composed before/after picture.
        return editor.getBitmap();
    }

    @Test
    public void theBeforeAfterPictureIsSideBySideForPortraitAndStackedForLandscape() throws Exception {
        Bitmap portrait = compare(600, 900);
        // A 10-pixel border around each half and between them: 10 + 600 + 10 + 600 + 10 = 1230
        // wide, 10 + 900 + 10 = 920 high. The after half therefore starts at x = 620.
        assertEquals(2 * 600 + 30, portrait.getWidth());
        assertEquals(900 + 20, portrait.getHeight());
        assertColor(Color.WHITE, portrait.getPixel(5, 5), 6);
        assertColor(Color.rgb(220, 40, 40), portrait.getPixel(10 + 150, 450), 6);
        assertColor(Color.rgb(40, 60, 220), portrait.getPixel(10 + 450, 450), 6);
        assertColor(Color.GREEN, portrait.getPixel(620 + 300, 450), 6);
        // Sampled 25 pixels in from the bottom-right corner of the 1230 x 920 picture.
        assertColor(Color.rgb(40, 60, 200), portrait.getPixel(1230 - 25, 920 - 25), 6); // sign_en
        // Runs the main looper for 500 ms so the view finishes fitting the new picture before the
        // screenshot.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the fit to the new picture
        AppStart.saveScreen(editor, "save-compare-portrait");

        editor.findViewById(R.id.save_linbtn_save).performClick();
        Bitmap saved = BitmapFactory.decodeFile(TestMediaStore.images.get(0).getPath());
        // The saved file is the whole 1230-wide comparison, not the 600-wide edit.
        assertEquals(1230, saved.getWidth());

        // Back: home with the edited photo
        editor.findViewById(R.id.save_linbtn_cancel).performClick();
        Wait.until("home", () -> editor.findViewById(R.id.process_home).isShown());
        // Cancel returns to the edited 600-wide photo rather than the comparison.
        assertEquals(600, editor.getBitmap().getWidth());
        assertColor(Color.GREEN, editor.getBitmap().getPixel(150, 450), 6);

        // For landscape the halves stack: 900 + 20 = 920 wide, 2 * 600 + 30 = 1230 high, with the
        // after half starting at y = 620.
        Bitmap landscape = compare(900, 600);
        assertEquals(900 + 20, landscape.getWidth());
        assertEquals(2 * 600 + 30, landscape.getHeight());
        assertColor(Color.rgb(220, 40, 40), landscape.getPixel(10 + 225, 10 + 300), 6);
        assertColor(Color.GREEN, landscape.getPixel(10 + 450, 620 + 300), 6);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AppStart.saveScreen(editor, "save-compare-landscape");
    }
}
