// Stand-in for SQLCipher (its native library cannot load here): an Android cursor seen as a SQLCipher cursor.
package net.sqlcipher;

import android.database.CursorWrapper;

public class CursorAdapter extends CursorWrapper implements Cursor {

    public CursorAdapter(android.database.Cursor cursor) {
        super(cursor);
    }

    public static Cursor wrap(android.database.Cursor cursor) {
        return cursor == null ? null : cursor instanceof Cursor ? (Cursor) cursor : new CursorAdapter(cursor);
    }
}
