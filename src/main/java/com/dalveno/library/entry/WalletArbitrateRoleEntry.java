/*
 * Describes one party in an arbitration, with role, hid, deficit flag, real name, past contract
 * and arbitration counts, and a report flag. fromJson fills it from a server object, and
 * writeExternal and readExternal store it as the class name, version 1 and the seven fields in a
 * fixed order. WalletArbitrateEntry nests it behind a presence flag.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class WalletArbitrateRoleEntry implements Externalizable {
    public String role;
    public String hid;
    public boolean deficit;
    public String realname;
    public int historicalContracts;    // 过往合同
    public int historicalArbitrations; // 过往仲裁
    public boolean hasReport;

    @Override
    public void writeExternal( ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());

        out.writeInt(1);

        // role, hid and realname are passed straight to writeUTF, so they must be non-null here.
        out.writeUTF(this.role);
        out.writeUTF(this.hid);
        out.writeBoolean(this.deficit);
        out.writeUTF(this.realname);
        out.writeInt(this.historicalContracts);
        out.writeInt(this.historicalArbitrations);
        out.writeBoolean(this.hasReport);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = in.readInt();
        if(version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        // The reads follow writeExternal's order exactly. Any field added later must go at the
        // end, behind a version check.
        this.role = in.readUTF();
        this.hid = in.readUTF();
        this.deficit = in.readBoolean();
        this.realname = in.readUTF();
        this.historicalContracts = in.readInt();
        this.historicalArbitrations  = in.readInt();
        this.hasReport = in.readBoolean();
    }

    /**
     * Never returns null. A null or empty object yields an entry whose strings are null, counts
     * are 0 and flags are false.
     */
    public static WalletArbitrateRoleEntry fromJson(JSONObject json) {
        WalletArbitrateRoleEntry roleEntry = new WalletArbitrateRoleEntry();
        if(null == json || json.length() <= 0) {
            return roleEntry;
        }
        try {
            roleEntry.role = json.optString("role");
            roleEntry.hid = PhoneNumberHelper.formatHid(json.optString("hid"));
            roleEntry.deficit = json.optBoolean("isDeficit");
            roleEntry.realname = json.optString("realname");
            // Missing counts and hasReport fall back to 0 and false.
            roleEntry.historicalContracts = json.optInt("historicalContracts", 0);
            roleEntry.historicalArbitrations = json.optInt("historicalArbitrations", 0);
            roleEntry.hasReport = json.optBoolean("hasReport", false);

        } catch(Throwable exp) {
            FileLogger.info("[YEE_WALLET] parseArbitrationEntry exception:" + exp.getMessage());
        }
        return roleEntry;
    }
}
