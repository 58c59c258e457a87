// Stand-in for ExoPlayer 2 (not served): MediaSource: what a player plays.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {

    /** The resource (or manifest) the source plays. */
    Uri getUri();
}
