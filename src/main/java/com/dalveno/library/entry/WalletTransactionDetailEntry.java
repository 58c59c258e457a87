/*
 * Collects the details of one wallet transaction from a JSON record and persists them through
 * externalization at stream version 4. fromJson reads the top-level fields. When an "ext" object
 * is present it also reads the extra fields and two nested detail entries, each built by its own
 * fromJson. writeExternal always writes every field of the latest layout. readExternal reads the
 * base fields unconditionally and gates each later group on the version read from the stream, so
 * older records still load, with those fields left at their defaults.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.PhoneNumberHelper;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class WalletTransactionDetailEntry implements Externalizable {

    /**
     * Amounts are arbitrary-precision integers carried as decimal strings in both JSON and the
     * stream, with an empty string meaning absent.
     */
    public BigInteger amount;
    public String symbol;
    public String status;
    public String recipient;
    public String icon;
    public String type;
    public String action;
    public BigInteger fee;
    public String feeSymbol;
    public BigInteger refundAmount;
    public String sender;
    public String token;
    public long finishTime;
    public long time;
    public String transLink;
    public String toAddress;
    public String fromAddress;
    public String cashAddress;
    public int ackCount;
    public int needAckCount;
    public String typeDesc;
    public String remarks;
    public WalletTransactionPaymentDetailEntry paymentDetail;
    public WalletTransactionRedEnvelopeDetailEntry redEnvelopeDetail;
    public String refToken;
    public String fromHid;
    public String toHid;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        // A higher version needs its new fields written after the version 4 block here and a
        // matching versionCode check in readExternal, or older streams will be misread.
        int VERSION = 4;
        out.writeInt(VERSION);

        // A null BigInteger is written as an empty string, which readExternal maps back to null.
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeUTF(symbol);
        out.writeUTF(status);
        out.writeUTF(recipient);
        out.writeUTF(toAddress == null ? "" : toAddress);
        out.writeUTF(fromAddress == null ? "" : fromAddress);
        out.writeUTF(icon);
        out.writeUTF(type);
        out.writeUTF(typeDesc);
        out.writeUTF(action);
        out.writeUTF(fee == null ? "" : fee.toString());
        out.writeUTF(feeSymbol == null ? "" : feeSymbol);
        out.writeUTF(sender);
        out.writeUTF(token);
        out.writeLong(time);
        out.writeUTF(transLink);
        out.writeUTF(refundAmount == null ? "" : refundAmount.toString());
        out.writeLong(finishTime);
        out.writeInt(ackCount);
        out.writeInt(needAckCount);
        out.writeUTF(remarks == null ? "" : remarks);
        out.writeUTF(cashAddress == null ? "" : cashAddress);

        {   // VERSION 4
            // Each nested detail is preceded by a presence flag and written inline through its
            // writeExternal. Its own class-name and version header therefore sits inside this
            // stream rather than being framed by writeObject.
            boolean nonNull = paymentDetail != null;
            out.writeBoolean(nonNull);
            if (nonNull) {
                paymentDetail.writeExternal(out);
            }

            nonNull = redEnvelopeDetail != null;
            out.writeBoolean(nonNull);
            if (nonNull) {
                redEnvelopeDetail.writeExternal(out);
            }
            out.writeUTF(refToken == null ? "" : refToken);

            out.writeUTF(fromHid == null ? "" : fromHid);
            out.writeUTF(toHid == null ? "" : toHid);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!getClass().getName().equals(clsName))
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + clsName);
        int versionCode = in.readInt();
        if (versionCode <= 0)
            throw new RuntimeException("bad version code from stream: " + versionCode);

        // The read order must match the write order field by field. The stream carries no names,
        // so a swapped pair of strings would load silently into the wrong fields.
        String as = in.readUTF();
        if (!TextUtils.isEmpty(as)) {
            amount = new BigInteger(as);
        }
        symbol = in.readUTF();
        status = in.readUTF();
        recipient = in.readUTF();

        toAddress = in.readUTF();
        fromAddress = in.readUTF();

        icon = in.readUTF();
        type = in.readUTF();
        typeDesc = in.readUTF();
        action = in.readUTF();

        as = in.readUTF();
        if (!TextUtils.isEmpty(as)) {
            fee = new BigInteger(as);
        }
        feeSymbol = in.readUTF();
        sender = in.readUTF();
        token = in.readUTF();
        time = in.readLong();
        transLink = in.readUTF();

        as = in.readUTF();
        if (!TextUtils.isEmpty(as)) {
            refundAmount = new BigInteger(as);
        }
        finishTime = in.readLong();
        ackCount = in.readInt();
        needAckCount = in.readInt();
        // A version 2 stream has remarks but no cash address or nested details. A version 3 stream
        // adds the cash address. Only version 4 carries the flags, the nested entries and the
        // three trailing strings.
        if (versionCode >= 2) {
            remarks = in.readUTF();
        }
        if (versionCode >= 3) {
            cashAddress = in.readUTF();
        }
        if (versionCode >= 4) {
            boolean nonNull = in.readBoolean();
            if (nonNull) {
                paymentDetail = new WalletTransactionPaymentDetailEntry();
                paymentDetail.readExternal(in);
            }
            nonNull = in.readBoolean();
            if (nonNull) {
                redEnvelopeDetail = new WalletTransactionRedEnvelopeDetailEntry();
                redEnvelopeDetail.readExternal(in);
            }
            refToken = in.readUTF();
            fromHid = in.readUTF();
            toHid = in.readUTF();
        }
    }

    public static WalletTransactionDetailEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            WalletTransactionDetailEntry entry = new WalletTransactionDetailEntry();
            String str = jsonObject.optString("amount");
            // A non-integer amount such as "1.5" makes BigInteger throw, and the catch below then
            // returns null for the entire entry.
            if (!TextUtils.isEmpty(str)) {
                entry.amount = new BigInteger(str);
            }
            entry.symbol = jsonObject.optString("symbol");
            entry.status = jsonObject.optString("status");
            entry.recipient = jsonObject.optString("recipient");

            entry.icon = jsonObject.optString("icon");
            entry.type = jsonObject.optString("type");
            entry.typeDesc = jsonObject.optString("type_desc");
            entry.action = jsonObject.optString("action");
            String feeStr = jsonObject.optString("fee");
            if (!TextUtils.isEmpty(feeStr)) {
                entry.fee = new BigInteger(feeStr);
            }
            entry.sender = jsonObject.optString("sender");
            entry.token = jsonObject.optString("token");
            entry.time = jsonObject.optLong("time");
            entry.transLink = jsonObject.optString("trans_link");

            JSONObject ext = jsonObject.optJSONObject("ext");
            // Without ext, every ext-derived field stays null or zero, including both nested
            // details, which writeExternal then records as absent.
            if (ext != null) {
                entry.toAddress = ext.optString("toAddress");
                entry.feeSymbol = ext.optString("feeSymbol");
                String refundAmount = ext.optString("refundAmount");
                if (!TextUtils.isEmpty(refundAmount)) {
                    entry.refundAmount = new BigInteger(refundAmount);
                }
                entry.finishTime = ext.optLong("finishTime");
                entry.ackCount = ext.optInt("ackCount");
                entry.needAckCount = ext.optInt("needAckCount");
                entry.fromAddress = ext.optString("fromAddress");
                entry.cashAddress = ext.optString("CashAddress");
                entry.remarks = ext.optString("remarks");
                // The whole record is passed, not ext, because both nested parsers look up "ext"
                // themselves. They never return null, so once ext exists both detail fields are
                // set and writeExternal writes true flags for them.
                entry.paymentDetail = WalletTransactionPaymentDetailEntry.fromJson(jsonObject);
                entry.redEnvelopeDetail = WalletTransactionRedEnvelopeDetailEntry.fromJson(jsonObject);
                entry.refToken = ext.optString("refToken");
                JSONObject contract = ext.optJSONObject("contract");
                // The hids come from a nested "contract" object when it exists, otherwise straight
                // from ext. Either way they pass through PhoneNumberHelper.formatHid.
                if (contract != null) {
                    entry.fromHid = PhoneNumberHelper.formatHid(contract.optString("fromHid"));
                    entry.toHid = PhoneNumberHelper.formatHid(contract.optString("toHid"));
                } else {
                    entry.fromHid = PhoneNumberHelper.formatHid(ext.optString("fromHid"));
                    entry.toHid = PhoneNumberHelper.formatHid(ext.optString("toHid"));
                }
            }
            return entry;
        } catch (Throwable t) {
            FileLogger.info("[YEE_WALLET]" + t.getMessage());
            return null;
        }
    }
}
