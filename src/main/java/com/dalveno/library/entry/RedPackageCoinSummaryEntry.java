/*
 * Summarizes red packets for one currency: total amount, packet count, refunded amount and icon.
 * Both amounts are BigIntegers carried as decimal strings in JSON and in the stream, and an empty
 * string stands for null. fromJson turns any parse failure into a logged null result, while
 * readExternal lets a bad number propagate to its caller.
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

public class RedPackageCoinSummaryEntry implements Externalizable {

    /**
     * 红包总金额
     */
    public BigInteger amount;
    /**
     * 红包个数
     */
    public int count;
    /**
     * 币种
     */
    public String currency;
    /**
     * 退回金额
     */
    public BigInteger refundAmount;
    /**
     * 币种图标
     */
    public String icon;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final Class<?> clazz = this.getClass();
        out.writeUTF(clazz.getName());
        final int version = 1; // !!! udpate version number for new var added !!!
        out.writeInt(version);

        // A null amount is written as "", which readExternal maps back to null.
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeInt(count);

        // currency and icon are passed to writeUTF without a null check, so they must be non-null.
        // fromJson sets both to at least "".
        out.writeUTF(currency);
        out.writeUTF(refundAmount == null ? "" : refundAmount.toString());
        out.writeUTF(icon);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final Class<?> clazz = this.getClass();
        String className = in.readUTF();
        if (! clazz.getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + clazz.getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        String amountStr = in.readUTF();
        if (!TextUtils.isEmpty(amountStr)){
            // A non-numeric string here throws NumberFormatException out of readExternal, which
            // leaves the rest of the entry unread.
            amount = new BigInteger(amountStr);
        }

        count = in.readInt();

        currency = in.readUTF();

        String refundAmountStr = in.readUTF();
        if (!TextUtils.isEmpty(refundAmountStr)){
            refundAmount = new BigInteger(refundAmountStr);
        }
        icon = in.readUTF();
    }


    /**
     * 反序列化
     * @param listJsonObj
     * @return
     */
    public static RedPackageCoinSummaryEntry fromJson(JSONObject listJsonObj){
        if (listJsonObj == null){
            return null;
        }

        // The catch covers BigInteger parse errors, such as "1.5" or "abc" for amount, and returns
        // null instead of a half-filled entry.
        try {
            RedPackageCoinSummaryEntry entry = new RedPackageCoinSummaryEntry();
            // optString yields "" for a missing key, and the isEmpty check then leaves the amount
            // null.
            String amount = listJsonObj.optString("amount");
            if (!TextUtils.isEmpty(amount)){
                entry.amount = new BigInteger(amount);
            }
            entry.count = listJsonObj.optInt("count");
            entry.currency = listJsonObj.optString("currency");
            entry.icon = listJsonObj.optString("icon");
            String refundAmount = listJsonObj.optString("refundAmount");
            if (!TextUtils.isEmpty(refundAmount)){
                entry.refundAmount = new BigInteger(refundAmount);
            }
            return entry;
        } catch (Throwable ex){
            FileLogger.info("[YEE_WALLET]" + ex.getMessage());
            return null;
        }
    }
}
