/*
 * Type-3 message holding a tunnel id and an inner endpoint. It is parsed from a packet's JSON
 * payload, or serialized with an extra random padding field when UDP encryption is on.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class InnerTunnelMessage extends BaseMessage {
    public InnerTunnelMessage(DataPacket packet) {
        super(3, packet);
    }

    public static InnerTunnelMessage parse(final DataPacket packet) {
        if (packet == null || packet.type != 3) {
            return null;
        }

        JSONObject object = packet.getPayloadJson();
        if (object == null) {
            return null;
        }

        InnerTunnelMessage ema = new InnerTunnelMessage(packet);

        try {
            // Both tid and the inner object must be present, and either one missing yields null.
            // An inner object without ip or port still yields a message, with inner null.
            ema.tunnelId = object.getString("tid");
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        try {
            ema.inner = Endpoint.parse(object.getJSONObject("inner"));
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        return ema;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("tid", tunnelId);
            object.put("inner", inner.toJson());

            // padding after all normal fields
            if (DataPacket.udpEncrypt) {
                // parse reads only tid and inner, so a received padding value never reaches the
                // message fields.
                String padding = SpellDictionary.randomToken();
                object.put("padding", padding);
            }
        } catch (JSONException error) {
            error.printStackTrace();
            object = null;
        }
        return object;
    }
}
