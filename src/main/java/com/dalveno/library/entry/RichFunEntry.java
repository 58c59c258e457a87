/*
 * Holds a show type, a depth value and two lists, one of video items and one of gif-or-picture
 * items, each kept in a CircularDeque constructed with 2. fromJson and toJson map it to and from a
 * JSON object with the keys showType, fwDepth, videos and gifOrPics. The stream has no class-name
 * header and starts with a version. Version 2 added the gif-or-picture list; readExternal accepts
 * only versions 1 and 2 and empties that list for version 1.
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

public class RichFunEntry implements Externalizable {

    public String showType = "";

    public int fwDepth = 0;

    public final CircularDeque<RichFunVideoItemEntry> videos = new CircularDeque<>(2);

    public final CircularDeque<RichFunGifItemEntry> gifOrPics = new CircularDeque<>(2);

    @Override
    public void readExternal(ObjectInput oi) throws IOException {
        final int version = oi.readInt();
        // Versions above 2 throw, so a stream from a writeExternal with a higher version number
        // will not load here.
        if (version <= 0 || version > 2) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        this.showType = oi.readUTF();

        this.fwDepth = oi.readInt();

        final int videos_size = oi.readInt();
        // Clearing first makes readExternal replace whatever the deque held instead of adding to
        // it.
        videos.clear();
        for (int i = 0; i < videos_size; i++) {
            final RichFunVideoItemEntry vi = new RichFunVideoItemEntry();
            vi.readExternal(oi);
            this.videos.add(vi);
        }

        // gif/pic list added in version 2
        if (version >= 2) {
            final int gif_size = oi.readInt();
            this.gifOrPics.clear();
            for (int i = 0; i < gif_size; i++) {
                final RichFunGifItemEntry vi = new RichFunGifItemEntry();
                vi.readExternal(oi);
                this.gifOrPics.add(vi);
            }
        } else {
            // A version 1 stream has no gif-or-picture section, so the list is emptied to match.
            this.gifOrPics.clear();
        }

    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        // The version is written as a literal 2, and readExternal's upper bound of 2 must rise
        // along with it.
        oo.writeInt(2);

        // writeUTF needs a non-null showType; the "" default and fromJson's getString keep it
        // non-null.
        oo.writeUTF(this.showType);

        oo.writeInt(this.fwDepth);

        final int videos_size = this.videos.size();
        oo.writeInt(videos_size);
        for (int i = 0; i < videos_size; i++) {
            // Items are written as get(0) through get(size-1), each with its own writeExternal,
            // and readExternal adds them back in that same order.
            final RichFunVideoItemEntry vi = this.videos.get(i);
            vi.writeExternal(oo);
        }

        final int gif_size = this.gifOrPics.size();
        oo.writeInt(gif_size);
        for (int i = 0; i < gif_size; i++) {
            final RichFunGifItemEntry vi = this.gifOrPics.get(i);
            vi.writeExternal(oo);
        }
    }

    public static RichFunEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            RichFunEntry entry = new RichFunEntry();

            // getString throws when showType is missing, and the catch below turns that into a
            // null result. fwDepth instead falls back to 0.
            entry.showType = jsonObject.getString("showType");

            entry.fwDepth = jsonObject.optInt("fwDepth", 0);

            JSONArray jsonArray = jsonObject.optJSONArray("videos");
            if (null != jsonArray) {
                final int count = jsonArray.length();

                for (int i = 0; i < count; i++) {
                    // getJSONObject throws for an element that is not an object, so one bad
                    // element fails the whole parse rather than being skipped.
                    JSONObject videoJsonObj = jsonArray.getJSONObject(i);
                    final RichFunVideoItemEntry item = RichFunVideoItemEntry.fromJson(videoJsonObj);
                    // Items whose own fromJson returns null are left out of the list.
                    if (null != item) {
                        entry.videos.add(item);
                    }
                }
            }

            JSONArray gifOrPicArray = jsonObject.optJSONArray("gifOrPics");
            if (null != gifOrPicArray) {
                final int count = gifOrPicArray.length();

                for (int i = 0; i < count; i++) {
                    JSONObject gfpJsonObj = gifOrPicArray.getJSONObject(i);
                    final RichFunGifItemEntry item = RichFunGifItemEntry.fromJson(gfpJsonObj);
                    if (null != item) {
                        entry.gifOrPics.add(item);
                    }
                }
            }

            return entry;

        } catch (Throwable t) {
            // Any failure, including one inside the item parsers, is logged and the method returns
            // null.
            FileLogger.infoWithThrowable("failed to parse video entry", t);
        }

        return null;
    }

    public JSONObject toJson() {
        final JSONObject hMeta = new JSONObject();

        try {
            hMeta.put("showType", this.showType);

            hMeta.put("fwDepth", this.fwDepth);

            // Empty lists are left out instead of written as empty arrays. fromJson treats a
            // missing key as no items, so the round trip still yields empty lists.
            if (!this.videos.isEmpty()) {
                final JSONArray videosArray = new JSONArray();

                final int vListCount = this.videos.size();
                for (int i = 0; i < vListCount; i++) {
                    final RichFunVideoItemEntry entry = this.videos.get(i);
                    final JSONObject vMeta = entry.toJson();
                    videosArray.put(vMeta);
                }

                hMeta.put("videos", videosArray);
            }

            if (!this.gifOrPics.isEmpty()) {
                final JSONArray gifOrPicsArray = new JSONArray();

                final int gMCount = this.gifOrPics.size();
                for (int i = 0; i < gMCount; i++) {
                    final RichFunGifItemEntry entry = this.gifOrPics.get(i);
                    final JSONObject vMeta = entry.toJson();
                    gifOrPicsArray.put(vMeta);
                }

                hMeta.put("gifOrPics", gifOrPicsArray);
            }

            return hMeta;

        } catch (Throwable t) {
            // When building fails, the failure is logged and the method returns null rather than a
            // partial object.
            FileLogger.info("fail to build hypter video meta");
        }

        return null;
    }

}
