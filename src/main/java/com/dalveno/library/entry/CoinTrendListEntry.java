/*
 * Holds a coin trend series plus a summary of link, price and price text, filled from a JSON
 * object. Its "data" array gives the points and its "more" object gives the summary. It is stored
 * as a binary stream: class name, version 1, link, priceText, price, the item count, then each
 * CoinTrendEntry written with its own header. readExternal rebuilds the items in the same order.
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

public class CoinTrendListEntry implements Externalizable{
    public List<CoinTrendEntry> items;
    public String link;
    public double price;
    public String priceText;

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);
        // Null link and priceText are written as "", so they come back as "" rather than null.
        objectOutput.writeUTF(link != null ? link : "");
        objectOutput.writeUTF(priceText != null ? priceText : "");
        objectOutput.writeDouble(price);
        // A null items list is written as count 0, the same as an empty list.
        if (items != null) {
            int size = items.size();
            objectOutput.writeInt(size);
            for (int i = 0; i < size; i++) {
                // Each item writes its own class name and version, and readExternal reads them
                // back through CoinTrendEntry.readExternal at the same position.
                items.get(i).writeExternal(objectOutput);
            }
        } else {
            objectOutput.writeInt(0);
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }
        int version = objectInput.readInt();
        if (0 >= version) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        link = objectInput.readUTF();
        priceText = objectInput.readUTF();
        price = objectInput.readDouble();
        int size = objectInput.readInt();
        // For a count of 0, items is left untouched, which is null on a new instance. Readers must
        // therefore handle null items even after an empty list was written.
        if (size != 0) {
            items = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                CoinTrendEntry entry = new CoinTrendEntry();
                entry.readExternal(objectInput);
                items.add(entry);
            }
        }
    }

    public static CoinTrendListEntry fromJson(JSONObject object ){
        if (object == null){
            return null;
        }
        CoinTrendListEntry entry = new CoinTrendListEntry();
        JSONArray jsonArray = object.optJSONArray("data");
        // items stays null when "data" is missing or empty. Non-object elements are skipped, so
        // [{...}, 5, {...}] yields two items.
        if (jsonArray != null && jsonArray.length() > 0){
            List<CoinTrendEntry> items;
            items = new ArrayList<>();
            for (int i = 0; i < jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject == null){
                    continue;
                }
                CoinTrendEntry cte = CoinTrendEntry.fromJson(jsonObject);
                if (cte != null){
                    items.add(cte);
                }
            }
            entry.items = items;
        }
        // object is reused to point at the "more" sub-object. Without that sub-object, link, price
        // and priceText keep their defaults of null, 0 and null.
        object = object.optJSONObject("more");
        if (object != null){
            entry.link = object.optString("link");
            // Here a missing price becomes 0, while a missing price inside a data item becomes
            // NaN.
            entry.price = object.optDouble("price",0);
            entry.priceText = object.optString("priceText");
        }
        return entry;
    }

}
