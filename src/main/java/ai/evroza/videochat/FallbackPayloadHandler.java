package ai.evroza.videochat;

import java.util.ArrayList;

/**
 * The account's push handlers register once its data has loaded, after the push login has delivered
 * what waited on the server: until then a packet of a type nobody registered for, and a payload for
 * the app's dispatchers, are kept, and handOn gives them on. Once the handlers are there, a packet
 * nobody registered for is logged and dropped.
 */
class FallbackPayloadHandler implements MessageDispatcher.PayloadHandler {
    private static final ArrayList<Runnable> held = new ArrayList<Runnable>();
    private static boolean handlersReady = false;

    @Override
    public boolean handle(final PushPacket payload) {
        // the dispatcher posts SideClientBind again itself
        if ("SideClientBind".equals(payload.type) || !hold(new Runnable() {
            @Override
            public void run() {
                MessageDispatcher.getInstance().obtainMessage(201, payload).sendToTarget();
            }
        })) {
            FileLogger.info("no handler, dropped: " + payload.getRawText());
        }
        return false;
    }

    /** Keeps the work until the account's handlers are there; false when they are (the caller goes on). */
    static boolean hold(Runnable work) {
        synchronized (held) {
            if (!handlersReady) {
                held.add(work);
            }
            return !handlersReady;
        }
    }

    /** The account's data is loading (or gone): what comes for its handlers is kept. */
    static void handlersGone() {
        synchronized (held) {
            handlersReady = false;
        }
    }

    /** The account's handlers are there: what was kept is given on in the order it came. */
    static void handOn() {
        ArrayList<Runnable> work;
        synchronized (held) {
            handlersReady = true;
            work = new ArrayList<Runnable>(held);
            held.clear();
        }
        for (Runnable each : work) {
            each.run();
        }
    }
}
