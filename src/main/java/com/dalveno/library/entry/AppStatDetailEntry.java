/*
 * Records one app statistics sample (time, push, network, start and a VPN flag). It is stored as a
 * binary stream through Externalizable and reported as a JSONObject through toJson. The stream
 * holds the class name, version 1, then the five fields in declaration order.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import org.json.JSONObject;

public class AppStatDetailEntry implements Externalizable {

    public long time;
    public boolean push;
    public String network;
    public boolean start;
    public boolean underVpn;


    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);

        objectOutput.writeLong(time);
        objectOutput.writeBoolean(push);
        // network has no default and no null guard, so it must be set before writing, because
        // writeUTF rejects null.
        objectOutput.writeUTF(network);
        objectOutput.writeBoolean(start);
        objectOutput.writeBoolean(underVpn);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        if(0 >= version) {
            throw new RuntimeException("bad version code from stream");
        }
        time = objectInput.readLong();
        push = objectInput.readBoolean();
        network = objectInput.readUTF();
        start = objectInput.readBoolean();
        underVpn = objectInput.readBoolean();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", time);
            // Booleans become 1 or 0 in JSON, and start is sent under the key "pstart".
            json.put("push", push ? 1 : 0);
            // A null network is reported as "unknown". Otherwise it is lowercased with Locale.US
            // so the result does not depend on the device locale; for example, "WIFI" gives
            // "wifi".
            json.put("network", network == null ? "unknown" : network.toLowerCase(Locale.US));
            json.put("pstart", start ? 1 : 0);
            json.put("isUnderVPN", underVpn ? 1 : 0);
        } catch (Throwable ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return "[stat detail] = [time = " + time + " ,push = " + push + " ,network = " +
                network + " ,start = " + start + " ,underVpn = " + underVpn + "]";
    }
}
