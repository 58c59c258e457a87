/*
 * Tracks battery and charger state in static fields fed by one broadcast listener.
 * registerBatteryReceiver subscribes that listener to five battery and power actions. Each
 * delivered intent updates the matching fields, then every listener in the weak-keyed map gets a
 * task through ThreadDispatcher.execute that reports plugged, status and percent.
 * getBatteryPercent returns the last stored percent without querying the system.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.WeakHashMap;

public class BatteryMonitor {
    private static boolean debug;
    /**
     * Starts at 100.0 and keeps that value until the first BATTERY_CHANGED intent arrives.
     */
    static float percent;
    static int status;
    static int plugged;
    /**
     * Set only by the power connected and disconnected actions, never by BATTERY_CHANGED.
     */
    static boolean charging;
    static int voltage;
    static int temperature;
    /**
     * Keys are held weakly, so a listener nobody else references can drop out without being
     * removed. The notifying loop locks on the map itself.
     */
    static WeakHashMap<BatteryListener, Object> listeners;
    static BroadcastHelper.IntentListener receiver;
    static boolean lowBattery;

    public BatteryMonitor() {
    }

    /**
     * All five actions go to the same receiver, whose onReceive tells them apart by action string.
     */
    static synchronized void registerBatteryReceiver(Context context) {
        BroadcastHelper.register(receiver, "android.intent.action.BATTERY_CHANGED");
        BroadcastHelper.register(receiver, "android.intent.action.BATTERY_LOW");
        BroadcastHelper.register(receiver, "android.intent.action.BATTERY_OKAY");
        BroadcastHelper.register(receiver, "android.intent.action.ACTION_POWER_CONNECTED");
        BroadcastHelper.register(receiver, "android.intent.action.ACTION_POWER_DISCONNECTED");
    }

    public static float getBatteryPercent() {
        return percent;
    }

    static {
        debug = DebugFlags.enabled;
        percent = 100.0F;
        listeners = new WeakHashMap<>();
        receiver = new BroadcastHelper.IntentListener() {
            @Override
            public void onReceive(Intent intent) {
                String action = intent.getAction();
                if("android.intent.action.ACTION_POWER_CONNECTED".equals(action)) {
                    BatteryMonitor.charging = true;
                } else if("android.intent.action.ACTION_POWER_DISCONNECTED".equals(action)) {
                    BatteryMonitor.charging = false;
                } else if("android.intent.action.BATTERY_CHANGED".equals(action)) {
                    BatteryMonitor.plugged = intent.getIntExtra("plugged", 0);
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    // A zero scale is treated as 100. Example: level 45 and scale 50 give 45 * 100
                    // / 50 = 90.0.
                    BatteryMonitor.percent = level * 100.0F / (scale == 0?100:scale);
                    BatteryMonitor.status = intent.getIntExtra("status", 1);
                    BatteryMonitor.voltage = intent.getIntExtra("voltage", -1);
                    BatteryMonitor.temperature = intent.getIntExtra("temperature", 0);
                } else if("android.intent.action.BATTERY_LOW".equals(action)) {
                    BatteryMonitor.lowBattery = true;
                } else if("android.intent.action.BATTERY_OKAY".equals(action)) {
                    BatteryMonitor.lowBattery = false;
                }

                if(BatteryMonitor.debug) {
                    FileLogger.info(intent.getAction() + ", percent=" + BatteryMonitor.percent);
                }
                // This runs after every intent, whichever action matched, so listeners also hear
                // about charger and low-battery events. Each task reads plugged, status and
                // percent when it runs, not when it is queued, so a later intent can change what
                // it reports.
                synchronized(BatteryMonitor.listeners) {
                    Iterator<BatteryListener> iterator = BatteryMonitor.listeners.keySet().iterator();

                    while(iterator.hasNext()) {
                        final BatteryListener invoker = iterator.next();
                        if(invoker != null) {
                            ThreadDispatcher.execute(new Runnable() {
                                @Override
                                public void run() {
                                    invoker.onBatteryChanged(BatteryMonitor.plugged, BatteryMonitor.status, BatteryMonitor.percent);
                                }
                            });
                        }
                    }

                }
            }
        };
    }

    public interface BatteryListener {
        void onBatteryChanged(int plugged, int status, float percent);
    }
}
