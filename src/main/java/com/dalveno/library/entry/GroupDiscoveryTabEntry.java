/*
 * A discovery tab combining a localized title map, a list of banners and a page of groups.
 * fromJson needs "title", "banners" and "groups" present with the right JSON types and returns
 * null if any step fails; fromJsonArray applies it to each element of an array. The externalized
 * form is version, tab id, title pair count and pairs, banner count and banner blocks, then a
 * boolean telling whether a group page follows. readExternal delegates to
 * GroupDiscoveryBannerEntry and GroupDiscoveryListEntry, whose own formats must stay in step with
 * their writers.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDiscoveryTabEntry implements Externalizable {

    public int version;

    public String tabId;
    public HashMap<String, String> title;
    public List<GroupDiscoveryBannerEntry> banners;
    public GroupDiscoveryListEntry groups;

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        this.tabId = in.readUTF();
        int titleSize = in.readInt();

        // The title map is always created, so it is non-null after a read even when no pairs were
        // written.
        this.title = new HashMap<>();
        for (int i = 0; i < titleSize; i++) {
            String key = in.readUTF();
            String value = in.readUTF();
            this.title.put(key, value);
        }

        int bannerSize = in.readInt();
        // With no banners the field stays null after a read, while fromJson sets an empty list, so
        // code reading banners has to handle both.
        if (bannerSize > 0) {
            banners = new ArrayListEntry<>();
            for (int i = 0; i < bannerSize; i++) {
                GroupDiscoveryBannerEntry banner = new GroupDiscoveryBannerEntry();
                banner.readExternal(in);
                banners.add(banner);
            }
        }

        // The boolean written before the group page tells the reader whether a nested block
        // follows; without it a null page could not be told apart from the bytes after it.
        if (in.readBoolean()) {
            groups = new GroupDiscoveryListEntry();
            groups.readExternal(in);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeUTF(tabId);

        // As with the banner description, writing removes empty and null keys from the live map so
        // the count matches the pairs written.
        synchronized (title) {
            title.remove("");
            title.remove(null);

            out.writeInt(title.size());
            Iterator<String> keys = title.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                out.writeUTF(key);
                out.writeUTF(title.get(key));
            }
        }

        int bannerSize = banners != null ? banners.size() : 0;
        out.writeInt(bannerSize);
        if (bannerSize > 0) {
            for (GroupDiscoveryBannerEntry item : banners) {
                item.writeExternal(out);
            }
        }

        out.writeBoolean(groups != null);
        if (groups != null) {
            groups.writeExternal(out);
        }
    }

    public static GroupDiscoveryTabEntry fromJson(JSONObject json) {
        if (json == null) { return null; }

        GroupDiscoveryTabEntry entry = new GroupDiscoveryTabEntry();
        try {
            entry.tabId = json.optString("tabId", "");
            JSONObject titleJson = json.optJSONObject("title");
            entry.title = new HashMap<>(4);
            // optString without a default gives "" for a missing language, so both keys are
            // present; a missing "title" object throws here and the tab becomes null.
            entry.title.put("en", titleJson.optString("en"));
            entry.title.put("zh_CN", titleJson.optString("zh_CN"));

            entry.banners = new ArrayListEntry<>();
            JSONArray arr = json.getJSONArray("banners");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                GroupDiscoveryBannerEntry bannerEntry = GroupDiscoveryBannerEntry.fromJson(obj);
                if (bannerEntry != null) {
                    entry.banners.add(bannerEntry);
                }
            }

            // getJSONObject throws when "groups" is missing, so a tab without groups parses to
            // null before GroupDiscoveryListEntry.fromJson's empty-page case for null is reached.
            JSONObject groupObj = json.getJSONObject("groups");
            entry.groups = GroupDiscoveryListEntry.fromJson(groupObj);
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("Parse GroupDiscoveryTabEntry error", t);
            return null;
        }
        return entry;
    }

    public static ArrayListEntry<GroupDiscoveryTabEntry> fromJsonArray(JSONArray json) {
        if (json == null) { return null; }
        ArrayListEntry<GroupDiscoveryTabEntry> resultList = new ArrayListEntry<>();

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                // A tab that fails to parse is added as a null element rather than skipped,
                // keeping result positions aligned with array indexes; a non-object element
                // instead makes the whole result null.
                GroupDiscoveryTabEntry entry = GroupDiscoveryTabEntry.fromJson(obj);
                resultList.add(entry);
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("Parse GroupDiscoveryTabEntry error", t);
            return null;
        }
        return resultList;
    }
}
