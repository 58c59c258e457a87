// Stand-in for ExoPlayer 2 (not served; shrunk name): HlsMediaSource (an HLS playlist).
package ai.evroza.videochat;

import android.net.Uri;
import android.os.Handler;

public final class ame extends BaseMediaSource {

    public ame(Uri manifestUri, aop.a dataSourceFactory, Handler eventHandler, akm eventListener) {
        super(manifestUri, dataSourceFactory, eventHandler, eventListener);
    }
}
