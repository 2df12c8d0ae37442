/*
 * Keeps a newest-first list of check labels as one JSON array string, under a single key in a
 * private preferences file. add reads the whole list, puts the new label in front and writes back
 * at most MAX_ENTRIES, and load parses it back.
 */
package com.velrilor.sofileopener;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The files checked last, newest first, kept in SharedPreferences so that they outlast the app.
 */
public class RecentChecksStore {
    static final int MAX_ENTRIES = 20;
    private static final String KEY_ENTRIES = "entries";

    private final SharedPreferences preferences;

    public RecentChecksStore(Context context) {
        preferences = context.getSharedPreferences("recent_checks", Context.MODE_PRIVATE);
    }

    public void add(String entry) {
        List<String> entries = load();
        // Duplicates are not removed, so checking the same file twice lists it twice.
        entries.add(0, entry);
        JSONArray array = new JSONArray();
        // With 20 stored, adding one gives 21 in memory, and only the first 20 are written, which
        // drops the oldest.
        for (int i = 0; i < Math.min(entries.size(), MAX_ENTRIES); i++) {
            array.put(entries.get(i));
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a load right after sees the new entry.
        preferences.edit().putString(KEY_ENTRIES, array.toString()).apply();
    }

    public List<String> load() {
        List<String> entries = new ArrayList<>();
        try {
            // The "[]" default makes a first load return an empty list without an exception.
            JSONArray array = new JSONArray(preferences.getString(KEY_ENTRIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                entries.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Unreadable data is dropped; the next add starts a new list.
        }
        return entries;
    }
}
