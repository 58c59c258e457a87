package ai.evroza.videochat;

/** A "Udp" push packet carries one encoded DataPacket in its binary extra (media while no UDP path): decode and dispatch it. */
class UdpPayloadHandler implements MessageDispatcher.PayloadHandler {
    @Override
    public boolean handle(PushPacket payload) {
        byte[] data = payload.loginBlock;
        if (data == null || data.length < 3) {
            FileLogger.info("udp over push without data: " + payload.toText());
            return false;
        }
        try {
            DataPacket dp = DataPacket.decodeAndParse(data, 0, data.length);
            if (dp == null) {
                return false;
            }
            MessageDispatcher.getInstance().dispatchUdp(dp);
            return true;
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("bad udp over push packet", t);
            return false;
        }
    }
}
