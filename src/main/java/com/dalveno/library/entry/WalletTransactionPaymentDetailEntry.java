/*
 * Holds payment details for a transaction, taken from the nested "info", "item" and "associated"
 * objects inside the record's "ext" object. It is externalized with a class-name and version 1
 * header. readExternal checks that header and reads the fields in the same order writeExternal
 * wrote them.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.PhoneNumberHelper;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class WalletTransactionPaymentDetailEntry implements Externalizable {

    public String hid;
    public String nickname;
    public String subject;
    public String body;
    public BigInteger amount;
    public String type;
    public long ctime;
    public String orderId;

    public WalletTransactionPaymentDetailEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        // The stream order is hid, nickname, subject, body, type, amount, ctime, orderId, which
        // differs from the field declaration order; readExternal must mirror it.
        out.writeUTF(hid);
        out.writeUTF(nickname);
        out.writeUTF(subject);
        out.writeUTF(body);
        out.writeUTF(type);
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeLong(ctime);
        out.writeUTF(orderId);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!getClass().getName().equals(clsName))
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + clsName);
        int versionCode = in.readInt();
        if (versionCode <= 0)
            throw new RuntimeException("bad version code from stream: " + versionCode);

        hid = in.readUTF();
        nickname = in.readUTF();
        subject = in.readUTF();
        body = in.readUTF();
        type = in.readUTF();
        // An empty string stands for a null amount, matching the empty string written for it.
        String p = in.readUTF();
        if (!TextUtils.isEmpty(p)) {
            amount = new BigInteger(p);
        }
        ctime = in.readLong();
        orderId = in.readUTF();
    }

    /**
     * Expects a non-null record and always returns an entry; any missing sub-object leaves its
     * fields null or zero. A non-integer "amount" throws out of this method, since nothing here
     * catches it.
     */
    public static WalletTransactionPaymentDetailEntry fromJson(JSONObject jsonObject) {
        WalletTransactionPaymentDetailEntry entry = new WalletTransactionPaymentDetailEntry();
        JSONObject ext = jsonObject.optJSONObject("ext");
        if (ext != null) {
            JSONObject info = ext.optJSONObject("info");
            if (info != null) {
                // The hid passes through PhoneNumberHelper.formatHid before it is stored.
                entry.hid = PhoneNumberHelper.formatHid(info.optString("hid"));
                entry.nickname = info.optString("nickname");
            }

            JSONObject item = ext.optJSONObject("item");
            if (item != null) {
                entry.subject = item.optString("subject");
                entry.body = item.optString("body");
            }

            JSONObject associated = ext.optJSONObject("associated");
            if (associated != null) {
                entry.type = associated.optString("type");
                String pay = associated.optString("amount");
                if (!TextUtils.isEmpty(pay)) {
                    entry.amount = new BigInteger(pay);
                }
                entry.ctime = associated.optLong("ctime");
                entry.orderId = associated.optString("orderid");
            }
        }
        return entry;
    }
}
