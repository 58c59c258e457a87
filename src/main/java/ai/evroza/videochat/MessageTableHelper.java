/*
 * Stores chat messages in a SQLCipher database whose rows are spread over twenty tables, and
 * getTableNameForSession maps each session to one of them. Each operation first resolves that
 * table, then builds a selection on the session column plus optional filters, and returns
 * MessageRow objects, a boolean or a count. Inserts run in one transaction and, once committed,
 * broadcast the inserted values with their new row ids. Anchor-based queries find a message by its
 * uuid through a subquery and page relative to that message's row id. Every write goes through a
 * synchronized method, as does countMessagesAfterId; the other queries are not synchronized.
 */
package ai.evroza.videochat;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Subclass of BaseDbHelper; getDatabase, buildTableName, buildIndexName and join used below are
 * inherited from it, not defined here.
 */
public class MessageTableHelper extends BaseDbHelper {
    /**
     * Column names are shared by the CREATE statement, the ContentValues keys and every selection,
     * so renaming one changes the schema and all queries together. The session column holds
     * MessageEntry.senderId, as toContentValues shows.
     */
    private static final String KEY_TABLE_SESSION = "session";
    private static final String KEY_TABLE_UUID = "uuid";
    private static final String KEY_TABLE_MIME_TYPE = "mime_type";
    private static final String KEY_TABLE_TYPE = "type";
    private static final String KEY_TABLE_SENDER = "sender";
    private static final String KEY_TABLE_STIME = "stime";
    private static final String KEY_TABLE_BODY = "body";

    /**
     * dbName and the "msg_" string are handed to the BaseDbHelper constructor unchanged.
     */
    public MessageTableHelper(String dbName) {
        super(dbName, "msg_");
    }

    @Override
    protected void onCreateTables(SQLiteDatabase database) {
        // Schema creation is delegated to createTables whenever the base class asks for tables.
        createTables(database);
    }

    /**
     * Creates the tables messages0 to messages19 through getFullTableName, each with an
     * AUTOINCREMENT _id, plus one index per table. IF NOT EXISTS makes repeated runs harmless. The
     * index starts with session, so lookups filtered by session first can use it.
     */
    private void createTables(SQLiteDatabase database) {
        int i = 0;
        // The bound 20 must match the modulus in getTableNameForSession and the loop in
        // resetPrimaryKeySeq; changing only one would map sessions to tables that were never
        // created, or leave tables unreset.
        while (i < 20) {
            String baseName = "messages" + String.valueOf(i);
            database.execSQL("CREATE TABLE IF NOT EXISTS " + getFullTableName(baseName) + " (" + android.provider.BaseColumns._ID + " " + "INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TABLE_SESSION + " " + "TEXT," + KEY_TABLE_UUID + " " + "TEXT," + KEY_TABLE_MIME_TYPE + " " + "TEXT," + KEY_TABLE_TYPE + " " + "INTEGER," + KEY_TABLE_SENDER + " " + "TEXT," + KEY_TABLE_BODY + " " + "TEXT," + KEY_TABLE_STIME + " " + "INTEGER" + ");");
            database.execSQL("CREATE INDEX IF NOT EXISTS " + getIndexName(baseName) + " ON " + getFullTableName(baseName) + "(" + KEY_TABLE_SESSION + "," + KEY_TABLE_SENDER + "," + KEY_TABLE_UUID + "," + KEY_TABLE_MIME_TYPE + "," + KEY_TABLE_TYPE + "," + KEY_TABLE_STIME + "," + android.provider.BaseColumns._ID + ");");
            i++;
        }
    }

    /**
     * Returns "" for a null or empty session, and every caller treats "" as no table and skips its
     * work. Example: a session whose parsed hid is 45 gives 45 % 20 = 5, so the name is
     * getFullTableName("messages5").
     */
    public String getTableNameForSession(String session) {
        if (TextUtils.isEmpty(session)) {
            return "";
        }
        // messages are spread over 20 tables, chosen by the session's numeric id
        long hid = PhoneNumberHelper.parseHid(session);
        return getFullTableName("messages" + String.valueOf(hid % 20));
    }

    /**
     * Appends "_" before calling buildTableName, so CREATE, queries and the sqlite_sequence rows
     * all use the same names as long as they come through here.
     */
    private String getFullTableName(String name) {
        return buildTableName(name + "_");
    }

    /**
     * Index names use the base name without the trailing underscore that table names get.
     */
    private String getIndexName(String name) {
        return buildIndexName(name);
    }

