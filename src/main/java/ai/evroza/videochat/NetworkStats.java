/*
 * Carries network statistics as a type-30 data packet. parse copies the JSON payload of an
 * incoming DataPacket into the public counters, and toJson writes them back out, with the boolean
 * sent as 1 or 0. toBytes encodes that JSON as UTF-8. Keys missing on receipt take the field
 * defaults.
 */
package ai.evroza.videochat;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

// Network statistics packet (type 30), json payload:
//        {time, packetLoss, outOfOrder, networkFlow, duplicate, sideChannel, recoveryLevel}
public class NetworkStats extends TypedPacket {
    /**
     * Holds -1 both before parsing and when the received payload has no time key.
     */
    public long time = -1;

    public int packetLoss = 0;

    public int outOfOrder = 0;

    public int networkFlow = 0;

    public int duplicate = 0;

    public boolean sideChannel = false;
    public int recoveryLevel = 0;

    public NetworkStats() {
        super(30);
    }

    /**
     * Returns null unless the packet is non-null, is of type 30 and has a JSON payload. The opt
     * reads never fail on a missing key; they take the defaults shown instead.
     */
    public static NetworkStats parse (DataPacket p) {
        if (p == null || p.type != 30) {
            return null;
        }

        JSONObject jsonObject = p.getPayloadJson();
        if (jsonObject == null) {
            return null;
        }

        NetworkStats pkt = new NetworkStats();
        try {
            pkt.time = jsonObject.optLong("time", -1);
            pkt.packetLoss = jsonObject.optInt("packetLoss", 0);
            pkt.outOfOrder = jsonObject.optInt("outOfOrder", 0);
            pkt.networkFlow = jsonObject.optInt("networkFlow", 0);
            pkt.duplicate = jsonObject.optInt("duplicate", 0);
            // Only an integer 1 sets sideChannel; any other value or a missing key leaves it
            // false.
            pkt.sideChannel = (jsonObject.optInt("sideChannel", 0) == 1 ? true : false);
            pkt.recoveryLevel = jsonObject.optInt("recoveryLevel", 0);
        } catch (Exception e) {
            pkt = null;
        }
        return pkt;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("time", time);
            jsonObject.put("packetLoss", packetLoss);
            jsonObject.put("outOfOrder", outOfOrder);
            jsonObject.put("networkFlow", networkFlow);
            jsonObject.put("duplicate", duplicate);
            jsonObject.put("sideChannel", (sideChannel ? 1 : 0));
            jsonObject.put("recoveryLevel", recoveryLevel);
            // A random padding token is added only while UDP encryption is on, and parse does not
            // read it back.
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
            return jsonString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return jsonString.getBytes();
        }
    }

    @Override
    public String toString() {
        // The time and sideChannel fields are left out of this summary.
        return "NS [pL="+packetLoss+", OOO="+outOfOrder+", nF="+ networkFlow+", d="+duplicate
                +", rL="+recoveryLevel+"]";
    }
}
