package ai.evroza.videochat;

/** The server could not decode a frame of ours; the channel recovers by itself, so this only logs it. */
class ProtocolErrorHandler implements MessageDispatcher.PayloadHandler {
    @Override
    public boolean handle(PushPacket payload) {
        FileLogger.error("protocol error reported by server: " + payload.toText());
        return true;
    }
}
