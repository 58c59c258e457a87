// Stand-in for Play services analytics' campaign tracking service (analytics, not rebuilt): it stops at once.
package com.google.android.gms.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CampaignTrackingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
