/*
 * Holds a contact card with seven fields and converts it to and from two forms: a binary stream
 * through Externalizable, and line-based vCard-like text through toVCard and parseVCard. The
 * stream form starts with the class name and a version int, then the fields in a fixed order that
 * readExternal must mirror exactly. The text form writes one "KEY:value" line per field between
 * BEGIN and END lines, and parseVCard matches those same prefixes to fill a new entry. All strings
 * default to "", so a fresh entry can be written without null checks.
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

public class NameCardEntry implements Externalizable {

    public String version = "";
    public int cardType = 0;

    public String contactName = "";
    public String nickname = "";
    public String hid = "";
    public String evbenexId = "";
    public String phoneNumber = "";

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The class-name header stops the method from reading bytes written by another
        // Externalizable type; a mismatch throws before any field is changed.
        String clazz = input.readUTF();
        String expect = getClass().getName();
        if (!expect.equals(clazz)) {
            throw new ClassNotFoundException("expect: " + expect + ", got: " + clazz);
        }
        final int versionCode = input.readInt();
        // Any positive version is accepted, and every version is read the same way; writeExternal
        // only ever emits 1.
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream");
        }
        version = input.readUTF();
        cardType = input.readInt();
        // The read order nickname, hid, evbenexId, contactName, phoneNumber must match
        // writeExternal, and it differs from the order the fields are declared in.
        nickname = input.readUTF();
        hid = input.readUTF();
        evbenexId = input.readUTF();
        contactName = input.readUTF();
        phoneNumber = input.readUTF();

    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // writeUTF throws on a null string, so every field written here must be non-null; the ""
        // initializers cover fresh entries, and parseVCard never assigns null.
        output.writeUTF(getClass().getName());
        output.writeInt(1);
        output.writeUTF(version);
        output.writeInt(cardType);
        output.writeUTF(nickname);
        output.writeUTF(hid);
        output.writeUTF(evbenexId);
        output.writeUTF(contactName);
        output.writeUTF(phoneNumber);
    }

    /**
     * For example, nickname "Ann" gives the line "NICKNAME:Ann". The lower-case "x-evbenex:"
     * prefix must match the one parseVCard checks, since its startsWith tests are case-sensitive.
     */
    public String toVCard() {
        StringBuilder b = new StringBuilder();
        b.append("BEGIN:VCARD\n");
        b.append("VERSION:").append(version).append("\n");
        b.append("CARDTYPE:").append(cardType).append("\n");

        b.append("NICKNAME:").append(nickname).append("\n");
        b.append("HID:").append(hid).append("\n");
        b.append("x-evbenex:").append(evbenexId).append("\n");

        b.append("CONTACTNAME:").append(contactName).append("\n");
        b.append("PHONENUMBER:").append(phoneNumber).append("\n");

        b.append("END:VCARD\n");
        return b.toString();
    }

    /**
     * Returns the constant "1.0" without reading the version field.
     */
    public String getVersion() {
        return "1.0";
    }

    public static NameCardEntry parseVCard(String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        BufferedReader reader = null;
        StringReader strReader = null;
        try {
            strReader = new StringReader(body);
            reader = new BufferedReader(strReader);
            String line;
            NameCardEntry entry = null;
            // The entry is created on the first line read, so any non-empty body yields a non-null
            // entry even if no line matches a known key; BEGIN, END and unknown lines are skipped,
            // and a repeated key keeps the later value.
            while ((line = reader.readLine()) != null) {
                if (entry == null) {
                    entry = new NameCardEntry();
                }
                // Trimming removes only outer whitespace, so " HID: x " becomes "HID: x" and
                // stores " x" with the inner space kept.
                line = line.trim();
                if (line.startsWith("VERSION:")) {
                    entry.version = line.substring("VERSION:".length(), line.length());
                    continue;
                }
                if (line.startsWith("NICKNAME:")) {
                    entry.nickname = line.substring("NICKNAME:".length(), line.length());
                    continue;
                }
                if (line.startsWith("CARDTYPE:")) {
                    int cardType;
                    try {
                        cardType = Integer.parseInt(line.substring("CARDTYPE:".length(), line.length()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // Non-numeric text such as "CARDTYPE:abc" falls back to 0 instead of
                        // failing the whole parse.
                        cardType = 0;
                    }
                    entry.cardType = cardType;
                    continue;
                }
                if (line.startsWith("HID:")) {
                    entry.hid = line.substring("HID:".length(), line.length());
                    continue;
                }
                if (line.startsWith("x-evbenex:")) {
                    entry.evbenexId = line.substring("x-evbenex:".length(), line.length());
                    continue;
                }
                if (line.startsWith("CONTACTNAME:")) {
                    entry.contactName = line.substring("CONTACTNAME:".length(), line.length());
                    continue;
                }
                if (line.startsWith("PHONENUMBER:")) {
                    entry.phoneNumber = line.substring("PHONENUMBER:".length(), line.length());
                    continue;
                }
            }
            return entry;
        } catch (Throwable e) {
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("Parse name card error! body :  " + body, e);
            }
            return null;
        } finally {
            // Both readers are closed in the finally block whether parsing returned an entry or
            // null.
            AppContext.closeQuietly(reader);
            AppContext.closeQuietly(strReader);
        }
    }
}
