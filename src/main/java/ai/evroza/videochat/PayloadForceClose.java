/*
 * Describes a "ForceClose" packet: its close type plus who, where and when. It converts the packet
 * to and from JSON, and parse returns null when reading fails, for example when type is missing.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadForceClose extends PushPacket {
    public String closeType = null;
    /**
     * -1 marks rid, time and until as unset, and buildBody leaves unset ones out.
     */
    public long rid = -1;
    public String by = null;
    public String model = null;
    public String ip = null;
    public long time = -1;
    public long until = -1;

    public PayloadForceClose() {
        super("ForceClose");
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject ret = new JSONObject();

        putValue(ret, "type", closeType);
        if (-1 != rid) {
            putValue(ret, "rid", rid);
        }
        putValue(ret, "by", by);
        if (-1 != until) {
            putValue(ret, "until", until);
        }
        putValue(ret, "model", model);
        putValue(ret, "ip", ip);
        if (-1 != time) {
            putValue(ret, "time", time);
        }

        return ret;
    }

    static PushPacket parse(String rawText, JSONObject obj) {
        PayloadForceClose payload = new PayloadForceClose();
        payload.rawText = rawText;
        payload.payload = obj;

        try {
            payload.readFrom(obj);
            return payload;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);

        if (null == body) {
            return;
        }

        closeType = body.getString("type");
        rid = body.optLong("rid", -1);
        by = body.optString("by");
        until = body.optLong("until", -1);
        // Unlike rid and until, a missing time reads as 0 rather than -1, so it is later written
        // back as time 0.
        time = body.optLong("time");
        model = body.optString("model");
        ip = body.optString("ip");
    }
}
