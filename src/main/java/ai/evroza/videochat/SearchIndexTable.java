/*
 * Keeps a per-account full-text search index in an SQLite FTS4 virtual table and provides create,
 * drop, insert, update, search and delete operations on it. Each row is tagged with an IndexType
 * code in the type column. Each search method fixes one code, builds its query text with
 * buildSearchSql and maps rows with readSearchResult. The clear and delete methods build their
 * statements with buildDeleteSql. The table name is recomputed from the current account on every
 * call, so every operation acts on whichever account is current at that moment, and createTable
 * must have run for that account before inserts or searches can succeed. All database handles come
 * from the shared FtsDatabase held in helper, and most public methods are synchronized on this
 * instance.
 */
package ai.evroza.videochat;

import android.content.ContentValues;
import android.text.TextUtils;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchIndexTable {

    /**
     * Shared source of readable and writable handles; every query and statement in this class
     * reaches the database through it.
     */
    final FtsDatabase helper;

    /**
     * Only fetches the shared FtsDatabase; the index table itself is created later by createTable.
     */
    public SearchIndexTable() {
        helper = FtsDatabase.getInstance();
    }

    /**
     * The existence check against sqlite_master turns a drop of a missing table into a silent
     * no-op instead of an SQL error. There is no catch, so if DROP fails the transaction ends
     * without being marked successful and the exception reaches the caller.
     */
    public synchronized void dropTable() {
        String tableName = getTableName();
        if (!tableExists(tableName))
            return;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        StringBuilder sql = new StringBuilder("DROP TABLE ");
        sql.append(tableName);
        try {
            db.execSQL(sql.toString());
            db.setTransactionSuccessful();
            if (DebugFlags.enabled)
                Logger.info("DROP INDEX TABLE");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the content of the GROUP_NAME rows of one conversation only; rows of other types
     * keep their text. Both values are inlined as quoted literals after escapeSql, so a name like
     * Bob's is written as 'Bob''s'. The statement runs outside a transaction, and errors are
     * swallowed and logged only when the debug flag is on.
     */
    public void updateGroupName(String conv_id, String group_name) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String tableName = getTableName();
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(tableName).append(" SET ").append(CONTENT_COLUMN).append(" = ").append(String.format("'%s'", escapeSql(group_name)))
                .append(" WHERE ").append(CONV_ID_COLUMN).append(" = ").append(String.format("'%s'", escapeSql(conv_id)))
                .append(" AND ").append(TYPE_COLUMN).append(" = ").append(IndexType.GROUP_NAME);
        try {
            db.execSQL(sql.toString());
            if (DebugFlags.enabled)
                Logger.info("updateGroupNameIndex");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("update group name index error", e);
        }
    }

    /**
     * Same pattern as updateGroupName, but it matches only CONV_NAME rows of the conversation, so
     * a group name and a conversation name for the same id are updated independently.
     */
    public void updateConvName(String conv_id, String conv_name) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String tableName = getTableName();
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(tableName).append(" SET ").append(CONTENT_COLUMN).append(" = ").append(String.format("'%s'", escapeSql(conv_name)))
                .append(" WHERE ").append(CONV_ID_COLUMN).append(" = ").append(String.format("'%s'", escapeSql(conv_id)))
                .append(" AND ").append(TYPE_COLUMN).append(" = ").append(IndexType.CONV_NAME);
        try {
            db.execSQL(sql.toString());
            if (DebugFlags.enabled)
                Logger.info("updateConvNameIndex");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("update conv name index error", e);
        }
    }

    /**
     * Holds one of the IndexType codes; every search filters on it, and buildDeleteSql treats 0 as
     * any type.
     */
    static final String TYPE_COLUMN = "type";

    static final String SUB_TYPE_COLUMN = "sub_type"; // TYPE_COLUMN 的子类型

    static final String CONV_ID_COLUMN = "conv_id"; //表示索引记录所属会话

    static final String CONTENT_COLUMN = "content";

    static final String CONTENT_EXT_COLUMN = "content_ext";

    /**
     * Searches order by this column in descending order, so the newest rows come first.
     */
    static final String TIME_STAMP_COLUMN = "timeStamp";

    /**
     * FTS4's alias for the row id; it is not declared in the create statement but can still be
     * selected. It is the value insert returns and the key deleteIndexesByDocId deletes by.
     */
    static final String DOC_ID_COLUMN = "docid";

    /**
     * Prefix only; getTableName appends a per-account suffix to it.
     */
    private static final String TABLE_NAME = "index_table";

    /**
     * IF NOT EXISTS makes repeated createTable calls harmless. The column names written here must
     * stay in step with the column constants above, because every query and ContentValues key
     * refers to them.
     */
    public static String getCreateTableSql() {
        String tableName = getTableName();
        TimeFormatter.getDeviceModel();
        String tokenizeStr = ", tokenize=simple";

        String sql = "CREATE VIRTUAL TABLE IF NOT EXISTS " + tableName + " USING FTS4(type INTEGER NOT NULL,"
                + "sub_type INTEGER ,conv_id TEXT,content TEXT,content_ext TEXT," +
                "timeStamp INTEGER NOT NULL" + tokenizeStr + ")";
        return sql;
    }

    /**
     * Builds the name as index_table_ followed by the sha1 of the hid derived from the current
     * account's pid. It is not cached, so a change of current account redirects every later call
     * to a different table.
     */
    private static String getTableName() {
        String tableName = String.format("%s_%s",
                TABLE_NAME, Md5Util.sha1(IdUtils.pidToHid(
                        ServiceLocator.getAccountManager().getCurrentAccount().pid)));
        return tableName;
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // Null passes through unchanged, and String.format("'%s'", null) then yields the quoted
        // text null. A value like O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs the DDL from getCreateTableSql in a transaction. As with dropTable, a failure
     * propagates to the caller after the transaction is ended unsuccessfully.
     */
    public synchronized void createTable() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            String sql = getCreateTableSql();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Either handle may be null; every caller in this class checks for null and returns early with
     * null, false or nothing.
     */
    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    /**
     * One matched row as filled by readSearchResult. offsets holds the raw text of FTS4 offsets(),
     * which lists four integers per match: column number, term number, byte offset and byte size.
     */
    public static class SearchResult {
        public long docId;

        public String convId;

        public int type;

        public int subType;  //表示索引内容的子类型

        public String content;

        public String contentExt;

        public String offsets;

        public long timeStamp;
    }

    /**
     * Returns null when there is no database or the query throws, and an empty list when nothing
     * matches. start and count are passed through to buildSearchSql for paging.
     */
    public synchronized List<SearchResult> searchConvName(String key, int start, int count) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }
        String sql = buildSearchSql(key, IndexType.CONV_NAME, start, count);

        final SQLiteDatabase database = db;
        Cursor resultSet = null;
        List<SearchResult> resultList = null;
        try {
            resultSet = database.rawQuery(sql, (Object[]) null);
            if (resultSet != null) {
                resultList = new ArrayList<SearchResult>();
                while (resultSet.moveToNext()) {
                    SearchResult result = readSearchResult(resultSet);
                    resultList.add(result);
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("searchConvName index error", e);
            }
        } finally {
            AppContext.closeCursor(resultSet);
        }
        return resultList;
    }

    /**
     * Collects each conversation id that has at least one MSG row. The query has no ORDER BY, so
     * the list order is whatever SQLite yields. Null is returned on no database or error.
     */
    public synchronized List<String> getMsgConvIds() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }
        String SQL = "SELECT " + "distinct(" + CONV_ID_COLUMN + ")" + " " + " FROM " + getTableName() +
                " WHERE " + TYPE_COLUMN + " = " + IndexType.MSG;
        final SQLiteDatabase database = db;
        Cursor item = null;
        List<String> results = null;

        try {
            item = database.rawQuery(SQL, (Object[]) null);
            if (item != null) {
                results = new ArrayList<String>();

                while (item.moveToNext()) {
                    // Index 0 is the only column selected; null and empty ids are skipped.
                    String cid = item.getString(0);

                    if (!TextUtils.isEmpty(cid)) {
                        results.add(cid);
                    }
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("getMsgConvList error", e);
            }
        } finally {
            AppContext.closeCursor(item);
        }
        return results;
    }

    /**
     * Same flow as searchConvName, restricted to CONTACT_NAME rows.
     */
    public synchronized List<SearchResult> searchContact(String key, int start, int count) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }
        String sql = buildSearchSql(key, IndexType.CONTACT_NAME, start, count);

        final SQLiteDatabase database = db;
        Cursor resultSet = null;
        List<SearchResult> resultList = null;
        try {
            resultSet = database.rawQuery(sql, (Object[]) null);
            if (resultSet != null) {
                resultList = new ArrayList<SearchResult>();
                while (resultSet.moveToNext()) {
                    SearchResult result = readSearchResult(resultSet);
                    resultList.add(result);
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("searchContact index error", e);
            }
        } finally {
            AppContext.closeCursor(resultSet);
        }
        return resultList;
    }

    /**
     * Same flow as searchConvName, restricted to MSG rows.
     */
    public synchronized List<SearchResult> searchMessage(String key, int start, int count) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }
        String sql = buildSearchSql(key, IndexType.MSG, start, count);

        final SQLiteDatabase database = db;
        Cursor resultSet = null;
        List<SearchResult> resultList = null;
        try {
            resultSet = database.rawQuery(sql, (Object[]) null);
            if (resultSet != null) {
                resultList = new ArrayList<SearchResult>();
                while (resultSet.moveToNext()) {
                    SearchResult result = readSearchResult(resultSet);
                    resultList.add(result);
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("searchMessage index error", e);
            }
        } finally {
            AppContext.closeCursor(resultSet);
        }
        return resultList;
    }

    /**
     * Same flow as searchConvName, restricted to GROUP_MEMBER rows.
     */
    public synchronized List<SearchResult> searchGroupMember(String key, int start, int count) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }
        String sql = buildSearchSql(key, IndexType.GROUP_MEMBER, start, count);
        final SQLiteDatabase database = db;
        Cursor item = null;
        List<SearchResult> results = null;
        try {
            item = database.rawQuery(sql, (Object[]) null);
            if (item != null) {
                results = new ArrayList<SearchResult>();
                while (item.moveToNext()) {
                    SearchResult result = readSearchResult(item);
                    results.add(result);
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("getGroupMemberResult index error", e);
            }
        } finally {
            AppContext.closeCursor(item);
        }
        return results;
    }

    /**
     * Same flow as searchConvName, restricted to GROUP_NAME rows.
     */
    public synchronized List<SearchResult> searchGroupName(String key, int start, int count) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }
        String sql = buildSearchSql(key, IndexType.GROUP_NAME, start, count);
        final SQLiteDatabase database = db;
        Cursor item = null;
        List<SearchResult> results = null;
        try {
            item = database.rawQuery(sql, (Object[]) null);
            if (item != null) {
                results = new ArrayList<SearchResult>();
                while (item.moveToNext()) {
                    SearchResult result = readSearchResult(item);
                    results.add(result);
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("getGroupMemberResult index error", e);
            }
        } finally {
            AppContext.closeCursor(item);
        }
        return results;
    }

    /**
     * Same flow as searchConvName, restricted to CALL_LOG rows.
     */
    public synchronized List<SearchResult> searchCallLog(String key, int start, int count) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }
        String sql = buildSearchSql(key, IndexType.CALL_LOG, start, count);

        final SQLiteDatabase database = db;
        Cursor resultSet = null;
        List<SearchResult> resultList = null;
        try {
            resultSet = database.rawQuery(sql, (Object[]) null);
            if (resultSet != null) {
                resultList = new ArrayList<SearchResult>();
                while (resultSet.moveToNext()) {
                    SearchResult result = readSearchResult(resultSet);
                    resultList.add(result);
                }
            }
        } catch (Exception e) {
            if (DebugFlags.enabled) {
                Logger.errorWithThrowable("searchCallog index error", e);
            }
        } finally {
            AppContext.closeCursor(resultSet);
        }
        return resultList;
    }

    /**
     * Produces a prefix query over both text columns. For example, key ann, type 2, start 2 and
     * count 20 give SELECT ... WHERE ( content MATCH 'ann*' OR content_ext MATCH 'ann*' ) AND type
     * = 2 ORDER BY timeStamp DESC LIMIT 20 OFFSET 20. The order of selected columns is fixed by
     * readSearchResult's indexes.
     */
    private String buildSearchSql(String key, int type, int start, int count) {
        StringBuilder builder = new StringBuilder();
        String tableName = getTableName();
        String escapedKey = escapeSql(key);
        builder.append("SELECT ");
        // offsets() takes the table name as its argument and is selected first so that it lands at
        // cursor index 0.
        builder.append("OFFSETS(").append(tableName).append("), ");
        builder.append(CONV_ID_COLUMN).append(",");
        builder.append(DOC_ID_COLUMN).append(",");
        builder.append(TYPE_COLUMN).append(",");
        builder.append(SUB_TYPE_COLUMN).append(",");
        builder.append(CONTENT_COLUMN).append(",");
        builder.append(CONTENT_EXT_COLUMN).append(",");
        builder.append(TIME_STAMP_COLUMN).append(" FROM ").append(tableName).append(" WHERE ( ");
        // The trailing asterisk makes each key a prefix term, so ann matches anna and annual. The
        // key is escaped with escapeSql before it goes into the quotes.
        builder.append(CONTENT_COLUMN).append(" MATCH ").append(String.format("'%s*'", escapedKey)).append(" OR ").append(CONTENT_EXT_COLUMN).append(" MATCH ").append(String.format("'%s*'", escapedKey)).append(" ")
                .append(") AND ").append(TYPE_COLUMN).append(" = ").append(type)
                .append(" ORDER BY ").append(TIME_STAMP_COLUMN).append(" DESC ");
        // a start of 0 means no paging; pages are counted from 1
        if (start != 0) {
            // Example: start 3 and count 10 give OFFSET 20, which returns rows 21 to 30 of the
            // time-ordered result.
            builder.append(" LIMIT ").append(count).append(" OFFSET ").append((start - 1) * count);
        }
        return builder.toString();
    }

    /**
     * Indexes 0 to 7 follow the SELECT list in buildSearchSql exactly, and docid sits at 2 after
     * conv_id. Reordering either side without the other would silently shift fields.
     */
    private SearchResult readSearchResult(Cursor item) {
        SearchResult searchResult = new SearchResult();
        searchResult.offsets = item.getString(0);
        searchResult.convId = item.getString(1);
        searchResult.docId = item.getLong(2);
        searchResult.type = item.getInt(3);
        searchResult.subType = item.getInt(4);
        searchResult.content = item.getString(5);
        searchResult.contentExt = item.getString(6);
        searchResult.timeStamp = item.getLong(7);
        return searchResult;
    }

    /**
     * Passing null for the conversation drops the conv_id filter, so CALL_LOG rows of every
     * conversation are deleted.
     */
    public synchronized void clearCallLogIndex() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(null, IndexType.CALL_LOG, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("clearCallLogIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("clear call log index error", e);
        }
    }

    /**
     * Limits the delete to one conversation's CALL_LOG rows. A null or empty id omits the
     * conversation filter in buildDeleteSql, which gives the same effect as clearCallLogIndex.
     */
    public synchronized void deleteCallLogIndexWithConv(String conversationId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(conversationId, IndexType.CALL_LOG, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("deleteCallLogIndexWithConv");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("clear call log index error", e);
        }
    }

    /**
     * Deletes every GROUP_NAME row across all conversations; errors are swallowed.
     */
    public synchronized void clearGroupNameIndex() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(null, IndexType.GROUP_NAME, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("clearCallLogIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("clear call log index error", e);
        }
    }

    /**
     * Deletes every CONV_NAME row across all conversations.
     */
    public synchronized void clearConvNameIndex() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(null, IndexType.CONV_NAME, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("clearConvNameIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("clear call log index error", e);
        }
    }

    /**
     * Removes only MSG rows of the conversation; its name, member and call-log rows remain. A null
     * or empty id removes MSG rows of all conversations.
     */
    public synchronized void deleteConvMsgIndex(String conversationId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(conversationId, IndexType.MSG, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("clearCallLogIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("deleteConvMsgIndex error", e);
        }
    }

    /**
     * Deletes every CONTACT_NAME row; the statement comes entirely from buildDeleteSql.
     */
    public synchronized void clearContactIndex() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String tableName = getTableName();
        String sql = buildDeleteSql(null, IndexType.CONTACT_NAME, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("clearContactIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("clear group member index error", e);
        }
    }

    /**
     * The WHERE 1=1 anchor lets each optional filter start with AND whether or not an earlier one
     * was added. An empty id, type 0 or sub_type 0 each mean no filter on that column. For
     * example, (null, 10, 0) gives DELETE FROM t WHERE 1=1  AND type = 10, and (null, 0, 0)
     * deletes every row.
     */
    private String buildDeleteSql(String conversationId, int type, int sub_type) {
        String tableName = getTableName();
        StringBuilder builder = new StringBuilder("DELETE FROM ");
        builder.append(tableName).append(" WHERE 1=1 ");

        if (!TextUtils.isEmpty(conversationId)) {
            builder.append(" AND ").append(CONV_ID_COLUMN).append(" = ").append(String.format("'%s'", escapeSql(conversationId)));
        }
        if (type != 0) {
            builder.append(" AND ").append(TYPE_COLUMN).append(" = ").append(type);
        }
        if (sub_type != 0) {
            builder.append(" AND ").append(SUB_TYPE_COLUMN).append(" = ").append(sub_type);
        }
        return builder.toString();
    }

    /**
     * Deletes every GROUP_MEMBER row across all conversations.
     */
    public synchronized void clearGroupMemberIndex() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(null, IndexType.GROUP_MEMBER, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("clearGroupMemberIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("clear group member index error", e);
        }
    }

    /**
     * Deletes the GROUP_MEMBER rows of one conversation; a null or empty id widens it to all
     * conversations.
     */
    public synchronized void deleteGroupMemberIndex(String convId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(convId, IndexType.GROUP_MEMBER, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("deleteGroupMemberIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("delete group member index error", e);
        }
    }

    /**
     * Deletes the GROUP_NAME rows of one conversation; a null or empty id widens it to all
     * conversations.
     */
    public synchronized void deleteGroupNameIndex(String convId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(convId, IndexType.GROUP_NAME, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("deleteGroupMemberIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.errorWithThrowable("delete group member index error", e);
        }
    }

    /**
     * The contact id is matched against the conv_id column, so CONTACT_NAME rows are expected to
     * be stored with the contact id in that column.
     */
    public synchronized void deleteContactIndex(String contactId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = buildDeleteSql(contactId, IndexType.CONTACT_NAME, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("deleteContactIndex,rows");
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.infoWithThrowable("delete group member index error", e);
        }
    }

    /**
     * Deletes every row of the current account's table with no filters. rows is only a success
     * flag: it becomes 0 once execSQL returns, while an exception leaves it at -1, so the result
     * is true or false and never a row count.
     */
    public synchronized boolean deleteAllFts() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return false;
        }
        int rows = -1;
        String sql = buildDeleteSql(null, 0, 0);
        try {
            db.execSQL(sql);
            if (DebugFlags.enabled)
                Logger.info("deleteAllFTS,rows");
            rows = 0;
        } catch (Exception e) {
            if (DebugFlags.enabled)
                Logger.infoWithThrowable("deleteAllFTS error", e);
        }
        if (rows > -1) {
            return true;
        }
        return false;
    }

    /**
     * All rows go in one transaction. If any insert throws, the transaction is not marked
     * successful and every row is rolled back. The array is still returned, with every entry set
     * to -1. Returns null for null or empty input, or when no database is available.
     */
    public synchronized long[] insertIndexes(IndexRecord... records) {
        if (records == null || records.length == 0) {
            return null;
        }
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return null;
        }
        // Every record is converted before the transaction begins, so a null record throws from
        // toContentValues without opening a transaction.
        ContentValues[] values = new ContentValues[records.length];
        for (int i = 0; i < records.length; i++) {
            values[i] = toContentValues(records[i]);
        }
        long[] rowids = new long[records.length];
        db.beginTransaction();
        try {
            for (int i = 0; i < values.length; i++) {
                // insert returns the docid assigned to the row. Under the Android-style convention
                // it returns -1 for a row it could not add, rather than throwing.
                rowids[i] = db.insert(getTableName(), null, values[i]);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Overwrites any docids already filled in, because the rollback discards those rows
            // too.
            Arrays.fill(rowids, -1L);
            Logger.infoWithThrowable("insert index error", e);
        } finally {
            try {
                // A failure in endTransaction is logged instead of escaping, so the caller still
                // receives the array.
                db.endTransaction();
            } catch (Throwable tx) {
                Logger.errorWithThrowable("delIndexs endTransaction e = ", tx);
            }
        }
        return rowids;
    }

    /**
     * Issues one parameterized DELETE per docid inside a single transaction. A throw on any id
     * rolls back all of them and returns false; the finally block still ends the transaction. An
     * id with no matching row still counts as success, because affected rows are not checked.
     */
    public synchronized boolean deleteIndexesByDocId(long... doc_ids) {
        if (doc_ids == null || doc_ids.length == 0) {
            return false;
        }

        boolean result = false;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return result;
        }

        db.beginTransaction();
        try {
            String tableName = getTableName();

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ").append(tableName)
                    .append(" WHERE ").append(DOC_ID_COLUMN).append(" =? ");
            // Each primitive long is autoboxed to Long to fill the bind argument array.
            for (Long docid : doc_ids) {
                db.execSQL(sql.toString(), new Object[]{docid});
                if (DebugFlags.enabled)
                    Logger.info("delIndexs");
                result = true;
            }

            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger.infoWithThrowable("del index error", e);
            return false;
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable tx) {
                Logger.errorWithThrowable("delIndexs endTransaction e = ", tx);
            }
        }
        return result;
    }

    /**
     * Input for insertIndexes; each field maps one-to-one onto a column in toContentValues. There
     * is no docid field because SQLite assigns it on insert.
     */
    static public class IndexRecord {

        public int type;

        public int subType;

        public String convId;

        public String content;

        public String contentExt;

        public long timeStamp;
    }

    /**
     * Primitive fields are boxed for ContentValues. Null strings are stored as SQL NULL, which
     * FTS4 does not index for matching.
     */
    private ContentValues toContentValues(IndexRecord record) {
        ContentValues values = new ContentValues();
        values.put(TYPE_COLUMN, Integer.valueOf(record.type));
        values.put(SUB_TYPE_COLUMN, Integer.valueOf(record.subType));
        values.put(CONV_ID_COLUMN, record.convId);
        values.put(CONTENT_COLUMN, record.content);
        values.put(CONTENT_EXT_COLUMN, record.contentExt);
        values.put(TIME_STAMP_COLUMN, Long.valueOf(record.timeStamp));
        return values;
    }

    /**
     * Looks for a sqlite_master entry of type table with that name; FTS4 virtual tables are
     * recorded under that type. Returns false when there is no database or the query throws.
     * Unlike most methods here it is not synchronized.
     */
    public boolean tableExists(String tableName) {
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            return false;
        }
        String sqlStr = "SELECT * FROM sqlite_master WHERE name ='"
                + escapeSql(tableName) + "' and type='table'";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlStr, null);
            if (null != cursor) {
                // A table name is unique in sqlite_master, so any row found means the table
                // exists.
                if (cursor.getCount() > 0)
                    return true;
            }
        } catch (Throwable e) {
            Logger.infoWithThrowable(
                    "Check table exist error! table : " + tableName, e);
            return false;
        } finally {
            AppContext.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Codes stored in the type column. None of them is 0, which lets buildDeleteSql use 0 to mean
     * any type. CALL_LOG and GROUP_NAME use 10 and 11, outside the 1 to 4 run of the others.
     */
    public static class IndexType {
        public static final int CONTACT_NAME = 1;

        public static final int CONV_NAME = 2;

        public static final int GROUP_MEMBER = 3;

        public static final int MSG = 4;

        public static final int GROUP_NAME = 11;

        public static final int CALL_LOG = 10;
    }
}
