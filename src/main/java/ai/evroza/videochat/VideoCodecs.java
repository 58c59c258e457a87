/*
 * Inspects the device's media codecs for H.264 support. getAvcCodecInfo walks MediaCodecList,
 * keeps the entries that supportsType says report "video/avc", and describes each one as JSON. The
 * API-level checks share a Jelly Bean threshold, below which the codec calls are not made. The
 * name tables of known codec components are copied into hash sets when the class loads.
 */
package ai.evroza.videochat;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCodecs {

    public static final String[] H264_ENCODER_NAMES = {
            "OMX.qcom.video.encoder.avc",
            "OMX.MTK.VIDEO.ENCODER.AVC",
            "OMX.hantro.H1.video.encoder",
            "OMX.sprd.h264.encoder",
    };

    public static final String[] H264_DECODER_NAMES = {
            "OMX.qcom.video.decoder.avc",
            "OMX.hantro.81x0.video.decoder",
            "OMX.Exynos.avc.dec",
            "OMX.Exynos.AVC.Decoder",
            "OMX.MARVELL.VIDEO.HW.CODA7542DECODER",
            "OMX.IMG.MSVDX.Decoder.AVC",
            "OMX.k3.video.decoder.avc",
            "OMX.MTK.VIDEO.DECODER.AVC",
            "OMX.sprd.h264.decoder",
    };

    public static final int[] supportedSdkLevels = {Build.VERSION_CODES.KITKAT, Build.VERSION_CODES.LOLLIPOP};

    /**
     * Lookup sets filled from the name arrays in the static block below.
     */
    private static HashSet<String> encoderNames = new HashSet<String>();
    private static HashSet<String> decoderNames = new HashSet<String>();

    static {
        encoderNames.addAll(Arrays.asList(H264_ENCODER_NAMES));
        decoderNames.addAll(Arrays.asList(H264_DECODER_NAMES));
    }

    /**
     * Matching ignores case, so "VIDEO/AVC" matches "video/avc". Returns false below Jelly Bean,
     * for null arguments, and for a codec that reports no types.
     */
    public static boolean supportsType(MediaCodecInfo codecInfo, String mimeType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }

        if (codecInfo == null || mimeType == null) {
            return false;
        }

        String[] types = codecInfo.getSupportedTypes();
        if (types == null) {
            return false;
        }

        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both availability checks use the same Jelly Bean threshold as the guards elsewhere in this
     * class.
     */
    public static boolean isCodecApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isMediaCodecAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Returns null below Jelly Bean and an array otherwise, which may be empty. Each AVC codec
     * becomes an object holding its name, whether it encodes, and its color formats in
     * Arrays.toString form, or "null" when no capabilities came back.
     */
    public static JSONArray getAvcCodecInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        JSONArray codecsInfoList = new JSONArray();
        try {
            final String mimeType = "video/avc";
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!supportsType(codecInfo, mimeType)) {
                    continue;
                }

                MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);

                int[] colorFormats = null;

                if (codecCapabilities != null) {
                    colorFormats = codecCapabilities.colorFormats;
                }

                JSONObject codecInfoJson = new JSONObject();
                try {
                    codecInfoJson.put("name", codecInfo.getName());
                    codecInfoJson.put("isEncoder", codecInfo.isEncoder());
                    codecInfoJson.put("colorFormats", Arrays.toString(colorFormats));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error drops only this codec; the others are still listed.
                    codecInfoJson = null;
                }
                if (codecInfoJson != null) {
                    codecsInfoList.put(codecInfoJson);
                }
            }
        } catch (Exception e) {
            // Any other failure stops the walk, and the codecs already collected are still
            // returned.
            Logger.errorWithThrowable("get device codec info error", e);
        }
        return codecsInfoList;
    }

}
