package ai.evroza.videochat;

import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One database file of the app's private database directory, opened on first use. Table names
 * carry the helper's prefix; subclasses create their tables in onCreateTables, which runs when the
 * database is opened and whenever ensureTables is called.
 */
public abstract class BaseDbHelper {
    private final String dbName;
    private final String tablePrefix;
    private SQLiteDatabase database;

    protected BaseDbHelper(String dbName, String tablePrefix) {
        this.dbName = dbName;
        this.tablePrefix = tablePrefix;
    }

    /** Creates the tables; must use CREATE ... IF NOT EXISTS, as it runs on every open. */
    protected abstract void onCreateTables(SQLiteDatabase db);

    /** The open database, or null when it cannot be opened. */
    protected synchronized SQLiteDatabase openWritableDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        try {
            File file = AppContext.get().getDatabasePath(dbName + ".db");
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null, null);
            onCreateTables(db);
            database = db;
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("cannot open database " + dbName, t);
            database = null;
        }
        return database;
    }

    public SQLiteDatabase getDatabase() {
        return openWritableDatabase();
    }

    protected SQLiteDatabase openReadableDatabase() {
        return openWritableDatabase();
    }

    protected void ensureTables(SQLiteDatabase db) {
        onCreateTables(db);
    }

    protected String buildTableName(String name) {
        return tablePrefix + name;
    }

    protected String buildIndexName(String tableName) {
        return tableName + "_index";
    }

    protected boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{tableName});
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            FileLogger.infoWithThrowable("cannot check table " + tableName, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The tokens joined by the delimiter, e.g. "1,2,3" for SQL IN lists. */
    protected static String join(CharSequence delimiter, Object[] tokens) {
        return android.text.TextUtils.join(delimiter, tokens);
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
