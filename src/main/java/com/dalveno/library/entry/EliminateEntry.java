/*
 * Describes one request to delete messages. fromJson builds it from a JSON object, and
 * writeExternal and readExternal save and restore it through Java externalization. fromJson fills
 * the ids, time range, flags and set position, turns the "deleteType" array into one
 * regular-expression alternation and copies the "wildcard" strings. The stream holds, in fixed
 * order, a version number, the two hids, the two times, the deleteTypes list and the single and
 * compressed flags.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EliminateEntry implements Externalizable {

    public String eliminateSetId; // eliminate request id

    public int eliminateTotal; // total number of this eliminate block set

    public int eliminateIndex; // current index of this eliminate block set

    public long fromTime;

    public long expireTime;

    public String handlerHid;

    public String targetHid;

    public LinkedList<String> deleteTypes = new LinkedList<String>(); // delete message types

    public int single = 0;

    public int compressed = 0;

    public String deleteTypePattern;

    public ArrayList<String> wildcards = new ArrayList<String>();

    /**
     * Returns null for a null object. Missing keys become zero or empty text through the opt
     * getters, so a sparse object still yields an entry.
     */
    public static EliminateEntry fromJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        EliminateEntry entry = new EliminateEntry();
        entry.fromTime = jo.optLong("from");
        entry.expireTime = jo.optLong("expire");
        // Both hids are normalised through PhoneNumberHelper.formatHid before they are stored.
        entry.handlerHid = PhoneNumberHelper.formatHid(jo.optString("handlerHid"));
        entry.targetHid = PhoneNumberHelper.formatHid(jo.optString("targetHid"));
        entry.single = jo.optInt("single");
        entry.compressed = jo.optInt("compressed");
        entry.eliminateSetId = jo.optString("eliminateSetId");
        entry.eliminateTotal = jo.optInt("eliminateTotal");
        entry.eliminateIndex = jo.optInt("eliminateIndex");
        JSONArray deleteTypeArray = jo.optJSONArray("deleteType");
        if (deleteTypeArray != null) {
            StringBuilder pattern = new StringBuilder();
            for (int k = 0; k < deleteTypeArray.length(); ++k) {
                String deleteType = deleteTypeArray.optString(k);
                // Each "*" becomes ".*" and the entries are joined with "|", so ["text","img*"]
                // gives the pattern "text|img.*".
                deleteType = deleteType.replace("*", ".*");

                pattern.append(deleteType);
                pattern.append("|");
            }
            // Drops the "|" added after the last entry. An empty array leaves nothing to drop.
            if (pattern.length() > 0) {
                pattern.deleteCharAt(pattern.length() - 1);
            }
            entry.deleteTypePattern = pattern.toString();
        }

        JSONArray wildcardArray = jo.optJSONArray("wildcard");
        if (wildcardArray != null) {
            for (int k = 0; k < wildcardArray.length(); ++k) {
                String wildcard = wildcardArray.optString(k);

                entry.wildcards.add(wildcard);
            }
        }
        return entry;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException {
        // Unlike the other entries in this document, this stream starts with the version rather
        // than a class name. Zero or a negative version is rejected.
        int version = objectInput.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        handlerHid = objectInput.readUTF();
        targetHid = objectInput.readUTF();
        fromTime = objectInput.readLong();
        expireTime = objectInput.readLong();

        int spareCount = objectInput.readInt();
        // Clears the list first so that a reused object ends up with exactly the stored types.
        deleteTypes.clear();
        for (int k = 0; k < spareCount; ++k) {
            deleteTypes.add(objectInput.readUTF());
        }

        single = objectInput.readInt();
        compressed = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // Writes version 1. readExternal accepts any positive version and reads the same field
        // order.
        objectOutput.writeInt(1);

        objectOutput.writeUTF(handlerHid);
        objectOutput.writeUTF(targetHid);
        objectOutput.writeLong(fromTime);
        objectOutput.writeLong(expireTime);

        objectOutput.writeInt(deleteTypes.size());
        for (String deleteType : deleteTypes) {
            objectOutput.writeUTF(deleteType);
        }

        objectOutput.writeInt(single);
        objectOutput.writeInt(compressed);
    }

}
