/*
 * Passes "Notification" push packets that are contact events to the handlers registered under
 * listener type 6. Other notifications and packets of other types return -1.
 */
package ai.evroza.videochat;

class NotificationDispatcher extends BaseDispatcher {

    protected NotificationDispatcher() {
        super("Notification");
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected int dispatchPacket(PushPacket packet, byte[] transfer) {
        if (!typeName.equals(packet.type)) {
            return -1;
        }
        PayloadNotification notification = packet instanceof PayloadNotification ? (PayloadNotification) packet : null;
        if (!notification.isContactEvent()) {
            return -1;
        }
        // Type 6 is also one of the types EventDispatcher uses for group events, so handlers
        // registered there receive both kinds of packet.
        PushDispatcher.PacketHandler[] contactListeners = listenersFor(6);
        if (contactListeners != null && contactListeners.length > 0) {
            for (PushDispatcher.PacketHandler listener : contactListeners) {
                try {
                    listener.handlePacket(packet, transfer);
                } catch (Throwable t) {
                    Logger.infoWithThrowable("contact error dispatching: " + packet, t);
                }
            }
            return 1;
        }
        return -1;
    }

}
