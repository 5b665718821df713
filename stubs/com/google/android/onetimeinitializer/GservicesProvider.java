/*
 * Stand-in for the Gservices content provider (content://com.google.android.gsf.gservices) that
 * another app serves on a device. It keeps the (key, value) pairs that insert() stores, and query()
 * answers a row of (key, value) for each key in the selection arguments that it holds.
 */
package com.google.android.onetimeinitializer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.HashMap;
import java.util.Map;

public class GservicesProvider extends ContentProvider {
    private final Map<String, String> mValues = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mValues.put(values.getAsString("key"), values.getAsString("value"));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
        for (String key : selectionArgs) {
            if (mValues.containsKey(key)) {
                cursor.addRow(new Object[] {key, mValues.get(key)});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
