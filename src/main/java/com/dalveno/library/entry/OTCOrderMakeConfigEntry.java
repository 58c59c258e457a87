/*
 * Holds the settings and limits returned for making an OTC order. It merges a top-level JSON
 * object and its "general", "OTCContract" and "OTCAccount" sub-objects into one flat set of
 * fields. fromJson reads each sub-object only when it is present, so an absent part leaves its
 * fields at null, 0 or false. The stream form does not follow field declaration order: after the
 * class-name and version header come the tip, the contract fields, the account fields and then
 * four later fields, and readExternal must mirror that order exactly.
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

import org.json.JSONObject;

public class OTCOrderMakeConfigEntry implements Externalizable {
    // general
    public String tip;
    /**
     * Read from the top-level "status" key. accountStatus comes from the "status" key inside
     * OTCAccount.
     */
    public String status;
    /**
     * Read from the top-level JSON, although the stream places it among the contract fields.
     */
    public long applyExpireSeconds;
    // OTCContract
    public String symbol;
    public String currency;
    public BigDecimal leftCurrencyAmountPerDay;
    public BigDecimal minCurrencyAmount;
    public BigDecimal maxCurrencyAmount;
    public BigInteger balance;
    public BigInteger amountRemain;
    public BigDecimal price;
    public boolean hasSetPaymentMethod;
    public int maxPendingCntForTaker;
    public int availableCnt;
    public int maxCancelCnt;
    public int availableCancelCnt;
    public int maxCancelCntForTaker;
    // OTCAccount
    public String accountStatus;
    public long leftUnFrozenTime;
    public String frozenType;
    /**
     * Read from the top-level JSON, not from OTCAccount.
     */
    public boolean isDeficit;
    public boolean existPendingOrder;
    /**
     * Filled from the OTCContract object even though it is declared with the account fields.
     */
    public BigInteger maxSellOutAmount;


    public OTCOrderMakeConfigEntry() {
    }

    /**
     * The header is the class name and version 1. Null numbers and most null strings are written
     * as "" so that readExternal can leave them null.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);
        // general
        out.writeUTF(null == tip ? "" : tip);
        // OTCContract
        out.writeUTF(null == symbol ? "" : symbol);
        out.writeUTF(null == currency ? "" : currency);
        out.writeUTF(null == minCurrencyAmount ? "" : minCurrencyAmount.toString());
        out.writeUTF(null == maxCurrencyAmount ? "" : maxCurrencyAmount.toString());
        out.writeUTF(null == balance ? "" : balance.toString());
        out.writeUTF(null == amountRemain ? "" : amountRemain.toString());
        out.writeUTF(null == price ? "" : price.toString());
        // In the stream, applyExpireSeconds sits between price and hasSetPaymentMethod.
        out.writeLong(applyExpireSeconds);
        out.writeBoolean(hasSetPaymentMethod);
        out.writeInt(maxPendingCntForTaker);
        out.writeInt(availableCnt);
        out.writeInt(maxCancelCnt);
        out.writeInt(availableCancelCnt);
        // OTCAccount
        out.writeUTF(null == accountStatus ? "" : accountStatus);
        out.writeLong(leftUnFrozenTime);
        out.writeUTF(null == frozenType ? "" : frozenType);
        out.writeBoolean(isDeficit);
        out.writeBoolean(existPendingOrder);

        // appended at the end of the stream layout
        out.writeUTF(null == leftCurrencyAmountPerDay ? "" : leftCurrencyAmountPerDay.toString());
        out.writeInt(maxCancelCntForTaker);
        out.writeUTF(status);
        out.writeUTF(null == maxSellOutAmount ? "" : maxSellOutAmount.toString());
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
        // general
        tip = in.readUTF();
        // OTCContract
        symbol = in.readUTF();
        currency = in.readUTF();
        String minCurrencyAmountStr = in.readUTF();
        // An empty string means null was written, so the field stays null.
        if (!TextUtils.isEmpty(minCurrencyAmountStr)) {
            minCurrencyAmount = new BigDecimal(minCurrencyAmountStr);
        }
        String maxCurrencyAmountStr = in.readUTF();
        if (!TextUtils.isEmpty(maxCurrencyAmountStr)) {
            maxCurrencyAmount = new BigDecimal(maxCurrencyAmountStr);
        }
        String balanceStr = in.readUTF();
        if (!TextUtils.isEmpty(balanceStr)) {
            balance = new BigInteger(balanceStr);
        }
        String amountRemainStr = in.readUTF();
        if (!TextUtils.isEmpty(amountRemainStr)) {
            amountRemain = new BigInteger(amountRemainStr);
        }
        String priceStr = in.readUTF();
        if (!TextUtils.isEmpty(priceStr)) {
            price = new BigDecimal(priceStr);
        }
        applyExpireSeconds = in.readLong();
        hasSetPaymentMethod = in.readBoolean();
        maxPendingCntForTaker = in.readInt();
        availableCnt = in.readInt();
        maxCancelCnt = in.readInt();
        availableCancelCnt = in.readInt();
        // OTCAccount
        accountStatus = in.readUTF();
        leftUnFrozenTime = in.readLong();
        frozenType = in.readUTF();
        isDeficit = in.readBoolean();
        existPendingOrder = in.readBoolean();

        // appended at the end of the stream layout
        String leftCurrencyAmountPerDayStr = in.readUTF();
        if (!TextUtils.isEmpty(leftCurrencyAmountPerDayStr)) {
            leftCurrencyAmountPerDay = new BigDecimal(leftCurrencyAmountPerDayStr);
        }
        maxCancelCntForTaker = in.readInt();
        status = in.readUTF();
        String maxSellOutAmountStr = in.readUTF();
        if (!TextUtils.isEmpty((maxSellOutAmountStr))) {
            maxSellOutAmount = new BigInteger(maxSellOutAmountStr);
        }
    }

    /**
     * Returns null for null input. Any parse error inside the try block is logged and also makes
     * the whole result null.
     */
    public static OTCOrderMakeConfigEntry fromJson(JSONObject json) {
        if (null == json) {
            return null;
        }
        try {
            OTCOrderMakeConfigEntry entry = new OTCOrderMakeConfigEntry();
            // general
            JSONObject generalObj = json.optJSONObject("general");
            if (null != generalObj) {
                // tip is read only from the "general" sub-object.
                entry.tip = generalObj.optString("tip");
            }
            entry.status = json.optString("status");
            entry.applyExpireSeconds = json.optLong("applyExpireSeconds");
            // OTCContract
            JSONObject otcContractObj = json.optJSONObject("OTCContract");
            if (null != otcContractObj) {
                entry.symbol = otcContractObj.optString("symbol");
                entry.currency = otcContractObj.optString("currency");
                // An empty or absent value leaves the field null rather than zero.
                String leftCurrencyAmountPerDayStr = otcContractObj.optString("leftCurrencyAmountPerDay");
                if (!TextUtils.isEmpty(leftCurrencyAmountPerDayStr)) {
                    entry.leftCurrencyAmountPerDay = new BigDecimal(leftCurrencyAmountPerDayStr);
                }
                String minCurrencyAmountStr = otcContractObj.optString("minCurrencyAmount");
                if (!TextUtils.isEmpty(minCurrencyAmountStr)) {
                    entry.minCurrencyAmount = new BigDecimal(minCurrencyAmountStr);
                }
                String maxCurrencyAmountStr = otcContractObj.optString("maxCurrencyAmount");
                if (!TextUtils.isEmpty(maxCurrencyAmountStr)) {
                    entry.maxCurrencyAmount = new BigDecimal(maxCurrencyAmountStr);
                }
                String balanceStr = otcContractObj.optString("balance");
                if (!TextUtils.isEmpty(balanceStr)) {
                    entry.balance = new BigInteger(balanceStr);
                }
                String amountRemainStr = otcContractObj.optString("amountRemain");
                if (!TextUtils.isEmpty(amountRemainStr)) {
                    entry.amountRemain = new BigInteger(amountRemainStr);
                }
                // This is parsed as BigInteger like balance and amountRemain, so a fractional
                // value such as "1.5" throws and fromJson returns null.
                String sellOutAmount = otcContractObj.optString("maxSellOutAmount");
                if (!TextUtils.isEmpty(sellOutAmount)) {
                    entry.maxSellOutAmount = new BigInteger(sellOutAmount);
                }
                String priceStr = otcContractObj.optString("price");
                if (!TextUtils.isEmpty(priceStr)) {
                    entry.price = new BigDecimal(priceStr);
                }
                // optBoolean gives false and optInt gives 0 when a key is missing.
                entry.hasSetPaymentMethod = otcContractObj.optBoolean("hasSetPaymentMethod");
                entry.maxPendingCntForTaker = otcContractObj.optInt("maxPendingCntForTaker");
                entry.availableCnt = otcContractObj.optInt("availableCnt");
                entry.maxCancelCnt = otcContractObj.optInt("maxCancelCnt");
                entry.availableCancelCnt = otcContractObj.optInt("availableCancelCnt");
                entry.maxCancelCntForTaker = otcContractObj.optInt("maxCancelCntForTaker");
            }
            // OTCAccount
            JSONObject otcAccountObj = json.optJSONObject("OTCAccount");
            if (null != otcAccountObj) {
                // This takes the "status" key inside OTCAccount, separate from the top-level
                // status.
                entry.accountStatus = otcAccountObj.optString("status");
                entry.leftUnFrozenTime = otcAccountObj.optLong("leftUnFrozenTime");
                entry.frozenType = otcAccountObj.optString("frozenType");
                entry.existPendingOrder = otcAccountObj.optBoolean("existPendingOrder");
            }
            // Read from the top-level JSON even when OTCAccount is absent.
            entry.isDeficit = json.optBoolean("isDeficit");
            return entry;
        } catch (Throwable e) {
            FileLogger.info("YEE_WALLET" + e.getMessage());
        }
        return null;
    }
}
