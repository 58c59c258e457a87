/*
 * Wraps a list of coin entries and serializes it as a header, a count, and then each coin's own
 * full record in list order. fromJsonArray builds the list element by element from a JSON array.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WalletCoinsEntry implements Externalizable {
    public List<WalletCoinEntry> coins;

    /**
     * Each coin's record carries its own class name and version, so each nested readExternal
     * checks them independently.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        int count = (coins == null ? 0 : coins.size());
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            coins.get(i).writeExternal(out);
        }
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

        int count = in.readInt();
        // A zero or negative count leaves coins null rather than an empty list, so callers reading
        // back a stored empty list get null.
        if (count > 0) {
            coins = new ArrayList<WalletCoinEntry>();
            for (int i = 0; i < count; i++) {
                WalletCoinEntry coinEntry = new WalletCoinEntry();
                coinEntry.readExternal(in);
                coins.add(coinEntry);
            }
        }
    }

    /**
     * Elements that are not objects, or that fromJson rejects, are skipped, so the result can be
     * shorter than the array. For example, three elements with one bad amount give two coins. Only
     * a null array returns null.
     */
    public static WalletCoinsEntry fromJsonArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        try {
            WalletCoinsEntry coinsEntry = new WalletCoinsEntry();
            coinsEntry.coins = new ArrayList<WalletCoinEntry>();
            for (int i = 0; i < array.length(); i++) {
                WalletCoinEntry coinEntry = WalletCoinEntry.fromJson(array.optJSONObject(i));
                if (coinEntry != null) {
                    coinsEntry.coins.add(coinEntry);
                }
            }

            return coinsEntry;
        } catch (Throwable t) {
            FileLogger.info("YEE_WALLET" + t.getMessage());
            return null;
        }
    }
}
