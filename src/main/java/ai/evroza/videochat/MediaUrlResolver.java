/*
 * Turns a media path into an ExoPlayer MediaSource and answers whether the current device may play
 * video. createMediaSource parses the path and builds a data source factory tied to the shared
 * bandwidth meter. It hands off to buildSource, which picks a DASH, SmoothStreaming, HLS or plain
 * extractor source from the ending of the last path segment. The support checks refuse a few
 * device models by name and otherwise defer to DeviceProfile; the extended check passes only when
 * the basic one does.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class MediaUrlResolver {
    private static Boolean cachedFlag = null;
    /**
     * One bandwidth meter shared by every source built here, so all of them feed a single
     * bandwidth estimate.
     */
    public static final DefaultBandwidthMeter sharedFactory = new DefaultBandwidthMeter();

    public static MediaSource createMediaSource(Context context, Handler handler, String filePath) {
        final String userAgent = "G42im";
        // This factory carries the chunk and segment data for every stream type; DASH and
        // SmoothStreaming also get a separate HTTP factory for their manifests.
        DataSource.Factory request = new DefaultDataSourceFactory(context, userAgent, sharedFactory);
        return buildSource(context, request, userAgent, Uri.parse(filePath), handler);
    }

    private static MediaSource buildSource(Context context, DataSource.Factory factory,
            String userAgent, Uri uri, Handler mainHandler) {
        int type = inferContentType(uri.getLastPathSegment());
        switch (type) {
            case 0:
                return new DashMediaSource(uri,
                        new DefaultDataSourceFactory(context.getApplicationContext(), null,
                                new DefaultHttpDataSourceFactory(userAgent, null)),
                        new DefaultDashChunkSource.Factory(factory) , mainHandler, null);
            case 1:
                return new SsMediaSource(uri,
                        new DefaultHttpDataSourceFactory(userAgent, null),
                        new DefaultSsChunkSource.Factory(factory), mainHandler, null);
            case 2:
                return new HlsMediaSource (uri, factory, mainHandler, null);
            case 3:
                return new ExtractorMediaSource(uri, factory,
                        new DefaultExtractorsFactory(), mainHandler, null);
            // inferContentType returns only 0 to 3, so this branch is reached only if that mapping
            // grows.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }

    }

    /**
     * Matching is on the file suffix and is case-sensitive: "clip.m3u8" gives 2 (HLS) and
     * "live.isml" gives 1. "CLIP.MPD", or a path with no last segment, falls through to 3, the
     * progressive extractor.
     */
    private static int inferContentType(String fileName) {
        if (fileName == null) {
            return 3;
        }
        if (fileName.endsWith(".mpd")) {
            return 0;
        } else if (fileName.endsWith(".ism") || fileName.endsWith(".isml")) {
            return 1;
        } else if (fileName.endsWith(".m3u8")) {
            return 2;
        } else {
            return 3;
        }
    }

    public static boolean isPlaybackSupported() {
        String model = Build.MODEL;
        boolean disabled;
        // Two listed models are always refused; every other device relies on DeviceProfile's
        // playback check.
        switch (model) {
            case "HM 2A":
                disabled = true;
                break;
            case "Y511-U00":
                disabled = true;
                break;
            default:
                disabled = !DeviceProfile.isPlaybackCapable();
                break;
        }
        return !disabled;
    }

    public static boolean isExtendedPlaybackSupported() {
        // Extended playback requires basic playback first, so a model refused there is refused
        // here too.
        if (!isPlaybackSupported()) {
            return false;
        }
        String model = Build.MODEL;
        boolean disabled;
        switch (model) {
            case "HM 2A":
                disabled = true;
                break;
            case "Galaxy Nexus":
                disabled = true;
                break;
            default:
                disabled = !DeviceProfile.isExtendedPlaybackCapable();
                break;
        }
        return !disabled;
    }

    /**
     * Compares the manufacturer string exactly, so other casings do not match.
     */
    public static boolean isHuawei() {
        return "HUAWEI".equals(Build.MANUFACTURER);
    }

    // the names the video screens call
    public static boolean isHardwareDecodeAllowed() {
        return isPlaybackSupported();
    }

    public static boolean isSecureDecodeAllowed() {
        return isExtendedPlaybackSupported();
    }
}
