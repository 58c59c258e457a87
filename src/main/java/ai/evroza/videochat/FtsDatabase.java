package ai.evroza.videochat;

import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.File;

/**
 * The full-text search database file, opened once on first use and shared for reads and writes.
 */
public class FtsDatabase {

    private static final String DB_NAME = "fts_index.db";
    private static volatile FtsDatabase instance;

    private SQLiteDatabase database;

    public static FtsDatabase getInstance() {
        if (instance == null) {
            synchronized (FtsDatabase.class) {
                if (instance == null) {
                    instance = new FtsDatabase();
                }
            }
        }
        return instance;
    }

    private synchronized SQLiteDatabase open() {
        if (database == null) {
            try {
                File file = AppContext.get().getDatabasePath(DB_NAME);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                database = SQLiteDatabase.openOrCreateDatabase(file, null);
            } catch (Throwable e) {
                FileLogger.info("open fts database failed: " + e);
            }
        }
        return database;
    }

    public SQLiteDatabase getWritableDatabase() {
        return open();
    }

    public SQLiteDatabase getReadableDatabase() {
        return open();
    }
}
