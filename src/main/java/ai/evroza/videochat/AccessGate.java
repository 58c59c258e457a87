package ai.evroza.videochat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Gates media actions of message cells: playback waits while a call holds the audio, and saving
 * or opening a file needs the storage permission (asked for when missing).
 */
public class AccessGate {

    public static boolean isAllowed() {
        return !CallReadiness.isCallBusy();
    }

    public static boolean isBlocked(View cell) {
        final Context context = cell.getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        return true;
    }
}
