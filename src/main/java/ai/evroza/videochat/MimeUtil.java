/*
 * Classifies file extensions as audio or video and creates ExoPlayer instances for local files. A
 * single lazily created instance builds the shared player parts once: a bandwidth meter that both
 * drives adaptive track selection and listens to data source transfers, plus track selector, load
 * control, data source factory and extractor factory. Each createPlayer call then makes a new
 * player from these shared parts.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import java.io.File;

public class MimeUtil {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile MimeUtil instance = null;

    private String cacheDir;

    private static final String[] audioExtensions = {
      "m4a", "aac", "m4r", "mp3", "wav", "ogg"
    };

    private static final String[] videoExtensions = {
      "m4v", "3gp", "mp4", "flv", "mov"
    };

    public MimeUtil() {
        this.context = AppContext.getContext();
        cacheDir = AppContext.getCacheDir();
        bandwidthMeter = new DefaultBandwidthMeter();
        trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        loadControl = new DefaultLoadControl();
        // The user agent string uses the cache directory path as its application name part.
        sourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, cacheDir), (TransferListener) bandwidthMeter);
        extractorsFactory = new DefaultExtractorsFactory();
    }

    public static MimeUtil getInstance() {
        if (instance == null) {
            synchronized (MimeUtil.class) {
                if (instance == null) {
                    instance = new MimeUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Matching is exact and case-sensitive with no leading dot: "mp3" gives "audio", while "MP3",
     * ".mp3", null and empty give null.
     */
    public static String getMediaType(String ext) {
        if (TextUtils.isEmpty(ext))
            return null;
        for (String audiExt: audioExtensions)
            if (ext.equals(audiExt))
                return "audio";
        for (String videoExt: videoExtensions)
            if (ext.equals(videoExt))
                return "video";

        return null;
    }

    private TrackSelector trackSelector;
    private LoadControl loadControl;
    private TrackSelection.Factory trackSelectionFactory;
    private BandwidthMeter bandwidthMeter;
    private DataSource.Factory sourceFactory;
    private ExtractorsFactory extractorsFactory;

    private Context context;


    /**
     * The path becomes a file Uri and is prepared at once, so loading starts immediately; the
     * class keeps no reference, so releasing the player is up to the caller. The trailing nulls
     * pass no event handler or listener.
     */
    public SimpleExoPlayer createPlayer(String path) {
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
       Uri mVideoUri = Uri.fromFile(new File(path));
        ExtractorMediaSource mediaRequest = new ExtractorMediaSource(mVideoUri, sourceFactory, extractorsFactory, null, null);
        player.prepare(mediaRequest);
        return player;
    }

}
