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

/**
 * Update configuration keyed by level. Stream layout: class name, version, level count and level
 * entries, then the scalar fields. parse builds it from the "android" object of the JSON.
 */
public class AppUpdateConfigEntry extends FunctionBaseSubConfig {

    public SparseArray<UpdateLevelConfig> levelConfigs;

    public int forceUpdateLevel;

    public int minVersionCode;

    public int maxVersionCode;

    public int checkIntervalHours;

    public int retryCount;

    public int retryIntervalSeconds;

    public int reserved;

    public long configTimestamp;

    /**
     * 更新时间
     */
    public long updateTime;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        // The class-name header makes a stream written by another entry type fail with
        // ClassNotFoundException instead of being misread field by field.
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " +getClass().getName()
                    +", got: " + className);
        }

        int v = input.readInt();
        // Versions 0 and 1 are both accepted and read the same way.
        if (v < 0 || v > 1) {
            throw new RuntimeException("Bad version code read: " + v);
        }

        // 读取更新渠道对象
        int levelSize = input.readInt();
        // A count of zero or less leaves levelConfigs null rather than empty.
        if (levelSize > 0) {
            levelConfigs = new SparseArray<>(levelSize);
            for (int i = 0; i < levelSize; ++i) {
                UpdateLevelConfig level = new UpdateLevelConfig();
                level.readFields(input);
                FileLogger.info("read update config size:"+levelSize+"_i:"+i+"_level:"+level.level);
                // Entries are keyed by their own level, so if two entries share a level only the
                // last one read is kept.
                levelConfigs.put(level.level, level);
            }
        }

        // The scalar fields come after the level list, in the same order writeExternal uses.
        updateTime = input.readLong();
        forceUpdateLevel = input.readInt();
        minVersionCode = input.readInt();
        maxVersionCode = input.readInt();
        checkIntervalHours = input.readInt();
        retryCount = input.readInt();
        retryIntervalSeconds = input.readInt();
        reserved = input.readInt();
        configTimestamp = input.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(1);

        // 保存升级渠道配置
        int levelSize = levelConfigs == null ? 0 : levelConfigs.size();
        // A null map is written as count 0, and no entries follow.
        output.writeInt(levelSize);
        if (levelSize > 0) {
            for (int i = 0; i < levelSize; ++i) {
                UpdateLevelConfig level = levelConfigs.valueAt(i);
                if (level == null) continue;
                FileLogger.info("write update config size:"+levelSize+"||i:"+i+"||level:"+level.level);
                level.writeFields(output);
            }
        }

        output.writeLong(updateTime);
        output.writeInt(forceUpdateLevel);
        output.writeInt(minVersionCode);
        output.writeInt(maxVersionCode);
        output.writeInt(checkIntervalHours);
        output.writeInt(retryCount);
        output.writeInt(retryIntervalSeconds);
        output.writeInt(reserved);
        output.writeLong(configTimestamp);
    }

    /**
     * Returns null for null or empty JSON. Any failure while walking "android", including its
     * absence, is logged. The entry is still returned, possibly with an empty or partial level
     * map.
     */
    public static AppUpdateConfigEntry parse(JSONObject json) {
        if (json == null || json.length() <= 0) return null;

        AppUpdateConfigEntry entry = null;
        try {
            JSONObject android = json.optJSONObject("android");
            entry = new AppUpdateConfigEntry();
            entry.levelConfigs = new SparseArray<>();
            // Each key is a level number as a string. A non-numeric key makes Integer.valueOf
            // throw, and the remaining keys are skipped.
            Iterator<String> keys = android.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject updateChannel = android.optJSONObject(key);
                if (updateChannel == null || updateChannel.length() <= 0) continue;
                UpdateLevelConfig config = UpdateLevelConfig.parse(Integer.valueOf(key), updateChannel);
                FileLogger.info("parse app update config item level:"+config.level);
                if (config == null) continue;
                entry.levelConfigs.put(Integer.valueOf(key), config);
            }
        } catch (Exception e) {
            FileLogger.info("parse app update config happen error:"+e);
        }

        return entry;
    }

    /**
     * One update level. readFields and writeFields share one layout: scalars, both set sizes, the
     * os versions, then the (from, to) pairs.
     */
    public static class UpdateLevelConfig {

        public int level;
        public int targetVersion;

        public String marketUrl;
        public String webUrl;
        public String downloadUrl;
        public long remindInterval;

        public String messageTitle;
        public String messageDescription;

        public Set<Integer> osVersions;
        public Set<Pair2<Integer, Integer>> appVersionRanges;

        /**
         * Both set sizes are read before either set's values, matching writeFields.
         */
        public void readFields(ObjectInput input) throws IOException {
            level = input.readInt();
            targetVersion = input.readInt();
            remindInterval = input.readLong();
            marketUrl = input.readUTF();
            webUrl = input.readUTF();
            downloadUrl = input.readUTF();
            messageTitle = input.readUTF();
            messageDescription = input.readUTF();

            int osVersionSize = input.readInt();
            int appVersionSize = input.readInt();
            // A size of zero leaves the set null.
            if (osVersionSize > 0) {
                osVersions = new LinkedHashSet<>(osVersionSize);
                for (int i = 0; i < osVersionSize; ++i) {
                    int ver = input.readInt();
                    osVersions.add(ver);
                }
            }
            if (appVersionSize > 0) {
                appVersionRanges = new LinkedHashSet<>(appVersionSize);
                for (int i = 0; i < appVersionSize; ++i) {
                    int from = input.readInt();
                    int to = input.readInt();
                    Pair2<Integer, Integer> range = new Pair2<>(from, to);
                    appVersionRanges.add(range);
                }
            }
        }

        public void writeFields(ObjectOutput output) throws IOException {
            output.writeInt(level);
            output.writeInt(targetVersion);
            output.writeLong(remindInterval);
            // writeUTF throws on null, so these five strings must be non-null before writing.
            // optString gives "" for missing keys.
            output.writeUTF(marketUrl);
            output.writeUTF(webUrl);
            output.writeUTF(downloadUrl);
            output.writeUTF(messageTitle);
            output.writeUTF(messageDescription);

            int osVersionSize = osVersions == null ? 0 : osVersions.size();
            int appVersionSize = appVersionRanges == null ? 0 : appVersionRanges.size();
            output.writeInt(osVersionSize);
            output.writeInt(appVersionSize);

            if (osVersionSize > 0) {
                for (Integer osVer : osVersions) {
                    output.writeInt(osVer);
                }
            }
            if (appVersionSize > 0) {
                for (Pair2<Integer, Integer> range : appVersionRanges) {
                    output.writeInt(range.first);
                    output.writeInt(range.second);
                }
            }
        }

        /**
         * Returns null for null or empty JSON. A failure inside the try is logged and the partly
         * filled config is returned. Fields not reached yet, level included, keep their defaults.
         */
        public static UpdateLevelConfig parse(int level, JSONObject json) {
            if (json == null || json.length() == 0) return null;

            UpdateLevelConfig config = new UpdateLevelConfig();

            try {
                JSONObject filter = json.optJSONObject("filter");
                if (filter != null && filter.length() > 0) {
                    // getJSONArray throws if the key is absent, so a filter without "osver" or
                    // "appver" jumps to the catch block.
                    JSONArray osvers = filter.getJSONArray("osver");
                    if (osvers != null && osvers.length() > 0) {
                        config.osVersions = new LinkedHashSet<>();
                        for (int i = 0; i < osvers.length(); ++i) {
                            Object obj = osvers.opt(i);
                            // Only integer entries are kept; other JSON types are skipped.
                            if (obj == null || !(obj instanceof Integer)) continue;
                            config.osVersions.add((Integer) obj);
                        }
                    }

                    JSONArray appvers = filter.getJSONArray("appver");
                    if (appvers != null && appvers.length() > 0) {
                        config.appVersionRanges = new LinkedHashSet<>();
                        for (int i = 0; i < appvers.length(); ++i) {
                            JSONObject o = appvers.optJSONObject(i);
                            if (o == null || o.length() <= 0) continue;
                            // Missing bounds read as 0. The pair is stored as (min, max).
                            int max = o.optInt("max");
                            int min = o.optInt("min");
                            Pair2<Integer, Integer> range = new Pair2<>(min, max);
                            config.appVersionRanges.add(range);
                        }
                    }
                }

                config.level = level;
                config.targetVersion = json.optInt("target_version");
                config.marketUrl = json.optString("update_market_url");
                if (!TextUtils.isEmpty(config.marketUrl)) {
                    config.marketUrl = config.marketUrl.trim();
                }
                config.webUrl = json.optString("update_web_url");
                if (!TextUtils.isEmpty(config.webUrl)) {
                    config.webUrl = config.webUrl.trim();
                }
                config.downloadUrl = json.optString("download_url");
                if (!TextUtils.isEmpty(config.downloadUrl)) {
                    config.downloadUrl = config.downloadUrl.trim();
                }
                int interval = json.optInt("remind_interval");
                // A zero or negative interval leaves remindInterval at 0. Example: 24 hours gives
                // 24 * 3,600,000 = 86,400,000 ms. The long literal keeps the product from
                // overflowing, which int arithmetic would do above 596 hours.
                if (interval > 0) {
                    // hours to milliseconds
                    config.remindInterval = interval * 3600000L;
                }

                JSONObject msgObj = json.optJSONObject("message");
                if (msgObj != null) {
                    config.messageTitle = msgObj.optString("title");
                    config.messageDescription = msgObj.optString("description");
                }
            } catch (Exception e) {
                FileLogger.info("parse filter data of the update config happen error:"+e);
            }

            return config;
        }
    }
}
