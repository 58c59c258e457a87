/*
 * Carries one balance-change push message. fromJson reads six top-level fields and, when present,
 * eight more from an "info" sub-object. Serialization writes the class name, version 2, the six
 * base fields and then the eight info fields. readExternal reads the eight info fields only from
 * version 2 streams, so data stored at version 1 gives null info fields.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

/**
 * 余额变化推送
 */
public class WalletBalanceChangeEntry implements Externalizable
{
    public String type;
    public String token;
    public String currency;
    public String amount;
    public String action;
    public String message;
    public String fromAddr;
    public String toAddr;
    public String from;
    public String to;
    public String subject;
    public String body;
    public String nickname;
    public String longname;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The class name header lets readExternal refuse a stream written for another type.
        out.writeUTF(getClass().getName());

        // Version 2 signals that the eight info fields follow the six base fields.
        out.writeInt(2);

        // The first six fields go straight to writeUTF and must be non-null; the eight later ones are written as empty when null.
        out.writeUTF(this.type);
        out.writeUTF(this.token);
        out.writeUTF(this.currency);
        out.writeUTF(this.amount);
        out.writeUTF(this.action);
        out.writeUTF(this.message);
        out.writeUTF(this.fromAddr == null ? "" : this.fromAddr);
        out.writeUTF(this.toAddr == null ? "" : this.toAddr);
        out.writeUTF(this.from == null ? "" : this.from);
        out.writeUTF(this.to == null ? "" : this.to);
        out.writeUTF(this.subject == null ? "" : this.subject);
        out.writeUTF(this.body == null ? "" : this.body);
        out.writeUTF(this.nickname == null ? "" : this.nickname);
        out.writeUTF(this.longname == null ? "" : this.longname);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        String className = in.readUTF();
        if(!getClass().getName().equals(className))
        {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = in.readInt();
        if(version <= 0)
        {
            // A version of zero or below is rejected before any field is read.
            throw new RuntimeException("bad version code from stream");
        }

        this.type = in.readUTF();
        this.token = in.readUTF();
        this.currency = in.readUTF();
        this.amount = in.readUTF();
        this.action = in.readUTF();
        this.message = in.readUTF();

        // Version 1 streams stop after message, so the eight info fields stay null.
        if(version >= 2)
        {
            this.fromAddr = in.readUTF();
            this.toAddr = in.readUTF();
            this.from = in.readUTF();
            this.to = in.readUTF();
            this.subject = in.readUTF();
            this.body = in.readUTF();
            this.nickname = in.readUTF();
            this.longname = in.readUTF();
        }
    }

    /**
     * json must not be null, since it is dereferenced without a check. The full object is logged
     * when debugging is enabled. optString gives "" for missing keys, so the six base fields are
     * never null when built here, as writeExternal requires.
     */
    public static WalletBalanceChangeEntry fromJson(JSONObject json)
    {

        if(DebugFlags.enabled) {
            FileLogger.info("TYPE_WALLET_BALANCE_CHANGE:" + json);
        }
        WalletBalanceChangeEntry entry = new WalletBalanceChangeEntry();
        entry.type                  =  json.optString("type");
        entry.token                 =  json.optString("token");
        entry.currency              =  json.optString("currency");
        entry.amount                =  json.optString("amount");
        entry.action                =  json.optString("action");
        entry.message               =  json.optString("message");
        JSONObject infoObj             =  json.optJSONObject("info");
        // Without "info", the eight fields stay null and writeExternal stores them as "".
        if(null != infoObj) {

            // The to and from values pass through PhoneNumberHelper.formatHid, while toAddr and
            // fromAddr are kept as given.
            entry.to                    =  PhoneNumberHelper.formatHid(infoObj.optString("to"));
            entry.from                  =  PhoneNumberHelper.formatHid(infoObj.optString("from"));
            entry.subject               =  infoObj.optString("subject");
            entry.body                  =  infoObj.optString("body");
            entry.toAddr                =  infoObj.optString("toAddr");
            entry.fromAddr              =  infoObj.optString("fromAddr");
            entry.nickname              =  infoObj.optString("nickname");
            entry.longname              =  infoObj.optString("longname");
        }
        return entry;
    }
}
