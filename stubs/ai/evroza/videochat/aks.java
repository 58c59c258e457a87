// Stand-in for ExoPlayer 2 (not served; shrunk name): MediaSource: what a player plays.
package ai.evroza.videochat;

import android.net.Uri;

public interface aks {

    /** The resource (or manifest) the source plays. */
    Uri getUri();
}
