/*
 * Holds the details of one OTC contract: tokens, price, amounts, participant ids, timestamps,
 * appeal fields, count limits, messages, fee and a payment list. parse reads most fields from the
 * "OTCContract" sub-object, but takes tip and payments from the top-level object. It passes every
 * Hid field through PhoneNumberHelper.formatHid. writeExternal and readExternal persist the record
 * as the class name, version 1, then a fixed sequence that differs from the declaration order; for
 * example, aTip comes last. The two methods must stay in step.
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
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletOtcEntry implements Externalizable{
    // otc合约信息
    public String otcToken;
    public String token;
    public String price;
    public String type;
    public String symbol;
    public String currency;
    /**
     * Null when the source string is empty or fails to parse as a decimal.
     */
    public BigDecimal currencyAmount;
    public String status;
    /**
     * Null when the source string is empty or not an integer; fee follows the same rule.
     */
    public BigInteger amount;
    public String fromHid;
    public String toHid;
    public long mTime;
    public long cTime;
    public long leftMilSec;
    public long aLeftMilSec;
    public long acceptTime;
    public long fulfillTime;
    public long ackTime;


    public String beforeAppealStatus;
    public String accuserHid;
    public String appelleeHid;
    public String aMTime;
    public String aStatus;
    public String winnerHid;
    public String arbitrationGroupHid;
    public String otcContractGroupHid;
    public int maxPendingCount;
    public int availableCount;
    public int maxCancelCount;
    public int availableCancelCount;
    public String message;
    public String tip;

    public String aTip;
    public String feeSymbol;
    public BigInteger fee;

    public List<OTCPaymentEntry> payments; // 支付信息


    public String extra = "";

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1); // 版本号
        // Strings written directly must be non-null, because writeUTF takes no null. parse fills
        // the optString-backed fields with "" rather than null.
        out.writeUTF(this.otcToken);
        out.writeUTF(this.token);
        out.writeUTF(this.price);
        out.writeUTF(this.type);
        out.writeUTF(this.symbol);
        out.writeUTF(this.currency);
        // Null big numbers are written as "", which readExternal turns back into null.
        out.writeUTF(this.currencyAmount == null ? "":this.currencyAmount.toString());
        out.writeUTF(this.status);
        out.writeUTF(this.amount == null ? "":this.amount.toString());
        out.writeUTF(this.fromHid);
        out.writeUTF(this.toHid);
        out.writeLong(this.mTime);
        out.writeLong(this.cTime);
        out.writeLong(this.leftMilSec);
        out.writeLong(this.aLeftMilSec);
        out.writeLong(this.acceptTime);
        out.writeLong(this.fulfillTime);
        out.writeLong(this.ackTime);
        out.writeUTF(this.beforeAppealStatus);
        out.writeUTF(this.accuserHid);
        out.writeUTF(this.appelleeHid);
        out.writeUTF(this.aMTime);
        out.writeUTF(this.aStatus);
        out.writeUTF(this.winnerHid);
        out.writeUTF(this.arbitrationGroupHid);
        out.writeUTF(this.otcContractGroupHid);
        out.writeInt(this.maxPendingCount);
        out.writeInt(this.availableCount);
        out.writeInt(this.maxCancelCount);
        out.writeInt(this.availableCancelCount);
        out.writeUTF(this.message);
        out.writeUTF(this.tip);
        // Writes 0 for a null or empty list; each payment's own record follows, in list order.
        int len = this.payments!=null && this.payments.size()>0?this.payments.size():0;
        out.writeInt(len);
        if (this.payments != null) {
            for (OTCPaymentEntry entry : this.payments){
                entry.writeExternal(out);
            }
        }
        // Fee fields and aTip sit after the payments block, and readExternal reads them in the
        // same position.
        out.writeUTF(this.feeSymbol);
        out.writeUTF(this.fee == null ? "":this.fee.toString());
        out.writeUTF(this.aTip);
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
        this.otcToken  = in.readUTF();
        this.token = in.readUTF();
        this.price = in.readUTF();
        this.type = in.readUTF();
        this.symbol = in.readUTF();
        this.currency = in.readUTF();
        // An unparsable amount is logged only in debug builds and left null. The string has
        // already been consumed, so later fields still line up.
        String temp = in.readUTF();
        if (!TextUtils.isEmpty(temp)) {
            try {
                this.currencyAmount = new BigDecimal(temp);
            }catch (Throwable e){
                logError(e);
            }
        }

        this.status = in.readUTF();
        temp = in.readUTF();
        if (!TextUtils.isEmpty(temp)) {
            try {
                this.amount = new BigInteger(temp);
            }catch (Throwable e){
                logError(e);
            }
        }
        this.fromHid = in.readUTF();
        this.toHid = in.readUTF();
        this.mTime = in.readLong();
        this.cTime = in.readLong();
        this.leftMilSec = in.readLong();
        this.aLeftMilSec = in.readLong();
        this.acceptTime = in.readLong();
        this.fulfillTime = in.readLong();
        this.ackTime = in.readLong();


        this.beforeAppealStatus = in.readUTF();
        this.accuserHid = in.readUTF();
        this.appelleeHid = in.readUTF();
        this.aMTime = in.readUTF();
        this.aStatus = in.readUTF();
        this.winnerHid = in.readUTF();
        this.arbitrationGroupHid = in.readUTF();
        this.otcContractGroupHid = in.readUTF();
        this.maxPendingCount = in.readInt();
        this.availableCount = in.readInt();
        this.maxCancelCount = in.readInt();
        this.availableCancelCount = in.readInt();
        this.message = in.readUTF();
        this.tip = in.readUTF();
        int len = in.readInt();
        // The list is created only when len > 0, so an empty payment list reads back as null.
        if (len>0){
            this.payments = new ArrayList<>();
        }
        for (int i =0; i< len; i  ++){
            OTCPaymentEntry entry = new OTCPaymentEntry();
            entry.readExternal(in);
            this.payments.add(entry);
        }
        this.feeSymbol = in.readUTF();
        // There is no empty-string check here. A null fee is written as "", and new BigInteger("")
        // then throws; the catch logs it and leaves fee null, as the empty-check branches do
        // elsewhere.
        try {
            temp = in.readUTF();
            this.fee = new BigInteger(temp);
        }catch (Throwable e){
            logError(e);
        }
        this.aTip = in.readUTF();
    }

    /**
     * Logs only the message, and only when DebugFlags.enabled is set.
     */
    private static void logError(Throwable throwable){
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] " + throwable.getMessage());
        }
    }

    public static WalletOtcEntry parse(JSONObject jsonObject){
        if (jsonObject==null){
            return null;
        }
        // Without an "OTCContract" sub-object, the whole parse returns null.
        WalletOtcEntry outer = new WalletOtcEntry();
        JSONObject otcContractObj = jsonObject.optJSONObject("OTCContract");
        if (otcContractObj==null){
            return null;
        }
        outer.otcToken = otcContractObj.optString("OTCToken");
        outer.token = otcContractObj.optString("token");
        outer.price = otcContractObj.optString("price");
        outer.type = otcContractObj.optString("type");
        outer.symbol = otcContractObj.optString("symbol");
        outer.currency = otcContractObj.optString("currency");
        try {
            String temp = otcContractObj.optString("currencyAmount");
            if (!TextUtils.isEmpty(temp)) {
                outer.currencyAmount = new BigDecimal(temp);
            }
        }catch (Throwable e){
            logError(e);
        }
        outer.status = otcContractObj.optString("status");
        try {
            String temp = otcContractObj.optString("amount");
            if (!TextUtils.isEmpty(temp)) {
                outer.amount = new BigInteger(temp);
            }
        }catch (Throwable e){
            logError(e);
        }
        outer.fromHid = PhoneNumberHelper.formatHid(otcContractObj.optString("fromHid"));
        outer.toHid = PhoneNumberHelper.formatHid(otcContractObj.optString("toHid"));
        outer.mTime = otcContractObj.optLong("mTime");
        outer.cTime = otcContractObj.optLong("cTime");
        outer.leftMilSec = otcContractObj.optLong("leftMilSec");
        outer.aLeftMilSec = otcContractObj.optLong("aLeftMilSec");
        outer.acceptTime = otcContractObj.optLong("acceptTime");
        outer.fulfillTime = otcContractObj.optLong("fulfillTime");
        outer.ackTime = otcContractObj.optLong("ackTime");


        outer.beforeAppealStatus = otcContractObj.optString("beforeAppealStatus");
        outer.accuserHid = PhoneNumberHelper.formatHid(otcContractObj.optString("accuserHid"));
        outer.appelleeHid = PhoneNumberHelper.formatHid(otcContractObj.optString("appelleeHid"));
        outer.aMTime = otcContractObj.optString("aMTime");
        outer.aStatus = otcContractObj.optString("aStatus");
        outer.winnerHid = PhoneNumberHelper.formatHid(otcContractObj.optString("winnerHid"));
        outer.arbitrationGroupHid = PhoneNumberHelper.formatHid(otcContractObj.optString("arbitrationGroupHid"));
        outer.otcContractGroupHid =  PhoneNumberHelper.formatHid(otcContractObj.optString("OTCContractGroupHid"));

        outer.maxPendingCount = otcContractObj.optInt("maxPendingCnt");
        outer.availableCount = otcContractObj.optInt("availableCnt");
        outer.maxCancelCount = otcContractObj.optInt("maxCancelCnt");
        outer.availableCancelCount = otcContractObj.optInt("availableCancelCnt");
        outer.message = otcContractObj.optString("message");
        // aTip is taken from the contract object, while tip below comes from the top-level object.
        outer.aTip = otcContractObj.optString("aTip");

        outer.feeSymbol = otcContractObj.optString("feeSymbol");
        try {
            String temp = otcContractObj.optString("fee");
            if (!TextUtils.isEmpty(temp)){
                outer.fee = new BigInteger(temp);
            }
        }catch (Throwable e){
            logError(e);
        }

        // tip is read from the outer JSON, not from "OTCContract".
        outer.tip = jsonObject.optString("tip");

        // After parse, payments is always a list, possibly empty. Each element from
        // OTCPaymentEntry.fromJson is added without filtering.
        outer.payments = new ArrayList<>();
        JSONArray paymentList = jsonObject.optJSONArray("payments");
        if (paymentList!=null) {
            for (int i = 0; i < paymentList.length(); i++) {
                OTCPaymentEntry temp = OTCPaymentEntry.fromJson(paymentList.optJSONObject(i));
                outer.payments.add(temp);
            }
        }
        return outer;
    }
}
