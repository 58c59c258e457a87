/*
 * Wraps a single command string, read from a JSON object through fromJson and stored as a binary
 * stream. Unlike the other entries, its stream has no class-name header: it holds just version 1
 * followed by the command.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class CmdEntry implements Externalizable {

    public String cmd;

    public CmdEntry() {
        cmd = "";
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException {
        int version = objectInput.readInt();
        if(0 >= version) {
            throw new RuntimeException("bad version code from stream");
        }

        cmd = objectInput.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(1);
        objectOutput.writeUTF(cmd);
    }


    public static  CmdEntry fromJson(JSONObject obj){
        // A null object, or one without a "cmd" key, gives null, so a non-null result always came
        // from an object that had the key.
        if (obj == null || !obj.has("cmd")) {
            return  null;
        }

        CmdEntry entry = new CmdEntry();
        entry.cmd = obj.optString("cmd");
        return entry;

    }
}
