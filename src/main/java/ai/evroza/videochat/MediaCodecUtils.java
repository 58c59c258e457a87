package ai.evroza.videochat;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's H.264 ("video/avc") codecs, which a video call needs for both directions.
 */
public class MediaCodecUtils {

    private static final String AVC = "video/avc";

    private static MediaCodecInfo[] codecs() {
        try {
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("unable to list media codecs", t);
            return new MediaCodecInfo[0];
        }
    }

    private static boolean supportsAvc(MediaCodecInfo info) {
        for (String type : info.getSupportedTypes()) {
            if (AVC.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAvc(boolean encoder) {
        for (MediaCodecInfo info : codecs()) {
            if (info.isEncoder() == encoder && supportsAvc(info)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEncoderSupported() {
        return hasAvc(true);
    }

    public static boolean isDecoderSupported() {
        return hasAvc(false);
    }

    /**
     * One object per H.264 codec: its name, whether it encodes, and its colour formats. Null when
     * the list cannot be built.
     */
    public static JSONArray getAvcCodecInfo() {
        final JSONArray array = new JSONArray();
        try {
            for (MediaCodecInfo info : codecs()) {
                if (!supportsAvc(info)) {
                    continue;
                }
                final JSONObject codec = new JSONObject();
                codec.put("name", info.getName());
                codec.put("encoder", info.isEncoder());
                final JSONArray formats = new JSONArray();
                try {
                    for (int format : info.getCapabilitiesForType(AVC).colorFormats) {
                        formats.put(format);
                    }
                } catch (Throwable t) {
                    // capabilities are optional
                }
                codec.put("colorFormats", formats);
                array.put(codec);
            }
        } catch (JSONException e) {
            return null;
        }
        return array;
    }
}
