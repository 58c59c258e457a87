/*
 * Holds one relation item, an hid, a count and a name. It is read from JSON or from a nested
 * stream record of version 1, hid, count and name, with no class name in front.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class RelationItemEntry implements Externalizable {
    public String hid = "";
    public int count;
    public String name = "";

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        out.writeInt(1); //version
        out.writeUTF(hid);
        out.writeInt(count);
        // A null name is written as an empty string, so name is never null after a round trip.
        out.writeUTF(name == null ? "" : name);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        final int version = in.readInt();
        if (version != 1) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        hid = in.readUTF();
        count = in.readInt();
        name = in.readUTF();
    }

    public static RelationItemEntry fromJson(JSONObject js) {
        if (js != null) {
            RelationItemEntry item = new RelationItemEntry();
            try {
                item.hid = PhoneNumberHelper.formatHid(js.getString("hid"));
                // hid, count and name are all required. Any missing or mistyped key is caught,
                // logged and turned into a null result, which the list parser skips.
                item.count = js.getInt("count");
                item.name = js.getString("name");
                return item;
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("failed to parse relation item entry", e);
            }
        }
        return null;
    }
}
