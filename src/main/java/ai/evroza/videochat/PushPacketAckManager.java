package ai.evroza.videochat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Acks of received push packets. Each HyperText of a packet is registered under the packet's
 * sequence by its uuid and removed once it is stored; the packet is acked on its channel when the
 * last one is removed. A uuid seen before is refused (-2). The "single"/"multipul" tags stand for
 * a packet's other payloads: they need no storing, so they ack at once unless HyperTexts of the
 * same packet are still pending.
 */
public class PushPacketAckManager {

    private static final int RECENT_LIMIT = 512;

    private static final class Pending {
        PushConnectionThread channel;
        final Set<String> uuids = new HashSet<>();
    }

    private static final Map<Short, Pending> pending = new HashMap<>();
    private static final LinkedHashSet<String> recent = new LinkedHashSet<>();

    public static int addPushPacket(Short sequence, String uuid, PushConnectionThread channel) {
        if (sequence == null) {
            return -1;
        }
        final boolean tagOnly = "single".equals(uuid) || "multipul".equals(uuid);
        if (tagOnly) {
            synchronized (PushPacketAckManager.class) {
                Pending p = pending.get(sequence);
                if (p != null && !p.uuids.isEmpty()) {
                    p.channel = channel;
                    return p.uuids.size();
                }
                pending.remove(sequence);
            }
            // acked outside the lock, as removePushPacket does: a channel's disconnect clears this class under its own lock
            if (channel != null) {
                channel.scheduleAck(sequence);
            }
            return 0;
        }
        return addHyperText(sequence, uuid, channel);
    }

    private static synchronized int addHyperText(Short sequence, String uuid, PushConnectionThread channel) {
        if (uuid != null && recent.contains(uuid)) {
            return -2;
        }
        Pending p = pending.get(sequence);
        if (p == null) {
            p = new Pending();
            pending.put(sequence, p);
        }
        if (uuid != null && !p.uuids.add(uuid)) {
            return -2;
        }
        p.channel = channel;
        remember(uuid);
        return p.uuids.size();
    }

    public static void removePushPacket(Short sequence, String uuid) {
        PushConnectionThread ackChannel = null;
        synchronized (PushPacketAckManager.class) {
            final Pending p = sequence == null ? null : pending.get(sequence);
            if (p == null) {
                return;
            }
            p.uuids.remove(uuid);
            if (p.uuids.isEmpty()) {
                pending.remove(sequence);
                ackChannel = p.channel;
            }
        }
        if (ackChannel != null) {
            ackChannel.scheduleAck(sequence);
        }
    }

    public static synchronized void clear() {
        pending.clear();
    }

    private static void remember(String uuid) {
        if (uuid == null) {
            return;
        }
        recent.add(uuid);
        if (recent.size() > RECENT_LIMIT) {
            final Iterator<String> it = recent.iterator();
            it.next();
            it.remove();
        }
    }
}
