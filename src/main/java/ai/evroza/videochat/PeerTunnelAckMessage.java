/*
 * Type-7 acknowledgement naming a peer pid, the tunnel kind and an optional tunnel id. parse reads
 * one from a received packet and create builds one for sending; toJson serializes both, adding
 * padding under UDP encryption.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerTunnelAckMessage extends BaseMessage {
    /**
     * Stays -1 only on messages from create; parse requires pid, so a parsed message holds the
     * sent value.
     */
    public long pid = -1;
    public String tunnel = null;

    public PeerTunnelAckMessage(DataPacket packet) {
        super(7, packet);
    }

    public static PeerTunnelAckMessage parse(final DataPacket packet) {
        if (packet == null || packet.type != 7) {
            return null;
        }

        JSONObject object = packet.getPayloadJson();
        if (object == null) {
            return null;
        }

        PeerTunnelAckMessage ema = new PeerTunnelAckMessage(packet);

        try {
            // Only pid is mandatory: tid falls back to null and tunnel to "outer". For example,
            // {"pid":42} parses to tid null, pid 42, tunnel "outer".
            ema.tunnelId = object.optString("tid", null);
            ema.pid = object.getLong("pid");
            ema.tunnel = object.optString("tunnel", "outer");
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }

        return ema;
    }

    public static PeerTunnelAckMessage create(String tid, long pid, String tunnel) {
        // A null packet marks this as an outgoing message with no source packet.
        PeerTunnelAckMessage ema = new PeerTunnelAckMessage(null);
        ema.tunnelId = tid;
        ema.pid = pid;
        ema.tunnel = tunnel;
        return ema;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // org.json drops a key put with a null value, so a null tid or tunnel is omitted.
            // parse maps the missing keys back to null and "outer".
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
