/*
 * Holds one wallet arbitration record. It is filled either from a server JSON object by parseEntry
 * or from a stream by readExternal, and written back by writeExternal. parseEntry tests bits 2, 4,
 * 8 and 16 of FETCH_TYPE in that order, and only the first matching branch runs, so each bit fills
 * its own subset of fields. writeExternal and readExternal share one fixed field order, headed by
 * the class name and a version number. Big numbers travel as decimal strings, with an empty string
 * standing for null, and parse failures are logged and leave the field unset.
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

import org.json.JSONObject;

public class WalletArbitrateEntry implements Externalizable {

    public String arbitrationType;

    /**
     * 描述信息链接
     */
    public String descLink;

    /**
     * FAQ信息
     */
    public String faq;

    // 有无币
    public boolean deficit;

    // arbitration
    public String token;
    public String contractToken;
    public BigInteger balance;
    public int leftArbitrationsPerDay;  // 剩余的仲裁数
    public int maxArbitrationsPerDay;  // 最大仲裁数
    public String accuserFeeSymbol;    // 原告费用单位
    public BigInteger accuserFee;        // 原告费用
    public BigInteger fee;               // 仲裁费
    public String feeSymbol;           // 仲裁费的币种
    public BigInteger amount;            // 币的数量
    public String symbol;              // 币的名称
    public String yeeArbitrationType;
    public String notes;               // 备注
    public String terms;               // 仲裁条款
    public long ctime;                 // 创建时间
    public long mtime;                 // 修改时间
    public String state;
    public long leftMilSec;            // 剩余毫秒数
    public long executionExpireSeconds;
    public String auxiliaryType ;
    public BigDecimal decimalAmount  ;// 币的数量精确
    public WalletArbitrateRoleEntry appelleeRole;
    public WalletArbitrateRoleEntry accuserRole;

    public String result;
    // 时间
    public long establishedTime;
    public long fulfilledTime;
    public long acknowledgedTime;
    public String lastAction;

    // HISTORY
    public String appelleeHid;
    public String accuserHid;
    public String arbitratorHid;
    public String fromHid;
    public String toHid;
    public String executorHid;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The class name goes first so that readExternal can reject a stream written by another
        // type with ClassNotFoundException.
        out.writeUTF(getClass().getName());
        // Version 2 is what makes readExternal read the three trailing fields. A version 1 stream
        // ends after executionExpireSeconds, so any new field must be appended at the end and
        // gated on a higher version.
        out.writeInt(2);

        // writeUTF throws NullPointerException on null, so null strings are written as empty.
        // After a round trip they come back as "" rather than null.
        out.writeUTF(nonNull(this.descLink));
        out.writeUTF(nonNull(this.faq));
        out.writeBoolean(this.deficit);
        // basic
        out.writeUTF(nonNull(this.token));
        out.writeUTF(nonNull(this.contractToken));
        // A null BigInteger is written as "", which readExternal turns back into null. For
        // example, a balance of 1500 is written as the string "1500".
        out.writeUTF(this.balance == null ? "" : this.balance.toString());
        out.writeInt(this.leftArbitrationsPerDay);
        out.writeInt(this.maxArbitrationsPerDay);
        out.writeUTF(nonNull(this.accuserFeeSymbol));
        out.writeUTF(this.accuserFee == null ? "" : this.accuserFee.toString());
        out.writeUTF(this.fee == null ? "" : this.fee.toString());
        out.writeUTF(nonNull(this.feeSymbol));
        out.writeUTF(nonNull(this.symbol));
        out.writeUTF(this.amount == null ? "" : this.amount.toString());
        out.writeUTF(nonNull(this.yeeArbitrationType));
        out.writeUTF(nonNull(this.notes));
        out.writeUTF(nonNull(this.terms));
        out.writeLong(this.ctime);
        out.writeLong(this.mtime);
        out.writeUTF(nonNull(this.state));
        // An int flag of 1 or 0 precedes each nested role. readExternal treats only 1 as present,
        // so the flag and the nested write must stay in step.
        out.writeInt(this.appelleeRole == null ? 0 : 1);
        // Any Throwable from the nested write is caught and logged, and writing goes on with the
        // accuser flag.
        try
        {
            if(this.appelleeRole != null) {
                this.appelleeRole.writeExternal(out);
            }
        } catch (Throwable t) {
            logError(t);
        }
        out.writeInt(this.accuserRole == null ? 0 : 1);
        try
        {
            if(this.accuserRole != null) {
                this.accuserRole.writeExternal(out);
            }
        } catch (Throwable t) {
            logError(t);
        }
        out.writeUTF(nonNull(this.result));
        out.writeLong(this.establishedTime);
        out.writeLong(this.fulfilledTime);
        out.writeLong(this.acknowledgedTime);
        out.writeUTF(nonNull(this.lastAction));
        out.writeUTF(nonNull(this.appelleeHid));
        out.writeUTF(nonNull(this.accuserHid));
        out.writeUTF(nonNull(this.arbitratorHid));
        out.writeUTF(nonNull(this.fromHid));
        out.writeUTF(nonNull(this.toHid));
        out.writeUTF(nonNull(this.executorHid));
        out.writeLong(this.leftMilSec);
        out.writeLong(this.executionExpireSeconds);

        // These three fields are the version 2 additions, and they must stay last to match the
        // reader's version >= 2 gate.
        out.writeUTF(arbitrationType == null ? "" : arbitrationType);
        out.writeUTF(auxiliaryType == null ? "" : auxiliaryType);
        out.writeUTF(decimalAmount == null ? "" : decimalAmount.toString());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Each read must mirror writeExternal's order exactly, since the stream has no field names
        // and one shifted read misaligns every later field.
        String className = in.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = in.readInt();
        // A version of zero or below is rejected. Any positive version is accepted, and fields
        // beyond version 2 are not read.
        if(version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        this.descLink = in.readUTF();
        this.faq = in.readUTF();
        this.deficit = in.readBoolean();
        // basic
        this.token = in.readUTF();
        this.contractToken = in.readUTF();
        // An empty string means the writer had null. A malformed number is logged and leaves
        // balance unchanged, which is null on a freshly constructed entry.
        String balanceStr = in.readUTF();
        if (!TextUtils.isEmpty(balanceStr)) {
            try{
                this.balance = new BigInteger(balanceStr);
            } catch (Throwable t) {
                logError(t);
            }
        }
        this.leftArbitrationsPerDay = in.readInt();
        this.maxArbitrationsPerDay = in.readInt();
        this.accuserFeeSymbol = in.readUTF();
        String accuserFeeStr = in.readUTF();
        if (!TextUtils.isEmpty(accuserFeeStr)) {
            try{
                this.accuserFee = new BigInteger(accuserFeeStr);
            } catch (Throwable t) {
                logError(t);
            }
        }
        String feeStr = in.readUTF();
        if (!TextUtils.isEmpty(feeStr)) {
            try{
                this.fee = new BigInteger(feeStr);
            } catch (Throwable t) {
                logError(t);
            }
        }
        this.feeSymbol = in.readUTF();
        this.symbol = in.readUTF();
        String amountStr = in.readUTF();
        if (!TextUtils.isEmpty(amountStr)) {
            try{
                this.amount = new BigInteger(amountStr);
            } catch (Throwable t) {
                logError(t);
            }
        }
        this.yeeArbitrationType = in.readUTF();
        this.notes  = in.readUTF();
        this.terms  = in.readUTF();
        this.ctime = in.readLong();
        this.mtime = in.readLong();
        this.state = in.readUTF();
        // Any flag value other than 1 means the role was absent and nothing more is read for it.
        boolean appelleeRole = in.readInt() == 1;
        if (appelleeRole) {
            this.appelleeRole = new WalletArbitrateRoleEntry();
            this.appelleeRole.readExternal(in);
        }
        boolean accuserRole = in.readInt() == 1;
        if (accuserRole) {
            this.accuserRole = new WalletArbitrateRoleEntry();
            this.accuserRole.readExternal(in);
        }
        this.result         = in.readUTF();
        this.establishedTime= in.readLong();
        this.fulfilledTime= in.readLong();
        this.acknowledgedTime= in.readLong();
        this.lastAction= in.readUTF();
        this.appelleeHid= in.readUTF();
        this.accuserHid= in.readUTF();
        this.arbitratorHid= in.readUTF();
        this.fromHid= in.readUTF();
        this.toHid= in.readUTF();
        this.executorHid= in.readUTF();
        this.leftMilSec = in.readLong();
        this.executionExpireSeconds = in.readLong();

        // Only version 2 and later streams carry these three fields. For older streams they stay
        // null.
        if(version >= 2) {
            this.arbitrationType = in.readUTF();
            this.auxiliaryType = in.readUTF();
            String amountValueStr = in.readUTF();
            if (!TextUtils.isEmpty(amountValueStr)) {
                try{
                    this.decimalAmount = new BigDecimal(amountValueStr);
                } catch (Throwable t) {
                    logError(t);
                }
            }
        } // if
    }

    /**
     * Returns null only for a null or empty object. Otherwise it returns a new entry, with default
     * fields if no tested bit is set. With FETCH_TYPE 6 (bits 2 and 4), only the bit 2 branch
     * runs, because the branches are exclusive and bit 2 is tested first.
     */
    public static WalletArbitrateEntry parseEntry(JSONObject json, int FETCH_TYPE) {
	    if(null == json || json.length() <= 0) {
	        return null;
        }
        WalletArbitrateEntry entry = new WalletArbitrateEntry();
	    // Bit 2 reads the general and arbitration sub-objects, plus isDeficit from the top level.
	    // If either sub-object is missing, its fields keep their defaults.
	    if((FETCH_TYPE & 2) == 2){
            JSONObject generalObj = json.optJSONObject("general");
            if(null != generalObj) {
                entry.descLink      =  generalObj.optString("desc_link");
                entry.faq           =  generalObj.optString("faq");
            }
            entry.deficit       =  json.optBoolean("isDeficit", false); // 无币

            JSONObject arbitrationObj = json.optJSONObject("arbitration");
            if(null != arbitrationObj) {
                entry.token                     =   arbitrationObj.optString("token");
                entry.contractToken                     =   arbitrationObj.optString("contractToken");
                String balanceStr               =   arbitrationObj.optString("balance");
                if (!TextUtils.isEmpty(balanceStr)) {
                    try{
                        entry.balance           =   new BigInteger(balanceStr);
                    } catch (Throwable t) {
                        logError(t);
                    }
                }
                // The JSON keys are singular ("leftArbitrationPerDay"). optInt yields 0 when the
                // key is missing.
                entry.leftArbitrationsPerDay    =   arbitrationObj.optInt("leftArbitrationPerDay");
                entry.maxArbitrationsPerDay     =   arbitrationObj.optInt("maxArbitrationPerDay");
                entry.accuserFeeSymbol          =   arbitrationObj.optString("accuserFeeSymbol");
                entry.symbol                    =   arbitrationObj.optString("symbol");
                String amountStr                =   arbitrationObj.optString("amount");
                if (!TextUtils.isEmpty(amountStr)) {
                    try{
                        entry.amount            =   new BigInteger(amountStr);
                    } catch (Throwable t) {
                        logError(t);
                    }
                }
                entry.state                     =   arbitrationObj.optString("state");
                entry.lastAction                =   arbitrationObj.optString("lastAction");
                entry.leftMilSec                =   arbitrationObj.optLong("leftMilSec");
                // Here a missing mtime becomes 0, whereas the bit 8 and bit 16 branches default it
                // to -1.
                entry.mtime                     =   arbitrationObj.optLong("mtime");
                String accuserFeeStr            =   arbitrationObj.optString("accuserFee");
                if (!TextUtils.isEmpty(accuserFeeStr)) {
                    try{
                        entry.accuserFee            =   new BigInteger(accuserFeeStr);
                    } catch (Throwable t) {
                        logError(t);
                    }
                }
                String feeStr                   =   arbitrationObj.optString("fee");
                if (!TextUtils.isEmpty(feeStr)) {
                    try{
                        entry.fee       =   new BigInteger(feeStr);
                    } catch (Throwable t) {
                        logError(t);
                    }
                }
                entry.feeSymbol                 =   arbitrationObj.optString("feeSymbol");
            }
        } else if((FETCH_TYPE & 4) == 4) {
            // Bit 4 reads only token and state, from the top level rather than from an arbitration
            // sub-object.
            entry.token     =   json.optString("token");
            entry.state =  json.optString("state");
        }else if((FETCH_TYPE & 8) == 8) {
            JSONObject arbitrationObj = json.optJSONObject("arbitration");
            if(null != arbitrationObj) {
                entry.token              =   arbitrationObj.optString("token");
                entry.contractToken              =   arbitrationObj.optString("contractToken");
                entry.symbol             =   arbitrationObj.optString("symbol");
                String amountStr         =   arbitrationObj.optString("amount");
                if (!TextUtils.isEmpty(amountStr)) {
                    try{
                        entry.amount         =   new BigInteger(amountStr);
                    } catch (Throwable t) {
                        logError(t);
                    }
                }
                entry.yeeArbitrationType =   arbitrationObj.optString("yeeArbitrationType");
                entry.notes              =   arbitrationObj.optString("notes");
                entry.terms              =   arbitrationObj.optString("terms");
                entry.state              =   arbitrationObj.optString("state");
                entry.lastAction              =   arbitrationObj.optString("lastAction");
                // A missing ctime or mtime becomes -1 here, which sets it apart from a real zero.
                entry.ctime              =   arbitrationObj.optLong("ctime", -1);
                entry.mtime              =   arbitrationObj.optLong("mtime", -1);
                String feeStr            =   arbitrationObj.optString("fee");
                if (!TextUtils.isEmpty(feeStr)) {
                    try{
                        entry.fee            =   new BigInteger(feeStr);
                    } catch (Throwable t) {
                        logError(t);
                    }
                }
                entry.feeSymbol          =   arbitrationObj.optString("feeSymbol");
                entry.leftMilSec          =   arbitrationObj.optLong("leftMilSec");
                entry.executionExpireSeconds          =   arbitrationObj.optLong("executionExpireSeconds");
                entry.arbitrationType   =  arbitrationObj.optString("arbitrationType");
            }
            JSONObject appellee = json.optJSONObject("appellee");
            JSONObject accuser = json.optJSONObject("accuser");
            // WalletArbitrateRoleEntry.fromJson never returns null, so in this branch both roles
            // are always set, even when "appellee" or "accuser" is absent. They are then written
            // with flag 1.
            entry.appelleeRole = WalletArbitrateRoleEntry.fromJson(appellee);


            entry.accuserRole = WalletArbitrateRoleEntry.fromJson(accuser);
            JSONObject yeecontractObj = json.optJSONObject("yeecontract");
            if(null != yeecontractObj ) {
                // The keys are uppercase state names, and each defaults to -1 when missing. If
                // "yeecontract" is absent, the three times stay 0 instead.
                entry.establishedTime =  yeecontractObj.optLong("ESTABLISHED", -1);
                entry.fulfilledTime =  yeecontractObj.optLong("FULFILLED",-1);
                entry.acknowledgedTime =  yeecontractObj.optLong("ACKNOWLEDGED", -1);
            }
            // Unlike bit 2, this branch takes faq from the top level rather than from "general".
            entry.faq           =  json.optString("faq");

        }else if((FETCH_TYPE & 16) == 16) { // 历史
            // Bit 16 is the history form. It is a flat object, used by
            // WalletArbitrateHistoryEntry, and each hid value passes through
            // PhoneNumberHelper.formatHid.
            entry.token                 =   json.optString("token");
            entry.contractToken                 =   json.optString("contractToken");
            entry.ctime                 =   json.optLong("ctime", -1);
            entry.mtime                 =   json.optLong("mtime", -1);
            entry.result                =   json.optString("result");
            entry.state                =   json.optString("state");
            entry.appelleeHid                =   PhoneNumberHelper.formatHid(json.optString("appelleeHid"));
            entry.accuserHid                =   PhoneNumberHelper.formatHid(json.optString("accuserHid"));
            entry.arbitratorHid                =   PhoneNumberHelper.formatHid(json.optString("arbitratorHid"));
            entry.deficit                =   json.optBoolean("isDeficit");
            String amountStr         =   json.optString("amount");
            if (!TextUtils.isEmpty(amountStr)) {
                try{
                    entry.amount         =   new BigInteger(amountStr);
                } catch (Throwable t) {
                    logError(t);
                }
            }
            entry.symbol         =   json.optString("symbol");
            entry.fromHid         =   PhoneNumberHelper.formatHid(json.optString("fromHid"));
            entry.toHid         =   PhoneNumberHelper.formatHid(json.optString("toHid"));
            entry.executorHid         =   PhoneNumberHelper.formatHid(json.optString("executorHid"));
            entry.arbitrationType   =  json.optString("arbitrationType");
        }
	    return entry;
    }
    /**
     * Errors are written to the file log only when DebugFlags.enabled is set. Otherwise they are
     * dropped silently.
     */
    private static void logError(Throwable t) {
        if(DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] " + t.getMessage());
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
