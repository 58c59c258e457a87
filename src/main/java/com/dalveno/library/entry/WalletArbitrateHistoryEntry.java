/*
 * Wraps a list of arbitration entries as one history result. Serialization writes the class name,
 * version 1 and a count, then delegates each element to WalletArbitrateEntry's own writeExternal.
 * readExternal reverses this and rebuilds the list. Both JSON factories parse each object with
 * parseEntry in history mode (bit 16).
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

/**
 * 历史仲裁
 */
public class WalletArbitrateHistoryEntry implements Externalizable
{
    /**
     * Starts as an empty list. readExternal replaces it only when the stream holds at least one
     * entry.
     */
    public List<WalletArbitrateEntry> arbitrations = new ArrayList<>();

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeUTF(getClass().getName());

        out.writeInt(1);

        // A null list is written as a count of 0, so it reads back as an empty list.
        int size = null == arbitrations ? 0 : arbitrations.size();
        out.writeInt(size);
        if (size > 0)
        {
            for (WalletArbitrateEntry arbitrate : arbitrations)
            {
                arbitrate.writeExternal(out);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        String className = in.readUTF();
        if (!getClass().getName().equals(className))
        {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = in.readInt();
        if (version <= 0)
        {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        int size = in.readInt();
        // With a count of 0 the existing list is left as it is, which is empty on a fresh
        // instance.
        if ( size > 0)
        {
            arbitrations = new ArrayList<>();
            for (int i = 0; i < size; i++)
            {
                WalletArbitrateEntry arbitrate = new WalletArbitrateEntry();
                arbitrate.readExternal(in);
                arbitrations.add(arbitrate);
            } // for
        }
    } // read

    /**
     * Returns null when json is null or its "arbitrations" array is missing or empty, so callers
     * see no history as null rather than as an empty list.
     */
    public static WalletArbitrateHistoryEntry fromJson(JSONObject json)
    {
        if (null == json)
        {
            return null;
        }

        JSONArray array = json.optJSONArray("arbitrations");
        if (null != array && array.length() > 0)
        {
            WalletArbitrateHistoryEntry ah = new WalletArbitrateHistoryEntry();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jobj = array.optJSONObject(i);
                // Array elements that are not JSON objects are skipped. An array of three items
                // with one number therefore yields two entries.
                if (null != jobj)
                {
                    WalletArbitrateEntry arbitrate = WalletArbitrateEntry.parseEntry(jobj, 16);
                    ah.arbitrations.add(arbitrate);
                } // if
            } // for
            return ah;
        } // if

        return null;
    } // fromJson

    /**
     * Does the same as fromJson but takes the array directly. It returns null for a null or empty
     * array.
     */
    public static WalletArbitrateHistoryEntry fromJsonArray(JSONArray array)
    {
        if (null != array && array.length() > 0)
        {
            WalletArbitrateHistoryEntry ah = new WalletArbitrateHistoryEntry();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jobj = array.optJSONObject(i);
                if (null != jobj)
                {
                    WalletArbitrateEntry arbitrate = WalletArbitrateEntry.parseEntry(jobj, 16);
                    ah.arbitrations.add(arbitrate);
                } // if
            } // for
            return ah;
        } // if

        return null;
    }
}
