// Stand-in for AppsFlyer's install-referrer receiver (attribution service, not rebuilt): it records nothing.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MultipleInstallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
