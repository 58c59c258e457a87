/*
 * Reads the action and the "dalveno.remind_extra_from" extra of each broadcast and turns one of
 * two actions into a start request for DalvenoUiService carrying a matching action. Both paths
 * follow one pattern: start through ServiceStarter, and if that reports failure on Android O or
 * later, enqueue the same action on DalvenoUiJobIntentService instead.
 */
package com.dalveno.app;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ServiceStarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

/**
 * Handles two custom actions by starting DalvenoUiService. On Android O and later, a failed plain
 * start falls back to DalvenoUiJobIntentService.
 */
public class DalvenoRemindReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // -1 when the extra is absent, which never matches the value 2 required below.
        int remindExtra = intent.getIntExtra("dalveno.remind_extra_from", -1);
        if (DebugFlags.isDebugEnabled) {
            FileLogger.info("Remind action from : " + remindExtra + " ,action == " + action);
        }
        // ACTION_REMIND only acts when the extra is exactly 2; with any other value, and for any
        // other action, the broadcast is ignored.
        if ("dalveno.actions.ACTION_REMIND".equals(action) && remindExtra == 2) {
            sendRegisterRemindNotification();
        } else if ("dalveno.actions.ACTION_ALARM_EVENT".equals(action)) {
            startAlarmService(context);
        }
    }

    private void startAlarmService(Context context) {
        Intent intent = new Intent(context, DalvenoUiService.class);
        intent.setAction("dalveno.actions.ACTION_ALARM_EVENT");
        // setPackage limits the intent to this app's own package.
        intent.setPackage(context.getPackageName());
        boolean result = ServiceStarter.startServiceSafely(context, intent);
        // Below Android O a failed start is simply dropped; the job fallback runs only on API 26
        // and later.
        if (!result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileLogger.info("[startService] failed, try JobIntentService");
            Intent intentJob = new Intent(context, DalvenoUiJobIntentService.class);
            intentJob.setAction("dalveno.actions.ACTION_ALARM_EVENT");
            intentJob.setPackage(context.getPackageName());
            DalvenoUiJobIntentService.enqueueWork(context, intentJob);
        }
    }

    private void sendRegisterRemindNotification() {
        // Uses the application context from AppContext, since this method is not handed the
        // receiver's context.
        Context appContext = AppContext.getContext();
        Intent intent = new Intent(appContext, DalvenoUiService.class);
        intent.setAction("dalveno.actions.ACTION_SEND_REGISTER_REMIND_NOTIFICATION");
        intent.setPackage(appContext.getPackageName());
        boolean success = ServiceStarter.startServiceSafely(appContext, intent);
        if (!success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileLogger.info("[startService] failed, try JobIntentService");
            Intent intentJob = new Intent(appContext, DalvenoUiJobIntentService.class);
            intentJob.setAction("dalveno.actions.ACTION_SEND_REGISTER_REMIND_NOTIFICATION");
            intentJob.setPackage(appContext.getPackageName());
            DalvenoUiJobIntentService.enqueueWork(appContext, intentJob);
        }
    }
}
