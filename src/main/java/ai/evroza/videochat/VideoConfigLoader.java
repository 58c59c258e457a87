/*
 * Builds a VideoConfig for the running device from a JSON file read from assets or from disk.
 * parseConfig picks the first device entry whose key matches the model, device name, device key or
 * manufacturer key. When the level is still 0, it may raise it through the brand list, and it then
 * fills the codec arrays from the key names of the encoder and decoder objects. getDeviceKey
 * derives and caches the device key. DEFAULT is built once at class init from Build fields and the
 * app version.
 */
package ai.evroza.videochat;

import android.content.res.AssetManager;
import android.os.Build;

import com.dalveno.library.configurations.VideoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class VideoConfigLoader {
    public static boolean initialized;
    static String deviceKey;

    /**
     * Built during class initialization and returned as is by getConfig.
     */
    static final VideoConfig DEFAULT = createDefaultConfig();

    public static VideoConfig getConfig() {
        return DEFAULT;
    }

    public static VideoConfig createDefaultConfig() {
        VideoConfig config = new VideoConfig();
        config.source = "default";
        config.deviceModel = Build.MODEL;
        config.deviceName = Build.DEVICE;
        config.osFingerprint = Build.FINGERPRINT;
        config.clientVersion = PackageHelper.getVersionCode();

        return config;
    }

    /**
     * Any failure, including a missing video.json, yields null; the stream is closed in finally.
     */
    public static VideoConfig loadFromAssets() {
        AssetManager assetManager = AppContext.getContext().getAssets();
        InputStream in = null;

        try {
            in = assetManager.open("video.json");
            return parseConfig(in);
        } catch (Throwable t) {
            return null;
        } finally {
            AppContext.closeQuietly(in);
        }
    }

    /**
     * A file that cannot be opened yields null, and parse failures already yield null inside
     * parseConfig.
     */
    public static VideoConfig loadFromFile(File file) {
        try {
            return parseConfig(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 解析 video.json，按当前设备匹配配置并填入编解码器列表；解析失败返回 null
     */
    public static VideoConfig parseConfig(InputStream in) {
        Scanner scanner = null;
        try {
            VideoConfig videoConfig;

            // Lookup keys for matching device entries. manufacturerKey is "manufacturer." plus the
            // lowercased manufacturer.
            final String model = Build.MODEL.trim();
            final String device = Build.DEVICE.trim();
            final String fingerprint = getDeviceKey();
            final String manufacturerKey = "manufacturer." + Build.MANUFACTURER.trim().toLowerCase();

            final String charsetName = "UTF-8";
            scanner = new Scanner(in, charsetName);
            // The \A delimiter reads the whole stream as one token. An empty stream throws, which
            // is caught and returns null.
            String content = scanner.useDelimiter("\\A").next();

            JSONObject root = new JSONObject(content);

            JSONObject keySet = null;
            String value = null;

            // 第一步 查找设备字段匹配设备
            keySet = root.optJSONObject("device");
            // A missing "device" object makes this throw, which the catch turns into null. The
            // same holds for "encoder" and "decoder", and for "brand" when the level is 0.
            Iterator<String> keys = keySet.keys();
            videoConfig = getConfig().copyWithSource("asset");
            while (keys.hasNext()) {
                final String key = keys.next();
                value = keySet.optString(key);

                // Comparisons ignore case, and the first matching key ends the search. Without a
                // match, the copy of DEFAULT with source "asset" is kept.
                if (model.compareToIgnoreCase(key) == 0 || device.compareToIgnoreCase(key) == 0) {
                    videoConfig = VideoConfig.fromJson(value);
                    break;
                } else if (fingerprint != null && fingerprint.compareToIgnoreCase(key) == 0) {
                    videoConfig = VideoConfig.fromJson(value);
                    break;
                } else if (manufacturerKey.compareToIgnoreCase(key) == 0) {
                    videoConfig = VideoConfig.fromJson(value);
                    break;
                }
            }

            // Only a config left at level 0 is checked against the brand list.
            if (videoConfig.videoLevel == 0) {
                // 第二步 videoLevel 为 0 时，按 brand 白名单匹配设备指纹
                JSONObject of = root.optJSONObject("brand");
                keys = of.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    JSONObject obj = of.optJSONObject(key);
                    if (obj.optInt("support", 0) != 1)
                        continue;

                    // Brand entries without support == 1 are skipped. A supported brand key
                    // contained in the lowercased device key sets the level to 1.
                    if (fingerprint.toLowerCase().contains(key.toLowerCase()) ) {
                        videoConfig.videoLevel = 1;
                    }
                }
            }

            // 第三步 收集编解码器列表
            JSONObject encoder = root.optJSONObject("encoder");
            // Only the key names are collected, in iteration order. The values under encoder and
            // decoder are not read.
            Iterator<String> codecKeys = encoder.keys();
            List<String> codecList = new ArrayList<String>();
            while (codecKeys.hasNext()) {
                codecList.add(codecKeys.next());
            }

            videoConfig.preferredCodecs = new String[codecList.size()];
            codecList.toArray(videoConfig.preferredCodecs);

            JSONObject decoder = root.optJSONObject("decoder");
            codecKeys = decoder.keys();
            codecList = new ArrayList<String>();
            while (codecKeys.hasNext()) {
                codecList.add(codecKeys.next());
            }

            videoConfig.fallbackCodecs = new String[codecList.size()];
            codecList.toArray(videoConfig.fallbackCodecs);

            return videoConfig;
        } catch (Exception e) {
            FileLogger.infoWithThrowable("load config from assets failed", e);
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Computed once and cached. An "unknown" fingerprint is replaced by ro.build.description, read
     * through Build.getString by reflection. If that is also "unknown" or the call fails,
     * manufacturer plus model is used. The result is passed through DigestUtil.sha1.
     */
    public static String getDeviceKey() {
        if (deviceKey == null) {
            String fingerprint = Build.FINGERPRINT;
            if (fingerprint.equals("unknown")) {
                try {
                    final Method getString = ClassLoaderUtil.getMethod(Build.class, "getString", String.class);
                    fingerprint = (String)getString.invoke(new Build(), "ro.build.description");
                    if (fingerprint.equals("unknown")) {
                        fingerprint = Build.MANUFACTURER + Build.MODEL;
                    }
                } catch (Exception e) {
                    fingerprint = Build.MANUFACTURER + Build.MODEL;
                }
            }
            deviceKey = DigestUtil.sha1(fingerprint);
        }
        return deviceKey;
    }


}
