/*
 * Holds the shared machinery of the push dispatchers: each subclass names one packet type and
 * registers a binder callback for that type with the VoIP push service. Payloads arrive through
 * that callback, are parsed into PushPacket objects on an executor thread and handed to the
 * subclass's dispatchPacket. dispatchPacket looks up handlers that callers added per integer
 * listener type. Handlers are held only weakly, so a handler that nothing else references can drop
 * out of its type's set. start registers the callback and then runs the subclass's onStart hook.
 */
package ai.evroza.videochat;

import android.text.TextUtils;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public abstract class BaseDispatcher {

    /**
     * Keyed by listener type; each handler is a weak key and its value is always null. Every
     * access synchronizes on this field itself.
     */
    private SparseArray<WeakHashMap<PushDispatcher.PacketHandler, String>> listenersByType = new SparseArray<WeakHashMap<PushDispatcher.PacketHandler, String>>();

    protected final MessageHandler callback;
    protected final String typeName;

    private final Object stateLock = new Object();
    /**
     * Reads false while start runs and true once it has finished, including when onStart throws.
     */
    private boolean started = false;

    protected BaseDispatcher(String type) {
        if (TextUtils.isEmpty(type)) {
            throw new RuntimeException("bad args: " + type);
        }
        typeName = type;
        callback = new PushCallback();
    }

    protected abstract int dispatchPacket(PushPacket packet, byte[] transfer);

    protected abstract void onStart();

    /**
     * The result of registerCallback is ignored, so onStart runs even when no service could be
     * reached.
     */
    protected void start() {
        synchronized (stateLock) {
            started = false;
        }
        registerCallback();
        try {
            onStart();
        } finally {
            synchronized (stateLock) {
                started = true;
            }
        }
    }

    private static Object serviceLock = new Object();
    /**
     * Shared by every dispatcher; the weak reference keeps the cache from holding the service
     * proxy alive by itself.
     */
    private static WeakReference<VoipService> cachedService = null;

    /**
     * Reuses the cached proxy while its binder still answers a ping; otherwise it looks the binder
     * up again by name. The new proxy is cached only if it answers, but it is returned either way,
     * so callers can get a dead proxy or null. The lock covers only reads and writes of the cache,
     * not the lookup.
     */
    static VoipService getPushService() {
        VoipService service = null;
        synchronized (serviceLock) {
            if (cachedService != null) {
                service = cachedService.get();
            }
        }
        if (service != null) {
            if (service.asBinder().pingBinder()) {
                return service;
            }
        }
        service = VoipService.VoipStub.asInterface(BinderLookup.getBinder("dalveno.voip"));
        if (service != null && service.asBinder().pingBinder()) {
            synchronized (serviceLock) {
                cachedService = new WeakReference<VoipService>(service);
            }
        }
        return service;
    }

    /**
     * Registers under typeName so that payloads of this dispatcher's type reach its callback.
     * Returns false when no service is available or the registration call throws.
     */
    protected boolean registerCallback() {
        VoipService service = getPushService();
        if (service == null) {
            return false;
        }
        try {
            service.registerHandler(typeName, callback);
        } catch (Throwable t) {
            Logger.info("unable to register push callback");
            return false;
        }
        return true;
    }

    /**
     * Invalid types and null handlers are ignored; adding the same handler twice keeps one entry,
     * because it is a map key.
     */
    void addListener(int type, PushDispatcher.PacketHandler listener) {
        if (!MessageTypes.isValidType(type) || listener == null) {
            return;
        }
        WeakHashMap<PushDispatcher.PacketHandler, String> map;
        synchronized (listenersByType) {
            map = listenersByType.get(type);
            if (map == null) {
                map = new WeakHashMap<PushDispatcher.PacketHandler, String>();
                listenersByType.put(type, map);
            }
            map.put(listener, null);
        }
    }

    void removeListener(int type, PushDispatcher.PacketHandler listener) {
        if (!MessageTypes.isValidType(type) || listener == null) {
            return;
        }
        WeakHashMap<PushDispatcher.PacketHandler, String> map;
        synchronized (listenersByType) {
            map = listenersByType.get(type);
            if (map == null) {
                return;
            }
            map.remove(listener);
            // Removing the emptied map makes listenersFor report the type as having no handlers.
            if (map.isEmpty()) {
                listenersByType.remove(type);
            }
        }
    }

    /**
     * Copies the handlers under the lock so callers can call them outside it while other threads
     * add or remove handlers. Returns null for an invalid type or when no handler is registered.
     */
    protected PushDispatcher.PacketHandler[] listenersFor(int type) {
        if (!MessageTypes.isValidType(type)) {
            return null;
        }
        WeakHashMap<PushDispatcher.PacketHandler, String> map;
        synchronized (listenersByType) {
            map = listenersByType.get(type);
            if (map == null || map.isEmpty()) {
                return null;
            }
            return map.keySet().toArray(new PushDispatcher.PacketHandler[map.size()]);
        }
    }

    protected PushExecutor getExecutor() {
        return PushThreadExecutor.getInstance();
    }

    /**
     * Returns 1 as soon as the job is queued. A payload that fails to parse is only logged inside
     * the job, so the caller never learns of it.
     */
    protected int dispatchPushPayload(final String payload, final byte[] transfer) {
        getExecutor().post(new Runnable() {
            @Override
            public void run() {
                PushPacket packet = null;
                try {
                    packet = PushPacket.parse(payload);
                } catch (Throwable t) {
                    Logger.errorWithThrowable("unable to parse push packet: " + payload, t);
                }
                if (packet != null) {
                    dispatchPacket(packet, transfer);
                }
            }
        });
        return 1;
    }

    /**
     * Drops the handlers of every type at once.
     */
    public void clearListeners() {
        synchronized (listenersByType) {
            this.listenersByType.clear();
        }
    }

    /**
     * Binder-side entry point that the push service calls with each payload of this dispatcher's
     * type.
     */
    class PushCallback extends MessageHandler.HandlerStub {

        /**
         * A true result from hold means the payload is replayed later through the same dispatch
         * path, so 1 is reported now.
         */
        @Override
        public int dispatchPushPayload(final String payload, final byte[] transfer) {
            // before the account's listeners are there (its data loads after the push login) the payload is kept for them
            if (FallbackPayloadHandler.hold(new Runnable() {
                @Override
                public void run() {
                    BaseDispatcher.this.dispatchPushPayload(payload, transfer);
                }
            })) {
                return 1;
            }
            return BaseDispatcher.this.dispatchPushPayload(payload, transfer);
        }

    }

}
