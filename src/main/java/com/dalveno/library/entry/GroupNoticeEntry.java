/*
 * A group notice with its type, id, publisher, text, and creation and modification times. fromJson
 * copies fields with optString and optLong, so missing keys give "" or 0, and fromJsonArray builds
 * a list from a JSON array. The stream holds a version, five strings and two longs in that order.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticeEntry implements Externalizable {
    public String type = "";
    public String id = "";
    public String publisherHid = "";
    public String title = "";
    public String content = "";
    public long ctime;
    public long mtime;

    public static GroupNoticeEntry fromJson(JSONObject json) {
        if (null == json) { return null; }
        GroupNoticeEntry entry = new GroupNoticeEntry();
        entry.type = json.optString("type");
        entry.id = json.optString("id");
        // Unlike the decodeHid helpers in the other entries, formatHid is called here even when
        // the publisher id is empty.
        entry.publisherHid = PhoneNumberHelper.formatHid(json.optString("publisherHid"));
        entry.title = json.optString("title");
        entry.content = json.optString("content");
        entry.ctime = json.optLong("ctime");
        entry.mtime = json.optLong("mtime");
        return entry;
    }

    public static List<GroupNoticeEntry> fromJsonArray(JSONArray json) {
        List<GroupNoticeEntry> res = new LinkedList<>();
        // A null array yields an empty list rather than null.
        if (null == json) { return res; }
        for (int i = 0; i < json.length(); ++i) {
            try {
                res.add(GroupNoticeEntry.fromJson(json.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeUTF(this.type);
        out.writeUTF(this.id);
        out.writeUTF(this.publisherHid);
        out.writeUTF(this.title);
        out.writeUTF(this.content);
        out.writeLong(this.ctime);
        out.writeLong(this.mtime);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        int version = in.readInt();
        // Only version 1 is accepted here, unlike the other entries that take any positive
        // version; a stream carrying version 2 fails.
        if (version <= 0 || version > 1) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        this.type = in.readUTF();
        this.id = in.readUTF();
        this.publisherHid = in.readUTF();
        this.title = in.readUTF();
        this.content = in.readUTF();
        this.ctime = in.readLong();
        this.mtime = in.readLong();
    }
}
