// Stand-in for GCM's InstanceID: hands out a token per sender and scope, kept until deleted.
// No GCM server stands behind it, so no push is delivered through the token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

    private static InstanceID sInstance;

    private final Context mContext;
    private final Map<String, String> tokens = new HashMap<>();

    private InstanceID(Context context) {
        mContext = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new InstanceID(app != null ? app : context);
        }
        return sInstance;
    }

    /** The token held for the sender and scope, else a new one. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "/" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = mContext.getPackageName() + ":" + UUID.randomUUID();
            tokens.put(key, token);
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        tokens.remove(authorizedEntity + "/" + scope);
    }
}
