package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body of an in-call "AppTransfer" packet that switches the call between apps (1 audio,
 * 4 drawing, 7 video): action 1 is a switch made by the sender, 3 one it answers.
 */
public class AppTransferPayload {

    public int action;
    public int appId;
    public String trigger;
    public String sender;
    public byte[] extra;

    /**
     * Null when the body is not JSON.
     */
    public static AppTransferPayload fromPayload(String sender, String json, byte[] extra) {
        final AppTransferPayload payload = new AppTransferPayload();
        return payload.parse(sender, json, extra) ? payload : null;
    }

    protected boolean parse(String sender, String json, byte[] extra) {
        if (json == null) {
            return false;
        }
        try {
            final JSONObject obj = new JSONObject(json);
            readFrom(obj);
        } catch (JSONException e) {
            FileLogger.info("bad app transfer payload: " + json);
            return false;
        }
        this.sender = sender;
        this.extra = extra;
        return true;
    }

    protected void readFrom(JSONObject obj) throws JSONException {
        action = obj.optInt("action");
        appId = obj.optInt("appId", -1);
        trigger = obj.optString("trigger", null);
    }

    protected void writeTo(JSONObject obj) throws JSONException {
        obj.put("action", action);
        obj.put("appId", appId);
        if (trigger != null) {
            obj.put("trigger", trigger);
        }
    }

    public String toJson() {
        final JSONObject obj = new JSONObject();
        try {
            writeTo(obj);
        } catch (JSONException e) {
            FileLogger.infoWithThrowable("failed to write app transfer payload", e);
        }
        return obj.toString();
    }
}
