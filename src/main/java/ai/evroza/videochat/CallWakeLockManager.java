/*
 * Manages two screen wake locks for a call: a dim lock that also wakes the screen, and a proximity
 * lock that turns the screen off while the sensor is covered. initialize must run first, because
 * the other methods work on the locks and power manager it creates. clear drops those references
 * without releasing the locks; after that, the lock methods skip their locks and isScreenOn
 * returns false.
 */
package ai.evroza.videochat;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.dalveno.ui.DalvenoCallActivity;

public class CallWakeLockManager {

    /**
     * A scheduled close of the call page was cancelled by the user, and the cancel confirmed; the
     * call page then closes at once and clears both.
     */
    public static volatile boolean sCancelClose = false;
    public static volatile boolean sCancelConfirmed = false;

    private Context context;
    
    private WakeLock dimLock;
    private ComponentName callActivity;
    private PowerManager powerManager;
    private WakeLock proximityLock;

    
    public void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        callActivity = new ComponentName(context, DalvenoCallActivity.class);
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        dimLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                                                  | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Evbenex dim screen");
        proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Evbenex proximity");
    }
    
    
    /**
     * Acquires with a timeout only when the lock is free; a lock that is already held keeps its
     * earlier timeout, or none.
     */
    public synchronized void acquireDimScreen(long timeout) {
        final WakeLock temp = dimLock;
        if (temp != null && !temp.isHeld()) {
            temp.acquire(timeout);
        }
    }
    
    
    /**
     * The dim lock is acquired with no timeout and stays held until releaseLocks. The proximity
     * lock is held only for state 1 together with activity 4; any other pair releases it.
     */
    public synchronized void updateWakeLocks(int state, int activity) {
        final WakeLock sensorLock = proximityLock;
        final WakeLock dimLock = this.dimLock;
        if (dimLock != null && !dimLock.isHeld()) {
            dimLock.acquire();
        }
        if (state == 1 && activity == 4) {
            if (sensorLock != null && !sensorLock.isHeld()) {
                sensorLock.acquire();
            }
        } else {
            releaseProximityLock();
        }
    }
    
    
    public synchronized void releaseLocks(boolean force) {
        final WakeLock dimLock = this.dimLock;
        if (dimLock != null && dimLock.isHeld()) {
            dimLock.release();
        }
        // The proximity lock stays held unless the release is forced or the call activity is no
        // longer on top.
        if (shouldReleaseProximity(force)) {
            final WakeLock sensorLock = proximityLock;
            if (sensorLock != null && sensorLock.isHeld()) {
                sensorLock.release();
            }
        }
    }
    
    
    /**
     * Uses isInteractive from API 20 on and isScreenOn on older versions.
     */
    public synchronized boolean isScreenOn() {
        return powerManager != null 
                        ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn() : false;
    }
    
    
    public synchronized void releaseProximityLock() {
        final WakeLock temp = proximityLock;
        if (temp != null && temp.isHeld()) {
            temp.release();
        }
    }
    
    
    private boolean shouldReleaseProximity(boolean force) {
        return force || !AppInfo.isTopActivity(context, this.callActivity);
    }
    
    
    public synchronized void clear() {
        this.dimLock = null;
        this.powerManager = null;
        this.proximityLock = null;
    }
    
    
}
