/*
 * Holds the emoji rain rules as an ordered list of named orders, each mapping keys to ordered sets
 * of keyword strings. fromJson builds the list from a JSON object whose "orders" array names the
 * sibling objects to read and fixes their order. writeExternal and readExternal store it as class
 * name, version and order count, then each order through EmoRainOrder.writeTo and readFrom. Both
 * sides must keep the same field order, and FunctionConfigEntry creates this class when reading an
 * entry named "keywords_emoji".
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下雨表情配置
 * 说明:每一条规则对应多个key, 而每一个key对应一个关键词Set
 */
public class EmoRainConfigEntry extends FunctionBaseSubConfig {
    /**
     * 存储规则列表,顺序与配置中orders数组一致
     */
    public List<EmoRainOrder> orders = new ArrayList<EmoRainOrder>();

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The leading class name stops bytes written by another sub-config class from being read
        // as this one; a mismatch throws before any field is read.
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        int internalVersion = in.readInt();
        // Versions 0 and 1 share one layout here, so both are accepted, while writeExternal always
        // writes 1.
        if (internalVersion < 0 || internalVersion > 1) {
            throw new RuntimeException("Bad version code read: " + internalVersion);
        }
        int orderSize = in.readInt();
        // Orders are appended to the existing list, so this expects a fresh instance whose list is
        // still empty, as FunctionConfigEntry.readExternal provides.
        for (int i = 0;i < orderSize;i++){
            EmoRainOrder order = new EmoRainOrder();
            order.readFrom(in);
            orders.add(order);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);
        // A null list is written as count 0, which readExternal turns back into an empty list, not
        // null.
        int size = orders == null ? 0 : orders.size();
        out.writeInt(size);
        if (size > 0) {
            for (EmoRainOrder emoRainOrder : orders) {
                emoRainOrder.writeTo(out);
            }
        }
    }

    /**
     * 基于json返回emo雨配置
     *
     * @param jsonObject JSON Json串数据
     * @return 下雨规则配置类
     */
    public static EmoRainConfigEntry fromJson(JSONObject jsonObject) {
        // An empty object gives null, but a non-empty one always gives an instance, possibly with
        // no orders.
        if(null == jsonObject || jsonObject.length() == 0) {
            return null;
        } else {
            EmoRainConfigEntry result = new EmoRainConfigEntry();
            try {
                // Expected shape is, for example,
                // {"orders":["a","b"],"a":{"k1":["x","y"]},"b":{...}}. A missing "orders" key, a
                // non-string name or a name with no matching object throws; the catch logs it and
                // keeps the orders parsed before the failure.
                JSONArray orders = jsonObject.getJSONArray("orders");
                for (int i = 0;i < orders.length();i++){
                    String orderName = (String)orders.get(i);
                    FileLogger.info("init emo rain config order:"+orderName);
                    JSONObject orderJsonObject =  jsonObject.getJSONObject(orderName);
                    EmoRainOrder emoRainOrder = EmoRainOrder.fromJson(orderName,orderJsonObject);
                    // An order whose object is empty comes back null and is skipped.
                    if (emoRainOrder != null){
                        result.orders.add(emoRainOrder);
                    }
                }
            }catch (Exception e){
                FileLogger.info("init emo rain config failed:"+e);
            }
            return result;
        }
    }

    /**
     * One named rule; keywordSets keeps its keys in insertion order through LinkedHashMap.
     */
    public static class EmoRainOrder {
        /**
         * name:表情下雨的名字
         */
        public String name;
        /**
         * 关键字集合
         */
        public Map<String,Set<String>> keywordSets = new LinkedHashMap<>();

        /**
         * Reads the layout writeTo produces: name, key count, then for each key the key, its word
         * count and the words. The counts drive the loops, so a truncated stream ends in an
         * IOException.
         */
        public void readFrom(ObjectInput in) throws IOException {
            this.name = in.readUTF();
            int setCount = in.readInt();
            for (int i = 0;i < setCount;i++){
                String key = in.readUTF();
                int keyCount = in.readInt();
                LinkedHashSet<String> groups = new LinkedHashSet<>(keyCount);
                for (int j =0;j < keyCount;j++){
                    groups.add(in.readUTF());
                }
                keywordSets.put(key,groups);
            }
        }

        /**
         * name goes through writeUTF, which rejects null, so an order needs a name before it is
         * written; fromJson and readFrom both set one.
         */
        public void writeTo(ObjectOutput out) throws IOException {
            out.writeUTF(this.name);
            int size = keywordSets == null ? 0 : keywordSets.size();
            out.writeInt(size);
            if (size > 0){
                for (Map.Entry<String,Set<String>> keySet:keywordSets.entrySet()){
                    out.writeUTF(keySet.getKey());
                    // The cast holds for sets stored by fromJson or readFrom, which both insert
                    // LinkedHashSet values.
                    LinkedHashSet<String> groups = (LinkedHashSet<String>)keySet.getValue();
                    out.writeInt(groups.size());
                    for (String group:groups){
                        out.writeUTF(group);
                    }
                }
            }
        }

        /**
         * 解析某条下雨规则的配置
         * @param name 规则名
         * @param jsonObject 配置文件
         * @return 解析成功的配置
         */
        public static EmoRainOrder fromJson(String name,JSONObject jsonObject){
            // Returns null for an empty name or empty object, which EmoRainConfigEntry.fromJson
            // treats as an order to skip.
            if(TextUtils.isEmpty(name) || null == jsonObject || jsonObject.length() == 0) {
                return null;
            } else {
                EmoRainOrder result = new EmoRainOrder();
                //初始化name
                result.name = name;
                //初始化关键字集合
                Iterator<String> keyIterator = jsonObject.keys();
                while (keyIterator.hasNext()){
                    // The try sits inside the loop, so a key whose value is not an array is logged
                    // and skipped while later keys are still read. The order is returned even if
                    // every key fails, with an empty map.
                    try{
                        String key = keyIterator.next();
                        JSONArray value = jsonObject.getJSONArray(key);
                        LinkedHashSet<String> synonyms = new LinkedHashSet<>();
                        for (int i =0;i < value.length();i++){
                            String synonymO = value.optString(i);
                            // The set drops repeated words and keeps first-seen order, e.g.
                            // ["x","y","x"] becomes {x, y}.
                            synonyms.add(synonymO);
                        }
                        result.keywordSets.put(key,synonyms);
                    }catch (Exception e){
                        FileLogger.info("failed to get EmoRainConfig formJSON :"+e);
                    }
                }
                return result;
            }
        }

    }
}
