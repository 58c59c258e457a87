/*
 * Holds a contact card's version, nickname, hid, account id and phone number, and converts it to
 * and from a line-based text card and a binary stream. toVCard writes one "KEY:value" line per
 * field between BEGIN and END lines, and parseVCard reads such text back by prefix. The binary
 * form is the class name, a format version, then the five strings; version 2 added the phone
 * number.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;

public class VCardEntry implements Externalizable {

    //VERSION 标记版本：VCard的基本格式中必备的项目(mandatory),  用于标示vCard的版本。
    public String version = "";

    // nickname
    public String nickname = "";
    // hid
    public String hid = "";
    // account id
    public String accountId = "";
    // phone number
    public String phoneNumber = "";

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException,
            ClassNotFoundException {
        String className = objectInput.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: "  + getClass().getName() +
                    ", got: " + className);
        }

        int version = objectInput.readInt();
        if(version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        // The local int version shadows the field here; this.version is the card's text version
        // read from the stream.
        this.version = objectInput.readUTF();
        this.nickname = objectInput.readUTF();
        this.hid = objectInput.readUTF();
        this.accountId = objectInput.readUTF();
        // Version 1 streams stop after the account id, so phoneNumber keeps its current value,
        // which is "" on a fresh instance.
        if (version >= 2) {
            this.phoneNumber = objectInput.readUTF();
        }
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(2); // version
        objectOutput.writeUTF(version);
        objectOutput.writeUTF(nickname);
        objectOutput.writeUTF(hid);
        objectOutput.writeUTF(accountId);
        objectOutput.writeUTF(phoneNumber);
    }

    public String getVersion() {
        // Returns a fixed "4.0" no matter what the version field holds.
        return "4.0";
    }

    public String toVCard() {
        // Values go in unescaped, so a nickname containing "\n" comes back from parseVCard cut at
        // the line break.
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD" + "\n");
        sb.append("VERSION:" + version + "\n");
        sb.append("NICKNAME:" + nickname + "\n");
        sb.append("HID:" + hid + "\n");
        // The account id uses the lowercase prefix "x-evbenex:". Prefix matching in parseVCard is
        // case-sensitive.
        sb.append("x-evbenex:" + accountId + "\n");
        sb.append("PHONENUMBER:" + phoneNumber + "\n");
        sb.append("END:VCARD" + "\n");
        return sb.toString();
    }

    public static VCardEntry parseVCard(String vCard) {
        if (TextUtils.isEmpty(vCard)) {
            return null;
        }

        StringReader stringReader = null;
        BufferedReader br = null;
        try {
            stringReader = new StringReader(vCard);
            br = new BufferedReader(stringReader);

            String line = null;
            VCardEntry vCardEntry = null;
            // Each line is trimmed, so surrounding spaces are lost from values. The value is
            // everything after the matching prefix, so "NICKNAME:a:b" gives "a:b". BEGIN, END and
            // unknown lines are skipped, and a repeated key keeps its last value.
            while ((line = br.readLine()) != null) {
                // The entry is created on the first line read, so any non-empty input returns an
                // entry, even one with no known keys, whose fields stay "".
                if (null == vCardEntry) {
                    vCardEntry = new VCardEntry();
                }
                line = line.trim();
                if (line.startsWith("VERSION:")) {
                    vCardEntry.version = line.substring("VERSION:".length(), line.length());
                } else if(line.startsWith("NICKNAME:")) {
                    vCardEntry.nickname = line.substring("NICKNAME:".length(), line.length());
                } else if(line.startsWith("HID:")) {
                    vCardEntry.hid = line.substring("HID:".length(), line.length());
                } else if(line.startsWith("x-evbenex:")) {
                    vCardEntry.accountId = line.substring("x-evbenex:".length(), line.length());
                } else if(line.startsWith("PHONENUMBER:")) {
                    vCardEntry.phoneNumber = line.substring("PHONENUMBER:".length(), line.length());
                }
            }
            return vCardEntry;
        } catch (Throwable th) {
            // Any failure returns null; the input is logged only when DebugFlags.enabled is set.
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("Parse vcard error! body :  "
                        + vCard, th);
            }
            return null;
        } finally {
            // Both readers are closed on every path, including the return from inside the try.
            AppContext.close(br);
            AppContext.close(stringReader);
        }
    }
}
