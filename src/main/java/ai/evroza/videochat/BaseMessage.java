/*
 * Base for tunnel-control messages that travel as JSON payloads. Subclasses fill the shared tunnel
 * id, endpoint and nid fields, either from a received DataPacket or by hand, and supply toJson;
 * toBytes then encodes that JSON as UTF-8. Endpoint is the ip/port pair these messages carry,
 * convertible to and from JSON and to a socket address.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.configurations.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessage extends TypedPacket {
    public String tunnelId = null;
    public Endpoint inner = null;
    public Endpoint outer = null;
    public Endpoint backupInner = null;
    public Endpoint backupOuter = null;
    public int nid = 0;
    /**
     * The packet a message was parsed from; messages built for sending pass null.
     */
    final public DataPacket packet;

    public BaseMessage(int type, DataPacket packet) {
        super(type);
        this.packet = packet;
    }

    public byte[] toBytes() {
        String payload = toJson().toString();
        try {
            // Every Java platform must support UTF-8, so the fallback to the platform charset
            // below is not expected to run.
            final byte[] utf8Bytes = payload.getBytes("utf-8");
            return utf8Bytes;
        } catch (UnsupportedEncodingException error) {
            return payload.getBytes();
        }
    }

    public abstract JSONObject toJson();

    public static class Endpoint {
        public String type = null;
        public int flags = 0;
        public String ip;
        public int port;

        public Endpoint() {
        }

        public Endpoint(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        /**
         * type is optional and becomes "" when absent. A missing ip or port, or a non-integer
         * port, makes the result null instead of throwing.
         */
        public static Endpoint parse(JSONObject object) {
            Endpoint endpoint = new Endpoint();
            try {
                endpoint.type = object.optString("type");
                endpoint.ip = object.getString("ip");
                endpoint.port = object.getInt("port");
            } catch (JSONException error) {
                error.printStackTrace();
                endpoint = null;
            }
            return endpoint;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                // type is written only when non-empty, so an endpoint parsed without a type
                // round-trips without a type key.
                if (!TextUtils.isEmpty(this.type)) {
                    object.put("type", this.type);
                }
                object.put("ip", this.ip);
                object.put("port", this.port);
            } catch (JSONException error) {
                error.printStackTrace();
                object = null;
            }
            return object;
        }

        /**
         * Hash and equality use only ip and port, so endpoints that differ only in type or flags
         * are equal and collide as map keys.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((ip == null) ? 0 : ip.hashCode());
            result = prime * result + port;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Endpoint)) {
                return false;
            }
            Endpoint other = (Endpoint)obj;
            if (ip == null) {
                if (other.ip != null) {
                    return false;
                }
            } else if (!ip.equals(other.ip)) {
                return false;
            }
            if (port != other.port) {
                return false;
            }
            return true;
        }

        /**
         * Builds "ip:port" and leaves resolution to ServerConfig.resolveSocketAddress.
         */
        public InetSocketAddress toInetSocketAddress() {
            String server = ip + ':' + port;
            return ServerConfig.resolveSocketAddress(server);
        }

        public String toAddressString() {
            return ip + ':' + port;
        }
    }
}
