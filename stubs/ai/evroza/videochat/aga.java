// Stand-in for ExoPlayer 2 (not served; shrunk name): ExoPlayerFactory.
package ai.evroza.videochat;

import android.content.Context;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class aga {

    private aga() {
    }

    /** newSimpleInstance(context, trackSelector, loadControl). */
    public static SimpleExoPlayer a(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer(context, trackSelector, loadControl);
    }
}
