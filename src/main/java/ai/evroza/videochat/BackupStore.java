package ai.evroza.videochat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;

/**
 * The VoIP service's store of received push packets that the UI has not taken yet, by category
 * (packet type) and tag (the account or peer), in arrival order; plus the (type, tag, uuid)
 * records of packets already seen, so a packet delivered twice is stored once.
 */
public class BackupStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "push_backup.db";
    private static final int DB_VERSION = 1;

    public BackupStore(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL,"
                + " tag TEXT, payload TEXT, extra BLOB)");
        db.execSQL("CREATE INDEX items_category_tag ON items (category, tag)");
        db.execSQL("CREATE TABLE records (category TEXT NOT NULL, tag TEXT, uuid TEXT NOT NULL,"
                + " PRIMARY KEY (category, tag, uuid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS items");
        db.execSQL("DROP TABLE IF EXISTS records");
        onCreate(db);
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }

    public synchronized boolean hasRecord(String category, String tag, String uuid) {
        if (uuid == null) {
            return false;
        }
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM records WHERE category = ? AND tag = ? AND uuid = ?",
                new String[] {nn(category), nn(tag), uuid})) {
            return c.moveToFirst();
        }
    }

    public synchronized void markRecord(String category, String tag, String uuid) {
        if (uuid == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("category", nn(category));
        values.put("tag", nn(tag));
        values.put("uuid", uuid);
        getWritableDatabase().insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns the new item's id, or -1 when it could not be written.
     */
    public synchronized long saveItem(String category, String tag, String payload, byte[] extra) {
        final ContentValues values = new ContentValues();
        values.put("category", nn(category));
        values.put("tag", nn(tag));
        values.put("payload", payload);
        values.put("extra", extra);
        return getWritableDatabase().insert("items", null, values);
    }

    public synchronized int getItemCount(String category, String tag) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM items WHERE category = ? AND tag = ?",
                new String[] {nn(category), nn(tag)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized LinkedList<Long> getItemIds(String category, String tag) {
        final LinkedList<Long> ids = new LinkedList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM items WHERE category = ? AND tag = ? ORDER BY id",
                new String[] {nn(category), nn(tag)})) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * The oldest item's id, or -1 when there is none.
     */
    public synchronized long getFirstItemId(String category, String tag) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM items WHERE category = ? AND tag = ? ORDER BY id LIMIT 1",
                new String[] {nn(category), nn(tag)})) {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        }
    }

    public synchronized String loadPacket(String category, String tag, long id) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT payload FROM items WHERE category = ? AND tag = ? AND id = ?",
                new String[] {nn(category), nn(tag), String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public synchronized byte[] loadExtra(String category, String tag, long id) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT extra FROM items WHERE category = ? AND tag = ? AND id = ?",
                new String[] {nn(category), nn(tag), String.valueOf(id)})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public synchronized void removeItem(String category, String tag, long id) {
        getWritableDatabase().delete("items", "category = ? AND tag = ? AND id = ?",
                new String[] {nn(category), nn(tag), String.valueOf(id)});
    }
}
