/*
 * Holds a list of string codes taken from the "data" array of a JSON response, and saves or
 * restores it through externalization. fromJson builds the list once. writeExternal and
 * readExternal then move it through an object stream, with a class-name and version header that
 * the reader checks before the payload. An empty list and a null list are written the same way, as
 * a count of zero.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletSupportCurrencyEntry implements Externalizable {

    /**
     * Null after the no-arg constructor and after reading a zero count; fromJson always sets it to
     * a list, which may be empty.
     */
    public List<String> currencies;

    public WalletSupportCurrencyEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        // A null list is written as count 0, so reading it back leaves currencies null rather than
        // empty.
        int count = currencies == null ? 0 : currencies.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(currencies.get(i));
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

        int count = in.readInt();
        if (count > 0) {
            currencies = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String symbol = in.readUTF();
                currencies.add(symbol);
            }
        }
    }

    public static WalletSupportCurrencyEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            WalletSupportCurrencyEntry entry = new WalletSupportCurrencyEntry();
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            entry.currencies = new ArrayList<>();
            if (jsonArray != null) {
                // Blank entries are dropped, so ["A", "", "B"] yields [A, B].
                for (int i = 0; i < jsonArray.length(); i++) {
                    String str = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(str)) {
                        entry.currencies.add(str);
                    }
                }
            }
            return entry;
        } catch (Throwable t) {
            FileLogger.info("YEE_WALLET" + t.getMessage());
            return null;
        }
    }
}
