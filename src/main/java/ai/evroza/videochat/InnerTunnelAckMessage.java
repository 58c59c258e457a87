/*
 * Type-5 acknowledgement carrying a tunnel id and an inner endpoint. parse reads them from a
 * received packet's JSON payload, and toJson writes the same two keys back.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class InnerTunnelAckMessage extends BaseMessage {
    public InnerTunnelAckMessage(DataPacket packet) {
        super(5, packet);
    }

    public static InnerTunnelAckMessage parse(final DataPacket packet) {
        if (packet == null || packet.type != 5) {
            return null;
        }

        JSONObject object = packet.getPayloadJson();
        if (object == null) {
            return null;
        }

        InnerTunnelAckMessage ema = new InnerTunnelAckMessage(packet);

        try {
            // tid is required; a missing key throws and the packet is rejected with null.
            ema.tunnelId = object.getString("tid");
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        try {
            // A missing inner object rejects the packet. An inner object lacking ip or port
            // instead leaves inner null while the message is still returned.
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
        } catch (JSONException error) {
            error.printStackTrace();
            object = null;
        }
        return object;
    }

}
