/*
 * Models a "Call" signalling packet. readFrom fills the fields from a received payload, and
 * buildBody writes them back as a body with a nested info object. parse wraps readFrom and drops
 * any packet whose state is not one of the recognised call states. Optional info entries use
 * sentinels (-1 for mcc and mnc, null for the boxed fields, empty for strings), so only values
 * that are set get serialised.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadCall extends PushPacket {
    public String callId, state;
    // detail fields
    public CallOptions options = null;
    public int inviterFlag = 0;
    public String udpServer;
    public String fromDesc;
    public Integer reason;
    public String peer;
    public String holdBy;
    /**
     * These defaults apply when sending. readFrom replaces them only when the body has an info
     * object, and there a missing os becomes null and a missing clientver becomes "0".
     */
    public String os = "android";
    public String clientVersion = PackageHelper.getVersionName();
    /**
     * Captured when the object is built. readFrom never replaces it, so a parsed packet keeps its
     * local creation time instead of the ts it carried.
     */
    public Long timestamp = System.currentTimeMillis();
    public String infoCallId;
    /**
     * Null means unset. buildBody then leaves the entry out, and readFrom sets these two only when
     * their keys are present.
     */
    public volatile Long pushOffset;
    public volatile Boolean hasSelfPush;
    /**
     * -1 marks an unknown code and keeps the key out of info. readFrom resets both to -1 whenever
     * info lacks them.
     */
    public int mcc = -1, mnc = -1;

    public long timeOffset = 0;

    public PayloadCall() {
        super("Call");
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();

        putValue(body, "id", callId);
        putValue(body, "state", state);
        // options is serialised only when set, because toJson is called on it.
        if (null != options) {
            putValue(body, "options", options.toJson());
        }
        putValue(body, "iminvitor", inviterFlag);
        putValue(body, "udpserver", udpServer);
        putValue(body, "fromdesc", fromDesc);
        // reason is passed even when null. On reading, an absent reason becomes -1, so a parsed
        // packet always has a non-null reason.
        putValue(body, "reason", reason);

        JSONObject info = new JSONObject();
        putValue(info, "os", os);
        putValue(info, "clientver", clientVersion);
        putValue(info, "ts", timestamp);

        if (!TextUtils.isEmpty(holdBy)) {
            putValue(info, "holdby", holdBy);
        }
        if (!TextUtils.isEmpty(peer)) {
            putValue(info, "peer", peer);
        }
        if (!TextUtils.isEmpty(infoCallId)) {
            putValue(info, "callid", infoCallId);
        }

        if (pushOffset != null) {
            putValue(info, "3rdpartypush_offset", pushOffset);
        }
        if (hasSelfPush != null) {
            putValue(info, "has_selfpush", hasSelfPush);
        }

        if (mcc != -1) {
            putValue(info, "mcc", mcc);
        }
        if (mnc != -1) {
            putValue(info, "mnc", mnc);
        }

        putValue(body, "info", info);

        return body;
    }

    static PushPacket parse(String rawText, JSONObject obj) {
        PayloadCall payload = new PayloadCall();
        payload.rawText = rawText;
        payload.payload = obj;

        try {
            // Any exception thrown while reading gives null instead of propagating, so callers
            // must handle a null packet.
            payload.readFrom(obj);
            // For example, state "HOLD" is not in isKnownState's list, so the raw text is logged
            // and the packet is dropped.
            if (payload.isKnownState()) {
                return payload;
            } else {
                FileLogger.info("un-recognized state for PayloadCall: " + rawText);
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);

        // body is the inherited field left by the superclass readFrom. Without it, every call
        // field keeps its default.
        if (null == body) {
            return;
        }

        // optString without a fallback gives an empty string for a missing key, so callId and
        // state are never null after this.
        callId = body.optString("id");
        state = body.optString("state");

        options = CallOptions.fromJson(body.optJSONObject("options"));
        inviterFlag = body.optInt("iminvitor", 0);

        udpServer = body.optString("udpserver");
        fromDesc = body.optString("fromdesc");
        reason = body.optInt("reason", -1);

        JSONObject info = body.optJSONObject("info");
        if (null != info) {
            os = info.optString("os", null);
            clientVersion = info.optString("clientver", "0");

            // These three are replaced only when their key exists, so values set earlier survive
            // an info object that lacks them.
            if (info.has("holdby")) {
                holdBy = info.optString("holdby");
            }

            if (info.has("peer")) {
                peer = info.optString("peer");
            }

            if (info.has("callid")) {
                infoCallId = info.optString("callid");
            }

            if (info.has("3rdpartypush_offset")) {
                pushOffset = info.optLong("3rdpartypush_offset");
            }
            if (info.has("has_selfpush")) {
                hasSelfPush = info.optBoolean("has_selfpush");
            }

            mcc = info.optInt("mcc", -1);
            mnc = info.optInt("mnc", -1);
        }
    }

    /**
     * Comparing from the constant side makes a null state return false instead of throwing.
     */
    boolean isKnownState() {
        return "INVITE".equals(state) || "CANCEL".equals(state) || "BUSY".equals(state) || "RINGING".equals(state) ||
                "REJECT".equals(state) || "ACCEPT".equals(state) || "END".equals(state) || "OFFLINE".equals(state) ||
                "FAIL".equals(state) || "APPMISS".equals(state) || "RESET".equals(state);
    }

    public static PayloadCall createDefault() {
        PayloadCall ret = new PayloadCall();
        PushPacket.fillSample(ret);

        ret.callId = "PayloadCall-id";
        ret.state = "PayloadCall-state";
        ret.options = new CallOptions();
        ret.fromDesc = "PayloadCall-from-desc";

        return ret;
    }
}
