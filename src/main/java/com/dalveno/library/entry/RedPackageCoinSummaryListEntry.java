/*
 * Groups per-currency red packet summaries under a title. fromJsonArray builds the list from a
 * JSON array and drops elements that are not objects or that RedPackageCoinSummaryEntry.fromJson
 * rejects; it does not set the title. The stream holds a header, a version, the title, a count,
 * then each summary in its own format.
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

public class RedPackageCoinSummaryListEntry implements Externalizable {

    /**
     * Static, so one value is shared by all instances and written as the stream version;
     * readExternal only checks that it is positive.
     */
    private static int version = 1;
    /**
     * 红包按币种的统计
     */
    public List<RedPackageCoinSummaryEntry> summaries = new ArrayList<>();
    /**
     * 标题
     */
    public String title;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        int version = RedPackageCoinSummaryListEntry.version;
        final Class<?> clazz = this.getClass();
        out.writeUTF(clazz.getName());
        out.writeInt(version);

        // writeUTF needs a non-null title, and fromJsonArray leaves it null, so a title must be
        // set before an entry built from JSON is serialized.
        out.writeUTF(title);

        int size = this.summaries.size();
        out.writeInt(size);
        if (size > 0){
            for (RedPackageCoinSummaryEntry itemEntry : summaries) {
                itemEntry.writeExternal(out);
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

        title = in.readUTF();
        int size = in.readInt();
        // Entries are appended to the existing list, so reading into an object that already has
        // summaries keeps the old ones first.
        for (int i = 0; i < size; i++) {
            RedPackageCoinSummaryEntry entry = new RedPackageCoinSummaryEntry();
            entry.readExternal(in);
            summaries.add(entry);
        }
    }


    /**
     * 反序列化
     * @param jsonArray
     * @return
     */
    public static RedPackageCoinSummaryListEntry fromJsonArray(JSONArray jsonArray){
        if (jsonArray == null){
            return null;
        }

        RedPackageCoinSummaryListEntry entry = new RedPackageCoinSummaryListEntry();

        for (int i = 0; i < jsonArray.length(); i ++){
            JSONObject summaryJson = jsonArray.optJSONObject(i);
            if (summaryJson == null){
                continue;
            }
            RedPackageCoinSummaryEntry summary = RedPackageCoinSummaryEntry.fromJson(summaryJson);
            if (summary == null){
                continue;
            }
            entry.summaries.add(summary);
        }
        return entry;
    }
}
