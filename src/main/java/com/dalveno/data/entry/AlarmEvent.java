/*
 * Holds an alarm record (id, type, time and an optional Intent) and writes it to and reads it from
 * an object stream in a fixed order headed by version number 1. The Intent travels as its URI
 * string, with an empty string standing for no Intent.
 */
package com.dalveno.data.entry;

import android.content.Intent;
import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URISyntaxException;

public class AlarmEvent implements Externalizable {

    public String id;
    public int type;
    public long time;
    public Intent intent;

    public static AlarmEvent create(String id, int type, long time, Intent intent) {
        AlarmEvent ev = new AlarmEvent();
        ev.id = id;
        ev.type = type;
        ev.time = time;
        ev.intent = intent;
        return ev;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException {
        int v = input.readInt();
        if (v != 1) {
            throw new RuntimeException("bad version code from stream");
        }
        type = input.readInt();
        time = input.readLong();
        id = input.readUTF();
        String intentUri = input.readUTF();
        // An empty URI string maps back to a null intent; if parsing fails, the stack trace is
        // printed and intent keeps whatever value it had before.
        if (TextUtils.isEmpty(intentUri)) {
            intent = null;
        } else {
            try {
                intent = Intent.parseUri(intentUri, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(1);
        output.writeInt(type);
        output.writeLong(time);
        output.writeUTF(id);
        if (intent == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(intent.toUri(0));
        }
    }
}
