/*
 * Describes one recharge record: amount and fee as BigInteger, type, token, times, confirmation
 * counts and two addresses. parse reads the top-level fields and takes ackCount, needAckCount and
 * the addresses from the nested "ext" object. It parses amount and fee in separate try blocks, so
 * a bad number does not discard the other fields. writeExternal and readExternal use their own
 * fixed order after the class name and version 1, with amount first and status last.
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

public class WalletRechargeDetailEntry implements Externalizable {


    public String status;
    public BigInteger amount;
    public BigInteger fee;
    public String typeDesc;
    public String type;
    public long mtime;
    public String symbol;
    public String token;
    public long ctime;
    public int ackCount;
    public int needAckCount;
    public String fromAddress;
    public String cashAddress;


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1); // 版本号
        // Null amount or fee is written as "", which readExternal turns back into null.
        out.writeUTF(this.amount == null ? "":this.amount.toString());
        out.writeUTF(this.symbol);
        out.writeUTF(this.fee == null ? "":this.fee.toString());
        out.writeUTF(this.type);
        out.writeUTF(this.typeDesc);
        out.writeUTF(this.token);
        out.writeLong(this.ctime);
        out.writeLong(this.mtime);
        out.writeInt(this.ackCount);
        out.writeInt(this.needAckCount);
        // The addresses are null-guarded because parse leaves them null when "ext" is absent. The
        // other strings come from optString and are non-null after parse.
        out.writeUTF(this.fromAddress == null ? "" : this.fromAddress);
        out.writeUTF(this.cashAddress == null ? "" : this.cashAddress);
        out.writeUTF(this.status);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }
        int versionCode = in.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }
        String temp;
        // A bad amount string is logged and skipped. It has already been read, so symbol still
        // lines up with the stream.
        try {
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)){
                this.amount = new BigInteger(temp);
            }
        }catch (Throwable e){
            FileLogger.info("[YEE_WALLET]"+e.getMessage());
        }
        this.symbol =  in.readUTF();
        try {
            temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)) {
                this.fee = new BigInteger(temp);
            }
        }catch (Throwable e){
            FileLogger.info("[YEE_WALLET]"+e.getMessage());
        }
        this.type = in.readUTF();
        this.typeDesc = in.readUTF();
        this.token =  in.readUTF();
        this.ctime = in.readLong();
        this.mtime = in.readLong();
        this.ackCount = in.readInt();
        this.needAckCount = in.readInt();
        this.fromAddress = in.readUTF();
        this.cashAddress = in.readUTF();
        this.status = in.readUTF();
    }

    public static WalletRechargeDetailEntry parse(JSONObject jsonObject){
        if (jsonObject==null){
            return null;
        }
        // The entry is created outside the try blocks, so fields parsed before a failure are kept
        // and the entry is still returned.
        WalletRechargeDetailEntry entry = new WalletRechargeDetailEntry();
        try {
            entry.symbol = jsonObject.optString("symbol");
            entry.type = jsonObject.optString("type");
            entry.typeDesc = jsonObject.optString("type_desc");
            entry.token = jsonObject.optString("token");
            entry.ctime = jsonObject.optLong("ctime");
            entry.mtime = jsonObject.optLong("mtime");
            entry.status = jsonObject.optString("status");
            JSONObject ext = jsonObject.optJSONObject("ext");
            // Without "ext", both counts stay 0 and both addresses stay null.
            if (ext!=null){
                entry.ackCount = ext.optInt("ackCount");
                entry.needAckCount = ext.optInt("needAckCount");
                entry.fromAddress = ext.optString("fromAddress");
                // The source key is capitalized as "CashAddress", unlike "fromAddress".
                entry.cashAddress = ext.optString("CashAddress");
            }
        }catch (Throwable e){
            FileLogger.info("[YEE_WALLET]"+e.getMessage());
        }
        try {
            String temp = jsonObject.optString("amount");
            // For example, "amount":"1500" gives 1500, while "1.5" throws NumberFormatException;
            // amount then stays null, and fee is still parsed below.
            if (!TextUtils.isEmpty(temp)) {
                entry.amount = new BigInteger(temp);
            }
        }catch (Throwable e){
            FileLogger.info("[YEE_WALLET]"+e.getMessage());
        }
        try {
            String temp = jsonObject.optString("fee");
            if (!TextUtils.isEmpty(temp)) {
                entry.fee = new BigInteger(temp);
            }
        }catch (Throwable e){
            FileLogger.info("[YEE_WALLET]"+e.getMessage());
        }
        return entry;
    }
}