    /**
     * Sets the AUTOINCREMENT counter of all twenty tables to seq inside one transaction. SQLite
     * takes the next _id from sqlite_sequence, so later inserts continue above seq unless a table
     * already holds larger ids. Returns false when there is no database or anything throws; in
     * that case setTransactionSuccessful is skipped and no table's counter changes.
     */
    public synchronized boolean resetPrimaryKeySeq(int seq) {
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return false;
        }
        database.beginTransaction();
        try {
            for (int i = 0; i < 20; i++) {
                String baseName = "messages" + String.valueOf(i);
                // seq is an int placed straight into the SQL text, and the table name comes from
                // getFullTableName, not from caller input. Each pass first updates any existing
                // sequence row for the table, then inserts a row with the same name and value.
                database.rawExecSQL( "UPDATE sqlite_sequence SET seq=" + seq +" WHERE name='" + getFullTableName(baseName) + "'");
                ContentValues values = new ContentValues();
                values.put("name", getFullTableName(baseName));
                values.put("seq", Integer.valueOf(seq));
                database.insert("sqlite_sequence", null, values);
            }
            database.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("setMessagePrimaryKeySeq error", e);
            return false;
        } finally {
            try {
                database.endTransaction();
            } catch (Throwable e2) {
                FileLogger.errorWithThrowable("setMessagePrimaryKeySeq endTransaction e = ", e2);
            }
        }
    }

    /**
     * Returns false for a null or empty array or a missing database. Each entry is converted by
     * toContentValues and the whole array goes to insertValues, so all messages are written in one
     * transaction and announced in one broadcast.
     */
    public boolean addMessages(MessageEntry... messages) {
        if (messages == null || messages.length == 0) {
            return false;
        }
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return false;
        }
        ContentValues[] valuessArr = new ContentValues[messages.length];
        int i = 0;
        while (i < messages.length) {
            // The type test comes first, so toJson is only called for types 11 or 12, and only
            // when DebugFlags.enabled is also set.
            if ((messages[i].type == 11 || messages[i].type == 12) && DebugFlags.enabled) {
                FileLogger.info("TYPE_RICH_URL:" + messages[i].toJson());
            }
            valuessArr[i] = toContentValues(messages[i]);
            i++;
        }
        return insertValues(valuessArr);
    }

    /**
     * Each ContentValues is routed to a table by its own session value. A row with an empty
     * session is skipped, but it stays in the array, so it still appears in the broadcast, without
     * an _id. Returns true only when the transaction was marked successful; null or empty input
     * gives false.
     */
    public synchronized boolean insertValues(ContentValues... valuesArr) {
        boolean inserted = false;
        if (valuesArr != null) {
            if (valuesArr.length != 0) {
                SQLiteDatabase database = getDatabase();
                if (database == null) {
                    return false;
                }
                database.beginTransaction();
                try {
                    for (ContentValues values : valuesArr) {
                        String session = values.getAsString(KEY_TABLE_SESSION);

                        String tableName = getTableNameForSession(session);
                        if (!TextUtils.isEmpty(tableName)) {
                            // insert returns the new row id, or -1 when that row fails. Writing it
                            // back under _id changes the caller's ContentValues in place, which is
                            // how the broadcast and the caller learn the ids.
                            long insert = database.insert(tableName, null, values);
                            values.put(android.provider.BaseColumns._ID, insert);
                        }
                    }
                    database.setTransactionSuccessful();
                    inserted = true;
                }  catch (Throwable e) {
                    // Any throwable leaves the transaction unmarked, so the endTransaction below
                    // rolls back every row of the batch, including rows inserted earlier in the
                    // loop.
                    inserted = false;
                    FileLogger.infoWithThrowable("add messages error", e);
                }
                finally {
                try {
                    // The broadcast is sent after endTransaction only when the batch committed,
                    // so a receiver can take the rows as stored. If endTransaction throws, no
                    // broadcast is sent.
                    database.endTransaction();
                    if (inserted) {
                        Intent intent = new Intent("fst.actions.ACTION_ADD_MESSAGES");
                        // Receivers get the same ContentValues objects, including the _id added
                        // during insertion, under the key "KEY_MESSAGES".
                        intent.putParcelableArrayListExtra("KEY_MESSAGES", new ArrayList<>(Arrays.asList(valuesArr)));
                        BroadcastHelper.send(intent);
                    }
                } catch (Throwable e2) {
                    FileLogger.errorWithThrowable("addMessages endTransaction e = ", e2);
                }
                }

                return inserted;
            }
        }
        return false;
    }

    /**
     * Maps an entry onto the columns. The session column takes senderId and the sender column
     * takes senderHid. The whole entry is kept as JSON in body, while the other columns serve
     * filtering and ordering.
     */
    private ContentValues toContentValues(MessageEntry msgEntry) {
        ContentValues values = new ContentValues();
        values.put(KEY_TABLE_SESSION, msgEntry.senderId);
        values.put(KEY_TABLE_UUID, msgEntry.uuid);
        values.put(KEY_TABLE_SENDER, msgEntry.senderHid);
        values.put(KEY_TABLE_MIME_TYPE, msgEntry.mimeType);
        values.put(KEY_TABLE_TYPE, Integer.valueOf(msgEntry.type));
        values.put(KEY_TABLE_BODY, msgEntry.toJson());
        values.put(KEY_TABLE_STIME, Long.valueOf(msgEntry.timestamp));
        return values;
    }

    /**
     * Same mapping plus an explicit _id, so inserting these values stores that id instead of
     * letting AUTOINCREMENT pick one.
     */
    public ContentValues toContentValuesWithId(MessageEntry msgEntry, long id) {
        ContentValues values = toContentValues(msgEntry);
        values.put(android.provider.BaseColumns._ID, Long.valueOf(id));
        return values;
    }

    /**
     * Deletes, for each entry, the rows that match its session, sender and uuid, all in one
     * transaction. Returns true when at least one row was removed. Returns false for empty input
     * or a missing database; it also returns false on any failure, and then nothing is deleted.
     */
    public synchronized boolean deleteMessages(MessageEntry... entryArr) {
        boolean rst = false;
        if (entryArr == null || entryArr.length == 0) {
            return false;
        }
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return false;
        }
        database.beginTransaction();
        try {
            for (MessageEntry entry : entryArr) {
                String tableName = getTableNameForSession(entry.senderId);
                // An entry whose senderId yields no table is skipped and does not affect the
                // result.
                if (!TextUtils.isEmpty(tableName)) {
                    if( database.delete(tableName, KEY_TABLE_SESSION+"=? AND " +KEY_TABLE_SENDER+"=? AND " +KEY_TABLE_UUID+"=?",
                            new String[]{entry.senderId,entry.senderHid,entry.uuid}) > 0 ) rst = true;
                }
            }
            database.setTransactionSuccessful();
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("del messages error", e);
            // This return takes effect after the finally block runs endTransaction. Without
            // setTransactionSuccessful, that discards the deletions made earlier in the loop.
            return false;
        } finally {
            try {
                database.endTransaction();
            } catch (Throwable e2) {
                FileLogger.errorWithThrowable("delMessages endTransaction e = ", e2);
            }
        }
        return rst;
    }

    public boolean deleteSession(String session) {
        // An empty array means no uuid filter, so every row of the session is deleted.
        return deleteSessionMessages(session, new String[0]);
    }

    /**
     * Without elems it deletes every row of the session. With elems it deletes only rows whose
     * uuid is in elems and whose sender is not null. Example: elems {"a","b"} gives "session = ?
     * AND sender NOT NULL AND uuid IN (?,?)" with args {sessionHid, "a", "b"}. It runs without a
     * transaction and returns true even when nothing matched or no table was found.
     */
    public synchronized boolean deleteSessionMessages(String sessionHid, String... elems) {
        if (TextUtils.isEmpty(sessionHid)) {
            return false;
        }
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return false;
        }
        try {
            StringBuilder builder = new StringBuilder(KEY_TABLE_SESSION + " = ?");
            if (elems != null && elems.length != 0) {
                builder.append(" AND " + KEY_TABLE_SENDER + " NOT NULL AND " + KEY_TABLE_UUID + " IN (" + placeholders(elems.length) + ")");
            }
            // The argument order must follow the placeholders: the session first, then the uuids
            // in the order given.
            List<String> argList = new ArrayList<>();
            argList.add(sessionHid);
            if (elems != null && elems.length != 0) {
                argList.addAll(Arrays.asList(elems));
            }
            String[] args = argList.toArray(new String[0]);
            String tableName = getTableNameForSession(sessionHid);
            if (!TextUtils.isEmpty(tableName)) {
                database.delete(tableName, builder.toString(), args);
            }
            return true;
        } catch (Throwable e) {
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("del messages error : " + PhoneNumberHelper.parseHid(sessionHid), e);
            }
            return false;
        }
    }

    public List<MessageRow> queryMessages(String sessionHid, int offset, int limit, boolean desc) {
        // Returns every row of the session whose sender, uuid and mime type are not null, ordered
        // by _id, paged by offset and limit.
        return queryMessagesFiltered(sessionHid, null, null, null, offset, limit, desc);
    }

    public List<MessageRow> queryLatestMessages(String sessionHid, String peerHid, Integer[] contentTypes, int limit) {
        // peerHid is the uuid of an anchor message. This returns up to limit rows after it, oldest
        // first, and gives an empty list where queryDirectMessages would give null.
        List<MessageRow> rows = queryDirectMessages(sessionHid, null, peerHid, contentTypes, 0, limit, false, false);
        return rows == null?new ArrayList<MessageRow>(): rows;
    }

    public List<MessageRow> queryMessagesDescending(String sessionHid, String peerHid, Integer[] contentTypes, int limit) {
        // Returns up to limit rows before the anchor, newest first, so element 0 is the message
        // just before it.
        List<MessageRow> rows = queryDirectMessages(sessionHid, null, peerHid, contentTypes, 0, limit, true, false);
        return rows == null?new ArrayList<MessageRow>(): rows;
    }

    /**
     * Returns null for an empty session or an unresolvable table. Returns an empty list when the
     * database is missing, and any rows read when a query error stops it early. Throws
     * IllegalArgumentException when offset > 0 but limit <= 0. Example: offset 10, limit 20 gives
     * "10,20", which skips 10 rows and returns 20. Offset 0, limit 20 gives "20". Limit 0 with
     * offset 0 adds no LIMIT and returns all rows.
     */
    public List<MessageRow> queryMessagesFiltered(String session, String senderHid, String[] mimeTypes, Integer[] types, int offset, int limit, boolean desc) {
        if (TextUtils.isEmpty(session)) {
            return null;
        }
        if (limit > 0 || offset <= 0) {
            String tableName = getTableNameForSession(session);
            if (TextUtils.isEmpty(tableName)) {
                return null;
            }
            List<MessageRow> messages = new ArrayList<>();
            SQLiteDatabase database = getDatabase();
            if (database == null) {
                return messages;
            }
            Cursor query = null;
            Integer uuidIndex = null;
            Integer senderIndex = null;
            Integer typeIndex = null;
            Integer mimeIndex = null;
            Integer stimeIndex = null;
            Integer bodyIndex = null;
            try {
                String[] columns = new String[]{KEY_TABLE_UUID, KEY_TABLE_SENDER, KEY_TABLE_TYPE, KEY_TABLE_MIME_TYPE, KEY_TABLE_STIME, KEY_TABLE_BODY};
                StringBuilder selection = new StringBuilder();
                selection.append(KEY_TABLE_SESSION);
                selection.append("=?");
                // Without a sender filter, rows with a null sender are still excluded.
                boolean byHid = !TextUtils.isEmpty(senderHid);
                if (byHid) {
                    selection.append(" AND ");
                    selection.append(KEY_TABLE_SENDER);
                    selection.append("=?");
                } else {
                    selection.append(" AND ");
                    selection.append(KEY_TABLE_SENDER);
                    selection.append(" NOT NULL");
                }
                selection.append(" AND ");
                selection.append(KEY_TABLE_UUID);
                selection.append(" NOT NULL");
                // A null or empty mimeTypes array only requires a non-null mime type. Otherwise
                // each mime type is bound as a "?" argument.
                if (mimeTypes == null || mimeTypes.length <= 0) {
                    selection.append(" AND ");
                    selection.append(KEY_TABLE_MIME_TYPE);
                    selection.append(" NOT NULL");
                } else {
                    selection.append(" AND ");
                    selection.append(KEY_TABLE_MIME_TYPE);
                    selection.append(" IN (");
                    selection.append(placeholders(mimeTypes.length));
                    selection.append(")");
                }
                // Type values are written into the SQL text through join, so they add no selection
                // args. The argList built below holds session, the optional sender and the mime
                // types, matching the placeholders in that order.
                if (types != null && types.length > 0) {
                    selection.append(" AND ");
                    selection.append(KEY_TABLE_TYPE);
                    selection.append(" IN (");
                    selection.append(join((CharSequence) ",", (Object[]) types));
                    selection.append(")");
                }
                List<String> argList = new ArrayList<>();
                argList.add(session);
                if (byHid) {
                    argList.add(senderHid);
                }
                if (mimeTypes != null && mimeTypes.length > 0) {
                    argList.addAll(Arrays.asList(mimeTypes));
                }
                String[] selectionArgs = argList.toArray(new String[0]);
                // Ordering by the AUTOINCREMENT _id follows insertion order, not the stime column.
                String orderBy = desc ? android.provider.BaseColumns._ID + " DESC" : android.provider.BaseColumns._ID + " ASC";
                String limitStr = null;
                if (limit > 0) {
                    if (offset > 0) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(offset);
                        builder.append(",");
                        builder.append(limit);
                        limitStr = builder.toString();
                    } else {
                        StringBuilder builder = new StringBuilder();
                        builder.append("");
                        builder.append(limit);
                        limitStr = builder.toString();
                    }
                }
                query = database.query(tableName, columns, selection.toString(), selectionArgs, null, null, orderBy, limitStr);
                if (query != null) {
                    while (query.moveToNext()) {
                        // Column indexes are looked up on the first row and reused, since every
                        // row of one cursor has the same columns.
                        if (uuidIndex == null) {
                            uuidIndex = query.getColumnIndex(KEY_TABLE_UUID);
                        }
                        if (senderIndex == null) {
                            senderIndex = query.getColumnIndex(KEY_TABLE_SENDER);
                        }
                        if (typeIndex == null) {
                            typeIndex = query.getColumnIndex(KEY_TABLE_TYPE);
                        }
                        if (mimeIndex == null) {
                            mimeIndex = query.getColumnIndex(KEY_TABLE_MIME_TYPE);
                        }
                        if (stimeIndex == null) {
                            stimeIndex = Integer.valueOf(query.getColumnIndex(KEY_TABLE_STIME));
                        }
                        if (bodyIndex == null) {
                            bodyIndex = Integer.valueOf(query.getColumnIndex(KEY_TABLE_BODY));
                        }
                        MessageRow row = new MessageRow();
                        row.uuid = query.getString(uuidIndex.intValue());
                        row.sender = query.getString(senderIndex.intValue());
                        row.type = query.getInt(typeIndex.intValue());
                        row.mimeType = query.getString(mimeIndex.intValue());
                        row.stime = query.getLong(stimeIndex.intValue());
                        row.body = query.getString(bodyIndex.intValue());
                        messages.add(row);
                    }
                }
            } catch (Throwable e) {
                // Errors are logged only when the debug flag is on, and the rows collected before
                // the throw are still returned.
                if (DebugFlags.enabled) {
                    FileLogger.infoWithThrowable("query message error : " + session, e);
                }
            } finally {
                AppContext.closeCursor(query);
            }
            return messages;
        }
        // Reached only when limit <= 0 and offset > 0, the one combination the check above
        // rejects.
        throw new IllegalArgumentException("Illegal limit or offset [limit=" + limit + " ,offset=" + offset + "]");

    }

    public int countMessages(String sessionHid, String peerHid) {
        // Counts the anchor message and every later row. inclusive true with fromLast false gives
        // "_id >= anchor id", and limit -1 with offset -1 passes the check without adding a LIMIT.
        // Example: an anchor at _id 40 with later rows 41 and 45 gives 3. An unknown anchor gives
        // 0.
        List<MessageRow> rows = queryDirectMessages(sessionHid, null, peerHid, null, -1, -1, false, true);
        return (rows == null || rows.isEmpty()) ? 0 : rows.size();
    }

    /**
     * peerHid is the uuid of an anchor message in the same session, and results are chosen
     * relative to that message's _id. Returns null when the session or peerHid is empty, no table
     * resolves, or there is no database. Returns an empty or partial list on query failure. It
     * follows the same limit and offset rule as queryMessagesFiltered.
     */
    public List<MessageRow> queryDirectMessages(String sessionHid, String senderHid, String peerHid, Integer[] contentTypes, int offset, int limit, boolean fromLast, boolean inclusive) {
        if (!TextUtils.isEmpty(sessionHid) && !TextUtils.isEmpty(peerHid)) {
            if (limit > 0 || offset <= 0) {
                String tableName = getTableNameForSession(sessionHid);
                if (TextUtils.isEmpty(tableName)) {
                    return null;
                }
                SQLiteDatabase database = getDatabase();
                if (database == null) {
                    return null;
                }
                List<MessageRow> messages = new ArrayList<>();
                Cursor query = null;
                Integer uuidIndex = null;
                Integer senderIndex = null;
                Integer typeIndex = null;
                Integer mimeIndex = null;
                Integer stimeIndex = null;
                Integer bodyIndex = null;
                try {
                    String[] columns = new String[]{KEY_TABLE_UUID, KEY_TABLE_SENDER, KEY_TABLE_TYPE, KEY_TABLE_MIME_TYPE, KEY_TABLE_STIME, KEY_TABLE_BODY};
                    StringBuilder selection = new StringBuilder();
                    boolean byHid = !TextUtils.isEmpty(senderHid);
                    selection.append(KEY_TABLE_SESSION);
                    selection.append("=?");
                    if (byHid) {
                        selection.append(" AND ");
                        selection.append(KEY_TABLE_SENDER);
                        selection.append("=?");
                    } else {
                        selection.append(" AND ");
                        selection.append(KEY_TABLE_SENDER);
                        selection.append(" NOT NULL");
                    }
                    selection.append(" AND ");
                    selection.append(KEY_TABLE_UUID);
                    selection.append(" NOT NULL");
                    selection.append(" AND ");
                    selection.append(KEY_TABLE_MIME_TYPE);
                    selection.append(" NOT NULL");
                    if (contentTypes != null && contentTypes.length > 0) {
                        selection.append(" AND ");
                        selection.append(KEY_TABLE_TYPE);
                        selection.append(" IN (");
                        selection.append(join((CharSequence) ",", (Object[]) contentTypes));
                        selection.append(")");
                    }
                    selection.append(" AND ");
                    selection.append(android.provider.BaseColumns._ID);
                    // With fromLast false the comparison is ">" (">=" when inclusive), taking rows
                    // after the anchor. With fromLast true it is "<" ("<="), taking rows before
                    // it.
                    if (inclusive) {
                        selection.append(fromLast ? " <= " : " >= ");
                    } else {
                        selection.append(fromLast ? " < " : " > ");
                    }
                    // The scalar subquery yields NULL when no row has that uuid, and a comparison
                    // with NULL matches nothing, so an unknown anchor gives an empty list.
                    selection.append("(SELECT ");
                    selection.append(android.provider.BaseColumns._ID);
                    selection.append(" FROM ");
                    selection.append(tableName);
                    selection.append(" WHERE ");
                    selection.append(KEY_TABLE_SESSION);
                    selection.append("=? AND ");
                    selection.append(KEY_TABLE_UUID);
                    selection.append("=?)");
                    // The order must match the "?" markers: session, the optional sender, session
                    // again for the subquery, then the anchor uuid.
                    String[] selectionArgs = byHid ? new String[]{sessionHid, senderHid, sessionHid, peerHid} : new String[]{sessionHid, sessionHid, peerHid};
                    // Descending order when fromLast lets LIMIT keep the rows nearest the anchor
                    // on the earlier side, just as ascending order does on the later side.
                    String orderBy = android.provider.BaseColumns._ID + (fromLast ? " DESC" : " ASC");
                    String limitStr = null;
                    if (limit > 0) {
                        if (offset > 0) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(offset);
                            builder.append(",");
                            builder.append(limit);
                            limitStr = builder.toString();
                        } else {
                            StringBuilder builder = new StringBuilder();
                            builder.append("");
                            builder.append(limit);
                            limitStr = builder.toString();
                        }
                    }
                    query = database.query(tableName, columns, selection.toString(), selectionArgs, null, null, orderBy, limitStr);
                    if (query != null) {
                        while (query.moveToNext()) {
                            if (uuidIndex == null) {
                                uuidIndex = query.getColumnIndex(KEY_TABLE_UUID);
                            }
                            if (senderIndex == null) {
                                senderIndex = query.getColumnIndex(KEY_TABLE_SENDER);
                            }
                            if (typeIndex == null) {
                                typeIndex = query.getColumnIndex(KEY_TABLE_TYPE);
                            }
                            if (mimeIndex == null) {
                                mimeIndex = query.getColumnIndex(KEY_TABLE_MIME_TYPE);
                            }
                            if (stimeIndex == null) {
                                stimeIndex = query.getColumnIndex(KEY_TABLE_STIME);
                            }
                            if (bodyIndex == null) {
                                bodyIndex = query.getColumnIndex(KEY_TABLE_BODY);
                            }
                            MessageRow row = new MessageRow();
                            row.uuid = query.getString(uuidIndex.intValue());
                            row.sender = query.getString(senderIndex.intValue());
                            row.type = query.getInt(typeIndex.intValue());
                            row.mimeType = query.getString(mimeIndex.intValue());
                            row.stime = query.getLong(stimeIndex.intValue());
                            row.body = query.getString(bodyIndex.intValue());
                            messages.add(row);
                        }
                    }
                } catch (Throwable e) {
                    if (DebugFlags.enabled) {
                        FileLogger.infoWithThrowable("query direct message error : " + sessionHid, e);
                    }
                } finally {
                    AppContext.closeCursor(query);
                }
                return messages;
            } else {
                throw new IllegalArgumentException("Illegal limit or offset [limit=" + limit + " ,offset=" + offset + "]");
            }
       } else {
            return null;
       }
    }

    /**
     * Counts the session's rows with _id greater than lastRId. count(*) always yields one row, so
     * a session with no newer rows returns 0 through the normal path. lastRId is a long placed
     * into the SQL text, and any error gives 0.
     */
    public synchronized long countMessagesAfterId(String sessionHid, long lastRId) {
        if (TextUtils.isEmpty(sessionHid)) {
            return 0;
        }
        String tableName = getTableNameForSession(sessionHid);
        if (TextUtils.isEmpty(tableName)) {
            return 0;
        }
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return 0;
        }
        long count = 0;
        Cursor query = null;
        try {
            query = database.rawQuery("select count(*) from " + tableName + " where " + KEY_TABLE_SESSION + " = ? and " + android.provider.BaseColumns._ID + " > " + lastRId, new String[]{sessionHid});
            if (query.moveToFirst()) {
                count = query.getLong(0);
            }
        } catch (Throwable e) {
            count = 0;
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("query direct message error : " + sessionHid, e);
            }
        } finally {
            AppContext.closeCursor(query);
        }
        return count;
    }

    /**
     * Finds a message by session and uuid and reads only the first matching row. Unlike most
     * queries here, it also fills id. Returns null when the inputs are empty, no table resolves,
     * nothing matches or the query fails.
     */
    public MessageRow getMessageById(String sessionHid, String msgUUID) {
        if (TextUtils.isEmpty(sessionHid)) {
            return null;
        }
        String tableName = getTableNameForSession(sessionHid);
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return null;
        }
        MessageRow row = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE " + KEY_TABLE_SESSION + " = ? AND " + KEY_TABLE_UUID + " = ?", new String[]{sessionHid, msgUUID});
            if (cursor != null && cursor.moveToNext()) {
                // SELECT * is used, so columns are located by name rather than by position.
                Integer rowId = cursor.getColumnIndex(android.provider.BaseColumns._ID);
                Integer uuidIndex = cursor.getColumnIndex(KEY_TABLE_UUID);
                Integer senderIndex = cursor.getColumnIndex(KEY_TABLE_SENDER);
                Integer typeIndex = cursor.getColumnIndex(KEY_TABLE_TYPE);
                Integer mimeIndex = cursor.getColumnIndex(KEY_TABLE_MIME_TYPE);
                Integer stimeIndex = cursor.getColumnIndex(KEY_TABLE_STIME);
                Integer bodyIndex = cursor.getColumnIndex(KEY_TABLE_BODY);
                row = new MessageRow();
                row.uuid = cursor.getString(uuidIndex);
                row.sender = cursor.getString(senderIndex);
                row.type = cursor.getInt(typeIndex);
                row.mimeType = cursor.getString(mimeIndex);
                row.stime = cursor.getLong(stimeIndex);
                row.body = cursor.getString(bodyIndex);
                row.id = cursor.getLong(rowId);
            }
        } catch (Throwable e) {
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("getMessageById error : " + sessionHid, e);
            }
        } finally {
            AppContext.closeCursor(cursor);
        }
        return row;
    }

    /**
     * Returns rows of the session with _id above lastRId when fromFront is true, and below it
     * otherwise, always in ascending _id order, with id filled. Example: offset 20, limit 40
     * builds "40,20", which skips 40 rows and returns 20; offset 20 with limit 0 builds "20".
     * Returns null for an empty session, an unresolvable table or a missing database, and an empty
     * or partial list on error.
     */
    public List<MessageRow> queryMessagesAfterId(String sessionHid, int offset, int limit, long lastRId, boolean fromFront) {
        if (TextUtils.isEmpty(sessionHid)) {
            return null;
        }
        String tableName = getTableNameForSession(sessionHid);
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return null;
        }
        List<MessageRow> messages = new ArrayList<>();
        Cursor query = null;
        try {
            String[] columns = new String[]{android.provider.BaseColumns._ID, KEY_TABLE_UUID, KEY_TABLE_SENDER, KEY_TABLE_TYPE, KEY_TABLE_MIME_TYPE, KEY_TABLE_STIME, KEY_TABLE_BODY};
            StringBuilder selection = new StringBuilder();
            selection.append(KEY_TABLE_SESSION);
            selection.append("=?");
            selection.append(" AND ");
            selection.append(KEY_TABLE_SENDER);
            selection.append(" NOT NULL");
            selection.append(" AND ");
            selection.append(KEY_TABLE_UUID);
            selection.append(" NOT NULL");
            selection.append(" AND ");
            selection.append(KEY_TABLE_MIME_TYPE);
            selection.append(" NOT NULL");
            selection.append(" AND ");
            selection.append(android.provider.BaseColumns._ID);
            // lastRId is a long written into the SQL text. When fromFront is false the order stays
            // ascending, so a limited page holds the oldest rows below lastRId, not those nearest
            // to it.
            if (fromFront) {
                selection.append(" > ");
                selection.append(lastRId);
            } else {
                selection.append(" < ");
                selection.append(lastRId);
            }
            String orderBy = android.provider.BaseColumns._ID + " ASC";
            String[] selectionArgs = {sessionHid};
            // SQLite reads "a,b" as offset a and count b. The caller (ChatIndexManager.queryHistory)
            // passes the page size as offset and the rows to skip as limit.
            String limitStr = null;
            if (offset > 0) {
                if (limit > 0) {
                    limitStr = limit + "," + offset;
                } else {
                    limitStr = "" + offset;
                }
            }
            // Without a positive page size, every matching row is returned.
            query = database.query(tableName, columns, selection.toString(), selectionArgs, null, null, orderBy, limitStr);
            if (query != null) {
                Integer rowId = null;
                Integer uuidIndex = null;
                Integer senderIndex = null;
                Integer typeIndex = null;
                Integer mimeIndex = null;
                Integer stimeIndex = null;
                Integer bodyIndex = null;
                while (query.moveToNext()) {
                    if (rowId == null) {
                        rowId = Integer.valueOf(query.getColumnIndex(android.provider.BaseColumns._ID));
                    }
                    if (uuidIndex == null) {
                        uuidIndex = Integer.valueOf(query.getColumnIndex(KEY_TABLE_UUID));
                    }
                    if (senderIndex == null) {
                        senderIndex = Integer.valueOf(query.getColumnIndex(KEY_TABLE_SENDER));
                    }
                    if (typeIndex == null) {
                        typeIndex = Integer.valueOf(query.getColumnIndex(KEY_TABLE_TYPE));
                    }
                    if (mimeIndex == null) {
                        mimeIndex = Integer.valueOf(query.getColumnIndex(KEY_TABLE_MIME_TYPE));
                    }
                    if (stimeIndex == null) {
                        stimeIndex = Integer.valueOf(query.getColumnIndex(KEY_TABLE_STIME));
                    }
                    if (bodyIndex == null) {
                        bodyIndex = Integer.valueOf(query.getColumnIndex(KEY_TABLE_BODY));
                    }
                    MessageRow row = new MessageRow();
                    row.uuid = query.getString(uuidIndex);
                    row.sender = query.getString(senderIndex);
                    row.type = query.getInt(typeIndex.intValue());
                    row.mimeType = query.getString(mimeIndex.intValue());
                    row.stime = query.getLong(stimeIndex.intValue());
                    row.body = query.getString(bodyIndex.intValue());
                    row.id = query.getLong(rowId.intValue());
                    messages.add(row);
                }
            }
        } catch (Throwable e) {
            if (DebugFlags.enabled) {
                FileLogger.errorWithThrowable("directQueryMessagesWithSessionAndMsgId error : " + sessionHid, e);
            }
        } finally {
            AppContext.closeCursor(query);
        }
        return messages;
    }

    /**
     * Builds count comma-separated "?" markers for an IN list. Example: 3 gives "?,?,?", and 0 or
     * a negative count gives "".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Plain holder filled from a cursor, with body holding the entry's JSON. id stays 0 except in
     * rows from getMessageById and queryMessagesAfterId, the only readers that select _id.
     */
    public static class MessageRow {
        public String body;
        public long id;
        public String mimeType;
        public long stime;
        public String sender;
        public int type;
        public String uuid;
    }
}
