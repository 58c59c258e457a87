/*
 * Delivers a fixed url to a ShareCallback unless the done flag is already set, and sets the flag
 * before calling back, so of all holders of the same one-element array only the first to run calls
 * back.
 */
package ai.evroza.videochat;

final class ShareTimeoutTask implements Runnable
{
    final boolean[] done;
    final DynamicLinkHelper.ShareCallback callback;
    final String url;

    ShareTimeoutTask(final boolean[] done, final DynamicLinkHelper.ShareCallback callback, final String url) {
        this.done = done;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        if (this.done[0]) {
            return;
        }
        this.done[0] = true;
        this.callback.onShareLink(this.url);
    }
}
