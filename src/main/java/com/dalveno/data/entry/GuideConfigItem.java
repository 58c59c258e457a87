/*
 * Holds one guide entry: ids, rule, action, picture url, a date window, display counters and
 * per-language text maps for title, description and button text. fromJson reads the JSON shape
 * shown in the class comment, and toString writes a similar JSON back out. writeExternal and
 * readExternal keep a fixed binary layout, which GuideConfigs nests once for each of its items.
 * The text maps are null, not empty, when their source JSON object is absent or empty or when
 * their stored count is 0.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *{
 "fun_id":"...",
 "st_id":"...",
 "rule" :"...",
 "action":"...",
 "picUrl":"",
 "time":{
 "$gte":"yyyy-MM-dd",
 "$lte":"yyyy-MM-dd"
 },
 "haveEntered":2,
 "showTimes":12,
 "showInterval":24,
 "title":{
 "en":"title_en",
 "zh-CN":"title_zh-CN",
 "":"title_en"
 },
 "desc":{
 "en":"desc_en",
 "zh-CN":"desc_zh-CN",
 "":"desc_en"
 },
 "btnText":{
 "en":"btnText_en",
 "zh-CN":"btnText_zh-CN",
 "":"btnText_en"
 },
 "showBluePoint":true,
 "interval4BP":100
 }
 */
public class GuideConfigItem implements Externalizable {


    public  String funId;
    public  String stId;
    public  String rule;
    public  String action;
    public  String picUrl;
    /**
     * A bare instance starts at Integer.MAX_VALUE. fromJson replaces it using optInt, which gives
     * 0 when "showTimes" is missing, and readExternal replaces it with the stored value.
     */
    public  int showTimes = Integer.MAX_VALUE;
    /**
     * These stay null when the JSON has no "time" object, but come back as "" after a write and
     * read, since null is written as ""; toString treats both alike through isNotEmpty.
     */
    public  String timeStart;
    public  String timeEnd;
    public  int showInterval;
    public HashMap<String, String> titleMap;
    public HashMap<String, String> descMap;
    public HashMap<String, String> btnTextMap;
    public boolean showBluePoint;
    public long interval4BP;
    public int haveEntered;

    public static GuideConfigItem fromJson(JSONObject json) throws JSONException{
        if(json == null || json.length() == 0) {
            return null;
        } else {
            GuideConfigItem result = new GuideConfigItem();
            // fun_id, st_id and action are required, and a missing one throws JSONException out to
            // the caller. The other fields fall back to "", 0, false or null.
            result.funId = json.getString("fun_id");
            result.stId = json.getString("st_id");
            result.rule = json.optString("rule");
            result.action = json.getString("action");
            result.picUrl = json.optString("picUrl");
            JSONObject oTime = json.optJSONObject("time");
            // An empty "time" object leaves both bounds null, the same as no object; a missing
            // "$gte" or "$lte" inside a non-empty one gives "".
            if(null != oTime && oTime.length() > 0) {
                result.timeStart = oTime.optString("$gte");
                result.timeEnd = oTime.optString("$lte");
            }
            result.haveEntered = json.optInt("haveEntered");
            result.showTimes = json.optInt("showTimes");
            result.showInterval = json.optInt("showInterval");

            // parse node title
            result.titleMap = parseStringMap(json.optJSONObject("title"));
            // parse node desc
            result.descMap = parseStringMap(json.optJSONObject("desc"));
            // btnText
            result.btnTextMap = parseStringMap(json.optJSONObject("btnText"));

            result.showBluePoint = json.optBoolean("showBluePoint");

            result.interval4BP = json.optLong("interval4BP");
            return result;
        }
    }

    @Override
    public String toString() {
        // Builds JSON with the same keys fromJson reads. It leaves out empty strings, the time
        // object when both bounds are empty, and maps with no entries; the numeric and boolean
        // fields are always written.
        JSONObject json = new JSONObject();
        try {
            if (isNotEmpty(funId)) {
                json.put("fun_id", funId);
            }
            if (isNotEmpty(stId)) {
                json.put("st_id", stId);
            }
            if (isNotEmpty(rule)) {
                json.put("rule", rule);
            }
            if (isNotEmpty(action)) {
                json.put("action", action);
            }
            if (isNotEmpty(picUrl)) {
                json.put("picUrl", picUrl);
            }

            if (isNotEmpty(timeStart) || isNotEmpty(timeEnd)) {
                JSONObject time = new JSONObject();
                if (isNotEmpty(timeStart)) {
                    time.put("$gte", timeStart);
                }
                if (isNotEmpty(timeEnd)) {
                    time.put("$lte", timeEnd);
                }
                json.put("time", time);
            }
            json.put("haveEntered", haveEntered);
            json.put("showTimes", showTimes);
            json.put("showInterval", showInterval);

            JSONObject titleJson = toJsonObject(titleMap);
            if(null != titleJson && titleJson.length() > 0) {
                json.put("title", titleJson);
            }

            JSONObject desJson = toJsonObject(descMap);
            if(null != desJson && desJson.length() > 0) {
                json.put("desc", desJson);
            }

            JSONObject btnTextJson = toJsonObject(btnTextMap);
            if(null != btnTextJson && btnTextJson.length() > 0) {
                json.put("btnText", btnTextJson);
            }

            json.put("showBluePoint", showBluePoint);
            json.put("interval4BP", interval4BP);
        } catch (Exception ex) {
            // A failing put is logged, and the JSON built up to that point is still returned.
            FileLogger.info("to json failed:" + ex.getMessage());
        }
        // The full text is logged on every call before it is returned.
        FileLogger.info("dev:toString:" + json.toString());
        return json.toString();
    }

