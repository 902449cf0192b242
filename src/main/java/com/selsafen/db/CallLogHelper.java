/*
 * Keeps two SQLite tables through SQLiteOpenHelper: opcodes, which rows are only added to here,
 * and the call log, which is looked up by contact_id and contact_type and ordered by its
 * autoincrement _id. Every column except _id is TEXT, counts included, so readers must parse
 * numbers back.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app's SQLite store: the logins that succeeded and the call log. */
public class CallLogHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "calllog.db";
    private static final String CALL_LOG = "calllog";

    public CallLogHelper(Context context) {
        // Schema version 1. onCreate runs only when the database file does not exist yet, and
        // onUpgrade is empty, so raising this number changes no tables.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE opcodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, opcode TEXT, user TEXT)");
        db.execSQL("CREATE TABLE " + CALL_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT,"
                + " contact_type TEXT, no_of_times TEXT, name TEXT, host TEXT, total_time TEXT, date TEXT,"
                + " time TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertOpcode(String opcode, String user) {
        ContentValues values = new ContentValues();
        values.put("opcode", opcode);
        values.put("user", user);
        getWritableDatabase().insert("opcodes", null, values);
    }

    /** The times the number was called, or -1 when it is not in the log. */
    public int checkContact(String number, String type, String host) {
        // Matches on number and type only. When several rows match, the first row SQLite returns
        // decides the count.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT no_of_times FROM " + CALL_LOG
                + " WHERE contact_id = ? AND contact_type = ?", new String[]{number, type});
        try {
            // no_of_times is stored as text, so a stored "3" parses to 3 and a non-numeric value
            // makes parseInt throw. The finally block closes the cursor on both paths.
            return cursor.moveToFirst() ? Integer.parseInt(cursor.getString(0)) : -1;
        } finally {
            cursor.close();
        }
    }

    public void insertContact(String number, String type, String times, String name, String host, String totalTime) {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("contact_id", number);
        values.put("contact_type", type);
        values.put("no_of_times", times);
        values.put("name", name);
        values.put("host", host);
        values.put("total_time", totalTime);
        // Both formats read the same Date, so a row's date and time always agree. Locale.US keeps
        // the digits ASCII whatever the device locale.
        values.put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(now));
        values.put("time", new SimpleDateFormat("HH:mm", Locale.US).format(now));
        // Every new row starts as online, and offlineContact later rewrites this column.
        values.put("status", "online");
        getWritableDatabase().insert(CALL_LOG, null, values);
    }

    public void deleteContact(String number) {
        // Removes every row for the number, whatever its contact_type.
        getWritableDatabase().delete(CALL_LOG, "contact_id = ?", new String[]{number});
    }

    /** The newest row of the call log, with its columns _id and contact_id. */
    public Cursor getfirst_Contact() {
        // With AUTOINCREMENT ids are never reused, so the highest _id is the last row inserted.
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().rawQuery("SELECT _id, contact_id FROM " + CALL_LOG + " ORDER BY _id DESC LIMIT 1", null);
    }

    /** The whole call log, newest first. */
    public Cursor getCallLogs() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + CALL_LOG + " ORDER BY _id DESC", null);
    }

    public void offlineContact(String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // There is no where clause, so this sets the status of every row in the log at once.
        getWritableDatabase().update(CALL_LOG, values, null, null);
    }
}
