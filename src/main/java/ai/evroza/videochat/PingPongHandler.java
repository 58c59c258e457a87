package ai.evroza.videochat;

/** Answers a server "Ping" with a "Pong" carrying the same body; a "Pong" is only logged. */
class PingPongHandler implements MessageDispatcher.PayloadHandler {
    @Override
    public boolean handle(PushPacket payload) {
        if (payload instanceof PingPacket) {
            PingPacket ping = (PingPacket) payload;
            PongPacket pong = new PongPacket();
            pong.to = ping.from;
            pong.from = ping.to;
            pong.pongData = ping.pingData;
            PushManager manager = PushManager.getInstance();
            return manager != null && manager.sendPacket(5, pong.toBytes()) >= 0;
        }
        if (payload instanceof PongPacket) {
            FileLogger.info("pong received: " + payload.toText());
            return true;
        }
        return false;
    }
}
