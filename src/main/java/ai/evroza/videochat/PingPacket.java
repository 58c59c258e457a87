/*
 * Carries an optional JSON object as the "m" body of a "Ping" packet. buildBody sends pingData as
 * the body, and readFrom fills pingData from a received body.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class PingPacket extends PushPacket {

    public JSONObject pingData = null;

    public PingPacket() {
        super("Ping");
    }

    @Override
    protected JSONObject buildBody() {
        return pingData;
    }

    static PushPacket fromJson(String jsonText, JSONObject obj) {
        PingPacket packet = new PingPacket();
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
        super.readFrom(obj);

        // Parsing the body's text again gives pingData its own object, so editing pingData leaves
        // the parsed body unchanged.
        if (body != null) {
            pingData = new JSONObject(body.toString());
        }
    }
}
