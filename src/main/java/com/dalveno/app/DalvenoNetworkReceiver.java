package com.dalveno.app;

import ai.evroza.videochat.ServiceStarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalveno.svc.DalvenoService;

/**
 * Starts DalvenoService each time this fires and tags the intent's "from" extra with this class's
 * simple name.
 */
public class DalvenoNetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context.getApplicationContext(), DalvenoService.class);
	    i.putExtra("from", DalvenoNetworkReceiver.class.getSimpleName());
	    ServiceStarter.startServiceSafely(context, i);
    }
}
