/*
 * Parses a configuration object that holds a count, a price text, a link and a nested group block,
 * and persists it through externalization. The group block arrives under "inviteGroupLink" as a
 * JSON string, which is parsed a second time into group ids and invite-link entries. writeExternal
 * emits a class-name and version header and the scalar fields, then writes each list as a count
 * followed by its items. readExternal consumes them in exactly that order.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletSymbolConfigEntry implements Externalizable {

    /**
     * Both lists start empty and readExternal appends to them, so it expects a freshly constructed
     * instance.
     */
    public List<String> groupIds = new ArrayListEntry<>();
    public List<WalletSymbolInviteLinkConfigEntry> inviteLinks = new ArrayListEntry<>();
    public int incomingCount;
    public String priceText;
    public String link;

    public WalletSymbolConfigEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);
        out.writeInt(incomingCount);
        out.writeUTF(priceText);
        out.writeUTF(link);

        int count = groupIds.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(groupIds.get(i));
        }
        count = inviteLinks.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            // Items are written with writeObject, so the object stream frames each invite-link
            // entry and recreates it through that entry's own readExternal.
            out.writeObject(inviteLinks.get(i));
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!getClass().getName().equals(clsName))
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + clsName);
        int versionCode = in.readInt();
        if (versionCode <= 0)
            throw new RuntimeException("bad version code from stream: " + versionCode);
        incomingCount = in.readInt();
        priceText = in.readUTF();
        link = in.readUTF();

        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String groupId = in.readUTF();
            groupIds.add(groupId);
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            WalletSymbolInviteLinkConfigEntry e = (WalletSymbolInviteLinkConfigEntry)in.readObject();
            inviteLinks.add(e);
        }
    }

    public static WalletSymbolConfigEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {
            WalletSymbolConfigEntry entry = new WalletSymbolConfigEntry();
            entry.incomingCount = jsonObject.optInt("incomingCount");
            entry.priceText = jsonObject.optString("priceText");

            entry.link = jsonObject.optString("link");
            // The group data is a string holding JSON. If it is empty or fails to parse, object
            // stays null and both lists stay empty, and the whole parse still succeeds.
            String groupStr = jsonObject.optString("inviteGroupLink");
            JSONObject object = null;
            if (!TextUtils.isEmpty(groupStr)) {
                try {
                    object = new JSONObject(groupStr);
                } catch (Exception ignore) {
                }
            }

            if (object != null) {
                JSONArray groups = object.optJSONArray("groupIDs");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    String groupId = groups.getString(i);
                    entry.groupIds.add(groupId);
                }

                JSONArray links = object.optJSONArray("inviteLinks");
                for (int i = 0; links != null && i < links.length(); i++) {
                    // getJSONObject throws when an element is not an object, and the outer catch
                    // turns that into a null result for the whole entry; a null from the nested
                    // fromJson is simply skipped.
                    WalletSymbolInviteLinkConfigEntry e = WalletSymbolInviteLinkConfigEntry.fromJson(links.getJSONObject(i));
                    if (e != null) {
                        entry.inviteLinks.add(e);
                    }
                }
            }

            return entry;
        } catch (Throwable t) {
            FileLogger.info("[YEE_WALLET]" + t.getMessage());
            return null;
        }
    }
}
