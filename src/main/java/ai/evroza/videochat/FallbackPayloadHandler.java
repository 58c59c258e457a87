package ai.evroza.videochat;

/** Packets of a type nobody registered for are logged and dropped. */
class FallbackPayloadHandler implements MessageDispatcher.PayloadHandler {
    @Override
    public boolean handle(PushPacket payload) {
        FileLogger.info("no handler, dropped: " + payload.getRawText());
        return false;
    }
}
