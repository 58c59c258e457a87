/*
 * A "ProtocolError" packet with no body. Building writes only the shared header keys, and parsing
 * keeps only what the base readFrom reads. createSample fills in the sample addresses, lifetime
 * and action through fillSample.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class ProtocolErrorPacket extends PushPacket {
    public ProtocolErrorPacket() {
        super("ProtocolError");
        includeMeta = false;
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    static PushPacket fromJson(String jsonText, JSONObject obj) {
        ProtocolErrorPacket packet = new ProtocolErrorPacket();
        packet.rawText = jsonText;
        packet.payload = obj;
        try {
            packet.readFrom(obj);
            return packet;

        } catch (Exception e) {
            return null;
        }
    }

    public static ProtocolErrorPacket createSample() {
        ProtocolErrorPacket packet = new ProtocolErrorPacket();
        PushPacket.fillSample(packet);
        return packet;
    }
}
