/*
 * Stores and queries rows of one SQLCipher table, where each row ties a conversation id and an
 * item id to a numeric bus type and subtype, a doc id, a status and a timestamp. Reads build SQL
 * by hand, quoting string values with quoteSql, run it through rawQuery and turn each row into a
 * MetaRecord with fromCursor, which depends on the column order fixed in onCreateTables. Writes
 * use delete, update or insert with bound arguments, and the multi-row writes run inside one
 * transaction, so a thrown failure rolls back every row of that call. Most public methods are
 * synchronized on the store, and each one that reaches the database returns early with null, 0,
 * false or nothing when the helper hands back no database. updateDocIds sets status to 0, which
 * moves rows out of the status 1 set that getHotConvIds reads.
 */
package ai.evroza.videochat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Its synchronized methods all lock on this instance, so reads and writes from different threads
 * through the same store run one at a time.
 */
public class BusMetaStore extends BaseDbHelper {

    /**
     * Mutable holder for one table row. rowId mirrors _id and is filled only by fromCursor;
     * toContentValues never writes it, so inserted rows get their _id from SQLite.
     */
    public static class MetaRecord {
        public long rowId;
        public long docId;
        public String convId;
        public String busItemId;
        /**
         * The filters in this class use the values 1, 2, 3, 4, 10 and 11; the value 4 also
         * switches equals and hashCode over to comparing ids.
         */
        public int busType;
        public int busSubtype;
        public long timestamp;
        /**
         * updateDocIds writes 0 here and getHotConvIds selects rows holding 1.
         */
        public int status;

        public MetaRecord() {
        }

