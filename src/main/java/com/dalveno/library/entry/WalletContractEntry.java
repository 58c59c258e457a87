/*
 * Holds one contract record: base fields, fields prefixed with f and a, timers, and daily limits.
 * It moves the record between a version-1 binary stream and JSON. The stream layout is the class
 * name, the version, then all fields in declaration order, which readExternal mirrors exactly. Two
 * JSON factories share the same key mapping: fromJson reads the given object, and
 * fromYeeContractJson reads its nested yeeContract object. Hid fields from JSON pass through
 * PhoneNumberHelper.formatHid, while the stream stores and restores them as they are.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.PhoneNumberHelper;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class WalletContractEntry implements Externalizable {
    public String token;
    public String symbol;
    public BigInteger amount;
    public String message;
    public String feeSymbol;
    public BigInteger fee;
    public String type;
    public String fromHid;
    public String toHid;
    public String state;
    public long mtime;
    public long ctime;

    public String ftoken;
    public String fsymbol;
    public BigInteger famount;
    public long fctime;
    public String fstate;
    public long fmtime;

    public String beforeAppealState;
    public String accuserHid;
    public String appelleeHid;
    public long amtime;
    public String astate;
    public String winnerHid;
    public String groupHid;

    public long leftMilSec;
    public long aLeftMilSec;

    /**
     * These counters are longs here, unlike the int versions in WalletContractCoinInfoEntry. The
     * stream writes them with writeLong, so the two layouts are not interchangeable.
     */
    public long maxCancelCntPerDay;
    public long availableCancelCnt;
    public long maxPending;
    public long availableContract;

    /**
     * Every String field is written with writeUTF and no null check, so all of them must be
     * non-null; only the three big numbers get an empty-string substitute for null. optString
     * never returns null, but the Hid fields hold whatever formatHid returned.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        out.writeUTF(token);
        out.writeUTF(symbol);
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeUTF(message);
        out.writeUTF(feeSymbol);
        out.writeUTF(fee == null ? "" : fee.toString());
        out.writeUTF(type);
        out.writeUTF(fromHid);
        out.writeUTF(toHid);
        out.writeUTF(state);
        out.writeLong(mtime);
        out.writeLong(ctime);

        out.writeUTF(ftoken);
        out.writeUTF(fsymbol);
        out.writeUTF(famount == null ? "" : famount.toString());
        out.writeLong(fctime);
        out.writeUTF(fstate);
        out.writeLong(fmtime);

        out.writeUTF(beforeAppealState);
        out.writeUTF(accuserHid);
        out.writeUTF(appelleeHid);
        out.writeLong(amtime);
        out.writeUTF(astate);
        out.writeUTF(winnerHid);
        out.writeUTF(groupHid);

        out.writeLong(leftMilSec);
        out.writeLong(aLeftMilSec);

        out.writeLong(maxCancelCntPerDay);
        out.writeLong(availableCancelCnt);
        out.writeLong(maxPending);
        out.writeLong(availableContract);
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

        token = in.readUTF();
        symbol = in.readUTF();
        // There is no empty check here. A null amount was written as an empty string, so new
        // BigInteger("") throws NumberFormatException, which is caught and logged and leaves
        // amount null. The string is read before parsing, so the stream stays aligned.
        try {
            String amountString = in.readUTF();
            amount = new BigInteger(amountString);
        } catch (Throwable t) {
            logError(t);
        }
        message = in.readUTF();
        feeSymbol = in.readUTF();
        // Same handling as amount: an empty fee string ends in the catch, and fee stays null.
        try {
            String feeStr = in.readUTF();
            fee = new BigInteger(feeStr);
        } catch (Throwable t) {
            logError(t);
        }
        type = in.readUTF();
        fromHid = in.readUTF();
        toHid = in.readUTF();
        state = in.readUTF();
        mtime = in.readLong();
        ctime = in.readLong();

        ftoken = in.readUTF();
        fsymbol = in.readUTF();
        // famount is checked for an empty string first, so a null famount round-trips without a
        // logged exception.
        String famountStr = in.readUTF();
        if (!TextUtils.isEmpty(famountStr)) {
            try {
                famount = new BigInteger(famountStr);
            } catch (Throwable t) {
                logError(t);
            }
        }
        fctime = in.readLong();
        fstate = in.readUTF();
        fmtime = in.readLong();

        beforeAppealState = in.readUTF();
        accuserHid = in.readUTF();
        appelleeHid = in.readUTF();
        amtime = in.readLong();
        astate = in.readUTF();
        winnerHid = in.readUTF();
        groupHid = in.readUTF();

        leftMilSec = in.readLong();
        aLeftMilSec = in.readLong();

        maxCancelCntPerDay = in.readLong();
        availableCancelCnt = in.readLong();
        maxPending = in.readLong();
        availableContract = in.readLong();
    }

    /**
     * Logs only in debug builds. Both readExternal and the JSON factories route big-number parse
     * failures here.
     */
    private static void logError(Throwable t) {
        if (DebugFlags.DEBUG) FileLogger.info("[YEE_WALLET] " + t.getMessage());
    }

    /**
     * Missing string keys become empty strings and missing longs become 0. A malformed big number
     * is logged and leaves that field null while the rest still parse. There is no outer catch, so
     * any other exception reaches the caller instead of producing null.
     */
    public static WalletContractEntry fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        WalletContractEntry entry = new WalletContractEntry();

        entry.token = obj.optString("token");
        entry.symbol = obj.optString("symbol");
        try {
            String amountStr = obj.optString("amount");
            if (!TextUtils.isEmpty(amountStr)) {
                entry.amount = new BigInteger(amountStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        entry.message = obj.optString("message");
        entry.feeSymbol = obj.optString("feeSymbol");
        try {
            String feeStr = obj.optString("fee");
            if (!TextUtils.isEmpty(feeStr)) {
                entry.fee = new BigInteger(feeStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        entry.type = obj.optString("type");
        // Hid values are stored in the form formatHid returns, including when the key is missing
        // and the input is an empty string.
        entry.fromHid = PhoneNumberHelper.formatHid(obj.optString("fromHid"));
        entry.toHid = PhoneNumberHelper.formatHid(obj.optString("toHid"));
        entry.state = obj.optString("state");
        entry.mtime = obj.optLong("mtime");
        entry.ctime = obj.optLong("ctime");

        entry.ftoken = obj.optString("ftoken");
        entry.fsymbol = obj.optString("fsymbol");
        String famountStr = obj.optString("famount");
        if (!TextUtils.isEmpty(famountStr)) {
            try {
                entry.famount = new BigInteger(famountStr);
            } catch (Throwable t) {
                logError(t);
            }
        }
        entry.fctime = obj.optLong("fctime");
        entry.fstate = obj.optString("fstate");
        entry.fmtime = obj.optLong("fmtime");

        entry.beforeAppealState = obj.optString("beforeAppealState");
        entry.accuserHid = PhoneNumberHelper.formatHid(obj.optString("accuserHid"));
        entry.appelleeHid = PhoneNumberHelper.formatHid(obj.optString("appelleeHid"));
        entry.amtime = obj.optLong("amtime");
        entry.astate = obj.optString("astate");
        entry.winnerHid = PhoneNumberHelper.formatHid(obj.optString("winnerHid"));
        entry.groupHid = PhoneNumberHelper.formatHid(obj.optString("groupHid"));

        entry.leftMilSec = obj.optLong("leftMilSec");
        entry.aLeftMilSec = obj.optLong("aLeftMilSec");

        entry.maxCancelCntPerDay = obj.optLong("maxCancelCntPerDay");
        entry.availableCancelCnt = obj.optLong("availableCancelCnt");
        entry.maxPending = obj.optLong("maxPending");
        entry.availableContract = obj.optLong("availableContract");
        return entry;
    }

    /**
     * Returns null when the outer object or its yeeContract member is missing. Otherwise it
     * applies the same mapping as fromJson to the nested object, so a key change must be made in
     * both methods. For example, {"yeeContract": {"token": "t"}} yields token "t", every other
     * string empty and every long 0.
     */
    public static WalletContractEntry fromYeeContractJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        // Rebinds obj to the nested object, so every later key is read from inside yeeContract.
        obj = obj.optJSONObject("yeeContract");
        if (obj == null) {
            return null;
        }
        WalletContractEntry entry = new WalletContractEntry();

        entry.token = obj.optString("token");
        entry.symbol = obj.optString("symbol");
        try {
            String amountStr = obj.optString("amount");
            if (!TextUtils.isEmpty(amountStr)) {
                entry.amount = new BigInteger(amountStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        entry.message = obj.optString("message");
        entry.feeSymbol = obj.optString("feeSymbol");
        try {
            String feeStr = obj.optString("fee");
            if (!TextUtils.isEmpty(feeStr)) {
                entry.fee = new BigInteger(feeStr);
            }
        } catch (Throwable t) {
            logError(t);
        }
        entry.type = obj.optString("type");
        entry.fromHid = PhoneNumberHelper.formatHid(obj.optString("fromHid"));
        entry.toHid = PhoneNumberHelper.formatHid(obj.optString("toHid"));
        entry.state = obj.optString("state");
        entry.mtime = obj.optLong("mtime");
        entry.ctime = obj.optLong("ctime");

        entry.ftoken = obj.optString("ftoken");
        entry.fsymbol = obj.optString("fsymbol");
        String famountStr = obj.optString("famount");
        if (!TextUtils.isEmpty(famountStr)) {
            try {
                entry.famount = new BigInteger(famountStr);
            } catch (Throwable t) {
                logError(t);
            }
        }
        entry.fctime = obj.optLong("fctime");
        entry.fstate = obj.optString("fstate");
        entry.fmtime = obj.optLong("fmtime");

        entry.beforeAppealState = obj.optString("beforeAppealState");
        entry.accuserHid = PhoneNumberHelper.formatHid(obj.optString("accuserHid"));
        entry.appelleeHid = PhoneNumberHelper.formatHid(obj.optString("appelleeHid"));
        entry.amtime = obj.optLong("amtime");
        entry.astate = obj.optString("astate");
        entry.winnerHid = PhoneNumberHelper.formatHid(obj.optString("winnerHid"));
        entry.groupHid = PhoneNumberHelper.formatHid(obj.optString("groupHid"));

        entry.leftMilSec = obj.optLong("leftMilSec");
        entry.aLeftMilSec = obj.optLong("aLeftMilSec");

        entry.maxCancelCntPerDay = obj.optLong("maxCancelCntPerDay");
        entry.availableCancelCnt = obj.optLong("availableCancelCnt");
        entry.maxPending = obj.optLong("maxPending");
        entry.availableContract = obj.optLong("availableContract");
        return entry;
    }
}
