/*
 * Type-2 counterpart of the inner tunnel message, carrying a tunnel id and an outer endpoint read
 * from and written to the "outer" key.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class OuterTunnelMessage extends BaseMessage {
    public OuterTunnelMessage(DataPacket packet) {
        super(2, packet);
    }

    public static OuterTunnelMessage parse(final DataPacket packet) {
        if (packet == null || packet.type != 2) {
            return null;
        }

        JSONObject object = packet.getPayloadJson();
        if (object == null) {
            return null;
        }

        OuterTunnelMessage ema = new OuterTunnelMessage(packet);

        try {
            // A missing tid or outer object makes parse return null.
            ema.tunnelId = object.getString("tid");
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        try {
            // Endpoint.parse yields null for an outer object without ip or port, which leaves
            // outer null on a returned message.
            ema.outer = Endpoint.parse(object.getJSONObject("outer"));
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
            // Any JSONException from put discards the object and returns null.
            object.put("outer", outer.toJson());
        } catch (JSONException error) {
            error.printStackTrace();
            object = null;
        }
        return object;
    }

}
