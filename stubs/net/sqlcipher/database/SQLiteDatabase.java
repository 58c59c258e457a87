// Stand-in for SQLCipher's SQLiteDatabase (its native library cannot load here): hands every call on to Android's SQLiteDatabase; the password is not used, so the file is not encrypted.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorAdapter;

import java.io.File;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase mDb;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** Loads the native libraries: there are none to load in this stand-in. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, Object cursorFactory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, Object cursorFactory) {
        return openOrCreateDatabase(file.getPath(), password, cursorFactory);
    }

    public android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return mDb;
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

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        mDb.execSQL(sql, bindArgs);
    }

    /** Runs a statement as it is (SQLCipher's way for PRAGMA and the like). */
    public void rawExecSQL(String sql) {
        mDb.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return CursorAdapter.wrap(mDb.rawQuery(sql, selectionArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return CursorAdapter.wrap(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return CursorAdapter.wrap(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return mDb.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public void close() {
        mDb.close();
    }
}
