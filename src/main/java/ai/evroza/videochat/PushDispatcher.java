package ai.evroza.videochat;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The UI process's side of the push channel: keeps one dispatcher per packet type ("HyperText",
 * "Event", ...) with its listeners by app id, registers the dispatchers with the service's
 * VoipService, and sends packets through that service.
 */
public class PushDispatcher {

    /** Receives the packets of the type and app id it was added under; callers override one of the three. */
    public static abstract class PacketHandler {
        public int handlePacket(PushPacket packet, byte[] extra) {
            return handle(packet, extra);
        }

        public int handle(PushPacket packet, byte[] extra) {
            return onPacket(packet, extra);
        }

        public int onPacket(PushPacket packet, byte[] extra) {
            return -1;
        }
    }

    /** Told the outcome of sendPacketWithCallback: the packet id and the send status (-1 failed). */
    public static abstract class PushStatusListener {
        public void onStatus(String uuid, int status) {
        }

        public void onResult(String uuid, int status) {
        }

        public void onPushResult(String uuid, int status) {
        }

        void notifyResult(String uuid, int status) {
            onStatus(uuid, status);
            onResult(uuid, status);
            onPushResult(uuid, status);
        }
    }

    /** Packets of a type that has no dispatcher of its own go to every listener added for it. */
    static class TypeDispatcher extends BaseDispatcher {
        private final Set<Integer> types = new LinkedHashSet<Integer>();

        TypeDispatcher(String type) {
            super(type);
        }

        @Override
        protected void onStart() {
        }

        @Override
        void addListener(int type, PacketHandler listener) {
            synchronized (types) {
                types.add(type);
            }
            super.addListener(type, listener);
        }

        @Override
        protected int dispatchPacket(PushPacket packet, byte[] transfer) {
            Integer[] all;
            synchronized (types) {
                all = types.toArray(new Integer[0]);
            }
            int result = -1;
            for (Integer type : all) {
                PacketHandler[] listeners = listenersFor(type);
                if (listeners == null) continue;
                for (PacketHandler listener : listeners) {
                    try {
                        listener.handlePacket(packet, transfer);
                        result = 1;
                    } catch (Throwable t) {
                        Logger.infoWithThrowable("error dispatching: " + packet, t);
                    }
                }
            }
            return result;
        }
    }

    static class StatusCallback extends RequestCallback.Stub {
        final PushStatusListener listener;

        StatusCallback(PushStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(String uuid, int status) {
            listener.notifyResult(uuid, status);
        }
    }

    private static final Map<String, BaseDispatcher> dispatchers = new LinkedHashMap<String, BaseDispatcher>();
    private static final Set<BaseDispatcher> started = new LinkedHashSet<BaseDispatcher>();

    static BaseDispatcher dispatcherFor(String type) {
        synchronized (dispatchers) {
            BaseDispatcher dispatcher = dispatchers.get(type);
            if (dispatcher == null) {
                if ("HyperText".equals(type)) dispatcher = new HyperTextDispatcher();
                else if ("Event".equals(type)) dispatcher = new EventDispatcher();
                else if ("Notification".equals(type)) dispatcher = new NotificationDispatcher();
                else if ("GroupsAction".equals(type)) dispatcher = new GroupsActionDispatcher();
                else if ("AppTransfer".equals(type)) dispatcher = new AppTransferDispatcher();
                else dispatcher = new TypeDispatcher(type);
                dispatchers.put(type, dispatcher);
            }
            return dispatcher;
        }
    }

    public static void addPacketHandler(String type, int appId, PacketHandler handler) {
        BaseDispatcher dispatcher = dispatcherFor(type);
        dispatcher.addListener(appId, handler);
        boolean first;
        synchronized (started) {
            first = started.add(dispatcher);
        }
        if (first) {
            dispatcher.start();
        }
    }

    public static void removePacketHandler(String type, int appId, PacketHandler handler) {
        BaseDispatcher dispatcher;
        synchronized (dispatchers) {
            dispatcher = dispatchers.get(type);
        }
        if (dispatcher != null) {
            dispatcher.removeListener(appId, handler);
        }
    }

    public static void stopAllHandlers() {
        synchronized (dispatchers) {
            for (BaseDispatcher dispatcher : dispatchers.values()) {
                dispatcher.clearListeners();
            }
        }
    }

    /** Registers the started dispatchers with the service again, e.g. after it was reconnected. */
    public static void flushInBackground() {
        final BaseDispatcher[] all;
        synchronized (started) {
            all = started.toArray(new BaseDispatcher[0]);
        }
        new Thread("push-dispatch-register") {
            @Override
            public void run() {
                for (BaseDispatcher dispatcher : all) {
                    dispatcher.registerCallback();
                }
            }
        }.start();
    }

    public static VoipService getRemoteService() {
        return BaseDispatcher.getPushService();
    }

    public static VoipService getCallService() {
        return BaseDispatcher.getPushService();
    }

    public static boolean sendPacket(int appId, String payload, byte[] extra) {
        VoipService service = getRemoteService();
        if (service == null) return false;
        try {
            return service.sendPacket(appId, payload, extra);
        } catch (Throwable t) {
            Logger.infoWithThrowable("unable to send push packet", t);
            return false;
        }
    }

    public static boolean sendPacketWithCallback(int appId, String payload, byte[] extra, String uuid, PushStatusListener listener) {
        VoipService service = getRemoteService();
        if (service == null) return false;
        try {
            return service.sendRequest(appId, payload, extra, uuid, listener == null ? null : new StatusCallback(listener));
        } catch (Throwable t) {
            Logger.infoWithThrowable("unable to send push packet", t);
            return false;
        }
    }

    public static boolean sendRemotePacket(String type, int appId, int priority, String payload, byte[] extra) {
        VoipService service = getRemoteService();
        if (service == null) return false;
        try {
            return service.sendPush(type, appId, priority, payload, extra);
        } catch (Throwable t) {
            Logger.infoWithThrowable("unable to send push packet", t);
            return false;
        }
    }
}
