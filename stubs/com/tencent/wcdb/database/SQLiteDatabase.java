// Stand-in for WCDB's SQLiteDatabase (its native library cannot load here): hands every call on to Android's SQLiteDatabase.
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import java.io.File;

import com.tencent.wcdb.Cursor;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase mDb;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, Object cursorFactory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, Object cursorFactory) {
        return openOrCreateDatabase(file.getPath(), cursorFactory);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        mDb.execSQL(sql, bindArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    /** The arguments are bound as strings. */
    public Cursor rawQuery(String sql, Object[] selectionArgs) {
        String[] args = null;
        if (selectionArgs != null) {
            args = new String[selectionArgs.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = selectionArgs[i] == null ? null : String.valueOf(selectionArgs[i]);
            }
        }
        android.database.Cursor c = mDb.rawQuery(sql, args);
        return c == null ? null : new Result(c);
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    private static final class Result extends CursorWrapper implements Cursor {
        Result(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
