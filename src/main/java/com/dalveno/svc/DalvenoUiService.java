package com.dalveno.svc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The UI-side background service. Each started intent is handed to DalvenoUiJobIntentService,
 * which handles the same actions.
 */
public class DalvenoUiService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            DalvenoUiJobIntentService.enqueueWork(this, intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
