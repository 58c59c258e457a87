package ai.evroza.videochat;

import android.text.TextUtils;

/**
 * Reads one string of the remote configuration off the calling thread and hands it to the
 * callback; defaultValue stands in when the remote configuration has no such value.
 */
public final class RemoteConfigFetcher {

    private RemoteConfigFetcher() {
    }

    public static void fetch(final String key, final long cacheExpirationSeconds, long timeoutMs,
                             final String defaultValue, final ConfigValueCallback<String> callback) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                RemoteConfig config = RemoteConfig.getInstance();
                config.fetch(cacheExpirationSeconds);
                config.activate();
                String value = config.getString(key);
                if (TextUtils.isEmpty(value)) {
                    value = defaultValue;
                }
                if (callback != null) {
                    callback.onResult(key, value);
                }
            }
        });
    }
}
