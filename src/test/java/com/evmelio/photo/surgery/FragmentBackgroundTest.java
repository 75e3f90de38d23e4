/*
 * Exercises the background tool on a generated photo whose figure is the ellipse centred at
 * 200,150 with radii 55 and 95, in 400x300 units. openTool writes the photo, opens the editor,
 * switches to the background fragment and waits until it is idle, then keeps the fragment's drawer
 * so masks can be read. Touch helpers map 400x300 coordinates into the surface view. After each
 * click or stroke the test waits for the shared view model to stop processing. covered() measures
 * a mask against the known ellipse, so a lasso, the smart cut, undo/redo, the border step, the
 * gray and picture backgrounds and the PNG save can all be checked.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The background tool on a 400x300 photo (or larger, in proportion): a dark red figure (an upright ellipse at 200,150) on a light ground. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentBackgroundTest {

    /**
     * FIGURE is dark and GROUND light, so a mask or cutout can be judged by colour alone;
     * assertColor compares against these with a tolerance.
     */
    static final int FIGURE = Color.rgb(110, 30, 40), GROUND = Color.rgb(235, 225, 160);

    /**
     * editor, model and drawer are set by openTool and shared by every helper, so openTool must
     * run first in each test.
     */
    ProcessN editor;
    ViewModelMain model;
    BackgroundDrawer drawer;

    void openTool() throws Exception {
        // The 400-wide photo, whose pixels match the 400x300 units used by the mask checks one to
        // one.
        openTool(400);
    }

    /** The photo, width x 3/4 width (the figure in proportion). */
    static Bitmap photo(int width) {
        // The height is 3/4 of the width: 1200 gives 900.
        Bitmap photo = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GROUND);
        Paint paint = new Paint();
        paint.setColor(FIGURE);
        Canvas canvas = new Canvas(photo);
        // Scaling the canvas lets the figure be drawn in 400x300 units at any width: at 1200 the
        // scale is 3 and the oval spans x 435 to 765.
        canvas.scale(width / 400f, width / 400f);
        // The oval's box, 145..255 by 55..245, gives centre 200,150 and radii 55 and 95, the same
        // ellipse covered() tests against.
        canvas.drawOval(145, 55, 255, 245, paint);
        // a camera's faint noise (sd 4 levels)
        int[] px = new int[photo.getWidth() * photo.getHeight()];
        photo.getPixels(px, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
        // The fixed seed makes the noise, and so every cut, identical from run to run.
        java.util.Random noise = new java.util.Random(1);
        for (int i = 0; i < px.length; i++) {
            int r = Color.red(px[i]), g = Color.green(px[i]), b = Color.blue(px[i]);
            // Each channel gets its own Gaussian offset, and the sum is clamped back into 0..255.
            px[i] = Color.rgb(clamp(r + noise.nextGaussian() * 4), clamp(g + noise.nextGaussian() * 4), clamp(b + noise.nextGaussian() * 4));
        }
        photo.setPixels(px, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
        return photo;
    }

    void openTool(int width) throws Exception {
        // The photo is written as a JPEG in the cache directory, and the editor is opened on that
        // file.
        editor = ProcessNTest.open(ProcessNTest.write(photo(width), File.createTempFile("figure", ".jpg", ProcessNTest.app.getCacheDir())));
        model = new ViewModelProvider(editor).get(ViewModelMain.class);
        editor.replaceFragment(ProcessN.FragmentReplaceRequest.Background);
        // Waiting for the fragment, its view and an idle model ensures the surface view and its
        // drawer exist before they are used.
        Wait.until("the tool", () -> tool() != null && tool().getView() != null && !model.getProcessing());
        drawer = ((SurfaceViewBackground) tool().getSurfaceView()).getDrawer();
    }

    FragmentBackground tool() {
        return (FragmentBackground) editor.getSupportFragmentManager().findFragmentById(R.id.process_container);
    }

    void click(int id) throws Exception {
        editor.findViewById(id).performClick();
        // Every click waits for processing to end, so the next step sees the finished result.
        Wait.until("the tool to be ready", () -> !model.getProcessing());
    }

    void draw(int cx, int rx, int ry, int from, int to) throws Exception {
        draw(tool().getSurfaceView(), cx, rx, ry, from, to);
        Wait.until("the cut", () -> !model.getProcessing());
    }

    /** A finger drawn through the view along an ellipse round the point cx,150 of a 400x300 photo (radii rx, ry), from angle `from` to `to`. */
    static void draw(View view, int cx, int rx, int ry, int from, int to) {
        // The smaller of the two ratios fits the 400x300 photo into the view; points are placed
        // from the view's centre, so the photo is taken to be centred.
        float scale = Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        long t = SystemClock.uptimeMillis();
        // Points are 5 degrees apart, so 0 to 360 gives 73 events: DOWN at the first, UP at the
        // last, MOVE in between.
        for (int deg = from; deg <= to; deg += 5) {
            double a = Math.toRadians(deg);
            float x = view.getWidth() / 2f + (float) (cx - 200 + rx * Math.cos(a)) * scale;
            float y = view.getHeight() / 2f + (float) (ry * Math.sin(a)) * scale;
            int action = deg == from ? MotionEvent.ACTION_DOWN : deg == to ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times advance 1 ms per degree, so a full circle lasts 360 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + deg - from, action, x, y, 0));
        }
    }

    void drawLassoRoundTheFigure() throws Exception {
        // Radii 100 and 125 around the figure's centre enclose its 55 by 95 ellipse with a wide
        // margin.
        draw(200, 100, 125, 0, 360);
    }

    /**
     * The shares of the figure, of the ground and of the ring between the figure and an ellipse `ring` units (of a
     * 400x300 photo) outside it that the mask covers.
     */
    static float[] covered(Bitmap mask, int ring) {
        // Mask pixels are turned back into 400x300 units by this scale, so masks of any width are
        // judged against the same ellipses.
        float scale = mask.getWidth() / 400f;
        int[] n = new int[6];
        for (int y = 0; y < mask.getHeight(); y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                // Each pixel is sampled at its centre (+0.5) and measured from the figure's
                // centre, 200,150.
                double dx = (x + 0.5) / scale - 200, dy = (y + 0.5) / scale - 150;
                // k is 0 inside the figure, 2 in the ring out to `ring` units beyond it, and 4
                // further out; n[k] counts pixels and n[k+1] counts those the mask covers.
                int k = dx * dx / (55 * 55) + dy * dy / (95 * 95) <= 1 ? 0
                        : dx * dx / ((55 + ring) * (55 + ring)) + dy * dy / ((95 + ring) * (95 + ring)) <= 1 ? 2 : 4;
                n[k]++;
                if (isWhite(mask, x, y)) n[k + 1]++;
            }
        }
        // Returns the covered shares of the figure, of everything outside it (ring plus beyond)
        // and of the ring alone; with ring 0 the ring is empty, so the third share is 0/0, NaN in
        // float.
        return new float[] {n[1] / (float) n[0], (n[3] + n[5]) / (float) (n[2] + n[4]), n[3] / (float) n[2]};
    }

    static int clamp(double v) {
        // Rounds and then clamps: 257.3 becomes 255 and -2 becomes 0.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    static boolean isWhite(Bitmap mask, int x, int y) {
        // A mask pixel counts as white when its green exceeds 200, which leaves room for soft edge
        // values.
        return Color.green(mask.getPixel(x, y)) > 200;
    }

    /** Each of red, green and blue within tolerance of the expected colour's. */
    static void assertColor(int expected, int actual, int tolerance) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // The double form of assertEquals takes the tolerance as its delta, so each channel may
        // differ by up to `tolerance` levels.
        assertEquals(message, Color.red(expected), Color.red(actual), tolerance);
        assertEquals(message, Color.green(expected), Color.green(actual), tolerance);
        assertEquals(message, Color.blue(expected), Color.blue(actual), tolerance);
    }

    @Test
    public void aLassoJustOutsideTheFigureSnapsToItAndTheSavedPngKeepsOnlyTheCut() throws Exception {
        openTool(1200);
        draw(200, 65, 105, 0, 360); // 30 pixels of the photo outside the figure's outline
        // A ring of 10 units matches the lasso's gap, so covered[2] is the share of that gap still
        // cut after snapping.
        float[] covered = covered(drawer.getMask(1), 10);
        assertTrue("figure " + covered[0], covered[0] > 0.9f);
        assertTrue("ring " + covered[2], covered[2] < 0.5f);
        AppStart.saveScreen(editor, "background-lasso");

        click(R.id.bg_next);
        // The media store is installed with no images before the save, so the saved PNG is the
        // first entry read back.
        TestMediaStore.install(ProcessNTest.app.getCacheDir(), 0, 1, 1);
        click(R.id.bgborder_save);

        File saved = TestMediaStore.images.get(0);
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        // The cutout is also copied under target/screens, next to the saved screenshots.
        Files.copy(saved.toPath(), new File("target/screens/background-cutout.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(TestMediaStore.values.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".png"));
        // Opposite corners lie in the ground, so in a cutout that keeps only the figure they must
        // be fully transparent.
        assertEquals(0, Color.alpha(png.getPixel(0, 0)));
        assertEquals(0, Color.alpha(png.getPixel(png.getWidth() - 1, png.getHeight() - 1)));
        int centre = png.getPixel(png.getWidth() / 2, png.getHeight() / 2);
        assertEquals(255, Color.alpha(centre));
        assertColor(FIGURE, centre, 12);
    }

    @Test
    public void undoRestoresTheMaskAndRedoCutsAgain() throws Exception {
        openTool();
        drawLassoRoundTheFigure();
        // The mask's centre pixel is inside the figure.
        assertTrue(isWhite(drawer.getMask(1), 200, 150));
        assertTrue(editor.findViewById(R.id.bgup_undo).isEnabled());

        click(R.id.bgup_undo);
        Bitmap mask = drawer.getMask(1);
        // Sampling every 10 pixels across the whole 400x300 mask checks that undo left nothing
        // cut.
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
        // the border of step 3 (the default): the figure whole, the ground gone, a soft edge at the figure's outline
        Bitmap bordered = drawer.getBaseBitmap();
        // Alpha may be 253..257 here, allowing for softening near the centre.
        assertEquals(255, Color.alpha(bordered.getPixel(200, 150)), 2);
        assertEquals(0, Color.alpha(bordered.getPixel(40, 150)));
        // These points are the ellipse's left, right, top and bottom extremes, exactly on the
        // outline, where a soft edge is partly transparent.
        for (int[] edge : new int[][]{{145, 150}, {255, 150}, {200, 55}, {200, 245}}) {
            int alpha = Color.alpha(bordered.getPixel(edge[0], edge[1]));
            assertTrue("edge alpha " + alpha, alpha > 0 && alpha < 255);
        }
        AppStart.saveScreen(editor, "background-border");

        click(R.id.bgborder_next);
        RecyclerView effects = editor.findViewById(R.id.bgprocess_list);
        Wait.tap(effects, effects.getChildAt(2)); // Original, Blur, Gray, ...
        // Tapping starts the effect in the background, so the screenshot waits for the model to be
        // idle.
        Wait.until("the gray background", () -> !model.getProcessing());
        AppStart.saveScreen(editor, "background-gray");

        click(R.id.bgprocess_ok);
        Wait.until("home", () -> editor.findViewById(R.id.process_home).getVisibility() == View.VISIBLE);
        Bitmap result = editor.getBitmap();
        int ground = result.getPixel(40, 150);
        // A grey ground has near-equal channels: red, green and blue within 3 levels of each
        // other.
        assertEquals(Color.red(ground), Color.green(ground), 3);
        assertEquals(Color.green(ground), Color.blue(ground), 3);
        assertColor(FIGURE, result.getPixel(200, 150), 12);
        AppStart.saveScreen(editor, "background-ok");
    }

    @Test
    public void aKeepStrokeAndAGroundStrokeMakeTheSmartCutFindTheFigure() throws Exception {
        openTool(1200);
        // With radius rx 0, each stroke is a vertical line at cx from y 90 to 210.
        click(R.id.bg_smart);
        // x 200 with y 90..210 stays inside the figure, which spans y 55..245.
        draw(200, 0, 60, -90, 90); // keep: down the middle of the figure
        click(R.id.bgup_sub);
        // x 320 lies beyond the figure's right edge at 255, so this stroke touches only ground.
        draw(320, 0, 60, -90, 90); // ground: beside it
        // With ring 0, covered[1] is the share of all ground the mask covers, which must stay
        // under 5%.
        float[] covered = covered(drawer.getMask(1), 0);
        assertTrue("figure " + covered[0], covered[0] > 0.9f);
        assertTrue("ground " + covered[1], covered[1] < 0.05f);
        AppStart.saveScreen(editor, "background-smart");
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
        // Load type 2 is what the background step sends to the gallery when it asks for a picture.
        assertEquals(2, pick.getIntExtra(GalleryActivity.EXTRA_LOAD_TYPE, 0));
        // The picked URI is fed back as the gallery's OK result, just as a real pick would be.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Wait.until("the picture", () -> !model.getProcessing());

        click(R.id.bgprocess_ok);
        Wait.until("home", () -> editor.findViewById(R.id.process_home).getVisibility() == View.VISIBLE);
        // Point 40,150 is ground, so it now shows the picture's red left half, while the figure
        // keeps its own colour.
        assertColor(Color.RED, editor.getBitmap().getPixel(40, 150), 12);
        assertColor(FIGURE, editor.getBitmap().getPixel(200, 150), 12);
    }

    @Test
    public void nextWithNothingCutShowsThatTheAreaIsTooSmall() throws Exception {
        openTool();
        click(R.id.bg_next);
        // With no cut there is no area, so the tool shows the too-small message and the border
        // toolbox stays invisible instead of advancing.
        assertEquals(editor.getString(R.string.bg_small_area), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.bgborder_toolbox).getVisibility());
    }
}
