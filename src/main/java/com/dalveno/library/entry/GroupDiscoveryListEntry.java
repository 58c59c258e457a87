/*
 * A page of discovery groups: paging counters plus a list of GroupDiscoveryEntry items. fromJson
 * builds each item with GroupDiscoveryEntry.fromJson and drops those that come back null. The
 * stream holds version, total, size, page and item count, then each item's own block. A null JSON
 * yields an empty page, while a malformed one yields null.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDiscoveryListEntry implements Externalizable {

    public int version;

    public int total = 0;
    public int size = 0;
    public int page = 0;
    /**
     * Initialized to an empty list so a fresh instance, including one about to be read from a
     * stream, starts with a non-null list.
     */
    public ArrayList<GroupDiscoveryEntry> list = new ArrayList<>();

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        version = in.readInt();
        if (version <= 0) {
             throw new RuntimeException("bad version code from stream");
        }

        total = in.readInt();
        size = in.readInt();
        page = in.readInt();

        int listSize = in.readInt();
        // With a count of zero the list keeps its initial empty value rather than becoming null.
        if (listSize > 0) {
            list = new ArrayList<>();
            for (int i = 0; i < listSize; i++) {
                GroupDiscoveryEntry entry = new GroupDiscoveryEntry();
                entry.readExternal(in);
                list.add(entry);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeInt(total);
        out.writeInt(size);
        out.writeInt(page);

        // A null list is written as zero items.
        int listSize = list != null ? list.size() : 0;

        out.writeInt(listSize);

        if (listSize > 0) {
            for (GroupDiscoveryEntry item : list) {
                item.writeExternal(out);
            }
        }
    }

    public static GroupDiscoveryListEntry fromJson(JSONObject json) {
        GroupDiscoveryListEntry listEntry = new GroupDiscoveryListEntry();

        if (json == null) {
            // empty list
            return listEntry;
        }

        try {
            listEntry.total = json.optInt("total", 0);
            listEntry.size = json.optInt("size", 0);
            listEntry.page = json.optInt("page", 0);

            listEntry.list = new ArrayList<>();
            // A missing or non-array "list" key throws here and makes the whole result null, while
            // the counters default to 0 when absent; for example {"total":5} with no list gives
            // null, not a page with total 5.
            JSONArray arr = json.getJSONArray("list");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                GroupDiscoveryEntry entry = GroupDiscoveryEntry.fromJson(obj);
                if (entry != null) {
                    listEntry.list.add(entry);
                }
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("Parse GroupDiscoveryListEntry error", t);
            return null;
        }
        return listEntry;
    }
}
