/*
 * Passes each broadcast to BroadcastHelper.handle, catching any Throwable so a failure there can't
 * stop the next step, then asks ServiceStarter to start DalvenoService with this class's name in
 * the "from" extra.
 */
package com.dalveno.app;

import ai.evroza.videochat.BroadcastHelper;
import ai.evroza.videochat.ServiceStarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalveno.svc.DalvenoService;

public class DalvenoStartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
			BroadcastHelper.handle(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    	
        Intent i = new Intent(context.getApplicationContext(), DalvenoService.class);
        i.putExtra("from", DalvenoStartupReceiver.class.getSimpleName());
        ServiceStarter.startServiceSafely(context, i);
    }
};
