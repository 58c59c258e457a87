/*
 * Holds one contact's profile, group ids, tags, timestamps and phone-book link, and copies or
 * streams it. clone gives each copy its own sets, so changing a copy's groups, tags or hids leaves
 * the source alone. writeExternal always writes the newest layout, version 5, after the class
 * name. readExternal checks the name, accepts versions 1 to 5 and reads each block only when the
 * stream's version includes it. Fields must be read back in exactly the order they were written,
 * so a new field goes at the end under a higher version.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

public class SimpleContactEntry implements Externalizable, Cloneable {
    
    private static final long serialVersionUID = 1409974849402411939L;
    
    public long contactId = 0L;
    public String nickname = "";
    public String alias = "";
    public String signature = "";
    public String region = "";
    public HashSet<Long> groupIds = new HashSet<Long>();
    public HashSet<String> tags = new HashSet<String>();
    
    public long createTime = -1L;
    public long updateTime = -1L;
    public long lastSeen = 0L;
    public boolean starred = false;

    // version 5: the phone-book contact's lookup key, name, photo, its numbers as hids, and
    // whether one of them is a registered user
    public String contactKey = "";
    public String displayName = "";
    public long photoId = 0L;
    public HashSet<String> hids = new HashSet<String>();
    public boolean registered = false;

    @Override
    public Object clone() {
        // Returns null if super.clone throws, after logging the error, so callers get either a
        // full copy or null.
        SimpleContactEntry obj = null;
        try {
            obj = (SimpleContactEntry)super.clone();
            // super.clone copies only references, so each set is rebuilt here; the String fields
            // need no copying since Strings are immutable.
            obj.groupIds = new HashSet<Long>(groupIds);
            obj.tags = new HashSet<String>(tags);
            obj.hids = new HashSet<String>(hids);
        } catch(CloneNotSupportedException e) {
            FileLogger.error(e.toString());
        }
        return obj;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        final int version = in.readInt();
        // Versions 1 to 5 are readable. A field added after the stream's version keeps the default
        // assigned in its else branch. For example, a version 2 stream sets contactId 0, lastSeen
        // 0, signature "" and starred false.
        if (version > 0 && version <= 5) {
            nickname = in.readUTF();
            alias = in.readUTF();
            region = in.readUTF();
            int numGroups = in.readInt();
            // Ids are added to the set this object already holds, and only a count of zero or less
            // clears it, so reading into a fresh instance is what yields exactly the stream's ids.
            if (numGroups > 0) {
                for (int i = 0; i < numGroups; i++) {
                    groupIds.add(in.readLong());
                }
            } else {
                groupIds.clear();
            }
            int numTags = in.readInt();
            if (numTags > 0) {
                for (int i = 0; i < numTags; i++) {
                    tags.add(in.readUTF());
                }
            } else {
                tags.clear();
            }
            if (version >= 2) {
                createTime = in.readLong();
                updateTime = in.readLong();
            } else {
                createTime = -1L;
                updateTime = -1L;
            }
            if (version >= 3) {
                contactId = in.readLong();
                lastSeen = in.readLong();
                signature = in.readUTF();
            } else {
                contactId = 0L;
                lastSeen = 0L;
                signature = "";
            }
            if (version >= 4) {
                starred = in.readBoolean();
            } else {
                starred = false;
            }
            // Unlike the earlier blocks, version 5 has no else branch: a stream older than 5
            // leaves contactKey, displayName, photoId, registered and hids as this object already
            // holds them, which for a new instance are "", "", 0, false and an empty set.
            if (version >= 5) {
                contactKey = in.readUTF();
                displayName = in.readUTF();
                photoId = in.readLong();
                registered = in.readBoolean();
                int numHids = in.readInt();
                for (int i = 0; i < numHids; i++) {
                    hids.add(in.readUTF());
                }
            }
        } else {
            throw new RuntimeException("bad version code from stream: " + version);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName()); // write meta info
        final int version = 5; // version 5
        out.writeInt(version);
        out.writeUTF(nickname);
        out.writeUTF(alias);
        out.writeUTF(region);
        // The loop writes at most numGroups ids and stops once that many are written, so the count
        // on the stream and the ids after it agree; the tags loop below does the same.
        int numGroups = groupIds.size();
        out.writeInt(numGroups);
        if (numGroups > 0) {
            for (Long groupId : groupIds) {
                out.writeLong(groupId);
                numGroups--;
                if (numGroups <= 0) {
                    break;
                }
            }
        }
        int numTags = tags.size();
        out.writeInt(numTags);
        if (numTags > 0) {
            for (String tag : tags) {
                out.writeUTF(tag);
                numTags--;
                if (numTags <= 0) {
                    break;
                }
            }
        }
        // for "version 2"
        out.writeLong(createTime);
        out.writeLong(updateTime);
        // for "version 3"
        out.writeLong(contactId);
        out.writeLong(lastSeen);
        out.writeUTF(signature);
        // for "version 4"
        out.writeBoolean(starred);
        // for "version 5"
        out.writeUTF(contactKey == null ? "" : contactKey);
        out.writeUTF(displayName == null ? "" : displayName);
        out.writeLong(photoId);
        out.writeBoolean(registered);
        // hids goes out as a count followed by that many strings, matching the final loop in
        // readExternal.
        out.writeInt(hids.size());
        for (String hid : hids) {
            out.writeUTF(hid);
        }
    }

}
