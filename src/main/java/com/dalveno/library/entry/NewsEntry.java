/*
 * Holds a forward depth and a sequence of news items, and moves them to and from a version-1
 * binary stream and JSON. Both formats write fwDepth first and then the items in index order. Each
 * item is handled by NewsItemEntry's own readExternal, writeExternal, fromJson and toJson.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsEntry implements Externalizable {

    public int fwDepth = 0;

    /**
     * The field is final, so readExternal refills this same deque in place instead of replacing
     * it.
     */
    public final CircularDeque<NewsItemEntry> news = new CircularDeque<NewsItemEntry>(2);

    @Override
    public void readExternal(ObjectInput input) throws IOException {
        final int versionCode = input.readInt();
        // Only version 1 is accepted; anything else throws before any field changes.
        if (versionCode <= 0 || versionCode > 1) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }
        fwDepth = input.readInt();
        int size = input.readInt();
        // Clearing first makes a repeated read replace the earlier items rather than append to
        // them.
        news.clear();
        for (int i = 0; i < size; ++i) {
            NewsItemEntry entry = new NewsItemEntry();
            entry.readExternal(input);
            news.add(entry);
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(1);
        output.writeInt(fwDepth);
        int size = news.size();
        // The count goes before the items so readExternal knows how many NewsItemEntry records
        // follow.
        output.writeInt(size);
        for (int i = 0; i < size; ++i) {
            NewsItemEntry e = news.get(i);
            e.writeExternal(output);
        }
    }

    public static NewsEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            NewsEntry entry = new NewsEntry();
            // news meta
            entry.fwDepth = json.optInt("fwDepth", 0);
            // A missing "news" array leaves the list empty. Items whose parse returns null are
            // skipped, but a non-object element makes getJSONObject throw, and then the whole
            // result is null.
            JSONArray newsJsonArr = json.optJSONArray("news");
            if (newsJsonArr != null) {
                int count = newsJsonArr.length();
                for (int x = 0; x < count; ++x) {
                    NewsItemEntry newsItemEntry = NewsItemEntry.fromJson(newsJsonArr.getJSONObject(x));
                    if (newsItemEntry == null) {
                        continue;
                    }
                    entry.news.add(newsItemEntry);
                }
            }
            return entry;
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed to parse video entry", e);
            // consider: is it ok to swallow this error?
            return null;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("fwDepth", fwDepth);
            // The "news" key is left out when there are no items, and fromJson reads that back as
            // an empty list.
            if (!news.isEmpty()) {
                JSONArray newsJsonArr = new JSONArray();
                int size = news.size();
                for (int i = 0; i < size ; ++i) {
                    NewsItemEntry entry = news.get(i);
                    newsJsonArr.put(entry.toJson());
                }
                json.put("news", newsJsonArr);
            }
        } catch (Throwable e) {
            FileLogger.info("fail to build hypter text meta");
            // On any failure the caller gets null rather than a partly filled object.
            json = null;
        }
        return json;
    }
}
