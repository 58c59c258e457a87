// Stand-in for GCM's InstanceID (shrunk name): hands out a token per sender and scope, kept until deleted.
// No GCM server stands behind it, so no push is delivered through the token.
package ai.evroza.videochat;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class bex {

    private static bex sInstance;

    private final Context mContext;
    private final Map<String, String> tokens = new HashMap<>();

    private bex(Context context) {
        mContext = context;
    }

    /** getInstance(context). */
    public static synchronized bex c(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new bex(app != null ? app : context);
        }
        return sInstance;
    }

    /** getToken(authorizedEntity, scope, extras): the token held for the sender and scope, else a new one. */
    public synchronized String b(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "/" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = mContext.getPackageName() + ":" + UUID.randomUUID();
            tokens.put(key, token);
        }
        return token;
    }

    /** deleteToken(authorizedEntity, scope). */
    public synchronized void a(String authorizedEntity, String scope) throws IOException {
        tokens.remove(authorizedEntity + "/" + scope);
    }
}
