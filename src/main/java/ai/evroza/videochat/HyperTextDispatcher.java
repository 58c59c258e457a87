/*
 * Handles "HyperText" push packets on their own executor thread, apart from the shared push
 * thread. Unlike the base class, it parses and checks the payload on the calling thread first. A
 * payload that fails to parse, has another type or lacks an action returns -1 to the service
 * instead of being queued. Valid packets are delivered later to the handlers registered under the
 * packet's action.
 */
package ai.evroza.videochat;

class HyperTextDispatcher extends BaseDispatcher {


    protected HyperTextDispatcher() {
        super("HyperText");
    }

    @Override
    protected PushExecutor getExecutor() {
        return HyperTextExecutor.getInstance();
    }

    @Override
    protected void onStart() {

    }


    /**
     * Payloads held by the base callback's fallback also come back through this override, because
     * the callback calls dispatchPushPayload virtually.
     */
    @Override
    protected int dispatchPushPayload(final String payload, final byte[] transfer) {
        if (DebugFlags.verboseHyperText) {
            Logger.info("[LSCMessage] HyperTextDispatcher payload : " + payload);
        }
        PushPacket packet;
        try {
            packet = PushPacket.parse(payload);
        } catch (Throwable t) {
            Logger.errorWithThrowable("unable to parse push packet: " + payload, t);
            packet = null;
        }
        if (packet == null) {
            Logger.info("!!! error !!!! packet is null, unable to parse push packet: " + payload);
            return -1;
        }
        if (!"HyperText".equals(packet.type)) {
            Logger.info("!!! error !!!! packet is not hyperText , unable to dispatcher push packet: " + payload);
            return -1;
        }
        if (((PayloadHyperText) packet).action == null) {
            Logger.info("!!! error !!!! packet appid is wrong , unable to dispatcher push packet: " + payload);
            return -1;
        }
        // A final copy is needed for the anonymous Runnable to capture the parsed packet.
        final PushPacket parsedPacket = packet;
        getExecutor().post(new Runnable() {
            @Override
            public void run() {
                dispatchPacket(parsedPacket, transfer);
            }
        });
        return 1;
    }

    @Override
    protected int dispatchPacket(PushPacket packet, byte[] transfer) {
        if (!"HyperText".equals(packet.type))
            return -1;
        PayloadHyperText payloadHyperText = (PayloadHyperText) packet;
        if (payloadHyperText.action == null) {
            return -1;
        }
        int type = payloadHyperText.action;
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
        } else {
            // Unlike the other dispatchers, it logs the full packet text when no handler exists
            // for the action.
            Logger.info("!!!!!!! error !!!!!! HyperText listener not found. drop pp : " + packet.toText());
            return -1;
        }
    }

}
