/*
 * Type-32 reply carrying a relay host:port and a map of per-user turn servers. parse2 validates a
 * received packet, joins host and port into turnAddress with the packet's port as fallback, and
 * fills the inherited turnServers map. create pairs an address with a JSON payload, which toJson
 * stamps with host and port before returning it.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TurnInfoAckMessage extends TurnInfoMessage {
    /**
     * toJson needs exactly this host:port shape to split it back apart.
     */
    public String turnAddress = ""; // host:port

    /**
     * Set only by create; toJson returns null while it is null, so parsed acks cannot be
     * serialized.
     */
    JSONObject payload = null;

    public TurnInfoAckMessage(DataPacket packet) {
        super(32, packet);
    }

    public static TurnInfoAckMessage create(String turnAddress, JSONObject payload) {
        TurnInfoAckMessage ack = new TurnInfoAckMessage(null);
        ack.turnAddress = turnAddress;
        ack.payload = payload;
        return ack;
    }

    /**
     * A separate name from the inherited TurnInfoMessage.parse, which rejects any packet whose
     * type is not 4.
     */
    public static TurnInfoAckMessage parse2(DataPacket packet) {
        if (packet == null || packet.type != 32) {
            return null;
        }

        final JSONObject object = packet.getPayloadJson();
        if (object == null) {
            return null;
        }

        final JSONObject turnServers = object.optJSONObject("address");
        if (turnServers == null) {
            return null;
        }

        TurnInfoAckMessage ema = new TurnInfoAckMessage(packet);

        try {
            ema.tunnelId = object.getString("tid");
            ema.nid = object.optInt("nid", 0);
        } catch (JSONException error) {
            return null;
        }

        try {
            String ip = object.getString("host");
            int port = object.optInt("port", -1);
            if (TextUtils.isEmpty(ip)) {
                return null;
            }
            if (port < 0) {
                port = packet.port;
                FileLogger.info("port not found from peer turnInfoAck. assume as " + packet.port);
            }

            // A host that already contains ':' is taken as the full address, and the port is
            // ignored.
            if (ip.indexOf(':') >= 0) {
                ema.turnAddress = ip;
            } else {
                ema.turnAddress = ip + ":" + port;
            }
        } catch (Throwable err) {
            FileLogger.infoWithThrowable("failed to parse turn info ack", err);
            return null;
        }

        // Same per-user decoding as TurnInfoMessage.parse. Entries that are not objects are
        // skipped, and entries without both endpoints are logged and left out.
        Iterator<String> uids = turnServers.keys();
        while (uids.hasNext()) {
            String uid = uids.next();
            JSONObject addr = turnServers.optJSONObject(uid);
            if (addr == null) {
                continue;
            }

            Endpoint inner = Endpoint.parse(addr.optJSONObject("inner"));
            if (inner != null) {
                inner.type = "inner";
            }

            Endpoint outer = Endpoint.parse(addr.optJSONObject("outer"));
            if (outer != null) {
                outer.type = "outer";
            }

            JSONObject nid = addr.optJSONObject("nid");
            Integer port = nid != null ? nid.optInt("port") : null;

            if (inner != null && outer != null) {
                String hid = PhoneNumberHelper.formatHid(uid);
                ema.turnServers.put(hid, new TurnServer(inner, outer, port));
            } else {
                FileLogger.error("bad turn info for: " + uid);
            }
        }

        return ema;
    }

    @Override
    public JSONObject toJson() {
        if (this.turnAddress == null || (payload == null)) {
            return null;
        }

        String[] hp = this.turnAddress.split(":");
        String host = hp[0];
        int port;
        try {
            port = Integer.parseInt(hp[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException error) {
            return null;
        }

        if (port < 0) {
            return null;
        }

        try {
            // Replaces any host and port already in the payload. The stored payload is changed in
            // place and returned, so repeated calls hand out the same object.
            payload.remove("host");
            payload.remove("port");
            payload.putOpt("host", host);
            payload.putOpt("port", port);
        } catch (JSONException err) {
            FileLogger.infoWithThrowable("failed add host/port info", err);
        }

        return payload;
    }

}
