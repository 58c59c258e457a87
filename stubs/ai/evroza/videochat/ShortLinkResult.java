// Stand-in for Firebase Dynamic Links' ShortDynamicLink: the shortened link.
package ai.evroza.videochat;

import android.net.Uri;

public class ShortLinkResult {
    private final Uri shortLink;

    public ShortLinkResult(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
