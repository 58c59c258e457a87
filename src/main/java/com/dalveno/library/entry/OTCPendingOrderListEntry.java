/*
 * Holds one page of pending OTC orders plus the cursor for the next page, and converts it to a
 * versioned stream and from server JSON. writeExternal writes class name, version, nextStart, the
 * order count and then each order's full record, and readExternal reads them back in that same
 * order. fromJson parses the "history" array and hands each element to
 * OTCPendingOrderEntry.fromJson.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OTCPendingOrderListEntry implements Externalizable {
    private static final String JKEY_HISTORY = "history";
    private static final String JKEY_NEXTSTART = "nextStart";
    
    public long nextStart;
    /**
     * Starts as an empty list, so a fresh instance, or one read with count 0, has an empty list
     * rather than null.
     */
    public List<OTCPendingOrderEntry> orders = new ArrayList<OTCPendingOrderEntry>();

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        int verCode = 1;
        out.writeInt(verCode);
        
        // content region
        out.writeLong(nextStart);
        // An empty list writes count 0 and no order records follow.
        out.writeInt(orders != null && orders.size() > 0 ? orders.size() : 0);
        for (OTCPendingOrderEntry entry : orders) {
            entry.writeExternal(out);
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
        // Any positive version is accepted.
        if (readVerCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + readVerCode);
        }
        
        nextStart = in.readLong();
        int orderLen = in.readInt();
        // A positive count replaces whatever list the field held; for 0 the existing list is kept.
        if (orderLen > 0) {
            orders = new ArrayList<OTCPendingOrderEntry>();
        }
        for (int i = 0; i < orderLen; i++) {
            OTCPendingOrderEntry entry = new OTCPendingOrderEntry();
            entry.readExternal(in);
            orders.add(entry);
        }
    }
    
    public static OTCPendingOrderListEntry fromJson(JSONObject json) {
        if (json != null) {
            JSONArray history = json.optJSONArray(JKEY_HISTORY);
            // A missing or empty history array yields null rather than an empty page.
            if (history != null && history.length() > 0) {
                OTCPendingOrderListEntry entry = new OTCPendingOrderListEntry();
                // nextStart falls back to -1 when the server omits it.
                entry.nextStart = json.optLong(JKEY_NEXTSTART, -1);
                entry.orders = new ArrayList<OTCPendingOrderEntry>();
                for (int i = 0; i < history.length(); i++) {
                    // Columns 4 treats each element as the order object itself. A null element
                    // is skipped, because fromJson returns null for null input.
                    OTCPendingOrderEntry orderEntry = OTCPendingOrderEntry.fromJson(history.optJSONObject(i), 4, null);
                    if (orderEntry != null) {
                        entry.orders.add(orderEntry);
                    }
                }
                return entry;
            }
        }
        return null;
    }
}
