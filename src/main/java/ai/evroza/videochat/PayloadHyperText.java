/*
 * Handles "HyperText" chat messages in both directions. readFrom decodes a received body,
 * including the optional meta block with contact-request and AddBy details. For sending, buildBody
 * parses payloadText as JSON, while toJsonString rebuilds a body string from the fields, so the
 * two outgoing paths draw on different state. As a SendResultListener it only logs results.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadHyperText extends PushPacket implements SendResultListener {
    public String payloadText; // 需要发送的不包含其它任何字段的 text
    public boolean pl = false;
    public long ctime;
    public long stime;
    public String uuid;
    public String mimeType;
    public boolean optBin = false;
    public String messageBody;
    public String body3; // the message text under the name the contact-request code uses
    public boolean si = false;
    /**
     * Boxed, so null means meta had no AddContactRequest, which is different from false.
     */
    public Boolean addContactRequest;

    public String addByType;
    public String addByInfo;
    public String addByDesc;

    public String senderName; // 发送该消息的角色

    public PayloadHyperText() {
        super("HyperText");
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);

        // pl and optbin come from the top-level payload and are read before the body check, so
        // they are set even without a body. optbin counts as true only when it equals 1.
        pl = obj.optBoolean("pl");
        optBin = obj.optInt("optbin", 0) == 1;

        if (null == body) {
            return;
        }

        // ctime, uuid and MIMETYPE are required; a missing stime becomes -1.
        ctime = body.getLong("ctime");
        stime = body.optLong("stime", -1);
        uuid = body.getString("uuid");
        mimeType = body.getString("MIMETYPE");
        messageBody = body.optString("body");
        body3 = messageBody;
        si = body.optInt("si", 0) == 1;

        JSONObject meta = body.optJSONObject("meta"); // possibly null
        if (null == meta) {
            return;
        }

        if (meta.has("AddContactRequest")) {
            addContactRequest = meta.optInt("AddContactRequest") == 1;
        }

        if (meta.has("AddBy")) {
            JSONObject addBy = meta.optJSONObject("AddBy");
            if (null != addBy) {
                addByType = addBy.optString("type");
                // info and desc are read only for type Group; for other types, addByInfo and
                // addByDesc keep their earlier values.
                if (TextUtils.equals(addByType, "Group")) {
                    addByInfo = addBy.optString("info");
                    addByInfo = PhoneNumberHelper.formatHid(addByInfo);

                    addByDesc = addBy.optString("desc");
                }
            }
        }

        // A missing sendername leaves senderName null.
        senderName = meta.optString("sendername", null);
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        // payloadText must be JSON text; new JSONObject throws JSONException when it is not. An
        // empty or null text is logged and gives a null body.
        if (!TextUtils.isEmpty(payloadText)) {
            return new JSONObject(payloadText);
        } else {
            FileLogger.error("error: payload message is null. this is a program error");
            return null;
        }
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject ret = super.buildPayload();

        if (null != ret && pl) {
            putValue(ret, "pl", pl);
        }

        return ret;
    }

    public String toJsonString() throws JSONException {
        JSONObject body = new JSONObject();

        putValue(body, "ctime", ctime);
        putValue(body, "uuid", uuid);
        putValue(body, "MIMETYPE", mimeType);
        // messageBody wins, and body3 is used only when messageBody is null.
        putValue(body, "body", this.messageBody != null ? this.messageBody : this.body3);

        // si is written only when true, and then as 1.
        if (si) {
            putValue(body, "si", (si ? 1 : 0));
        }

        JSONObject meta = new JSONObject();
        boolean putMeta = false;

        if (null != addContactRequest) {
            putValue(meta, "AddContactRequest", addContactRequest ? 1 : 0);
            putMeta = true;
        }

        // AddBy is included only for a non-empty type that ContactEntry does not treat as an
        // unknown source. meta itself is added only when at least one of its entries was set.
        if (!ContactEntry.isUnknownSource(addByType) && !TextUtils.isEmpty(addByType)) {
            JSONObject addBy = new JSONObject();
            putValue(addBy, "type", addByType);
            if (!TextUtils.isEmpty(addByInfo)) {
                putValue(addBy, "info", addByInfo);
            }
            if (!TextUtils.isEmpty(addByDesc)) {
                putValue(addBy, "desc", addByDesc);
            }

            putValue(meta, "AddBy", addBy);
            putMeta = true;
        }

        if (!TextUtils.isEmpty(senderName)) {
            putValue(meta, "sendername", senderName);
            putMeta = true;
        }

        if (putMeta) {
            putValue(body, "meta", meta);
        }

        return body.toString();
    }

    static PushPacket parse(String rawText, JSONObject obj) {
        PayloadHyperText payload = new PayloadHyperText();
        payload.rawText = rawText;
        payload.payload = obj;

        try {
            payload.readFrom(obj);
            return payload;
        } catch (Exception e) {
            FileLogger.errorWithThrowable(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void onResult(Object tag, int result) {
        FileLogger.info("send result: tag = " + tag + ", result = " + result);
    }
}
