/*
 * Builds update rules from a JSON config and persists them, together with the app's
 * update-reminder state, through an object stream. parse walks the "android" object and turns each
 * numeric key and its object into an UpdateRule, stored in a sparse array under that key.
 * writeExternal emits the class name, version 1, the rule count, each rule through
 * UpdateRule.writeFields, then the reminder fields. readExternal must consume the same items in
 * the same order, rebuilding each rule with readFields and keying it by its updateType.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.Pair2;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdateConfigEntry extends FunctionBaseSubConfig {

    /**
     * Rules keyed by updateType; a second rule with the same type replaces the first, since
     * SparseArray.put overwrites.
     */
    public SparseArray<UpdateRule> rules;

    public int remindMode;

    public int lastDialogVersionCode;

    public int lastDialogType;

    public int primaryHintVersionCode;

    public int secondaryHintVersionCode;

    public int lastUpdateType;

    public int lastUpdateVersionCode;

    public long lastShowTime;

    /**
     * 更新时间
     */
    public long lastUpdateTime;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        // The stream must begin with this exact class name; a different name raises
        // ClassNotFoundException before anything else is read.
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " +getClass().getName()
                    +", got: " + className);
        }

        // Versions 0 and 1 both pass and are read the same way; any other value aborts with a
        // RuntimeException.
        int v = input.readInt();
        if (v < 0 || v > 1) {
            throw new RuntimeException("Bad version code read: " + v);
        }

        // 读取更新渠道对象
        int levelSize = input.readInt();
        // A count of zero or less leaves rules null rather than empty.
        if (levelSize > 0) {
            rules = new SparseArray<>(levelSize);
            for (int i = 0; i < levelSize; ++i) {
                UpdateRule level = new UpdateRule();
                level.readFields(input);
                FileLogger.info("read update config size:"+levelSize+"_i:"+i+"_level:"+level.updateType);
                rules.put(level.updateType, level);
            }
        }

        // These scalar fields follow the last rule and must keep the exact order used in
        // writeExternal, or every later value is read from the wrong bytes.
        lastUpdateTime = input.readLong();
        remindMode = input.readInt();
        lastDialogVersionCode = input.readInt();
        lastDialogType = input.readInt();
        primaryHintVersionCode = input.readInt();
        secondaryHintVersionCode = input.readInt();
        lastUpdateType = input.readInt();
        lastUpdateVersionCode = input.readInt();
        lastShowTime = input.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(1);

        // 保存升级渠道配置
        int levelSize = rules == null ? 0 : rules.size();
        // Written before the rules so that readExternal knows how many UpdateRule records to read
        // back.
        output.writeInt(levelSize);
        if (levelSize > 0) {
            for (int i = 0; i < levelSize; ++i) {
                UpdateRule level = rules.valueAt(i);
                if (level == null) continue;
                FileLogger.info("write update config size:"+levelSize+"||i:"+i+"||level:"+level.updateType);
                level.writeFields(output);
            }
        }

        output.writeLong(lastUpdateTime);
        output.writeInt(remindMode);
        output.writeInt(lastDialogVersionCode);
        output.writeInt(lastDialogType);
        output.writeInt(primaryHintVersionCode);
        output.writeInt(secondaryHintVersionCode);
        output.writeInt(lastUpdateType);
        output.writeInt(lastUpdateVersionCode);
        output.writeLong(lastShowTime);
    }

    public static AppUpdateConfigEntry parse(JSONObject json) {
        // A null or empty object yields null rather than an entry with no rules.
        if (json == null || json.length() <= 0) return null;

        AppUpdateConfigEntry entry = null;
        try {
            // Each key under "android" must be an integer string such as "2"; Integer.valueOf
            // turns it into the rule's update type and SparseArray key. Any exception, including a
            // missing "android" object or a non-numeric key, is caught and logged, and the entry
            // is still returned with the rules gathered so far.
            JSONObject android = json.optJSONObject("android");
            entry = new AppUpdateConfigEntry();
            entry.rules = new SparseArray<>();
            Iterator<String> keys = android.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject updateChannel = android.optJSONObject(key);
                // Keys whose value is not a non-empty object are skipped.
                if (updateChannel == null || updateChannel.length() <= 0) continue;
                UpdateRule config = UpdateRule.parse(Integer.valueOf(key), updateChannel);
                FileLogger.info("parse app update config item level:"+config.updateType);
                if (config == null) continue;
                entry.rules.put(Integer.valueOf(key), config);
            }
        } catch (Exception e) {
            FileLogger.info("parse app update config happen error:"+e);
        }

        return entry;
    }

    /**
     * One update rule: the target version, the URLs, the reminder interval in milliseconds, the
     * message title and content, and optional filters on OS SDK levels and on app version ranges
     * held as (min, max) pairs.
     */
    public static class UpdateRule {

        public int updateType;
        public int versionCode;

        public String marketUrl;
        public String updateUrl;
        public String downloadUrl;
        public long showInterval;

        public String title;
        public String content;

        public Set<Integer> sdkLevels;
        public Set<Pair2<Integer, Integer>> versionRanges;

        /**
         * Reads the fields in the order writeFields wrote them; both set sizes come before either
         * set's items, and a size of zero leaves that set null.
         */
        public void readFields(ObjectInput input) throws IOException {
            updateType = input.readInt();
            versionCode = input.readInt();
            showInterval = input.readLong();
            marketUrl = input.readUTF();
            updateUrl = input.readUTF();
            downloadUrl = input.readUTF();
            title = input.readUTF();
            content = input.readUTF();

            int osVersionSize = input.readInt();
            int appVersionSize = input.readInt();
            if (osVersionSize > 0) {
                sdkLevels = new LinkedHashSet<>(osVersionSize);
                for (int i = 0; i < osVersionSize; ++i) {
                    int ver = input.readInt();
                    sdkLevels.add(ver);
                }
            }
            if (appVersionSize > 0) {
                versionRanges = new LinkedHashSet<>(appVersionSize);
                for (int i = 0; i < appVersionSize; ++i) {
                    // Each range is two ints, first then second, matching the min-then-max order
                    // that parse builds.
                    int from = input.readInt();
                    int to = input.readInt();
                    Pair2<Integer, Integer> range = new Pair2<>(from, to);
                    versionRanges.add(range);
                }
            }
        }

        /**
         * Each string goes through writeUTF, so all five must be non-null before this call; parse
         * fills them from optString, which gives "" rather than null for a missing key.
         */
        public void writeFields(ObjectOutput output) throws IOException {
            output.writeInt(updateType);
            output.writeInt(versionCode);
            output.writeLong(showInterval);
            output.writeUTF(marketUrl);
            output.writeUTF(updateUrl);
            output.writeUTF(downloadUrl);
            output.writeUTF(title);
            output.writeUTF(content);

            // A null set is written as size zero, which readFields turns back into null.
            int osVersionSize = sdkLevels == null ? 0 : sdkLevels.size();
            int appVersionSize = versionRanges == null ? 0 : versionRanges.size();
            output.writeInt(osVersionSize);
            output.writeInt(appVersionSize);

            if (osVersionSize > 0) {
                for (Integer osVer : sdkLevels) {
                    output.writeInt(osVer);
                }
            }
            if (appVersionSize > 0) {
                for (Pair2<Integer, Integer> range : versionRanges) {
                    output.writeInt(range.first);
                    output.writeInt(range.second);
                }
            }
        }

        /**
         * Returns null for a null or empty object; otherwise it returns a rule even if parsing
         * throws part-way, with the fields set up to that point. level becomes updateType.
         */
        public static UpdateRule parse(int level, JSONObject json) {
            if (json == null || json.length() == 0) return null;

            UpdateRule config = new UpdateRule();

            try {
                JSONObject filter = json.optJSONObject("filter");
                if (filter != null && filter.length() > 0) {
                    // optJSONArray gives null if the key is absent, so a filter without "osver" or
                    // "appver" leaves that set null.
                    JSONArray osvers = filter.optJSONArray("osver");
                    if (osvers != null && osvers.length() > 0) {
                        config.sdkLevels = new LinkedHashSet<>();
                        for (int i = 0; i < osvers.length(); ++i) {
                            Object obj = osvers.opt(i);
                            // Only integer elements are kept: an entry such as the string "21" is
                            // skipped, and duplicates collapse in the set, which keeps first-seen
                            // order.
                            if (obj == null || !(obj instanceof Integer)) continue;
                            config.sdkLevels.add((Integer) obj);
                        }
                    }

                    JSONArray appvers = filter.optJSONArray("appver");
                    if (appvers != null && appvers.length() > 0) {
                        config.versionRanges = new LinkedHashSet<>();
                        for (int i = 0; i < appvers.length(); ++i) {
                            JSONObject o = appvers.optJSONObject(i);
                            if (o == null || o.length() <= 0) continue;
                            // A missing "max" or "min" gives 0, so {"min": 100} becomes the range
                            // (100, 0).
                            int max = o.optInt("max");
                            int min = o.optInt("min");
                            Pair2<Integer, Integer> range = new Pair2<>(min, max);
                            config.versionRanges.add(range);
                        }
                    }
                }

                config.updateType = level;
                // optInt and optString give 0 and "" for missing keys, so absent URLs stay empty
                // and are trimmed only when non-empty.
                config.versionCode = json.optInt("target_version");
                config.marketUrl = json.optString("update_market_url");
                if (!TextUtils.isEmpty(config.marketUrl)) {
                    config.marketUrl = config.marketUrl.trim();
                }
                config.updateUrl = json.optString("update_web_url");
                if (!TextUtils.isEmpty(config.updateUrl)) {
                    config.updateUrl = config.updateUrl.trim();
                }
                config.downloadUrl = json.optString("download_url");
                if (!TextUtils.isEmpty(config.downloadUrl)) {
                    config.downloadUrl = config.downloadUrl.trim();
                }
                int interval = json.optInt("remind_interval");
                // A zero or negative interval leaves showInterval at 0. Example: 24 hours gives
                // 24 * 3,600,000 = 86,400,000 ms. The long literal keeps the product from
                // overflowing, which int arithmetic would do above 596 hours.
                if (interval > 0) {
                    // hours to milliseconds
                    config.showInterval = interval * 3600000L;
                }

                // Without a "message" object the title and content are set to empty strings, which
                // keeps them non-null for writeFields.
                JSONObject msgObj = json.optJSONObject("message");
                if (msgObj != null) {
                    config.title = msgObj.optString("title");
                    config.content = msgObj.optString("description");
                } else {
                    config.title = "";
                    config.content = "";
                }
            } catch (Exception e) {
                FileLogger.info("parse filter data of the update config happen error:"+e);
            }

            return config;
        }
    }
}
