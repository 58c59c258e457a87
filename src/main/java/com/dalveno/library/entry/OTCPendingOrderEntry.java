/*
 * Models one OTC order together with the user's trading limits, fees, counters and supported
 * currencies, and converts it to and from a versioned binary stream and from server JSON.
 * writeExternal and readExternal walk the fields in one fixed order, so a new field must be added
 * at the same position in both. Numeric amounts are carried as strings, with an empty string
 * standing for null. Parse failures in either path are caught, so a bad value leaves that field
 * unset and is reported only through printError. fromJson picks one of three JSON layouts by bit
 * flag and hands the order-level fields to fillFromJson and the currency block to
 * OTCSupportCurrencyEntry.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class OTCPendingOrderEntry implements Externalizable{
    private static final String JKEY_TIP = "tip";
    private static final String JKEY_FEE_RATE = "feeRate";
    private static final String JKEY_DESC_LINK = "desc_link";
    private static final String JKEY_BANLANCE = "balance";
    private static final String JKEY_MIN_PER_ORDER = "minCurrencyAmountPerOTCOrder";
    private static final String JKEY_MAX_PER_ORDER = "maxCurrencyAmountPerOTCOrder";
    private static final String JKEY_RATE = "rate";
    private static final String JKEY_HAS_SET_PAYMETHOD = "hasSetPaymentMethod";
    private static final String JKEY_FROZEN_TIME = "OTCFrozenTime";
    private static final String JKEY_MAX_PENDING_CNT = "maxPendingCnt";
    private static final String JKEY_AVAILABLE_OTC_CNT = "availableOTCCnt";
    private static final String JKEY_MAX_CANCEL_CNT = "maxCancelCnt";
    private static final String JKEY_AVAILABLE_CANCEL_CNT = "availableCancelCnt";
    private static final String JKEY_FEE_SYMBOL = "feeSymbol";
    private static final String JKEY_FEE = "fee";
    private static final String JKEY_TOKEN = "token";
    private static final String JKEY_PRICE = "price";
    private static final String JKEY_MARKET_PRICE = "marketPrice";
    private static final String JKEY_MIN_CURRENCY_AMOUNT = "minCurrencyAmount";
    private static final String JKEY_MAX_CURRENCY_AMOUNT = "maxCurrencyAmount";
    private static final String JKEY_TYPE = "type";
    private static final String JKEY_AMOUNT_REMIN = "amountRemain";
    private static final String JKEY_CREATE_TIME = "createTime";
    private static final String JKEY_CHANGE_TIME = "changeTime";
    private static final String JKEY_LEFT_EXPIRE_TIME = "leftExpireTime";
    private static final String JKEY_SYMBOL = "symbol";
    private static final String JKEY_CURRENCY = "currency";
    private static final String JKEY_STATUS = "status";
    private static final String JKEY_AMOUNT = "amount";
    private static final String JKEY_PREMIUM = "premium";
    private static final String JKEY_PAYMENTS = "payments";
    private static final String JKEY_EXPECT_PRICE = "expectPrice";
    private static final String JKEY_PAUSEREASON = "pauseReason";
    private static final String JKEY_SELL_TIP = "sellTip";
    private static final String JKEY_BUY_TIP = "buyTip";
    private static final String JKEY_DROP_REASON = "dropReason";
    private static final String JKEY_TOTAL_SEALED_CNT = "totalSealedCnt";
    private static final String JKEY_COMPLETION_PERCENTAGE = "completionPercentage";
    
    public String token;
    public BigDecimal price;
    public BigDecimal marketPrice; // market deal price
    public BigDecimal minCurrencyAmount; // minimum trading amount in money
    public BigDecimal maxCurrencyAmount;
    public String type; // buy or sell
    /**
     * amountRemain and amount are parsed as BigInteger, so a decimal string such as "1.5" fails to
     * parse and leaves the field null.
     */
    public BigInteger amountRemain;
    public long createTime; // order create time
    public long changeTime;
    public long leftExpireTime;
    public String symbol; // token symbol e.g BTC,ETH
    public String currency; // money symbol e.g. CNY, USD
    public String status; // status of order, cancelled, pending etc.
    public BigInteger amount;
    /**
     * Read from JSON with a default of 0 when the key is absent.
     */
    public double premium;
    public String[] payments; // supported payment types
    public BigDecimal expectPrice;
    /**
     * Set to -1 by fillFromJson when the server omits the key, so -1 means absent and 0 is a value
     * the server sent.
     */
    public int pauseReason;
    public int dropReason;
    public String tip;
    public String buyTip;
    public String sellTip;
    
    public BigInteger balance; // available balance
    public double feeRate; // fee rate
    public String descLink; // fee rate description link
    public BigDecimal minCurrencyAmountPerOTCOrder; // min currency amount in one trade order
    public BigDecimal maxCurrencyAmountPerOTCOrder; // max currency amount in one trade order
    public boolean hasSetPaymentMethod; // user has set payment method?

    public long OTCFrozenTime; // trading frozen time
    public int maxPendingCnt; // max pending order cnt
    public int availableOTCCnt; // available pending order cnt
    public int maxCancelCnt;
    public int availableCancelCnt;
    public String feeSymbol;
    public BigInteger fee;
    /**
     * Only the flag-2 JSON path sets this; in the stream it sits behind a presence boolean.
     */
    public OTCSupportCurrencyEntry supportCurrency;
    public int totalSealedCnt;
    /**
     * Kept as the text the server sent, without parsing it as a number.
     */
    public String completionPercentage;
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The class name header lets readExternal reject a stream written for another type before
        // any content is read.
        out.writeUTF(this.getClass().getName());
        int verCode = 1;
        out.writeInt(verCode);
        
        // content region
        out.writeUTF(token == null ? "" : token);
        // BigDecimal.toString can use exponent notation, such as 1E+3, and the BigDecimal string
        // constructor parses that back to the same value.
        out.writeUTF(price == null ? "" : price.toString());
        out.writeUTF(marketPrice == null ? "" : marketPrice.toString());
        out.writeUTF(minCurrencyAmount == null ? "" : minCurrencyAmount.toString());
        out.writeUTF(maxCurrencyAmount == null ? "" : maxCurrencyAmount.toString());
        out.writeUTF(type == null ? "" : type);
        out.writeUTF(amountRemain == null ? "" : amountRemain.toString());
        out.writeLong(createTime);
        out.writeLong(changeTime);
        out.writeLong(leftExpireTime);
        out.writeUTF(symbol == null ? "" :symbol);
        out.writeUTF(currency == null ? "" : currency);
        out.writeUTF(status == null ? "" : status);
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeDouble(premium);
        int tmp = 0;
        // Null and empty arrays both write count 0; on a fresh instance either one reads back as a
        // null array.
        tmp = payments != null && payments.length > 0 ? payments.length : 0;
        out.writeInt(tmp);
        for (int i = 0; i < tmp; i++) {
            out.writeUTF(payments[i]);
        }
        out.writeUTF(expectPrice == null ? "" : expectPrice.toString());
        out.writeUTF(tip == null ? "" : tip);
        out.writeUTF(descLink == null ? "" : descLink);
        out.writeDouble(feeRate);
        out.writeUTF(balance == null ? "" : balance.toString());
        out.writeUTF(minCurrencyAmountPerOTCOrder == null ? "" : minCurrencyAmountPerOTCOrder.toString());
        out.writeUTF(maxCurrencyAmountPerOTCOrder == null ? "" : maxCurrencyAmountPerOTCOrder.toString());
        out.writeBoolean(hasSetPaymentMethod);
        out.writeLong(OTCFrozenTime);
        out.writeInt(maxPendingCnt);
        out.writeInt(availableOTCCnt);
        out.writeInt(maxCancelCnt);
        out.writeInt(availableCancelCnt);
        out.writeUTF(feeSymbol == null ? "" : feeSymbol);
        out.writeUTF(fee == null ? "" : fee.toString());
        // A presence flag comes before the nested record so readExternal knows whether to
        // construct an OTCSupportCurrencyEntry and read it.
        boolean hasSupport = supportCurrency == null ? false : true;
        out.writeBoolean(hasSupport);
        if (hasSupport) {
            supportCurrency.writeExternal(out);
        }
        // pauseReason, dropReason, the two tips, completionPercentage and totalSealedCnt come
        // after the nested support block, and readExternal reads them at that same position.
        out.writeInt(pauseReason);
        out.writeInt(dropReason);
        out.writeUTF(buyTip == null ? "" : buyTip);
        out.writeUTF(sellTip == null ? "" : sellTip);
        out.writeUTF(completionPercentage == null ? "" : completionPercentage);
        out.writeInt(totalSealedCnt);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        String clsName = in.readUTF();
        if (!this.getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + clsName);
        }
        
        int readVerCode = in.readInt();
        // Any positive version is accepted and every field is read; there is no branch per
        // version.
        if (readVerCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + readVerCode);
        }
        
        token = in.readUTF();
        String tmp = in.readUTF();
        // Empty text leaves price null. A malformed value throws NumberFormatException, which is
        // caught; readUTF has already consumed the string, so later reads stay aligned with the
        // stream.
        if (! TextUtils.isEmpty(tmp)) {
            try {
                price = new BigDecimal(tmp);
            } catch (Throwable e) {
                printError(e);
            }
        }
        tmp = in.readUTF();
        if (! TextUtils.isEmpty(tmp)) {
            try {
                marketPrice = new BigDecimal(tmp);
            } catch (Throwable e) {
                printError(e);
            }
        }
        tmp = in.readUTF();
        if (! TextUtils.isEmpty(tmp)) {
            try {
                minCurrencyAmount = new BigDecimal(tmp);
            } catch (Throwable e) {
                printError(e);
            }
        }
        tmp = in.readUTF();
        if (! TextUtils.isEmpty(tmp)) {
            try {
                maxCurrencyAmount = new BigDecimal(tmp);
            } catch (Throwable e) {
                printError(e);
            }
        }
        type = in.readUTF();
        tmp = in.readUTF();
        if (! TextUtils.isEmpty(tmp)) {
            try {
                amountRemain = new BigInteger(tmp);
            } catch (Throwable e) {
                printError(e);
            }
        }
        createTime = in.readLong();
        changeTime = in.readLong();
        leftExpireTime = in.readLong();
        symbol = in.readUTF();
        currency = in.readUTF();
        status = in.readUTF();
        tmp = in.readUTF();
        if (! TextUtils.isEmpty(tmp)) {
            try {
                amount = new BigInteger(tmp);
            } catch (Throwable e) {
                printError(e);
            }
        }
        premium = in.readDouble();
        int pmtLen = in.readInt();
        for (int i = 0; i < pmtLen; i++) {
            // The array is sized on the first pass through the loop, so a count of 0 leaves
            // payments as it was.
            if (payments == null) {
                payments = new String[pmtLen];
            }
            payments[i] = in.readUTF();
        }
        tmp = in.readUTF();
        if (! TextUtils.isEmpty(tmp)) {
            try {
                expectPrice = new BigDecimal(tmp);
            } catch (Throwable e) {
                printError(e);
            }
        }
        tip = in.readUTF();
        descLink = in.readUTF();
        feeRate = in.readDouble();
        // Here readUTF sits inside the try, so the catch covers stream errors as well as parse
        // errors, and reading continues with the next field.
        try {
            tmp = in.readUTF();
            if (! TextUtils.isEmpty(tmp)) {
                balance = new BigInteger(tmp);
            }
        } catch (Throwable e) {
            printError(e);
        }
        try {
            tmp = in.readUTF();
            if (! TextUtils.isEmpty(tmp)) {
                minCurrencyAmountPerOTCOrder = new BigDecimal(tmp);
            }
        } catch (Throwable e) {
            printError(e);
        }
        try {
            tmp = in.readUTF();
            if (! TextUtils.isEmpty(tmp)) {
                maxCurrencyAmountPerOTCOrder = new BigDecimal(tmp);
            }
        } catch (Throwable e) {
            printError(e);
        }
        hasSetPaymentMethod = in.readBoolean();
        OTCFrozenTime = in.readLong();
        maxPendingCnt = in.readInt();
        availableOTCCnt = in.readInt();
        maxCancelCnt = in.readInt();
        availableCancelCnt = in.readInt();
        feeSymbol = in.readUTF();
        tmp = in.readUTF();
        if (! TextUtils.isEmpty(tmp)) {
            try {
                fee = new BigInteger(tmp);
            } catch (Throwable e) {
                printError(e);
            }
        }
        // Matches the presence flag from writeExternal; when it is false, supportCurrency keeps
        // its previous value.
        boolean hasSupport = in.readBoolean();
        if (hasSupport) {
            supportCurrency = new OTCSupportCurrencyEntry();
            supportCurrency.readExternal(in);
        }
        pauseReason = in.readInt();
        dropReason = in.readInt();
        buyTip = in.readUTF();
        sellTip = in.readUTF();
        completionPercentage = in.readUTF();
        totalSealedCnt = in.readInt();
    }
    
    /**
     * Reports a swallowed error only when DebugFlags.enabled is set, printing the stack trace and
     * logging the exception text; otherwise nothing is recorded and the caller continues with the
     * field unset.
     */
    private static void printError(Throwable e) {
        if (DebugFlags.enabled) {
            e.printStackTrace();
            FileLogger.info("[YEE_WALLET] " + e);
        }
    }
    
    /**
     * Returns null only for a null or empty object; otherwise it always returns an entry, which
     * has only default values when no known flag bit is set. Flags are tested in the order 2, 4, 8
     * and the first match wins, so columns 6 takes the general path. userHidForFeeLevel is the key
     * used to look up this user's fee rate.
     */
    public static OTCPendingOrderEntry fromJson(JSONObject json, int columns, String userHidForFeeLevel) {
        if (json != null && json.length() > 0) {
            OTCPendingOrderEntry entry = new OTCPendingOrderEntry();
            // column flags: 2 = general info with order, 4 = order object itself, 8 = nested order only
            if ((columns & 2) == 2) {
                JSONObject general = json.optJSONObject("general");
                if (general != null) {
                    entry.tip = general.optString(JKEY_TIP);
                    entry.buyTip = general.optString(JKEY_BUY_TIP);
                    entry.sellTip = general.optString(JKEY_SELL_TIP);
                }
                JSONObject feeRate = json.optJSONObject(JKEY_FEE_RATE);
                if(feeRate != null) {
                    entry.descLink = feeRate.optString(JKEY_DESC_LINK);
                    JSONObject rate = feeRate.optJSONObject(JKEY_RATE);
                    if (rate != null) {
                        // optDouble returns NaN when no rate is stored under userHidForFeeLevel,
                        // so feeRate can be NaN rather than 0.
                        entry.feeRate = rate.optDouble(userHidForFeeLevel);
                    }
                }
                JSONObject order = json.optJSONObject("OTCOrder");
                boolean hasOrder = order != null;
                // A missing OTCOrder is replaced by an empty object, so the limit and counter
                // reads below still run and yield defaults: 0 for counts, false for the flag and
                // "" for feeSymbol.
                if (!hasOrder) {
                    order = new JSONObject();
                }
                try {
                    String tmp = order.optString(JKEY_BANLANCE);
                    if (! TextUtils.isEmpty(tmp)) {
                        entry.balance = new BigInteger(tmp);
                    }
                } catch (Throwable e) {
                    printError(e);
                }
                try {
                    String tmp = order.optString(JKEY_MIN_PER_ORDER);
                    // There is no emptiness check here: a missing key gives "", new BigDecimal("")
                    // throws, and the field stays null after printError.
                    entry.minCurrencyAmountPerOTCOrder = new BigDecimal(tmp);
                } catch (Throwable e) {
                    printError(e);
                }
                try {
                    String tmp = order.optString(JKEY_MAX_PER_ORDER);
                    entry.maxCurrencyAmountPerOTCOrder = new BigDecimal(tmp);
                } catch (Throwable e) {
                    printError(e);
                }
                entry.hasSetPaymentMethod = order.optBoolean(JKEY_HAS_SET_PAYMETHOD);
                entry.OTCFrozenTime = order.optLong(JKEY_FROZEN_TIME);
                entry.maxPendingCnt = order.optInt(JKEY_MAX_PENDING_CNT);
                entry.availableOTCCnt = order.optInt(JKEY_AVAILABLE_OTC_CNT);
                entry.maxCancelCnt = order.optInt(JKEY_MAX_CANCEL_CNT);
                entry.availableCancelCnt = order.optInt(JKEY_AVAILABLE_CANCEL_CNT);
                entry.feeSymbol = order.optString(JKEY_FEE_SYMBOL);
                try {
                    String tmp = order.optString(JKEY_FEE);
                    // As above, a missing fee gives "" and the failed parse leaves fee null.
                    entry.fee = new BigInteger(tmp);
                } catch (Throwable e) {
                    printError(e);
                }
                if (hasOrder) {
                    // fillFromJson runs after the general tips are set and writes entry.tip from
                    // the order's "tip" key, so that value, or "" when it is absent, replaces
                    // general.tip.
                    entry = fillFromJson(entry, order);
                }
                // The currency block is read from the top-level object, not from OTCOrder.
                entry.supportCurrency = OTCSupportCurrencyEntry.fromJson(json);
            } else if ((columns & 4) == 4) {
                // None of the account limits, counters or the fee rate are filled on this path.
                entry = fillFromJson(entry, json);
            } else if ((columns & 8) == 8) {
                // When OTCOrder is missing, the returned entry keeps only default field values.
                JSONObject order = json.optJSONObject("OTCOrder");
                if (order != null) {
                    entry = fillFromJson(entry, order);
                }
            }
            return entry;
        }
        return null;
    }

    /**
     * Copies the order-level fields from jsonObject into entry and returns the same instance. It
     * returns null if either argument is null, which the callers in this class never pass.
     */
    private static OTCPendingOrderEntry fillFromJson(OTCPendingOrderEntry entry,
            JSONObject jsonObject) {
        if (entry != null && jsonObject != null) {
            // optString yields "" for a missing key, so string fields from JSON end up "" rather
            // than null.
            entry.token = jsonObject.optString(JKEY_TOKEN);
            try {
                // The price is read as text and parsed with BigDecimal, so a string value such as
                // "6.85" keeps its exact digits; text that is empty or not a number leaves price
                // null.
                String tmp = jsonObject.optString(JKEY_PRICE);
                if (! TextUtils.isEmpty(tmp)) {
                    entry.price = new BigDecimal(tmp);
                }
            } catch (Throwable e) {
                printError(e);
            }
            try {
                String tmp = jsonObject.optString(JKEY_MARKET_PRICE);
                if (! TextUtils.isEmpty(tmp)) {
                    entry.marketPrice = new BigDecimal(tmp);
                }
            } catch (Throwable e) {
                printError(e);
            }
            try {
                String tmp = jsonObject.optString(JKEY_MIN_CURRENCY_AMOUNT);
                if (! TextUtils.isEmpty(tmp)) {
                    entry.minCurrencyAmount = new BigDecimal(tmp);
                }
            } catch (Throwable e) {
                printError(e);
            }
            try {
                String tmp = jsonObject.optString(JKEY_MAX_CURRENCY_AMOUNT);
                if (! TextUtils.isEmpty(tmp)) {
                    entry.maxCurrencyAmount = new BigDecimal(tmp);
                }
            } catch (Throwable e) {
                printError(e);
            }
            entry.type = jsonObject.optString(JKEY_TYPE);
            try {
                String tmp = jsonObject.optString(JKEY_AMOUNT_REMIN);
                if (! TextUtils.isEmpty(tmp)) {
                    entry.amountRemain = new BigInteger(tmp);
                }
            } catch (Throwable e) {
                printError(e);
            }
            entry.createTime = jsonObject.optLong(JKEY_CREATE_TIME);
            entry.changeTime = jsonObject.optLong(JKEY_CHANGE_TIME);
            entry.leftExpireTime = jsonObject.optLong(JKEY_LEFT_EXPIRE_TIME);
            entry.symbol = jsonObject.optString(JKEY_SYMBOL);
            entry.currency = jsonObject.optString(JKEY_CURRENCY);
            entry.status = jsonObject.optString(JKEY_STATUS);
            try {
                String tmp = jsonObject.optString(JKEY_AMOUNT);
                if (! TextUtils.isEmpty(tmp)) {
                    entry.amount = new BigInteger(tmp);
                }
            } catch (Throwable e) {
                printError(e);
            }
            entry.premium = jsonObject.optDouble(JKEY_PREMIUM, 0);
            // payments is replaced only when the key holds an array; each element is converted to
            // its string form by optString.
            JSONArray names = jsonObject.optJSONArray(JKEY_PAYMENTS);
            if (names != null) {
                entry.payments = new String[names.length()];
                for (int j = 0; j < names.length(); j++) {
                    entry.payments[j] = names.optString(j);
                }
            }
            try {
                String tmp = jsonObject.optString(JKEY_EXPECT_PRICE);
                if (! TextUtils.isEmpty(tmp)) {
                    entry.expectPrice = new BigDecimal(tmp);
                }
            } catch (Throwable e) {
                printError(e);
            }
            // -1 marks an absent pauseReason or dropReason, keeping it apart from a 0 sent by the
            // server.
            entry.pauseReason = jsonObject.optInt(JKEY_PAUSEREASON, -1);
            entry.dropReason = jsonObject.optInt(JKEY_DROP_REASON, -1);
            // totalSealedCnt defaults to 0, and completionPercentage and tip to "", when the keys
            // are absent.
            entry.totalSealedCnt = jsonObject.optInt(JKEY_TOTAL_SEALED_CNT, 0);
            entry.completionPercentage = jsonObject.optString(JKEY_COMPLETION_PERCENTAGE);
            entry.tip = jsonObject.optString(JKEY_TIP);
        } else {
            return null;
        }
        return entry;
    }
}
