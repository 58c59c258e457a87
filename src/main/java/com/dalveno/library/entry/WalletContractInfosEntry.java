/*
 * Combines a FAQ string from a general section with one contract coin info entry, whose descLink
 * and rate are filled from a feeRate section. The stream form is the class header, faq (empty for
 * null), then the nested entry's own full record.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class WalletContractInfosEntry implements Externalizable {
    public String faq;
    public WalletContractCoinInfoEntry contractInfo;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        out.writeUTF(faq != null ? faq : "");
        if (contractInfo != null) {
            contractInfo.writeExternal(out);
        }
    }

    /**
     * Always creates and reads a nested entry after faq, so the stream must contain one for
     * reading to succeed.
     */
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

        faq = in.readUTF();
        contractInfo = new WalletContractCoinInfoEntry();
        contractInfo.readExternal(in);
    }

    public static WalletContractInfosEntry fromJson(JSONObject obj) {
        // Null or empty input, a missing contract object, or a contract that fails to parse all
        // return null. A missing general section only leaves faq null.
        if (obj == null || obj.length() <= 0) {
            return null;
        }
        try {
            WalletContractInfosEntry entry = new WalletContractInfosEntry();
            JSONObject general = obj.optJSONObject("general");
            if (general != null) {
                entry.faq = general.optString("faq");
            }
            JSONObject contract = obj.optJSONObject("contract");
            if (contract == null) {
                return null;
            }
            entry.contractInfo = WalletContractCoinInfoEntry.fromJson(contract);

            if (entry.contractInfo == null) {
                return null;
            }

            // A separate try makes fee data optional. If feeRate or its rate object is absent, the
            // dereference throws and is logged, and the entry is still returned with descLink and
            // rate unset. The rate is the member keyed by the contract's symbol; for example,
            // symbol "ABC" with rate {"ABC": "0.01"} gives "0.01".
            try {
                JSONObject feeRate = obj.optJSONObject("feeRate");
                String descLink = feeRate.optString("desc_link");
                JSONObject rate = feeRate.optJSONObject("rate");
                entry.contractInfo.descLink = descLink;
                entry.contractInfo.rate = rate.optString(entry.contractInfo.symbol);
            } catch (Throwable t) {
                FileLogger.info("[YEE_WALLET] parseContractInfo exception:" + t.getMessage());
            }
            return entry;
        } catch (Throwable t) {
            FileLogger.info("[YEE_WALLET] parseContractInfo exception:" + t.getMessage());
            return null;
        }
    }
}
