/*
 * Carries a delay measurement as a type-31 data packet. parse reads the JSON payload of an
 * incoming DataPacket into the three public fields, and toJson or toBytes turn the fields back
 * into UTF-8 JSON for sending. Keys missing on receipt fall back to defaults instead of failing
 * the parse.
 */
package ai.evroza.videochat;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

// Delay measurement packet (type 31), json payload: {reply, sessionId, timestamp}

public class DelayPacket extends TypedPacket {
    // boolean field
    public boolean reply = false;

    // string field
    public String sessionId = "";

    // long field
    public long timestamp = 0;

    public DelayPacket() {
        super(31);
    }

    /**
     * Returns null for a null packet, a packet of any other type, or a payload that is not JSON.
     * Otherwise it returns a new packet whose fields come from the payload.
     */
    public static DelayPacket parse (DataPacket p) {
        if (p == null || p.type != 31) {
            return null;
        }

        JSONObject jsonObject = p.getPayloadJson();
        if (jsonObject == null) {
            return null;
        }

        DelayPacket pkt = new DelayPacket();
        try {
            // On the wire, reply is an integer: only 1 gives true, so 0, 2 or a missing key all
            // give false.
            pkt.reply = (jsonObject.optInt("reply", 0) == 1 ? true : false);
            pkt.sessionId = jsonObject.optString("sessionId");
            pkt.timestamp = jsonObject.optLong("timestamp", 0);
        } catch (Exception e) {
            pkt = null;
        }

        return pkt;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reply", (reply ? 1 : 0));
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", timestamp);
            // While UDP encryption is on, a random padding token is added; parse never reads this
            // key back.
            if (DataPacket.udpEncrypt == true) {
                String padding = SpellDictionary.randomToken();
                jsonObject.put("padding", padding);
            }
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    public byte[] toBytes() {
        String jsonString = toJson().toString();
        try {
            // Every Java platform supports UTF-8, so the platform-default fallback is not expected
            // to run.
            return jsonString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return jsonString.getBytes();
        }
    }

    @Override
    public String toString() {
        return "Delay [r="+reply+", ts="+timestamp+"]";
    }
}
