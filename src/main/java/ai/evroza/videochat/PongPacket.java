/*
 * Carries an optional JSON object as the "m" body of a "Pong" packet. buildBody sends pongData as
 * the body, and readFrom fills pongData from a received body.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class PongPacket extends PushPacket {

    public JSONObject pongData = null;

    public PongPacket() {
        super("Pong");
    }

    @Override
    protected JSONObject buildBody() {
        return pongData;
    }

    static PushPacket fromJson(String jsonText, JSONObject obj) {
        PongPacket packet = new PongPacket();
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

        // Parsing the body's text again gives pongData its own object, so editing pongData leaves
        // the parsed body unchanged.
        if (body != null) {
            pongData = new JSONObject(body.toString());
        }
    }

}
