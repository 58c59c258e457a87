/*
 * Holds a gift notification parsed from JSON and lets it round-trip through Java externalization.
 * fromJson fills the action type, the number and an optional list of History records, each built
 * by History.fromJson. writeExternal and readExternal share one binary layout: version, action
 * type, number, history count, then each History's own versioned block. The read order must match
 * the write order exactly, so a field added to one method must be added to the other at the same
 * position.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftNotiEntry implements Externalizable {
    public int version;

    public String actionType;
    public int number;
    public List<History> history;

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        version = in.readInt();
        // Any positive version is accepted and read with the same layout; zero or negative stops
        // the read with an unchecked exception rather than an IOException.
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        actionType = in.readUTF();
        number = in.readInt();

        int historyCount = in.readInt();
        // A count of zero leaves history null, so an entry written with an empty or null list
        // reads back with a null list.
        if (historyCount > 0) {
            history = new ArrayList<>();
            for (int i = 0; i < historyCount; i++) {
                History item = new History();
                item.readExternal(in);
                history.add(item);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeUTF(actionType);
        out.writeInt(number);

        // A null list is written as count 0, which readExternal turns back into a null list.
        int historyCount = history != null ? history.size() : 0;
        out.writeInt(historyCount);
        if (historyCount > 0) {
            for (History item : history) {
                item.writeExternal(out);
            }
        }
    }

    public static GiftNotiEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        GiftNotiEntry giftNotiEntry = new GiftNotiEntry();
        giftNotiEntry.actionType = json.optString("actionType");
        giftNotiEntry.number = json.optInt("number");
        JSONArray jsonArray = json.optJSONArray("history");
        if (jsonArray != null) {
            final int length = jsonArray.length();
            // An empty JSON array leaves history null, matching how an empty list comes back from
            // the stream.
            if (length > 0) {
                giftNotiEntry.history = new ArrayList<>();
                for (int i = 0; i < length; ++i) {
                    JSONObject item = jsonArray.optJSONObject(i);
                    History history = History.fromJson(item);
                    giftNotiEntry.history.add(history);
                }
            }
        }
        return giftNotiEntry;
    }

    /**
     * One change record inside the notification; each record writes its own version int, so a
     * notification with three records puts four version ints on the stream.
     */
    public static class History implements Externalizable {
        public int version;

        public String uid;
        public String resultType;
        public int fluctuate;
        public int total;

        @Override
        public void readExternal(ObjectInput in) throws IOException {
            version = in.readInt();
            if (version <= 0) {
                throw new RuntimeException("bad version code from stream");
            }

            uid = in.readUTF();
            resultType = in.readUTF();
            fluctuate = in.readInt();
            total = in.readInt();
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final int CURR_VERSION = 1;
            out.writeInt(CURR_VERSION);

            out.writeUTF(uid);
            out.writeUTF(resultType);
            out.writeInt(fluctuate);
            out.writeInt(total);
        }

        public static History fromJson(JSONObject json) {
            History history = new History();
            history.uid = json.optString("uid");
            history.resultType = json.optString("resultType");
            history.fluctuate = json.optInt("fluctuate");
            history.total = json.optInt("total");
            return history;
        }
    }
}