        /** Message records (bus type 4) are equal when conversation and item id match. **/
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj instanceof MetaRecord)) {
                MetaRecord record = (MetaRecord) obj;
                // Only two bus type 4 records compare by conversation and item id. Every other
                // pair falls back to identity. A null convId only matches another null convId.
                if (record.busType == 4
                        && busType == 4) {
                    return TextUtils.equals(convId, record.convId) && TextUtils.equals(busItemId, record.busItemId);
                }
            }
            // Object.equals is identity, and identity was already ruled out above, so any pair
            // reaching this line compares unequal.
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            // Kept in step with equals, so equal type 4 records share a hash. For example, convId
            // "a" and busItemId "b" give 31*97+98 = 3105. Changing convId, busItemId or busType
            // while a record is stored in a HashSet or used as a HashMap key leaves it filed under
            // its old hash.
            if (busType == 4) {
                return 31 * (convId == null ? 0 : convId.hashCode())
                        + (busItemId == null ? 0 : busItemId.hashCode());
            }
            return super.hashCode();
        }
    }

    /**
     * Hands the path and the "bus_" string to BaseDbHelper; every method here gets its table name
     * from buildTableName("meta_table").
     */
    public BusMetaStore(final String dbPath) {
        super(dbPath, "bus_");
    }

    /**
     * Table creation goes through ensureTables in the base helper. After dropMetaTable, queries
     * find no table, and their caught exceptions make them return empty lists until this runs
     * again.
     */
    public synchronized void initTables() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        ensureTables(db);
    }

    public synchronized void dropMetaTable() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        final String tableName = getTableName();
        // Skipping a missing table keeps DROP TABLE from failing and logging an error when nothing
        // is there to drop.
        if (!tableExists(db, tableName)) {
            return;
        }

        // The transaction commits only when execSQL succeeds. On failure, endTransaction rolls it
        // back and the error is logged rather than thrown.
        db.beginTransaction();
        final StringBuilder sbSQL = new StringBuilder("DROP TABLE ").append(tableName);
        try {
            db.execSQL(sbSQL.toString());
            db.setTransactionSuccessful();
            if (DebugFlags.enabled) FileLogger.info("DROP META TABLE");
        } catch (Exception e) {
            FileLogger.infoWithThrowable("DROP META TABLE ERROR", e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        // IF NOT EXISTS on both the table and the index makes repeated calls leave existing rows
        // and the index untouched.
        String tableName = buildTableName("meta_table");
        // _id is INTEGER PRIMARY KEY, so SQLite fills it in on insert. bus_type and timestamp
        // reject NULL, while the other columns accept it.
        String sql = "CREATE TABLE IF NOT EXISTS "
                + tableName + "(" + "_id" + " INTEGER PRIMARY KEY,"
                + "docId" + " INTEGER ,"
                + "bus_type" + " INTEGER NOT NULL,"
                + "bus_subtype" + " INTEGER,"
                + "conv_id" + " TEXT,"
                + "busitem_id" + " TEXT ,"
                + "status" + " INTEGER" + ","
                + "timestamp" + " INTEGER NOT NULL)";
        db.execSQL(sql);

        String sqlIndex = "CREATE INDEX IF NOT EXISTS " + buildIndexName(tableName)
                + " ON " + tableName + "(" + "_id" + "," + "docId" + "," + "bus_type" + "," +
                "bus_subtype" + "," + "conv_id" +
                "," + "busitem_id" + "," + "status" + "," + "timestamp" + ");";
        db.execSQL(sqlIndex);
    }

    /**
     * Every read path uses this handle. It may be null, and each query checks for that before
     * building SQL.
     */
    public SQLiteDatabase getDatabase() {
        return openReadableDatabase();
    }

    public String getTableName() {
        return buildTableName("meta_table");
    }

    /**
     * Returns each distinct, non-null conv_id among bus type 4 rows with status 1. Rows that
     * updateDocIds has touched carry status 0 and drop out. The method gives null only when no
     * database is open; after a query error it returns whatever ids were read before the failure.
     */
    public synchronized List<String> getHotConvIds() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        String sql = "SELECT distinct( " + "conv_id" + ") FROM " + getTableName() + " WHERE "
        + "bus_type" + " = " + 4 +
        " AND " + "status" + " = " + 1;

        List<String> records = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String convId = cursor.getString(0);
                    if (convId != null) {
                        records.add(convId);
                    }
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("getHotIMMsgRecordConvs error", e);
        } finally {
            AppContext.closeCursor(cursor);
        }
        return records;
    }

    /**
     * Lists the bus type 2 rows of one conversation, newest timestamp first. convId goes through
     * quoteSql, so a value such as a'b is sent as 'a''b'.
     */
    public synchronized List<MetaRecord> getConvNameRecords(String convId) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        String sql = "SELECT * FROM " + getTableName() +
                " WHERE " + "bus_type" + " = " + 2
                + " AND " + "conv_id" + " = " + quoteSql(convId)
                + " ORDER BY " + "timestamp" + " DESC";

        List<MetaRecord> records = new ArrayList<MetaRecord>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    records.add(fromCursor(cursor));
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("getConvNameRecord error", e);
        } finally {
            AppContext.closeCursor(cursor);
        }
        return records;
    }

    /**
     * Lists the bus type 4 rows of one conversation, newest first, with page counted from 1. A
     * page of 0 or below adds no LIMIT, so every row comes back.
     */
    public synchronized List<MetaRecord> getConvMessages(String convId, int page, int limit) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        String tableName = getTableName();
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("SELECT ");
        sbSQL.append("*");
        sbSQL.append(" FROM ");
        sbSQL.append(tableName);
        sbSQL.append(" WHERE ");
        sbSQL.append("bus_type");
        sbSQL.append(" = ");
        sbSQL.append(4);
        sbSQL.append(" AND ");
        sbSQL.append("conv_id");
        sbSQL.append(" = ");
        sbSQL.append(quoteSql(convId));
        sbSQL.append(" ORDER BY ");
        sbSQL.append("timestamp");
        sbSQL.append(" DESC");
        // For example, page 3 with limit 20 gives offset (3-1)*20 = 40 and LIMIT 20, which covers
        // rows 41 to 60. The offset uses the raw limit, so limit 0 gives offset 0 together with
        // LIMIT 2000 on every page.
        if (page > 0) {
            int offset = (page - 1) * limit;
            // a limit of 0 falls back to 2000 rows
            int finalLimit = limit == 0 ? 2000 : limit;
            sbSQL.append(" LIMIT ").append(finalLimit).append(" OFFSET ").append(offset);
        }

        List<MetaRecord> records = new ArrayList<MetaRecord>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sbSQL.toString(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    records.add(fromCursor(cursor));
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("getConvMessages error", e);
        } finally {
            AppContext.closeCursor(cursor);
        }
        return records;
    }

    /**
     * Counts the bus type 4 rows of the conversation whose busitem_id is not NULL, because COUNT
     * skips NULLs. An aggregate without GROUP BY always yields one row, so moveToNext succeeds
     * even when nothing matches, and the result is then 0.
     */
    public synchronized long getConvMaxMsgId(String convId) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }

        String sql = "SELECT COUNT(" + "busitem_id" + ")," + "conv_id" + " FROM " + getTableName() +
                " WHERE " +
                "bus_type" + " = " + 4 + " AND " + "conv_id" + " = " + quoteSql(convId);

        Cursor cursor = null;
        long value = 0;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                value = cursor.getLong(0);
                // SQLite fills the bare conv_id next to the aggregate from one of the matching
                // rows, or with NULL when none match. This log line runs whether or not DebugFlags
                // is set.
                FileLogger.info("conv:" + cursor.getString(1));
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("getConvMaxMsgId error", e);
        } finally {
            AppContext.closeCursor(cursor);
        }
        return value;
    }

    /**
     * When several rows share the doc id, only the one with the latest timestamp is returned. A
     * row that never went through updateDocIds keeps the docId it was inserted with, which is 0
     * for a default MetaRecord.
     */
    public synchronized MetaRecord getMetaRecordByDocId(long docId) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        String sql = "SELECT * FROM " + getTableName() + " WHERE " + "docId" + " = " + docId + " ORDER BY "
                + "timestamp" + " DESC";

        MetaRecord record = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                record = fromCursor(cursor);
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("getMetaRecordWithDocId error", e);
        } finally {
            AppContext.closeCursor(cursor);
        }
        return record;
    }

    /**
     * Finds the newest bus type 4 row for one conversation and item pair, the same pair that
     * MetaRecord.equals compares.
     */
    public synchronized MetaRecord getContactMetaRecord(String convId, String busItemId) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        String tableName = buildTableName("meta_table");
        String sql = "SELECT * FROM " + tableName + " WHERE " + "bus_type" + " = " + 4
                + " AND " + "conv_id" + " = " + quoteSql(convId)
                + " AND " + "busitem_id" + " = " + quoteSql(busItemId)
                + " ORDER BY " + "timestamp" + " DESC";

        MetaRecord record = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                record = fromCursor(cursor);
            }
            // Returning inside try still runs finally, so the cursor is closed. The return after
            // the block is reached only after an exception, with record still null.
            return record;
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("getContactMetaRecords error", e);
        } finally {
            AppContext.closeCursor(cursor);
        }

        return record;
    }

    /**
     * Each filter is optional except the type, and results come back newest first. A null list
     * means no database; an error returns the rows read before it.
     */
    public synchronized List<MetaRecord> getContactMetaRecords(int busType, int busSubType, String... busItemIds) {
        // Checked before the database is opened, so a type of 0 or below throws instead of
        // returning null.
        if (busType <= 0) {
            throw new IllegalArgumentException("the busType must > 0");
        }

        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }

        String tableName = buildTableName("meta_table");
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("SELECT ");
        sbSQL.append("*");
        sbSQL.append(" FROM ");
        sbSQL.append(tableName);
        sbSQL.append(" WHERE ");
        sbSQL.append("bus_type");
        sbSQL.append(" = ");
        sbSQL.append(busType);

        // A subtype of 0 or below adds no subtype filter, so rows of every subtype of that type
        // match.
        if (busSubType > 0) {
            sbSQL.append(" AND ");
            sbSQL.append("bus_subtype");
            sbSQL.append(" = ");
            sbSQL.append(busSubType);
        }

        // A null or empty id array adds no id filter. For example, (4, 0, "a", "b") selects
        // bus_type = 4 AND busitem_id IN ('a','b').
        if (busItemIds != null && busItemIds.length > 0) {
            sbSQL.append(" AND ");
            sbSQL.append("busitem_id");
            sbSQL.append(" IN ");
            sbSQL.append(buildInClause(busItemIds));
        }

        sbSQL.append(" ORDER BY ");
        sbSQL.append("timestamp");
        sbSQL.append(" DESC");

        List<MetaRecord> records = new ArrayList<MetaRecord>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sbSQL.toString(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    records.add(fromCursor(cursor));
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("getContactMetaRecords error", e);
        } finally {
            AppContext.closeCursor(cursor);
        }

        return records;
    }

    /**
     * Removes the bus type 10 rows of one conversation. The type goes in as the string "10", and
     * SQLite converts it to a number before comparing it with the INTEGER column, so the match
     * works as it would for the number 10.
     */
    public synchronized void deleteCallLogMetaByConv(String convId) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        String tableName = buildTableName("meta_table");
        StringBuilder sbSQl = new StringBuilder();
        sbSQl.append("bus_type").append(" = ?").append(" AND ")
        .append("conv_id").append(" =? ");
        try {
            int result = db.delete(tableName, sbSQl.toString(), new String[]{String.valueOf(10), convId});
            if (DebugFlags.enabled) FileLogger.info("deleteCallLogMetaWithConv,rows:" + result);
        } catch (Exception e) {
            if (DebugFlags.enabled) e.printStackTrace();
        }
    }

    /**
     * Removes every bus type 3 row across all conversations; deleteGroupMemberRecord limits the
     * same delete to one conversation.
     */
    public synchronized void clearGroupMemberRecords() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        String tableName = buildTableName("meta_table");
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("bus_type").append(" = ?");
        try {
            int result = db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(3)});
            if (DebugFlags.enabled) FileLogger.info("clearGroupMemberRecords,rows:" + result);
        } catch (Exception e) {
            if (DebugFlags.enabled) e.printStackTrace();
        }
    }

    /**
     * Removes every bus type 11 row; deleteGroupNameRecord limits the same delete to one
     * conversation.
     */
    public synchronized void clearGroupNameRecords() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        String tableName = buildTableName("meta_table");
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("bus_type").append(" = ?");
        try {
            int result = db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(11)});
            if (DebugFlags.enabled) FileLogger.info("clearGroupNameMeta,rows:" + result);
        } catch (Exception e) {
            if (DebugFlags.enabled) e.printStackTrace();
        }
    }

    /**
     * Removes every bus type 2 row, which empties what getConvNameRecords returns for any
     * conversation.
     */
    public synchronized void clearConvNameRecords() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        String tableName = buildTableName("meta_table");
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("bus_type").append(" = ?");
        try {
            int result = db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(2)});
            if (DebugFlags.enabled) FileLogger.info("clearGroupMemberRecords,rows:" + result);
        } catch (Exception e) {
            if (DebugFlags.enabled) e.printStackTrace();
        }
    }

    /**
     * Removes the bus type 4 rows of one conversation. Afterwards getConvMessages returns an empty
     * list for it and getConvMaxMsgId returns 0.
     */
    public synchronized void deleteConvMsgRecords(String convId) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        final String tableName = buildTableName("meta_table");
        final StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("bus_type").append(" = ?").append(" AND ").append("conv_id").append(" = ?");
        try {
            int result = db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(4), convId});
            if (DebugFlags.enabled) FileLogger.info("deleteConvMsgMetaRecords,rows:" + result);
        } catch (Exception e) {
            if (DebugFlags.enabled) e.printStackTrace();
        }
    }

    /**
     * Removes every bus type 1 row; deleteContactMeta removes the type 1 rows of a single id.
     */
    public synchronized void clearContactRecords() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        String tableName = buildTableName("meta_table");
        StringBuilder sbSQl = new StringBuilder();
        sbSQl.append("bus_type").append(" = ?");
        try {
            int result = db.delete(tableName, sbSQl.toString(), new String[]{String.valueOf(1)});
            if (DebugFlags.enabled) FileLogger.info("clearContactRecords,rows:" + result);
        } catch (Exception e) {
            if (DebugFlags.enabled) e.printStackTrace();
        }
    }

    /**
     * The id is matched against conv_id, not busitem_id, among bus type 1 rows.
     */
    public synchronized void deleteContactMeta(String id) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("bus_type").append(" = ? ").append(" AND ")
                .append("conv_id").append(" = ? ");
        String tableName = buildTableName("meta_table");
        try {
            int rows = db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(1), id});
            if (DebugFlags.enabled) FileLogger.info("deleteContactMeta,rows:" + rows);
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("deleteContactMeta error", e);
        }
    }


    /**
     * DELETE FROM keeps the table and index, unlike dropMetaTable, so later queries keep working
     * without initTables. It runs outside an explicit transaction.
     */
    public synchronized void clearAllMeta() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("DELETE FROM ").append(getTableName());
        try {
            db.execSQL(sbSQL.toString());
            if (DebugFlags.enabled) FileLogger.info("clearAllMeta");
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.infoWithThrowable("clearAllMeta error", e);
        }
    }

    /**
     * Removes bus type 10 rows of all conversations; deleteCallLogMetaByConv limits the same
     * delete to one.
     */
    public synchronized void clearCallLogMeta() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("bus_type").append(" = ? ");
        String tableName = buildTableName("meta_table");
        try {
            int rows = db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(10)});
            if (DebugFlags.enabled) FileLogger.info("clearCallLogMeta,rows:" + rows);
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("clearCallLogMeta error", e);
        }

    }

    /**
     * Removes the bus type 3 rows whose conv_id equals the argument.
     */
    public synchronized void deleteGroupMemberRecord(String convId) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        final String tableName = buildTableName("meta_table");
        final StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("bus_type").append(" = ?").append(" AND ")
            .append("conv_id").append(" =? ");
        try {
            int result = db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(3), convId});
            if (DebugFlags.enabled) FileLogger.info("deleteGroupMemberRecord,rows:" + result);
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("deleteGroupMemberRecord error", e);
        }
    }

    /**
     * Removes the bus type 11 rows whose conv_id equals the argument.
     */
    public synchronized void deleteGroupNameRecord(String convId) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        final String tableName = buildTableName("meta_table");
        final StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("bus_type").append(" = ?").append(" AND ")
                .append("conv_id").append(" =? ");
        try {
            int result = db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(11), convId});
            if (DebugFlags.enabled) FileLogger.info("deleteGroupNameRecord,rows:" + result);
        } catch (Exception e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("deleteGroupNameRecord error", e);
        }
    }

    /**
     * Deletes rows by _id, as read into MetaRecord.rowId. A null or empty array returns before the
     * database is opened.
     */
    public synchronized void deleteRecordsById(long... rowIds) {
        if (rowIds == null || rowIds.length == 0) {
            return;
        }

        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }

        final String tableName = buildTableName("meta_table");
        db.beginTransaction();
        try {
            for (long id : rowIds) {
                final StringBuilder sbSQL = new StringBuilder();
                sbSQL.append("_id").append("=?");
                // Each id gets its own delete. An exception part way through skips
                // setTransactionSuccessful, so endTransaction rolls back the deletes already made.
                db.delete(tableName, sbSQL.toString(), new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } catch (Exception et) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("delete error", et);
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable e) {
                FileLogger.errorWithThrowable("delete records endTransaction e = ", e);
            }
        }
    }

    /**
     * Not synchronized itself; the lock is taken inside insertRecords after each record has been
     * mapped. A null element throws NullPointerException during that mapping, before any row is
     * written.
     */
    public boolean addRecords(MetaRecord... records) {
        if (records == null || records.length == 0) {
            return false;
        }

        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return false;
        }
        ContentValues[] values = new ContentValues[records.length];
        for (int i = 0; i < records.length; i++) {
            values[i] = toContentValues(records[i]);
        }
        return insertRecords(values);
    }

    /**
     * Pairs rowIds[i] with docIds[i]. docIds sets the loop length, so rowIds needs at least as
     * many entries. A short or null rowIds throws inside the loop, is caught, rolls the
     * transaction back and returns false.
     */
    public synchronized boolean updateDocIds(long[] rowIds, long[] docIds) {
        if (docIds == null || docIds.length == 0) {
            return false;
        }

        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return false;
        }
        db.beginTransaction();
        int rows = 0;
        try {
            final String tableName = buildTableName("meta_table");
            for (int i = 0, len = docIds.length; i < len; i++) {
                final StringBuilder sbWhereClause = new StringBuilder();
                sbWhereClause.append("_id").append(" = ?");
                ContentValues values = new ContentValues();
                values.put("docId", docIds[i]);
                // Status 0 takes the row out of getHotConvIds. The method returns true even when
                // no _id matched, because rows is only logged.
                values.put("status", 0);
                rows += db.update(tableName, values, sbWhereClause.toString(), new String[]{String.valueOf(rowIds[i])});
            }
            if (DebugFlags.enabled) FileLogger.info("update meta docid,rows:" + rows);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("update docid error", e);
            return false;
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable e) {
                FileLogger.errorWithThrowable("updateHotMsgDocIds endTransaction e = ", e);
            }
        }

        return true;
    }

    /**
     * Inserts every value in one transaction and returns false only for empty input, no database
     * or a thrown error, which rolls back every insert.
     */
    public synchronized boolean insertRecords(ContentValues... values) {
        if (values == null || values.length == 0) {
            return false;
        }

        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
            final String tableName = buildTableName("meta_table");
            for (ContentValues value : values) {
                 // This log runs regardless of DebugFlags and prints the new _id. insert reports a
                 // failed row as -1 instead of throwing, so such a row neither stops the loop nor
                 // makes the result false.
                 FileLogger.info("meta id:" + db.insert(tableName, null, value));
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            if (DebugFlags.enabled) FileLogger.errorWithThrowable("add metatable record error", e);
            return false;
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable e) {
                FileLogger.errorWithThrowable("addRecords endTransaction e = ", e);
            }
        }
        return true;
    }

    /**
     * _id is left out so that SQLite assigns it. convId and busItemId may be null because their
     * columns allow NULL, while the primitive type and timestamp always satisfy NOT NULL.
     */
    private ContentValues toContentValues(MetaRecord record) {
        ContentValues cv = new ContentValues();
        cv.put("docId", record.docId);
        cv.put("bus_type", record.busType);
        cv.put("bus_subtype", record.busSubtype);
        cv.put("conv_id", record.convId);
        cv.put("busitem_id", record.busItemId);
        cv.put("timestamp", record.timestamp);
        cv.put("status", record.status);
        return cv;
    }

    /**
     * Column indexes follow the column order in onCreateTables (_id 0, docId 1, bus_type 2,
     * bus_subtype 3, conv_id 4, busitem_id 5, status 6, timestamp 7), because every caller reads
     * rows from SELECT *. Reordering or inserting a column in the CREATE statement shifts every
     * field read here.
     */
    private MetaRecord fromCursor(Cursor cursor) {
        MetaRecord record = new MetaRecord();
        record.rowId = cursor.getLong(0);
        record.docId = cursor.getLong(1);
        record.busItemId = cursor.getString(5);
        record.convId = cursor.getString(4);
        record.status = cursor.getInt(6);
        record.busType = cursor.getInt(2);
        record.busSubtype = cursor.getInt(3);
        record.timestamp = cursor.getLong(7);
        return record;
    }

    /**
     * For example, {"a", "b'c"} gives ('a','b''c'). An empty array would give (), but the only
     * caller passes at least one id.
     */
    private String buildInClause(String[] whereIds) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0, length = whereIds.length; i < length; i++) {
            sb.append(quoteSql(whereIds[i]));
            if (i != (length - 1)) {
                sb.append(",");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /** Wraps a value in single quotes as an SQL string literal, doubling embedded quotes. */
    private static String quoteSql(String value) {
        // String.valueOf turns null into the four letters null, so a null argument matches rows
        // holding that text and never rows whose column is NULL.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

}
