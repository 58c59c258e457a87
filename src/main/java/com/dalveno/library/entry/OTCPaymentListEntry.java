/*
 * Holds a list of payment entries and converts it to and from a versioned binary stream and a JSON
 * array. writeExternal and readExternal must stay in step: class name, version int, entry count,
 * then each OTCPaymentEntry's own record in list order. fromJsonArray builds the list from one of
 * two JSON shapes, chosen by a bit flag.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OTCPaymentListEntry implements Externalizable{
    public List<OTCPaymentEntry> paymentEntries;
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The class name header lets readExternal reject a stream written for a different type
        // before it reads any content.
        out.writeUTF(this.getClass().getName());
        int verCode = 1;
        out.writeInt(verCode);
        
        // content region
        out.writeInt(paymentEntries != null && paymentEntries.size() > 0 ? paymentEntries.size() : 0 );
        if (paymentEntries != null) {
            for (OTCPaymentEntry entry : paymentEntries) {
                entry.writeExternal(out);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        String clsName = in.readUTF();
        if (!this.getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + clsName);
        }

        int readVerCode = in.readInt();
        // Only version 1 is accepted; 0, negatives and anything above 1 throw.
        if (readVerCode <= 0 || readVerCode > 1) {
            throw new RuntimeException("bad version code from stream: " + readVerCode);
        }

        int entrySiz = in.readInt();
        // For count 0 no list is created, so a fresh instance keeps paymentEntries null.
        if (entrySiz > 0 ) {
            paymentEntries = new ArrayList<OTCPaymentEntry>();
        }
        for (int i = 0; i < entrySiz; i++) {
            OTCPaymentEntry entry = new OTCPaymentEntry();
            entry.readExternal(in);
            paymentEntries.add(entry);
        }
    }
    
    public static OTCPaymentListEntry fromJsonArray(JSONArray jsonArray, int jsonVal) {
        // A null or empty array returns null rather than an entry with an empty list.
        if (jsonArray != null && jsonArray.length() > 0) {
            OTCPaymentListEntry entry = new OTCPaymentListEntry();
            entry.paymentEntries = new ArrayList<OTCPaymentEntry>();
            // flag 2: array of payment type strings, flag 4: array of payment objects
            if ((jsonVal & 2) == 2) {
                OTCPaymentEntry pentry = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    pentry = new OTCPaymentEntry();
                    pentry.paymentType = jsonArray.optString(i);
                    entry.paymentEntries.add(pentry);
                }
            } else if ((jsonVal & 4) == 4) {
                OTCPaymentEntry pentry = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    pentry =  OTCPaymentEntry.fromJson(jsonArray.optJSONObject(i));
                    // Null results from fromJson are skipped, so the list can be shorter than the
                    // array.
                    if (pentry != null) {
                        entry.paymentEntries.add(pentry);
                    }
                }
            }
            return entry;
        }
        return null;
    }
}
