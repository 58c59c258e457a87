/*
 * Handles "SideClientBind" packets. readFrom requires act and nonce, defaults url and state to
 * empty strings, and sets the inherited action field to 10. Sending bypasses buildBody:
 * buildPayload assembles the whole payload itself, and serialize stores the result.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadSideClientBind extends PushPacket {
    public String act, nonce, url, bindState;

    public PayloadSideClientBind() {
        super("SideClientBind");
    }

    static PushPacket parse(String rawText, JSONObject obj) {
        PayloadSideClientBind payload = new PayloadSideClientBind();
        payload.rawText = rawText;
        payload.payload = obj;

        try {
            payload.readFrom(obj);
            return payload;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);

        if (null == body) {
            return;
        }

        act = body.getString("act");
        nonce = body.getString("nonce");
        url = body.optString("url", "");
        bindState = body.optString("state", "");

        action = 10;
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject ret = new JSONObject();

        // Builds the envelope directly from the inherited type, from, to and lifetime fields under
        // short keys, with the bind fields in m; url is not included.
        putValue(ret, "c", type);
        putValue(ret, "f", from);
        putValue(ret, "t", to);
        putValue(ret, "l", lifetime);

        JSONObject m = new JSONObject();

        putValue(m, "act", act);
        putValue(m, "nonce", nonce);
        putValue(m, "state", bindState);

        ret.put("m", m);

        return ret;
    }

    @Override
    public String serialize() {
        String ret = null;

        try {
            // On a build failure the error is logged and both payload and rawText end up null, so
            // a null return signals the failure.
            payload = buildPayload();
        } catch (JSONException e) {
            FileLogger.errorWithThrowable("error build payload", e);
            payload = null;
        }

        ret = null != payload ? payload.toString() : null;
        rawText = ret;

        return ret;
    }
}
