/*
 * Serves a fixed set of JPEG files to tests as MediaStore images. install writes the files and
 * registers the provider under the media authority; query, openFile, insert and update then read
 * or change the static images and values lists by id, and the image at index i has id i + 1. The
 * state is static, so every provider instance shares it and it stays from one test to the next
 * until install clears it.
 */
package com.evmelio.photo.surgery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store for the tests: JPEG files made by the test or saved by the app, served under "media". */
public class TestMediaStore extends ContentProvider {

    /**
     * Index i holds the file for id i + 1; an inserted entry's file exists only once it has been
     * opened for writing.
     */
    static final List<File> images = new ArrayList<>();
    /** Each image's columns as inserted and updated. */
    static final List<ContentValues> values = new ArrayList<>();
    /**
     * Folder for installed and inserted files; it is null until install runs.
     */
    static File dir;
    /** The bucket (folder) name of every image; null for images at the storage's root. */
    static String bucket;

    /** Registers the store with {@code count} images of w x h: the left half of its own colour, the right half white. */
    static List<Uri> install(File dir, int count, int w, int h) throws IOException {
        // Clearing first makes ids start at 1 again for each test.
        images.clear();
        values.clear();
        TestMediaStore.dir = dir;
        bucket = "Camera";
        List<Uri> uris = new ArrayList<>();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < count; i++) {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.WHITE);
            android.graphics.Canvas canvas = new android.graphics.Canvas(b);
            // The clip limits drawColor to x < w / 2, so the left half takes the colour and the
            // right half stays white; the colours repeat every four images.
            canvas.clipRect(0, 0, w / 2, h);
            canvas.drawColor(colors[i % colors.length]);
            File f = new File(dir, "img" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            images.add(f);
            values.add(new ContentValues());
            // Ids are 1-based: image 0 is served as .../media/1.
            uris.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1)));
        }
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        return uris;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // With no projection given, rows carry only the id and the file path.
        if (projection == null) projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(projection);
        // One row by its id: in the uri, or as the one argument of a thumbnail query.
        String last = args != null && args.length == 1 ? args[0] : uri.getLastPathSegment();
        for (int i = 0; i < images.size(); i++) {
            // A numeric id keeps only its own row, e.g. .../media/2 gives index 1 alone. A
            // non-numeric last segment, such as the collection's own, gives every image in list
            // order, and selection and sortOrder are not consulted.
            if (last != null && last.matches("\\d+") && Integer.parseInt(last) != i + 1) continue;
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case MediaStore.MediaColumns._ID: row[c] = i + 1; break;
                    case MediaStore.MediaColumns.DATA: row[c] = images.get(i).getAbsolutePath(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[c] = "image/jpeg"; break;
                    case MediaStore.MediaColumns.DATE_TAKEN:
                    // Both dates are 1000 + index, so later images count as newer.
                    case MediaStore.MediaColumns.DATE_MODIFIED: row[c] = 1000 + i; break;
                    case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[c] = bucket; break;
                    case MediaStore.MediaColumns.ORIENTATION: row[c] = 0; break;
                    // Any other column comes back as null instead of failing the query.
                    default: row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The id must be numeric and between 1 and the image count; otherwise parseInt or get
        // throws.
        int id = Integer.parseInt(uri.getLastPathSegment());
        // Any mode containing "w" opens the file for writing and creates or empties it, which is
        // how a saved image's bytes reach the file after insert.
        return ParcelFileDescriptor.open(images.get(id - 1), mode.contains("w")
                ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues row) {
        // Naming by the current size keeps file numbers in step with install's: after three
        // installed images, the insert adds img3.jpg and returns id 4.
        images.add(new File(dir, "img" + images.size() + ".jpg"));
        // Copies the row, so later changes by the caller do not reach the stored columns.
        values.add(new ContentValues(row));
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(images.size()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing is removed, so ids stay fixed; zero rows are reported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues row, String selection, String[] args) {
        // Merges the row into the stored columns for that id, overwriting keys already there, and
        // always reports one row.
        values.get(Integer.parseInt(uri.getLastPathSegment()) - 1).putAll(row);
        return 1;
    }
}
