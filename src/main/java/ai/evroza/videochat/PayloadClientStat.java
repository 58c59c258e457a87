/*
 * Carries one client statistic record: a uuid, module and key, optional typed values, and an
 * optional location. It converts the record to and from the body of a "ClientStat" packet. parse
 * drives readFrom and turns any exception into a null result.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadClientStat extends PushPacket {
    public String uuid;
    public String module;
    public String key;
    /**
     * The typed values start as null. buildBody writes only the non-null ones, and readFrom sets
     * only those whose keys exist, so which values were sent is kept across a round trip.
     */
    public Long intValue = null;
    public Double doubleValue = null;
    public String strValue = null;
    public Object jsonValue = null;
    public long eventTime;
    public String lat = null;
    public String lng = null;

    public PayloadClientStat() {
        super("ClientStat");
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject obj = new JSONObject();

        putValue(obj, "uuid", uuid);
        putValue(obj, "module", module);
        putValue(obj, "key", key);
        if (null != intValue) {
            putValue(obj, "intValue", intValue);
        }
        if (null != doubleValue) {
            putValue(obj, "doubleValue", doubleValue);
        }
        if (null != strValue) {
            putValue(obj, "strValue", strValue);
        }
        if (null != jsonValue) {
            putValue(obj, "jsonValue", jsonValue);
        }

        // The env object is added only when both coordinates are set; a single coordinate on its
        // own is dropped.
        if (null != lat && null != lng) {
            JSONObject env = new JSONObject();
            putValue(env, "lat", lat);
            putValue(env, "lng", lng);
            putValue(obj, "env", env);
        }

        return obj;
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);

        if (null == body) {
            return;
        }

        uuid = body.optString("uuid");
        module = body.optString("module");
        key = body.optString("key");
        if (body.has("intValue")) {
            intValue = body.optLong("intValue");
        }
        if (body.has("doubleValue")) {
            doubleValue = body.optDouble("doubleValue");
        }
        if (body.has("strValue")) {
            strValue = body.optString("strValue");
        }
        if (body.has("jsonValue")) {
            jsonValue = body.opt("jsonValue");
        }
        // Without an eventTime key, optLong gives 0.
        eventTime = body.optLong("eventTime");

        JSONObject env = body.optJSONObject("env");
        if (null != env) {
            // Inside a present env, a missing coordinate reads as an empty string, not null.
            lat = env.optString("lat");
            lng = env.optString("lng");
        }
    }

    static PushPacket parse(String rawText, JSONObject obj) {
        PayloadClientStat payload = new PayloadClientStat();
        payload.rawText = rawText;
        payload.payload = obj;

        try {
            payload.readFrom(obj);
            return payload;
        } catch (Exception e) {
            return null;
        }
    }
}
