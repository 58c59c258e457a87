/*
 * Holds one history record: action, amount, time, currency, status, confirmation counts,
 * destination and an optional associated order. fromJson reads it from a JSON object with a nested
 * "ext" block. writeExternal and readExternal store it in a versioned stream, where fields added
 * in later versions are read only when the version includes them.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.Logger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class GasHistoryEntry implements Externalizable {

    public String     action;
    public String     amount;
    public long       ctime;
    public String     currency;
    public String     type;
    public String     token;
    public String     typeDesc;
    public String     icon;
    public String     status;
    public int ackCount;
    public int needAckCount;

    public String toAddress;
    public String feeSymbol;


    public String     associatedType;
    /**
     * Kept as a BigInteger so the amount is exact. It stays null when no associated amount was
     * given.
     */
    public BigInteger associatedAmount;
    public String     orderId;
    public long       associatedCtime;

    /**
     * Missing keys become empty text or zero through the opt getters. The ext block and its
     * associated block are each optional.
     */
    public static GasHistoryEntry fromJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }

        if (DebugFlags.enabled) {
            Logger.info("parseJO2GasHistoryEntry:" + jo);
        }

        GasHistoryEntry entry = new GasHistoryEntry();
        entry.action = jo.optString("action");

        entry.amount = jo.optString("amount");
        entry.ctime = jo.optLong("ctime");
        entry.currency = jo.optString("currency");
        entry.type = jo.optString("type");
        entry.token = jo.optString("token");
        entry.icon = jo.optString("icon");
        entry.typeDesc = jo.optString("type_desc");
        entry.status = jo.optString("status");

        JSONObject ext = jo.optJSONObject("ext");
        if (ext != null) {
            entry.ackCount = ext.optInt("ackCount");
            entry.needAckCount = ext.optInt("needAckCount");
            entry.toAddress = ext.optString("toAddress");
            entry.feeSymbol = ext.optString("feeSymbol");
            JSONObject associate = ext.optJSONObject("associated");
            if(associate != null){
                entry.associatedType = associate.optString("type");
                String tmpStr = associate.optString("amount");
                // An empty amount leaves the field null. A non-numeric amount makes BigInteger
                // throw NumberFormatException, and fromJson does not catch it.
                if(!TextUtils.isEmpty(tmpStr)){
                    entry.associatedAmount = new BigInteger(tmpStr);
                }
                entry.orderId = associate.optString("orderid");
                entry.associatedCtime = associate.optLong("ctime");
            }
        }

        return entry;
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        // Writes version 4, the newest layout, so every block is read back.
        objectOutput.writeInt(4);

        // These eight strings are written without a null check, so they must be non-null.
        // fromJson's optString calls supply text for missing keys.
        objectOutput.writeUTF(action);
        objectOutput.writeUTF(amount);
        objectOutput.writeLong(ctime);
        objectOutput.writeUTF(currency);
        objectOutput.writeUTF(type);
        objectOutput.writeUTF(token);
        objectOutput.writeUTF(icon);
        objectOutput.writeUTF(typeDesc);
        // Null fields from later versions are replaced with empty text, because writeUTF does not
        // accept null.
        objectOutput.writeUTF(status == null ? "" : status);

        objectOutput.writeInt(ackCount);
        objectOutput.writeInt(needAckCount);
        objectOutput.writeUTF(toAddress == null ? "" : toAddress);
        objectOutput.writeUTF(feeSymbol == null ? "" : feeSymbol);

        objectOutput.writeUTF(associatedType == null ? "" : associatedType);
        // A null amount is written as empty text, which readExternal turns back into null.
        objectOutput.writeUTF(associatedAmount == null ? "" : associatedAmount.toString());

        objectOutput.writeUTF(orderId == null ? "" : orderId);
        objectOutput.writeLong(associatedCtime);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        action = objectInput.readUTF();
        amount = objectInput.readUTF();
        ctime = objectInput.readLong();
        currency = objectInput.readUTF();
        type = objectInput.readUTF();
        token = objectInput.readUTF();
        icon = objectInput.readUTF();
        typeDesc = objectInput.readUTF();

        // Version 2 adds status, version 3 adds the ack counts, address and fee symbol, and
        // version 4 adds the associated order. Older streams leave those fields at their current
        // values.
        if(version >= 2){
            status = objectInput.readUTF();
        }

        if(version >= 3){
            ackCount = objectInput.readInt();
            needAckCount = objectInput.readInt();
            toAddress = objectInput.readUTF();
            feeSymbol = objectInput.readUTF();
        }

        if(version >= 4){
            associatedType = objectInput.readUTF();
            String tmpStr = objectInput.readUTF();
            // Empty text means no amount, so the field keeps its prior value instead of failing in
            // the BigInteger parse.
            if(!TextUtils.isEmpty(tmpStr)){
                associatedAmount = new BigInteger(tmpStr);
            }
            orderId = objectInput.readUTF();
            associatedCtime = objectInput.readLong();
        }
    }
}
