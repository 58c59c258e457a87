/*
 * Holds one group verification record and moves it between two forms. fromJson builds the record
 * from a JSON object, and writeExternal and readExternal save and restore it as a flat stream. The
 * stream starts with the class name and a version int, written as 1, and then holds the fields in
 * declaration order. readExternal checks the name and a positive version and reads the fields back
 * in that same order, so the two methods must change together. JSON does not carry pending, so an
 * entry built by fromJson keeps false there.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class GroupVerificationEntry implements Externalizable {

    public String id = "";
    public String gid = "";
    public String inviter = "";
    public String add = "";
    public String msg = "";
    /**
     * -1 is the value used when no reply is present, and fromJson falls back to it when the key is
     * missing.
     */
    public int reply = -1;
    public String replymsg = "";
    public String verifier = "";
    public long mtime;
    /**
     * Set only from code or from a stream; fromJson never touches it, and toString leaves it out.
     */
    public boolean pending = false;

    public GroupVerificationEntry() {
    }

    public static GroupVerificationEntry fromJson(JSONObject json) {
        if (null == json) {
            return null;
        }

        GroupVerificationEntry ret = new GroupVerificationEntry();
        ret.id = json.optString("id");
        // gid, inviter, add and verifier go through readDecodedField, while id, msg and replymsg
        // are copied as given.
        ret.gid = readDecodedField(json, "gid");
        ret.inviter = readDecodedField(json, "inviter");
        ret.add = readDecodedField(json, "add");
        ret.msg = json.optString("msg");
        ret.reply = json.optInt("reply", -1);
        ret.replymsg = json.optString("replymsg");
        ret.verifier = readDecodedField(json, "verifier");
        ret.mtime = json.optLong("mtime", 0);
        return ret;
    }

    private static String readDecodedField(JSONObject json, String key) {
        String s = json.optString(key, "");
        // An absent or empty value stays "" without calling PhoneNumberHelper.formatHid; any other
        // value is returned in the form formatHid produces.
        return s.equals("") ? "" : PhoneNumberHelper.formatHid(s);
    }

    @Override
    public String toString() {
        return "GroupVerificationEntry{" +
                " id=" + id +
                ", gid=" + gid +
                ", inviter=" + inviter +
                ", add=" + add +
                ", msg=" + msg +
                ", reply=" + reply +
                ", replymsg=" + replymsg +
                ", verifier=" + verifier +
                ", mtime=" + mtime +
                " }";
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        objectOutput.writeInt(1);
        try {
            objectOutput.writeUTF(id);
            objectOutput.writeUTF(gid);
            objectOutput.writeUTF(inviter);
            objectOutput.writeUTF(add);
            objectOutput.writeUTF(msg);
            objectOutput.writeInt(reply);
            objectOutput.writeUTF(replymsg);
            objectOutput.writeUTF(verifier);
            objectOutput.writeLong(mtime);
            objectOutput.writeBoolean(pending);
        } catch (IOException exception) {
            throw exception;
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int versionCode = objectInput.readInt();
        // Any positive version is accepted, and every one of them is read with the single layout
        // below.
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream");
        }
        try {
            this.id = objectInput.readUTF();
            this.gid = objectInput.readUTF();
            this.inviter = objectInput.readUTF();
            this.add = objectInput.readUTF();
            this.msg = objectInput.readUTF();
            this.reply = objectInput.readInt();
            this.replymsg = objectInput.readUTF();
            this.verifier = objectInput.readUTF();
            this.mtime = objectInput.readLong();
            this.pending = objectInput.readBoolean();
        } catch (IOException exception) {
            throw exception;
        }
    }

}
