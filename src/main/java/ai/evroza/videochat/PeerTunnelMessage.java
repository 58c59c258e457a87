/*
 * Type-6 request toward a peer, carrying its pid, the tunnel kind and an optional tunnel id. parse
 * and create fill the same fields, and toJson writes them back with random padding when UDP
 * encryption is on.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerTunnelMessage extends BaseMessage {
    public long pid = -1;
    public String tunnel = null;

    public PeerTunnelMessage(DataPacket packet) {
        super(6, packet);
    }

    public static PeerTunnelMessage parse(final DataPacket packet) {
        if (packet == null || packet.type != 6) {
            return null;
        }

        JSONObject object = packet.getPayloadJson();
        if (object == null) {
            return null;
        }

        PeerTunnelMessage ema = new PeerTunnelMessage(packet);

        try {
            // A missing tid becomes null and a missing tunnel becomes "outer". A missing or
            // non-numeric pid throws and rejects the whole packet.
            ema.tunnelId = object.optString("tid", null);
            ema.pid = object.getLong("pid");
            ema.tunnel = object.optString("tunnel", "outer");
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        return ema;
    }

    public static PeerTunnelMessage create(String tid, long pid, String tunnel) {
        // Built with no source packet, for sending.
        PeerTunnelMessage ema = new PeerTunnelMessage(null);
        ema.tunnelId = tid;
        ema.pid = pid;
        ema.tunnel = tunnel;
        return ema;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // Null tid or tunnel values are left out of the object by org.json instead of being
            // written as null.
            object.put("tid", tunnelId);
            object.put("pid", pid);
            object.put("tunnel", tunnel);

            // padding after all normal fields
            if (DataPacket.udpEncrypt) {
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
