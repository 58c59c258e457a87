/*
 * A "Udp" packet with no body. It sets lifetime to 30 instead of 32 and adds "dio":1 after the
 * header keys, so a new packet holds only "c", "l":30 and "dio":1.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpPacket extends PushPacket {
    public UdpPacket() {
        super("Udp");
        includeMeta = false;
        lifetime = 30L;
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject obj = super.buildPayload();
        putValue(obj, "dio", 1);
        return obj;
    }

    static PushPacket fromJson(String jsonText, JSONObject obj) {
        UdpPacket packet = new UdpPacket();
        packet.rawText = jsonText;
        packet.payload = obj;
        try {
            packet.readFrom(obj);
            return packet;

        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        // The base read falls back to 32 when "l" is missing, not to this class's 30, and "dio" is
        // not read back.
        super.readFrom(obj);

        JSONObject m = body;
    }
}
