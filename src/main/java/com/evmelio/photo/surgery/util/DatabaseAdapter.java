/*
 * Keeps two tables in one SQLite file, both created by the helper the first time the file is
 * opened. open() must run before any insert, query or delete, because db stays null until then.
 * Every query selects columns in the fixed order of the column arrays, and the caller must close
 * each Cursor it gets back.
 */
package com.evmelio.photo.surgery.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's saved templates (SQLite): local_hist holds the guides drawn in the template-add tool, mesh the finger
 * meshes. Each query of a table returns the same columns:
 * local_hist: 0 uid, 1 thumbnail path, 2 time (ms), 3 guide JSON, 4 apply JSON, 5 width, 6 height;
 * mesh: 0 uid, 1 columns, 2 rows, 3 category, 4 extra, 5 params (MeshData.toParamString), 6 vertices CSV, 7 time (ms).
 * Recent queries list the newest first.
 */
public class DatabaseAdapter {
    private static final String DB_NAME = "surgery.db";
    private static final String LOCAL_HIST = "local_hist";
    private static final String MESH = "mesh";
    /**
     * Cursor indexes follow these arrays, so reordering or inserting a name shifts every index
     * that readers of the cursor use.
     */
    private static final String[] LOCAL_HIST_COLUMNS = {"_id", "thumb", "time", "guide", "apply", "width", "height"};
    private static final String[] MESH_COLUMNS = {"_id", "cols", "rows", "category", "extra", "params", "vertices", "time"};

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public DatabaseAdapter(Context context) {
        // onCreate runs only when the database file does not exist yet, so edits to these CREATE
        // statements never reach a file already on the device.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + LOCAL_HIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, thumb TEXT,"
                        + " time INTEGER, guide TEXT, apply TEXT, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE " + MESH + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cols INTEGER,"
                        + " rows INTEGER, category INTEGER, extra TEXT, params TEXT, vertices TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public DatabaseAdapter open() {
        // May create the file and run onCreate on first use; returns this so construction and
        // opening can be chained.
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closes the database that db refers to, so later calls fail until open() runs again.
        helper.close();
    }

    /** Returns the new row's uid. */
    public long insertLocalHist(String thumbPath, String guide, String apply, int width, int height) {
        ContentValues values = new ContentValues();
        values.put("thumb", thumbPath);
        // The wall-clock save time drives the newest-first order of queryRecentLocalHist.
        values.put("time", System.currentTimeMillis());
        values.put("guide", guide);
        values.put("apply", apply);
        values.put("width", width);
        values.put("height", height);
        // SQLiteDatabase.insert returns -1 instead of a uid when the row cannot be written.
        return db.insert(LOCAL_HIST, null, values);
    }

    public Cursor queryRecentLocalHist() {
        // _id DESC breaks ties: two rows saved in the same millisecond list the later insert
        // first, since its _id is higher.
        return db.query(LOCAL_HIST, LOCAL_HIST_COLUMNS, null, null, null, null, "time DESC, _id DESC");
    }

    public Cursor queryLocalHistByUid(int uid) {
        // An unknown uid gives an empty cursor, not null.
        return db.query(LOCAL_HIST, LOCAL_HIST_COLUMNS, "_id = ?", new String[]{String.valueOf(uid)}, null, null, null);
    }

    public void deleteLocalHistByUid(int uid) {
        // Deleting a uid that has no row changes nothing and raises no error.
        db.delete(LOCAL_HIST, "_id = ?", new String[]{String.valueOf(uid)});
    }

    /** Returns the new row's uid. */
    public long insertMesh(int cols, int rows, int category, String extra, String params, String vertices) {
        ContentValues values = new ContentValues();
        values.put("cols", cols);
        values.put("rows", rows);
        values.put("category", category);
        values.put("extra", extra);
        values.put("params", params);
        values.put("vertices", vertices);
        // Stamped after the other values, with the same ordering role as in local_hist.
        values.put("time", System.currentTimeMillis());
        return db.insert(MESH, null, values);
    }

    public Cursor queryRecentMesh() {
        // Same newest-first rule as queryRecentLocalHist, with _id as the tie-break.
        return db.query(MESH, MESH_COLUMNS, null, null, null, null, "time DESC, _id DESC");
    }

    public Cursor queryMeshByUid(int uid) {
        return db.query(MESH, MESH_COLUMNS, "_id = ?", new String[]{String.valueOf(uid)}, null, null, null);
    }

    public void deleteMeshByUid(int uid) {
        db.delete(MESH, "_id = ?", new String[]{String.valueOf(uid)});
    }
}
