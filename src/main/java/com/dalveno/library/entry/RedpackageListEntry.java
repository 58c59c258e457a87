/*
 * Holds one page of red packet history: a total count kept as the server's string and a list of
 * RedpackageHistoryEntry rows. fromJson reads "totalCount" and the "list" array. The stream holds
 * a header, a version, the total count, a row count, then the rows in RedpackageHistoryEntry's
 * header-less format.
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

public class RedpackageListEntry implements Externalizable {

    /**
     * Static, so one value is shared by all instances and written as the stream version;
     * readExternal only checks that it is positive.
     */
    private static int version = 1;
    /**
     * 总记录数
     */
    public String totalCount;
    /**
     * 红包列表
     */
    public List<RedpackageHistoryEntry> items = new ArrayList<>();

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        int version = RedpackageListEntry.version;
        final Class<?> clazz = this.getClass();
        out.writeUTF(clazz.getName());
        out.writeInt(version);

        // writeUTF needs a non-null totalCount; fromJson sets it to at least "".
        out.writeUTF(totalCount);

        int size = items.size();

        out.writeInt(size);

        if (size > 0){
            for (RedpackageHistoryEntry entry : items){
                entry.writeExternal(out);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final Class<?> clazz = this.getClass();
        String className = in.readUTF();
        if (! clazz.getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + clazz.getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        totalCount = in.readUTF();

        int size = in.readInt();
        for (int i = 0; i < size; i ++){
            RedpackageHistoryEntry entry = new RedpackageHistoryEntry();
            entry.readExternal(in);
            // Rows are appended to the existing list, so reading into a reused object keeps the
            // older rows ahead of the new ones.
            items.add(entry);
        }
    }

    /**
     * 反序列化
     * @param jsonObject
     * @return
     */
    public static RedpackageListEntry fromJson(JSONObject jsonObject){
        if (jsonObject == null){
            return null;
        }

        RedpackageListEntry entry = new RedpackageListEntry();
        entry.totalCount = jsonObject.optString("totalCount");
        JSONArray listArray = jsonObject.optJSONArray("list");
        // A missing list leaves items empty rather than null.
        if (listArray != null) {
            for (int i = 0; i < listArray.length(); i ++){
                JSONObject listJsonObj =  listArray.optJSONObject(i);
                if (listJsonObj == null){
                    continue;
                }
                // RedpackageHistoryEntry.fromJson returns null only for null input, which the
                // check above rules out, so no null is added.
                RedpackageHistoryEntry redpackage = RedpackageHistoryEntry.fromJson(listJsonObj);
                entry.items.add(redpackage);
            }
        }
        return entry;
    }
}
