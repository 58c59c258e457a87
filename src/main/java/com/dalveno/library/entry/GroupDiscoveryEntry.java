/*
 * Describes one discoverable group. fromJson copies only the keys present in the JSON, and the
 * externalized form is version, five strings, then member count and certified type. Strings that
 * are null are written as empty strings, so a round trip turns null into "". Any parse error, such
 * as "latestNotice" not being an object, is logged and yields null instead of a partial entry.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class GroupDiscoveryEntry implements Externalizable {

    public int version;

    public String groupId;
    public String name;
    public String portraitUrl;
    public String inviteUrl;
    public String noticeTitle;
    public int    memberCount;
    public int    certifiedType;

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        this.groupId = in.readUTF();
        this.name = in.readUTF();
        this.portraitUrl = in.readUTF();
        this.inviteUrl = in.readUTF();
        this.noticeTitle = in.readUTF();
        this.memberCount = in.readInt();
        this.certifiedType = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        // Replacing null with "" lets writeUTF handle fields that fromJson never set because their
        // keys were absent.
        out.writeUTF(groupId == null ? "" : groupId);
        out.writeUTF(name == null ? "" : name);
        out.writeUTF(portraitUrl == null ? "" : portraitUrl);
        out.writeUTF(inviteUrl == null ? "" : inviteUrl);
        out.writeUTF(noticeTitle == null ? "" : noticeTitle);
        out.writeInt(memberCount);
        out.writeInt(certifiedType);
    }

    public static GroupDiscoveryEntry fromJson(JSONObject json) {
        if (json == null) { return null; }

        GroupDiscoveryEntry entry = new GroupDiscoveryEntry();
        try {
            // Absent keys leave fields at their defaults: null for strings, 0 for the counts.
            if (json.has("groupId")) {
                entry.groupId = json.optString("groupId", "");
            }

            if (json.has("name")) {
                entry.name = json.optString("name", "");
            }

            if (json.has("portraitUrl")) {
                entry.portraitUrl = json.optString("portraitUrl", "");
            }

            if (json.has("inviteUrl")) {
                entry.inviteUrl = json.optString("inviteUrl", "");
            }

            // Only the notice title is kept; getJSONObject throws if the value is not an object,
            // and the catch turns that into a null result.
            if (json.has("latestNotice")) {
                JSONObject latestNotice = json.getJSONObject("latestNotice");
                entry.noticeTitle = latestNotice.optString("title", "");
            }

            if (json.has("memberCount")) {
                entry.memberCount = json.optInt("memberCount", 0);
            }

            if (json.has("certifiedType")) {
                // The certified type arrives as a string and is stored as the int code that
                // ContactEntry.certifiedTypeCode returns for it.
                entry.certifiedType = ContactEntry.certifiedTypeCode(json.getString("certifiedType"));
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("Parse GroupDiscoveryEntry error", t);
            return null;
        }
        return entry;
    }
}
