/*
 * Delivers "Event" push packets by event name. The name selects one or more integer listener types
 * from fixed name sets. The handlers registered under those types are merged so that each handler
 * receives the packet once. Names outside every set reach no handler and yield -1.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.LinkedHashSet;

class EventDispatcher extends BaseDispatcher {

    private final LinkedHashSet<String> groupNotifyTypes = new LinkedHashSet<String>();
    private final LinkedHashSet<String> groupActionTypes = new LinkedHashSet<String>();
    private final LinkedHashSet<String> groupCreateTypes = new LinkedHashSet<String>();

    private final LinkedHashSet<String> callTypes = new LinkedHashSet<String>();
    /**
     * Sized for the one name it holds.
     */
    private final LinkedHashSet<String> calledTypes = new LinkedHashSet<String>(1);

    protected EventDispatcher() {
        super("Event");
        groupNotifyTypes.add("GroupAdd");
        groupNotifyTypes.add("GroupNameChange");
        groupNotifyTypes.add("GroupCertifiedDetail");
        groupNotifyTypes.add("GroupAddVerify");
        groupNotifyTypes.add("GroupAddReply");

        groupActionTypes.add("GroupKick");
        groupActionTypes.add("GroupLeave");
        groupActionTypes.add("GroupDismiss");
        groupActionTypes.add("GroupOwnerChange");
        groupActionTypes.add("GroupLimitChange");
        groupActionTypes.add("CallLimitExceeded");
        groupActionTypes.add("GroupAddManager");
        groupActionTypes.add("GroupRemoveManager");
        groupActionTypes.add("GrabRedEnvelope");
        groupActionTypes.add("updateContract");
        groupActionTypes.add("matchGroup");
        groupActionTypes.add("updateArbitration");
        groupActionTypes.add("GroupBannedSwitch");
        groupActionTypes.add("MsgDonate");
        groupActionTypes.add("GroupMemberBannedMsg");

        groupCreateTypes.add("GroupCreate");
        groupCreateTypes.add("Text");
        groupCreateTypes.add("GroupOneCreate");

        callTypes.add("AddInCall");
        callTypes.add("CancelCall");
        callTypes.add("KickInCall");
        callTypes.add("Silent");
        callTypes.add("Unsilent");
        callTypes.add("CurrCallState");
        callTypes.add("CallCreated");
        callTypes.add("CallEnded");
        callTypes.add("CallStateChange");
        callTypes.add("CallOwnerChange");
        callTypes.add("PickVideoMainStream");
        callTypes.add("VideoBandwidth");

        callTypes.add("LockBackground");
        callTypes.add("UnlockBackground");
        callTypes.add("LockAppId");
        callTypes.add("UnlockAppId");
        callTypes.add("ModifyPermission");
        callTypes.add("VoiceNotify");

        callTypes.add("EnchantmentAction");

        calledTypes.add("Called");
    }

    @Override
    protected void onStart() {

    }

    /**
     * The cast below treats every packet whose type is "Event" as a PayloadEvent.
     */
    @Override
    protected int dispatchPacket(PushPacket packet, byte[] transfer) {
        if (!typeName.equals(packet.type)) {
            return -1;
        }
        String eventName = ((PayloadEvent) packet).eventName;
        PushDispatcher.PacketHandler[] listeners = listenersFor(eventName);
        if (listeners != null) {
            for (PushDispatcher.PacketHandler listener : listeners) {
                try {
                    listener.handlePacket(packet, transfer);
                } catch (Throwable t) {
                    Logger.infoWithThrowable("error dispatching: " + packet, t);
                }
            }
            return 1;
        }
        return -1;
    }

    /**
     * Group names and call names are looked up in two independent chains, and their types are
     * collected in insertion order. For example, "GroupAddVerify" gives types 6 then 5,
     * "GroupKick" gives 5 then 6, "GroupCreate" gives 5 only, and "CallEnded" or "Called" give 1,
     * 4 and 7.
     */
    private PushDispatcher.PacketHandler[] listenersFor(String event) {
        if (TextUtils.isEmpty(event)) {
            return null;
        }
        LinkedHashSet<Integer> types = new LinkedHashSet<Integer>();
        if (groupNotifyTypes.contains(event)) {
            types.add(6);
            types.add(5);
        } else if (groupActionTypes.contains(event)) {
            types.add(5);
            types.add(6);
        } else if (groupCreateTypes.contains(event)) {
            types.add(5);
        }
        // This check does not depend on the group chain, so a name present in both a group set and
        // a call set would collect the types of both.
        if (callTypes.contains(event)) {
            types.add(1);
            types.add(4);
            types.add(7);
        } else if (calledTypes.contains(event)) {
            types.add(1);
            types.add(4);
            types.add(7);
        }
        if (types.isEmpty()) {
            return null;
        }
        // The set removes duplicates: a handler registered under both 5 and 6 is called once for
        // "GroupKick", at the position of the first type that yields it.
        LinkedHashSet<PushDispatcher.PacketHandler> listeners = new LinkedHashSet<PushDispatcher.PacketHandler>();
        for (Integer type : types) {
            PushDispatcher.PacketHandler[] typeListeners = listenersFor(type);
            if (typeListeners != null) {
                if (typeListeners != null && typeListeners.length > 0) {
                    for (PushDispatcher.PacketHandler typeListener : typeListeners) {
                        listeners.add(typeListener);
                    }
                }
            }
        }
        if (listeners.isEmpty()) {
            return null;
        }
        return listeners.toArray(new PushDispatcher.PacketHandler[listeners.size()]);
    }
}
