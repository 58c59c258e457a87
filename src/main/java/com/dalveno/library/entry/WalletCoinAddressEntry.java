/*
 * Holds a coin receiving address with reason text, a link, a description, a minimum limit, a fee
 * and a cash address. fromJson reads these from a server object. Serialization writes the class
 * name, version 2, the four plain strings, the two numbers as decimal strings and cashAddress.
 * readExternal reads cashAddress only for version 2 and later.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class WalletCoinAddressEntry implements Externalizable {

    public String address;
    public String reasonDesc;
    public String reasonLink;
    public String desc ;
    public BigInteger minLimit;
    public BigInteger fee;
    public String cashAddress;


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());

        // Version 2 adds cashAddress at the end. Version 1 streams lack it, so it stays null for
        // them.
        out.writeInt(2);
        // address, reasonDesc, reasonLink and desc go straight to writeUTF and must be non-null.
        // fromJson sets all four with optString.
        out.writeUTF(this.address);
        out.writeUTF(this.reasonDesc);
        out.writeUTF(this.reasonLink);
        out.writeUTF(this.desc);
        // A null number is written as "", which readExternal reads back as null. A malformed
        // number there throws NumberFormatException.
        out.writeUTF(null == this.minLimit ? "" : this.minLimit.toString());
        out.writeUTF(null == this.fee ? "" : this.fee.toString());
        out.writeUTF(null == this.cashAddress ? "" : this.cashAddress);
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
        this.address        = in.readUTF() ;
        this.reasonDesc     = in.readUTF() ;
        this.reasonLink     = in.readUTF() ;
        this.desc           = in.readUTF() ;

        String minLimitStr = in.readUTF() ;
        if(!TextUtils.isEmpty(minLimitStr)) {
            this.minLimit = new BigInteger(minLimitStr);
        }
        String feeStr = in.readUTF() ;
        if(!TextUtils.isEmpty(feeStr)) {
            this.fee = new BigInteger(feeStr);
        }
        if(version >= 2) {
            this.cashAddress = in.readUTF();
        }

    }

    /**
     * Returns null for null json, or when minLimit or fee is not a valid integer string, since
     * that failure is caught and logged.
     */
    public static WalletCoinAddressEntry fromJson(JSONObject json)
    {
        if (null == json)
        {
            return null;
        }
        try
        {
            WalletCoinAddressEntry entry = new WalletCoinAddressEntry();
            entry.address               =  json.optString("address");
            // The key for this field is capitalized ("CashAddress"), unlike the other keys.
            entry.cashAddress           =  json.optString("CashAddress");
            entry.reasonDesc             =  json.optString("reason_desc");
            entry.reasonLink             =  json.optString("reason_link");
            entry.desc                  =  json.optString("desc");
            String minLimitStr          =  json.optString("minLimit");
            if(!TextUtils.isEmpty(minLimitStr)) {
                entry.minLimit          =  new BigInteger(minLimitStr);
            }
            String feeStr               =  json.optString("fee");
            if(!TextUtils.isEmpty(feeStr)) {
                entry.fee               =  new BigInteger(feeStr);
            }
            return entry;
        }
        catch (Throwable tex)
        {
            FileLogger.info("[YEE_WALLET]: " + tex.getMessage());
        }

        return null;
    }
}
