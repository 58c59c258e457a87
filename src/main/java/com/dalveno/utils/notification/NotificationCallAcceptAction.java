package com.dalveno.utils.notification;

import ai.evroza.videochat.FileLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalveno.ui.DalvenoCallActivity;

/**
 * The "accept" button of the incoming-call notification: answers the ringing call and brings the
 * call screen to the front.
 */
public class NotificationCallAcceptAction extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"ai.evroza.videochat.ACTION_INCOMING_CALL_ACCEPT".equals(intent.getAction())) {
            return;
        }
        final DalvenoCallActivity callActivity = DalvenoCallActivity.getInstance();
        if (callActivity == null || callActivity.isFinishing()) {
            FileLogger.info("no ringing call to accept");
            return;
        }
        callActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callActivity.acceptCall(1);
            }
        });
        Intent front = new Intent(context, DalvenoCallActivity.class);
        front.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(front);
    }
}
