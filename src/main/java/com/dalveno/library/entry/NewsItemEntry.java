/*
 * Carries one news item's texts, links and display style, and serializes it to a versioned binary
 * stream and to JSON. The stream format has three versions: version 1 holds the first six fields,
 * version 2 adds five more, and version 3 adds shareUrl. readExternal accepts all three and fills
 * the fields missing from older data with "" or 0. writeExternal always writes version 3.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class NewsItemEntry implements Externalizable {

    public String title;
    public String desc;
    public String img;
    public String url;
    public String siteUrl;
    public int unresolved = 0;

    public String itemId;
    public String originUrl;
    public String convertUrl;
    public int pageShowStyle;
    public String itemSiteName;
    public String shareUrl; // 分享链接

    @Override
    public void readExternal(ObjectInput input) throws IOException {
        final int versionCode = input.readInt();
        // Versions outside 1 to 3 throw. For example, a version-2 record reads eleven fields and
        // leaves shareUrl as "".
        if (versionCode <= 0 || versionCode > 3) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }
        title = input.readUTF();
        desc = input.readUTF();
        img = input.readUTF();
        url = input.readUTF();
        siteUrl = input.readUTF();
        unresolved = input.readInt();

        if (versionCode >= 2) {
            itemId = input.readUTF();
            originUrl = input.readUTF();
            convertUrl = input.readUTF();
            pageShowStyle = input.readInt();
            itemSiteName = input.readUTF();
        } else {
            itemId = "";
            originUrl = "";
            convertUrl = "";
            pageShowStyle = 0;
            itemSiteName = "";
        }
        if (versionCode >= 3) {
            shareUrl = input.readUTF();
        } else {
            shareUrl = "";
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Every String field must be non-null here because writeUTF throws on null; the fields are
        // null on a new object until readExternal or fromJson sets them.
        output.writeInt(3);
        output.writeUTF(title);
        output.writeUTF(desc);
        output.writeUTF(img);
        output.writeUTF(url);
        output.writeUTF(siteUrl);
        output.writeInt(unresolved);

        // Fields are written in the same order readExternal reads them, grouped by the version
        // that added them.
        output.writeUTF(itemId);
        output.writeUTF(originUrl);
        output.writeUTF(convertUrl);
        output.writeInt(pageShowStyle);
        output.writeUTF(itemSiteName);

        output.writeUTF(shareUrl);
    }

    public static NewsItemEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            NewsItemEntry entry = new NewsItemEntry();
            // news meta
            entry.title = json.optString("title");
            entry.img = json.optString("img");
            entry.desc = json.optString("desc");
            entry.url = json.optString("url");
            entry.siteUrl = json.optString("siteUrl");
            entry.unresolved = json.optInt("unresolved", 0);
            entry.itemId = json.optString("itemId");
            entry.originUrl = json.optString("originUrl");
            entry.convertUrl = json.optString("convertUrl");
            entry.pageShowStyle = json.optInt("pageShowStyle", 0);
            entry.itemSiteName = json.optString("itemSiteName");
            // The JSON key is lower-case "shareurl", the same key toJson writes, so the value
            // survives a round trip.
            entry.shareUrl = json.optString("shareurl", "");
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
            json.put("title", title);
            json.put("img", img);
            json.put("desc", desc);
            json.put("url", url);
            json.put("siteUrl", siteUrl);
            json.put("unresolved", unresolved);

            json.put("itemId", itemId);
            json.put("originUrl", originUrl);
            json.put("convertUrl", convertUrl);
            json.put("pageShowStyle", pageShowStyle);
            json.put("itemSiteName", itemSiteName);
            //分享url
            json.put("shareurl",shareUrl);
        } catch (Throwable e) {
            FileLogger.info("fail to build hypter text meta");
            // On failure the caller gets null instead of a partial object.
            json = null;
        }
        return json;
    }

}
