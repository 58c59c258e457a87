/*
 * Routes "AppTransfer" push packets to the handlers registered under the packet's integer action.
 * It returns 1 when at least one handler was called, even if that handler threw, and -1 when the
 * packet type, the action or an empty handler set rules the packet out.
 */
package ai.evroza.videochat;

class AppTransferDispatcher extends BaseDispatcher {

    protected AppTransferDispatcher() {
        super("AppTransfer");
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected int dispatchPacket(PushPacket packet, byte[] transfer) {
        if (!typeName.equals(packet.type)) {
            return -1;
        }
        // The action is a boxed value, so the null check must come before the unboxing assignment
        // below; an action that is not a valid listener type stops here too.
        if (packet.action == null || !MessageTypes.isValidType(packet.action)) {
            return -1;
        }
        int type = packet.action;
        PushDispatcher.PacketHandler[] listeners = listenersFor(type);
        if (listeners != null && listeners.length > 0) {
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
}
