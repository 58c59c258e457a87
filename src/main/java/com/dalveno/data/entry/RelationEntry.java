/*
 * Holds a list of relation items parsed from a JSON fof array or restored from an externalized
 * stream of class name, version 1, a count and the items' own records. fromJson drops items that
 * fail to parse, while readExternal appends every item the count announces.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationEntry implements Externalizable {
    /**
     * The list is final and created once. fromJson and readExternal fill it by appending, so
     * reading twice into the same instance doubles its content.
     */
    public final List<RelationItemEntry> friends = new ArrayList<RelationItemEntry>();

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1); //version

        out.writeInt(friends.size());
        for (RelationItemEntry entry : friends) {
            entry.writeExternal(out);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if (!expected.equals(got)) {
            //class name mismatch, failed to deserialize
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }

        final int version = in.readInt();
        if (version != 1) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            RelationItemEntry entry = new RelationItemEntry();
            entry.readExternal(in);

            friends.add(entry);
        }
    }

    public static RelationEntry fromJson(JSONObject js) {
        if (js == null) {
            return null;
        }
        try {
            // A missing or non-array fof key, or an element that is not an object, throws here;
            // the catch below logs it and the method returns null. For example, three elements
            // where one lacks name give an entry with two friends.
            JSONArray items = js.getJSONArray("fof");
            RelationEntry entry = new RelationEntry();
            for (int i = 0; i < items.length(); ++i) {
                JSONObject itemJson = items.getJSONObject(i);
                RelationItemEntry item = RelationItemEntry.fromJson(itemJson);
                if (item != null) {
                    entry.friends.add(item);
                }
            }
            return entry;
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed to parse relation entry", e);
        }

        return null;
    }
}
