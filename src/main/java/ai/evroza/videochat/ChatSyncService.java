package ai.evroza.videochat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts ChatSyncAdapter, which the system runs for the app's account on the contacts authority
 * (res/xml/syncadapter.xml; AccountHelper asks for the periodic sync).
 */
public class ChatSyncService extends Service {
    private static ChatSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (ChatSyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new ChatSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
