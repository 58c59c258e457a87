// Stand-in for GCM's InstanceID (shrunk name): no GCM server can be reached here, so getting a token fails.
package ai.evroza.videochat;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class bex {

    private static bex sInstance;

    private final Context mContext;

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

    /** getToken(authorizedEntity, scope, extras). */
    public String b(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    /** deleteToken(authorizedEntity, scope): there is no token to delete. */
    public void a(String authorizedEntity, String scope) throws IOException {
    }
}
