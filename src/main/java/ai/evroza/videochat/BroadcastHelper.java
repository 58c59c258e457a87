package ai.evroza.videochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's broadcast bus. Listeners are real receivers on the application context, so they get
 * system broadcasts too; the app's own events are sent to this package only. Listeners are called
 * on the main thread.
 */
public class BroadcastHelper {

    /**
     * Receives broadcasts; implement the one method you need, under whichever name: the others
     * pass the intent along.
     */
    public interface IntentListener {
        default void onReceive(Intent intent) {
            onIntent(intent);
        }

        default void onIntent(Intent intent) {
            onIntentArrival(intent);
        }

        default void onIntentArrival(Intent intent) {
            onBroadcast(intent);
        }

        default void onBroadcast(Intent intent) {
        }
    }

    public interface BroadcastListener extends IntentListener {
    }

    private static final HashMap<IntentListener, List<BroadcastReceiver>> receivers =
        new HashMap<IntentListener, List<BroadcastReceiver>>();

    public static void register(final IntentListener listener, String... actions) {
        Context context = AppContext.getContext();
        if (listener == null || context == null || actions == null || actions.length == 0) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            if (action != null) {
                filter.addAction(action);
            }
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.onReceive(intent);
            }
        };
        synchronized (receivers) {
            List<BroadcastReceiver> list = receivers.get(listener);
            if (list == null) {
                list = new ArrayList<BroadcastReceiver>();
                receivers.put(listener, list);
            }
            list.add(receiver);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregister(IntentListener listener) {
        List<BroadcastReceiver> list;
        synchronized (receivers) {
            list = receivers.remove(listener);
        }
        Context context = AppContext.getContext();
        if (list == null || context == null) {
            return;
        }
        for (BroadcastReceiver receiver : list) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public static void registerListener(IntentListener listener, String... actions) {
        register(listener, actions);
    }

    public static void registerReceiver(IntentListener listener, String... actions) {
        register(listener, actions);
    }

    public static void unregisterListener(IntentListener listener) {
        unregister(listener);
    }

    public static void unregisterReceiver(IntentListener listener) {
        unregister(listener);
    }

    /** Sends the intent to this app's listeners. */
    public static void send(Intent intent) {
        Context context = AppContext.getContext();
        if (intent == null || context == null) {
            return;
        }
        Intent local = new Intent(intent);
        local.setComponent(null);
        local.setPackage(context.getPackageName());
        context.sendBroadcast(local);
    }

    public static void send(String action) {
        send(new Intent(action));
    }

    public static void sendBroadcast(Intent intent) {
        send(intent);
    }

    public static void sendBroadcast(String action) {
        send(action);
    }

    public static void sendLocalBroadcast(Intent intent) {
        send(intent);
    }

    public static void dispatch(Intent intent) {
        send(intent);
    }

    public static void dispatch(String action) {
        send(action);
    }

    /**
     * A system broadcast that the manifest receiver (DalvenoStartupReceiver) got: the phone's call
     * state and the store's install referrer go to the UI service as the app's own actions. Listeners
     * are receivers registered on the application context, so the system has already delivered it to
     * them; sending it again would also reach the manifest receiver that called this, over and over.
     */
    public static void handle(Intent intent) {
        Context context = AppContext.getContext();
        String action = intent == null ? null : intent.getAction();
        if (context == null || action == null) {
            return;
        }
        Intent work = null;
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            work = new Intent("dalveno.actions.SYSTEM_CALL_STATE_CHANGED");
            work.putExtra("state", TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
                    : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE);
            work.putExtra("incomingNumber", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        } else if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
            work = new Intent("dalveno.actions.INSTALL_REFERRER");
            work.putExtra("referrer", intent.getStringExtra("referrer"));
        }
        if (work != null) {
            work.setClass(context, DalvenoUiService.class);
            if (!ServiceStarter.startServiceSafely(context, work)) {
                work.setClass(context, DalvenoUiJobIntentService.class);
                DalvenoUiJobIntentService.enqueueWork(context, work);
            }
        }
    }

    public static void broadcast(String action) {
        send(action);
    }

    public static void sendAction(String action) {
        send(action);
    }

    public static void dispatchAction(String action) {
        send(action);
    }

    public static void notifyEvent(String action) {
        send(action);
    }

    public static void sendEvent(String action) {
        send(action);
    }

    /** The bind state ("Online", "Offline") is itself the action. */
    public static void sendState(String state) {
        send(state);
    }

    public static void notifyOffline(String state) {
        send(state);
    }
}
