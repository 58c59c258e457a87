/*
 * Turns any broadcast it receives into a start request for DalvenoService through ServiceStarter,
 * tagging the intent with its own class name under the "from" extra. Only when
 * DalvenoApplication.isDebugEnabled is set does it then append a timestamped line holding the
 * broadcast's action to wakeup-log.txt.
 */
package com.dalveno.app;

import ai.evroza.videochat.ServiceStarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.dalveno.svc.DalvenoService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Starts DalvenoService on every broadcast it receives. In debug builds it also appends one line per
 * wakeup to a log file on external storage.
 */
public class DalvenoKeepAliveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception while starting the service is swallowed, so the debug log below is still
        // written.
        try {
            Intent i = new Intent(context.getApplicationContext(), DalvenoService.class);
            i.putExtra("from", DalvenoKeepAliveReceiver.class.getSimpleName());
            ServiceStarter.startServiceSafely(context, i);

        } catch (Exception e) {
        }
        if (DalvenoApplication.isDebugEnabled) {
            writeWakeupLog(context, intent);
        }
    }
    public void writeWakeupLog(Context context, Intent intent) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        StringBuilder log = new StringBuilder();
        log.append("Wakeup: ")
           .append(String.format("%tm-%td %tH:%tM:%tS.%tL", cal, cal, cal, cal, cal, cal))
           .append(" ")
           .append(intent.getAction())
           .append("\n");

        // The mkdirs result is ignored; if the folder can't be created, opening the writer throws
        // an IOException that is caught below.
        File dir = new File(Environment.getExternalStorageDirectory(), "evbenex");
        dir.mkdirs();
        File logFile = new File(dir, "wakeup-log.txt");


        FileWriter out = null;
        try {
            // The true flag opens the file in append mode, so lines from earlier wakeups are kept.
            out = new FileWriter(logFile, true);
            out.append(log);
            out.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
