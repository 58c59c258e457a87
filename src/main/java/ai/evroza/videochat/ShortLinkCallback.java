/*
 * Completes a short dynamic link request guarded by a one-element done flag: if the flag is
 * already set the result is ignored, otherwise the flag is set and the callback receives the short
 * link on success. On failure the exception is cast to ApiException, its status code, message and
 * cause are logged, and the fallback url is passed on instead.
 */
package ai.evroza.videochat;

import com.google.android.gms.common.api.ApiException;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

final class ShortLinkCallback implements CompletionListener<ShortDynamicLink>
{
    final boolean[] done;
    final String fallbackUrl;
    final DynamicLinkHelper.ShareCallback callback;

    ShortLinkCallback(final boolean[] done, final String fallbackUrl, final DynamicLinkHelper.ShareCallback callback) {
        this.done = done;
        this.fallbackUrl = fallbackUrl;
        this.callback = callback;
    }

    @Override
    public void onComplete(final SmsTask<ShortDynamicLink> shortDynamicLinkTask) {
        if (this.done[0]) {
            return;
        }
        this.done[0] = true;
        String s;
        if (shortDynamicLinkTask.isSuccessful()) {
            s = shortDynamicLinkTask.getResult().getShortLink().toString();
            Logger.info("[LINK] DynamicLink-SHORT:" + s);
        }
        else {
            final ApiException ex = (ApiException)shortDynamicLinkTask.getException();
            Logger.info("[LINK] exception--> code:" + ex.getStatusCode());
            Logger.info("[LINK] exception--> msg:" + ex.getMessage());
            Logger.info("[LINK] exception--> cause:" + ex.getCause());
            s = this.fallbackUrl;
            Logger.info("[LINK] get short dynamiclink failed , final get link:" + s);
        }
        this.callback.onShareLink(s);
    }
}
