/*
 * Xiaomi push provider that reports itself unavailable and whose register and unregister always
 * return false, so PushServiceFactory always moves on to GCM. Only getName gives a real value,
 * "xiaomi".
 */
package ai.evroza.videochat;

import android.content.Context;

import com.dalveno.library.entry.LoginEntry;

public class XiaomiPushService implements PushService {

    Context context;
    Preferences preferences;
    String regId = "";

    public XiaomiPushService(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public synchronized boolean register(LoginEntry loginEntry) {
        return false;
    }

    @Override
    public synchronized boolean unregister(LoginEntry loginEntry) {
        return false;
    }

    @Override
    public String getName() {
        return "xiaomi";
    }
}
