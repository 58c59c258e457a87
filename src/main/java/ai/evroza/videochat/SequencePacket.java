/*
 * Carries a sequence report as a type-8 data packet. parse fills tunnelId, pid, nid and nextSeq
 * from the JSON payload of an incoming DataPacket, create builds one for sending, and toJson
 * writes the fields back under short keys. tunnelId and nid are inherited from BaseMessage.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

// DataPacket:
//      type:8
// DataPacket payload json string:
//      tid, pid, nid, nextSeq
public class SequencePacket extends BaseMessage {

    public int nextSeq = -1;
    public long pid = -1;

    public SequencePacket(DataPacket p) {
        super(8, p);
    }

    /**
     * tid and pid are required: if either is missing, getString or getLong throws, the stack trace
     * is printed and null is returned. nid and nextSeq default to 0, not to the field initial
     * value of -1.
     */
    public static SequencePacket parse(DataPacket p) {
        if (p == null || p.type != 8) {
            return null;
        }

        JSONObject jsonObject = p.getPayloadJson();
        if (jsonObject == null) {
            return null;
        }

        SequencePacket result = new SequencePacket(p);

        try {
            result.tunnelId = jsonObject.getString("tid");
            result.pid = jsonObject.getLong("pid");
            result.nid = jsonObject.optInt("nid", 0);
            result.nextSeq = jsonObject.optInt("nextSeq", 0);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static SequencePacket create(String tunnelId, long pid, int nextSeq, int networkId) {
        // An outgoing message has no source DataPacket, so null is passed to BaseMessage.
        SequencePacket packet = new SequencePacket(null);
        packet.tunnelId = tunnelId;
        packet.pid = pid;
        packet.nextSeq = nextSeq;
        packet.nid = networkId;

        return packet;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            jsonObject.put("tid", tunnelId);
            jsonObject.put("pid", pid);
            // nid is written only when it is positive, so a packet built with network id 0 or
            // below parses back as 0.
            if (nid > 0) {
                jsonObject.put("nid", nid);
            }
            jsonObject.put("nextSeq", nextSeq);
            if (DataPacket.udpEncrypt == true) {
                String padding = SpellDictionary.randomToken();
                jsonObject.put("padding", padding);
            }
        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

}
