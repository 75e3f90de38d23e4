package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evmelio.photo.surgery.surface.BackgroundDrawer;
import com.evmelio.photo.surgery.ui.ViewModelMain;
import com.evmelio.photo.surgery.ui.background.FragmentBackground;
import com.evmelio.photo.surgery.ui.background.SurfaceViewBackground;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The background tool on a 400x300 photo: a dark red figure (an upright ellipse at 200,150) on a light ground. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentBackgroundTest {

    static final int FIGURE = Color.rgb(110, 30, 40), GROUND = Color.rgb(235, 225, 160);

    ProcessN editor;
    ViewModelMain model;
    BackgroundDrawer drawer;

    void openTool() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GROUND);
        Paint paint = new Paint();
        paint.setColor(FIGURE);
        new Canvas(photo).drawOval(145, 55, 255, 245, paint);
        File file = File.createTempFile("figure", ".jpg", ProcessNTest.app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        editor = ProcessNTest.open(file);
        model = new ViewModelProvider(editor).get(ViewModelMain.class);
        editor.replaceFragment(ProcessN.FragmentReplaceRequest.Background);
        Wait.until("the tool", () -> tool() != null && tool().getView() != null && !model.getProcessing());
        drawer = ((SurfaceViewBackground) tool().getSurfaceView()).getDrawer();
    }

    FragmentBackground tool() {
        return (FragmentBackground) editor.getSupportFragmentManager().findFragmentById(R.id.process_container);
    }

    void click(int id) throws Exception {
        editor.findViewById(id).performClick();
        Wait.until("the tool to be ready", () -> !model.getProcessing());
    }

    /** A finger drawn through the view along an ellipse round the photo's point 200,150 (radii rx, ry). */
    void drawRoundTheFigure(int rx, int ry, int degrees) throws Exception {
        View view = tool().getSurfaceView();
        float scale = Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        long t = SystemClock.uptimeMillis();
        for (int deg = 0; deg <= degrees; deg += 5) {
            double a = Math.toRadians(deg);
            float x = view.getWidth() / 2f + (float) (rx * Math.cos(a)) * scale;
            float y = view.getHeight() / 2f + (float) (ry * Math.sin(a)) * scale;
            int action = deg == 0 ? MotionEvent.ACTION_DOWN : deg == degrees ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + deg, action, x, y, 0));
        }
        Wait.until("the cut", () -> !model.getProcessing());
    }

    void drawLassoRoundTheFigure() throws Exception {
        drawRoundTheFigure(100, 125, 360);
    }

    static boolean isWhite(Bitmap mask, int x, int y) {
        return Color.green(mask.getPixel(x, y)) > 200;
    }

    static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 12);
        assertEquals(Color.green(expected), Color.green(actual), 12);
        assertEquals(Color.blue(expected), Color.blue(actual), 12);
    }

    /** The device's media store, for the saved PNG: each insert gets a file the test can read. */
    public static class SavedImages extends ContentProvider {
        static File saved;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            saved = new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aLassoRoundTheFigureCutsItOutAndTheSavedPngKeepsOnlyTheCut() throws Exception {
        openTool();
        drawLassoRoundTheFigure();
        Bitmap mask = drawer.getMask(1);
        assertTrue(isWhite(mask, 200, 150));
        assertTrue(isWhite(mask, 120, 150));
        assertTrue(!isWhite(mask, 40, 150) && !isWhite(mask, 200, 10));
        AppStart.saveScreen(editor, "background-lasso");

        click(R.id.bg_next);
        Robolectric.setupContentProvider(SavedImages.class, MediaStore.AUTHORITY);
        click(R.id.bgborder_save);

        Bitmap png = BitmapFactory.decodeFile(SavedImages.saved.getPath());
        Files.copy(SavedImages.saved.toPath(), new File("target/screens/background-cutout.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(SavedImages.saved.getName().endsWith(".png"));
        assertEquals(0, Color.alpha(png.getPixel(0, 0)));
        assertEquals(0, Color.alpha(png.getPixel(png.getWidth() - 1, png.getHeight() - 1)));
        int centre = png.getPixel(png.getWidth() / 2, png.getHeight() / 2);
        assertEquals(255, Color.alpha(centre));
        assertColor(FIGURE, centre);
    }

    @Test
    public void undoRestoresTheMaskAndRedoCutsAgain() throws Exception {
        openTool();
        drawLassoRoundTheFigure();
        assertTrue(isWhite(drawer.getMask(1), 200, 150));
        assertTrue(editor.findViewById(R.id.bgup_undo).isEnabled());

        click(R.id.bgup_undo);
        Bitmap mask = drawer.getMask(1);
        for (int x = 0; x < 400; x += 10) {
            for (int y = 0; y < 300; y += 10) assertTrue(!isWhite(mask, x, y));
        }
        assertTrue(editor.findViewById(R.id.bgup_redo).isEnabled());

        click(R.id.bgup_redo);
        assertTrue(isWhite(drawer.getMask(1), 200, 150));
    }

    @Test
    public void theGrayBackgroundGreysOnlyTheGroundAndOkKeepsIt() throws Exception {
        openTool();
        drawLassoRoundTheFigure();
        click(R.id.bg_next);
        // the border of step 3 (the default): the figure whole, the ground outside the lasso gone, a soft edge between
        Bitmap bordered = drawer.getBaseBitmap();
        assertEquals(255, Color.alpha(bordered.getPixel(200, 150)));
        assertEquals(0, Color.alpha(bordered.getPixel(40, 150)));
        for (int[] edge : new int[][]{{100, 150}, {300, 150}, {200, 25}, {200, 275}}) {
            int alpha = Color.alpha(bordered.getPixel(edge[0], edge[1]));
            assertTrue("edge alpha " + alpha, alpha > 0 && alpha < 255);
        }
        AppStart.saveScreen(editor, "background-border");

        click(R.id.bgborder_next);
        RecyclerView effects = editor.findViewById(R.id.bgprocess_list);
        Wait.tap(effects, effects.getChildAt(2)); // Original, Blur, Gray, ...
        Wait.until("the gray background", () -> !model.getProcessing());
        AppStart.saveScreen(editor, "background-gray");

        click(R.id.bgprocess_ok);
        Wait.until("home", () -> editor.findViewById(R.id.process_home).getVisibility() == View.VISIBLE);
        Bitmap result = editor.getBitmap();
        int ground = result.getPixel(40, 150);
        assertEquals(Color.red(ground), Color.green(ground), 3);
        assertEquals(Color.green(ground), Color.blue(ground), 3);
        assertColor(FIGURE, result.getPixel(200, 150));
        AppStart.saveScreen(editor, "background-ok");
    }

    @Test
    public void aSmartStrokeMarksWhatItCoversInTheMask() throws Exception {
        openTool();
        click(R.id.bg_smart);
        drawRoundTheFigure(40, 0, 180); // a line from 240,150 to 160,150 across the figure
        Bitmap mask = drawer.getMask(1);
        assertTrue(isWhite(mask, 200, 150));
        assertTrue(!isWhite(mask, 200, 100) && !isWhite(mask, 40, 150));
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheBackground() throws Exception {
        Uri picture = TestMediaStore.install(ProcessNTest.app.getCacheDir(), 1, 120, 90).get(0); // left half red
        openTool();
        drawLassoRoundTheFigure();
        click(R.id.bg_next);
        click(R.id.bgborder_next);
        click(R.id.bgprocess_open);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(2, pick.getIntExtra(GalleryActivity.EXTRA_LOAD_TYPE, 0));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Wait.until("the picture", () -> !model.getProcessing());

        click(R.id.bgprocess_ok);
        Wait.until("home", () -> editor.findViewById(R.id.process_home).getVisibility() == View.VISIBLE);
        assertColor(Color.RED, editor.getBitmap().getPixel(40, 150));
        assertColor(FIGURE, editor.getBitmap().getPixel(200, 150));
    }

    @Test
    public void nextWithNothingCutShowsThatTheAreaIsTooSmall() throws Exception {
        openTool();
        click(R.id.bg_next);
        assertEquals(editor.getString(R.string.bg_small_area), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.bgborder_toolbox).getVisibility());
    }
}
