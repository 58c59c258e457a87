/*
 * Delivers "GroupsAction" push packets to the handlers registered under listener type 5, the value
 * getListenerType returns for every action name.
 */
package ai.evroza.videochat;

class GroupsActionDispatcher extends BaseDispatcher {

    protected GroupsActionDispatcher() {
        super("GroupsAction");
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected int dispatchPacket(PushPacket packet, byte[] transfer) {
        if (!typeName.equals(packet.type)) {
            return -1;
        }
        // The cast treats every packet whose type is "GroupsAction" as a PayloadGroupsAction.
        int type = getListenerType(((PayloadGroupsAction) packet).name);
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

    private static int getListenerType(final String name) {
        return 5;
    }
}
