/*
 * Carries a type-33 (0x21) packet holding a send time and a random UUID. create stamps both
 * values, toJson adds 32 random padding characters on every call, and parse reads time and uuid
 * back from the JSON payload of an incoming DataPacket.
 */
package ai.evroza.videochat;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// DataPacket:
//      type: 0x21
//      data-layout: json string format {time, uuid, padding}
public class UsePacket extends TypedPacket {
    public String uuid = null;

    public long time = -1;

    public UsePacket() {
        super(33);
    }

    /**
     * Returns null for a null packet, a packet of another type or a payload that is not JSON. A
     * missing time gives -1 and a missing uuid gives null.
     */
    public static UsePacket parse(DataPacket p) {
        if (p == null || p.type != 33)
        {
            return null;
        }

        JSONObject jsonObject = p.getPayloadJson();
        if (jsonObject == null) {
            return null;
        }

        UsePacket pkt = new UsePacket();
        try {
            pkt.time = jsonObject.optLong("time", -1);
            pkt.uuid = jsonObject.optString("uuid", null);
        } catch (Exception e) {
            pkt = null;
        }
        return pkt;
    }

    public static  UsePacket create() {
        UsePacket pkt = new UsePacket();
        pkt.time = System.currentTimeMillis();
        pkt.uuid = UUID.randomUUID().toString();
        return pkt;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("time", time);
            jsonObject.put("uuid", uuid);
            // Padding is added whatever DataPacket.udpEncrypt says, and parse never reads it back.
            String padding = SpellDictionary.randomString(32);
            jsonObject.put("padding", padding);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    public byte[] toBytes() {
        String jsonString = toJson().toString();
        try {
            return jsonString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return jsonString.getBytes();
        }
    }

    @Override
    public String toString() {
        return "use{" +
                "ts=" + time +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
