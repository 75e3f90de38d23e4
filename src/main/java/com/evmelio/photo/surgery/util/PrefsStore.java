/*
 * Wraps one private SharedPreferences file with typed getters and putters by string key; each
 * getter falls back to a fixed default when the key is absent, and each putter commits its one
 * value in its own edit.
 */
package com.evmelio.photo.surgery.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class PrefsStore {

    private static final String PREFS_NAME = "surgery_prefs";

    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key) {
        // A key never written reads as 0, the same as a stored zero, so callers can't tell the two
        // apart.
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the next get already sees the value.
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
