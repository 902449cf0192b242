/*
 * Answers contact queries from a fixed table chosen by the request path. Every cursor it returns
 * is kept in a static list, so that after the code under test has run, allClosed can report
 * whether each one was closed. onCreate empties that list, so registering the provider again for
 * each test starts a fresh record.
 */
package com.selsafen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's contacts provider: one contact, Ann, whose number is 5551000 and,
 * when picked, "(012) 345-678". It keeps the cursors it hands out, so a test can see each closed.
 */
public class FakeContacts extends ContentProvider {

    /**
     * Static, so that allClosed can be called without an instance and still see the cursors of the
     * provider registered for the current test.
     */
    private static final List<Cursor> cursors = new ArrayList<>();

    /**
     * Also true when the list is empty, so a test that made no contact query passes this check.
     */
    static boolean allClosed() {
        return cursors.stream().allMatch(Cursor::isClosed);
    }

    @Override
    public boolean onCreate() {
        cursors.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Cursor cursor = rows(uri);
        cursors.add(cursor);
        return cursor;
    }

    /**
     * A phone lookup returns a named contact only when its last segment is 5551000, and otherwise
     * an empty cursor. Any path under /data/phones yields one punctuated number. Every other path,
     * such as a picked contact's URI, yields one row with id 7 flagged as having a phone number.
     */
    private static Cursor rows(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/phone_lookup")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "photo_uri"});
            if (uri.getLastPathSegment().equals("5551000")) {
                cursor.addRow(new Object[]{"Ann", null});
            }
            return cursor;
        }
        if (path.startsWith("/data/phones")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"data1"});
            cursor.addRow(new Object[]{"(012) 345-678"});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "has_phone_number"});
        cursor.addRow(new Object[]{"7", "1"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
