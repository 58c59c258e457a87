/*
 * Holds a page of topics with offset and total, built from a JSON array of topic objects or from a
 * binary stream. fromJsonArray parses each element through TBHTopicEntry.fromJson and leaves
 * offset and total at -1. The stream carries the class name, version 1, the list, then the two
 * counts.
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

public class TBHTopicsEntry implements Externalizable {
    public int offset = -1;
    public int total = -1;
    public List<TBHTopicEntry> topics;

    public static TBHTopicsEntry fromJsonArray(JSONArray topicArr) {
        // A null or empty array gives null, but an array whose elements are all non-objects or
        // fail to parse gives an entry with an empty topics list.
        if ((null == topicArr) || (topicArr.length() <= 0)) {
            return null;
        }
        TBHTopicsEntry topics = new TBHTopicsEntry();
        List<TBHTopicEntry> tops = new ArrayList<>();
        for (int i = 0; i < topicArr.length(); i++) {
            JSONObject json = topicArr.optJSONObject(i);
            if (json != null) {
                TBHTopicEntry topic = TBHTopicEntry.fromJson(json);
                if (topic != null) {
                    tops.add(topic);
                }
            }
        }
        topics.topics = tops;
        return topics;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        out.writeObject(topics);
        out.writeInt(offset);
        out.writeInt(total);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String exep = in.readUTF();
        String realc = getClass().getName();

        if (!realc.equals(exep)) {
            throw new ClassNotFoundException("expect: " + realc + ", got: " + exep);
        }

        int nVer = in.readInt();
        if (nVer <= 0) {
            throw new RuntimeException("bad version code from stream: " + nVer);
        }

        // Fields come back in the write order (list, offset, total), and the elements are rebuilt
        // through TBHTopicEntry.readExternal.
        topics = (List<TBHTopicEntry>) in.readObject();
        offset = in.readInt();
        total = in.readInt();
    }
}
