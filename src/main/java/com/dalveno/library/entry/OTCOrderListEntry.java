/*
 * Holds a list of OTCOrderEntry orders built from a JSON array and written to a stream. The stream
 * form is a class-name and version header, the number of non-null orders, then each of those
 * orders' own stream form. readExternal reads that count and asks a fresh OTCOrderEntry to read
 * each order.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OTCOrderListEntry implements Externalizable {
    
    public List<OTCOrderEntry> orders;


    public OTCOrderListEntry() {
        // orders starts as an empty list, so readExternal with a count of 0 leaves it empty, not
        // null.
        orders = new ArrayList<>();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);
        // attribute
        int count = 0;
        if (orders != null) {
            for (OTCOrderEntry order : orders) {
                if (order != null) {
                    count++;
                }
            }
        }
        out.writeInt(count);
        for (OTCOrderEntry order : orders) {
            if (order != null) {
                order.writeExternal(out);
            }
        }
    }


    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!this.getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + (this.getClass().getName()) + ", got: "
                    + clsName);
        }

        int verCode = in.readInt();
        if (verCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + verCode);
        }
        // attribute
        int count = in.readInt();
        if (count > 0) {
            orders = new ArrayList<>();
        }
        for (int index = 0; index < count; index++) {
            OTCOrderEntry item = new OTCOrderEntry();
            item.readExternal(in);
            orders.add(item);
        }
    }

    public static OTCOrderListEntry fromJsonArray(JSONArray json) {
        // A null or empty array returns null instead of an empty list.
        if (null == json || json.length() <= 0) {
            return null;
        }
        OTCOrderListEntry listEntry = new OTCOrderListEntry();
        listEntry.orders = new ArrayList<>();
        // attribute
        for (int index = 0; index < json.length(); index++) {
            // OTCOrderEntry.fromJson returns null for a non-object or empty element, and that null
            // is added as it is; writeExternal later skips such nulls.
            OTCOrderEntry item = OTCOrderEntry.fromJson(json.optJSONObject(index));
            listEntry.orders.add(item);
        }
        return listEntry;
    }
}
