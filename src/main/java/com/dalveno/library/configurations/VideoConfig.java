/*
 * Describes one set of video encoding parameters, such as level, preview size, frame rate, bit
 * rate and codec names, together with where it came from and the device and client version it was
 * made for. `getCurrent` lazily picks a process-wide config through `loadConfig`, which tries
 * these sources in order: a debug file, the key-value store, assets, and program defaults.
 * `replaceCurrent` swaps in a new config and persists it unless it came from the debug file. JSON
 * conversion covers the named fields only, while the binary Externalizable form (version 1) also
 * carries the two codec arrays.
 */
package com.dalveno.library.configurations;

import ai.evroza.videochat.AudioEncodingThread;
import ai.evroza.videochat.DeviceConfigLoader;
import ai.evroza.videochat.DigestUtil;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.KeyValueStore;
import ai.evroza.videochat.CachingPreferences;
import ai.evroza.videochat.PackageHelper;
import ai.evroza.videochat.SettingsService;
import ai.evroza.videochat.StorageDirs;
import ai.evroza.videochat.VideoConfigLoader;

import android.os.Build;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoConfig implements Externalizable {

    public int videoLevel = 0;
    public int previewWidth = 0;
    public int previewHeight = 0;
    public int frameRate = 0;
    public int bitRate = 0;
    public String encoderName = "";
    public String decoderName = "";

    // provider info
    public String source = null;
    /**
     * Set to -1 for configs taken from the debug file or assets; `fromJsonObject` stamps the
     * current time instead.
     */
    public long updateTime = -1;

    // device related info
    public String deviceModel = null;
    public String deviceName = null;
    public String osFingerprint = null;
    public int clientVersion = 0;

    /**
     * These two arrays travel only through the binary form. `toJson`, `fromJsonObject` and
     * `copyWithSource` ignore them, so a copy starts with empty arrays.
     */
    public String[] preferredCodecs = new String[0];
    public String[] fallbackCodecs = new String[0];

    // static helpers
    static VideoConfig current = null;

    /**
     * Loads only on the first call and then returns the cached object. The asset paths of
     * `loadConfig` already set `current` through `replaceCurrent`, which works because the class
     * lock is reentrant; the other paths rely on the assignment here.
     */
    public static synchronized VideoConfig getCurrent() {
        if (null == current) {
            // auto create
            current = loadConfig();
        }
        return current;
    }

    private static synchronized VideoConfig loadConfig() {
        FileLogger.info("searching config for: model: [" + Build.MODEL + "], device: [" + Build.DEVICE + "]");

        // debugging...
        if (VideoConfig.debugEnabled) {
            final File videoConfigFile = new File(StorageDirs.getAppDir(), "video.json");
            FileLogger.info("debug add on activated, scan config from sd card, check: " + videoConfigFile);
            if (videoConfigFile.exists() && videoConfigFile.isFile()) {
                final VideoConfig config = VideoConfigLoader.loadFromFile(videoConfigFile);
                // A debug file made for another app version code is ignored, and loading falls
                // through to the key-value store. An accepted debug config is returned without
                // `replaceCurrent`, so it is never persisted.
                if (null != config && config.clientVersion == PackageHelper.getVersionCode()) {
                    config.source = "debug";
                    FileLogger.info("config loaded from sd card: " + config.toJsonString());
                    // Turns on the static debug flag of `AudioEncodingThread` as a side effect of
                    // using the debug file.
                    AudioEncodingThread.debugActions = true;
                    config.deviceModel = Build.MODEL;
                    config.deviceName = Build.DEVICE;
                    config.osFingerprint = Build.FINGERPRINT;
                    config.clientVersion = PackageHelper.getVersionCode();
                    config.updateTime = -1;
                    return config;
                }
            }
        }

        // get from kvs first
        VideoConfig config = null;
        try {
            // Any failure here, from looking up the settings service to reading the stored object,
            // is caught below. The catch logs it, and loading then continues to the assets.
            final SettingsService settingsService = (SettingsService) KeyValueStore.getInstance().get("dalveno.svc.settings");
            final CachingPreferences kvs2 = settingsService.openStore("dalveno.data.settings");
            if (kvs2.contains("key_video_config")) {
                config = (VideoConfig) kvs2.getObject("key_video_config", (Externalizable) null);
            }
            // A stored asset config from another app version is stale, so the assets are reloaded.
            if (null != config && "assets".equals(config.source)
                    && config.clientVersion != PackageHelper.getVersionCode()) {
                config = null;
            }
        } catch (Throwable e) {
            // With debug mode on, the exception itself is left out of the log.
            if (DeviceConfigLoader.debugMode) {
                FileLogger.info("unable to load device config from kvs, ignored");
            } else {
                FileLogger.info("unable to load device config from kvs", e);
            }
        }
        if (null != config) {
            FileLogger.info("device config from kvs: " + config.toJsonString());
            return config;
        }

        // parse video config from assets
        if (VideoConfig.useAssetPlainText) {
            try {
                config = VideoConfigLoader.loadFromAssets();
            } catch (Exception e) {
                config = null;
            }
            if (null != config) {
                config.source = "assets";
                config.deviceModel = Build.MODEL;
                config.deviceName = Build.DEVICE;
                config.osFingerprint = Build.FINGERPRINT;
                config.clientVersion = PackageHelper.getVersionCode();
                config.updateTime = -1;
                FileLogger.info("load plain text device config from asset: " + config.toJsonString());
                // Persisting the asset config means the next launch takes the key-value store
                // path. For example, a stored asset config with clientVersion 41, read by an app
                // whose version code is now 42, is discarded above, reloaded from assets, and
                // stored again with 42.
                replaceCurrent(config);
                return config;
            }
        }
        try {
            config = VideoConfigLoader.loadFromAssets();
        } catch (Exception e) {
            config = null;
        }
        if (null != config) {
            config.source = "assets";
            config.deviceModel = Build.MODEL;
            config.deviceName = Build.DEVICE;
            config.osFingerprint = Build.FINGERPRINT;
            config.clientVersion = PackageHelper.getVersionCode();
            config.updateTime = -1;
            FileLogger.info("load protected text device config from asset: " + config.toJsonString());
            replaceCurrent(config);
            return config;
        }

        // fallback to program defaults
        config = VideoConfigLoader.getConfig();
        FileLogger.info("device config from program defaults: " + config.toJsonString());
        return config;
    }

    /**
     * Returns the previous config, which may be null, and expects a non-null argument because its
     * source is read right after the swap. The swap happens before persisting, so a storage
     * failure is only printed and does not undo it.
     */
    public static synchronized VideoConfig replaceCurrent(VideoConfig config) {
        final VideoConfig oldConfig = current;
        current = config;
        // then update to kvs
        if ("debug".equals(config.source)) {
            FileLogger.info("do not write debug config to kvs");
            return oldConfig;
        }

        try {
            final SettingsService settingsService = (SettingsService) KeyValueStore.getInstance().get("dalveno.svc.settings");
            final CachingPreferences kvs2 = settingsService.openStore("dalveno.data.settings");
            kvs2.putValue("key_video_config", config);
            if ("assets".equals(config.source)) {
                // Stores the version code next to an asset config; any other source removes that
                // key.
                kvs2.putValue("key_video_config_asset_version", PackageHelper.getVersionCode());
            } else {
                kvs2.remove("key_video_config_asset_version");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        FileLogger.info("config updated @" + config.updateTime + ", " + config.toJsonString());

        return oldConfig;
    }

    /**
     * Malformed JSON yields null. The raw text is passed on as the tag whose SHA-1 becomes the
     * source.
     */
    public static VideoConfig fromJson(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return fromJsonObject(jsonObject, json);
    }

    /**
     * Starts from a copy of the program defaults, then overwrites every field the copy carries
     * from the JSON; missing keys give 0 or an empty string. The same JSON text always gives the
     * same source, but any whitespace difference changes it. The fingerprint key is
     * "osFingerPrint", written the same way by `toJson`.
     */
    private static VideoConfig fromJsonObject(JSONObject jsonObject, String tag) {
        final VideoConfig config = VideoConfigLoader.getConfig().copyWithSource(DigestUtil.sha1Utf8(tag));
        config.source = DigestUtil.sha1Utf8(tag);
        config.updateTime = System.currentTimeMillis();
        config.deviceModel = jsonObject.optString("deviceModel");
        config.deviceName = jsonObject.optString("deviceName");
        config.osFingerprint = jsonObject.optString("osFingerPrint");
        config.clientVersion = jsonObject.optInt("clientVersion");
        config.videoLevel = jsonObject.optInt("videoLevel", 0);
        config.previewWidth = jsonObject.optInt("videoPreviewWidth", 0);
        config.previewHeight = jsonObject.optInt("videoPreviewHeight", 0);
        config.frameRate = jsonObject.optInt("videoFrameRate", 0);
        config.bitRate = jsonObject.optInt("videoBitRate", 0);
        config.encoderName = jsonObject.optString("videoEncoderName", "");
        config.decoderName = jsonObject.optString("videoDecoderName", "");
        return config;
    }

    /**
     * In org.json, putting a null value removes the key, so null source or device fields are
     * simply absent. "manufacturer" comes from the running device rather than this object, and
     * `fromJsonObject` reads neither it nor "tag".
     */
    public JSONObject toJson() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("tag", this.source);
            jsonObject.put("deviceModel", this.deviceModel);
            jsonObject.put("deviceName", this.deviceName);
            jsonObject.put("osFingerPrint", this.osFingerprint);
            jsonObject.put("clientVersion", this.clientVersion);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("videoLevel", this.videoLevel);
            jsonObject.put("videoPreviewWidth", this.previewWidth);
            jsonObject.put("videoPreviewHeight", this.previewHeight);
            jsonObject.put("videoFrameRate", this.frameRate);
            jsonObject.put("videoBitRate", this.bitRate);
            jsonObject.put("videoEncoderName", this.encoderName);
            jsonObject.put("videoDecoderName", this.decoderName);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJsonString() {
        final JSONObject jsonObject = toJson();
        return (null == jsonObject)
                ? null
                : jsonObject.toString()
                ;
    }

    /**
     * Accepts only version 1, reading fields in exactly the order `writeExternal` writes them.
     * Adding a field needs a matching change on both sides.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        final int version = in.readInt();
        if (version != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        this.source = in.readUTF();
        this.updateTime = in.readLong();
        this.deviceModel = in.readUTF();
        this.deviceName = in.readUTF();
        this.osFingerprint = in.readUTF();
        this.clientVersion = in.readInt();
        this.videoLevel = in.readInt();
        this.previewWidth = in.readInt();
        this.previewHeight = in.readInt();
        this.frameRate = in.readInt();
        this.bitRate = in.readInt();
        this.encoderName = in.readUTF();
        this.decoderName = in.readUTF();
        this.preferredCodecs = (String[])in.readObject();
        this.fallbackCodecs = (String[])in.readObject();
    }

    /**
     * `writeUTF` rejects null, so `source`, `deviceModel`, `deviceName` and `osFingerprint`, which
     * are null on a fresh instance, must be set before this runs.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);

        out.writeUTF(this.source);
        out.writeLong(this.updateTime);
        out.writeUTF(this.deviceModel);
        out.writeUTF(this.deviceName);
        out.writeUTF(this.osFingerprint);
        out.writeInt(this.clientVersion);
        out.writeInt(this.videoLevel);
        out.writeInt(this.previewWidth);
        out.writeInt(this.previewHeight);
        out.writeInt(this.frameRate);
        out.writeInt(this.bitRate);
        out.writeUTF(this.encoderName);
        out.writeUTF(this.decoderName);
        out.writeObject(this.preferredCodecs);
        out.writeObject(this.fallbackCodecs);
    }

    /**
     * Copies the scalar and string fields and sets the new tag; the codec arrays are not copied.
     */
    public VideoConfig copyWithSource(String tag) {
        VideoConfig config = new VideoConfig();
        config.source = tag;
        config.updateTime = this.updateTime;
        config.deviceModel = this.deviceModel;
        config.deviceName = this.deviceName;
        config.osFingerprint = this.osFingerprint;
        config.clientVersion = this.clientVersion;
        config.videoLevel = this.videoLevel;
        config.previewWidth = this.previewWidth;
        config.previewHeight = this.previewHeight;
        config.frameRate = this.frameRate;
        config.bitRate = this.bitRate;
        config.encoderName = this.encoderName;
        config.decoderName = this.decoderName;
        return config;
    }

    /**
     * Read only by `loadConfig`, and `getCurrent` caches its result, so these flags must be set
     * before the first `getCurrent` call to have any effect.
     */
    public static boolean debugEnabled = false;
    public static boolean useAssetPlainText = false;
}
