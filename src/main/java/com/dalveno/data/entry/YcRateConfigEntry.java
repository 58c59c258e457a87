/*
 * Holds two blacklist-style rule sets, one for conversations and one for call ends, plus three
 * call-end limits, and moves them between JSON, an object stream and memory. fromJson builds an
 * entry from a config object, filling only the parts that are present and leaving field defaults
 * elsewhere. writeExternal and readExternal share one stream layout: class name, version code,
 * then every field in a fixed order, with each list stored as a count followed by its items. Any
 * change to field order or types must be made in both stream methods together, and in the accepted
 * version check.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONArray;
import org.json.JSONObject;

public class YcRateConfigEntry extends FunctionBaseSubConfig {

    /**
     *  配置 对话 (conv) 黑名单
     */
    public boolean convEnabled = false;
    /**
     * Each list stays null until filled; readExternal also sets it to null when the stored count
     * is zero, so callers must handle null rather than expect an empty list.
     */
    public CircularDeque<String> convBlackChannels = null;
    public CircularDeque<Integer> convBlackVersions = null;
    public CircularDeque<Integer> convBlackCountries = null;
    public CircularDeque<String> convBlackRefSources = null;

    /**
     * 配置 通话结束 (callEnd) 黑名单
     */
    public boolean callEndEnabled = false;
    /**
     * Same layout and null rule as the conv lists; these are read and written right after
     * callEndEnabled.
     */
    public CircularDeque<String> callEndBlackChannels = null;
    public CircularDeque<Integer> callEndBlackVersions = null;
    public CircularDeque<Integer> callEndBlackCountries = null;
    public CircularDeque<String> callEndBlackRefSources = null;

    /**
     * Defaults kept when no callEnd object is given; fromJson only overrides these three from the
     * callEnd object, never from conv.
     */
    public int maxQuality = 5;
    public long maxJitter = 2;
    public long duration = 60l;


    @Override
    public void readExternal (ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        //handle class name
        String expected = this.getClass().getName();
        // The stream opens with the writer's class name; a mismatch, for example a subclass
        // reading a stream written by this class, aborts before any field is read.
        String actual = in.readUTF();
        if (!expected.equals(actual)) {
            throw new ClassNotFoundException("expect: " + expected + ", got: " + actual);
        }

        //handle fields
        int versionCode = in.readInt();
        // Versions 0 and 1 are read with the same layout; writeExternal only writes 1, and any
        // other value throws instead of reading fields in an unknown layout.
        if (versionCode == 0 || versionCode == 1) {

            convEnabled = in.readBoolean();

            // Each list is stored as an int count then that many items; a count of zero or below
            // leaves the field null, so an empty list written out comes back as null.
            int cnt = in.readInt();
            if (cnt > 0) {
                convBlackChannels = new CircularDeque<String>(2);
                for (int i = 0; i < cnt; ++i)
                    convBlackChannels.add(in.readUTF());
            } else {
                convBlackChannels = null;
            }

            cnt = in.readInt();
            if (cnt > 0) {
                convBlackVersions = new CircularDeque<Integer>(2);
                for (int i = 0; i < cnt; ++i)
                    convBlackVersions.add(in.readInt());
            } else {
                convBlackVersions = null;
            }

            cnt = in.readInt();
            if (cnt > 0) {
                convBlackCountries = new CircularDeque<Integer>(2);
                for (int i = 0; i < cnt; ++i)
                    convBlackCountries.add(in.readInt());
            } else {
                convBlackCountries = null;
            }

            cnt = in.readInt();
            if (cnt > 0) {
                // Unlike the other lists, the ref-source deque is created with the stored count as
                // its constructor argument rather than 2.
                convBlackRefSources = new CircularDeque<String>(cnt);
                for (int i = 0; i < cnt; ++i)
                    convBlackRefSources.add(in.readUTF());
            } else {
                convBlackRefSources = null;
            }

            // callEndEnabled follows the four conv lists directly; moving it here or in
            // writeExternal alone would shift every later read.
            callEndEnabled = in.readBoolean();

            cnt = in.readInt();
            if (cnt > 0) {
                callEndBlackChannels = new CircularDeque<String>(2);
                for (int i = 0; i < cnt; ++i)
                    callEndBlackChannels.add(in.readUTF());
            } else {
                callEndBlackChannels = null;
            }

            cnt = in.readInt();
            if (cnt > 0) {
                callEndBlackVersions = new CircularDeque<Integer>(2);
                for (int i = 0; i < cnt; ++i)
                    callEndBlackVersions.add(in.readInt());
            } else {
                callEndBlackVersions = null;
            }

            cnt = in.readInt();
            if (cnt > 0) {
                callEndBlackCountries = new CircularDeque<Integer>(2);
                for (int i = 0; i < cnt; ++i)
                    callEndBlackCountries.add(in.readInt());
            } else {
                callEndBlackCountries = null;
            }

            cnt = in.readInt();
            if (cnt > 0) {
                callEndBlackRefSources = new CircularDeque<String>(cnt);
                for (int i = 0; i < cnt; ++i)
                    callEndBlackRefSources.add(in.readUTF());
            } else {
                callEndBlackRefSources = null;
            }

            // The three limits end the record, read in the same int, long, long order that
            // writeExternal writes them.
            maxQuality = in.readInt();
            maxJitter = in.readLong();
            duration = in.readLong();
        }
        else {
            // This is an unchecked exception, so callers that catch only IOException or
            // ClassNotFoundException will see it propagate.
            throw new RuntimeException("Bad version code read: " + versionCode);
        }
    }

    @Override
    public void writeExternal (ObjectOutput out)
            throws IOException
    {
        //handle class name
        out.writeUTF(this.getClass().getName());

        //handle fields
        final int versionCode = 1;
        // When the layout changes, this value and the set accepted in readExternal have to change
        // together.
        out.writeInt(versionCode);

        out.writeBoolean(convEnabled);

        // A null list is written as count 0, the same as an empty one, so both read back as null.
        int cnt = convBlackChannels == null ? 0 : convBlackChannels.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i)
            out.writeUTF(convBlackChannels.get(i));

        cnt = convBlackVersions == null ? 0 : convBlackVersions.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i)
            out.writeInt(convBlackVersions.get(i));

        cnt = convBlackCountries == null ? 0 : convBlackCountries.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i)
            out.writeInt(convBlackCountries.get(i));

        cnt = convBlackRefSources == null ? 0 : convBlackRefSources.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i)
            out.writeUTF(convBlackRefSources.get(i));

        out.writeBoolean(callEndEnabled);

        cnt = callEndBlackChannels == null ? 0 : callEndBlackChannels.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i)
            out.writeUTF(callEndBlackChannels.get(i));

        cnt = callEndBlackVersions == null ? 0 : callEndBlackVersions.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i)
            out.writeInt(callEndBlackVersions.get(i));

        cnt = callEndBlackCountries == null ? 0 : callEndBlackCountries.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i)
            out.writeInt(callEndBlackCountries.get(i));

        cnt = callEndBlackRefSources == null ? 0 : callEndBlackRefSources.size();
        out.writeInt(cnt);
        for (int i = 0; i < cnt; ++i)
            out.writeUTF(callEndBlackRefSources.get(i));

        out.writeInt(maxQuality);
        out.writeLong(maxJitter);
        out.writeLong(duration);
    }

    /**
     * Returns null only for a null argument; otherwise an entry is returned even if parsing stops
     * partway.
     */
    public static YcRateConfigEntry fromJson(JSONObject jsonObject) {
        YcRateConfigEntry ycRateConfigEntry = null;
        if (jsonObject != null) {
            ycRateConfigEntry = new YcRateConfigEntry();
            try {
                JSONObject convObject = jsonObject.optJSONObject("conv");
                if (convObject != null) {
                    // Only the integer 1 turns the flag on; a missing key or 0 leaves it false.
                    ycRateConfigEntry.convEnabled = convObject.optInt("enable", 0) == 1;
                    // A list is created only when its key exists, so an empty JSON array gives an
                    // empty deque while an absent key leaves null. Example:
                    // {"conv":{"enable":1,"black_ver":[10,11]}} gives convEnabled true and
                    // convBlackVersions holding 10 and 11, with every other list null.
                    if (convObject.has("black_country")) {
                        ycRateConfigEntry.convBlackCountries = new CircularDeque<Integer>(2);
                        // getJSONArray and getInt throw if the value is not an array or an element
                        // is not a number; the catch below then ends parsing, so every later field
                        // keeps its default.
                        JSONArray blackCountries = convObject.getJSONArray("black_country");
                        for (int i = 0; i < blackCountries.length(); i++) {
                            ycRateConfigEntry.convBlackCountries.add(blackCountries.getInt(i));
                        }
                    }

                    if (convObject.has("black_ver")) {
                        ycRateConfigEntry.convBlackVersions = new CircularDeque<Integer>(2);
                        JSONArray blackVers = convObject.getJSONArray("black_ver");
                        for (int i = 0; i < blackVers.length(); i++) {
                            ycRateConfigEntry.convBlackVersions.add(blackVers.getInt(i));
                        }
                    }

                    if (convObject.has("black_channel")) {
                        ycRateConfigEntry.convBlackChannels = new CircularDeque<>(2);
                        JSONArray blackChannels = convObject.getJSONArray("black_channel");
                        for (int i = 0; i < blackChannels.length(); i++) {
                            ycRateConfigEntry.convBlackChannels.add(blackChannels.getString(i));
                        }
                    }

                    if (convObject.has("black_refsrc")) {
                        ycRateConfigEntry.convBlackRefSources = new CircularDeque<>(3);
                        JSONArray blackRefsrcs = convObject.getJSONArray("black_refsrc");
                        for (int i = 0; i < blackRefsrcs.length(); i++) {
                            ycRateConfigEntry.convBlackRefSources.add(blackRefsrcs.getString(i));
                        }
                    }
                }


                // Parsed after conv, so a failure inside conv skips the whole callEnd section.
                JSONObject callEndObject = jsonObject.optJSONObject("callEnd");
                if (callEndObject != null) {
                    ycRateConfigEntry.callEndEnabled = callEndObject.optInt("enable", 0) == 1;
                    if (callEndObject.has("black_country")) {
                        ycRateConfigEntry.callEndBlackCountries = new CircularDeque<Integer>(2);
                        JSONArray blackCountries = callEndObject.getJSONArray("black_country");
                        for (int i = 0; i < blackCountries.length(); i++) {
                            ycRateConfigEntry.callEndBlackCountries.add(blackCountries.getInt(i));
                        }
                    }

                    if (callEndObject.has("black_ver")) {
                        ycRateConfigEntry.callEndBlackVersions = new CircularDeque<Integer>(2);
                        JSONArray blackVers = callEndObject.getJSONArray("black_ver");
                        for (int i = 0; i < blackVers.length(); i++) {
                            ycRateConfigEntry.callEndBlackVersions.add(blackVers.getInt(i));
                        }
                    }

                    if (callEndObject.has("black_channel")) {
                        ycRateConfigEntry.callEndBlackChannels = new CircularDeque<>(2);
                        JSONArray blackChannels = callEndObject.getJSONArray("black_channel");
                        for (int i = 0; i < blackChannels.length(); i++) {
                            ycRateConfigEntry.callEndBlackChannels.add(blackChannels.getString(i));
                        }
                    }

                    if (callEndObject.has("black_refsrc")) {
                        ycRateConfigEntry.callEndBlackRefSources = new CircularDeque<>(3);
                        JSONArray blackRefsrcs = callEndObject.getJSONArray("black_refsrc");
                        for (int i = 0; i < blackRefsrcs.length(); i++) {
                            ycRateConfigEntry.callEndBlackRefSources.add(blackRefsrcs.getString(i));
                        }
                    }

                    // Missing keys fall back to the same values as the field initializers: 5, 2
                    // and 60.
                    ycRateConfigEntry.maxQuality = callEndObject.optInt("max_quality", 5);
                    ycRateConfigEntry.maxJitter = callEndObject.optLong("max_jitter", 2l);
                    ycRateConfigEntry.duration = callEndObject.optLong("duration", 60l);
                }
            } catch (Exception e) {
                // The exception is only logged; the partly filled entry is still returned.
                Logger.info("Parse rate config failed:" + e);
            }
        }
        return ycRateConfigEntry;
    }
}
