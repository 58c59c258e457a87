/*
 * Holds one coin balance record and converts it between a versioned binary stream form and a JSON
 * object. writeExternal always writes the newest layout (version 4) after the class name.
 * readExternal checks the name, reads the version-1 fields, and stops early for older versions,
 * leaving later fields at their defaults. fromJson builds a fresh instance from a JSON object and
 * returns null instead of throwing. Null big-number fields travel as empty strings in both
 * directions and come back as null.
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

public class WalletCoinEntry implements Externalizable {
    public int id;
    public String type;
    public int flag;
    public String symbol;
    public String icon;
    public String name;
    public int decimal;
    public BigInteger amount;
    public boolean enabled;
    public String value;
    public String mtime;

    /**
     * Defaults to 1 for instances built directly, but fromJson overwrites it with optInt, which
     * yields 0 when the key is missing.
     */
    public int chainId = 1;
    public String extraInfo;

    public BigDecimal btcValue;
    public BigDecimal price;

    /**
     * Writes the class name, version 4, then every field in the exact order readExternal consumes
     * them. Adding a field means appending it here, bumping the version and adding a
     * version-guarded read. writeUTF throws on null, so type, symbol, icon, name, value and mtime
     * must be non-null before calling. The nullable big numbers and extraInfo are written as empty
     * strings, which the reader turns back into null.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(4);

        out.writeInt(id);
        out.writeUTF(type);
        out.writeInt(flag);
        out.writeUTF(symbol);
        out.writeUTF(icon);
        out.writeUTF(name);
        out.writeInt(decimal);
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeBoolean(enabled);
        out.writeUTF(value);
        out.writeUTF(mtime);
        out.writeUTF(extraInfo == null ? "" : extraInfo);
        out.writeInt(chainId);

        // extra value for version 2
        out.writeUTF(btcValue == null ? "" : btcValue.toString());
        out.writeUTF(price == null ? "" : price.toString());

        // extra value for version 3
        out.writeUTF(bchValue == null ? "" : bchValue.toString());
        out.writeUTF(ethValue == null ? "" : ethValue.toString());

        out.writeInt(switcher);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        // Rejects a stream whose header names another class, so a record of a different entry type
        // is never read as a coin.
        if (!getClass().getName().equals(className)){
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int versionCode = in.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }

        id = in.readInt();
        type = in.readUTF();
        flag = in.readInt();
        symbol = in.readUTF();
        icon = in.readUTF();
        name = in.readUTF();
        decimal = in.readInt();
        String amountString = in.readUTF();
        if (!TextUtils.isEmpty(amountString)) {
            amount = new BigInteger(amountString);
        }
        enabled = in.readBoolean();
        value = in.readUTF();
        mtime = in.readUTF();
        extraInfo = in.readUTF();
        chainId = in.readInt();

        // Version 1 ends after chainId. For example, a version-1 stream returns here with
        // btcValue, price, bchValue and ethValue null and switcher left at its field default of
        // -2.
        if (versionCode < 2) {
            return;
        }

        // Failures in the version-2 reads are logged only in debug builds and then swallowed, so
        // the fields stay null and reading continues into the version-3 block.
        try {
            String btcValueStr = in.readUTF();
            if (!TextUtils.isEmpty(btcValueStr)) {
                btcValue = new BigDecimal(btcValueStr);
            }
            String priceStr = in.readUTF();
            if (!TextUtils.isEmpty(priceStr)) {
                price = new BigDecimal(priceStr);
            }
        } catch (Throwable t) {
            if (DebugFlags.DEBUG) FileLogger.info("[YEE_WALLET] " + t.getMessage());
        }

        if (versionCode < 3) {
            return;
        }
        try {
            String bchValueStr = in.readUTF();
            if (!TextUtils.isEmpty(bchValueStr)) {
                bchValue = new BigDecimal(bchValueStr);
            }
            String ethValueStr = in.readUTF();
            if (!TextUtils.isEmpty(ethValueStr)) {
                ethValue = new BigDecimal(ethValueStr);
            }
        } catch (Throwable t) {
            if (DebugFlags.DEBUG) FileLogger.info("[YEE_WALLET] " + t.getMessage());
        }
        // Streams before version 4 carry no switcher, so -2 is set explicitly. For example, a
        // version-3 stream reads bchValue and ethValue and then takes the else branch.
        if (versionCode >= 4) {
            switcher = in.readInt();
        } else {
            switcher = -2;
        }
    }

    /**
     * Maps JSON keys of the same names onto fields; missing strings become empty, missing ints 0
     * and missing booleans false. Any exception, such as a non-numeric amount or price, discards
     * the whole entry, is logged, and makes the method return null.
     */
    public static WalletCoinEntry fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            WalletCoinEntry coinEntry = new WalletCoinEntry();
            coinEntry.id = obj.optInt("id");
            coinEntry.type = obj.optString("type");
            coinEntry.flag = obj.optInt("flag");
            coinEntry.symbol = obj.optString("symbol");
            coinEntry.icon = obj.optString("icon");
            coinEntry.name = obj.optString("name");
            coinEntry.decimal = obj.optInt("decimal");
            String amountString = obj.optString("amount");
            if (!TextUtils.isEmpty(amountString)) {
                coinEntry.amount = new BigInteger(amountString);
            }
            coinEntry.enabled = obj.optBoolean("enabled");
            coinEntry.value = obj.optString("value");
            coinEntry.mtime = obj.optString("mtime");

            coinEntry.chainId = obj.optInt("chainId");

            // The "value" key is read twice: above as a string into value, and here as an object.
            // When it is an object, its BTC, BCH and ETH members become the three per-currency
            // values.
            JSONObject jsonValue = obj.optJSONObject("value");
            if (jsonValue != null) {
                String btcValue = jsonValue.optString("BTC");
                if (!TextUtils.isEmpty(btcValue)) {
                    coinEntry.btcValue = new BigDecimal(btcValue);
                }
                String bchValue = jsonValue.optString("BCH");
                if (!TextUtils.isEmpty(bchValue)) {
                    coinEntry.bchValue = new BigDecimal(bchValue);
                }
                String ethValue = jsonValue.optString("ETH");
                if (!TextUtils.isEmpty(ethValue)) {
                    coinEntry.ethValue = new BigDecimal(ethValue);
                }
            }

            String price = obj.optString("price");
            if (!TextUtils.isEmpty(price)) {
                coinEntry.price = new BigDecimal(price);
            }

            // Falls back to -2 when the key is absent, the same marker readExternal uses for
            // streams before version 4.
            coinEntry.switcher = obj.optInt("switcher", -2);
            return coinEntry;
        } catch (Throwable t) {
            FileLogger.info("[YEE_WALLET] " + t.getMessage());
            return null;
        }
    }

    /**
     * -2 is the value kept when neither the stream nor the JSON supplied a switcher; these three
     * fields are also part of the versioned stream layout above.
     */
    public int switcher = -2;
    public BigDecimal bchValue = null;
    public BigDecimal ethValue = null;
}
