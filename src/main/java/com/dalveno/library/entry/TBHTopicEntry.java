/*
 * Holds one topic with its nested list of options and converts it to and from a JSON string and a
 * binary stream. fromJson reads the flat fields and hands each element of the options array to
 * TBHOptionsEntry.fromJson, and toJsonString writes them back through TBHOptionsEntry.toJson.
 * flagged travels only through the stream, since neither JSON method reads or writes it. Both JSON
 * methods turn a failure into null or an empty string instead of throwing.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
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

public class TBHTopicEntry implements Externalizable {
    public String answerId;
    public String topicId;
    public String title;
    public String emoji;

    public String img;
    public List<TBHOptionsEntry> options;
    public String gender; // 性别标记
    public String optionHid;
    public long ctime;    // 答题时间
    public boolean isSkip;    // 是否跳过
    public String evaluatorHid;  // 评价
    /**
     * Stays false for any entry built from JSON.
     */
    public boolean flagged = false;

    public static TBHTopicEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            TBHTopicEntry entry = new TBHTopicEntry();
            // Missing keys give empty strings, 0 for ctime and false for isSkip, so every string
            // field is non-null for writeExternal.
            entry.answerId = json.optString("answerId");
            entry.topicId = json.optString("topicId");
            entry.title = json.optString("title");
            entry.emoji = json.optString("emoji");
            entry.img = json.optString("img");
            entry.gender = json.optString("gender");
            entry.optionHid = json.optString("optionHid");
            entry.ctime = json.optLong("ctime");
            entry.isSkip = json.optBoolean("isSkip");
            entry.evaluatorHid = json.optString("evaluatorHid");
            JSONArray optionsArr = json.optJSONArray("options");
            // options stays null when the key is missing, is not an array, or is empty, rather
            // than becoming an empty list.
            if ((optionsArr != null) && (optionsArr.length() > 0)) {
                entry.options = parseOptions(optionsArr);
            }
            return entry;
        } catch (Throwable e) {
            if (DebugFlags.enabled) {
                FileLogger.info("[TBH_J] parseTopicEntry failed " + e.getMessage());
            }
            return null;
        }
    }

    private static List<TBHOptionsEntry> parseOptions(JSONArray optionsArr) {
        if ((null == optionsArr) || (optionsArr.length() <= 0)) {
            return null;
        }

        List<TBHOptionsEntry> options = new ArrayList<>();
        for (int i = 0; i < optionsArr.length(); i++) {
            // A non-object element gives null from optJSONObject, and TBHOptionsEntry.fromJson
            // returns null for it, so the list can hold null entries at those positions.
            JSONObject json = optionsArr.optJSONObject(i);
            options.add(TBHOptionsEntry.fromJson(json));
        }

        return options;
    }

    public static String toJsonString(TBHTopicEntry entry) {
        if (entry == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(entry.answerId)) {
                json.put("answerId", entry.answerId);
            }
            if (!TextUtils.isEmpty(entry.topicId)) {
                json.put("topicId", entry.topicId);
            }
            if (!TextUtils.isEmpty(entry.title)) {
                json.put("title", entry.title);
            }
            if (!TextUtils.isEmpty(entry.emoji)) {
                json.put("emoji", entry.emoji);
            }
            if (!TextUtils.isEmpty(entry.img)) {
                json.put("img", entry.img);
            }
            if (!TextUtils.isEmpty(entry.gender)) {
                json.put("gender", entry.gender);
            }
            if (!TextUtils.isEmpty(entry.optionHid)) {
                json.put("optionHid", entry.optionHid);
            }
            // ctime is written only when positive; fromJson reads a missing ctime as 0, so 0 and
            // negative values both come back as 0.
            if (entry.ctime > 0) {
                json.put("ctime", entry.ctime);
            }
            json.put("isSkip", entry.isSkip);
            // 保存 options
            if (entry.options != null) {
                JSONArray optArr = new JSONArray();
                // Null options, such as those left by a non-object array element, make toJson
                // return null and are skipped, so the written array can be shorter than the list.
                // An empty list still writes an empty options array.
                for (TBHOptionsEntry opt : entry.options) {
                    JSONObject jsonOpt = TBHOptionsEntry.toJson(opt);
                    if (jsonOpt != null) {
                        optArr.put(jsonOpt);
                    }
                }
                json.put("options", optArr);
            }

            if (!TextUtils.isEmpty(entry.evaluatorHid)) {
                json.put("evaluatorHid", entry.evaluatorHid);
            }

            return json.toString();
        } catch (Throwable tr) {
            if (DebugFlags.enabled) {
                FileLogger.info("[TBH_J] toJsonString failed " + tr.getMessage());
            }
            return "";
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The class name and version 1 precede the fields, and the order below must match
        // readExternal exactly.
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        out.writeUTF(answerId);
        out.writeUTF(topicId);
        out.writeUTF(title);
        out.writeUTF(emoji);
        out.writeUTF(img);
        // The options list is written with writeObject, so it may be null, and each element is
        // serialized through TBHOptionsEntry's own writeExternal, header included.
        out.writeObject(options);
        out.writeUTF(gender);
        out.writeUTF(optionHid);
        out.writeLong(ctime);
        out.writeBoolean(isSkip);
        out.writeUTF(evaluatorHid);
        out.writeBoolean(flagged);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String exep = in.readUTF();
        String realc = getClass().getName();

        if (!realc.equals(exep)) {
            throw new ClassNotFoundException("expect: " + realc + ", got: " + exep);
        }

        int nVer = in.readInt();
        // Only non-positive versions are rejected, and any positive version is read with the
        // version 1 layout, including the trailing flagged.
        if (nVer <= 0) {
            throw new RuntimeException("bad version code from stream: " + nVer);
        }

        answerId = in.readUTF();
        topicId = in.readUTF();
        title = in.readUTF();
        emoji = in.readUTF();
        img = in.readUTF();
        // The list comes back as written, null included, and its elements are rebuilt through
        // TBHOptionsEntry.readExternal.
        options = (List<TBHOptionsEntry>) in.readObject();
        gender = in.readUTF();
        optionHid = in.readUTF();
        ctime = in.readLong();
        isSkip = in.readBoolean();
        evaluatorHid = in.readUTF();
        flagged = in.readBoolean();
    }
}
