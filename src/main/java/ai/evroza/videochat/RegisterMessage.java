/*
 * Type-1 registration carrying a tunnel id, the inner endpoint, an optional nid and optional mno
 * and network values. parse reads these from a received payload and create builds an outgoing
 * message. toJson serializes either one and omits unset optional fields.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMessage extends BaseMessage {
    public String mno;
    public int network;

    public RegisterMessage(DataPacket packet) {
        super(1, packet);
    }

    public static RegisterMessage parse(final DataPacket packet) {
        if (packet == null || packet.type != 1) {
            return null;
        }

        JSONObject object = packet.getPayloadJson();
        if (object == null) {
            return null;
        }

        RegisterMessage ema = new RegisterMessage(packet);

        try {
            // tid is required; nid and network default to 0 and mno to "" when absent.
            ema.tunnelId = object.getString("tid");
            ema.nid = object.optInt("nid", 0);
            ema.mno = object.optString("mno");
            ema.network = object.optInt("network");
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        try {
            // A missing inner object returns null, while one lacking ip or port leaves inner null.
            ema.inner = Endpoint.parse(object.getJSONObject("inner"));
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        return ema;
    };

    public static RegisterMessage create(String tid, String ip, int port, int nid) {
        // create sets no mno or network, so toJson omits both unless they are assigned afterwards.
        RegisterMessage ema = new RegisterMessage(null);
        ema.tunnelId = tid;
        ema.inner = new Endpoint(ip, port);
        ema.nid = nid;
        return ema;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("tid", tunnelId);
            object.put("inner", inner.toJson());
            // Only positive nids are written, so the parse default of 0 and any negative value are
            // both left out.
            if (nid > 0) {
                object.put("nid", nid);
            }

            // Here the padding comes before mno and network instead of last.
            if (DataPacket.udpEncrypt) {
                String padding = SpellDictionary.randomToken();
                object.put("padding", padding);
            }

            // A parsed message holds "" when mno was absent. That is non-null, so it is written
            // back as an empty string.
            if (this.mno != null) {
                object.put("mno", this.mno);
            }
            if (this.network != 0) {
                object.put("network", this.network);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }

}
