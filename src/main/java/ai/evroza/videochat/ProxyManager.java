package ai.evroza.videochat;

import android.content.Context;
import android.util.SparseArray;

/**
 * The "dalveno.proxy" service: the upstream host:port of each local proxy slot. Slot 1 is the
 * account's remote proxy; getState hands out a fresh slot (2 and up) for a probe, and isActive
 * answers whether that slot is still held and releases it.
 */
public class ProxyManager extends DalvenoProxy.Stub {
    private final Context context;
    private final SparseArray<String> slots = new SparseArray<>();
    private int nextSlot = 2;

    public ProxyManager(Context context) {
        this.context = context;
    }

    @Override
    public synchronized int getState() {
        int id = nextSlot++;
        slots.put(id, "");
        return id;
    }

    @Override
    public synchronized boolean isActive(int id) {
        boolean held = slots.indexOfKey(id) >= 0;
        if (id != 1) {
            slots.remove(id);
        }
        return held;
    }

    @Override
    public synchronized void applyOption(int id, String host, int port) {
        if (id == 1 || slots.indexOfKey(id) >= 0) {
            slots.put(id, host + ":" + port);
        }
    }

    @Override
    public synchronized void updateOption(int id, String host, int port) {
        slots.put(id, host + ":" + port);
        FileLogger.info("proxy slot " + id + " -> " + host + ":" + port);
    }

    /** The upstream "host:port" of a slot, or null when the slot is free or not set. */
    public synchronized String getOption(int id) {
        String option = slots.get(id);
        return option == null || option.isEmpty() ? null : option;
    }
}
