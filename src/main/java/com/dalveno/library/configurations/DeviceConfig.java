/*
 * Holds per-device audio and video tuning values (gains, filters, noise reduction, echo
 * cancellation, jitter, streams, video encoding) and keeps one process-wide instance of them in
 * the static cached field. getInstance builds it on first use through loadConfig, which tries a
 * debug file, then the settings key-value store, then asset configs, then program defaults.
 * saveConfig replaces the cached instance and persists it together with the current app version
 * code. updateFromServer periodically fetches a new config on a background thread and saves it the
 * same way. Configs convert to and from JSON and serialize as a versioned Externalizable record,
 * and copyWithTag copies every field.
 */
package com.dalveno.library.configurations;

import ai.evroza.videochat.AudioEncodingThread;
import ai.evroza.videochat.DeviceConfigLoader;
import ai.evroza.videochat.KeyValueStore;
import ai.evroza.videochat.LoginAnalytics;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.Md5Util;
import ai.evroza.videochat.AppInfo;
import ai.evroza.videochat.Preferences;
import ai.evroza.videochat.SettingsService;
import ai.evroza.videochat.StorageDirs;
import ai.evroza.videochat.TimeZoneInfo;

import android.os.Build;

import com.dalveno.library.entry.LoginEntry;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfig implements Externalizable {

    /**
     * Process-wide instance, set by getInstance and replaced by saveConfig, both of which run
     * under the class lock.
     */
    static DeviceConfig cached = null;
    /**
     * When set, loadConfig first looks for device.json in the app directory; this is a separate
     * flag from DeviceConfigLoader.debugMode, which the other methods check.
     */
    public static boolean debugMode;
    /**
     * Enables the plain-text JSON asset step in loadConfig; when false, loading goes straight from
     * the kvs to the packed asset config.
     */
    public static boolean loadAssetConfig = false;

    /**
     * Origin marker: "debug" (never persisted by saveConfig), "assets", or the hash of the JSON
     * text parsed by parseJson.
     */
    public String tag = null;
    /**
     * Millisecond timestamp of the last server update attempt; configs built locally carry -1, so
     * updateFromServer treats them as due immediately.
     */
    public long updateTime = -1;

    public String deviceModel = null;
    public String deviceName = null;
    public String osFingerPrint = null;
    public int clientVersion = 0;

    public int recordGain = 0;
    public int playGain = 0;

    public int recordLPF = 0;
    public int playLPF = 3;

    public int recordNR = 3;
    public int playNR = 0;

    public String defaultAEC = "aecm";
    public int defaultAecDelay = 20;
    public int defaultRecordPlayOffset = 8;
    public int defaultRecordPlayTolerance = 3;

    public int defaultAudioMode = 3;

    /**
     * parseJson caps both jitter values at 21000 when reading them from JSON.
     */
    public long recordJitterCtrl = 17000;
    public long playJitterCtrl = 17000;

    //  --> < 0 using default
    //  0: STREAM_VOICE_CALL
    //  1: STREAM_SYSTEM
    //  2: STREAM_RING
    //  3: STREAM_MUSIC
    //  4: STREAM_ALARM
    //  5: STREAM_NOTIFICATION
    //  6: STREAM_BLUETOOTH_SCO
    //  7: STREAM_SYSTEM_ENFORCED
    //  8: STREAM_DTMF
    public int recordStream = -1;
    /**
     * Accepted from JSON only in 0..5, a narrower range than recordStream's 0..8; any other value
     * becomes -1.
     */
    public int playStream = -1;

    public int recordGainHF = 0;
    public int playGainHF = 0;

    /**
     * Copied by copyWithTag and written by toJson, but neither parsed from JSON nor serialized by
     * writeExternal, so a config read back from the kvs carries "DEFAULT".
     */
    public String matchType = "DEFAULT";

    // video config
    public int videoLevel = 0;
    /**
     * parseJson fills the video fields with 0 or empty defaults rather than the program defaults.
     */
    public int videoPreviewWidth = 0;
    public int videoPreviewHeight = 0;
    public int videoFrameRate = 0;
    public int videoBitRate = 0;
    public String videoEncoderName = "";
    public String videoDecoderName = "";

    /**
     * Lazily loads on the first call; the class lock makes concurrent first callers share one
     * loadConfig result.
     */
    public synchronized static DeviceConfig getInstance() {
        if(cached == null) {
            cached = DeviceConfig.loadConfig();
        }
        return cached;
    }

    /**
     * Starts at most one server fetch per two-hour window, and does nothing at all in
     * DeviceConfigLoader debug mode or for version codes at or below 500.
     */
    public synchronized static void updateFromServer(
            final LoginEntry entry
    ) {
        if(DeviceConfigLoader.debugMode) {
            Logger.info("sdk mode: do not update device config from web");
            return;
        }

        if(AppInfo.getVersionCode() <= 500) {
            Logger.info("no need to update device config for debug/development version");
            return;
        }

        final DeviceConfig config = DeviceConfig.getInstance();
        final long now = System.currentTimeMillis();
        // Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
        final long d = 2 * 60 * 60 * 1000;

        Logger.info("check update for device config: " + config.updateTime + ", now: " + now);

        // Waits while the last attempt is within two hours and not in the future. Example:
        // updateTime 10:00 and now 11:30 give 90 elapsed minutes, so it logs a 30-minute wait and
        // returns. A clock set back before updateTime skips the wait.
        if(now - config.updateTime <= d && now >= config.updateTime) {
            Logger.info("wait for: " + ((config.updateTime + d - now) / 60000) + " min to update");
            return;
        }

        // update now
        config.updateTime = now;
        // The attempt time is stored and persisted before fetching, so calls in the next two hours
        // are skipped even if the fetch fails or returns nothing; config is the cached instance,
        // so this save keeps it cached.
        DeviceConfig.saveConfig(config);

        // The network fetch runs off the caller's thread; a non-null result replaces the cached
        // config through saveConfig, which takes the class lock at that point.
        new Thread() {
            @Override
            public void run() {
                DeviceConfig config = LoginAnalytics.fetchDeviceConfig(entry);
                if(config != null) {
                    DeviceConfig.saveConfig(config);
                } else {
                    Logger.info("device config not changed from server: " + TimeZoneInfo.formatNow());
                }
            }
        }.start();
    }

    /**
     * Tries sources in a fixed order and returns the first that yields a config: debug file, kvs,
     * plain JSON asset, packed asset, then program defaults. Asset configs are saved to the kvs;
     * debug and default configs are not.
     */
    private synchronized static DeviceConfig loadConfig() {
        final String build_model = android.os.Build.MODEL;
        final String build_device = android.os.Build.DEVICE;

        Logger.info("searching config for: model: [" + build_model + "], device: [" + build_device + "]");

        // add on: scan sd card build in debug
        if(debugMode) {
            // The debug file is used only if its clientVersion equals the running app's version
            // code, so a file left over from another build is ignored.
            File f = new File(StorageDirs.getAppDir(), "device.json");
            if(f.exists() && f.isFile()) {
                Logger.info("debug add on activated, scan config from sd card, check: " + f);

                DeviceConfig cfg = DeviceConfigLoader.loadConfigFile(f);
                if(cfg != null && cfg.clientVersion == AppInfo.getVersionCode()) {
                    cfg.tag = "debug";
                    Logger.info("config loaded from sd card: " + cfg.toJsonString());

                    // Using a debug config also switches AudioEncodingThread into debug actions.
                    AudioEncodingThread.debugActions = true;

                    // setup debug fields
                    cfg.deviceModel = Build.MODEL;
                    cfg.deviceName = Build.DEVICE;
                    cfg.osFingerPrint = Build.FINGERPRINT;
                    cfg.clientVersion = AppInfo.getVersionCode();

                    // The device fields are overwritten with live Build values and updateTime is
                    // reset to -1, so the file's own values for these have no effect.
                    cfg.updateTime = -1;
                    return cfg;
                }
            }
        }

        // try to load from kvs
        DeviceConfig kvsStored = null;
        try {
            // Any failure in the kvs lookup, including a failed cast, lands in the catch below and
            // falls through to the asset sources.
            SettingsService setSvc = (SettingsService) KeyValueStore.getInstance().get("dalveno.svc.settings");
            if(setSvc != null) {
                Preferences prefs = setSvc.getPreferences("dalveno.data.settings");
                if(prefs != null && prefs.contains("key_device_config")) {
                    kvsStored = (DeviceConfig) prefs.getExternalizable("key_device_config", null);

                    if(kvsStored != null) {
                        // check asset devcfg version
                        int assetver = prefs.getInt("key_device_config_asset_version", 0);
                        // The store keeps the version code that saved the config. A mismatch (for
                        // example 612 saved, 613 running) or a stored 500 discards the stored
                        // config so that assets are reloaded.
                        if(assetver != AppInfo.getVersionCode() || assetver == 500) {
                            Logger.info("it seems app updated or debug version, refresh device config from assets");

                            // delete from kvs
                            prefs.remove("key_device_config");
                            prefs.remove("key_device_config_asset_version");
                            kvsStored = null;
                        }
                    }
                }
            }
        } catch(Throwable ignore) {
            if(DeviceConfigLoader.debugMode) {
                Logger.info("unable to load device config from kvs, ignored");
            } else {
                Logger.infoWithThrowable("unable to load device config from kvs", ignore);
            }
            kvsStored = null;
        }

        // Returned without touching updateTime, so the stored value decides when updateFromServer
        // fetches next.
        if(kvsStored != null) {
            Logger.info("device config loaded from kvs");
            return kvsStored;
        }

        // if unable to load config from kvs, load from assets
        DeviceConfig assets = null;
        if(DeviceConfig.loadAssetConfig) {
            try {
                // Loading errors are swallowed; a null result falls through to the packed asset
                // step.
                assets = DeviceConfigLoader.loadJsonConfig();
            } catch(Exception ignore) {}
            if(assets != null) {
                // Stamped like the debug file, so the stored record carries the live device
                // identity and updateTime -1.
                assets.tag = "assets";
                assets.deviceModel = Build.MODEL;
                assets.deviceName = Build.DEVICE;
                assets.osFingerPrint = Build.FINGERPRINT;
                assets.clientVersion = AppInfo.getVersionCode();
                assets.updateTime = -1;
                Logger.info("load plain text device config from asset: " + assets.toJsonString());

                // save to kvs
                DeviceConfig.saveConfig(assets);
                return assets;
            }
        }

        // otherwise try the packed asset config
        try {
            // Reached when loadAssetConfig is false or the plain JSON attempt produced nothing.
            assets = DeviceConfigLoader.loadCfgConfig();
        } catch(Exception ignore) {}

        if(assets != null) {
            assets.tag = "assets";
            assets.deviceModel = Build.MODEL;
            assets.deviceName = Build.DEVICE;
            assets.osFingerPrint = Build.FINGERPRINT;
            assets.clientVersion = AppInfo.getVersionCode();
            assets.updateTime = -1;
            Logger.info("device config loaded");

            // save to kvs
            DeviceConfig.saveConfig(assets);
            return assets;
        }

        // load program default
        DeviceConfig defconfig = DeviceConfigLoader.getDefaultConfig();
        // Because the defaults are not stored, every later load without a stored or asset config
        // repeats the whole search.
        Logger.info("device config loaded from program defaults");

        // do NOT save default config to kvs
        return defconfig;
    }

    /**
     * Makes config the cached instance at once and returns the previous one, which is null if none
     * was cached. Debug-tagged configs stop there. Others are written to the kvs along with the
     * current version code, which loadConfig later compares. Storage errors are printed and
     * ignored, leaving the new config cached but not stored.
     */
    public synchronized static DeviceConfig saveConfig(
            DeviceConfig config
    ) {
        DeviceConfig oldtag = DeviceConfig.cached;
        DeviceConfig.cached = config;

        if("debug".equals(config.tag)) {
            Logger.info("do not write debug config to kvs");
            return oldtag;
        }

        try {
            SettingsService setSvc = (SettingsService) KeyValueStore.getInstance().get("dalveno.svc.settings");
            if(setSvc != null) {
                Preferences prefs = setSvc.getPreferences("dalveno.data.settings");
                if(prefs != null) {
                    prefs.putExternalizable("key_device_config", config);
                    prefs.putInt("key_device_config_asset_version", AppInfo.getVersionCode());
                }
            }
        } catch(Throwable ignore) {
            ignore.printStackTrace();
        }

        return oldtag;
    }

    /**
     * Returns null for text that isn't a JSON object; otherwise any field missing from the JSON
     * takes a default.
     */
    public static DeviceConfig fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return parseJson(jsonObject, json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static DeviceConfig parseJson(JSONObject jsonObject, String json) {
        int flag = 0;

        // init with program default
        DeviceConfig tmp = DeviceConfigLoader.getDefaultConfig();
        // Starting from a copy of the defaults means fields not read below, such as matchType,
        // keep the default config's values.
        DeviceConfig cfg = tmp.copyWithTag(Md5Util.sha1Utf8(json));
        cfg.tag = Md5Util.sha1Utf8(json);

        // NOTE: mark update time as now
        cfg.updateTime = System.currentTimeMillis();

        // Identity fields have no fallback: a missing key gives an empty string or 0.
        cfg.deviceModel = jsonObject.optString("deviceModel");
        cfg.deviceName = jsonObject.optString("deviceName");
        cfg.osFingerPrint = jsonObject.optString("osFingerPrint");
        cfg.clientVersion = jsonObject.optInt("clientVersion");

        // note extra gain first
        cfg.recordGain = jsonObject.optInt("extraRecordGain", 0);
        // A non-zero extra gain wins; 0 or a missing key falls back to recordGain, then to the
        // default. Example: extraRecordGain 4 with recordGain 2 gives 4, while extraRecordGain 0
        // with recordGain 2 gives 2.
        if(cfg.recordGain == 0) {
            cfg.recordGain = jsonObject.optInt("recordGain", tmp.recordGain);
        }

        // note extra gain first
        cfg.playGain = jsonObject.optInt("extraPlayGain", 0);
        // Same precedence for playback gain.
        if(cfg.playGain == 0) {
            cfg.playGain = jsonObject.optInt("playGain", tmp.playGain);
        }

        cfg.recordLPF = jsonObject.optInt("recordLPF", tmp.recordLPF);
        cfg.playLPF = jsonObject.optInt("playLPF", tmp.playLPF);
        cfg.recordNR = jsonObject.optInt("recordNR", tmp.recordNR);
        cfg.playNR = jsonObject.optInt("playNR", tmp.playNR);

        cfg.defaultAEC = jsonObject.optString("defaultAEC", tmp.defaultAEC);
        cfg.defaultAecDelay = jsonObject.optInt("defaultAecDelay", tmp.defaultAecDelay);
        cfg.defaultRecordPlayOffset = jsonObject.optInt("defaultRecordPlayOffset", tmp.defaultRecordPlayOffset);
        cfg.defaultRecordPlayTolerance = jsonObject.optInt("defaultRecordPlayTolerance", tmp.defaultRecordPlayTolerance);

        // Values -1, 0, 1 and 2 are kept as they are; any other value, for example 7, becomes 3.
        flag = jsonObject.optInt("defaultAudioMode", tmp.defaultAudioMode);
        switch(flag) {
            case -1:
                cfg.defaultAudioMode = -1;
                break;
            case 0:
                cfg.defaultAudioMode = 0;
                break;
            case 1:
                cfg.defaultAudioMode = 1;
                break;
            case 2:
                cfg.defaultAudioMode = 2;
                break;
            default:
                cfg.defaultAudioMode = 3;
                break;
        }

        // Falls back to the literal 17000, not the program default. Only an upper bound applies,
        // so 25000 becomes 21000 while negative values pass through.
        cfg.recordJitterCtrl = jsonObject.optLong("recordJitterCtrl", 17000);
        if(cfg.recordJitterCtrl > 21000) {
            cfg.recordJitterCtrl = 21000;
        }

        cfg.playJitterCtrl = jsonObject.optLong("playJitterCtrl", 17000);
        if(cfg.playJitterCtrl > 21000) {
            cfg.playJitterCtrl = 21000;
        }

        // Kept only in 0..8; for example 9 or -2 become -1, which the field's comment defines as
        // using the default.
        cfg.recordStream = jsonObject.optInt("recordStream", -1);
        if(cfg.recordStream > 8 || cfg.recordStream < 0) {
            cfg.recordStream = -1;
        }

        // Only 0..5 survive; 6, 7, 8 and anything else become -1.
        flag = jsonObject.optInt("playStream", -1);
        switch(flag) {
            case 0:
                cfg.playStream = 0;
                break;
            case 1:
                cfg.playStream = 1;
                break;
            case 2:
                cfg.playStream = 2;
                break;
            case 3:
                cfg.playStream = 3;
                break;
            case 4:
                cfg.playStream = 4;
                break;
            case 5:
                cfg.playStream = 5;
                break;
            default:
                cfg.playStream = -1;
                break;
        }

        // Must follow the gain lines: when the key is absent, the HF gains copy the gains resolved
        // above, so extraRecordGain 4 makes recordGainHF 4.
        cfg.recordGainHF = jsonObject.optInt("recordGainHF", cfg.recordGain);
        cfg.playGainHF = jsonObject.optInt("playGainHF", cfg.playGain);

        cfg.videoLevel = jsonObject.optInt("videoLevel", 0);
        cfg.videoPreviewWidth = jsonObject.optInt("videoPreviewWidth", 0);
        cfg.videoPreviewHeight = jsonObject.optInt("videoPreviewHeight", 0);
        cfg.videoFrameRate = jsonObject.optInt("videoFrameRate", 0);
        cfg.videoBitRate = jsonObject.optInt("videoBitRate", 0);
        cfg.videoEncoderName = jsonObject.optString("videoEncoderName", "");
        cfg.videoDecoderName = jsonObject.optString("videoDecoderName", "");

        return cfg;
    }

    /**
     * Also writes tag, matchType and Build.MANUFACTURER, which parseJson does not read back;
     * returns null if JSONObject rejects a value.
     */
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("tag", tag);
            obj.put("matchType", matchType);
            obj.put("deviceModel", deviceModel);
            obj.put("deviceName", deviceName);
            obj.put("osFingerPrint", osFingerPrint);
            obj.put("clientVersion", clientVersion);
            obj.put("manufacturer", Build.MANUFACTURER);

            obj.put("recordGain", recordGain);
            obj.put("playGain", playGain);
            obj.put("recordLPF", recordLPF);
            obj.put("playLPF", playLPF);
            obj.put("recordNR", recordNR);
            obj.put("playNR", playNR);

            obj.put("defaultAEC", defaultAEC);
            obj.put("defaultAecDelay", defaultAecDelay);
            obj.put("defaultRecordPlayOffset", defaultRecordPlayOffset);
            obj.put("defaultRecordPlayTolerance", defaultRecordPlayTolerance);

            obj.put("defaultAudioMode", defaultAudioMode);
            obj.put("recordJitterCtrl", recordJitterCtrl);
            obj.put("playJitterCtrl", playJitterCtrl);

            obj.put("recordStream", recordStream);
            obj.put("playStream", playStream);

            obj.put("recordGainHF", recordGainHF);
            obj.put("playGainHF", playGainHF);

            obj.put("videoLevel", videoLevel);
            obj.put("videoPreviewWidth", videoPreviewWidth);
            obj.put("videoPreviewHeight", videoPreviewHeight);
            obj.put("videoFrameRate", videoFrameRate);
            obj.put("videoBitRate", videoBitRate);
            obj.put("videoEncoderName", videoEncoderName);
            obj.put("videoDecoderName", videoDecoderName);

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when toJson failed.
     */
    public String toJsonString() {
        JSONObject obj = toJson();
        return obj == null ? null : obj.toString();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The stream begins with the class name and a format version, both written by
        // writeExternal; a different class name throws before any field is read.
        String tag = in.readUTF();
        if(!this.getClass().getName().equals(tag)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + tag);
        }

        // Only version 1 is understood, and fields must be read in exactly the order writeExternal
        // writes them.
        int ver = in.readInt();
        if(ver == 1) {
            this.tag = in.readUTF();
            this.updateTime = in.readLong();
            this.deviceModel = in.readUTF();
            this.deviceName = in.readUTF();
            this.osFingerPrint = in.readUTF();
            this.clientVersion = in.readInt();

            this.recordGain = in.readInt();
            this.playGain = in.readInt();
            this.recordLPF = in.readInt();
            this.playLPF = in.readInt();
            this.recordNR = in.readInt();
            this.playNR = in.readInt();

            this.defaultAEC = in.readUTF();
            this.defaultAecDelay = in.readInt();
            this.defaultRecordPlayOffset = in.readInt();
            this.defaultRecordPlayTolerance = in.readInt();

            this.defaultAudioMode = in.readInt();
            this.recordJitterCtrl = in.readLong();
            this.playJitterCtrl = in.readLong();
            this.recordStream = in.readInt();
            this.playStream = in.readInt();

            this.recordGainHF = in.readInt();
            this.playGainHF = in.readInt();

            this.videoLevel = in.readInt();

            this.videoPreviewWidth = in.readInt();
            this.videoPreviewHeight = in.readInt();
            this.videoFrameRate = in.readInt();
            this.videoBitRate = in.readInt();
            this.videoEncoderName = in.readUTF();
            this.videoDecoderName = in.readUTF();
        } else {
            throw new RuntimeException("bad version code from stream");
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the class name, version 1, then every field except matchType, in the order
        // readExternal expects. Strings go through writeUTF, which rejects null, so tag and the
        // device fields must be set before a config is written.
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        out.writeUTF(this.tag);
        out.writeLong(this.updateTime);
        out.writeUTF(this.deviceModel);
        out.writeUTF(this.deviceName);
        out.writeUTF(this.osFingerPrint);
        out.writeInt(this.clientVersion);

        out.writeInt(this.recordGain);
        out.writeInt(this.playGain);
        out.writeInt(this.recordLPF);
        out.writeInt(this.playLPF);
        out.writeInt(this.recordNR);
        out.writeInt(this.playNR);

        out.writeUTF(this.defaultAEC);
        out.writeInt(this.defaultAecDelay);
        out.writeInt(this.defaultRecordPlayOffset);
        out.writeInt(this.defaultRecordPlayTolerance);

        out.writeInt(this.defaultAudioMode);
        out.writeLong(this.recordJitterCtrl);
        out.writeLong(this.playJitterCtrl);
        out.writeInt(this.recordStream);
        out.writeInt(this.playStream);

        out.writeInt(this.recordGainHF);
        out.writeInt(this.playGainHF);

        out.writeInt(this.videoLevel);
        out.writeInt(this.videoPreviewWidth);
        out.writeInt(this.videoPreviewHeight);
        out.writeInt(this.videoFrameRate);
        out.writeInt(this.videoBitRate);
        out.writeUTF(this.videoEncoderName);
        out.writeUTF(this.videoDecoderName);
    }

    /**
     * Copies each field into a new instance under a new tag. Strings are shared, which String
     * immutability allows. A field added to the class has to be added here, in toJson, and in both
     * Externalizable methods.
     */
    public DeviceConfig copyWithTag(
            String newTag
    ) {
        DeviceConfig newcfg = new DeviceConfig();
        newcfg.tag = newTag;
        newcfg.updateTime = this.updateTime;
        newcfg.deviceModel = this.deviceModel;
        newcfg.deviceName = this.deviceName;
        newcfg.osFingerPrint = this.osFingerPrint;
        newcfg.clientVersion = this.clientVersion;

        newcfg.recordGain = this.recordGain;
        newcfg.playGain = this.playGain;
        newcfg.recordLPF = this.recordLPF;
        newcfg.playLPF = this.playLPF;
        newcfg.recordNR = this.recordNR;
        newcfg.playNR = this.playNR;

        newcfg.defaultAEC = this.defaultAEC;
        newcfg.defaultAecDelay = this.defaultAecDelay;
        newcfg.defaultRecordPlayOffset = this.defaultRecordPlayOffset;
        newcfg.defaultRecordPlayTolerance = this.defaultRecordPlayTolerance;

        newcfg.defaultAudioMode = this.defaultAudioMode;
        newcfg.recordJitterCtrl = this.recordJitterCtrl;
        newcfg.playJitterCtrl = this.playJitterCtrl;
        newcfg.recordStream = this.recordStream;
        newcfg.playStream = this.playStream;

        newcfg.recordGainHF = this.recordGainHF;
        newcfg.playGainHF = this.playGainHF;

        newcfg.matchType = this.matchType;

        newcfg.videoLevel = videoLevel;
        newcfg.videoPreviewWidth = videoPreviewWidth;
        newcfg.videoPreviewHeight = videoPreviewHeight;
        newcfg.videoFrameRate = videoFrameRate;
        newcfg.videoBitRate = videoBitRate;
        newcfg.videoEncoderName = videoEncoderName;
        newcfg.videoDecoderName = videoDecoderName;

        return newcfg;
    }

}
