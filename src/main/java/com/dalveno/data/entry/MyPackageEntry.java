/*
 * Holds the user's packages with a modification time, parsed from a JSON response or restored from
 * an externalized stream, and lets callers look up one package by id. The stream stores the class
 * name, version 1, mtime, an item count and then each item in its own externalized form.
 */
package com.dalveno.data.entry;

import android.text.TextUtils;

import com.dalveno.ui.sticker.store.MyPackageItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPackageEntry implements Externalizable {
    public long mtime;
    public List<MyPackageItem> items;

    /**
     * The list is created here because readExternal and fromJson only append to it, so reading
     * into a fresh instance gives exactly the stored items.
     */
    public MyPackageEntry() {
        items = new ArrayList<>();
    }

    /**
     * Expects the shape {response: {mtime, info: [item objects]}}. A null argument returns null,
     * and an info element that is not an object throws JSONException to the caller.
     */
    public static MyPackageEntry fromJson(JSONObject firstLevelJson) throws JSONException {
        if (firstLevelJson == null) {
            return null;
        }
        JSONObject secondLevelJson = firstLevelJson.optJSONObject("response");
        MyPackageEntry entry = new MyPackageEntry();
        entry.mtime = secondLevelJson.optLong("mtime");
        JSONArray itemsJson = secondLevelJson.optJSONArray("info");
        int len = itemsJson.length();
        for (int i = 0; i < len; ++i) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            MyPackageItem item = MyPackageItem.fromJson(itemJson);
            entry.items.add(item);
        }
        return entry;
    }

    /**
     * Linear scan that returns the first item whose packageId equals the argument, or null for an
     * empty id or no match.
     */
    public MyPackageItem findItem(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }
        for (MyPackageItem item : items) {
            if (packageId.equals(item.packageId)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if (!expected.equals(got)) {
            //class name mismatch, failed to deserialize
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }

        final int version = in.readInt();
        if (version <= 0 || version > 1) { //current version is 1
            throw new RuntimeException("bad version code from stream: " + version);
        }

        mtime = in.readLong();
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            MyPackageItem item = new MyPackageItem();
            item.readExternal(in);
            items.add(item);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1); //version
        out.writeLong(mtime);
        // The count comes first so readExternal knows how many nested items to read before the
        // stream moves on.
        out.writeInt(items.size());
        for (int i = 0; i < items.size(); ++i) {
            items.get(i).writeExternal(out);
        }
    }
}
