/*
 * Carries a chat room's name and its pinned and do-not-disturb flags. It persists all three
 * through an object stream headed by the class name and version 1, and converts the do-not-disturb
 * flag to and from a small preference JSON under key "noDisturb", stored as 1 or 0.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomEntry implements Externalizable {

    public String roomName = "";
    public boolean pinned = false;
    public boolean noDisturb = false;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " +getClass().getName()
                    +", got: " + className);
        }

        int v = input.readInt();
        // Only version 1 is accepted.
        if (v <= 0 || v > 1) {
            throw new RuntimeException("bad version code from stream: " + v);
        }

        this.roomName = input.readUTF();
        this.pinned = input.readBoolean();
        this.noDisturb = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(1);

        output.writeUTF(this.roomName);
        output.writeBoolean(this.pinned);
        output.writeBoolean(this.noDisturb);
    }

    /**
     * Only noDisturb is restored, and pinned stays false. Any nonzero value counts as on; a
     * missing key or bad JSON is logged and leaves noDisturb false, and an empty string skips
     * parsing.
     */
    public static ChatRoomEntry fromPreference(String roomName, String jsonString) {
        ChatRoomEntry entry = new ChatRoomEntry();
        entry.roomName = roomName;
        entry.noDisturb = false;
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject json = new JSONObject(jsonString);
                entry.noDisturb = json.getInt("noDisturb") != 0;
            }

        } catch (Throwable t) {
            FileLogger.infoWithThrowable("failed parse chat room preference", t);
        }
        return entry;
    }

    public JSONObject toPreferenceJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("noDisturb", this.noDisturb ? 1 : 0);
            return o;
        } catch (JSONException ex) {
            FileLogger.debugWithThrowable("convert to preference json failed", ex);
        }
        // On a JSONException an empty object is returned instead of null.
        return new JSONObject();
    }
}
