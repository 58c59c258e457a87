/*
 * Holds the red-envelope part of a transaction, read from the "redEnvelope" object under the
 * record's "ext" object. It is externalized with a class-name and version 1 header. Its fromJson
 * returns an entry even when either object is absent, so callers get an all-default instance
 * rather than null. writeExternal and readExternal share one fixed field order.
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

public class WalletTransactionRedEnvelopeDetailEntry implements Externalizable {

    public long expireTime;
    public String token;
    public String currency;
    /**
     * The amount is a BigInteger kept as a decimal string in JSON and in the stream, while
     * refundAmount below is a plain int read with optInt.
     */
    public BigInteger amount;
    public int sliceCount;
    public int takenCount;
    public String type;
    public String state;
    public String fromVUID;

    public String fromHid;
    public String toHid;

    public long ctime;
    public long finishTime;
    public int refundAmount;

    public WalletTransactionRedEnvelopeDetailEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        out.writeLong(expireTime);
        out.writeUTF(token);
        out.writeUTF(currency);
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeInt(sliceCount);
        out.writeUTF(type);
        out.writeUTF(fromVUID);

        out.writeUTF(fromHid);
        out.writeUTF(toHid);

        // This order is the stream layout, with state and takenCount written after ctime rather
        // than beside sliceCount; readExternal must read in the same sequence.
        out.writeLong(ctime);
        out.writeUTF(state);
        out.writeInt(takenCount);
        out.writeLong(finishTime);
        out.writeInt(refundAmount);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!getClass().getName().equals(clsName))
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + clsName);
        int versionCode = in.readInt();
        // Only the version's positivity is checked. This reader has a single layout, so any
        // positive version is read the same way.
        if (versionCode <= 0)
            throw new RuntimeException("bad version code from stream: " + versionCode);
        expireTime = in.readLong();
        token = in.readUTF();
        currency = in.readUTF();
        String as = in.readUTF();
        // An empty string means the amount was null when written.
        if (!TextUtils.isEmpty(as)) {
            amount = new BigInteger(as);
        }
        sliceCount = in.readInt();
        type = in.readUTF();
        fromVUID = in.readUTF();

        fromHid = in.readUTF();
        toHid = in.readUTF();

        ctime = in.readLong();
        state = in.readUTF();
        takenCount = in.readInt();
        finishTime = in.readLong();
        refundAmount = in.readInt();
    }

    /**
     * Expects a non-null record. It is called with the full transaction object, so it looks up
     * "ext" itself.
     */
    public static WalletTransactionRedEnvelopeDetailEntry fromJson(JSONObject jsonObject) {
        WalletTransactionRedEnvelopeDetailEntry entry = new WalletTransactionRedEnvelopeDetailEntry();

        JSONObject ext = jsonObject.optJSONObject("ext");
        if (ext != null) {
            JSONObject redEvelope = ext.optJSONObject("redEnvelope");
            if (redEvelope != null) {
                entry.expireTime = redEvelope.optLong("expireTime");
                entry.token = redEvelope.optString("token");
                entry.currency = redEvelope.optString("currency");
                String as = redEvelope.optString("amount");
                if (!TextUtils.isEmpty(as)) {
                    entry.amount = new BigInteger(as);
                }
                entry.sliceCount = redEvelope.optInt("sliceCount");
                entry.type = redEvelope.optString("type");
                entry.fromVUID = redEvelope.optString("fromVUID");

                // Both hids pass through PhoneNumberHelper.formatHid, as the transaction detail
                // does for its own hids.
                entry.fromHid = PhoneNumberHelper.formatHid(redEvelope.optString("fromHid"));
                entry.toHid = PhoneNumberHelper.formatHid(redEvelope.optString("toHid"));

                entry.ctime = redEvelope.optLong("ctime");
                entry.state = redEvelope.optString("state");
                entry.takenCount = redEvelope.optInt("takenCount");
                entry.finishTime = redEvelope.optLong("finishTime");
                entry.refundAmount = redEvelope.optInt("refundAmount");
            }
        }
        return entry;
    }
}
