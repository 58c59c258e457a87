/*
 * Holds one OTC order and moves it between a server JSON object and a binary stream. fromJson
 * copies named JSON keys into the public fields and parses price and currencyAmount as BigDecimal
 * and amount as BigInteger. writeExternal and readExternal handle the same fields in one fixed
 * order after a class-name and version header, so the two methods must change together. A number
 * that fails to parse is caught and passed to logError, which leaves that field null instead of
 * failing the whole object.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONObject;

public class OTCOrderEntry implements Externalizable {
    // attribute
    public String otcToken;
    public String token;
    public String contractType;
    public BigDecimal price;
    public String symbol;
    public String currency;
    public String status;
    public BigInteger amount;
    public String fromHid;
    public String toHid;
    /**
     * Filled from the JSON key "cTime", not "createTime".
     */
    public long createTime;
    public long leftMilSec;
    public long aLeftMilSec;
    public long acceptTime;
    public long fulfillTime;
    public long ackTime;
    public String beforeAppealStatus;
    public String accuserHid;
    public String appelleeHid;
    public long aMTime;
    public String arbitrateStatus;
    public String winnerHid;
    public String arbitrationGroupHid;
    public String otcContractGroupHid;
    // 面额（付款金额)
    public BigDecimal currencyAmount;


    /**
     * The stream starts with the class name and version 1. Every null String or number is written
     * as "", so after a round trip a null String field comes back as "" while a null number field
     * comes back null; longs are written as they are.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);
        // attribute
        out.writeUTF(null == otcToken ? "" : otcToken);
        out.writeUTF(null == token ? "" : token);
        out.writeUTF(null == contractType ? "" : contractType);
        // toString keeps the scale, so a price of 12.50 is written as "12.50" and read back with
        // scale 2.
        out.writeUTF(null == price ? "" : price.toString());
        out.writeUTF(null == symbol ? "" : symbol);
        out.writeUTF(null == currency ? "" : currency);
        out.writeUTF(null == status ? "" : status);
        out.writeUTF(null == amount ? "" : amount.toString());
        out.writeUTF(null == fromHid ? "" : fromHid);
        out.writeUTF(null == toHid ? "" : toHid);
        out.writeLong(createTime);
        out.writeLong(leftMilSec);
        out.writeLong(aLeftMilSec);
        out.writeLong(acceptTime);
        out.writeLong(fulfillTime);
        out.writeLong(ackTime);
        out.writeUTF(null == beforeAppealStatus ? "" : beforeAppealStatus);
        out.writeUTF(null == accuserHid ? "" : accuserHid);
        out.writeUTF(null == appelleeHid ? "" : appelleeHid);
        out.writeLong(aMTime);
        out.writeUTF(null == arbitrateStatus ? "" : arbitrateStatus);
        out.writeUTF(null == winnerHid ? "" : winnerHid);
        out.writeUTF(null == arbitrationGroupHid ? "" : arbitrationGroupHid);
        out.writeUTF(null == otcContractGroupHid ? "" : otcContractGroupHid);
        out.writeUTF(null == currencyAmount ? "" : currencyAmount.toString());
    }


    /**
     * Checks the header, rejects any version of 0 or below, and then reads the fields in exactly
     * the order writeExternal wrote them.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!this.getClass().getName().equals(clsName)) {
            // Thrown when the stream's first string is not this class's name, for example when the
            // stream was written by another entry class.
            throw new ClassNotFoundException("expect: " + (this.getClass().getName()) + ", got: "
                    + clsName);
        }

        int verCode = in.readInt();
        if (verCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + verCode);
        }

        this.otcToken = in.readUTF();
        this.token = in.readUTF();
        this.contractType = in.readUTF();
        String priceStr = in.readUTF();
        // An empty string is what writeExternal writes for null, so price stays null in that case.
        if (!TextUtils.isEmpty(priceStr)) {
            try {
                this.price = new BigDecimal(priceStr);
            } catch (Throwable e) {
                logError(e);
            }
        }
        this.symbol = in.readUTF();
        this.currency = in.readUTF();
        this.status = in.readUTF();
        String amountStr = in.readUTF();
        if (!TextUtils.isEmpty(amountStr)) {
            try {
                this.amount = new BigInteger(amountStr);
            } catch (Throwable e) {
                logError(e);
            }
        }
        this.fromHid = in.readUTF();
        this.toHid = in.readUTF();
        this.createTime = in.readLong();
        this.leftMilSec = in.readLong();
        this.aLeftMilSec = in.readLong();
        this.acceptTime = in.readLong();
        this.fulfillTime = in.readLong();
        this.ackTime = in.readLong();
        this.beforeAppealStatus = in.readUTF();
        this.accuserHid = in.readUTF();
        this.appelleeHid = in.readUTF();
        this.aMTime = in.readLong();
        this.arbitrateStatus = in.readUTF();
        this.winnerHid = in.readUTF();
        this.arbitrationGroupHid = in.readUTF();
        this.otcContractGroupHid = in.readUTF();
        // streams written by older versions may end before this field
        try {
            String currencyAmountStr = in.readUTF();
            if (!TextUtils.isEmpty(currencyAmountStr)) {
                this.currencyAmount = new BigDecimal(currencyAmountStr);
            }
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Returns null for a null or empty object. Any other object yields an entry in which missing
     * String keys become "" through optString and missing longs become 0.
     */
    public static OTCOrderEntry fromJson(JSONObject json) {
        if (null == json || json.length() <= 0) {
            return null;
        }

        OTCOrderEntry entry = new OTCOrderEntry();
        // attribute
        entry.otcToken = json.optString("OTCToken");
        entry.token = json.optString("token");
        entry.contractType = json.optString("contractType");
        // A parse failure here only leaves price null; the rest of the entry is still filled.
        try {
            String priceStr = json.optString("price");
            if (!TextUtils.isEmpty(priceStr)) {
                entry.price = new BigDecimal(priceStr);
            }
        } catch (Throwable e) {
            logError(e);
        }
        entry.symbol = json.optString("symbol");
        entry.currency = json.optString("currency");
        entry.status = json.optString("status");
        try {
            String amountStr = json.optString("amount");
            if (!TextUtils.isEmpty(amountStr)) {
                entry.amount = new BigInteger(amountStr);
            }
        } catch (Throwable e) {
            logError(e);
        }
        entry.fromHid = json.optString("fromHid");
        entry.toHid = json.optString("toHid");
        entry.createTime = json.optLong("cTime");
        entry.leftMilSec = json.optLong("leftMilSec");
        entry.aLeftMilSec = json.optLong("aLeftMilSec");
        entry.acceptTime = json.optLong("acceptTime");
        entry.fulfillTime = json.optLong("fulfillTime");
        entry.ackTime = json.optLong("ackTime");
        entry.beforeAppealStatus = json.optString("beforeAppealStatus");
        entry.accuserHid = json.optString("accuserHid");
        entry.appelleeHid = json.optString("appelleeHid");
        entry.aMTime = json.optLong("aMTime");
        entry.arbitrateStatus = json.optString("arbitrateStatus");
        entry.winnerHid = json.optString("winnerHid");
        entry.arbitrationGroupHid = json.optString("arbitrationGroupHid");
        // The JSON key starts with capital "OTC".
        entry.otcContractGroupHid = json.optString("OTCContractGroupHid");
        try {
            String currencyAmountStr = json.optString("currencyAmount");
            if (!TextUtils.isEmpty(currencyAmountStr)) {
                entry.currencyAmount = new BigDecimal(currencyAmountStr);
            }
        } catch (Throwable e) {
            logError(e);
        }
        return entry;
    }

    /**
     * Does nothing unless DebugFlags.enabled is set. When it is set, it prints the stack trace and
     * writes the exception to FileLogger with the "[YEE_WALLET]" prefix.
     */
    private static void logError(Throwable e) {
        if (DebugFlags.enabled) {
            e.printStackTrace();
            FileLogger.info("[YEE_WALLET] " + e);
        }
    }
}
