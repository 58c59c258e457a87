/*
 * Reads the server's "PushRegRes" answer to a registration and checks it against the local login.
 * verifyLogin needs a logged-in entry, a "to" equal to that entry's phone number, and a "rid"
 * equal to its registration id. While PushRegPacket.useLoginBlock is set, it also recomputes the
 * reply hash and compares it.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegResPacket extends PushPacket {

    public long requestId = -1L;
    public String state = null;
    public String reason = null;
    public String hash = null;

    public PushRegResPacket() {
        super("PushRegRes");
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject m = new JSONObject();
        putValue(m, "rid", requestId);
        putValue(m, "state", state);
        putValue(m, "reason", reason);
        putValue(m, "hash", hash);
        return m;
    }

    static PushPacket fromJson(String jsonText, JSONObject obj) {
        PushRegResPacket packet = new PushRegResPacket();
        packet.rawText = jsonText;
        packet.payload = obj;
        try {
            packet.readFrom(obj);
            return packet;

        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);
        // Because of getString, "state" is required: a body without it throws and fromJson returns
        // null. The other keys default to 0 or an empty string.
        body = obj.optJSONObject("m");
        if (body != null) {
            requestId = body.optLong("rid");
            state = body.getString("state");
            reason = body.optString("reason");
            hash = body.optString("hash");
        }
    }

    public boolean verifyLogin(LoginEntry loginEntry, byte[] key16, long _timestamp) {
        // verify login
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("login entry not login");
            return false;
        }
        if (!loginEntry.phoneNumber.equals(to)) {
            FileLogger.info("phone number verify error: to: " + to + ", expected: " + loginEntry.phoneNumber);
            return false;
        }
        if (requestId != loginEntry.rid) {
            FileLogger.info("wrong rid: " + requestId + ", expected: " + loginEntry.rid + ", state: " + state);
            return false;
        }

        // An empty hash fails here without a log line.
        if (PushRegPacket.useLoginBlock) {
            // login block version 2
            if (TextUtils.isEmpty(hash)) {
                return false;
            }
            // The expected hash is the SHA-1 of state, timestamp, the hex of key16 and rid, joined
            // as text. For example, state "ok", timestamp 7 and rid 42 hash "ok7" plus the hex
            // plus "42". The comparison ignores letter case.
            String sumVerify = state + _timestamp + HexCodec.toHexString(key16) + loginEntry.rid;
            sumVerify = DigestUtil.sha1Utf8(sumVerify);
            if (hash.compareToIgnoreCase(sumVerify) != 0) {
                FileLogger.error("unable to verify server with ts: " + _timestamp + ", could not continue push");
                return false;
            }
        }

        return true;
    }
}
