package ai.evroza.videochat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts ChatAuthenticator for the system's account manager (account type
 * ai.evroza.videochat.account, described by res/xml/authenticator.xml).
 */
public class ChatAuthenticatorService extends Service {
    private ChatAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new ChatAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
