package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body of a video "AppTransfer" packet (app 7): a video event of a member (contactId),
 * e.g. action 10 carries the sender's camera and effect state in effectMask.
 */
public class VideoSessionActions extends AppTransferPayload {

    public long effectMask;
    public String contactId;

    public static VideoSessionActions fromPayload(String sender, String json, byte[] extra) {
        final VideoSessionActions actions = new VideoSessionActions();
        return actions.parse(sender, json, extra) ? actions : null;
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);
        effectMask = obj.optLong("effectMask");
        contactId = obj.optString("contactId", null);
    }

    @Override
    protected void writeTo(JSONObject obj) throws JSONException {
        super.writeTo(obj);
        obj.put("effectMask", effectMask);
        if (contactId != null) {
            obj.put("contactId", contactId);
        }
    }

    public String encode() {
        return toJson();
    }

    public String toPayload() {
        return toJson();
    }
}