    /**
     * Returns null rather than an empty object for a null or empty map, which is why each caller
     * checks for null before adding the key.
     */
    private static JSONObject toJsonObject(HashMap<String, String> map) throws JSONException {
        JSONObject result = null;
        int size = 0;
        if(null != map && map.size() > 0) {
            size = map.size();
        }
        if(size > 0) {
            result = new JSONObject();
            for(String key : map.keySet()) {
                result.put(key, map.get(key));
            }
        }
        return result;
    }

    private static boolean isNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * Keeps only non-empty values, with keys as given, including the empty key from the class
     * comment; e.g. {"en":"Hi","zh-CN":""} gives {en=Hi}. A null or empty object gives null, but
     * an object whose values are all empty gives an empty map.
     */
    private static HashMap parseStringMap(JSONObject json) {
        int length = json == null || json.length() == 0 ? 0 : json.length();
        if (length > 0) {
            HashMap<String, String> map = new HashMap(length);
            Iterator it = json.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = json.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    map.put(key, value);
                }
            }
            return map;
        } else {
            return null;
        }
    }

    /**
     * Layout is: class name, version 1, five strings, the two time bounds, haveEntered, showTimes,
     * showInterval, the three maps, showBluePoint and interval4BP. readExternal reads in exactly
     * this order, so any change must be made on both sides together.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);
        // writeUTF rejects null, so these five strings must be set; fromJson fills them with
        // getString or optString, neither of which returns null.
        out.writeUTF(funId);
        out.writeUTF(stId);
        out.writeUTF(rule);
        out.writeUTF(action);
        out.writeUTF(picUrl);
        out.writeUTF(timeStart == null ? "" : timeStart);
        out.writeUTF(timeEnd == null ? "" : timeEnd);
        out.writeInt(haveEntered);
        out.writeInt(showTimes);
        out.writeInt(showInterval);

        writeMap(out, titleMap);
        writeMap(out, descMap);
        writeMap(out, btnTextMap);

        out.writeBoolean(showBluePoint);
        out.writeLong(interval4BP);
    }

    /**
     * Each map is stored as a count followed by key-value pairs, and a null map writes count 0.
     * HashMap iteration order is not fixed, so equal maps may be written with their pairs in
     * different orders.
     */
    private void writeMap(ObjectOutput out, HashMap<String, String> map) throws IOException {
        int size = map == null ? 0 : map.size();
        out.writeInt(size);
        if (size > 0) {
            for (String key : map.keySet()) {
                out.writeUTF(key);
                out.writeUTF(map.get(key));
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        int internalVersion = in.readInt();
        // Versions 0 and 1 are accepted with one layout; writeExternal always writes 1.
        if (internalVersion < 0 || internalVersion > 1) {
            throw new RuntimeException("bad version code from stream");
        }
        this.funId = in.readUTF();
        this.stId = in.readUTF();
        this.rule = in.readUTF();
        this.action = in.readUTF();
        this.picUrl = in.readUTF();
        this.timeStart = in.readUTF();
        this.timeEnd = in.readUTF();
        this.haveEntered = in.readInt();
        this.showTimes = in.readInt();

        this.showInterval = in.readInt();

        // A stored count of 0 reads back as a null map, matching how writeMap stores a null map.
        int size = in.readInt();
        if(size > 0) {
            this.titleMap = new HashMap<String, String>();
            readMap(in, size, this.titleMap);
        } else {
            this.titleMap = null;
        }

        size = in.readInt();
        if(size > 0) {
            this.descMap = new HashMap<String, String>();
            readMap(in, size, this.descMap);
        } else {
            this.descMap = null;
        }

        size = in.readInt();
        if(size > 0) {
            this.btnTextMap = new HashMap<String, String>();
            readMap(in, size, this.btnTextMap);
        } else {
            this.btnTextMap = null;
        }

        this.showBluePoint = in.readBoolean();
        this.interval4BP = in.readLong();
    }

    /**
     * Reads size pairs, key first and then value, in the order writeMap wrote them; a repeated key
     * keeps the last value.
     */
    private void readMap(ObjectInput in, int size, HashMap<String, String> map) throws IOException {
        for(int i = 0; i < size; i++) {
            map.put(in.readUTF(), in.readUTF());
        }
    }
}
