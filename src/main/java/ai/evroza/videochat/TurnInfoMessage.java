/*
 * Type-4 message listing turn servers per user. parse reads a tunnel id, an optional nid and an
 * "address" object mapping each user id to inner and outer endpoints plus an optional nid port.
 * Each entry is stored under its formatted hid for getTurnServer. Subclasses reuse the map through
 * the protected constructor, and this type itself cannot be serialized.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TurnInfoMessage extends BaseMessage {
    /**
     * Keys come from PhoneNumberHelper.formatHid, so getTurnServer lookups must pass a hid in that
     * same form.
     */
    final HashMap<String, TurnServer> turnServers = new HashMap<String, TurnServer>();

    public TurnInfoMessage(DataPacket packet) {
        super(4, packet);
    }

    protected TurnInfoMessage(int type, DataPacket packet) {
        super(type, packet);
    }

    public TurnServer getTurnServer(String hid) {
        if (TextUtils.isEmpty(hid)) {
            return null;
        }
        return turnServers.get(hid);
    }

    public static TurnInfoMessage parse(final DataPacket packet) {
        if (packet == null || packet.type != 4) {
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

        TurnInfoMessage ema = new TurnInfoMessage(packet);

        try {
            ema.tunnelId = object.getString("tid");
            ema.nid = object.optInt("nid", 0);
        } catch (JSONException error) {
            return null;
        }

        Iterator<String> uids = turnServers.keys();
        while (uids.hasNext()) {
            String uid = uids.next();
            JSONObject addr = turnServers.optJSONObject(uid);
            if (addr == null) {
                continue;
            }

            // The endpoint types are forced to "inner" and "outer" regardless of any type in the
            // payload.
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

            // Both endpoints must parse. A later entry that formats to the same hid replaces an
            // earlier one.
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
        // toBytes calls toJson, so it throws for this type too.
        throw new RuntimeException("not implemented on client");
    }

    public static class TurnServer {
        public Endpoint inner;
        public Endpoint outer;
        /**
         * Null when the entry had no nid object, and 0 when nid had no port.
         */
        public Integer port;

        public TurnServer() {}

        public TurnServer(Endpoint inner, Endpoint outer, Integer port) {
            this.inner = inner;
            this.outer = outer;
            this.port = port;
        }
    }
}
