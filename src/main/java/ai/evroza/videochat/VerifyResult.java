package ai.evroza.videochat;

import org.json.JSONObject;

/**
 * The outcome of a verification (phone registration, login, wallet password): CountTimeInfo's
 * tries and wait time, plus the server's state and what came with it.
 */
public class VerifyResult extends CountTimeInfo {

    /** Server state, e.g. "SMSSENT", "SUCCESS", "RESETPASS", "EMAILADDRCHECK". */
    public String state;
    public Object data;
    public boolean newUser;
    public boolean flag;

    public static VerifyResult create(boolean enabled, long time, int number) {
        VerifyResult result = new VerifyResult();
        result.enabled = enabled;
        result.time = time;
        result.number = number;
        return result;
    }

    public static VerifyResult fromJson(JSONObject json, boolean enabled) {
        if (json == null) {
            return null;
        }
        VerifyResult result = create(enabled, json.optLong("time"), json.optInt("number"));
        result.state = json.optString("state", null);
        result.label = json.optString("message", null);
        return result;
    }
}
