/*
 * Base class for JSON packets on the push channel. The "c" key names the packet type, and
 * parseType hands the text to the factory that matches it. Sending goes through buildPayload,
 * which writes the shared header keys and then asks the subclass for its "m" body through
 * buildBody. Receiving goes the other way: a factory stores the raw text and the parsed object,
 * and then readFrom checks the type and fills the header fields before the subclass reads its
 * body. payload and rawText serve both directions.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushPacket {
    public final String type;
    public String tag;
    public String from = null;
    public String to = null;
    public String realFrom = null; // the member who sent a packet the server fans out from a group or call ("rf")
    public String sessionId = null;
    public Short shortValue;
    /**
     * Written as "l". readFrom falls back to the same 32 when the key is missing.
     */
    public Long lifetime = 32L;
    /**
     * Stays null on a new packet, so "a" is left out. readFrom stores -1 when "a" is absent, so a
     * parsed packet that is built again writes "a":-1.
     */
    public Integer action = null;
    public String extra = null;
    public byte[] loginBlock = null;

    /**
     * Sent as "optbin":1 only when true. readFrom treats any other optbin value as false.
     */
    public boolean binary = false;
    protected JSONObject body = null; // json body read from "m" on receive

    protected boolean includeMeta = true;
    protected String rawText; // actual blob string
    protected JSONObject payload;
    public String note = "";
    public long sentAt = 0;
    public long receivedAt = 0;

    protected PushPacket(String type) {
        this.type = type;
    }

    /**
     * Wraps parseType so that malformed JSON, a missing "c" key, an unknown type, or a factory
     * that returns null all end in a logged null instead of an exception.
     */
    public static PushPacket parse(String rawText) {
        PushPacket parsed = null;
        try {
            parsed = parseType(rawText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (parsed == null) {
            FileLogger.error("unable to parse push packet: " + rawText);
        }
        return parsed;
    }

    /**
     * The fromJson factories shown here catch their own read errors and return null. So only bad
     * JSON or a missing "c" throws from this method, and an unrecognized type returns null.
     */
    public static PushPacket parseType(String rawText) throws JSONException {
        JSONObject obj = new JSONObject(rawText);
        String classType = obj.getString("c");
        if ("Udp".equals(classType)) {
            return UdpPacket.fromJson(rawText, obj);

        } else if ("PushReg".equals(classType)) {
            return PushRegPacket.fromJson(rawText, obj);

        } else if ("PushRegRes".equals(classType)) {
            return PushRegResPacket.fromJson(rawText, obj);

        } else if ("Call".equals(classType)) {
            return PayloadCall.parse(rawText, obj);

        } else if ("Notification".equals(classType)) {
            return PayloadNotification.parse(rawText, obj);

        } else if ("HyperText".equals(classType)) {
            return PayloadHyperText.parse(rawText, obj);

        } else if ("ProtocolError".equals(classType)) {
            return ProtocolErrorPacket.fromJson(rawText, obj);

        } else if ("ForceClose".equals(classType)) {
            return PayloadForceClose.parse(rawText, obj);

        } else if ("AppTransfer".equals(classType)) {
            return AppTransfer.create(rawText, obj);

        } else if ("Ping".equals(classType)) {
            return PingPacket.fromJson(rawText, obj);

        } else if ("Pong".equals(classType)) {
            return PongPacket.fromJson(rawText, obj);

        } else if ("GroupsAction".equals(classType)) {
            return PayloadGroupsAction.parse(rawText, obj);

        } else if ("Event".equals(classType)) {
            return PayloadEvent.parse(rawText, obj);

        } else if ("SideClientBind".equals(classType)) {
            return PayloadSideClientBind.parse(rawText, obj);

        } else if ("CSDebug".equals(classType)) {
            return PayloadCsDebug.parse(rawText, obj);

        } else if ("ProtocolError".equals(classType)) {
            return ProtocolErrorPacket.fromJson(rawText, obj);

        } else if ("ClientStat".equals(classType)) {
            return PayloadClientStat.parse(rawText, obj);

        } else if ("StateReport".equals(classType)) {
            return StateReportPacket.fromJson(rawText, obj);
        }
        return null;
    }

    /**
     * Returns null when serialize failed, and otherwise the UTF-8 bytes. The platform default
     * charset is used only if UTF-8 is reported as unsupported.
     */
    public byte[] toBytes() {
        String str = serialize();
        if (str == null) {
            return null;
        }
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

    /**
     * Always rebuilds payload and rawText from the current fields. Any Throwable thrown while
     * building, including the RuntimeException putValue throws for an unsupported type, is logged
     * and gives null.
     */
    public String serialize() {
        try {
            payload = buildPayload();
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("error build payload", e);
            payload = null;
        }
        rawText = payload != null ? payload.toString() : null;
        return rawText;
    }

    /**
     * Builds only when no payload exists yet, and keeps an existing rawText. A received packet
     * therefore returns its original text, and field changes made after the first call do not
     * show. Only JSONException is caught, so a RuntimeException from putValue still propagates.
     */
    public String toText() {
        if (payload == null) {
            try {
                payload = buildPayload();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (rawText == null) {
            rawText = payload != null ? payload.toString() : null;
        }
        if (rawText != null) {
            return rawText;
        }
        return null;
    }

    public JSONObject getBody() {
        return body;
    }

    public String getRawText() {
        return rawText;
    }

    public JSONObject getPayload() {
        return payload;
    }

    /**
     * putValue drops null and empty values. For example, a new Ping packet with no data holds only
     * "c":"Ping" and "l":32.
     */
    protected JSONObject buildPayload() throws JSONException {
        JSONObject object = new JSONObject();
        putValue(object, "c", type);
        putValue(object, "f", from);
        putValue(object, "t", to);
        putValue(object, "s", sessionId);
        putValue(object, "l", lifetime);
        putValue(object, "a", action);
        putValue(object, "rf", realFrom);
        JSONObject m = buildBody();
        if (m != null) {
            object.put("m", m);
        }
        if (binary) {
            putValue(object, "optbin", 1);
        }
        return object;
    }

    /**
     * Returns without writing when the object, key or value is null, or the string is empty, so
     * unset fields never appear as keys. A value of a type not listed here throws a
     * RuntimeException.
     */
    static protected void putValue(JSONObject obj, String key, Object value) throws JSONException {
        if (obj == null || key == null || value == null) {
            return;
        }
        if (value instanceof String) {
            String str = (String) value;
            if (TextUtils.isEmpty(str)) {
                return;
            }
            obj.put(key, str);

        } else if (value instanceof Boolean) {
            obj.put(key, (Boolean) value);

        } else if (value instanceof Number) {
            obj.put(key, (Number) value);

        } else if (value instanceof Character) {
            obj.put(key, (Character) value);

        } else if (value instanceof byte[]) {
            obj.put(key, (byte[]) value);

        } else if (value instanceof JSONObject) {
            obj.put(key, (JSONObject) value);

        } else {
            throw new RuntimeException("object type is not supported: " + value.getClass() + ", obj=" + value);
        }
    }

    abstract protected JSONObject buildBody() throws JSONException;

    /**
     * A "c" that does not equal this packet's type throws, and the fromJson factories turn that
     * into a null result. Missing "f", "t" and "s" read as empty strings, while a missing "rf"
     * stays null.
     */
    protected void readFrom(JSONObject obj) throws JSONException {
        String ctype = obj.getString("c");
        if (!type.equals(ctype)) {
            throw new RuntimeException("bad json type: " + obj);
        }

        from = obj.optString("f");
        to = obj.optString("t");
        sessionId = obj.optString("s");
        lifetime = Long.valueOf(obj.optLong("l", 32L));
        action = obj.optInt("a", -1);
        realFrom = obj.optString("rf", null);

        int ibinary = obj.optInt("optbin", 0);
        binary = ibinary == 1;

        body = obj.optJSONObject("m");
    }

    /**
     * The addresses end with the packet's own string form.
     */
    static void fillSample(PushPacket packet) {
        packet.from = "from-sample1" + packet;
        packet.to = "to-sample2" + packet;
        packet.lifetime = 32L;
        packet.action = -1;
    }
}
