/*
 * Holds one OTC listing item and converts it from JSON and to and from a binary stream. fromJson
 * fills every field inside one try block, so a single malformed number makes it log the message
 * and return null for the whole item. writeExternal writes a class-name and version header, the
 * string fields, the expiry long, four numbers as strings (empty for null), the payment count and
 * its entries, and finally amountRemain. readExternal must read in that same order.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OTCOrderItemEntry implements Externalizable {
    public String type;
    public String token;
    public String currency;
    public String symbol;
    /**
     * These four fields are kept as the raw strings taken from JSON and are never parsed as
     * numbers or times.
     */
    public String createTime;
    public String makerHid;
    public String totalSealedCnt;
    public String completionPercentage;
    public String leftExpireTime;
    public long itemExpireTime;
    public BigInteger amount;
    public BigInteger amountRemain;
    public BigDecimal price;
    public BigDecimal minCurrencyAmount;
    public BigDecimal maxCurrencyAmount;
    public List<String> payments;


    public OTCOrderItemEntry() {

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);

        out.writeUTF(this.type);
        out.writeUTF(this.token);
        out.writeUTF(this.currency);
        out.writeUTF(this.symbol);

        out.writeUTF(this.createTime);
        out.writeUTF(this.makerHid);
        out.writeUTF(this.totalSealedCnt);
        out.writeUTF(this.completionPercentage);
        out.writeUTF(this.leftExpireTime);

        out.writeLong(this.itemExpireTime);

        out.writeUTF(null == this.amount ? "" : amount.toString());
        out.writeUTF(null == this.price ? "" : price.toString());
        out.writeUTF(null == this.minCurrencyAmount ? "" : minCurrencyAmount.toString());
        out.writeUTF(null == this.maxCurrencyAmount ? "" : maxCurrencyAmount.toString());

        // A null or empty list writes a count of 0, so a reader gets no payment entries.
        int count = (null == payments ? 0 : payments.size());
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(this.payments.get(i));
        }
        // written last to keep the older stream layout readable
        out.writeUTF(null == amountRemain ? "" : amountRemain.toString());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!this.getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + (this.getClass().getName()) + ", got: "
                    + clsName);
        }

        // Every version of 1 or above is accepted and read with the same layout.
        int verCode = in.readInt();
        if (verCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + verCode);
        }

        this.type = in.readUTF();
        this.token = in.readUTF();
        this.currency = in.readUTF();
        this.symbol = in.readUTF();

        this.createTime = in.readUTF();
        this.makerHid = in.readUTF();
        this.totalSealedCnt = in.readUTF();
        this.completionPercentage = in.readUTF();
        this.leftExpireTime = in.readUTF();

        this.itemExpireTime = in.readLong();

        // Unlike OTCOrderEntry, a malformed number string is not caught here, so a
        // NumberFormatException ends the read.
        String amountStr = in.readUTF();
        if (!TextUtils.isEmpty(amountStr)) {
            this.amount = new BigInteger(amountStr);
        }
        String priceStr = in.readUTF();
        if (!TextUtils.isEmpty(priceStr)) {
            this.price = new BigDecimal(priceStr);
        }
        String minCurrencyAmountStr = in.readUTF();
        if (!TextUtils.isEmpty(minCurrencyAmountStr)) {
            this.minCurrencyAmount = new BigDecimal(minCurrencyAmountStr);
        }
        String maxCurrencyAmountStr = in.readUTF();
        if (!TextUtils.isEmpty(maxCurrencyAmountStr)) {
            this.maxCurrencyAmount = new BigDecimal(maxCurrencyAmountStr);
        }

        int count = in.readInt();
        // A count of 0 leaves payments as it was, which is null on a new instance, so a list that
        // was written empty reads back as null.
        if (count > 0) {
            this.payments = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                String item = in.readUTF();
                this.payments.add(item);
            }
        }
        String amountRemainStr = in.readUTF();
        if (!TextUtils.isEmpty(amountRemainStr)) {
            this.amountRemain = new BigInteger(amountRemainStr);
        }
    }

    /**
     * Returns null for null input; a JSON object with missing keys still gives an entry with ""
     * strings and 0 for itemExpireTime.
     */
    public static OTCOrderItemEntry fromJson(JSONObject json) {
        if (null == json) {
            return null;
        }
        try {
            OTCOrderItemEntry entry = new OTCOrderItemEntry();
            entry.type = json.optString("type");
            entry.token = json.optString("token");
            entry.currency = json.optString("currency");
            entry.symbol = json.optString("symbol");
            entry.createTime = json.optString("createTime");
            entry.makerHid = json.optString("makerHid");
            entry.totalSealedCnt = json.optString("totalSealedCnt");
            entry.completionPercentage = json.optString("completionPercentage");
            entry.leftExpireTime = json.optString("leftExpireTime");
            entry.itemExpireTime = json.optLong("itemExpireTime");

            String amountStr = json.optString("amount");
            if (!TextUtils.isEmpty(amountStr)) {
                entry.amount = new BigInteger(amountStr);
            }
            String amountRemainStr = json.optString("amountRemain");
            if (!TextUtils.isEmpty(amountRemainStr)) {
                entry.amountRemain = new BigInteger(amountRemainStr);
            }

            String priceStr = json.optString("price");
            if (!TextUtils.isEmpty(priceStr)) {
                entry.price = new BigDecimal(priceStr);
            }
            String minCurrencyAmountStr = json.optString("minCurrencyAmount");
            if (!TextUtils.isEmpty(minCurrencyAmountStr)) {
                entry.minCurrencyAmount = new BigDecimal(minCurrencyAmountStr);
            }
            String maxCurrencyAmountStr = json.optString("maxCurrencyAmount");
            if (!TextUtils.isEmpty(maxCurrencyAmountStr)) {
                entry.maxCurrencyAmount = new BigDecimal(maxCurrencyAmountStr);
            }

            JSONArray paymentArray = json.optJSONArray("payments");
            // A list from JSON is never null, even when "payments" is absent.
            entry.payments = new ArrayList<String>();
            if (null != paymentArray) {
                for (int i = 0; i < paymentArray.length(); i++) {
                    // optString gives "" for a missing slot and such entries are skipped, so ["A",
                    // "", "B"] yields [A, B].
                    String methodObj = paymentArray.optString(i);
                    if (!TextUtils.isEmpty(methodObj)) {
                        entry.payments.add(methodObj);
                    }
                }
            }
            return entry;
        } catch (Throwable e) {
            FileLogger.info("[YEE_WALLET] " + e.getMessage());
        }

        return null;
    }
}
