/*
 * Describes one listed function config: its name, url, md5, mtime and an optional extra string,
 * plus a sub-config parsed from a downloaded body. fromJson fills only the header fields from a
 * listing object and never sets subConfig. parseSubConfig turns the response bytes for a known
 * name into the matching FunctionBaseSubConfig subclass, which is the object that belongs in
 * subConfig. writeExternal and readExternal store the whole entry, and on read the sub-config
 * class is chosen from the entry's name, so that name must be one the read side knows whenever a
 * sub-config is present.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能配置实体类
 * 提供配置属性值
 *  name        : 配置的名称
 *  url         : 配置的链接
 *  md5         : 配置的md5
 *  mtime       : 配置的时间戳
 */


public class FunctionConfigEntry implements Externalizable {

    /**
     * 配置的名称
     * ex: "keywords_emoji" 下雨表情规则配置名称
     */
    public String name;

    /**
     * 配置的链接
     */
    public String url;
    /**
     * 配置的md5
     */
    public String md5;
    /**
     * 配置的时间戳
     */
    public long mtime;

    /**
     * 不同的配置，子属性
     */
    public FunctionBaseSubConfig subConfig;

    /**
     * 附加字段
     */
    public String extra;

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Uses the same class-name check as the sub-configs, so an entry record and a sub-config
        // record cannot be taken for each other.
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        int internalVersion = in.readInt();
        // Version 1 records end after the sub-config; version 2 adds the extra string at the very
        // end.
        if (internalVersion < 1 || internalVersion > 2) {
            throw new RuntimeException("bad version code from stream");
        }
        // These come back exactly as written; because writeExternal passes them to writeUTF, they
        // are never null after a read.
        this.name = in.readUTF();
        this.url = in.readUTF();
        this.md5 = in.readUTF();
        this.mtime = in.readLong();
        // Cleared first so an entry stored without a sub-config reads back as null even on a
        // reused instance.
        this.subConfig = null;
        // This flag mirrors the one writeExternal writes; when it is true, the sub-config's own
        // class name and fields follow directly.
        if (in.readBoolean()){
            // Names are compared ignoring case here, while parseSubConfig matches them exactly, so
            // the two agree only for names spelled as listed.
            if ("keywords_emoji".equalsIgnoreCase(this.name)){
                EmoRainConfigEntry rainConfigEntry = new EmoRainConfigEntry();
                rainConfigEntry.readExternal(in);
                this.subConfig = rainConfigEntry;
               //支持升级配置
            }else if("ycup".equalsIgnoreCase(this.name)){
                AppUpdateConfigEntry appUpdateConfigEntry = new AppUpdateConfigEntry();
                appUpdateConfigEntry.readExternal(in);
                this.subConfig = appUpdateConfigEntry;
               //支持Howling Detecting
            }else if("yc_howling".equalsIgnoreCase(this.name)){
                HowlingDetectEntry howlingDetectEntry = new HowlingDetectEntry();
                howlingDetectEntry.readExternal(in);
                this.subConfig = howlingDetectEntry;
                //AppDailyTrendingConfigEntry
            }else if("yc_dailytrending".equalsIgnoreCase(this.name)){
                DailyTrendingEntry trendingEntry = new DailyTrendingEntry();
                trendingEntry.readExternal(in);
                this.subConfig = trendingEntry;
                //YcRating
            }else if("yc_rate".equalsIgnoreCase(this.name)){
                YcRateConfigEntry rateConfigEntry = new YcRateConfigEntry();
                rateConfigEntry.readExternal(in);
                this.subConfig = rateConfigEntry;
            }else if ("yc_guide_ycteam_local_msg".equalsIgnoreCase(this.name)) {
                // All five guide names share the GuideConfigs layout, so each of these branches
                // reads the same class.
                GuideConfigs guideConfigs = new GuideConfigs();
                guideConfigs.readExternal(in);
                this.subConfig = guideConfigs;
            }else if ("yc_guide_in_callend".equalsIgnoreCase(this.name)) {
                GuideConfigs guideConfigs = new GuideConfigs();
                guideConfigs.readExternal(in);
                this.subConfig = guideConfigs;
            }else if ("yc_guide_local_notification".equalsIgnoreCase(this.name)) {
                GuideConfigs guideConfigs = new GuideConfigs();
                guideConfigs.readExternal(in);
                this.subConfig = guideConfigs;
            }else if ("yc_guide_discover_dialog".equalsIgnoreCase(this.name)) {
                GuideConfigs guideConfigs = new GuideConfigs();
                guideConfigs.readExternal(in);
                this.subConfig = guideConfigs;
            }else if ("yc_guide_discover_dialog_new_v1".equalsIgnoreCase(this.name)) {
                GuideConfigs guideConfigs = new GuideConfigs();
                guideConfigs.readExternal(in);
                this.subConfig = guideConfigs;
            }else {
                // Reached only when the flag is set for a name with no branch; the sub-config
                // bytes stay unread, so nothing after them could be read in step.
                throw new RuntimeException("no support current name of config:"+this.name);
            }

        }
        // Entries written before version 2 get a null extra, while a version 2 entry saved with a
        // null extra reads back as "".
        if(internalVersion >= 2){
            extra = in.readUTF();
        }else{
            extra = null;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        // This value must stay inside the range readExternal accepts, and it decides whether the
        // trailing extra string is read back.
        out.writeInt(2);
        out.writeUTF(name);
        out.writeUTF(url);
        out.writeUTF(md5);
        out.writeLong(mtime);
        // Only the flag is written when subConfig is null. Otherwise its bytes start with its own
        // class name, which must match the class readExternal picks from this entry's name, or the
        // read fails with ClassNotFoundException.
        boolean valid = null != this.subConfig;
        out.writeBoolean(valid);
       if (valid){
           subConfig.writeExternal(out);
       }
        // a function config has no extra: written empty, as writeUTF takes no null
        out.writeUTF(extra == null ? "" : extra);
    }
    /**
     * 基于json返回功能配置实体类
     *
     * @param jsonObject Json串数据
     * @return 功能配置实体类
     */
    public static FunctionConfigEntry fromJson(JSONObject jsonObject) {
        if(null == jsonObject) {
            return null;
        }
        if (jsonObject != null) {
            // optString gives "" for a missing name, so a listing item without one is rejected
            // before any other field is read.
            String name = jsonObject.optString("name");
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            try {
                // mtime and url are required: a missing or mistyped value throws JSONException and
                // the whole entry is dropped as null. md5 and extra are optional and default to
                // "".
                long mtime = jsonObject.getLong("mtime");
                String url = jsonObject.getString("url");
                String md5 = jsonObject.optString("md5");
                // subConfig stays null here; parseSubConfig builds it from a response body.
                FunctionConfigEntry result  = new FunctionConfigEntry();
                result.name = name;
                result.url = url;
                result.md5 = md5;
                result.mtime = mtime;
                // written with the entry (writeExternal), so it must not stay null
                result.extra = jsonObject.optString("extra");
                return result;
            } catch (JSONException e) {
                // Missing fields are logged only when debug logging is on; null is returned either
                // way.
                if (DebugFlags.enabled) {
                    FileLogger.infoWithThrowable("Function config miss params. Config name : " + name, e);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * 解析配置体
     * @param name  配置名
     * @param response 配置体buffer
     * @return 解析后的配置体
     */
    public static FunctionBaseSubConfig parseSubConfig(String name, byte[] response) {
        // Null or empty bytes return null before any name is checked.
        if (null == response || response.length == 0){
            return null;
        }
        // Names are matched exactly and case-sensitively. A name without a branch, or a branch
        // whose decoding or parsing throws, falls through to the final null.
        if (TextUtils.equals(name, "keywords_emoji")) {
            try {
                // Each branch decodes the bytes as UTF-8, logs the full raw text and hands it to
                // that class's own parser; here an empty JSON object gives null from
                // EmoRainConfigEntry.fromJson.
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get emo rain config::raw str :" + respStr);
                JSONObject rawConfig = new JSONObject(respStr);
                EmoRainConfigEntry emoRainConfigEntry = EmoRainConfigEntry.fromJson(rawConfig);
                return emoRainConfigEntry;
            } catch (Exception e) {
                FileLogger.info("Get emo rain config failed :" + e);
            }
            //升级信息
        } else if (TextUtils.equals(name, "ycup")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get app update config::raw str :" + respStr);
                JSONObject rawConfig = new JSONObject(respStr);
                AppUpdateConfigEntry appUpdateConfigEntry = AppUpdateConfigEntry.parse(rawConfig);
                return appUpdateConfigEntry;
            } catch (Exception e) {
                FileLogger.info("Get app update config failed :" + e);
            }
        } else if (TextUtils.equals(name, "yc_howling")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get howling detect config::raw str :" + respStr);
                JSONObject rawConfig = new JSONObject(respStr);
                HowlingDetectEntry howlingDetectEntry = HowlingDetectEntry.fromJson(rawConfig);
                return howlingDetectEntry;
            } catch (Exception e) {
                FileLogger.info("Get howling detect config failed: " + e);
            }
        } else if (TextUtils.equals(name, "yc_dailytrending")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get app daily trending config::raw str :" + respStr);
                JSONObject rawConfig = new JSONObject(respStr);
                DailyTrendingEntry dailyTrendingEntry = DailyTrendingEntry.parse(rawConfig);
                return dailyTrendingEntry;
            } catch (Exception e) {
                FileLogger.info("Get app daily trending config failed :" + e);
            }
        } else if (TextUtils.equals(name, "yc_rate")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get app rate config::raw str :" + respStr);
                JSONObject rawConfig = new JSONObject(respStr);
                YcRateConfigEntry appRateConfigEntry = YcRateConfigEntry.fromJson(rawConfig);
                return appRateConfigEntry;
            } catch (Exception e) {
                FileLogger.info("Get app rate config failed :" + e);
            }
        }else if (TextUtils.equals(name, "yc_guide_ycteam_local_msg")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get guide config 4 ycteam ::raw str :" + respStr);

                // The guide branches pass the raw string rather than a JSONObject, because
                // GuideConfigs.parse accepts either a single object or an array of them.
                GuideConfigs configs = GuideConfigs.parse(respStr);
                return configs;
            } catch (Exception e) {
                FileLogger.info("Get guide config 4  ycteam config failed :" + e);
            }
        }else if (TextUtils.equals(name, "yc_guide_in_callend")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get guide config 4 callend ::raw str :" + respStr);

                GuideConfigs configs = GuideConfigs.parse(respStr);
                return configs;
            } catch (Exception e) {
                FileLogger.info("Get guide config 4 callend failed :" + e);
            }
        }else if (TextUtils.equals(name, "yc_guide_local_notification")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get guide config 4 local noti ::raw str :" + respStr);

                GuideConfigs configs = GuideConfigs.parse(respStr);
                return configs;
            } catch (Exception e) {
                FileLogger.info("Get guide config 4 local noti failed :" + e);
            }
        }else if (TextUtils.equals(name, "yc_guide_discover_dialog")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get guide config 4 discover dialog::raw str :" + respStr);

                GuideConfigs configs = GuideConfigs.parse(respStr);
                return configs;
            } catch (Exception e) {
                FileLogger.info("Get guide config 4 discover dialog failed :" + e);
            }
        }else if (TextUtils.equals(name, "yc_guide_discover_dialog_new_v1")) {
            try {
                String respStr = new String(response, "UTF-8");
                FileLogger.info("Get guide config 4 discover dialog::raw str :" + respStr);

                GuideConfigs configs = GuideConfigs.parse(respStr);
                return configs;
            } catch (Exception e) {
                FileLogger.info("Get guide config 4 discover dialog failed :" + e);
            }
        }
        // Reached for unknown names and after any caught failure, so callers get null instead of
        // an exception.
        return null;
    }
}
