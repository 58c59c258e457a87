/*
 * Wraps a list of OTCOrderItemEntry objects built from the "list" array of a JSON object and
 * stored in a stream. writeExternal writes its own class-name and version header and the item
 * count, then each item's full stream form including that item's own header. readExternal reverses
 * this by creating a new item for each count and letting that item read and check its part.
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
import org.json.JSONObject;

public class OTCOrderItemsEntry implements Externalizable {

    public List<OTCOrderItemEntry> items;

    public OTCOrderItemsEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);

        // A null list is written as count 0.
        int count = (null == items ? 0 : items.size());
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            items.get(i).writeExternal(out);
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

        int count = in.readInt();
        // A count of 0 leaves items null on a fresh instance.
        if (count > 0) {
            this.items = new ArrayList<OTCOrderItemEntry>();
            for (int i = 0; i < count; i++) {
                OTCOrderItemEntry itemEntry = new OTCOrderItemEntry();
                itemEntry.readExternal(in);
                this.items.add(itemEntry);
            }
        }
    }

    public static OTCOrderItemsEntry fromJson(JSONObject json) {
        if (null == json) {
            return null;
        }
        try {
            // Without a "list" array the method returns null rather than an empty wrapper.
            JSONArray itemArray = json.optJSONArray("list");
            if (null == itemArray) {
                return null;
            }

            OTCOrderItemsEntry itemsEntry = new OTCOrderItemsEntry();
            itemsEntry.items = new ArrayList<OTCOrderItemEntry>();
            for (int i = 0; i < itemArray.length(); i++) {
                // optJSONObject gives null for a non-object element, and
                // OTCOrderItemEntry.fromJson returns null for that and for items whose numbers
                // fail to parse. Those items are dropped, so the list can be shorter than the
                // array.
                JSONObject itemObj = itemArray.optJSONObject(i);
                OTCOrderItemEntry item = OTCOrderItemEntry.fromJson(itemObj);
                if (null != item) {
                    itemsEntry.items.add(item);
                }
            }
            return itemsEntry;
        } catch (Throwable e) {
            FileLogger.info("YEE_WALLET" + e.getMessage());
        }
        return null;
    }
}
