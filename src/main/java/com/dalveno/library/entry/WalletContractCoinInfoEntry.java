/*
 * Holds per-coin contract limits and counters and converts them to and from a version-1 binary
 * stream and a JSON object. Big-number limits travel as decimal strings, with empty strings
 * standing for null. The stream puts descLink and rate before the four int counters, unlike the
 * field order, and readExternal mirrors that exact sequence. fromJson fills every field except
 * descLink and rate. WalletContractInfosEntry.fromJson sets those two afterwards from a separate
 * feeRate object.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class WalletContractCoinInfoEntry implements Externalizable {
    public String name;
    public String symbol;
    public String icon;
    public int minUnit;
    public BigInteger balance;
    public BigInteger minAmountPerContract;
    public BigInteger maxAmountPerContract;
    public BigInteger maxAmountPerDay;
    public BigInteger leftAmountPerDay;
    public int maxPending;
    public int availableContract;
    public int maxCancelCntPerDay;
    public int availableCancelCnt;

    /**
     * Not read by this class's own fromJson; they are filled in by the enclosing infos entry and
     * written as empty strings when null.
     */
    public String descLink;
    public String rate;

    /**
     * name, symbol and icon are written with no null check, and writeUTF throws on null, so they
     * must be set before serializing. Values from fromJson meet this because optString returns an
     * empty string for missing keys.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        out.writeUTF(name);
        out.writeUTF(symbol);
        out.writeUTF(icon);
        out.writeInt(minUnit);
        out.writeUTF(balance == null ? "" : balance.toString());
        out.writeUTF(minAmountPerContract == null ? "" : minAmountPerContract.toString());
        out.writeUTF(maxAmountPerContract == null ? "" : maxAmountPerContract.toString());
        out.writeUTF(maxAmountPerDay == null ? "" : maxAmountPerDay.toString());
        out.writeUTF(leftAmountPerDay == null ? "" : leftAmountPerDay.toString());
        out.writeUTF(descLink == null ? "" : descLink);
        out.writeUTF(rate == null ? "" : rate);
        out.writeInt(maxPending);
        out.writeInt(availableContract);
        out.writeInt(maxCancelCntPerDay);
        out.writeInt(availableCancelCnt);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!getClass().getName().equals(className)){
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int versionCode = in.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }

        name = in.readUTF();
        symbol = in.readUTF();
        icon = in.readUTF();
        minUnit = in.readInt();
        // Each big number is parsed in its own try, so a malformed value leaves only that field
        // null. The string is read before parsing, so the stream position stays aligned even when
        // parsing fails.
        try {
            String balanceStr = in.readUTF();
            if (!TextUtils.isEmpty(balanceStr)) {
                balance = new BigInteger(balanceStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        try {
            String minAmountPerContractStr = in.readUTF();
            if (!TextUtils.isEmpty(minAmountPerContractStr)) {
                minAmountPerContract = new BigInteger(minAmountPerContractStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        try {
            String maxAmountPerContractStr = in.readUTF();
            if (!TextUtils.isEmpty(maxAmountPerContractStr)) {
                maxAmountPerContract = new BigInteger(maxAmountPerContractStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        try {
            String maxAmountPerDayStr = in.readUTF();
            if (!TextUtils.isEmpty(maxAmountPerDayStr)) {
                maxAmountPerDay = new BigInteger(maxAmountPerDayStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        try {
            String leftAmountPerDayStr = in.readUTF();
            if (!TextUtils.isEmpty(leftAmountPerDayStr)) {
                leftAmountPerDay = new BigInteger(leftAmountPerDayStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        // Read at the same position writeExternal placed them, after the five big numbers and
        // before the counters. An empty string here comes back as an empty string, not null.
        descLink = in.readUTF();
        rate = in.readUTF();

        maxPending = in.readInt();
        availableContract = in.readInt();
        maxCancelCntPerDay = in.readInt();
        availableCancelCnt = in.readInt();
    }

    /**
     * Logs only when DebugFlags.DEBUG is set, so parse failures leave no log entry in other
     * builds.
     */
    private static void logError(Throwable t) {
        if (DebugFlags.DEBUG) FileLogger.info("[YEE_WALLET] " + t.getMessage());
    }

    /**
     * Missing keys give empty strings and zero ints. Each big number is parsed separately, so one
     * bad value does not reject the entry. Only an exception outside those inner blocks makes the
     * method log and return null.
     */
    public static WalletContractCoinInfoEntry fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            WalletContractCoinInfoEntry entry = new WalletContractCoinInfoEntry();
            entry.name = obj.optString("name");
            entry.symbol = obj.optString("symbol");
            entry.icon = obj.optString("icon");
            entry.minUnit = obj.optInt("minUnit");
            try {
                String balanceStr = obj.optString("balance");
                if (!TextUtils.isEmpty(balanceStr)) {
                    entry.balance = new BigInteger(balanceStr);
                }
            } catch (Throwable t) {
                logError(t);
            }
            try {
                String minAmountPerContractStr = obj.optString("minAmountPerContract");
                if (!TextUtils.isEmpty(minAmountPerContractStr)) {
                    entry.minAmountPerContract = new BigInteger(minAmountPerContractStr);
                }
            } catch (Throwable t) {
                logError(t);
            }
            try {
                String maxAmountPerContractStr = obj.optString("maxAmountPerContract");
                if (!TextUtils.isEmpty(maxAmountPerContractStr)) {
                    entry.maxAmountPerContract = new BigInteger(maxAmountPerContractStr);
                }
            } catch (Throwable t) {
                logError(t);
            }
            try {
                String maxAmountPerDayStr = obj.optString("maxAmountPerDay");
                if (!TextUtils.isEmpty(maxAmountPerDayStr)) {
                    entry.maxAmountPerDay = new BigInteger(maxAmountPerDayStr);
                }
            } catch (Throwable t) {
                logError(t);
            }
            try {
                String leftAmountPerDayStr = obj.optString("leftAmountPerDay");
                if (!TextUtils.isEmpty(leftAmountPerDayStr)) {
                    entry.leftAmountPerDay = new BigInteger(leftAmountPerDayStr);
                }
            } catch (Throwable t) {
                logError(t);
            }
            entry.maxPending = obj.optInt("maxPending");
            entry.availableContract = obj.optInt("availableContract");
            entry.maxCancelCntPerDay = obj.optInt("maxCancelCntPerDay");
            entry.availableCancelCnt = obj.optInt("availableCancelCnt");
            return entry;
        } catch (Throwable t) {
            FileLogger.info("[YEE_WALLET] parseWalletContractCoinInfo exception:" + t.getMessage());
            return null;
        }
    }
}
