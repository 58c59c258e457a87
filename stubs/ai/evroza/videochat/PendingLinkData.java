// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: the deep link that opened the app.
package ai.evroza.videochat;

import android.net.Uri;

public class PendingLinkData {
    private final Uri link;

    public PendingLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
